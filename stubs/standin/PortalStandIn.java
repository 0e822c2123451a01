package standin;

/** Placeholder until the stand-in is written. */
public class PortalStandIn {

    public static void start(int port, String secret, String dataFile) throws Exception {
        throw new UnsupportedOperationException("PortalStandIn is not written yet");
    }
}
