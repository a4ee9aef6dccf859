// Stand-in for the metadata-provider program, the metadata service's child process: a worker in the dispatcher's JVM.
package com.norbevia.pogo.reportservice.child;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.reportservice.ProcessShutdownException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * One child process: the argv's threads=N gives its threads (named BmtMDProviderMain-pid-n), each
 * other word without '=' a path it serves (/mdprovider for the word mdprovider). It reads the
 * data-source catalog when it starts and keeps the models opened by createModel/openModel until
 * closeModel or its stop. Every response carries its process ID in the conversation context.
 */
public class ProviderChild
{
    public static final String PROGRAM = "BmtMDProviderMain";

    private final int                        m_processID;
    private final File                       m_workingDir;
    private final List<String>               m_paths = new ArrayList<String>();
    private final DataSourceCatalog          m_catalog;
    private final ThreadPoolExecutor         m_threads;
    private final Map<String, ProviderModel> m_models = new ConcurrentHashMap<String, ProviderModel>();

    public ProviderChild(String[] args, String workingDir, int processID) throws Exception
    {
        m_processID = processID;
        m_workingDir = new File(workingDir == null ? "." : workingDir);
        int threads = 1;
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].startsWith("threads="))
            {
                threads = Integer.parseInt(args[i].substring("threads=".length()));
            }
            else if (args[i].indexOf('=') < 0)
            {
                m_paths.add("/" + args[i]);
            }
        }
        m_catalog = DataSourceCatalog.load();
        AtomicInteger count = new AtomicInteger();
        m_threads = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, PROGRAM + "-" + processID + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        m_threads.prestartAllCoreThreads();
    }

    /** Answers the request on one of the process's threads. */
    public BIBusEnvelope serve(String path, BIBusEnvelope request) throws ProcessShutdownException
    {
        try
        {
            Future<BIBusEnvelope> response = m_threads.submit(() -> answer(path, request));
            return response.get();
        }
        catch (RejectedExecutionException | CancellationException | ExecutionException e)
        {
            throw new ProcessShutdownException("process " + m_processID + " stopped: " + e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ProcessShutdownException("interrupted while process " + m_processID + " worked");
        }
    }

    public int getOpenModelCount()
    {
        return m_models.size();
    }

    public boolean isAlive()
    {
        return !m_threads.isShutdown();
    }

    /** Ends the threads; requests still waiting are cancelled and the open models dropped. */
    public void stop()
    {
        for (Runnable waiting : m_threads.shutdownNow())
        {
            ((Future<?>) waiting).cancel(true);
        }
        m_models.clear();
    }

    private BIBusEnvelope answer(String path, BIBusEnvelope request)
    {
        BIBusEnvelope response = new BIBusEnvelope();
        if (request.getBIBusHeader() != null)
        {
            response.setBIBusHeader((Element) request.getBIBusHeader().clone());
        }
        response.setConversationContextProcessID(m_processID);
        response.setConversationContextStatus("complete");
        try
        {
            if (!m_paths.contains(path))
            {
                throw new ProviderFault(true, "Nothing is served at " + path + ".");
            }
            answer(request.getBody(), response.getBody());
        }
        catch (ProviderFault f)
        {
            fault(response, f.isClient(), f.getMessage());
        }
        catch (RuntimeException e)
        {
            fault(response, false, String.valueOf(e));
        }
        return response;
    }

    /**
     * The mdprovider request is a body element, the text of runSpecification/specification/value, or of updateMetadata|queryMetadata/request.
     * A cancel or release (of a request the process has answered, as each is answered before the next; nothing is kept per
     * conversation) is acknowledged with cancelResponse or releaseResponse.
     */
    private void answer(Element body, Element out)
    {
        for (Element e : body.elements())
        {
            String name = e.getName();
            if (name.equals("cancel") || name.equals("release"))
            {
                out.addElement(QName.get(name + "Response", e.getNamespace()));
                return;
            }
            if (name.equals("mdprovider"))
            {
                out.add(run(e.createCopy()));
                return;
            }
            Element value = e.element("specification") == null ? null : e.element("specification").element("value");
            if (name.equals("runSpecification") && value != null)
            {
                out.add(run(ProviderModel.parse(value.getText())));
                return;
            }
            if ((name.equals("updateMetadata") || name.equals("queryMetadata")) && e.element("request") != null)
            {
                Element answered = run(ProviderModel.parse(e.element("request").getText()));
                out.addElement(QName.get(name + "Response", e.getNamespace())).addElement("result").setText(answered.asXML());
                return;
            }
        }
        throw new ProviderFault(true, "The request holds no mdprovider request.");
    }

    /** @return the request, its actions answered */
    private Element run(Element mdprovider)
    {
        String action = mdprovider.attributeValue("action");
        String model = mdprovider.attributeValue("model");
        if ("execute".equals(action))
        {
            ProviderModel target = model == null ? ProviderModel.create(m_catalog) : m_models.get(model);
            if (target == null)
            {
                throw new ProviderFault(true, "The model " + model + " is not open in process " + m_processID + ".");
            }
            synchronized (target)
            {
                target.execute(mdprovider);
            }
        }
        else if ("createModel".equals(action) && model != null)
        {
            m_models.put(model, ProviderModel.create(m_catalog));
        }
        else if ("openModel".equals(action) && model != null)
        {
            File file = new File(model).isAbsolute() ? new File(model) : new File(m_workingDir, model);
            m_models.put(model, ProviderModel.read(file, m_catalog));
        }
        else if ("closeModel".equals(action) && model != null)
        {
            m_models.remove(model);
        }
        else
        {
            throw new ProviderFault(true, "The metadata provider does not know the request action \"" + action
                    + "\"" + (model == null ? " without a model" : "") + ".");
        }
        return mdprovider;
    }

    /** The body holds only SOAP-ENV:Fault{faultcode, faultstring, detail/messageString}. */
    private static void fault(BIBusEnvelope response, boolean client, String message)
    {
        Element body = response.getBody();
        body.clearContent();
        Element fault = body.addElement(QName.get("Fault", SOAPEnvelope.NS_SOAP_ENV));
        fault.addElement("faultcode").setText(SOAPEnvelope.NS_SOAP_ENV.getPrefix() + (client ? ":Client" : ":Server"));
        fault.addElement("faultstring").setText(message);
        fault.addElement("detail").addElement("messageString").setText(message);
    }
}
