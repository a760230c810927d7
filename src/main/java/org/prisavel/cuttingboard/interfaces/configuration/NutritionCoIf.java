/*
 * Defines the contract for a set of nutrition data: a descriptor, a state string, a map of named
 * portion amounts and a map of nutrients keyed by descriptor, with implementors supplying the
 * maps, setters and logger. The default methods build lookups, set conversions and display strings
 * on top of those two maps, so every read goes through getPortionMap or getNutrientMap. The
 * unnamed default portion is stored under Lit.defaultUC_c. getNutritionSummaryData combines
 * calculateCalories with the fat, cholesterol, sodium, carbohydrate and protein amounts, each
 * multiplied by a factor. update writes the state, default portion and nutrients in that order,
 * and setOutdated toggles an "o" flag inside the state string.
 */
package org.prisavel.cuttingboard.interfaces.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.contexts.requests.NutritionSummaryData;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;

public interface NutritionCoIf {
    /**
     * Lower bounds used by isValid: a data set needs at least this many portions and this many
     * nutrients.
     */
    static final Integer minNumberOfPortions_c = 1;
    static final Integer minNumberOfNutrients_c = 1;

    Logger getLogger();

    // Getters and Setters.
    String getDescriptor();
    Boolean setDescriptor(String descriptor);
    String getState();
    void setState(String state);

    /** Get a map of the defined portion quantities. */
    Map<String, Amount> getPortionMap();
    void setPortionMap(Map<String, Amount> portionMap);
    void addPortion(String descriptor, Amount portion);
    void removePortion(String descriptor, Amount portion);
    void setPortions(Set<Utility.DescribedPortion> portions);
    void replacePortions(Set<Utility.PortionComponents> portions);
    void clearPortions();

    /** Get a map of the defined nutrients. */
    Map<String, FoodNutrient> getNutrientMap();

    void setNutrientMap(Map<String, FoodNutrient> nutrientMap);
    void addNutrient(FoodNutrient nutrient);
    Boolean addNutrient(String nutrientDescriptor, Float quantity, String unitName);
    Boolean isNutrientPresent(String nutrientDescriptor);

    /**
     * Empties both portions and nutrients; descriptor and state are left as they are.
     */
    default void clear() {
        clearPortions();
        clearNutrientMap();
    }

    /**
     * Returns null when the portion map is null or has no entry under the default key.
     */
    default Amount getPortion() {
        // Always get the default portion quantity.
        Amount portion = null;
        Map<String, Amount> pMap = getPortionMap();
        if (pMap != null) {
            portion = pMap.get(Lit.defaultUC_c);
        }
        return portion;
    }
    /**
     * A null portion is ignored, so an existing default portion is kept rather than removed.
     */
    default void setPortion(Amount portion) {
        // Always set the default portion quantity.
        if (portion != null) {
            addPortion(Lit.defaultUC_c, portion);
        }
    }

    /** Find a Portion by its upper-cased descriptor, falling back to a match on unit name. */
    default Amount getPortionData(String descriptor) {
        // Three passes: exact upper-cased key, then any key equal ignoring case, then a portion
        // whose unit name matches. For example "cup" first tries key "CUP"; if the map holds "Cup"
        // the loop finds it; failing both, a portion measured in a unit named "cup" is returned.
        Amount amount = getPortion(descriptor.toUpperCase());
        for (String d : getPortionDescriptions()) { // imported portions keep their capitalized descriptors
            // The loop keeps running after a hit, but the null check keeps the first match.
            if (amount == null && d.equalsIgnoreCase(descriptor)) amount = getPortion(d);
        }
        if (amount == null) {
            // Unable to find the descriptor directly. Try using the descriptor as a unit name.
            amount = getPortionDataByUnitName(descriptor);
        }
        return amount;
    }

    /**
     * Returns the first portion whose description contains the descriptor, ignoring case, so "cup"
     * matches "1 CUP, chopped". Which match wins among several depends on the map's key iteration
     * order; null when none match.
     */
    default Amount getPortionDataViaContains(String descriptor) {
        Amount match = null;
        String descriptorUc = descriptor.toUpperCase();
        Iterator<String> it = getPortionDescriptions().iterator();
        while (it.hasNext() && match == null) {
            String description = it.next();

            String descriptionUc = description.toUpperCase();
            if (descriptionUc.contains(descriptorUc)) {
                match = getPortion(description);
            }
        }
        return match;
    }

