/*
 * Keeps the program's registry of food measurement units: one database-backed vertex plus static
 * maps that link unit names, display keywords and alternate spellings, with each Unit registered
 * in UnitHelper under those names. getInstance finds or creates the vertex and rebuilds the fixed
 * unit sets and abbreviation table. load then either seeds the dimension tables and exports the
 * static maps to a new database, or reads them back from an existing one. add turns each FoodUnit
 * into a Unit, either derived from a source unit or built from a dimension, and records its names
 * through mapIt, addAlternates and mapVarieties, snapshotting to the vertex when snapshots are
 * enabled. Lookups such as getKeywordNameFromAlternateName, getKeyword and getCompatibleAmounts
 * read the same shared static maps.
 */
package org.prisavel.cuttingboard.utility.measure;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.prisavel.cuttingboard.utility.language.LanguageReference.capitalize;
import static org.prisavel.cuttingboard.utility.language.LanguageReference.deUnderscore;
import static org.prisavel.cuttingboard.utility.language.LanguageReference.underscore;
import static org.prisavel.cuttingboard.utility.language.Lit.micro_c;

import com.syncleus.ferma.ClassInitializer;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.Utility.ParsedAmountComponents;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.internal.function.ScaleHelper;
import tech.units.indriya.unit.TransformedUnit;
import tech.units.indriya.unit.UnitDimension;

/**
 * Nearly all registry state sits in static fields shared by every instance, so the vertex from
 * getInstance mainly serves as the place those maps are persisted as properties. Most lookup
 * methods therefore give correct answers only after getInstance has run initialize and load or
 * importFromDb has filled the maps.
 */
