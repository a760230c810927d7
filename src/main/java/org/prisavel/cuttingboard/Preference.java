/*
 * Keeps the application's user settings as a lazily created singleton and mirrors each field into
 * a java.util.prefs node for this class's package. initialize() picks the preferences file from a
 * system property or a provisioned default, calls Utility.copyResource for it, sets ical4j system
 * properties, imports the file, then reads every key back through its setter with a provisioned
 * default. It ends by exporting the node to the same file. Each setter writes through to
 * javaPreferences, so setters need initialize() or getJavaPreferences() to have assigned that node
 * first. The flush, strip and remove methods later persist or discard the node and file.
 */
package org.prisavel.cuttingboard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import net.fortuna.ical4j.util.MapTimeZoneCache;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.utility.Log;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works as one shared instance, so every field and the preferences node are process-wide state,
 * and setters change both.
 */
public class Preference implements PreferenceIf {

    /**
     * Resolves to Preference itself; userNodeForPackage uses it, so the node path follows this
     * class's package.
     */
    public static final Class<?>    class_c                  = MethodHandles.lookup()
                                                                        .lookupClass();
    public static final String      managedObject_c          = Preference.class_c
                                                                        .getSimpleName();
    private static final Logger     logger_c                 = LoggerFactory
                                                                        .getLogger(Preference.class_c);
    /**
     * Title of the artifact-directory dialog shown by initialize() when the Restart key is true.
     */
    private static final String     appConfigSupportPanelTitle_c =
                                                                 Provision.applicationName_c
                                                                                    + " Configuration Support";
    /**
     * Keys that stripPreferences() deletes when their stored value is blank; it holds only
     * TestUpdateUrl.
     */
    private static List<String>     developerPreferenceKeys  = new LinkedList<>(
                                                                        Arrays.asList(
                                                                                "TestUpdateUrl"));

    /**
     * Each field below caches one preference key; these starting values last only until
     * initialize() reads the stored key with its own default.
     */
    private String                  activityLevel            = "";

    private Integer                 age                           =
                                                        ProvisionIf.getDefAge();
    private String                  ageUnit                  = "";
    private String                  artifactDirectory        = "";

    /**
     * The default constants named without a qualifier are not declared in this class, so they come
     * through the PreferenceIf interface it implements.
     */
    private Integer                 calendarRecurrenceDaily  =
                                                            defCalendarRecurrenceDaily_c;
    private Integer                 calendarRecurrenceMonthly =
                                                             defCalendarRecurrenceMonthly_c;
    private Integer                 calendarRecurrenceWeekly =
                                                             defCalendarRecurrenceWeekly_c;
    private Integer                 calendarRecurrenceYearly =
                                                             defCalendarRecurrenceYearly_c;
    private Integer                 connectionTimeout                = ProvisionIf
                                                                        .getDefConnectionTimeout();
    private Boolean                 conversionNotification   =
                                                           ProvisionIf
                                                                        .getDefConversionNotification();
    private Integer                 dbCachePercent           =
                                                   ProvisionIf
                                                                        .getDefDbCachePercent();
    private Boolean                 developer                =
                                                             false;
    private String                  displayNumberRepresentation =
                                                                "Decimal";
    private String                  displayUnits             = "US";
    private String                  downloadUrl              = "";
    /**
     * Placeholder key, also the fallback used when FdcApiKey is absent from the store.
     */
    private String                  fdcApiKey                =
                                                             "NO_KEY_DEFINED";
    /**
     * Base URL of the FDC service; initialize() uses the same literal as the fallback for FdcUrl.
     */
    private String                  fdcUrl                   =
                                                             "https://api.nal.usda.gov/fdc";
    private String                  group                    = "";
    private String                  logLevel                 = "";
    private Integer                 logRetention             = 1;
    private Boolean                 logToServer              =
                                                 Boolean.TRUE;
    private Boolean                 outputAllData            =
                                                  ProvisionIf.getDefOutputAllData();
    private Boolean                 outputConsolidatedPdfFile =
                                                              ProvisionIf
                                                                        .getDefOutputConsolidatedPdfFile();
    private Boolean                 outputConsolidatedXmlFile =
                                                              ProvisionIf
                                                                        .getDefOutputConsolidatedXmlFile();
    /**
     * Built from the default format text; initialize() replaces it with PDF when that text is
     * blank or getEnum returns null.
     */
    private UiUtility.FormatEnum    outputDefaultFormat =
                                                     UiUtility.FormatEnum
                                                                        .getEnum(ProvisionIf
                                                                                .getDefOutputDefaultFormat());
    private Boolean                 outputFileSelection =
                                                        ProvisionIf
                                                                        .getDefOutputFileSelection();
    private String                  outputFont               =
                                                 ProvisionIf
                                                                        .getDefOutputFont();
    private Boolean                 outputPerPage    =
                                                  ProvisionIf
                                                                        .getDefOutputPerPage();
    private Boolean                 restart                  =
                                                             false;
    private String                  salutation               =
                                               "Hey Sailor";
    private Boolean                 serverDirection                  = ProvisionIf
            .getDefServerDirection();
    private Integer                 socketTimeout                    = ProvisionIf
                                                                        .getDefSocketTimeout();
    /**
     * Stays null unless initialize() finds a usable URL or the default is non-null; the setter
     * writes the node only for non-null values.
     */
    private String                  testUpdateUrl  = null;
    private Integer                 weight                   =
                                                             ProvisionIf
                                                                        .getDefWeight();
    private String                  weightUnit               = "";

