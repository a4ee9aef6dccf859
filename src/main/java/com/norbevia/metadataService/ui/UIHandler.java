/*
 * Serves metadata UI requests as a message handler. configure parses the internal dispatcher URL
 * into a host and port and resolves the web-app base path. start then builds the JSP application
 * and the dispatcher driver from those values, so configure must run first. For each request,
 * invokeImpl copies the request envelope into the response, reads the request parameters with a
 * locale-bound MessageHelperImpl, may rewrite the pid form field, and hands the context to the
 * driver. Failures become faults set on the context rather than thrown exceptions, and the request
 * log is closed with the response envelope.
 */
package com.norbevia.metadataService.ui;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.metadataService.ui.exceptions.InterfaceFault;
import com.norbevia.metadataService.ui.exceptions.InternalFault;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.metadataService.ui.jsp.UIJSPApplication;
import com.norbevia.metadataService.ui.log.LogControl;
import com.norbevia.metadataService.ui.log.UIPerfMarker;
import com.norbevia.metadataService.ui.request.UIRequestParams;
import com.norbevia.metadataService.util.misc.LocalizedStrings;
import com.norbevia.metadataService.util.misc.MDSRVLocaleUtils;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;

import java.net.URL;

public class UIHandler extends BasicHandler
{
    /**
     * Raw internal dispatcher URL from configuration; configure parses it to fill m_host and
     * m_port.
     */
    private String                    m_sInternalDispatcher;
    private String                    m_host;
    private String                    m_basePath;
    /**
     * Dispatcher port, which falls back to 9300 when the URL gives none.
     */
    private int                       m_port;

    private DispatcherJSPDriver       m_alpDriver;              // App Launch Proxy driver
    private UIJSPApplication          m_jpfApplication;         // App Launch Proxy application
    /**
     * Set by configure and read by start, createApplicationInstance and every request; it stays
     * null until configure runs.
     */
    private Configuration             m_initialConfiguration;

    public UIHandler()
    {
        super( null );
    }

    /**
     * Get the configuration.
     */
    public ICCLConfiguration getConfiguration()
    {
        return m_initialConfiguration.getICCLConfiguration();
    }

    /**
     * Get the PDK Configuration
     */
    public Configuration getPdkConfiguration()
    {
        return m_initialConfiguration;
    }

    /**
     * Get the URL of the Dispatcher.
     */
    public String getInternalDispatcher()
    {
        return m_sInternalDispatcher;
    }

    /**
     * Start the Application Launch Proxy and its driver
     */
    public void start()
    {
        super.start();

        try
        {
            LogControl.GetInstance().uiHandlerStarted();

            // Each object is created only when its field is null, so a repeated start reuses them.
            // dispose clears only the driver, so a later start builds a new driver around the
            // existing application, which must exist before the driver because the driver is given
            // it.
            if ( m_jpfApplication == null )
            {
                m_jpfApplication = createApplicationInstance();
            }

            if ( m_alpDriver == null )
            {
                m_alpDriver = DispatcherJSPDriver.getNewDispatcherDriver( m_jpfApplication, m_host, m_port, m_basePath, "Dispatcher", "p2pd" );
            }
        }
        catch ( Throwable th )
        {
            // Any failure, including errors, is logged and rethrown as a runtime exception so the
            // caller sees that start did not complete.
            CCLRuntimeException cclRuntime = new CCLRuntimeException( th, "starting CPMS application" );
            LogControl.GetInstance().runtimeError( cclRuntime, null );
            throw cclRuntime;
        }
    }

    /**
     * Destroy/dispose the handler. This method is called when the handler is
     * to be unloaded; it logs the disposal and disposes the driver.
     */
    public void dispose()
    {
        LogControl.GetInstance().uiHandlerDisposed();
        if ( m_alpDriver != null )
        {
            m_alpDriver.dispose();
            // Clearing the field lets a later start create a fresh driver and makes a second
            // dispose skip the call.
            m_alpDriver = null;
        }
    }

