// Stand-in for the logging library's logger (indications): writes enabled records to <root>/logs/mdsrv.log.
package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.impl.SettingsConfiguration;
import com.norbevia.indications.base.LogIndication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Levels run from 10000 (debug) to 50000 (fatal). A level is enabled when it is at or above the
 * setting log.level; without that setting (or with a non-integer one) logging is off.
 */
public class LogTypedLogger
{
    private final String m_name;

    private LogTypedLogger(String name)
    {
        m_name = name;
    }

    // The indication class is not used.
    public static LogTypedLogger getInstance(String name, Class indicationClass)
    {
        return new LogTypedLogger(name);
    }

    public boolean isEnabled(int level)
    {
        try
        {
            String threshold = CCLConfigurationFactory.getInstance().getValue("log.level", false);
            return threshold != null && level >= Integer.parseInt(threshold.trim());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // A null indication, or one whose level is not enabled, is ignored.
    public void log(LogIndication indication)
    {
        if (indication == null || !isEnabled(indication.getLevel()))
            return;
        write(Instant.now() + "\t" + m_name + "\t" + indication.toRecord() + System.lineSeparator());
    }

    private static synchronized void write(String line)
    {
        try
        {
            Path dir = Paths.get(SettingsConfiguration.installRoot(), "logs");
            Files.createDirectories(dir);
            Files.write(dir.resolve("mdsrv.log"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            System.err.println("mdsrv.log: " + e);
        }
    }
}
