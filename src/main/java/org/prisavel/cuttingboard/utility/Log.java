package org.prisavel.cuttingboard.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RollingRandomAccessFileManager;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationFileWatcher;
import org.apache.logging.log4j.core.config.ConfigurationListener;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.jmx.StatusLoggerAdmin;
import org.apache.logging.log4j.core.util.Watcher;
import org.apache.logging.log4j.spi.LoggerContextShutdownAware;
import org.apache.logging.log4j.status.StatusConsoleListener;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.CuttingBoard;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide uniform control of system logging to provide a single point of control for:<br>
 * <ul>
 * <li> Commencing logging using an externally configured application configuration
 * </ul>
 */
public final class Log {

    //------------------------------------------------------------------------------------------------------------------
    /*
     *                          Private Constants
     */

    /**
     * The current <em>Class</em> value
     * @private
     */
    private final static Class<?> class_c = MethodHandles.lookup().lookupClass();

    /**
     * The current <em>Class</em> name
     * @private
     */
    private final static String managedObject_c = Log.class_c.getSimpleName();

    /**
     * The externally configured system logger
     * @private
     */
    private static final Logger logger_c = LoggerFactory.getLogger(Log.class_c);

    //------------------------------------------------------------------------------------------------------------------
    /*
     *                          Public Constants
     */

    /** <em>log4j2</em> property name to communicate the location of the configuration file(s) */
    public static final String propertyNameLog4jConfigFileName_c  = "log4j.configurationFile";

    /** Restrict third-party library logging output */
    private static String orgJanusGraph_c            = "org.janusgraph";
    /**
     * These are logger name prefixes passed to getLoggerConfig by override3rdParties.
     */
    private static String orgApacheHttp_c               = "org.apache.http";
    private static String orgApacheFontBox_c             = "org.apache.fontbox";
    private static String orgApachePdfBox_c              = "org.apache.pdfbox";
    private static String orgFortunaIcal4j_c            = "net.fortuna.ical4j";
    private static String orgPdfBox_c                   = "rst.pdfbox";
    private static String orgReflections_c              = "org.reflections8";
    /**
     * Must match the appender name in the log4j configuration. Every lookup here uses this name on
     * the root logger only.
     */
    private static final String logFileAppenderName_c  = "FileLogger";

    //------------------------------------------------------------------------------------------------------------------
    /*
     *                          Public Static Methods
     */

    /**
     * Provide the name of the default log configuration file
     *
     * @return The external log configuration file name <em>log4j2.xml</em>
     */
    public static String getLogConfigFileName(){return logConfigFileName_c;}

    /**
     * The name of the default log configuration file <em>log4j2.xml</em>
     */
    public final static String logConfigFileName_c = "log4j2.xml";

    /**
     * Provide the path to the <em>Application</em> resources in a <em>JAR</em> file
     *
     * @return The path to the <em>Application</em> resources in a <em>JAR</em> file
     * @warning This path does not represent the root location (base) of the application; rather, it is the location of the <em>Application</em> properties specific to this instance.
     */
    public static String getAppResourceRelPath(){return appResourceRelPath_c;}

    /** {@code defConfigDirectoryRel_c} A centralized definition of the relative portion of the root configuration directory */
    private final static String defConfigDirectoryRel_c = "configuration/";

    /** {@code applicationNamePath_c} The relative path to the <em>Application</em> directory */
    private final static String applicationNamePath_c = Utility.stripLastDotted(CuttingBoard.class_c.getName());

    /** {@code appResourceRelPath_c} The location within the <em>JAR</em> file containing resources */
    private final static String appResourceRelPath_c = Log.applicationNamePath_c.replace(".", "/") + "/";

    /**
     * Provide the fully qualified relative path for the <em>log4j</em> properties file contained within the <em>JAR</em> file
     *
     * @return The path to the default properties file within the <em>JAR</em> file
     */
    public static String getLogConfigResourceName() {
        // With appResourceRelPath_c "org/prisavel/cuttingboard/", this yields
        // "org/prisavel/cuttingboard/configuration/log4j2.xml".
        return (Log.getAppResourceRelPath() + Log.defConfigDirectoryRel_c + Log.getLogConfigFileName());
    }

    //------------------------------------------------------------------------------------------------------------------
    /*
     *                          Private Instance Constructor(s)/Destructor
     */

    /**
     * Construct a single instance of this class within a singleton instance
     * @private
     */
    private Log() {}

    //------------------------------------------------------------------------------------------------------------------
    /*
     *                          Public Instance Accessor/Equality/Factory Object Methods
     */

    /**
     * An inline Singleton class to guarantee that the single instance is created before the static initialization lock
     *
     * @private
     */
    private static class SingletonSupport {
        /**
         * Created when the nested class is first initialized, which happens on the first
         * getInstance call; class initialization is thread-safe in the JVM.
         */
        private static final Log singleInstance = new Log();
    }