public final class FoodUnitReference extends DbVertex implements Managed, SingletonIf {
    @SuppressWarnings("unchecked")
    private static final Class<FoodUnitReference> class_c = (Class<FoodUnitReference>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    public static final String title_c = class_c.getSimpleName();
    /**
     * With title_c equal to the simple class name this is "SINGLETON.FoodUnitReference", the
     * descriptor that get() searches for and that a newly created vertex is stamped with, so a
     * later run finds the same vertex.
     */
    private static final String singletonDescriptor_c = "SINGLETON." + title_c;
    /**
     * Cached by getUnitlessUnit on first use; it stays null, and is looked up again, for as long
     * as UnitHelper has no unit under the UNITLESS name.
     */
    public static Unit<? extends Quantity<?>> unitlessUnit_c = null;
    public static Unit<? extends Quantity<?>> servingUnit_c = null;
    /**
     * This and the next three Amount fields are filled lazily by their getters and then shared by
     * every caller, so a caller that changes one of these objects changes it for all.
     */
    public static Amount invalidAmount_c = null;
    public static Amount unspecifiedAmount_c = null;
    public static Amount nilAmount_c = null;
    public static Amount servingAmount_c = null;
    /**
     * Maps the underscored unit name (alias) to the capitalized keyword; mapIt writes it in step
     * with keywordToUnitNameMap so the two stay inverse for each mapped unit.
     */
    private static Map<String, String> unitNameToKeywordMap = new TreeMap<>();
    private static Map<String, String> keywordToUnitNameMap = new TreeMap<>();
    /**
     * Keyed by upper-case keyword; each list holds a FoodUnit's abbreviations first and then its
     * alternate names, which is why getAlternateName returns an abbreviation when one exists.
     */
    private static Map<String, List<String>> keywordToAlternatesMap = new TreeMap<>();
    /**
     * Resolves alternate spellings (mostly upper case, with micro-prefixed tags and the teaspoon
     * "t" kept in their own case) to a keyword. initialize seeds it, addAlternates and mapIt grow
     * it, and getKeywordNameFromAlternateName reads it.
     */
    private static Map<String, String> alternateToKeywordMap = new TreeMap<>();
    /**
     * Maps a dimension's string form, as printed by the units library, to a readable name such as
     * "Length"; getUnitDimension reads it, and importFromDb replaces it with the copy stored on
     * the vertex.
     */
    private static Map<String, String> dimensions = new TreeMap<>();
    private static Map<String, String> dimensionDescriptions = new TreeMap<>();
    /**
     * While TRUE, add, unmapIt and mapVarieties each call snapshotToDb after changing the maps; a
     * caller can set it FALSE around a batch of changes and then snapshot once.
     */
    private static Boolean snapshotEnabled = TRUE;
    /**
     * Runs when DbVertex.create builds a new vertex and sets its descriptor to title_c;
     * getInstance overwrites that with singletonDescriptor_c straight after creation.
     */
    private static final ClassInitializer<FoodUnitReference> dbInitializer_c = new DbClassInitializer<>(FoodUnitReference.class) {
        @Override
        public void initalize(FoodUnitReference fur) {
            fur.setDescriptor(title_c);
        }
    };
    /**
     * This and the three sets below stay null until initialize runs from getInstance, so
     * isIndividualUnit, isCollectionUnit, isUnspecifiedUnit and depopulate depend on getInstance
     * having been called first.
     */
    private static Set<String> individualUnits;
    private static Set<String> collectionUnits;
    private static Set<String> unspecifiedUnits;
    private static Set<String> displayableCategories;
    public static final String unitNameOne_c = "ONE";
    private static final String unitNameQuantityNotSpecified_c = "QUANTITY NOT SPECIFIED"; // A user has indicated the quantity is not important
    public static final String unitNameUndetermined_c = "UNDETERMINED"; // The unit itself has not been determined
    public static final String unitNameUnit_c = "UNIT";
    public static final String unitNameUnique_c = "UNIQUE";
    /**
     * Built by the shared capitalize helper from the upper-case name, so the exact casing follows
     * that helper rather than a literal.
     */
    static final String unitNameUniqueCap_c = capitalize(unitNameUnique_c);
    public static final String unitNameSymbolUnique_c = "\u2205";
    public static final String unitNameUnitless_c = "UNITLESS";
    public static final String unitNameUnitlessCap_c = capitalize(unitNameUnitless_c);
    static final String unitNameInch_c = "INCH";
    static final String unitNameInchCap_c = capitalize(unitNameInch_c);
    static final String unitNameLinearInch_c = "LINEAR INCH";
    public static final String unitNameAbbrInch_c = "IN";
    public static final String unitNameAbbrInch_Lc_c = unitNameAbbrInch_c.toLowerCase();
    static final String unitNameFoot_c = "FOOT";
    static final String unitNameFootCap_c = capitalize(unitNameFoot_c);
    static final String unitNameLinearFoot_c = "LINEAR FOOT";
    public static final String unitNameAbbrFoot_c = "FT";
    public static final String unitNameAbbrFoot_Lc_c = unitNameAbbrFoot_c.toLowerCase();
    static final String unitNameYard_c = "YARD";
    static final String unitNameYardCap_c = capitalize(unitNameYard_c);
    static final String unitNameLinearYard_c = "LINEAR YARD";
    public static final String unitNameAbbrYard_c = "YD";
    public static final String unitNameAbbrYard_Lc_c = unitNameAbbrYard_c.toLowerCase();
    static final String unitNameAbbrMeter_c = "M";
    public static final String unitNameCentimeter_c = "CENTIMETER";
    public static final String unitNameLinearCentimeter_c = "LINEAR CENTIMETER";
    public static final String unitNameAbbrCentimeter_c = "CM";
    static final String unitNameDecimeter_c = "DECIMETER";
    static final String unitNameLinearDecimeter_c = "LINEAR DECIMETER";
    static final String unitNameLinearMeter_c = "LINEAR METER";
    static final String unitNameLinearMillimeter_c = "LINEAR MILLIMETER";
    static final String unitNameMeter_c = "METER";
    static final String unitNameMillimeter_c = "MILLIMETER";
    /**
     * Appends a superscript two, giving "CM²"; strings with superscripts are handled apart from
     * other tags in addAlternates.
     */
    public static final String unitNameAbbrSquareCentimeter_c = unitNameAbbrCentimeter_c + "\u00b2";
    public static final String unitNameAbbrSquareInch_c = unitNameAbbrInch_c + "\u00b2";
    public static final String unitNameAbbrSquareMeter_c = unitNameAbbrMeter_c + "\u00b2";
    static final String unitNameSquareCentimeter_c = "SQUARE CENTIMETER";
    static final String unitNameSquareMeter_c = "SQUARE METER";
    static final String unitNameSquareMillimeter_c = "SQUARE MILLIMETER";
    static final String unitNameSurfaceCentimeter_c = "SURFACE CENTIMETER";
    static final String unitNameSurfaceMeter_c = "SURFACE METER";
    static final String unitNameSurfaceMillimeter_c = "SURFACE MILLIMETER";
    static final String unitNameSquareInch_c = "SQUARE INCH";
    static final String unitNameSquareFoot_c = "SQUARE FOOT";
    static final String unitNameSquareYard_c = "SQUARE YARD";
    static final String unitNameSurfaceInch_c = "SURFACE INCH";
    static final String unitNameSurfaceFoot_c = "SURFACE FOOT";
    static final String unitNameSurfaceYard_c = "SURFACE YARD";
    static final String unitNameAbbrGallon_c = "gal";
    static final String unitNameAbbrFluidOunce_c = "fl oz";
    public static final String unitNameAbbrMilliLiter_c = "mL";
    public static final String unitNameAbbrTeaspoon_c = "t";
    static final String unitNameAbbrTablespoon_c = "T";
    public static final String unitNameAbbrFlOz_c = "FL OZ";
    public static final String unitNameAbbrFlOzLc_c = unitNameAbbrFlOz_c.toLowerCase();
    public static final String unitNameAbbrFlOz_UK_c = "FL OZ UK";
    public static final String unitNameAbbrMicroliter_c = micro_c + "L";
    public static final String unitNameCup_c = "CUP";
    static final String unitNameDash_c = "DASH";
    static final String unitNameDrop_c = "DROP";
    public static final String unitNameFluidOunce_c = "FLUID OUNCE";
    public static final String unitNameFluidOunceCap_c = capitalize(unitNameFluidOunce_c);
    public static final String unitNameFluidOunceLc_c = unitNameFluidOunce_c.toLowerCase();
    public static final String unitNameGallon_c = "GALLON";
    public static final String unitNameGallonCap_c = "Gallon";
    static final String unitNameHalfGallon_c = "HALF-GALLON";
    static final String unitNameKiloliter_c = "KILOLITER";
    static final String unitNameLiter_c = "LITER";
    public static final String unitNameLiterCap_c = capitalize(unitNameLiter_c);
    public static final String unitNameAbbrLiter_c = "L";
    public static final String unitNameAbbrLiter_lc_c = "l";
    public static final String unitNameMicroliter_c = "MICROLITER";
    public static final String unitNameMicroliterCap_c = "Microliter";
    public static final String unitNameMilliliter_c = "MILLILITER";
    public static final String unitNameMilliliterCap_c = "Milliliter";
    static final String unitNamePinch_c = "PINCH";
    static final String unitNamePint_c = "PINT";
    static final String unitNameQuart_c = "QUART";
    static final String unitNameSmidgen_c = "SMIDGEN";
    public static final String unitNameTablespoon_c = "TABLESPOON";
    public static final String unitNameTeaspoon_c = "TEASPOON";
    static final String unitNameSplash_c = "Splash";
    static final String unitNameSplit_c = "Split";
    static final String unitNameShot_c = "Shot";
    static final String unitNameJigger_c = "Jigger";
    static final String unitNameGill_c = "Gill";
    static final String unitNameWineglass_c = "Wineglass";
    static final String unitNameTenth_c = "Tenth";
    static final String unitNameFifth_c = "Fifth";
    public static final String unitNameAbbrGill_UK_c = "GI UK";
    public static final String unitNameAbbrPint_UK_c = "PT UK";
    public static final String unitNameAbbrQuart_UK_c = "QT UK";
    public static final String unitNameParentGallon_UK_c = "gallon_uk";
    static final String unitNameFluidOunce_UK_c = "UK FLUID OUNCE";
    static final String unitNameFluidOunceCap_UK_c = "UK Fluid Ounce";
    static final String unitNameGill_UK_c = "UK GILL";
    static final String unitNamePint_UK_c = "UK PINT";
    static final String unitNameQuart_UK_c = "UK QUART";
    static final String unitNameGallon_UK_c = "UK GALLON";
    public static final String unitNameAbbrGallon_UK_c = "gal_uk";
    public static final String unitNameAbbrFluidOunce_UK_c = "fl_oz_uk";
    /**
     * Appends a superscript three, giving "CM³"; initialize maps it as an alternate of CUBIC
     * CENTIMETER.
     */
    public static final String unitNameAbbrCubicCentimeter_c = unitNameAbbrCentimeter_c + "\u00b3";
    public static final String unitNameAbbrCubicInch_c = unitNameAbbrInch_c + "\u00b3";
    public static final String unitNameAbbrCubicInch_lc_c = unitNameAbbrInch_Lc_c + "\u00b3";
    public static final String unitNameAbbrCubicMeter_c = unitNameAbbrMeter_c + "\u00b3";
    static final String unitNameCubicCentimeter_c = "CUBIC CENTIMETER";
    static final String unitNameCubicInch_c = "CUBIC INCH";
    static final String unitNameCubicInchCap_c = "Cubic Inch";
    static final String unitNameCubicMeter_c = "CUBIC METER";
    static final String unitNameDryGallon_c = "DRY GALLON";
    static final String unitNameDryPint_c = "DRY PINT";
    static final String unitNameDryQuart_c = "DRY QUART";
    public static final String unitNameParentDryGallon_c = "gallon_dry_us";
    /**
     * Evaluates to "gal_d", which initialize registers as an alternate of DRY GALLON.
     */
    static final String unitNameAbbrDryGallon_c = unitNameAbbrGallon_c + "_d";
    public static final String unitNameAbbrOz_UK_c = "OZ UK";
    public static final String unitNameAbbrGram_c = "g";
    public static final String unitNameAbbrKg_c = "KG";
    public static final String unitNameAbbrMg_c = "MG";
    public static final String unitNameAbbrMg_lc_c = unitNameAbbrMg_c.toLowerCase();
    public static final String unitNameAbbrMl_lc_c = "ml";
    public static final String unitNameAbbrUg_Lc_c = micro_c + unitNameAbbrGram_c;
    public static final String unitNameAbbrUl_Lc_c = micro_c + unitNameAbbrLiter_c.toLowerCase();
    public static final String unitNameAbbrGramUc_c = unitNameAbbrGram_c.toUpperCase();
    public static final String unitNameAbbrUg_c = micro_c + unitNameAbbrGramUc_c;
    public static final String unitNameGram_c = "GRAM";
    public static final String unitNameGramCap_c = capitalize(unitNameGram_c);
    public static final String unitNameKilogram_c = "KILOGRAM";
    public static final String unitNameKilograms_c = "KILOGRAMS";
    public static final String unitNameMicrogram_c = "MICROGRAM";
    public static final String unitNameMicrogramCap_c = capitalize(unitNameMicrogram_c);
    static final String unitNameMilligram_c = "MILLIGRAM";
    public static final String unitNameMilligramCap_c = "Milligram";
    public static final String unitNameMilligramsCap_c = "Milligrams";
    static final String unitNameNanogram_c = "NANOGRAM";
    public static final String unitNameOunce_c = "OUNCE";
    public static final String unitNameOunceCap_c = capitalize(unitNameOunce_c);
    public static final String unitNameOunceLc_c = unitNameOunce_c.toLowerCase();
	private static final String unitNameAbbrOz_c = "OZ";
    public static final String unitNameAbbrOzLc_c = unitNameAbbrOz_c.toLowerCase();
    public static final String unitNamePound_c = "POUND";
    public static final String unitNamePoundCap_c = capitalize(unitNamePound_c);
    public static final String unitNameAbbrPound_c = "LB";
    public static final String unitNameAbbrPound_Lc_c = unitNameAbbrPound_c.toLowerCase();
    public static final String unitNameMilliSecond_c = "MILLISECOND";
    public static final String unitNameAbbrMilliSecond_c = "MS";
    public static final String unitNameSecond_c = "SECOND";
    static final String unitNameSecondCap_c = capitalize(unitNameSecond_c);
    public static final String unitNameAbbrSecond_lc_c = "s";
    public static final String unitNameMinute_c = "MINUTE";
    static final String unitNameMinuteCap_c = capitalize(unitNameMinute_c);
    public static final String unitNameAbbrMinute_lc_c = "min";
    public static final String unitNameHour_c = "HOUR";
    static final String unitNameHourCap_c = capitalize(unitNameHour_c);
    public static final String unitNameAbbrHour_lc_c = "h";
    public static final String unitNameDay_c = "DAY";
    static final String unitNameDayCap_c = capitalize(unitNameDay_c);
    public static final String unitNameAbbrDay_lc_c = "d";
    public static final String unitNameWeek_c = "WEEK";
    static final String unitNameWeekCap_c = capitalize(unitNameWeek_c);
    public static final String unitNameAbbrWeek_lc_c = "wk";
    public static final String unitNameMonth_c = "MONTH";
    static final String unitNameMonthCap_c = capitalize(unitNameMonth_c);
    public static final String unitNameAbbrMonth_lc_c = "mo";
    public static final String unitNameYear_c = "YEAR";
    static final String unitNameYearCap_c = capitalize(unitNameYear_c);
    public static final String unitNameAbbrYear_lc_c = "yr";
    public static final String unitNameCelsius_c = "Celsius";
    public static final String unitNameCelsius_uc_c = unitNameCelsius_c.toUpperCase();
    static final String unitNameCelsiusDegreeQualifier_c = "degree_celsius";
    public static final String unitNameCelsiusSymbol_c = "\u00b0C";
    public static final String unitNameFahrenheit_c = "Fahrenheit";
    static final String unitNameFahrenheitDegreeQualifier_c = "degree_fahrenheit";
    public static final String unitNameFahrenheitSymbol_c = "\u00b0F";
    public static final String unitNameServing_c = "SERVING";
    public static final String unitNameServingCap_c = capitalize(unitNameServing_c);
    public static final String unitNameWhole_c = "WHOLE";
    public static final String unitNameWholeCap_c = capitalize(unitNameWhole_c);
    public static final String unitNameBatch_c = "BATCH";
    public static final String unitNameBatchCap_c = capitalize(unitNameBatch_c);
    public static final String unitNameRecipeCap_c = "Recipe";
    public static final String unitNameBag_c = "BAG";
    public static final String unitNameBottle_c = "BOTTLE";
    public static final String unitNameBottleCap_c = capitalize(unitNameBottle_c);
    public static final String unitNameBox_c = "BOX";
    public static final String unitNameCan_c = "CAN";
    public static final String unitNameCanCap_c = capitalize(unitNameCan_c);
	/**
	 * Evaluates to "OZ CAN", the suffix shared by the two can sizes below, which become "2 OZ CAN"
	 * and "16 OZ CAN".
	 */
	private static final String unitNameOzCan_c = unitNameAbbrOz_c + " " + unitNameCan_c;
    public static final String unitNameCan_2_Oz_c = "2" + " " + unitNameOzCan_c;
    public static final String unitNameCan_16_Oz_c = "16" + " " + unitNameOzCan_c;
    public static final String unitNameContainer_c = "CONTAINER";
    public static final String unitNameContainerCap_c = capitalize(unitNameContainer_c);
    public static final String unitNameJar_c = "JAR";
    public static final String unitNamePackage_c = "PACKAGE";
    public static final String unitNamePackageCap_c = capitalize(unitNamePackage_c);
    public static final String unitNamePacket_c = "PACKET";
    public static final String unitNameTin_c = "TIN";
    public static final String unitNameTinCap_c = capitalize(unitNameTin_c);
    public static final String unitNameIu_c = "IU"; // International Unit
    public static final String unitNameIuCap_c = "Iu";
    public static final String unitNameIu_Lc_c = unitNameIu_c.toLowerCase();
    public static final String unitNameMcgRe_c = "MCG RE"; // mcg retinol equivalent
    public static final String unitNameMcgReCap_c = "Mcg re";
    public static final String unitNameMcgRe_Lc_c = unitNameMcgRe_c.toLowerCase();
    /**
     * Replaces the space with an underscore, giving "MCG_RE", the same underscored form that
     * underscore() produces for unit aliases.
     */
    public static final String unitNameMcgRe_UF_c = unitNameMcgRe_c.replace(' ', '_');
    public static final String unitNameMgAte_c = "MG ATE"; // Milligram Alpha Tocopherol Equivalent
    public static final String unitNameMgAteCap_c = "Mg ate";
    public static final String unitNameMgAte_lc_c = unitNameMgAte_c.toLowerCase();
    public static final String unitNameMgAte_UF_c = unitNameMgAte_c.replace(' ', '_');
    public static final String unitNameMgGae_c = "MG GAE"; // MG Gallic Acid Equivalents
    public static final String unitNameMgGaeCap_c = "Mg gae";
    public static final String unitNameMgGae_Lc_c = unitNameMgGae_c.toLowerCase();
    public static final String unitNameMgGae_UF_c = unitNameMgGae_c.replace(' ', '_');
    public static final String unitNameAbbrJoule_c = "J";
    public static final String unitNameJoule_c = "JOULE";
    public static final String unitNameKilocalorie_c = "KCAL";
    public static final String unitNameKilocalorieCap_c = "Kcal";
    public static final String unitNameKilocalorie_Lc_c = unitNameKilocalorie_c.toLowerCase();
    public static final String unitNameAbbrKilojoule_c = "KJ";
    public static final String unitNameAbbrKilojouleCap_c = "Kj";
    public static final String unitNameAbbrKilojoule_Lc_c = unitNameAbbrKilojoule_c.toLowerCase();
    public static final String unitNameKilojoule_c = "KILOJOULE";
    public static final String unitNamePh_c = "PH";
    public static final String unitNamePhCap_c = "Ph";
    public static final String unitNamePh_Lc_c = unitNamePh_c.toLowerCase();
    public static final String unitNameSpecificGravity_c = "SP GR";
    public static final String unitNameSpecificGravityCap_c = "Sp gr";
    public static final String unitNameSpecificGravity_Lc_c = unitNameSpecificGravity_c.toLowerCase();
    public static final String unitNameSpecificGravity_UF_c = unitNameSpecificGravity_c.replace(' ', '_');
    // ORAC can be measured using one of the following standardizations:
    // per 100 g = µmol Trolox Equivalents/100 g, abbreviated µmol TE/100 g - SI system
    // per 100 g = µg Trolox Equivalents/100 g wet weight; (deprecated, replaced by µmol TE)
    // per 100 g = TE/100 g (deprecated)
    public static final String unitNameMicroMoleTe_c = "UMOL TE"; // for ORAC (Oxygen Radical Absorbance Capacity) on an antioxidant
    public static final String unitNameMicroMoleTeCap_c = "Umol te";
    public static final String unitNameMicroMoleTe_Lc_c = unitNameMicroMoleTe_c.toLowerCase();
    public static final String unitNameMicroMoleTe_UF_c = unitNameMicroMoleTe_c.replace(' ', '_');
    public static final String unitNameAbbrMole_c = "MOL";
    public static final String unitNameMole_c = "MOLE";
    public static final String unitNameMole_Lc_c = "Mole";

    /**
     * Drops the cached singleton and clears all static maps and sets, so the next getInstance
     * looks the vertex up again and rebuilds the fixed sets.
     */
    @Override
    public void untether() {
        singleInstance = null;
        depopulate();
    }

    /**
     * Obtains the UnitHelper singleton before any unit mapping can happen through this object.
     */
    public FoodUnitReference() { super(); UnitHelper.getInstance(); }
    /**
     * Declared volatile so that the unsynchronized first check in getInstance never sees a
     * half-built reference.
     */
    private volatile static FoodUnitReference singleInstance = null;

    /**
     * Uses double-checked locking on class_c: an existing vertex found by its singleton descriptor
     * is reused, otherwise one is created and stamped with that descriptor. initialize runs once
     * per singleton in both cases, rebuilding the fixed unit sets, seeded alternates and toAbbr
     * table, but it does not touch the name maps that load or importFromDb fill.
     */
    public static FoodUnitReference getInstance() {
        if (singleInstance == null) {
            synchronized (class_c) {
                if (singleInstance == null) {
                    singleInstance = get();
                    if (singleInstance == null) {
                        singleInstance = create();
                        singleInstance.setDescriptor(singletonDescriptor_c);
                    }
                    singleInstance.initialize();
                }
            }
        }
        return singleInstance;
    }

    /**
     * Builds a new vertex through dbInitializer_c, which sets its descriptor to title_c.
     */
    private static FoodUnitReference create() { return DbVertex.create(dbInitializer_c); }

    /**
     * Looks up an existing vertex of this class by the singleton descriptor; returns null when
     * none exists yet, which getInstance treats as the signal to create one.
     */
    private static FoodUnitReference get() { return get(class_c, singletonDescriptor_c); }

    /**
     * Copies the stored vertices of this class into a new list; importFromDb logs its size.
     */
    public static List<FoodUnitReference> getAll() { return getAll(class_c).stream().collect(Collectors.toList()); }

    public static Long getCount() { return getDbCount(class_c); }

    /**
     * Builds in-memory tables that are never read from the database: the individual, collection
     * and unspecified unit sets, the displayable categories, seeded abbreviation alternates and
     * the toAbbr table. Each set is a LinkedHashSet so iteration follows insertion order.
     */
    private void initialize() {
        individualUnits = new LinkedHashSet<>(); // LinkedHashSet used to preserve order inserted
        individualUnits.add(unitNameServing_c);
        collectionUnits = new LinkedHashSet<>();  // LinkedHashSet used to preserve order inserted
        collectionUnits.add(unitNameBag_c);
        collectionUnits.add(unitNameBatch_c);
        collectionUnits.add(unitNameBottle_c);
        collectionUnits.add(unitNameBox_c);
        collectionUnits.add(unitNameCan_c);
        collectionUnits.add(unitNameContainer_c);
        collectionUnits.add(unitNameJar_c);
        collectionUnits.add(unitNamePackage_c);
        collectionUnits.add(unitNamePacket_c);
        collectionUnits.add(unitNameTin_c);
        unspecifiedUnits = new LinkedHashSet<>(); // LinkedHashSet used to preserve order inserted
        unspecifiedUnits.add("");                 // represents unspecified unit name
        unspecifiedUnits.add(unitNameUnitless_c);
        unspecifiedUnits.add(unitNameUndetermined_c);
        displayableCategories = new LinkedHashSet<>(); // LinkedHashSet used to preserve order inserted
        displayableCategories.add("Comparative");
        displayableCategories.add("Container");
        displayableCategories.add("Pharmaceutical");
        displayableCategories.add("Scientific");
        displayableCategories.add("Singular");
        displayableCategories.add("Uncategorized");
        // The key "GAL" maps to the value "gal", so an upper-cased lookup of "gal" resolves to the
        // abbreviation itself; the other seeds map an abbreviation to a full name, e.g. "KG" to
        // "KILOGRAM".
        addAlternate(unitNameAbbrGallon_c.toUpperCase(), unitNameAbbrGallon_c);
        addAlternate(unitNameAbbrPound_c, unitNamePound_c);
        addAlternate(unitNameAbbrInch_c, unitNameInch_c);
        addAlternate(unitNameAbbrFoot_c, unitNameFoot_c);
        addAlternate(unitNameAbbrYard_c, unitNameYard_c);
        addAlternate(unitNameAbbrDryGallon_c, unitNameDryGallon_c);
        addAlternate(unitNameAbbrMeter_c, unitNameMeter_c);
        addAlternate(unitNameAbbrSquareMeter_c, unitNameSurfaceMeter_c);
        addAlternate(unitNameAbbrCubicMeter_c, unitNameCubicMeter_c);
        addAlternate(unitNameAbbrCubicCentimeter_c, unitNameCubicCentimeter_c);
        addAlternate(unitNameAbbrKg_c, unitNameKilogram_c);
        addAlternate(unitNameAbbrLiter_c, unitNameLiter_c);
        addAlternate(unitNameAbbrGallon_UK_c, unitNameGallon_UK_c);
        addAlternate(unitNameAbbrJoule_c, unitNameJoule_c);
        addAlternate(unitNameAbbrMole_c, unitNameMole_c);
        // Replaced with a fresh TreeMap on each initialize, so lookups through toAbbr(String) need
        // exact key casing, e.g. "Milligram" gives "mg".
        toAbbr = new TreeMap<>();
        toAbbr.put(unitNameGramCap_c, unitNameAbbrGram_c);
        toAbbr.put(unitNameLiterCap_c, unitNameAbbrLiter_lc_c);
        toAbbr.put(unitNameMicrogramCap_c, unitNameAbbrUg_Lc_c);
        toAbbr.put(unitNameMilligramCap_c, unitNameAbbrMg_lc_c);
        toAbbr.put(unitNameMicroliterCap_c, unitNameAbbrUl_Lc_c);
        toAbbr.put(unitNameMilliliterCap_c, unitNameAbbrMl_lc_c);
        toAbbr.put(unitNameIuCap_c, unitNameIu_Lc_c);
        toAbbr.put(unitNameKilocalorieCap_c, unitNameKilocalorie_Lc_c);
        toAbbr.put(unitNameAbbrKilojouleCap_c, unitNameAbbrKilojoule_Lc_c);
        toAbbr.put(unitNameMgAteCap_c, unitNameMgAte_lc_c);
        toAbbr.put(unitNameMgGaeCap_c, unitNameMgGae_Lc_c);
        toAbbr.put(unitNameMcgReCap_c, unitNameMcgRe_Lc_c);
        toAbbr.put(unitNameMicroMoleTeCap_c, unitNameMicroMoleTe_Lc_c);
        toAbbr.put(unitNamePhCap_c, unitNamePh_Lc_c);
        toAbbr.put(unitNameSpecificGravityCap_c, unitNameSpecificGravity_Lc_c);
    }

    /**
     * Keys the dimensions map by the library's string form of each dimension; area and volume come
     * from the square and cubic metre units, and energy from the unit FoodUnit holds under "KCAL",
     * so that unit must already be registered. The descriptions map also explains the six
     * displayable categories and this class's title. Both maps are then written to the vertex,
     * which snapshotToDb does not do.
     */
    private void initializeDimensions() {
        dimensions.put(UnitDimension.NONE.toString(), "Dimensionless");
        dimensionDescriptions.put("Dimensionless", "Units that have no physical dimension assigned (i.e. do not measure properties like energy, mass, spatial, temperature, time, volume)");
        dimensions.put(UnitDimension.LENGTH.toString(), "Length");
        dimensionDescriptions.put("Length", "Units that measure distance");
        dimensions.put(tech.units.indriya.unit.Units.SQUARE_METRE.getDimension().toString(), "Area");
        dimensionDescriptions.put("Area", "Units that measure a region's size on a surface");
        dimensions.put(tech.units.indriya.unit.Units.CUBIC_METRE.getDimension().toString(), "Volume");
        dimensionDescriptions.put("Volume", "Units (cubic) that measure the amount of space occupied by a three-dimensional object");
        dimensions.put(UnitDimension.MASS.toString(), "Mass");
        dimensionDescriptions.put("Mass", "Colloquially, units that measure the quantity / density of matter in an object (in physics, a measure of that object's inertia when a force is applied)");
        dimensions.put(UnitDimension.TIME.toString(), "Time");
        dimensionDescriptions.put("Time", "Units that measure a duration of a condition or process (i.e. in physics, a nonspatial continuum measured in terms of ordered events)");
        dimensions.put(UnitDimension.TEMPERATURE.toString(), "Temperature");
        dimensionDescriptions.put("Temperature", "Units that measure the degree of coldness or hotness per a given scale (i.e. in physics, average kinetic energy of particles in an object)");
        dimensions.put(FoodUnit.getUnit("KCAL").getDimension().toString(), "Energy");
        dimensionDescriptions.put("Energy", "Units that measure the energy-producing value of a food (i.e. in physics, the capacity for doing work)");
        dimensionDescriptions.put(title_c, "A food unit measures the amount of some property of a food. This collection is ordered according to dimension of measurement unit.");
        dimensionDescriptions.put("Comparative", "Units that are approximate or relative with respect to food.");
        dimensionDescriptions.put("Container", "Units that are relevant for any container that holds food.");
        dimensionDescriptions.put("Pharmaceutical", "Units that quantify some nutritional property of a food.");
        dimensionDescriptions.put("Scientific", "Units that quantify some scientific or chemical property of a food.");
        dimensionDescriptions.put("Singular", "Units that are applicable to some unique food.");
        dimensionDescriptions.put("Uncategorized", "Units that have been automatically generated during nutrition construction and have not yet been assigned a dimension.");
        setDimensionsMap(dimensions);
        setDimensionDescriptionsMap(dimensionDescriptions);
    }

    /**
     * populate always passes TRUE; a FALSE argument rebuilds the static maps from what an earlier
     * run stored on the vertex.
     */
    @Override
    public void load(Boolean greenField) {
        if (greenField) {           // if this is a brand new database, then the static maps are the driver
            initializeDimensions(); // hard code the units dimensions
            snapshotToDb();         // export static maps to the newly initialized database
        } else {                    // else this is an existing database, so drive maps through the database
            importFromDb();
        }
    }

    /**
     * Replaces the static map references with the maps read from the vertex properties, then
     * rebuilds UnitHelper's unit map and reapplies each stored label and alias; in those stored
     * maps the key is the name and the value the unit. A vertex with no such properties leaves
     * these fields null.
     */
    @Override
    public void importFromDb() {
        unitNameToKeywordMap = getUnitNameToKeywordMap();
        keywordToUnitNameMap = getKeywordToUnitNameMap();
        alternateToKeywordMap = getAlternateToKeywordMap();
        keywordToAlternatesMap = getKeywordToAlternatesMap();
        UnitHelper.setUnitMap(getUnitsMap());
        // Each entry is name to unit, so the key becomes the label of the unit held in the value.
        getLabelledUnitsMap().entrySet().forEach(e->UnitHelper.label(e.getValue(), e.getKey()));
        getAliasedUnitsMap().entrySet().forEach(e->UnitHelper.alias(e.getValue(), e.getKey()));
        dimensions = getDimensionsMap();
        dimensionDescriptions = getDimensionDescriptionsMap();
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Number of {}s imported from database is {}", title_c, getAll().size());
        }
    }

