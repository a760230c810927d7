/*
 * Turns one FDC nutrition response into a table of named food portions and answers unit-conversion
 * questions against that table. initialize() must run after a response is set. It fills portionMap
 * from the branded serving fields or from the food-portion list, then sets the retention UI code.
 * The getMultiplierVia... methods each look up a portion in a different way: by exact descriptor,
 * unit name, substring, compatible unit, equivalent amounts, a conversion-profile bridge, or the
 * gram/mL dimension. Each returns a MatchedPortion whose multiplier is usually grams divided by
 * Fdc.defaultPortionQuantityInBaseUnit_c (called D below). Several lookups add derived portions to
 * portionMap as a side effect, so later calls find them directly.
 */
package org.prisavel.cuttingboard.io.network.fdc.model.control;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.UnitConverter;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.NutritionApiIf;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodItem;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodPortion;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodUpdateLog;
import org.prisavel.cuttingboard.io.network.fdc.model.data.InputFoodSurvey;
import org.prisavel.cuttingboard.io.network.fdc.model.data.PortionData;
import org.prisavel.cuttingboard.io.network.fdc.model.data.RetentionFactor;
import org.prisavel.cuttingboard.io.network.fdc.model.data.SurveyFoodItem;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.NutritionResponse;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.NrIf;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.unit.Units;

