// Stand-in for the host dispatcher's access to its settings (p2pd.util).
package com.norbevia.p2pd.util;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

public class PropertyInserter
{
    /** @return the setting (configuration/settings.properties, or a System property), or null */
    public static String getProperty(String key)
    {
        try
        {
            return CCLConfigurationFactory.getInstance().getValue(key, false);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("PropertyInserter.getProperty " + key, e);
        }
    }
}
