/*
 * Shows one macronutrient reference-intake record as a table row of text properties. The columns
 * are population, descriptor, water, protein, carbohydrate, fat, linoleic and alpha-linolenic
 * acid, fiber, saturated fat, added sugars, cholesterol, and five Amdr columns. The static create
 * builds the row through update. Update converts every value except the descriptor with
 * DriNutrientLineIf.toText and then keeps the record for getManaged. Because the properties are
 * final, a later update call refreshes the same row in place.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.model.diet.DriDemographical;
import org.prisavel.cuttingboard.model.diet.DriMacroNutrients;

/** A table row presenting the macronutrient dietary reference intakes (DriMacroNutrients) of one population. */
public class DriMacroNutrientLine implements DriNutrientLineIf {
    /**
     * Text of the record's population, produced by toText in the same way as the nutrient columns.
     */
    private final StringProperty population = new SimpleStringProperty();
    /**
     * Unlike the other columns, this is set from the record's descriptor without going through
     * toText.
     */
    private final StringProperty descriptor = new SimpleStringProperty();
    private final StringProperty water = new SimpleStringProperty();
    private final StringProperty protein = new SimpleStringProperty();
    private final StringProperty carbohydrate = new SimpleStringProperty();
    private final StringProperty fat = new SimpleStringProperty();
    private final StringProperty linoleicAcid = new SimpleStringProperty();
    private final StringProperty alphaLinolenicAcid = new SimpleStringProperty();
    private final StringProperty fiber = new SimpleStringProperty();
    private final StringProperty saturatedFat = new SimpleStringProperty();
    private final StringProperty addedSugars = new SimpleStringProperty();
    private final StringProperty cholesterol = new SimpleStringProperty();
    /**
     * The five Amdr columns read their own getters on the record, separate from the plain columns
     * of the same nutrient; the fat one is named lipidAmdr here and reads getLipidAmdr.
     */
    private final StringProperty proteinAmdr = new SimpleStringProperty();
    private final StringProperty carbohydrateAmdr = new SimpleStringProperty();
    private final StringProperty lipidAmdr = new SimpleStringProperty();
    private final StringProperty saturatedFatAmdr = new SimpleStringProperty();
    private final StringProperty addedSugarsAmdr = new SimpleStringProperty();
    /**
     * The record last passed to update and returned by getManaged; it is null only until the
     * constructor's update finishes.
     */
    private DriMacroNutrients driMacroNutrients;

    /**
     * Private, so rows are built through create; the property fields are initialized before this
     * body runs update.
     */
    private DriMacroNutrientLine(DriMacroNutrients m) {
        update(m);
    }

    public String getPopulation() { return population.get(); }
    public void setPopulation(String v) { population.set(v); }
    public StringProperty populationProperty() { return population; }

    @Override
    public String getDescriptor() { return descriptor.get(); }
    /**
     * Always returns TRUE; the value is not checked.
     */
    @Override
    public Boolean setDescriptor(String v) { descriptor.set(v); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor; }

    public String getWater() { return water.get(); }
    public void setWater(String v) { water.set(v); }
    public StringProperty waterProperty() { return water; }

    public String getProtein() { return protein.get(); }
    public void setProtein(String v) { protein.set(v); }
    public StringProperty proteinProperty() { return protein; }

    public String getCarbohydrate() { return carbohydrate.get(); }
    public void setCarbohydrate(String v) { carbohydrate.set(v); }
    public StringProperty carbohydrateProperty() { return carbohydrate; }

    public String getFat() { return fat.get(); }
    public void setFat(String v) { fat.set(v); }
    public StringProperty fatProperty() { return fat; }

    public String getLinoleicAcid() { return linoleicAcid.get(); }
    public void setLinoleicAcid(String v) { linoleicAcid.set(v); }
    public StringProperty linoleicAcidProperty() { return linoleicAcid; }

    public String getAlphaLinolenicAcid() { return alphaLinolenicAcid.get(); }
    public void setAlphaLinolenicAcid(String v) { alphaLinolenicAcid.set(v); }
    public StringProperty alphaLinolenicAcidProperty() { return alphaLinolenicAcid; }

    public String getFiber() { return fiber.get(); }
    public void setFiber(String v) { fiber.set(v); }
    public StringProperty fiberProperty() { return fiber; }

