/*
 * Resolves free-text unit descriptors into javax.measure units suited to food, and keeps the
 * static registries and the shared SimpleUnitFormat that this resolution relies on. initialize
 * builds the dimension whitelist, the packaged unit map and the format aliases; initializePost
 * then adds format labels and the duration keyword maps, and populate runs the two in that order.
 * getUnit tries the upper-cased unitMap, reworded forms of the descriptor, keyword names from
 * FoodUnitReference and finally parsing through lookup, which may reject a parsed unit by its
 * dimension. Other helpers test compatibility, build converters toward gram, ounce or fluid ounce,
 * create units from dimension tags and render units as diagnostic text.
 */
package org.prisavel.cuttingboard.utility.measure;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.measure.Dimension;
import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.UnitConverter;
import javax.measure.format.MeasurementParseException;
import javax.measure.quantity.Mass;
import javax.measure.quantity.Time;
import javax.measure.quantity.Volume;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.AbstractUnit;
import tech.units.indriya.format.SimpleUnitFormat;
import tech.units.indriya.unit.AlternateUnit;
import tech.units.indriya.unit.AnnotatedUnit;
import tech.units.indriya.unit.BaseUnit;
import tech.units.indriya.unit.ProductUnit;
import tech.units.indriya.unit.TransformedUnit;
import tech.units.indriya.unit.UnitDimension;

/**
 * All state is static and there are no instance members, so the single instance matters only
 * because constructing it runs initialize.
 */
public class UnitHelper<Q extends Quantity<Q>> {
	/**
	 * Resolves to this class; dumpCore uses its simple name in the banner lines.
	 */
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(UnitHelper.class);
	/**
	 * Prefixes that trace and getUnitMetaData put before a parent unit, a system unit and a unit
	 * description.
	 */
	public static String parentUnitTag_c = "parentU: ";
	public static String systemUnitTag_c = "sysU: ";
	public static String unitTag_c = "Unit: ";
	/**
	 * Result of getNameComponents: the number of pipe-separated parts in a unit label and the
	 * pieces taken from it.
	 */
	public record UnitNameComponents(Integer count, String containerName, String spelledOutQuantity, String unitName) {};
	/**
	 * Result of getLineage: the system unit paired with the parent or actual unit the given unit
	 * is built on.
	 */
	public record UnitLineage(Unit<?> standard, Unit<?> parent) {};
	/**
	 * Result of getConverter: the upper-cased target unit name, the target unit and the converter
	 * from the source unit to it.
	 */
	public record ConverterData(String unitNameUc, Unit<?> compatibleUnit, UnitConverter unitConverter) {};

	/**
	 * One SimpleUnitFormat instance shared by the whole application, so labels and aliases
	 * registered here change how every caller of that format parses and prints units.
	 */
	private static final SimpleUnitFormat unitFormat = SimpleUnitFormat.getInstance();
	/**
	 * Dimensions that lookup accepts for a parsed unit; initialize rebuilds it on each call.
	 */
	private static HashSet<Dimension> foodDimensions;
	/**
	 * Keys of unitMap are upper-cased by map and lookupUnit; labelledUnitMap and aliasedUnitMap
	 * keep descriptors exactly as given to label and alias.
	 */
	private static Map<String, Unit<? extends Quantity<?>>> 
		unitMap = new TreeMap<String, Unit<? extends Quantity<?>>>(),
		labelledUnitMap = new TreeMap<String, Unit<? extends Quantity<?>>>(),
		aliasedUnitMap = new TreeMap<String, Unit<? extends Quantity<?>>>();
	/**
	 * Fixed name-to-unit table for common units, searched by getPkgdUnit with the descriptor as
	 * given, then upper-cased, then lower-cased.
	 */
	private static Map<String, Unit<? extends Quantity<?>>> pkgdUnitMap;
	/**
	 * Maps upper-cased duration keywords and upper-cased unit strings to display text;
	 * getDurationUnit uses it as the gate for accepting a descriptor.
	 */
	private static Map<String, String> durationKeywordToTextMap;
	/**
	 * Insertion order is kept, so the display names come out from second up to year.
	 */
	private static Set<String> displayableDurationKeywords;
	/**
	 * Compared against a source unit's dimension in the second createUnit to choose which ounce
	 * text to abbreviate.
	 */
	private static Dimension massDimension, volumeDimension;
	/**
	 * Upper-case dimension tag to Dimension, so createUnit matches tags case-insensitively.
	 */
	private static Map<String, Dimension> tagToDimensionMap = new TreeMap<String, Dimension>();

	private UnitHelper() {
		// Every construction runs initialize, which replaces pkgdUnitMap, foodDimensions and the
		// duration collections with new ones.
		initialize();
	}

