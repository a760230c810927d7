package org.prisavel.cuttingboard.interfaces.operation;

import java.util.Collection;
import java.util.Set;

import javax.measure.Quantity;

import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.utility.measure.Amount;

/**
 * Each lookup method returns a multiplier matched by a different strategy. The methods are tried
 * by unit, by food, by variety, by compatible unit, via a bridge edible, by wildcard unit, and by
 * same-dimension size.
 */
public interface NutritionApiIf
{
    Class<?> getType();
    String getTitle();
    String getUiCodes();
    Amount getDefaultPortion();

    // return nutritional coefficient (multiplier) per unit portion
    MatchedPortion getMultiplierFromUnitPortion(Float quantity, String unit);
    // return nutritional coefficient (multiplier) matched on the given food
    MatchedPortion getMultiplierViaFoodPortion(Float quantity, String foodName);
    // return nutritional coefficient (multiplier) matched on any food variety
    MatchedPortion getMultiplierViaAnyFoodVarietyPortion(Float quantity, String name);
    // matched on a compatible measurement unit
    <Q extends Quantity<Q>> MatchedPortion getMultiplierViaCompatiblePortion(Amount portion, String unit);
    // convert via a bridge portion of the given edible
    MatchedPortion getMultiplierViaBridgePortion(Amount portion, Edible edible);
    // convert vague items like "1 each" or "1 whole" by unit relation
    MatchedPortion getMultiplierViaWildcardPortion(Float quantity, Set<String> unitSearchSet, Set<Amount> portions);
    // convert items by same dimension, different size
    MatchedPortion getMultiplierViaSameDimensionPortion(Amount portion, Set<Amount> portions);

    Boolean hasData();
    Integer getId();
    String getDescriptor();
    Integer getNumNutrients();
    Collection<? extends NutrientIf> getNutrientIfs();
    Collection<String> getPortionUnits();
    String getPortionUnitsAsString();
    String getPortionMapAsString();
    Integer getStatusCode();
    String getStatusSummary();

    /**
     * The descriptor names the portion that matched, and the multiplier scales nutrition values
     * for the requested quantity.
     */
    record MatchedPortion(String descriptor, Float multiplier) {}
}
