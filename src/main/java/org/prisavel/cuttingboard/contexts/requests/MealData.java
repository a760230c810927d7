/*
 * Holds the editable state of a meal: where and when it happens, its recurrence, its servings and
 * a nutrition summary totalled from them. Servings live in an insertion-ordered map keyed by the
 * decimal text of their object id, and addServing fills in a missing id before keying. The first
 * start time, recurrence rule and recurrence end given after construction or reset are kept as
 * originals, and later sets leave them untouched. reset returns every field to its starting value
 * and clears those captures.
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prisavel.cuttingboard.interfaces.configuration.MealCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.slf4j.Logger;

/**
 * Data request (editing copy) of a Meal: its schedule, its servings and their nutrition summary.
 * The servings are keyed by their object id (as text), in insertion order.
 */
public class MealData extends MoData implements MealCoIf {
    private String calendarName;
    private String location;
    private Instant instant;
    private Boolean fullDay;
    private Duration minimumDuration;
    private String recurrenceRule;
    private LocalDate recurrenceEnd;
    private Instant originalInstant;
    private String originalRecurrenceRule;
    private LocalDate originalRecurrenceEnd;
    /**
     * Each flag turns true on the first call to its setter, even when that call passes null, and
     * only reset turns it back.
     */
    private boolean instantCaptured;
    private boolean recurrenceRuleCaptured;
    private boolean recurrenceEndCaptured;
    private NutritionSummaryData nutritionSummaryData;
    private Map<String, ServingData> servings;

    public MealData() {
        super();
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        calendarName = null;
        location = null;
        instant = null;
        fullDay = Boolean.FALSE;
        minimumDuration = null;
        recurrenceRule = null;
        recurrenceEnd = null;
        originalInstant = null;
        originalRecurrenceRule = null;
        originalRecurrenceEnd = null;
        instantCaptured = false;
        recurrenceRuleCaptured = false;
        recurrenceEndCaptured = false;
        // These are new objects, not cleared ones, so a summary or serving map obtained before
        // reset no longer tracks this meal.
        nutritionSummaryData = new NutritionSummaryData();
        servings = new LinkedHashMap<>();
    }

    @Override
    public Logger getLogger() { return logger_c; }

    /* Scheduling */

    public String getCalendarName() { return calendarName; }
    public void setCalendarName(String name) { calendarName = name; }

    public String getLocation() { return location; }
    public void setLocation(String l) { location = l; }

    public Instant getInstant() { return instant; }
    /** The first start time set is kept as the original one. */
    public void setInstant(Instant i) {
        instant = i;
        if (!instantCaptured) {
            originalInstant = i;
            instantCaptured = true;
        }
    }
    public Instant getOriginalInstant() { return originalInstant; }

    @Override
    public Instant getStartTime() { return getInstant(); }

    @Override
    public String getLocalStartTimestamp() { return ProvisionIf.getDateTimeQualifier(getInstant()); }

    /**
     * Always the system default zone, because no per-meal zone is stored.
     */
    @Override
    public ZoneId getZoneId() { return ZoneId.systemDefault(); }

    public Boolean isFullDay() { return fullDay; }
    public void setFullDay(Boolean f) { fullDay = f; }

    public Duration getMinimumDuration() { return minimumDuration; }
    public void setMinimumDuration(Duration d) { minimumDuration = d; }

    @Override
    public String getRecurrenceRule() { return recurrenceRule; }
    /** The first recurrence rule set is kept as the original one. */
    public void setRecurrenceRule(String r) {
        recurrenceRule = r;
        if (!recurrenceRuleCaptured) {
            originalRecurrenceRule = r;
            recurrenceRuleCaptured = true;
        }
    }
    public String getOriginalRecurrenceRule() { return originalRecurrenceRule; }

    public LocalDate getRecurrenceEnd() { return recurrenceEnd; }
    /** The first recurrence end set is kept as the original one. */
    public void setRecurrenceEnd(LocalDate e) {
        recurrenceEnd = e;
        if (!recurrenceEndCaptured) {
            originalRecurrenceEnd = e;
            recurrenceEndCaptured = true;
        }
    }
    public LocalDate getOriginalRecurrenceEnd() { return originalRecurrenceEnd; }

    /* Nutrition */

    public NutritionSummaryData getNutritionSummaryData() { return nutritionSummaryData; }

    /**
     * Recalculates the nutrition of the given serving (when it has an edible), then the meal total over all servings.
     * @param sData the changed serving, or null to recalculate only the total
     */
    public void recalculateNutrition(ServingData sData) {
        if (sData != null && sData.getEdible() != null) {
            sData.recalculateNutrition();
        }
        // The total is gathered in a fresh summary, and its six fields are copied into the
        // existing one, so a reference from getNutritionSummaryData keeps seeing current values;
        // the other servings' summaries are taken as already calculated.
        NutritionSummaryData total = new NutritionSummaryData();
        for (ServingData s : servings.values()) {
            total.add(s.getNutritionSummaryData());
        }
        nutritionSummaryData.setCalories(total.getCalories());
        nutritionSummaryData.setFat(total.getFat());
        nutritionSummaryData.setCholesterol(total.getCholesterol());
        nutritionSummaryData.setSodium(total.getSodium());
        nutritionSummaryData.setCarbohydrate(total.getCarbohydrate());
        nutritionSummaryData.setProtein(total.getProtein());
    }

    /* Servings */

    /** Replaces the servings with editing copies of the given ones. */
    public void setServings(Collection<Serving> ss) {
        // Clears the same map in place, so holders of getServingMap see the replacement; each copy
        // is linked back to its managed serving before it is keyed.
        servings.clear();
        if (ss != null) {
            for (Serving s : ss) {
                ServingData sd = s.createDataRequest();
                sd.setManaged(s);
                addServing(sd);
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this meal directly.
     */
    public Map<String, ServingData> getServingMap() { return servings; }

    public Collection<ServingData> getServingCollection() { return servings.values(); }

    @Override
    public Integer getServingsCount() { return servings.size(); }

    /** @return one more than the highest serving object id, or 1 without servings. */
    public Integer getNextAvailableServingOid() {
        // Null ids are skipped: ids 2, 5 and null give a highest of 5, so 6 is returned.
        int highest = 0;
        for (ServingData s : servings.values()) {
            Integer oid = s.getOid();
            if (oid != null && oid > highest) highest = oid;
        }
        return highest + 1;
    }

    public void addServing(ServingData sData) {
        if (sData != null) {
            if (sData.getOid() == null) sData.setOid(getNextAvailableServingOid());
            // A serving whose id is already a key replaces the earlier entry; for example, two
            // servings with id 3 leave only one under "3".
            servings.put(String.valueOf(sData.getOid()), sData);
        }
    }

    public void removeServing(ServingData sData) {
        if (sData != null) {
            // Matches by identity, not equals, and removes through the iterator; the remaining ids
            // are not renumbered, so gaps stay, and an absent serving changes nothing.
            Iterator<ServingData> it = servings.values().iterator();
            while (it.hasNext()) {
                if (it.next() == sData) {
                    it.remove();
                    break;
                }
            }
        }
    }
}