    /**
     * Return a reference to the single instance of the <em>Log</em>
     *
     * @return The instance of the singleton <em>Log</em> object
     */
    public static Log getInstance() {
        return Log.SingletonSupport.singleInstance;
    }

    /**
     * Provide the fully qualified version of the <em>log4j</em> configuration file name
     *
     * @return The fully qualified name of the active <em>log4j</em> configuration file.
     */
    public static String getLogConfigurationFileName() {
        // An externally set value always wins over the derived default.
        String fqFileName = System.getProperty(Log.propertyNameLog4jConfigFileName_c);
        if ( Strings.isBlank(fqFileName) ) {
            // Writing the property back makes later calls, removeLogConfigFile and log4j itself
            // see the same path.
            fqFileName = ProvisionIf.getRootedConfigDirectory() + Log.getLogConfigFileName();
            System.setProperty(Log.propertyNameLog4jConfigFileName_c, fqFileName);
        }
        return fqFileName;
    }

    /**
     * Export the default or a regenerated log configuration file to the externally defined configuration directory
     *
     * @return A successful (<em>true</em>) or failed outcome (<em>false</em>)
     */
    public static Boolean exportConfigFile() {
        /*
         * Export the packaged log configuration file to the physical configuration file location
         */
        Boolean success = Utility.copyResource(Log.getLogConfigResourceName(), Log.getLogConfigurationFileName());
        return success;
    }

    /**
     * Obtain the current logging configuration and install it
     */
    public static void applyXmlConfig() {
        String fqLogFilename = Log.getLogConfigurationFileName();
        String[] fileNames = Utility.getFiles("Regeneration Required!");
        // Any file returned for the marker forces the existing configuration to be deleted, so the
        // packaged resource is exported again below.
        Boolean regenerationFileExists = fileNames != null && fileNames.length > 0;
        if ( regenerationFileExists ) {
            try {
                // forceDelete throws when the file is missing; that and any other failure are
                // ignored here.
                FileUtils.forceDelete(new File(fqLogFilename));
            } catch ( Throwable t ) {}
        }
        try {
            File file = new File(fqLogFilename);
            if ( !file.exists() ) {
                Log.exportConfigFile();
            }
            // If the first export did not produce the file, one more export is attempted and no
            // configuration is applied on this call.
            if ( !file.exists() ) {
                System.out.printf("%s doesn't exist after first creation attempt\n", fqLogFilename);
                Log.exportConfigFile();
            } else {
                InputStream is = Files.newInputStream(Paths.get(fqLogFilename));
                if ( is == null ) {
                    System.out.printf("InputStream is null given: %s\n", fqLogFilename);
                }
                ConfigurationSource source = new ConfigurationSource(is);
                if ( source == null ) {
                    System.out.println("ConfigurationSource is null");
                }
                Configuration logConfig = ConfigurationFactory.getInstance().getConfiguration(null, source);
                if ( logConfig == null ) {
                    System.out.println("Configuration is null");
                }
                LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
                if ( ctx == null ) {
                    System.out.println("LoggerContext is null");
                }
                // Stopping and starting the context with the parsed configuration replaces the
                // active configuration.
                ctx.stop();
                ctx.start(logConfig);
                if ( !file.exists() ) {
                    System.out.printf("%s doesn't exist after ctx.start attempt\n", fqLogFilename);
                }
            }

        } catch ( Exception e ) {
            // Failures are reported on standard output only and not rethrown.
            System.out.printf("exportConfigXML: Exception: %s\n", e.toString());
        }
    }

    /**
     * Set any third-party library logging levels for which this <em>Application</em> cannot control the log levels through
     * an external configuration file.
     *
     * @param level The desired logging level for this third-party library
     */
    public static void override3rdParties(Level level) {
        if ( level != null ) {
            LoggerContext context = (LoggerContext)LogManager.getContext(false);
            Configuration configuration = context.getConfiguration();
            // getLoggerConfig returns the nearest configured ancestor, possibly the root, when a
            // name has no logger of its own, and the level is then set on that ancestor. Only
            // janusgraph and apache http receive `level`; the other five are always set to FATAL.
            LoggerConfig loggerConfig = configuration.getLoggerConfig(Log.orgJanusGraph_c);
            loggerConfig.setLevel(level);
            loggerConfig = configuration.getLoggerConfig(Log.orgApacheHttp_c);
            loggerConfig.setLevel(level);
            loggerConfig = configuration.getLoggerConfig(Log.orgApacheFontBox_c);
            loggerConfig.setLevel(Level.FATAL);
            loggerConfig = configuration.getLoggerConfig(Log.orgApachePdfBox_c);
            loggerConfig.setLevel(Level.FATAL);
            loggerConfig = configuration.getLoggerConfig(Log.orgPdfBox_c);
            loggerConfig.setLevel(Level.FATAL);
            loggerConfig = configuration.getLoggerConfig(Log.orgReflections_c);
            loggerConfig.setLevel(Level.FATAL);
            loggerConfig = configuration.getLoggerConfig(Log.orgFortunaIcal4j_c);
            loggerConfig.setLevel(Level.FATAL);
            // The level changes reach existing Logger instances only after updateLoggers.
            context.updateLoggers();
        } else {
            System.out.println(level + " is not a valid logging level");
        }
    }

