// Stand-in for the host dispatcher's handler base class and its lifecycle (pogo.pdk).
package com.norbevia.pogo.pdk;

import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * The host calls, in order: contextualize(config), compose_impl(engine), initialize(),
 * configure(configuration), start(); then invokeImpl(mc) per request; suspend/resume/
 * testFinishedStopping as asked; stop() and dispose() at shutdown. The base versions do nothing.
 */
public class BasicHandler
{
    private final Logger   m_handlerLogger;
    private Element        m_config;

    public BasicHandler(Logger logger)
    {
        m_handlerLogger = logger;
    }

    /** Keeps the handler's config element (the deployment file's handler element). */
    public void contextualize(Element config) throws PogoException
    {
        m_config = config;
    }

    public Element getConfig()
    {
        return m_config;
    }

    /** @return the config's name attribute */
    public String getName()
    {
        return m_config == null ? null : m_config.attributeValue("name");
    }

    /** @return the config attribute's value; a missing attribute is logged and thrown */
    public String getRequiredAttribute(Logger logger, String name) throws PogoException
    {
        String value = m_config == null ? null : m_config.attributeValue(name);
        if (value == null)
        {
            String message = "handler " + getName() + ": the attribute \"" + name + "\" is required";
            Logger log = logger != null ? logger : m_handlerLogger;
            if (log != null)
            {
                log.error(message);
            }
            throw new PogoException(message);
        }
        return value;
    }

    public void compose_impl(PogoEngine engine) throws PogoException
    {
    }

    public void initialize()
    {
    }

    public void configure(Configuration configuration)
    {
    }

    public void reconfigure(Configuration configuration)
    {
    }

    public void start()
    {
    }

    public void invokeImpl(MessageContext mc)
    {
    }

    public void suspend(boolean immediate)
    {
    }

    public void resume()
    {
    }

    public void testFinishedStopping()
    {
    }

    public void stop()
    {
    }

    public void dispose()
    {
    }
}
