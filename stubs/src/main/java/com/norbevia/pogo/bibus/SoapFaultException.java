// Stand-in for the host dispatcher's "the server answered with a SOAP fault" (pogo.bibus).
package com.norbevia.pogo.bibus;

public class SoapFaultException extends CommandExecutionException
{
    private static final long serialVersionUID = 1L;

    public SoapFaultException(String message)
    {
        super(message);
    }
}
