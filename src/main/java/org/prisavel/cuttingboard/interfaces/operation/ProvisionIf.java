/*
 * Gathers, in one place, the names the application uses to find its classpath resources, its
 * per-user host directories, its data and host files, its XML document types, its file extensions,
 * its default preference values and its date-time text. Every resource name is built by joining a
 * root constant, a subdirectory constant and a bare file name. The names with a leading "/" suit
 * Class.getResource, and the ones without it suit a ClassLoader. The host directories are read
 * from environment variables, fall back to paths under the user's home, and come back ending in a
 * separator. The date-time helpers format the current time, or a given one, in the system default
 * zone, using shared formatters.
 */
package org.prisavel.cuttingboard.interfaces.operation;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.PreferenceIf;

/**
 * Names, locations and default values the application is provisioned with.
 *
 * <pre>
 * RESOURCE-NAME LAYOUT (classpath; root = org/prisavel/cuttingboard/)
 *
 * Class.getResource names (absolute, leading "/"): FXML and CSS, provisioning data
 *   /org/prisavel/cuttingboard/ui/&lt;Name&gt;.fxml          FXML views: About, Calendar, ComponentQuery, ConversionCalculator,
 *                                                    ConversionProfile, CuttingBoard, Food, FoodQuery, FoodUnit, FoodUnits,
 *                                                    Graph, Keyword, Meal, Meals, Nutrient, NutritionConstruction,
 *                                                    NutritionFacts, NutritionProfile, NutritionTally, Preferences,
 *                                                    Profiles, Recipe, RecipeCard, Statistics, Substitutes, Tree,
 *                                                    Console, CookingReference, DietaryReference, Foods, Help,
 *                                                    Nutrients, Quotes, Tags, WebBrowser
 *   /org/prisavel/cuttingboard/ui/css/&lt;name&gt;.css        CSS: app, status, preferences, managedObject, nutrition, recipe, statistics
 *   /org/prisavel/cuttingboard/provision/&lt;File&gt;         first-boot data (XML, root element = document type):
 *                                                    LanguageReference.xml, FoodUnits.xml, Tags.xml, DietaryReference.xml,
 *                                                    NutrientReference.xml, Nutrients.xml, ConversionProfiles.xml,
 *                                                    NutritionProfiles.xml, Foods.xml, Notes.xml, Quotes.xml, Recipes.xml,
 *                                                    Meals.xml; CSV: UsdaFnddsConversions.csv
 *
 * ClassLoader names (no leading "/"): images, copied files
 *   org/prisavel/cuttingboard/images/cuttingboard16.png, cuttingboard32.png, cuttingboard48.png, cuttingboard128.png,
 *                                    cuttingboard256.png (stage icons), cuttingboard.ico (Windows), cuttingboard.png (Unix),
 *                                    question-mark.png, document-pencil.png, folder-pencil.png, magnifier-arrow.png
 *   org/prisavel/cuttingboard/configuration/log4j2.xml (see Log), preferences.xml (Java Preferences export),
 *                                    je.properties, remote-objects.yaml, smartgraph.properties, smartgraph.css
 *   org/prisavel/cuttingboard/help/CuttingBoardHelp.html, ReadMeFirst.html, LICENSE.txt, THIRD-PARTY-LICENSES.txt
 *   org/prisavel/cuttingboard/templates/DietaryReferenceTemplate.xml, MealTemplate.xml, RecipeTemplate.xml (UTF-16)
 *   org/prisavel/cuttingboard/launch/CuttingBoard.bat, CuttingBoard.ps1, CuttingBoard.sh
 *
 * HOST LAYOUT
 *   configuration directory  Windows %APPDATA%\CuttingBoard\, else $XDG_CONFIG_HOME (~/.config)/cuttingboard/
 *   artifact (user data)     Windows %LOCALAPPDATA%\CuttingBoard\, else $XDG_DATA_HOME (~/.local/share)/cuttingboard/
 *                            with database/, import/, export/, temp/, update/, log/, help/, configuration/
 * </pre>
 */
