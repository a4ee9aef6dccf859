package com.norbevia.metadataService.ui.exceptions;

import com.norbevia.pogo.pdk.Fault;

import java.util.Locale;

/**
 * This class represents a Fault generated directly in the UI due to an invalid
 * request. It is reported as a client fault.
 */
public class InterfaceFault extends Fault
{
    /**
     * Creates the fault with the given message and cause.
     */
    public InterfaceFault( String message, Exception t )
    {
        // The message passed here is what prepareMessage returns.
        super( message, t );
        // Marks the fault as the caller's error, not the server's.
        setClientFault( true );
    }

    /**
     * Provide the message to be displayed to the user for the specified locale.
     */
    public String prepareMessage( Locale locale )
    {
        // The locale is ignored; the result is the same for every locale.
        return getMessageCode();
    }
}
