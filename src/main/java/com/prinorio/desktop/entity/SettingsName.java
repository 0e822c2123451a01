package com.prinorio.desktop.entity;

/**
 * Each setting carries its default text and whether its value is to be encrypted. Only
 * AWS_SECRET_ACCESS_KEY, AGENT_SECRET, AUTHENTICATION_TOKEN and PROXY_CA_PRIVATE_KEY are flagged.
 */
public enum SettingsName
{
    INPUT_DIRECTORY ("", false),
    OUTPUT_DIRECTORY ("", false),

    AWS_ACCESS_KEY_ID ("", false),
    AWS_SECRET_ACCESS_KEY ("", true),
    AWS_DEFAULT_INSTANCE_TYPE ("t3.micro", false),
    AGENT_SECRET ("", true),

    AWS_REGIONS ("", false),

    PROXY_PORT ("18080", false),
    /**
     * Defaults are text, so this range of 30000 to 55000 must be parsed by whoever reads it.
     */
    PROXY_BACKEND_SERVER_START_PORT_RANGE ("30000", false),
    PROXY_BACKEND_SERVER_END_PORT_RANGE ("55000", false),

    DEBUG_HTTP_HEADERS ("false", false),
    DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS ("5", false),
    /**
     * This installation's recording CA as PEM text, made on first start.
     */
    PROXY_CA_CERTIFICATE ("", false),
    PROXY_CA_PRIVATE_KEY ("", true),

    PORTAL_URL ("https://portal.example/RemoteUserAPI", false),
    AUTHENTICATION_TOKEN ("", true),

    USER_API_REFRESH_INTERVAL ("61", false),
    AWS_REFRESH_INTERVAL ("61", false);

    private String defaultValue;
    private boolean toBeEncrypted;

    private SettingsName (String defaultValue, boolean toBeEncrypted)
    {
        this.defaultValue = defaultValue;
        this.toBeEncrypted = toBeEncrypted;
    }

    public String getDefaultValue ()
    {
        return defaultValue;
    }

    public boolean isToBeEncrypted ()
    {
        return toBeEncrypted;
    }

}
