package org.prisavel.cuttingboard.utility.measure;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.quantity.Time;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.AbstractUnit;
import tech.units.indriya.quantity.Quantities;

/**
 * The way to build Amount objects: from a number and a unit (or unit name), from text, or from components.
 * Also a quantity factory per quantity type (getInstance).
 */
public final class AmountFactory {
	private static final Class<AmountFactory> class_c = (Class<AmountFactory>) MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	private static final Map<Class<? extends Quantity<?>>, AmountFactory> factories_c = new ConcurrentHashMap<>();
	/** Unit of amounts whose unit name names no unit; the application's unitless unit once the units are loaded. */
	private static Unit<?> unitlessUnit = AbstractUnit.ONE;

	private final Class<? extends Quantity<?>> type;

	private AmountFactory(Class<? extends Quantity<?>> type) {
		this.type = type;
	}

	/**
	 * @param type quantity type
	 * @return the factory of quantities of the type
	 */
	public static AmountFactory getInstance(Class<? extends Quantity<?>> type) {
		return factories_c.computeIfAbsent(type, AmountFactory::new);
	}

	/**
	 * @return a quantity of the factory's type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Quantity<? extends Quantity<?>> create(Number value, Unit<? extends Quantity<?>> unit) {
		if (logger_c.isTraceEnabled()) logger_c.trace("type = {}, value = {}, unit = {}", type.getSimpleName(), value, unit);
		return Quantities.getQuantity(value, (Unit) unit);
	}

	/**
	 * Take up the units loaded with the food units (called once they are).
	 */
	public static void initializePost() {
		Unit<?> unit = FoodUnitReference.getUnitlessUnit();
		if (unit != null)
			unitlessUnit = unit;
		if (logger_c.isDebugEnabled()) logger_c.debug("unitlessUnit = {}", unitlessUnit);
	}

	/*
	 * From a number
	 */

	public static Amount createAmount(Number quantity, String unitName) {
		return createAmount(quantity, unitName, null, null);
	}

	public static Amount createAmount(Number quantity, String unitName, Unit<?> unit) {
		return createAmount(quantity, unitName, unit, null);
	}

	/**
	 * @param quantity number
	 * @param unitName displayed unit name; also names the unit when the unit is null
	 * @param unit unit, or null to look it up by name
	 * @param attributes attributes, or null for none
	 * @return the amount, or null if the number is null
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Amount createAmount(Number quantity, String unitName, Unit<?> unit, LinkedHashSet<String> attributes) {
		Amount amount = null;
		if (quantity != null) {
			Unit<?> u = (unit != null) ? unit : getUnit(unitName);
			amount = new Amount((Quantity) Quantities.getQuantity(quantity, (Unit) u),
					attributes == null ? new LinkedHashSet<>() : attributes);
			if (unitName != null)
				amount.setUnitName(unitName);
		} else if (logger_c.isDebugEnabled()) {
			logger_c.debug("null quantity for unit name, {}", unitName);
		}
		return amount;
	}

	public static Amount createAmount(Number quantity, Unit<?> unit) {
		String unitName = null;
		if (unit != null && unit != AbstractUnit.ONE)
			unitName = FoodUnitReference.getInstance().getUnitName(unit);
		return createAmount(quantity, unitName, unit == null ? unitlessUnit : unit, null);
	}

	/**
	 * @param unitSource amount whose unit (and unit name) to use
	 */
	public static Amount createAmount(Number quantity, Amount unitSource) {
		return (unitSource == null) ? createAmount(quantity, (String) null) : createAmount(quantity, unitSource.getUnitName(), unitSource.getUnit());
	}

	/*
	 * From text
	 */

	/**
	 * @param quantityText decimal or fraction text
	 * @return the amount, or null if the text is no number
	 */
	public static Amount createAmount(String quantityText, String unitName) {
		return createAmount(quantityText, unitName, null);
	}

	public static Amount createAmount(String quantityText, String unitName, Unit<?> unit) {
		Float quantity = Utility.toFloat(quantityText);
		if (quantity == null && logger_c.isDebugEnabled())
			logger_c.debug("quantityText, {}, is not a number", quantityText);
		return (quantity == null) ? null : createAmount(quantity, unitName, unit);
	}

	public static Amount createAmount(AmountComponents ac) {
		return (ac == null) ? null : createAmount(ac.getQuantity(), ac.getUnitName(), null,
				ac.getAttributes() == null ? null : new LinkedHashSet<>(ac.getAttributes()));
	}

	/*
	 * From a quantity
	 */

