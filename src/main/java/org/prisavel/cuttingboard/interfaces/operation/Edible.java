/*
 * Scales a food item's stored nutrition to any requested portion. getFactor is the hub: it
 * compares the portion with the sample portion held in the item's Nutrition. It converts either
 * directly between compatible units or through the equivalent amounts of the item's
 * ConversionProfile. The summary and metric methods then multiply the stored nutrition by that
 * factor. isNutritionCompatible gives a quick yes/no, and parse resolves free text to an Edible by
 * searching its tokens.
 */
package org.prisavel.cuttingboard.interfaces.operation;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Aggregate;
import org.prisavel.cuttingboard.contexts.NutrientMetric;
import org.prisavel.cuttingboard.contexts.requests.NutritionSummaryData;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.prisavel.cuttingboard.utility.search.Search;
import org.slf4j.Logger;

/**
 * Represents something edible.
 */
public interface Edible
{
    Logger getLogger();
    String getTitle();
    String getDesignator();
    String getDescriptor();
    ConversionProfile getConversionProfile();
    <N extends NutritionCoIf> N getNutrition();
    <V extends DbVertex> List<V> getUsers(Class<V> type);

    /**
     * Returns true when a nutrition sample exists and either its unit is directly compatible with
     * the portion or the conversion profile accepts the portion's unit name; returns false
     * whenever the nutrition or its sample portion is absent.
     */
    default Boolean isNutritionCompatible(Amount portion) {
        Boolean compatible = false;
        final Nutrition nutrition = (Nutrition)getNutrition();
        final Amount sample = (nutrition != null) ? nutrition.getPortion() : null;
        if (sample != null) {
            final ConversionProfile cp = getConversionProfile();
            if (sample.isCompatible(portion)) {
                compatible = true;
            } else if ((cp != null) && cp.isUnitConvertable(portion.getUnitName())) {
                compatible = true;
            }
        }
        if (getLogger().isDebugEnabled()) getLogger().debug("compatible = {}, unit names: portion = {}, sample = {}", compatible, (portion != null) ? portion.getUnitName() : null, (sample != null) ? sample.getUnitName() : null);
        return compatible;
    }