public interface ProvisionIf {
	// ************************ CONSTANTS ************************
	public static final String applicationName_c = "CuttingBoard";
	public static final String appGroupId_c = "org.prisavel";
	public static final String vendorName_c = "Prisavel";
	public static final String packageName_c = "org.prisavel.cuttingboard";
	/**
	 * The group and artifact segments of this Maven metadata path are spelled out, not built from
	 * appGroupId_c and packageName_c, so this path must be changed by hand whenever either of
	 * those changes.
	 */
	public static final String pomPropertiesFqFilename_c = "/META-INF/maven/org.prisavel/cuttingboard/pom.properties";
	
	/**
	 * Subdirectories relative to the artifact directory. Each one ends in "/" so that a file name
	 * can be appended directly, and they use "/" rather than File.separator.
	 */
	public static final String defImportDirectory_c = "import/";
	public static final String defExportDirectory_c = "export/";
	public static final String defTempDirectory_c = "temp/";
	public static final String defUpdateDirectory_c = "update/";
	
	/**
	 * Base names without an extension. The data-file builders further down use their own literals,
	 * so changing one of these does not rename those files.
	 */
	public static final String defRecipes_c = "Recipes";
	public static final String defMeals_c = "Meals";
	public static final String defFoodUnits_c = "FoodUnits";
	
	/**
	 * These are in seconds. They reach callers through getDefConnectionTimeout and
	 * getDefSocketTimeout in the default-preference section.
	 */
	public static final Integer defConnectionTimeout_c = 10;	// seconds
	public static final Integer defSocketTimeout_c = 30;		// seconds
	
	/**
	 * Fixed Windows locations for an install shared by all users. The data directory ends in a
	 * backslash and the executable path does not, so callers must add the separator before
	 * appending a file name to the executable path.
	 */
	public static final String defExePathAllUsersWin_c = "C:\\Program Files\\" + applicationName_c;
	public static final String defCbDataDirectoryAllUsersWin_c = "C:\\ProgramData\\" + applicationName_c + "\\";
	
	/**
	 * The relative root, with no leading slash, is the form ClassLoader.getResource expects, since
	 * it resolves from the classpath root. The absolute root is for Class.getResource, which
	 * resolves a name without a leading slash against the calling class's own package.
	 */
	public static final String appResourceRelPath_c = "org/prisavel/cuttingboard/";
	public static final String appResourceAbsPath_c = "/" + appResourceRelPath_c;
	/**
	 * FXML, CSS and provisioning names are built from the absolute root. For example,
	 * fxmlResourcePath_c is "/org/prisavel/cuttingboard/ui/", so these names can be passed to
	 * Class.getResource from any class.
	 */
	public static final String fxmlResourcePath_c = appResourceAbsPath_c + "ui/";
	public static final String cssResourcePath_c = appResourceAbsPath_c + "ui/css/";
	public static final String provisionResourcePath_c = appResourceAbsPath_c + "provision/";
	/**
	 * Images, configuration, help, template and launch names are built from the relative root.
	 * They must go through a ClassLoader, because Class.getResource would look for them beside the
	 * calling class.
	 */
	public static final String imageResourcePath_c = appResourceRelPath_c + "images/";
	public static final String configurationResourcePath_c = appResourceRelPath_c + "configuration/";
	public static final String helpResourcePath_c = appResourceRelPath_c + "help/";
	public static final String templateResourcePath_c = appResourceRelPath_c + "templates/";
	public static final String launchResourcePath_c = appResourceRelPath_c + "launch/";
	/**
	 * Document types are the application name followed by a dot, so getFoodsXmlDocType yields that
	 * name followed by ".Foods".
	 */
	public static final String xmlDocTypePrefix_c = applicationName_c + ".";
	
