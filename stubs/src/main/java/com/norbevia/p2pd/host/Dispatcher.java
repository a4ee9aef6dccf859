// Stand-in for the host dispatcher: an embedded Tomcat on localhost that deploys and drives the handlers.
package com.norbevia.p2pd.host;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.impl.SettingsConfiguration;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.catalina.Context;
import org.apache.log.Hierarchy;
import org.apache.log.Priority;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the handler deployment file, serves webapps/p2pd at /p2pd and the dispatch servlet at
 * /p2pd/servlet/dispatch, and runs each handler's lifecycle: contextualize, compose, initialize,
 * configure and start; stop and dispose at shutdown.
 */
public class Dispatcher implements PogoEngine
{
    public static final String DISPATCH_PATH = "/p2pd/servlet/dispatch";

    private final File                     m_deployment;
    private final int                      m_port;
    private final Map<String, BasicHandler> m_handlers = new LinkedHashMap<String, BasicHandler>();
    private final Map<String, Element>     m_configs = new LinkedHashMap<String, Element>();
    private Tomcat                         m_tomcat;
    private DispatchServlet                m_servlet;

    public Dispatcher(File deployment, int port)
    {
        m_deployment = deployment;
        m_port = port;
    }

    public Object lookupHandler(String name)
    {
        return m_handlers.get(name);
    }

    public BasicHandler getHandler(String name)
    {
        return m_handlers.get(name);
    }

    public Element getHandlerConfig(String name)
    {
        return m_configs.get(name);
    }

    public int getPort()
    {
        return m_tomcat.getConnector().getLocalPort();
    }

    /**
     * Binds the port, points the internalDispatcher setting at it, then deploys the handlers.
     * A handler whose lifecycle step fails stops the start with that step's message.
     */
    public void start() throws Exception
    {
        // the host's own log of the handlers' logkit records: information and above
        Hierarchy.getDefaultHierarchy().setDefaultPriority(Priority.INFO);
        m_tomcat = new Tomcat();
        m_tomcat.setBaseDir(Files.createTempDirectory("p2pd").toString());
        m_tomcat.setHostname("localhost");
        m_tomcat.setPort(m_port);
        m_tomcat.getConnector().setProperty("address", "localhost");
        Context ctx = m_tomcat.addWebapp("/p2pd", new File(SettingsConfiguration.installRoot(), "webapps/p2pd").getAbsolutePath());
        ctx.setParentClassLoader(Dispatcher.class.getClassLoader());
        ctx.setAllowCasualMultipartParsing(true);
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanClassPath(false);
        scanner.setScanManifest(false);
        ctx.setJarScanner(scanner);
        String timeout = CCLConfigurationFactory.getInstance().getValue("asyncConversationTimeoutSeconds", false);
        m_servlet = new DispatchServlet(this, 1000L * Integer.parseInt(timeout == null ? "300" : timeout));
        Tomcat.addServlet(ctx, "dispatch", m_servlet);
        ctx.addServletMappingDecoded("/servlet/dispatch", "dispatch");
        ctx.addServletMappingDecoded("/servlet/dispatch/*", "dispatch");
        m_tomcat.start();
        for (String setting : new String[] {"internalDispatcher", "gateway", "sdk", "contentManager"})
        {
            // the settings that name the dispatcher follow the port it listens on
            System.setProperty(setting, "http://localhost:" + getPort() + DISPATCH_PATH);
        }

        SAXReader reader = new SAXReader();
        for (Element config : reader.read(m_deployment).getRootElement().elements("handler"))
        {
            String name = config.attributeValue("name");
            m_handlers.put(name, (BasicHandler) Class.forName(config.attributeValue("class")).getDeclaredConstructor().newInstance());
            m_configs.put(name, config);
        }
        for (Map.Entry<String, BasicHandler> e : m_handlers.entrySet())
        {
            e.getValue().contextualize(m_configs.get(e.getKey()));
        }
        for (BasicHandler h : m_handlers.values())
        {
            h.compose_impl(this);
        }
        for (BasicHandler h : m_handlers.values())
        {
            h.initialize();
        }
        Configuration configuration = new Configuration();
        for (BasicHandler h : m_handlers.values())
        {
            h.configure(configuration);
        }
        for (BasicHandler h : m_handlers.values())
        {
            h.start();
        }
        m_servlet.setReady(true);
    }

    /** Stops and disposes the handlers, then the container. */
    public void stop()
    {
        if (m_servlet != null)
        {
            m_servlet.setReady(false);
            m_servlet.shutdown();
        }
        for (Map.Entry<String, BasicHandler> e : m_handlers.entrySet())
        {
            try
            {
                e.getValue().stop();
                e.getValue().testFinishedStopping();
                e.getValue().dispose();
            }
            catch (RuntimeException x)
            {
                System.err.println("Dispatcher: stopping " + e.getKey() + ": " + x);
            }
        }
        m_handlers.clear();
        try
        {
            if (m_tomcat != null)
            {
                m_tomcat.stop();
                m_tomcat.destroy();
            }
        }
        catch (Exception e)
        {
            System.err.println("Dispatcher: " + e);
        }
        m_tomcat = null;
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(CCLConfigurationFactory.getInstance().getValue("port", false));
        File deployment = new File(SettingsConfiguration.installRoot(), args.length > 0 ? args[0] : "configuration/handlers.xml");
        Dispatcher dispatcher = new Dispatcher(deployment, port);
        try
        {
            dispatcher.start();
        }
        catch (Exception e)
        {
            System.err.println("Dispatcher: the handlers could not be started: " + e.getMessage());
            dispatcher.stop();
            System.exit(1);
        }
        System.out.println("Dispatcher listening on http://localhost:" + dispatcher.getPort() + DISPATCH_PATH
                + " with handlers " + dispatcher.m_handlers.keySet());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            dispatcher.stop();
            System.out.println("Dispatcher stopped");
            stopped.countDown();
        }));
        stopped.await();
    }
}
