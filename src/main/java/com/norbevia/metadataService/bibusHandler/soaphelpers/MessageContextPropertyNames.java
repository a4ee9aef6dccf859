/*
 * Defines the message context property keys. The request envelope is read under REQUEST_ENVELOPE,
 * and writeResponse stores the attachment iterator and MIME boundary under the response keys.
 */
package com.norbevia.metadataService.bibusHandler.soaphelpers;

public class MessageContextPropertyNames {
    public static final String REQUEST_HEADERS = "request.headers";
    
    public static final String RESPONSE_ATTACHMENTS = "response.attachments";
    
    public static final String RESPONSE_BOUNDARY = "response.boundary";
    
    public static final String RESPONSE_ENVELOPE = "response.envelope";
    
    public static final String REQUEST_ENVELOPE = "request.envelope";

}