	// ************************ NAMES AND PATHS ************************
	static String getApplicationName() { return applicationName_c; }
	static String getVendorName() { return vendorName_c; }
	static String getPackageName() { return packageName_c; }
	static String getKeywordPackageName() { return packageName_c + ".model.keywords"; }
	/**
	 * SystemUtils.OS_NAME is the os.name system property, read once when SystemUtils is loaded. It
	 * is null if that property could not be read.
	 */
	static String getOsEnvironmentName() { return SystemUtils.OS_NAME; }
	static String getAppResourceAbsPath() { return appResourceAbsPath_c; }
	static String getInformationSource() { return "https://"; }
	/**
	 * This is joined with the platform separator, so on Unix it gives ".local/share" under the
	 * home directory, used when XDG_DATA_HOME is blank.
	 */
	static String getUserDataDirectoryUnix() { return ".local" + File.separator + "share"; }
	static String getLogDirectorySuffix() { return "log"; }
	
	/** The per-user configuration directory, ending in a separator. */
	static String getRootedConfigDirectory() {
		String dir;
		// Strings.isBlank is true for null, empty and whitespace-only values, so an unset and a
		// blank APPDATA both fall back to AppData\Roaming under the home directory, and the
		// application name is appended unchanged.
		if (SystemUtils.IS_OS_WINDOWS) {
			String appData = System.getenv("APPDATA");
			if (Strings.isBlank(appData)) appData = SystemUtils.USER_HOME + File.separator + "AppData" + File.separator + "Roaming";
			dir = appData + File.separator + applicationName_c;
		}
		else {
			// On every other system, XDG_CONFIG_HOME is used, or else ~/.config. The application
			// name is lower-cased here, so with the variable unset and user.home "/home/u" the
			// result is "/home/u/.config/" followed by the lower-cased name and a separator.
			String configHome = System.getenv("XDG_CONFIG_HOME");
			if (Strings.isBlank(configHome)) configHome = SystemUtils.USER_HOME + File.separator + ".config";
			dir = configHome + File.separator + applicationName_c.toLowerCase();
		}
		// The separator is appended whatever dir ends with, so callers can append a file name
		// directly.
		return dir + File.separator;
	}
	