    /**
     * Forces the green-field path, so the hard-coded dimensions and the current static maps are
     * written to the vertex, and then fills MeasurementReference.
     */
    public static void populate() {
        getInstance().load(TRUE);
        MeasurementReference.populate();
        if (logger_c.isTraceEnabled()) traceStats();
    }

    /**
     * Clears UnitHelper, every set and map of this class, toAbbr and MeasurementReference; it
     * relies on initialize having created the sets and toAbbr. The map objects themselves are
     * kept, so later additions reuse them.
     */
    public static void depopulate() {
        if (logger_c.isTraceEnabled()) traceStats();
        UnitHelper.depopulate();
        individualUnits.clear();
        collectionUnits.clear();
        unspecifiedUnits.clear();
        displayableCategories.clear();
        toAbbr.clear();
        unitNameToKeywordMap.clear();
        keywordToUnitNameMap.clear();
        keywordToAlternatesMap.clear();
        alternateToKeywordMap.clear();
        dimensions.clear();
        dimensionDescriptions.clear();
        MeasurementReference.depopulate();
    }

    /**
     * The guard repeats the callers' checks so this method is also safe to call on its own without
     * building the argument list needlessly.
     */
    private static void traceStats() {
        if (logger_c.isTraceEnabled()) {
            logger_c.trace("Counts: individualUnits = {}, collectionUnits = {}, unspecifiedUnits = {}, " +
                "displayableCategories = {}, toAbbr = {}, unitNameToKeywordMap = {}, keywordToUnitNameMap = {}, " +
                "keywordToAlternatesMap = {}, alternateToKeywordMap = {}, dimensions = {}, dimensionDescriptions = {}",
                Utility.size(individualUnits), Utility.size(collectionUnits), Utility.size(unspecifiedUnits), Utility.size(displayableCategories),
                Utility.size(toAbbr), Utility.size(unitNameToKeywordMap), Utility.size(keywordToUnitNameMap),
                Utility.size(keywordToAlternatesMap), Utility.size(alternateToKeywordMap), Utility.size(dimensions),
                Utility.size(dimensionDescriptions));
        }
    }

