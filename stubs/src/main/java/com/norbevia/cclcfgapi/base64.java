// Stand-in for the configuration library's base64 codec (cclcfgapi).
package com.norbevia.cclcfgapi;

import java.util.Base64;

public class base64
{
    // The int argument (always 0 in callers) is not used.
    public static String encode(int flags, byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    // Line breaks and other characters outside the alphabet are skipped.
    public static byte[] decode(int flags, String text)
    {
        return Base64.getMimeDecoder().decode(text);
    }
}
