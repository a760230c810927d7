/*
 * Collects one food's nutrition facts: a descriptor, a lower-cased state, portions keyed by
 * upper-cased descriptor, and nutrients keyed by upper-cased name. After reset() both maps are
 * sorted TreeMaps. Portions and nutrients arrive either as ready Amount or FoodNutrient objects,
 * or as raw descriptor, quantity and unit-name parts that UnitHelper.getUnit and AmountFactory
 * turn into Amounts; parts whose unit does not resolve are dropped without error. The set-style
 * methods clear a map before adding, while the add-style methods merge into what is already there.
 * Portion lookups and purgePortion scan the components set returned by getPortions().
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NutritionData implements NutritionCoIf {
    private static final Class<NutritionProfile> class_c = (Class<NutritionProfile>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(NutritionData.class_c);

    private String descriptor;

    /**
     * Holds either the empty string or a lower-cased value, as setState enforces; only the
     * map-taking factory stores a state unchanged.
     */
    private String state;
    /**
     * addPortion upper-cases keys, so adding "cup" and then "CUP" leaves one entry, the second
     * replacing the first; setPortionMap and the map-taking factory install the caller's map as it
     * is.
     */
    private Map<String, Amount> portionMap;
    /**
     * Keyed by the upper-cased nutrient name, so "Protein" and "PROTEIN" share one entry, and
     * getNutrientAmount upper-cases its argument to find it.
     */
    private Map<String, FoodNutrient> nutrientMap;

    // constructor
    public NutritionData(){
        reset();
    }
    /**
     * Adopts the given maps themselves and skips reset(), so the descriptor stays null and the
     * state is kept as passed rather than lower-cased.
     */
    private NutritionData(String state, Map<String, Amount> portions, Map<String, FoodNutrient> nutrients){
        this.state = state;
        this.portionMap = portions;
        this.nutrientMap = nutrients;

        // A non-empty map with no entry under Lit.defaultUC_c gets one: GRAM is preferred, then
        // MILLILITER, then the first value the iterator yields. For example {CUP, GRAM} gains a
        // default equal to the GRAM amount. The entry is written into the caller's map, since it
        // is the same object; an empty map gets no default.
        if(!portions.isEmpty() && (this.portionMap.get(Lit.defaultUC_c) == null)){

            Amount defaultPortion = this.portionMap.get("GRAM");
            if(defaultPortion == null)
                defaultPortion = this.portionMap.get("MILLILITER");
            if(defaultPortion == null)
                defaultPortion = portions.values().iterator().next();
            if(defaultPortion != null)
                this.portionMap.put(Lit.defaultUC_c, defaultPortion);
        }
    }

    public static NutritionData create(){
        return new NutritionData();
    }
    /**
     * Builds on a reset instance, so any field not passed keeps its reset value.
     */
    public static NutritionData create(String descriptor, String state, Amount portion, Map<String, FoodNutrient> nutrients){
        NutritionData data = create();
        data.setDescriptor(descriptor);

        // A null state leaves the empty string set by reset().
        if(state != null)
            data.setState(state);
        data.setPortion(portion);
        // The caller's map becomes the nutrient map itself, so later addNutrient calls on this
        // object also write into that map.
        data.setNutrientMap(nutrients);
        return data;
    }
    /**
     * Nutrients go through setNutrients(Collection), which merges; on this fresh instance that
     * fills an empty map and skips components whose unit does not resolve.
     */
    public static NutritionData create(String descriptor, String state, Amount portion, Collection<NutrientComponents> nutrients){
        NutritionData data = create();
        data.setDescriptor(descriptor);
        data.setState(state);
        data.setPortion(portion);
        data.setNutrients(nutrients);

        return data;
    }
    /**
     * Unlike the other factories, this one skips reset() and stores the maps by reference; the
     * private constructor chooses the default portion.
     */
    public static NutritionData create(String state, Map<String, Amount> portions, Map<String, FoodNutrient> nutrients){
        return new NutritionData(state, portions, nutrients);
    }



    /**
     * Fresh TreeMaps keep keys sorted, so map iteration follows key order.
     */
    private void reset(){
        this.descriptor = "";
        this.state = "";
        this.portionMap = new TreeMap<>();
        this.nutrientMap = new TreeMap<>();
    }
    @Override
    public String getDescriptor() {
        return this.descriptor;
    }
    @Override
    public Boolean setDescriptor(String value) {
        this.descriptor = value;
        return true;
    }
    @Override
    public Logger getLogger(){return logger_c;}



    @Override
    public String getState() {
        return this.state;
    }
    /**
     * A blank or null value stores "", and anything else is lower-cased, so "RAW" and "raw" end up
     * equal.
     */
    @Override
    public void setState(String value) {
        if(Strings.isBlank(value))
            this.state = "";
        else
            this.state = value.toLowerCase();
    }
    @Override
    public Map<String, Amount> getPortionMap() {
        return this.portionMap;
    }
    @Override
    public void setPortionMap(Map<String, Amount> portions) {
        this.portionMap = portions;
    }
    /**
     * Blank descriptors and null amounts are ignored; an existing entry under the same upper-cased
     * key is replaced.
     */
    @Override
    public void addPortion(String descriptor, Amount amount) {
        if(Strings.isNotBlank(descriptor) && amount != null)
            this.portionMap.put(descriptor.toUpperCase(), amount);
    }
    /**
     * Resolves the unit by name through UnitHelper and silently skips the portion if it comes back
     * null. A blank descriptor passes this null check but is then dropped by addPortion(String,
     * Amount).
     */
    public void addPortion(String descriptor, String unitName, Float quantity){
        if((descriptor != null) && (unitName != null) && (quantity != null)) {
            Unit<?> unit = UnitHelper.getUnit(unitName);
            if(unit != null) {
                addPortion(descriptor, AmountFactory.createAmount(quantity, unitName, unit));
            }
        }
    }
    private void addPortion(Utility.PortionComponents p){
        if (p != null)
            addPortion(p.descriptor(), p.unitName(), p.quantity());
    }
    /**
     * Returns the current portions minus those whose unit name matches unitName ignoring case, and
     * leaves portionMap itself unchanged. With three portions, one in "cup", purgePortion("CUP")
     * returns the other two. With no "cup" portion, the filtered size equals the existing size and
     * the result is null.
     */
    public Set<Utility.PortionComponents> purgePortion(String unitName) {
        Set<Utility.PortionComponents> filteredPortions = new HashSet<>();
        int existingSize = -1;

        if(Strings.isNotBlank(unitName)){
            // filter out the unitName
            Set<Utility.PortionComponents> existingPortions = getPortions();
            existingSize = existingPortions.size();
            for(Utility.PortionComponents p : existingPortions){
                if(!(unitName.equalsIgnoreCase(p.unitName())))
                    filteredPortions.add(p);
            }
        }

        // existingSize stays -1 for a blank unitName, so 0 < -1 fails and null is returned.
        return ((filteredPortions.size() < existingSize) ? filteredPortions : null);
    }
    /**
     * Map.remove(key, value) removes only when the key currently maps to an equal amount, so a
     * matching descriptor holding a different amount is kept.
     */
    @Override
    public void removePortion(String descriptor, Amount amount) {
        if(Strings.isNotBlank(descriptor) && amount != null)
            this.portionMap.remove(descriptor.toUpperCase(), amount);
    }
    /**
     * Merges into the current portions without clearing, through the unit-name path that skips
     * units that do not resolve.
     */
    public void addPortions(Collection<Utility.PortionComponents> portions) {
        if(portions != null)
            portions.forEach(p -> {
                    addPortion(p.descriptor(), p.unitName(), p.quantity());
                });
    }
    /**
     * Clears first, so a portion whose unit does not resolve is lost rather than kept from before.
     */
    public void setPortionComponents(Set<Utility.PortionComponents> portions){
        if(portions != null) {
            clearPortions();
            portions.forEach(p -> {addPortion(p);});
        }
    }
    /**
     * Replaces all portions with ready Amounts, so no unit lookup happens here; blank descriptors
     * are still dropped.
     */
    @Override
    public void setPortions(Set<Utility.DescribedPortion> portions){
        if(portions != null) {
            clearPortions();
            portions.forEach(p -> {addPortion(p.descriptor(), p.portion());});
        }
    }
    @Override
    public void replacePortions(Set<Utility.PortionComponents> portions){
        if(portions != null) {
            clearPortions();
            for(Utility.PortionComponents p : portions){
                String unitName = p.unitName();
                // Unlike setPortionComponents, this takes the unit from FoodUnit.getBaseUnit
                // rather than UnitHelper.getUnit and hands every component on to AmountFactory.
                Unit<?> unit = FoodUnit.getBaseUnit(unitName);
                addPortion(p.descriptor(), AmountFactory.createAmount(p.quantity(), unitName, unit));
            }
        }
    }
    @Override
    public void clearPortions() {
        this.portionMap.clear();
    }




    /**
     * Returns the first portion whose descriptor matches ignoring case, in the iteration order of
     * getPortions(); the loop condition stops once one is found. A null descriptor or no match
     * gives null.
     */
    public Utility.PortionComponents getPortionViaDescriptor(String descriptor){
        Utility.PortionComponents portion = null;

        if(descriptor != null)
            for(Iterator<Utility.PortionComponents> it = getPortions().iterator(); it.hasNext() && (portion == null);) {
                Utility.PortionComponents p = it.next();
                if (descriptor.equalsIgnoreCase(p.descriptor()))
                    portion = p;
            }

        return portion;
    }
    /**
     * Same scan as getPortionViaDescriptor but matched on unit name, so when several portions
     * share a unit only the first one met is returned.
     */
    public Utility.PortionComponents getPortionViaUnitName(String unitName){
        Utility.PortionComponents portion = null;

        if(unitName != null)
            for(Iterator<Utility.PortionComponents> it = getPortions().iterator(); it.hasNext() && (portion == null);) {
                Utility.PortionComponents p = it.next();
                if (unitName.equalsIgnoreCase(p.unitName()))
                    portion = p;
            }

        return portion;
    }




    @Override
    public Map<String, FoodNutrient> getNutrientMap() {
        return nutrientMap;
    }
    @Override
    public void setNutrientMap(Map<String, FoodNutrient> nutrients) {
        this.nutrientMap = nutrients;
    }



    /**
     * Flattens each nutrient into its map key, its amount as a float and its unit name; the key is
     * the upper-cased name, and the HashSet result has no set order.
     */
    public Collection<NutrientComponents> getNutrientComponents(){
        Collection<NutrientComponents> nutrients = new HashSet<>();

        for(Map.Entry<String, FoodNutrient> e : this.nutrientMap.entrySet()){
            String descriptor = e.getKey();
            FoodNutrient fn = e.getValue();

            Amount amount = fn.getAmount();
            nutrients.add(new NutrientComponents(descriptor, amount.getValue().floatValue(), amount.getUnitName()));
        }

        return nutrients;
    }
    /**
     * Merges without clearing; an argument whose static type is Set selects the clearing overload
     * below instead.
     */
    public void setNutrients(Collection<NutrientComponents> nutrients){
        if(nutrients != null)
            nutrients.forEach(n -> {
                    addNutrient(n);
                });
    }
    /**
     * Returns false and adds nothing when any argument is null or the unit name does not resolve
     * through UnitHelper; otherwise the new nutrient replaces any with the same upper-cased name.
     */
    @Override
    public Boolean addNutrient(String nutrientName, Float quantity, String unitName){
        Boolean success = false;

        if(nutrientName != null && quantity != null && unitName != null){
            Unit<?> unit = UnitHelper.getUnit(unitName);
            if(unit != null) {
                Amount amount = AmountFactory.createAmount(quantity, unitName, unit);
                FoodNutrient fn = new FoodNutrient(nutrientName, amount);
                addNutrient(fn);
                success = true;
            }
        }

        return success;
    }
    /**
     * Nutrients with a blank name are ignored; because the key is the upper-cased name, a later
     * nutrient of the same name replaces the earlier one.
     */
    @Override
    public void addNutrient(FoodNutrient fn){
        if(fn != null)
            if(Strings.isNotBlank(fn.getName_i()))
                this.nutrientMap.put(fn.getName_i().toUpperCase(), fn);
    }
    private void addNutrient(NutrientComponents n){
        addNutrient(n.descriptor(), n.quantity(), n.unitName());
    }
    /**
     * Clears the map first, so afterwards it holds only the given components whose units resolve.
     */
    public void setNutrients(Set<NutrientComponents> nutrients){
        if(nutrients != null) {
            clearNutrients();
            nutrients.forEach(n -> {
                    addNutrient(n);
                });
        }
    }
    /**
     * Merges the same way as setNutrients(Collection), keeping existing nutrients with other
     * names.
     */
    @Override
    public void addNutrients(Collection<NutrientComponents> nutrients){
        if(nutrients != null)
            nutrients.forEach(n -> {
                    addNutrient(n);
                });
    }
    private void clearNutrients(){
        this.nutrientMap.clear();
    }
    @Override
    public Integer getNutrientCount(){
        return getNutrientMap().size();
    }

    /**
     * The name must not be null, since it is upper-cased before the lookup; a missing nutrient
     * gives null.
     */
    @Override
    public Amount getNutrientAmount(String nutrientName){
        Amount amount = null;

        FoodNutrient fn = this.nutrientMap.get(nutrientName.toUpperCase());
        if(fn != null)
            amount = fn.getAmount();

        return amount;
    }
    /**
     * Tests for blank first, so a null or blank name returns false instead of reaching
     * getNutrientAmount.
     */
    @Override
    public Boolean isNutrientPresent(String nutrientName){
        Boolean present = false;

        if(Strings.isNotBlank(nutrientName))
            if(getNutrientAmount(nutrientName) != null)
                present = true;

        return present;
    }
}
