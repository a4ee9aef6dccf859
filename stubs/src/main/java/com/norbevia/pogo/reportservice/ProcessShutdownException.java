// Stand-in for the host dispatcher's report-service exception: the process shut down while it held the request (pogo.reportservice).
package com.norbevia.pogo.reportservice;

public class ProcessShutdownException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProcessShutdownException(String message)
    {
        super(message);
    }
}
