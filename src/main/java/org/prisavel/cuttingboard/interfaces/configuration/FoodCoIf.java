package org.prisavel.cuttingboard.interfaces.configuration;

import java.text.MessageFormat;
import java.util.Collection;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.interfaces.operation.Nutritious;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.ui.ControllerFood;
import org.prisavel.cuttingboard.ui.ControllerKeyword;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;

/**
 * Food keyword whose validity combines descriptor, category, conversion profile, substitutes and
 * nutrition.
 */
public interface FoodCoIf extends KeywordCoIf, Nutritious {
    String getCategoryDescriptor();
    ConversionProfileCoIf getConversions();

    @Override
    <N extends NutritionCoIf> N getNutrition();

    <S extends SubstituteCoIf> S getSubstitute(Integer index);

    Collection<? extends SubstituteCoIf> getSubstituteCollection();

    /**
     * True when there are no substitutes at all. Each substitute needs at least one ingredient,
     * and all of them valid. Every substitute is visited even after a failure, so each
     * ingredient's isValid runs and may resolve its recipe.
     */
    default Boolean isSubstitutionValid() {
        Boolean valid = true;

        Collection<? extends SubstituteCoIf> substitutes = getSubstituteCollection();
        if (substitutes != null) {
            for (SubstituteCoIf s : substitutes) {
                Collection<? extends IngredientCoIf> ingredients = s.getIngredientCollection();
                if (ingredients != null && s.getIngredientCount() > 0) {
                    if (ingredients.stream().anyMatch(i -> !i.isValid())) {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Having no nutrition counts as valid. Nutrition that is present needs at least one nutrient
     * and one portion.
     */
    default Boolean isNutritionValid() {
        Boolean valid = false;

        NutritionData data = getNutrition();
        if (data != null) {
            if (data.getNutrientCount() > 0 &&
                data.getPortionCount() > 0) {
                valid = true;
            }
        }
        else {
            valid = true;
        }

        return valid;
    }

    /**
     * Indicates whether this item is "valid" meaning, not including user-entered data,
     * it has a descriptor.
     *
     * @param notify Notify the user if this item is not valid
     *
     * @return Boolean value of TRUE if this item is valid, or FALSE if the item is invalid.
     */
    @Override
    default Boolean isValid(Boolean notify) {
        Boolean valid = false;

        final String descriptor = getDescriptor();
        if (Strings.isNotBlank(DemarcatedDescriptor.extract(descriptor).userTag())) { // not a new one's placeholder
            valid = true;
        }

        final ConversionProfileCoIf cpCoIf = getConversions();
        // A conversion profile is optional, but a present one must be valid. Its own isValid
        // alerts on its own, so with notify an invalid profile can produce two alerts.
        if (getCategoryDescriptor() == null ||
            (cpCoIf != null && !cpCoIf.isValid(notify)) ||
            !isSubstitutionValid() ||
            !isNutritionValid()) {
            valid = false;
        }

        // The alert text always includes the minimum amount count, whichever check failed.
        if (!valid) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("DR valid = {} for Food: {}", valid, descriptor);
            }

            if (notify) {
                final String msg = MessageFormat.format(TextI18n.getString("ControllerKeyword.MISSING_ITEM_FOOD"),
                    Food.title_c,
                    ControllerKeyword.managedObject_c,
                    ConversionProfileData.minNumberOfAmounts_c);
                UiUtility.issueUserAlert(msg, ControllerFood.title_c, "Missing Item(s)", Alert.AlertType.INFORMATION);
            }
        }

        return valid;
    }

    /**
     *
     * @return The amount defined in the nutrition portion data for this Food
     */
    @Override
    default Amount getYield() {
        // Falls back to the standard serving amount when no nutrition portion is defined.
        Amount yield = getNutritionProtion();

        if (yield == null) {
            yield = FoodUnitReference.getServingAmount();
        }

        return yield;
    }

    /**
     * Interface for nutritious entities. Only applicable to <code>Amount</code> type for serving size.
     *
     * @return Serving size for nutrition calculation purposes
     */
    @Override
    default Amount getServingSize() {
        return getYield();
    }

}
