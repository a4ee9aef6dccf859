// Stand-in for the host dispatcher's stream over one MIME part (pogo.http.mime).
package com.norbevia.pogo.http.mime;

import java.io.InputStream;

public class MimeParseInputStream extends InputStream
{
    public int read()
    {
        throw new UnsupportedOperationException("MimeParseInputStream.read");
    }
}
