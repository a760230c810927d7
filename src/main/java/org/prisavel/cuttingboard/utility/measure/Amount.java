package org.prisavel.cuttingboard.utility.measure;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.Quantity;
import javax.measure.UnconvertibleException;
import javax.measure.Unit;
import javax.measure.UnitConverter;
import javax.measure.quantity.Time;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.AbstractQuantity;
import tech.units.indriya.ComparableQuantity;
import tech.units.indriya.internal.function.Calculator;
import tech.units.indriya.internal.function.ScaleHelper;
import tech.units.indriya.quantity.Quantities;

/**
 * Holds and manages a quantity, consisting of a number and a unit, in a
 * compositional relationship, that yields a computable quantity as well as
 * a representative string.  Instances can be compared, be converted,
 * produce simple text, and, of course, be created with as few as no inputs
 * or a quantity and a unit descriptor.
 *
 */
public final class Amount
    implements Serializable {
    /**
     * The Constant class_c which has the class object.
     *
     */
    static private final Class<?>
        class_c = MethodHandles.lookup().lookupClass();
    /**
     * The Constant managedName_c to store the bean name in a single location.
     *
     */
    static public final String
        managedName_c = class_c.getName();
    /**
     * The Constant logger_c used for general logging.
     *
     */
    static private final Logger
        logger_c = LoggerFactory.getLogger(class_c);
    /**
     * The Constant serialVersionUID needed by Serializable interface.
     *
     */
    static private final long
        serialVersionUID = -7756516475566342666L;
    /**
     * The Constant zeroScale_c indicates that no digits are allowed to
     * the right of the decimal point.  Rounding is applied.
     *
     */
    static public final int
        zeroScale_c = 0;
    /**
     * The Constant oneScale_c indicates that one digit is allowed to
     * the right of the decimal point.  Rounding is applied.
     *
     */
    static public final int
        oneScale_c = 1;
    /**
     * The Constant twoScale_c indicates that two digits are allowed to the
     * right of the decimal point.  Rounding is applied.
     *
     */
    static public final int
        twoScale_c = 2;
    /**
     * The Constant threeScale_c indicates that three digits are allowed
     * to the right of the decimal point.  Rounding is applied.
     *
     */
    static public final int
        threeScale_c = 3;
    /**
     * The quantity; null only for an empty Amount. Like the 'unitName', its
     * value may reference a blank or unitless value.
     *
     */
    Quantity<? extends Quantity<?>>
        quantity;
    /**
     * The unitName is used to drive text representation.  An empty string
     * means that a unit is implied but not used for semantic purposes. For
     * example, this might indicate a number of items.
     *
     */
    private String
        unitName;
    /**
     * Attributes signify some characteristic of the unit. These are not used
     * to construct a unit itself.
     *
     */
    private LinkedHashSet<String>
        attributes;
    /**
     * Instantiates an empty Amount for use in creating templates 
     * as well as bean instantiation.
     *
     */
    public Amount() {
        quantity = null;
        unitName = "";
        attributes = new LinkedHashSet<>();
    }
    /**
     * The quantity always has a unit to drive its measured values.
     * The primary purpose of this constructor is to quantify a Quantity
     * with a type and unit.
     *
     * @param quantity1 the quantity
     */
    protected <Q extends Quantity<Q>>
    Amount(
        Quantity<Q> quantity1) {
        quantity = quantity1;
        unitName = getDisplayableUnitName(
            quantity1.getValue(), quantity1.getUnit().getName());
        attributes = new LinkedHashSet<>();
    }
    /**
     * Close twin. Some fields are passed by reference so there is some shared
     * data.
     *
     * @param quantity1 the quantity
     * @param attributes1 the attributes
     */
    protected <Q extends Quantity<Q>>
    Amount(
        Quantity<Q> quantity1,
        LinkedHashSet<String> attributes1) {
        this(quantity1);
        attributes = attributes1;
    }
    /**
     * Equals.
     *
     * @param candidate the candidate
     * @return true, if successful
     */
    @Override
    public boolean equals(
        Object candidate) {
        if (this == candidate) return true;
        if ((candidate == null) || (getClass() != candidate.getClass())) {
            return false;
        }
        Amount that = (Amount) candidate;
        if (quantity == null || that.quantity == null) {
            return (
                quantity == that.quantity &&
                Objects.equals(unitName, that.unitName) &&
                Objects.equals(attributes, that.attributes));
        }
        return (
            quantity.getValue().floatValue() ==
            that.quantity.getValue().floatValue() &&
            Objects.equals(quantity.getUnit(), that.quantity.getUnit()) &&
            Objects.equals(quantity.getScale(), that.quantity.getScale()) &&
            Objects.equals(unitName, that.unitName) &&
            Objects.equals(attributes, that.attributes));
    }
    /**
     * Hash code.
     *
     * @return the int
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            quantity == null ? null : quantity.getValue().floatValue(),
            quantity == null ? null : quantity.getUnit(),
            quantity == null ? null : quantity.getScale(),
            unitName, attributes);
    }
    /**
     * Give some details on the object.
     *
     * @return the string
     */
    public String stringify() {
        return (
            "Amount (" + quantity +
            " unitName=" + unitName +
            " attributes=" + attributes +
            " unit=" + quantity.getUnit() +
            " unit.name=" + quantity.getUnit().getName() +
            " unit.scale=" + quantity.getScale() +
            ")"
        );
    }
    /**
     * Creates the.
     *
     * @param <Q> the generic type
     * @param quantity the quantity
     * @return the amount
     */
    static public <Q extends Quantity<Q>>
    Amount create(
        Quantity<Q> quantity) {
        return (
            quantity == null ? null : new Amount(quantity)
        );
    }
    /**
     * Creates the with atttributes.
     *
     * @param <Q> the generic type
     * @param quantity the quantity
     * @param attributes the attributes
     * @return the amount
     */
    static public <Q extends Quantity<Q>>
    Amount create(
        Quantity<Q> quantity,
        LinkedHashSet<String> attributes) {
        return (
            quantity == null ? null : new Amount(quantity, attributes)
        );
    }
    /**
     * Gets the quantity.
     *
     * @param <Q> the generic type
     * @return the quantity
     */
    public <Q extends Quantity<Q>>
    Quantity<Q> getQuantity() {
        @SuppressWarnings("unchecked")
        Quantity<Q> result = (Quantity <Q>) quantity;
        return result;
    }
    /**
     * Gets the value in case it is not convertible to a valueable scalar
     * such a float or double.
     *
     * @return the value
     */
    public Number getValue() {
        return quantity.getValue();
    }
    /**
     * Gets the value as a float for broad utility usage.
     *
     * @return the value as float
     */
    public Float getFloatValue() {
        return getValue().floatValue();
    }
    /**
     * Gets the value as a positive float.
     *
     * @return the value as positive float
     */
    public Float getValueAsPositiveFloat() {
        float result = getFloatValue();
        return result < 0.0F ?
                0.0F : result;
    }
    /**
     * Gets the value as a double for usages needing double precision.
     *
     * @return the value as double
     */
    public Double getDoubleValue() {
        return getValue().doubleValue();
    }
    /**
     * Gets the value as positive integer.
     *
     * @return the value as positive integer
     */
    public Integer getValueasPositiveInteger() {
        Integer value = getValue().intValue();
        return
                value < 0 ?
                        0 :
                        value;
    }
    /**
     * Gets the unit. A quantity always has a unit.
     *
     * @return the unit
     */
    public Unit<? extends Quantity<?>> getUnit() {
        return quantity.getUnit();
    }
    /**
     * Gets the display scale. This is a hint.
     *
     * @return the scale
     */
    public Quantity.Scale getScale() {
        return quantity.getScale();
    }
    /**
     * Gets the unit name. It may be an alias or the displayable form of the
     * unit's name. Always use getUnitName() when determining a unit's name;
     * the name may change depending on its usage.
     *
     * @return the unit name
     */
    public String getUnitName() {
        return unitName;
    }
    /**
     * Sets the unit name in its displayable form. A null or "UNITLESS" name
     * yields an empty unit name; without a quantity the name is kept as given.
     *
     * @param unitName1 the new unit name
     */
    public void setUnitName(
        String unitName1) {
        unitName = 
            (unitName1 == null) || "UNITLESS".equalsIgnoreCase(unitName1)
            ? Strings.EMPTY
            : (quantity == null) ? unitName1
            : getDisplayableUnitName(getQuantity().getValue(), unitName1);
    }
    /**
     * Any attributes?
     *
     * @return true, if successful
     */
    public boolean anyAttributes() {
        return
            attributes == null ? false : !attributes.isEmpty();
    }
    /**
     * Checks if is attribute present.
     *
     * @param key the key
     * @return true, if is attribute
     */
    public boolean isAttribute(
        String key) {
        if (attributes == null) {
            attributes = new LinkedHashSet<String>();
        }
        return attributes.contains(key);
    }
    /**
     * Gets the attributes.
     *
     * @return the attributes
     */
    public LinkedHashSet<String> getAttributes() {
        if (attributes == null) {
            attributes = new LinkedHashSet<String>();
        }
        return attributes;
    }
    /**
     * Sets the attributes.
     *
     * @param attributes1 the new attributes
     */
    public void setAttributes(
        LinkedHashSet<String> attributes1) {
        attributes = attributes1;
    }
    /**
     * Adds the attribute.
     *
     * @param key the key
     * @return true, if successful
     */
    public boolean addAttribute(
        String key) {
        if (attributes == null) {
            attributes = new LinkedHashSet<String>();
        }
        return attributes.add(key);
    }
    /**
     * Removes the attribute.
     *
     * @param key the key
     * @return true, if successful
     */
    public boolean removeAttribute(
        String key) {
        if (attributes == null) {
            attributes = new LinkedHashSet<String>();
        }
        return attributes.remove(key);
    }
    /**
     * Clear attributes.
     *
     */
    public void clearAttributes() {
        if (attributes != null) {
            attributes.clear();
        }
    }
    /**
     * Adds that amount, keeping a copy of this amount's attributes.
     *
     * @param <Q> the generic type
     * @param that the that
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount add(
        Amount that) {
        return
            AmountFactory.createAmount(
                add(that.<Q>getQuantity()),
                (LinkedHashSet<String>) getAttributes().clone()
            );
    }
    /**
     * Adds that quantity, converted to the unit of this quantity. A
     * conversion failure is logged and yields null.
     *
     * @param <Q> the generic type
     * @param that the that
     * @return the comparable quantity
     */
    public  <Q extends Quantity<Q>>
    ComparableQuantity<Q> add(
        Quantity<Q> that) {
        ComparableQuantity<Q>
            sum = null;
        try {
            sum = 
                ScaleHelper.addition(
                    (Quantity<Q>) quantity,
                    that,
                    (thisValue, thatValue) ->
                        Calculator.of(thisValue).add(thatValue).peek());
        }
        catch (UnconvertibleException case1) {
            Utility.logException(case1, "Conversion failure:");
        }
        return sum;
    }
    /**
     * Subtracts that amount, keeping a copy of this amount's attributes.
     *
     * @param <Q> the generic type
     * @param that the that
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount subtract(
        Amount that) {
        return
            AmountFactory.createAmount(
                subtract(that.<Q>getQuantity()),
                (LinkedHashSet<String>) getAttributes().clone()
            );
    }
    /**
     * Subtracts that quantity, converted to the unit of this quantity. A
     * conversion failure is logged and yields null.
     *
     * @param <Q> the generic type
     * @param that the that
     * @return the comparable quantity
     */
    public  <Q extends Quantity<Q>>
    ComparableQuantity<Q> subtract(
        Quantity<Q> that) {
        ComparableQuantity<Q> difference = null;
        try {
            difference = 
                ScaleHelper.addition(
                    (Quantity<Q>) quantity,
                    that,
                    (thisValue, thatValue) ->
                        Calculator.of(thisValue).subtract(thatValue).peek());
        }
        catch (UnconvertibleException case1) {
            Utility.logException(case1, "Conversion failure:");
        }
        return difference;
    }
    /**
     * Divide.
     *
     * @param <Q> the generic type
     * @param that the that
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount divide(
        Amount that) {
        Amount quotient = null;
        Unit<? extends Quantity<?>>
            thisUnit = getUnit();
            Unit<? extends Quantity<?>>
            thatUnit = that.getUnit();
        if (UnitHelper.isCompatible(thisUnit, thatUnit)) {
            Amount dividend =
                thisUnit.equals(thatUnit) ? this : convert(thatUnit);
            quotient = 
                AmountFactory.createAmount(
                    dividend.multiply(that.getQuantity().inverse()),
                    (LinkedHashSet<String>) that.getAttributes().clone());
        }
        return quotient;
    }
    /**
     * Divide by number.
     *
     * @param <Q> the generic type
     * @param divisor the divisor
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount divideBy(
    Number divisor) {
        return 
            AmountFactory.createAmount(
                getQuantity().divide(divisor),
                (LinkedHashSet<String>) getAttributes().clone());
    }
    /**
     * Multiply.
     *
     * @param <Q> the generic type
     * @param that the that
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount multiply(
        Amount that) {
        Amount quotient = null;
        Quantity<?> x = getQuantity();
        Quantity<?> y = that.getQuantity();
        Unit<Q> xUnit = (Unit<Q>) x.getUnit();
        Unit<Q> yUnit = (Unit<Q>) y.getUnit();
        if (UnitHelper.isCompatible(xUnit, yUnit)) {
            UnitConverter uc =
                yUnit.getConverterTo(xUnit);
            Number yValue_xUnit = uc.convert(y.getValue());
            quotient = 
                AmountFactory.createAmount(
                    x.multiply(yValue_xUnit),
                    (LinkedHashSet<String>) getAttributes().clone());
        }
        return quotient;
    }
    /**
     * Scale multiplication.
     *
     * <Q> the generic type
     * @param that the that
     * @return the comparable quantity
     */
    public  <Q extends Quantity<Q>>
    ComparableQuantity<?> multiply(
        Quantity<?> that) {
        return
            ScaleHelper.multiplication(
                quantity,
                that,
                (thisValue, thatValue) ->
                    Calculator.of(thisValue).multiply(thatValue).peek(),
                (thisUnit, thatUnit) ->
                    thisUnit.multiply(thatUnit));
    }
    /**
     * Multiply by scalar.
     *
     * @param <Q> the generic type
     * @param factor the factor
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount multiplyBy(
        Number factor) {
        Amount amount =
            AmountFactory.createAmount(
                multiply(factor),
                (LinkedHashSet<String>) getAttributes().clone());
        return amount;
    }
    /**
     * Scalar multiplication.
     *
     * @param factor the factor
     * @return the comparable quantity
     */
    public <Q extends Quantity<Q>>
    ComparableQuantity<Q> multiply(
        Number factor) {
        return
            ScaleHelper.scalarMultiplication(
                (Quantity<Q>) quantity,
                (thisValue) ->
                    Calculator.of(thisValue).multiply(factor).peek());
    }
    /**
     * The reciprocal quantity, expressed in the inverse of this unit.
     *
     * @return the inverse quantity
     */
    public <Q extends Quantity<Q>>
    ComparableQuantity<?> inverse() {
        Number resultValueInThisUnit =
            Calculator.of(getValue()).reciprocal().peek();
        return
        Quantities.getQuantity(
            resultValueInThisUnit,
            getUnit().inverse(),
            getScale());
    }
    /**
     * The negative quantity.
     *
     * @return the negated quantity
     */
    public <Q extends Quantity<Q>>
    Quantity<Q> negate() {
        Number resultValueInThisUnit =
            Calculator.of(getValue()).negate().peek();
        return
        Quantities.getQuantity(
            resultValueInThisUnit,
            (Unit<Q>) getUnit(),
            getScale());
    }
    /**
     * Checks if is greater than.
     *
     * @param that the that
     * @return true, if is greater than
     */
    public boolean isGreaterThan(
        Amount that) {
        return
            ((AbstractQuantity) getQuantity()).compareTo(that.getQuantity()) > 0;
    }
    /**
     * Checks if is greater than or equal to.
     *
     * @param that the that
     * @return true, if is greater than or eq
     */
    public boolean isGreaterThanOrEqualTo(
        Amount that) {
        return
            ((AbstractQuantity) getQuantity()).compareTo(that.getQuantity()) >= 0;
    }
    /**
     * Checks if is less than.
     *
     * @param that the that
     * @return true, if is less than
     */
    public boolean isLessThan(
        Amount that) {
        return
            ((AbstractQuantity) getQuantity()).compareTo(that.getQuantity()) < 0;
    }
    /**
     * Checks if is less than or equal to.
     *
     * @param that the that
     * @return true, if is less and eq
     */
    public boolean isLessThanOrEqualTo(
        Amount that) {
        return
            ((AbstractQuantity) getQuantity()).compareTo(that.getQuantity()) <= 0;
    }
    /**
     * Copy.
     *
     * @param <Q> the generic type
     * @return the amount
     */
    public <Q extends Quantity<Q>>
    Amount copy() {
        Amount copied =
            AmountFactory.createAmount(getValue(), getUnitName(), getUnit());
        copied.setAttributes((LinkedHashSet<String>) getAttributes().clone());
        return copied;
    }
    /**
     * Checks if is recipe.
     *
     * @return true, if is recipe
     */
    public boolean isRecipe() {
        return ("Recipe".equals(getUnitName()));
    }
    /**
     * Checks if is unitless.
     *
     * @return true, if is unitless
     */
    public boolean isUnitless() {
        return (FoodUnitReference.unitNameUnitlessCap_c.equals(getUnitName()));
    }
    /**
     * Determine whether the candidate is compatible. Tests for correct parameter,
     * analyzes the unit and then a method is called to determine if the
     * compositional base units of each unit having the same dimension, and the
     * conversion factors have relationships that may be practical defined by
     * product of rational powers of the base units involved.
     *
     * @param candidate the candidate
     * @return true, if successful
     */
    public boolean isCompatible(
        Amount candidate) {
        boolean compatible = false;
        if (candidate != null) {
            Unit<? extends Quantity<?>>
                thatUnit = candidate.getUnit();
            if (isCompatible(thatUnit)) {
                LinkedHashSet<String> theseAttributes = getAttributes();
                LinkedHashSet<String> thoseAttributes = candidate.getAttributes();
                // More advanced equality tests can be done for attributes and
                // and others.
                if (
                    (theseAttributes == null && thoseAttributes == null) ||
                    (theseAttributes != null && theseAttributes.equals(thoseAttributes))
                ) {
                    compatible = true;
                }
                // LOGGING BEGIN
                if (logger_c.isTraceEnabled()) {
                    logger_c.trace(
                        "compatible = {}, theseAttributes = {}, thoseAttributes = {}",
                        compatible, theseAttributes, thoseAttributes);
                }
                // LOGGING END
            }
        }
        return compatible;
    }
    /**
     * Is compatible with the thatUnit. A useful usage might be
     *      isCompatible(Units.GRAM).
     *
     * Tests for correct parameter, analyzes the unit and then a method
     * is called to determine if the compositional base units of each unit
     * having the same dimension, and the conversion factors have relationships
     * that may be practical defined by product of rational powers of the
     * base units involved.
     *
     * @param thatUnit the that unit
     * @return true, if successful
     */
    public boolean isCompatible(
        Unit<?> thatUnit) {
        return (
            UnitHelper.isCompatible(
                getUnit(), thatUnit)
        );
    }
    /**
     * Checks if quantity's unit is the same unit.  This is for identity.
     * Two units are distinct if they vary in display characteristics, 
     * base unit conversion, etc. 1/4kg == 250g, but the actual units are
     * not the same so the result will be false. To test if there is a
     * conversion but not an identical unit use 
     *      UnitHelper.isCompatible(thisUnit, thatUnit)
     * This better tests compatible units.
     *
     * @param thatUnit the that unit
     * @return true, if successful
     */
    public boolean in(
        Unit<? extends Quantity<?>> thatUnit) {
        boolean identified = false;
        if (thatUnit != null) {
            identified = getUnit().equals(thatUnit);
        } else if (logger_c.isErrorEnabled()) {
            // LOGGING BEGIN
            logger_c.error(
                MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_IS_NULL"), "thatUnit"));
            // LOGGING END
        }
        return identified;
    }
    /////////////////////////////// DECOMPOSE IMMUTABLE UNITS BEGIN
    /**
     * Gets the displayable unit name. Even valid units are composable, but
     * certain applications choose to present a set of units and it is
     * important to reduce the confusion. The colloquial names are collected
     * in a dynamic reference.
     *
     * @return the displayable unit name
     */
    public String getDisplayableUnitName() {
        return getDisplayableUnitName(getValue(), getUnitName());
    }
    /**
     * Gets the displayable unit name. Even valid units are composable, but
     * certain applications choose to present a set of units and it is
     * important to reduce the confusion. The colloquial names are collected
     * in a dynamic reference.
     *
     * @param value the value
     * @param unitNameInput the unit name input
     * @return the displayable unit name
     */
    static public String getDisplayableUnitName(
        Number value,
        String unitNameInput) {
        String descriptor = unitNameInput;
        String fullUnitName = null;
        if (
            unitNameInput == null ||
            "UNITLESS".equalsIgnoreCase(descriptor) ||
            "ONE".equalsIgnoreCase(descriptor)
        ) {
            descriptor = Strings.EMPTY;
        } else { // Plural only when the value is beyond one in magnitude.
            if (null != (
                fullUnitName =
                FoodUnitReference.getInstance().
                    getKeywordNameFromAlternateName(descriptor))) {
                descriptor = LanguageReference.capitalize(fullUnitName);
            }
            if (value.doubleValue() > 1.0 || value.doubleValue() < -1.0) {
                String plural = null;
                if (
                    null != (plural = FoodUnitReference.getPlural(descriptor))
                ) {
                    descriptor = plural;
                }
            }
        }
        return descriptor;
    }
    /////////////////////////////// DECOMPOSE IMMUTABLE UNITS END
    /////////////////////////////// PRODUCE TEXT BEGIN
    /**
     * Produces the text.  This is a pretty algorithm because it is used so
     * often. The value is shown with up to three decimal places.
     *
     * @return the text
     */
    public String getText() {
        float quantity = getValue().floatValue();
        StringBuffer sb = new StringBuffer(toDecimal3(quantity));
        sb.append(" ");
        sb.append(getDisplayableUnitName());
        return sb.toString();
    }
    /////////////////////////////// PRODUCE TEXT END
    /**
     * Convert to.
     *
     * @param <Q> the generic type
     * @param thatUnit the that unit
     * @return the float
     */
    public <Q extends Quantity<Q>>
    Float convertTo(
        Unit<Q> thatUnit) {
        return
            ScaleHelper.convertTo(
                (Quantity<Q>) quantity,
                thatUnit).getValue().floatValue();
    }
    /**
     * To string. Compute this on demand only.
     *
     * @return the string
     */
    @Override
    final public String toString() {
        return getValue() + " " + getUnitName();
    }
    /**
     * To text line.
     *
     * @return the string
     */
    final public String toTextLine() {
        StringBuffer sb = new StringBuffer(getValue().toString());
        sb.append(" ");
        sb.append(getDisplayableUnitName());
        return sb.toString();
    }
    //////////////////////// DEBUG METHODS BEGIN
    /**
     * Dump.
     *
     */
    public void dump() {
        if (logger_c.isDebugEnabled()) {
            logger_c.debug(
                "value = {}; unit = {}, unitName = {}, attributes = {}",
                getValue(), getUnit(), getUnitName(), getAttributes());
        }
    }
    //////////////////////// DEBUG METHODS END
    /**
     * To decimal 0.
     *
     * @param quantity the quantity
     * @return the string
     */
    static public String toDecimal0(float quantity) {
        BigDecimal bd = new BigDecimal(quantity);
        return bd.setScale(zeroScale_c, RoundingMode.HALF_UP).toPlainString();
    }
    /**
     * To decimal 1.
     *
     * @param quantity the quantity
     * @return the string
     */
    static public String toDecimal1(float quantity) {
        BigDecimal bd = new BigDecimal(quantity);
        return
                bd.setScale(oneScale_c, RoundingMode.HALF_UP).stripTrailingZeros()
                        .toPlainString();
    }
    /**
     * To decimal 2.
     *
     * @param quantity the quantity
     * @return the string
     */
    static public String toDecimal2(float quantity) {
        BigDecimal bd = new BigDecimal(quantity);
        return
                bd.setScale(twoScale_c, RoundingMode.HALF_UP).stripTrailingZeros()
                        .toPlainString();
    }
    /**
     * To decimal 3.
     *
     * @param quantity the quantity
     * @return the string
     */
    static public String toDecimal3(float quantity) {
        BigDecimal bd = new BigDecimal(quantity);
        return bd.setScale(threeScale_c, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
    /**
     * Converts the sourceValue from the sourceUnit to the targetUnit.
     *
     * @param <Q> the generic type
     * @param sourceValue the source value
     * @param sourceUnit the source unit
     * @param targetUnit the target unit
     * @return the number
     */
    static public <Q extends Quantity<Q>>
    Number to(
        Number sourceValue,
        Unit<Q> sourceUnit,
        Unit<Q> targetUnit) {
        Number number = null;
        try {
            number =
                sourceUnit
                    .getConverterTo(targetUnit).convert(sourceValue);
        }
        catch (UnconvertibleException e) {
            if (logger_c.isWarnEnabled()) { 
                // LOGGING BEGIN
                logger_c.warn(
                    "Unable to convert: source unit: {}, target unit: {}, source value: {}",
                    sourceUnit, targetUnit, sourceValue);
                // LOGGING END
            }
        }
        return number;
    }
    /**
     * Breaks string into components of a composite quantity and unit.
     *
     * @param amountText the amount text
     * @return the stringstring[]
     */
    public static String[] atomizeComplex(
        String amountText) {
        String
            quantityText = null,
            unitName = null,
            attribute =  null;  // optional
        // Determine if a quantity has been identified. Following the
        // quantity come several words representing the unit name; a unit
        // name containing a period is rejected.
        String
            parseRE =
                "(" +
                // a fraction: digits {0+}, white space {0+}, digits {1+},
                // forward slash, digits {1+}
                    "\\d*\\s*\\d+\\/\\d+" +
                // or a decimal: decimal point {0,1}, digits {1+},
                // decimal point {0,1}, digits {0+}
                    "|\\.?\\d+\\.?\\d*" +
                ")" +
                // white space character {0+}
                    "\\s*" +
                // unit name: word characters {1+}, periods {0+}, then
                // further words separated by white space
                "(\\w+\\.*\\w*\\s*\\w*\\s*\\w*\\s*\\w*)" +
                // comma {0,1} then any whitespace {0+}
                    ",?\\s*" +
                // attributes, optionally in (parentheses)
                    "(?:\\(?(.*)\\)?)?";
        Pattern
            pattern =
                Pattern.compile(parseRE);
        Matcher
            matcher = pattern.matcher(amountText);
        if (matcher.find()) {
            quantityText = matcher.group(1);
            unitName = matcher.group(2);
            if (unitName.contains(".")) {
                unitName = null;
            } else {
                unitName = unitName.strip();
            }
            attribute = matcher.group(3);
            if (Strings.isBlank(attribute)) {
                attribute = null;
            } else {
                int lastPos = attribute.length() - 1;
                if (attribute.charAt(lastPos) == ')') {
                    attribute = attribute.substring(0, lastPos);
                }
                attribute = StringUtils.replaceChars(attribute, ')', ',');
                attribute = StringUtils.remove(attribute, '(');
                attribute = attribute.strip();
            }
        }
        String
            values[] =
                (Strings.isNotBlank(quantityText) && Strings.isNotBlank(unitName)) ? 
                    new String[] {quantityText, unitName, attribute} :
                    null;
        return values;
    }
    /**
     * Scales the gram or liter to fractions of either unit.  If this happens
     * an amount is returned in the resulting units. If there is no 
     * sclae that applies, the current instance is returned.
     *
     * @return the new amount in the scaled units or this instance
     */
    public <Q extends Quantity<Q>>
    Amount scale() {
        Double
            value = getValue().doubleValue();
        Unit<?>
            fromUnit = getUnit();
        Unit<?>
            toUnit = null;
        if (tech.units.indriya.unit.Units.GRAM.equals(fromUnit)) {
            if (value < Utility.one_c.floatValue()) {
                if (value >= Utility.oneThousandth_c.floatValue()) {
                    toUnit = 
                        UnitHelper.getUnit("Milligram");
                } else {
                    toUnit = 
                        UnitHelper.getUnit(FoodUnitReference.unitNameMicrogramCap_c);
                }
            }
        } else if (
            UnitHelper.getUnit(FoodUnitReference.unitNameLiterCap_c).
            equals(fromUnit)
        ) {
                if (value < Utility.one_c.floatValue()) {
                    if (value >= Utility.oneThousandth_c.floatValue()) {
                        toUnit = 
                            UnitHelper.getUnit("Milliliter");
                    } else {
                        toUnit = 
                            UnitHelper.getUnit("Microliter");
                    }
                }
        }
        Amount scaled =
            toUnit == null ? this :
                AmountFactory.createAmount(
                    this.<Q>getQuantity().to((Unit<Q>) toUnit), toUnit.getName(),
                    getAttributes());
        return scaled;
    }
    /**
     * Scale duration. Converts this amount to the duration unit named by
     * toUnitName, for example "Minutes" or "Seconds". A blank or unknown
     * name is logged and yields null.
     *
     * @param toUnitName the to unit name
     * @return the amount
     */
    public Amount scaleDuration(
    String toUnitName) {
        Amount amount = null;
        if (Strings.isNotBlank(toUnitName)) {
            @SuppressWarnings("unchecked")
            Unit<Time>
                unit = UnitHelper.getDurationUnit(toUnitName);
            if (unit != null) {
                amount = convert(unit);
            } else if (logger_c.isErrorEnabled()) { 
                // LOGGING BEGIN
                logger_c.error(
                    MessageFormat.format(
                        TextI18n.getString(
                            "System.PARAMETER_VALUE_IS_INVALID2"),
                            "toUnitName",
                        Utility.out(toUnitName),
                        "unit",
                        Utility.out(unit)));
                // LOGGING END
            }
        } else if (logger_c.isErrorEnabled()) { 
            // LOGGING BEGIN
            logger_c.error(
                MessageFormat.format(
                    TextI18n.getString(
                        "System.PARAMETER_VALUE_IS_INVALID"),
                        "toUnitName",
                    Utility.out(toUnitName)));
            // LOGGING END
        }
        return amount;
    }
    /**
     * Re-dimension this instance.  The unit transform, if possible, yields
     * a new amount.  A wrapper that enables the display of the
     * compatible warning: the to and fromUnits are incompatible.
     *
     * If conversion is not possible, this instance is returned as-is.
     *
     * <Q> the new unit
     * @param toUnit the to unit
     * @return the new dimensioned Amount
     */
    <Q extends Quantity<Q>>
    Amount convert(
        Unit<Q> toUnit) {
        return convert(toUnit, this, true);
    }
    /**
     * Re-dimension this instance.  The unit transform, if possible, yields
     * a new amount.  A dynamic parameter may set the display of the
     * compatible warning: the to and fromUnits are incompatible.
     *
     * If conversion is not possible, the defaltAmount is returned as-is.
     *
     * <Q> the new unit
     * @param toUnit the to unit
     * @param defaltAmount the conversion default
     * @param isCompatibleWarningEnabled the is compatible warning enabled
     * @return the new dimensioned Amount
     */
    public <Q extends Quantity<Q>>
    Amount convert(
        Unit<Q> toUnit,
        Amount defaltAmount,
        boolean isCompatibleWarningEnabled) {
        Amount converted = defaltAmount;
        if (toUnit != null) {
            Unit<Q>
                fromUnit = (Unit<Q>) getUnit();
            if (fromUnit != null) {
                if (isCompatible(toUnit)) {
                    Double
                        valueInOldUnit = getValue().doubleValue();
                    UnitConverter
                        uc = fromUnit.getConverterTo(toUnit);
                    Double
                        valueInNewUnit =
                            uc.convert(valueInOldUnit).doubleValue();
                    converted =
                        AmountFactory.createAmount(valueInNewUnit, toUnit);
                    // LOGGING BEGIN
                    if (logger_c.isTraceEnabled()) {
                        logger_c.trace(
                                "valueInOldUnit = {}, fromUnit = {}, toUnit = {}, converted = {}",
                                valueInOldUnit, fromUnit, toUnit, converted);
                    }
                    // LOGGING END
                } else if (logger_c.isWarnEnabled() && isCompatibleWarningEnabled) {
                    // LOGGING BEGIN
                    logger_c.warn(
                        MessageFormat
                            .format(
                                TextI18n.getString("Measurement.UNITS_NOT_COMPATIBLE2"),
                                UnitHelper.trace(fromUnit),
                                UnitHelper.trace(toUnit)));
                    // LOGGING END
                }
            } else if (logger_c.isWarnEnabled())  {
                // LOGGING BEGIN
                logger_c.warn(
                    MessageFormat.format(
                        TextI18n.getString("System.PARAMETER_IS_NULL"), "fromUnit"));
                // LOGGING END
            }
        } else if (logger_c.isWarnEnabled())  {
            // LOGGING BEGIN
            logger_c.warn(
                MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "toUnit",
                    UnitHelper.trace(toUnit)));
            // LOGGING END
        }
        return converted;
    }
    /**
     * Calculate percent of divisor Amount.
     *
     * @param divisor the divisor Amount
     * @return the calculated result
     */
    public Float calculatePercent(
        Amount divisor) {
        Float percent = null;
        if (divisor != null) {
            Quantity<?>
                thisQuantity = getQuantity();
            Quantity<?>
                thatQuantity =
                    divisor.getQuantity();
            if (
                thatQuantity.getValue().doubleValue() !=
                0.0 &&
                UnitHelper.isCompatible(thisQuantity.getUnit(), thatQuantity.getUnit())
            ) {
                percent =
                    (float) (
                        divide(divisor).getValue().doubleValue() *
                        Utility.oneHundred_c.floatValue()
                    );
            }
        }
        return percent;
    }
}
