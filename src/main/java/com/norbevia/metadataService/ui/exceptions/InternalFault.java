package com.norbevia.metadataService.ui.exceptions;

import com.norbevia.pogo.pdk.Fault;

import java.util.Locale;

/**
 * 
 * This class represents a Fault when the problem is in this code (internal
 * error due to unexpected exceptions).
 */
public class InternalFault extends Fault
{
    /**
     * Creates the fault with the given message and cause.
     */
    public InternalFault( String message, Exception e )
    {
        super( message, e );
        // Marks the fault as a server-side error.
        setClientFault( false );
    }

    /**
     * Provide the message to be displayed to the user for the specified locale.
     */
    public String prepareMessage( Locale locale )
    {
        // The locale is ignored; the text was already localized when the fault was built.
        return getMessageCode();
    }
}
