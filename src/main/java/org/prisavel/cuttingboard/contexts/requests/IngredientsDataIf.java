package org.prisavel.cuttingboard.contexts.requests;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.model.recipe.Ingredient;

/**
 * Ingredient map of a data request (recipe or substitute), keyed by the ingredient index, which runs from 1 without gaps.
 */
public interface IngredientsDataIf {
    Map<Integer, IngredientData> getIngredients();

    void setIngredient(Map<Integer, IngredientData> ingredients);

    default Set<Map.Entry<Integer, IngredientData>> getIngredientSet() {
        return getIngredients().entrySet();
    }

    /** Appends the ingredient, giving it the next index. */
    default void addIngredient(IngredientData iData) {
        if (iData != null) {
            Integer index = getIngredients().size() + 1;
            iData.setIndex(index);
            getIngredients().put(index, iData);
        }
    }

    /** Removes the ingredient at the index and closes the gap by shifting the following ingredients down by one.
     * @return the removed ingredient, or null */
    @SuppressWarnings("unchecked")
    default <I extends IngredientCoIf> I removeIngredient(Integer index) {
        I removed = null;
        Map<Integer, IngredientData> ingredients = getIngredients();
        Integer oldSize = ingredients.size();
        if (index != null && index >= 1 && index <= oldSize) {
            removed = (I) ingredients.remove(index);
            for (Integer to = index, from = index + 1; from <= oldSize; to++, from++) {
                IngredientData moved = ingredients.remove(from);
                if (moved != null) moved.setIndex(to);
                ingredients.put(to, moved);
            }
        }
        return removed;
    }

    default void removeIngredient(IngredientData iData) {
        for (Map.Entry<Integer, IngredientData> entry : getIngredients().entrySet()) {
            if (entry.getValue() == iData) {
                removeIngredient(entry.getKey());
                break;
            }
        }
    }

    /** Swaps the ingredient with its neighbour at the next higher or lower index.
     * @return true if moved, false at either end or if not found */
    default Boolean moveIngredient(IngredientData iData, boolean toHigherIndex) {
        Boolean success = false;
        Map<Integer, IngredientData> ingredients = getIngredients();
        Integer from = null;
        for (Map.Entry<Integer, IngredientData> entry : ingredients.entrySet()) {
            if (entry.getValue() == iData) {
                from = entry.getKey();
                break;
            }
        }
        if (from != null) {
            Integer to = toHigherIndex ? from + 1 : from - 1;
            if (to >= 1 && to <= ingredients.size()) {
                IngredientData other = ingredients.get(to);
                ingredients.replace(from, other);
                ingredients.replace(to, iData);
                if (other != null) other.setIndex(from);
                iData.setIndex(to);
                success = true;
            }
        }
        return success;
    }

    /** Replaces the ingredients with editing copies of the given ones, in their order. */
    default void assignIngredients(Collection<Ingredient> ingredients) {
        Map<Integer, IngredientData> map = new LinkedHashMap<>();
        setIngredient(map);
        if (ingredients != null) {
            for (Ingredient i : ingredients) {
                LinkedHashSet<String> varieties = i.getVarieties();
                LinkedHashSet<String> attributes = i.getAttributeDescriptors();
                Boolean optional = i.getOptional();
                IngredientData iData = IngredientData.create(i.getIndex(), i.getAmount(), i.getEdible(),
                        varieties != null ? varieties : new LinkedHashSet<>(),
                        attributes != null ? attributes : new LinkedHashSet<>(),
                        i.getAnnotation(), optional != null ? optional : Boolean.FALSE, i.getStage());
                iData.setDescriptor(i.getDescriptor());
                iData.setManaged(i);
                addIngredient(iData);
            }
        }
    }

    /** Applies a renamed attribute keyword (old descriptor to new one; a blank new one removes it) to the ingredients. */
    default void updateIngredients(WorkOrder workOrder) {
        if (workOrder != null && Strings.isNotBlank(workOrder.getOldDescriptor())) {
            String oldDescriptor = workOrder.getOldDescriptor();
            String newDescriptor = workOrder.getNewDescriptor();
            for (IngredientData iData : getIngredients().values()) {
                LinkedHashSet<String> attributes = iData.getAttributes();
                if (attributes.stream().anyMatch(a -> a.equalsIgnoreCase(oldDescriptor))) {
                    LinkedHashSet<String> updated = new LinkedHashSet<>();
                    for (String a : attributes) {
                        if (!a.equalsIgnoreCase(oldDescriptor)) updated.add(a);
                        else if (Strings.isNotBlank(newDescriptor)) updated.add(newDescriptor);
                    }
                    iData.setAttributes(updated);
                }
            }
        }
    }
}
