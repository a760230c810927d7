package org.prisavel.cuttingboard.interfaces.configuration;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.property.AnnotatedIf;
import org.prisavel.cuttingboard.interfaces.property.EdibleCoIf;
import org.prisavel.cuttingboard.interfaces.property.QuantifiableIf;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.slf4j.Logger;

/**
 * Ingredient line of a recipe: an amount of a food or recipe, plus varieties, attributes,
 * annotation, optional flag and stage.
 */
public interface IngredientCoIf extends AnnotatedIf, EdibleCoIf, QuantifiableIf {
    Logger getLogger();
    Integer getIndex();
    void setIndex(Integer index);
    String getDescriptor();
    @Override
    Edible getEdible();
    @Override
    void setEdible(Edible edible);
    Edible getEdibleOrig();
    void setEdibleOrig(Edible edibleOrig);
    LinkedHashSet<String> getAttributeDescriptors();
    Set<String> getVarieties();
    @Override
    String getAnnotation();
    Boolean getOptional();
    Integer getStage();

    /**
     * getAmount must be non-null here. Direct conversion is tried first, and the edible's
     * conversion profile is used only when that returns null.
     */
    default Amount toAmount(Unit<?> toUnit) {
        final Amount fromAmount = this.getAmount();
        Amount toAmount = fromAmount.convert(toUnit, null, false);
        ConversionProfile cp = null;

        if (toAmount == null) {
            // cp stays null when direct conversion succeeded, and that choice picks the shorter
            // trace below.
            toAmount = (cp = getConversionProfile()) != null ? cp.convert(fromAmount, toUnit) : null;
        }

        if (getLogger().isTraceEnabled()) {
            if (cp == null) {
                getLogger().trace("from = {}, to = {}", fromAmount, toAmount);
            } else {
                getLogger().trace("from = {}, to = {}, via cp = {}: {}",
                    fromAmount,
                    toAmount,
                    cp.getDescriptor(),
                    cp.getEquivalentAmountsText());
            }
        }

        return toAmount;
    }

    default Boolean isFood() {
        return this.getEdible() instanceof Food;
    }

    default Boolean isRecipe() {
        return this.getEdible() instanceof Recipe;
    }

    /**
     * With the default false, an ingredient without an edible is always invalid.
     */
    default Boolean isAllowEmpty() {
        return Boolean.FALSE;
    }

    /**
     * With the default null, isValid has no recipe name to resolve a missing edible.
     */
    default String getCachedRecipeDescriptor() {
        return null;
    }

    /**
     * Evaluates the edible referenced by the Ingredient and returns the recipe or ingredient name.
     * For use when the suffix designator is not needed.
     *
     * @return The descriptive name provided by the recipe or ingredient
     */
    default String getEdibleDescriptor() {
        String descriptor = "";

        final Edible edible = this.getEdible();
        if (edible instanceof Food) {
            final Food food = (Food)edible;
            descriptor = food.getDescriptor();

            // Consider the case where the food may come as plural depending on the amount given
            final Amount amount = this.getAmount(); // Includes unit only if specified
            if (amount != null) {
                final FoodUnitReference fus = FoodUnitReference.getInstance();
                final float quantity = amount.getValue().floatValue();
                // Plural only when the quantity is above 1 and no real unit is given. "2 apple"
                // becomes plural, while "2 cup apple" and "1 apple" stay singular.
                if (quantity > 1 &&
                    !food.getPlural().isEmpty() &&
                    fus.isUnspecifiedUnit(amount.getUnitName())) {
                    descriptor = food.getPlural();
                }
            } else {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
                }
            }
        } else if (edible instanceof Recipe) {
            final Recipe recipe = (Recipe)edible;
            descriptor = recipe.getDescriptor();
        }