/**
 * Jackson skips any unknown JSON properties when binding this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FdcNutritionApi implements NutritionApiIf {
  /**
   * The class is taken from the method-handle lookup, so the logger and title always name this
   * class.
   */
  private static final Class<?> type = MethodHandles.lookup().lookupClass();

  private static final Logger logger = LoggerFactory.getLogger(type);

  private static final String title = type.getSimpleName();

  public Class<?> getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The default portion for FDC pertains to the base food units: grams for solids and semi-solids,
   * milliliters for liquids.
   *
   * @return The default portion amount.
   */
  public Amount getDefaultPortion() {
    // The default portion is the first portion found for "GRAM", else for "MILLILITER".
    // getPortionData tries the descriptor key first, then a unit-name match. The assignment inside
    // the condition keeps whichever lookup succeeds.
    Amount dAmount = null;
    PortionData pd = null;
    if ((pd = getPortionData("GRAM")) != null || (pd = getPortionData("MILLILITER")) != null) {
      dAmount = AmountFactory.createAmount(pd.getQuantity(), pd.getUnitName(), pd.getUnit());
    }
    else
      dAmount = AmountFactory.createAmount(Fdc.defaultPortionQuantityInBaseUnit_c, getDefaultPortionUnitName(), getDefaultPortionUnit());

    if (logger.isDebugEnabled())
      logger.debug("dAmount = {}", dAmount);

    return dAmount;
  }

  /**
   * Finds the portion by descriptor, or else by unit name, and scales it to the requested
   * quantity. For example, 2 against a 1-cup portion weighing 240 g gives (2/1) × (240/D), that
   * is, 480 g expressed in units of D grams.
   */
  public MatchedPortion getMultiplierFromUnitPortion(Float desiredQuantity, String descriptor) {
    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    Float portionQuantity = null;

    PortionData pd = getPortionData(descriptor);
    // Returns null rather than a zero multiplier when no portion matches or its quantity is not
    // positive; this also avoids dividing by zero. In that case the logged multiplier stays 0.
    if (pd != null && (portionQuantity = pd.getQuantity()) > 0f) {
      multiplier = ((desiredQuantity/portionQuantity) * (pd.getGramWeight() / Fdc.defaultPortionQuantityInBaseUnit_c));
      matchedPortion = new MatchedPortion(pd.getDescriptor(), multiplier);
    }

    if (logger.isDebugEnabled())
      logger.debug("multiplier = {} for desired = <{},{}>", multiplier, desiredQuantity, descriptor);

    return matchedPortion;
  }

  /**
   * Like getMultiplierFromUnitPortion, but on a miss it retries with the descriptor's last word.
   * The retry happens only when Utility.getLastWord returns something shorter than the full
   * descriptor.
   */
  public MatchedPortion getMultiplierViaFoodPortion(Float desiredQuantity, String descriptor) {
    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    Float portionQuantity = null;

    PortionData pd = getPortionData(descriptor);
    if (pd == null) {
      String lastWord = Utility.getLastWord(descriptor);
      if (lastWord.length() < descriptor.length()) {
        pd = getPortionData(lastWord);
      }
    }
    if (pd != null && (portionQuantity = pd.getQuantity()) > 0f) {
      multiplier = ((desiredQuantity/portionQuantity) * (pd.getGramWeight() / Fdc.defaultPortionQuantityInBaseUnit_c));
      matchedPortion = new MatchedPortion(pd.getDescriptor(), multiplier);
    }

    if (logger.isDebugEnabled())
      logger.debug("multiplier = {} for desired = <{},{}>", multiplier, desiredQuantity, descriptor);

    return matchedPortion;
  }

  /**
   * Matching is a case-insensitive substring test against the portion keys. The first key in
   * portionMap's sorted order that contains the text wins, so "cup" can match a key such as "CUP,
   * CHOPPED ...".
   */
  public MatchedPortion getMultiplierViaAnyFoodVarietyPortion(Float desiredQuantity, String descriptor) {
    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    Float portionQuantity = null;

    PortionData pd = getPortionDataViaContains(descriptor);
    if (pd == null) {
      String lastWord = Utility.getLastWord(descriptor);
      if (lastWord.length() < descriptor.length()) {
        pd = getPortionDataViaContains(lastWord);
      }
    }
    if (pd != null && (portionQuantity = pd.getQuantity()) > 0f) {
      multiplier = ((desiredQuantity/portionQuantity) * (pd.getGramWeight() / Fdc.defaultPortionQuantityInBaseUnit_c));
      matchedPortion = new MatchedPortion(pd.getDescriptor(), multiplier);
    }

    if (logger.isDebugEnabled())
      logger.debug("multiplier = {} for desired = <{},{}>", multiplier, desiredQuantity, descriptor);

    return matchedPortion;
  }

  /**
   * Tries two routes in turn. The first uses a portion with the same unit name or one derived from
   * equivalent amounts. The second falls back to a portion whose unit is dimensionally compatible
   * with desiredUnitName, converting between the two units.
   */
  @SuppressWarnings("unchecked")
  public <Q extends Quantity<Q>> MatchedPortion getMultiplierViaCompatiblePortion(Amount desiredAmount, String desiredUnitName) {

    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    PortionData newPd = null;

    PortionData pd = getAnyEquivalentPortion(desiredAmount);
    if (pd != null) {
      // Scales the equivalent portion's weight to the desired quantity. A 1-cup portion of 240 g
      // with a desired 0.5 cup gives 120 g, so the multiplier is 120/D.
      Float gramWeight = pd.getGramWeight() * (desiredAmount.getValue().floatValue() / pd.getQuantity() );
      multiplier = gramWeight / Fdc.defaultPortionQuantityInBaseUnit_c;
      matchedPortion = new MatchedPortion(pd.getDescriptor(), multiplier);
    }
    else {
      // The unchecked casts give the ingredient unit and the portion unit the same quantity type
      // parameter, as getConverterTo requires.
      Unit<Q> ingredientUnit = (Unit<Q>)desiredAmount.getUnit();
      // Can we convert between the ingredient unit and an existing portion unit?
      if ((pd  = getPortionDataByCompatibleUnitName(desiredUnitName)) != null) {
        // Converts one desired unit into the portion's unit to get grams per desired unit. With a
        // 1-cup portion of 240 g and a desired unit of tablespoon, 1 tablespoon converts to 1/16
        // cup, giving 15 g per tablespoon.
        Float portionQuantity = 1f;
        UnitConverter ucn = ingredientUnit.getConverterTo((Unit<Q>)pd.getUnit());
        multiplier = ucn.convert(portionQuantity).floatValue();
        Float portionGramWeight = multiplier * (pd.getGramWeight() / pd.getQuantity());
        String unitName = LanguageReference.capitalize(desiredUnitName);
        String descriptor = PortionData.createDescriptor(unitName, portionGramWeight, "g");
        // A new portion named after the desired unit is stored only when its descriptor differs,
        // ignoring case, from the compatible portion's descriptor. Otherwise the existing
        // descriptor is reported.
        if (!pd.getDescriptor().equalsIgnoreCase(descriptor)) {
          newPd = createPortionData(descriptor, unitName, portionQuantity, portionGramWeight, ingredientUnit);
        }
        // The multiplier variable held the unit conversion factor until this point. It is now
        // reused for the final result: grams per desired unit × desired quantity / D.
        multiplier = (portionGramWeight * desiredAmount.getValue().floatValue()) / Fdc.defaultPortionQuantityInBaseUnit_c;
        matchedPortion = new MatchedPortion((newPd != null ? newPd.getDescriptor() : pd.getDescriptor()), multiplier);
      }
    }

    if (logger.isDebugEnabled())
      logger.debug("multiplier = {} for desired = <{},{},{}>, compatiblePd.descriptor = {}, newPd.descriptor = {}"
          , multiplier, desiredAmount, desiredUnitName, desiredAmount.getUnitName()
          , (pd != null ? pd.getDescriptor() : "[null]")
          , (newPd != null ? newPd.getDescriptor() : "[null]"));

    return matchedPortion;
  }

  /**
   * Bridges the desired unit to a known portion through a conversion profile. The profile holds a
   * list of amounts that are equivalent for this food. The edible's own profile is used if it has
   * equivalent amounts; otherwise a profile is looked up by any inflection of the edible's
   * descriptor. sourceClass records which source was used, for the debug log only.
   */
  public MatchedPortion getMultiplierViaBridgePortion(Amount desiredAmount, Edible edible) {
    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    LanguageReference lr = LanguageReference.getInstance();
    Class<?> sourceClass = null;
    PortionData addedPD = null;

    if (edible != null && desiredAmount != null)
    {
      List<Amount> bridgeAmounts = null;
      ConversionProfile cp = null;
      if ((cp = edible.getConversionProfile()) != null && cp.getEquivalentAmountCount() > 0) {
        bridgeAmounts = cp.getEquivalentAmountsAsCollection();
        sourceClass = edible.getClass();
      }
      else if ((cp = ConversionProfile.getAnyInflection(edible.getDescriptor())) != null) {
        bridgeAmounts = cp.getEquivalentAmountsAsCollection();
        sourceClass = ConversionProfile.class;
      }
      if (bridgeAmounts != null && bridgeAmounts.size() > 0) {

        String desiredUnitName = desiredAmount.getUnitName();
        Float desiredQuantityInBridge = null;
        Float gramWeightPerDesiredUnit = null;
        Amount matchedBridgeAmount = null;
        Amount matchedTargetAmount = null;
        PortionData pd = null;
        // One pass serves two purposes. It records the desired unit's quantity within the bridge
        // list, and it finds the first bridge amount whose unit name matches some portion's unit
        // name. The loop stops once both are known. Until then, a later entry with the desired
        // unit overwrites desiredQuantityInBridge.
        for (Amount bridgeAmount : bridgeAmounts) {

          String bridgeUnitName =  bridgeAmount.getUnitName();
          if (lr.areWordsEquivalent(desiredUnitName, bridgeUnitName))
            desiredQuantityInBridge = bridgeAmount.getValue().floatValue();

          // After a portion match, pd keeps the matched portion because the inner scan is skipped
          // on later passes. pd is used below for its gram weight.
          if (matchedBridgeAmount == null) {
            for (Map.Entry<String,PortionData> e : getPortions()) { // Iterate through the portion map
              pd  = e.getValue();
              String targetUnitName = pd.getUnitName();
              if (lr.areWordsEquivalent(bridgeUnitName, targetUnitName)) { // Try to find a unit with the same name.
                matchedBridgeAmount = bridgeAmount;
                matchedTargetAmount = AmountFactory.createAmount(pd.getQuantity(), pd.getUnitName(), pd.getUnit());
                break;
              }
            }
          }

          // Stop once both the desired unit and a portion unit are matched in the bridge amounts
          if (matchedBridgeAmount != null && desiredQuantityInBridge != null)
            break;
        }
        if (matchedBridgeAmount != null && desiredQuantityInBridge != null) {
          Float desiredQuantity = desiredAmount.getValue().floatValue();
          Float bridgeQuantity = matchedBridgeAmount.getValue().floatValue();
          Float targetQuantity = matchedTargetAmount.getValue().floatValue();

          // Worked case: the bridge list is [2 slice, 1 cup], the desired amount is 4 slice, and
          // the portion is 1 cup at 120 g. Then 4 × (1/2) = 2 cups, which is 2 portions, so the
          // multiplier is 2 × 120 / D.
          Float desiredQuantityAsNewUnit = (desiredQuantity * (bridgeQuantity / desiredQuantityInBridge));
          Float portionCount = desiredQuantityAsNewUnit / targetQuantity;
          multiplier = portionCount * pd.getGramWeight() / Fdc.defaultPortionQuantityInBaseUnit_c;

          // Set the preferred gram weight variable
          for (Amount bridgeAmount : bridgeAmounts) {
            // A gram entry in the bridge list gives the gram weight per desired unit directly. If
            // several gram entries exist, the last one wins. The positive-quantity check prevents
            // division by zero.
            if ("GRAM".equals(bridgeAmount.getUnitName().toUpperCase()) && desiredQuantityInBridge > 0f) {
              gramWeightPerDesiredUnit = bridgeAmount.getValue().floatValue() / desiredQuantityInBridge;
            }
          }

          // Otherwise the weight is derived from the matched portion. In the slice example this is
          // 120 × 2 / 4 = 60 g per slice.
          if (gramWeightPerDesiredUnit == null && pd != null)
            gramWeightPerDesiredUnit = (pd.getGramWeight() * portionCount) / desiredQuantity;


          // Stores a one-unit portion keyed by the desired unit name, so later lookups by that
          // unit hit directly. If the gram weight is null or not positive, createPortionData adds
          // nothing, but the MatchedPortion is still returned.
          addedPD = createPortionData(desiredUnitName, desiredUnitName, 1f, gramWeightPerDesiredUnit, matchedTargetAmount.getUnit());
          matchedPortion = new MatchedPortion(desiredUnitName, multiplier);
        }
        else {
          if (logger.isWarnEnabled())
            logger.warn("No bridging conversions were found for the food, {} (id = {}); given food unit={} and portion unit(s)={}"
                , edible.getDescriptor(), getId(), desiredAmount.getUnitName(), getPortionMapAsString());
        }
      }
      else {
        if (logger.isWarnEnabled())
          logger.warn("No bridging conversions are defined the food, {} (id = {}); given food unit={} and portion unit(s)={}"
              , edible.getDescriptor(), getId(), desiredAmount.getUnitName(), getPortionMapAsString());
      }
    }
    else {
      if (logger.isErrorEnabled()) {
        logger.error("Unable to attempt unit conversion for food given at least one invalid value, for food, {}, or desired amount, {}"
            , (edible == null ? "[null]" : edible.getDescriptor()), Utility.out(desiredAmount));
      }
    }

    if (logger.isDebugEnabled())
      logger.debug("multiplier = {}, for desired = {}>, food = {}, source class = {}, new portion = {}"
          , multiplier, Utility.out(desiredAmount), (edible == null ? "[null]" : edible.getDescriptor())
          , (sourceClass == null ? "null" : sourceClass.getSimpleName()), Utility.out(addedPD));

    return matchedPortion;
  }

  /**
   * Uses the first name in the set's iteration order that resolves to a portion. The portion's own
   * amount is added to the caller's matched set as a record of what was actually used.
   */
  public MatchedPortion getMultiplierViaWildcardPortion(Float desiredQuantity, Set<String> wildcardUnitNames, Set<Amount> matched) {
    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    PortionData pd = null;
    Float portionQuantity = null;
    for (String unitName : wildcardUnitNames) {
      pd = getPortionData(unitName);
      if (pd != null)
        break;
    }
    if (pd != null && (portionQuantity = pd.getQuantity()) > 0f) {
      multiplier = ((desiredQuantity/portionQuantity) * (pd.getGramWeight() / Fdc.defaultPortionQuantityInBaseUnit_c));
      matched.add(AmountFactory.createAmount(pd.getQuantity(), pd.getUnitName(), pd.getUnit()));
      matchedPortion = new MatchedPortion(pd.getDescriptor(), multiplier);
    }

    if (logger.isDebugEnabled())
      logger.debug(
          "multiplier = {} for desired quantity = {}, given wildcard unit names = {}; what is actually matched: quantity = {}, unit name = {}"
          , multiplier, desiredQuantity, wildcardUnitNames.toString()
          , (pd == null ? "null" : pd.getQuantity()), (pd == null ? "null" : pd.getUnitName()));

    return matchedPortion;
  }

  /**
   * Handles amounts in the dimension other than the food's base portion. Volume is accepted when
   * the food has a gram portion, and mass when it has a millilitre portion. The amount is
   * converted to mL or grams, and its quantity is divided by the other portion's quantity or gram
   * weight.
   */
  public MatchedPortion getMultiplierViaSameDimensionPortion(Amount desiredAmount, Set<Amount> matched) {
    MatchedPortion matchedPortion = null;
    Float multiplier = 0f;
    Unit<? extends Quantity<?>> gram_c = Units.GRAM;
    Unit<? extends Quantity<?>> milliliter_c = UnitHelper.getUnit("Milliliter");
    PortionData pdGram = getPortionData("GRAM");
    PortionData pdMl = getPortionData("MILLILITER");
    // With only the default gram portion (gram weight D), a desired 250 mL gives 250/D. If the
    // desired amount is neither mass- nor volume-compatible, nothing matches and null is returned.
    if (pdGram != null && !desiredAmount.isCompatible(gram_c)) {
      if (desiredAmount.isCompatible(milliliter_c)) {
        Float quantityInMl = desiredAmount.convertTo(milliliter_c).floatValue();
        if (pdMl != null)
          multiplier = quantityInMl / pdMl.getQuantity();
        else
          multiplier = quantityInMl / pdGram.getGramWeight();
        matched.add(AmountFactory.createAmount(quantityInMl, "GRAM", gram_c));
        matchedPortion = new MatchedPortion("GRAM", multiplier);
      }
    }
    else if (pdMl != null && !desiredAmount.isCompatible(milliliter_c) && desiredAmount.isCompatible(gram_c)) {
      Float quantityInGram = desiredAmount.convertTo(gram_c).floatValue();
      if (pdGram != null)
        multiplier = quantityInGram / pdGram.getQuantity();
      else
        multiplier = quantityInGram / pdMl.getGramWeight();
      matched.add(AmountFactory.createAmount(quantityInGram, "MILLILITER", milliliter_c));
      matchedPortion = new MatchedPortion("MILLILITER", multiplier);
    }

    if (logger.isDebugEnabled())
      logger.debug("multiplier = {} for desired amount = {}", multiplier, desiredAmount.toString());

    return matchedPortion;
  }

  /**
   * getId, getDescriptor and the other accessors below call the response directly, so they throw
   * NullPointerException unless this returns true.
   */
  public Boolean hasData() {
    return getNutritionResponse()!=null;
  }

  public Integer getId() {
    return getNutritionResponse().getFdcId();
  }

  public String getDescriptor() {
    return getNutritionResponse().getDescription();
  }

  public Integer getNumNutrients() {
    return getNutritionResponse().getNutrientCount();
  }

  public Collection<? extends NutrientIf> getNutrientIfs() {
    return getNutritionResponse().getNutrientIfs();
  }

  /**
   * Returns the live key view: upper-cased descriptors in sorted order.
   */
  public Collection<String> getPortionUnits() {
    return portionMap.keySet();
  }

  /**
   * Lists only the first space-separated word of each key, comma-joined in brackets. Keys "GRAM"
   * and "SERVING ..." become "[GRAM,SERVING]".
   */
  public String getPortionUnitsAsString() {
    String displayableUnits = "[";
    Boolean first = true;
    for (String u : getPortionMapUnits()) {
      String[] words = u.split(" ");
      if (words.length > 0) {
        if (first) {
          displayableUnits += words[0];
          first = false;
        } else {
          displayableUnits += "," + words[0];
        }
      }
    }
    displayableUnits += "]";
    return displayableUnits;
  }

  public String getPortionMapAsString()  {
    return portionMap.toString();
  }

  public Integer getStatusCode() {
    return getNutritionResponse().getOutcome().getStatus();
  }

  public String getStatusSummary() {
    return getNutritionResponse().getStatusSummary();
  }

  /**
   * No response is set yet, so setNutritionResponse must be called before initialize().
   */
  public FdcNutritionApi() {
    defaultPortionUnitName = FoodUnitReference.unitNameGramCap_c;
    nutrientResponse = null;
    uiCodes = "";
  }

  /**
   * This constructor leaves uiCodes null unless initialize() detects retention and sets it to "R".
   */
  public FdcNutritionApi(NutritionResponse nutrientResponse) {
    this.defaultPortionUnitName = FoodUnitReference.unitNameGramCap_c;
    this.nutrientResponse = nutrientResponse;
  }

  public String getDefaultPortionUnitName() {
    return defaultPortionUnitName;
  }
  public void setDefaultPortionUnitName(String unitName) {
    this.defaultPortionUnitName = unitName;
  }

  public NutritionResponse getNutritionResponse() {
    return nutrientResponse;
  }
  public void setNutritionResponse(NutritionResponse nutrientResponse) {
    this.nutrientResponse = nutrientResponse;
  }

  public Set<String> getPortionMapUnits() {
    return portionMap.keySet();
  }
  public Set<Map.Entry<String,PortionData>> getPortions() {
    return portionMap.entrySet();
  }

  @SuppressWarnings("unchecked")
  public Unit<? extends Quantity<?>> getDefaultPortionUnit() {
    // The default unit name is looked up directly as a map key, with no unit-name fallback, so a
    // portion stored under a different descriptor is not found.
    PortionData pd = portionMap.get(defaultPortionUnitName.toUpperCase());
    return (pd == null ? null : (Unit<? extends Quantity<?>>)pd.getUnit());
  }

  /**
   * The default portion has quantity and gram weight both equal to D and the GRAM unit. The
   * descriptor also serves as its unit name.
   */
  public PortionData createDefaultPortionData(String descriptor) {
    return createPortionData(descriptor, descriptor, Fdc.defaultPortionQuantityInBaseUnit_c
                    , Fdc.defaultPortionQuantityInBaseUnit_c, UnitHelper.getUnit("GRAM"));
  }

  /**
   * Inserts or updates a portion keyed by the upper-cased descriptor. Validation runs in a fixed
   * order; the first null or non-positive argument makes the method return null with only a
   * debug-level message.
   */
  public PortionData createPortionData(String descriptor, String unitName, Float quantity, Float gramWeight, Unit<? extends Quantity<?>> unit) {
    PortionData pd = null;
    String invalidParameterName = null;
    String invalidParameterValue = null;

    if (descriptor == null)
      invalidParameterName = "descriptor";
    else if (unitName == null)
      invalidParameterName = "unitName";
    else if (quantity == null)
      invalidParameterName = "quantity";
    else if (quantity <= 0f) {
      invalidParameterName = "quantity";
      invalidParameterValue = quantity.toString();
    }
    else if (gramWeight == null)
      invalidParameterName = "gramWeight";
    else if (gramWeight <= 0f) {
      invalidParameterName = "gramWeight";
      invalidParameterValue = gramWeight.toString();
    }
    else if (unit == null)
      invalidParameterName = "unit";
    else {
      String verb = null;
      // Keys are case-insensitive, so "Cup" and "CUP" refer to the same entry. An existing
      // PortionData object is changed in place, so any holder of that object sees the new values.
      // Its descriptor stays the same.
      pd = getPortion(descriptor);
      if (pd == null) {
        verb = "Added";
        pd = new PortionData(descriptor, unitName, quantity, gramWeight, unit);
        portionMap.put(descriptor.toUpperCase(), pd);
      }
      else {
        verb = "Updated";
        pd.setUnitName(unitName);
        pd.setQuantity(quantity);
        pd.setGramWeight(gramWeight);
        pd.setUnit(unit);
      }

      if (logger.isDebugEnabled())
        logger.debug("{} PortionData({}, {}, {}, {}, {})", verb, descriptor, unitName, quantity, gramWeight, unit);
    }

    if (invalidParameterName != null && logger.isDebugEnabled()) {
      if (invalidParameterValue == null) {
        logger.debug(MessageFormat.format( TextI18n.getString("System.PARAMETER_IS_NULL"), invalidParameterName));
      } else {
        logger.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), invalidParameterName, invalidParameterValue));
      }
    }
    return pd;
  }

  /**
   * Builds portionMap from the response, which must already be set. Branded foods use their
   * serving fields. All other data types start with a default gram portion and add one portion per
   * FoodPortion, based on the SR Legacy, Foundation or Survey (FNDDS) rules.
   */
  @SuppressWarnings("unchecked")
  public void initialize() {
    String descriptor = null;
    Float quantity = null;
    String unitName = null;
    Unit<? extends Quantity<?>> unit = null;
    Float servingSize = null;
    String portionDescriptor = null;
    FoodUnitReference.DescribedUnit dUnit = null;
    PortionData pd = null;
    String invalidParameterName = null;
    String invalidParameterValue = null;

    NutritionResponse nr = getNutritionResponse();

    if (nr.isDataTypeBranded()) {

      // Branded foods: a default portion, a serving portion and, when available, a household portion

      servingSize = nr.getServingSize();

      String servingSizeUnit = nr.getServingSizeUnit().strip();
      String householdServingFullText = nr.getHouseholdServingFullText().strip();

      // The first update-log entry fills gaps in the response. It supplies a serving size when
      // that is not positive, and a serving unit or household text when those are blank. If both
      // serving sizes are not positive, D is used.
      if (nr.getNumFoodUpdateLog() > 0) {
        List<FoodUpdateLog> foodUpdateLogs = nr.getFoodUpdateLog();
        FoodUpdateLog foodUpdateLog = foodUpdateLogs.get(0);

        if (servingSize <= 0f) {
          servingSize = foodUpdateLog.getServingSize();
          if (servingSize <= 0f) {
            servingSize = Fdc.defaultPortionQuantityInBaseUnit_c;
          }
        }
        if (servingSizeUnit.isBlank()) {
          servingSizeUnit = foodUpdateLog.getServingSizeUnit().strip();
        }
        if (householdServingFullText.isBlank()) {
          householdServingFullText = foodUpdateLog.getHouseholdServingFullText().strip();
        }
        // When the response lists no nutrients, every update-log entry is dumped to the debug log.
        if (nr.getNutrientCount() == 0 && logger.isDebugEnabled()) {

          if (logger.isDebugEnabled())
            logger.debug("Nutrient count = 0, foodUpdateLogs.size = {}", foodUpdateLogs.size());

          ListIterator<FoodUpdateLog> it = foodUpdateLogs.listIterator();
          while(it.hasNext()) {
            FoodUpdateLog ul = it.next();

            if (logger.isDebugEnabled())
              logger.debug("FDC ID = {}, description = {}, category = {}, pubDate = {}, hhSer = {}, ss = {}, ssu = {}, changes = {}, "
                  , ul.getFdcId(), ul.getDescription(), ul.getBrandedFoodCategory(), ul.getPublicationDate()
                  , ul.getHouseholdServingFullText(), ul.getServingSize(), ul.getServingSizeUnit(), ul.getChanges());

          }
        }
      }

      if (logger.isDebugEnabled())
        logger.debug("Portion[1]: type = {}, servingSize = {}, servingSizeUnit = {}, householdServingFullText = {}"
            , nr.getDataType() , Utility.out(servingSize), Utility.out(servingSizeUnit), Utility.out(householdServingFullText));

      // These checks can fail only when there is no update log to fill the gaps. In that case no
      // portions are created for the branded food.
      if (servingSize <= 0f) {
        invalidParameterName = "servingSize";
        invalidParameterValue = servingSize.toString();
      }
      else if (servingSizeUnit.isBlank()) {
        invalidParameterName = "servingSizeUnit";
        invalidParameterValue = servingSizeUnit;
      }
      else {

        // Only grams and mL are expected as serving size units; anything else defaults to grams.
        Boolean unexpectedUnitName = false;
        // A serving unit that resolves to the gram unit gives a capitalised "GRAM" descriptor. A
        // unit of "mL", in any case, gives "MILLILITER". Any other unit is replaced by grams with
        // descriptor "g", and a warning is logged.
        Unit<? extends Quantity<?>> ssUnit = UnitHelper.getUnit(servingSizeUnit);
        if (Units.GRAM.equals(ssUnit)) {
          descriptor = LanguageReference.capitalize("GRAM");
        }
        else if (servingSizeUnit.equalsIgnoreCase("mL")) {
          descriptor = LanguageReference.capitalize("MILLILITER");
        }
        else
          unexpectedUnitName = true;

        if (unexpectedUnitName) {
          if (logger.isWarnEnabled())
            logger.warn("For Branded data-type food (FDC ID, {}): Possible FDC datafill error -- defaulting to grams; {}"
              , getId(), MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "servingSizeUnit", servingSizeUnit, "ssUnit", ssUnit));

          servingSizeUnit = "g";
          descriptor = "g";
        }

        if (descriptor != null) {

          // The default unit name is set first because the serving descriptor on the next lines is
          // built from it.
          setDefaultPortionUnitName(descriptor);
          pd = createDefaultPortionData(descriptor);

          unitName = LanguageReference.capitalize("SERVING");
          descriptor = PortionData.createDescriptor(unitName, servingSize, getDefaultPortionUnitName());
          // The serving portion is one serving whose gram weight is the serving size. For example,
          // a 30 g serving gives 1 Serving = 30 g.
          pd = createPortionData(descriptor, unitName, 1f, servingSize, ssUnit);

          // The household text, such as the parsed quantity and unit of "2 cookies", is resolved
          // to a unit in three steps. First comes a known unit keyword via alternate names. Next
          // comes a food name used as a unit. Last, a new dimensionless unit is created from the
          // singular form.
          if (Strings.isNotBlank(householdServingFullText)) {
            portionDescriptor = householdServingFullText;
            Utility.ParsedPortionComponents pp = Utility.parsePortionDescriptor(portionDescriptor);
            Float householdQuantity = pp.quantity();
            String householdUnitname = pp.unitName();
            if (Strings.isNotBlank(householdUnitname)) {
              // Resolve the household unit name to a known unit keyword
              Boolean isNewUnit = false;
              String hhUnitname = FoodUnitReference.getInstance().getKeywordNameFromAlternateName(householdUnitname);
              if (Strings.isBlank(hhUnitname)) { // Fall back to a food name used as the unit
                Food food = Food.get(householdUnitname);
                if (food != null) {
                  hhUnitname = food.getDescriptor();
                }
              }
              hhUnitname = Inflector.getInstance().capitalize(hhUnitname);
              unit = UnitHelper.getUnit(hhUnitname);
              if (unit == null) { // Unknown unit: create a dimensionless one
                String singularHouseholdUnitName = Inflector.getInstance().singularize(hhUnitname);
                FoodUnit newFu = FoodUnit.create(singularHouseholdUnitName, "Dimensionless", "Uncategorized");
                if (newFu != null) {
                  unit = newFu.getBaseUnit();
                  isNewUnit = true;
                }
              }

              if (logger.isDebugEnabled())
                logger.debug("household[{}]: quantity = {}, unit name = {}, is new unit = {}, unit = {}"
                    , householdServingFullText, householdQuantity, hhUnitname, isNewUnit, unit);

              if (unit != null) {
                if (householdQuantity != null) {
                  // The serving size becomes the weight of one household unit. A 30 g serving
                  // described as 2 units gives 15 g per unit. This overwrites servingSize, and the
                  // new value is used in the descriptor.
                  servingSize = servingSize / householdQuantity;
                }
                unitName = hhUnitname;
                descriptor = PortionData.createDescriptor(unitName, servingSize, servingSizeUnit);
                quantity = 1f;
                pd = createPortionData(descriptor, unitName, quantity, servingSize, unit);
              }
            }
          }
          else if (logger.isDebugEnabled())
            logger.debug("HouseholdServingFullText is unavailable");
        }
      }

      // A warning is logged only when both the name and the value were recorded. A blank serving
      // unit is recorded as an empty string, so it is reported too.
      if (invalidParameterName != null && invalidParameterValue != null && logger.isWarnEnabled()) {
        logger.warn(MessageFormat.format(TextI18n.getString("Nutrition.FDC_PARAMETER_VALUE_IS_INVALID"), "Branded", getId(), invalidParameterName, invalidParameterValue));
      }
    }
    else {

      // All other data types
      descriptor = LanguageReference.capitalize("GRAM");
      // All non-branded types start with the default gram portion keyed by the capitalised "GRAM"
      // descriptor. Each food portion is then added according to the data type.
      pd = createDefaultPortionData(descriptor);

      int count = 0;
      for (FoodPortion fp: nr.getFoodPortions()) {

        if (logger.isDebugEnabled()) {
          logger.debug("Portion[{}]: type = {}, modifier = {}, gramWeight = {}, amount = {}, measureUnit = {}, portionDescription = {}"
              , ++count, nr.getDataType() , Utility.out(fp.getModifier()), Utility.out(fp.getGramWeight()), Utility.out(fp.getAmount())
              , (fp.getMeasureUnit() == null ? "[null]" : fp.getMeasureUnit().getName()), Utility.out(fp.getPortionDescription()));
        }

        // SR Legacy uses the portion modifier as the unit text. If the text is not recognised, the
        // modifier becomes the unit name with the generic "UNIT" unit. The gram weight per unit is
        // gramWeight / amount, so 100 g for an amount of 2 gives 50 g.
        if (nr.isDataTypeSrLegacy()) {
          descriptor = fp.getModifier();
          if (Strings.isNotBlank(descriptor))
          {
            dUnit = getUnit(descriptor);
            if (dUnit == null) {
              unitName = descriptor;
              unit = UnitHelper.getUnit("UNIT");
            } else {
              unitName = dUnit.unitName();
              unit = dUnit.unit();
            }
            unitName = LanguageReference.capitalize(unitName);
            quantity = 1f;
            servingSize = fp.getGramWeight() / fp.getAmount();
            // A gram-unit portion is stored under "<unit> serving", which differs from the default
            // portion's key. Every other unit gets a descriptor built with its per-unit gram
            // weight.
            if (!unitName.equalsIgnoreCase("GRAM")) {
              descriptor = PortionData.createDescriptor(descriptor, servingSize, "g");
            }
            else {
              descriptor = unitName + " serving";
            }
            pd = createPortionData(descriptor, unitName, quantity, servingSize, unit);
          }
          else {
            if (logger.isWarnEnabled())
              logger.warn(MessageFormat.format(TextI18n.getString("Nutrition.FDC_PARAMETER_VALUE_IS_INVALID"), "SR Legacy", getId(), "modifier", descriptor));
          }
        }
        else if (nr.isDataTypeFoundation()) {
          // Foundation builds its descriptor from the measure-unit name, adds the modifier after a
          // comma, and adds the portion description in brackets. A cup measure with modifier
          // "chopped" gives "Cup, chopped", which is then combined with the per-unit gram weight.
          descriptor = LanguageReference.capitalize(fp.getMeasureUnit().getName());
          dUnit = getUnit(descriptor);
          if (dUnit == null) {
            if (logger.isWarnEnabled())
              logger.warn(MessageFormat.format(TextI18n.getString("Nutrition.FDC_NEW_FOOD_UNIT_REQUIRED"), "Foundation"
                  , getId(), fp.getMeasureUnit().getName(), fp.getModifier()));
            unitName = descriptor;
            unit = UnitHelper.getUnit("UNIT");
          }
          else {
            unitName = dUnit.unitName();
            unit = dUnit.unit();
          }
          unitName = LanguageReference.capitalize(unitName);
          quantity = 1f;
          servingSize = fp.getGramWeight() / fp.getAmount();
          String modifier = fp.getModifier();
          if (Strings.isNotBlank(modifier))
            descriptor += ", " + modifier;
          portionDescriptor = fp.getPortionDescription().strip();
          if (Strings.isNotBlank(portionDescriptor))
            descriptor += " [" + portionDescriptor + "]";
          if (!unitName.equalsIgnoreCase("GRAM")) {
            descriptor = PortionData.createDescriptor(descriptor, servingSize, "g");
          }
          else {
            descriptor = unitName + " serving";
          }
          pd = createPortionData(descriptor, unitName, quantity, servingSize, unit);
        }
        else if (nr.isDataTypeSurveyFndds()) {
          // For Survey (FNDDS), a leading numeric word is taken as the quantity and the rest as
          // the unit text. "2 slices" gives quantity 2 and "slices". Text such as "1/2 cup" does
          // not start with a creatable number, so the whole text is treated as the unit with
          // quantity 1.
          portionDescriptor = fp.getPortionDescription().strip();
          String[] words = portionDescriptor.split(" ");
          if (words.length > 1 && NumberUtils.isCreatable(words[0])) {
            quantity = Float.valueOf(words[0]);
            descriptor = (portionDescriptor.substring(words[0].length())).stripLeading();
            dUnit = getUnit(descriptor);
          }
          else {
            quantity = 1f;
              descriptor = portionDescriptor;
              dUnit = getUnit(descriptor);
          }

          if (dUnit == null) {
            if (logger.isWarnEnabled())
              logger.warn(MessageFormat.format(TextI18n.getString("Nutrition.FDC_NEW_FOOD_UNIT_REQUIRED"), "Survey (FNDDS)"
                  , getId(), portionDescriptor, descriptor));
            unitName = descriptor;
            // Unlike the other branches, an unrecognised Survey unit is looked up by its raw text.
            // If UnitHelper finds nothing, the unit is null and createPortionData adds no portion.
            unit = UnitHelper.getUnit(unitName);
          }
          else {
            unitName = dUnit.unitName();
            unit = dUnit.unit();
          }
          unitName = LanguageReference.capitalize(unitName);
          // Divides the portion's gram weight by the parsed count to get grams per single unit.
          // The quantity is then reset to 1 so that every stored portion describes one unit.
          servingSize = fp.getGramWeight() / quantity;
          quantity = 1f;
          if (!unitName.equalsIgnoreCase("GRAM")) {
            descriptor = PortionData.createDescriptor(descriptor, servingSize, "g");
          }
          else {
            descriptor = unitName + " serving";
          }
          pd = createPortionData(descriptor, unitName, quantity, servingSize, unit);
        }
      }
    }
    // The retention flag is set only after the portion table has been built.
    updateRetentionUiCode();

    if (logger.isDebugEnabled())
      logger.debug(Utility.out("portionMap:", portionMap));
  }

  /**
   * Sets uiCodes to "R" in two cases: the food's nutrients are reported as retention-factored, or
   * any Survey input food carries a retention factor with a non-zero id. The flag is never cleared
   * here.
   */
  private void updateRetentionUiCode() {
    NutritionResponse nr = getNutritionResponse();
    FoodItem f = nr.getFoodItem();
    if (NutrientIf.isRetentionFactored(f.getFoodNutrients())) {
      uiCodes = "R";
      if (logger.isDebugEnabled())
        logger.debug("Source-applied retention detected");
    }
    if (nr.isDataTypeSurveyFndds()) {
      SurveyFoodItem sfi = nr.getSurveyFnddsFoodItem();
      if (sfi != null) {
        List<InputFoodSurvey> inputFoods = sfi.getInputFoods();
        if (inputFoods != null) {
          for (InputFoodSurvey ifs : inputFoods) {
            RetentionFactor rf = ifs.getRetentionFactor();
            if (rf != null && rf.getId() != 0) {
              uiCodes = "R";
              if (logger.isDebugEnabled())
                logger.debug("Source-applied retention detected: ifs.desc = {}, rf: id = {}, code = {}, desc = {}"
                    , ifs.getFoodDescription(), rf.getId(), rf.getCode(), rf.getDescription());
            }
          }
        }
      }
    }
  }

  public String getUiCodes() {
    return uiCodes;
  }

  /**
   * Tries the exact upper-cased key first. If that misses, it takes the first portion, in sorted
   * key order, whose unit name equals the text ignoring case.
   */
  public PortionData getPortionData(String descriptor) {
    PortionData pd = getPortion(descriptor);
    if (pd == null) {
      pd = getPortionDataByUnitName(descriptor);
    }
    return pd ;
  }

  /**
   * The descriptor must not be null because it is upper-cased before the lookup.
   */
  public PortionData getPortion(String descriptor) {
    return portionMap.get(descriptor.toUpperCase());
  }

  /**
   * Stops at the first key that contains the upper-cased text, so the result depends on
   * portionMap's alphabetical key order.
   */
  private PortionData getPortionDataViaContains(String descriptor) {
    PortionData match = null;
    String descriptorUc = descriptor.toUpperCase();
    Iterator<String> it = getPortionMapUnits().iterator();
    while (it.hasNext() && match == null) {
      String description = it.next();
      String descriptionUc  = description.toUpperCase();
      if (descriptionUc.contains(descriptorUc)) {
        match = portionMap.get(description);
      }
    }
    return match;
  }

  private PortionData getPortionDataByUnitName(String unitName) {
    PortionData match = null;
    Set<String> descriptions = getPortionMapUnits();
    for (String description : descriptions) {
      PortionData pd = portionMap.get(description);
      if (pd != null && pd.getUnitName().equalsIgnoreCase(unitName)) {
        match = pd;
        break;
      }
    }
    return match;
  }

  /**
   * Matches on dimensional compatibility rather than name. A "tablespoon" request can match a cup
   * portion. The first compatible portion in key order is used. An error is logged when the unit
   * name cannot be resolved.
   */
  private PortionData getPortionDataByCompatibleUnitName(String unitName) {
    PortionData match = null;

    Unit<? extends Quantity<?>> foodUnit = UnitHelper.getUnit(unitName);
    if (foodUnit != null) {

      Set<String> descriptions = getPortionMapUnits();
      for (String description : descriptions) {
        PortionData pd = portionMap.get(description);
        if (pd != null && UnitHelper.isCompatible(pd.getUnit(), foodUnit)) {
          match = pd;
          break;
        }
      }
    }
    else if (logger.isErrorEnabled())
      logger.error("Unable to lookup unit for unit name, {}", Utility.out(unitName));

    return match;
  }

  /**
   * Converts a quantity of the given unit to its gram weight.
   * @param quantity The unit qty
   * @param unitName The unit name
   * @return The gram weight, or -1 if the unit is not in the portion map
   */
  public Float convertToGramWeight(Float quantity, String unitName) {
    // For example, a 1-cup portion of 240 g with quantity 0.5 gives 240 × (0.5/1) = 120 g. The
    // result is -1 when no portion matches by descriptor or unit name.
    Float gramWeight = -1f;

    PortionData pd = getPortionData(unitName);
    if (pd == null) {
      if (logger.isDebugEnabled())
        logger.debug("Food unit, {}, not in portionMap:{}{}", unitName, Lit.eol_c, portionMap.toString());
    }
    else {
      gramWeight = pd.getGramWeight() * (quantity / pd.getQuantity());
    }

    return gramWeight;
  }

  /**
   * Returns a portion that matches the amount's unit name directly. Otherwise it returns the first
   * portion derived from equivalent amounts, and that derivation also stores the new portions in
   * portionMap.
   */
  private PortionData getAnyEquivalentPortion(Amount amount) {
    PortionData pd = null;
    if (amount == null)
      logger.debug("amount is null");
    else if (amount.getUnit() == null)
      logger.debug("amount.getUnit() is null");
    else if (Strings.isBlank(amount.getUnitName()))
      logger.debug("amount.getUnitName() is blank");
    else {
      if ((pd = getPortionData(amount.getUnitName())) == null) {
        pd = addEquivalentPortions(amount);
      }
    }
    return pd;
  }

  /**
   * Each equivalent amount of the ingredient that matches an existing portion yields a new
   * one-unit portion for the ingredient's unit. For 2 tablespoons with an equivalent of 6
   * teaspoons and a 1-teaspoon portion of 5 g, the weight is 5 × (6/2) = 15 g per tablespoon. All
   * matches are stored; only the first is returned.
   */
  private PortionData addEquivalentPortions(Amount amount) {
    PortionData pd = null;
    PortionData firstNewPd = null;
    if (amount != null) {
      FoodUnitReference fu =  FoodUnitReference.getInstance();

      Float ingredientQuantity = amount.getValue().floatValue();
      String ingredientUnitName = amount.getUnitName();

      Set<FoodUnitReference.EquivalentAmount> equivalentIngredientUnits = fu.getCompatibleAmounts(amount);
      for (FoodUnitReference.EquivalentAmount equivalentIngredientUnit : equivalentIngredientUnits) {
        String equivUnitName = equivalentIngredientUnit.descriptor();
        Float equivIngredientQuantity = equivalentIngredientUnit.quantity();
        Float equivQuantityRatio = equivIngredientQuantity / ingredientQuantity;
        if ((pd = getPortionData(equivUnitName)) != null) {
          Float equivIngedientGramWeight = (pd.getGramWeight() / pd.getQuantity()) * equivQuantityRatio;
          String descriptor = PortionData.createDescriptor(ingredientUnitName, equivIngedientGramWeight, "g");
          // The unit name is capitalised after the first descriptor is built, so later descriptors
          // use the capitalised form. The keys are the same because they are upper-cased.
          ingredientUnitName = LanguageReference.capitalize(ingredientUnitName);
          PortionData newPd = createPortionData(descriptor, ingredientUnitName, 1f, equivIngedientGramWeight, amount.getUnit());
          if (firstNewPd == null)
            firstNewPd = newPd;
        }
      }
    }
    return firstNewPd;
  }

  /**
   * Resolves free-form unit text in successive steps. Quotes are removed, then the text is cut
   * before "(", then before ",", then before "|", and each cut carries over to the next step. The
   * remaining text is tried whole, then its last word, and finally a keyword search over all its
   * words. "cup (8 fl oz)" resolves as "cup". The result is null if nothing matches.
   */
  private FoodUnitReference.DescribedUnit getUnit(String unitText) {
    FoodUnitReference.DescribedUnit dUnit = null;
    FoodUnitReference fu =  FoodUnitReference.getInstance();
    Unit<? extends Quantity<?>> unit = null;
    Integer endIndex = null;
    String yaString = unitText.replace("\"", "").strip();

    endIndex = yaString.indexOf("(");
    if (endIndex != -1) {
      String subStrNoOpenParen = yaString.substring(0, endIndex);
      yaString = subStrNoOpenParen.stripTrailing();
      unit = UnitHelper.getUnit(yaString);
    }

    if (unit == null) {
      endIndex = yaString.indexOf(",");
      if (endIndex != -1) {
        String subStrNoComma = yaString.substring(0, endIndex);
        yaString = subStrNoComma.stripTrailing();
        unit = UnitHelper.getUnit(yaString);
      }
    }

    if (unit == null) {
      endIndex = yaString.indexOf("|");
      if (endIndex != -1) {
        String subStrNoBar = yaString.substring(0, endIndex);
        yaString = subStrNoBar.stripTrailing();
        unit = UnitHelper.getUnit(yaString);
      }
    }

    if (unit == null) {
      unit = UnitHelper.getUnit(yaString);
    }

    if (unit == null) {
      String[] words = yaString.split(" ");
      Integer size = words.length;
      if (size > 0) {
        unit = UnitHelper.getUnit(words[size-1]);
        if (unit == null) {
          dUnit = fu.getKeyword(words);
        }
        else {
          yaString = words[size-1];
        }
      }
    }

    // Prefers the canonical keyword name for the matched text, falling back to the text itself.
    // When the last word matched, only that word is used as the name.
    if (unit != null) {
      String keywordName = fu.getKeywordNameFromAlternateName(yaString);
      dUnit = (keywordName != null
          ? new FoodUnitReference.DescribedUnit(keywordName, unit)
          : new FoodUnitReference.DescribedUnit(yaString, unit));
    }

    return dUnit;
  }

  /**
   * Returns a new sorted map from portion key to an Amount built from the portion's quantity and
   * unit. Portions whose Amount cannot be created are skipped and logged as errors.
   */
  public Map<String, Amount> getPortionAmounts() {
    Map<String,Amount> portions = new TreeMap<>();
    for (Map.Entry<String,PortionData> e : getPortions()) {
      PortionData pd = e.getValue();
      @SuppressWarnings("unchecked")
      Amount amount = AmountFactory.createAmount(pd.getQuantity(), (Unit<? extends Quantity<?>>)pd.getUnit());
      if (amount != null)
        portions.put(e.getKey(), amount);
      else {
        if (logger.isErrorEnabled())
          logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
      }
    }
    return portions;
  }

  /**
   * Builds a sorted map of nutrients keyed by the resolved specific name. Names are first resolved
   * together with their unit, then matched to the closest Nutrient keyword. If two response
   * nutrients resolve to the same name, the later one replaces the earlier.
   */
  public Map<String,FoodNutrient> getNutrientAmounts() {
    Map<String,FoodNutrient> nutrients = new TreeMap<>();

    Collection<? extends NutrientIf> fdcNutrients = getNutrientIfs();
    if (fdcNutrients != null) {

      String unitNameAbbr = null;

      Set<String> nutritionCategories = NutrientReference.getInstance().getNutrientCategories();

      for (NutrientIf nIf: fdcNutrients) {

        String name = nIf.getName_i();
        unitNameAbbr = nIf.getUnitName_i();

        NrIf.ResolvedName rn = NrIf.resolve(name, unitNameAbbr);
        if (rn != null) {
          name = rn.specificName();
        }

        Nutrient n = Nutrient.getClosest(name); // Lookup by nutrient name
        if (n == null) {
          // Names that are nutrient categories, not nutrients, are skipped without a warning.
          if (!nutritionCategories.contains(name)) {
            logger.warn("Unable to lookup Nutrient keyword for {}", name);
          }
        }
        else {
          Float quantity = nIf.getValue_i();
          unitNameAbbr = nIf.getUnitName_i();

          Amount amount = AmountFactory.createAmount(quantity, unitNameAbbr);
          if (amount != null) {
            FoodNutrient fn = FoodNutrient.create(name, nIf.getId_i(), nIf.getNumber_i(), amount);
            nutrients.put(name, fn);
          }
          else {
            if (logger.isErrorEnabled())
              logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
          }
        }
      }
    }
    return nutrients;
  }

  ///////////////////////////////////////////////////////////////////////////

  private String defaultPortionUnitName;
  private NutritionResponse nutrientResponse;
  /**
   * Keys are upper-cased descriptors in alphabetical order. Every first-match lookup in this class
   * follows that order.
   */
  private Map<String,PortionData> portionMap = new TreeMap<>();
  /**
   * Holds "R" when a source-applied retention factor was detected.
   */
  private String uiCodes;

  /**
   * This map is static, so all instances share it. It is filled by
   * initializePortionDescriptionMap, and repeated calls simply put the same entries again.
   */
  private static final Map<Integer, String> portionDescriptionMap = new HashMap<>();

  public void initializePortionDescriptionMap() {
    portionDescriptionMap.put(10205, "1 cup");
    portionDescriptionMap.put(30000, "1 fl oz");
    portionDescriptionMap.put(64198, "1 ice cube");
    portionDescriptionMap.put(10343, "1 cup ice");
    portionDescriptionMap.put(64217, "1 bottle (16.9 fl oz) filled with tap water");
    portionDescriptionMap.put(64218, "1 bottle (24 fl oz) filled with tap water");
    portionDescriptionMap.put(64544, "Guideline amount if from a water fountain");
    portionDescriptionMap.put(90000, "Quantity not specified");
  }

}
