package standin;

/** Placeholder until the stand-in is written. */
public class Ec2StandIn {

    public static void start(int port, String secret, String dataFile) throws Exception {
        throw new UnsupportedOperationException("Ec2StandIn is not written yet");
    }
}