    /**
     * Delete any physical log configuration file
     */
    public static void removeLogConfigFile() {
        // Reads the property directly without deriving a default, so nothing is deleted unless the
        // property has been set, for example by getLogConfigurationFileName.
        String fqLogFilename = System.getProperty(Log.propertyNameLog4jConfigFileName_c);
        if ( Strings.isNotBlank(fqLogFilename) ) {
            File file = new File(fqLogFilename);
            if ( file != null ) {
                file.delete();
            }
        }
    }

    /*
     * Method to set all loggers to a given logging level, statically.
     */
    public static void setAllLoggers(Level level) {
        if ( level != null ) {
            // Passing the root logger name sets the root and every descendant logger config.
            Configurator.setAllLevels(LogManager.getRootLogger().getName(), level);
            // Third-party libraries are never set to a more verbose level than 'INFO'
            Level overrideLevel = (level.compareTo(Level.INFO) > 0) ?  Level.INFO : level;
            Log.override3rdParties(overrideLevel);
        } else if ( logger_c.isErrorEnabled() ) {
            logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"),"level"));
        }
    }

    /**
     * The collection of three values supplied with logging
     *
     * @param fileName:  The logging fileName representation (it may not be fully qualifed)
     *
     * @param filePattern: The pattern used to generate the name for roll-over file
     *
     * @param isAbsolute: Does the value of <em>fileName</em> appear to be a complete path
     *
     */
    public static record LogFiles(String fileName, String filePattern, Boolean isAbsolute) {};

    /**
     * Provide the elements of the default logging configuration
     *
     * @return The file name and pattern of the last known configuration plus an value indicating if the file name is absolute or fully qualified
     */
    public static LogFiles getBaseDir() {
        LogFiles logConfig = null;
        LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        LoggerConfig rootLoggerConfig = configuration.getLoggerConfig("");
        // An empty name selects the root logger config. The result is null when FileLogger is
        // absent from the root or is not a RollingRandomAccessFileAppender.
        Appender appender = rootLoggerConfig.getAppenders().get(Log.logFileAppenderName_c);
        if ( appender instanceof RollingRandomAccessFileAppender ) {
            RollingRandomAccessFileAppender rfAppender = (RollingRandomAccessFileAppender)appender;
            if ( rfAppender != null ) {
                String fileName = rfAppender.getFileName();
                String filePattern = rfAppender.getFilePattern();
                Boolean isAbsolute = Utility.isAbsolute(fileName);
                logConfig = new LogFiles(fileName, filePattern, isAbsolute);
            }
        }
        return logConfig;
    }

    /**
     * Perform a <em>flush</em> to the <em>Log</em> file
     */
    public static void flush() {
        LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        LoggerConfig rootLoggerConfig = configuration.getRootLogger();
        Appender appender = rootLoggerConfig.getAppenders().get(Log.logFileAppenderName_c);
        if ( appender instanceof RollingRandomAccessFileAppender ) {
            RollingRandomAccessFileAppender rfAppender = (RollingRandomAccessFileAppender)appender;
            if ( rfAppender != null ) {
                RollingRandomAccessFileManager rfManager = rfAppender.getManager();
                rfManager.flush();
            }
        }
    }

    /**
     * Perform a manual rollover of the <em>Log</em>
     */
    public static void rollover() {
        LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        LoggerConfig rootLoggerConfig = configuration.getRootLogger();
        Appender appender = rootLoggerConfig.getAppenders().get(Log.logFileAppenderName_c);
        if ( appender instanceof RollingRandomAccessFileAppender ) {
            RollingRandomAccessFileAppender rfAppender = (RollingRandomAccessFileAppender)appender;
            if ( rfAppender != null ) {
                RollingRandomAccessFileManager rfManager = rfAppender.getManager();
                rfManager.rollover();
            }
        }
    }

