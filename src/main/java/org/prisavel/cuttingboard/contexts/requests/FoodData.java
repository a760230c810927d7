/*
 * Carries a food's request data: inherited keyword fields, a conversion-profile reference, an
 * unprepared yield and an ordered group of substitutes. The profile can be given in two ways, as a
 * descriptor resolved through ConversionProfile.get or as embedded ConversionProfileData, and
 * getConversions prefers the embedded data. Substitutes sit in a map whose keys act as 1-based
 * positions; adding, removing and moving assume the keys run 1 to n. Before substitutes are handed
 * out as a collection, each one's key is written into it as its index.
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.prisavel.cuttingboard.interfaces.configuration.ConversionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.FoodCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.SubstituteCoIf;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;

public class FoodData extends KeywordData implements FoodCoIf {
    /**
     * Lookup key for a shared ConversionProfile; getConversions falls back to it only when
     * conversionProfileData is null.
     */
    private String conversionProfileDescriptor;
    private ConversionProfileData conversionProfileData;
    /**
     * Key is the substitute's 1-based position; addSubstitute takes size+1 as the next key.
     */
    private Map<Integer, SubstituteData> substitutes;
    private Amount YieldUnprepared;

    public FoodData() {
        super();
        reset();
    }

    @Override
    public void reset() {
        // Parent state is reset first, then this class's fields; substitutes gets a new empty map,
        // so a map fetched earlier through getSubstitutes keeps its entries.
        super.reset();
        conversionProfileDescriptor = null;
        conversionProfileData = null;
        substitutes = new LinkedHashMap<>();
        YieldUnprepared = null;
    }

    /* FoodCoIf implementations */

    @Override
    public String getCategoryDescriptor() { return super.getCategoryDescriptor(); }

    @Override
    public ConversionProfile getConversionProfile() {
        ConversionProfile cp = null;
        if (conversionProfileDescriptor != null) {
            cp = ConversionProfile.get(conversionProfileDescriptor);
        }

        return cp;
    }

    @Override
    public Amount getYieldUnprepared() { return YieldUnprepared; }

    @Override
    public void setYieldUnprepared(Amount amount) { YieldUnprepared = amount; }

    @Override
    public Integer getAmountsCount() { return super.getAmountsCount(); }

    @Override
    public Collection<? extends SubstituteCoIf> getSubstituteCollection() {
        // Stamps each substitute with its current key, so the index seen by callers matches its
        // position after any earlier remove or move.
        for (Map.Entry<Integer, SubstituteData> e : getSubstitutes().entrySet()) {
            e.getValue().setIndex(e.getKey());
        }

        return substitutes.values();
    }


    public String getConversionProfileDescriptor() { return conversionProfileDescriptor; }

    public void setConversionProfileDescriptor(String descriptor) { conversionProfileDescriptor = descriptor; }

    public ConversionProfileData getConversionProfileData() { return conversionProfileData; }

    public void setConversionProfileData(ConversionProfileData cpData) { conversionProfileData = cpData; }

    @Override
    public ConversionProfileCoIf getConversions() {
        ConversionProfileCoIf conversions = getConversionProfileData();
        if (conversions == null && conversionProfileDescriptor != null) {
            conversions = ConversionProfile.get(conversionProfileDescriptor);
        }

        return conversions;
    }

    @Override
    public Logger getLogger() { return super.getLogger(); }

    /* Public Getters/Setters */

    public Map<Integer, SubstituteData> getSubstitutes() { return substitutes; }

    /**
     * Takes the map as given; its keys are not checked against the 1..n layout the other
     * substitute methods rely on.
     */
    public void setSubstitutes(Map<Integer, SubstituteData> substitutes) { this.substitutes = substitutes; }

    @Override
    public <S extends SubstituteCoIf> S getSubstitute(Integer index) {
        // Unchecked cast to the caller's type; returns null when no substitute is stored under the
        // index.
        return (S) substitutes.get(index);
    }

    public void setSubstitutes(Collection<? extends Substitute> substitutes) {
        // A null collection leaves the current substitutes untouched; otherwise they are all
        // replaced.
        if (substitutes != null) {
            getSubstitutes().clear();
            addSubstitutes(substitutes);
        }
    }

    public void addSubstitutes(LinkedHashSet<SubstituteData> substitutes) {
        if (substitutes != null)
            substitutes.forEach(s -> addSubstitute(s));
    }

    public void addSubstitutes(Collection<? extends Substitute> substitutes) {
        if (substitutes != null)
            substitutes.forEach(s -> addSubstitute(s));
    }

    public void addSubstitute(Substitute substitute) {
        if (substitute != null) {
            SubstituteData sData = SubstituteData.create(substitute);
            addSubstitute(sData);
        }
    }

    public void addSubstitute(SubstituteData sData) {
        if (sData != null) {
            // With entries keyed 1 to 3, the new entry goes under key 4.
            Integer index = getSubstituteCount()+1;
            getSubstitutes().put(index, sData);
        }

    }

    public void removeSubstitute(SubstituteData sData) {
        for (Map.Entry<Integer, SubstituteData> entry : getSubstitutes().entrySet()) {
            // Matches by identity rather than equals, and removes only the first match; an
            // unmatched object changes nothing.
            if (entry.getValue() == sData) {
                removeSubstitute(entry.getKey());
                break;
            }
        }
    }

    public <I extends SubstituteCoIf> I removeSubstitute(Integer i) {
        I removedIngredient = null;
        Integer oldSize = getSubstituteCount();
        // Only an index from 1 to the current count removes an entry; e.g. removing 2 of 4 takes
        // key 2, then the loop moves 3 to 2 and 4 to 3.
        if (i >= 1 && i <= oldSize)
            removedIngredient = (I)getSubstitutes().remove(i);

        // shift the following entries down by one to close the gap
        for (Integer to = i, from=(i+1); from <= oldSize; to++, from++) {
            getSubstitutes().put(to, getSubstitutes().remove(from));
        }

        return removedIngredient;
    }

    /**
     * Swaps the object with its neighbour one key up or down; e.g. key 2 moving up trades places
     * with key 3. Returns false when the object isn't found or is already first (moving down) or
     * last (moving up).
     */
    public Boolean moveSubstitute(SubstituteData sData, Boolean toHigherIndex) {
        Boolean success = false;
        Integer from = null;
        Map<Integer, SubstituteData> substitutes = getSubstitutes();
        for (Map.Entry<Integer, SubstituteData> entry : substitutes.entrySet()) {
            if (entry.getValue() == sData) {
                from = entry.getKey();
                break;
            }
        }

        if (from != null) {
            Integer to = null;
            if (toHigherIndex) {
                to = from+1;
                if (to <= getSubstituteCount()) {
                    substitutes.replace(from,  substitutes.get(to));
                    substitutes.replace(to, sData);
                    success = true;
                }
            } else {
                to = from-1;
                if (to >= 1) {
                    substitutes.replace(from, substitutes.get(to));
                    substitutes.replace(to, sData);
                    success = true;
                }
            }
        }

        return success;
    }
    public Integer getSubstituteCount() { return getSubstitutes().size(); }

    @Override
    public <N extends NutritionCoIf> N getNutrition() { return super.getNutrition(); }

    /**
     * Copies the profile's equivalent amounts and descriptor; null clears both.
     * conversionProfileData is left as it is, so getConversions still prefers it when set.
     */
    public void updateForCp(ConversionProfile cp) {
        if (cp != null) {
            setAmounts(cp.getEquivalentAmounts());
            setConversionProfileDescriptor(cp.getDescriptor());
        } else {
            clearAmounts();
            setConversionProfileDescriptor(null);
        }
    }
}
