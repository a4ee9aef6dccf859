// Stand-in for the host dispatcher's reader of the user-preference (CRN) cookie (pogo.util).
package com.norbevia.pogo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The cookie value is URL-encoded text of the form k=v&k=v&...
 */
public class CROneCookie
{
    private final Map<String, String> m_preferences = new HashMap<String, String>();

    public CROneCookie(String cookieValue)
    {
        String decoded;
        try
        {
            decoded = URLDecoder.decode(cookieValue, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        for (String pair : decoded.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                m_preferences.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /** @return the preferences by name, e.g. productLocale, contentLocale */
    public Map<String, String> getPreferences()
    {
        return m_preferences;
    }
}
