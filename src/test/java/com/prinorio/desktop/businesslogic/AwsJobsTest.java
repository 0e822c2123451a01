/*
 * Runs the AWS tab's jobs through RealLoadCompanionService and CloudClient against Ec2StandIn, a
 * local EC2 server on a free port that also serves the image list. The system properties point EC2
 * calls and the image list at it, and the Spring context is built from PortalJobsTest.Config. The
 * server, context and saved settings are shared by all tests, so launched instances stay put
 * between them. Each test sets AWS_REGIONS to the regions it uses, which keeps other tests'
 * instances out of the listings.
 */
package com.prinorio.desktop.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.SettingsName;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.Address;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Tag;
import standin.Ec2StandIn;

/**
 * The AWS tab's jobs through the service, CloudClient and ListImagesRestClient against the EC2
 * stand-in, which also serves the image list; wired as PortalJobsTest wires the service.
 */
class AwsJobsTest {
    /**
     * Ec2StandIn is started with this key, and credentialCheck shows that a different key is
     * refused.
     */
    static final String KEY = "AKIATESTKEY";
    static AnnotationConfigApplicationContext context;
    static RealLoadCompanionService service;
    static CloudClient cloud;

    @BeforeAll
    static void start() throws Exception {
        // The socket is closed before the server starts, so the port is free only as far as that
        // moment shows.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Ec2StandIn.start(port, KEY, "stubs/images.json");
        // Both properties are set before the Spring context is built, so beans created by it can
        // read them.
        System.setProperty("aws.endpointUrlEc2", "http://127.0.0.1:" + port);
        System.setProperty("aws.images.list.url", "http://127.0.0.1:" + port + "/images");
        context = new AnnotationConfigApplicationContext(PortalJobsTest.Config.class);
        service = context.getBean(RealLoadCompanionService.class);
        cloud = context.getBean(CloudClient.class);
        // Stored as settings for the service calls that take no credentials themselves.
        service.saveSetting(SettingsName.AWS_ACCESS_KEY_ID, KEY);
        service.saveSetting(SettingsName.AWS_SECRET_ACCESS_KEY, "secret");
    }

    @AfterAll
    static void stop() {
        // Shutdown order: context, then server, then the properties are removed.
        context.close();
        Ec2StandIn.stop();
        System.clearProperty("aws.endpointUrlEc2");
        System.clearProperty("aws.images.list.url");
    }

