// Stand-in for the logging library's set-up calls (indications); loggers read their level from the settings.
package com.norbevia.indications;

import com.norbevia.cclcfgapi.ICCLConfiguration;

public class LogIPFControl
{
    // Nothing to set up.
    public static boolean initialize()
    {
        return true;
    }

    // Loggers read log.level from the one settings object, so the argument is not kept.
    public static boolean configure(ICCLConfiguration configuration)
    {
        return true;
    }
}
