/*
 * Describes one file in a portal resource set: the set and the project it belongs to, each by id
 * and name, plus the file name. All fields can be changed through setters. toString returns the
 * file name alone.
 */
package com.prinorio.desktop.entity;

public class PortalFileElement
{
    private String resourceSetId;
    private String resourceSetName;
    private String projectId;
    private String projectName;
    private String fileName;

    public PortalFileElement (String resourceSetId, String resourceSetName, String projectId, String projectName, String fileName)
    {
        this.resourceSetId = resourceSetId;
        this.resourceSetName = resourceSetName;
        this.projectId = projectId;
        this.projectName = projectName;
        this.fileName = fileName;
    }

    /**
     * This short form leaves resourceSetName and projectName null until their setters are called.
     */
    public PortalFileElement (String resourceSetId, String projectId, String fileName)
    {
        this.resourceSetId = resourceSetId;
        this.projectId = projectId;
        this.fileName = fileName;
    }

    @Override
    public String toString()
    {
        // Returns fileName unchanged, so a null file name yields null rather than text.
        return this.getFileName();
    }

    public String getFileName ()
    {
        return fileName;
    }

    public void setFileName (String fileName)
    {
        this.fileName = fileName;
    }

    public String getResourceSetId ()
    {
        return resourceSetId;
    }

    public void setResourceSetId (String resourceSetId)
    {
        this.resourceSetId = resourceSetId;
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

    public String getProjectName ()
    {
        return projectName;
    }

    public void setProjectName (String projectName)
    {
        this.projectName = projectName;
    }

}
