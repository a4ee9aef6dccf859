// Stand-in for the host dispatcher's report-service exception: a request that was cancelled is asked for again (pogo.reportservice).
package com.norbevia.pogo.reportservice;

public class CancelledRequestException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CancelledRequestException(String message)
    {
        super(message);
    }
}
