/*
 * Unchecked exception whose message UIHandler and UIJSPApplication pass on as fault text.
 */
package com.norbevia.metadataService.ui.exceptions;

public class UIException extends RuntimeException
{

    public UIException( String message )
    {
        super( message );
    }

}
