// Stand-in for the host dispatcher's handler configuration (pogo.pdk).
package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import org.dom4j.Element;

/**
 * The configuration handed to configure(): values come from the shared settings
 * (configuration/settings.properties, overridden by System properties).
 */
public class Configuration
{
    public Configuration()
    {
    }

    /** @return the setting, or null when absent */
    public String getValue(String key)
    {
        try
        {
            return CCLConfigurationFactory.getInstance().getValue(key, false);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Configuration.getValue " + key, e);
        }
    }

    public ICCLConfiguration getICCLConfiguration()
    {
        try
        {
            return CCLConfigurationFactory.getInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Configuration.getICCLConfiguration", e);
        }
    }

    /** The configuration document sent by the content store; this host has none. */
    public Element getCmResponse()
    {
        return null;
    }
}
