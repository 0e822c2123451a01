/*
 * Manages EC2 resources for agent machines in a region the caller chooses. It finds the default
 * VPC, makes sure one named security group exists with TCP port 8080 open, and launches single
 * instances that carry a startup script and a REAL_LOAD_AGENT=true tag. It also lists every
 * instance with that tag, attaches elastic addresses and terminates instances. The tag links the
 * launch and listing paths, because describeEC2Instances filters on exactly the tag that
 * createEC2Instance writes. Ec2Exceptions are passed on to the caller, some of them after their
 * message is logged.
 */
package com.prinorio.desktop.businesslogic;

import com.prinorio.desktop.entity.AWSInstanceElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AssociateAddressRequest;
import software.amazon.awssdk.services.ec2.model.AssociateAddressResponse;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeAddressesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsResponse;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateChange;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Vpc;

/**
 * Spring bean. Each public method builds a new Ec2Client from the keys and region it is passed, so
 * no connection or region is shared between calls, and closes it before it returns.
 */
@Component("cloudClient")
public class CloudClient {
	
	private static final Logger logger = LogManager.getLogger(CloudClient.class);
	/**
	 * Serves as both the group name and its description. createSecurityGroup looks the group up by
	 * this name, so renaming it hides existing groups and causes a new one to be created.
	 */
	private static final String SEC_GROUP_NAME = "Real Load Agent Security Group";
	
