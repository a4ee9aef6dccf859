/*
 * Creates MDSRVConnection objects on top of the bus toolkit server connection factory. configure
 * hands the configuration to the parent factory and to the one CommandFactory this instance keeps.
 * getConnection then wraps each parent connection, together with that factory and configuration,
 * in a new fixtures map. configure has to run before getConnection, or the configuration fixture
 * is null.
 */
package com.norbevia.metadataService.bibusHandler.wip;

import com.norbevia.metadataService.command.CommandFactory;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnectionFactory;
import com.norbevia.pogo.pdk.Configuration;

import java.util.HashMap;

public class MDSRVConnectionFactory extends BIBusTKServerConnectionFactory {

	private MDSRVLogUtil m_logger = null;
	private CommandFactory m_commandFactory;
	Configuration m_configuration=null;

	public MDSRVConnectionFactory() {
		super();
		m_logger = MDSRVLogUtil.getLogUtilInstance();
		// This one CommandFactory is shared by every connection the factory creates.
		m_commandFactory = new CommandFactory();
	}

	/*
	 * Configure this instance of the "service" using a configuration block. Calls super.configure and then adds the
	 * metadata service specific configuration to the command factory;
	 *
	 */
	@Override
	public void configure(Configuration configuration) {
		if(m_logger.isMethodTraceEnabled()){
			m_logger.methodStart("MDSRVConnectionFactory.configure start");
		}
		// The parent is configured first, then the command factory receives the same block.
		super.configure(configuration);
		m_commandFactory.configure(configuration);
		m_configuration=configuration;
		if(m_logger.isMethodTraceEnabled()){
			m_logger.methodEnd("MDSRVConnectionFactory.configure end");
		}
	}

	/*
  	 * Do any appropriate init'ing.
 	 */
	@Override
	public void init(){
		if(m_logger.isMethodTraceEnabled()){
			m_logger.methodStart("MDSRVConnectionFactory.init start");
		}
		super.init();
		if(m_logger.isMethodTraceEnabled()){
			m_logger.methodEnd("MDSRVConnectionFactory.init end");
		}
	};

	@Override
	public synchronized IConnection getConnection(){
		if(m_logger.isMethodTraceEnabled()){
			m_logger.methodStart("MDSRVConnectionFactory.getConnection start");
		}
		HashMap<CommandFixtures, Object> commandServiceParams = new HashMap<CommandFixtures, Object>();
		commandServiceParams.put(CommandFixtures.COMMANDFACTORY, m_commandFactory);
		commandServiceParams.put(CommandFixtures.CONFIGURATION, m_configuration);
		// The parent's connection is stored as the MDPROVIDERCONNECTION fixture for commands to
		// use.
		commandServiceParams.put(CommandFixtures.MDPROVIDERCONNECTION, super.getConnection());
		IConnection mdsrvConnection = new MDSRVConnection(commandServiceParams);
		if(m_logger.isMethodTraceEnabled()){
			m_logger.methodEnd("MDSRVConnectionFactory.getConnection end");
		}
		return mdsrvConnection;
	}



}
