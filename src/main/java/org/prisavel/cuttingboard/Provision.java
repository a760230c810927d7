/*
 * Keeps application-wide runtime context in a lazily built singleton and drives startup and
 * shutdown. APPLICATION_LAUNCHED makes processEvent post initialize to the JavaFX thread, which
 * sets up metadata, preferences, files and the database in that order. The database step loads
 * reference data and fires APPLICATION_PROVISIONED, whose handler finishes setup and fires
 * APPLICATION_INITIALIZED. Static flags, operational state, status code and the importer registry
 * are shared program-wide. Regeneration spans two runs: close renames the database with a version
 * suffix and writes an indicator file, detectRegeneration finds that file on the next start, and
 * cleanupRenegeration deletes both.
 */
package org.prisavel.cuttingboard;

import com.ibm.icu.util.ULocale;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.text.MessageFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Parent;

import kong.unirest.core.Unirest;

import mslinks.ShellLink;
import mslinks.ShellLinkException;
import mslinks.ShellLinkHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.diet.DriContainer;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.RecipeGrmt;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.ui.ControllerConversionProfile;
import org.prisavel.cuttingboard.ui.ControllerCookingReference;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.ui.ControllerDietaryReference;
import org.prisavel.cuttingboard.ui.ControllerFood;
import org.prisavel.cuttingboard.ui.ControllerFoodUnit;
import org.prisavel.cuttingboard.ui.ControllerKeyword;
import org.prisavel.cuttingboard.ui.ControllerMeal;
import org.prisavel.cuttingboard.ui.ControllerNutrient;
import org.prisavel.cuttingboard.ui.ControllerNutritionProfile;
import org.prisavel.cuttingboard.ui.ControllerRecipe;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Installation;
import org.prisavel.cuttingboard.utility.Log;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.ElapsedTime;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.janusgraph.core.JanusGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ProvisionIf; with no superclass and no static imports, the unqualified constants used
 * below, such as pomPropertiesFqFilename_c and the defXxxDirectory_c suffixes, are inherited
 * through that interface.
 */
public final class Provision implements ProvisionIf {
	// ************************ STATIC ************************
    public record ControlReference(Parent parent, Object controller) {}
    /**
     * Pairs a document type name with the XmlAbled that imports it; addImporter stores these in
     * importMap under the upper-cased type.
     */
    public record ImportReference(String docType, XmlAbled xmlImporter) {}
	/**
	 * Resolves to Provision.class without naming it, and feeds both managedObject_c and the
	 * logger.
	 */
	public static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	@SuppressWarnings("unused")
	private static final Logger logger_c= LoggerFactory.getLogger(class_c);
	/**
	 * Boolean switches kept in the static flags set; noOpts_c and allOpts_c are ready-made empty
	 * and full sets of them.
	 */
	public enum Flag{firstBoot_c, promptForShortcut_c, regeneration_c, resleeve_c, rebuildStatus_c; public static final EnumSet<Flag> noOpts_c = EnumSet.noneOf(Flag.class); public static final EnumSet<Flag> allOpts_c = EnumSet.allOf(Flag.class);}
	
	/**
	 * Every isX/setX flag pair below reads or edits this one set, so the switches are process-wide
	 * rather than per instance.
	 */
	private static EnumSet<Flag> flags = Flag.noOpts_c;		// Default to no flags
	private static JanusGraph graph = null;
	static URI configuration = null;
	private static OperationalState operationalState;
	private static StatusCode statusCode;
	/**
	 * Holds a suffix such as "_v3.1" taken from an indicator file name; cleanupRenegeration
	 * appends it to the database path to find the copy to delete.
	 */
	private static String regenerationVersion;
	/**
	 * Position of the next entry getNextImportable hands out; it is rewound to 0 by clearRebuild
	 * and by initializeFinal.
	 */
	private static Integer rebuildIndex;
	private static String applicationStartLabel_c = "Application start";
	/**
	 * Ordered list that getNextImportable walks during a regeneration or resleeve;
	 * initializeImportables fills it and clearImportables empties it.
	 */
	private static ArrayList<XmlAbled> importables = new ArrayList<XmlAbled>();
	public static Boolean isFirstBoot() { return flags.contains(Flag.firstBoot_c); }
	/**
	 * Each flag setter adds or removes its member; value is unboxed in the test, so it must not be
	 * null.
	 */
	public static void setFirstBoot(Boolean value) { if (value) flags.add(Flag.firstBoot_c); else flags.remove(Flag.firstBoot_c); }
	/**
	 * Test mode lives in DbGraphIf rather than in flags; close reads it to keep the database open
	 * and to skip Platform.exit.
	 */
	public static Boolean isTestMode() { return DbGraphIf.isTestMode(); }
	public static void setTestMode(Boolean value) { DbGraphIf.setTestMode(value); }
	public static Boolean isPromptForShortcut() { return flags.contains(Flag.promptForShortcut_c); }
	public static void setPromptForShortcut(Boolean value) { if (value) flags.add(Flag.promptForShortcut_c); else flags.remove(Flag.promptForShortcut_c); }
	public static Boolean isRegeneration() { return flags.contains(Flag.regeneration_c); }
	public static void setRegeneration(Boolean value) { if (value) flags.add(Flag.regeneration_c); else flags.remove(Flag.regeneration_c); }
	public static String getRegenerationVersion() { return regenerationVersion; }
	public static void setRegenerationVersion(String value) { regenerationVersion = value; }
	public static Boolean getRebuildStatus() { return flags.contains(Flag.rebuildStatus_c); }
	public static void setRebuildStatus(Boolean value) { if (value) flags.add(Flag.rebuildStatus_c); else flags.remove(Flag.rebuildStatus_c); }
	/**
	 * Accumulates results as a logical AND: the rebuild flag survives only while it is already set
	 * and value is true. For example, true, then false, then true leaves it cleared until
	 * setRebuildStatus or clearRebuild sets it again.
	 */
	public static void compoundRebuildStatus(Boolean value) { if (!value || !getRebuildStatus()) flags.remove(Flag.rebuildStatus_c); }
	/**
	 * Hands out importables in list order, but only while a regeneration or resleeve is flagged.
	 * It returns null when neither flag is set or after the last entry; with the 15 entries
	 * initializeImportables builds, the 16th call returns null.
	 */
	public static XmlAbled getNextImportable() { XmlAbled instance = null; if ((isRegeneration() || isResleeve()) && rebuildIndex < importables.size()) instance = importables.get(rebuildIndex++); return instance; }
	/**
	 * Resets both rebuild modes, rewinds the index and blanks the version. It marks rebuild status
	 * true so that compoundRebuildStatus starts a fresh AND chain.
	 */
	public static void clearRebuild() { setRegeneration(false); setResleeve(false); rebuildIndex = 0; setRegenerationVersion(""); setRebuildStatus(true); }
	/**
	 * Deletes the suffixed database copy named by the stored regeneration version, and deletes the
	 * matching indicator file only if that worked. The rebuild state is reset whether or not
	 * either deletion succeeded.
	 */
	public static Boolean cleanupRenegeration() { Provision p = Provision.getInstance(); String qualifier = getRegenerationVersion(); Boolean success = p.removeDatabase(qualifier); if (success) success &= Utility.deleteFileForcefully(p.getRegenFileName(qualifier)); clearRebuild(); return success; }
	public static Boolean isResleeve() { return flags.contains(Flag.resleeve_c); }
	public static void setResleeve(Boolean value) { if (value) flags.add(Flag.resleeve_c); else flags.remove(Flag.resleeve_c); }
	/**
	 * Unlike cleanupRenegeration, this touches no files: it only resets rebuild state and always
	 * reports true.
	 */
	public static Boolean cleanupResleeve() { Boolean success = true; clearRebuild(); return success; }
	
