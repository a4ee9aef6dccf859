// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async).
package com.norbevia.pogo.async;

/**
 * States of an asynchronous job.
 */
public enum AsyncState
{
    WORKING, OUTPUTREADY, CANCELLED
}