	@SuppressWarnings("deprecation")
	public static void initialize() {
		foodDimensions = new HashSet<Dimension>();
		pkgdUnitMap = new TreeMap<String, Unit<? extends Quantity<?>>>();
		// A unit returned by parsing passes lookup only if its dimension equals one of these
		// entries; a parsed unit of, for example, electric current is rejected.
		foodDimensions.add(UnitDimension.NONE);
		foodDimensions.add(UnitDimension.LENGTH);
		var area = UnitDimension.LENGTH.pow(2);
		foodDimensions.add(area);
		foodDimensions.add(area.multiply(UnitDimension.LENGTH)); // volume
		foodDimensions.add(area.multiply(UnitDimension.MASS).divide(UnitDimension.TIME.pow(2))); // pressure
		foodDimensions.add(UnitDimension.MASS);
		foodDimensions.add(UnitDimension.TEMPERATURE);
		foodDimensions.add(UnitDimension.TIME);

		durationKeywordToTextMap = new TreeMap<String, String>();
		displayableDurationKeywords = new LinkedHashSet<String>();

		// Only logged; neither collection is copied into the maps here.
		var appUnits = Units.getInstance().getUnits();
		var riSiUnits = tech.units.indriya.unit.Units.getInstance().getUnits();
		if (logger.isInfoEnabled()) {
			logger.info("Predefined units: application[{}] = {}, RI SI[{}] = {}", appUnits.size(), appUnits, riSiUnits.size(), riSiUnits);
		}

		Unit<? extends Quantity<?>> unit;
		String unitName;
		// define unit name aliases
		unit = Units.FAHRENHEIT;
		// Aliases make SimpleUnitFormat parse these extra names as the same unit; they also go
		// into aliasedUnitMap.
		alias(unit, "degree_fahrenheit");
		alias(unit, "\u00B0F"); // °F
		alias(unit, "Fahrenheit");

		unit = AbstractUnit.ONE;
		alias(unit, "ONE");
		// pkgdUnitMap entries are added next to the aliases so getPkgdUnit finds the same units
		// without parsing.
		pkgdUnitMap.put("ONE", unit);

		unit = tech.units.indriya.unit.Units.METRE;
		alias(unit, "METER");
		pkgdUnitMap.put("METER" , unit);
		unit = tech.units.indriya.unit.Units.SQUARE_METRE;
		// Both the underscored and the spaced form are registered as aliases, while pkgdUnitMap
		// keeps only the underscored key.
		unitName = LanguageReference.underscore("SURFACE METER");
		alias(unit, unitName);
		alias(unit, "SURFACE METER");
		pkgdUnitMap.put(unitName , unit);
		unit = tech.units.indriya.unit.Units.CUBIC_METRE;
		unitName = LanguageReference.underscore("CUBIC METER");
		alias(unit, unitName);
		alias(unit, "CUBIC METER");
		pkgdUnitMap.put(unitName , unit);
		unit = tech.units.indriya.unit.Units.LITRE;
		alias(unit, "LITER");
		pkgdUnitMap.put("LITER" , unit);
		unit = tech.units.indriya.unit.Units.GRAM;
		alias(unit, "GRAM");
		pkgdUnitMap.put("GRAM" , unit);
		unit = tech.units.indriya.unit.Units.KILOGRAM;
		alias(unit, "KILOGRAM");
		pkgdUnitMap.put("KILOGRAM" , unit);

		unit = tech.units.indriya.unit.Units.SECOND;
		alias(unit, "SECOND");
		pkgdUnitMap.put("SECOND" , unit);
		unit = tech.units.indriya.unit.Units.MINUTE;
		alias(unit, FoodUnitReference.unitNameMinuteCap_c);
		pkgdUnitMap.put("MINUTE" , unit);
		unit = tech.units.indriya.unit.Units.HOUR;
		alias(unit, FoodUnitReference.unitNameHourCap_c);
		pkgdUnitMap.put("HOUR" , unit);
		unit = tech.units.indriya.unit.Units.DAY;
		alias(unit, FoodUnitReference.unitNameDayCap_c);
		pkgdUnitMap.put("DAY" , unit);
		unit = tech.units.indriya.unit.Units.WEEK;
		alias(unit, FoodUnitReference.unitNameWeekCap_c);
		pkgdUnitMap.put("WEEK" , unit);
		unit = tech.units.indriya.unit.Units.MONTH;
		alias(unit, FoodUnitReference.unitNameMonthCap_c);
		pkgdUnitMap.put("MONTH" , unit);
		unit = tech.units.indriya.unit.Units.YEAR;
		alias(unit, FoodUnitReference.unitNameYearCap_c);
		pkgdUnitMap.put("YEAR" , unit);

		unit = tech.units.indriya.unit.Units.CELSIUS;
		alias(unit, "degree_celsius");
		alias(unit, "\u00B0C"); // °C
		alias(unit, "Celsius");
		// Celsius is reachable in pkgdUnitMap under the degree-sign symbol and under the
		// FoodUnitReference name.
		pkgdUnitMap.put("°C" , unit);
		pkgdUnitMap.put(FoodUnitReference.unitNameCelsius_uc_c , unit);

		unit = tech.units.indriya.unit.Units.JOULE;
		alias(unit, "JOULE");
		pkgdUnitMap.put("JOULE" , unit);
		unit = tech.units.indriya.unit.Units.MOLE;
		alias(unit, "MOLE");
		pkgdUnitMap.put("MOLE" , unit);

		// Taken from the RI units so that createUnit compares against the exact Dimension objects
		// of gram and litre.
		massDimension = tech.units.indriya.unit.Units.GRAM.getDimension();
		volumeDimension = tech.units.indriya.unit.Units.LITRE.getDimension();
		
		// Tags are upper-cased here to match the upper-casing of dimensionText in createUnit, so
		// "mass" and "Mass" both resolve to MASS.
		tagToDimensionMap.put("Dimensionless".toUpperCase(), UnitDimension.NONE);
		tagToDimensionMap.put("Length".toUpperCase(), UnitDimension.LENGTH);
		tagToDimensionMap.put("Area".toUpperCase(), UnitDimension.LENGTH.pow(2));
		tagToDimensionMap.put("Volume".toUpperCase(), UnitDimension.LENGTH.pow(3));
		tagToDimensionMap.put("Mass".toUpperCase(), UnitDimension.MASS);
		tagToDimensionMap.put("Energy".toUpperCase(), tech.units.indriya.unit.Units.JOULE.getDimension());
		tagToDimensionMap.put("Temperature".toUpperCase(), UnitDimension.TEMPERATURE);
		tagToDimensionMap.put("Time".toUpperCase(), UnitDimension.TIME);
	}
	
	
	/**
	 * Must run after initialize: durationKeywordToTextMap and displayableDurationKeywords are
	 * created only there, and the first put on them would throw NullPointerException otherwise.
	 */
	public static void initializePost() {
		// The unit is resolved through getUnit, so this depends on unitMap, the aliases and
		// FoodUnitReference already holding a matching entry.
		Unit<? extends Quantity<?>> unit = getUnit(FoodUnitReference.unitNameFluidOunceCap_c);
		// A label sets the text that unitFormat prints for the unit as well as a name it parses.
		label(unit ,LanguageReference.underscore("FL OZ"));
		unit = getUnit("UK Fluid Ounce");
		label(unit ,LanguageReference.underscore("FL OZ UK"));

		unit = getUnit("gallon_uk");
		label(unit ,"gallon_uk");

		unit = getUnit("Microliter");
		label(unit ,FoodUnitReference.unitNameAbbrMicroliter_c);

		unit = getUnit(FoodUnitReference.unitNameMicrogramCap_c);
		label(unit ,FoodUnitReference.unitNameAbbrUg_Lc_c);

		// Each duration is keyed both by its keyword and by the RI unit's upper-cased string, so
		// getTimeUnitDisplayableName finds it from either a name or a Unit.
		durationKeywordToTextMap.put("SECOND", FoodUnitReference.unitNameSecondCap_c);
		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.SECOND.toString().toUpperCase(), FoodUnitReference.unitNameSecondCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameSecondCap_c);

