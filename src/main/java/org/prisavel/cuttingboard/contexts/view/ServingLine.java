/*
 * Shows one meal serving as a row of JavaFX properties that a table can bind to: its id, names,
 * amount and nutrient figures. Lines are built by the two static create methods, which fill in
 * defaults for blank or missing input. They are refreshed later by update, which rereads the
 * attached ServingData. The serving and servingData fields are the same state that the managed and
 * data-request accessors of the line interfaces use, and nutrient values are held only as
 * formatted text.
 */
package org.prisavel.cuttingboard.contexts.view;

import java.util.Objects;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.ServingData;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.NutritionConsumer;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.utility.measure.Amount;

/**
 * Provides a basic serving line.
 */
public final class ServingLine implements AmountLineIf<Serving, ServingData>, EdibleLineIf<Serving,ServingData>, NutritionConsumer {
    /**
     * Each displayed value has its own property, so bound cells refresh whenever a setter runs.
     */
    private final IntegerProperty id_c = new SimpleIntegerProperty();
    private final StringProperty descriptor_c = new SimpleStringProperty();
    private final StringProperty edibleType_c = new SimpleStringProperty();
    private final StringProperty edibleDescriptor_c = new SimpleStringProperty();
    private final FloatProperty quantity_c = new SimpleFloatProperty();
    private final StringProperty unitName_c = new SimpleStringProperty();
    private final StringProperty calories_c = new SimpleStringProperty();
    private final StringProperty fat_c = new SimpleStringProperty();
    private final StringProperty cholesterol_c = new SimpleStringProperty();
    private final StringProperty sodium_c = new SimpleStringProperty();
    private final StringProperty carbohydrate_c = new SimpleStringProperty();
    private final StringProperty protein_c = new SimpleStringProperty();
    /**
     * The model object and its data request. Either may be null.
     */
    private Serving serving;
    private ServingData servingData;
    private Edible edible;

    /**
     * Builds an empty line with zero quantity and nutrients, an empty edible descriptor and unit,
     * and no data request or edible attached.
     */
    private ServingLine(String descriptor) {
        Objects.requireNonNull(descriptor);
        setId(null);
        setDescriptor(descriptor);
        setEdibleDescriptor("");
        setQuantity(0f);
        setUnitName("");
        setCalories(0f);
        setFat(0f);
        setCholesterol(0f);
        setSodium(0f);
        setCarbohydrate(0f);
        setProtein(0f);
        setServingData(null);
        setEdible(null);
    }

    /**
     * A null edible falls back to the default designator and an empty descriptor, and the edible
     * field is still set to null.
     */
    private ServingLine(Integer id,String descriptor,Edible edible,Float quantity,String unitName,NutritionConsumer nutritionSummary) {
        setId(id);
        setDescriptor(descriptor);
        if (edible == null) {
            this.setEdibleType(Edible.getDefaultDesignator());
            this.setEdibleDescriptor("");
        } else {
            this.setEdibleType(edible.getDesignator());
            this.setEdibleDescriptor(edible.getDescriptor());
        }
        // A null quantity becomes 0f instead of being passed on as null.
        this.setQuantity(quantity==null?0f:quantity);
        this.setUnitName(unitName);
        // The nutrient properties are filled from the summary the caller passes in.
        copyFrom(nutritionSummary);
        // The data request is left null here, and create(ServingData) attaches it right after
        // construction.
        setServingData(null);
        setEdible(edible);
    }

    /**
     * The int property is boxed on return, so an unset id reads back as 0, never null.
     */
    public Integer getId() { return id_c.get(); }
    // a missing id is stored as the property's default of 0
    public void setId(Integer id) { id_c.set(id == null ? 0 : id); }
    public IntegerProperty idProperty() { return id_c; }

    public String getDescriptor() { return descriptor_c.get(); }
    public Boolean setDescriptor(String descriptor) { descriptor_c.set(descriptor); return true; }
    public StringProperty descriptorProperty() { return descriptor_c; }

    public StringProperty edibleTypeProperty() { return edibleType_c; }
    public StringProperty edibleDescriptorProperty() { return edibleDescriptor_c; }

    public FloatProperty quantityProperty() { return quantity_c; }
    public StringProperty unitNameProperty() { return unitName_c; }

