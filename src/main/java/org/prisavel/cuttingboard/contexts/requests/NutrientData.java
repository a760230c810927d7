package org.prisavel.cuttingboard.contexts.requests;

import org.prisavel.cuttingboard.interfaces.configuration.NutrientCoIf;

/** Data request (editing copy) of a Nutrient: adds the unit name and the nutrient number. */
public class NutrientData extends KeywordData implements NutrientCoIf {
    private String unitName;
    private String nutrientNumber;

    public NutrientData() {
        super();
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        unitName = null;
        nutrientNumber = null;
    }

    /** The nutrient id is held as the object id. */
    @Override
    public Integer getId() { return getOid(); }

    @Override
    public String getUnitName() { return unitName; }

    public void setUnitName(String name) { unitName = name; }

    @Override
    public String getNutrientNumber() { return nutrientNumber; }

    public void setNutrientNumber(String number) { nutrientNumber = number; }

    @Override
    public String getCategoryDescriptor() { return super.getCategoryDescriptor(); }
}
