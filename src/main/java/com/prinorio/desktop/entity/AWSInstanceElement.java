/*
 * Mutable holder for one AWS instance. It has one group of fields for name, type, image, security
 * group and agent secret, and a second for region, id, addresses, host names, state and launch
 * time. Every field starts null and is filled only through setters. The launch time is stored as
 * an Instant but read back only as the time elapsed since launch, and only while the state is
 * "running".
 */
package com.prinorio.desktop.entity;

import java.time.Duration;
import java.time.Instant;

public class AWSInstanceElement
{
    private String instanceName;
    private String instanceType;
    private String imageAMIID;
    private String securityGroup;
    private String agentSecret;

    private String awsRegion;
    private String instanceId;
    private String instancePublicIP;
    private String instancePrivateIP;
    private String instancePublicFQDN;
    private String instancePrivateFQDN;
    private String instanceState;
    /**
     * Only the elapsed-time getter reads this value.
     */
    private Instant isntanceLaunchTime;

    public String getInstanceId ()
    {
        return instanceId;
    }

    public void setInstanceId (String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getInstancePublicIP ()
    {
        return instancePublicIP;
    }

    public void setInstancePublicIP (String instancePublicIP)
    {
        this.instancePublicIP = instancePublicIP;
    }

    public String getInstancePrivateIP ()
    {
        return instancePrivateIP;
    }

    public void setInstancePrivateIP (String instancePrivateIP)
    {
        this.instancePrivateIP = instancePrivateIP;
    }

    public String getInstancePublicFQDN ()
    {
        return instancePublicFQDN;
    }

    public void setInstancePublicFQDN (String instancePublicFQDN)
    {
        this.instancePublicFQDN = instancePublicFQDN;
    }

    public String getInstancePrivateFQDN ()
    {
        return instancePrivateFQDN;
    }

    public void setInstancePrivateFQDN (String instancePrivateFQDN)
    {
        this.instancePrivateFQDN = instancePrivateFQDN;
    }

    public String getInstanceState ()
    {
        return instanceState;
    }

    public void setInstanceState (String instanceState)
    {
        this.instanceState = instanceState;
    }

    public String getAwsRegion ()
    {
        return awsRegion;
    }

    public void setAwsRegion (String awsRegion)
    {
        this.awsRegion = awsRegion;
    }

    public String getInstanceName ()
    {
        return instanceName;
    }

    public void setInstanceName (String instanceName)
    {
        this.instanceName = instanceName;
    }

    public String getInstanceType ()
    {
        return instanceType;
    }

    public void setInstanceType (String instanceType)
    {
        this.instanceType = instanceType;
    }

    public String getSecurityGroup ()
    {
        return securityGroup;
    }

    public void setSecurityGroup (String securityGroup)
    {
        this.securityGroup = securityGroup;
    }

    public String getImageAMIID ()
    {
        return imageAMIID;
    }

    public void setImageAMIID (String imageAMIID)
    {
        this.imageAMIID = imageAMIID;
    }

    public String getAgentSecret ()
    {
        return agentSecret;
    }

    public void setAgentSecret (String agentSecret)
    {
        this.agentSecret = agentSecret;
    }

    /**
     * Returns the time since launch as hours:minutes:seconds, or an empty string unless the state
     * is exactly "running". instanceState must be set before this is called, and while it is
     * "running" the launch time must be set too.
     */
    public String getIsntanceLaunchTime ()
    {
        String hms = "";
        if (instanceState.compareTo ("running") == 0)
        {
            Instant currentTime = Instant.now();
            // Measured against the clock at each call, so the result grows from one call to the
            // next.
            Duration diff = Duration.between (this.isntanceLaunchTime, currentTime);

            // Hours are not capped at 24: 27 h 5 min 7 s after launch gives "27:05:07". Minutes
            // and seconds are zero-padded to two digits.
            hms = String.format ("%d:%02d:%02d", diff.toHours(), diff.toMinutesPart(), diff.toSecondsPart());
        }
        return hms;
    }

    public void setIsntanceLaunchTime (Instant isntanceLaunchTime)
    {
        this.isntanceLaunchTime = isntanceLaunchTime;
    }

}
