/*
 * Read-only record of an agent's id, active flag, description and URL, all fixed by the
 * constructor since the class has no setters.
 */
package com.prinorio.desktop.entity;

public class MeasuringAgent
{
    private String agentId;
    private boolean agentActive;
    private String agentDescription;
    private String agentUrl;

    public MeasuringAgent (String agentId, boolean agentActive, String agentDescription, String agentUrl)
    {
        this.agentId = agentId;
        this.agentActive = agentActive;
        this.agentDescription = agentDescription;
        this.agentUrl = agentUrl;
    }

    public String getAgentId ()
    {
        return agentId;
    }

    /**
     * Reflects the flag passed at construction; nothing here changes it afterwards.
     */
    public boolean isAgentActive ()
    {
        return agentActive;
    }

    public String getAgentDescription ()
    {
        return agentDescription;
    }


    public String getAgentUrl ()
    {
        return agentUrl;
    }

}
