package org.prisavel.cuttingboard.interfaces.operation;

import java.text.MessageFormat;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;

/**
 * Mixes yield and serving-size arithmetic into implementers. Every default here builds on
 * getYield, getServingSize and getConversionProfile.
 */
public interface Nutritious extends Named {

  /**
   * Obtain logger
   * 
   * @return logger
   */
  Logger getLogger();

  /**
   * Return the yield amount
   *
   * @return amount
   */
  Amount getYield();

  /**
   * Return the serving size amount
   *
   * @return amount
   */
  Amount getServingSize();

  /**
   * Return the unprepared yield amount
   *
   * @return amount
   */
  Amount getYieldUnprepared();

  /**
   * Set the unprepared yield amount
   *
   * @param yieldUnprepared yield amount unprepared
   */
  void setYieldUnprepared(Amount yieldUnprepared);

  /**
   * Return the proper nutrition object (insertion or sample)
   * 
   * @return insertion/sample
   */
  <N extends NutritionCoIf> N getNutrition();

  /**
   * 
   * @return conversion profile
   */
  ConversionProfile getConversionProfile();

  /**
   * Whether the portion and serving size can be compared -- two quantities of the same type (e.g., weight,
   * volumn, etc)
   * 
   * @return portion compatiblity
   */
  default Boolean isPortionCompatible() {
    // A missing yield or serving size counts as incompatible rather than as an error.
    Boolean compatible = false;
    Amount yield = getYield();
    Amount servingSize = getServingSize();
    if (yield != null && servingSize != null) {
      compatible = servingSize.isCompatible(yield);
    }
    return compatible;
  }

  /**
   * Whether the portion and serving size can be converted -- two quantities that either have compatible types
   * (e.g., mass) or are linked (explicitly or implicitly) through some other metric
   * 
   * @return portion compatiblity
   */
  default boolean isPortionConvertable() {
    Boolean convertable = false;
    Amount yield = getYield();
    Unit<? extends Quantity<?>> yieldUnit = yield.getUnit();
    Amount servingSize = getServingSize();
    Unit<? extends Quantity<?>> servingSizeUnit = servingSize.getUnit();
    ConversionProfile cp = getConversionProfile();
    // Checks run cheapest first: identical unit, then dimensional compatibility, then the
    // conversion profile, which must know both unit names. Unlike isPortionCompatible, this
    // requires a non-null yield and serving size.
    if (servingSizeUnit.equals(yieldUnit)) {
      convertable = true;
    } else if (servingSize.isCompatible(yield)) {
      convertable = true;
    } else if (cp != null && cp.isUnitConvertable(yield.getUnitName())
        && cp.isUnitConvertable(servingSize.getUnitName())) {
      convertable = true;
    }
    return convertable;
  }

  /**
   * Return the unit of the serving size
   * 
   * @return serving size unit
   */
  default Unit<? extends Quantity<?>> getServingSizeUnit() {
    return getServingSize().getUnit();
  }

  default String getServingSizeUnitName() {
    return getServingSize().getUnitName();
  }

  /**
   * Return the serving size unit name, pluralized unless the scaled serving size is exactly one
   * 
   * @param factor number of times to multiply (scale) the serving size
   * @return serving size unit name
   */
  default String getServingSizeUnitName(final Double factor) {
    String unitName = getServingSizeUnitName();
    // The float serving size is widened to double and the test is exact, so only a product of
    // exactly one stays singular. For example, 0.5 with factor 2 stays singular, while 0.5 with
    // factor 3 is pluralized. factor must be non-null.
    if ((getServingSizeAsFloat() * factor) != 1) {
      unitName = FoodUnit.getPluralUnitName(unitName);
    }
    return unitName;
  }

  default Float getServingSizeAsFloat() {
    Amount servingSize = getServingSize();
    // A missing serving size reads as zero.
    return servingSize == null ? 0F : servingSize.getValueAsPositiveFloat();
  }

  default Integer getServingSizeAsInteger() {
    Amount servingSize = getServingSize();
    return servingSize == null ? 0 : servingSize.getValueasPositiveInteger();
  }

  /**
   * Obtain a text representation of the serving size
   * 
   * @param descriptorRequested whether the text descriptor should be prepended
   * @param system preferred measurement system
   * @param numbersTalk preferred number type
   * @return formatted serving size
   */
  default String getServingSizePresentable(final Boolean descriptorRequested,
      final MeasurementReference.System system, final MeasurementReference.NumberRepresentation numbersTalk) {
    // descriptorRequested must be non-null because it is unboxed here.
    StringBuilder ssText = new StringBuilder(descriptorRequested ? "Serving Size: " : "");
    final MeasurementReference m = MeasurementReference.getInstance();
    ssText.append(m.toText(getServingSize(), system, numbersTalk));
    return ssText.toString();
  }

  default Unit<? extends Quantity<?>> getYieldUnit() {
    return getYield().getUnit();
  }

  default String getYieldUnitName() {
    return getYield().getUnitName();
  }

  /**
   * Assemble a string representation of the yield using a specific factor
   * 
   * @param factor number of times to multiply (scale) the yield
   * @return unit name
   */
  default String getYieldUnitName(final Double factor) {
    String unitName = getYieldUnitName();
    // Unlike the serving size, any scaled yield up to one stays singular, so both 0.5 and 1 keep
    // the singular name.
    if (getYieldAsFloat() * factor > 1) {
      unitName = FoodUnit.getPluralUnitName(unitName);
    }
    return unitName;
  }

  default Float getYieldAsFloat() {
    Amount yieldAmount = getYield();
    // A missing yield reads as zero.
    return yieldAmount == null ? 0F : yieldAmount.getValueAsPositiveFloat();
  }