    /** The test's own client, for what the program does not do itself. */
    static Ec2Client ec2(Region region) {
        // A client of the test's own, with the same static credentials. Its endpoint comes from
        // the aws.endpointUrlEc2 property set in start.
        return Ec2Client.builder().region(region).credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, "secret"))).build();
    }

    /** Launches from the region's first listed image, as the launch dialog does. */
    static String launch(String region) {
        AWSInstanceElement e = new AWSInstanceElement();
        e.setAwsRegion(region);
        // Takes the first listed image of the region. orElseThrow fails the test if the list has
        // none for it.
        e.setImageAMIID(service.getAwsAmis().stream().filter(i -> i.getRegion().equals(region)).findFirst().orElseThrow().getImageId());
        e.setInstanceType("t3.micro");
        e.setSecurityGroup(service.createAwsSecurityGroup(region));
        e.setAgentSecret("agent-secret");
        return service.startAwsInstance(e);
    }

    static AWSInstanceElement listed(String id) {
        // Lists the instances of the configured regions, or returns null if the given id is not
        // among them.
        return service.refreshAwsInstances().stream().filter(i -> i.getInstanceId().equals(id)).findFirst().orElse(null);
    }

    @Test
    void credentialCheck() {
        // Only the access key decides the result here; the secret and region are the same in both
        // calls.
        assertTrue(service.testAwsCredential(KEY, "any", "eu-west-1"));
        assertFalse(service.testAwsCredential("AKIAOTHERKEY", "any", "eu-west-1"));
    }

    @Test
    void launchCreatesTheSecurityGroupOnceAndListsTheInstance() {
        String group = service.createAwsSecurityGroup("us-west-2");
        // A second call for the same region returns the same group instead of making a new one.
        assertEquals(group, service.createAwsSecurityGroup("us-west-2"));
        try (Ec2Client ec2 = ec2(Region.US_WEST_2)) {
            // The reduce concatenates every permission, so the equality holds only if there is
            // exactly one: TCP port 8080 open to any address.
            assertEquals("tcp 8080 0.0.0.0/0", ec2.describeSecurityGroups(r -> r.groupIds(group)).securityGroups().get(0)
                    .ipPermissions().stream().map(p -> p.ipProtocol() + " " + p.fromPort() + " " + p.ipRanges().get(0).cidrIp()).reduce("", String::concat));
        }
        service.saveSetting(SettingsName.AWS_REGIONS, "us-west-2");
        String id = launch("us-west-2");
        AWSInstanceElement instance = listed(id);
        assertEquals(List.of("running", "us-west-2"), List.of(instance.getInstanceState(), instance.getAwsRegion()));
        assertTrue(instance.getInstancePublicIP().matches("[0-9.]+") && instance.getInstancePrivateIP().matches("[0-9.]+"));
        // The launch time is shown as elapsed time in h:mm:ss form. The pattern accepts 0:00:00 to
        // 0:00:09, so this passes only if the listing runs within ten seconds of the launch.
        assertTrue(instance.getIsntanceLaunchTime().matches("0:00:0\\d"), instance.getIsntanceLaunchTime());
    }

    /** Only tagged agents are listed, over every page; a region that cannot be queried is skipped. */
    @Test
    void listPagesThroughTaggedInstancesOfTheConfiguredRegions() {
        String ami = service.getAwsAmis().stream().filter(i -> i.getRegion().equals("eu-central-1")).findFirst().orElseThrow().getImageId();
        try (Ec2Client ec2 = ec2(Region.EU_CENTRAL_1)) {
            // The test's own client starts 130 instances and tags only the first 120 with
            // REAL_LOAD_AGENT=true. The ten untagged ones must not be counted.
            List<String> ids = ec2.runInstances(r -> r.imageId(ami).minCount(1).maxCount(130)).instances().stream()
                    .map(i -> i.instanceId()).toList();
            ec2.createTags(r -> r.resources(ids.subList(0, 120)).tags(Tag.builder().key("REAL_LOAD_AGENT").value("true").build()));
        }
        // No other test launches in either region, so the count of 120 comes from this test alone.
        service.saveSetting(SettingsName.AWS_REGIONS, "af-south-1,eu-central-1");
        assertEquals(120, service.refreshAwsInstances().size());
    }

    /** A free elastic IP associated to an agent becomes its public IP and is no longer free. */
    @Test
    void elasticIpAssignment() {
        service.saveSetting(SettingsName.AWS_REGIONS, "eu-west-1");
        String id = launch("eu-west-1");
        List<Address> addresses = cloud.describeEC2ElasticAddresses(KEY, "secret", "eu-west-1").addresses();
        // The addresses are listed in the same order on both calls, which is why index 1 can be
        // checked again after the association.
        assertTrue(addresses.stream().allMatch(a -> a.associationId() == null));
        cloud.associateElasticIPToInstance(KEY, "secret", "eu-west-1", id, addresses.get(1).allocationId());
        assertEquals(addresses.get(1).publicIp(), listed(id).getInstancePublicIP());
        assertEquals(id, cloud.describeEC2ElasticAddresses(KEY, "secret", "eu-west-1").addresses().get(1).instanceId());
    }

    @Test
    void terminateEndsTheAgent() {
        service.saveSetting(SettingsName.AWS_REGIONS, "ap-southeast-2");
        String id = launch("ap-southeast-2");
        // Stopping terminates the agent: it is listed as "shutting-down" with an empty launch
        // time.
        service.stopAwsInstance(id, "ap-southeast-2");
        AWSInstanceElement instance = listed(id);
        assertEquals(List.of("shutting-down", ""), List.of(instance.getInstanceState(), instance.getIsntanceLaunchTime()));
        // an EC2 error reaches the caller, and the program goes on
        assertThrows(Ec2Exception.class, () -> service.stopAwsInstance("i-00000000000000000", "ap-southeast-2"));
    }
}
