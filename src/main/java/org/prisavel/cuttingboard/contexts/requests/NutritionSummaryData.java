/*
 * Holds six nutrition totals as boxed floats that are never null: the constructor zeroes them,
 * each setter turns null into zero, and add sums another NutritionConsumer's values into them.
 * Callers can read any getter and do arithmetic without null checks, and add itself depends on
 * this when it unboxes the current fields.
 */
package org.prisavel.cuttingboard.contexts.requests;

import org.prisavel.cuttingboard.interfaces.operation.NutritionConsumer;

/** Unsaved nutrition summary (calories, fat, cholesterol, sodium, carbohydrate, protein): the POJO twin of NutritionSummary. */
public class NutritionSummaryData implements NutritionConsumer {
    /**
     * Each field is written only by the constructor or by a null-guarded setter, so it always
     * holds a number.
     */
    private Float calories;
    private Float fat;
    private Float cholesterol;
    private Float sodium;
    private Float carbohydrate;
    private Float protein;

    public NutritionSummaryData() {
        calories = 0.0f;
        fat = 0.0f;
        cholesterol = 0.0f;
        sodium = 0.0f;
        carbohydrate = 0.0f;
        protein = 0.0f;
    }

    @Override
    public Float getCalories() { return calories; }
    /**
     * A null argument stores 0.0f, so a missing value reads back as zero; the other five setters
     * follow the same rule.
     */
    @Override
    public void setCalories(Float value) { calories = value == null ? 0.0f : value; }

    @Override
    public Float getFat() { return fat; }
    @Override
    public void setFat(Float value) { fat = value == null ? 0.0f : value; }

    @Override
    public Float getCholesterol() { return cholesterol; }
    @Override
    public void setCholesterol(Float value) { cholesterol = value == null ? 0.0f : value; }

    @Override
    public Float getSodium() { return sodium; }
    @Override
    public void setSodium(Float value) { sodium = value == null ? 0.0f : value; }

    @Override
    public Float getCarbohydrate() { return carbohydrate; }
    @Override
    public void setCarbohydrate(Float value) { carbohydrate = value == null ? 0.0f : value; }

    @Override
    public Float getProtein() { return protein; }
    @Override
    public void setProtein(Float value) { protein = value == null ? 0.0f : value; }

    /** Accumulates the six values of the other summary (a NutritionSummary or a NutritionSummaryData) into this one. */
    public void add(NutritionConsumer other) {
        // A null summary leaves this one unchanged, and a null value inside it counts as zero. For
        // example, calories 100 plus other calories 50 gives 150, while a null fat on the other
        // side leaves fat as it was.
        if (other != null) {
            setCalories(calories + zeroIfNull(other.getCalories()));
            setFat(fat + zeroIfNull(other.getFat()));
            setCholesterol(cholesterol + zeroIfNull(other.getCholesterol()));
            setSodium(sodium + zeroIfNull(other.getSodium()));
            setCarbohydrate(carbohydrate + zeroIfNull(other.getCarbohydrate()));
            setProtein(protein + zeroIfNull(other.getProtein()));
        }
    }

    private static Float zeroIfNull(Float value) { return value == null ? 0.0f : value; }

    @Override
    public String toString() {
        return "NutritionSummaryData [calories=" + calories + " fat=" + fat + " cholesterol=" + cholesterol
            + " sodium=" + sodium + " carbohydrate=" + carbohydrate + " protein=" + protein + "]";
    }
}
