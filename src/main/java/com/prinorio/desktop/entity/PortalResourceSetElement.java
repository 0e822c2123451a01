/*
 * Describes a portal resource set by id, name and project, and carries the files belonging to it
 * in a list. Both constructors start that list empty, and the three-argument one leaves
 * projectName null. toString returns the resource set name.
 */
package com.prinorio.desktop.entity;

import java.util.ArrayList;
import java.util.List;

public class PortalResourceSetElement
{
    private String resourceSetId;
    private String resourceSetName;
    private String projectId;
    private String projectName;
    /**
     * Starts as an empty ArrayList, but setPortalFileElements can replace it with any list, null
     * included.
     */
    private List<PortalFileElement> portalFileElements;

    public PortalResourceSetElement (String resourceSetId, String resourceSetName, String projectId)
    {
        this.resourceSetId = resourceSetId;
        this.resourceSetName = resourceSetName;
        this.projectId = projectId;
        this.portalFileElements = new ArrayList<PortalFileElement> ();
    }

    public PortalResourceSetElement (String resourceSetId, String resourceSetName, String projectId, String projectName)
    {
        this.resourceSetId = resourceSetId;
        this.resourceSetName = resourceSetName;
        this.projectId = projectId;
        this.projectName = projectName;
        this.portalFileElements = new ArrayList<PortalFileElement> ();
    }

    @Override
    public String toString()
    {
        return this.getResourceSetName();
    }

    public String getProjectId ()
    {
        return projectId;
    }

    public void setProjectId (String projectId)
    {
        this.projectId = projectId;
    }

    public String getResourceSetName ()
    {
        return resourceSetName;
    }

    public void setResourceSetName (String resourceSetName)
    {
        this.resourceSetName = resourceSetName;
    }

    public String getResourceSetId ()
    {
        return resourceSetId;
    }

    public void setResourceSetId (String resourceSetId)
    {
        this.resourceSetId = resourceSetId;
    }

    public String getProjectName ()
    {
        return projectName;
    }

    public void setProjectName (String projectName)
    {
        this.projectName = projectName;
    }

    public List<PortalFileElement> getPortalFileElements ()
    {
        // Returns the held list itself, so adding to or removing from it changes this object's
        // contents.
        return portalFileElements;
    }

    public void setPortalFileElements (List<PortalFileElement> portalFileElements)
    {
        // Stores the caller's list without copying it; later changes to that list show through
        // getPortalFileElements.
        this.portalFileElements = portalFileElements;
    }

}
