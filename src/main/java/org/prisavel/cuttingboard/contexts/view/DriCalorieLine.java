/*
 * Shows one calorie reference-intake record as a table row of text properties: population,
 * descriptor, and calories at three activity levels. The static create builds the row through
 * update. Update converts each value with DriNutrientLineIf.toText, copies the descriptor as
 * given, and keeps the record so that getManaged returns what the row shows. Calling update again
 * refreshes the same property objects in place.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.model.diet.DriCalories;
import org.prisavel.cuttingboard.model.diet.DriDemographical;

/** A table row presenting the calorie dietary reference intakes (DriCalories) of one population. */
public class DriCalorieLine implements DriNutrientLineIf {
    /**
     * Field initializers run before the constructor body, so these properties already exist when
     * the constructor calls update.
     */
    private final StringProperty population = new SimpleStringProperty();
    private final StringProperty descriptor = new SimpleStringProperty();
    private final StringProperty caloriesSedentary = new SimpleStringProperty();
    private final StringProperty caloriesModeratelyActive = new SimpleStringProperty();
    private final StringProperty caloriesActive = new SimpleStringProperty();
    private DriCalories driCalories;

    private DriCalorieLine(DriCalories m) {
        update(m);
    }

    public String getPopulation() { return population.get(); }
    public void setPopulation(String v) { population.set(v); }
    public StringProperty populationProperty() { return population; }

    @Override
    public String getDescriptor() { return descriptor.get(); }
    /**
     * Always reports success, and the value is stored exactly as given.
     */
    @Override
    public Boolean setDescriptor(String v) { descriptor.set(v); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor; }

    public String getCaloriesSedentary() { return caloriesSedentary.get(); }
    public void setCaloriesSedentary(String v) { caloriesSedentary.set(v); }
    public StringProperty caloriesSedentaryProperty() { return caloriesSedentary; }

    public String getCaloriesModeratelyActive() { return caloriesModeratelyActive.get(); }
    public void setCaloriesModeratelyActive(String v) { caloriesModeratelyActive.set(v); }
    public StringProperty caloriesModeratelyActiveProperty() { return caloriesModeratelyActive; }

    public String getCaloriesActive() { return caloriesActive.get(); }
    public void setCaloriesActive(String v) { caloriesActive.set(v); }
    public StringProperty caloriesActiveProperty() { return caloriesActive; }

    @Override
    public DriDemographical getManaged() { return driCalories; }
    /**
     * Accepts only a DriCalories; any other DriDemographical fails the cast with
     * ClassCastException.
     */
    @Override
    public void setManaged(DriDemographical m) { driCalories = (DriCalories) m; }

    public static DriCalorieLine create(DriCalories m) {
        return new DriCalorieLine(m);
    }

    @Override
    public void update(DriDemographical d) {
        // The cast fails for any other DriDemographical, and a null record fails on its first
        // getter, so create(null) throws; the record is stored last, after every column has been
        // filled.
        DriCalories m = (DriCalories) d;
        setPopulation(DriNutrientLineIf.toText(m.getPopulation()));
        setDescriptor(m.getDescriptor());
        setCaloriesSedentary(DriNutrientLineIf.toText(m.getCaloriesSedentary()));
        setCaloriesModeratelyActive(DriNutrientLineIf.toText(m.getCaloriesModeratelyActive()));
        setCaloriesActive(DriNutrientLineIf.toText(m.getCaloriesActive()));
        setManaged(m);
    }
}