    /** Case sensitive search for the specific descriptor. */
    default Amount getPortion(String descriptor) {
        // Exact, case sensitive key lookup with no fallback, unlike getPortionData.
        return getPortionMap().get(descriptor);
    }

    /** Case insensitive search for a portion quantity by unit name. */
    default Amount getPortionDataByUnitName(String unitName) {
        Amount match = null;
        Iterator<String> it = getPortionDescriptions().iterator();
        while (it.hasNext() && match == null) {
            String description = it.next();

            Amount amount = getPortion(description);
            if (amount != null) {
                if (amount.getUnitName().equalsIgnoreCase(unitName)) {
                    match = amount;
                }
            }
        }
        return match;
    }

    /**
     * Matches by unit compatibility rather than by name, so any portion whose amount is compatible
     * with the resolved unit qualifies; the first one in key order is returned.
     */
    default Amount getPortionDataByCompatibleUnitName(String unitName) {
        Amount match = null;
        Unit<?> foodUnit = UnitHelper.getUnit(unitName);
        if (foodUnit != null) {
            Iterator<String> it = getPortionDescriptions().iterator();
            while (it.hasNext() && match == null) {
                String description = it.next();

                Amount amount = getPortion(description);
                if (amount != null) {
                    if (amount.isCompatible(foodUnit)) {
                        match = amount;
                    }
                }
            }
        } else {
            // An unresolvable unit name is logged and yields null, the same result as finding no
            // compatible portion.
            if (getLogger().isErrorEnabled()) {
                getLogger().error("Unable to lookup unit for unit name, {}",
                        Utility.out(unitName));
            }
        }
        return match;
    }

    default Set<String> getPortionDescriptions() {
        return getPortionMap().keySet();
    }

    default Set<Map.Entry<String, Amount>> getPortionEntries() {
        return getPortionMap().entrySet();
    }

    default Integer getPortionCount() {
        return getPortionMap().size();
    }

    /** Get a Set of the defined portion quantities with their descriptions. */
    default Set<Utility.DescribedPortion> getPortionsAsSet() {
        Set<Utility.DescribedPortion> portions = new LinkedHashSet<Utility.DescribedPortion>(
                Arrays.asList(new Utility.DescribedPortion[]{}));
        for (Map.Entry<String, Amount> portion : getPortionEntries()) {
            portions.add(new Utility.DescribedPortion(portion.getKey(), portion.getValue()));
        }
        return portions;
    }
    /**
     * Same data as getPortions but as a LinkedHashSet, so the map's entry order is kept; the
     * quantity is narrowed to float.
     */
    default Set<Utility.PortionComponents> getPortionSet() {
        Set<Utility.PortionComponents> portions = new LinkedHashSet<Utility.PortionComponents>(
                Arrays.asList(new Utility.PortionComponents[]{}));
        for (Map.Entry<String, Amount> portion : getPortionEntries()) {
            Amount a = portion.getValue();
            portions.add(new Utility.PortionComponents(portion.getKey(), a.getUnitName(), a.getValue().floatValue()));
        }
        return portions;
    }
    default String getPortionMapAsString() {
        return getPortionMap().toString();
    }

    default String getPortionsDemarcated(){
        return UiUtility.getPortionsDemarcated(getPortions());
    }

    /**
     * Uses a plain HashSet, so the resulting order is not the map's order.
     */
    default Set<Utility.PortionComponents> getPortions() {
        Set<Utility.PortionComponents> portions = new HashSet<>();
        for (Map.Entry<String, Amount> e : getPortionMap().entrySet()) {
            String descriptor = e.getKey();
            Amount a = e.getValue();
            portions.add(new Utility.PortionComponents(descriptor, a.getUnitName(), a.getValue().floatValue()));
        }
        return portions;
    }

    /**
     * The base unit lookup only filters out unknown unit names; the descriptor is dropped and the
     * unit itself is not stored, the component gets a null third argument. Unknown units are
     * logged and skipped.
     */
    default Set<AmountComponents> getPortionsAsAmountComponents() {
        Set<AmountComponents> portions = new HashSet<>();
        for (Utility.PortionComponents p : getPortions()) {
            String unitName = p.unitName();
            Float quantity = p.quantity();
            Unit<?> u = FoodUnit.getBaseUnit(unitName);
            if (u != null) {
                portions.add(new AmountComponents(quantity, unitName, null));
            } else {
                getLogger().error("Unable to lookup unit keyword for unit name, {}",
                        unitName);
            }
        }
        return portions;
    }

