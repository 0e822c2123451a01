package com.prinorio.desktop.entity;

/**
 * One name and value row of the request details table.
 */
public class SessionDetailsElement
{
    private String name;
    private String value;

    public SessionDetailsElement (String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName ()
    {
        return name;
    }

    public String getValue ()
    {
        return value;
    }

}
