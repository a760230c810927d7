/*
 * Defines a substitute entry: an indexed, named and quantified item with a food descriptor,
 * attribute and cooking-style descriptors, a collection of ingredients and an annotation. The
 * default methods turn this data into text, a debug summary in stringify and display lines for
 * amounts, descriptors and ingredients. isValid requires only that an amount is set, logging the
 * stringify summary when it is missing.
 */
package org.prisavel.cuttingboard.interfaces.configuration;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.prisavel.cuttingboard.interfaces.property.AnnotatedIf;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.interfaces.property.QuantifiableIf;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;

public interface SubstituteCoIf extends AnnotatedIf, Named, QuantifiableIf {
    Logger getLogger();

    Integer getIndex();
    void setIndex(Integer index);

    @Override
    String getDescriptor();

    String getFoodDescriptor();

    LinkedHashSet<String> getAttributeDescriptors();

    LinkedHashSet<String> getCookingStyleDescriptors();

    Collection<? extends IngredientCoIf> getIngredientCollection();
    Integer getIngredientCount();

    @Override
    String getAnnotation();

    /**
     * Abbreviated labels keep the debug line short: i index, d descriptor, f food descriptor, q
     * amount, u unit name, a annotation; null values print as "null".
     */
    default String stringify() {
        Amount amount = getAmount();
        String annotation = getAnnotation();
        StringBuffer sb = new StringBuffer("i: ");
        sb.append(getIndex());
        sb.append(", d: ");
        sb.append(getDescriptor());
        sb.append(", f: ");
        sb.append(getFoodDescriptor());
        sb.append(", q: ");
        sb.append(amount);
        sb.append(", u: ");
        sb.append((amount == null) ? "null" : amount.getUnitName());
        sb.append(", a: ");
        sb.append((annotation == null) ? "null" : annotation);
        return sb.toString();
    }

    /**
     * Returns an empty string instead of null when no amount is set.
     */
    default String getAmountText() {
        Amount amount = getAmount();
        return (amount != null ? amount.getText() : "");
    }

    default String getAttributesDescriptorAsTextLine() {
        return DemarcatedDescriptor.toDemarcatedString(getAttributeDescriptors());
    }
    default String getCookingStyleDescriptorAsTextLine() {
        return DemarcatedDescriptor.toDemarcatedString(getCookingStyleDescriptors());
    }

    /**
     * Each entry is the amount text, a space and the edible descriptor, separated by ", " but with
     * none after the last, since index is compared with the count. An ingredient without an amount
     * still contributes the leading space, so "1 cup" flour followed by sugar with no amount gives
     * "1 cup flour,  sugar".
     */
    default String getIngredientsTextLine() {
        StringBuilder sb = new StringBuilder();
        Collection<? extends IngredientCoIf> is = getIngredientCollection();
        Integer index = 0;
        Integer count = is.size();
        for (IngredientCoIf i : is) {
            index++;
            // Get the individual amount.
            Amount amount = i.getAmount();
            // Validate amount for non-null.
            if (amount != null) {
                sb.append(amount.getText());
            }
            sb.append(" ");
            sb.append(i.getEdibleDescriptor());
            if (index < count) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    default Boolean isValid() {
        Boolean valid = true;
        if (getAmount() == null) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Substitute invalid = {}", stringify());
            }
            valid = false;
        }
        return valid;
    }

}