	// ************************ MEMBERS ************************
	private String fdcFoodUrl = "https://api.nal.usda.gov/fdc/v1/food/";
	/**
	 * These defaults are overwritten in initializePreferences by stored Java preferences or by
	 * values built from the preference's FDC base URL.
	 */
	private String fdcFoodsUrl = "https://api.nal.usda.gov/fdc/v1/foods/";
	private String fdcFoodsSearchUrl = "https://api.nal.usda.gov/fdc/v1/foods/search/";
	/**
	 * Thread counts for the pools that getScheduledExecutorService and getFixedExecutorService
	 * create on first request.
	 */
	private Integer maxNumberScheduledThreads_c = 2;
	private Integer maxNumberFixedThreads_c = 1;
	/**
	 * Screen size less a margin on both sides, computed once in the constructor.
	 */
	private double availableScreenWidth = 0;
	private double availableScreenHeight = 0;
	/**
	 * Set true by initializeFinal, or by initializeDatabase when version validation cancels; close
	 * chooses its teardown branch on this value.
	 */
	private Boolean initialized;
	private HostServices hostServices;
	private ULocale locale;
	private ElapsedTime elapsedTime;
	private String version;
	private String groupId;
	private String artifactId;
	private String appFileName;
	private String availableJavaVersionStr;
	private String jdkBuildVersionStr;
	private String buildTimeUtc;
	private Integer xmlVersionSupported;
	private final String author = "Sam Placeholder";
	/**
	 * The range ends at the current year, read each time the singleton is built.
	 */
	private final String copyRightText = " 2022-" + String.valueOf(Year.now().getValue()) + " CuttingBoard Contributors";
	/**
	 * Requests recorded during the session are acted on only in close: moving the artifact
	 * directory, renaming the database for regeneration, or deleting it.
	 */
	private Boolean moveArtifactDirectory;
	private String newArtifactDirectory;
	private String lastImportDirectory;
	private String lastExportDirectory;
	private Boolean moveDatabase;
	private Boolean removeDatabase;
	private String logFileName = "";
	private String applicationDirectory = "";
	private Set<String> displayUnitSelections;
	private Set<String> displayNumberRepresentationSelections;
	private ExecutorService fes = null;
	private ScheduledExecutorService ses = null;
	/**
	 * Keys are upper-cased document types, so lookups ignore case; the TreeMap keeps them in
	 * sorted order.
	 */
	private static Map<String, ImportReference> importMap = new TreeMap<>();	
	/**
	 * Returned unchanged by getIllegalFilenameCharacters; as a regex character class it matches
	 * any single forbidden character.
	 */
	private final String illegalFilenameCharsWindows_c = "[\\\\/:*?\"<>\\|]";	// ichar = : * ? " < > | / \
	
	public static final String workInProgressDescriptor_c = "WORK IN-PROGRESS";
	public static final String singletonDescriptor_c = "SINGLETON.";
	
