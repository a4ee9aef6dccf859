package com.norbevia.metadataService.bibusHandler;

import com.norbevia.metadataService.bibusHandler.mdprovider.MDProviderComponentFactory;
import com.norbevia.metadataService.bibusHandler.mdprovider.MDProviderProcessManager;
import com.norbevia.metadataService.bibusHandler.mdprovider.MDProviderProgressRequests;
import com.norbevia.metadataService.bibusHandler.mdprovider.MDProviderRequestInvoker;
import com.norbevia.metadataService.bibusHandler.soaphelpers.RequestOptions;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandFactory;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.logging.ServicePerfMarker;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.QueueableRequestReportingHandler;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reportservice.IRSHandler;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Dispatcher handler for the metadata service. Manages the metadata provider
 * child processes, the request queue and the asynchronous request handling.
 */
public class MDSRVHandler  extends BasicHandler implements IRSHandler, Asyncable {
    
    private static final String MDSRVHANDLER_INITIALIZE = "MDSRVHandler.initialize: "; 

    /**
     * Qualified name of the conversation element in the bus namespace.
     */
    static final QName BUS_conversation = DocumentHelper.createQName("conversation", BIBusEnvelope.NS_BUS);

    private static final String INTERACTIVE_PROCESS_USE_LIMIT = "DISP.InteractiveProcessUseLimit";

    /** Logger Object - initialized from the default logging Hierarchy*/
    private Logger                    m_logger4Disp = null;
    private MDSRVLogUtil              m_logger = null;

    /** Notification Time Interval in milliseconds, used for service
     * status notification.
     */
    protected int m_notificationTimeInterval = DEFAULT_NOTIFICATION_INTERVAL;
    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    protected static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 1000;
    
    /**
     * Flag used to determine whether or not the started processes
     * should be started with SSL enabled.  Determined during composition
     * from the internal dispatcher protocol and the preventSSL attribute.
     */
    private boolean                   m_usessl;
    
    /**
     * Time, in milliseconds, until a request will be considered expired.
     */
    private long m_requestExpirationTime = 1000 * 30; // assume 30 secs default

    /**
     * Commands Factory
     */
    private CommandFactory m_commandFactory;

    
    /**
     * abstract factory for reportService classes, instantiated from the
     * class named by the objectFactory attribute
     */
    private MDProviderComponentFactory m_componentFactory = null;
    
    /**
     * Configuration object which will be updated during
     * configuration and reconfiguration.  New processes should be
     * configured using this object at startup
     */
    public Configuration                 m_configuration;

    /** ProcessManager for handing process lifetime and compatibility */
    protected MDProviderProcessManager m_processManager = null;

    /** Queue in which requests sit when they arrive. 
     */
    ReportServerQueue m_mdsrvQueue;

    /** Progress queue in which jobs reside upon submission and active processing 
     *  which is present during the "lifetime" of the request
     */
    MDProviderProgressRequests                   m_inProgressRequests;

    private InteractiveReportExecutingRequests m_executingRequests;
    
    /** Handles the interaction between the requests and the processes */
    private MDProviderRequestInvoker m_requestInvoker = null;

    /** Reporting handler looked up from the runTimeInfoReporter attribute */
    private QueueableRequestReportingHandler m_queueableReportingHandler;

    /** This is the name of the clean list used by the handler
     */
    public String m_cleanListName;
    
    /** This is the MDS service error message code prefix
     */
    private String m_errorMessageCodePrefix = "MDSRVHandler.";
    
    
    /**
     * Special hashmap to store well known service classes and arguments
     * passed to the commands.
     */
    private HashMap<CommandFixtures, Object>         m_commandServiceParams; 

    /**
     * Delegates to the logger constructor using this class's logger from the default hierarchy.
     */
    public MDSRVHandler() {
        this(Hierarchy.getDefaultHierarchy().getLoggerFor(MDSRVHandler.class.getName()));
    }
    