    /**
     * Same count as getNumberOfFoodUnits: the size of UnitHelper's unit map, which includes every
     * name a unit is mapped under, not just one per FoodUnit.
     */
    public Integer getVarientCount() { return UnitHelper.getUnitMapSize(); }

    /**
     * Reads the "fuUnitToKeyword" vertex property with an unchecked cast; it is null until
     * setUnitNameToKeywordMap or snapshotToDb has stored it.
     */
    public Map<String, String> getUnitNameToKeywordMap() { return (Map<String, String>) getProperty("fuUnitToKeyword"); }

    public void setUnitNameToKeywordMap(Map<String, String> map) { setProperty("fuUnitToKeyword", map); }

    /**
     * Returns a new TreeMap copy, so a caller can change it without touching the stored property.
     */
    public Map<String, String> cloneUnitNameToKeywordMap() {
        return new TreeMap<>(getUnitNameToKeywordMap());
    }

    /**
     * Read-modify-write: adds the pair to the stored map and writes the whole map back so the
     * vertex property is updated, not only the in-memory object.
     */
    public void addUnitNameToKeywordEntry(String unitName, String keywordName) {
        Map<String, String> existing = getUnitNameToKeywordMap();
        existing.put(unitName, keywordName);
        setUnitNameToKeywordMap(existing);
    }

    /**
     * Inverse of the previous property, stored under "fuKeywordToUnit"; it maps keyword to unit
     * name.
     */
    public Map<String, String> getKeywordToUnitNameMap() { return (Map<String, String>) getProperty("fuKeywordToUnit"); }

    public void setKeywordToUnitNameMap(Map<String, String> map) { setProperty("fuKeywordToUnit", map); }

    public Map<String, String> cloneKeywordToUnitNameMap() {
        return new TreeMap<>(getKeywordToUnitNameMap());
    }

    public void addKeywordToUnitNameEntry(String keywordName, String unitName) {
        Map<String, String> existing = getKeywordToUnitNameMap();
        existing.put(keywordName, unitName);
        setKeywordToUnitNameMap(existing);
    }

    /**
     * Stored under "fuAlternateToKeyword" and restored into alternateToKeywordMap by importFromDb.
     */
    public Map<String, String> getAlternateToKeywordMap() { return (Map<String, String>) getProperty("fuAlternateToKeyword"); }

    public void setAlternateToKeywordMap(Map<String, String> map) { setProperty("fuAlternateToKeyword", map); }

    public Map<String, String> cloneAlternateToKeywordMap() {
        return new TreeMap<>(getAlternateToKeywordMap());
    }

    public void addAlternateToKeywordEntry(String alternate, String keywordName) {
        Map<String, String> existing = getAlternateToKeywordMap();
        existing.put(alternate, keywordName);
        setAlternateToKeywordMap(existing);
    }

    /**
     * Stored under "fuKeywordToAlternate"; the values are lists of alternates, so the stored value
     * is a map of lists.
     */
    public Map<String, List<String>> getKeywordToAlternatesMap() { return (Map<String, List<String>>) getProperty("fuKeywordToAlternate"); }

    public void setKeywordToAlternatesMap(Map<String, List<String>> map) { setProperty("fuKeywordToAlternate", map); }

    public Map<String, List<String>> cloneKeywordToAlternateMap() {
        return new TreeMap<>(getKeywordToAlternatesMap());
    }

    public void addKeywordToAlternateEntry(String keywordName, List<String> alternates) {
        Map<String, List<String>> existing = getKeywordToAlternatesMap();
        existing.put(keywordName, alternates);
        setKeywordToAlternatesMap(existing);
    }

    /**
     * Holds the snapshot of UnitHelper's name-to-unit map, written by snapshotToDb and handed back
     * to UnitHelper.setUnitMap on import.
     */
    public Map<String, Unit<? extends Quantity<?>>> getUnitsMap() {
        return (Map<String, Unit<? extends Quantity<?>>>) getProperty("units");
    }

    public void setUnitsMap(Map<String, Unit<? extends Quantity<?>>> map) { setProperty("units", map); }

    /**
     * Name-to-unit map of labels; importFromDb applies each entry with UnitHelper.label.
     */
    public Map<String, Unit<? extends Quantity<?>>> getLabelledUnitsMap() {
        return (Map<String, Unit<? extends Quantity<?>>>) getProperty("labelledUnits");
    }

    public void setLabelledUnitsMap(Map<String, Unit<? extends Quantity<?>>> map) { setProperty("labelledUnits", map); }

    /**
     * Name-to-unit map of aliases; importFromDb applies each entry with UnitHelper.alias.
     */
    public Map<String, Unit<? extends Quantity<?>>> getAliasedUnitsMap() {
        return (Map<String, Unit<? extends Quantity<?>>>) getProperty("aliasedUnits");
    }

    public void setAliasedUnitsMap(Map<String, Unit<? extends Quantity<?>>> map) { setProperty("aliasedUnits", map); }

    public Map<String, String> getDimensionsMap() {
        return (Map<String, String>) getProperty("dimensions");
    }

    public void setDimensionsMap(Map<String, String> map) { setProperty("dimensions", map); }

    /**
     * Returns the readable dimension names such as "Mass" in the order of their dimension keys,
     * not alphabetical by name.
     */
    public static List<String> getDimensionDescriptors() {
        return dimensions.values().stream().collect(Collectors.toList());
    }

    /**
     * Finds the readable dimension of a unit by its dimension's string form; a null unit, or a
     * dimension missing from the map, yields "Dimensionless".
     */
    public static String getUnitDimension(Unit<?> unit) {
        String unitDimension = null;
        if (unit != null) {
            unitDimension = dimensions.get(unit.getDimension().toString());
        }
        if (Strings.isBlank(unitDimension)) {
            unitDimension = "Dimensionless";
        }
        return unitDimension;
    }

    public Map<String, String> getDimensionDescriptionsMap() {
        return (Map<String, String>) getProperty("dimensionDescriptions");
    }

    public void setDimensionDescriptionsMap(Map<String, String> map) { setProperty("dimensionDescriptions", map); }

    /**
     * Returns the keys of the descriptions map, which mix dimension names, the six category names
     * and this class's title, in sorted order.
     */
    public static List<String> getDimensionDescriptions() {
        return dimensionDescriptions.keySet().stream().collect(Collectors.toList());
    }

    /**
     * Falls back to a fixed text whenever the descriptor has no entry, so callers never receive
     * null.
     */
    public static String getDimensionDescription(String descriptor) {
        String c = dimensionDescriptions.get(descriptor);
        return c != null ? c : "Bad dog, no biscuit";
    }

    /**
     * Describes one column named "Description"; getGroupData supplies the matching single value
     * for a descriptor.
     */
    public static List<String> getGroupDescriptors() {
        return new ArrayList<>(Arrays.asList("Description"));
    }

    /**
     * Returns a one-element mutable list holding getDimensionDescription(descriptor), matching the
     * single column from getGroupDescriptors.
     */
    public static List<String> getGroupData(String descriptor) {
        return new ArrayList<>(Arrays.asList(getDimensionDescription(descriptor)));
    }

    public static Boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public static void setSnapshotEnabled(Boolean enabled) {
        snapshotEnabled = enabled;
    }

