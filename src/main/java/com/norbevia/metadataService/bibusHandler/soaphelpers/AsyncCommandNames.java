/*
 * Holds the command names used as names of secondary requests and as the base of the asynchronous
 * response element name.
 */
package com.norbevia.metadataService.bibusHandler.soaphelpers;

public class AsyncCommandNames {
	public static final String RUN_SPECIFICATION = "runSpecification";
	public static final String CANCEL = "cancel";
	public static final String RELEASE = "release";
	public static final String WAIT = "wait";
}
