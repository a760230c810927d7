/*
 * Checks whether a food unit keyword is valid and, while doing so, records its dimension. The base
 * result comes from the user tag extracted from the descriptor. When a keyword class is present,
 * the three derivation fields must be either all set or all blank. A derived unit that has
 * varieties must also have each variety's unit compatible with the derivation's source unit.
 * Because validation calls setDimension, running isValid changes the unit's state, and any failure
 * raises an information alert when notify is true.
 */
package org.prisavel.cuttingboard.interfaces.configuration;

import java.text.MessageFormat;
import java.util.LinkedHashSet;

import javafx.scene.control.Alert;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.ui.ControllerFoodUnit;
import org.prisavel.cuttingboard.ui.ControllerKeyword;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;

/**
 * Defines class for representing and managing FoodUnit data
 */
public interface FoodUnitCoIf extends KeywordCoIf {
    /**
     * Each variety is read as a word, a space, then a unit descriptor; isValid treats the text
     * after the first space as the unit name.
     */
    LinkedHashSet<String> getVarieties();
    String getDerivationUnitName();
    String getDerivationOperation();
    Double getDerivationFactor();

    void setDimension(String dimension);

    /**
     * Indicates whether this item is "valid" meaning, not including user-entered data,
     * it has a descriptor and a valid keyword class with derived unit type.
     *
     * @param notify Notify the user if this item is not valid
     *
     * @return Boolean value of TRUE if this item is valid, or FALSE if the item is invalid.
     */
    @Override
    default <Q extends Quantity<Q>> Boolean isValid(Boolean notify) {
        // Starts false so that a blank user tag, the placeholder of a new entry, fails even when
        // the derivation checks pass.
        Boolean valid = false;

        final String descriptor = getDescriptor();
        if (Strings.isNotBlank(DemarcatedDescriptor.extract(descriptor).userTag())) { // not a new one's placeholder
            valid = true;
        }

        final Class<? extends Keyword> keywordClass = getKeywordClass();
        if (keywordClass != null) {
            final Boolean gotDerivation = Strings.isNotBlank(getDerivationUnitName()) &&
                Strings.isNotBlank(getDerivationOperation()) &&
                getDerivationFactor() != null;

            // Both flags are false when the fields are only partly filled, for example a unit name
            // and an operation with a null factor, which the check below rejects.
            final Boolean noDerivation = Strings.isBlank(getDerivationUnitName()) &&
                Strings.isBlank(getDerivationOperation()) &&
                getDerivationFactor() == null;

            final LinkedHashSet<String> varieties = getVarieties();

            // This runs before the partial-derivation check, so the dimension is set even when the
            // descriptor has already made the item invalid.
            if (noDerivation) {
                setDimension("Dimensionless");
            }

            if (!noDerivation && !gotDerivation) {
                valid = false;
            }

            // Custom Food Unit with Derivation and Variants
            else if (!varieties.isEmpty() && gotDerivation) {
                final Unit<Q> sourceUnit = UnitHelper.lookupSourceUnit(getDerivationUnitName());
                if (sourceUnit != null) {
                    for (String v : varieties) {
                        // For "large cup" indexOf returns 5, so index is 6 and the unit descriptor
                        // is "cup". With no space index is 0, and with a trailing space index
                        // equals the length; both cases fail.
                        final int index = v.indexOf(" ") + 1;
                        if (index > 0 && index < v.length()) {
                            final String unitDescriptor = v.substring(index);

                            final Unit<Q> unit = FoodUnit.getUnit(unitDescriptor);
                            if (unit != null) {
                                // An incompatible unit fails the item, but the loop still visits
                                // the remaining varieties.
                                if (!UnitHelper.isCompatible(sourceUnit, unit)) {
                                    valid = false;
                                }
                            } else {
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }
                    }
                } else {
                    valid = false;
                }

                // The dimension is cleared only when every check passed; a derived unit without
                // varieties keeps its dimension unchanged.
                if (valid) {
                    setDimension("");
                }
            }

            // The alert is reached only when a keyword class is present; with a null class the
            // result is just logged and returned.
            if (!valid && notify) {
                final String msg = MessageFormat.format(TextI18n.getString("ControllerKeyword.MISSING_ITEM_FOODUNIT"),
                    FoodUnit.title_c,
                    ControllerKeyword.managedObject_c,
                    ConversionProfileData.minNumberOfAmounts_c);
                UiUtility.issueUserAlert(msg,
                    ControllerFoodUnit.title_c,
                    "Missing Item(s)",
                    Alert.AlertType.INFORMATION);
            }
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("DR valid = {}", valid);
        }
        return valid;
    }
}
