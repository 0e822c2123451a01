/*
 * Reads and saves named text values; the Preferences-backed class below implements it.
 */
package com.prinorio.desktop.dataaccess;

public interface ConfigurationDao
{
    public String getTextByName (String name);

    public void saveText (String name, String content);
}