        return descriptor;
    }

    default ConversionProfile getConversionProfile() {
        final Edible edible = this.getEdible();
        return edible != null ? edible.getConversionProfile() : null;
    }

    default String stringify() {
        final Amount amount = this.getAmount();
        final Edible edible = this.getEdible();
        final String descriptor;

        if (edible != null) {
            descriptor = edible.getDesignator() + ": " + edible.getDescriptor();
        } else {
            descriptor = "r/f: null";
        }

        return "q: " + amount +
            ", u: " + (amount == null ? "null" : amount.getUnitName()) + ", " +
            descriptor +
            ", v: " + getVarieties() +
            ", a: " + getAttributeDescriptors() +
            ", n: " + getAnnotation() +
            ", o: " + getOptional() +
            ", i: " + getIndex() +
            ", s: " + getStage();
    }

    @Override
    default String getEdibleType() {
        Edible e = this.getEdible();
        return e != null ? e.getDesignator() : Edible.getDefaultDesignator();
    }

    /**
     * Evaluates the edible referenced by the Ingredient and returns the recipe or ingredient name, followed by the
     * suffix designator if Ingredient is food.
     *
     * @param amount Quantity and units for evaluating plurality of food
     *
     * @return The descriptive name provided by the recipe or ingredient
     */
    default String getEdibleName(Amount amount) {
        String descriptor = "";

        final Edible edible = this.getEdible();
        if (edible instanceof Food) {
            final Food food = (Food)edible;
            descriptor = food.getDescriptor();

            // Consider the case where the food may come as plural depending on the amount given
            if (amount != null) {
                final String unitName = amount.getUnitName();

                // Avoids repeating the name when the unit is the food itself, e.g. unit "egg" with
                // food "egg" shows "2 egg" rather than "2 egg egg".
                if (descriptor.equals(unitName)) {
                    descriptor = ""; // If food name and units are the same, display only the units in text
                } else {
                    final FoodUnitReference fus = FoodUnitReference.getInstance();
                    final float quantity = amount.getValue().floatValue();
                    if (quantity > 1 && !food.getPlural().isEmpty() && fus.isUnspecifiedUnit(unitName)) {
                        descriptor = food.getPlural();
                    }
                }
            } else {
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
                }
            }
        } else if (edible instanceof RecipeCoIf) {
            final RecipeCoIf recipe = (RecipeCoIf)edible;

            // Sub-recipes should be suffixed with an appropriate tag in order to help distinguish
            // between a sub-recipe and a unit or food reference
            if (recipe != null) {
                // A yield unit is placed before the name only when a yield exists. A cup yield
                // gives "cup Oatmeal (Recipe)", and no yield gives "Recipe Oatmeal".
                final Amount r = recipe.getYield(); // Need to check amount to avoid getting something like "g Oatmeal"
                if (r == null) {
                    descriptor = "Recipe " + recipe.getDescriptor();
                } else {
                    descriptor = r.getUnitName() + " " + recipe.getDescriptor() + " (Recipe)";
                }
            }
        }

        return descriptor;
    }

    /**
     * Determine whether Ingredient was created from the named Edible
     *
     * @param descriptor Name of Edible
     *
     * @return True if matches the Edible referenced by this Ingredient
     */
    default Boolean referencesEdible(String descriptor) {
        Boolean references = false;

        // A blank descriptor never matches and is logged as a warning.
        if (Strings.isNotBlank(descriptor)) {
            final Edible edible = this.getEdible();
            if (edible != null && descriptor.equals(edible.getDescriptor())) {
                references = true;
            }
        } else {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
                    "descriptor", Utility.out(descriptor)));
            }
        }

        return references;
    }

    /**
     * Returns a formatted representation of the Ingredient
     *
     * @param factor Quantity multiplier for homemade version of food, usually representing number of portions in recipe
     * @param measurementSystem Unit system selector (US or International)
     * @param numberRepresentation Format for representing number (decimal or fraction)
     *
     * @return Formatted representation of the Ingredient as text
     */
    default String toText(Double factor,
                          MeasurementReference.System measurementSystem,
                          MeasurementReference.NumberRepresentation numberRepresentation) {
        // The counter is shared by both loops. Only the first word overall gets a space, and later
        // ones get a comma. Attributes [chopped] and varieties [red] give " chopped, red".
        int numDescriptiveWords = 0;
        StringBuilder attributesText = new StringBuilder(); // Attributes and varieties
        for (String a : this.getAttributeDescriptors()) {
            if (numDescriptiveWords == 0) {
                attributesText.append(" ").append(a);
            } else {
                attributesText.append(", ").append(a);
            }
            ++numDescriptiveWords;
        }

        StringBuilder varietyText = new StringBuilder();
        for (String v : this.getVarieties()) {
            if (numDescriptiveWords == 0) {
                varietyText.append(" ").append(v);
            } else {
                varietyText.append(", ").append(v);
            }
            ++numDescriptiveWords;
        }

        // Generate a text string representing the amount and units in either US or metric units
        final MeasurementReference m = MeasurementReference.getInstance();

        //At this point, the quantity and unit will not be null
        final Amount amount = this.getAmount().multiplyBy(factor);
        final String presentableAmount =
            m.toText(amount, measurementSystem, numberRepresentation);

        // Convert the full Ingredient to text
        StringBuilder ingredientText = new StringBuilder(" ")
            .append(presentableAmount)
            .append(attributesText.toString())
            .append(varietyText.toString())
            .append(" ")
            .append(getEdibleName(amount));

        // getAnnotation must be non-null. The annotation is lowercased here and again with the
        // whole text at return, so food and recipe names lose their capitals too.
        if (!this.getAnnotation().isEmpty()) {
            ingredientText.append(" [")
                .append(this.getAnnotation().toLowerCase())
                .append("]");
        }

        if (this.getOptional()) {
            ingredientText.append(" (optional)");
        }

        // Return the adjusted and formatted ingredient text
        return ingredientText.toString().toLowerCase();
    }

    /**
     * Indicates whether the Ingredient is valid, which means it has an amount and references a valid food or recipe
     *
     * @return True if Ingredient is considered valid
     */
    default Boolean isValid() {
        // Has a side effect: a missing edible is resolved from the cached recipe descriptor, and
        // both edible and edibleOrig are set.
        Boolean valid = true;

        if (this.getEdible() == null) {
            final String descriptor = this.getCachedRecipeDescriptor();

            if (Strings.isNotBlank(descriptor)) {
                final Recipe r = Recipe.get(descriptor);
                if (r != null) {
                    this.setEdible(r);
                    this.setEdibleOrig(r);
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Ingredient updated for recipe {}", descriptor);
                    }
                }
            }
        }

        final Amount amount = this.getAmount();
        // A zero amount is valid. Only a missing or negative amount fails.
        if (amount == null || (amount.getValue().floatValue() < 0.f)) {
            valid = false;
        }

        if (this.getEdible() == null && !this.isAllowEmpty()) {
            valid = false;
        }

        if (!valid && getLogger().isDebugEnabled()) {
            getLogger().debug("Ingredient invalid = {}", this.stringify());
        }

        return valid;
    }
}