    /**
     * Builds each component from the descriptor and its Amount directly, without any unit
     * validation.
     */
    default Set<AmountComponents> getPortionsDisplayable() {
        return getPortionMap().entrySet().stream()
            .map(e-> new AmountComponents(e.getKey(), e.getValue()))
            .collect(Collectors.toSet());
    }

    /**
     * Rebuilds every portion as a fresh Amount from its float quantity and the base unit resolved
     * for its unit name; portions whose unit cannot be resolved are logged and left out.
     */
    default Set<Utility.DescribedPortion> getPortionsAsAmount() {
        Set<Utility.DescribedPortion> portions = new HashSet<>();
        for (Utility.PortionComponents p : getPortions()) {
            String unitName = p.unitName();
            Float quantity = p.quantity();
            Unit<?> u = FoodUnit.getBaseUnit(unitName);
            if (u != null) {
                Amount a = AmountFactory.createAmount(quantity, unitName, u);
                portions.add(new Utility.DescribedPortion(p.descriptor(), a));
            } else {
                getLogger().error("Unable to lookup unit keyword for unit name, {}",
                        unitName);
            }
        }
        return portions;
    }

    /** Get a Collection of the unit keywords of the defined portion quantities.
     *
     */
    default Collection<String> getPortionUnits() {
        // A list, not a set, so two portions with the same unit contribute the unit twice.
        Collection<String> units = new ArrayList<String>();
        String unitName = null;
        for (Map.Entry<String, Amount> entry : getPortionMap().entrySet()) {
            unitName = entry.getValue().getUnit().getName();
            // A unit named "UNIQUE" (any case) does not describe the portion, so the portion's
            // descriptor is listed in its place.
            if (unitName.equalsIgnoreCase("UNIQUE")) {
                units.add(entry.getKey());
            } else {
                units.add(unitName);
            }
        }
        return units;
    }

