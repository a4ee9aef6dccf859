// Stand-in for the configuration library's settings interface (cclcfgapi).
package com.norbevia.cclcfgapi;

import java.util.Map;

public interface ICCLConfiguration
{
    void init() throws CCLConfigurationException;

    // The setting's value, or null when it is absent.
    String getValue(String key, boolean b) throws CCLConfigurationException;

    // Absolute normalized path of the argument, resolved against <root>/bin.
    String resolveEffectivePath(String path);

    String mapContentLocale(String locale, boolean b) throws CCLConfigurationException;

    Map getContentLocaleList(String displayLocale) throws CCLConfigurationException;
}
