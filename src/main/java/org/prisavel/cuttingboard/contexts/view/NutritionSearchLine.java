package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.contexts.requests.NutrientData;
import org.prisavel.cuttingboard.model.keywords.Nutrient;

/**
 * A nutrition search criterion row: a nutrient (shown by a friendly descriptor, found by its source descriptor) and
 * the amount searched for; a zero quantity means the criterion is not used. The row edits no data request.
 */
public final class NutritionSearchLine implements AmountLineIf<Nutrient, NutrientData> {
    private final StringProperty category_c = new SimpleStringProperty();
    private final StringProperty descriptor_c = new SimpleStringProperty();
    private final FloatProperty quantity_c = new SimpleFloatProperty();
    private final StringProperty unitName_c = new SimpleStringProperty();
    private final String sourceDescriptor;
    private Nutrient nutrient;
    private NutrientData nutrientData;

    private NutritionSearchLine(String category, String descriptor, Float quantity, String unitName, String sourceDescriptor) {
        setCategory(category);
        setDescriptor(descriptor);
        setQuantity(quantity);
        setUnitName(unitName);
        this.sourceDescriptor = sourceDescriptor;
    }

    /**
     * @param category the nutrient group shown (e.g. "Minerals")
     * @param descriptor the nutrient name shown
     * @param quantity the amount searched for
     * @param unitName the unit of the amount
     * @param sourceDescriptor the descriptor of the nutrient in the database
     */
    public static NutritionSearchLine createLine(String category, String descriptor, Float quantity, String unitName, String sourceDescriptor) {
        return new NutritionSearchLine(category, descriptor, quantity, unitName, sourceDescriptor);
    }

    public String getCategory() { return category_c.get(); }
    public void setCategory(String c) { category_c.set(c); }
    public StringProperty categoryProperty() { return category_c; }

    @Override
    public String getDescriptor() { return descriptor_c.get(); }
    @Override
    public Boolean setDescriptor(String d) { descriptor_c.set(d); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor_c; }

    @Override
    public FloatProperty quantityProperty() { return quantity_c; }
    @Override
    public StringProperty unitNameProperty() { return unitName_c; }

    public String getSourceDescriptor() { return sourceDescriptor; }

    @Override
    public NutrientData getDataRequest() { return nutrientData; }
    @Override
    public void setDataRequest(NutrientData data) { nutrientData = data; }

    /** @return the nutrient of the source descriptor (looked up once), or null. */
    @Override
    public Nutrient getManaged() {
        if (nutrient == null && sourceDescriptor != null) nutrient = Nutrient.get(sourceDescriptor);
        return nutrient;
    }
    @Override
    public void setManaged(Nutrient n) { nutrient = n; }

    @Override
    public void update(Nutrient n) { setManaged(n); }
}
