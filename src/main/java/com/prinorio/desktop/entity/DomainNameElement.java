package com.prinorio.desktop.entity;

/**
 * One row of the unique domains table.
 */
public class DomainNameElement
{
    private String domainName;

    public DomainNameElement (String domainName)
    {
        this.domainName = domainName;
    }

    public String getDomainName ()
    {
        return domainName;
    }

}
