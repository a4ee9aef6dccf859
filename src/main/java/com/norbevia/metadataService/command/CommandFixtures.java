/*
 * Defines named constants, each pairing a display string with an integer code, used as keys of the
 * service-parameter map that CommandFactory.getCommand hands to each new command through
 * setFixtures.
 */
package com.norbevia.metadataService.command;

import com.norbevia.metadataService.util.misc.TypeSafeEnumBase;

/**
 * Command Factory fixtures enumeration.
 **/

public class CommandFixtures extends TypeSafeEnumBase {

	/**
	 * The constructor is public, so other code can create fixtures beyond the five declared here.
	 */
	public CommandFixtures( String stringValue, int intValue )
	{
		super( stringValue, intValue );
	}
	
	public static final CommandFixtures CONFIGURATION = new CommandFixtures( "Configuration", 0 );
	public static final CommandFixtures MDPROVIDERCONNECTION = new CommandFixtures( "MDProviderConnection", 2 );
	public static final CommandFixtures COMMANDFACTORY = new CommandFixtures("CommandFactory", 3 );
	public static final CommandFixtures MDPROVIDERREQUESTINVOKER = new CommandFixtures("MDProviderRequestInvoker", 4);
	public static final CommandFixtures MESSAGECONTEXT = new CommandFixtures("MessageContext", 5);
}
