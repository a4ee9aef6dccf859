package com.norbevia.metadataService.ui;

/**
 * Interface providing support for fetching localized messages.
 */
public interface MessageHelper
{
    /**
     * Get a localized message corresponding to the specified error code.
     */
    String getMessage( String messageCode );

    /**
     * Get a localized message corresponding to the specified error code,
     * inserting the specified parameter.
     */
    String getMessage( String messageCode, String parameter );
}
