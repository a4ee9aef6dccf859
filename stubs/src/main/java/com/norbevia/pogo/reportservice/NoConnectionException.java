// Stand-in for the host dispatcher's report-service exception: no connection to a process could be had (pogo.reportservice).
package com.norbevia.pogo.reportservice;

public class NoConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoConnectionException(String message)
    {
        super(message);
    }
}
