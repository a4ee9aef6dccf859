// Stand-in for the host dispatcher's message strings (pogo.impl).
package com.norbevia.pogo.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The host messages the handlers ask for; an unknown key gives the key itself.
 */
public class DispatcherStrings
{
    private static final DispatcherStrings INSTANCE = new DispatcherStrings();

    private final Map<String, String> m_strings = new HashMap<String, String>();

    private DispatcherStrings()
    {
        m_strings.put("ReportServerHandler.badConfig", "The handler configuration is not valid.");
        m_strings.put("RequestInvoker.noResponse", "The process did not send a response.");
    }

    public static DispatcherStrings getInstance()
    {
        return INSTANCE;
    }

    public String getString(String key)
    {
        String value = m_strings.get(key);
        return value != null ? value : key;
    }
}