    public String getCaloriesText() { return calories_c.get(); }
    /**
     * Calories are formatted with toDecimal0, while the other nutrients use toDecimal1. Only the
     * resulting text is kept.
     */
    public void setCalories(Float calories) { this.calories_c.set(Amount.toDecimal0(calories)); }
    public StringProperty caloriesProperty() { return calories_c; }

    public String getFatText() { return fat_c.get(); }
    public void setFat(Float fat) { this.fat_c.set(Amount.toDecimal1(fat)); }
    public StringProperty fatProperty() { return fat_c; }

    public String getCholesterolText() { return cholesterol_c.get(); }
    public void setCholesterol(Float cholesterol) { this.cholesterol_c.set(Amount.toDecimal1(cholesterol)); }
    public StringProperty cholesterolProperty() { return cholesterol_c; }

    public String getSodiumText() { return sodium_c.get(); }
    public void setSodium(Float sodium) { this.sodium_c.set(Amount.toDecimal1(sodium)); }
    public StringProperty sodiumProperty() { return sodium_c; }

    public String getCarbohydrateText() { return carbohydrate_c.get(); }
    public void setCarbohydrate(Float carbohydrate) { this.carbohydrate_c.set(Amount.toDecimal1(carbohydrate)); }
    public StringProperty carbohydrateProperty() { return carbohydrate_c; }

    public String getProteinText() { return protein_c.get(); }
    public void setProtein(Float protein) { this.protein_c.set(Amount.toDecimal1(protein)); }
    public StringProperty proteinProperty() { return protein_c; }

    public Serving getServing() { return serving; }
    public void setServing(Serving serving) { this.serving = serving; }

    public ServingData getServingData() { return servingData; }
    public void setServingData(ServingData serving) { this.servingData = serving; }

    public Edible getEdible(){ return edible; }
    public void setEdible(Edible e) {  edible = e; }

    /**
     * A null, empty or whitespace-only descriptor is replaced by the Serving default descriptor,
     * so null input does not reach the constructor's non-null check.
     */
    public static ServingLine create(String descriptor) {
        String name = descriptor;
        if (Strings.isBlank(name)) {
            name = Serving.getInstance().getDefaultDescriptor();
        }
        return new ServingLine(name);
    }

    /**
     * A null argument is replaced by a fresh ServingData, so the returned line always has a data
     * request that update can reread.
     */
    public static ServingLine create(ServingData serving) {
        ServingData sData = serving;
        if (sData == null) {
            sData = new ServingData();
        }
        ServingLine sl = new ServingLine(sData.getOid(),sData.getUserDescriptor(),sData.getEdible(),sData.getAmountQuantity(), sData.getAmountUnitName(),sData.getNutritionSummaryData());
        sl.setServingData(sData);
        return sl;
    }

    /**
     * Does nothing when no ServingData is attached. Fields are overwritten only when the source
     * supplies them: a null edible keeps the current edible, type and descriptor, and a null
     * amount keeps the current quantity and unit.
     */
    public void update() {
        ServingData sData = getServingData();
        if (sData!=null) {
            setId(sData.getOid());
            setDescriptor(sData.getUserDescriptor());
            Edible edible = sData.getEdible();
            if (edible != null) {
                setEdibleType(edible.getDesignator());
                setEdibleDescriptor(edible.getDescriptor());
                setEdible(edible);
            }
            Amount amount = sData.getAmount();
            if (amount != null) {
                setQuantity(amount.getValue().floatValue());
                setUnitName(amount.getUnitName());
                // Nutrition is copied again only when the data has both an edible and a non-blank
                // unit name. Otherwise the nutrients already shown stay.
                if (edible != null && Strings.isNotBlank(amount.getUnitName())) {
                    copyFrom(sData.getNutritionSummaryData());
                }
            }
        }
    }

    /**
     * Returns the same field as getServing, and getDataRequest likewise returns servingData.
     */
    @Override public Serving getManaged() {
        return serving;
    }

    @Override public void setManaged(Serving s) {
        serving = s;
    }

    @Override public ServingData getDataRequest() {
        return servingData;
    }

    @Override public void setDataRequest(ServingData data) {
        servingData = data;
    }

    /**
     * Makes the model's data request the new source and reruns update(), without changing the
     * serving field. A null serving throws NullPointerException, and a request that is not a
     * ServingData throws ClassCastException.
     */
    @Override public void update(Serving serving) {
        ServingData sData = (ServingData) serving.getDataRequest();
        setServingData(sData);
        update();
    }
}