		durationKeywordToTextMap.put("MINUTE", FoodUnitReference.unitNameMinuteCap_c);
		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.MINUTE.toString().toUpperCase(), FoodUnitReference.unitNameMinuteCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameMinuteCap_c);

		durationKeywordToTextMap.put("HOUR", FoodUnitReference.unitNameHourCap_c);
		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.HOUR.toString().toUpperCase(), FoodUnitReference.unitNameHourCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameHourCap_c);

		durationKeywordToTextMap.put("DAY", FoodUnitReference.unitNameDayCap_c);
		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.DAY.toString().toUpperCase(), FoodUnitReference.unitNameDayCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameDayCap_c);
		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.WEEK.toString().toUpperCase(), FoodUnitReference.unitNameWeekCap_c);
		durationKeywordToTextMap.put("WEEK", FoodUnitReference.unitNameWeekCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameWeekCap_c);

		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.MONTH.toString().toUpperCase(), FoodUnitReference.unitNameMonthCap_c);
		durationKeywordToTextMap.put("MONTH", FoodUnitReference.unitNameMonthCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameMonthCap_c);

		durationKeywordToTextMap.put(tech.units.indriya.unit.Units.YEAR.toString().toUpperCase(), FoodUnitReference.unitNameYearCap_c);
		durationKeywordToTextMap.put("YEAR", FoodUnitReference.unitNameYearCap_c);
		displayableDurationKeywords.add(FoodUnitReference.unitNameYearCap_c);
	}

	/**
	 * Holder idiom: the JVM builds singleInstance once, lazily, on the first getInstance call.
	 */
	private static class SingletonSupport {
		/**
		 * Creating it runs initialize, so if populate already ran, the duration maps are replaced
		 * by empty ones until initializePost runs again.
		 */
		private static final UnitHelper<?> singleInstance = new UnitHelper<>();
	}

	public static UnitHelper<?> getInstance() {
		return SingletonSupport.singleInstance;
	}

	public static Map<String, Unit<? extends Quantity<?>>> getPkgdUnitMap() {
		// Returns the live map, so changes made by callers are seen by getPkgdUnit and
		// getTimeUnit.
		return pkgdUnitMap;
	}

	public static void setPkgdUnitMap(Map<String, Unit<? extends Quantity<?>>> map) {
		// Replaces the map reference; the next initialize call replaces it again.
		UnitHelper.pkgdUnitMap = map;
	}

	public static Map<String, Unit<? extends Quantity<?>>> getUnitMap() {
		return unitMap;
	}

	public static void setUnitMap(Map<String, Unit<? extends Quantity<?>>> map) {
		// Keys in a replacing map should be upper-cased, since lookupUnit upper-cases descriptors
		// before reading.
		UnitHelper.unitMap = map;
	}

	public static Integer getUnitMapSize() {
		return unitMap.size();
	}

	public static void clearUnitMap() {
		unitMap.clear();
	}

	public static Map<String, Unit<? extends Quantity<?>>> getLabelledUnitMap() {
		return labelledUnitMap;
	}

	public static void setLabelledUnitMap(Map<String, Unit<? extends Quantity<?>>> map) {
		UnitHelper.labelledUnitMap = map;
	}

	public static void clearLabelledUnitMap() {
		labelledUnitMap.clear();
	}

	public static Map<String, Unit<? extends Quantity<?>>> getAliasedUnitMap() {
		return aliasedUnitMap;
	}

	public static void setAliasedUnitMap(Map<String, Unit<? extends Quantity<?>>> map) {
		UnitHelper.aliasedUnitMap = map;
	}

	public static void clearAliasedUnitMap() {
		aliasedUnitMap.clear();
	}

	/**
	 * Runs the two initialization steps in the order initializePost requires.
	 */
	public static void populate() {
		initialize();
		initializePost();
		if (logger.isTraceEnabled()) {
			traceStats();
		}
	}

	/**
	 * Empties only the three descriptor maps; pkgdUnitMap, the duration maps and the labels and
	 * aliases already registered in unitFormat stay in place.
	 */
	public static void depopulate() {
		if (logger.isTraceEnabled()) {
			traceStats();
		}
		clearUnitMap();
		clearLabelledUnitMap();
		clearAliasedUnitMap();
	}

	private static void traceStats() {
		if (logger.isTraceEnabled()) {
			logger.trace("Counts: unitMap = {}, labelledUnitMap = {}, aliasedUnitMap = {}, foodDimensions = {}, pkgdUnitMap = {}, durationKeywordToTextMap = {}, displayableDurationKeywords = {}", unitMap.size(),
					labelledUnitMap.size(), aliasedUnitMap.size(), foodDimensions.size(), pkgdUnitMap.size(), durationKeywordToTextMap.size(), displayableDurationKeywords.size());
		}
	}

	@SuppressWarnings("unchecked")
	public static boolean isCompatible(Unit<?> thisUnit, Unit<?> thatUnit) {
		boolean compatible = false;
		if (thisUnit != null && thatUnit != null) {
			// Two dimensionless units count as compatible only if they are the same unit, since
			// any two dimensionless units would otherwise convert; for example gram and kilogram
			// (both MASS) reach isCompatible and give true, while ONE and a different
			// dimensionless unit give false.
			if (!(thisUnit.getDimension().equals(UnitDimension.NONE) && thatUnit.getDimension().equals(UnitDimension.NONE)) || thisUnit.equals(thatUnit)) { // incompatible if both dimensionless and not the same unit
				compatible = thisUnit.isCompatible(thatUnit);
			}
		}
		else {
			// A null argument leaves the result false and is logged as an error, not thrown.
			if (logger.isErrorEnabled()) {
				logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "thisUnit", trace(thisUnit), "thatUnit", trace(thatUnit)));
			}
		}
		// Only failed checks are traced.
		if (logger.isTraceEnabled() && !compatible) {
			logger.trace("compatible = {}, thisUnit = {}, thatUnit = {}", compatible, thisUnit == null ? null : thisUnit.getName(), thatUnit == null ? null : thatUnit.getName());
		}
		return compatible;
	}

	/**
	 * Upper-cases the descriptor to match the keys written by map; a null descriptor throws
	 * NullPointerException.
	 */
	public static Unit<?> lookupUnit(String descriptor) {
		return unitMap.get(descriptor.toUpperCase());
	}
	
	public static Unit<?> map(String descriptor, Unit<?> unit) {
		// Returns the unit previously stored under the upper-cased key, or null.
		return unitMap.put(descriptor.toUpperCase(), unit);
	}

	/**
	 * The key is used as given, not upper-cased; the entry is removed only if it maps to this
	 * unit.
	 */
	public static Boolean unmap(String descriptorUC, Unit<?> unit) {
		return unitMap.remove(descriptorUC, unit);
	}

	public static Unit<?> unmap(String descriptorUC) {
		return unitMap.remove(descriptorUC);
	}

	public static Collection<Unit<? extends Quantity<?>>> getUnits() {
		return unitMap.values();
	}

	public static List<Unit<? extends Quantity<?>>> getOrderedUnits() {
		// Follows unitMap's key order and keeps each unit once even when several keys map to it;
		// contains is a linear scan, so the cost grows with the square of the map size.
		List<Unit<? extends Quantity<?>>> units = new LinkedList<>();
		unitMap.forEach((k,v) -> {
			if (!units.contains(v)) {
				units.add(v);
			}
		});
		return units;
	}
	
	public static Map<String, String> getDurationKeywordToUnitNameMap() {
		return durationKeywordToTextMap;
	}

	public static void setDurationKeywordToUnitNameMap(Map<String, String> map) {
		UnitHelper.durationKeywordToTextMap = map;
	}

	static SimpleUnitFormat getUnitFormat() {
		return unitFormat;
	}

	public static Boolean isValidIdentifier(String descriptor) {
		// Empty or null text is never a valid identifier.
		if (Strings.isEmpty(descriptor)) {
			return false;
		}
		// Example: "kg" passes; "2kg" fails on the leading digit; "µg" fails because µ lies above
		// 0x7F.
		return isUnitIdentifierPart(descriptor.charAt(0)) && isAllAscii(descriptor);
	}

	protected static boolean isUnitIdentifierPart(char ch) {
		// Letters always pass; any other character passes unless it is whitespace, a digit, or one
		// of the operator, bracket or superscript characters listed, so '%' passes and '-' fails.
		return Character.isLetter(ch)
				|| !(Character.isWhitespace(ch)
						|| Character.isDigit(ch)
						|| ch == '*'
						|| ch == '/'
						|| ch == '('
						|| ch == ')'
						|| ch == '['
						|| ch == ']'
						|| ch == '\u00B9'
						|| ch == '\u00B7'
						|| ch == '\u00B2'
						|| ch == '\u00B3'
						|| ch == '^'
						|| ch == '+'
						|| ch == '-'
						);
	}

	private static boolean isAllAscii(String input) {
        boolean isASCII = true;
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c > 0x7F) {
                isASCII = false;
                break;
            }
        }
        return isASCII;
	}
	

	// map a short-form label to a javax.measure.unit.Unit
	// there may be multiple labels mapped to the same javax.measure.unit.Unit
	public static void label(Unit<?> unit, String descriptor) {
		// Registers the label both in labelledUnitMap and in unitFormat; the format prints the
		// most recent label for a unit and also parses it.
		labelledUnitMap.put(descriptor, unit);
		unitFormat.label(unit, descriptor);
	}

	// map an alternate name to a javax.measure.unit.Unit
	// there may be multiple aliases mapped to the same javax.measure.unit.Unit
	public static void alias(Unit<?> unit, String descriptor) {
		// Aliases only add parse names in unitFormat and do not change how the unit is printed.
		aliasedUnitMap.put(descriptor, unit);
		unitFormat.alias(unit, descriptor);
	}

	public static String getLabel(Unit<?> unit) {
		// Returned as is when formatting throws IllegalArgumentException, so callers get this
		// fixed text instead of null.
		String label = "Bad dog, no biscuit";
		try {
			label = unitFormat.format(unit);
		} catch (IllegalArgumentException e) {
			logger.warn("Unable to format unit: {}", unit);
		}
		return label;
	}

	public static String getSpacedLabel(Unit<?> unit) {
		return unit == null ? null : LanguageReference.getSpaced(getLabel(unit));
	}

	public static String getUnitAbbreviation(Unit<?> unit) {
		String abbreviation = "";
		if (unit != null) {
			String label = getSpacedLabel(unit);
			// Only a label reading KCAL, in any case, is used as the abbreviation; every other
			// unit falls back to its toString text.
			if (label.equalsIgnoreCase("KCAL")) {
				abbreviation = label;
			}
			else {
				abbreviation = unit.toString();
			}
		}
		return abbreviation;
	}

	public static String getTimeUnitDisplayableName(String name) {
		// Blank names give null without touching the map; others are upper-cased to match the keys
		// built in initializePost.
		return Strings.isBlank(name) ? null : durationKeywordToTextMap.get(name.toUpperCase());
	}

	public static String getTimeUnitDisplayableName(Unit<?> unit) {
		return unit == null ? null : durationKeywordToTextMap.get(unit.toString().toUpperCase());
	}

	public static Set<String> getTimeUnitKeywords() {
		// Live key set of the duration map, holding both keyword and unit-string keys.
		return durationKeywordToTextMap.keySet();
	}

	public static Set<String> getTimeUnitsDisplayable() {
		return  displayableDurationKeywords;
	}

	public static Unit<?> lookup(String descriptor) {
		Unit<?> unit = null;
		try {
			// Parsing starts at position 0 with the text as given, then retries upper-cased when
			// nothing was parsed; a MeasurementParseException ends the attempt with unit left
			// null.
			unit = unitFormat.parseObject(descriptor, new ParsePosition(0));
			if (unit == null) {
				unit = unitFormat.parseObject(descriptor.toUpperCase(), new ParsePosition(0));
			}
		} catch (MeasurementParseException e) {
		}
		boolean isFoodUnit = false;
		if (unit != null) {
			var dimension = unit.getDimension();
			var dimText = Utility.stripCollectionDelimiters(dimension.toString());
			// A unit whose text equals its dimension text, after
			// Utility.stripCollectionDelimiters, is returned without the whitelist check; every
			// other parsed unit is kept only if its dimension is in foodDimensions.
			if (!unit.toString().equals(dimText)) { // some weirdness can be returned as weird units
				isFoodUnit = foodDimensions.contains(dimension);
				if (!isFoodUnit) {
					unit = null;
				}
			}
		}
		// Only failed lookups are logged, so isFoodUnit appears in the log only for rejected or
		// unparsed descriptors.
		if (unit == null && logger.isDebugEnabled()) {
			logger.debug("descriptor = {}, unit = {}, isFoodUnit = {}", descriptor, unit, isFoodUnit);
		}
		return unit;
	}

	@SuppressWarnings("unchecked")
	public static <Q extends Quantity<Q>> Unit<Q> getUnit(String descriptor) {
		Unit<? extends Quantity<?>> unit = null;

		if (Strings.isNotBlank(descriptor)) {
			// Periods followed by a space become a single space and a trailing period is removed,
			// so "fl. oz." becomes "fl oz".
			String scrubbedDescriptor = descriptor.replace(". ", " ");
			if (scrubbedDescriptor.endsWith(".")) { // strip a trailing period
				scrubbedDescriptor = scrubbedDescriptor.substring(0, scrubbedDescriptor.length()-1);
			}
			// "t" and "g" are read with their exact case rather than through lookupUnit, which
			// would upper-case them to "T" and "G".
			if (scrubbedDescriptor.equals("t") || scrubbedDescriptor.equals("g")) { // look up as-is, without upper-casing
				unit = (Unit<? extends Quantity<?>>) unitMap.get(scrubbedDescriptor);
			}
			else {
				// Descriptors starting with the micro prefix are tried with their exact case
				// first, then upper-cased.
				if (scrubbedDescriptor.startsWith(Lit.micro_c)) {
					unit = (Unit<? extends Quantity<?>>) unitMap.get(scrubbedDescriptor);
					if (unit == null) {
						unit = (Unit<? extends Quantity<?>>) lookupUnit(scrubbedDescriptor);
					}
				}
				else {
					unit = (Unit<? extends Quantity<?>>) lookupUnit(scrubbedDescriptor); // search the known unit list for the value
				}
			}
			if (unit == null) {
				String descriptorMod = scrubbedDescriptor;
				// A leading count joined by a hyphen, as in "10-oz can", becomes "10 oz can"
				// before another lookup.
				if (scrubbedDescriptor.matches("^\\d+\\-[a-zA-Z].+")) {
					descriptorMod = scrubbedDescriptor.replaceAll("-", " ");
					unit = (Unit<? extends Quantity<?>>) lookupUnit(descriptorMod);
				}
				if (unit == null) {
					var tokens = descriptorMod.split(" ");
					// Three or four words are reordered with the last word first, so "10 oz can"
					// is looked up as "can,10 oz" and "14 fl oz can" as "can,14 fl oz", both
					// upper-cased by lookupUnit.
					if (tokens.length == 3 || tokens.length == 4) {
						descriptorMod = tokens[tokens.length-1] + "," + tokens[0]+ " " + tokens[1] + (tokens.length == 4 ? " " + tokens[2] : "") ;
						unit = (Unit<? extends Quantity<?>>) lookupUnit(descriptorMod);
					}
				}
			}

			if (unit == null) {
				String keywordDescriptor = FoodUnitReference.getInstance().getKeywordNameFromAlternateName(scrubbedDescriptor);
				if (Strings.isNotBlank(keywordDescriptor)) {
					// The loop guard compares the keyword with the original descriptor, so only a
					// keyword that maps straight back to the same text is stopped.
					if (descriptor.equals(keywordDescriptor)) { // prevent loops when the old keyword can't be found as a key name
						logger.warn("Recursion loop detected: descriptor = {}", descriptor);
					}
					else {
						unit = (Unit<? extends Quantity<?>>) getUnit(keywordDescriptor);
					}
				}
			}
			// Parsing is the last step, so its dimension filter applies only to descriptors no map
			// could resolve.
			if (unit == null) { // try parsing
				unit = (Unit<? extends Quantity<?>>) lookup(scrubbedDescriptor);
			}
		}
		else if (logger.isDebugEnabled()){
			logger.debug("descriptor is {}", Utility.out(descriptor));
			Utility.getStackTrace();
		}
			

		// The raw cast lets the caller choose Q; nothing checks that the unit's quantity matches
		// it.
		Unit<Q> u = (Unit<Q>) (Unit) unit;

		return u;
	}

	@SuppressWarnings("unchecked")
	public static Unit<Time> getDurationUnit(String descriptor) {
		Unit<Time> unitAsDuration = null;
		Unit<?> unit = null;
		
		// The descriptor must first be a known duration keyword or unit string, which exist only
		// after initializePost.
		String name = Strings.isNotBlank(descriptor) ? durationKeywordToTextMap.get(descriptor.toUpperCase()) : null;
		if (name != null) {
			unit = lookupUnit(descriptor);
			if (unit == null) {
				unit = getPkgdUnit(descriptor);
			}
			if (unit == null) {
				unit = lookup(descriptor);
			}
			// The result is returned only when it converts to seconds, so a non-time unit found
			// under a duration keyword gives null.
			if (unit != null && isCompatible(tech.units.indriya.unit.Units.SECOND, unit)) {
				unitAsDuration = (Unit<Time>) unit;
			}
		}
		else if (logger.isDebugEnabled()) {
			logger.debug("descriptor, {}, is not a duration unit name", Utility.out(descriptor));
		}

		return unitAsDuration;
	}

	@SuppressWarnings("unchecked")
	public static Unit<Time> getTimeUnit(String descriptor) {
		Unit<Time> timeUnit = null;
		Unit<?> unit = null;

		if (Strings.isNotBlank(descriptor)) {
			String descriptorUC = descriptor.toUpperCase();

			// pkgdUnitMap is read with the upper-cased key only, and parsing also receives the
			// upper-cased text.
			unit = pkgdUnitMap.get(descriptorUC);
			if (unit == null) {
				unit = lookup(descriptorUC);
			}
			if (unit != null && isCompatible(tech.units.indriya.unit.Units.SECOND, unit)) {
				timeUnit = (Unit<Time>) unit;
			}
		}

		return timeUnit;
	}

	@SuppressWarnings("unchecked")
	public static <Q extends Quantity<Q>> Unit<Q> getPkgdUnit(String descriptor) {
		Unit<Q> u = null;
		
		if (Strings.isNotBlank(descriptor)) {
			// Tries the exact descriptor, then upper case, then lower case, since the keys were
			// stored in mixed forms such as "°C".
			u = (Unit<Q>) (Unit) pkgdUnitMap.get(descriptor);
			if (u == null) {
				u = (Unit<Q>) (Unit) pkgdUnitMap.get(descriptor.toUpperCase());
				if (u == null) {
					u = (Unit<Q>) (Unit) pkgdUnitMap.get(descriptor.toLowerCase());
				}
			}
		}
		
		return u;
	}

	public static <Q extends Quantity<Q>> Unit<Q> get(String descriptor) {
		// Packaged units win over everything getUnit might resolve.
		Unit<Q> u = getPkgdUnit(descriptor);
		if (u == null) {
			u = getUnit(descriptor);
		}
		
		return u;
	}

	public static <Q extends Quantity<Q>> Unit<Q> lookupSourceUnit(String descriptor) {
		Unit<Q> sourceUnit = UnitHelper.get(descriptor);

		if (sourceUnit == null && logger.isWarnEnabled()) {
			logger.warn("Lookup failed (null result): name, {}, is not a predefined javax.measure.unit.Unit, nor a pre-existing food unit", descriptor);
		}
		return sourceUnit;
	}

	public static Boolean isValid(String descriptor) {
		// A descriptor is valid when get resolves it; null and blank descriptors give FALSE.
		Unit<?> unit = get(descriptor);
		return unit == null ? Boolean.FALSE : Boolean.TRUE;
	}

	public static <Q extends Quantity<Q>> UnitNameComponents getNameComponents(Unit<Q> unit) {
		int count = 0;
		String containerName = "", spelledOutQuantity = "", unitName = "";

		String label = UnitHelper.getLabel(unit);

		if (label != null) {
			// Example: a label "CAN|TEN|OUNCE" gives count 3 and the three parts; any count other
			// than 1 or 3 leaves every part empty but still reports the count.
			String[] words = label.split("\\|");
			count = words.length;
			if (count == 1) {
				unitName = label;
			} 
			else if (count == 3) {
				containerName = words[0];
				spelledOutQuantity = words[1];
				unitName = words[2];
			} 
		}

		// The unit name and container are upper-cased, and the spelled-out quantity goes through
		// LanguageReference.getHyphened.
		return new UnitNameComponents(count, containerName.toUpperCase(), LanguageReference.getHyphened(spelledOutQuantity), LanguageReference.getSpaced(unitName).toUpperCase());
	}

	@SuppressWarnings("unchecked")
	public static <Q extends Quantity<Q>> ConverterData getConverter(Unit<Q> from) {
		ConverterData converterData = null;
		var toUnitName = (String)null;
		Unit<Q> compatibleUnit = null;
		UnitConverter uc = null;

		if (from != null) {
			var gram = tech.units.indriya.unit.Units.GRAM;
			// Ounce and fluid ounce are resolved on every call through getUnit, so they depend on
			// the registries being populated.
			Unit<Mass> ounce = UnitHelper.getUnit("OUNCE");
			Unit<Volume> fluidOunce = UnitHelper.getUnit(FoodUnitReference.unitNameFluidOunceCap_c);
			// Targets are tried in the order gram, ounce, fluid ounce and the first compatible one
			// is used; for a kilogram source this gives GRAM and a converter that multiplies by
			// 1000.
			if (isCompatible(from, gram)) {
				compatibleUnit = (Unit<Q>) (Unit) gram;
				toUnitName = "GRAM";
			}
			else if (isCompatible(from, ounce)) {
				compatibleUnit = (Unit<Q>) (Unit) ounce;
				toUnitName = "OUNCE";
			}
			else if (isCompatible(from, fluidOunce)) {
				compatibleUnit = (Unit<Q>) (Unit) fluidOunce;
				toUnitName = "FLUID OUNCE";
			}
			else if (logger.isWarnEnabled()) {
				logger.warn("Unable to find compatible unit for ingredient unit name lookup, {} (where unit={})", FoodUnitReference.getInstance().getKeywordNameFromAlternateName(from.toString()), from.toString());
			}

			if (compatibleUnit != null) {
				uc = from.getConverterTo(compatibleUnit);
			}
		}

		// Null is returned when the source is null or matches none of the three targets.
		if (toUnitName != null && compatibleUnit != null && uc != null) {
			converterData = new ConverterData(toUnitName.toUpperCase(), compatibleUnit, uc);
			if (logger.isDebugEnabled()) {
				logger.debug("toUnitName.toUpperCase() = {}, compatibleUnit = {}, uc = {}", toUnitName.toUpperCase(), compatibleUnit.toString(), uc.toString());
			}
		}

		return converterData;
	}

	public static <Q extends Quantity<Q>> UnitHelper.UnitLineage getLineage(Unit<Q> u) {
		UnitLineage lineage = null;
		Unit<?> actual = null, parent = null, system = null;

		// Only alternate and transformed units, which have a parent, and annotated units, which
		// have an actual unit, produce a lineage; base and product units give null.
		if (u instanceof BaseUnit<?> bu) {
			system = bu.getSystemUnit();
		}
		else if (u instanceof AlternateUnit<?> au) {
			system = au.getSystemUnit();
			parent = au.getParentUnit();
		}
		else if (u instanceof AnnotatedUnit<?> au) {
			system = au.getSystemUnit();
			actual = au.getActualUnit();
		}
		else if (u instanceof ProductUnit<?> pu) {
			system = pu.getSystemUnit();
		}
		else if (u instanceof TransformedUnit<?> tu) {
			system = tu.getSystemUnit();
			parent = tu.getParentUnit();
		}
		
		if (system != null) {
			if (parent != null) {
				lineage = new UnitLineage(system, parent);
			}
			else if (actual != null) {
				lineage = new UnitLineage(system, actual);
			}
		}
		
		return lineage;
	}
	
	public static void dumpCore() {
		// Everything is written at info level and skipped entirely when info logging is off.
		if (logger.isInfoEnabled()) {
			logger.info("********** " + thisClass.getSimpleName() + ": unitMap[{}] = ***********************", unitMap.size());
			unitMap.entrySet().forEach(e->logger.info("k = {}, {}", e.getKey(), UnitHelper.trace(e.getValue())));
			logger.info("********** " + thisClass.getSimpleName() + ": pkgdUnitMap[{}] = *******************", pkgdUnitMap.size());
			pkgdUnitMap.entrySet().forEach(e->logger.info("k = {}, v = {}", e.getKey(), UnitHelper.trace(e.getValue())));
			logger.info("********** " + thisClass.getSimpleName() + ": durationKeywordToDisplayableMap[{}] = **********", durationKeywordToTextMap.size());
			durationKeywordToTextMap.entrySet().forEach(e->logger.info("k = {}, v = {}", e.getKey(), Utility.out(e.getValue())));

			// The labelled and aliased maps printed here are FoodUnitReference's, not the maps
			// kept in this class.
			var fur = FoodUnitReference.getInstance();
			Set<Map.Entry<String, Unit<? extends Quantity<?>>>> labelledUnits = fur.getLabelledUnitsMap().entrySet();
			logger.info("********** " + thisClass.getSimpleName() + ": labelledUnitsMap[{}] = ************************", labelledUnits.size());
			labelledUnits.forEach(e->logger.info("label: {}, {}", e.getKey(), e.getValue()));

			Set<Map.Entry<String, Unit<? extends Quantity<?>>>> aliasedUnits = fur.getAliasedUnitsMap().entrySet();
			logger.info("********** " + thisClass.getSimpleName() + ": aliasedUnitsMap[{}] = ************************", aliasedUnits.size());
			aliasedUnits.forEach(e->logger.info("alias: {}, {}", e.getKey(), e.getValue()));

			var siUnits = tech.units.indriya.unit.Units.getInstance().getUnits();
			logger.info("********** " + thisClass.getSimpleName() + ": raw SI[{}] = ************************", siUnits.size());
			siUnits.forEach(u->logger.info("SI {}", trace(u)));
			var nonSiUnits = Units.getInstance().getUnits();
			logger.info("********** " + thisClass.getSimpleName() + ": raw NonSI[{}] = *********************", nonSiUnits.size());
			nonSiUnits.forEach(u->logger.info("NonSI {}", trace(u)));
		}
	}
	
	public static <Q extends Quantity<Q>> String trace(Unit<Q> unit) {
		String trace = "";
		
		if (unit == null) {
			trace = unitTag_c + "[null]";
		}
		else {
			String baseUnitText = "";
			Map<? extends Unit<?>, Integer> baseUnitsMap = unit.getBaseUnits();
			// Base units are listed only when the unit reports a non-empty map of them.
			if (baseUnitsMap != null && !baseUnitsMap.isEmpty()) {
				baseUnitText = "baseU: " + baseUnitsMap.toString() + ", ";
			}
			// Includes the converter to the system unit and the hash code as eight hex digits, so
			// equal-looking units can be told apart in logs.
			trace = String.format("%s: name: %s, label: %s, symbol: %s, string = %s, dimension: %s, %ssysU: %s, %sconversion: %s, hash: %08X", 
					unit.getClass().getSimpleName(), unit.getName(), getLabel(unit), unit.getSymbol(), Utility.out(unit), unit.getDimension(), baseUnitText, unit.getSystemUnit(), getUnitMetaData(unit), unit.getConverterTo(unit.getSystemUnit()).toString(), unit.hashCode());
		}
		
		return trace;
	}

	public static <Q extends Quantity<Q>> String toText(Unit<Q> unit) {
		String trace = "";
		
		if (unit == null) {
			trace = unitTag_c + "[null]";
		}
		else {
			trace = String.format("Unit: label: %s, symbol: %s, dimension: %s, meta: %s", getLabel(unit), Utility.out(unit), unit.getDimension(), getUnitMetaData(unit));
		}
		
		return trace;
	}
	
	public static <Q extends Quantity<Q>> String getUnitMetaData(Unit<Q> u) {
		StringBuffer sb = new StringBuffer();
		// The system unit is read before the type checks because several branches recurse into it.
		Unit<?> system = (Unit<?>) u.getSystemUnit();
		
		if (u instanceof BaseUnit<?> bu) {
			// Recursion stops once a unit is its own system unit, because that case is skipped.
			if (system != null && !bu.equals(system)) {
				sb.append(UnitHelper.systemUnitTag_c).append(getUnitMetaData(system));
			}
		}
		else if (u instanceof AlternateUnit<?> au) {
			Unit<?> parent = au.getParentUnit();
			if (parent != null) {
				sb.append(UnitHelper.parentUnitTag_c).append(parent);
			}
			if (system != null && !au.equals(system)) {
				if (!sb.isEmpty()) {
					sb.append(", ");
				}
				sb.append(UnitHelper.systemUnitTag_c).append(getUnitMetaData(system));
			}
		}
		else if (u instanceof AnnotatedUnit<?> au) {
			Unit<?> actual = au.getActualUnit();
			if (actual == null) {
				sb.append("actualU: ").append(getUnitMetaData(actual));
			}
			String annotation = au.getAnnotation();
			if (Strings.isNotBlank(annotation)) {
				if (!sb.isEmpty()) {
					sb.append(", ");
				}
				sb.append("annotation: ").append(annotation);
			}
			if (system != null && !au.equals(system)) {
				if (!sb.isEmpty()) {
					sb.append(", ");
				}
				sb.append(UnitHelper.systemUnitTag_c).append(getUnitMetaData(system));
			}
		}
		else if (u instanceof ProductUnit<?> pu) {
			if (system != null && !pu.equals(system)) {
				sb.append(UnitHelper.systemUnitTag_c).append(getUnitMetaData(system));
			}
		}
		else if (u instanceof TransformedUnit<?> tu) {
			Unit<?> parent = tu.getParentUnit();
			if (parent != null) {
				sb.append(UnitHelper.parentUnitTag_c).append(parent);
			}
		}
		
		// A non-empty result always ends with ", " so callers can place it before the next field,
		// as trace does.
		if (!sb.isEmpty()) {
			sb.append(", ");
		}
		
		return sb.toString();
	}
	
	public static<Q extends Quantity<Q>> Float convertTo(Float quantityInFromUnit, Unit<Q> fromUnit, Unit<Q> toUnit) {
		// Both units must be non-null and compatible for a converter to exist; the result is
		// narrowed to float, so 2 kilograms to grams gives 2000.0.
		UnitConverter uc = fromUnit.getConverterTo(toUnit);
		Float quantityInNewUnit = uc.convert(quantityInFromUnit).floatValue();
        
		return quantityInNewUnit;
	}

	static Unit<?> createUnit(String unitName, String dimensionText) {
		Unit<?> sourceUnit = null;
		
		// A null tag returns null without logging; an unknown tag returns null and logs an error.
		if (dimensionText != null) {
			var dimension = tagToDimensionMap.get(dimensionText.toUpperCase());
			if (dimension != null) {
				// The unit name doubles as the symbol of the new base unit.
				sourceUnit = new BaseUnit<>(unitName, unitName, dimension);
			}
			else {
				if (logger.isErrorEnabled()) {
					logger.error("Unable to identify dimension, {}, for unit, {}", dimensionText, unitName);
				}
			}
		}

		return sourceUnit;
	}

	static TransformedUnit<?> createUnit(String name, LinkedHashSet<String> symbols, String qualifier, TransformedUnit<?> sourceUnit) {
		// The symbol is the qualifier followed by the first symbol in insertion order, or the
		// plain name when the set is empty.
		String abbrievatedSymbol = symbols.size() > 0 ? qualifier + symbols.getFirst() : name;
		// Mass units have ounce text abbreviated and volume units fluid ounce text, chosen by
		// exact dimension match.
		if (sourceUnit.getDimension().equals(massDimension)) {
			abbrievatedSymbol = abbrievatedSymbol.replace(FoodUnitReference.unitNameOunceLc_c, FoodUnitReference.unitNameAbbrOzLc_c);
		}
		else if (sourceUnit.getDimension().equals(volumeDimension)) {
			abbrievatedSymbol = abbrievatedSymbol.replace(FoodUnitReference.unitNameFluidOunceLc_c, FoodUnitReference.unitNameAbbrFlOzLc_c);
		}
		// The new unit reuses the source's parent and converter, so it converts exactly as the
		// source does and differs only in symbol and name.
		return new TransformedUnit<>(abbrievatedSymbol, name, sourceUnit.getParentUnit(), sourceUnit.getConverter());
	}
}
