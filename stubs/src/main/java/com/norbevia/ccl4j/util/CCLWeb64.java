// Stand-in for the common library's web-safe base64 codec (ccl4j.util).
package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class CCLWeb64
{
    // URL-safe base64, then gzip, then UTF-8 text.
    public static String decodeAndDecompress(String text)
    {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(text))))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new CCLRuntimeException(e, e.getMessage());
        }
    }
}
