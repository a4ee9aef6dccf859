package com.norbevia.metadataService.command;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.pdk.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Maps the root element name of a request body to a Command class listed in the commands XML file,
 * and makes a new instance for each request. configure must run before the first getCommand,
 * because loading resolves the file path through the configuration it stores.
 */
public class CommandFactory {
	private static final String COMMANDS_FILE_RELATIVE_PATH = "../webapps/p2pd/WEB-INF/mdsrv/mdsrvCommands.xml";
	
	private static final String CLASS = "class";
	private static final String COMMANDID = "commandID";
	private static final String COMMAND = "command";

	private HashMap<String,Class<? extends Command>> m_commandMap = null;

	ICCLConfiguration m_configuration = null;
	
	public void configure(Configuration configuration) {
		m_configuration = configuration.getICCLConfiguration();
	}

	/**
	 * Fetches the correct command for the request and sets the fixtures on
	 * the command. The command map is loaded on first use.
	 **/
	public Command getCommand( Element commandElem, HashMap<CommandFixtures,Object> serviceParams )
	{
		Command command = null;
		
		// The map is built on first use and reused after that. If loading throws, the map is
		// already assigned but stays empty, so later calls return null rather than loading again.
		if( m_commandMap == null ) 
		{
			loadCommands();
		}

		Class<? extends Command> commandClass = getCommandClassForRequest(commandElem);
		// This is null when the element name has no entry in the map or the class cannot be
		// instantiated. Fixtures are set only on a real instance.
		command = instantiateCommandClass(commandClass);

		if (command != null) {
			command.setFixtures(serviceParams);
		}
		return command;
	}

	/**
	 * Returns the command to execute based on the request body's root element.
	 */
	private Class<? extends Command> getCommandClassForRequest(Element requestBodyRootElem) {

		// A missing body is reported as a client error, not a server error.
		if (requestBodyRootElem == null) {
			throw new MDSRVException( MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "BIBus request body");
		}

		String commandName = requestBodyRootElem.getName();
		Class<? extends Command> commandClass = m_commandMap.get(commandName);

		return commandClass;
	}

	/**
	 * Returns an instance of the command class, if possible.
	 */
	private Command instantiateCommandClass(Class<? extends Command> commandClass) {

		Command command = null;
		if (commandClass != null) {
			try {
				// Every call makes a fresh instance, so fixtures set on one command are never
				// shared with another request. InstantiationException gives null;
				// IllegalAccessException is rethrown unchecked.
				command = commandClass.newInstance();
			} 
			catch (InstantiationException e) {
				// swallow the error. The command can't be instantiated.
			} 
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		return command;
	}

	/**
	 * Reads the command XML file, and sets up the map.
	 */
	private void loadCommands() {
		m_commandMap = new HashMap<String, Class<? extends Command>>();
		SAXReader saxReader = new SAXReader();
		// The path is relative and resolved through the configuration from configure.
		String resolvedPath = m_configuration.resolveEffectivePath(COMMANDS_FILE_RELATIVE_PATH);
		File commandsFile = new File(resolvedPath);
		FileInputStream commandsFileInputStream = null;
		
		Element commandsRootElem = null;
		
		try
		{
			// With DOCTYPE declarations refused and external entities off, the parser does not
			// expand or fetch entities named in the file.
			saxReader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			saxReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			saxReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			commandsFileInputStream = new FileInputStream(commandsFile);
			Document fileDoc = saxReader.read(commandsFileInputStream);
			commandsRootElem = fileDoc.getRootElement();
		}
		catch (Exception e) {
			// Any failure here, such as a missing file or malformed XML, becomes this server
			// error.
			throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_MSR_CommandFolderNotFound, e);
		}
		finally {
			if (commandsFileInputStream != null) {
				try {
					commandsFileInputStream.close();
				}
				catch (IOException e) {
					// nothing more can be done if closing fails
				}
			}
		}

		// commandsRootElem contains command elements, each holding a
		// commandID/class name tag pair. Loop through them and populate the commandMap.
		List<Element> commandNodes = commandsRootElem.elements(COMMAND);
		Iterator<Element> commandNodesIter = commandNodes.iterator();	
		while (commandNodesIter.hasNext()) {
			Element commandNode = commandNodesIter.next();
			Node commandIDNode = commandNode.selectSingleNode(COMMANDID);
			Node commandClassNode = commandNode.selectSingleNode(CLASS);	
			
			// Entries lacking either child are skipped. The text is used untrimmed, so whitespace
			// around a commandID stops it matching an element name. For a repeated commandID the
			// later entry wins.
			if (commandIDNode != null && commandClassNode != null) {
				String commandID = ((Element)commandIDNode).getText();
				String commandClassName = ((Element)commandClassNode).getText();
				Class<? extends Command> commandClass = loadCommandClass(commandClassName);
				
				// A class rejected by loadCommandClass is left out, so requests naming it get a
				// null command.
				if( commandClass != null )
					m_commandMap.put(commandID, commandClass);
			}
		}
	}



	/**
	 * Loads the class for the command, provided it implements the Command interface
	 * and has an accessible blank constructor. Returns null if there are any problems
	 * with the command.
	 */
	private Class<? extends Command> loadCommandClass(String commandClassName) {
		Class<?> commandClass = null;
		
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends CommandFactory> thisClass = (Class<? extends CommandFactory>)(this.getClass());
			ClassLoader classLoader = thisClass.getClassLoader();
			// The class is loaded with this class's loader and initialized at once. Errors thrown
			// by its static initializer are not caught here.
			commandClass = Class.forName(commandClassName, true, classLoader);
		}
		catch( ClassNotFoundException e )	{}

		if( commandClass != null )
		{
			if( !(Command.class.isAssignableFrom(commandClass)) )
				commandClass = null;
		}

		if( commandClass != null )
		{
			// getConstructors returns public constructors only, so a non-public no-argument
			// constructor does not count.
			Constructor<?> constructors[] = commandClass.getConstructors();
			boolean isBlankConstructorAccessible = false;

			for( int constructorIdx=0;
					!isBlankConstructorAccessible && constructorIdx<constructors.length;
					constructorIdx++)
			{
				Constructor<?> constructor = constructors[constructorIdx];

				if( constructor.getParameterTypes().length == 0 )
				{
					isBlankConstructorAccessible = true;
				}
			}

			if( !isBlankConstructorAccessible )
				commandClass = null;
		}

		@SuppressWarnings("unchecked")
		Class<? extends Command> retVal = (Class<? extends Command>)commandClass;
		
		return retVal;
	}

}
