// Stand-in for the host dispatcher's reader of the MIME parts of a request or response (pogo.http.mime).
package com.norbevia.pogo.http.mime;

public class MIMEPartParser
{
    public boolean hasNext()
    {
        throw new UnsupportedOperationException("MIMEPartParser.hasNext");
    }

    /** @return the next part, a MimeParseInputStream */
    public Object next()
    {
        throw new UnsupportedOperationException("MIMEPartParser.next");
    }
}
