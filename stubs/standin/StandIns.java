package standin;

/**
 * Stand-in launcher, not part of the program: starts the local replacements for the portal's user
 * API and for EC2 with its agent image list, on loopback ports, until the process is ended.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        System.out.println("no stand-in yet");
    }
}
