/*
 * Builds the preferences window: a two-tab pane whose first tab summarizes the editable settings
 * and opens a PreferencesFx editor dialog, and whose second tab lists system properties read once
 * when it is built. Values start in the Preference and Provision singletons and seed JavaFX
 * properties in PreferencesConfigurationView. PreferencesFx settings bind to those properties for
 * editing, and PreferencesOperationalView binds display labels and change listeners to the same
 * properties. Those listeners write each new value back into the singletons. The constructor must
 * create the static tooltips before the views that read them, the deferred block in initialize
 * uses tabs that launch creates, and close discards the dialog before flushing preferences.
 */
package org.prisavel.cuttingboard.ui;

import com.dlsc.formsfx.model.structure.BooleanField;
import com.dlsc.formsfx.model.structure.IntegerField;
import com.dlsc.formsfx.model.structure.SingleSelectionField;
import com.dlsc.formsfx.model.structure.StringField;
import com.dlsc.formsfx.model.validators.IntegerRangeValidator;
import com.dlsc.formsfx.model.validators.StringLengthValidator;
import com.dlsc.preferencesfx.PreferencesFx;
import com.dlsc.preferencesfx.PreferencesFxEvent;
import com.dlsc.preferencesfx.model.Category;
import com.dlsc.preferencesfx.model.Group;
import com.dlsc.preferencesfx.model.Setting;
import com.dlsc.preferencesfx.util.VisibilityProperty;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.CuttingBoard;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.diet.ActivityLevelEnum;
import org.prisavel.cuttingboard.model.diet.DriContainer;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.BooleanValidator;
import org.prisavel.cuttingboard.ui.utility.UrlValidator;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ControllerPreferences implements ControllerIf {
    /**
     * Resolves to ControllerPreferences itself without naming it literally. It is the key for the
     * logger, for the window title and for ControllerIf.create in launch.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Computed once from the class name. launch appends the operational view name for the window
     * title, e.g. title_c + ": Operational View", and showPreferencesEditor appends the
     * configuration view name for the dialog title.
     */
    private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);

    // managed object
    public static final String managedObject_c = "Preferences";

    /**
     * Keys for the three preference groups. getPreference and getGroupName translate between these
     * constants and their display names through the two maps filled in the static block below.
     */
    public enum Preferences {
        GENERAL, LOGGING, UPDATES
    }

    // names
    private static final String activeArtifactDirectory_c = "Active Artifact Directory";
    /**
     * Display names that createPreferences reuses as PreferencesFx category, group and setting
     * titles. PreferencesOperationalView and PropertiesOperationalView reuse them as row captions,
     * with a colon appended. Editing one of these strings therefore changes the text everywhere it
     * is used.
     */
    private static final String allowedDatabaseCachePercent_c = "Database Cache Percent";
    private static final String application_c = "Application";
    private static final String applicationDefaultDataDir_c = "Default Data Directory";
    private static final String applicationDirectory_c = "Application Directory";
    private static final String applicationLogConfigFileName_c = "Application Configuration Filename";
    private static final String applicationPreferencesFile_c = "Preferences File";
    private static final String artifacts_c = "Artifacts";
    /**
     * Placed before the colon in the caption of each setting that takes effect only after a
     * restart. It pairs with the requiresRestart_c legend printed at the foot of the left caption
     * column.
     */
    private static final String asterisk_c = " * ";
    private static final String behavior_c = "Behavior";
    private static final String acceptedValues_c = "Accepted Application Preferences";
    private static final String calendar_c = "Calendar";
    private static final String calendarLogConfigFileName_c = "Calendar Configuration Filename";
    private static final String client_c = "Client";
    private static final String communication_c = "Communication";
    private static final String configurationDirectory_c = "Configuration Directory";
    private static final String configurationView_c = "Configuration View";
    private static final String connectionTimeout_c = "Connection Timeout";
    private static final String conversionNotification_c = "Conversion Notification";
    private static final String dataManagement_c = "Data Management";
    private static final String database_c = "Database";
    private static final String debug_c = "Debug";
    private static final String definitions_c = "Definitions";
    private static final String developer_c = "Developer";
    private static final String dietaryReference_c = "Dietary Reference";
    private static final String display_c = "Display";
    private static final String displayUnits_c = "Display Units";
    private static final String displayNumberRepresentation_c = "Display Number Representation";
    private static final String disposition_c = "Disposition";
    private static final String fdcApiKey_c = "FDC API Key";
    private static final String fdcUrl_c = "FDC URL";
    private static final String folder_c = "Folder";
    private static final String foodProducts_c = "Food Products";
    private static final String general_c = "General";
    private static final String greeting_c = "Greeting";
    private static final String identity_c = "Identity";
    private static final String interface_c = "Interface";
    private static final String java_c = "Java";
    private static final String javaFxRtVersion_c = "JavaFX Runtime Version";
    private static final String javaFxVersion_c = "JavaFX Version";
    private static final String javaRtVersion_c = "Runtime Version";
    private static final String javaVersion_c = "Version";
    private static final String javaVendorUrl_c = "Vendor URL";
    private static final String javaWorkingDir_c = "Working Directory";
    private static final String logToServer_c = "Log To Server";
    private static final String log_c = "Log";
    private static final String level_c = "Level";
    private static final String location_c = "Location";
    private static final String logging_c = "Logging";
    private static final String maximumLimits_c = "Maximum Limits";
    private static final String measurement_c = "Measurement";
    private static final String mode_c = "Mode";
    private static final String moveArtifactDirectory_c = "Relocate Active Artifact Directory";
    private static final String notification_c = "Notification";
    private static final String nutrition_c = "Nutrition";
    private static final String performance_c = "Performance ";
    private static final String operationalView_c = "Operational View";
    private static final String options_c = "Options";
    private static final String output_c = "Output";
    private static final String outputAllData_c = "Output All Data";
    private static final String outputDefaultFormat_c = "Output Default Format";
    private static final String outputPerPage_c = "Output Per Page";
    private static final String outputFileSelection_c = "Output File Selection";
    private static final String outputFont_c = "Output Font";
    private static final String outputConsolidatedPdfFile_c = "Output Consolidated PDF File";
    private static final String outputConsolidatedXmlFile_c = "Output Consolidated XML File";
    private static final String pdf_c = "PDF";
    private static final String personalization_c = "Personalization";
    private static final String preferences_c = "Preferences";
    private static final String proposedArtifactDirectory_c = "Proposed Artifact Directory";
    private static final String domain_c = "Domain";
    private static final String name_c = "Name";
    private static final String value_c = "Value";
    private static final String propertyValues_c = "Active System Properties";
    private static final String removeDatabase_c = "Remove Active Database On Exit";
    private static final String recurrence_c = "Recurrence";
    /**
     * Legend for the asterisk marker. It is the last entry of the left caption column and has no
     * matching value label.
     */
    private static final String requiresRestart_c = " * indicates a restart is required to enact";
    private static final String retention_c = "Retention";
    private static final String reset_c = "Reset";
    private static final String server_c = "Server";
    private static final String serverDirection_c = "Server Direction";
    private static final String socketTimeout_c = "Socket Timeout";
    private static final String source_c = "Source";
    private static final String support_c = "Support";
    private static final String systemManagement_c = "System Management";
    private static final String trace_c = "Trace";
    private static final String traceOptions_c = "Trace Options";


    /**
     * Captions used by the summary view. The editor dialog titles the same log settings with the
     * shorter level_c and retention_c inside its Logging category.
     */
    private static final String logLevel_c = "Log Level";
    private static final String logRetention_c = "Log Retention";
    private static final String ageUnit_c = "Age Unit";
    private static final String weightUnit_c = "Weight Unit";
    private static final String activityLevel_c = "Activity Level";
    private static final String calendarRecurrenceDaily_c = "Calendar Recurrence Daily";
    private static final String calendarRecurrenceWeekly_c = "Calendar Recurrence Weekly";
    private static final String calendarRecurrenceMonthly_c = "Calendar Recurrence Monthly";
    private static final String calendarRecurrenceYearly_c = "Calendar Recurrence Yearly";
    /**
     * Title of the PreferencesFx group that holds the consolidated XML output setting, placed next
     * to the PDF group in Data Management.
     */
    private static final String xml_c = "XML";



    // constants
    private static final Integer minDbCachePercent_c = 25;
    /**
     * Bounds for the database cache percentage, used in three places: the IntegerField range, the
     * IntegerRangeValidator limits and the text of dbCacheValidationErrorText_c. A value of 80 is
     * therefore rejected with the message ending "from 25 to 75 %".
     */
    private static final Integer maxDbCachePercent_c = 75;
    /**
     * Upper age bound. ageSetting and its validator both accept 1 through 130, so 0 or 131 is
     * refused.
     */
    private static final Integer maxAge_c = 130;
    /**
     * Per-period recurrence ceilings, each paired with a lower bound of 1 in createPreferences.
     * The limits are up to 365 daily, 104 weekly, 24 monthly and 10 yearly repetitions, and all
     * four share recurrenceLimitErrorText_c when a value falls outside them.
     */
    private static final Integer maxRecurrenceDailyLimit_c = 365;
    private static final Integer maxRecurrenceWeeklyLimit_c = 104;
    private static final Integer maxRecurrenceMonthlyLimit_c = 24;
    private static final Integer maxRecurrenceYearlyLimit_c = 10;
    /**
     * Log retention limit in days. The retention setting and its validator accept 1 through 30.
     */
    private static final Integer maxRetention_c = 30;
    /**
     * Shared ceiling for both the connection timeout and the socket timeout, which accept 1
     * through 300 seconds.
     */
    private static final Integer maxTimeout_c = 300;
    /**
     * Upper weight bound. weightSetting accepts 1 through 1000 whichever weight unit is selected.
     */
    private static final Integer maxWeight_c = 1000;

    /**
     * Messages shown by the validators attached in createPreferences. Messages that embed a bound
     * are concatenated once at class initialization from the constants above, so changing a bound
     * constant also updates its message.
     */
    private static String artDirValidationErrorText_c = "Error: a fully-qualified directory name must be at least 1 character";
    private static String moveArtDirValidationErrorText_c = "Error: the old artifact directory must be different than the new one before accepting a move request";
    /**
     * Reported through the rdb BooleanValidator when the move request and database removal are
     * both switched on.
     */
    private static String removeDatabaseValidationErrorText_c = "Error: the move artifact directory option and the remove database option can not both be enabled simultaneously, Clancy";
    private static String dbCacheValidationErrorText_c = "Error: OK Euclid, the allowed database cache values range from " + minDbCachePercent_c + " to " + maxDbCachePercent_c + " %";
    private static String salutationValidationErrorText_c = "Error: allowed length is 1 to 15 characters";
    private static String ageValidationErrorText_c= "Error: OK Methuselah, the allowed age values range from 1 to " + maxAge_c;
    /**
     * The API key validator is StringLengthValidator.between(40, 40, ...). Only a key of exactly
     * 40 characters passes; 39 or 41 characters show this message.
     */
    private static String fdcApiKeyValidationErrorText_c="Error: a valid key is 40 characters";
    private static String fdcEndpointUrlValidationErrorText_c="Error: must be a valid URL";
    /**
     * One message shared by all four recurrence limit validators, so the message does not say
     * which period is out of range.
     */
    private static String recurrenceLimitErrorText_c = "Error: OK Godel, the value is outside the valid recurrence range";


    /**
     * Retention, timeout and weight messages each embed their own maximum, e.g. the timeout text
     * ends "from 1 to 300".
     */
    private static String retentionValidationErrorText_c= "Error: OK Fibonacci, the allowed retention values range from 1 to " + maxRetention_c;
    private static String timeoutValidationErrorText_c= "Error: OK Chronos, the allowed timeout values range from 1 to " + maxTimeout_c;
    private static String weightValidationErrorText_c= "Error: OK your stoutness, the allowed weight values range from 1 to " + maxWeight_c;


    /**
     * Reverse of byGroupNameMap, from enum constant to display name. Both maps are wrapped
     * unmodifiable once the static block finishes.
     */
    private static final Map<Preferences, String> byEnumMap_c;

    /**
     * Looks up the enum constant for a group display name. The name first passes through
     * LanguageReference.capitalize, because the keys are stored as "General", "Logging" and
     * "Updates". When assertions are disabled, an unknown name returns null instead of tripping
     * the assert.
     */
    public static Preferences getPreference(String groupName) {
        Preferences preference = byGroupNameMap.get(LanguageReference.capitalize(groupName));
        assert(preference != null);
        return preference;
    }
    /**
     * Assigned once in the static initializer. Class initialization completes before getPreference
     * can read it.
     */
    private static Map<String, Preferences> byGroupNameMap;
    static {
        // The TreeMap orders the string keys alphabetically. Wrapping it read-only keeps callers
        // from altering the translation.
        Map<String, Preferences> groupNames = new TreeMap<>();
        groupNames.put(general_c, Preferences.GENERAL);
        groupNames.put(logging_c, Preferences.LOGGING);
        // "Updates" has no name constant. This literal and the one in the reverse map must change
        // together to keep the two maps symmetrical.
        groupNames.put("Updates", Preferences.UPDATES);
        byGroupNameMap =  Collections.unmodifiableMap(groupNames);

        // Keyed by enum, so the TreeMap orders entries by declaration order: GENERAL, LOGGING,
        // UPDATES.
        Map<Preferences, String> enumNames = new TreeMap<>();
        enumNames.put(Preferences.GENERAL, general_c);
        enumNames.put(Preferences.LOGGING, logging_c);
        enumNames.put(Preferences.UPDATES, "Updates");
        byEnumMap_c =  Collections.unmodifiableMap(enumNames);
    }

    /**
     * Returns the display name for a group constant. The backing map is a TreeMap with natural
     * ordering, so passing null throws NullPointerException rather than returning null.
     */
    public static String getGroupName(Preferences preference) {
        return byEnumMap_c.get(preference);
    }

    // tooltips, created anew by each controller instance
    private static Tooltip proposedArtDirSemanticsTooltip_c;
    /**
     * Tooltips come in pairs. The semantics tooltip goes on the caption label. The syntax tooltip
     * goes on the value label, and its text is also copied into the matching PreferencesFx setting
     * by createPreferences.
     */
    private static Tooltip proposedArtDirSyntaxTooltip_c;

    private static Tooltip moveArtDirSemanticsTooltip_c;
    private static Tooltip moveArtDirSyntaxTooltip_c;

    private static Tooltip removeDatabaseSemanticsTooltip_c;
    private static Tooltip removeDatabaseSyntaxTooltip_c;

    private static Tooltip dbCacheSemanticsTooltip_c;
    private static Tooltip dbCacheSyntaxTooltip_c;

    private static Tooltip salutationSemanticsTooltip_c;
    private static Tooltip salutationSyntaxTooltip_c;

    private static Tooltip displayUnitsSemanticsTooltip_c;
    private static Tooltip displayUnitsSyntaxTooltip_c;

    private static Tooltip displayNumberRepresentationSemanticsTooltip_c;
    private static Tooltip displayNumberRepresentationSyntaxTooltip_c;

    private static Tooltip conversionNotificationSemanticsTooltip_c;
    private static Tooltip conversionNotificationSyntaxTooltip_c;

    private static Tooltip outputAllDataSemanticsTooltip_c;
    private static Tooltip outputAllDataSyntaxTooltip_c;

    private static Tooltip outputDefaultFormatSemanticsTooltip_c;
    private static Tooltip outputDefaultFormatSyntaxTooltip_c;

    private static Tooltip outputPerPageSemanticsTooltip_c;
    private static Tooltip outputPerPageSyntaxTooltip_c;

    private static Tooltip outputFileSelectionSemanticsTooltip_c;
    private static Tooltip outputFileSelectionSyntaxTooltip_c;

    private static Tooltip outputFontSemanticsTooltip_c;
    private static Tooltip outputFontSyntaxTooltip_c;

    private static Tooltip outputConsolidatedPdfFileSemanticsTooltip_c;
    private static Tooltip outputConsolidatedPdfFileSyntaxTooltip_c;

    private static Tooltip outputConsolidatedXmlFileSemanticsTooltip_c;
    private static Tooltip outputConsolidatedXmlFileSyntaxTooltip_c;

    private static Tooltip serverDirectionSemanticsTooltip_c;
    private static Tooltip serverDirectionSyntaxTooltip_c;

    private static Tooltip groupSemanticsTooltip_c;
    private static Tooltip groupSyntaxTooltip_c;

    private static Tooltip ageSemanticsTooltip_c;
    private static Tooltip ageSyntaxTooltip_c;

    private static Tooltip ageUnitSemanticsTooltip_c;
    private static Tooltip ageUnitSyntaxTooltip_c;

    private static Tooltip weightSemanticsTooltip_c;
    private static Tooltip weightSyntaxTooltip_c;

    private static Tooltip weightUnitSemanticsTooltip_c;
    private static Tooltip weightUnitSyntaxTooltip_c;

    private static Tooltip activityLevelSemanticsTooltip_c;
    private static Tooltip activityLevelSyntaxTooltip_c;

    private static Tooltip fdcApiKeySemanticsTooltip_c;
    private static Tooltip fdcApiKeySyntaxTooltip_c;

    private static Tooltip fdcUrlSemanticsTooltip_c;
    private static Tooltip fdcUrlSyntaxTooltip_c;

    private static Tooltip connectionTimeoutSemanticsTooltip_c;
    private static Tooltip connectionTimeoutSyntaxTooltip_c;

    private static Tooltip socketTimeoutSemanticsTooltip_c;
    private static Tooltip socketTimeoutSyntaxTooltip_c;

    private static Tooltip logToServerSemanticsTooltip_c;
    private static Tooltip logToServerSyntaxTooltip_c;

    private static Tooltip logLevelSemanticsTooltip_c;
    private static Tooltip logLevelSyntaxTooltip_c;

    private static Tooltip logRetentionSemanticsTooltip_c;
    private static Tooltip logRetentionSyntaxTooltip_c;

    private static Tooltip developerSemanticsTooltip_c;
    private static Tooltip developerSyntaxTooltip_c;

    /**
     * Read-only directory rows have only a semantics tooltip. Their value labels hold plain text
     * set once and have no editor setting behind them.
     */
    private static Tooltip applicationDirSemanticsTooltip_c;

    private static Tooltip activeArtDirSemanticsTooltip_c;

    private static Tooltip configurationDirSemanticsTooltip_c;

    /**
     * One pair of recurrence tooltips serves all four recurrence rows (captions and values) and
     * the text of all four recurrence editor settings.
     */
    private static Tooltip recurrenceLimitSyntaxTooltip_c;
    private static Tooltip recurrenceLimitSemanticsTooltip_c;

    /**
     * Attached to both the Name and the Value header labels of the properties tab, to show how a
     * system property is supplied on the command line.
     */
    private static Tooltip appPropertySemanticsTooltip_c;

    private static Tooltip appDefaultDataDirSemanticsTooltip_c;

    private static Tooltip appPreferencesFileSemanticsTooltip_c;

    private static Tooltip appLogConfigurationFileSemanticsTooltip_c;

    private static Tooltip calendarLogConfigurationFileSemanticsTooltip_c;

    private static Tooltip javaWorkingDirSemanticsTooltip_c;

    private static Tooltip javaFxRtVersionSemanticsTooltip_c;

    private static Tooltip javaFxVersionSemanticsTooltip_c;

    private static Tooltip javaRtVersionSemanticsTooltip_c;

    private static Tooltip javaVersionSemanticsTooltip_c;

    private static Tooltip javaVendorUrlSemanticsTooltip_c;

    /**
     * Suffix appended to the four file and directory location tooltips on the properties tab.
     */
    private static String locationAdjunct_c = " (include the full path name if different from the default starting directory).";


    /**
     * Accepts the value the framework passes to the controller. Any non-null value other than a
     * String fails the cast with ClassCastException.
     */
    @Override
    public void setUserData(Object data) {
        userData = (String)data;
    }
    @Override
    public Logger getLogger() { return logger_c; }
    @Override
    public Parent getRoot() {
        return preferencesAnchorPane;
    }

    @Override
    public String getResourceName() {
        return resourceName();
    }

    /**
     * Holds whatever setUserData last received.
     */
    private String userData = null;
    private Boolean artifactDirectoryChange = false;
    private String newArtifactDirectory = "";

    @FXML private AnchorPane preferencesAnchorPane;
    /**
     * Both views are built by the constructor, and launch later wraps each in a tab.
     */
    private PreferencesConfigurationView preferencesConfigurationView;
    private PropertiesConfigurationView propertiesConfigurationView;
    /**
     * FXML-injected pane that launch fills with the two tabs.
     */
    @FXML private TabPane tabPane;
    /**
     * Assigned in launch after the stage is created; the deferred block in initialize then makes
     * both tabs non-closable.
     */
    private Tab coreTab;
    private Tab propertiesTab;
    /**
     * FXML-injected help icon. initialize loads its image and wires the click handler.
     */
    @FXML private ImageView helpImage;

    /**
     * CSS style class added, together with the preferences stylesheet, to both operational views.
     */
    private static final String styleSheetPreferencesOperationalView_c = "preferences-view";

    /**
     * Callback contract that PreferencesConfigurationView implements and passes to its
     * BooleanValidator instances. The one-value form judges a new move-directory value, and the
     * two-property form judges the move and remove-database pair.
     */
    public interface SettingValidator {
        Boolean valid(Boolean newValue);
        Boolean valid(BooleanProperty moveArtifactDirectoryProperty, BooleanProperty removeDatabaseProperty);
    }

    /**
     * Creates every static tooltip before building the two views. createPreferences and both
     * initializeParts methods read these fields, and a tooltip still null there would throw
     * NullPointerException on getText. Each new controller replaces the static tooltips, but
     * labels built earlier keep the Tooltip objects they already hold.
     */
    public ControllerPreferences() {
        proposedArtDirSemanticsTooltip_c = new Tooltip("Contains the new, proposed location of the application's artifacts, including its database.");
        proposedArtDirSyntaxTooltip_c = new Tooltip("Must be a valid directory that will be created upon application restart if not already present.");

        moveArtDirSemanticsTooltip_c = new Tooltip("Indicates whether to relocate the currently active artifact directory to a newly-specified location upon application restart.");
        moveArtDirSyntaxTooltip_c = new Tooltip("The old (currently-active) artifact directory must be different than the new one before a move request is allowed.");

        removeDatabaseSemanticsTooltip_c = new Tooltip("Indicates whether to remove the currently-active database upon application exit.");
        removeDatabaseSyntaxTooltip_c = new Tooltip("When true, the currently-active database will be removed upon application exit. When next started, the application will create a new, empty database.");

        dbCacheSemanticsTooltip_c = new Tooltip("Specifies the percentage of JVM heap reserved for database cache.");
        dbCacheSyntaxTooltip_c = new Tooltip("Select percentage of JVM heap reserved for database cache.");

        salutationSemanticsTooltip_c = new Tooltip("Specifies the name that the application will use to ingratiate itself to you.");
        salutationSyntaxTooltip_c = new Tooltip("Keep it short, Ignatious.");

        displayUnitsSemanticsTooltip_c = new Tooltip("Indicates which system of units are used within the recipe card panel.");
        displayUnitsSyntaxTooltip_c = new Tooltip("Select system of units: Metric (meter, kilogram, liter), US-based (foot, pound, gallon), Native (unchanging unit). Don't get me started on Britain's imperial system.");

        displayNumberRepresentationSemanticsTooltip_c = new Tooltip("Indicates which number representation is used within the recipe card panel.");
        displayNumberRepresentationSyntaxTooltip_c = new Tooltip("Select number representation: Decimal vs Fractional.");

        conversionNotificationSemanticsTooltip_c = new Tooltip("Indicates whether conversion notifications are enabled for the nutrition panel.");
        conversionNotificationSyntaxTooltip_c = new Tooltip("Enable or disable nutrition panel conversion notifications.");

        outputAllDataSemanticsTooltip_c = new Tooltip("Indicates whether all object data (vs. a minimal subset) is output during PDF generation.");
        outputAllDataSyntaxTooltip_c = new Tooltip("Enable or disable output all object data mode (vs. a minimal subset) for PDF generation.");

        outputDefaultFormatSemanticsTooltip_c = new Tooltip("Indicates the default document format that is initially presented for an output operation.");
        outputDefaultFormatSyntaxTooltip_c = new Tooltip("Specify the default document format to be presented for an output operation (alternatives may be subsequently chosen).");

        outputPerPageSemanticsTooltip_c = new Tooltip("Indicates whether each object starts on a new page during PDF generation into a single document.");
        outputPerPageSyntaxTooltip_c = new Tooltip("Enable or disable new page for object mode (vs. a condensed text stream) during PDF generation into a single document.");

        outputFileSelectionSemanticsTooltip_c = new Tooltip("Indicates whether the file chooser prompt (for location and filename) is enabled.");
        outputFileSelectionSyntaxTooltip_c = new Tooltip("Enable or disable the file chooser prompt (for location and filename) for each object.");

        outputFontSemanticsTooltip_c = new Tooltip("Specifies the available font that is used for PDF document generation.");
        outputFontSyntaxTooltip_c = new Tooltip("Choose the font used for PDF document generation. When available, Noto and Liberation have broad Unicode support for special characters.");

        outputConsolidatedPdfFileSemanticsTooltip_c = new Tooltip("Indicates whether all objects are consolidated into a single document during PDF generation (vs. each to its own document).");
        outputConsolidatedPdfFileSyntaxTooltip_c = new Tooltip("Enable or disable consolidated document mode for PDF generation (vs. all objects compiled into a single document vs each as a separate document).");

        outputConsolidatedXmlFileSemanticsTooltip_c = new Tooltip("Indicates whether all objects are consolidated into a single document during XML generation (vs. each to its own document).");
        outputConsolidatedXmlFileSyntaxTooltip_c = new Tooltip("Enable or disable consolidated document mode for XML generation (vs. all objects compiled into a single document vs each as a separate document).");

        serverDirectionSemanticsTooltip_c = new Tooltip("Indicates whether server direction is enabled for application updates.");
        serverDirectionSyntaxTooltip_c = new Tooltip("Enable or disable server direction for application updates.");

        groupSemanticsTooltip_c = new Tooltip("Specifies the group that best describes your sex / condition.");
        groupSyntaxTooltip_c = new Tooltip("Select the group that best describes your sex / condition.");

        ageSemanticsTooltip_c = new Tooltip("Specifies your age.");
        ageSyntaxTooltip_c = new Tooltip("Select your age.");

        ageUnitSemanticsTooltip_c = new Tooltip("Specifies the time unit used for your age.");
        ageUnitSyntaxTooltip_c = new Tooltip("Select the time unit to be applied to your age.");

        weightSemanticsTooltip_c = new Tooltip("Specifies your weight.");
        weightSyntaxTooltip_c = new Tooltip("Select your weight.");

        weightUnitSemanticsTooltip_c = new Tooltip("Specifies the unit used for your weight.");
        weightUnitSyntaxTooltip_c = new Tooltip("Select the unit to be applied to your weight.");

        activityLevelSemanticsTooltip_c = new Tooltip("Specifies your physical activity level.");
        activityLevelSyntaxTooltip_c = new Tooltip("Select your physical activity level (actual, no wishful thinking).");

        fdcApiKeySemanticsTooltip_c = new Tooltip("Specifies the user's FDC API Key that permits queries to the USDA FoodData Central internet site.");
        fdcApiKeySyntaxTooltip_c = new Tooltip("Get your very own FoodData Central API Key by request from: https://fdc.nal.usda.gov/api-key-signup.html");

        fdcUrlSemanticsTooltip_c = new Tooltip("Specifies the FoodData Central internet server from which food product and nutrition data may be retrieved.");
        fdcUrlSyntaxTooltip_c = new Tooltip("Default is: https://api.nal.usda.gov/fdc");

        connectionTimeoutSemanticsTooltip_c = new Tooltip("Specifies the time to wait (in seconds) to establish a connection with a remote server.");
        // The timeout tooltips quote the default values held by Provision, so their text follows
        // those constants.
        connectionTimeoutSyntaxTooltip_c = new Tooltip("Default is: " + Provision.defConnectionTimeout_c);

        socketTimeoutSemanticsTooltip_c = new Tooltip("Specifies the time to wait (in seconds) for a response from a remote server.");
        socketTimeoutSyntaxTooltip_c = new Tooltip("Default is: " + Provision.defSocketTimeout_c);

        logToServerSemanticsTooltip_c = new Tooltip("Enables minimal, anonymous, application-to-server metric logging (devOps evaluates solely for application efficacy).");
        logToServerSyntaxTooltip_c = new Tooltip("Enable to send minimal, anonymous metrics as feedback for devOps to gauge application efficacy.");

        logLevelSemanticsTooltip_c = new Tooltip("Specifies the minimum trace level at which application's event logs are produced (e.g. at the console).");
        logLevelSyntaxTooltip_c = new Tooltip("Pick any one, from ERROR (least verbose) through TRACE (most verbose). Application slows as more logging is enabled.");

        logRetentionSemanticsTooltip_c = new Tooltip("Specifies the number of days that the application's event logs are retained (in the log directory).");
        logRetentionSyntaxTooltip_c = new Tooltip("Select the number of days to retain the application's event logs (in the log directory).");

        developerSemanticsTooltip_c = new Tooltip("Enables developer mode which allows for enhanced application capabilities that only a developer would love.");
        developerSyntaxTooltip_c = new Tooltip("Use at your own risk, Quillon.");

        applicationDirSemanticsTooltip_c = new Tooltip("Currently active location of the application's executables.");

        activeArtDirSemanticsTooltip_c = new Tooltip("Currently active location of the application's artifacts, including its database.");

        configurationDirSemanticsTooltip_c = new Tooltip("Currently active location of the application's configuration files.");

        recurrenceLimitSyntaxTooltip_c = new Tooltip("Indicates the maximum number of times the event may be scheduled to repeat in the calendar for the time period.");
        recurrenceLimitSemanticsTooltip_c = new Tooltip("Specifies the maximum number of times the event may be scheduled to repeat in the calendar for the time period.");

        // Usage hint showing the -D command-line syntax for the system properties listed on the
        // properties tab.
        appPropertySemanticsTooltip_c = new Tooltip("Usage:  java -DpropertyName=propertyValue -jar CuttingBoard.jar");

        // The location tooltips end with locationAdjunct_c, giving text such as "...default data
        // directory (include the full path name if different from the default starting
        // directory)."
        appDefaultDataDirSemanticsTooltip_c = new Tooltip("Specifies the location of the application's default data directory" + locationAdjunct_c);

        appPreferencesFileSemanticsTooltip_c = new Tooltip("Specifies the location of the application's preferences file" + locationAdjunct_c);

        appLogConfigurationFileSemanticsTooltip_c = new Tooltip("Specifies the location of the application's logging configuration file" + locationAdjunct_c);

        calendarLogConfigurationFileSemanticsTooltip_c = new Tooltip("Specifies the location of the calendar's logging configuration file" + locationAdjunct_c);

        javaWorkingDirSemanticsTooltip_c = new Tooltip("Indicates the directory from which the JVM was invoked (from which the application was started).");

        javaFxRtVersionSemanticsTooltip_c = new Tooltip("Indicates the JavaFX runtime version that the application is running upon.");

        javaFxVersionSemanticsTooltip_c = new Tooltip("Indicates the JavaFx version that the application is running upon.");

        javaRtVersionSemanticsTooltip_c = new Tooltip("Indicates the Java runtime version that the application is running upon.");

        javaVersionSemanticsTooltip_c = new Tooltip("Indicates the Java version that the application is running upon.");

        javaVendorUrlSemanticsTooltip_c = new Tooltip("Indicates the Java vendor's URL for the JVM that the application is running upon.");

        // Built last. PreferencesConfigurationView creates the PreferencesFx settings and its
        // summary view, and both read the tooltips assigned above.
        preferencesConfigurationView = new PreferencesConfigurationView();
        propertiesConfigurationView = new PropertiesConfigurationView();
    }

    /**
     * Called when the FXML is loaded. The body is deferred with Platform.runLater to a later FX
     * task, because launch assigns coreTab and propertiesTab only after ControllerIf.create
     * returns. Run directly during stage creation, the body would find both tab fields still null.
     */
    @FXML
    public void initialize() {
        Platform.runLater(() -> {
            if (logger_c.isDebugEnabled()) logger_c.debug("initializing ...");
            coreTab.setClosable(false);
            propertiesTab.setClosable(false);
            // Reads the question-mark image through the class loader, using the resource name
            // supplied by ProvisionIf.
            helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
            // A click on the help icon is handed to processMouseClickOnHelp, which the controller
            // inherits from ControllerIf.
            helpImage.setOnMouseClicked(event -> processMouseClickOnHelp(event));
        } );
    }
    private void processListViewFocusChange(ObservableValue<? extends String> obs, String oldValue, String newValue) {
    }
    @FXML
    private void helpAction(ActionEvent event) {
        try {
            Provision p = Provision.getInstance();
            p.waitForIt("helpAction");
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    public String getHelpReference() { return "#Preferences Panel"; }

    /**
     * Window key shared by launch, getController and getResourceName, taken from ProvisionIf.
     */
    static String resourceName() { return ProvisionIf.getPreferencesResourceName(); }

    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }


    @Override
    @FXML
    public void close(Event event) {
        try {
            event.consume();
            close();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    public void close() {
        if (preferencesConfigurationView != null) {
            preferencesConfigurationView.discard();
        }
        Preference p = Preference.getInstance();
        p.flushPreferences(false);
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        closeStage();
    }


    /**
     * Opens at most one preferences window per resource name. If one is already registered, it is
     * brought to the front. Otherwise a stage is created, the controller is recovered from the
     * stage's user data, the two views are wrapped in tabs, and the stage is shown at the tiled
     * offset.
     */
    static void launch() {
        final String resourceName_c = resourceName();
        if (!ResourceManager.isWindowActive(resourceName_c)) {
            // Window title, e.g. title_c followed by ": Operational View".
            String title = title_c + ": " + operationalView_c;
            Stage stage = ControllerIf.create(class_c, title, resourceName_c, null, null, null, stageTiledOffset_c);
            // ControllerIf.create stores the controller as the stage's user data. The tabs are
            // built here because the views exist only once that controller has been constructed,
            // and the FXML tabPane is only usable after loading.
            ControllerPreferences controller = (ControllerPreferences) stage.getUserData();
            controller.coreTab = new Tab(acceptedValues_c, controller.preferencesConfigurationView);
            controller.propertiesTab = new Tab(propertyValues_c, controller.propertiesConfigurationView);
            controller.tabPane.getTabs().addAll(controller.coreTab, controller.propertiesTab);
            // The vertical position uses stageTiledOffset_c, the same offset passed to create.
            stage.setY(stageTiledOffset_c);
            stage.show();
        } else {
            ControllerIf.toFront(resourceName_c);
        }
    }
    /**
     * Returns the registered controller for the preferences resource, cast to this class. The
     * result when no window is open depends on ControllerIf.getController.
     */
    public static ControllerPreferences getController() {
        return (ControllerPreferences)ControllerIf.getController(resourceName());
    }

    /**
     * Holds the PreferencesFx editor model and the JavaFX properties it edits. Every property is
     * seeded from the Provision or Preference singleton when the view is constructed.
     * PreferencesFx settings bind to these properties for editing, and PreferencesOperationalView
     * attaches labels and change listeners to them. The view also implements SettingValidator to
     * enforce the rules between moving the artifact directory and removing the database.
     */
    public static class PreferencesConfigurationView extends StackPane implements SettingValidator {
        private PreferencesFx preferencesFx;
        private PreferencesOperationalView preferencesOperationalView;
        /**
         * Set true by the group, age and age unit listeners. processSaveEvent fires
         * PREFERENCES_CHANGED_USER_POPULATION when it is true, and both save and cancel clear it.
         */
        private Boolean userPopulationChanged;

        /**
         * Field initializers run in declaration order, so these singleton references must stay
         * above every property whose initializer reads them.
         */
        private Provision p = Provision.getInstance();
        private Preference preference = Preference.getInstance();


        /**
         * Seeded from the new artifact directory string that Provision holds, wrapped as a File so
         * the directory-chooser setting can edit it.
         */
        private ObjectProperty<File> proposedArtifactDirectoryProperty = new SimpleObjectProperty<File>(new File(p.getNewArtifactDirectory()));
        /**
         * Its initial value is also the starting directory handed to the Browse setting in
         * createPreferences.
         */
        public final File getProposedArtifactDirectory() { return proposedArtifactDirectoryProperty().get(); }
        public final void setProposedArtifactDirectory(File value) {proposedArtifactDirectoryProperty().set(value); }
        private final ObjectProperty<File> proposedArtifactDirectoryProperty() {
            return proposedArtifactDirectoryProperty;
        }

        /**
         * The move and remove-database flags come from Provision rather than Preference. The
         * summary view's listeners write changes to them back to Provision.
         */
        private BooleanProperty moveArtifactDirectoryProperty = new SimpleBooleanProperty(p.getMoveArtifactDirectory());
        public final Boolean getMoveArtifactDirectory() { return moveArtifactDirectoryProperty().get(); }
        public final void setMoveArtifactDirectory(Boolean value) {moveArtifactDirectoryProperty().set(value); }
        private final BooleanProperty moveArtifactDirectoryProperty() {
            return moveArtifactDirectoryProperty;
        }

        private BooleanProperty removeDatabaseProperty = new SimpleBooleanProperty(p.getRemoveDatabase());
        public final Boolean getRemoveDatabase() { return removeDatabaseProperty().get(); }
        public final void setRemoveDatabase(Boolean value) {removeDatabaseProperty().set(value); }
        private final BooleanProperty removeDatabaseProperty() {return removeDatabaseProperty; }

        /**
         * Initial cache percentage from Preference. The editor limits it to 25 through 75, and
         * changes reach Preference through processDbCachePercentChange.
         */
        private IntegerProperty dbCachePercentProperty = new SimpleIntegerProperty(preference.getDbCachePercent());
        public final Integer getDbCachePercent() { return dbCachePercentProperty().get(); }
        public final void setDbCacheProperty(Integer value) {dbCachePercentProperty().set(value); }
        private final IntegerProperty dbCachePercentProperty() {
            return dbCachePercentProperty;
        }

        /**
         * Server logging flag from Preference. The summary view shows it with asString, as "true"
         * or "false".
         */
        private BooleanProperty logToServerProperty = new SimpleBooleanProperty(preference.isLogToServer());
        public final Boolean getLogToServer() { return logToServerProperty().get(); }
        public final void setLogToServer(Boolean value) {logToServerProperty().set(value); }
        private final BooleanProperty logToServerProperty() {
            return logToServerProperty;
        }

        /**
         * Fixed level choices, ordered from most to least verbose. The chosen level comes from
         * Preference and lives in logLevelProperty.
         */
        private ListProperty<String> logLevelListProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList("TRACE", "DEBUG", "INFO", "WARN", "ERROR"));
        public final ObservableList<String> getLogLevelList() { return logLevelListProperty().get(); }
        public final void setLogLevelList(ObservableList<String> value) {logLevelListProperty().set(value); }
        private final ListProperty<String> logLevelListProperty() {
            return logLevelListProperty;
        }

        private ObjectProperty<String> logLevelProperty = new SimpleObjectProperty<>(preference.getLogLevel());
        public final String getLogLevel() { return logLevelProperty().get(); }
        public final void setLogLevel(String value) {logLevelProperty().set(value); }
        private final ObjectProperty<String> logLevelProperty() {
            return logLevelProperty;
        }

        /**
         * Retention in days from Preference; the editor accepts 1 to 30.
         */
        private IntegerProperty logRetentionProperty = new SimpleIntegerProperty(preference.getLogRetention());
        public final Integer getLogRetention() { return logRetentionProperty().get(); }
        public final void setLogRetention(Integer value) {logRetentionProperty().set(value); }
        private final IntegerProperty logRetentionProperty() {
            return logRetentionProperty;
        }

        /**
         * Developer flag from Preference. Its caption carries the restart marker.
         */
        private BooleanProperty developerProperty = new SimpleBooleanProperty(preference.getDeveloper());
        public final Boolean getDeveloper() { return developerProperty().get(); }
        public final void setDeveloper(Boolean value) {developerProperty().set(value); }
        private final BooleanProperty developerProperty() {
            return developerProperty;
        }


        /**
         * Salutation from Preference. The editor validator accepts 1 to 12 characters.
         */
        private StringProperty salutationProperty = new SimpleStringProperty(preference.getSalutation());
        public final String getSalutation() { return salutationProperty().get(); }
        public final void setSalutation(String value) {salutationProperty().set(value); }
        private final StringProperty salutationProperty() {
            return salutationProperty;
        }

        /**
         * FXCollections.observableArrayList copies Provision's choices when the view is built, so
         * later changes on the Provision side do not reach this list.
         */
        private ListProperty<String> displayUnitListProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList(p.getDisplayUnitSelections()));
        public final ObservableList<String> getDisplayUnitListProperty() { return displayUnitListProperty().get(); }
        public final void setdisplayUnitListProperty(ObservableList<String> value) {displayUnitListProperty().set(value); }
        private final ListProperty<String> displayUnitListProperty() {
            return displayUnitListProperty;
        }

        /**
         * Selected unit from Preference, offered by PreferencesFx as the selection among
         * displayUnitListProperty's entries.
         */
        private ObjectProperty<String> displayUnitsProperty = new SimpleObjectProperty<>(preference.getDisplayUnits());
        public final String getDisplayUnits() { return displayUnitsProperty().get(); }
        public final void setDisplayUnits(String value) {displayUnitsProperty().set(value); }
        private final ObjectProperty<String> displayUnitsProperty() {
            return displayUnitsProperty;
        }

        /**
         * Number representation choices copied from Provision when the view is built; the selected
         * one comes from Preference.
         */
        private ListProperty<String> displayNumberRepresentationListProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList(p.getDisplayNumberRepresentationSelections()));
        public final ObservableList<String> getDisplayNumberRepresentationListProperty() { return displayNumberRepresentationListProperty().get(); }
        public final void setdisplayNumberRepresentationListProperty(ObservableList<String> value) {displayNumberRepresentationListProperty().set(value); }
        private final ListProperty<String> displayNumberRepresentationListProperty() {
            return displayNumberRepresentationListProperty;
        }

        private ObjectProperty<String> displayNumberRepresentationProperty = new SimpleObjectProperty<>(preference.getDisplayNumberRepresentation());
        public final String getDisplayNumberRepresentation() { return displayNumberRepresentationProperty().get(); }
        public final void setDisplayNumberRepresentation(String value) {displayNumberRepresentationProperty().set(value); }
        private final ObjectProperty<String> displayNumberRepresentationProperty() {
            return displayNumberRepresentationProperty;
        }

        /**
         * Conversion notification flag from Preference, shown in the Communication category of the
         * editor.
         */
        private BooleanProperty conversionNotificationProperty = new SimpleBooleanProperty(preference.getConversionNotification());
        public final Boolean getConversionNotification() { return conversionNotificationProperty().get(); }
        public final void setConversionNotification(Boolean value) {conversionNotificationProperty().set(value); }
        private final BooleanProperty conversionNotificationProperty() {
            return conversionNotificationProperty;
        }

        /**
         * Output-all-data flag from Preference.
         */
        private BooleanProperty outputAllDataProperty = new SimpleBooleanProperty(preference.isOutputAllData());
        public final Boolean getOutputAllData() { return outputAllDataProperty().get(); }
        public final void setOutputAllData(Boolean value) {outputAllDataProperty().set(value); }
        private final BooleanProperty outputAllDataProperty() {
            return outputAllDataProperty;
        }

        /**
         * Format choices are the string forms returned by FormatEnum.getOutputFormats.
         */
        private ListProperty<String> outputDefaultFormatListProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList(UiUtility.FormatEnum.getOutputFormats()));
        public final ObservableList<String> getOutputDefaultFormatList() { return outputDefaultFormatListProperty().get(); }
        public final void setOutputDefaultFormatList(ObservableList<String> value) {outputDefaultFormatListProperty().set(value); }
        private final ListProperty<String> outputDefaultFormatListProperty() {
            return outputDefaultFormatListProperty;
        }

        /**
         * The property holds the format as a string. setDefaultFormatData stores value.getValue(),
         * and getDefaultFormatData resolves the string with FormatEnum.valueOf.
         */
        public final UiUtility.FormatEnum getDefaultFormatData() { return UiUtility.FormatEnum.valueOf(outputDefaultFormatProperty().get()); }
        public final void setDefaultFormatData(UiUtility.FormatEnum value) {outputDefaultFormatProperty().set(value.getValue()); }

        private ObjectProperty<String> outputDefaultFormatProperty;
        {
            outputDefaultFormatProperty = new SimpleObjectProperty<>(preference.getOutputDefaultFormat().getValue());
        }
        private final ObjectProperty<String> outputDefaultFormatProperty(){
            return outputDefaultFormatProperty;
        }

        /**
         * The editor shows this per-page setting only while outputConsolidatedPdfFileProperty is
         * true, through applyVisibility in createPreferences.
         */
        private BooleanProperty outputPerPageProperty = new SimpleBooleanProperty(preference.isOutputPerPage());
        public final Boolean getOutputPerPage() { return outputPerPageProperty().get(); }
        public final void setOutputPerPage(Boolean value) {outputPerPageProperty().set(value); }
        private final BooleanProperty outputPerPageProperty() {
            return outputPerPageProperty;
        }

        /**
         * File chooser prompt flag from Preference.
         */
        private BooleanProperty outputFileSelectionProperty = new SimpleBooleanProperty(preference.isOutputFileSelection());
        public final Boolean getOutputFileSelection() { return outputFileSelectionProperty().get(); }
        public final void setOutputFileSelection(Boolean value) {outputFileSelectionProperty().set(value); }
        private final BooleanProperty outputFileSelectionProperty() {
            return outputFileSelectionProperty;
        }

        /**
         * Font choices come from Pdfable.getSupportedOutputFonts; the selected font comes from
         * Preference.
         */
        private ListProperty<String> outputFontListProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList(Pdfable.getSupportedOutputFonts()));
        public final ObservableList<String> getOutputFontList() { return outputFontListProperty().get(); }
        public final void setOutputFontList(ObservableList<String> value) {outputFontListProperty().set(value); }
        private final ListProperty<String> outputFontListProperty() {
            return outputFontListProperty;
        }

        private ObjectProperty<String> outputFontProperty = new SimpleObjectProperty<>(preference.getOutputFont());
        public final String getOutputFont() { return outputFontProperty().get(); }
        public final void setOutputFont(String value) {outputFontProperty().set(value); }
        private final ObjectProperty<String> outputFontProperty() {
            return outputFontProperty;
        }

        /**
         * The consolidated PDF flag also controls the editor's visibility of the per-page setting.
         */
        private BooleanProperty outputConsolidatedPdfFileProperty = new SimpleBooleanProperty(preference.isOutputConsolidatedPdfFile());
        public final Boolean getOutputConsolidatedPdfFile() { return outputConsolidatedPdfFileProperty().get(); }
        public final void setOutputConsolidatedPdfFile(Boolean value) {outputConsolidatedPdfFileProperty().set(value); }
        private final BooleanProperty outputConsolidatedPdfFileProperty() {
            return outputConsolidatedPdfFileProperty;
        }

        /**
         * Consolidated XML flag from Preference, editable in the editor's XML group.
         */
        private BooleanProperty outputConsolidatedXmlFileProperty = new SimpleBooleanProperty(preference.isOutputConsolidatedXmlFile());
        public final Boolean getOutputConsolidatedXmlFile() { return outputConsolidatedXmlFileProperty().get(); }
        public final void setOutputConsolidatedXmlFile(Boolean value) {outputConsolidatedXmlFileProperty().set(value); }
        private final BooleanProperty outputConsolidatedXmlFileProperty() {
            return outputConsolidatedXmlFileProperty;
        }

        /**
         * Server direction flag from Preference, editable in the System Management category.
         */
        private BooleanProperty serverDirectionProperty = new SimpleBooleanProperty(preference.getServerDirection());
        public final Boolean getServerDirection() { return serverDirectionProperty().get(); }
        public final void setServerDirection(Boolean value) {serverDirectionProperty().set(value); }
        private final BooleanProperty serverDirectionProperty() {
            return serverDirectionProperty;
        }

        /**
         * DriContainer singleton that supplies the group, age unit, weight unit and activity level
         * choices.
         */
        private DriContainer dc = DriContainer.getInstance();
        /**
         * Passing DriContainer's groups through a TreeSet removes duplicates and sorts them, e.g.
         * ["b", "a", "b"] becomes ["a", "b"].
         */
        List<String> groups = new TreeSet<>(dc.getGroups()).stream().collect(Collectors.toList());

        private ListProperty<String> groupListProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList(groups));
        public final ObservableList<String> getGroupList() { return groupListProperty().get(); }
        public final void setGroupList(ObservableList<String> value) {groupListProperty().set(value); }
        private final ListProperty<String> groupListProperty() {
            return groupListProperty;
        }

        /**
         * Selected group from Preference. The summary view's group listener also pushes changes to
         * DriContainer.
         */
        private ObjectProperty<String> groupProperty = new SimpleObjectProperty<>(preference.getGroup());
        public final String getGroup() { return groupProperty().get(); }
        public final void setGroup(String value) {groupProperty().set(value); }
        private final ObjectProperty<String> groupProperty() {
            return groupProperty;
        }

        /**
         * Age from Preference. Its listener updates both Preference and DriContainer.
         */
        private IntegerProperty ageProperty = new SimpleIntegerProperty(preference.getAge());
        public final Integer getAge() { return ageProperty().get(); }
        public final void setAge(Integer value) { ageProperty().set(value); }
        private final IntegerProperty ageProperty() {
            return ageProperty;
        }

        /**
         * Age unit choices are kept in the order DriContainer returns them, unlike groups, which
         * are sorted.
         */
        private ListProperty<String> ageUnitListProperty = new SimpleListProperty<>(FXCollections.observableArrayList(dc.getAgeUnits()));
        public final ObservableList<String> getAgeUnitList() { return ageUnitListProperty().get(); }
        public final void setAgeUnitList(ObservableList<String> value) { ageUnitListProperty().set(value); }
        private final ListProperty<String> ageUnitListProperty() {
            return ageUnitListProperty;
        }

        private ObjectProperty<String> ageUnitProperty = new SimpleObjectProperty<>(preference.getAgeUnit());
        public final String getAgeUnit() { return ageUnitProperty().get(); }
        public final void setAgeUnit(String value) { ageUnitProperty().set(value); }
        private final ObjectProperty<String> ageUnitProperty() {
            return ageUnitProperty;
        }

        /**
         * Weight from Preference, 1 to 1000 in the editor.
         */
        private IntegerProperty weightProperty = new SimpleIntegerProperty(preference.getWeight());
        public final Integer getWeight() { return weightProperty().get(); }
        public final void setWeight(Integer value) { weightProperty().set(value); }
        private final IntegerProperty weightProperty() {
            return weightProperty;
        }

        /**
         * Weight unit choices from DriContainer, in the order returned.
         */
        private ListProperty<String> weightUnitListProperty = new SimpleListProperty<>(FXCollections.observableArrayList(dc.getWeightUnits()));
        public final ObservableList<String> getWeightUnitList() { return weightUnitListProperty().get(); }
        public final void setWeightUnitList(ObservableList<String> value) { weightUnitListProperty().set(value); }
        private final ListProperty<String> weightUnitListProperty() {
            return weightUnitListProperty;
        }

        private ObjectProperty<String> weightUnitProperty = new SimpleObjectProperty<>(preference.getWeightUnit());
        public final String getWeightUnit() { return weightUnitProperty().get(); }
        public final void setWeightUnit(String value) { weightUnitProperty().set(value); }
        private final ObjectProperty<String> weightUnitProperty() {
            return weightUnitProperty;
        }

        /**
         * Activity level choices from DriContainer.
         */
        private ListProperty<String> activityLevelListProperty = new SimpleListProperty<>(FXCollections.observableArrayList(dc.getActivityLevels()));
        public final ObservableList<String> getActivityLevelListProperty() { return activityLevelListProperty().get(); }
        public final void setActivityLevelListProperty(ObservableList<String> value) { activityLevelListProperty().set(value); }
        private final ListProperty<String> activityLevelListProperty() {
            return activityLevelListProperty;
        }

        /**
         * The stored activity level is passed through ActivityLevelEnum.get and shown by its
         * descriptor. processActivityLevelChange hands the selected string straight back to
         * Preference.setActivityLevel.
         */
        private ObjectProperty<String> activityLevelProperty = new SimpleObjectProperty<>(ActivityLevelEnum.get(preference.getActivityLevel()).getDescriptor());
        public final String getActivityLevel() { return activityLevelProperty().get(); }
        public final void setActivityLevel(String value) { activityLevelProperty().set(value); }
        private final ObjectProperty<String> activityLevelProperty() {
            return activityLevelProperty;
        }

        /**
         * FDC key from Preference. The editor requires exactly 40 characters.
         */
        private StringProperty fdcApiKeyProperty = new SimpleStringProperty(preference.getFdcApiKey());
        public final String getFdcApiKey() { return fdcApiKeyProperty().get(); }
        public final void setFdcApiKey(String value) { fdcApiKeyProperty().set(value); }
        private final StringProperty fdcApiKeyProperty() {
            return fdcApiKeyProperty;
        }

        /**
         * FDC URL from Preference. The editor checks it with UrlValidator.
         */
        private StringProperty fdcUrlProperty = new SimpleStringProperty(preference.getFdcUrl());
        public final String getFdcUrl() { return fdcUrlProperty().get(); }
        public final void setFdcUrl(String value) { fdcUrlProperty().set(value); }
        private final StringProperty fdcUrlProperty() {
            return fdcUrlProperty;
        }

        /**
         * Connection timeout in seconds, 1 to 300 in the editor.
         */
        private IntegerProperty connectionTimeoutProperty = new SimpleIntegerProperty(preference.getConnectionTimeout());
        public final Integer getConnectionTimeoutProperty() { return connectionTimeoutProperty().get(); }
        public final void setConnectionTimeoutProperty(Integer value) { connectionTimeoutProperty().set(value); }
        private final IntegerProperty connectionTimeoutProperty() {
            return connectionTimeoutProperty;
        }

        /**
         * Socket timeout in seconds, 1 to 300 in the editor.
         */
        private IntegerProperty socketTimeoutProperty = new SimpleIntegerProperty(preference.getSocketTimeout());
        public final Integer getSocketTimeoutProperty() { return socketTimeoutProperty().get(); }
        public final void setSocketTimeoutProperty(Integer value) { socketTimeoutProperty().set(value); }
        private final IntegerProperty socketTimeoutProperty() {
            return socketTimeoutProperty;
        }

        /**
         * The four recurrence limits come from Preference. All four share
         * processRecurrenceLimitChange, which tells them apart by which property fired.
         */
        private IntegerProperty recurrenceDailyLimitProperty = new SimpleIntegerProperty(preference.getCalendarRecurrenceDaily());
        public final Integer getRecurrenceDailyLimitProperty() { return recurrenceDailyLimitProperty().get(); }
        public final void setRecurrenceDailyLimitProperty(Integer value) { recurrenceDailyLimitProperty().set(value); }
        private final IntegerProperty recurrenceDailyLimitProperty() {
            return recurrenceDailyLimitProperty;
        }

        private IntegerProperty recurrenceWeeklyLimitProperty = new SimpleIntegerProperty(preference.getCalendarRecurrenceWeekly());
        public final Integer getRecurrenceWeeklyLimitProperty() { return recurrenceWeeklyLimitProperty().get(); }
        public final void setRecurrenceWeeklyLimitProperty(Integer value) { recurrenceWeeklyLimitProperty().set(value); }
        private final IntegerProperty recurrenceWeeklyLimitProperty() {
            return recurrenceWeeklyLimitProperty;
        }

        private IntegerProperty recurrenceMonthlyLimitProperty = new SimpleIntegerProperty(preference.getCalendarRecurrenceMonthly());
        public final Integer getRecurrenceMonthlyLimitProperty() { return recurrenceMonthlyLimitProperty().get(); }
        public final void setRecurrenceMonthlyLimitProperty(Integer value) { recurrenceMonthlyLimitProperty().set(value); }
        private final IntegerProperty recurrenceMonthlyLimitProperty() {
            return recurrenceMonthlyLimitProperty;
        }

        private IntegerProperty recurrenceYearlyLimitProperty = new SimpleIntegerProperty(preference.getCalendarRecurrenceYearly());
        public final Integer getRecurrenceYearlyLimitProperty() { return recurrenceYearlyLimitProperty().get(); }
        public final void setRecurrenceYearlyLimitProperty(Integer value) { recurrenceYearlyLimitProperty().set(value); }
        private final IntegerProperty recurrenceYearlyLimitProperty() {
            return recurrenceYearlyLimitProperty;
        }

        /**
         * Kept as fields, unlike the other settings, because the validators, the hammer methods
         * and the move listener read these settings' raw user input after construction.
         */
        private Setting<StringField, StringProperty> artifactDirectorySetting;
        private Setting<BooleanField, BooleanProperty> moveSetting;
        private Setting<BooleanField, BooleanProperty> removeDatabaseSetting;

        /**
         * Built in createPreferences with this view as their callback. rdb is attached to both the
         * move setting and the remove-database setting.
         */
        private BooleanValidator mad;
        private BooleanValidator rdb;
        /**
         * One-argument check used for the move setting. It delegates to allowMoveSettingChange,
         * which may also force the move back to false.
         */
        @Override
        public Boolean valid(Boolean newValue) {
            return allowMoveSettingChange(newValue);
        }

        /**
         * Ignores its property arguments and reads the raw text entered in both setting elements
         * instead; Boolean.valueOf yields true only for "true" in any letter case. The pair is
         * refused only when both are true: move true with remove true gives allow false. The
         * remove-database value is then forced to false, so the two options cannot both stand.
         */
        @Override
        public Boolean valid(BooleanProperty first, BooleanProperty second) {
            Boolean moveUserInput = Boolean.valueOf(moveSetting.getElement().getUserInput());
            Boolean rdbUserInput = Boolean.valueOf(removeDatabaseSetting.getElement().getUserInput());
            Boolean allow = !moveUserInput || !rdbUserInput;
            logger_c.debug("moveUserInput = {}, rdbUserInput = {}, allow = {}", moveUserInput, rdbUserInput, allow);
            if (!allow) {
                hammerRemoveDatabaseValue(Boolean.FALSE);
            }
            return allow;
        }

        /**
         * Exposes the editor model so callers can reach the PreferencesFx dialog.
         */
        public PreferencesFx getPreferencesFx() { return preferencesFx; }
        private PreferencesOperationalView getPreferencesOperationalView() { return preferencesOperationalView; }
        private void setPreferencesOperationalView(PreferencesOperationalView view) { preferencesOperationalView = view; }
        /**
         * Read by processSaveEvent and set by the summary view's population listeners.
         */
        public Boolean getUserPopulationChanged() { return userPopulationChanged; }
        public void setUserPopulationChanged(Boolean changed) { userPopulationChanged = changed; }

        /**
         * createPreferences must run first. It assigns the settings held in fields and returns the
         * PreferencesFx instance that the summary view's Edit menu opens.
         */
        public PreferencesConfigurationView() {
            preferencesFx = createPreferences();
            setPreferencesOperationalView(new PreferencesOperationalView(preferencesFx, this));
            getChildren().add(getPreferencesOperationalView());
            // Initialized only here, after the summary view is built. processSaveEvent unboxes it,
            // so it must be non-null before any save event arrives.
            userPopulationChanged = false;
        }

        /**
         * Ends an editing session through the summary view's discardListeners and
         * PreferencesFx.discardChanges. It then finds the dialog's window through the
         * PreferencesFx view's parent scene and closes it.
         */
        private void discard() {
            getPreferencesOperationalView().discardListeners();
            preferencesFx.discardChanges();
            preferencesFx.removeEventHandler(PreferencesFxEvent.EVENT_PREFERENCES_SAVED, this::processSaveEvent);
            preferencesFx.removeEventHandler(PreferencesFxEvent.EVENT_PREFERENCES_NOT_SAVED, this::processCancelEvent);
            Scene scene = preferencesFx.getView().getParent().getScene();
            // A null scene means the view is not on display, so there is no dialog window to
            // close.
            if (scene != null) {
                Stage stage = (Stage) scene.getWindow();
                if (logger_c.isDebugEnabled()) logger_c.debug("Stage for Preferences edit dialog is {}", Utility.out(stage));
                if (stage != null) stage.close();
            }
        }


        /**
         * Switching the move off is always allowed. Switching it on requires a non-blank directory
         * that differs, ignoring case, from the active artifact directory both as typed and as an
         * absolute path with a trailing separator, and that also differs from the application
         * directory. Example: with active directory "/home/u/cb/" and working directory /home/u,
         * input "cb" becomes "/home/u/cb/", so the move is refused and reset to false.
         */
        private Boolean allowMoveSettingChange(Boolean newValue) {
            Boolean allow = false;
            if (!newValue) {
                logger_c.debug("ALLOW = {} new move value = {};", allow, newValue);
                allow = true;
            } else {
                String oldName = preference.getArtifactDirectory();
                // Reads the raw text in the directory field, stripped of surrounding whitespace,
                // rather than the bound property, which may not yet hold what the user typed.
                String newName = artifactDirectorySetting.getElement().getUserInput().strip();

                // A relative entry is resolved against the working directory and given a trailing
                // separator, so the comparison can match stored directory names that end with a
                // separator.
                String directoryPath = Paths.get(newName).toAbsolutePath().toString() + File.separator;
                Boolean equalOldName = newName.equalsIgnoreCase(oldName) || directoryPath.equalsIgnoreCase(oldName);
                Boolean equalRunDirectory = directoryPath.equalsIgnoreCase(Provision.getInstance().getApplicationDirectory());
                allow = newValue && Strings.isNotBlank(newName) && !equalOldName && !equalRunDirectory;
                if (logger_c.isDebugEnabled())
                    logger_c.debug("ALLOW = {} new move value = {}; old name = {}; new name = {}; equalsOld = {}; equalsRunDir = {}; " +
                                    "prov.get = {}; pp.prop.get = {}; ms.value = {}; ms.e: value = {}; changed = {}; editable = {}; ph = {}; required = {}; userInput = {}; valid = {}",
                            allow, newValue, oldName, newName, equalOldName, equalRunDirectory,
                            p.getMoveArtifactDirectory(), getMoveArtifactDirectory(), moveSetting.valueProperty().getValue(), moveSetting.getElement().getValue(),
                            moveSetting.getElement().changedProperty().get(), moveSetting.getElement().editableProperty().get(), moveSetting.getElement().placeholderProperty().get(),
                            moveSetting.getElement().requiredProperty().get(), moveSetting.getElement().userInputProperty().get(), moveSetting.getElement().validProperty().get()
                            );
                // A refused move is pushed back to false in every place by hammerMoveValue.
                if (!allow ) hammerMoveValue(false);
            }
            return allow;
        }

        /**
         * Forces the move value into every place it is held: the setting, its form element,
         * Provision and this view's property, then resets the element. Setting the property also
         * fires the summary view's move listener, which writes the same value to Provision a
         * second time.
         */
        private void hammerMoveValue(Boolean newValue) {
            logger_c.debug("newValue = {}", newValue);
            moveSetting.valueProperty().set(newValue);
            moveSetting.getElement().valueProperty().set(newValue);
            p.setMoveArtifactDirectory(newValue);
            setMoveArtifactDirectory(newValue);
            moveSetting.getElement().reset();
        }
        /**
         * Same forcing sequence for the remove-database value. The two-property validator uses it
         * when both options are on.
         */
        private void hammerRemoveDatabaseValue(Boolean newValue) {
            logger_c.debug("newValue = {}", newValue);
            removeDatabaseSetting.valueProperty().set(newValue);
            removeDatabaseSetting.getElement().valueProperty().set(newValue);
            p.setRemoveDatabase(newValue);
            setRemoveDatabase(newValue);
            removeDatabaseSetting.getElement().reset();
        }

        /**
         * Builds every Setting bound to the properties above, copies each syntax tooltip's text
         * onto its setting, then assembles the category tree. The tooltips must already exist at
         * this point. The three settings kept in fields must be assigned here before any validator
         * that reads them can run.
         */
        private PreferencesFx createPreferences() {

            // Directory-chooser setting with a Browse button, starting at the current proposed
            // directory. The final true selects directories rather than files.
            artifactDirectorySetting =
                    Setting.of(proposedArtifactDirectory_c, proposedArtifactDirectoryProperty(), "Browse", getProposedArtifactDirectory(), true);
            // The setting's hint text is copied from the syntax tooltip, so the dialog shows the
            // same hint as the summary's value label.
            artifactDirectorySetting.getElement().tooltip(proposedArtDirSyntaxTooltip_c.getText());
            moveSetting =
                    Setting.of(moveArtifactDirectory_c, moveArtifactDirectoryProperty());
            // Marks the move field as required, using the move error text as its message.
            moveSetting.getElement().required(moveArtDirValidationErrorText_c);
            moveSetting.getElement().tooltip(moveArtDirSyntaxTooltip_c.getText());
            // Whenever the typed move input becomes anything other than "true", the field is
            // validated and the move is forced to false everywhere. Switching the option off
            // therefore clears any previously accepted request.
            moveSetting.getElement().userInputProperty().addListener((obs, oldValue, newValue) -> {
                if (!Boolean.valueOf(newValue)) {
                    Boolean validated = moveSetting.getElement().validate();
                    logger_c.debug("userInputProperty: newValue = {}; validated = {};", newValue, validated);
                    hammerMoveValue(false);
                }
            });
            // This listener and the next two only log the element's value, changed and valid
            // transitions for debugging.
            moveSetting.getElement().valueProperty().addListener((obs, oldValue, newValue) -> {
                logger_c.debug("valueProperty: newValue = {}", newValue);
            });
            moveSetting.getElement().changedProperty().addListener((obs, oldValue, newValue) -> {
                logger_c.debug("changedProperty: newValue = {}", newValue);
            });
            moveSetting.getElement().validProperty().addListener((obs, oldValue, newValue) -> {
                logger_c.debug("validProperty: newValue = {}", newValue);
            });
            // Both validators receive this view as their SettingValidator. mad calls back into the
            // one-argument valid, and rdb calls the two-property form with the move and
            // remove-database properties.
            mad = new BooleanValidator(this, moveArtDirValidationErrorText_c);
            rdb = new BooleanValidator(this, moveArtifactDirectoryProperty, removeDatabaseProperty, removeDatabaseValidationErrorText_c);

            removeDatabaseSetting =
                    Setting.of(removeDatabase_c, removeDatabaseProperty());
            removeDatabaseSetting.getElement().tooltip(removeDatabaseSyntaxTooltip_c.getText());
            // Integer setting whose field limits are the same 25 through 75 used by its validator.
            Setting<IntegerField, IntegerProperty> dbCachePercentSetting =
                    Setting.of(allowedDatabaseCachePercent_c, dbCachePercentProperty(), minDbCachePercent_c, maxDbCachePercent_c);
            dbCachePercentSetting.getElement().tooltip(dbCacheSyntaxTooltip_c.getText());
            Setting<StringField, StringProperty> salutationSetting =
                    Setting.of("Salutation", salutationProperty());
            salutationSetting.getElement().tooltip(salutationSyntaxTooltip_c.getText());
            // Selection settings pair a list property of choices with a property that holds the
            // chosen entry.
            Setting<SingleSelectionField<String>, ObjectProperty<String>> displayUnitsSetting  =
                    Setting.of(displayUnits_c, displayUnitListProperty(), displayUnitsProperty());
            displayUnitsSetting.getElement().tooltip(displayUnitsSyntaxTooltip_c.getText());

            Setting<SingleSelectionField<String>, ObjectProperty<String>> displayNumberRepresentationSetting  =
                    Setting.of(displayNumberRepresentation_c, displayNumberRepresentationListProperty(), displayNumberRepresentationProperty());
            displayNumberRepresentationSetting.getElement().tooltip(displayNumberRepresentationSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> conversionNotificationSetting =
                    Setting.of(conversionNotification_c, conversionNotificationProperty());
            conversionNotificationSetting.getElement().tooltip(conversionNotificationSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> outputAllDataSetting =
                    Setting.of(outputAllData_c, outputAllDataProperty());
            outputAllDataSetting.getElement().tooltip(outputAllDataSyntaxTooltip_c.getText());

            // The default format selection edits the string held in outputDefaultFormatProperty;
            // its listener converts the string back to a FormatEnum.
            Setting<SingleSelectionField<String>, ObjectProperty<String>> outputDefaultFormatSetting  =
                    Setting.of(outputDefaultFormat_c, outputDefaultFormatListProperty(), outputDefaultFormatProperty());
            outputDefaultFormatSetting.getElement().tooltip(outputDefaultFormatSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> outputPerPageSetting =
                    Setting.of(outputPerPage_c, outputPerPageProperty());
            outputPerPageSetting.getElement().tooltip(outputPerPageSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> outputFileSelectionSetting =
                    Setting.of(outputFileSelection_c, outputFileSelectionProperty());
            outputFileSelectionSetting.getElement().tooltip(outputFileSelectionSyntaxTooltip_c.getText());

            Setting<SingleSelectionField<String>, ObjectProperty<String>> outputFontSetting  =
                    Setting.of(outputFont_c, outputFontListProperty(), outputFontProperty());
            outputFontSetting.getElement().tooltip(outputFontSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> outputConsolidatedPdfFileSetting =
                    Setting.of(outputConsolidatedPdfFile_c, outputConsolidatedPdfFileProperty());
            outputConsolidatedPdfFileSetting.getElement().tooltip(outputConsolidatedPdfFileSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> outputConsolidatedXmlFileSetting =
                    Setting.of(outputConsolidatedXmlFile_c, outputConsolidatedXmlFileProperty());
            outputConsolidatedXmlFileSetting.getElement().tooltip(outputConsolidatedXmlFileSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> serverDirectionSetting =
                    Setting.of(serverDirection_c, serverDirectionProperty());
            serverDirectionSetting.getElement().tooltip(serverDirectionSyntaxTooltip_c.getText());

            // Groups are offered in the sorted, de-duplicated order built for groupListProperty.
            Setting<SingleSelectionField<String>, ObjectProperty<String>> groupSetting =
                    Setting.of("Group", groupListProperty(), groupProperty());
            groupSetting.getElement().tooltip(groupSyntaxTooltip_c.getText());

            // Age accepts 1 to 130; the validator attached in the category tree repeats the same
            // bounds.
            Setting<IntegerField, IntegerProperty> ageSetting =
                    Setting.of("Age", ageProperty(), 1, maxAge_c);
            ageSetting.getElement().tooltip(ageSyntaxTooltip_c.getText());

            Setting<SingleSelectionField<String>, ObjectProperty<String>> ageUnitSetting  =
                    Setting.of(ageUnit_c, ageUnitListProperty(), ageUnitProperty());
            ageUnitSetting.getElement().tooltip(ageUnitSyntaxTooltip_c.getText());

            Setting<IntegerField, IntegerProperty> weightSetting =
                    Setting.of("Weight", weightProperty(), 1, maxWeight_c);
            weightSetting.getElement().tooltip(weightSyntaxTooltip_c.getText());

            Setting<SingleSelectionField<String>, ObjectProperty<String>> weightUnitSetting  =
                    Setting.of(weightUnit_c, weightUnitListProperty(), weightUnitProperty());
            weightUnitSetting.getElement().tooltip(weightUnitSyntaxTooltip_c.getText());

            Setting<SingleSelectionField<String>, ObjectProperty<String>> activityLevelSetting  =
                    Setting.of(activityLevel_c, activityLevelListProperty(), activityLevelProperty());
            activityLevelSetting.getElement().tooltip(activityLevelSyntaxTooltip_c.getText());

            Setting<StringField, StringProperty> fdcApiKeySetting =
                    Setting.of(fdcApiKey_c, fdcApiKeyProperty());
            fdcApiKeySetting.getElement().tooltip(fdcApiKeySyntaxTooltip_c.getText());

            Setting<StringField, StringProperty> fdcUrlSetting =
                    Setting.of(fdcUrl_c, fdcUrlProperty());
            fdcUrlSetting.getElement().tooltip(fdcUrlSyntaxTooltip_c.getText());

            // Both timeout settings use the same 1 to 300 range and share one error message.
            Setting<IntegerField, IntegerProperty> connectionTimeoutSetting =
                    Setting.of(connectionTimeout_c, connectionTimeoutProperty(), 1, maxTimeout_c);
            connectionTimeoutSetting.getElement().tooltip(connectionTimeoutSyntaxTooltip_c.getText());

            Setting<IntegerField, IntegerProperty> socketTimeoutSetting =
                    Setting.of(socketTimeout_c, socketTimeoutProperty(), 1, maxTimeout_c);
            socketTimeoutSetting.getElement().tooltip(socketTimeoutSyntaxTooltip_c.getText());


            // Support settings follow: the server logging flag, the client log level and
            // retention, and developer mode.
            Setting<BooleanField, BooleanProperty> logToServerSetting =
                    Setting.of(logToServer_c, logToServerProperty());
            logToServerSetting.getElement().tooltip(logToServerSyntaxTooltip_c.getText());

            Setting<SingleSelectionField<String>, ObjectProperty<String>> logLevelSetting  =
                    Setting.of(level_c, logLevelListProperty(), logLevelProperty());
            logLevelSetting.getElement().tooltip(logLevelSyntaxTooltip_c.getText());

            Setting<IntegerField, IntegerProperty> logRetentionSetting =
                    Setting.of(retention_c, logRetentionProperty(), 1, maxRetention_c);
            logRetentionSetting.getElement().tooltip(logRetentionSyntaxTooltip_c.getText());

            Setting<BooleanField, BooleanProperty> developerSetting =
                    Setting.of(developer_c, developerProperty());
            developerSetting.getElement().tooltip(developerSyntaxTooltip_c.getText());

            // Each recurrence limit ranges from 1 to its own ceiling: 365 daily, 104 weekly, 24
            // monthly, 10 yearly.
            Setting<IntegerField, IntegerProperty> recurrenceDailyLimitSetting =
                    Setting.of(calendarRecurrenceDaily_c, recurrenceDailyLimitProperty(), 1, maxRecurrenceDailyLimit_c);
            recurrenceDailyLimitSetting.getElement().tooltip(recurrenceLimitSyntaxTooltip_c.getText());

            Setting<IntegerField, IntegerProperty> recurrenceWeeklyLimitSetting =
                    Setting.of(calendarRecurrenceWeekly_c, recurrenceWeeklyLimitProperty(), 1, maxRecurrenceWeeklyLimit_c);
            recurrenceWeeklyLimitSetting.getElement().tooltip(recurrenceLimitSyntaxTooltip_c.getText());

            Setting<IntegerField, IntegerProperty> recurrenceMonthlyLimitSetting =
                    Setting.of(calendarRecurrenceMonthly_c, recurrenceMonthlyLimitProperty(), 1, maxRecurrenceMonthlyLimit_c);
            recurrenceMonthlyLimitSetting.getElement().tooltip(recurrenceLimitSyntaxTooltip_c.getText());

            Setting<IntegerField, IntegerProperty> recurrenceYearlyLimitSetting =
                    Setting.of(calendarRecurrenceYearly_c, recurrenceYearlyLimitProperty(), 1, maxRecurrenceYearlyLimit_c);
            recurrenceYearlyLimitSetting.getElement().tooltip(recurrenceLimitSyntaxTooltip_c.getText());


            // Assembles five expanded top-level categories: Artifacts, Interface, Nutrition,
            // Calendar and Support. PreferencesConfigurationView.class is the save class that
            // PreferencesFx keys stored settings by. The move setting carries both mad and rdb,
            // and the remove-database setting carries rdb, which ties the two options together.
            // The per-page setting is visible only while consolidated PDF output is on, and the
            // text and number settings carry length, range or URL validators matching the
            // constants above.
            PreferencesFx preferencesFx = PreferencesFx.of(
                    PreferencesConfigurationView.class,

                    Category.of(artifacts_c).expand().subCategories(
                            Category.of(definitions_c,
                                    Group.of(location_c,
                                            artifactDirectorySetting.validate(StringLengthValidator.atLeast(1, artDirValidationErrorText_c)),
                                            moveSetting.validate(mad, rdb))),
                            Category.of(performance_c,
                                    Group.of(database_c, removeDatabaseSetting.validate(rdb),
                                            dbCachePercentSetting.validate(
                                                    IntegerRangeValidator.between(minDbCachePercent_c, maxDbCachePercent_c, dbCacheValidationErrorText_c))
                                    )))
        ,
                    Category.of(interface_c).expand().subCategories(
                            Category.of(personalization_c,
                                    Group.of(greeting_c,
                                                    salutationSetting.validate(StringLengthValidator.between(1, 12, salutationValidationErrorText_c))
                                    )),
                            Category.of(communication_c,
                                    Group.of(notification_c,
                                            conversionNotificationSetting
                                            )),
                            Category.of(measurement_c,
                                    Group.of(display_c,
                                         displayUnitsSetting, displayNumberRepresentationSetting)),
                            Category.of(dataManagement_c,
                                    Group.of(output_c, outputAllDataSetting, outputDefaultFormatSetting, outputPerPageSetting.applyVisibility(VisibilityProperty.of(outputConsolidatedPdfFileProperty)), outputFileSelectionSetting),
                                    Group.of(pdf_c, outputFontSetting,outputConsolidatedPdfFileSetting),
                                    Group.of(xml_c, outputConsolidatedXmlFileSetting)),
                            Category.of(systemManagement_c,
                                    Group.of(server_c,
                                            serverDirectionSetting)))
        ,
                    Category.of(nutrition_c).expand().subCategories(
                            Category.of(foodProducts_c,
                                    Group.of(source_c,
                                             fdcApiKeySetting.validate(StringLengthValidator.between(40, 40, fdcApiKeyValidationErrorText_c)),
                                             fdcUrlSetting.validate(new UrlValidator(fdcEndpointUrlValidationErrorText_c)),
                                             connectionTimeoutSetting.validate(IntegerRangeValidator.between(1, maxTimeout_c, timeoutValidationErrorText_c)),
                                             socketTimeoutSetting.validate(IntegerRangeValidator.between(1, maxTimeout_c, timeoutValidationErrorText_c))
                                    )),
                            Category.of(dietaryReference_c,
                                    Group.of(identity_c,
                                             groupSetting,
                                             ageSetting.validate(IntegerRangeValidator.between(1,maxAge_c, ageValidationErrorText_c)),
                                             ageUnitSetting,
                                             weightSetting.validate(IntegerRangeValidator.between(1, maxWeight_c, weightValidationErrorText_c)),
                                             weightUnitSetting,
                                             activityLevelSetting
                                    ))
                    )
        ,
                    Category.of(calendar_c).expand().subCategories(
                            Category.of(recurrence_c,
                                    Group.of(maximumLimits_c,
                                            recurrenceDailyLimitSetting.validate(IntegerRangeValidator.between(1,maxRecurrenceDailyLimit_c, recurrenceLimitErrorText_c)),
                                            recurrenceWeeklyLimitSetting.validate(IntegerRangeValidator.between(1,maxRecurrenceWeeklyLimit_c, recurrenceLimitErrorText_c)),
                                            recurrenceMonthlyLimitSetting.validate(IntegerRangeValidator.between(1,maxRecurrenceMonthlyLimit_c, recurrenceLimitErrorText_c)),
                                            recurrenceYearlyLimitSetting.validate(IntegerRangeValidator.between(1,maxRecurrenceYearlyLimit_c, recurrenceLimitErrorText_c))

                                    ))
                    )
        ,
                    Category.of(support_c).expand().subCategories(
                            Category.of(logging_c,
                                    Group.of(server_c,
                                             logToServerSetting),
                                    Group.of(client_c,
                                             logLevelSetting,
                                             logRetentionSetting.validate(IntegerRangeValidator.between(1, maxRetention_c, retentionValidationErrorText_c))
                                    )),
                            Category.of(behavior_c,
                                    Group.of(mode_c,
                                            developerSetting
                                    ))
                    )
            );

            // Persistence of application state and window state is turned off, and debug history
            // mode is disabled.
            preferencesFx.persistApplicationState(false);
            preferencesFx.persistWindowState(false);
            preferencesFx.debugHistoryMode(false);
            preferencesFx.buttonsVisibility(false);
            // With instantPersistent off, dialog edits reach the bound properties only when they
            // are saved. The summary view's listeners therefore fire at save time, not on every
            // keystroke.
            preferencesFx.instantPersistent(false);
            // saveSettings(true) lets PreferencesFx store the setting values itself, under the
            // save class given to PreferencesFx.of.
            preferencesFx.saveSettings(true);

            // The save and cancel handlers decide whether a population change is announced, and
            // both clear the flag.
            preferencesFx.addEventHandler(PreferencesFxEvent.EVENT_PREFERENCES_SAVED , this::processSaveEvent);
            preferencesFx.addEventHandler(PreferencesFxEvent.EVENT_PREFERENCES_NOT_SAVED , this::processCancelEvent);

            return preferencesFx;
        }

        /**
         * Announces the population change once per save, with an empty argument list, only when a
         * group, age or age unit listener flagged it since the last save or cancel.
         */
        private void processSaveEvent(PreferencesFxEvent e) {
            if (getUserPopulationChanged()) {
                ControllerIf.fireEvent(AppEvent.PREFERENCES_CHANGED_USER_POPULATION, new ArrayList<>());
            }
            setUserPopulationChanged(false);
        }
        /**
         * A cancelled dialog drops any pending population change without firing an event.
         */
        private void processCancelEvent(PreferencesFxEvent e) {
            setUserPopulationChanged(false);
        }
    }

    /**
     * Read-only summary of the editable settings: an Edit menu that opens the PreferencesFx
     * dialog, above four columns of captions and values. Value labels are bound to the
     * configuration view's properties. Change listeners on those properties write each new value
     * into Preference, Provision or DriContainer, so edits are committed to the singletons here.
     */
    public static class PreferencesOperationalView extends VBox {
        private Provision p = Provision.getInstance();
        private Preference preference = Preference.getInstance();
        private PreferencesFx preferencesFx;
        private PreferencesConfigurationView preferencesConfigurationView;
        private MenuBar menuBar;
        private Menu menu;
        private MenuItem preferencesMenuItem;

        /**
         * Column headers, one Name and Value pair for each half of the layout.
         */
        private Label preferenceNameLblLeft;
        private Label preferenceValueLblLeft;
        private Label preferenceNameLblRight;
        private Label preferenceValueLblRight;

        /**
         * Caption labels; each carries its setting's semantics tooltip.
         */
        private Label salutationDescLbl;
        private Label displayUnitsDescLbl;
        private Label displayNumberRepresentationDescLbl;
        private Label conversionNotificationDescLbl;
        private Label outputAllDataDescLbl;
        private Label outputDefaultFormatDescLbl;
        private Label outputPerPageDescLbl;
        private Label outputFileSelectionDescLbl;
        private Label outputFontDescLbl;
        private Label outputConsolidatedPdfFileDescLbl;
        private Label outputConsolidatedXmlFileDescLbl;
        private Label serverDirectionDescLbl;
        private Label applicationDirectoryDescLbl;
        private Label activeArtifactDirectoryDescLbl;
        private Label configurationDirectoryDescLbl;
        private Label proposedArtifactDirectoryDescLbl;
        private Label moveArtifactDirectoryDescLbl;
        private Label removeDatabaseDescLbl;
        private Label dbCachePercentDescLbl;
        private Label logToServerDescLbl;
        private Label logLevelDescLbl;
        private Label logRetentionDescLbl;
        private Label developerDescLbl;
        private Label groupDescLbl;
        private Label ageDescLbl;
        private Label ageUnitDescLbl;
        private Label weightDescLbl;
        private Label weightUnitDescLbl;
        private Label activityLevelDescLbl;
        private Label fdcApiKeyDescLbl;
        private Label fdcUrlDescLbl;
        private Label connectionTimeoutDescLbl;
        private Label socketTimeoutDescLbl;
        private Label recurrenceDailyLimitDescLbl;
        private Label recurrenceWeeklyLimitDescLbl;
        private Label recurrenceMonthlyLimitDescLbl;
        private Label recurrenceYearlyLimitDescLbl;

        /**
         * Legend for the asterisk marker, shown at the bottom of the left caption column.
         */
        private Label requiresRestartDescLbl;

        /**
         * Value labels. Most are bound to configuration view properties; the three directory
         * labels get fixed text in setupBindings.
         */
        private Label salutationValueLbl;
        private Label displayUnitsValueLbl;
        private Label displayNumberRepresentationValueLbl;
        private Label conversionNotificationValueLbl;
        private Label outputAllDataValueLbl;
        private Label outputDefaultFormatValueLbl;
        private Label outputPerPageValueLbl;
        private Label outputFileSelectionValueLbl;
        private Label outputFontValueLbl;
        private Label outputConsolidatedPdfFileValueLbl;
        private Label outputConsolidatedXmlFileValueLbl;
        private Label serverDirectionValueLbl;
        private Label applicationDirectoryValueLbl;
        private Label activeArtifactDirectoryValueLbl;
        private Label configurationDirectoryValueLbl;
        private Label proposedArtifactDirectoryValueLbl;
        private Label moveArtifactDirectoryValueLbl;
        private Label removeDatabaseValueLbl;
        private Label dbCachePercentValueLbl;
        private Label logToServerValueLbl;
        private Label logLevelValueLbl;
        private Label logRetentionValueLbl;
        private Label developerValueLbl;
        private Label groupValueLbl;
        private Label ageValueLbl;
        private Label ageUnitValueLbl;
        private Label weightValueLbl;
        private Label weightUnitValueLbl;
        private Label activityLevelValueLbl;
        private Label fdcApiKeyValueLbl;
        private Label fdcUrlValueLbl;
        private Label connectionTimeoutValueLbl;
        private Label socketTimeoutValueLbl;
        private Label recurrenceDailyLimitValueLbl;
        private Label recurrenceWeeklyLimitValueLbl;
        private Label recurrenceMonthlyLimitValueLbl;
        private Label recurrenceYearlyLimitValueLbl;

        /**
         * Order matters: the labels must exist before layoutParts places them and setupBindings
         * binds them, and the listeners are attached last.
         */
        private PreferencesOperationalView(PreferencesFx preferencesFx, PreferencesConfigurationView preferencesConfigurationView) {
            this.preferencesFx = preferencesFx;
            this.preferencesConfigurationView = preferencesConfigurationView;
            initializeParts();
            layoutParts();
            setupBindings();
            setupEventHandlers();
            setupListeners();
        }
        public void discard() {
            discardListeners();
        }
        /**
         * Creates the menu, the headers and every caption and value label, then attaches tooltips:
         * semantics tooltips on captions, syntax tooltips on values.
         */
        private void initializeParts() {
            menuBar = new MenuBar();
            menu = new Menu("Edit");
            preferencesMenuItem = new MenuItem(preferences_c);

            preferenceNameLblLeft = new Label(name_c);
            preferenceValueLblLeft = new Label(value_c);

            preferenceNameLblRight = new Label(name_c);
            preferenceValueLblRight = new Label(value_c);

            salutationDescLbl = new Label("Salutation:");
            displayUnitsDescLbl = new Label(displayUnits_c + ":");
            displayNumberRepresentationDescLbl = new Label(displayNumberRepresentation_c + ":");
            conversionNotificationDescLbl = new Label(conversionNotification_c + ":");
            outputAllDataDescLbl = new Label(outputAllData_c + ":");
            outputDefaultFormatDescLbl = new Label(outputDefaultFormat_c + ":");
            outputPerPageDescLbl = new Label(outputPerPage_c + ":");
            outputFileSelectionDescLbl = new Label(outputFileSelection_c + ":");
            outputFontDescLbl = new Label(outputFont_c + ":");
            outputConsolidatedPdfFileDescLbl = new Label(outputConsolidatedPdfFile_c + ":");
            outputConsolidatedXmlFileDescLbl = new Label(outputConsolidatedXmlFile_c + ":");
            serverDirectionDescLbl = new Label(serverDirection_c + ":");
            applicationDirectoryDescLbl = new Label(applicationDirectory_c + ":");
            activeArtifactDirectoryDescLbl = new Label(activeArtifactDirectory_c + ":");
            configurationDirectoryDescLbl = new Label(configurationDirectory_c + ":");
            // Restart-only settings get asterisk_c before the colon, e.g. "Remove Active Database
            // On Exit * :". The developer and cache percentage captions are marked the same way.
            proposedArtifactDirectoryDescLbl = new Label(proposedArtifactDirectory_c + asterisk_c + ":");
            moveArtifactDirectoryDescLbl = new Label(moveArtifactDirectory_c + asterisk_c + ":");
            removeDatabaseDescLbl = new Label(removeDatabase_c + asterisk_c + ":");
            dbCachePercentDescLbl = new Label(allowedDatabaseCachePercent_c + asterisk_c + ":");
            logToServerDescLbl = new Label(logToServer_c + ":");
            logLevelDescLbl = new Label(logLevel_c + ":");
            logRetentionDescLbl = new Label(logRetention_c + ":");
            developerDescLbl = new Label(developer_c + asterisk_c + ":");
            groupDescLbl = new Label("Group:");
            ageDescLbl = new Label("Age:");
            ageUnitDescLbl = new Label(ageUnit_c + ":");
            weightDescLbl = new Label("Weight:");
            weightUnitDescLbl = new Label(weightUnit_c + ":");
            activityLevelDescLbl = new Label(activityLevel_c + ":");
            fdcApiKeyDescLbl = new Label(fdcApiKey_c + ":");
            fdcUrlDescLbl = new Label("FDC URL:");
            connectionTimeoutDescLbl = new Label(connectionTimeout_c + ":");
            socketTimeoutDescLbl = new Label(socketTimeout_c + ":");
            recurrenceDailyLimitDescLbl = new Label(calendarRecurrenceDaily_c + ":");
            recurrenceWeeklyLimitDescLbl = new Label(calendarRecurrenceWeekly_c + ":");
            recurrenceMonthlyLimitDescLbl = new Label(calendarRecurrenceMonthly_c + ":");
            recurrenceYearlyLimitDescLbl = new Label(calendarRecurrenceYearly_c + ":");

            requiresRestartDescLbl = new Label(requiresRestart_c);

            salutationDescLbl.setTooltip(salutationSemanticsTooltip_c);
            displayUnitsDescLbl.setTooltip(displayUnitsSemanticsTooltip_c);
            displayNumberRepresentationDescLbl.setTooltip(displayNumberRepresentationSemanticsTooltip_c);
            conversionNotificationDescLbl.setTooltip(conversionNotificationSemanticsTooltip_c);
            outputAllDataDescLbl.setTooltip(outputAllDataSemanticsTooltip_c);
            outputDefaultFormatDescLbl.setTooltip(outputDefaultFormatSemanticsTooltip_c);
            outputPerPageDescLbl.setTooltip(outputPerPageSemanticsTooltip_c);
            outputConsolidatedPdfFileDescLbl.setTooltip(outputConsolidatedPdfFileSemanticsTooltip_c);
            outputConsolidatedXmlFileDescLbl.setTooltip(outputConsolidatedXmlFileSemanticsTooltip_c);
            outputFileSelectionDescLbl.setTooltip(outputFileSelectionSemanticsTooltip_c);
            outputFontDescLbl.setTooltip(outputFontSemanticsTooltip_c);
            outputConsolidatedPdfFileDescLbl.setTooltip(outputConsolidatedPdfFileSemanticsTooltip_c);
            outputConsolidatedXmlFileDescLbl.setTooltip(outputConsolidatedXmlFileSemanticsTooltip_c);
            serverDirectionDescLbl.setTooltip(serverDirectionSemanticsTooltip_c);
            applicationDirectoryDescLbl.setTooltip(applicationDirSemanticsTooltip_c);
            activeArtifactDirectoryDescLbl.setTooltip(activeArtDirSemanticsTooltip_c);
            configurationDirectoryDescLbl.setTooltip(configurationDirSemanticsTooltip_c);
            proposedArtifactDirectoryDescLbl.setTooltip(proposedArtDirSemanticsTooltip_c);
            moveArtifactDirectoryDescLbl.setTooltip(moveArtDirSemanticsTooltip_c);
            removeDatabaseDescLbl.setTooltip(removeDatabaseSemanticsTooltip_c);
            dbCachePercentDescLbl.setTooltip(dbCacheSemanticsTooltip_c);
            logToServerDescLbl.setTooltip(logToServerSemanticsTooltip_c);
            logLevelDescLbl.setTooltip(logLevelSemanticsTooltip_c);
            logRetentionDescLbl.setTooltip(logRetentionSemanticsTooltip_c);
            developerDescLbl.setTooltip(developerSemanticsTooltip_c);
            groupDescLbl.setTooltip(groupSemanticsTooltip_c);
            ageDescLbl.setTooltip(ageSemanticsTooltip_c);
            ageUnitDescLbl.setTooltip(ageUnitSemanticsTooltip_c);
            weightDescLbl.setTooltip(weightSemanticsTooltip_c);
            weightUnitDescLbl.setTooltip(weightUnitSemanticsTooltip_c);
            activityLevelDescLbl.setTooltip(activityLevelSemanticsTooltip_c);
            fdcApiKeyDescLbl.setTooltip(fdcApiKeySemanticsTooltip_c);
            fdcUrlDescLbl.setTooltip(fdcUrlSemanticsTooltip_c);
            connectionTimeoutDescLbl.setTooltip(connectionTimeoutSemanticsTooltip_c);
            socketTimeoutDescLbl.setTooltip(socketTimeoutSemanticsTooltip_c);
            recurrenceDailyLimitDescLbl.setTooltip(recurrenceLimitSemanticsTooltip_c);
            recurrenceWeeklyLimitDescLbl.setTooltip(recurrenceLimitSemanticsTooltip_c);
            recurrenceMonthlyLimitDescLbl.setTooltip(recurrenceLimitSemanticsTooltip_c);
            recurrenceYearlyLimitDescLbl.setTooltip(recurrenceLimitSemanticsTooltip_c);

            // Value labels start empty; setupBindings supplies their text.
            salutationValueLbl = new Label();
            displayUnitsValueLbl = new Label();
            displayNumberRepresentationValueLbl = new Label();
            conversionNotificationValueLbl = new Label();
            outputAllDataValueLbl = new Label();
            outputDefaultFormatValueLbl = new Label();
            outputPerPageValueLbl = new Label();
            outputFileSelectionValueLbl = new Label();
            outputFontValueLbl = new Label();
            outputConsolidatedPdfFileValueLbl = new Label();
            outputConsolidatedXmlFileValueLbl = new Label();
            serverDirectionValueLbl = new Label();
            applicationDirectoryValueLbl = new Label();
            activeArtifactDirectoryValueLbl = new Label();
            configurationDirectoryValueLbl = new Label();
            proposedArtifactDirectoryValueLbl = new Label();
            moveArtifactDirectoryValueLbl = new Label();
            removeDatabaseValueLbl = new Label();
            dbCachePercentValueLbl = new Label();
            logToServerValueLbl = new Label();
            logLevelValueLbl = new Label();
            logRetentionValueLbl = new Label();
            developerValueLbl = new Label();
            groupValueLbl = new Label();
            ageValueLbl = new Label();
            ageUnitValueLbl = new Label();
            weightValueLbl = new Label();
            weightUnitValueLbl = new Label();
            activityLevelValueLbl = new Label();
            fdcApiKeyValueLbl = new Label();
            fdcUrlValueLbl = new Label();
            connectionTimeoutValueLbl = new Label();
            socketTimeoutValueLbl = new Label();
            recurrenceDailyLimitValueLbl = new Label();
            recurrenceWeeklyLimitValueLbl = new Label();
            recurrenceMonthlyLimitValueLbl = new Label();
            recurrenceYearlyLimitValueLbl = new Label();

            // The three active directory value labels get no syntax tooltip, because they cannot
            // be edited.
            salutationValueLbl.setTooltip(salutationSyntaxTooltip_c);
            displayUnitsValueLbl.setTooltip(displayUnitsSyntaxTooltip_c);
            displayNumberRepresentationValueLbl.setTooltip(displayNumberRepresentationSyntaxTooltip_c);
            conversionNotificationValueLbl.setTooltip(conversionNotificationSyntaxTooltip_c);
            outputAllDataValueLbl.setTooltip(outputAllDataSyntaxTooltip_c);
            outputDefaultFormatValueLbl.setTooltip(outputDefaultFormatSyntaxTooltip_c);
            outputPerPageValueLbl.setTooltip(outputPerPageSyntaxTooltip_c);
            outputFileSelectionValueLbl.setTooltip(outputFileSelectionSyntaxTooltip_c);
            outputFontValueLbl.setTooltip(outputFontSyntaxTooltip_c);
            outputConsolidatedPdfFileValueLbl.setTooltip(outputConsolidatedPdfFileSyntaxTooltip_c);
            outputConsolidatedXmlFileValueLbl.setTooltip(outputConsolidatedXmlFileSyntaxTooltip_c);
            serverDirectionValueLbl.setTooltip(serverDirectionSyntaxTooltip_c);
            proposedArtifactDirectoryValueLbl.setTooltip(proposedArtDirSyntaxTooltip_c);
            moveArtifactDirectoryValueLbl.setTooltip(moveArtDirSyntaxTooltip_c);
            removeDatabaseValueLbl.setTooltip(removeDatabaseSyntaxTooltip_c);
            dbCachePercentValueLbl.setTooltip(dbCacheSyntaxTooltip_c);
            logToServerValueLbl.setTooltip(logToServerSyntaxTooltip_c);
            logLevelValueLbl.setTooltip(logLevelSyntaxTooltip_c);
            logRetentionValueLbl.setTooltip(logRetentionSyntaxTooltip_c);
            developerValueLbl.setTooltip(developerSyntaxTooltip_c);
            groupValueLbl.setTooltip(groupSyntaxTooltip_c);
            ageValueLbl.setTooltip(ageSyntaxTooltip_c);
            ageUnitValueLbl.setTooltip(ageUnitSyntaxTooltip_c);
            weightValueLbl.setTooltip(weightSyntaxTooltip_c);
            weightUnitValueLbl.setTooltip(weightUnitSyntaxTooltip_c);
            activityLevelValueLbl.setTooltip(activityLevelSyntaxTooltip_c);
            fdcApiKeyValueLbl.setTooltip(fdcApiKeySyntaxTooltip_c);
            fdcUrlValueLbl.setTooltip(fdcUrlSyntaxTooltip_c);
            connectionTimeoutValueLbl.setTooltip(connectionTimeoutSyntaxTooltip_c);
            socketTimeoutValueLbl.setTooltip(socketTimeoutSyntaxTooltip_c);
            recurrenceDailyLimitValueLbl.setTooltip(recurrenceLimitSyntaxTooltip_c);
            recurrenceWeeklyLimitValueLbl.setTooltip(recurrenceLimitSyntaxTooltip_c);
            recurrenceMonthlyLimitValueLbl.setTooltip(recurrenceLimitSyntaxTooltip_c);
            recurrenceYearlyLimitValueLbl.setTooltip(recurrenceLimitSyntaxTooltip_c);

        }

        /**
         * Places the menu above an HBox of four columns. Each caption column and its value column
         * must list labels in the same order with the same spacing, so that row n of one lines up
         * with row n of the other. A new row must be added at the same position in both columns.
         */
        private void layoutParts() {
            menu.getItems().add(preferencesMenuItem);
            menuBar.getMenus().add(menu);

            // Left captions: header, separator and 18 rows, then a separator and the restart
            // legend, which has no counterpart in the value column.
            VBox descriptionBoxLeft = new VBox(
                    preferenceNameLblLeft,
                    new Separator(),
                    salutationDescLbl,
                    displayUnitsDescLbl,
                    displayNumberRepresentationDescLbl,
                    conversionNotificationDescLbl,
                    outputAllDataDescLbl,
                    outputDefaultFormatDescLbl,
                    outputPerPageDescLbl,
                    outputFileSelectionDescLbl,
                    outputFontDescLbl,
                    outputConsolidatedPdfFileDescLbl,
                    outputConsolidatedXmlFileDescLbl,
                    serverDirectionDescLbl,
                    applicationDirectoryDescLbl,
                    activeArtifactDirectoryDescLbl,
                    configurationDirectoryDescLbl,
                    proposedArtifactDirectoryDescLbl,
                    moveArtifactDirectoryDescLbl,
                    removeDatabaseDescLbl,
                    new Separator(),
                    requiresRestartDescLbl
            );
            // All four columns use spacing 15, which keeps caption and value rows aligned.
            descriptionBoxLeft.setSpacing(15);
            descriptionBoxLeft.setPadding(new Insets(20.0, 10.0, 20.0, 20.0));

            // Right captions: header, separator and 19 rows, matched one for one by valueBoxRight.
            VBox descriptionBoxRight = new VBox(
                    preferenceNameLblRight,
                    new Separator(),
                    dbCachePercentDescLbl,
                    logToServerDescLbl,
                    logLevelDescLbl,
                    logRetentionDescLbl,
                    developerDescLbl,
                    groupDescLbl,
                    ageDescLbl,
                    ageUnitDescLbl,
                    weightDescLbl,
                    weightUnitDescLbl,
                    activityLevelDescLbl,
                    fdcApiKeyDescLbl,
                    fdcUrlDescLbl,
                    connectionTimeoutDescLbl,
                    socketTimeoutDescLbl,
                    recurrenceDailyLimitDescLbl,
                    recurrenceWeeklyLimitDescLbl,
                    recurrenceMonthlyLimitDescLbl,
                    recurrenceYearlyLimitDescLbl
            );
            descriptionBoxRight.setSpacing(15);
            // The left inset of 80 separates the right caption column from the left value column.
            descriptionBoxRight.setPadding(new Insets(20.0, 10.0, 20.0, 80.0));

            // Left values follow the same 18-row order as descriptionBoxLeft, ending with the
            // remove-database value.
            VBox valueBoxLeft = new VBox(
                    preferenceValueLblLeft,
                    new Separator(),
                    salutationValueLbl,
                    displayUnitsValueLbl,
                    displayNumberRepresentationValueLbl,
                    conversionNotificationValueLbl,
                    outputAllDataValueLbl,
                    outputDefaultFormatValueLbl,
                    outputPerPageValueLbl,
                    outputFileSelectionValueLbl,
                    outputFontValueLbl,
                    outputConsolidatedPdfFileValueLbl,
                    outputConsolidatedXmlFileValueLbl,
                    serverDirectionValueLbl,
                    applicationDirectoryValueLbl,
                    activeArtifactDirectoryValueLbl,
                    configurationDirectoryValueLbl,
                    proposedArtifactDirectoryValueLbl,
                    moveArtifactDirectoryValueLbl,
                    removeDatabaseValueLbl
            );
            valueBoxLeft.setSpacing(15);
            valueBoxLeft.setPadding(new Insets(20.0, 20.0, 20.0, 10.0));

            VBox valueBoxRight = new VBox(
                    preferenceValueLblRight,
                    new Separator(),
                    dbCachePercentValueLbl,
                    logToServerValueLbl,
                    logLevelValueLbl,
                    logRetentionValueLbl,
                    developerValueLbl,
                    groupValueLbl,
                    ageValueLbl,
                    ageUnitValueLbl,
                    weightValueLbl,
                    weightUnitValueLbl,
                    activityLevelValueLbl,
                    fdcApiKeyValueLbl,
                    fdcUrlValueLbl,
                    connectionTimeoutValueLbl,
                    socketTimeoutValueLbl,
                    recurrenceDailyLimitValueLbl,
                    recurrenceWeeklyLimitValueLbl,
                    recurrenceMonthlyLimitValueLbl,
                    recurrenceYearlyLimitValueLbl
            );
            valueBoxRight.setSpacing(15);
            valueBoxRight.setPadding(new Insets(20.0, 0.0, 20.0, 10.0));


            // Column order is left captions, left values, right captions, right values.
            getChildren().addAll(menuBar, new HBox(descriptionBoxLeft, valueBoxLeft, descriptionBoxRight, valueBoxRight));
            getStyleClass().add(styleSheetPreferencesOperationalView_c);
            // Class.getResource returns null when the CSS resource is missing, so a missing
            // stylesheet throws NullPointerException at toExternalForm.
            getStylesheets().add(CuttingBoard.class.getResource(ProvisionIf.getPreferencesCssResourceName()).toExternalForm());

        }

        /**
         * Binds each value label's text to its property, converting non-string properties with
         * asString: a true move flag shows "true", and the proposed directory shows File.toString.
         * A bound label's text cannot be set directly while the binding holds.
         */
        private void setupBindings() {
            salutationValueLbl.textProperty().bind(preferencesConfigurationView.salutationProperty());
            displayUnitsValueLbl.textProperty().bind(preferencesConfigurationView.displayUnitsProperty());
            displayNumberRepresentationValueLbl.textProperty().bind(preferencesConfigurationView.displayNumberRepresentationProperty());
            conversionNotificationValueLbl.textProperty().bind(preferencesConfigurationView.conversionNotificationProperty().asString());
            outputAllDataValueLbl.textProperty().bind(preferencesConfigurationView.outputAllDataProperty().asString());
            outputDefaultFormatValueLbl.textProperty().bind(preferencesConfigurationView.outputDefaultFormatProperty().asString());
            outputPerPageValueLbl.textProperty().bind(preferencesConfigurationView.outputPerPageProperty().asString());
            outputFileSelectionValueLbl.textProperty().bind(preferencesConfigurationView.outputFileSelectionProperty().asString());
            outputFontValueLbl.textProperty().bind(preferencesConfigurationView.outputFontProperty());
            outputConsolidatedPdfFileValueLbl.textProperty().bind(preferencesConfigurationView.outputConsolidatedPdfFileProperty().asString());
            outputConsolidatedXmlFileValueLbl.textProperty().bind(preferencesConfigurationView.outputConsolidatedXmlFileProperty().asString());
            serverDirectionValueLbl.textProperty().bind(preferencesConfigurationView.serverDirectionProperty().asString());
            proposedArtifactDirectoryValueLbl.textProperty().bind(preferencesConfigurationView.proposedArtifactDirectoryProperty().asString());
            moveArtifactDirectoryValueLbl.textProperty().bind(preferencesConfigurationView.moveArtifactDirectoryProperty().asString());
            removeDatabaseValueLbl.textProperty().bind(preferencesConfigurationView.removeDatabaseProperty().asString());
            dbCachePercentValueLbl.textProperty().bind(preferencesConfigurationView.dbCachePercentProperty().asString());
            logToServerValueLbl.textProperty().bind(preferencesConfigurationView.logToServerProperty.asString());
            logLevelValueLbl.textProperty().bind(preferencesConfigurationView.logLevelProperty());
            logRetentionValueLbl.textProperty().bind(preferencesConfigurationView.logRetentionProperty().asString());
            developerValueLbl.textProperty().bind(preferencesConfigurationView.developerProperty().asString());
            groupValueLbl.textProperty().bind(preferencesConfigurationView.groupProperty());
            ageValueLbl.textProperty().bind(preferencesConfigurationView.ageProperty().asString());
            ageUnitValueLbl.textProperty().bind(preferencesConfigurationView.ageUnitProperty());
            weightValueLbl.textProperty().bind(preferencesConfigurationView.weightProperty().asString());
            weightUnitValueLbl.textProperty().bind(preferencesConfigurationView.weightUnitProperty());
            activityLevelValueLbl.textProperty().bind(preferencesConfigurationView.activityLevelProperty());
            fdcApiKeyValueLbl.textProperty().bind(preferencesConfigurationView.fdcApiKeyProperty());
            fdcUrlValueLbl.textProperty().bind(preferencesConfigurationView.fdcUrlProperty());
            connectionTimeoutValueLbl.textProperty().bind(preferencesConfigurationView.connectionTimeoutProperty().asString());
            socketTimeoutValueLbl.textProperty().bind(preferencesConfigurationView.socketTimeoutProperty().asString());
            recurrenceDailyLimitValueLbl.textProperty().bind(preferencesConfigurationView.recurrenceDailyLimitProperty().asString());
            recurrenceWeeklyLimitValueLbl.textProperty().bind(preferencesConfigurationView.recurrenceWeeklyLimitProperty().asString());
            recurrenceMonthlyLimitValueLbl.textProperty().bind(preferencesConfigurationView.recurrenceMonthlyLimitProperty().asString());
            recurrenceYearlyLimitValueLbl.textProperty().bind(preferencesConfigurationView.recurrenceYearlyLimitProperty().asString());

            // The three directory labels are plain text captured now, so they do not change if
            // Provision or Preference later report other directories.
            applicationDirectoryValueLbl.setText(p.getApplicationDirectory());
            activeArtifactDirectoryValueLbl.setText(preference.getArtifactDirectory());
            configurationDirectoryValueLbl.setText(p.getPreferencesDirectory());

        }
        /**
         * Choosing Edit > Preferences opens the PreferencesFx dialog.
         */
        private void setupEventHandlers() {
            preferencesMenuItem.setOnAction(this::showPreferencesEditor);
        }
        /**
         * Each listener copies a property's new value into its singleton. The four recurrence
         * properties share one handler.
         */
        private void setupListeners() {
            preferencesConfigurationView.salutationProperty().addListener(this::processSalutationChange);
            preferencesConfigurationView.displayUnitsProperty().addListener(this::processDisplayUnitsChange);
            preferencesConfigurationView.displayNumberRepresentationProperty().addListener(this::processDisplayNumberRepresentationChange);
            preferencesConfigurationView.conversionNotificationProperty().addListener(this::processConversionNotificationChange);
            preferencesConfigurationView.outputAllDataProperty().addListener(this::processOutputAllDataChange);
            preferencesConfigurationView.outputDefaultFormatProperty().addListener(this::processOutputDefaultFormatChange);
            preferencesConfigurationView.outputPerPageProperty().addListener(this::processOutputPerPageChange);
            preferencesConfigurationView.outputFileSelectionProperty().addListener(this::processOutputFileSelectionChange);
            preferencesConfigurationView.outputFontProperty().addListener(this::processOutputFontChange);
            preferencesConfigurationView.outputConsolidatedPdfFileProperty().addListener(this::processOutputConsolidatedPdfFileChange);
            preferencesConfigurationView.outputConsolidatedXmlFileProperty().addListener(this::processOutputConsolidatedXmlFileChange);
            preferencesConfigurationView.serverDirectionProperty().addListener(this::processServerDirectionChange);
            preferencesConfigurationView.proposedArtifactDirectoryProperty().addListener(this::processProposedArtifactDirectoryChange);
            preferencesConfigurationView.moveArtifactDirectoryProperty().addListener(this::processMoveArtifactDirectoryChange);
            preferencesConfigurationView.removeDatabaseProperty().addListener(this::processRemoveDatabaseChange);
            preferencesConfigurationView.dbCachePercentProperty().addListener(this::processDbCachePercentChange);
            preferencesConfigurationView.logToServerProperty().addListener(this::processLogToServerChange);
            preferencesConfigurationView.logLevelProperty().addListener(this::processLogLevelChange);
            preferencesConfigurationView.logRetentionProperty().addListener(this::processLogRetentionChange);
            preferencesConfigurationView.developerProperty().addListener(this::processDeveloperChange);
            preferencesConfigurationView.groupProperty().addListener(this::processGroupChange);
            preferencesConfigurationView.ageProperty().addListener(this::processAgeChange);
            preferencesConfigurationView.ageUnitProperty().addListener(this::processAgeUnitChange);
            preferencesConfigurationView.weightProperty().addListener(this::processWeightChange);
            preferencesConfigurationView.weightUnitProperty().addListener(this::processWeightUnitChange);
            preferencesConfigurationView.activityLevelProperty().addListener(this::processActivityLevelChange);
            preferencesConfigurationView.fdcApiKeyProperty().addListener(this::processFdcApiKeyChange);
            preferencesConfigurationView.fdcUrlProperty().addListener(this::processFdcUrlChange);
            preferencesConfigurationView.connectionTimeoutProperty().addListener(this::processConnectionTimeoutChange);
            preferencesConfigurationView.socketTimeoutProperty().addListener(this::processSocketTimeoutChange);
            preferencesConfigurationView.recurrenceDailyLimitProperty().addListener(this::processRecurrenceLimitChange);
            preferencesConfigurationView.recurrenceWeeklyLimitProperty().addListener(this::processRecurrenceLimitChange);
            preferencesConfigurationView.recurrenceMonthlyLimitProperty().addListener(this::processRecurrenceLimitChange);
            preferencesConfigurationView.recurrenceYearlyLimitProperty().addListener(this::processRecurrenceLimitChange);
        }
        private void discardListeners() {
            preferencesConfigurationView.salutationProperty().removeListener(this::processSalutationChange);
            preferencesConfigurationView.displayUnitsProperty().removeListener(this::processDisplayUnitsChange);
            preferencesConfigurationView.displayNumberRepresentationProperty().removeListener(this::processDisplayNumberRepresentationChange);
            preferencesConfigurationView.conversionNotificationProperty().removeListener(this::processConversionNotificationChange);
            preferencesConfigurationView.outputAllDataProperty().removeListener(this::processOutputAllDataChange);
            preferencesConfigurationView.outputDefaultFormatProperty().removeListener(this::processOutputDefaultFormatChange);
            preferencesConfigurationView.outputPerPageProperty().removeListener(this::processOutputPerPageChange);
            preferencesConfigurationView.outputFileSelectionProperty().removeListener(this::processOutputFileSelectionChange);
            preferencesConfigurationView.outputFontProperty().removeListener(this::processOutputFontChange);
            preferencesConfigurationView.outputConsolidatedPdfFileProperty().removeListener(this::processOutputConsolidatedPdfFileChange);
            preferencesConfigurationView.outputConsolidatedXmlFileProperty().removeListener(this::processOutputConsolidatedXmlFileChange);
            preferencesConfigurationView.serverDirectionProperty().removeListener(this::processServerDirectionChange);
            preferencesConfigurationView.proposedArtifactDirectoryProperty().removeListener(this::processProposedArtifactDirectoryChange);
            preferencesConfigurationView.moveArtifactDirectoryProperty().removeListener(this::processMoveArtifactDirectoryChange);
            preferencesConfigurationView.removeDatabaseProperty().removeListener(this::processRemoveDatabaseChange);
            preferencesConfigurationView.dbCachePercentProperty().removeListener(this::processDbCachePercentChange);
            preferencesConfigurationView.logToServerProperty().removeListener(this::processLogToServerChange);
            preferencesConfigurationView.logLevelProperty().removeListener(this::processLogLevelChange);
            preferencesConfigurationView.logRetentionProperty().removeListener(this::processLogRetentionChange);
            preferencesConfigurationView.developerProperty().removeListener(this::processDeveloperChange);
            preferencesConfigurationView.groupProperty().removeListener(this::processGroupChange);
            preferencesConfigurationView.ageProperty().removeListener(this::processAgeChange);
            preferencesConfigurationView.ageUnitProperty().removeListener(this::processAgeUnitChange);
            preferencesConfigurationView.weightProperty().removeListener(this::processWeightChange);
            preferencesConfigurationView.weightUnitProperty().removeListener(this::processWeightUnitChange);
            preferencesConfigurationView.activityLevelProperty().removeListener(this::processActivityLevelChange);
            preferencesConfigurationView.fdcApiKeyProperty().removeListener(this::processFdcApiKeyChange);
            preferencesConfigurationView.fdcUrlProperty().removeListener(this::processFdcUrlChange);
            preferencesConfigurationView.connectionTimeoutProperty().removeListener(this::processConnectionTimeoutChange);
            preferencesConfigurationView.socketTimeoutProperty().removeListener(this::processSocketTimeoutChange);
            preferencesConfigurationView.recurrenceDailyLimitProperty().removeListener(this::processRecurrenceLimitChange);
            preferencesConfigurationView.recurrenceWeeklyLimitProperty().removeListener(this::processRecurrenceLimitChange);
            preferencesConfigurationView.recurrenceMonthlyLimitProperty().removeListener(this::processRecurrenceLimitChange);
            preferencesConfigurationView.recurrenceYearlyLimitProperty().removeListener(this::processRecurrenceLimitChange);
        }

        /**
         * With debug logging on, records the move setting's state in Provision, in the view
         * property and in the form element before the dialog opens. It then shows the dialog
         * non-modally.
         */
        private void showPreferencesEditor(ActionEvent e) {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug("REF prov.get = {}; pp.prop.get = {}; ms.value = {}; ms.e: value = {}; changed = {}; editable = {}; ph = {}; required = {}; userInput = {}; valid = {}",
                        p.getMoveArtifactDirectory(), preferencesConfigurationView.getMoveArtifactDirectory(), preferencesConfigurationView.moveSetting.valueProperty().getValue(), preferencesConfigurationView.moveSetting.getElement().getValue(),
                        preferencesConfigurationView.moveSetting.getElement().changedProperty().get(), preferencesConfigurationView.moveSetting.getElement().editableProperty().get(), preferencesConfigurationView.moveSetting.getElement().placeholderProperty().get(),
                        preferencesConfigurationView.moveSetting.getElement().requiredProperty().get(), preferencesConfigurationView.moveSetting.getElement().userInputProperty().get(), preferencesConfigurationView.moveSetting.getElement().validProperty().get()
                );
            }
            preferencesFx.show(false);
            // The dialog title is set again after show each time the dialog opens.
            preferencesFx.dialogTitle(title_c + ": " + configurationView_c);
        }

        /**
         * Write-through listeners like this one forward the new value unchanged to the matching
         * Preference setter.
         */
        private void processSalutationChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setSalutation(newValue);
        }
        private void processDisplayUnitsChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setDisplayUnits(newValue);
        }
        private void processDisplayNumberRepresentationChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setDisplayNumberRepresentation(newValue);
        }
        /**
         * Stores the canonical path of the chosen directory as Provision's new artifact directory.
         * If that path equals the active artifact directory exactly, the move option is forced
         * off. If getCanonicalPath throws IOException, the error is logged and nothing is updated.
         */
        private void processProposedArtifactDirectoryChange(ObservableValue<? extends File> observable, File oldValue, File newValue) {
            try {
                String oldName = preference.getArtifactDirectory();
                String newName = newValue.getCanonicalPath();
                if (newName!= null ) {
                    p.setNewArtifactDirectory(newName);
                }
                // ui (as radio button, checkbox, etc)
                if (newName.equals(oldName)) preferencesConfigurationView.hammerMoveValue(false);
                if (logger_c.isDebugEnabled())
                    logger_c.debug("DIR CHANGE old = {}, new = {}; moveSetting = {} moveSettingField = {}",
                            Utility.out(preference.getArtifactDirectory()), Utility.out(p.getNewArtifactDirectory()), preferencesConfigurationView.moveSetting.valueProperty().get(),preferencesConfigurationView.moveSetting.getElement().valueProperty().get());
            } catch (IOException e) {
                Utility.logException(e);
            }
        }

        /**
         * Move and remove-database changes go to Provision, not Preference, the same place their
         * initial values came from.
         */
        private void processMoveArtifactDirectoryChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            logger_c.debug("PROVISION move set to: {}", newValue);
            p.setMoveArtifactDirectory(newValue);
        }
        private void processRemoveDatabaseChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            p.setRemoveDatabase(newValue);
        }
        /**
         * Number-valued properties are narrowed with intValue before being stored.
         */
        private void processDbCachePercentChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Integer dbCachePercent = newValue.intValue();
            preference.setDbCachePercent(dbCachePercent);
        }
        private void processLogToServerChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setLogToServer(newValue);
        }
        private void processLogLevelChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setLogLevel(newValue);
        }
        private void processLogRetentionChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            preference.setLogRetention(newValue.intValue());
        }
        private void processDeveloperChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setDeveloper(newValue);
        }
        private void processConversionNotificationChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setConversionNotification(newValue);
        }
        private void processOutputAllDataChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setOutputAllData(newValue);
        }
        /**
         * Converts the selected format string back to its FormatEnum with getEnum before storing
         * it.
         */
        private void processOutputDefaultFormatChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setOutputDefaultFormat(UiUtility.FormatEnum.getEnum(newValue));
        }
        private void processOutputPerPageChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setOutputPerPage(newValue);
        }
        private void processOutputFileSelectionChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setOutputFileSelection(newValue);
        }
        private void processOutputFontChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setOutputFont(newValue);
        }
        private void processOutputConsolidatedPdfFileChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setOutputConsolidatedPdfFile(newValue);
        }
        private void processOutputConsolidatedXmlFileChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setOutputConsolidatedXmlFile(newValue);
        }
        private void processServerDirectionChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            preference.setServerDirection(newValue);
        }

        /**
         * Group, age and age unit also update DriContainer's user profile and set the population
         * flag, which processSaveEvent announces on the next save.
         */
        private void processGroupChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setGroup(newValue);
            DriContainer.getInstance().setUserGroup(newValue);
            preferencesConfigurationView.setUserPopulationChanged(true);
        }
        private void processAgeChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Integer age = newValue.intValue();
            preference.setAge(age);
            DriContainer.getInstance().setUserAge(age);
            preferencesConfigurationView.setUserPopulationChanged(true);
        }
        /**
         * A null selection is ignored, so clearing the choice neither overwrites the stored unit
         * nor flags a population change.
         */
        private void processAgeUnitChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (newValue != null) {
                preference.setAgeUnit(newValue);
                DriContainer.getInstance().setUserAgeUnit(newValue);
                preferencesConfigurationView.setUserPopulationChanged(true);
            }
        }
        /**
         * Weight, weight unit and activity level update only Preference; unlike age, they do not
         * touch DriContainer or the population flag.
         */
        private void processWeightChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Integer weight = newValue.intValue();
            preference.setWeight(weight);
        }
        /**
         * Null weight unit selections are skipped, as in the age unit handler.
         */
        private void processWeightUnitChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (newValue != null) {
                preference.setWeightUnit(newValue);
            }
        }
        private void processActivityLevelChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setActivityLevel(newValue);
        }
        private void processFdcApiKeyChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setFdcApiKey(newValue);
        }
        private void processFdcUrlChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            preference.setFdcUrl(newValue);
        }
        /**
         * Both timeout handlers narrow the value to an Integer before storing it in Preference.
         */
        private void processConnectionTimeoutChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Integer to = newValue.intValue();
            preference.setConnectionTimeout(to);
        }
        private void processSocketTimeoutChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Integer to = newValue.intValue();
            preference.setSocketTimeout(to);
        }
        /**
         * Tells the four recurrence properties apart by identity, since JavaFX properties do not
         * override equals. Writing rLimit back into the property that fired raises no new change,
         * because a JavaFX property does not notify when set to its current value. For example,
         * weekly changing from 52 to 60 stores 60 in Preference and leaves the property at 60.
         */
        private void processRecurrenceLimitChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Integer rLimit = newValue.intValue();
            if (observable.equals(preferencesConfigurationView.recurrenceDailyLimitProperty())) {
                preference.setCalendarRecurrenceDaily(rLimit);
                preferencesConfigurationView.setRecurrenceDailyLimitProperty(rLimit);
            } else if (observable.equals(preferencesConfigurationView.recurrenceWeeklyLimitProperty())){
                preference.setCalendarRecurrenceWeekly(rLimit);
                preferencesConfigurationView.setRecurrenceWeeklyLimitProperty(rLimit);
            } else if (observable.equals(preferencesConfigurationView.recurrenceMonthlyLimitProperty())){
                preference.setCalendarRecurrenceMonthly(rLimit);
                preferencesConfigurationView.setRecurrenceMonthlyLimitProperty(rLimit);
            } else if (observable.equals(preferencesConfigurationView.recurrenceYearlyLimitProperty())){
                preference.setCalendarRecurrenceYearly(rLimit);
                preferencesConfigurationView.setRecurrenceYearlyLimitProperty(rLimit);
            }
        }
    }

    /// properties
    public static class PropertiesConfigurationView extends StackPane {
        /**
         * Wrapper pane for the system properties table, built the same way
         * PreferencesConfigurationView hosts its summary view.
         */
        private PropertiesOperationalView propertiesOperationalView;
        private PropertiesOperationalView getPropertiesOperationalView() { return propertiesOperationalView; }
        private void setPropertiesOperationalView(PropertiesOperationalView view) { propertiesOperationalView = view; }

        public PropertiesConfigurationView() {
            setPropertiesOperationalView(new PropertiesOperationalView(this));
            getChildren().add(getPropertiesOperationalView());
        }
    }

    /**
     * Read-only table of where the application's files are located and which Java and JavaFX
     * runtime is in use. It has three columns (domain, property name, value), and each value is
     * read once when the tab is built.
     */
    public static class PropertiesOperationalView extends VBox {
        private PropertiesConfigurationView propertiesConfigurationView;
        private Label propertyDomainLbl;
        private Label propertyNameLbl;
        private Label propertyValueLbl;

        private Label applicationPropertyDomainLbl;
        private Label applicationPropertyNameLbl;
        private Label applicationPropertyValueLbl;

        private Label appPreferencesFilePropertyDomainLbl;
        private Label appPreferencesFilePropertyNameLbl;
        private Label appPreferencesFilePropertyValueLbl;

        private Label appDefaultDataDirPropertyDomainLbl;
        private Label appDefaultDataDirPropertyNameLbl;
        private Label appDefaultDataDirPropertyValueLbl;

        private Label loggingPropertyDomainLbl;
        private Label loggingPropertyNameLbl;
        private Label loggingPropertyValueLbl;

        private Label appLogConfigurationFilePropertyDomainLbl;
        private Label appLogConfigurationFilePropertyNameLbl;
        private Label appLogConfigurationFilePropertyValueLbl;

        private Label calendarLogConfigurationFilePropertyDomainLbl;
        private Label calendarLogConfigurationFilePropertyNameLbl;
        private Label calendarLogConfigurationFilePropertyValueLbl;

        private Label javaPropertyDomainLbl;
        private Label javaPropertyNameLbl;
        private Label javaPropertyValueLbl;

        private Label javaWorkingDirPropertyDomainLbl;
        private Label javaWorkingDirPropertyNameLbl;
        private Label javaWorkingDirPropertyValueLbl;

        private Label javaVersionPropertyDomainLbl;
        private Label javaVersionPropertyNameLbl;
        private Label javaVersionPropertyValueLbl;

        private Label javaRtVersionPropertyDomainLbl;
        private Label javaRtVersionPropertyNameLbl;
        private Label javaRtVersionPropertyValueLbl;

        private Label javaVendorUrlPropertyDomainLbl;
        private Label javaVendorUrlPropertyNameLbl;
        private Label javaVendorUrlPropertyValueLbl;

        private Label javaFxVersionPropertyDomainLbl;
        private Label javaFxVersionPropertyNameLbl;
        private Label javaFxVersionPropertyValueLbl;

        private Label javaFxRtVersionPropertyDomainLbl;
        private Label javaFxRtVersionPropertyNameLbl;
        private Label javaFxRtVersionPropertyValueLbl;

        /**
         * Creates the labels before laying them out.
         */
        private PropertiesOperationalView(PropertiesConfigurationView propertiesConfigurationView) {
            this.propertiesConfigurationView = propertiesConfigurationView;
            initializeParts();
            layoutParts();
        }

        /**
         * Values come from System.getProperty at construction. A property that is not set gives
         * null and its label shows no text, and later changes to system properties are not
         * reflected.
         */
        private void initializeParts() {
            Provision p = Provision.getInstance();
            Preference preference = Preference.getInstance();

            // Reused for each row, so the name label and the lookup key come from the same string.
            String propertyName = null;
            propertyDomainLbl = new Label(domain_c);
            propertyNameLbl = new Label(name_c);
            propertyNameLbl.setTooltip(appPropertySemanticsTooltip_c);
            propertyValueLbl = new Label(value_c);
            propertyValueLbl.setTooltip(appPropertySemanticsTooltip_c);

            // Section header rows show the section title in the domain column and leave the name
            // and value columns blank, keeping the three columns the same length.
            applicationPropertyDomainLbl = new Label(application_c);
            applicationPropertyNameLbl = new Label("");
            applicationPropertyValueLbl = new Label("");

            appPreferencesFilePropertyDomainLbl = new Label(applicationPreferencesFile_c);
            appPreferencesFilePropertyDomainLbl.setTooltip(appPreferencesFileSemanticsTooltip_c);
            // The name of the preferences file property comes from Preference; its value is
            // whatever the JVM received for it.
            propertyName = preference.getPropertyNameForPreferencesFileName();
            appPreferencesFilePropertyNameLbl = new Label(propertyName);
            appPreferencesFilePropertyValueLbl = new Label(System.getProperty(propertyName));

            appDefaultDataDirPropertyDomainLbl = new Label(applicationDefaultDataDir_c);
            appDefaultDataDirPropertyDomainLbl.setTooltip(appDefaultDataDirSemanticsTooltip_c);
            propertyName = preference.getPropertyNameForDefaultDataDirName();
            appDefaultDataDirPropertyNameLbl = new Label(propertyName);
            // Unlike the other rows, this value is Provision's application directory, not a lookup
            // of the property named in the middle column.
            appDefaultDataDirPropertyValueLbl = new Label(p.getApplicationDirectory());

            loggingPropertyDomainLbl = new Label(logging_c);
            loggingPropertyNameLbl = new Label("");
            loggingPropertyValueLbl = new Label("");

            appLogConfigurationFilePropertyDomainLbl = new Label(applicationLogConfigFileName_c);
            appLogConfigurationFilePropertyDomainLbl.setTooltip(appLogConfigurationFileSemanticsTooltip_c);
            // log4j.configurationFile is the system property that Log4j 2 reads to locate its
            // configuration.
            propertyName = "log4j.configurationFile";
            appLogConfigurationFilePropertyNameLbl = new Label(propertyName);
            appLogConfigurationFilePropertyValueLbl = new Label(System.getProperty(propertyName));

            calendarLogConfigurationFilePropertyDomainLbl = new Label(calendarLogConfigFileName_c);
            calendarLogConfigurationFilePropertyDomainLbl.setTooltip(calendarLogConfigurationFileSemanticsTooltip_c);
            // java.util.logging.config.file is the standard property for the JDK logging
            // configuration; this table lists it under the calendar caption.
            propertyName = "java.util.logging.config.file";
            calendarLogConfigurationFilePropertyNameLbl = new Label(propertyName);
            calendarLogConfigurationFilePropertyValueLbl = new Label(System.getProperty(propertyName));

            javaPropertyDomainLbl = new Label(java_c);
            javaPropertyNameLbl = new Label("");
            javaPropertyValueLbl = new Label("");

            javaWorkingDirPropertyDomainLbl = new Label (javaWorkingDir_c);
            javaWorkingDirPropertyDomainLbl.setTooltip(javaWorkingDirSemanticsTooltip_c);
            // Standard JVM properties follow: working directory, version, runtime version and
            // vendor URL.
            propertyName = "user.dir";
            javaWorkingDirPropertyNameLbl = new Label(propertyName);
            javaWorkingDirPropertyValueLbl  = new Label(System.getProperty(propertyName));

            javaVersionPropertyDomainLbl = new Label(javaVersion_c);
            javaVersionPropertyDomainLbl.setTooltip(javaVersionSemanticsTooltip_c);
            propertyName = "java.version";
            javaVersionPropertyNameLbl = new Label(propertyName);
            javaVersionPropertyValueLbl  = new Label(System.getProperty(propertyName));

            javaRtVersionPropertyDomainLbl = new Label(javaRtVersion_c);
            javaRtVersionPropertyDomainLbl.setTooltip(javaRtVersionSemanticsTooltip_c);
            propertyName = "java.runtime.version";
            javaRtVersionPropertyNameLbl = new Label(propertyName);
            javaRtVersionPropertyValueLbl  = new Label(System.getProperty(propertyName));

            javaVendorUrlPropertyDomainLbl = new Label(javaVendorUrl_c);
            javaVendorUrlPropertyDomainLbl.setTooltip(javaVendorUrlSemanticsTooltip_c);
            propertyName = "java.vendor.url";
            javaVendorUrlPropertyNameLbl = new Label(propertyName);
            javaVendorUrlPropertyValueLbl  = new Label(System.getProperty(propertyName));

            javaFxVersionPropertyDomainLbl = new Label(javaFxVersion_c);
            javaFxVersionPropertyDomainLbl.setTooltip(javaFxVersionSemanticsTooltip_c);
            // JavaFX version properties, as set in the running JVM.
            propertyName = "javafx.version";
            javaFxVersionPropertyNameLbl = new Label(propertyName);
            javaFxVersionPropertyValueLbl  = new Label(System.getProperty(propertyName));

            javaFxRtVersionPropertyDomainLbl = new Label(javaFxRtVersion_c);
            javaFxRtVersionPropertyDomainLbl.setTooltip(javaFxRtVersionSemanticsTooltip_c);
            propertyName = "javafx.runtime.version";
            javaFxRtVersionPropertyNameLbl = new Label(propertyName);
            javaFxRtVersionPropertyValueLbl  = new Label(System.getProperty(propertyName));

        }
        /**
         * Three columns list their rows in the same order, with separators at the same positions
         * and equal spacing, so domain, name and value rows line up.
         */
        private void layoutParts() {

            VBox domainBox = new VBox(
                    propertyDomainLbl,
                    new Separator(),
                    applicationPropertyDomainLbl,
                    appPreferencesFilePropertyDomainLbl,
                    appDefaultDataDirPropertyDomainLbl,
                    new Separator(),
                    loggingPropertyDomainLbl,
                    appLogConfigurationFilePropertyDomainLbl,
                    calendarLogConfigurationFilePropertyDomainLbl,
                    new Separator(),
                    javaPropertyDomainLbl,
                    javaWorkingDirPropertyDomainLbl,
                    javaVersionPropertyDomainLbl,
                    javaRtVersionPropertyDomainLbl,
                    javaVendorUrlPropertyDomainLbl,
                    javaFxVersionPropertyDomainLbl,
                    javaFxRtVersionPropertyDomainLbl
            );
            // All three columns use spacing 20, which keeps their rows aligned.
            domainBox.setSpacing(20);
            domainBox.setPadding(new Insets(20.0, 10.0, 20.0, 20.0));

            VBox descriptionBox = new VBox(
                    propertyNameLbl,
                    new Separator(),
                    applicationPropertyNameLbl,
                    appPreferencesFilePropertyNameLbl,
                    appDefaultDataDirPropertyNameLbl,
                    new Separator(),
                    loggingPropertyNameLbl,
                    appLogConfigurationFilePropertyNameLbl,
                    calendarLogConfigurationFilePropertyNameLbl,
                    new Separator(),
                    javaPropertyNameLbl,
                    javaWorkingDirPropertyNameLbl,
                    javaVersionPropertyNameLbl,
                    javaRtVersionPropertyNameLbl,
                    javaVendorUrlPropertyNameLbl,
                    javaFxVersionPropertyNameLbl,
                    javaFxRtVersionPropertyNameLbl
            );
            descriptionBox.setSpacing(20);
            descriptionBox.setPadding(new Insets(20.0, 20.0, 20.0, 20.0));

            VBox valueBox = new VBox(
                    propertyValueLbl,
                    new Separator(),
                    applicationPropertyValueLbl,
                    appPreferencesFilePropertyValueLbl,
                    appDefaultDataDirPropertyValueLbl,
                    new Separator(),
                    loggingPropertyValueLbl,
                    appLogConfigurationFilePropertyValueLbl,
                    calendarLogConfigurationFilePropertyValueLbl,
                    new Separator(),
                    javaPropertyValueLbl,
                    javaWorkingDirPropertyValueLbl,
                    javaVersionPropertyValueLbl,
                    javaRtVersionPropertyValueLbl,
                    javaVendorUrlPropertyValueLbl,
                    javaFxVersionPropertyValueLbl,
                    javaFxRtVersionPropertyValueLbl
            );
            valueBox.setSpacing(20);
            valueBox.setPadding(new Insets(20.0, 20.0, 20.0, 10.0));

            // Applies the same style class and stylesheet as the preferences summary view; a
            // missing stylesheet resource throws NullPointerException at toExternalForm.
            getChildren().addAll(new HBox(domainBox, descriptionBox, valueBox));
            getStyleClass().add(styleSheetPreferencesOperationalView_c);
            getStylesheets().add(CuttingBoard.class.getResource(ProvisionIf.getPreferencesCssResourceName()).toExternalForm());
        }
    }

}
