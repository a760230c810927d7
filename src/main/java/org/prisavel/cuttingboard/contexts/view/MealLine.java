/*
 * Shows one meal as a table row whose cells are observable properties, read from the meal's
 * MealData rather than from the meal's own fields. update(Meal) stores the meal, then update()
 * reads descriptor, servings, nutrition summary, start instant, duration and recurrence rule from
 * that data request and formats each as text. Calling update() again after the data request
 * changes refreshes the same row in place. When no meal is held, update() changes nothing, so a
 * row created with null keeps its initial values, including zero servings.
 */
package org.prisavel.cuttingboard.contexts.view;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.contexts.requests.NutritionSummaryData;
import org.prisavel.cuttingboard.contexts.requests.ServingData;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.measure.Amount;

import impl.com.calendarfx.view.util.Util;

/**
 * A table row presenting a meal: schedule, servings and nutrition summary.
 * The values are taken from the meal's data request, so a proposed (unsaved) change shows too.
 */
public final class MealLine implements LineIf<Meal> {
    /**
     * Filled from the data request's descriptor, not the meal's stored one.
     */
    private final StringProperty descriptor_c = new SimpleStringProperty();
    /**
     * Starts at 0, and setNumberOfServings maps null to 0.
     */
    private final ObjectProperty<Integer> numberOfServings_c = new SimpleObjectProperty<>(0);
    /**
     * The servings' user descriptors joined into one text, in the order the serving collection
     * yields them.
     */
    private final StringProperty servingDescriptors_c = new SimpleStringProperty();
    /**
     * Nutrition cells are text: calories are formatted with toDecimal0 and the others with
     * toDecimal1. A null value is formatted as 0, so a missing figure shows as zero, not as an
     * empty cell.
     */
    private final StringProperty calories_c = new SimpleStringProperty();
    private final StringProperty protein_c = new SimpleStringProperty();
    private final StringProperty carbohydrate_c = new SimpleStringProperty();
    private final StringProperty fat_c = new SimpleStringProperty();
    private final StringProperty cholesterol_c = new SimpleStringProperty();
    private final StringProperty sodium_c = new SimpleStringProperty();
    /**
     * Schedule cells: the start as local date-time text, the duration or "Full-day", and the
     * recurrence rule turned into readable text.
     */
    private final StringProperty date_c = new SimpleStringProperty();
    private final StringProperty duration_c = new SimpleStringProperty();
    private final StringProperty recurrenceRule_c = new SimpleStringProperty();
    /**
     * The meal whose data request update() reads; null means update() does nothing.
     */
    private Meal meal;

    private MealLine(Meal m) {
        update(m);
    }

    @Override
    public String getDescriptor() { return descriptor_c.get(); }
    @Override
    public Boolean setDescriptor(String d) { descriptor_c.set(d); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor_c; }

    public Integer getNumberOfServings() { return numberOfServings_c.get(); }
    public void setNumberOfServings(Integer n) { numberOfServings_c.set(n == null ? 0 : n); }
    public ObjectProperty<Integer> numberOfServingsProperty() { return numberOfServings_c; }

    public String getServingDescriptors() { return servingDescriptors_c.get(); }
    public void setServingDescriptors(String s) { servingDescriptors_c.set(s); }
    public StringProperty servingDescriptorsProperty() { return servingDescriptors_c; }

    public String getCalories() { return calories_c.get(); }
    public void setCalories(Float v) { calories_c.set(Amount.toDecimal0(v == null ? 0.0f : v)); }
    public StringProperty caloriesProperty() { return calories_c; }

    public String getProtein() { return protein_c.get(); }
    public void setProtein(Float v) { protein_c.set(Amount.toDecimal1(v == null ? 0.0f : v)); }
    public StringProperty proteinProperty() { return protein_c; }

    public String getCarbohydrate() { return carbohydrate_c.get(); }
    public void setCarbohydrate(Float v) { carbohydrate_c.set(Amount.toDecimal1(v == null ? 0.0f : v)); }
    public StringProperty carbohydrateProperty() { return carbohydrate_c; }

