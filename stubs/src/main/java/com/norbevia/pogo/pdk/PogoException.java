// Stand-in for the host dispatcher's checked handler exception (pogo.pdk).
package com.norbevia.pogo.pdk;

public class PogoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PogoException(String message)
    {
        super(message);
    }

    public PogoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
