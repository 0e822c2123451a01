/*
 * Stores named text values in the current user's java.util.prefs node at a fixed path, looking the
 * node up anew on each call. A name never saved reads back as an empty string.
 */
package com.prinorio.desktop.dataaccess;

import java.util.prefs.Preferences;

import org.springframework.stereotype.Repository;

@Repository(value = "configurationDao")
public class InNativeStorageConfigurationDaoImpl implements ConfigurationDao
{
    private static final String PATH_NAME_PARAM_VALUE = "/com/prinorio/desktopcompanion";

    @Override
    public String getTextByName (String parameter)
    {
        Preferences prefs = Preferences.userRoot().node (PATH_NAME_PARAM_VALUE);
        return (prefs.get (parameter, ""));
    }

    @Override
    public void saveText (String parameter, String value)
    {
        Preferences prefs = Preferences.userRoot().node (PATH_NAME_PARAM_VALUE);
        prefs.put (parameter, value);
    }

}