    /**
     * Move the log to the <em>log</em> directory below the data directory when it differs from the current log directory
     *
     * @return The normalized name of the current log file, or <em>null</em> if no file appender is configured
     */
    public static String initializeLogging(String runDirectory,  String dataDirectory, boolean isActive, Level level) {
        String logFileName = null;
        // Capture the <em>oldLogDirectory</em>
        String oldLogDirectory = Paths.get(runDirectory).toAbsolutePath().toString();
        Log.LogFiles logFiles = Log.getBaseDir();
        if ( logFiles != null ) {
            logFileName = Paths.get(logFiles.fileName()).normalize().toString();
            oldLogDirectory = Paths.get(logFiles.fileName()).normalize().getParent().toString();
        }
        // Identify the <em>newLogDirectory</em>
        String newLogDirectory = Paths.get(dataDirectory + File.separator + "log").normalize().toString();
        // The comparison is textual after normalization only, so a relative and an absolute
        // spelling of the same directory count as a change.
        Boolean directoryChange = !oldLogDirectory.equals(newLogDirectory);
        if ( directoryChange ) {
            // Forward slashes are used in the value written to the appender and to the XML; Java
            // file APIs accept them on Windows too.
            newLogDirectory = newLogDirectory.replace('\\', '/');
            if ( isActive ) {
                // Update the externally defined existing File Appender
                Log.updateFileAppender(oldLogDirectory, newLogDirectory, level);
            }
            // The configuration file is rewritten even when isActive is false, so the next start
            // uses the new directory while the running appender is left alone.
            Log.updateLogConfig(oldLogDirectory, newLogDirectory);
            // With newLogDirectory "/data/log" and a current file "logs/app.log", the returned
            // name is "/data/log/app.log". Paths uses the platform separator here, so on Windows
            // the result contains backslashes.
            if ( logFileName != null ) logFileName = Paths.get(newLogDirectory, Paths.get(logFileName).getFileName().toString()).normalize().toString();
        }
        return logFileName;
    }

