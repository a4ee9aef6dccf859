// Stand-in for the configuration library's factory (cclcfgapi).
package com.norbevia.cclcfgapi;

import com.norbevia.cclcfgapi.impl.SettingsConfiguration;

public class CCLConfigurationFactory
{
    private static final ICCLConfiguration INSTANCE = new SettingsConfiguration();

    public static ICCLConfiguration getInstance()
    {
        return INSTANCE;
    }

    // Same object as getInstance.
    public static ICCLConfiguration createConfiguration()
    {
        return INSTANCE;
    }
}
