// Stand-in (stubs/), not part of the program: starts the portal and EC2 stand-ins.
package standin;

/**
 * Stand-in launcher, not part of the program: starts the local replacements for the portal's user
 * API and for EC2 with its agent image list, on loopback ports, until the process is ended.
 *
 * Arguments: portalPort portalToken ec2Port awsAccessKeyId
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("arguments: portalPort portalToken ec2Port awsAccessKeyId");
            System.exit(2);
        }
        PortalStandIn.start(Integer.parseInt(args[0]), args[1], "stubs/portal-data.json");
        Ec2StandIn.start(Integer.parseInt(args[2]), args[3], "stubs/images.json");
        Thread.currentThread().join();
    }
}