    /**
     * Update any <em>FileAppender(s)</em> that are configured in the currently active logging configuration with a
     * new location for the log.
     *
     * @param oldLogDirectory
     * @param newLogDirectory
     * @param level
     */
    public static void updateFileAppender(String oldLogDirectory, String newLogDirectory, Level level) {
        // All three arguments are required; otherwise only an error is logged and nothing changes.
        if ( (Strings.isNotBlank(oldLogDirectory) && Strings.isNotBlank(newLogDirectory)) && level != null ) {
            LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
            Configuration configuration = loggerContext.getConfiguration();
            LoggerConfig rootLoggerConfig = configuration.getLoggerConfig("");
            Appender appender = rootLoggerConfig.getAppenders().get(Log.logFileAppenderName_c);
            if ( appender instanceof RollingRandomAccessFileAppender ) {
                RollingRandomAccessFileAppender rfAppenderDef = (RollingRandomAccessFileAppender)appender;
                if ( rfAppenderDef != null ) {
                    final Layout<? extends Serializable> layout = rfAppenderDef.getLayout();
                    final Filter filter = configuration.getFilter();
                    RollingRandomAccessFileManager rfManager = rfAppenderDef.getManager();
                    // Buffered events are flushed to the old file before the copy below. Every
                    // logger config is then stopped so nothing is routed to the appender while it
                    // is swapped.
                    rfManager.flush();
                    Collection<LoggerConfig> loggerConfigs = configuration.getLoggers().values();
                    loggerConfigs.forEach((lc) -> {
                        lc.stop();
                    });
                    rootLoggerConfig.removeAppender(Log.logFileAppenderName_c);
                    String logFileName = rfAppenderDef.getFileName();
                    String logFilePattern = rfAppenderDef.getFilePattern();
                    // Only the last path component of the current file name and pattern is kept,
                    // and both are rebased onto newLogDirectory. With "logs/app.log",
                    // "logs/app-%d{yyyy-MM-dd}-%i.log.gz" and "/data/log", the result is
                    // "/data/log/app.log" and "/data/log/app-%d{yyyy-MM-dd}-%i.log.gz".
                    String fileName = Paths.get(logFileName).normalize().getFileName().toString();
                    String filePattern = Paths.get(logFilePattern).normalize().getFileName().toString();
                    String oldParentDir = oldLogDirectory;
                    String newParentDir = newLogDirectory;
                    // The source of the copy is rebuilt from oldLogDirectory plus the file name,
                    // not from the appender's own path.
                    String oldLogFileName = Paths.get(oldParentDir, fileName).normalize().toString();
                    String newLogFileName = Paths.get(newParentDir, fileName).normalize().toString();
                    String newLogFilePattern = Paths.get(newParentDir, filePattern).normalize().toString();
                    Boolean success = Utility.copyContent(oldLogFileName, newLogFileName, true);
                    /*
                     * Build a new <em>FileAppenderDef</em> with the childless old configuration and the new log directory
                     */
                    RollingRandomAccessFileAppender rfAppenderUpd = RollingRandomAccessFileAppender.newBuilder()
                                              .setName(Log.logFileAppenderName_c)
                                              .withFileName(newLogFileName)
                                              .withFilePattern(newLogFilePattern)
                                              .setLayout(layout)
                                              .withPolicy(rfManager.getTriggeringPolicy())
                                              .withStrategy(rfManager.getRolloverStrategy()).build();
                    // Started before it is attached, so the first event routed to it finds a
                    // running appender.
                    rfAppenderUpd.start();
                    // The old file is no longer watched, and the watch manager is reset once the
                    // swap is complete.
                    configuration.getWatchManager().unwatchFile(new File(oldLogFileName));
                    configuration.addAppender(rfAppenderUpd);
                    rootLoggerConfig.addAppender(rfAppenderUpd, level, filter);
                    Iterator<LoggerConfig> it = loggerConfigs.iterator();
                    while (it.hasNext()) {
                        LoggerConfig loggerConfig = it.next();
                        // Loggers that referenced FileLogger get the new appender at `level`; the
                        // others only have any stale reference removed. Each one is restarted
                        // because all were stopped above.
                        boolean hadFileAppender = loggerConfig.getAppenders().containsKey(Log.logFileAppenderName_c);
                        loggerConfig.removeAppender(Log.logFileAppenderName_c);
                        if ( hadFileAppender ) {
                            loggerConfig.addAppender(rfAppenderUpd, level, filter);
                        }
                        loggerConfig.start();
                    }
                    // Existing Logger instances keep their old LoggerConfig until updateLoggers is
                    // called.
                    loggerContext.updateLoggers();
                    configuration.getWatchManager().reset();
                    if ( Log.logger_c.isInfoEnabled() ) {
                        String msg = String.format("%s %s update complete. Data copy from %s to %s completed %ssuccessfully.", Log.logFileAppenderName_c, rfAppenderUpd.getClass().getSimpleName(), oldLogFileName, newLogFileName, (success ? "" : "un"));
                        Log.logger_c.info(msg);
                        System.out.println(msg);
                    }
                }
            } else {
                if ( Log.logger_c.isInfoEnabled() ) {
                        Log.logger_c.info("{} is not an instance of RollingRandomAccessFileAppender; appender = {}", Log.logFileAppenderName_c, appender);
                        System.out.println(Log.logFileAppenderName_c+" is not an instance of RollingRandomAccessFileAppender; appender = "+(appender==null?"[null]":appender.toString()));
                }
            }
        } else if ( Log.logger_c.isErrorEnabled() ) {
            Log.logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "newLogDirectory",Utility.out(newLogDirectory),"oldLogDirectory",Utility.out(oldLogDirectory),"level",Utility.out(level)));
        }
    }

    /**
     * Update only the <em>Property</em> block of the log configuration valued for <em>BASE_DIR</em> with the new log directory value
     *
     * @return A successful (<em>true</em>) or failed outcome (<em>false</em>)
     */
    public static Boolean updateLogConfig(String oldLogDirectory, String newLogDirectory) {
        Boolean success = Boolean.FALSE;
        String logFileName = Log.getLogConfigurationFileName();
        String baseDirPropertyTag_c        = "BASE_DIR";
        String baseDirPropertyStartTag_c   = "<Property name=\""+baseDirPropertyTag_c+"\">";
        String baseDirPropertyEndTag_c     = "</Property>";
        String factoryPropertyText_c       = baseDirPropertyStartTag_c+"log"+baseDirPropertyEndTag_c;
        String oldPropertyText_c           = baseDirPropertyStartTag_c+oldLogDirectory+baseDirPropertyEndTag_c;
        File file = new File(logFileName);
        // The same charset is used for reading and writing, so the file is written back in the
        // encoding it was read with.
        Charset charsetName_c = Charset.defaultCharset();
        try {
            String fileContext = FileUtils.readFileToString(file,charsetName_c);
            String pathName = null;
            int startIndex = -1;
            int endIndex   = -1;
            // Only the first BASE_DIR property is considered. The end tag is searched from the
            // start tag onward, so an earlier "</Property>" is not matched.
            if ( ((startIndex = fileContext.indexOf(baseDirPropertyStartTag_c)) >= 0) && ((endIndex = fileContext.indexOf(baseDirPropertyEndTag_c, startIndex)) >= 0) ) {
                pathName = fileContext.substring(startIndex+baseDirPropertyStartTag_c.length(),endIndex);
            }
            // The replacement target is chosen in this order: the packaged default value "log",
            // then the previous directory, then whatever value was found.
            if ( pathName != null ) {
                String oldText = null;
                if ( fileContext.contains(factoryPropertyText_c) ) {
                    oldText = factoryPropertyText_c;
                } else if ( fileContext.contains(oldPropertyText_c) ) {
                    oldText = oldPropertyText_c;
                } else {
                    oldText = baseDirPropertyStartTag_c+pathName+baseDirPropertyEndTag_c;
                }
                /*
                 * Need to escape all the forward slashes in the current path to contain them within a regular expression for Windows
                 */
                if (SystemUtils.IS_OS_WINDOWS) {
                    oldText = Utility.escapePath(oldText);
                }
                // replaceAll below treats oldText as a regular expression and newText as a
                // replacement string, in which backslashes and '$' are special. Every occurrence
                // is replaced. Outside Windows both are used as they are.
                String replacementPropertyText_c = baseDirPropertyStartTag_c+newLogDirectory+baseDirPropertyEndTag_c;
                String newText = replacementPropertyText_c;
                /*
                 * Need to escape all the forward slashes in replacement path to contain them within a regular expression for Windows
                 */
                if (SystemUtils.IS_OS_WINDOWS) {
                   newText = Utility.escapePath(replacementPropertyText_c);
                }
                /*
                 * Finally, search and replace the desired portions of the text
                 */
                fileContext = fileContext.replaceAll(oldText, newText);
                /*
                 * Write the modified file out to the OS file system
                 */
                FileUtils.write(file, fileContext, charsetName_c);
                // Only set after the rewritten file has been written; an IOException leaves it
                // false.
                success = Boolean.TRUE;
            } else {
                // Reached when the start or end tag of the BASE_DIR property is absent, and the
                // file is left unchanged.
                String msg = String.format("Can't update log configuration file (%s) for the new log directory location (%s) because the %s property currently contains neither (%s) nor (%s).\n",logFileName,newLogDirectory,baseDirPropertyTag_c,"log",oldLogDirectory);
                System.out.printf(msg);
            }
        } catch (IOException e) {
            Utility.logException(e);
        }
        return success;
    }

    /**
     * Purge log file(s) with a modified date older than the <em>retentionDays</em>.
     *
     * @param retentionDayCount: The number of days, back from now, to identify and expire aged log files
     * @return <em>false</em> if any aged log file could not be deleted immediately
     */
    public static Boolean purgeLogFiles(String logDirectory, Integer retentionDayCount) {
        Boolean success = true;
        File directory = new File(logDirectory);
        if ( directory.exists() ) {
            // With retentionDayCount 7, the cutoff is now minus 604,800,000 ms. Zero makes every
            // file last modified before now eligible.
            long purgeTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDayCount);
            for (File logFile : directory.listFiles()) {
                if ( logFile.lastModified() < purgeTime ) {
                    // deleteQuietly also removes an aged subdirectory with its contents.
                    if ( !FileUtils.deleteQuietly(logFile) ) {
                        success = false;
                        // Deletion is retried at JVM exit, but the result still reports false.
                        logFile.deleteOnExit();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Orderly shutdown/closing of all file and console logging
     *
     * @return The outcome of deleting the old log directory
     */
    public static Boolean shutdownLogging(String oldLogDirectory, Boolean isTestMode) {
        Boolean success = true;
        LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        LoggerConfig rootLoggerConfig = configuration.getRootLogger();
        Appender appender = rootLoggerConfig.getAppenders().get(Log.logFileAppenderName_c);
        RollingRandomAccessFileManager rfManager = null;
        if ( appender instanceof RollingRandomAccessFileAppender ) {
            RollingRandomAccessFileAppender rfAppender = (RollingRandomAccessFileAppender)appender;
            if ( rfAppender != null ) {
                rfManager = rfAppender.getManager();
                rfManager.flush();
            }
        }
        // In test mode LogManager is shut down before the appenders are stopped. Otherwise it is
        // shut down afterwards, and the file manager is closed explicitly.
        if ( isTestMode ) {
            LogManager.shutdown();
        }
        Collection<LoggerConfig> loggerConfigs = configuration.getLoggers().values();
        Iterator<LoggerConfig> itLc = loggerConfigs.iterator();
        while (itLc.hasNext()) {
            LoggerConfig lc = itLc.next();
            /*
             * Stop and remove all logger appenders
             */
            Collection<Appender> appenders = lc.getAppenders().values();
            Iterator<Appender> itApp = appenders.iterator();
            while (itApp.hasNext()) {
                Appender app = itApp.next();
                // Each appender is stopped, then removed by name from its own logger and from the
                // root.
                app.stop();
                lc.removeAppender(app.getName());
                rootLoggerConfig.removeAppender(app.getName());
            }
            lc.stop();
        }
        configuration.stop();
        loggerContext.stop();
        if ( !isTestMode ) {
            LogManager.shutdown();
            if ( rfManager != null ) {
                rfManager.closeOutputStream();
                rfManager.close();
            }
        }
        /*
         * Physically remove the old log directory
         */
        success =  Utility.deleteDirectory(oldLogDirectory);
        return success;
    }

    /**
     * Add file-based logging
     *
     * @param fileName
     * @param level
     */
    public void startLogging(String fileName, Level level) {
        LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        LoggerConfig rootLoggerConfig = configuration.getLoggerConfig("");
        Filter filterC = configuration.getFilter();
        Appender appender = null;
        Layout<? extends Serializable> layout = null;
        // Only the first non-null appender on the root is examined: once `appender` is set, later
        // entries are skipped, so a null layout there means no file appender is added even if
        // another root appender has a layout.
        for (Map.Entry<String, Appender> e : rootLoggerConfig.getAppenders().entrySet()) {
            if (appender != null) {
                continue;
            }
            appender = e.getValue();
            if (appender == null) {
                continue;
            }
            layout = appender.getLayout();
            if (layout != null) {
                break;
            }
        }
        if (layout != null) {
            // This appender is named "FILE", not FileLogger, so flush, rollover, getBaseDir and
            // updateFileAppender never find it; it is attached to the root only, at the given
            // level, with the configuration-level filter.
            appender = FileAppender.newBuilder()
                    .setConfiguration(configuration)
                    .setName("FILE")
                    .withFileName(fileName)
                    .setLayout(layout)
                    .build();
            appender.start();
            configuration.addAppender(appender);
            rootLoggerConfig.addAppender(appender, level, filterC);
            loggerContext.updateLoggers();
        } else if ( Log.logger_c.isWarnEnabled() ){
            Log.logger_c.warn("Unable to add log appender for fileName = {}, level = {}", fileName, level);
        }
    }

    /**
     * Write a current impression of the Log4J library configuration to <em>System.out</em>
     */
    public static void dump() {
        System.out.printf("Log dump time:%s\n", ProvisionIf.getCurrentDateTimeQualifier());
        LoggerContext context = (LoggerContext)LogManager.getContext(false);
        dump(context);
        Configuration config = context.getConfiguration();
        if ( config != null ) {
            dump(config);
            for ( LoggerConfig logger : config.getLoggers().values() ) {
                dump(logger);
                // The root logger config has an empty name, shown here as ROOT_LOGGER.
                String loggerName = ("".equals(logger.getName()))?"ROOT_LOGGER":logger.getName();
                if ( loggerName.equalsIgnoreCase("ROOT_LOGGER") ) {
                    Appender appender = logger.getAppenders().get(Log.logFileAppenderName_c);
                    if ( appender != null ) {
                        // RollingRandomAccessFileAppender is not a subclass of
                        // RollingFileAppender, so this block prints only when FileLogger is a
                        // RollingFileAppender.
                        if ( appender instanceof RollingFileAppender ) {
                            RollingFileAppender rollingFileAppenderDef = (RollingFileAppender)appender;
                            if ( rollingFileAppenderDef != null ) {
                                RollingFileManager rollingFM = rollingFileAppenderDef.getManager();
                                System.out.printf(" Root.RollingFileAppender.RollingFileManager:\n  FileName <%s>\n  PatternProcessor.FileExtension <%s>\n  TriggeringPolicy <%s>\n  RolloverStrategy <%s>\n",
                                    rollingFM.getFileName(), rollingFM.getPatternProcessor().getPattern(), rollingFM.getTriggeringPolicy(), rollingFM.getRolloverStrategy());
                            }
                        }
                    }
                }
            }
            LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
            Configuration logCtxConfig = loggerContext.getConfiguration();
            if ( logCtxConfig != null ) {
                Log.dump(logCtxConfig);
                LoggerConfig rootLoggerConfig = logCtxConfig.getLoggerConfig("");
                System.out.printf(" RootLoggerConfig <%s>\n  LoggerContext <%s>\n  Configuration <%s>\n  ConfigurationScheduler <%s>\n",
                    rootLoggerConfig.toString(), loggerContext.getName(), logCtxConfig.toString(), logCtxConfig.getScheduler().toString());
                for ( Appender a : rootLoggerConfig.getAppenders().values() ) {
                    System.out.printf("  Root appender: %s[%s]:\n   state[%s],\n   layout[%s],\n   handler[%s]\n", a.getClass(), a.getName(), a.getState().name(), a.getLayout().getContentFormat().toString(), a.getHandler());
                }
            }
            Log.dumpStatus(config);
        } else {
            System.out.println("Log4j Configuration is null");
        }
    }

    /**
     * Write a current impression of the <em>Configuration</em> portion of the Log4J library to <em>System.out</em>
     *
     * @param c
     */
    public static void dump(Configuration c) {
        System.out.printf("Configuration: %s[%s]\n state[%s]\n ad[%s]\n #appenders[%s]\n alcd[%s]\n awsf[%s]]\n cfgSrc[%s]\n css[%s]\n #levels[%s]\n filter[%s]\n #loggers[%s]\n nc[%s]\n #pkg[%s]\n props[%s]\n scheduler[%s]\n scriptMgr[%s]\n toMs[%s]\n strSub[%s]\n watchMgr[%s]\n",
            c.getClass(), c.getName(), Utility.out(c.getState()), Utility.out(c.getAdvertiser()), c.getAppenders().size(), "Exception", Utility.out(c.getAsyncWaitStrategyFactory()),
            Utility.out(c.getConfigurationSource()), Utility.out(c.getConfigurationStrSubstitutor()), c.getCustomLevels().size(), Utility.out(c.getFilter()),
            c.getLoggers().size(), Utility.out(c.getNanoClock()), c.getPluginPackages().size(), c.getProperties().values(),
            Utility.out(c.getScheduler()), Utility.out(c.getScriptManager()), c.getShutdownTimeoutMillis(), Utility.out(c.getStrSubstitutor()),
            Utility.out(c.getWatchManager()));
        Collection<Watcher> watchers = c.getWatchManager().getConfigurationWatchers().values();
        Iterator<Watcher> it = watchers.iterator();
        while (it.hasNext()) {
            Watcher w = it.next();
            if (w instanceof ConfigurationFileWatcher) {
                ConfigurationFileWatcher cfW = (ConfigurationFileWatcher)w;
                System.out.printf("Watcher: %s, config = %s, listeners = %s, source = %s\n", cfW.getClass(),
                    Utility.out(cfW.getConfiguration()), Utility.out(cfW.getListeners()), Utility.out(cfW.getSource()));
                List<ConfigurationListener> ls = cfW.getListeners();
                for (ConfigurationListener l : ls) {
                    System.out.printf("ConfigurationListener: %s, l = %s\n", l.getClass(), Utility.out(l));
                }
            }
        }
    }

    /**
     * Write a current impression of the <em>StatusLogger</em> portion of the Log4J library to <em>System.out</em>
     *
     * @param config : The <em>Configuration</em> of the Log4J system
     */
    public static void dumpStatus(Configuration config) {
        StatusLogger sLogger = StatusLogger.getLogger();
        Iterator<StatusListener> itSl = sLogger.getListeners().iterator();
        while (itSl.hasNext()) {
            StatusListener sl = itSl.next();
            System.out.printf("StatusLogger: %s[%s], statusLevel = %s\n", sl.getClass(), sl, sl.getStatusLevel());
            if (sl instanceof StatusConsoleListener) {
                StatusConsoleListener scl = (StatusConsoleListener)sl;
                System.out.printf("%s\n", scl.getClass());
            } else if ( sl instanceof StatusLoggerAdmin) {
                StatusLoggerAdmin sla = (StatusLoggerAdmin)sl;
                String contextName = sla.getContextName();
                System.out.printf("%s[%s], level = %s, objectName = %s, contextName = %s, notificationInfo = %s, statusData = %s, statusDataHistory = %s\n",
                        sla.getClass(), sla.getContextName(), sla.getLevel(), sla.getObjectName(), sla.getContextName(), sla.getNotificationInfo(), sla.getStatusData(), sla.getStatusDataHistory());
                if (Strings.isNotBlank(contextName)) {
                    // Falls back to the nearest ancestor, possibly the root, when no logger has
                    // exactly this name.
                    LoggerConfig slaLc = config.getLoggerConfig(contextName);
                    System.out.printf("%s[%s], state = %s, exLevel = %s, level = %s, parent = %s, appRefs = %s, apps = %s, filter = %s, props = %s, relStrat = %s\n",
                                    slaLc.getClass(), slaLc.getName(), slaLc.getState(), slaLc.getExplicitLevel(),
                                    slaLc.getLevel(), slaLc.getParent(), slaLc.getAppenderRefs(), slaLc.getAppenders(),
                                    slaLc.getFilter(), slaLc.getPropertyList(), slaLc.getReliabilityStrategy());
                }
            }
        }
    }

    /**
     * Write a current impression of the {@code LoggerContext} portion of the Log4J library to {@code System.out}
     *
     * @param c  The {@code LoggerContext} of the Log4J system
     */
    public static void dump(LoggerContext c) {
        Object extContext = c.getExternalContext();
        System.out.printf("LoggerContext: %s[%s]\n location[%s]\n state[%s]\n external[%s]\n listenerCount[%d]\n",
            c.getClass(), c.getName(), Utility.out(c.getConfigLocation()), c.getState().name(), Utility.out(extContext), c.getListeners().size());
        for (LoggerContextShutdownAware csa : c.getListeners()) {
            System.out.printf(" LoggerContextShutdownAware: %s[%s]\n", csa.getClass(), csa.toString());
        }
    }

    /**
     * Write a current impression of the {@code LoggerConfig} portion of the Log4J library to {@code System.out}
     *
     * @param logger  The {@code LoggerConfig} of the Log4J system
     */
    public static void dump(LoggerConfig logger) {
        System.out.printf("LoggerConfig: %s[%s]\n state[%s]\n lvl,exp[%s,%s]\n #app[%d]\n #appRef[%d]\n filter[%s]\n factory[%s]\n parent[%s]\n props[%s]\n rStrat[%s]\n",
            logger.getClass(), logger.getName(), Utility.out(logger.getState()), Utility.out(logger.getLevel()), Utility.out(logger.getExplicitLevel()),
            logger.getAppenders().size(), logger.getAppenderRefs().size(),
            Utility.out(logger.getFilter()), Utility.out(logger.getLogEventFactory()), Utility.out(logger.getParent()),
            Utility.out(logger.getPropertyList()), Utility.out(logger.getReliabilityStrategy()));
        for (Appender a : logger.getAppenders().values()) {
            System.out.printf(" Appender: %s[%s]\n  state[%s]\n  layout[%s]\n  handler[%s]\n", a.getClass(), a.getName(),
                              a.getState().name(), Utility.out(a.getLayout().getContentFormat()), a.getHandler());
        }
        for (AppenderRef r : logger.getAppenderRefs()) {
            Filter f = r.getFilter();
            System.out.printf(" AppenderRef: %s[%s]\n  lvl[%s]\n  filter: class[%s], state[%s]\n", r.getClass(), r.getRef(),
                              Utility.out(r.getLevel()), (f != null) ? f.getClass() : "noFilter", (f != null) ? f.getState() : "noFilter");
        }
    }

}