    /** This format is for display purposes. Only first word is used to identify keyword.
     */
    default String getPortionUnitsAsString() {
        // Keeps only the first space-separated word of each descriptor; for keys "cup chopped" and
        // "slice" the result is "[cup,slice]".
        String displayableUnits = "[";
        Boolean first = true;
        for (String u : getPortionMap().keySet()) {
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

    default FoodNutrient getNutrient(String descriptor) {
        return getNutrientMap().get(descriptor);
    }

    /**
     * Replaces the whole nutrient set: the map is cleared first, then each component is rebuilt as
     * an Amount. A null collection leaves the existing nutrients untouched.
     */
    default void addNutrients(Collection<NutrientComponents> nutrients){
        if (nutrients != null) {
            // Clear the existing nutrients.
            clearNutrientMap();
            // Add nutrients back one by one.
            for (NutrientComponents n : nutrients) {
                String name = n.descriptor();
                Float quantity = n.quantity();
                String unitName = n.unitName();
                // After the clear, this lookup can only find a nutrient added earlier in this same
                // loop, so a repeated descriptor overwrites the earlier amount instead of adding a
                // second entry.
                FoodNutrient fn = getNutrient(name);
                Unit<?> unit = UnitHelper.getUnit(unitName);
                // Components whose unit name UnitHelper cannot resolve are dropped without
                // logging.
                if (unit != null) {
                    Amount a = AmountFactory.createAmount(quantity, unitName, unit);
                    if (fn != null) {
                        fn.setAmount(a);
                    } else {
                        addNutrient(new FoodNutrient(name, a));
                    }
                }
            }
        }
    }

    default void clearNutrientMap() {
        getNutrientMap().clear();
    }

    default Integer getNutrientCount() {
        return getNutrientMap().size();
    }

    default Collection<FoodNutrient> getNutrients() {
        return getNutrientMap().values();
    }

    /**
     * Same values as getNutrients, exposed through the NutrientIf view.
     */
    default Collection<? extends NutrientIf> getNutrientIfs() {
        return getNutrientMap().values();
    }

    default Amount getNutrientAmount(String descriptor) {
        Amount amount = null;
        // Blank descriptors return null without touching the map; otherwise only an exact key
        // match returns an amount.
        if (Strings.isNotBlank(descriptor)) {
            // Caller assumes descriptor is case sensitive.
            Map<String, FoodNutrient> nMap = getNutrientMap();
            if (nMap != null) {
                FoodNutrient fn = nMap.get(descriptor);
                if (fn != null) {
                    amount = fn.getAmount();
                }
            }
        }
        return amount;
    }

    /**
     * Missing nutrients return null and dump the nutrient map at debug level; when scale is true
     * the found amount is replaced by the result of Amount.scale().
     */
    default Amount getNutritionAmount(String nutrientName, Boolean scale) {
        Amount amount = getNutrientAmount(nutrientName);
        if (amount == null) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Is nutrient, {}. Nutrition map = {}",
                        nutrientName,
                        getNutrientMap()
                );
            }
        } else if (scale) {
            amount = amount.scale();
        }
        return amount;
    }

    /**
     * Keyed by each nutrient's own name rather than the map key, in the map's value order.
     */
    default Set<Utility.DescribedAmount> getNutrientAmounts() {
        Set<Utility.DescribedAmount> entries = new LinkedHashSet<>();
        Map<String, FoodNutrient> nMap = getNutrientMap();
        if (nMap != null) {
            nMap.values().forEach(n->{
                entries.add(new Utility.DescribedAmount(n.getName_i(), n.getAmount()));
            });
        }
        return entries;
    }

    default Set<AmountComponents> getNutrientAmountsDisplayable() {
        Set<AmountComponents> entries = new LinkedHashSet<>();
        Map<String, FoodNutrient> nMap = getNutrientMap();
        if (nMap != null) {
            nMap.values().forEach(n->{
                entries.add(new AmountComponents(n.getName_i(), n.getAmount()));
            });
        }
        return entries;
    }

    /**
     * Every amount in the summary is multiplied by the factor. For example, with factor 2 and
     * Protein 10, protein is set to 20. A null or negative factor becomes 0, which zeroes every
     * scaled value.
     */
    default NutritionSummaryData getNutritionSummaryData(Float factor) {
        NutritionSummaryData ns = new NutritionSummaryData();

        // Validate the factor.
        Float f = factor;
        if ((f == null) || (f < 0)) {
            if (getLogger().isErrorEnabled()) {
                getLogger().error("factor value, {}, is illegal. Defaulting to zero.",
                        Utility.out(f)
                );
            }
            f = 0.0f;
        }

        Integer numNutrientAmounts = getNutrientCount();

        // Verify the recipe has valid nutrition data.
        if (numNutrientAmounts.intValue() == 0) {
            // Missing nutrition only posts a warning; the summary is still built and returned with
            // whatever values can be found.
            ResourceManager.postStatusWarn(TextI18n.getString("ControllerRecipe.NO_NUTRITION_DEFINED"));
        }

        Amount nutrientAmount;

        // Calculate calories and scale them by the factor.
        Float calories = calculateCalories();
        String calorieName = "KCAL";
        Unit<?> calorieUnit = FoodUnit.getUnit(calorieName);
        // This KCAL amount holds the unscaled calories, truncated to a whole number, and is only
        // read by the trace log below before being overwritten.
        nutrientAmount = AmountFactory.createAmount(Long.valueOf(calories.longValue()), calorieName, calorieUnit);
        calories *= f;
        ns.setCalories(calories);

        // Get fat
        String availableFatDescriptor = (isNutrientPresent("Total lipid (fat)") ? "Total lipid (fat)" : "Total fat (NLEA)");
        if (getLogger().isTraceEnabled()) {
            getLogger().trace("{} nutrients in data set; calories: nutrition = {}, portion = {}; using FAT descriptor, {}, for lookup",
                    numNutrientAmounts,
                    nutrientAmount.getValue().floatValue(),
                    calories,
                    availableFatDescriptor
            );
        }
        // Amounts are used unscaled and in whatever unit they were stored in; only the factor is
        // applied.
        nutrientAmount = getNutritionAmount(availableFatDescriptor, false);
        if (nutrientAmount != null) {
            ns.setFat(nutrientAmount.getValue().floatValue() * f);
        } else {
            getLogger().debug("Unable to retrieve nutrient amount for {}, nor for, {}",
                    "Total lipid (fat)",
                    "Total fat (NLEA)"
            );
        }

        // Get cholesterol.
        nutrientAmount = getNutritionAmount("Cholesterol", false);
        if (nutrientAmount != null) {
            ns.setCholesterol(nutrientAmount.getValue().floatValue() * f);
        } else {
            getLogger().debug("Unable to retrieve nutrient amount for {}",
                    "Cholesterol"
            );
        }

        // Get sodium.
        nutrientAmount = getNutritionAmount("Sodium", false);
        if (nutrientAmount != null) {
            ns.setSodium(nutrientAmount.getValue().floatValue() * f);
        } else {
            getLogger().debug("Unable to retrieve nutrient amount for {}",
                    "Sodium"
            );
        }

        // Get carbohydrate.
        nutrientAmount = getNutritionAmount("Carbohydrate", false);
        if (nutrientAmount != null) {
            ns.setCarbohydrate(nutrientAmount.getValue().floatValue() * f);
        } else {
            getLogger().debug("Unable to retrieve nutrient amount for {}",
                    "Carbohydrate"
            );
        }

        // Get protein.
        nutrientAmount = getNutritionAmount("Protein", false);
        if (nutrientAmount != null) {
            ns.setProtein(nutrientAmount.getValue().floatValue() * f);
        } else {
            getLogger().debug("Unable to retrieve nutrient amount for {}",
                    "Protein"
                    );
        }

        return ns;
    }

    /**
     * Nothing is written unless a portion is given and at least one nutrient is supplied; on
     * failure the state is left unchanged and false is returned. The inputs are logged at debug
     * level either way.
     */
    default Boolean update(String state, Amount portion, Collection<NutrientComponents> nutrients) {
        Boolean success = false;
        if ((portion != null) && (nutrients.size() > 0)) {
            setState(state);
            setPortion(portion);
            addNutrients(nutrients);
            success = true;
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("portion = {}, nutrients = {}",
                    Utility.out(portion),
                    Utility.out(nutrients)
            );
        }
        return success;
    }
    /**
     * The "o" marker is appended once, so a state of "v" becomes "vo"; clearing removes every "o"
     * character from the state, wherever it appears.
     */
    default void setOutdated(Boolean outdated) {
        String state = getState();
        if (outdated) {
            if (!state.contains("o")) {
                state += "o";
                setState(state);
            }
        } else {
            state = state.replace("o", "");
            setState(state);
        }
    }

    /**
     * True only when both maps exist and meet the minimum counts defined above.
     */
    default Boolean isValid() {
        Boolean valid = false;
        Map<String, Amount> pMap = getPortionMap();
        Map<String, FoodNutrient> nMap = getNutrientMap();
        if ((pMap != null) && (pMap.size() >= minNumberOfPortions_c)) {
            if ((nMap != null) && (nMap.size() >= minNumberOfNutrients_c)) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Atwater energy values take priority over the plain Energy entries whenever present, the
     * specific factors before the general ones. For example, with "Energy (KCAL)" 250 and "Energy
     * (Atwater General Factors)" 240 the result is 240. With only "Energy (KJ)", kilojoules are
     * divided by kJoulePerKCalorie_c. With no energy entry at all the result is -1.
     */
    default Float calculateCalories() {
        Amount amount = null;
        Float atwaterCalories = null;
        if ((amount = getNutrientAmount("Energy (Atwater Specific Factors)")) != null) {
            atwaterCalories = amount.getValue().floatValue();
        } else if ((amount = getNutrientAmount("Energy (Atwater General Factors)")) != null) {
            atwaterCalories = amount.getValue().floatValue();
        }
        Float calories = null;
        if ((amount = getNutrientAmount("Energy (KCAL)")) != null) {
            calories = amount.getValue().floatValue();
        } else if ((amount = getNutrientAmount("Energy (KJ)")) != null) {
            calories = amount.getValue().floatValue() / FoodUnitReference.kJoulePerKCalorie_c;
        }
        if (calories == null) {
            if (atwaterCalories == null) {
                calories = -1.0f;
            } else {
                calories = atwaterCalories;
            }
        } else {
            if (atwaterCalories != null) {
                calories = atwaterCalories;
            }
        }
        return calories;
    }

    /**
     * Plain input for addNutrients and update: descriptor, quantity and unit name, resolved into
     * an Amount only when added.
     */
    record NutrientComponents(String descriptor, Float quantity, String unitName) {
    }

    record NutritionSearch(String nutrientDescriptor, Amount amountDesired, String sourceDescriptor) {
    }
}