    /**
     * This is a factory method for the Application Launch Proxy's application
     * Returns an instance of the App Launch Proxy application
     */
    private UIJSPApplication createApplicationInstance()
    {
        ICCLConfiguration icclConfig = m_initialConfiguration.getICCLConfiguration();
        // The page map path is derived from m_basePath, so this depends on configure having set
        // it.
        return new UIJSPApplication( icclConfig, m_initialConfiguration.getValue( "serverLocale" ), m_basePath, this );
    }

    /**
     * Configure the handler instance with the info from the configuration
     * parameter. All configuration data should be in the configuration object.
     */
    public void configure( Configuration configuration )
    {
        try
        {
            m_sInternalDispatcher = configuration.getICCLConfiguration().getValue( "internalDispatcher", true );
            m_initialConfiguration = configuration;
            m_basePath = configuration.getICCLConfiguration().resolveEffectivePath( "../webapps/p2pd" );
            String host = null;
            int port = 9300;

            URL dispatcherURL = null;
            // A malformed URL throws here, after m_sInternalDispatcher, m_initialConfiguration and
            // m_basePath are already set, so m_host and m_port keep their prior values.
            dispatcherURL = new java.net.URL( m_sInternalDispatcher );
            host = dispatcherURL.getHost();

            if ( host == null )
            {
                host = "localhost";
            }
            // getPort returns -1 when the URL has no explicit port. For example, a URL naming port
            // 9301 gives 9301, while one with no port gives -1 and so 9300.
            port = dispatcherURL.getPort();
            if ( port < 0 )
            {
                port = 9300;
            }

            m_host = host;
            m_port = port;
        }
        catch ( Exception e )
        {
            // Failures are only logged, not rethrown, so a bad configuration shows up later when
            // start or a request uses these fields.
            CCLRuntimeException cclRuntime = new CCLRuntimeException( e, e.getMessage() );
            LogControl.GetInstance().runtimeError( cclRuntime, null );
        }
    }

    /**
     * Reconfigure the handler instance with the info from the configuration
     * parameter. All configuration data should be in the configuration object.
     */
    public void reconfigure( Configuration configuration )
    {
        // Only the fields are refreshed; an application and driver already built by start keep the
        // values they were created with.
        configure( configuration );
    }

