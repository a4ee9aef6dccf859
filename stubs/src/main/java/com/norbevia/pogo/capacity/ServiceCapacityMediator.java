// Stand-in for the host dispatcher's capacity notice board (pogo.capacity).
package com.norbevia.pogo.capacity;

/**
 * Takes the capacity notices a service publishes; no one in this tree reads them back.
 */
public class ServiceCapacityMediator
{
    private static final ServiceCapacityMediator INSTANCE = new ServiceCapacityMediator();

    public static ServiceCapacityMediator getInstance()
    {
        return INSTANCE;
    }

    public void notify(ServiceCapacityConfiguration configuration)
    {
    }
}
