/*
 * Pairs a public IP address with its allocation id and region. toString yields only the address,
 * so anything rendering this object through toString shows just the IP.
 */
package com.prinorio.desktop.entity;

public class AvailableElasticIP
{
    String publicIP;
    String allocationID;
    String awsRegion;

    public AvailableElasticIP (String publicIP, String allocationID, String awsRegion)
    {
        this.publicIP = publicIP;
        this.allocationID = allocationID;
        this.awsRegion = awsRegion;
    }

    public String getPublicIP ()
    {
        return publicIP;
    }

    public String getAllocationID()
    {
        return allocationID;
    }

    public String getAwsRegion()
    {
        return awsRegion;
    }

    @Override
    public String toString()
    {
        return this.publicIP;
    }

}