	/** The per-user run-time directory (XDG_RUNTIME_DIR) if present, otherwise the fall-back directory; ends in a separator. */
	static String getRunTimeDirectory(String fallbackDir) {
		String dir = System.getenv("XDG_RUNTIME_DIR");
		// XDG_RUNTIME_DIR is accepted only if it names an existing directory, and that is checked
		// on disk at every call. A value that is set but stale falls through to the fallback.
		if (Strings.isBlank(dir) || !new File(dir).isDirectory()) dir = fallbackDir;
		// A blank fallback falls back again to the user's home, so the result is never blank as
		// long as user.home is set.
		if (Strings.isBlank(dir)) dir = SystemUtils.USER_HOME;
		// Unlike the two other directory methods, this adds the separator only when it is missing.
		// A fallback of "/tmp/app" gives "/tmp/app/", and "/tmp/app/" stays as it is.
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
	
	/** The default artifact (user data) directory, ending in a separator. */
	static String getDefArtifactDirectory() {
		String dir;
		if (SystemUtils.IS_OS_WINDOWS) {
			// This mirrors the configuration directory but uses LOCALAPPDATA and AppData\Local.
			// Neither branch checks that the directory exists, so callers must create it.
			String localAppData = System.getenv("LOCALAPPDATA");
			if (Strings.isBlank(localAppData)) localAppData = SystemUtils.USER_HOME + File.separator + "AppData" + File.separator + "Local";
			dir = localAppData + File.separator + applicationName_c;
		}
		else {
			String dataHome = System.getenv("XDG_DATA_HOME");
			// When XDG_DATA_HOME is blank, the directory comes from the home directory plus
			// getUserDataDirectoryUnix, giving ~/.local/share followed by the lower-cased
			// application name.
			if (Strings.isBlank(dataHome)) dataHome = SystemUtils.USER_HOME + File.separator + getUserDataDirectoryUnix();
			dir = dataHome + File.separator + applicationName_c.toLowerCase();
		}
		return dir + File.separator;
	}
	
	// ************************ HOST FILE NAMES ************************
	static String getUserPrefsFileName() { return "preferences.xml"; }
	/**
	 * Unlike the other host names, this one carries the "help/" subdirectory with a forward slash.
	 * getHelpResourceFileName depends on that prefix to land in the help resource directory.
	 */
	static String getHelpFilename() { return "help/CuttingBoardHelp.html"; }
	static String getReadmeStartFilename() { return "ReadMeFirst.html"; }
	static String getLicenseForAppFileName() { return "LICENSE.txt"; }
	static String getLicenseForThirdPartyFileName() { return "THIRD-PARTY-LICENSES.txt"; }
	static String getSmartGraphPropertyFileName() { return "smartgraph.properties"; }
	static String getSmartGraphStyleSheetFileName() { return "smartgraph.css"; }
	static String getDietaryReferenceTemplateFileName() { return "DietaryReferenceTemplate.xml"; }
	static String getMealTemplateFileName() { return "MealTemplate.xml"; }
	static String getRecipeTemplateFileName() { return "RecipeTemplate.xml"; }
	/**
	 * The .ico image is the Windows one and the .png is the Unix one. Likewise the .lnk shortcut
	 * keeps the application name's case, while the .desktop name is lower-cased.
	 */
	static String getApplicationImageName() { return "cuttingboard.ico"; }
	static String getApplicationImageNameUnix() { return "cuttingboard.png"; }
	static String getAppShortcutFileName() { return applicationName_c + ".lnk"; }
	static String getAppShortcutFileNameUnix() { return applicationName_c.toLowerCase() + ".desktop"; }
	/**
	 * All three launch-script names keep the application name's case, the Unix script included,
	 * unlike the .desktop file.
	 */
	static String getApplicationWindowsBatchFileName() { return applicationName_c + ".bat"; }
	static String getApplicationWindowsScriptFileName() { return applicationName_c + ".ps1"; }
	static String getApplicationUnixScriptFileName() { return applicationName_c + ".sh"; }
	static String getUsdaFnddsConversionsFilename() { return "UsdaFnddsConversions.csv"; }
	
	// ************************ DATA FILE NAMES (qualifier is "" or "_v<version>") ************************
	private static String qualified(String base, String qualifier) { return base + (qualifier == null ? "" : qualifier) + "." + getAppXmlFilenameExtension(); }
	/**
	 * The base names must match the provisioning files listed in the class comment.
	 * getFoodNutrientsFilename uses "Nutrients" and getFoodNutritionProfilesFilename uses
	 * "NutritionProfiles", not their method names.
	 */
	static String getLanguageReferenceFilename(String qualifier) { return qualified("LanguageReference", qualifier); }
	static String getFoodUnitsFilename(String qualifier) { return qualified("FoodUnits", qualifier); }
	static String getTagsFilename(String qualifier) { return qualified("Tags", qualifier); }
	static String getDietaryReferenceFilename(String qualifier) { return qualified("DietaryReference", qualifier); }
	static String getNutrientReferenceFilename(String qualifier) { return qualified("NutrientReference", qualifier); }
	static String getFoodNutrientsFilename(String qualifier) { return qualified("Nutrients", qualifier); }
	static String getConversionProfilesFilename(String qualifier) { return qualified("ConversionProfiles", qualifier); }
	static String getFoodNutritionProfilesFilename(String qualifier) { return qualified("NutritionProfiles", qualifier); }
	static String getFoodsFilename(String qualifier) { return qualified("Foods", qualifier); }
	static String getNotesFilename(String qualifier) { return qualified("Notes", qualifier); }
	static String getQuotesFilename(String qualifier) { return qualified("Quotes", qualifier); }
	static String getRecipesFilename(String qualifier) { return qualified("Recipes", qualifier); }
	static String getMealsFilename(String qualifier) { return qualified("Meals", qualifier); }
	
	// ************************ CLASSPATH DIRECTORIES ************************
	static String getXmlProvisionDirectory() { return provisionResourcePath_c; }
	static String getCsvProvisionDirectory() { return provisionResourcePath_c; }
	
	// ************************ RESOURCE NAMES: FXML ************************
	static String getCuttingBoardResourceName() { return fxmlResourcePath_c + "CuttingBoard.fxml"; }
	static String getAboutResourceName() { return fxmlResourcePath_c + "About.fxml"; }
	static String getPreferencesResourceName() { return fxmlResourcePath_c + "Preferences.fxml"; }
	static String getCalendarResourceName() { return fxmlResourcePath_c + "Calendar.fxml"; }
	static String getComponentQueryResourceName() { return fxmlResourcePath_c + "ComponentQuery.fxml"; }
	static String getConversionCalculatorResourceName() { return fxmlResourcePath_c + "ConversionCalculator.fxml"; }
	static String getConversionProfileResourceName() { return fxmlResourcePath_c + "ConversionProfile.fxml"; }
	static String getFoodResourceName() { return fxmlResourcePath_c + "Food.fxml"; }
	static String getFoodQueryResourceName() { return fxmlResourcePath_c + "FoodQuery.fxml"; }
	static String getFoodUnitResourceName() { return fxmlResourcePath_c + "FoodUnit.fxml"; }
	static String getFoodUnitsResourceName() { return fxmlResourcePath_c + "FoodUnits.fxml"; }
	static String getGraphResourceName() { return fxmlResourcePath_c + "Graph.fxml"; }
	static String getKeywordResourceName() { return fxmlResourcePath_c + "Keyword.fxml"; }
	static String getMealResourceName() { return fxmlResourcePath_c + "Meal.fxml"; }
	static String getMealsResourceName() { return fxmlResourcePath_c + "Meals.fxml"; }
	static String getNutrientResourceName() { return fxmlResourcePath_c + "Nutrient.fxml"; }
	static String getNutritionConstructionResourceName() { return fxmlResourcePath_c + "NutritionConstruction.fxml"; }
	static String getNutritionFactsResourceName() { return fxmlResourcePath_c + "NutritionFacts.fxml"; }
	static String getNutritionProfileResourceName() { return fxmlResourcePath_c + "NutritionProfile.fxml"; }
	static String getNutritionTallyResourceName() { return fxmlResourcePath_c + "NutritionTally.fxml"; }
	static String getProfilesResourceName() { return fxmlResourcePath_c + "Profiles.fxml"; }
	static String getRecipeResourceName() { return fxmlResourcePath_c + "Recipe.fxml"; }
	static String getRecipeCardResourceName() { return fxmlResourcePath_c + "RecipeCard.fxml"; }
	static String getStatisticsResourceName() { return fxmlResourcePath_c + "Statistics.fxml"; }
	static String getSubstitutesResourceName() { return fxmlResourcePath_c + "Substitutes.fxml"; }
	static String getTreeResourceName() { return fxmlResourcePath_c + "Tree.fxml"; }
	static String getConsoleResourceName() { return fxmlResourcePath_c + "Console.fxml"; }
	static String getCookingReferenceResourceName() { return fxmlResourcePath_c + "CookingReference.fxml"; }
	static String getDietaryReferenceResourceName() { return fxmlResourcePath_c + "DietaryReference.fxml"; }
	static String getFoodsResourceName() { return fxmlResourcePath_c + "Foods.fxml"; }
	static String getHelpResourceName() { return fxmlResourcePath_c + "Help.fxml"; }
	static String getNutrientsResourceName() { return fxmlResourcePath_c + "Nutrients.fxml"; }
	static String getQuotesResourceName() { return fxmlResourcePath_c + "Quotes.fxml"; }
	static String getTagsResourceName() { return fxmlResourcePath_c + "Tags.fxml"; }
	static String getWebBrowserResourceName() { return fxmlResourcePath_c + "WebBrowser.fxml"; }
	
	// ************************ RESOURCE NAMES: CSS ************************
	static String getAppCssResourceName() { return cssResourcePath_c + "app.css"; }
	static String getStatusCssResourceName() { return cssResourcePath_c + "status.css"; }
	static String getPreferencesCssResourceName() { return cssResourcePath_c + "preferences.css"; }
	static String getManagedObjectCssResourceName() { return cssResourcePath_c + "managedObject.css"; }
	static String getNutritionCssResourceName() { return cssResourcePath_c + "nutrition.css"; }
	static String getRecipeCssResourceName() { return cssResourcePath_c + "recipe.css"; }
	static String getStatisticsCssResourceName() { return cssResourcePath_c + "statistics.css"; }
	
	// ************************ RESOURCE NAMES: IMAGES ************************
	static String getCuttingBoard16ImageResourceName() { return imageResourcePath_c + "cuttingboard16.png"; }
	static String getCuttingBoard32ImageResourceName() { return imageResourcePath_c + "cuttingboard32.png"; }
	static String getCuttingBoard48ImageResourceName() { return imageResourcePath_c + "cuttingboard48.png"; }
	static String getCuttingBoard128ImageResourceName() { return imageResourcePath_c + "cuttingboard128.png"; }
	static String getCuttingBoard256ImageResourceName() { return imageResourcePath_c + "cuttingboard256.png"; }
	/**
	 * These reuse the host image-name getters, so the resource and the file copied from it always
	 * share a name.
	 */
	static String getCuttingBoardImageResourceName() { return imageResourcePath_c + getApplicationImageName(); }
	static String getCuttingBoardImageUnixResourceName() { return imageResourcePath_c + getApplicationImageNameUnix(); }
	/**
	 * Despite "FileName" and "ImageName" in the method names, these return relative resource
	 * paths, not host file names.
	 */
	static String getQuestionMarkImageFileName() { return imageResourcePath_c + "question-mark.png"; }
	static String getDocumentPencilImageName() { return imageResourcePath_c + "document-pencil.png"; }
	static String getFolderPencilImageName() { return imageResourcePath_c + "folder-pencil.png"; }
	static String getMagnifierArrowImageName() { return imageResourcePath_c + "magnifier-arrow.png"; }
	
	// ************************ RESOURCE NAMES: COPIED FILES ************************
	static String getUserPreferencesResourceName() { return configurationResourcePath_c + getUserPrefsFileName(); }
	/**
	 * Despite "FileName" in their names, these two return classpath resource paths under the
	 * configuration directory.
	 */
	static String getBerkeleyDbJeConfigFileName() { return configurationResourcePath_c + "je.properties"; }
	static String getGremlinRemoteConfigFileName() { return configurationResourcePath_c + "remote-objects.yaml"; }
	static String getSmartGraphPropertyResourceName() { return configurationResourcePath_c + getSmartGraphPropertyFileName(); }
	static String getSmartGraphStyleSheetResourceName() { return configurationResourcePath_c + getSmartGraphStyleSheetFileName(); }
	/**
	 * The help page is the relative root plus getHelpFilename, which already contains "help/". The
	 * readme and licenses are helpResourcePath_c plus a bare name, and both routes end in the same
	 * help directory.
	 */
	static String getHelpResourceFileName() { return appResourceRelPath_c + getHelpFilename(); }
	static String getReadmeStartResourceName() { return helpResourcePath_c + getReadmeStartFilename(); }
	static String getLicenseForAppResourceName() { return helpResourcePath_c + getLicenseForAppFileName(); }
	static String getLicenseForThirdPartyResourceName() { return helpResourcePath_c + getLicenseForThirdPartyFileName(); }
	static String getDietaryReferenceTemplateResourceName() { return templateResourcePath_c + getDietaryReferenceTemplateFileName(); }
	static String getMealTemplateResourceName() { return templateResourcePath_c + getMealTemplateFileName(); }
	static String getRecipeTemplateResourceName() { return templateResourcePath_c + getRecipeTemplateFileName(); }
	static String getWindowsBatchResourceName() { return launchResourcePath_c + getApplicationWindowsBatchFileName(); }
	static String getWindowsScriptResourceName() { return launchResourcePath_c + getApplicationWindowsScriptFileName(); }
	static String getUnixScriptResourceName() { return launchResourcePath_c + getApplicationUnixScriptFileName(); }
	
	// ************************ XML DOCUMENT TYPES ************************
	static String getRecipesXmlDocType() { return xmlDocTypePrefix_c + "Recipes"; }
	static String getRecipesGrmtXmlDocType() { return "gourmetDoc"; }
	static String getMealsXmlDocType() { return xmlDocTypePrefix_c + "Meals"; }
	static String getFoodsXmlDocType() { return xmlDocTypePrefix_c + "Foods"; }
	static String getFoodUnitsXmlDocType() { return xmlDocTypePrefix_c + "FoodUnits"; }
	static String getNutrientsXmlDocType() { return xmlDocTypePrefix_c + "Nutrients"; }
	static String getTagsXmlDocType() { return xmlDocTypePrefix_c + "Tags"; }
	static String getNotesXmlDocType() { return xmlDocTypePrefix_c + "Notes"; }
	static String getQuotesXmlDocType() { return xmlDocTypePrefix_c + "Quotes"; }
	static String getConversionProfilesXmlDocType() { return xmlDocTypePrefix_c + "ConversionProfiles"; }
	static String getNutritionProfilesXmlDocType() { return xmlDocTypePrefix_c + "NutritionProfiles"; }
	static String getDietaryReferenceXmlDocType() { return xmlDocTypePrefix_c + "DietaryReference"; }
	static String getNutrientReferenceXmlDocType() { return xmlDocTypePrefix_c + "NutrientReference"; }
	
	// ************************ FILE NAME EXTENSIONS (no dot) ************************
	static String getAppXmlFilenameExtension() { return "xml"; }
	static String getGrmtXmlFilenameExtension() { return "grmt"; }
	static String getMcbFilenameExtension() { return "mcb"; }
	static String getMmFilenameExtension() { return "mmf"; }
	static String getHtmlFilenameExtension() { return "html"; }
	static String getTxtFilenameExtension() { return "txt"; }
	
	// ************************ DEFAULT PREFERENCE VALUES ************************
	static Integer getDefAge() { return PreferenceIf.defAge_c; }
	static String getDefAgeUnit() { return "Year"; }
	static Integer getDefWeight() { return 77; }
	static String getDefWeightUnit() { return "Kilogram"; }
	static String getDefActivityLevel() { return "Sedentary"; }
	static String getDefGroup() { return "Males"; }
	static String getDefSalutation() { return "Hey Sailor"; }
	static String getDefDisplayUnits() { return "US"; }
	static String getDefDisplayNumberRepresentation() { return "Decimal"; }
	static String getDefOutputFont() { return "Helvetica"; }
	static String getDefOutputDefaultFormat() { return "pdf"; }
	static String getDefLogLevel() { return "INFO"; }
	static String getDefDownloadUrl() { return "https://downloads.example"; }
	static String getDefTestUpdateUrl() { return ""; }
	static Integer getDefCalendarRecurrenceDaily() { return PreferenceIf.defCalendarRecurrenceDaily_c; }
	static Integer getDefCalendarRecurrenceWeekly() { return PreferenceIf.defCalendarRecurrenceWeekly_c; }
	static Integer getDefCalendarRecurrenceMonthly() { return PreferenceIf.defCalendarRecurrenceMonthly_c; }
	static Integer getDefCalendarRecurrenceYearly() { return PreferenceIf.defCalendarRecurrenceYearly_c; }
	/**
	 * These come from the timeout constants above, so their unit is seconds.
	 */
	static Integer getDefConnectionTimeout() { return defConnectionTimeout_c; }
	static Integer getDefSocketTimeout() { return defSocketTimeout_c; }
	static Integer getDefDbCachePercent() { return PreferenceIf.defDbCachePercent_c; }
	static Integer getDefLogRetention() { return 1; }
	static Boolean getDefConversionNotification() { return true; }
	/**
	 * Boolean.getBoolean is true only when that system property exists and equals "true", ignoring
	 * case, and false when it is absent.
	 */
	static Boolean getDefDeveloper() { return Boolean.getBoolean("calendarfx.developer"); }
	static Boolean getDefLogToServer() { return false; }
	static Boolean getDefOutputAllData() { return false; }
	static Boolean getDefOutputConsolidatedPdfFile() { return false; }
	static Boolean getDefOutputConsolidatedXmlFile() { return false; }
	static Boolean getDefOutputFileSelection() { return true; }
	static Boolean getDefOutputPerPage() { return false; }
	static Boolean getDefRestart() { return false; }
	static Boolean getDefServerDirection() { return false; }
	
	// ************************ DATE AND TIME QUALIFIERS ************************
	static final DateTimeFormatter dateFormatter_c = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter dateTimeFormatter_c = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter dateTimeSecondsFormatter_c = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter loggerFormatter_c = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	static final DateTimeFormatter timeSecondsFormatter_c = DateTimeFormatter.ofPattern("HH:mm:ss");
	
	/** A qualifier (leading space) for titles, e.g. " 2024-05-01 12:30:15". */
	static String getCurrentDateTimeQualifier() { return " " + ZonedDateTime.now().format(dateTimeSecondsFormatter_c); }
	/**
	 * A null time means now. The leading space lets the result be appended straight onto a title.
	 */
	static String getDateQualifier(ZonedDateTime time) { return " " + (time == null ? ZonedDateTime.now() : time).format(dateFormatter_c); }
	static String getDateTimeQualifier(ZonedDateTime time) { return " " + (time == null ? ZonedDateTime.now() : time).format(dateTimeFormatter_c); }
	/**
	 * The Instant is placed in the system default zone, and a null Instant is passed on as null,
	 * so it also means now.
	 */
	static String getDateTimeQualifier(Instant time) { return getDateTimeQualifier(time == null ? null : time.atZone(ZoneId.systemDefault())); }
	/** The status-line prefix holding the post level, e.g. "[12:30:15 Note] ". */
	static String getCurrentTimeHmsQualifier(String level) { return "[" + ZonedDateTime.now().format(timeSecondsFormatter_c) + " " + (level == null ? "" : level) + "] "; }
	/**
	 * This gives only the time, such as "12:30:15", with no brackets, level or spaces.
	 */
	static String getCurrentTimeSQualifier() { return ZonedDateTime.now().format(timeSecondsFormatter_c); }
	static String getCurrentDateTimeLogger() { return ZonedDateTime.now().format(loggerFormatter_c); }
	/**
	 * Unlike getDateTimeQualifier, a null time gives an empty string rather than now, and the
	 * result has no leading space.
	 */
	static String getLocalDateTime(Instant time) { return time == null ? "" : time.atZone(ZoneId.systemDefault()).format(dateTimeFormatter_c); }
	
	/** Makes a descriptor unique by appending the separator and the current date and time (to the millisecond). */
	static String timestamp(String descriptor, String sep) {
		// The stamp includes milliseconds and itself contains a space and colons. Two calls within
		// the same millisecond yield the same text, so uniqueness holds only to that resolution.
		String stamp = ZonedDateTime.now().format(loggerFormatter_c);
		// A null descriptor becomes empty, and a null or empty separator becomes one space. So
		// timestamp("Backup", "_") gives "Backup_" followed by the date, a space and a time such
		// as "12:30:15.123".
		return (descriptor == null ? "" : descriptor) + (Strings.isEmpty(sep) ? " " : sep) + stamp;
	}
}