	public static Amount createAmount(Quantity<?> quantity) {
		return createAmount(quantity, null, null);
	}

	public static Amount createAmount(Quantity<?> quantity, LinkedHashSet<String> attributes) {
		return createAmount(quantity, null, attributes);
	}

	/**
	 * @param unitName displayed unit name, or null for the name of the quantity's unit
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Amount createAmount(Quantity<?> quantity, String unitName, LinkedHashSet<String> attributes) {
		Amount amount = null;
		if (quantity != null) {
			amount = new Amount((Quantity) quantity, attributes == null ? new LinkedHashSet<>() : attributes);
			if (unitName != null)
				amount.setUnitName(unitName);
		}
		return amount;
	}

	/*
	 * Durations
	 */

	/**
	 * @param text "<number> <time unit>" (e.g. "20 minute") or an ISO-8601 or English duration (e.g. "PT1H20M", "1 hr 20 mins")
	 * @return the duration amount, or null if the text is none
	 */
	public static Amount createTime(String text) {
		Amount amount = null;
		if (Strings.isNotBlank(text)) {
			String t = text.strip();
			String[] components = Amount.atomizeComplex(t);
			if (components != null)
				amount = createTime(components[0], components[1]);
			if (amount == null) {
				String iso = t.toUpperCase().startsWith("P") ? t.toUpperCase() : RegExp.parseTimeAsDuration(t);
				try {
					if (Strings.isNotBlank(iso)) {
						Duration d = Duration.parse(iso);
						amount = createTime(d.getSeconds() / 60.0f, "MINUTE");
					}
				} catch (DateTimeParseException e) {
					if (logger_c.isDebugEnabled()) logger_c.debug("Not a duration: {}", text);
				}
			}
		}
		return amount;
	}

	public static Amount createTime(String quantityText, String unitName) {
		Float quantity = Utility.toFloat(quantityText);
		return (quantity == null) ? null : createTime(quantity, unitName);
	}

	/**
	 * @param unitName time unit name (e.g. "Minute", "YEAR")
	 * @return the duration amount, or null if the unit name names no time unit
	 */
	public static Amount createTime(Number quantity, String unitName) {
		Amount amount = null;
		Unit<Time> unit = UnitHelper.getDurationUnit(unitName);
		if (unit == null)
			unit = UnitHelper.getTimeUnit(unitName);
		if (quantity != null && unit != null) {
			String displayName = UnitHelper.getTimeUnitDisplayableName(unit);
			amount = createAmount(quantity, Strings.isNotBlank(displayName) ? displayName : unitName, unit);
		} else if (logger_c.isDebugEnabled()) {
			logger_c.debug("No duration for quantity = {}, unitName = {}", quantity, unitName);
		}
		return amount;
	}

	/*
	 * Parsing
	 */

	/**
	 * @param text "<quantity> <unit name>[, attributes]", e.g. "1 1/2 cups" or "100 g"
	 * @return the amount, or null if the text is none
	 */
	public static Amount parse(String text) {
		return parse(text, (String) null);
	}

	/**
	 * @param defaultUnitName unit name of a bare number
	 */
	public static Amount parse(String text, String defaultUnitName) {
		Amount amount = null;
		if (Strings.isNotBlank(text)) {
			String t = text.strip();
			String[] components = Amount.atomizeComplex(t);
			if (components != null) {
				amount = createAmount(new AmountComponents(components[0], components[1], components[2]));
			} else if (Strings.isNotBlank(defaultUnitName)) {
				amount = createAmount(t, defaultUnitName);
			}
		}
		if (amount == null && logger_c.isDebugEnabled())
			logger_c.debug("Unable to parse an amount from: {}", text);
		return amount;
	}

	/**
	 * @param dflt amount returned when the text holds none
	 */
	public static Amount parse(String text, Amount dflt) {
		Amount amount = parse(text, (String) null);
		return amount == null ? dflt : amount;
	}

	/**
	 * @return a new zero, unitless amount
	 */
	public static Amount getZero() {
		return createAmount(0.0f, null, unitlessUnit);
	}

	private static Unit<?> getUnit(String unitName) {
		Unit<?> unit = null;
		if (Strings.isNotBlank(unitName) && !FoodUnitReference.unitNameUnitless_c.equalsIgnoreCase(unitName)) {
			unit = UnitHelper.getUnit(unitName);
			if (unit == null && logger_c.isDebugEnabled())
				logger_c.debug("Unit name, {}, names no unit; unitless assumed", unitName);
		}
		return unit == null ? unitlessUnit : unit;
	}
}
