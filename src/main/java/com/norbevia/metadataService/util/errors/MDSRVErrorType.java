package com.norbevia.metadataService.util.errors;

import com.norbevia.metadataService.util.misc.TypeSafeEnumBase;

/**
 * Enumeration indicating whether the error caused by client or caused by server
 * 
 */
public class MDSRVErrorType extends TypeSafeEnumBase {

	/**
	 * The constructor is private, so CLIENT and SERVER are the only instances. MDSRVFault treats
	 * anything other than CLIENT as a server fault.
	 */
	private MDSRVErrorType(String name, int intValue) {
		super(name, intValue);
	}

	public static final MDSRVErrorType CLIENT = new MDSRVErrorType("client", 0);	// error caused by client, such as bad input //$NON-NLS-1$
	public static final MDSRVErrorType SERVER = new MDSRVErrorType("server", 1); // error caused by server  //$NON-NLS-1$
}
