/*
 * Mirrors one Profiled object as JavaFX properties for a profile table row. create hands the
 * profile to the private constructor, which calls update. update copies the profile's id,
 * descriptor, runtime class name and descriptive texts into the properties, and keeps the profile
 * as the managed object. Calling update again refreshes the same property objects in place, so
 * anything bound to them follows. A null profile leaves the row unchanged.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.interfaces.operation.Profiled;

/** A table row presenting a profile (conversion, nutrition or shopping-list profile). */
public final class ProfileLine implements LineIf<Profiled> {
    /**
     * An object property rather than an integer property, so a profile whose PId is null shows an
     * empty cell instead of 0.
     */
    private final ObjectProperty<Integer> id_c = new SimpleObjectProperty<>();
    private final StringProperty descriptor_c = new SimpleStringProperty();
    private final StringProperty type_c = new SimpleStringProperty();
    private final StringProperty equivAmounts_c = new SimpleStringProperty();
    private final StringProperty source_c = new SimpleStringProperty();
    private final StringProperty portions_c = new SimpleStringProperty();
    private final StringProperty dataType_c = new SimpleStringProperty();
    private final StringProperty ingredients_c = new SimpleStringProperty();
    private final StringProperty brandOwner_c = new SimpleStringProperty();
    private final StringProperty gtinUpc_c = new SimpleStringProperty();
    /**
     * The profile last passed to update or setManaged; table code reaches the underlying object
     * through getManaged. It stays null if the row was created from a null profile.
     */
    private Profiled profile;

    /**
     * Private, so rows come only from create. The constructor fills every property through update,
     * so a null profile yields a row whose properties and managed object are all null.
     */
    private ProfileLine(Profiled p) {
        update(p);
    }

    public Integer getId() { return id_c.get(); }
    public void setId(Integer id) { id_c.set(id); }
    public ObjectProperty<Integer> idProperty() { return id_c; }

    @Override
    public String getDescriptor() { return descriptor_c.get(); }
    @Override
    public Boolean setDescriptor(String d) { descriptor_c.set(d); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor_c; }

    public String getType() { return type_c.get(); }
    public void setType(String t) { type_c.set(t); }
    public StringProperty typeProperty() { return type_c; }

    public String getEquivAmounts() { return equivAmounts_c.get(); }
    public void setEquivAmounts(String a) { equivAmounts_c.set(a); }
    public StringProperty equivAmountsProperty() { return equivAmounts_c; }

    public String getSource() { return source_c.get(); }
    public void setSource(String s) { source_c.set(s); }
    public StringProperty sourceProperty() { return source_c; }

    public String getPortions() { return portions_c.get(); }
    public void setPortions(String p) { portions_c.set(p); }
    public StringProperty portionsProperty() { return portions_c; }

    public String getDataType() { return dataType_c.get(); }
    public void setDataType(String dt) { dataType_c.set(dt); }
    public StringProperty dataTypeProperty() { return dataType_c; }

    public String getIngredients() { return ingredients_c.get(); }
    public void setIngredients(String i) { ingredients_c.set(i); }
    public StringProperty ingredientsProperty() { return ingredients_c; }

    public String getBrandOwner() { return brandOwner_c.get(); }
    public void setBrandOwner(String bo) { brandOwner_c.set(bo); }
    public StringProperty brandOwnerProperty() { return brandOwner_c; }

    public String getGtinUpc() { return gtinUpc_c.get(); }
    public void setGtinUpc(String g) { gtinUpc_c.set(g); }
    public StringProperty gtinUpcProperty() { return gtinUpc_c; }

    @Override
    public Profiled getManaged() { return profile; }
    @Override
    public void setManaged(Profiled p) { profile = p; }

    /**
     * The only way to build a row; the same as constructing it and then calling update with p.
     */
    public static ProfileLine create(Profiled p) {
        return new ProfileLine(p);
    }

    @Override
    public void update(Profiled p) {
        // A null profile is ignored rather than clearing the row, so the previous values and
        // managed object stay in place.
        if (p != null) {
            setId(p.getPId());
            setDescriptor(p.getDescriptor());
            // The type column shows the runtime class's simple name, so each concrete Profiled
            // implementation is told apart without a separate type field.
            setType(p.getClass().getSimpleName());
            setEquivAmounts(p.getEquivalentAmountsText());
            setSource(p.getSource());
            setPortions(p.getPortionsText());
            setDataType(p.getDataType());
            setIngredients(p.getIngredients());
            setBrandOwner(p.getBrandOwner());
            setGtinUpc(p.getGtinUpc());
            setManaged(p);
        }
    }
}
