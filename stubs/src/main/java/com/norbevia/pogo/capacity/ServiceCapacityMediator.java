// Stand-in for the host dispatcher's capacity notice board (pogo.capacity).
package com.norbevia.pogo.capacity;

/**
 * Keeps the last capacity notice a service published.
 */
public class ServiceCapacityMediator
{
    private static final ServiceCapacityMediator INSTANCE = new ServiceCapacityMediator();

    private volatile ServiceCapacityConfiguration m_last;

    public static ServiceCapacityMediator getInstance()
    {
        return INSTANCE;
    }

    public void notify(ServiceCapacityConfiguration configuration)
    {
        m_last = configuration;
    }

}