    /**
     * Returns the multiplier that turns the sample's nutrition into the portion's nutrition; 0
     * means no conversion path was found or an input was missing.
     */
    default Float getFactor(Amount portion) {
        Float factor = 0f;

        final Nutrition nutrition = (Nutrition)getNutrition();
        final Amount sample = nutrition.getPortion();
        if ((portion != null) && (sample != null)) {
            final Float pQuantity = portion.getValue().floatValue();
            final Float sQuantity = sample.getValue().floatValue();
            final Unit<? extends Quantity<?>> sUnit = sample.getUnit();
            final Inflector i = Inflector.getInstance();
            final String pUnitName = i.singularize(portion.getUnitName());
            final String sUnitName = i.singularize(sample.getUnitName());

            ConversionProfile cp = null;
            // For the same dimension, convert the portion to the sample's unit and divide; e.g. a
            // 200 g portion against a 100 g sample gives 200/100 = 2.0.
            if (portion.isCompatible(sample)) {
                factor = portion.convertTo(sUnit)/sQuantity;
            } else {
                // Names are singularized and upper-cased so that differing case and plural forms
                // compare equal to an equivalent's name.
                final String pUnitNameUc = pUnitName.toUpperCase();
                final String sUnitNameUc = sUnitName.toUpperCase();

                cp = getConversionProfile();
                if (cp != null) {
                    final Set<AmountComponents> equivalents = cp.getEquivalentAmounts();
                    AmountComponents pEquivalent = null, sEquivalent = null;
                    Float pEqQuantity = null, sEqQuantity = null; Unit<? extends Quantity<?>> pEqUnit = null, sEqUnit = null;
                    // Each equivalent is tested for both sides. A name match wins, and later
                    // compatible-unit matches can no longer overwrite it. Until a name match
                    // appears, each compatible equivalent replaces the previous one, so the last
                    // one is kept.
                    for (final AmountComponents acs : equivalents)
                    {
                        final String equivalentUnitName = i.singularize(acs.unitName());
                        final String equivalentUnitNameUc = equivalentUnitName.toUpperCase();
                        final Unit<? extends Quantity<?>> eqUnit = UnitHelper.getUnit(equivalentUnitName);

                        // by name, otherwise by compatible unit
                        if (pUnitNameUc.equals(equivalentUnitNameUc)) {
                            pEquivalent = acs;
                            pEqQuantity = acs.quantity();
                        } else if ((pEquivalent == null) && (eqUnit != null) && portion.isCompatible(eqUnit)) {
                            pEqUnit = eqUnit;
                            pEqQuantity = acs.quantity();
                        }

                        if (sUnitNameUc.equals(equivalentUnitNameUc)) {
                            sEquivalent = acs;
                            sEqQuantity = acs.quantity();
                        } else if ((sEquivalent == null) && (eqUnit != null) && sample.isCompatible(eqUnit)) {
                            sEqUnit = eqUnit;
                            sEqQuantity = acs.quantity();
                        }
                    }
                    if (getLogger().isTraceEnabled()) getLogger().trace("Conversion unit matches: pEquivalent = {}, sEquivalent = {}, pEqUnit = {}, sEqUnit = {},  pEqQuantity = {}, sEqQuantity = {}", pEquivalent, sEquivalent, pEqUnit, sEqUnit, pEqQuantity, sEqQuantity);
                    // When both units are named in the profile, scale through the two equivalent
                    // quantities; e.g. with equivalents 1 cup and 128 gram, a 2 cup portion
                    // against a 100 gram sample gives eqScale 128/1 and factor 2*128/100 = 2.56.
                    if ((pEquivalent != null) && (sEquivalent != null)) {
                        // The positivity checks prevent division by a zero quantity; failing them
                        // leaves the factor at 0.
                        if ((pEqQuantity > 0) && (sQuantity > 0)) {
                            final Float eqScale = sEqQuantity/pEqQuantity;
                            factor = (pQuantity*eqScale)/(sQuantity);
                        }
                    } else if ((sEquivalent != null) && (pEqUnit != null)) {
                        // If the sample matched by name but the portion only by a compatible unit,
                        // the portion is first converted into that unit; e.g. 1 pint becomes 2
                        // cups, giving 2*128/100 = 2.56. Any other mix of matches leaves the
                        // factor at 0.
                        final Float pComQuantity = portion.convertTo(pEqUnit);
                        if (getLogger().isTraceEnabled()) getLogger().trace("pComQuantity = {}, eqScale: sEqQuantity = {} / pEqQuantity = {}", pComQuantity, sEqQuantity, pEqQuantity);
                        if ((pEqQuantity > 0) && (sQuantity > 0)) {
                            final Float eqScale = sEqQuantity/pEqQuantity;
                            factor = (pComQuantity*eqScale)/(sQuantity);
                        }
                    }
                }
            }
            if (getLogger().isTraceEnabled()) getLogger().trace("factor ({}) for edible ({}) given: portion {}, sample = {}, cp = {}", factor, getDescriptor(), portion, sample, (cp == null) ? "[null]" : cp.dump());
            // A zero factor with two positive quantities means no conversion existed, so the user
            // gets a note naming both amounts and the title.
            if ((factor == 0) && (pQuantity > 0) && (sQuantity > 0)) {
                ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Measurement.NO_CONVERSION_INCOMPATIBLE_EDIBLE_UNITS_PORTION"), pQuantity,pUnitName,getTitle(),sQuantity,sUnitName));
            }
        } else {
            // A missing portion or sample is only logged, and the factor stays 0.
            if (getLogger().isErrorEnabled()) getLogger().error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "portion", Utility.out(portion), "sample", Utility.out(sample)));
        }
        return factor;
    }

    /**
     * Returns null without nutrition; otherwise returns the summary scaled by getFactor.
     */
    default NutritionSummaryData getNutritionSummaryData(Amount portion) {
        final Nutrition nutrition = (Nutrition)getNutrition();
        return (nutrition == null) ? null : nutrition.getNutritionSummaryData(getFactor(portion));
    }

    /**
     * Adds portion-scaled metrics into the caller's aggregate and returns that same object,
     * unchanged when there is no nutrition.
     */
    default Aggregate<NutrientMetric> compileNutritionMetrics(Amount portion, Aggregate<NutrientMetric> aggregate) {
        final Nutrition nutrition = (Nutrition)getNutrition();
        if (nutrition != null) {
            nutrition.compileNutritionMetrics(getFactor(portion), aggregate);
        }
        return aggregate;
    }

    static String getDefaultDesignator() {
        return "R";
    }

    static Edible parse(String foodLine) {
        Edible edible = null;
        final String scrubbedLine = RegExp.webCleanse(foodLine);
        if (Strings.isNotBlank(scrubbedLine)) {
            final Search search = new Search();
            search.tokenize(scrubbedLine);
            search.setLookupMethod(Food::getAnyInflection);
            final int tokenCount = search.getTokenCount();
            // Tokens are tried from the start of the line, and the first one that parses wins; the
            // result is null for a blank line or when nothing matches.
            for (int index = 0; (index < tokenCount) && (edible == null); ++index) {
                final Search.Matched matched = search.parse(index);
                if (matched != null) {
                    edible = (Edible)matched.object();
                }
            }
        }
        return edible;
    }
}
