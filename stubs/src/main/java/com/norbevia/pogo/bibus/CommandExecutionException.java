// Stand-in for the host dispatcher's bus-command failure (pogo.bibus).
package com.norbevia.pogo.bibus;

public class CommandExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CommandExecutionException(String message)
    {
        super(message);
    }
}
