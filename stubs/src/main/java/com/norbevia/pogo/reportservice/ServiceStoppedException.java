// Stand-in for the host dispatcher's report-service exception: the service is stopped or suspended (pogo.reportservice).
package com.norbevia.pogo.reportservice;

public class ServiceStoppedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceStoppedException(String message)
    {
        super(message);
    }
}
