/*
 * Scales a food's stored nutrition portions to a requested quantity and unit, backed by a
 * nutrition profile whose nutrition object holds named portion amounts. Each getMultiplierVia
 * method tries one way of matching the request to a stored portion: exact name, last word,
 * substring of a description, unit convertibility, a bridge through a conversion profile, a set of
 * wildcard names, or a gram/milliliter crossover. Each returns the requested quantity divided by
 * the matched portion's quantity, or null when nothing matches. Every data method reads through
 * the profile, so one must be set first. The compatible and bridge strategies add the portion they
 * derive back into the shared nutrition, so later exact lookups for that unit succeed.
 */
package org.prisavel.cuttingboard.model.nutrition;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.UnitConverter;

import org.prisavel.cuttingboard.interfaces.configuration.NutritionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.NutritionApiIf;
import org.prisavel.cuttingboard.interfaces.operation.NutritionApiIf.MatchedPortion;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NutritionApi implements NutritionApiIf {

  /**
   * The class object found via the lookup; it names the logger and supplies the title.
   */
  private static final Class<?> TYPE = MethodHandles.lookup().lookupClass();
  private static final Logger LOGGER = LoggerFactory.getLogger(TYPE);
  private static final String TITLE  = TYPE.getSimpleName();

  @Override
  public Class<?> getType() {
    return TYPE;
  }

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  public String getUiCodes() {
    return "";
  }
  
  @Override
  public Amount getDefaultPortion() {
    // Tries GRAM, then MILLILITER, then the first portion in the entry set's iteration order;
    // returns null only when the food has no portions at all.
    Amount dAmount = null;

    // First, try the GRAM case as it's stored with most food items that aren't beverages        
    if ((dAmount = getPortionData("GRAM")) == null) {
      // If that fails, try the MILLILITER case as it's stored with most beverage items
      if ((dAmount = getPortionData("MILLILITER")) == null) {
        // No GRAM or MILLILITER found, so try the first one in the list of available portions
        Iterator<Entry<String,Amount>> it = getPortionEntries().iterator();
        if (it.hasNext()) dAmount = it.next().getValue();
      }
    }
    
    return dAmount;
  }
  
  @Override
  public MatchedPortion getMultiplierFromUnitPortion(Float desiredQuantity, String desiredUnitName) {
    // Exact-name lookup; with a stored CUP portion of 240 and a request of 120 CUP, the multiplier
    // is 120 / 240 = 0.5.
    MatchedPortion   matchedPortion = null;
    // Stays 0 when nothing matches, which is what the debug line then logs.
    Float            multiplier     = 0f;
    Float            portionQuantity= null;
    Amount           amount         = getPortionData(desiredUnitName);
    if (amount != null) {
      portionQuantity = amount.getValue().floatValue();
      // Guards the division: a missing, zero or negative portion quantity yields a null result
      // rather than a division by zero.
      if (portionQuantity > 0f) {
        multiplier  = desiredQuantity / portionQuantity;
        matchedPortion = new MatchedPortion(desiredUnitName,multiplier);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {} for desired = <{},{}>",multiplier,desiredQuantity,desiredUnitName);
    }
    
    return matchedPortion;
  }
  
  @Override
  public MatchedPortion getMultiplierViaFoodPortion(Float desiredQuantity, String desiredUnitName) {
    MatchedPortion   matchedPortion    = null;
    Float            multiplier        = 0f;
    Float            portionQuantity   = null;
    String           matchedDescriptor = null;
    Amount           amount            = getPortionData(desiredUnitName);

    // Falls back to the last word only if it is shorter than the full name, so a single-word name
    // is not looked up twice; for "large egg" the second lookup uses "egg".
    if (amount == null) {
      String lastWord= Utility.getLastWord(desiredUnitName);
      if (lastWord.length() < desiredUnitName.length()) {
        amount = getPortionData(lastWord);
        if (amount != null) {
          // Records the name that actually matched, so the returned portion carries "egg" rather
          // than the full request.
          matchedDescriptor = lastWord;
        }        
      }
    } else {
      matchedDescriptor = desiredUnitName;
    }

    if (amount != null) {
      portionQuantity = amount.getValue().floatValue();
      if (portionQuantity > 0f) {
        multiplier  = desiredQuantity / portionQuantity;
        matchedPortion = new MatchedPortion(matchedDescriptor,multiplier);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {} for desired = <{},{}>",multiplier,desiredQuantity,desiredUnitName);
    }
    
    return matchedPortion;
  }
  
  @Override
  public MatchedPortion getMultiplierViaAnyFoodVarietyPortion(Float desiredQuantity, String desiredUnitName) {
    MatchedPortion   matchedPortion    = null;
    Float            multiplier        = 0f;
    Float            portionQuantity   = null;
    // Unlike the exact lookup, this matches any portion description that contains the name,
    // ignoring case.
    Amount           amount            = getPortionDataViaContains(desiredUnitName);
    
    if (amount == null) {
      String lastWord= Utility.getLastWord(desiredUnitName);
      if (lastWord.length() < desiredUnitName.length()) {
        amount = getPortionDataViaContains(lastWord);
      }
    } 

    if (amount != null) {
      portionQuantity = amount.getValue().floatValue();
      if (portionQuantity > 0f) {
        multiplier  = desiredQuantity / portionQuantity;
        // The result keeps the caller's full unit name even when only the last word matched.
        matchedPortion = new MatchedPortion(desiredUnitName,multiplier);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {} for desired = <{},{}>",multiplier,desiredQuantity,desiredUnitName);
    }
    
    return matchedPortion;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <Q extends Quantity<Q>> MatchedPortion getMultiplierViaCompatiblePortion(Amount desiredAmount, String desiredUnitName) {
    MatchedPortion   matchedPortion   = null;
    Float            multiplier       = 0f;

    // Casting through the raw Unit type lets getConverterTo compile against two units whose
    // quantity types are not known statically.
    Unit<Q> desiredUnit = (Unit<Q>)(Unit)desiredAmount.getUnit();
    
    Amount compatibleAmount = getPortionDataByCompatibleUnitName(desiredUnitName);
    if (compatibleAmount != null) {
      Float portionQuantity = 1f;
      UnitConverter ucn = desiredUnit.getConverterTo((Unit<Q>)(Unit)compatibleAmount.getUnit());
      // Converting 1 of the desired unit into the portion's unit gives the factor; for a desired
      // TABLESPOON and a portion stored in MILLILITER, one tablespoon converts to about 14.79.
      multiplier = ucn.convert(portionQuantity).floatValue();

      // The following is required in order to create a portion amount mapping that doesn't already exist!
      Amount portionAmountInCompatibleUnit = AmountFactory.createAmount(compatibleAmount.getValue().floatValue() / multiplier,desiredUnitName, desiredUnit);
      String portionUnitNameUc = LanguageReference.capitalize(desiredUnitName);
      // Stored under the capitalized name so later exact lookups find it without converting again.
      addPortionAmount(portionUnitNameUc,portionAmountInCompatibleUnit);
      // Final multiplier = factor times requested quantity over portion quantity; 2 tablespoons
      // against a 240 mL portion gives 14.79 × 2 / 240, about 0.123.
      multiplier = multiplier * desiredAmount.getValue().floatValue() / compatibleAmount.getValue().floatValue();

      matchedPortion = new MatchedPortion(desiredUnitName,multiplier);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {} for desired = <{},{}>",multiplier,desiredAmount.toString(),desiredUnitName);
    }

    return matchedPortion;
  }

  @Override
  public MatchedPortion getMultiplierViaBridgePortion(Amount desiredAmount, Edible food) {
    MatchedPortion   matchedPortion      = null;
    Float            multiplier          = 0f;
    LanguageReference lr                 = LanguageReference.getInstance();
    // Used only in the debug log, to show whether the bridge came from the food or from a profile
    // lookup.
    Class<?>         sourceClass         = null;
    Amount           portionAsDesiredUnit= null;
    
    if (food != null && desiredAmount != null) {
      List<Amount> bridgeAmounts  = null;
      ConversionProfile  cp       = null;
  
      // Currently, only two types of objects can have bridge conversion information defined for them:  Food and ConversionProfile      
      // Attempt to grab the conversion profile of a food, provided it defines at least one equivalent amount
      if ((cp = food.getConversionProfile()) != null && cp.getEquivalentAmountCount() > 0) {
        bridgeAmounts  = cp.getEquivalentAmountsAsCollection();
        sourceClass    = food.getClass(); 
      } 
      else if ((cp = ConversionProfile.getAnyInflection(food.getDescriptor())) != null
          || (cp = ConversionProfile.getPerDimension(desiredAmount,getPortions())) != null) {
        // Nothing usable on the food itself; fall back to a profile matched by inflection, then by dimension
        bridgeAmounts  = cp.getEquivalentAmountsAsCollection();
        sourceClass    = ConversionProfile.class;
      }
  
      if (bridgeAmounts != null && bridgeAmounts.size() > 0) {
        String   desiredUnitName          = desiredAmount.getUnitName();
        Float    desiredQuantityInBridge  = null;
        Amount   matchedBridgeAmount      = null;
        Amount   matchedTargetAmount      = null;
  
        // Search for matching bridge and target items
        for (Amount amount : bridgeAmounts) {
          String bridgeUnitName = amount.getUnitName();
          // Check for matching name to desired unit
          if (lr.areWordsEquivalent(desiredUnitName,bridgeUnitName)) {
            desiredQuantityInBridge = amount.getValue().floatValue();
          }
          // Check for no matching already, and matching bridge name to target name
          if (matchedBridgeAmount == null) {
            for (Entry<String,Amount> targetPortion : getPortionEntries()) {
              Amount   targetAmount = targetPortion.getValue();
              String   targetUnitName = targetAmount.getUnitName();
              if (lr.areWordsEquivalent(bridgeUnitName, targetUnitName)) {
                matchedBridgeAmount = amount;
                matchedTargetAmount = targetAmount;
                break;
              }
            }
          }
          // Exit loop if we already have our matches!
          if (matchedBridgeAmount != null && desiredQuantityInBridge != null) {
            break;
          }
        }
        
        // If we have all 3 elements needed to start converting; do so...
        if (matchedBridgeAmount != null && desiredQuantityInBridge != null) {
          
          Float desiredQuantity       = desiredAmount.getValue().floatValue();
          Float bridgeQuantity        = matchedBridgeAmount.getValue().floatValue();
          Float targetQuantity        = matchedTargetAmount.getValue().floatValue();
          
          // Rescales the requested quantity into the bridge unit that matches a stored portion.
          Float desiredQuantityAsNewUnit = desiredQuantity*(bridgeQuantity/desiredQuantityInBridge);
          multiplier = desiredQuantityAsNewUnit/targetQuantity;
          
          // The new portion takes the desired unit's name but the target portion's unit object,
          // scaled by the inverse bridge ratio.
          portionAsDesiredUnit = AmountFactory.createAmount((targetQuantity/(bridgeQuantity/desiredQuantityInBridge)),desiredAmount.getUnitName(),matchedTargetAmount.getUnit());
          addPortionAmount(desiredUnitName,portionAsDesiredUnit);
          
          matchedPortion = new MatchedPortion(desiredUnitName,multiplier);
        }
      } else {
        // Reached when no usable conversion profile was found or it listed no equivalent amounts.
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn("No bridging conversions are defined the food, {} (id = {}); given food unit={} and portion unit(s)={}",food.getDescriptor(),getId(),desiredAmount.getUnitName(),getPortionMapAsString());
        }
      }
    } else {
      // Reached when either the food or the desired amount is null; nothing is converted.
      if (LOGGER.isErrorEnabled()) {
        LOGGER.error("Unable to attempt unit conversion for food given at least one invalid value, for food, {}, or desired amount, {}",food == null ? "[null]" : food.getDescriptor(), Utility.out(desiredAmount));
      }
    }
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {}, for desired = {}, food = {}, source class = {}, new portion = {}",multiplier,Utility.out(desiredAmount),food != null ? food.getDescriptor():"[null]",sourceClass != null ? sourceClass.getSimpleName():"[null]",Utility.out(portionAsDesiredUnit));
    }

    return matchedPortion;
  }
  
  @Override
  public MatchedPortion getMultiplierViaWildcardPortion(Float desiredQuantity, Set<String> wildcardUnitNames, Set<Amount> matched) {
    MatchedPortion   matchedPortion   = null;
    Float            multiplier       = 0f;
    Amount           portionAmount    = null;
    
    for (String unitName : wildcardUnitNames) {
      portionAmount = getPortionAmount(unitName);
      if (portionAmount != null) break;
    }
    
    Float portionQuantity = null;
    if (portionAmount != null) {
      portionQuantity = portionAmount.getValue().floatValue();
      if (portionQuantity > 0f) {
        multiplier  = desiredQuantity / portionQuantity;
        // Adds to the caller's set as a side effect, so the caller can see which portion was used.
        matched.add(portionAmount);
        // Reports the matched portion's own unit name, not the wildcard name that found it.
        matchedPortion = new MatchedPortion(portionAmount.getUnitName(),multiplier);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {} for desired quantity = {}, given wildcard unit names = {}; what is actually matched: quantity = {}, unit name = {}",
          multiplier,desiredQuantity,wildcardUnitNames.toString(),portionQuantity,portionAmount == null ? "[null]" : portionAmount.getUnitName());
    }
    
    return matchedPortion;
  }

  @Override
  public MatchedPortion getMultiplierViaSameDimensionPortion(Amount desiredAmount, Set<Amount> matched) {
    MatchedPortion   matchedPortion    = null;
    Float            multiplier        = 0f;
    
    Unit<? extends Quantity<?>> gramUnit = UnitHelper.getUnit("GRAM"); 
    Unit<? extends Quantity<?>> milliliterUnit = UnitHelper.getUnit("MILLILITER");
      
    Amount amountGram = getPortionAmount("GRAM");
    Amount amountMl = getPortionAmount("MILLILITER");


    // First case: a gram portion exists and the request is not a mass, so a volume request is
    // converted to milliliters.
    if (amountGram != null && !desiredAmount.isCompatible(gramUnit)) {
      if (desiredAmount.isCompatible(milliliterUnit)) {
        Float quantityInMl; 
        quantityInMl = desiredAmount.convertTo(milliliterUnit);
        if (amountMl != null) {
          multiplier = quantityInMl / amountMl.getValue().floatValue();
        } else {
          // No milliliter portion, so the milliliter figure is divided by the gram portion's
          // quantity directly.
          multiplier = quantityInMl / amountGram.getValue().floatValue();
        }
        
        matched.add(AmountFactory.createAmount(quantityInMl,"GRAM", gramUnit));
        matchedPortion = new MatchedPortion("GRAM",multiplier);
      }
    } else {
      // Also reached for a mass request when a gram portion exists; it then matches only if a
      // milliliter portion exists too, dividing by the gram portion.
      if (amountMl != null && !desiredAmount.isCompatible(milliliterUnit)) {
        if (desiredAmount.isCompatible(gramUnit)) {
          Float quantityInGram;
          quantityInGram = desiredAmount.convertTo(gramUnit);
          if (amountGram != null) {
            multiplier = quantityInGram / amountGram.getValue().floatValue();
          } else {
            multiplier = quantityInGram / amountMl.getValue().floatValue();
          }
          
          matched.add(AmountFactory.createAmount(quantityInGram,"MILLILITER", milliliterUnit));
          matchedPortion = new MatchedPortion("MILLILITER",multiplier);
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("multiplier = {} for desired amount = {}",multiplier,desiredAmount.toString());
    }

    return matchedPortion;
  }

  
  /**
   * The only data method that copes with a missing profile; the others dereference it and fail
   * when none is set.
   */
  @Override
  public Boolean hasData() {
    return getNutritionProfile() != null;
  }

  /*
   * Start data access methods
   */
  @Override
  public Integer getId() {
    return getNutritionProfile().getPId();
  }

  @Override
  public String getDescriptor() {
    return getNutritionProfile().getDescriptor();
  }

  public String getSource() {
    return getNutritionProfile().getSource();
  }

  @Override
  public Integer getNumNutrients() {
    return getNutritionProfile().getNutrition().getNutrientCount();
  }

  @Override 
  public Collection<? extends NutrientIf> getNutrientIfs() {
    return getNutritionProfile().getNutrition().getNutrientIfs();
  }

  public Integer getNumPortions() {
    return getNutritionProfile().getNutrition().getPortionCount();
  }

  @Override
  public Collection<String> getPortionUnits() {
    // Upper-casing into a set merges names that differ only in case, and the original order is
    // lost.
    return getNutritionProfile().getNutrition().getPortionUnits()
            .stream().map(s -> s.toUpperCase()).collect(Collectors.toSet());
  }
  
  @Override
  public String getPortionUnitsAsString() {
    return getNutritionProfile().getNutrition().getPortionUnitsAsString();
  }

  @Override
  public String getPortionMapAsString() {
    return getNutritionProfile().getNutrition().getPortionMapAsString();
  }

  /**
   * Always reports the OK constant; no request status is tracked here.
   */
  @Override
  public Integer getStatusCode() {
    return WebIf.ok_c;
  }

  /**
   * Portion count is read only for the debug line; the summary itself shows descriptor, source, id
   * and nutrient count.
   */
  @Override
  public String getStatusSummary() {
    Integer nutrientCount = getNumNutrients();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("# Nutrients: {}, " + "# Portions: {}",nutrientCount,getNumPortions());
    }

    StringBuilder disposition = new StringBuilder();
    disposition.append(" Profile: ");
    disposition.append(getDescriptor());
    disposition.append(" (");
    disposition.append("ID: ");disposition.append(getSource());
    disposition.append(":"); disposition.append(getId().toString());
    disposition.append(")");
    disposition.append(";  ");
    disposition.append("Status: OK");
    disposition.append(";  ");
    disposition.append("# Nutrients: "); disposition.append(String.valueOf(nutrientCount));
    disposition.append(".");

    return disposition.toString();
  }

  /**
   * The shared backing state for every lookup and for the portions added by the conversion
   * strategies.
   */
  private NutritionProfileCoIf nutritionProfile = null;
  
  /*
   * Start constructors 
   */
  public NutritionApi() {
    // Leaves no profile, so hasData returns false until setNutritionProfile is called.
    nutritionProfile = null;
  }
  
  public NutritionApi(NutritionProfileCoIf nutritionProfile) {
    setNutritionProfile(nutritionProfile);
  }

  /*
   * Start accessors
   */
  public NutritionProfileCoIf getNutritionProfile() {
    return nutritionProfile;
  }

  public void setNutritionProfile(NutritionProfileCoIf profile) {
    this.nutritionProfile = profile;
  }

    
  /**
   * Exact lookup by name; the matching rules belong to the nutrition object.
   */
  public Amount getPortionData(String desiredUnitName) {
    return getNutritionProfile().getNutrition().getPortionData(desiredUnitName);
  }

  /*
   * Looks at portion descriptions in nutrition for one that contains the given desiredUnitName.
   */
  private Amount getPortionDataViaContains(String desiredUnitName) {
    Amount match = null;

    // Both sides are upper-cased so the containment test ignores case.
    String desiredUnitNameUc = desiredUnitName.toUpperCase();
    Iterator<String> it = getPortionDescriptions().iterator();
    // Stops at the first containing description, in the description set's iteration order.
    while (it.hasNext() && match == null) {
      String description = it.next();
      String descriptionUc = description.toUpperCase();
      if (descriptionUc.contains(desiredUnitNameUc)) {
        // The original description, not the upper-cased one, is the lookup key.
        match = getPortionData(description);
      }
    }

    return match;
  }
  
  private Amount getPortionDataByCompatibleUnitName(String desiredUnitName) {
    return getNutritionProfile().getNutrition().getPortionDataByCompatibleUnitName(desiredUnitName);
  }

  private Amount getPortionAmount(String descriptor) {
    // A separate lookup from getPortionData; the wildcard and same-dimension strategies use this
    // one.
    return getNutritionProfile().getNutrition().getPortion(descriptor);
  }

  private void addPortionAmount(String desiredUnitName,Amount amount) {
    // Changes the shared nutrition data, so the new portion is visible to every later lookup on
    // this profile.
    getNutritionProfile().getNutrition().addPortion(desiredUnitName, amount);
  }

  public Set<String> getPortionDescriptions() {
    return getNutritionProfile().getNutrition().getPortionDescriptions();
  }

  public Set<Entry<String,Amount>> getPortionEntries() {
    return getNutritionProfile().getNutrition().getPortionEntries();
  }

  public Set<Amount> getPortions() {
    // A LinkedHashSet keeps the entry order, while amounts that are equal under Amount's equality
    // collapse into one.
    Set<Amount> amounts = new LinkedHashSet<>();
    
    getPortionEntries().forEach((e) -> amounts.add(e.getValue()));
    
    return amounts;
  }
}