    /**
     * Writes the four static name maps and UnitHelper's unit, labelled and aliased maps to vertex
     * properties; the dimension maps are left out because initializeDimensions writes them
     * directly. It is called after each change while snapshots are enabled.
     */
    public void snapshotToDb() {
        setUnitNameToKeywordMap(unitNameToKeywordMap);
        setKeywordToUnitNameMap(keywordToUnitNameMap);
        setAlternateToKeywordMap(alternateToKeywordMap);
        setKeywordToAlternatesMap(keywordToAlternatesMap);
        setUnitsMap(UnitHelper.getUnitMap());
        setLabelledUnitsMap(UnitHelper.getLabelledUnitMap());
        setAliasedUnitsMap(UnitHelper.getAliasedUnitMap());
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Maps exported to database (callChain = {})", Utility.getAncientCallerMethodName());
        }
    }

    /**
     * Blank or null input becomes "UNITLESS", so imported amounts always carry a unit name; any
     * other name passes through unchanged.
     */
    public static String getUnitNameImportable(String unitName) {
        String sanitizedUnitName = Strings.isBlank(unitName) ? unitNameUnitless_c : unitName;
        return sanitizedUnitName;
    }

    /**
     * Unitless and ONE units export as an empty string, compared ignoring case; any other unit
     * name has its underscores turned back into spaces by deUnderscore.
     */
    public static String getUnitNameExportable(Amount amount) {
        String unitName = amount.getUnit().getName();
        if (unitName.equalsIgnoreCase(unitNameUnitless_c) || unitName.equalsIgnoreCase(unitNameOne_c)) {
            unitName = "";
        } else {
            unitName = deUnderscore(amount.getUnit().getName());
        }
        return unitName;
    }

    /**
     * Upper-cases the name before checking, so "serving" and "Serving" both match; only SERVING is
     * in the set.
     */
    public static boolean isIndividualUnit(String unitName) {
         return individualUnits.contains(unitName.toUpperCase());
    }

    /**
     * Case-insensitive through upper-casing; e.g. "jar" matches JAR while "cup" does not.
     */
    public static boolean isCollectionUnit(String unitName) {
         return collectionUnits.contains(unitName.toUpperCase());
    }

    /**
     * Uses the static toAbbr table, not this method; a name with no entry, or with a blank
     * abbreviation, comes back unchanged, e.g. "Cup" returns "Cup".
     */
    public static String toAbbr(String unitName) {
        String abbr = toAbbr.get(unitName);
        if (Strings.isBlank(abbr)) {
            abbr = unitName;
        }
        return abbr;
    }

    /**
     * A descriptor counts as valid only when UnitHelper has a unit for that exact string.
     */
    public Boolean isValidFoodUnit(String descriptor) {
        return UnitHelper.getUnit(descriptor) != null;
    }

    /**
     * Tries the unit's label first and then its spaced label as alternate names; a warning is
     * logged when neither resolves, and the result is then null. A null unit also yields null,
     * without a warning.
     */
    public String getUnitKeyword(Unit<?> unit) {
        String name = null;
        if (unit != null) {
            String label = UnitHelper.getLabel(unit);
            name = getKeywordNameFromAlternateName(label);
            if (logger_c.isDebugEnabled()) {
                logger_c.debug("unit = {}, label = {}, name = {}", unit, label, name);
            }
            if (name == null) {
                label = UnitHelper.getSpacedLabel(unit);
                name = getKeywordNameFromAlternateName(label);
                if (logger_c.isDebugEnabled()) {
                    logger_c.debug("spaced: unit = {}, label = {}, name = {}", unit, label, name);
                }
            }
            if (name == null) {
            	if (logger_c.isWarnEnabled()) {
                	logger_c.warn("Unable to derive unit keyword name. unit = {}, label = {}", unit, label);
            	}
            }
        }
        return name;
    }

    /**
     * Lazily fetches and caches the UNITLESS unit; the invalid, unspecified and nil amounts below
     * are all built on it.
     */
    public static final Unit<? extends Quantity<?>> getUnitlessUnit() {
        if (unitlessUnit_c == null) {
            unitlessUnit_c = UnitHelper.getUnit(unitNameUnitless_c);
        }
        return unitlessUnit_c;
    }

    public static final Unit<? extends Quantity<?>> getServingUnit() {
        if (servingUnit_c == null) {
            servingUnit_c = UnitHelper.getUnit(unitNameServing_c);
        }
        return servingUnit_c;
    }

    /**
     * Value -1.0 in the unitless unit, which callers can test for as an invalid result.
     */
    public static final Amount getInvalidAmount() {
        if (invalidAmount_c == null) {
            invalidAmount_c = AmountFactory.createAmount(-1.0, unitNameUnitlessCap_c, getUnitlessUnit());
        }
        return invalidAmount_c;
    }

    /**
     * Value 0.0 unitless, held in its own cached object apart from the equal-valued nil amount.
     */
    public final Amount getUnspecifiedAmount() {
        if (unspecifiedAmount_c == null) {
            unspecifiedAmount_c = AmountFactory.createAmount(0.0, unitNameUnitlessCap_c, getUnitlessUnit());
        }
        return unspecifiedAmount_c;
    }

    public static final Amount getNilAmount() {
        if (nilAmount_c == null) {
            nilAmount_c = AmountFactory.createAmount(0.0, unitNameUnitlessCap_c, getUnitlessUnit());
        }
        return nilAmount_c;
    }

    /**
     * One unit of the SERVING unit, labelled with its capitalized name.
     */
    public static final Amount getServingAmount() {
        if (servingAmount_c == null) {
            servingAmount_c = AmountFactory.createAmount(1f, unitNameServingCap_c, getServingUnit());
        }
        return servingAmount_c;
    }

    /**
     * First resolves the unit's string form as an alternate name and capitalizes the keyword. A
     * null keyword falls back to the unit's label, logging an error if that is null too; a blank
     * keyword falls back to the spaced label.
     */
    public String getUnitName(Unit<?> unit) {
        String uName = unit.toString();
        String unitName = capitalize(getKeywordNameFromAlternateName(uName));
        if (unitName == null) {
            if ((unitName = UnitHelper.getLabel(unit)) == null) {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("unit = {}, u2String = {}, getKeywordNameFromAlternateName(u2String) = {}, lookup(u2String) = {}, getLabel(unit) = {}",
                        unit, uName, getKeywordNameFromAlternateName(uName), UnitHelper.lookup(uName), UnitHelper.getLabel(unit));
                }
            }
        } else if (unitName.isBlank()) {
            unitName = UnitHelper.getSpacedLabel(unit);
        }
        return unitName;
    }

    /**
     * Reverse of getDisplayName; synchronized on the class so lookups do not interleave with the
     * other synchronized static readers.
     */
    public static synchronized String getUnitNameFromDisplayName(String displayName) { return keywordToUnitNameMap.get(displayName); }

    /**
     * Exact-key lookup in unitNameToKeywordMap: an underscored unit name gives its capitalized
     * keyword, or null when unmapped.
     */
    public static synchronized String getDisplayName(String unitName) { return unitNameToKeywordMap.get(unitName); }

    /**
     * Upper-cases the display name only when one exists, so an unmapped name still returns null.
     */
    public static synchronized String getDisplayNameUc(String unitName) {
        String name = getDisplayName(unitName);
        if (name != null) {
            name = name.toUpperCase();
        }
        return name;
    }

    /**
     * Copies UnitHelper's units into a new HashSet, so the result has no stable order and changing
     * it does not affect the registry.
     */
    public Set<Unit<?>> getUnits() {
        return new HashSet<>(UnitHelper.getUnits());
    }

    /**
     * Null returns FALSE; otherwise the upper-cased descriptor must be in unspecifiedUnits, so "",
     * "unitless" and "Undetermined" all give TRUE, while "  " gives FALSE because it is not
     * trimmed.
     */
    public final Boolean isUnspecifiedUnit(String descriptor) {
        Boolean unitless = FALSE; // catches case where descriptor is null
        if (descriptor != null && unspecifiedUnits.contains(descriptor.toUpperCase())) {
            unitless = TRUE;
        }
        return unitless;
    }

    /**
     * Returns the live set built by initialize, not a copy.
     */
    public static Set<String> getdisplayableCategories() { return displayableCategories; }

    /**
     * Returns the text before the first comma, e.g. "Can,16 oz" gives "Can"; names with no comma,
     * and blank names, give null.
     */
    public String getBaseKeywordName(String name) {
        String rootKeyword = null;
        if (Strings.isNotBlank(name)) {
            int index = name.indexOf(",");
            if (index >= 0) {
                rootKeyword = name.substring(0, index);
            }
        }
        return rootKeyword;
    }

    /**
     * Splits at the first comma only, so "Can,16 oz,extra" gives base "Can" and variation "16
     * oz,extra"; names without a comma give null.
     */
    private static CompoundDescriptor getCompoundDescriptor(String name) {
        CompoundDescriptor cd = null;
        int componentCount = 2;
        if (Strings.isNotBlank(name)) {
            String[] words = name.split(",", componentCount);
            if (words.length == componentCount) {
                cd = new CompoundDescriptor(words[0], words[1]);
            }
        }
        return cd;
    }

    /**
     * Only compound names are changed: the base is singularized and the variation reattached
     * unchanged. A plain name is returned as given, and a null from the Inflector makes the whole
     * result null.
     */
    public static synchronized String getSingular(String plural) {
        String singular = plural;
        CompoundDescriptor cd;
        if (( cd = getCompoundDescriptor(singular)) != null) {
            Inflector i = Inflector.getInstance();
            singular = i.singularize(cd.base());
            if (singular != null) {
                singular = singular + "," + cd.variation();
            }
        }
        return singular;
    }

    /**
     * A compound name pluralizes only its base; any other name is pluralized whole except
     * "Uncounted", which is returned unchanged regardless of case.
     */
    public static String getPlural(String singular) {
        String plural = singular;
        Inflector i = Inflector.getInstance();
        CompoundDescriptor cd;
        if ((cd = getCompoundDescriptor(singular)) != null) {
            plural = i.pluralize(cd.base());
            if (plural != null) {
                plural = plural + "," + cd.variation();
            }
        } else if (!"Uncounted".equalsIgnoreCase(singular)) {
            plural = i.pluralize(singular);
        }
        return plural;
    }

    /**
     * Null, UNITLESS and ONE give an empty string. A quantity above 1 switches to FoodUnit's
     * plural name, first for the descriptor itself and then for the keyword it resolves to as an
     * alternate; e.g. 2 of a cup unit takes its plural, while 1 keeps the singular.
     */
    String getQuantifiedUnitName(String descriptor, Float quantity) {
        String qualifiedUnitName = "";
        if (descriptor != null && !descriptor.equalsIgnoreCase(unitNameUnitless_c) && !descriptor.equalsIgnoreCase(unitNameOne_c)) {
            qualifiedUnitName = descriptor;
            if (quantity != null && quantity > 1) {
                String plural = FoodUnit.getPluralUnitName(descriptor);
                if (Strings.isNotBlank(plural)) {
                    qualifiedUnitName = plural;
                } else {
                    String fullUnitName = getKeywordNameFromAlternateName(descriptor);
                    plural = FoodUnit.getPluralUnitName(fullUnitName);
                    if (Strings.isNotBlank(plural)) {
                        qualifiedUnitName = plural;
                    }
                }
            }
        }
        return qualifiedUnitName;
    }

    /**
     * Returns a read-only view of the keywords in the current map, so it follows later changes to
     * that map.
     */
    public Set<String> getUnitNames() {
        return Collections.unmodifiableSet(keywordToUnitNameMap.keySet());
    }

	/**
	 * Copies the keywords into a new list in the map's sorted order.
	 */
	public static List<String> getUnitNamesDisplayable() {
        List<String> oUnitNames = new ArrayList<>();
        keywordToUnitNameMap.forEach((key, value) -> oUnitNames.add(key));
        return oUnitNames;
	}

	/**
	 * Wraps a fresh copy of the unit set for JavaFX controls; its order follows the HashSet from
	 * getUnits.
	 */
	public ObservableList<Unit<?>> getUnitsDisplayable() {
		return FXCollections.observableArrayList(getUnits());
	}

	/**
	 * A fixed list of ten capitalized nutrient unit names for display, independent of which units
	 * are currently registered.
	 */
	public ObservableList<String> getNutrientUnitNamesDisplayable() {
        ObservableList<String> oUnitNames = FXCollections.observableArrayList(
            unitNameGramCap_c, unitNameIuCap_c, unitNameKilocalorieCap_c,
            unitNameAbbrKilojouleCap_c, unitNameMgAteCap_c, unitNameMgGaeCap_c,
            unitNameMcgReCap_c, unitNameMicrogramCap_c, unitNameMilligramCap_c,
                unitNameMicroMoleTeCap_c
        );
        return oUnitNames;
	}

    /**
     * Passes baseUnit through addFoodUnit and logs the upper-cased name at debug level when the
     * result is non-null.
     */
    public <U extends Unit<?>> U create(U baseUnit, String unitName) {
        U newUnit = addFoodUnit(baseUnit, unitName);
        if (newUnit != null && logger_c.isDebugEnabled()) {
            logger_c.debug("Keyword, {}, added to FoodUnit maps", unitName.toUpperCase());
        }
        return newUnit;
    }

    public Integer getNumberOfFoodUnits() {
        return UnitHelper.getUnitMapSize();
    }

    /**
     * Builds and registers the Unit for one FoodUnit. A derivation needs a source name, an
     * operation and a positive factor; failing that, a dimension alone creates a fresh unit, and
     * with neither nothing is built. Whichever unit results is then recorded by mapIt, and the
     * kilocalorie unit also gets a KCAL alias and label. The base unit is stored on the FoodUnit
     * except while importing, and varieties are mapped last.
     */
    public synchronized void add(FoodUnit fu) {
        Unit<?> newUnit = null;
        String descriptor = fu.getDescriptor();
        String descriptorCap = capitalize(descriptor);
        String alias = underscore(descriptor);
        String dimension = fu.getDimension();
        // Only the alias is set here, so mapIt skips the second alias and the label step for the
        // unit's own name.
        UnitDescriptors ud = new UnitDescriptors(descriptor, alias, null, null);
        String sourceUnitName = fu.getDerivationUnitName(); // parent unit
        String operation = fu.getDerivationOperation();
        Double factor = fu.getDerivationFactor();
        if (Strings.isNotBlank(sourceUnitName) && Strings.isNotBlank(operation) && factor != null && factor > 0) {
            boolean gotPkgdUnit = false;
            // A packaged unit registered under the capitalized descriptor takes precedence over
            // the named source, and is then used as is whatever the operation and factor.
            Unit<?> sourceUnit = UnitHelper.getPkgdUnit(descriptorCap);
            if (sourceUnit == null) {
                sourceUnit = UnitHelper.lookupSourceUnit(sourceUnitName); // unit = pre-built or in the current unit map in memory
            } else {
                gotPkgdUnit = true;
            }
            if (sourceUnit != null) {
                boolean gotMultiply = operation.equals("*");
                boolean gotDivide = operation.equals("/");
                boolean gotPower = operation.equals("**");
                // A factor of exactly 1 with "*", "/" or "**" returns the source unit itself
                // rather than a scaled copy, so the new name attaches to the existing unit.
                if (gotPkgdUnit || ((gotMultiply || gotDivide || gotPower) && factor.doubleValue() == 1)) {
                    newUnit = sourceUnit; // a factor of one is redundant, so defer to the source unit to inherit its standard unit name
                } else {
                    // "**" truncates the factor to an int, so 2.7 raises to the power 2. "+"
                    // shifts by the negated factor and "-" by the factor, e.g. "+" with 32 calls
                    // shift(-32.0). Any other operation leaves newUnit null, which is logged just
                    // below.
                    if (gotMultiply) {
                        newUnit = sourceUnit.multiply(factor);
                    } else if (gotDivide) {
                        newUnit = sourceUnit.divide(factor);
                    } else if (gotPower) {
                        newUnit = sourceUnit.pow(factor.intValue());
                    } else if (operation.equals("+")) {
                        newUnit = sourceUnit.shift(-1d * factor);
                    } else if (operation.equals("-")) {
                        newUnit = sourceUnit.shift(factor);
                    }
                    // Only a transformed unit is rebuilt through createUnit with the capitalized
                    // descriptor and the abbreviations as its name; other results keep the
                    // library's own naming.
                    if (newUnit instanceof TransformedUnit) {
                        newUnit = UnitHelper.createUnit(descriptorCap, fu.getAbbreviations(), "", (TransformedUnit<?>) newUnit);
                    }
                }
                if (newUnit != null) {
                    mapIt(descriptorCap, fu, ud, newUnit);
                    addAlternates(descriptor.toUpperCase(), fu, newUnit);
                    if (isSnapshotEnabled()) snapshotToDb();
                } else {
                    if (logger_c.isErrorEnabled()) {
                        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "equivUnit"));
                    }
                }
            } else {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to lookup source unit name for {}", sourceUnitName);
                }
            }
        } else if (Strings.isNotBlank(dimension)) {
            newUnit = UnitHelper.createUnit(alias, dimension);
            mapIt(descriptorCap, fu, ud, newUnit);
        } else {
            logger_c.error("Neither a derivation nor a dimension was specified for the following FoodUnit, {}", descriptor);
        }
        if (newUnit == null) {
            logger_c.error("The new Unit cached in FoodUnit, {}, is null!", descriptor);
        } else {
            // Compared ignoring case, so descriptors "KCAL" and "kcal" both get the fixed KCAL
            // alias and label.
            if (descriptor.equalsIgnoreCase(unitNameKilocalorie_c)) {
                UnitHelper.alias(newUnit, unitNameKilocalorie_c);
                UnitHelper.label(newUnit, unitNameKilocalorie_c);
            }
            // Skipped during import because the stored FoodUnit already holds its unit
            // association.
            if (!FoodUnit.isImportingFromDb()) {
                fu.setBaseUnit(newUnit); // only set the name-to-unit association when not importing from the database
            }
            mapVarieties(fu);
        }
    }

    /**
     * Overwrites any earlier keyword for the same key, so the latest mapping of an alternate wins.
     */
    private void addAlternate(String key, String value) {
        alternateToKeywordMap.put(key, value);
    }

    /**
     * Collects the FoodUnit's abbreviations and then its alternate names, and stores that list
     * under the upper-case keyword when it is non-empty. Tags with a superscript three or two only
     * enter the alternate map, upper-cased. Every other tag becomes an underscored alias of the
     * unit and is mapped in UnitHelper and the alternate map, upper-cased except for
     * micro-prefixed tags and "t".
     */
    private synchronized void addAlternates(String descriptorUC, FoodUnit fu, Unit<?> unit) {
        LinkedList<String> otherTags = new LinkedList<>();
        fu.getAbbreviations().forEach(a -> otherTags.add(a));
        fu.getAlternateNames().forEach(a -> otherTags.add(a));
        if (!otherTags.isEmpty()) {
            keywordToAlternatesMap.put(descriptorUC, otherTags);
            String tagUC = null;
            for (String tag: otherTags) {
                int index = tag.indexOf('\u00b3'); // Superscript three
                if (index < 0) {
                    index = tag.indexOf('\u00b2'); // Superscript two
                }
                if (index >= 0) {
                    // Checks the tag in its given case but stores it upper-cased, so "cm³" is
                    // stored as "CM³".
                    if (alternateToKeywordMap.get(tag) == null) {
                        addAlternate(tag.toUpperCase(), descriptorUC);
                    }
                } else {
                    String tag_UF = underscore(tag);
                    UnitHelper.alias(unit, tag_UF);    // add alternate name to the unit

                    // Keeping "t" in its own case stops it colliding with "T", and
                    // getKeywordNameFromAlternateName resolves "t" to TEASPOON before any map
                    // lookup.
                    if (tag.charAt(0) == '\u00b5' || tag.equals(unitNameAbbrTeaspoon_c)) { // micro prefix and teaspoon abbreviation keep their case
                        UnitHelper.map(tag, unit);        // map alternate name to the unit
                        addAlternate(tag, descriptorUC);  // add alternate name to references
                    } else {
                        tagUC = tag.toUpperCase();
                        UnitHelper.map(tagUC, unit);      // map upper case variant of alternate name to the unit
                        addAlternate(tagUC, descriptorUC); // add upper case variant of alternate name to references
                    }
                }
            }
        }
    }

    private static synchronized <U extends Unit<?>> U addFoodUnit(U unit, String unitName) {
        return addFoodUnit(unit, unitName, unitName);
    }

    private static synchronized <U extends Unit<?>> U addFoodUnit(U unit, String unitName, String keywordName) {
        return unit;
    }

    /**
     * Requires a non-null descriptor, FoodUnit, alias and unit, and otherwise only logs. It
     * aliases the unit by alias and aliasBarred and applies the label: the label replaces the
     * current one when that label contains "*", otherwise it becomes another alias. It then links
     * alias and keyword both ways and maps the keyword, plural and two-part spellings to the unit.
     */
    private synchronized void mapIt(String descriptorCap, FoodUnit fu, UnitDescriptors ud, Unit<?> unit) {
        String alias = ud.alias();
        String aliasBarred = ud.aliasBarred();
        String label = ud.label();
        if (descriptorCap != null && fu != null && alias != null && unit != null) {
            UnitHelper.alias(unit, alias);    // alias unit by name (alias)
            if (aliasBarred != null) {
                UnitHelper.alias(unit, aliasBarred); // alias unit by alternate name (aliasBarred)
            }
            if (Strings.isNotEmpty(label)) {
                if (UnitHelper.getLabel(unit).contains("*")) { // if *, replace it with label
                    UnitHelper.label(unit, label);
                } else { // else alias label
                    UnitHelper.alias(unit, label);
                }
            }

            unitNameToKeywordMap.put(alias, descriptorCap);
            keywordToUnitNameMap.put(descriptorCap, alias);

            // For a varietal keyword that differs from the FoodUnit's descriptor, the capitalized
            // plural replaces the capitalized base inside it; e.g. with base "Can" and plural
            // "Cans", "Can,16 oz" maps "Cans,16 oz" to the unit. Otherwise the plural is mapped in
            // its given case.
            String plural = fu.getPlural();
            if (plural != null) {
                String pluralizedCap = capitalize(plural);
                if (!pluralizedCap.isBlank()) {
                    String pluralizedDescriptor = null;
                    if (!descriptorCap.equalsIgnoreCase(fu.getDescriptor())) {
                        String baseDescriptorCap = capitalize(fu.getDescriptor());
                        pluralizedDescriptor = descriptorCap.replace(baseDescriptorCap, pluralizedCap);
                        UnitHelper.map(pluralizedDescriptor, unit);
                    } else {
                        UnitHelper.map(plural, unit);
                    }
                }
            }
            UnitHelper.map(descriptorCap, unit);
            String descriptorUC = descriptorCap.toUpperCase();
            // Applies only to names without a comma that split into exactly two parts by space or
            // by hyphen, such as "Fluid ounce" or "Half-gallon"; the unit's spaced label then
            // becomes an alternate when it differs and is not yet mapped.
            if (!descriptorCap.contains(",")
                && (descriptorCap.split(" ").length == 2 || descriptorCap.split("-").length == 2)) {
                String spacedDescriptor = UnitHelper.getSpacedLabel(unit);
                if (!descriptorUC.equalsIgnoreCase(spacedDescriptor) && alternateToKeywordMap.get(spacedDescriptor) == null ){
                    addAlternate(spacedDescriptor, descriptorUC);
                }
            }
            // Every alternate name is re-added upper-cased against this keyword, so varietal calls
            // point the same alternates at the varietal keyword, the last call winning.
            fu.getAlternateNames().forEach(alt -> addAlternate(alt.toString().toUpperCase(), descriptorUC));
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("Invalid null value detected in any of following: FoodUnit descriptor = {}, object = {}; unit descriptor = {} symbol = {}",
                    Utility.out(descriptorCap), Utility.out(fu), Utility.out(alias), Utility.out(unit));
            }
        }
    }

    /**
     * Reverses mapIt and addAlternates for one descriptor. The two-argument remove calls drop an
     * entry only when it still points at the matching value, and the keyword's alternates entry
     * goes only if its stored list equals the rebuilt one. It then unmaps the varieties and
     * snapshots if enabled. A null FoodUnit does nothing.
     */
    public synchronized void unmapIt(FoodUnit fu, String descriptorToRemove) {
        if (fu != null) {
            String descriptorCap = capitalize(descriptorToRemove);
            String unitNameCap = underscore(descriptorCap);
            unitNameToKeywordMap.remove(unitNameCap, descriptorCap);
            keywordToUnitNameMap.remove(descriptorCap, unitNameCap);

            String pluralizedCap = capitalize(fu.getPlural());
            String descriptorUC = descriptorToRemove.toUpperCase();
            Unit<?> unit = fu.getBaseUnit();
            // Uses the FoodUnit's stored base unit, so the entries removed from UnitHelper are the
            // ones tied to that exact unit.
            UnitHelper.unmap(descriptorUC, unit);
            UnitHelper.unmap(pluralizedCap.toUpperCase(), unit);
            LinkedList<String> otherTags = new LinkedList<>();
            fu.getAbbreviations().forEach(a -> otherTags.add(a.toString()));
            fu.getAlternateNames().forEach(a -> otherTags.add(a.toString()));
            if (otherTags != null && !otherTags.isEmpty()) {
                keywordToAlternatesMap.remove(descriptorUC, otherTags);
                String tagUC = null;
                for (String tag : otherTags) {
                    tagUC = tag.toUpperCase();
                    UnitHelper.unmap(tagUC, unit);
                    alternateToKeywordMap.remove(tagUC, descriptorUC);
                }
            }
            unmapVarieties(fu, descriptorToRemove);
            if (isSnapshotEnabled()) snapshotToDb();
        }
    }

    /**
     * Parses each variety string such as "16 oz" into quantity and unit name and maps it; a string
     * that does not parse gives null, which mapVariety treats as invalid. One snapshot follows all
     * varieties rather than one each.
     */
    public synchronized void mapVarieties(FoodUnit fu) {
        String descriptor = null;
        if (fu != null && (descriptor = fu.getDescriptor()) != null) {
            fu.getVarieties().forEach(v -> {
                ParsedAmountComponents vPacs = parseAmount(v.toString());
                mapVariety(fu, vPacs);
            });
            if (isSnapshotEnabled()) snapshotToDb();
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("Invalid null value detected in any of following: FoodUnit = {}, FoodUnit descriptor = {}", Utility.out(fu), Utility.out(descriptor));
            }
        }
    }

    /**
     * Scales the FoodUnit's base unit by the variety quantity; e.g. base "Can" with "16 oz"
     * multiplies by 16.0 and, for a transformed result, names it "16 oz can" taking the variety
     * descriptor as "16 oz". The unit is then mapped under every descriptor set from
     * createVarietalDescriptors. A blank variety, missing base unit or negative quantity returns
     * FALSE and logs a warning.
     */
    private synchronized <Q extends Quantity<Q>> Boolean mapVariety(FoodUnit fu, ParsedAmountComponents vPacs) {
        Boolean success = TRUE;
        String variety = (vPacs != null) ? vPacs.descriptor() : null;
        if (Strings.isNotBlank(variety)) {
            String rootDescriptor = fu.getDescriptor();
            @SuppressWarnings("unchecked")
            Unit<Q> baseUnit = (Unit<Q>) fu.getBaseUnit();
            if (baseUnit != null) {
                Unit<?> unit = baseUnit;
                Double factor = vPacs.quantity();
                // Zero passes this check, so a variety of "0 oz" is still multiplied and mapped.
                if (factor >= 0) {
                    unit = (Unit<?>) baseUnit.multiply(factor);
                    if (unit instanceof TransformedUnit) {
                        String qualifier = variety + " ";
                        String name = qualifier + rootDescriptor.toLowerCase();
                        unit = UnitHelper.createUnit(name, fu.getAbbreviations(), qualifier, (TransformedUnit<?>) unit);
                    }
                    for (UnitDescriptors ud : createVarietalDescriptors(rootDescriptor, vPacs)) {
                        mapIt(ud.baseDescriptor(), fu, ud, unit);
                    }
                } else {
                    success = FALSE;
                }
            } else {
                success = FALSE;
                if (logger_c.isErrorEnabled()) {
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "baseUnit"));
                }
            }
        } else {
            success = FALSE;
        }
        if (!success && logger_c.isWarnEnabled()) {
            logger_c.warn("Variety is invalid: {}", Utility.out(variety));
        }
        return success;
    }

    /**
     * Mirrors mapVarieties but takes the descriptor to remove from the caller and takes no
     * snapshot, since unmapIt snapshots once afterward.
     */
    private synchronized void unmapVarieties(FoodUnit fu, String descriptorToRemove) {
        if (fu != null) {
            fu.getVarieties().forEach(v -> {
                ParsedAmountComponents vPacs = parseAmount(v.toString());
                unmapVariety(fu, vPacs, descriptorToRemove);
            });
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("Invalid null value detected for FoodUnit");
            }
        }
    }

    /**
     * Rebuilds the same descriptor sets used when mapping, from the upper-cased base, removes
     * their keyword and alias entries by key alone, and unmaps the upper-cased varietal keyword
     * and its pluralized form from UnitHelper. It returns FALSE when the variety or descriptor is
     * blank.
     */
    private synchronized Boolean unmapVariety(FoodUnit fu, ParsedAmountComponents vPacs, String descriptorToRemove) {
        Boolean success = TRUE;
        String variety = (vPacs != null) ? vPacs.descriptor() : null;
        if (Strings.isNotBlank(variety) && Strings.isNotBlank(descriptorToRemove)) {
            String baseDescriptorUC = descriptorToRemove.toUpperCase();
            for (UnitDescriptors ud : createVarietalDescriptors(baseDescriptorUC, vPacs)) {
                String vkeywordCap = ud.baseDescriptor();
                String aliasCap = ud.alias();
                String vKeywordUC = vkeywordCap.toUpperCase();
                unitNameToKeywordMap.remove(aliasCap);
                keywordToUnitNameMap.remove(vkeywordCap);

                UnitHelper.unmap(vKeywordUC);
                String plural = fu.getPlural();
                if (plural != null) {
                    String pluralizedUC = plural.toUpperCase();
                    if (!pluralizedUC.isBlank()) {
                        // Replaces the upper-case base inside the upper-case keyword with the
                        // plural, e.g. "CAN,16 OZ" with plural "Cans" gives "CANS,16 OZ".
                        String pluralizedDescriptor = vKeywordUC.replace(baseDescriptorUC, pluralizedUC);
                        UnitHelper.unmap(pluralizedDescriptor.toUpperCase());
                    }
                }
            }
        } else {
            success = FALSE;
            if (logger_c.isWarnEnabled()) {
                logger_c.warn("Invalid value: variety ({}), descriptor ({})", Utility.out(variety), Utility.out(descriptorToRemove));
            }
        }
        return success;
    }


    /**
     * Scans left to right and, at each position, tries the three-word phrase, then two words, then
     * the single word, stopping at the first unit UnitHelper knows. For
     * ["2","fluid","ounce","milk"] position 0 fails with "2 fluid ounce", "2 fluid" and "2", then
     * position 1 tries "fluid ounce milk" before matching "fluid ounce". The matched text is
     * swapped for its keyword when one resolves; no match, or a null array, returns null.
     */
    public <Q extends Quantity<Q>> DescribedUnit getKeyword(String... words) {
        DescribedUnit dUnit = null;
        String unitName = null;
        Unit<Q> unit = null;
        if (words != null) {
            Integer arraySize = words.length;
            Integer wordsRemaining = null;
            for (Integer index = 0; index < arraySize; index++) {
                String word = words[index];
                wordsRemaining = arraySize - index;
                if (wordsRemaining >= 3) {  // try the next three words as a unit name
                    String threeWord = word + " " + words[index + 1] + " " + words[index + 2];
                    unit = UnitHelper.getUnit(threeWord);
                    if (unit != null) {
                        unitName = threeWord;
                        break;
                    }
                }
                if (wordsRemaining >= 2) {  // then the next two words
                    String twoWord = word + " " + words[index + 1];
                    unit = UnitHelper.getUnit(twoWord);
                    if (unit != null) {
                        unitName = twoWord;
                        break;
                    }
                }
                unit = UnitHelper.getUnit(word);
                if (unit != null) {     // then the current word alone
                    unitName = word;
                    break;
                }
            }
        } else {
            logger_c.error("Potential food unit word array is null");
        }
        if (unit != null) {
            String keywordName = getKeywordNameFromAlternateName(unitName);
            if (keywordName != null) {
                unitName = keywordName;
            }
            dUnit = new DescribedUnit(unitName, unit);
        }
        return dUnit;
    }

    /**
     * Matches when the names are equal ignoring case, or when one name is the keyword the other
     * resolves to, e.g. "kg" resolves through "KG" to "KILOGRAM", which equals "kilogram". Two
     * different alternates that both resolve to a third keyword do not match, and a blank name
     * gives FALSE.
     */
    public Boolean isEquivalent(String unitNameA, String unitNameB) {
        Boolean equivalent = FALSE;
        if (Strings.isNotBlank(unitNameA) && Strings.isNotBlank(unitNameB)) {
            if (unitNameA.equalsIgnoreCase(unitNameB)) {
                equivalent = TRUE;
            } else {
                String keywordA = getKeywordNameFromAlternateName(unitNameA);
                String keywordB = getKeywordNameFromAlternateName(unitNameB);
                if (unitNameA.equalsIgnoreCase(keywordB) || unitNameB.equalsIgnoreCase(keywordA)) {
                    equivalent = TRUE;
                }
            }
        }
        return equivalent;
    }

    /**
     * Returns the list stored in the map for the upper-cased name, so changing it changes the
     * registry; unknown or blank names get a new empty list instead of null.
     */
    List<String> getAlternateNames(String unitName) {
        List<String> alternateNames = null;
        if (Strings.isNotBlank(unitName)) {
            alternateNames = keywordToAlternatesMap.get(unitName.toUpperCase());
        }
        if (alternateNames == null) {
            alternateNames = new LinkedList<String>();
        }
        return alternateNames;
    }

    /**
     * Gives the first stored alternate, which is an abbreviation whenever the FoodUnit declared
     * one, because addAlternates lists abbreviations first; null when there are none.
     */
    public String getAlternateName(String unitName) {
        String alternateName = null;
        List<String> alternateNames = getAlternateNames(unitName);
        if (alternateNames != null && !alternateNames.isEmpty()) {
            alternateName = alternateNames.get(0);
        }
        return alternateName;
    }

    /**
     * Resolves the unit's string form and falls back to its spaced label when nothing resolves; a
     * null unit logs a warning and returns null.
     */
    String getKeywordNameFromAlternateName(Unit<?> unit) {
        String keywordName = null;
        if (unit != null) {
            keywordName = getKeywordNameFromAlternateName(unit.toString());
            if (Strings.isBlank(keywordName)) {
                keywordName = UnitHelper.getSpacedLabel(unit);
            }
        } else if (logger_c.isWarnEnabled()) {
            logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "unit"));
        }
        return keywordName;
    }

    /**
     * Resolves in a fixed order: exact "t" and "g" first so their case is kept, then
     * micro-prefixed names by their second letter, then the map by upper-case, exact case,
     * upper-case singular and exact singular. E.g. "kg" resolves at the upper-case step through
     * "KG" to "KILOGRAM". A blank name returns null.
     */
    public String getKeywordNameFromAlternateName(String alternateName) {
        String keywordName = null;
        if (Strings.isNotBlank(alternateName)) {
            if (alternateName.equals(unitNameAbbrTeaspoon_c)) { // disambiguate tsp (t) and tbsp (T)
                keywordName = unitNameTeaspoon_c;
            } else if (alternateName.equals(unitNameAbbrGram_c)) { // disambiguate g (gram) and G
                keywordName = unitNameGram_c;
            } else if (alternateName.charAt(0) == '\u00b5') { // micro prefix: microgram or microliter
                char secondChar = alternateName.charAt(1);
                if (secondChar == 'g' || secondChar == 'G') {
                    keywordName = unitNameMicrogram_c;
                } else if (secondChar == 'l' || secondChar == 'L') {
                    keywordName = unitNameMicroliter_c;
                }
            } else if ((keywordName = alternateToKeywordMap.get(alternateName.toUpperCase())) == null) {
                if ((keywordName = alternateToKeywordMap.get(alternateName)) == null) {
                    String singular = Inflector.getInstance().singularize(alternateName);
                    if ((keywordName = alternateToKeywordMap.get(singular.toUpperCase())) == null) {
                        keywordName = alternateToKeywordMap.get(singular);
                    }
                }
            }
        }
        return keywordName;
    }

    /**
     * Starts with the amount's own name and value, then for fluid ounce, ounce, liter and gram in
     * turn, whenever the amount is compatible, adds the converted value under the unit's string
     * form, the constant name and each stored alternate. The LinkedHashSet keeps that order and,
     * because records compare by value, drops exact duplicates.
     */
    public <Q extends Quantity<Q>> Set<EquivalentAmount> getCompatibleAmounts(Amount amount) {
        Set<EquivalentAmount> equivalentAmounts = new LinkedHashSet<>(); // a LinkedHashSet is used to maintain insertion order
        Float quantity = amount.getValue().floatValue();
        String unitName = amount.getUnitName();
        Quantity<Q> measure = amount.getQuantity();
        // The input value is narrowed to Float, so the first entry may differ slightly from the
        // amount's own value.
        equivalentAmounts.add(new EquivalentAmount(unitName, quantity)); // add the input amount value (a Float) and unit name (a String)
        Float eqQuantity = null;
        Unit<Q> gram = (Unit<Q>) tech.units.indriya.unit.Units.GRAM;
        Unit<Q> liter = UnitHelper.getUnit(unitNameLiterCap_c);
        Unit<Q> ounce = UnitHelper.getUnit(unitNameOunce_c);
        Unit<Q> fluidOunce = UnitHelper.getUnit(unitNameFluidOunceCap_c);
        if (amount.isCompatible(fluidOunce)) {
            eqQuantity = ScaleHelper.convertTo(measure, fluidOunce).getValue().floatValue();
            equivalentAmounts.add(new EquivalentAmount(fluidOunce.toString(), eqQuantity));
            equivalentAmounts.add(new EquivalentAmount(unitNameFluidOunce_c, eqQuantity));
            for (String altName : getAlternateNames(unitNameFluidOunce_c)) {  // add the equivalent amount value (a Float) and unit name (a String)
                equivalentAmounts.add(new EquivalentAmount(altName, eqQuantity));
            }
        }
        if (amount.isCompatible(ounce)) {
            eqQuantity = ScaleHelper.convertTo(measure, ounce).getValue().floatValue();
            equivalentAmounts.add(new EquivalentAmount(ounce.toString(), eqQuantity));
            equivalentAmounts.add(new EquivalentAmount(unitNameOunce_c, eqQuantity));
            for (String altName : getAlternateNames(unitNameOunce_c)) {
                equivalentAmounts.add(new EquivalentAmount(altName, eqQuantity));
            }
        }
        if (amount.isCompatible(liter)) {
            eqQuantity = ScaleHelper.convertTo(measure, liter).getValue().floatValue();
            equivalentAmounts.add(new EquivalentAmount(liter.toString(), eqQuantity));
            equivalentAmounts.add(new EquivalentAmount(unitNameLiter_c, eqQuantity));
            for (String altName : getAlternateNames(unitNameLiter_c)) {
                equivalentAmounts.add(new EquivalentAmount(altName, eqQuantity));
            }
        }
        if (amount.isCompatible(gram)) {
            eqQuantity = ScaleHelper.convertTo(measure, gram).getValue().floatValue();
            equivalentAmounts.add(new EquivalentAmount(gram.toString(), eqQuantity));
            equivalentAmounts.add(new EquivalentAmount(unitNameGram_c, eqQuantity));
            for (String altName : getAlternateNames(unitNameGram_c)) {
                equivalentAmounts.add(new EquivalentAmount(altName, eqQuantity));
            }
        }
        return equivalentAmounts;
    }

    /**
     * An unmodifiable set of QUANTITY NOT SPECIFIED, SERVING and WHOLE, built once when the class
     * loads.
     */
    private static Set<String> wildcardUnitNames = Stream.of(unitNameQuantityNotSpecified_c,
        unitNameServing_c, unitNameWhole_c).collect(Collectors.toUnmodifiableSet());

    public static Set<String> getWildcardUnitNames() { return wildcardUnitNames; }

    /**
     * Splits on spaces and uses only the first and last words: the last is the unit, and the
     * first, split on hyphens, gives a size and qualifier. For "16-oz cans" with plural TRUE the
     * unit is singularized and upper-cased, and when the size is read as 16 the result is "CAN",
     * "CAN,16_OZ" and "16 OZ CAN". Without a hyphenated size only the unit name is returned; null
     * input returns an empty list.
     */
    public List<String> getUnitComponents(String qualifiedUnitName, Boolean plural) {
        List<String> unitComponents = new LinkedList<>();
        if (qualifiedUnitName != null) {
            LanguageReference lr = LanguageReference.getInstance();
            String sizeAsWord = null;
            Integer size = null;
            String qualifier = null;
            String unitName = null;
            String[] words = qualifiedUnitName.split(" ");
            if (words.length == 1) { // the unit name was not qualified
                unitName = words[0];
            } else { // the unit name was qualified
                unitName = words[words.length - 1];
                String[] qWords = words[0].split("-");
                Integer qsize = qWords.length;
                // A first word without a hyphen, such as "large" in "large eggs", sets only a
                // qualifier, and the size entries are then skipped below.
                if (qsize == 1) {
                    qualifier = qWords[0];
                } else {
                    qualifier = qWords[qsize - 1];
                    sizeAsWord = qWords[0];
                    size = lr.parseInteger(sizeAsWord);
                    if (size == null) {
                        if (logger_c.isWarnEnabled()) {
                            logger_c.warn("Unable to parse size (not a number) from qualified unit name, {}: size = {}, qualifier = {}, unit name = {}>",
                                qualifiedUnitName, sizeAsWord, qualifier, unitName);
                        }
                    }
                    // Only the first and last hyphen parts are kept, so "1-1-oz" keeps size "1"
                    // and qualifier "oz" and logs a warning.
                    if (qsize > 2) {
                        if (logger_c.isWarnEnabled()) {
                            logger_c.warn("Qualified unit name, {}, has more than 3 components: size = {}, " +
                                          "qualifier = {}, and unit name = {}, are retained (with remainder discarded)",
                                qualifiedUnitName, sizeAsWord, qualifier, unitName);
                        }
                    }
                }
            }
            if (plural) {
                unitName = Inflector.getInstance().singularize(unitName);
            }
            unitName = unitName.toUpperCase();
            unitComponents.add(unitName);
            if (sizeAsWord != null && qualifier != null) {
                sizeAsWord = sizeAsWord.toLowerCase();
                qualifier = qualifier.toUpperCase();
                unitComponents.add(unitName + "," + sizeAsWord + "_" + qualifier);
                unitComponents.add(size + " " + qualifier + " " + unitName);
            }
        }
        return unitComponents;
    }

    /**
     * Logs UnitHelper's state and then every entry of the four name maps at info level; for
     * keyword entries the unit is also looked up by name so broken links show up as nulls.
     */
    public void dumpCore() {
        UnitHelper.dumpCore();
        if (logger_c.isInfoEnabled()) {
            logger_c.info("********** " + class_c.getSimpleName() + ": unitNameToKeywordMap[{}] = *********", unitNameToKeywordMap.size());
            unitNameToKeywordMap.entrySet().forEach(e -> logger_c.info("k = {}, d = {}",e.getKey(), Utility.out(e.getValue())));
            logger_c.info("********** " + class_c.getSimpleName() + ": keywordToUnitNameMap[{}] = **********", keywordToUnitNameMap.size());
            keywordToUnitNameMap.entrySet().forEach(e -> {
                String d = e.getValue();
                Unit<?> u = ((d == null) ? null : UnitHelper.lookup(d));
                logger_c.info("k = {}, d = {}, u = {}",e.getKey(), Utility.out(d), Utility.out(u));
            });
            logger_c.info("********** " + class_c.getSimpleName() + ": keywordToAlternatesMap[{}] = ********", keywordToAlternatesMap.size());
            keywordToAlternatesMap.entrySet().forEach(e -> logger_c.info("k = {}, v = {}",e.getKey(), Utility.out(e.getValue())));
            logger_c.info("********** " + class_c.getSimpleName() + ": alternateToKeywordMap[{}] = *********", alternateToKeywordMap.size());
            alternateToKeywordMap.entrySet().forEach(e -> logger_c.info("k = {}, v = {}",e.getKey(), Utility.out(e.getValue())));
        }
    }

    /**
     * Splits at the first space into a Double quantity and the rest as unit name, e.g. "2 fl oz"
     * gives 2.0, "2" and "fl oz". Text shorter than three characters, or starting with a space or
     * without one, only logs a warning; "16 " yields a blank unit name and so null. A non-numeric
     * prefix makes Double.valueOf throw NumberFormatException, which is not caught here.
     */
    public static ParsedAmountComponents parseAmount(String text) {
        ParsedAmountComponents pac = null;
        Double quantity = null;
        String quantityStr = null;
        String unitName = null;
        int length = text.length();
        int index = text.indexOf(" ");
        if (length >= 3 && index >= 1 && index < length) {
            quantityStr = text.substring(0, index);
            quantity = Double.valueOf(quantityStr);
            unitName = text.substring(index + 1, text.length());
        } else {
            if (logger_c.isWarnEnabled()) {
                logger_c.warn("Unable to parse an amount, <quantity, unit name>, from the string: {}", text);
            }
        }
        if (quantity != null && Strings.isNotBlank(unitName)) {
            pac = new ParsedAmountComponents(text, quantity, quantityStr, unitName);
        }
        return pac;
    }

    /**
     * Returns one descriptor set for the variety as written plus one per alternate spelling of its
     * unit; each set holds keyword "base,variety", alias "base,spelled_unit", barred alias
     * "base|spelled|label" and label "spelled|label", all capitalized. For base "Can" and "16 oz"
     * with S as spellOut of "16", it yields "Can,16 oz" and "Can,S_OZ", then for OUNCE "Can,16
     * OUNCE" and "Can,S_OUNCE", both sharing the ounce label.
     */
    @SuppressWarnings("unchecked")
    public static LinkedList<UnitDescriptors> createVarietalDescriptors(String baseDescriptor, ParsedAmountComponents vPacs) {
        LinkedList<UnitDescriptors> uds = new LinkedList<>();
        String variety = (vPacs != null) ? vPacs.descriptor() : null;
        if (Strings.isNotBlank(variety)) {
            String quantityStr = vPacs.quantityStr();
            String unitDescriptor =  vPacs.unitName();
            String unitDescriptorUC = unitDescriptor.toUpperCase();
            List<String> unitDescriptorAlts = new LinkedList<>();
            String labelBaseUnitName;

            // Switches on the upper-cased unit so "fl oz" and "FL OZ" match alike; only the
            // fluid-ounce and ounce spellings get alternates, and every other unit labels with its
            // own upper-cased name.
            switch (unitDescriptorUC) {
                case unitNameFluidOunce_c:
                    unitDescriptorAlts.add(unitNameAbbrFlOz_c);
                    unitDescriptorAlts.add(unitNameOunce_c);
                    unitDescriptorAlts.add(unitNameAbbrOz_c);
                    labelBaseUnitName = unitNameFluidOunceCap_c;
                    break;
                case unitNameAbbrFlOz_c:
                    unitDescriptorAlts.add(unitNameFluidOunce_c);
                    unitDescriptorAlts.add(unitNameOunce_c);
                    unitDescriptorAlts.add(unitNameAbbrOz_c);
                    labelBaseUnitName = unitNameFluidOunceCap_c;
                    break;
                case unitNameOunce_c:
                    unitDescriptorAlts.add(unitNameAbbrOz_c);
                    labelBaseUnitName = unitNameOunceCap_c;
                    break;
                case unitNameAbbrOz_c:
                    unitDescriptorAlts.add(unitNameOunce_c);
                    labelBaseUnitName = unitNameOunceCap_c;
                    break;
                default:
                    labelBaseUnitName = unitDescriptorUC;
                    break;
            }
            LanguageReference lr = LanguageReference.getInstance();
            String spelledOutQuantity = underscore(lr.spellOut(quantityStr));
            String baseUnitName = underscore(unitDescriptorUC);
            labelBaseUnitName = underscore(labelBaseUnitName);
            uds.add(new UnitDescriptors(
                capitalize(baseDescriptor + "," + variety),
                capitalize(baseDescriptor + "," + spelledOutQuantity + "_" + baseUnitName),
                capitalize(baseDescriptor + "|" + spelledOutQuantity + "|" + labelBaseUnitName),
                capitalize(spelledOutQuantity + "|" + labelBaseUnitName))
            );
            for (String alt : unitDescriptorAlts) {
                spelledOutQuantity = underscore(lr.spellOut(quantityStr));
                baseUnitName = underscore(alt);
                uds.add(new UnitDescriptors(
                    capitalize(baseDescriptor + "," + quantityStr + " " + alt),
                    capitalize(baseDescriptor + "," + spelledOutQuantity + "_" + baseUnitName),
                    capitalize(baseDescriptor + "|" + spelledOutQuantity + "|" + labelBaseUnitName),
                    capitalize(spelledOutQuantity + "|" + labelBaseUnitName))
                );
            }
        }
        return uds;
    }

    /**
     * Value equality on descriptor and quantity lets the LinkedHashSet in getCompatibleAmounts
     * drop repeated name and value pairs.
     */
    public record EquivalentAmount(String descriptor, Float quantity) { }

    /**
     * In mapIt, baseDescriptor is the keyword, alias the main unit name key, aliasBarred an
     * optional second alias and label either the unit's new label or one more alias.
     */
    public record UnitDescriptors(String baseDescriptor, String alias, String aliasBarred, String label) { }

    /**
     * unitName is the keyword when the matched text resolves to one, otherwise the text getKeyword
     * matched.
     */
    public record DescribedUnit(String unitName, Unit<? extends Quantity<?>> unit) { };

    /**
     * Holds the two halves of a name split at its first comma, as produced by
     * getCompoundDescriptor.
     */
    public record CompoundDescriptor(String base, String variation) { };

    /**
     * E.g. 2 fluid ounces times 29.574 gives 59.148 grams.
     */
    public static final Float gPerFlOz_c = 29.574F; // grams per fluid ounce
    public static final Float defFdcPortion_gPerTsp_c = 20.288414F;
    public static final Float defFdcPortion_mlPerOz_c = 3.5273962F;
    /**
     * E.g. 100 kcal times 4.184 gives 418.4 kJ.
     */
    public static final Float kJoulePerKCalorie_c = 4.184F; // kilojoules per kilocalorie
    public static final Float gramsPerLiter_c = 1000F; // grams per liter
    /**
     * Reciprocal of the next constant: 300 IU times 0.3 gives 90 µg, and 90 times 3.333333 gives
     * back about 300 IU.
     */
    public static final Float VitA_IuPerUG_of_Retinol_c = 3.333333F; // Retinol_UG * this factor == Retinol_Iu
    public static final Float VitA_UGPerIU_of_Retinol_c = .3F; // Retinol_Iu * .3 == Retinol_UG
    /**
     * The quotient is 20.0 IU per µg of beta-carotene, while the alpha-carotene ratio below works
     * out to 40.0.
     */
    public static final Float VitA_IuPerUG_of_betaCarotene_c = 2100 / 105f; // Carotene_beta_UG * 2100 / 105 == VitA_Iu
    public static final Float VitA_IuPerUG_of_alphaCarotene_c = 1760 / 44f; // Carotene_alpha_UG * 1760 / 44 == VitA_Iu
    public static final Float VitC_IuPerUG_c = 0.02F;
    /**
     * 40.0 IU per µg, so 10 µg gives 400 IU; the next constant, 0.025, reverses that.
     */
    public static final Float VitD_IuPerUG_c = 1000 / 25.0f; // 1000iu per 25ug
    public static final Float VitD_UGPerIu_c = 25 / 1000.0f; // If there are 25ug per 1000iu, then there are 25 / 1000 ug per iu
    public static final Float VitE_IuPerMG_of_dAlphaTocopherol_c = 1.49F;
    public static final Float VitE_IuPerMG_of_dlAlphaTocopherol_c = 2.22F;
    /**
     * E.g. 100 mcg of folic acid times 0.6 gives 60 mcg folate DFE.
     */
    public static final Float Folate_MCG_folicAcid_to_MCG_folateDFE_c = 0.6F; // multiply folic acid mcg amount by this factor to acquire mcg folate DFE

    /**
     * A mutable HashSet holding the capitalized Gram and Milliliter names.
     */
    public static final Set<String> defaultUnits_c = new HashSet<>(Arrays.asList(unitNameGramCap_c, unitNameMilliliterCap_c));

    /**
     * Filled by initialize, cleared by depopulate and read by the toAbbr(String) method of the
     * same name; it is null before the first getInstance.
     */
    public static Map<String, String> toAbbr;
}
