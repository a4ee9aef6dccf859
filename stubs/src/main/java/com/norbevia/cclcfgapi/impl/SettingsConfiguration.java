// Stand-in for the configuration library's settings store (cclcfgapi); used by the stand-ins only.
package com.norbevia.cclcfgapi.impl;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Settings from <root>/configuration/settings.properties; a System property of the same key wins.
 * The root is the System property install.root, else user.dir.
 */
public class SettingsConfiguration implements ICCLConfiguration
{
    private Properties m_settings = null;

    public static String installRoot()
    {
        String root = System.getProperty("install.root");
        return root != null ? root : System.getProperty("user.dir");
    }

    // Reads the settings file again; a missing file means no settings.
    public synchronized void init() throws CCLConfigurationException
    {
        Properties settings = new Properties();
        File file = Paths.get(installRoot(), "configuration", "settings.properties").toFile();
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                settings.load(in);
            }
            catch (IOException | IllegalArgumentException e)
            {
                throw new CCLConfigurationException("Cannot read " + file, e);
            }
        }
        m_settings = settings;
    }

    public synchronized String getValue(String key, boolean b) throws CCLConfigurationException
    {
        String value = System.getProperty(key);
        if (value != null)
            return value;
        if (m_settings == null)
            init();
        return m_settings.getProperty(key);
    }

    public String resolveEffectivePath(String path)
    {
        return Paths.get(installRoot(), "bin").resolve(path).toAbsolutePath().normalize().toString();
    }

    // The language of the locale, in lower case: en-US, en_gb and en give en. The flag is not used.
    public String mapContentLocale(String locale, boolean b)
    {
        return locale == null ? null : locale.toLowerCase(Locale.ROOT).replace('_', '-').split("-")[0];
    }

    // The ids of the setting contentLocales (separated by commas), each named in displayLocale; a new map each call.
    public Map getContentLocaleList(String displayLocale) throws CCLConfigurationException
    {
        Map<String, String> locales = new LinkedHashMap<String, String>();
        String setting = getValue("contentLocales", false);
        Locale display = Locale.forLanguageTag(displayLocale == null ? "" : displayLocale.replace('_', '-'));
        for (String id : setting == null ? new String[0] : setting.split(","))
        {
            if (id.trim().length() > 0)
            {
                locales.put(id.trim(), Locale.forLanguageTag(id.trim().replace('_', '-')).getDisplayName(display));
            }
        }
        return locales;
    }
}
