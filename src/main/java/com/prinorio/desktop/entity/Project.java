/*
 * Holds a project's identifier and name, both fixed at construction, and a list of resource sets
 * that starts empty and can be replaced as a whole. The getter returns the live list, not a copy,
 * so anything a caller adds to it changes this project directly.
 */
package com.prinorio.desktop.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A portal project with its resource sets.
 */
public class Project
{
    private String projectId;
    private String projectName;
    private List<PortalResourceSetElement> portalResourceSetElements;

    public Project (String projectId, String projectName)
    {
        this.projectId = projectId;
        this.projectName = projectName;
        this.portalResourceSetElements = new ArrayList<PortalResourceSetElement> ();
    }

    public String getProjectId ()
    {
        return projectId;
    }

    public String getProjectName ()
    {
        return projectName;
    }

    public List<PortalResourceSetElement> getPortalResourceSetElements ()
    {
        return portalResourceSetElements;
    }

    public void setPortalResourceSetElements (List<PortalResourceSetElement> portalResourceSetElements)
    {
        this.portalResourceSetElements = portalResourceSetElements;
    }

}