    public String getFat() { return fat_c.get(); }
    public void setFat(Float v) { fat_c.set(Amount.toDecimal1(v == null ? 0.0f : v)); }
    public StringProperty fatProperty() { return fat_c; }

    public String getCholesterol() { return cholesterol_c.get(); }
    public void setCholesterol(Float v) { cholesterol_c.set(Amount.toDecimal1(v == null ? 0.0f : v)); }
    public StringProperty cholesterolProperty() { return cholesterol_c; }

    public String getSodium() { return sodium_c.get(); }
    public void setSodium(Float v) { sodium_c.set(Amount.toDecimal1(v == null ? 0.0f : v)); }
    public StringProperty sodiumProperty() { return sodium_c; }

    public String getDate() { return date_c.get(); }
    public void setDate(String d) { date_c.set(d); }
    public StringProperty dateProperty() { return date_c; }

    public String getDuration() { return duration_c.get(); }
    public void setDuration(String d) { duration_c.set(d); }
    public StringProperty durationProperty() { return duration_c; }

    public String getRecurrenceRule() { return recurrenceRule_c.get(); }
    public void setRecurrenceRule(String r) { recurrenceRule_c.set(r); }
    public StringProperty recurrenceRuleProperty() { return recurrenceRule_c; }

    @Override
    public Meal getManaged() { return meal; }
    @Override
    public void setManaged(Meal m) { meal = m; }

    /**
     * Only way to build a row; the private constructor runs update(Meal) at once.
     */
    public static MealLine create(Meal m) {
        return new MealLine(m);
    }

    @Override
    public void update(Meal m) {
        // The meal must be stored first, because update() reads the field; in reverse order the
        // row would show the previous meal.
        setManaged(m);
        update();
    }

    /** Refreshes the row from the held meal's data request. */
    public void update() {
        // With no meal every cell keeps its current value.
        if (meal != null) {
            // The data request is dereferenced without a null check, so a meal without one throws
            // NullPointerException.
            MealData dr = meal.getDataRequest();
            setDescriptor(dr.getDescriptor());

            // One descriptor per serving, so the count set below equals the serving collection's
            // size.
            List<String> servingDescriptors = new LinkedList<>();
            for (ServingData s : dr.getServingCollection()) {
                servingDescriptors.add(s.getUserDescriptor());
            }
            setNumberOfServings(servingDescriptors.size());
            // The list's bracketed, comma-separated toString form goes through
            // Utility.stripCollectionDelimiters before display.
            setServingDescriptors(Utility.stripCollectionDelimiters(servingDescriptors.toString()));

            // Each nutrient getter may return null, which the setters show as zero.
            NutritionSummaryData nsd = dr.getNutritionSummaryData();
            setCalories(nsd.getCalories());
            setProtein(nsd.getProtein());
            setCarbohydrate(nsd.getCarbohydrate());
            setFat(nsd.getFat());
            setCholesterol(nsd.getCholesterol());
            setSodium(nsd.getSodium());

            Instant start = dr.getInstant();
            setDate(ProvisionIf.getLocalDateTime(start));
            Duration d = dr.getMinimumDuration();
            // The full-day flag takes precedence: when it is TRUE the duration is ignored. A null
            // flag counts as false. Otherwise the Duration's ISO-8601 text is shown, e.g. 90
            // minutes gives "PT1H30M", or empty when there is none.
            setDuration(Boolean.TRUE.equals(dr.isFullDay()) ? "Full-day" : (d == null ? "" : d.toString()));
            String rRule = dr.getRecurrenceRule();
            // The CalendarFX conversion needs a LocalDate, taken from the start in the system
            // default zone. A blank rule or a missing start therefore gives an empty cell instead
            // of a call.
            setRecurrenceRule(Strings.isBlank(rRule) || start == null ? ""
                : Util.convertRFC2445ToText(rRule, start.atZone(ZoneId.systemDefault()).toLocalDate()));
        }
    }
}