  default Integer getYieldAsInteger() {
    Amount yieldAmount = getYield();
    return yieldAmount == null ? 0 : yieldAmount.getValueasPositiveInteger();
  }

  /**
   * Get the yield (with prefix) as a string
   * 
   * @param prefix text to prepend
   * @param system measurement system
   * @param numbersTalk preferred number type
   * @param factor number to multiply yield by
   * @return formatted yield expression
   */
  default String getYieldPresentable(final String prefix, final MeasurementReference.System system,
      final MeasurementReference.NumberRepresentation numbersTalk, final Double factor) {
    return toText(getYield(), prefix, system, numbersTalk, factor);
  }

  /**
   * Determine the number of servings
   * 
   * @return number of servings
   */
  default Float getServingCount() {
    return getServingCount(getYield(), getServingSize());
  }

  /**
   * Calculate the servings count for a given desired amount of a sample quantity. Prerequisite: The desired and
   * sample must be compatible
   * 
   * @param desired desired amount
   * @param sample sample quantity
   * @return serving count as a float
   */
  default Float getServingCount(final Amount desired, final Amount sample) {
    // -1 marks "not yet determined", and every later step keys off a negative value.
    Float servingCount = -1F;
    // Direct division covers compatible units. A null result hands over to the conversion profile.
    Amount amount = desired.divide(sample);
    if (amount != null) {
      servingCount = amount.getFloatValue();
    } else {
      servingCount = getServingCountViaConversionProfile(desired, sample);
    }
    if (servingCount < 0) {
      Float dQuantity = desired.getValueAsPositiveFloat();
      Float sQuantity = sample.getValueAsPositiveFloat();

      // Unity Yield/Portion Condition
      if (FoodUnitReference.isCollectionUnit(desired.getUnitName())
          && FoodUnitReference.isIndividualUnit(sample.getUnitName())) {
        servingCount = dQuantity / sQuantity;
      }

      // Bad Yield/Portion Conditions (if the conversion profile is missing, then this is likely)
      if (servingCount < 0) {
        servingCount = dQuantity / sQuantity;
        String msg = MessageFormat.format(TextI18n.getString("ControllerNutrition.BAD_CONVERSION"), servingCount,
            desired.getUnitName(), sample.getUnitName());
        ResourceManager.postStatusWarn(msg);
        getLogger().warn(msg);
        // This detailed line is extra to the warning above and is only built when warn logging is
        // on.
        if (getLogger().isWarnEnabled()) {
          getLogger().warn(
              "Defaulted serving count to {} given: desired = {}, sample = {}, dQuantity = {}, "
                  + "sQuantity = {}, isCompatible = {}",
              servingCount, desired, sample, dQuantity, sQuantity,
              UnitHelper.isCompatible(desired.getUnit(), sample.getUnit()));
        }
      }
    }
    return servingCount;
  }

  /**
   * Calculate the servings count for a given desired amount of a sample quantity. Prerequisite: THe desired and
   * sample must be compatible
   * 
   * @param desired desired amount
   * @param sample sample quantity
   * @return serving count as a float
   */
  default Float getServingCountViaConversionProfile(final Amount desired, final Amount sample) {
    Float servingCount = -1F; // default in case of error
    ConversionProfile cp = getConversionProfile();
    if (cp != null) {
      Float dQuantity = desired == null ? 0 : desired.getValueAsPositiveFloat();
      String dUnitName = desired.getUnitName();
      Float sQuantity = sample == null ? -1 : sample.getValueAsPositiveFloat();
      String sUnitName = sample.getUnitName();
      // Both unit names must be known to the profile. If either lookup is null, the -1 default is
      // returned.
      Float dConversionQuantity = cp.getEqAmountQuantity(dUnitName);
      Float sConversionQuantity = cp.getEqAmountQuantity(sUnitName);
      if (dConversionQuantity != null && sConversionQuantity != null) {
        // Desired is normalized through its unit's equivalent quantity and then divided by the
        // sample. For example, desired 2, desired-unit equivalent 1, sample-unit equivalent 240
        // and sample 30 give 2 / 1 * 240 / 30 = 16.
        servingCount = (dQuantity / dConversionQuantity * sConversionQuantity) / sQuantity;
      }
      if (getLogger().isTraceEnabled())
        getLogger().trace(
            "servingCount = {}, dQuantity = {}, dUnitName = {}, dConversionQuantity = {}, sQuantity = {}, "
                + "sUnitName = {}, sConversionQuantity = {}",
            servingCount, dQuantity, dUnitName, dConversionQuantity, sQuantity, sUnitName, sConversionQuantity);
    }
    return servingCount;
  }

  /**
   * Returns null when there is no nutrition object.
   */
  default Amount getNutritionProtion() {
    Amount portion = null;
    NutritionCoIf nutrition = getNutrition();
    if (nutrition != null) {
      portion = nutrition.getPortion();
    }
    return portion;
  }

  /**
   * Assemble text representation of an amount -- useful when providing numbers in 'natural' language.
   * 
   * @param amount amount to display
   * @param prefix text to prepend to reference
   * @param mSystem measurement system preferred
   * @param numbersTalk number talk type preferred
   * @param factor number to multiple by before converting to text
   * @return Formatted string representation
   */
  static String toText(final Amount amount, final String prefix, final MeasurementReference.System mSystem,
      final MeasurementReference.NumberRepresentation numbersTalk, final Double factor) {
    // prefix must be non-null, because the StringBuilder constructor rejects null.
    StringBuilder text = new StringBuilder(prefix);
    // A null factor leaves the amount unscaled.
    Amount a = factor == null ? amount : amount.multiplyBy(factor);
    final MeasurementReference m = MeasurementReference.getInstance();
    text.append(m.toText(a, mSystem, numbersTalk));
    return text.toString();
  }

}
