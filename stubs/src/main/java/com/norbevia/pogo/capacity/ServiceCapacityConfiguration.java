// Stand-in for the host dispatcher's service capacity notice (pogo.capacity).
package com.norbevia.pogo.capacity;

public class ServiceCapacityConfiguration
{
    /** Usage units the service can still take. */
    public int capacity;
}