    /**
     * Null until getJavaPreferences() or initialize() assigns it. Every setter dereferences it
     * directly.
     */
    private Preferences             javaPreferences          = null;
    /**
     * Set in initialize(); importPreferences and exportPreferences both open this path.
     */
    private String                  preferencesFileName      = null;
    /**
     * Absolute node path of the UI sub-node that removePreferencesNode() deletes. It starts empty
     * until initialize() builds it.
     */
    private String                  preferencesFxNodeName    = "";
    private String propertyNameForDefaultDataDirName = "";
    private String propertyNameForPreferencesFileName = "";

    /**
     * Initializing on demand pattern.
     */
    private static class SingletonSupport {
        /**
         * The JVM initialises this holder only on the first getInstance() call, so the instance is
         * built once, on demand, under the class-initialisation lock.
         */
        private static final Preference singleInstance = new Preference();
    }

    /**
     * Get the singular instance of this object.
     * 
     * @return - instance of this object
     */
    public static Preference getInstance() {
        return SingletonSupport.singleInstance;
    }

    public String getActivityLevel() {
        return activityLevel;
    }

    /**
     * Like every write-through setter, this assigns the field first and then stores it. A null
     * argument makes Preferences.put throw NullPointerException after the field has already
     * changed.
     */
    public String setActivityLevel(String level) {
        this.activityLevel = level;
        javaPreferences.put("ActivityLevel", getActivityLevel());
        return this.activityLevel;
    }

    public Integer getAge() {
        return this.age;
    }

    /**
     * A null age fails when it is unboxed for putInt, again after the field has been assigned.
     */
    public Integer setAge(Integer age) {
        this.age = age;
        javaPreferences.putInt("Age", getAge());
        return this.age;
    }

    public String getAgeUnit() {
        return ageUnit;
    }

    public String setAgeUnit(String unit) {
        ageUnit = unit;
        javaPreferences.put("AgeUnit", getAgeUnit());
        return ageUnit;
    }

    public String getArtifactDirectory() {
        return artifactDirectory;
    }

    /**
     * Package-private and stores to the node. setArtifactDirectoryForTest below changes only the
     * field, so it works without an initialised node.
     */
    String setArtifactDirectory(String directory) {
        artifactDirectory = directory;
        javaPreferences.put("ArtifactDirectory", getArtifactDirectory());
        return artifactDirectory;
    }

    public String setArtifactDirectoryForTest(String directory) {
        artifactDirectory = directory;
        return artifactDirectory;
    }

    public Integer getCalendarRecurrenceDaily() {
        return calendarRecurrenceDaily;
    }

    /**
     * Same write-through pattern for each recurrence count. Unboxing a null count for putInt
     * throws.
     */
    public Integer setCalendarRecurrenceDaily(Integer count) {
        this.calendarRecurrenceDaily = count;
        this.javaPreferences.putInt("CalendarRecurrenceDaily",
                getCalendarRecurrenceDaily());
        return calendarRecurrenceDaily;
    }

    public Integer getCalendarRecurrenceMonthly() {
        return calendarRecurrenceMonthly;
    }

    public Integer setCalendarRecurrenceMonthly(Integer count) {
        this.calendarRecurrenceMonthly = count;
        this.javaPreferences.putInt("CalendarRecurrenceMonthly",
                getCalendarRecurrenceMonthly());
        return calendarRecurrenceMonthly;
    }

    public Integer getCalendarRecurrenceWeekly() {
        return calendarRecurrenceWeekly;
    }

    public Integer setCalendarRecurrenceWeekly(Integer count) {
        this.calendarRecurrenceWeekly = count;
        this.javaPreferences.putInt("CalendarRecurrenceWeekly",
                getCalendarRecurrenceWeekly());
        return calendarRecurrenceWeekly;
    }

    public Integer getCalendarRecurrenceYearly() {
        return calendarRecurrenceYearly;
    }

    public Integer setCalendarRecurrenceYearly(Integer count) {
        this.calendarRecurrenceYearly = count;
        this.javaPreferences.putInt("CalendarRecurrenceYearly",
                getCalendarRecurrenceYearly());
        return calendarRecurrenceYearly;
    }

    /**
     * @return the connectionTimeout
     */
    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param seconds
     *            the connectionTimeout to set
     */
    public void setConnectionTimeout(Integer seconds) {
        // A null value is ignored entirely. Otherwise the value is stored and both timeouts go to
        // WebIf, but only when the socket timeout is also non-null.
        if (seconds != null) {
            connectionTimeout = seconds;

            javaPreferences.putInt("ConnectionTimeout", getConnectionTimeout());

            // initialize() sets the connection timeout first, so WebIf briefly gets the new
            // connection value with the older socket value. setSocketTimeout then sends both
            // again.
            Integer socketTo = getSocketTimeout();
            if (socketTo != null) {
                WebIf.setTimeouts(connectionTimeout, socketTo);
            }
        }
    }

