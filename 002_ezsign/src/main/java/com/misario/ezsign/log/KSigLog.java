package com.misario.ezsign.log;

import com.misario.ezsign.trans.KTransThreadLocal;
import com.misario.ezsign.trans.KTransaction;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Class to encapsulate the configuring and use of the logging subsystem.
 */
public class KSigLog
{
    static final Logger logger = LogManager.getLogger("EzSignLog");
    /**
     * Log4j treats a lower intLevel as more severe. So 399 sits between WARN (300) and INFO (400):
     * enabling EVENT passes errors, warnings and events but not info or debug.
     */
    static final Level EVENT = Level.forName("EVENT", 399);

    public static final int LOGLEVEL_NONE = 0;
    public static final int LOGLEVEL_ERROR_ONLY = 1;
    public static final int LOGLEVEL_ERROR_WARNING = 2;
    public static final int LOGLEVEL_ERROR_WARNING_EVENT = 3;
    public static final int LOGLEVEL_ALL_DEBUG = 4;


    /**
     * Sends the EzSignLog output to the console, to the named file, to both or to neither,
     * in place of the outputs set before.
     */
    public static void setLogOutput(boolean logToStdOut, boolean logToFile, String filename) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig(logger.getName());
        if (!loggerConfig.getName().equals(logger.getName())) {
            LoggerConfig specificConfig = new LoggerConfig(logger.getName(), loggerConfig.getLevel(), false);
            specificConfig.setParent(loggerConfig);
            config.addLogger(logger.getName(), specificConfig);
            loggerConfig = specificConfig;
        }
        for (Appender appender : loggerConfig.getAppenders().values()) {
            loggerConfig.removeAppender(appender.getName());
            appender.stop();
        }
        // The outputs set here replace those of the parent logger
        loggerConfig.setAdditive(false);

        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config)
                .withPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %msg%n").build();
        if (logToStdOut) {
            Appender console = ConsoleAppender.newBuilder().setName("EzSignConsole").setLayout(layout).setConfiguration(config).build();
            console.start();
            loggerConfig.addAppender(console, null, null);
        }
        if (logToFile) {
            Appender file = FileAppender.newBuilder().withFileName(filename).setName("EzSignFile").setLayout(layout).setConfiguration(config).build();
            file.start();
            loggerConfig.addAppender(file, null, null);
        }
        ctx.updateLoggers();
    }


    public static void setLogLevel(int level) {
        // An unrecognised level leaves this ERROR default in place.
        Level logLevel = Level.ERROR;

        switch (level) {
            case LOGLEVEL_NONE:
                logLevel = Level.OFF;
                break;

            case (LOGLEVEL_ERROR_ONLY):
                logLevel = Level.ERROR;
                break;

            case (LOGLEVEL_ERROR_WARNING):
                logLevel = Level.WARN;
                break;

            case (LOGLEVEL_ERROR_WARNING_EVENT):
                logLevel = EVENT;
                break;

            case (LOGLEVEL_ALL_DEBUG):
                logLevel = Level.DEBUG;
                break;
        }

        setLevel(logger, logLevel);
    }


    /**
     * Method to log an error message
     * @param message Message to log.  If null or empty, nothing is logged.
     */
    public static void LogError(String message) {
        if (message != null && message.length() > 0) {
            // The transaction text is joined to the message with no separator. It is empty when
            // this thread has no transaction.
            KTransaction trans = KTransThreadLocal.GetTransId();
            String transId = "";

            if (trans != null) {
                transId = trans.toString();
            }

            logger.error(transId + message);
        }
    }


    /**
     * Method to log an event message
     * @param message Message to log.  If null or empty, nothing is logged.
     */
    public static void LogEvent(String message) {
        if (message != null && message.length() > 0) {
            KTransaction trans = KTransThreadLocal.GetTransId();
            String transId = "";

            if (trans != null) {
                transId = trans.toString();
            }

            logger.log(EVENT, transId + message);
        }
    }


    /**
     * Method to log a warning message
     * @param message Message to log.  If null or empty, nothing is logged.
     */
    public static void LogWarning(String message) {
        if (message != null && message.length() > 0) {
            KTransaction trans = KTransThreadLocal.GetTransId();
            String transId = "";

            if (trans != null) {
                transId = trans.toString();
            }

            logger.warn(transId + message);
        }
    }


    /**
     * Method to log a debug message
     * @param message  Message to log.  If null or empty, nothing is logged.
     */
    public static void LogDebug(String message) {
        if (message != null && message.length() > 0) {
            KTransaction trans = KTransThreadLocal.GetTransId();
            String transId = "";

            if (trans != null) {
                transId = trans.toString();
            }

            logger.debug(transId + message);
        }
    }



    /**
     * When the logger has no config of its own, getLoggerConfig returns an ancestor's config, and
     * changing that would change every logger sharing it. A child config is added instead, with
     * additivity true and the ancestor as parent.
     */
    public static void setLevel(Logger logger, Level level) {
        // update the level of the given logger, adding a specific logger config if it only inherits one
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig(logger.getName());
        LoggerConfig specificConfig = loggerConfig;
        if (!loggerConfig.getName().equals(logger.getName())) {
            specificConfig = new LoggerConfig(logger.getName(), level, true);
            specificConfig.setParent(loggerConfig);
            config.addLogger(logger.getName(), specificConfig);
        }
        specificConfig.setLevel(level);
        // Needed so loggers that already exist pick up the changed configuration.
        ctx.updateLoggers();
    }
}
