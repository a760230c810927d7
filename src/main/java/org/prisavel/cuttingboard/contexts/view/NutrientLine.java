package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.contexts.requests.NutrientData;
import org.prisavel.cuttingboard.model.keywords.Nutrient;

/**
 * A table row presenting a nutrient amount of a nutrition (descriptor, quantity and unit name).
 * The row edits no data request: its quantity is read back from the row itself.
 */
public final class NutrientLine implements AmountLineIf<Nutrient, NutrientData> {
    private final StringProperty descriptor_c = new SimpleStringProperty();
    private final FloatProperty quantity_c = new SimpleFloatProperty();
    private final StringProperty unitName_c = new SimpleStringProperty();
    private Integer id;
    private Nutrient nutrient;
    private NutrientData nutrientData;

    /** A new zero amount of the nutrient, in the nutrient's unit. */
    public NutrientLine(String descriptor) {
        this(descriptor, 0.0f, null, null);
        Nutrient n = getManaged();
        if (n != null) {
            setUnitName(n.getUnitName());
        }
    }

    public NutrientLine(String descriptor, Float quantity, String unitName) {
        this(descriptor, quantity, unitName, null);
    }

    public NutrientLine(String descriptor, Float quantity, String unitName, Integer id) {
        setDescriptor(descriptor);
        setQuantity(quantity);
        setUnitName(unitName);
        this.id = id;
    }

    /** @return the nutrient id (looked up from the nutrient when not given). */
    public Integer getId() {
        if (id == null) {
            Nutrient n = getManaged();
            if (n != null) id = n.getId();
        }
        return id;
    }

    @Override
    public String getDescriptor() { return descriptor_c.get(); }
    @Override
    public Boolean setDescriptor(String d) { descriptor_c.set(d); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor_c; }

    @Override
    public FloatProperty quantityProperty() { return quantity_c; }
    @Override
    public StringProperty unitNameProperty() { return unitName_c; }

    @Override
    public NutrientData getDataRequest() { return nutrientData; }
    @Override
    public void setDataRequest(NutrientData data) { nutrientData = data; }

    /** @return the nutrient of the descriptor (looked up once), or null. */
    @Override
    public Nutrient getManaged() {
        if (nutrient == null && getDescriptor() != null) nutrient = Nutrient.get(getDescriptor());
        return nutrient;
    }
    @Override
    public void setManaged(Nutrient n) { nutrient = n; }

    @Override
    public void update(Nutrient n) {
        if (n != null) {
            setDescriptor(n.getDescriptor());
            setUnitName(n.getUnitName());
            id = n.getId();
            setManaged(n);
        }
    }
}