    public Boolean getConversionNotification() {
        return conversionNotification;
    }

    public Boolean setConversionNotification(Boolean value) {
        this.conversionNotification = value;
        this.javaPreferences.putBoolean("ConversionNotification",
                getConversionNotification());
        return conversionNotification;
    }

    /**
     * @return the dbCachePercent
     */
    public Integer getDbCachePercent() {
        return dbCachePercent;
    }

    /**
     * @param value
     *            the dbCachePercent to set
     */
    public Integer setDbCachePercent(Integer value) {
        this.dbCachePercent = value;
        // The stored key is DatabaseCachePercent, not the field name; initialize() reads the same
        // key.
        this.javaPreferences.putInt("DatabaseCachePercent",
                getDbCachePercent());
        return dbCachePercent;
    }

    /**
     * @return the developer
     */
    public Boolean getDeveloper() {
        return developer;
    }

    /**
     * @param value
     *            the developer to set
     */
    public Boolean setDeveloper(Boolean value) {
        this.developer = value;
        this.javaPreferences.putBoolean("Developer", getDeveloper());
        return developer;
    }

    /**
     * @return the developer setting (true/false)
     */
    public Boolean isDeveloper() {
        // Returns false for null as well as for false, whereas getDeveloper() would hand back
        // null.
        return developer == Boolean.TRUE ? true : false;
    }

    public String getDisplayUnits() {
        return this.displayUnits;
    }

    /**
     * Any string is stored here. Checking against MeasurementReference.System happens only in
     * initialize().
     */
    public String setDisplayUnits(String value) {
        this.displayUnits = value;
        this.javaPreferences.put("DisplayUnits", getDisplayUnits());
        return this.displayUnits;
    }

    public String getDisplayNumberRepresentation() {
        return this.displayNumberRepresentation;
    }