    /**
     * Invokes the handler using context. The results are returned through the
     * context.
     */
    public void invokeImpl( MessageContext context )
    {
        UIPerfMarker marker = new UIPerfMarker( "UIHandler.invokeImpl" );
        // The request envelope must already be on the context under this key; later steps read and
        // modify it.
        BIBusEnvelope requestEnvelope = ( BIBusEnvelope ) context.getProperty( "request.envelope" );
        BIBusEnvelope response = null;
        // set up general logging (summary and detail)
        LogControl.GetInstance().startRequestUIHandler( requestEnvelope );

        context.setResponseName( "response" );

        try
        {
            // The response starts as a copy of the request. If cloning fails, an empty envelope is
            // used instead, so the response property is always set and endRequestUIHandler always
            // receives an envelope.
            response = ( BIBusEnvelope ) requestEnvelope.clone();
            context.setProperty( "response.envelope", response );
        }
        catch ( Exception e )
        {
            response = new BIBusEnvelope();
            context.setProperty( "response.envelope", response );
        }
        try
        {
            // Messages are resolved in the locale taken from the context, and this helper is
            // handed to UIRequestParams.
            MessageHelperImpl messageHelper = new MessageHelperImpl( MDSRVLocaleUtils.getLocale( context ) );

            UIRequestParams requestParams = new UIRequestParams( requestEnvelope, messageHelper, m_initialConfiguration );
            // A meta-only fragment forces the empty-fragment page and skips both the PID check and
            // the IIS remap. This early return ends the request log itself.
            if ( "meta-only".equals( requestParams.getFragDirective() ) )
            {
                requestEnvelope.setFormField( "pid", "emptyfragment_pid" );
                m_alpDriver.service( context );
                marker.endPerf( "UIHandler.invokeImpl successfully completed" );
                LogControl.GetInstance().endRequestUIHandler( response );
                return;
            }
            // Without a pid the request is rejected as a client-side InterfaceFault instead of
            // reaching the driver.
            if ( requestParams.getPid() != null )
            {
                // The pid may be rewritten here before the driver reads it.
                remapPidIfRequired( context, requestParams );
                try
                {
                    m_alpDriver.service( context );
                }
                catch ( Exception t )
                {
                    String exc = MDSRVLocaleUtils.getUnknownErrorException( context );
                    RuntimeException cclRuntime = new RuntimeException( exc, t );
                    LogControl.GetInstance().runtimeError( cclRuntime, requestEnvelope );
                    InternalFault inF = new InternalFault( exc, t );
                    context.setFault( inF );
                }
                catch ( Throwable t )
                {
                    CCLRuntimeException cr = new CCLRuntimeException( t, t.getMessage() );
                    LogControl.GetInstance().runtimeError( cr, requestEnvelope );
                    String exc = MDSRVLocaleUtils.getUnknownErrorException( context );
                    InternalFault inF = new InternalFault( exc, cr );
                    context.setFault( inF );
                }
            }
            else
            {
                RuntimeException cr = new RuntimeException( "PID Expected for metadata ui service request" );
                LogControl.GetInstance().runtimeError( cr, requestEnvelope );
                InterfaceFault fault = new InterfaceFault( "PID Expected for metadata ui request", null );
                context.setFault( fault );
            }
        }
        catch ( UIException ue )
        {
            String errorMsg = ue.getMessage();
            RuntimeException rt = new RuntimeException( errorMsg, ue );
            LogControl.GetInstance().runtimeError( rt, requestEnvelope );
            InternalFault inF = new InternalFault( errorMsg, rt );
            context.setFault( inF );
        }
        catch ( java.lang.Throwable th )
        {
            RuntimeException cr = new RuntimeException( th );
            LogControl.GetInstance().runtimeError( cr, requestEnvelope );
            InternalFault inF = new InternalFault( MDSRVLocaleUtils.getUnknownErrorException( context ), cr );
            context.setFault( inF );
        }
        // The performance marker records whether any branch above set a fault.
        if ( context.getFault() == null )
        {
            marker.endPerf( "UIHandler.invokeImpl successfully completed" );
        }
        else
        {
            marker.endPerf( "UIHandler.invokeImpl faulted" );
        }
        LogControl.GetInstance().endRequestUIHandler( response );
    }

    /**
     * Rewrites the pid to the IIS page when the request carries an IIS value and was not launched
     * indirectly. For example, an IIS value with launch point "direct" sets pid to iis_pid, while
     * a missing IIS value leaves pid as sent.
     */
    private void remapPidIfRequired( MessageContext context, UIRequestParams params )
    {
        String iis = params.getIIS();
        // an IIS request is routed to the IIS page unless it was launched indirectly
        if ( iis == null || params.getLaunchPoint().equals( "indirect" ) )
        {
            return;
        }
        // The envelope is read from the same context key that invokeImpl uses, so the rewritten
        // field is what the driver then sees.
        BIBusEnvelope requestEnvelope = ( BIBusEnvelope ) context.getProperty( "request.envelope" );
        requestEnvelope.setFormField( "pid", "iis_pid" );
    }

    /**
     * Implementation of the MessageHelper interface.
     */
    public static class MessageHelperImpl implements MessageHelper
    {
        /**
         * Locale string fixed at construction; each lookup builds a new LocalizedStrings for it.
         */
        private String m_locale;

        public MessageHelperImpl( String locale )
        {
            m_locale = locale;
        }

        /**
         * Get a localized message corresponding to the specified error code.
         */
        public String getMessage( String messageCode )
        {
            LocalizedStrings localizedStrings = new LocalizedStrings( m_locale );
            String errorMsg = localizedStrings.getLocalizedValue( messageCode );
            return errorMsg;
        }

        /**
         * Get a localized message corresponding to the specified error code,
         * inserting the specified parameter.
         */
        public String getMessage( String messageCode, String parameter )
        {
            LocalizedStrings localizedStrings = new LocalizedStrings( m_locale );
            // The single parameter is wrapped in a one-element argument array for substitution
            // into the message.
            Object[] arguments = new Object[ 1 ];
            arguments[ 0 ] = parameter;
            return localizedStrings.getLocalizedValue( messageCode, arguments );
        }
    }
}
