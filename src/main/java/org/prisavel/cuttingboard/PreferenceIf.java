/*
 * Gathers the names under which preference values are stored, and the default values used when
 * none is stored, as constants for any class that reads or writes preferences. The def-prefixed
 * constants give defaults that pair with a key of the same meaning, such as defAge_c with age_c.
 * No methods are declared, so these constants are the whole contract.
 */
package org.prisavel.cuttingboard;

import org.prisavel.cuttingboard.utility.language.LanguageReference;

/**
 * Contains a list of basic framework level preference items.
 */
public interface PreferenceIf
{
	/** SPECIAL preference storage area storage path. */
	public static final String artifactDirectory_c = "ArtifactDirectory";
	
	/** ---------------------------------- MEAL PLANNING app specific ---------------------------------- */
	// 1. General preference items
	public static final String age_c                   = "Age";
	/**
	 * Age is stored as a number and a unit under two keys; the default unit is defAgeUnit_c.
	 */
	public static final String ageUnit_c               = "AgeUnit";
	public static final String activityLevel_c         = "ActivityLevel";
	public static final String salutation_c            = "Salutation";
	public static final String weight_c                = "Weight";
	public static final String weightUnit_c            = "WeightUnit";
	public static final String displayUnits_c          = "DisplayUnits";
	public static final String displayNumberRepresentation_c = "DisplayNumberRepresentation";
	public static final String conversionNotification_c = "ConversionNotification";
	public static final String databaseCachePercent_c  = "DatabaseCachePercent";
	public static final String logLevel_c              = "LogLevel";
	public static final String restart_c               = "Restart";
	
	public static final String fdcUrl_c                = "FdcUrl";
	/**
	 * This is only the key name; the stored preference value, not this constant, holds the key
	 * itself.
	 */
	public static final String fdcApiKey_c             = "FdcApiKey";
	public static final String serverDirection_c       = "ServerDirection";
	public static final String logToServer_c           = "LogToServer";
	public static final String logRetention_c          = "LogRetention";
	public static final String developer_c             = "Developer";
	public static final String testUpdateUrl_c         = "TestUpdateUrl";
	public static final String connectionTimeout_c     = "ConnectionTimeout";
	/**
	 * Connection and socket timeouts are kept under separate keys, but only the connection timeout
	 * has a default here, defConnectionTimeout_c.
	 */
	public static final String socketTimeout_c         = "SocketTimeout";

	// Created for calendar display
	public static final String calendarRecurrenceDaily_c = "CalendarRecurrenceDaily";
	/**
	 * Each recurrence key pairs by period with a defCalendarRecurrence constant below, e.g. weekly
	 * with defCalendarRecurrenceWeekly_c.
	 */
	public static final String calendarRecurrenceWeekly_c = "CalendarRecurrenceWeekly";
	public static final String calendarRecurrenceMonthly_c = "CalendarRecurrenceMonthly";
	public static final String calendarRecurrenceYearly_c = "CalendarRecurrenceYearly";
	
	public static final String group_c = "Group";
	
	// Output-related
	public static final String downloadUrl_c           = "DownloadUrl";
	public static final String outputDefaultFormat_c   = "OutputDefaultFormat";
	public static final String outputAllData_c         = "OutputAllData";
	public static final String outputPerPage_c         = "OutputPerPage";
	public static final String outputFileSelection_c   = "OutputFileSelection";
	public static final String outputConsolidatedXmlFile_c = "OutputConsolidatedXmlFile";
	public static final String outputConsolidatedPdfFile_c = "OutputConsolidatedPdfFile";
	public static final String outputFont_c            = "OutputFont";
 
    
    // Local app specific
    public static final String defPreferencesFxNodeName_c = "ui"; // Name of the node to use when configuring a PreferencesFx
    /**
     * Names a property to look up rather than a preference key; XDG_DATA_HOME is the XDG
     * base-directory variable for per-user data.
     */
    public static final String defPropertyNameForDefaultDataDir_c = "XDG_DATA_HOME";
    public static final String defPropertyNameForPreferencesFile_c = "preferencesFile"; // For specifying the actual file.
	
	// CONSTANTS
    public static final Integer defAge_c            = 34;
    /**
     * Not a compile-time constant: LanguageReference.capitalize runs when this interface is
     * initialized, so a failure there surfaces on first use of any non-constant field here.
     */
    public static final String  defAgeUnit_c        = LanguageReference.capitalize ("YEAR");
    
    // Default calendar recurrence counts
    // Daily (7/week), weekly (52/year), monthly (12/year), yearly (10 year).
    public static final Integer defCalendarRecurrenceDaily_c = 7;
    /**
     * Declared out of period order; the values pair by name, so monthly 12 goes with
     * calendarRecurrenceMonthly_c and weekly 52 with calendarRecurrenceWeekly_c.
     */
    public static final Integer defCalendarRecurrenceMonthly_c = 12;	
    public static final Integer defCalendarRecurrenceWeekly_c = 52;
    public static final Integer defCalendarRecurrenceYearly_c = 10;
    
    public static final Integer defConnectionTimeout_c = 10;
	public static final Boolean defConversionNotification_c = true;
    /**
     * Default for the databaseCachePercent_c key, whose name differs in spelling from this
     * constant.
     */
    public static final Integer defDbCachePercent_c = 65;
    public static final Boolean defDeveloper_c = false;
    public static final String defDisplayNumberRepresentation_c = "Decimal";
    public static final String defDisplayUnits_c = "US";
	public static final String defDownloadUrl_c = "https://downloads.example";
	
	
    /**
     * These three are property names in the ical4j and CalendarFX namespaces, not preference keys.
     */
    public static final String propertyIcal4jTimeZoneDateAsFloat_c = "net.fortuna.ical4j.timezone.date.floating";
    public static final String propertyNameIcal4jTimeZoneUpdateEnabled_c = "net.fortuna.ical4j.timezone.update.enabled";
    public static final String propertyNameCalendarFxDeveloper_c = "calendarfx.developer";

	

}