    public String setDisplayNumberRepresentation(String value) {
        this.displayNumberRepresentation = value;
        this.javaPreferences.put("DisplayNumberRepresentation",
                getDisplayNumberRepresentation());
        return this.displayNumberRepresentation;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @param value
     *            the downloadUrl to set
     */
    public String setDownloadUrl(String value) {
        this.downloadUrl = value;
        this.javaPreferences.put("DownloadUrl", getDownloadUrl());
        return this.downloadUrl;
    }

    /**
     * @return the fdcApiKey
     */
    public String getFdcApiKey() {
        return fdcApiKey;
    }

    /**
     * @param key
     *            the fdcApiKey to set
     */
    public void setFdcApiKey(String key) {
        this.fdcApiKey = key;
        this.javaPreferences.put("FdcApiKey", getFdcApiKey());
    }

    /**
     * @return the fdcUrl
     */
    public String getFdcUrl() {
        return fdcUrl;
    }

    /**
     * @param url
     *            the fdcUrl to set
     */
    public void setFdcUrl(String url) {
        this.fdcUrl = url;
        javaPreferences.put("FdcUrl", getFdcUrl());
    }

    public String getGroup() {
        return this.group;
    }

    public String setGroup(String group) {
        this.group = group;
        javaPreferences.put("Group", getGroup());
        return this.group;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String setLogLevel(String level) {
        logLevel = level;
        javaPreferences.put("LogLevel", getLogLevel());
        // The level name is upper-cased and mapped through Log4j Level.getLevel, which yields null
        // for an unknown name. The node is updated before the loggers are changed. A null level
        // throws at toUpperCase.
        Log.setAllLoggers(Level.getLevel(level.toUpperCase()));
        return logLevel;
    }

    public Level getLevel() {
        // Uses the same mapping as setLogLevel. With the initial empty logLevel this returns null.
        return Level.getLevel(getLogLevel().toUpperCase());
    }

    public Integer getLogRetention() {
        return logRetention;
    }

    public Integer setLogRetention(Integer days) {
        logRetention = days;
        javaPreferences.putInt("LogRetention", getLogRetention());
        return logRetention;
    }

    /**
     * Returns the boxed field, so callers can see null before initialize() runs.
     */
    public Boolean isLogToServer() {
        return logToServer;
    }

    public Boolean setLogToServer(Boolean value) {
        logToServer = value;
        javaPreferences.putBoolean("LogToServer", isLogToServer());
        return logToServer;
    }

    public Boolean isOutputAllData() {
        return outputAllData;
    }

    public Boolean setOutputAllData(Boolean value) {
        this.outputAllData = value;
        javaPreferences.putBoolean("OutputAllData", isOutputAllData());
        return outputAllData;
    }

    public Boolean isOutputConsolidatedPdfFile() {
        return outputConsolidatedPdfFile;
    }

    public Boolean
            setOutputConsolidatedPdfFile(Boolean value) {
        this.outputConsolidatedPdfFile = value;
        javaPreferences.putBoolean("OutputConsolidatedPdfFile",
                isOutputConsolidatedPdfFile());
        return outputConsolidatedPdfFile;
    }

    public Boolean
            isOutputConsolidatedXmlFile() {
        return outputConsolidatedXmlFile;
    }

    public Boolean
            setOutputConsolidatedXmlFile(Boolean value) {
        this.outputConsolidatedXmlFile = value;
        javaPreferences.putBoolean("OutputConsolidatedXmlFile",
                isOutputConsolidatedXmlFile());
        return outputConsolidatedXmlFile;
    }

    public UiUtility.FormatEnum getOutputDefaultFormat() {
        return outputDefaultFormat;
    }

    public UiUtility.FormatEnum setOutputDefaultFormat(
            UiUtility.FormatEnum value) {
        this.outputDefaultFormat = value;
        // Stores the enum's getValue() text, which initialize() turns back into an enum through
        // FormatEnum.getEnum. A null value throws here.
        javaPreferences.put("OutputDefaultFormat",
                getOutputDefaultFormat().getValue());
        return outputDefaultFormat;
    }

    public Boolean isOutputFileSelection() {
        return outputFileSelection;
    }

    public Boolean setOutputFileSelection(Boolean value) {
        this.outputFileSelection = value;
        javaPreferences.putBoolean("OutputFileSelection",
                isOutputFileSelection());
        return outputFileSelection;
    }

    public String getOutputFont() {
        return outputFont;
    }

    public String setOutputFont(String value) {
        this.outputFont = value;
        this.javaPreferences.put("OutputFont", getOutputFont());
        return outputFont;
    }

    public Boolean isOutputPerPage() {
        return outputPerPage;
    }

    public Boolean setOutputPerPage(Boolean value) {
        this.outputPerPage = value;
        javaPreferences.putBoolean("OutputPerPage", isOutputPerPage());
        return outputPerPage;
    }

    public Boolean getRestart() {
        return restart;
    }

    /**
     * Private: only initialize() sets Restart, first from the store and then to false once the
     * dialog step is done.
     */
    private Boolean setRestart(Boolean value) {
        this.restart = value;
        this.javaPreferences.putBoolean("Restart", getRestart());
        return this.restart;
    }

    public String getSalutation() {
        return this.salutation;
    }

    public String setSalutation(String salutation) {
        this.salutation = salutation;
        javaPreferences.put("Salutation", getSalutation());
        return this.salutation;
    }

    public Boolean getServerDirection() {
        return serverDirection;
    }

    public Boolean setServerDirection(Boolean value) {
        serverDirection = value;
        javaPreferences.putBoolean("ServerDirection", getServerDirection());
        return serverDirection;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Mirrors setConnectionTimeout: null is ignored, and WebIf is updated only when the connection
     * timeout is non-null.
     */
    public void setSocketTimeout(Integer seconds) {
        if (seconds != null) {
            socketTimeout = seconds;
            javaPreferences.putInt("SocketTimeout", getSocketTimeout());

            Integer connectionTo = getConnectionTimeout();
            if (connectionTo != null) {
                WebIf.setTimeouts(connectionTo, socketTimeout);
                
            }
        }
    }

    public String getTestUpdateUrl() {
        return testUpdateUrl;
    }

    /**
     * The parameter holds a URL despite its name. Null clears the field but leaves any stored
     * TestUpdateUrl key in place.
     */
    private String setTestUpdateUrl(String directory) {
        testUpdateUrl = directory;
        if (directory != null) {
            javaPreferences.put("TestUpdateUrl", getTestUpdateUrl());
        }
        return testUpdateUrl;
    }

    public Integer getWeight() {
        return weight;
    }

    public Integer setWeight(Integer weight) {
        this.weight = weight;
        javaPreferences.putInt("Weight", getWeight());
        return this.weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public String setWeightUnit(String unit) {
        weightUnit = unit;
        javaPreferences.put("WeightUnit", getWeightUnit());
        return weightUnit;
    }

    public Preferences getJavaPreferences() {
        // Fetches the package user node once and then reuses it. After removePreferencesFile()
        // sets the field to null, the next call fetches the node again.
        if (javaPreferences==null) {
            javaPreferences = Preferences
                    .userNodeForPackage(class_c);
        }
        return javaPreferences;
    }

    public String getPreferencesFileName() {
        return preferencesFileName;
    }
    
    private void setPreferencesFileName(String fileName) {
        this.preferencesFileName=fileName;
    }

    public String getPreferencesFxNodeName() {
        return preferencesFxNodeName;
    }

    public void setPreferencesFxNodeName(String packageName) {
        // Null is treated as empty. For example "a.b.c" becomes "/a/b/c/ui". The leading slash
        // makes it an absolute path when passed to nodeExists and node.
        this.preferencesFxNodeName =
                "/" + (packageName == null ? "" : packageName).replaceAll("\\.", "/")
                        + "/ui";
    }

    public String getPropertyNameForDefaultDataDirName() {
        return propertyNameForDefaultDataDirName;
    }

    public void setPropertyNameForDefaultDataDirName(String name) {
        // Null is treated as empty. For example "name" becomes "name: XDG_DATA_HOME".
        this.propertyNameForDefaultDataDirName =
                (name == null ? "" : name)
                        + ": XDG_DATA_HOME";
    }

    public String getPropertyNameForPreferencesFileName() {
        return propertyNameForPreferencesFileName;
    }

    public void setPropertyNameForPreferencesFileName(String dottedPackageName) {
        // Null is treated as empty. For example "a.b" becomes "a.b.preferencesFile", the system
        // property that names the preferences file.
        this.propertyNameForPreferencesFileName =
                (dottedPackageName == null ? "" : dottedPackageName)
                        + ".preferencesFile";
    }

    // operations

    Boolean initialize() {
        // Returns false at the first failing step: resource copy, import, dialog cancel, or
        // export.
        Boolean success = true;
        Provision provision = Provision.getInstance();

        setPreferencesFxNodeName(ProvisionIf.getPackageName());
        setPropertyNameForDefaultDataDirName(ProvisionIf.getOsEnvironmentName());
        setPropertyNameForPreferencesFileName(ProvisionIf.getPackageName());
        // A system property can override the file location. When it is blank, the default name is
        // written back into the property so that removePreferencesFile() can find it later.
        preferencesFileName = System.getProperty(getPropertyNameForPreferencesFileName());
        if (Strings.isBlank(preferencesFileName)) {
            preferencesFileName = provision.getDefPreferencesFileName();
            System.setProperty(getPropertyNameForPreferencesFileName(), preferencesFileName);
        }
        
        if (logger_c.isInfoEnabled()) {
            logger_c.info(
                    "preferencesPropertyName = {}; preferencesFileName = {}",
                    getPropertyNameForPreferencesFileName(),
                    Utility.out(preferencesFileName));
        }
        
        // Stops before anything is imported when Utility.copyResource reports failure.
        if (!(success=Utility.copyResource(ProvisionIf.getUserPreferencesResourceName(), preferencesFileName))) {
            return success;
        }

        // These system properties ask ical4j for floating dates, no timezone updates, an in-memory
        // map timezone cache, a recurrence increment cap of 100, and relaxed unfolding, parsing
        // and validation.
        System.setProperty("net.fortuna.ical4j.timezone.date.floating",
                "true");
        System.setProperty("net.fortuna.ical4j.timezone.update.enabled",
                "false");
        System.setProperty("net.fortuna.ical4j.timezone.cache.impl",
                MapTimeZoneCache.class.getName());
        System.setProperty("net.fortuna.ical4j.recur.maxincrementcount",
                "100");
        System.setProperty("ical4j.unfolding.relaxed", "true");
        System.setProperty("ical4j.parsing.relaxed", "true");
        System.setProperty("ical4j.validation.relaxed", "true");
        
        // Preferences.importPreferences merges into existing nodes. Removing the UI node first
        // keeps stale entries that are absent from the file from surviving the import.
        removePreferencesNode();
        // On import failure no field is read from the store, so all fields keep their starting
        // values.
        if (!(success=importPreferences())) {
            return success;
        }
        javaPreferences = getJavaPreferences();

        logPreferences();
        if (javaPreferences != null) {
            
            // A stored non-blank directory wins. When it is blank, a Windows install under the
            // all-users program path uses the all-users data directory, and every other case uses
            // the provisioned default.
            String artifactDirectoryName =
                    javaPreferences.get("ArtifactDirectory",
                            ProvisionIf.getDefArtifactDirectory());
            if (artifactDirectoryName.isBlank()) {
                if (SystemUtils.IS_OS_WINDOWS) { // TODO: Also check for write protection and running with elevated rights
                    if (provision.getApplicationDirectory()
                            .startsWith(ProvisionIf.defExePathAllUsersWin_c)) {
                        // installed as allUsers in Windows
                        setArtifactDirectory(ProvisionIf.defCbDataDirectoryAllUsersWin_c);
                    } else {
                        setArtifactDirectory(ProvisionIf.getDefArtifactDirectory());
                    }
                } else {
                    setArtifactDirectory(ProvisionIf.getDefArtifactDirectory());
                }
            } else {
                setArtifactDirectory(artifactDirectoryName);
            }

            // Each following pair reads a key with its default and writes it back through the
            // setter. This leaves every key present in the node, so the export at the end writes a
            // complete file.
            setDbCachePercent(javaPreferences.getInt("DatabaseCachePercent",
                    ProvisionIf.getDefDbCachePercent()));

            setLogToServer(javaPreferences.getBoolean("LogToServer",
                    ProvisionIf.getDefLogToServer()));

            setSalutation(javaPreferences.get("Salutation",
                    ProvisionIf.getDefSalutation()));

            // Connection before socket timeout. See the notes in the two setters on how WebIf
            // receives the pair.
            setConnectionTimeout(javaPreferences.getInt("ConnectionTimeout",
                    ProvisionIf.getDefConnectionTimeout()));

            setSocketTimeout(javaPreferences.getInt("SocketTimeout",
                    ProvisionIf.getDefSocketTimeout()));

            setConversionNotification(
                    javaPreferences.getBoolean("ConversionNotification",
                            ProvisionIf.getDefConversionNotification()));

            setOutputAllData(javaPreferences.getBoolean("OutputAllData",
                    ProvisionIf.getDefOutputAllData()));

            setOutputPerPage(javaPreferences.getBoolean("OutputPerPage",
                    ProvisionIf.getDefOutputPerPage()));

            setOutputConsolidatedPdfFile(
                    javaPreferences.getBoolean("OutputConsolidatedPdfFile",
                            ProvisionIf.getDefOutputConsolidatedPdfFile()));

            setOutputConsolidatedXmlFile(
                    javaPreferences.getBoolean("OutputConsolidatedXmlFile",
                            ProvisionIf.getDefOutputConsolidatedXmlFile()));

            setOutputFileSelection(
                    javaPreferences.getBoolean("OutputFileSelection",
                            ProvisionIf.getDefOutputFileSelection()));

            setOutputFont(javaPreferences.get("OutputFont",
                    ProvisionIf.getDefOutputFont()));

            // A blank value or text that getEnum does not recognise (it returns null) falls back
            // to PDF. For example, a stored "xyz" ends up as FormatEnum.PDF.
            UiUtility.FormatEnum outputFormat = null;
            String outputFormatText =
                    javaPreferences.get("OutputDefaultFormat",
                            ProvisionIf.getDefOutputDefaultFormat());
            if (Strings.isBlank(outputFormatText)
                    || (outputFormat = UiUtility.FormatEnum
                            .getEnum(outputFormatText)) == null) {
                outputFormat = UiUtility.FormatEnum.PDF;
            }
            setOutputDefaultFormat(outputFormat);

            setServerDirection(javaPreferences.getBoolean("ServerDirection",
                    ProvisionIf.getDefServerDirection()));
            
            setGroup(
                    javaPreferences.get("Group", ProvisionIf.getDefGroup()));
            
            setAge(javaPreferences.getInt("Age",
                    ProvisionIf.getDefAge()));
            
            // The unit is lower-cased before LanguageReference.capitalize, so stored values that
            // differ only in case end up in one form. The same is done for the weight unit.
            setAgeUnit(LanguageReference
                    .capitalize(javaPreferences
                            .get("AgeUnit", ProvisionIf.getDefAgeUnit())
                    .toLowerCase()));
            
            setActivityLevel(
                    javaPreferences.get("ActivityLevel", ProvisionIf.getDefActivityLevel()));
            
            setWeight(javaPreferences.getInt("Weight",
                    ProvisionIf.getDefWeight()));
            
            setWeightUnit(LanguageReference
                    .capitalize(javaPreferences
                    .get("WeightUnit", ProvisionIf.getDefWeightUnit())
                    .toLowerCase()));
            
            // The test update URL is kept only when it is non-blank and Utility.isValidUrl accepts
            // it. Otherwise the provisioned default is stored.
            String testUpdateDirectoryName =
                    javaPreferences.get("TestUpdateUrl",
                            ProvisionIf.getDefTestUpdateUrl());
            if (Strings.isNotBlank(testUpdateDirectoryName)
                    && Utility.isValidUrl(testUpdateDirectoryName)) {
                setTestUpdateUrl(testUpdateDirectoryName);
                if (logger_c.isInfoEnabled()) {
                    logger_c.info("TestUpdateUrl is active at location: {}",
                            testUpdateDirectoryName);
                }
            } else {
                setTestUpdateUrl(ProvisionIf.getDefTestUpdateUrl());
            }

            setCalendarRecurrenceDaily(javaPreferences.getInt(
                    "CalendarRecurrenceDaily",
                    ProvisionIf.getDefCalendarRecurrenceDaily()));
            setCalendarRecurrenceWeekly(javaPreferences.getInt(
                    "CalendarRecurrenceWeekly",
                    ProvisionIf.getDefCalendarRecurrenceWeekly()));
            setCalendarRecurrenceMonthly(javaPreferences.getInt(
                    "CalendarRecurrenceMonthly",
                    ProvisionIf.getDefCalendarRecurrenceMonthly()));
            setCalendarRecurrenceYearly(javaPreferences.getInt(
                    "CalendarRecurrenceYearly",
                    ProvisionIf.getDefCalendarRecurrenceYearly()));

            // The stored text is kept as read when MeasurementReference.System.getEnum recognises
            // it. Otherwise the units fall back to US.
            String unitSystemStr = javaPreferences.get("DisplayUnits",
                    ProvisionIf.getDefDisplayUnits());
            MeasurementReference.System unitSystem =
                    MeasurementReference.System.getEnum(unitSystemStr);
            if (unitSystem != null) {
                setDisplayUnits(unitSystemStr);
            } else {
                setDisplayUnits("US");
            }

            // Any value other than "decimal" in some letter case becomes Fractional. For example
            // "DECIMAL" gives Decimal, while "" or "fraction" give Fractional.
            String displayNumberRepresentation =
                    javaPreferences.get("DisplayNumberRepresentation",
                            ProvisionIf.getDefDisplayNumberRepresentation())
                            .equalsIgnoreCase("Decimal") ? "Decimal"
                                    : "Fractional";
            setDisplayNumberRepresentation(displayNumberRepresentation);

            setLogRetention(javaPreferences.getInt("LogRetention",
                    ProvisionIf.getDefLogRetention()));

            // Restart indicates to show user an option to specify a alternate directory
            // where to place artifacts like the database or exported documents.
            setRestart(javaPreferences.getBoolean("Restart",
                    ProvisionIf.getDefRestart()));
            // When Restart is set, the user is offered the current artifact directory and may
            // accept or replace it.
            if (getRestart()) {
                String appName = ProvisionIf.getApplicationName();
                Optional<String> result =
                        UiUtility.getTextInputFromDialog(
                                appConfigSupportPanelTitle_c,
                                getArtifactDirectory(),
                                "Change the directory where the "
                                        + appName + " artifacts (e.g. database, exported data) "
                                        + "will be located or accept the value provided.",
                                "Location of " + appName + " artifacts: ");

                // The typed text is stripped. Blank input uses the default directory. Input whose
                // absolute form, with a separator appended, equals the application directory
                // ignoring case is redirected to a data sub-directory on Windows and left
                // unchanged on other systems. Any other input is stored as typed.
                result.ifPresentOrElse((String directory) -> {
                    String directoryName = directory.strip();
                    // Built before the blank check; Paths.get("") resolves to the working
                    // directory, so blank input does not throw here.
                    String directoryPath =  
                            Paths.get(directoryName)
                            .toAbsolutePath().toString() 
                            + File.separator;
                    if (Strings.isBlank(directoryName)) {
                        String defArtDir = ProvisionIf.getDefArtifactDirectory();
                        logger_c.warn("Entered Artifact Directory name is empty, so defaulting to {}",defArtDir);
                        setArtifactDirectory(defArtDir);
                    } else if (directoryPath
                            .equalsIgnoreCase(provision.getApplicationDirectory())) {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            String artDir = provision.getApplicationDirectory() + "data" + File.separator;
                            logger_c.warn("Entered Artifact Directory name is the application runtime directory, so "
                                    + "defaulting to {}",artDir);
                            setArtifactDirectory(artDir);
                        }
                    } else {
                        setArtifactDirectory(directoryName);
                    }
                }, 
                ()-> {
                        // An empty Optional means the dialog was dismissed. The status becomes
                        // cancelled and the artifact directory is cleared.
                        logger_c.info("You wound me."); 
                        Provision.setStatusCode(StatusCode.cancelled_c);
                        setArtifactDirectory("");
                });

                if (logger_c.isInfoEnabled()) {
                    logger_c.info("getArtifactDirectory = {}",
                            getArtifactDirectory());
                }
                // On cancel this returns before Restart is cleared, before the provision gets a
                // directory, and before the file is exported.
                if (Provision.isStatusCancelled()) {
                    return false;
                }
            }
            // Clearing Restart in the node means the export below records false, so the dialog
            // does not appear on the next start.
            setRestart(false); // don't need to do this operation again

            // Set the artifact directory location.
            provision.setNewArtifactDirectory(getArtifactDirectory());
            
            // The log level is applied near the end, so the log output earlier in this method uses
            // whatever level was in force before.
            String logLevel =
                    javaPreferences.get("LogLevel",
                            ProvisionIf.getDefLogLevel());
            setLogLevel(logLevel);

            // The FdcFoodsUrl and FdcNutritionUrl keys are dropped from the node;
            // removePreferencesNode() drops the same keys.
            setFdcApiKey(javaPreferences.get("FdcApiKey","NO_KEY_DEFINED"));
            javaPreferences.remove("FdcFoodsUrl");
            javaPreferences.remove("FdcNutritionUrl");
            String fdcUrl = javaPreferences.get("FdcUrl", "https://api.nal.usda.gov/fdc");
            setFdcUrl(fdcUrl);

            // Set developer option
            setDeveloper(javaPreferences.getBoolean("Developer",
                    ProvisionIf.getDefDeveloper()));
            // getBoolean returns a primitive, so the boxed value is never null here. The system
            // property receives "true" or "false".
            Boolean developer = getDeveloper();
            System.setProperty("calendarfx.developer", developer.toString());

            setDownloadUrl(javaPreferences.get("DownloadUrl",
                    ProvisionIf.getDefDownloadUrl()));
            
            // The export overwrites the preferences file with this node, and its result becomes
            // initialize()'s result.
            if (success) {
                success = exportPreferences();
            }
        } else {
            // Reports failure without reading any key when no node is available.
            if (logger_c.isErrorEnabled()) {
                logger_c.error("User Preference object is null");
            }
            success = false;
        }
        return success;
    }

    /**
     * Writes one "p[key]=value" line per key. An end-of-line marker goes between lines but not
     * after the last one. For example, three keys give end-of-line markers after the first two
     * lines only.
     */
    private Boolean logPreferences() {
        Boolean success = true;
        try {
            if (javaPreferences != null) {
                // keys() can throw BackingStoreException. That makes the method return false
                // without logging the values.
                String[] keys = javaPreferences.keys();
                Integer keyCount = keys.length;
                StringBuffer sb = new StringBuffer(
                        "Preference values:" + Lit.eol_c);
                for (String s : keys) {
                    sb.append("p[");
                    sb.append(s);
                    sb.append("]=");
                    sb.append(javaPreferences.get(s, null));
                    // keyCount counts down from keys.length, so this test fails only on the last
                    // key.
                    if (--keyCount > 0) {
                        sb.append(Lit.eol_c);
                    }
                }
                // The header is always present, so the buffer is never empty here. Output goes to
                // standard out when info logging is off.
                if (sb.length() > 0) {
                    if (logger_c.isInfoEnabled()) {
                        logger_c.info(sb.toString());
                    } else {
                        System.out.println(sb.toString());
                    }
                }
            } else {
                String msg = "Preferences are undefined (e.g. null)";
                if (logger_c.isWarnEnabled()) {
                    logger_c.warn(msg);
                } else {
                    System.out.println(msg);
                }
            }
        } catch (BackingStoreException e) {
            success = false;
            Utility.logException(e);
        }

        return success;
    }

    /**
     * Preferences.importPreferences applies the XML to the nodes it names. A missing file or
     * malformed XML is logged and gives false.
     */
    private Boolean importPreferences() {
        Boolean success = true;
        try (InputStream prefsIs =
                    Files.newInputStream(Paths.get(preferencesFileName))) {
            
            Preferences.importPreferences(prefsIs);
        } catch (IOException | InvalidPreferencesFormatException e) {
            success = false;
            Utility.logException(e);
        }
        return success;
    }
    
    /**
     * exportNode writes this node without its children, and Files.newOutputStream replaces the
     * file's previous contents. A failure is logged and gives false.
     */
    private Boolean exportPreferences() {
        Boolean success = true;
        try (OutputStream outputStream =
                    Files.newOutputStream(Paths.get(preferencesFileName))) {
            javaPreferences.exportNode(outputStream);
        } catch (BackingStoreException | IOException e) {
            success = false;
            Utility.logException(e);
        }
        return success;
    }

    // Remove developer preferences whose value is blank
    public void stripPreferences() {
        // Does nothing before the node is assigned. Any exception is printed and not rethrown.
        if (javaPreferences != null) {
            try {

                boolean removed = false;
                String value = null;
                for (String key : developerPreferenceKeys) {
                    // Only keys that are present with a blank value are removed. An absent key or
                    // a non-blank value is left alone.
                    if ((value = javaPreferences.get(key, null)) != null) {
                        if (value.isBlank()) {
                            javaPreferences.remove(key);
                            removed = true;
                        }
                    }
                }
                // The flush and export happen only when something was removed, so an unchanged
                // node leaves the file untouched.
                if (removed) {
                    javaPreferences.flush();
                    exportPreferences();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the values, flushes the node, rewrites the file, and then optionally deletes the UI
     * sub-node. A null removeNode throws when unboxed.
     */
    public void flushPreferences(Boolean removeNode) {
        logPreferences();
        if (javaPreferences != null) {
            try {
                javaPreferences.flush();
                exportPreferences();

                // The sub-node is removed after the export, so the file written just before is
                // unaffected.
                if (removeNode) {
                    removePreferencesNode();
                }
            } catch (BackingStoreException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Looks the package node up again instead of using javaPreferences, so this works before
     * initialize() too.
     */
    public void removePreferencesNode() {
        Preferences prefs = Preferences.userNodeForPackage(class_c);
        if (prefs != null) {
            try {
                // Relies on setPreferencesFxNodeName having run: an empty name is a path to the
                // package node itself, so that node would be the one removed.
                if (prefs.nodeExists(getPreferencesFxNodeName())) {
                    // The two FDC keys are removed only when the UI node exists.
                    prefs.remove("FdcFoodsUrl");
                    prefs.remove("FdcNutritionUrl");
                    Preferences fx = prefs.node(getPreferencesFxNodeName());
                    fx.removeNode();

                    String msg = "Removed node " + getPreferencesFxNodeName();
                    if (logger_c.isDebugEnabled()) {
                        logger_c.debug(msg);
                    } else {
                        System.out.println(msg);
                    }
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the file name from the system property rather than the field, clears that property,
     * removes the whole package node, and then deletes the file.
     */
    void removePreferencesFile() {
        String propertyNamePreferencesFileName =
                getPropertyNameForPreferencesFileName();
        // The property name stays empty until setPropertyNameForPreferencesFileName() runs, and in
        // that case nothing is removed.
        if (Strings.isNotBlank(propertyNamePreferencesFileName)) {

            String preferencesFileName =
                    System.getProperty(propertyNamePreferencesFileName);
            // With the property cleared, a later initialize() falls back to the provisioned
            // default file name.
            System.clearProperty(propertyNamePreferencesFileName);
    
            if (javaPreferences != null) {
                try {
                    javaPreferences.removeNode();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
                // Nulling the field makes the next getJavaPreferences() fetch a fresh node, since
                // the old one has been removed.
                javaPreferences = null;
            }

            if (preferencesFileName != null) {
                File file = new File(preferencesFileName);
                if (file != null) {
                    // File.delete reports failure through its return value, which is not checked
                    // here.
                    file.delete();
                }
            }
        }
    }
}