    public MDSRVHandler(Logger aLogger) {
        super(Hierarchy.getDefaultHierarchy().getLoggerFor(MDSRVHandler.class.getName()));
        m_logger4Disp = Hierarchy.getDefaultHierarchy().getLoggerFor(MDSRVHandler.class.getName());
        m_logger = MDSRVLogUtil.getLogUtilInstance();
        m_commandServiceParams = new HashMap<CommandFixtures, Object>();
        m_commandFactory = new CommandFactory();
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    //    See superclass method descriptions for details about these methds. //
    ///////////////////////////////////////////////////////////////////////////

    public void initialize()
    {
        m_logger.methodStart(MDSRVHandler.MDSRVHANDLER_INITIALIZE);
        // The process manager is null when composition returned early, and the reporting handler
        // is null when its lookup failed; in either case no reporter is attached.
        if (m_processManager != null && m_queueableReportingHandler != null) {
            m_processManager.setRequestReporter(
                m_queueableReportingHandler.getQueueableRequestReporter()
            );
        }
    }


    /**
     * Initialize the object. 
     * @param engine Container for components and services
     * @throws PogoException runtime failure to initialize service
     */
    public void compose_impl(PogoEngine engine) throws PogoException {

        String thisMethod = "MDSRVHandler.compose_impl ";
        
        try {
            m_logger.logEnv();
            
            m_requestInvoker.setCnRequestInfo(getRequiredAttribute(m_logger4Disp, "cnRequestInfo"));
            
            // initially set up 'in progress' requests storage as a ReportServerQueue
            m_mdsrvQueue = m_componentFactory.newReportServerQueue();
            // The factory must return an MDProviderProgressRequests here; any other type fails the
            // cast and composition fails with badConfig.
            m_inProgressRequests = (MDProviderProgressRequests) m_componentFactory.newReportServerInProgressRequests();
            m_cleanListName = getRequiredAttribute(m_logger4Disp, "cn_cleanup_list");
            
            // The preventSSL attribute overrides the protocol. Only the exact, case-sensitive text
            // "true" disables SSL; any other value keeps the flag derived from the internal
            // dispatcher protocol.
            m_usessl = PropertyInserter.getProperty("internalDispatcher.protocol").equalsIgnoreCase("https");
            if ("true".equals(getRequiredAttribute(m_logger4Disp, "preventSSL"))) {
                m_usessl = false;
            }
            
            // Do not proceed further if the component is being run on PowerPC platform
	    String OS = System.getProperty("os.name").toLowerCase();
	    String arch = System.getProperty("os.arch").toLowerCase();	    
            // On linux/ppc64le composition stops here, leaving m_processManager null while the
            // queue and in-progress storage already exist. The null checks in initialize,
            // configure, start and stop cover that case.
            if(OS.equals("linux") && arch.equals("ppc64le"))
            {
            	return;
            }
            
            // Get processmanager parameters
            Element targetElement = getConfig().element("target");
            List<Element> childProcCmdList = targetElement.elements("child-proc-cmd");
            List<Element> elements = targetElement.elements("init-param");
            Map<String, String> initParamsMap = getInitParams(elements);
            // getProcessArguments reads m_usessl for the camssl argument, so it must run after the
            // SSL flag is settled above.
            String []args = getProcessArguments(childProcCmdList, initParamsMap);
            
            // Every Integer.parseInt in this method throws on a missing or non-numeric init-param.
            // The catch at the end turns that into the badConfig PogoException. The host
            // init-param is read only for a positive port; a port of 0 or less keeps "localhost".
            int reportServerPort = Integer.parseInt(initParamsMap.get("report_server_port"));
            String reportServerHost = "localhost";
            if (reportServerPort > 0) {
                reportServerHost = initParamsMap.get("report_server_host");
            }
            String procManThreadName = getName()+"-MDSRVProcessManager";
            m_processManager = (MDProviderProcessManager) m_componentFactory.newProcessManager( procManThreadName,
                                                                    m_mdsrvQueue,
                                                                    args,
                                                                    targetElement,
                                                                    reportServerHost,
                                                                    reportServerPort, 
                                                                    m_usessl);

            // lookup reporting handler name from config information
            String runTimeInfoReporter = getRequiredAttribute(m_logger4Disp, "runTimeInfoReporter");
            // lookup reporting handler so that thread can be initialized appropriately
            m_queueableReportingHandler = (QueueableRequestReportingHandler) engine.lookupHandler(runTimeInfoReporter);
            // A missing reporting handler is only logged and composition goes on.
            // testFinishedStopping then treats the handler as not configured.
            if (m_queueableReportingHandler == null) {
                m_logger.unexpectedSituation("Lookup of reporting handler named \""
                        + runTimeInfoReporter + "\" failed.");
            }
            
            // Set process count values
            m_processManager.setMinProcessCount(Integer.parseInt(initParamsMap.get("linger_process")));
            int maxProcNum = Integer.parseInt(initParamsMap.get("max_process"));
            m_logger.traceInformative(thisMethod + "maxProcNum " + maxProcNum);
            m_processManager.setMaxProcessCount(maxProcNum);
            
            // Set the shutdown timeout value
            int shutdownTimeLimit = Integer.parseInt(initParamsMap.get("process_shutdown_timeout_ms"));
            m_processManager.setShutdownTimeLimit(shutdownTimeLimit);
            
            // Set the delinquent process timeout value
            String delinquentTimeoutSecondsStr = initParamsMap.get("delinquent_timeout_seconds");
            // The delinquent timeout is optional. When absent, no limit is set; when not an
            // integer, a message is logged and no limit is set.
            if (delinquentTimeoutSecondsStr != null) {
                try {
                    int delinquentTimeoutSeconds = Integer.parseInt(delinquentTimeoutSecondsStr);
                    m_processManager.setDelinquenceLimit(delinquentTimeoutSeconds);
                }
                catch(Exception e)
                {
                    m_logger.unexpectedSituation("Lookup of reporting handler named \""
                            + runTimeInfoReporter + "\" failed.");
                }
            }
            
            // Set idle process thresholds
            int idle_process_check_interval_ms
                 = Integer.parseInt(initParamsMap.get("idle_process_check_interval_ms"));
            int idle_process_max_idle_ticks
                 = Integer.parseInt(initParamsMap.get("idle_process_max_idle_ticks"));
            // Check interval and tick count are passed as configured. -1 disables the hard limit.
            m_processManager.setIdleProcessTimeout(
                idle_process_check_interval_ms, idle_process_max_idle_ticks,
                   -1L );      // no hard limit
            
            // Set the Request Count Limit
            m_processManager.setRequestCountLimit(Integer.parseInt(initParamsMap.get("default_process_use_limit")));

            // Update ReportServerQueue with ProcessList info
            m_mdsrvQueue.setProcessList(m_processManager.getProcessList());

            // Set some request invoker values
            m_requestInvoker.setDefaultTimeout(Integer.parseInt(initParamsMap.get("queue_time_limit_ms")));
            m_requestInvoker.setReportServerPath(initParamsMap.get("worker_request_path"));
             m_requestInvoker.setCleanListName(m_cleanListName);
            
            // Update the m_requestExpirationTime default value from the configuration
            if (m_logger.isTraceInformativeEnabled())
            {
                m_logger.traceInformative("Current async_wait_timeout_ms value: " 
                        + m_requestExpirationTime);
            }
            // The configured value is in milliseconds and replaces the 30 second default. start()
            // passes it to the expiration timer, so start must follow composition.
            m_requestExpirationTime = Integer.parseInt(initParamsMap.get("async_wait_timeout_ms"));
            if (m_logger.isTraceInformativeEnabled())
            {
                m_logger.traceInformative("async_wait_timeout_ms value from configuration file: " 
                        + m_requestExpirationTime);                
            }
            
            // Set the prestart_process flag 
            m_processManager.setPrestartProcess(Boolean.valueOf(initParamsMap.get("prestart_process")));
            
            String notificationTimeStr
                 = initParamsMap.get("notificationTimeInterval");
            if(notificationTimeStr != null)
            {
                // The configured interval is in seconds and is stored in milliseconds, for example
                // 60 becomes 60000. When absent, the one minute default stays. Values above
                // 2147483 seconds overflow the int.
                m_notificationTimeInterval = Integer.parseInt(notificationTimeStr) * 1000;
            }
            
        	m_logger.methodEnd(thisMethod);
        }
        catch (final Exception ex) {
            // Any exception in composition, including NumberFormatException from an absent
            // init-param, is rethrown as a PogoException with the badConfig message.
            m_logger.rethrownException("problem composing "+ getName(), ex);
            throw new PogoException(
                    DispatcherStrings.getInstance().
                         getString("ReportServerHandler.badConfig"), ex);
        }
    }


    /**
     * Instantiates the component factory named by the objectFactory
     * attribute and creates the request invoker.
     * @param config handler configuration element
     * @throws PogoException if the object factory cannot be instantiated
     */
    public void contextualize(Element config) throws PogoException {
        
        String thisMethod = "MDSRVHandler.contextualize: ";
        
        m_logger.methodStart(thisMethod);
        
        super.contextualize(config);
        // Composition depends on the factory and request invoker created here, so contextualize
        // has to run before compose_impl and configure. A factory class that cannot be loaded,
        // instantiated or cast ends in a PogoException.
        String factoryClassName = getRequiredAttribute(m_logger4Disp,
                                                       "objectFactory");
        
        
        try {
            m_componentFactory = (MDProviderComponentFactory) Class.forName(factoryClassName).newInstance();
            m_componentFactory.setHandler(this);
        }
        catch (Exception e) {
            m_logger.rethrownException("unable to instantiate object factory "+
                                       factoryClassName, e);
            throw new PogoException("unable to instantiate object factory "+
                                    factoryClassName, e);
        }
        m_executingRequests = m_componentFactory.newInteractiveReportExecutingRequests();
        m_requestInvoker = (MDProviderRequestInvoker) m_componentFactory.newRequestInvoker(m_executingRequests);
        
        m_logger.methodEnd(thisMethod + "requestInvoker "+m_requestInvoker);
    }

    /**
     * Update object's configuration and impose any changes.
     * this method is called at startup and reconfiguration.
     * @param configuration configuration to be performed
     */
    public void configure(Configuration configuration)
    {
        m_configuration = configuration;
        if (m_configuration != null) {
            m_commandFactory.configure(m_configuration);
            m_requestInvoker.configure(m_configuration);
            
            if (m_processManager != null) {
               m_processManager.configure(m_configuration);
            }
            
            // Dereferenced without a check, so configure must follow compose_impl. A null
            // configuration is only stored and nothing else is updated.
            m_inProgressRequests.configure(m_configuration);
 
            
           // This value is not taken from the configuration; it is reapplied to the queue on every
           // configure and reconfigure.
           int queueLimit = -1;
            
            m_mdsrvQueue.setDefaultTimeout(queueLimit);
            
            
            int maxProcess = 0;
            // inPeakDemandPeriod, compared case-insensitively with "true", selects which property
            // gives the maximum. That maximum replaces the max_process value set during
            // composition. On a parse failure the error is logged and the previous maximum stays.
            boolean inPeakDemandPeriod = "true".equalsIgnoreCase(m_configuration.getValue("inPeakDemandPeriod"));
            try {
                if (inPeakDemandPeriod) {
                    maxProcess = Integer.parseInt(m_configuration.getValue("mdsrvPeakMaximumProcesses"));
                } else {
                    maxProcess = Integer.parseInt(m_configuration.getValue("mdsrvMaximumProcesses"));
                }
                m_processManager.setMaxProcessCount(maxProcess);
            }
            catch(Exception ex) {
                m_logger.unexpectedHandledException(
                    "Configuration property 'mdsrvMaximumProcesses' did not return an integer.  Ignoring configuration update",
                    ex
                );
            }
        }
    }

    /**
     * Update object's configuration and impose any changes.
     * this method is called at reconfiguration.
     * @param configuration configuration to be performed
     */
    public void reconfigure(Configuration configuration)
    {
        // Reconfiguration applies exactly the same steps as the initial configuration.
        configure(configuration);
    }
    
    /**
     * @return the process manager of this handler
     */
    public ProcessManager getProcessManager()
    {
        return m_processManager;
    }
    
    /**
     * startup subcomponents: starts the request expiration timer
     * and the process manager.
     */
    public void start()
    {
        // Uses m_requestExpirationTime as set by compose_impl, or 30000 ms if composition did not
        // reach that step.
        m_inProgressRequests.startExpirationTimer(m_requestExpirationTime);
        
        if(m_processManager != null)
           m_processManager.start(m_configuration);
    }

    /**
     * Cleanup on container shutdown.
     */
    public void stop()
    {
        // Each part is checked for null so stop works even after an incomplete composition. The
        // queue is shut down first, then the processes, then the expiration timer.
        if (m_mdsrvQueue != null)
            m_mdsrvQueue.shutdown();
            
        if (m_processManager != null) 
            m_processManager.shutdown();
        if (m_inProgressRequests != null)
            m_inProgressRequests.cancelExpirationTimer();
    }

    public void suspend(boolean immediate)
    {
        // A non-immediate suspend does nothing here. An immediate one drops every in-progress
        // request without completing it.
        if (immediate)
        {
            m_processManager.suspend(immediate);
            m_mdsrvQueue.suspend(immediate);
            m_inProgressRequests.clear();
        }
    }

    public void resume()
    {
        String thisMethod = "MDSRVHandler.resume ";
        m_logger.methodStart(thisMethod);
        m_processManager.resumeIt();
        m_mdsrvQueue.resume();
        m_logger.methodEnd(thisMethod);
    }
    
    /**
     * This method tests for some of the possible conditions of
     * having completed stopping() and having gone back to "suspended"
     * status, based on queue and process conditions
     */
    public void testFinishedStopping()
    {
        // If not configured yet, then ignore
        if (m_queueableReportingHandler == null)
        {
            return;
        }

        // if not stopping, then ignore.  This is probably a spurious call
        RequestReporter reporter = (RequestReporter)
             m_queueableReportingHandler.getRequestReporter();
        String state = reporter.getServiceStatus();
        // Only a service in the stopping state can finish stopping here.
        if (!"stopping".equals(state))
        {
            return;
        }

        // if queue is still at work, then not done
        if (m_mdsrvQueue.getQueueSize() != 0)
        {
            return;
        }

        // if still have requests in progress, then not done yet
        if (m_inProgressRequests.size() != 0)
        {
            return;
        }

        // must  move to suspended if done
        m_logger.traceInformative("service goes from \"STOPPING\" to \"SUSPENDED\"");
        reporter.setServiceStatus("suspended");
    }
    
    /**
     * Get an implementation of the AsyncService for the request, or null
     * when the request is to be processed synchronously
     * @param mc A message from the MessageContext
     * @return AsyncService
     */
    public AsyncService getAsyncRequest(MessageContext mc)
    {
        MDSRVAsyncService asyncService = null;
        String thisMethod = "MDSRVHandler.getAsyncRequest ";
        m_logger.methodStart(thisMethod);
        
        BIBusEnvelope  reqEnv 
            = (BIBusEnvelope)mc.getProperty("request.envelope");

        Element body = reqEnv.getBody();
        Element elem = null;
        // The first runSpecification child returns at once. A release or cancel child only records
        // a service with threshold 0 and keeps scanning, so a later runSpecification still wins. A
        // body with none of these yields null, meaning synchronous processing.
        for(Iterator<Element> itElems = body.elementIterator();itElems.hasNext();)
        {
           elem = itElems.next();
           
           if("runSpecification".equals(elem.getName()))
           {
               int primaryThreshold = 1; // default primary wait threshold
               // create the requestOptions
               RequestOptions requestOptions = new RequestOptions(mc);
               int tempPT = requestOptions.getIntValue("primaryWaitThreshold");
               // A negative primaryWaitThreshold keeps the default of 1; 0 or more replaces it.
               if(tempPT >= 0)
               {
                   m_logger.traceInformative(thisMethod 
                       + " Incoming Request contains Primary threshold "
                       + tempPT
                   );
                   primaryThreshold = tempPT;
               }
               m_logger.traceInformative(thisMethod 
                   + " Primary threshold "
                   + "" + primaryThreshold
               );
               // These properties are set on the context before it is handed to the asynchronous
               // service.
               mc.setProperty("multipart", Boolean.FALSE);  
               mc.setProperty("getOutputRequired", 
                   Boolean.TRUE);
               mc.setProperty("executionTime",
                              "5");
               mc.setProperty("answerWithFault", Boolean.FALSE);

               HashMap<CommandFixtures, Object> requestParams;
               synchronized (m_commandServiceParams) {
                   requestParams = new HashMap<CommandFixtures, Object>(m_commandServiceParams);
               }
               requestParams.put(CommandFixtures.CONFIGURATION, m_configuration);
               requestParams.put(CommandFixtures.MDPROVIDERREQUESTINVOKER, m_requestInvoker);

               requestParams.put(CommandFixtures.MESSAGECONTEXT, mc);
               return new MDSRVAsyncService(m_commandFactory, requestParams,
                                            primaryThreshold,m_cleanListName);
               
           }  
           else if("release".equals(elem.getName())|| "cancel".equals(elem.getName()))
           {
               // release and cancel run with a primary threshold of 0
               asyncService = new MDSRVAsyncService(m_commandFactory, m_commandServiceParams,0,m_cleanListName);
                     
           } 
        }
  
        if(asyncService == null)
        {
            m_logger.traceInformative(thisMethod 
                + " Method called will processed synchronously "
            );
        }
     
        return asyncService;
      
    }

    /**
     * Entry point to a request
     */
    public void invokeImpl(MessageContext mc)
    {
        MDSRVLogUtil            logUtil = MDSRVLogUtil.getLogUtilInstance();
        ServicePerfMarker       sp = new ServicePerfMarker(
                                              this.getClass().getName()+".invokeImpl", 
                                              "BEGIN"
                                          );

        BIBusEnvelope requestEnvelope 
             = (BIBusEnvelope)mc.getProperty("request.envelope");
         
        logUtil.startMDSRVRequest(requestEnvelope);
        
        m_logger.traceInformative("MDSRVHandler.invokeImpl  sync invoke " + mc.toString());
        // Every failure, including Errors, becomes a fault on the message context and is never
        // thrown. Because of that, endPerf and endMDSRVRequest always run. An MDSRVException
        // supplies its own fault; other exceptions get a fault built from their message code and
        // cause, while Throwables get only the code.
        try {
            processRequest(mc);
        } catch (MDSRVException mdsrvExc) {
            logUtil.runtimeError(
                mdsrvExc, 
                requestEnvelope
            );
            Fault fault = mdsrvExc.getFault();
            mc.setFault(fault);
        } catch (Exception ex) {
            logUtil.runtimeError(
                ex, 
                requestEnvelope
            );
            Fault fault = new Fault(MDSRVException.determineMessageCode(ex), ex);
            mc.setFault(fault);
        } catch (Throwable th) {  
            logUtil.runtimeError(
                th, 
                requestEnvelope
            );
            Fault fault = new Fault(MDSRVException.determineMessageCode(th));
            mc.setFault(fault);
        }          
        sp.endPerf();

        logUtil.endMDSRVRequest(
            (BIBusEnvelope)mc.getProperty("response.envelope")
        );
    }

    private BIBusEnvelope processRequest(MessageContext mc) throws MDSRVException {
        BIBusEnvelope response = null;
        Element        commandElem = null;
        
        // These entries are put again on every request because configure may have replaced
        // m_configuration since the map was last filled.
        m_commandServiceParams.put(CommandFixtures.CONFIGURATION, m_configuration);
        m_commandServiceParams.put(CommandFixtures.MDPROVIDERREQUESTINVOKER, m_requestInvoker);
                  
        CommandKey commandKey = new CommandKey(mc);
        commandElem = commandKey.getCommandElem();

        Command requestHandler = 
            m_commandFactory.getCommand(commandElem, m_commandServiceParams);
        
        // An unknown command is reported as a client-type error, not a server error.
        if (requestHandler == null) {
            throw new MDSRVException(
                MDSRVErrorType.CLIENT, 
                MDSRVErrorCode.MSR_MSR_CommandNotFound
            );
        }
        
        // invokeRequest returns true when the command already answered with a fault. In that case
        // the response envelope is left untouched and null is returned.
        boolean answeredWithFault = requestHandler.invokeRequest(mc);
        
        if (!answeredWithFault) {
            response = (BIBusEnvelope)mc.getProperty("response.envelope");
            // The response carries a copy of the request's bus header, so the request element is
            // never moved into the response.
            response.setBIBusHeader((Element)commandKey.getRequest().getBIBusHeader().clone());
            response.setConversationContextStatus("complete");
            mc.setResponseName("response");
            // The status is always 200 OK when the command did not answer with a fault.
            mc.setProperty("response.envelope",response);
            mc.setProperty("response.status_code",Integer.toString(200));
            mc.setProperty("response.status_msg", "OK");
        }

        return response;
    }
    
    /** Cleaner rountines */
    class CleanableImpl implements Cleanable
    {
        MDSRVLogUtil m_logUtil = MDSRVLogUtil.getLogUtilInstance();
        
        /**
         * clean
         * 
         * @param mc The MessageContext 
         */
        
        public void clean(MessageContext mc)
        {
            if (m_logUtil.isMethodTraceEnabled() ) {
                m_logUtil.traceInformative("MDSRVHandler.CleanableImpl.clean ");
            }
            if (m_logUtil.isMethodTraceEnabled()) {
                m_logUtil.traceInformative("MDSRVHandler.CleanableImpl.clean ");
            }
        }
    }

    public String[] getProcessArguments(List<Element> childProcCmdList, Map<String, String> initParamMap)
        throws IOException 
    {
        // Argument order is fixed: executable name, thread count, camssl flag, COG_ROOT, then the
        // trimmed text of each child-proc-cmd in document order. A missing exe_name puts null
        // first.
        ArrayList<String> argList = new ArrayList<String>();
        String exeName = initParamMap.get("exe_name");
        argList.add(exeName);
        // The thread count passed to each child process is fixed at 10.
        argList.add("threads=10");
        argList.add("camssl=" + (m_usessl ? "true" : "false"));
        argList.add("COG_ROOT=");
        
        for (Iterator<Element> iterator = childProcCmdList.iterator(); iterator.hasNext();) {
            Element childProcCmd = iterator.next();
            String cmd = childProcCmd.getTextTrim();
            argList.add(cmd);
        }
        
        String []args = new String[argList.size()];
        for(int i = 0; i < args.length; i++)
        {
           args[i] = argList.get(i);
        }
        
        return args;
    }
    
    public ReportServerQueue getReportServerQueue()
    {
        return m_mdsrvQueue;
    }
    
    /**
     * Returns null until compose_impl has run.
     */
    public ReportServerInProgressRequests getInProgressRequests()
    {
        return m_inProgressRequests;
    }

    /**
     * Returns the name of the process use limit property.
     * Should be subclassed if name differs
     */
    public String getProcessUseLimitPropertyName()
    {
        return INTERACTIVE_PROCESS_USE_LIMIT;
    }

    /**
     * @return the request usage reported by the process manager
     */
    public int getRequestUsage()
    {
        // Requires a process manager, so it depends on compose_impl having created one.
        return m_processManager.getRequestUsage();
    }

    /**
     * Return an estimate of the number of additional usage units
     * that this service can handle.
     * @return always -1
     */
    public int getCurrentCapacity()
    {
        int capacity = -1;
       
        // May need to be enhanced to absorb knowledge of number of active process records
        // but for the time being just return -1
  
        return capacity;
    }

    /**
     * Builds a fault message ID from the service error message code prefix
     * @param msgTail message identifier tail
     * @return fault message ID
     */
    public String constructMessageID(String msgTail)
    {
        // For example, "Foo" gives "MDSRVHandler.Foo".
        String msgID = m_errorMessageCodePrefix+msgTail;
        m_logger.traceInformative("generated fault message ID: "+msgID);
        return msgID;
    }

    /**
     * Cleanup on container shutdown.
     */
    public void dispose()
    {
        super.dispose();
      
    }
    
    private static Map<String, String> getInitParams(List<Element> initParamList)
    {
        // A null list gives an empty map. For a repeated param-name the last value wins, and a
        // missing param-name or param-value child gives a null key or value.
        if(initParamList == null)
        {
            return new HashMap<String, String>();
        }
        
        Map<String, String> initParamsMap = new HashMap<String, String>(initParamList.size());
        for(Iterator<Element> iterator = initParamList.iterator(); iterator.hasNext();)
        {
            Element initParamElement = iterator.next();
            String key = initParamElement.elementTextTrim("param-name");
            String value = initParamElement.elementTextTrim("param-value");
            initParamsMap.put(key, value);
        }

        return initParamsMap;
    }
    
    
}