	// ************************ CONSTRUCTORS ************************
	private Provision() {
		// Runs once, from SingletonSupport, and resets the shared static state so a fresh process
		// starts in none_c with success_c.
		initialized = false;
		operationalState = OperationalState.none_c;
		statusCode = StatusCode.success_c;
		elapsedTime = new ElapsedTime(logger_c);
		locale = new ULocale("en_US");
		xmlVersionSupported = XmlImportable.xmlVersionCurrent_c;
		jdkBuildVersionStr = "";
		// Reads the full screen size from the AWT toolkit; each dimension loses the easement on
		// both sides, so a 1920-pixel width with an easement of 20 would leave 1880.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final double eachSide_c = 2d;
		availableScreenWidth = screenSize.getWidth() - (eachSide_c * ControllerIf.screenEasement_c);
		availableScreenHeight = screenSize.getHeight() - (eachSide_c * ControllerIf.screenEasement_c);
		this.setMoveArtifactDirectory(false);
		this.setNewArtifactDirectory(null);
		this.setMoveDatabase(false);
		this.setRemoveDatabase(false);
		// Fixed choices offered for display units and number representation; the number
		// representation labels pass through LanguageReference.capitalize.
		displayUnitSelections = new HashSet<>(Arrays.asList("Metric","Native","US"));
		displayNumberRepresentationSelections = new HashSet<>(Arrays.asList(LanguageReference.capitalize("Decimal"), LanguageReference.capitalize("Fractional")));
		// This subscription ties the singleton to startup: processEvent answers the launch event
		// by starting initialization and the provisioned event by finishing it.
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.APPLICATION_LAUNCHED, this::processEvent);
		lh.addEventHandler(AppEvent.APPLICATION_PROVISIONED, this::processEvent);
	}
	
	// ************************ SINGLETON PATTERN ************************
	private static class SingletonSupport{ private static final Provision singleInstance = new Provision (); }
	
	/**
	 * Holder-class idiom: the JVM builds the instance when it first initializes SingletonSupport,
	 * on the first call, and every later call returns that same object.
	 */
	public static Provision getInstance() { return SingletonSupport.singleInstance; }
	
	// ************************ ACCESSOR METHODS ************************
	
	public String getVersion() { return version; }
	public Integer getXmlVersionSupported() { return xmlVersionSupported; }
	public String getGroupId() { return groupId; }
	public String getArtifactId() { return artifactId; }
	public final String getAuthors() { return author; }
	public final String getCopyRightText() { return copyRightText; }
	/**
	 * With version "3.1" this gives "_v3.1"; close passes it to moveDatabase, and
	 * getRegenFileName() appends it to the indicator marker.
	 */
	public String getRegenSuffix() { return "_v"+getVersion(); }
	public String getRegenFileName() { return "Regeneration Required!" + getRegenSuffix(); }
	/**
	 * Appends the qualifier to the marker text; a null qualifier yields the bare marker.
	 */
	public String getRegenFileName(String qualifier) { return "Regeneration Required!" + (qualifier != null ? qualifier : ""); }
	
	/**
	 * Acts only when the server-direction preference is true. It takes the last indicator file
	 * found and treats the text after the marker as the version suffix. A name with nothing but
	 * blanks after the marker is ignored and leaves detected false.
	 */
	public Boolean detectRegeneration() {
		Boolean detected = false;		
		if (Preference.getInstance().getServerDirection()) {
			String[] fileNames = Utility.getFiles("Regeneration Required!");		
			if (fileNames != null && fileNames.length > 0) {
				String fileName = fileNames[fileNames.length-1];	// for now, we'll just process the last one in the list of regen indication files
				if (logger_c.isDebugEnabled()) logger_c.debug("Filename, {}, found and will be processed. Files found count = {}", fileName, fileNames.length);
				// Splitting on the marker puts the suffix in the last element, e.g. "Regeneration
				// Required!_v3.1" splits into "" and "_v3.1", which starts a regeneration with
				// regenerationVersion "_v3.1".
				String[] versions = fileName.split("Regeneration Required!");
				if (versions != null && versions.length > 1) {
					String sourceVersion = versions[versions.length-1];
					if (Strings.isNotBlank(sourceVersion)) {
						detected = true;
						// clearRebuild runs before the version and flag are set, because it blanks
						// both of them.
						clearRebuild();
						setRegenerationVersion(sourceVersion);
						setRegeneration(true);
						ResourceManager.postStatusNote(TextI18n.getString("ControllerCuttingBoard.UPDATE_REGEN_IN_PROGRESS"));
					}
					if (logger_c.isDebugEnabled()) logger_c.debug("Source version, {}>", sourceVersion);
				}
			}
		}		
		return detected;
	}
	
	public String getRegenVersion(String qualifier) {
		// Strips the "_v" prefix, e.g. "_v3.1" becomes "3.1"; blank input, or input without the
		// prefix, gives an empty string.
		return Strings.isNotBlank(qualifier) && qualifier.startsWith("_v") ? qualifier.substring(2) : "";
	}
	
	public ULocale getLocale() { return locale; }
	public void setLocale(ULocale l) { locale = l; }
	 
	public String getLogFileName() { return logFileName; }
	public void setLogFileName(String fileName) { logFileName = fileName; }
	
	/**
	 * These return the live set fields, so a change made by one caller is seen by every later
	 * caller.
	 */
	public final Set<String> getDisplayUnitSelections() { return displayUnitSelections; }
	public final Set<String> getDisplayNumberRepresentationSelections() { return displayNumberRepresentationSelections; }
	
	public String getLastImportDirectory() { return lastImportDirectory; }
	public void setLastImportDirectory(String value) { lastImportDirectory = value; }
	public String getLastExportDirectory() { return lastExportDirectory; }
	public void setLastExportDirectory(String value) { lastExportDirectory = value; }
	
	/**
	 * Joins by plain concatenation; on Windows the application directory already ends with a
	 * separator, as resolveApplicationDirectory produces it.
	 */
	public String getDefPreferencesFileName() { return getPreferencesDirectory() + ProvisionIf.getUserPrefsFileName(); }
	public String getPreferencesDirectory() {
		// Windows keeps preferences beside the application; other hosts use the rooted config
		// directory.
		String preferencesDir = SystemUtils.IS_OS_WINDOWS ? getApplicationDirectory() : ProvisionIf.getRootedConfigDirectory();
		return preferencesDir;
	}
	public String getApplicationDirectory() { return applicationDirectory; }
	public void setApplicationDirectory(String directoryName) { applicationDirectory = directoryName; }
	/**
	 * Based on the working directory rather than the artifact directory; close hands it to
	 * Log.shutdownLogging.
	 */
	public String getStartupLogDirectory() { return FilenameUtils.concat(System.getProperty("user.dir"), ProvisionIf.getLogDirectorySuffix()); }
	
	public Boolean getMoveArtifactDirectory() { return moveArtifactDirectory; }
	public void setMoveArtifactDirectory(Boolean move) { moveArtifactDirectory = move; }
	public String getNewArtifactDirectory() { return newArtifactDirectory; }
	/**
	 * Returns the value just stored so callers can use it inline.
	 */
	public String setNewArtifactDirectory(String directory) { newArtifactDirectory = directory; return newArtifactDirectory; }
	
	public static OperationalState getOperationalState() { return operationalState; }
	public static void setOperationalState(OperationalState state) { operationalState = state; }
	/**
	 * These compare by identity against the shared state; before initialize runs the state is
	 * none_c, so all three return false.
	 */
	public static Boolean isStateInitializing() { return OperationalState.initializing_c == operationalState; }
	public static Boolean isStateRunning() { return OperationalState.running_c == operationalState; }
	public static Boolean isStateClosing() { return OperationalState.closing_c == operationalState; }
	
	public static StatusCode getStatusCode() { return statusCode; }
	public static void setStatusCode(StatusCode code) { statusCode = code; }
	public static Boolean isStatusCancelled() { return StatusCode.cancelled_c == statusCode; }
	public static Boolean isStatusRegenerate() { return StatusCode.regenerate_c == statusCode; }
	public static Boolean isStatusSuccess() { return StatusCode.success_c == statusCode; }
	
	public Boolean getMoveDatabase() { return moveDatabase; }
	public void setMoveDatabase(Boolean move) { moveDatabase = move; }
	public Boolean getRemoveDatabase() { return removeDatabase; }
	public void setRemoveDatabase(Boolean remove) { removeDatabase = remove; }
	
	/**
	 * Every host path below hangs off the artifact directory held by Preference, so the paths
	 * follow it when close moves the directory and updates the preference.
	 */
	public String getDbLocation() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), "database"); }
	public String getGraphDbLocation() { return FilenameUtils.concat(getDbLocation(), DbGraphIf.graphDbDirectoryName_c); }
	public String getIndexingBackEndLocation() { return FilenameUtils.concat(getDbLocation(), DbGraphIf.lucene_c); }
	public String getBuildTimeUtc() { return buildTimeUtc; }
	public String getHelpFilenameOnHost() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), ProvisionIf.getHelpFilename()); }
	public String getConfigurationDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), "configuration/"); }
	public String getHelpDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), "help/"); }
	public String getImportDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), defImportDirectory_c); }
	public String getExportDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), defExportDirectory_c); }
	public String getLogDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), ProvisionIf.getLogDirectorySuffix()); }
	public String getTempDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), defTempDirectory_c); }
	public String getUpdateInProgressDirectory() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), defUpdateDirectory_c); }
	public String getDietaryReferenceTemplateFileNameOnHost() { return FilenameUtils.concat(getImportDirectory(), ProvisionIf.getDietaryReferenceTemplateFileName()); }
	public String getMealTemplateFileNameOnHost() { return FilenameUtils.concat(getImportDirectory(), ProvisionIf.getMealTemplateFileName()); }
	public String getRecipeTemplateFileNameOnHost() { return FilenameUtils.concat(getImportDirectory(), ProvisionIf.getRecipeTemplateFileName()); }
	public String getBerkeleyDbJeConfigFileNameOnHost() { return FilenameUtils.concat(getGraphDbLocation(), "je.properties"); }
	public String getGremlinRemoteConfigFileNameOnHost() { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), "configuration/remote-objects.yaml"); }
	/**
	 * Joins a file under the configuration folder, or under the import folder in the next method;
	 * FilenameUtils.concat normalizes separators and returns null when the result cannot be
	 * normalized.
	 */
	public String getFqPerConfigOnHost(String fileName) { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), "configuration/" + fileName); }
	public String getFqPerImportOnHost(String fileName) { return FilenameUtils.concat(Preference.getInstance().getArtifactDirectory(), "import/" + fileName); }
	public String getLicenseForAppFileNameOnHost() { return FilenameUtils.concat(getHelpDirectory(), ProvisionIf.getLicenseForAppFileName()); }
	public String getLicenseForThirdPartyFileNameOnHost() { return FilenameUtils.concat(getHelpDirectory(), ProvisionIf.getLicenseForThirdPartyFileName()); }
	public String getReadmeStartFileNameOnHost() { return FilenameUtils.concat(getHelpDirectory(), ProvisionIf.getReadmeStartFilename()); }
	public String getApplicationFileName() { return appFileName; }
	public String getFqApplicationImageName() { return FilenameUtils.concat(ProvisionIf.getRootedConfigDirectory(), ProvisionIf.getApplicationImageName()); }
	public String getFqApplicationImageNameUnix() { return FilenameUtils.concat(ProvisionIf.getRootedConfigDirectory(), ProvisionIf.getApplicationImageNameUnix()); }
	public String getSmartGraphPropertyFileNameOnHost() { return FilenameUtils.concat(getConfigurationDirectory(), ProvisionIf.getSmartGraphPropertyFileName()); }
	public String getSmartGraphStyleSheetFileNameOnHost() { return FilenameUtils.concat(getConfigurationDirectory(), ProvisionIf.getSmartGraphStyleSheetFileName()); }
	
	public String getFdcFoodUrl() { return fdcFoodUrl; }
	public void setFdcFoodUrl(String url) { fdcFoodUrl = url; }
	public String getFdcFoodsUrl() { return fdcFoodsUrl; }
	public void setFdcFoodsUrl(String url) { fdcFoodsUrl = url; }
	public String getFdcFoodsSearchUrl() { return fdcFoodsSearchUrl; }
	public void setFdcFoodsSearchUrl(String url) { fdcFoodsSearchUrl = url; }
	public HostServices getHostServices() { return hostServices; }
	public void setHostServices(HostServices hostServices) { this.hostServices = hostServices; }
	
	/**
	 * Both pools are created on first request and reused afterwards; close shuts the fixed pool
	 * down immediately and the scheduled pool gracefully at its very end.
	 */
	public ExecutorService getFixedExecutorService() { if (fes == null) fes = Executors.newFixedThreadPool(maxNumberFixedThreads_c); return fes; }
	public ScheduledExecutorService getScheduledExecutorService() {	if (ses == null) ses = Executors.newScheduledThreadPool(maxNumberScheduledThreads_c); return ses; }
	
	public double getAvailableScreenWidth() { return availableScreenWidth; }
	public double getAvailableScreenHeight() { return availableScreenHeight; }
		
	// ************************ CONTEXT AND LIFECYCLE METHODS ************************
	private Boolean initialize() {
		Boolean success = true;
		// Starts the overall startup timer; processEvent ends and logs it once provisioning
		// completes.
		elapsedTime.start(applicationStartLabel_c);
		operationalState = OperationalState.initializing_c;	
		// begin classes used for running
		Lighthouse.getInstance();																// Lighthouse will be required for event listening
		Keyword.getInstance();																	// Make sure that SmartGraph can reference the appropriate AbledKeyword
		@SuppressWarnings("unused") ControllerMeal cm = new ControllerMeal();	// ControllerMeal must be run in-context as it provisions RecipeGrmt
		success = initializeMeta();
		if (success) success = initializePreferences();
		if (success) success = initializeFiles();
		if (success) {
			success = initializeDatabase();
			if (!success) setStatusCode(StatusCode.cancelled_c);
		}
		return success;
	}
	
	/**
	 * Reads the build metadata, then compares the running Java version with the build JDK. On a
	 * mismatch the user may continue anyway or quit, and quitting cancels startup.
	 */
	private Boolean initializeMeta() {
		Boolean success = importAppMetaData();
		if (success && !isRequiredJavaVersionAvailable()) {
			String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.POTENTIAL_EXECUTION_FAILURE"), availableJavaVersionStr, jdkBuildVersionStr);
			Boolean proceed = UiUtility.continueOrQuitQuery(ProvisionIf.getApplicationName(), msg);
			if (!proceed) {
				setStatusCode(StatusCode.cancelled_c);
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Takes the working directory and appends a separator, e.g. /opt/app becomes /opt/app/, so
	 * later code can append file names directly.
	 */
	String resolveApplicationDirectory() {
		String applicationDirectory = Paths.get("").toAbsolutePath().toString() + File.separator;
		setApplicationDirectory(applicationDirectory);
		return applicationDirectory;
	}
	
	private Boolean initializePreferences() {
		Boolean success = true;
		String applicationDirectory = resolveApplicationDirectory();
		// On non-Windows hosts the directory is created if missing; a failure ends preference
		// setup at once.
		if (!SystemUtils.IS_OS_WINDOWS) { success = Utility.createDirectories(applicationDirectory, (FileAttribute[]) null); if (!success) return success; }
		if (logger_c.isInfoEnabled()) {												// defaults
			String hostName = SystemUtils.getHostName();
			// SystemUtils may give no host name, so the name is then looked up from the local
			// address; a failed lookup is only logged.
			if (Strings.isBlank(hostName)) {
				try { hostName = InetAddress.getLocalHost().getHostName(); } 
				catch (UnknownHostException e) { Utility.logException(e); }
			}
			logger_c.info("Initializing ...\n"
					+ "user.home = {}, host.name = {}, os.arch = {}, os.name = {}, os.version = {},\n"
					+ "default data directory = {}, resource path = {}, executable.location = {},\n"
					+ "isJavaFxApplicationThread = {}, db.testMode = {}", 
					SystemUtils.USER_HOME, hostName, SystemUtils.OS_ARCH, SystemUtils.OS_NAME, SystemUtils.OS_VERSION,
					getApplicationDirectory(), ProvisionIf.getAppResourceAbsPath(), Utility.getExecutableLocation(),
					Platform.isFxApplicationThread(), isTestMode());
		}
		// Preferences must load first, because the log directory and every later path come from
		// the artifact directory they hold.
		Preference preference = Preference.getInstance();
		success = preference.initialize();
		if (success) success = Utility.createDirectory(getLogDirectory());
		if (success) {
			// Logging is reconfigured at the preference's level once the log directory exists; the
			// returned file name is kept for getLogFileName.
			Level level = preference.getLevel();														// Archive and reconfigure log file
			String logFileName = Log.initializeLogging(getApplicationDirectory(), preference.getArtifactDirectory(), true, level);
			setLogFileName(logFileName);
			// Each URL takes a stored Java preference if one is present; otherwise it is the FDC
			// base plus "/v1/" plus its own path, so a base B gives B/v1/foods/search/ for search.
			String fdcVersionedUrl = preference.getFdcUrl() + "/v1/";
			Preferences javaPreferences = preference.getJavaPreferences();
			setFdcFoodUrl(javaPreferences.get("FdcFoodUrl", fdcVersionedUrl + "food/"));
			setFdcFoodsUrl(javaPreferences.get("FdcFoodsUrl", fdcVersionedUrl + "foods/"));
			setFdcFoodsSearchUrl(javaPreferences.get("FdcFoodsSearchUrl", fdcVersionedUrl + "foods/search/"));
			// Import and export dialogs start in the default folders under the artifact directory.
			setLastImportDirectory(getImportDirectory());
			setLastExportDirectory(getExportDirectory());
			Utility.initializePostProvision();
		}
		return success;
	}
	
	/**
	 * Validates the stored versions and notes whether the graph is new. It then posts reference
	 * loading to the FX thread and returns at once, so its result covers only the synchronous
	 * part. The outcome of loading reaches processEvent through APPLICATION_PROVISIONED.
	 */
	private Boolean initializeDatabase() {
		Boolean greenFieldEffectivelyFinal;
		Boolean success = true;
		DbGraphIf dbIf = DbGraphIf.getInstance();
		// This local status hides the static field of the same name; it decides both the cancel
		// branch here and the regeneration request further down.
		StatusCode statusCode = dbIf.validateVersions();
		// On cancel the graph is kept and initialized is set true, so close takes its full
		// teardown branch and closes the database there.
		if (statusCode == StatusCode.cancelled_c) { graph = dbIf.getJanusGraph(); initialized = true; setStatusCode(statusCode); return false; }	// data inconsistent				
		try {
			// isInitialized is read inside try, so an exception from the database layer becomes a
			// posted status error and a false result.
			if (!dbIf.isInitialized()) ResourceManager.postStatusNote(TextI18n.getString("Database.INITIALIZING_FIRST_USE"));
		} catch (Exception e) {
			if (logger_c.isErrorEnabled()) logger_c.error("Unable to initialize with database {}{}{}", e.toString(), Lit.eol_c, e.getStackTrace());
			String msg = MessageFormat.format(TextI18n.getString("Database.INITIALIZATION_FAILURE"), e.toString());
			ResourceManager.postStatusError(msg);
			return false;
		}
		// A database not yet initialized means first use, so the launcher shortcut is offered once
		// provisioning succeeds.
		if (!dbIf.isInitialized()) setPromptForShortcut(true); else setPromptForShortcut(false);		
		graph = dbIf.getJanusGraph();
		if (graph != null &&  graph.isOpen()) {
			// Captured in an effectively final local so the lambda can use it; true means the
			// loads below populate a fresh graph.
			greenFieldEffectivelyFinal = !dbIf.isInitialized();
			Platform.runLater(()-> {																		// Some of the languages, like GERMAN, may not be readable unless the fonts had a chance to initialize
				// A cleaned database skips every load and goes straight to initializeFinal.
				if (dbIf.isCleaned()) initializeFinal();
				else {
					// The loads run in the dependency order the step comments give, e.g.
					// CookingReference after FoodUnit and NutritionProfile after Nutrient.
					try {
						String label = elapsedTime.start("LanguageReference load");	// prevent subsequent calls from creating duplicates
						Inflector.getInstance();												// anything that has single entity but pluralizable name must referencePluralize anchoring
						LanguageReference.getInstance().load(greenFieldEffectivelyFinal); 
						elapsedTime.end(label);
						label = elapsedTime.start("FoodUnit load");					// AbledAnchor for "each"
			        	FoodUnit.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			    		label = elapsedTime.start("MeasurementReference load");		// AbledAnchor for measures
			        	MeasurementReference.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("Tag load");							// pre-referenced by BaseUnit
			        	Tag.getInstance().load(greenFieldEffectivelyFinal); 
			        	elapsedTime.end(label);
						label = elapsedTime.start("DietaryReference load");			// pre-referenced by Nutrient
			        	DietaryReference.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("NutrientReference load");		// pre-referenced by Nutrient
			        	NutrientReference.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("Nutrient load");
			        	Nutrient.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("CookingReference load");			// requires FoodUnits to be loaded
			        	CookingReference.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
						label = elapsedTime.start("ConversionProfile load");		// requires Measurement
			        	ConversionProfile.getInstance().load(greenFieldEffectivelyFinal); 
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("NutritionProfile load");		// requires Nutrient for JSON data integrity
			        	NutritionProfile.getInstance().load(greenFieldEffectivelyFinal); 
			        	elapsedTime.end(label);
						label = elapsedTime.start("Food load");
			        	Food.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("Note load");
			        	Note.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
			        	label = elapsedTime.start("Quote load");
			        	Quote.getInstance().load(greenFieldEffectivelyFinal);
			        	elapsedTime.end(label);
						// Reached only if every load succeeded; an exception from any load skips
						// it and leaves initialized false.
						initializeFinal();
					} 
					catch (Exception e) {
			        	initialized = false;
			    		if (logger_c.isErrorEnabled()) logger_c.error("Failed to synchronize with database {}{}{}", e.toString(), Lit.eol_c, e.getStackTrace());
					}
				}
				// Fired whether loading succeeded or failed, carrying initialized in a one-element
				// list that processEvent reads as the success flag.
				ControllerIf.fireEvent(AppEvent.APPLICATION_PROVISIONED, new ArrayList<Boolean>(Arrays.asList(initialized)));
			});
			// Posted after the load runnable, and runLater runs tasks in posting order, so
			// regeneration starts only after loading has run.
			if (success && statusCode == StatusCode.regenerate_c)
				Platform.runLater(()-> ControllerCuttingBoard.initiateDbRegeneration(getVersion()));			
		}
		else { // database synch could not be commenced
			// A missing or closed graph ends startup with false.
			if (logger_c.isErrorEnabled()) logger_c.error("Unable to open JanusGraph database");
			return false;
		}
		return success;
	}
	
	/**
	 * Runs on the FX thread after loading, or directly for a cleaned database. It leaves rebuild
	 * state at its defaults, registers the XML importers and builds the importables list before
	 * marking the singleton initialized.
	 */
	private void initializeFinal() {		// regen/rebuild MUST FOLLOW DB init
		setRegeneration(false);		// reset these always. That is, we have checked for and handled rebuild/regen
		regenerationVersion = "";
		rebuildIndex = 0;
		clearRebuild();					// initializes rebuilding
		this.initializeImportables();
		this.initialized = true;	
	}
	
	/**
	 * Each step runs even if an earlier one failed, so one missing resource does not stop the
	 * rest; the result is false if any step failed. Directories come before the files copied into
	 * them: the graph directory before je.properties, and the import directory before the
	 * templates.
	 */
	private Boolean initializeFiles() {
		Boolean success = true;
		String label = elapsedTime.start("Resource setup");
		if (!Utility.createDirectory(Preference.getInstance().getArtifactDirectory())) success = false;
		if (!Utility.createDirectory(getConfigurationDirectory())) success = false;
		if (!Utility.createDirectory(getGraphDbLocation())) success = false;			
		if (!Utility.copyResource(ProvisionIf.getBerkeleyDbJeConfigFileName(), getBerkeleyDbJeConfigFileNameOnHost())) success = false;
		if (!Utility.createDirectory(getImportDirectory())) success = false;
		if (!initializeTemplateFiles()) success = false;
		if (!Utility.createDirectory(getExportDirectory())) success = false;
		if (!Utility.createDirectory(getHelpDirectory())) success = false;	
		if (!Utility.copyResource(ProvisionIf.getHelpResourceFileName(), getHelpFilenameOnHost())) success = false;					
		if (!Utility.createDirectory(ProvisionIf.getRootedConfigDirectory())) success = false;
		if (!Utility.copyResource(ProvisionIf.getGremlinRemoteConfigFileName(), getGremlinRemoteConfigFileNameOnHost())) success = false;	
		if (!Utility.copyResource(ProvisionIf.getReadmeStartResourceName(), getReadmeStartFileNameOnHost())) success = false;	
		if (!Utility.copyResource(ProvisionIf.getLicenseForAppResourceName(), getLicenseForAppFileNameOnHost())) success = false;	
		if (!Utility.copyResource(ProvisionIf.getLicenseForThirdPartyResourceName(), getLicenseForThirdPartyFileNameOnHost())) success = false;	
		if (!Utility.copyResource(ProvisionIf.getSmartGraphPropertyResourceName(), getSmartGraphPropertyFileNameOnHost())) success = false;
		if (!Utility.copyResource(ProvisionIf.getSmartGraphStyleSheetResourceName(), getSmartGraphStyleSheetFileNameOnHost())) success = false;
		
		exportAppIcon();		// can do here because JFX is initialized by this point
		elapsedTime.end(label);
		return success;
	}
	
	/**
	 * Unix hosts get the templates through copyResourceToUnix with UTF-16 as the charset; other
	 * hosts get a plain resource copy. Every template is attempted, and any single failure makes
	 * the result false.
	 */
	public Boolean initializeTemplateFiles() {
		Boolean success = true;
		if (SystemUtils.IS_OS_UNIX) {
			if (!Utility.copyResourceToUnix(ProvisionIf.getDietaryReferenceTemplateResourceName(), getDietaryReferenceTemplateFileNameOnHost(), StandardCharsets.UTF_16)) success = false;
			if (!Utility.copyResourceToUnix(ProvisionIf.getMealTemplateResourceName(), getMealTemplateFileNameOnHost(), StandardCharsets.UTF_16)) success = false;
			if (!Utility.copyResourceToUnix(ProvisionIf.getRecipeTemplateResourceName(), getRecipeTemplateFileNameOnHost(), StandardCharsets.UTF_16)) success = false;
		}
		else {
			if (!Utility.copyResource(ProvisionIf.getDietaryReferenceTemplateResourceName(), getDietaryReferenceTemplateFileNameOnHost())) success = false;
			if (!Utility.copyResource(ProvisionIf.getMealTemplateResourceName(), getMealTemplateFileNameOnHost())) success = false;
			if (!Utility.copyResource(ProvisionIf.getRecipeTemplateResourceName(), getRecipeTemplateFileNameOnHost())) success = false;
		}
		return success;
	}
	
	/**
	 * Untethers the reference singletons and empties both the importer registry and the
	 * importables list; shutDown calls it before close.
	 */
	public void clearImportables() {
		LanguageReference.getInstance().untether();
		DietaryReference.getInstance().untether();
		DriContainer.getInstance().untether();
		NutrientReference.getInstance().untether();
		CookingReference.getInstance().untether();
		RetentionFactor.getInstance().untether();
		YieldFactor.getInstance().untether();
		FoodUnitReference.getInstance().untether();
		MeasurementReference.getInstance().untether();
		importMap.clear();
		importables.clear();
	}
	
	/**
	 * Registers each type's XML parser, then builds the list that getNextImportable walks. The
	 * list runs from LanguageReference first to Recipe and Meal last. RecipeGrmt registers a
	 * parser but is not in the list, while RetentionFactor and YieldFactor are.
	 */
	public void initializeImportables() {
		LanguageReference.getInstance().registerXmlParser();
        FoodUnit.getInstance().registerXmlParser();
    	Tag.getInstance().registerXmlParser();
		DietaryReference.getInstance().registerXmlParser();
    	NutrientReference.getInstance().registerXmlParser();
    	Nutrient.getInstance().registerXmlParser();
    	RetentionFactor.getInstance().registerXmlParser();
    	YieldFactor.getInstance().registerXmlParser();
		ConversionProfile.getInstance().registerXmlParser();
		NutritionProfile.getInstance().registerXmlParser();
    	Food.getInstance().registerXmlParser();
    	Recipe.getInstance().registerXmlParser();
    	RecipeGrmt.getInstance().registerXmlParser();
    	Meal.getInstance().registerXmlParser();
		Note.getInstance().registerXmlParser();
		Quote.getInstance().registerXmlParser();

		importables = new ArrayList<XmlAbled>(Arrays.asList( 
				LanguageReference.getInstance(), FoodUnit.getInstance(), Tag.getInstance(),  
				DietaryReference.getInstance(), NutrientReference.getInstance(), Nutrient.getInstance(),		
				RetentionFactor.getInstance(), YieldFactor.getInstance(), 
				ConversionProfile.getInstance(), NutritionProfile.getInstance(),
				Food.getInstance(), Note.getInstance(), Quote.getInstance(),	
				Recipe.getInstance(), Meal.getInstance() ) );
		FoodUnitReference.getInstance();	// do this after co-dependencies are imported
	}
	
	/**
	 * Deferred to the FX thread. It writes the platform's icon file only if none exists, so an
	 * existing icon is never replaced; hosts that are neither Windows nor Unix get no icon.
	 */
	private void exportAppIcon() {
		Platform.runLater(() -> {
			String resourceName = null;
			String destinationFileName = null;
			if (SystemUtils.IS_OS_WINDOWS) { resourceName = ProvisionIf.getCuttingBoardImageResourceName();
				destinationFileName = getFqApplicationImageName(); }
			else if (SystemUtils.IS_OS_UNIX) { resourceName = ProvisionIf.getCuttingBoardImageUnixResourceName();
				destinationFileName = getFqApplicationImageNameUnix(); }
			if (resourceName != null && destinationFileName != null) {
				File file = new File(destinationFileName);
				if (!file.exists()) Utility.exportResource(resourceName,  destinationFileName, false);
			}
		});
	}
	
	/**
	 * Runs on the FX thread after a successful first-use provisioning. On Windows it asks before
	 * creating a desktop shortcut, and only when none exists. On Unix it writes launcher files
	 * without asking and removes Windows leftovers. Any other host gets a posted error.
	 */
	private void initializeLauncher() {
		Platform.runLater(() -> {
			String userHome = SystemUtils.USER_HOME;
			String shortCutFileName = null;
			if (SystemUtils.IS_OS_WINDOWS) {			
				shortCutFileName = userHome + File.separator + "Desktop" + File.separator + ProvisionIf.getAppShortcutFileName();
				File existingShortCutFile = Utility.fileExists(shortCutFileName);
				if (existingShortCutFile == null) {
					// A yes exports the batch and script files into the application directory and
					// removes any Unix script found there.
					Boolean yes = UiUtility.yesOrNoQuery(managedObject_c, class_c, TextI18n.getString("Controller.WANT_SHORTCUT"));
					if (yes) {
						String appBatchLocation = getApplicationDirectory() + ProvisionIf.getApplicationWindowsBatchFileName();
						Utility.exportResource(ProvisionIf.getWindowsBatchResourceName(), appBatchLocation, false);
						
						String appScriptLocation = getApplicationDirectory() + ProvisionIf.getApplicationWindowsScriptFileName();
						Utility.exportResource(ProvisionIf.getWindowsScriptResourceName(), appScriptLocation, false);				
						Utility.deleteFile(getApplicationDirectory() + ProvisionIf.getApplicationUnixScriptFileName());
						
						String systemRoot = System.getenv("WINDIR");
						Path psPath = Paths.get(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
						String appTarget = psPath.toString();
						
						createWindowsShortCutLink(shortCutFileName, appScriptLocation);
					}
					else {
						if (logger_c.isTraceEnabled()) logger_c.trace("No shortcut requested");
					}
				}
				else {
					if (logger_c.isTraceEnabled()) logger_c.trace("Shortcut already exists");
				}
			}
			else if (SystemUtils.IS_OS_UNIX) {
				// Only a user-type installation has the launch script exported into the
				// application directory.
				Installation.TypeEnum t = Installation.getInstallationType();
				if (t.equals(Installation.TypeEnum.User_c)) {
					String appScriptLocation = getApplicationDirectory() + ProvisionIf.getApplicationUnixScriptFileName();
					Utility.exportResource(ProvisionIf.getUnixScriptResourceName(), appScriptLocation, true);
				}
				
				// The desktop entry goes into an applications folder, created if needed, but only
				// when the user data directory already exists; an existing entry is left alone.
				String defUserDataDir = userHome + File.separator + ProvisionIf.getUserDataDirectoryUnix();
				File file = new File(defUserDataDir);			// this directory defined by LINUX build system
				if (file.exists()) {
					String shortCutDir = defUserDataDir + File.separator + "applications";
					Utility.createDirectory(shortCutDir);
					shortCutFileName = shortCutDir + File.separator + ProvisionIf.getAppShortcutFileNameUnix();
					file = new File(shortCutFileName);
					if (!file.exists()) {
						try {
							OutputStream f = Files.newOutputStream(Paths.get(shortCutFileName));
							f.write(getShortCutFileContentUnix().getBytes());
							f.close();
							// Executable permission is set only after the stream is closed and the
							// file exists.
							if (file.exists()) file.setExecutable(true);
						} catch (IOException e) { Utility.logException(e); }
					}
				}
				// redundantly check for existing windows conffiles to delete
				Utility.deleteFile(getApplicationDirectory() + ProvisionIf.getApplicationWindowsBatchFileName());
				Utility.deleteFile(getApplicationDirectory() + ProvisionIf.getApplicationWindowsScriptFileName());
				Utility.deleteFile(getFqApplicationImageName());
			}
			else ResourceManager.postStatusError(TextI18n.getString("System.NO_SHORTCUT_CREATED"));
		});
	}
	
	/**
	 * Builds a .lnk that starts PowerShell on the script, with no profile and the execution policy
	 * bypassed for that run. The working directory is the script's folder, and the icon is the
	 * exported Windows image. The drive root of the PowerShell path, such as C:\, goes to
	 * setLocalTarget. Write errors are logged, not reported to the caller.
	 */
	private void createWindowsShortCutLink(String shortCutFileName, String appScriptLocation) {
		String systemRoot = System.getenv("WINDIR");
		Path psPath = Paths.get(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
		String appTarget = psPath.toString();	// note some arguments are needed, as included below
		String appCmdArguments = " -NoProfile -ExecutionPolicy Bypass -File \"" + appScriptLocation + "\"";
		String iconLocation = getFqApplicationImageName();
		
		ShellLink sl = new ShellLink().setWorkingDir(FilenameUtils.getFullPathNoEndSeparator(appScriptLocation))
			    .setCMDArgs(appCmdArguments)
			    .setIconLocation(iconLocation);
		Path targetPath = Paths.get(appTarget).toAbsolutePath();
		String root = targetPath.getRoot().toString();
		
		try {
			new ShellLinkHelper(sl)
			    .setLocalTarget(root, appTarget, ShellLinkHelper.Options.ForceTypeFile)		
			    .saveTo(shortCutFileName);
		} catch (IOException e) {
			Utility.logException(e);
		} catch (ShellLinkException e) {
			Utility.logException(e);
		}
	}
	
	/**
	 * Builds a desktop entry for the Unix launcher. appDir ends with a separator from
	 * resolveApplicationDirectory, so appending the script name forms its full path. An install
	 * under /usr/bin runs the packaged command instead and sets no Path line.
	 */
	private String getShortCutFileContentUnix() {
		StringBuffer sb = new StringBuffer("[Desktop Entry]");
			sb.append(System.lineSeparator()).append("Type=Application");
			sb.append(System.lineSeparator()).append("Name=").append(CuttingBoard.title_c).append(" (custom)");
			sb.append(System.lineSeparator()).append("GenericName=Recipe Management Tool");
			sb.append(System.lineSeparator()).append("Comment=Recipes, Meals, and Nutrition");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()).append("# EXECUTION");
			String appDir = getApplicationDirectory();
			if (appDir.startsWith("/usr/bin"))
			{	sb.append(System.lineSeparator()).append("Exec=CuttingBoard");		// Deb, RPM installation only (named by package)
			}
			else {
				sb.append(System.lineSeparator()).append("Path=").append(appDir);
				sb.append(System.lineSeparator()).append("Exec=").append(appDir).append(ProvisionIf.getApplicationUnixScriptFileName());
			}
			sb.append(System.lineSeparator()).append("Icon=").append(this.getFqApplicationImageNameUnix());		
			sb.append(System.lineSeparator()).append("Terminal=false");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()).append("# CATEGORIES (determines menu placement)");
			sb.append(System.lineSeparator()).append("Categories=Utility;X-Food;X-Health;X-Nutrition;");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()).append("# LOCALIZATION & BEHAVIOR");
			sb.append(System.lineSeparator()).append("Keywords=recipe;cooking;kitchen;meal;food;nutrition;");
			sb.append(System.lineSeparator()).append("StartupNotify=true");
			sb.append(System.lineSeparator()).append("MimeType=x-scheme-handler/cuttingboard;");
			sb.append(System.lineSeparator());
		return sb.toString();
	}	
	
	/**
	 * Moves the artifact directory to the requested location. If the target is already taken, the
	 * existing directory is first moved aside to a uniquely qualified name; the returned result is
	 * that of the main move. Missing names or a missing source give false. Messages go to the
	 * debug log, or to standard output when debug is off.
	 */
	private Boolean moveArtifactDirectory() {
		Boolean success = true;
		String oldDirectoryName = Preference.getInstance().getArtifactDirectory();
		String newDirectoryName = getNewArtifactDirectory();
		if (oldDirectoryName != null && newDirectoryName != null) { 
			StringBuffer sb = new StringBuffer("Attempting move of old artifact directory at, ");
				sb.append(oldDirectoryName);
				sb.append(", to new location, ");
				sb.append(newDirectoryName);
			if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
			else System.out.println(sb.toString());
			File oldDirectory = new File(oldDirectoryName);
			if (oldDirectory.exists()) {
				File newDirectory = new File(newDirectoryName);
				if (newDirectory.exists()) {
					String saveDirectoryName = Utility.uniquelyQualifyFileName(newDirectoryName);
					File saveDirectory = new File(saveDirectoryName);
					success = Utility.moveDirectory(newDirectory, saveDirectory);
					sb = new StringBuffer("Move attempt for existing artifact directory at, ");
						sb.append(oldDirectoryName);
						sb.append(", must first move a pre-existing directory found at ");
						sb.append(newDirectoryName);
						sb.append(", to new location, ");
						sb.append(saveDirectoryName);
						sb.append(", to make way. Success = ");
						sb.append(success.toString());
					if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
					else System.out.println(sb.toString());
				}
				success = Utility.moveDirectory(oldDirectory, newDirectory);
				sb = new StringBuffer("Move attempt of old artifact directory at, ");
					sb.append(oldDirectoryName);
					sb.append(", to new location, ");
					sb.append(newDirectoryName);
					sb.append(", was ");
					sb.append((success ? "" : "un"));
					sb.append("successful");
				if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
				else System.out.println(sb.toString());
			}
			else {
				success = false;
				sb = new StringBuffer("Old artifact directory, ");
				sb.append(oldDirectoryName);
				sb.append(", cannot be accessed");
				if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
				else System.out.println(sb.toString());
			}
		}
		else {
			success = false;
			String msg = "Old artifact directory name is not specified";
			if (logger_c.isErrorEnabled()) logger_c.error(msg);
			else System.out.println(msg);
		}
		return success;
	}
	
	/**
	 * Deletes the whole database directory under the artifact directory and returns true only if
	 * it existed and was removed; close calls this when removal was requested.
	 */
	private Boolean removeDatabase() {
		Boolean success = false;
		String dbDirectoryName = getDbLocation();
		if (Strings.isNotBlank(dbDirectoryName)) {
			StringBuffer sb = null;
			File dbDirectory = new File(dbDirectoryName);
			if (dbDirectory.exists()) {
				try {
					FileUtils.deleteDirectory(dbDirectory);
					sb = new StringBuffer("Database directory, ");
					sb.append(dbDirectoryName);
					sb.append(", has been removed");
					if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
					else System.out.println(sb.toString());
					success = true;
				} catch (IOException e) {
					sb = new StringBuffer("Unable to remove database directory, ");
					sb.append(dbDirectoryName);
					if (logger_c.isErrorEnabled()) logger_c.error(sb.toString());
					else System.out.println(sb.toString());
				}
			}
			else {
				sb = new StringBuffer("Database directory, ");
				sb.append(dbDirectoryName);
				sb.append(", cannot be accessed");
				if (logger_c.isErrorEnabled()) logger_c.error(sb.toString());
				else System.out.println(sb.toString());
			}
		}
		else {
			String msg = "Database directory name is not specified";
			if (logger_c.isErrorEnabled()) logger_c.error(msg);
			else System.out.println(msg);
		}
		return success;
	}
	
	/**
	 * Deletes a suffixed copy, e.g. .../database plus "_v3.1" gives .../database_v3.1. A blank
	 * qualifier returns false without touching anything, so the live database directory is never
	 * the target here. Errors are logged as warnings.
	 */
	public Boolean removeDatabase(String qualifier) {
		Boolean success = false;
		String dbDirectoryName = getDbLocation();
		if (Strings.isNotBlank(dbDirectoryName) && Strings.isNotBlank(qualifier)) {
			dbDirectoryName += qualifier;
			File dbDirectory = new File(dbDirectoryName);
			if (dbDirectory.exists()) {
				try {
					FileUtils.deleteDirectory(dbDirectory);
					success = true;
				} catch (IOException|IllegalArgumentException e) { 
					if (logger_c.isWarnEnabled()) logger_c.warn("Unable to remove database directory, {}, due to: {}", dbDirectoryName, e.getCause()); 
				}
			}
		}
		return success;
	}
	
	/**
	 * Renames the live database to its path plus the qualifier. On success it creates the
	 * indicator file named by getRegenFileName(), which detectRegeneration finds on the next
	 * start. It refuses when the target already exists or the source is missing, and returns false
	 * for blank names.
	 */
	public Boolean moveDatabase(String qualifier) {
		Boolean success = true;
		StringBuffer sb = null;
		String oldDbDirectoryName = getDbLocation();
		if (Strings.isNotBlank(oldDbDirectoryName) && Strings.isNotBlank(qualifier)) {
			File oldDbDirectory = new File(oldDbDirectoryName);
			if (oldDbDirectory.exists()) {
				String newDbDirectoryName = oldDbDirectoryName + qualifier;
				sb = new StringBuffer("Attempting move of existing database at, ");
					sb.append(oldDbDirectoryName);
					sb.append(", to new location, ");
					sb.append(newDbDirectoryName);
				if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
				else System.out.println(sb.toString());
				File newDbDirectory = new File(newDbDirectoryName);
				if (!newDbDirectory.exists()) {
					success = Utility.moveDirectory(oldDbDirectory, newDbDirectory);
					if (success) {
						// Because close passes getRegenSuffix as the qualifier, the indicator's
						// suffix matches the new directory's suffix, which is how
						// cleanupRenegeration later finds both.
						String regenIndicationFileName = this.getRegenFileName();
						Utility.createFile(regenIndicationFileName);							
					}
					sb = new StringBuffer("Move attempt of existing database at, ");
						sb.append(oldDbDirectoryName);
						sb.append(", to new location, ");
						sb.append(newDbDirectoryName);
						sb.append(", was ");
						sb.append((success ? "" : "un"));
						sb.append("successful");
					if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
					else System.out.println(sb.toString());
				}
				else {
					success = false;
					sb = new StringBuffer("New database name, ");
					sb.append(newDbDirectoryName);
					sb.append(", already exists and should be manually moved or deleted");
					if (logger_c.isErrorEnabled()) logger_c.error(sb.toString());
					else System.out.println(sb.toString());
				}
			}
			else {
				success = false;
				sb = new StringBuffer("Existing database, ");
				sb.append(oldDbDirectoryName);
				sb.append(", cannot be accessed");
				if (logger_c.isDebugEnabled()) logger_c.debug(sb.toString());
				else System.out.println(sb.toString());
			}
		}
		else {
			success = false;
			sb = new StringBuffer("Either the existing database name, ");	
			sb.append(oldDbDirectoryName);	
			sb.append(", is not specified, or the qualifier, "); 
			sb.append(qualifier);
			sb.append(", is not specified");
			if (logger_c.isErrorEnabled()) logger_c.error(sb.toString());
			else System.out.println(sb.toString());
		}
		return success;
	}
	
	/**
	 * True when the artifact directory equals the application directory, ignoring case.
	 */
	public Boolean isInvalidConfiguration() {
		Boolean invalid = false;
		if (Preference.getInstance().getArtifactDirectory().equalsIgnoreCase(getApplicationDirectory())) {
			invalid = true;
		}
		return invalid;
	}
	
	/**
	 * Takes one of two teardown paths depending on initialized. The full path stops services and
	 * logging, then carries out the move and removal requests. The short path, for a failed
	 * startup, closes the database unless startup was cancelled and honours a removal request. For
	 * non-developers it also deletes the log config and preferences file. Test mode keeps the
	 * database open and skips Platform.exit.
	 */
	private void close() {
		Boolean isTestMode = isTestMode();
		Preference preference = Preference.getInstance();
		
		if (initialized) {
			preference.stripPreferences();
			if (fes != null) fes.shutdownNow();
	    	try { if (graph != null && !isTestMode) { DbGraphIf.getInstance().close(); graph = null; } }
	    	catch (Throwable t) { t.printStackTrace(); }
			// The HTTP client is released before logging shuts down.
			Unirest.shutDown();
			Log.shutdownLogging(getStartupLogDirectory(), isTestMode);
			Log.purgeLogFiles(getLogDirectory(), preference.getLogRetention());
			// Read and cleared before the move, so a failed artifact move can cancel the removal
			// rather than delete the database at a location that was not moved.
			Boolean removeDatabase = this.getRemoveDatabase();
			this.setRemoveDatabase(false);
			if (getMoveArtifactDirectory()) {
				if (moveArtifactDirectory()) {
					String newArtifactDirectory = getNewArtifactDirectory();
					// The preference and logging switch to the new location only when it differs
					// from the current one.
					if (newArtifactDirectory != null && !newArtifactDirectory.equals(preference.getArtifactDirectory())) {
						preference.setArtifactDirectory(newArtifactDirectory);
						Log.initializeLogging(getApplicationDirectory(), newArtifactDirectory, false, null);
					}
					preference.flushPreferences(true);	// need to ensure this is written prior to exiting in order for subsequent initiaization to work
				}
				else removeDatabase = false;
			}
			// Renaming runs before removal; both act on getDbLocation, which by now reflects any
			// new artifact directory.
			if (getMoveDatabase()) moveDatabase(getRegenSuffix());
			if (removeDatabase) this.removeDatabase();
			if (ses != null) ses.shutdown();
		}
		else {
			// Cancelled startups skip closing the database here.
			if (!isStatusCancelled()) DbGraphIf.getInstance().close();
			if (this.getRemoveDatabase()) this.removeDatabase();
			// Developers keep their log configuration and preferences file after a failed start.
			if (!preference.isDeveloper()) { Log.removeLogConfigFile(); preference.removePreferencesFile(); }
		}
		System.out.println("Bye");
		if (!isTestMode) Platform.exit();
	}
	
	public final String getIllegalFilenameCharacters() { return illegalFilenameCharsWindows_c; }
	/**
	 * docType must be non-null because it is upper-cased; an unknown type gives null.
	 */
	public final XmlAbled getImporter(String docType) { XmlAbled x = null; ImportReference ir = importMap.get(docType.toUpperCase()); if (ir != null) x = ir.xmlImporter(); return x; }
	/**
	 * Adding a type that is already present replaces its entry, since the key is the upper-cased
	 * type.
	 */
	public final ImportReference addImporter(String docType, XmlAbled importer) { ImportReference ir = new ImportReference(docType, importer); importMap.put(docType.toUpperCase(), ir); return ir; }
	public final ImportReference removeImporter(String docType) { ImportReference ir = importMap.remove(docType.toUpperCase()); return ir; }
	
	// ************************ KERNEL METHODS ************************
	public final void shutDown() {
		// Closing state is set first, so code that checks isStateClosing sees it throughout
		// teardown.
		operationalState = OperationalState.closing_c;
		String msg = "Shutdown...";
		if (logger_c.isDebugEnabled()) logger_c.debug(msg); else System.out.println(msg);
		clearImportables();
		ResourceManager.shutdown();
		close();
	}
	
	/**
	 * Posts a not-yet-implemented note naming the operation, or "not specified" when the operation
	 * is null.
	 */
	public void waitForIt(String operation) { ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"), operation == null ? "not specified" : operation)); } 
	
	/**
	 * Reads the packaged build properties and logs each pair. When running from a JAR, the class
	 * URL is cut after '!' and the manifest path appended. For example, jar:file:/a/app.jar!/...
	 * becomes jar:file:/a/app.jar!/META-INF/MANIFEST.MF, from which the build JDK and build time
	 * are read.
	 */
	private Boolean importAppMetaData() {
		Boolean success = true;
		InputStream resourceAsStream = this.getClass().getResourceAsStream(pomPropertiesFqFilename_c);
		if (resourceAsStream != null) {
			Properties p = new Properties();
			try {
				p.load(resourceAsStream);
			} catch (IOException e) {
				// A load failure marks the result false, but processing continues with whatever
				// was read, so the getProperty calls fall back to empty defaults.
				success = false;
				Utility.logException(e);
			}
			Enumeration<Object> keys = p.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String)p.get(key);
				if (logger_c.isInfoEnabled()) logger_c.info("<key,value>: <{},{}>", key, value);
			}
			// Only the first 'v' is removed, e.g. "v1.4" becomes "1.4".
			version = p.getProperty("version", "").replaceFirst("v", "");	
			groupId = p.getProperty("groupId", "");
			artifactId = p.getProperty("artifactId", "");
			appFileName = artifactId + ".jar";
			jdkBuildVersionStr = "";
			String className = managedObject_c + ".class";
			String classPath = this.getClass().getResource(className).toString();
			if (classPath.startsWith("jar")) {
				String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
				try {
					URL url = Utility.toUrl(manifestPath);
					if (url != null) {
						Manifest manifest = new Manifest(url.openStream());
						Attributes attributes = manifest.getMainAttributes();
						jdkBuildVersionStr = attributes.getValue("Build-Jdk-Spec");		// e.g. 14.0
						buildTimeUtc = attributes.getValue("Build-Time");
					}
					else success = false;
				} catch (IOException e) {
					success = false;
					Utility.logException(e);
				}
			}
		}
		else {
			// These placeholder values are used when the properties resource is absent.
			version = "x.yy";
			groupId = appGroupId_c;
			artifactId = applicationName_c.toLowerCase();
			appFileName = artifactId + ".jar";
			// "-1" parses to -1.0 in versionToDouble, so the Java version check cannot fail in
			// this case.
			jdkBuildVersionStr = "-1";
		}
		return success;
	}
	
	/**
	 * Returns the last package segment of the object's class, e.g.
	 * org.prisavel.cuttingboard.Provision gives "cuttingboard". A class with no package, or with a
	 * single package segment, gives the default text.
	 */
	protected static final String getAppName(Object o) {
		String name = "No Application Name";
		String fqName = o.getClass().getName();
		int i = fqName.lastIndexOf(".");
		if (i!=-1) {
		    String path = fqName.substring(0, i);
		    i = path.lastIndexOf(".");
		    if (i!=-1 && i+1 < path.length()) {
			    name = path.substring(i+1);
		    }
		}
		return name;
	}
	
	/**
	 * Logs every system property as a key/value pair, but only when debug logging is enabled.
	 */
	public void dumpSystemProperties() {
		if (logger_c.isDebugEnabled()) {
			Properties p = System.getProperties();
			Enumeration<Object> keys = p.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String)p.get(key);
				logger_c.info("<key,value>: <{},{}>", key, value);
			}
		}
	}
	
	/**
	 * Compares the running Java version with the build's JDK spec. A blank running version counts
	 * as -1 and a missing build version as 0, so only a known build version can fail the check.
	 * For example, running 11.0.2 against a build spec of 17 gives 11.0 < 17.0 and returns false.
	 */
	private Boolean isRequiredJavaVersionAvailable () {
		Boolean available = true;
		availableJavaVersionStr = System.getProperty("java.version");
		if (logger_c.isInfoEnabled()) logger_c.info("JavaVersion: available = {}, required (built with) = {}", availableJavaVersionStr, jdkBuildVersionStr);
		Double availableJavaVersion = versionToDouble(availableJavaVersionStr);
		if (availableJavaVersion == null) availableJavaVersion = -1d;
		Double requiredJavaVersion = versionToDouble(jdkBuildVersionStr);
		if (requiredJavaVersion == null) requiredJavaVersion = 0d;		
		if (availableJavaVersion < requiredJavaVersion) {
			logger_c.error("JavaVersion: available = {}, required (built with) = {}. Please install the required version of Java.", availableJavaVersion, requiredJavaVersion);
			available = false;
		}
		return available;
	}

	/**
	 * Keeps the major number. "17.0.2" gives 17.0, and "14.0" gives 14.0 by parsing "14.". A
	 * string without a dot parses whole, so "17" gives 17.0. Blank or null input gives null.
	 */
	private Double versionToDouble(String dottedVersion) {
		Double version = null;
		if (Strings.isNotBlank(dottedVersion)) {
			int posFirstDot = dottedVersion.indexOf(".");
			if (posFirstDot > 0) {
				version = Double.valueOf(dottedVersion.substring(0, posFirstDot+1));
				String remaining = dottedVersion.substring(posFirstDot+1);
				int posSecondDot = remaining.indexOf(".");
				if (posSecondDot > 0) {
					version = Double.valueOf(dottedVersion.substring(0, posSecondDot+1));
				}
			}
			else version = Double.valueOf(dottedVersion);
		}
		return version;
	}
	
	/**
	 * Handles the two events the constructor subscribed to, acting at most once per event object:
	 * an event that is already consumed is ignored.
	 */
	private void processEvent(AppEvent e) {
		@SuppressWarnings("unchecked") 
		EventType<? extends Event> eventType = e.getEventType();
		Collection<?> cs = e.getCollection();
		if (logger_c.isDebugEnabled()) logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(cs.size()));		
		if (!e.isConsumed()) {
			e.consume();
			if (eventType.equals(AppEvent.APPLICATION_LAUNCHED)) { 
				// The thread only posts initialize to the FX thread, so initialization itself runs
				// there; a false result triggers shutDown.
				Thread provisionThread = new Thread("Application Provisioning") 
				{ public void run() { Platform.runLater( ()-> {
						if (!initialize()) shutDown();} ); } };
				provisionThread.start();
			}
			else if (eventType.equals(AppEvent.APPLICATION_PROVISIONED)) {
				if (logger_c.isDebugEnabled()) logger_c.debug("Current thread group, {}, has {} threads. Total Java VM thread count is {}.", 
							  Thread.currentThread().getThreadGroup().getName(), Thread.activeCount(), ManagementFactory.getThreadMXBean().getThreadCount());
				// Marks the database initialized and commits before the controller statics are
				// prepared.
				DbGraphIf dbIf = DbGraphIf.getInstance();
				dbIf.setInitialized(true);
				dbIf.commitTransaction();
				ControllerConversionProfile.initializeStatic();
				ControllerCookingReference.initializeStatic();
				ControllerDietaryReference.initializeStatic();
				ControllerFood.initializeStatic();
				ControllerFoodUnit.initializeStatic();
				ControllerKeyword.initializeStatic();
				ControllerRecipe.initializeStatic();
				ControllerMeal.initializeStatic();
				ControllerNutrient.initializeStatic();
				ControllerNutritionProfile.initializeStatic();
				// Ends the startup timer begun in initialize and logs every recorded span.
				elapsedTime.end(applicationStartLabel_c);
				elapsedTime.log();
				// Success comes from the single Boolean that initializeDatabase fired; an empty or
				// null collection counts as failure.
				Boolean success = false;
				if (cs != null && !cs.isEmpty()) success = (Boolean)cs.iterator().next();
				// The shortcut offer happens only after a successful first-use provisioning.
				if (success && Provision.isPromptForShortcut()) initializeLauncher();
				setFirstBoot(false);
				operationalState = OperationalState.running_c;
				// State becomes running before APPLICATION_INITIALIZED is fired with the same
				// collection.
				ControllerIf.fireEvent(AppEvent.APPLICATION_INITIALIZED, cs);
			}
			else logger_c.debug("Unhandled event: {}", eventType);
		}
	}
}