    public String getSaturatedFat() { return saturatedFat.get(); }
    public void setSaturatedFat(String v) { saturatedFat.set(v); }
    public StringProperty saturatedFatProperty() { return saturatedFat; }

    public String getAddedSugars() { return addedSugars.get(); }
    public void setAddedSugars(String v) { addedSugars.set(v); }
    public StringProperty addedSugarsProperty() { return addedSugars; }

    public String getCholesterol() { return cholesterol.get(); }
    public void setCholesterol(String v) { cholesterol.set(v); }
    public StringProperty cholesterolProperty() { return cholesterol; }

    public String getProteinAmdr() { return proteinAmdr.get(); }
    public void setProteinAmdr(String v) { proteinAmdr.set(v); }
    public StringProperty proteinAmdrProperty() { return proteinAmdr; }

    public String getCarbohydrateAmdr() { return carbohydrateAmdr.get(); }
    public void setCarbohydrateAmdr(String v) { carbohydrateAmdr.set(v); }
    public StringProperty carbohydrateAmdrProperty() { return carbohydrateAmdr; }

    public String getLipidAmdr() { return lipidAmdr.get(); }
    public void setLipidAmdr(String v) { lipidAmdr.set(v); }
    public StringProperty lipidAmdrProperty() { return lipidAmdr; }

    public String getSaturatedFatAmdr() { return saturatedFatAmdr.get(); }
    public void setSaturatedFatAmdr(String v) { saturatedFatAmdr.set(v); }
    public StringProperty saturatedFatAmdrProperty() { return saturatedFatAmdr; }

    public String getAddedSugarsAmdr() { return addedSugarsAmdr.get(); }
    public void setAddedSugarsAmdr(String v) { addedSugarsAmdr.set(v); }
    public StringProperty addedSugarsAmdrProperty() { return addedSugarsAmdr; }

    @Override
    public DriDemographical getManaged() { return driMacroNutrients; }
    /**
     * Accepts only a DriMacroNutrients; any other DriDemographical throws ClassCastException.
     */
    @Override
    public void setManaged(DriDemographical m) { driMacroNutrients = (DriMacroNutrients) m; }

    /**
     * Builds a fully filled row in one step; a null record throws inside update.
     */
    public static DriMacroNutrientLine create(DriMacroNutrients m) {
        return new DriMacroNutrientLine(m);
    }

    @Override
    public void update(DriDemographical d) {
        // Casting first means a record of another DriDemographical subtype fails before any column
        // changes. Each later set call changes the existing property and notifies its listeners,
        // so a bound table cell shows the new text without the row being replaced.
        DriMacroNutrients m = (DriMacroNutrients) d;
        // Population goes through toText like the values, so every column except the descriptor
        // shares one text conversion.
        setPopulation(DriNutrientLineIf.toText(m.getPopulation()));
        setDescriptor(m.getDescriptor());
        setWater(DriNutrientLineIf.toText(m.getWater()));
        setProtein(DriNutrientLineIf.toText(m.getProtein()));
        setCarbohydrate(DriNutrientLineIf.toText(m.getCarbohydrate()));
        setFat(DriNutrientLineIf.toText(m.getFat()));
        setLinoleicAcid(DriNutrientLineIf.toText(m.getLinoleicAcid()));
        setAlphaLinolenicAcid(DriNutrientLineIf.toText(m.getAlphaLinolenicAcid()));
        setFiber(DriNutrientLineIf.toText(m.getFiber()));
        setSaturatedFat(DriNutrientLineIf.toText(m.getSaturatedFat()));
        setAddedSugars(DriNutrientLineIf.toText(m.getAddedSugars()));
        setCholesterol(DriNutrientLineIf.toText(m.getCholesterol()));
        setProteinAmdr(DriNutrientLineIf.toText(m.getProteinAmdr()));
        setCarbohydrateAmdr(DriNutrientLineIf.toText(m.getCarbohydrateAmdr()));
        setLipidAmdr(DriNutrientLineIf.toText(m.getLipidAmdr()));
        setSaturatedFatAmdr(DriNutrientLineIf.toText(m.getSaturatedFatAmdr()));
        setAddedSugarsAmdr(DriNutrientLineIf.toText(m.getAddedSugarsAmdr()));
        // The record is stored only after the columns are filled, so getManaged switches to the
        // new record once all its values are shown.
        setManaged(m);
    }
}
