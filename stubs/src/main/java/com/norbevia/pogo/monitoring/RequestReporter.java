// Stand-in for the host dispatcher's service-status reporter (pogo.monitoring).
package com.norbevia.pogo.monitoring;

/**
 * Holds the service status the host sets ("running", "stopping", "suspended", ...). Handlers
 * compare the status with string literals by reference, so the host sets literals.
 */
public class RequestReporter
{
    private volatile String m_serviceStatus;

    public String getServiceStatus()
    {
        return m_serviceStatus;
    }

    public void setServiceStatus(String serviceStatus)
    {
        m_serviceStatus = serviceStatus;
    }
}