	/**
	 * Returns the ID of the region's default VPC, or null when the filter matches none. If several
	 * matched, the last one in the response wins.
	 */
	public String getDefaultVPC(String awsAccessKeyId, String awsSecretAccessKey, String region) {
        
		String result=null;
		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, region)) {

			Filter filter = Filter.builder().name("is-default").values("true").build();
			DescribeVpcsRequest request = DescribeVpcsRequest.builder().filters(filter).build();

			DescribeVpcsResponse response = ec2.describeVpcs(request);
			for(Vpc vpc: response.vpcs()) {
				result = vpc.vpcId();
			}
			
		} catch (Ec2Exception e) {
			logger.error(e.awsErrorDetails().errorMessage());
			throw e;
		}
		
		
        return result;
		
	}
	
	/**
	 * The instance is terminated, not stopped, through terminateEC2Instance, so it cannot be
	 * started again afterwards.
	 */
	public void stopEC2Instance(String awsAccessKeyId, String awsSecretAccessKey, String instanceID, String region) {
		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, region)) {
			terminateEC2Instance(ec2, instanceID);
		}
	}
	
	/**
	 * Launches exactly one instance from the element's AMI, instance type, region and security
	 * group, then tags it and returns its ID.
	 */
	public String createEC2Instance(String awsAccessKeyId, String awsSecretAccessKey, AWSInstanceElement awsElement) {
		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, awsElement.getAwsRegion())) {
		
			// The startup script writes one line, AGENT_SECRET="<secret>", into agent_secret.sh in
			// the ec2-user home directory.
			String userData = "#!/bin/sh\necho \"AGENT_SECRET="+awsElement.getAgentSecret()+"\" > /home/ec2-user/agent_secret.sh";
			// RunInstances takes user data as Base64 text.
			String userDataB64 = new String(Base64.getEncoder().encode(userData.getBytes()), StandardCharsets.UTF_8);
		
			RunInstancesRequest runRequest = RunInstancesRequest.builder()
	                .imageId(awsElement.getImageAMIID())
	                .instanceType(awsElement.getInstanceType())
	                .maxCount(1)
	                .minCount(1)
	                .userData(userDataB64)
	                .securityGroupIds(awsElement.getSecurityGroup())
	                .build();
		
			RunInstancesResponse response = ec2.runInstances(runRequest);
			// With both min and max count set to 1, a successful call returns one instance, so
			// index 0 is the one just launched.
			String instanceId = response.instances().get(0).instanceId();
		
			Tag tag = Tag.builder()
					.key("REAL_LOAD_AGENT")
					.value("true")
					.build();
		
			CreateTagsRequest tagRequest = CreateTagsRequest.builder()
					.resources(instanceId)
					.tags(tag)
					.build();
		
	        // The instance already exists at this point. If tagging fails, the error is logged and
	        // rethrown and the caller gets no ID. The untagged instance then never appears in
	        // describeEC2Instances.
	        try {
	            ec2.createTags(tagRequest);
	            logger.info("Successfully started EC2 Instance "+instanceId+ " based on AMI "+awsElement.getImageAMIID());
	        } catch (Ec2Exception e) {
	        	logger.error(e.awsErrorDetails().errorMessage());
	        	throw e;
	        }		
	
	        return instanceId;
	
		}
	}
	
	/**
	 * Returns the ID of the agent security group. When the group does not exist yet, it is created
	 * in the default VPC with inbound TCP on port 8080 from any IPv4 address.
	 */
	public String createSecurityGroup(String awsAccessKeyId, String awsSecretAccessKey, String region) {
		
		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, region)) {
		
			// getDefaultVPC opens and closes a second client of its own while this one stays open.
			String defaultVPC = getDefaultVPC(awsAccessKeyId, awsSecretAccessKey, region);
		
			DescribeSecurityGroupsResponse response = null;
			// Looking up a group name that does not exist throws an Ec2Exception, so a null
			// response after this block means the group must be created. Any other Ec2Exception is
			// treated the same way.
			try {
				DescribeSecurityGroupsRequest request = DescribeSecurityGroupsRequest.builder().groupNames(SEC_GROUP_NAME).build();
				response = ec2.describeSecurityGroups(request);
			} catch (Ec2Exception e) {
				// group does not exist yet; it is created below
			}
		
			if(response == null) {
				CreateSecurityGroupRequest createRequest = CreateSecurityGroupRequest.builder()
		                .groupName(SEC_GROUP_NAME)
		                .description(SEC_GROUP_NAME)
		                .vpcId(defaultVPC)
		                .build();
	
				CreateSecurityGroupResponse resp = ec2.createSecurityGroup(createRequest);
			
				IpRange ipRange = IpRange.builder()
		                .cidrIp("0.0.0.0/0")
		                .build();

				IpPermission ipPerm = IpPermission.builder()
		                .ipProtocol("tcp")
		                .toPort(8080)
		                .fromPort(8080)
		                .ipRanges(ipRange)
		                .build();
			
				AuthorizeSecurityGroupIngressRequest authRequest = AuthorizeSecurityGroupIngressRequest.builder()
		                .groupName(SEC_GROUP_NAME)
		                .ipPermissions(ipPerm)
		                .build();
	
				ec2.authorizeSecurityGroupIngress(authRequest);
	        
		        return resp.groupId();
			} else {
				// The existing group's ID is returned without checking or changing its inbound
				// rules.
				return response.securityGroups().get(0).groupId();
			}
		
		
		}
	}
	
	/**
	 * Returns the raw SDK response for every elastic address in the region, with no filter
	 * applied.
	 */
	public DescribeAddressesResponse describeEC2ElasticAddresses(String awsAccessKeyId, String awsSecretAccessKey, String region) {
		
		DescribeAddressesResponse response = null;
		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, region)) {
			
			response = ec2.describeAddresses();
        
		} catch (Ec2Exception e) {
            throw e;
        }
		return response;
			
	}
	
	/**
	 * Binds the elastic address with the given allocation ID to the instance and returns the SDK
	 * response unchanged.
	 */
	public AssociateAddressResponse associateElasticIPToInstance(String awsAccessKeyId, String awsSecretAccessKey, String region, String instanceId, String allocationId) {
		AssociateAddressResponse associateResponse = null;
		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, region)) {
			
	        AssociateAddressRequest associateRequest = AssociateAddressRequest.builder()
	                .instanceId(instanceId)
	                .allocationId(allocationId)
	                .build();
	
	        associateResponse = ec2.associateAddress(associateRequest);	      
	       
		} catch (Ec2Exception e) {
           throw e;
        }		
		return associateResponse;		
		
	}
	
	/**
	 * Collects every instance tagged REAL_LOAD_AGENT=true, in any state, into AWSInstanceElement
	 * objects stamped with the region that was queried.
	 */
	public ArrayList<AWSInstanceElement> describeEC2Instances(String awsAccessKeyId, String awsSecretAccessKey, String region) {

		String nextToken = null;

		ArrayList<AWSInstanceElement> instances = new ArrayList<AWSInstanceElement>();

		try (Ec2Client ec2 = connectToAWS(awsAccessKeyId, awsSecretAccessKey, region)) {
		   // Pages through the results up to 100 at a time. Each response's nextToken is fed into
		   // the next request, and the loop ends once AWS returns no token.
		   do {
			   Filter tagFilter = Filter.builder().name("tag:REAL_LOAD_AGENT").values("true").build();
		       DescribeInstancesRequest request = DescribeInstancesRequest.builder().maxResults(100).filters(tagFilter).nextToken(nextToken).build();
		       
		       
		       DescribeInstancesResponse response = ec2.describeInstances(request);

		       for (Reservation reservation : response.reservations()) {
		    	 
		    	 for(Instance instance : reservation.instances()) {
		    		 AWSInstanceElement e = new AWSInstanceElement();
		    		 e.setInstanceId(instance.instanceId());
		    		 e.setInstancePrivateFQDN(instance.privateDnsName());
		    		 e.setInstancePrivateIP(instance.privateIpAddress());
		    		 e.setInstancePublicFQDN(instance.publicDnsName());
		    		 e.setInstancePublicIP(instance.publicIpAddress());
		    		 // The state is stored as its raw text name, so values outside the SDK's enum
		    		 // still come through.
		    		 e.setInstanceState(instance.state().nameAsString());
		    		 e.setAwsRegion(region);
		    		 e.setIsntanceLaunchTime(instance.launchTime());
		    		 instances.add(e);
		    	 }
		       }

		      nextToken = response.nextToken();
		   } while (nextToken != null);

		} catch (Ec2Exception e) {
           throw e;
        }
		
		return instances;
		
	}
	
	/**
	 * On an Ec2Exception this logs the message and hands the exception on to the caller.
	 */
	private void terminateEC2Instance(Ec2Client ec2, String instanceID) {

        try {
        		
            TerminateInstancesRequest ti = TerminateInstancesRequest.builder()
                    .instanceIds(instanceID)
                    .build();

            // Each instance in the response is logged by its ID. Termination is only started here;
            // the instances keep shutting down after the call returns.
            TerminateInstancesResponse response = ec2.terminateInstances(ti);
            List<InstanceStateChange> list = response.terminatingInstances();
                for (int i = 0; i < list.size(); i++) {
                    InstanceStateChange sc = list.get(i);
                    logger.info("The ID of the terminated instance is " + sc.instanceId());
                }
        } catch (Ec2Exception e) {
            // This catch logs at info level before rethrowing, while the other logging catches use
            // error.
            logger.info(e.awsErrorDetails().errorMessage());
            throw e;
        }		
	}
	
	/**
	 * The keys are written to JVM-wide system properties, which the SDK's default credential
	 * lookup reads when the client is built. They stay set after the call and are seen by every
	 * client built later in the JVM.
	 */
	private Ec2Client connectToAWS(String awsAccessKeyId, String awsSecretAccessKey, String region) {
		
		System.setProperty("aws.accessKeyId", awsAccessKeyId);
		System.setProperty("aws.secretAccessKey", awsSecretAccessKey);
		
		Region awsRegion = Region.of(region);
		return Ec2Client.builder().region(awsRegion).build();
		
	}
}
