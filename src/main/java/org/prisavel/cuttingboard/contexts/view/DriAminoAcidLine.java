/*
 * Shows one amino-acid reference-intake record as a table row: population, descriptor and
 * twenty-two amino-acid columns, each a StringProperty with get, set and Property accessors. The
 * static create builds the row through update. Update converts every value except the descriptor
 * with DriNutrientLineIf.toText and then keeps the record for getManaged. Because the properties
 * are final and update is public, a row can be refreshed in place from a new record, and any cell
 * bound to a property sees the change.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.model.diet.DriAminoAcids;
import org.prisavel.cuttingboard.model.diet.DriDemographical;

/** A table row presenting the amino-acid dietary reference intakes (DriAminoAcids) of one population. */
public class DriAminoAcidLine implements DriNutrientLineIf {
    /**
     * Text of the record's population, converted by toText in the same way as the amino-acid
     * columns.
     */
    private final StringProperty population = new SimpleStringProperty();
    /**
     * Holds the record's descriptor exactly as given; it is the only column that bypasses toText.
     */
    private final StringProperty descriptor = new SimpleStringProperty();
    /**
     * Each amino-acid property below maps one to one onto the record getter of the same name, and
     * update fills them in the order they are declared.
     */
    private final StringProperty alanine = new SimpleStringProperty();
    private final StringProperty arginine = new SimpleStringProperty();
    private final StringProperty asparticAcid = new SimpleStringProperty();
    private final StringProperty cysteine = new SimpleStringProperty();
    private final StringProperty glutamicAcid = new SimpleStringProperty();
    private final StringProperty glutamine = new SimpleStringProperty();
    private final StringProperty glycine = new SimpleStringProperty();
    private final StringProperty histidine = new SimpleStringProperty();
    private final StringProperty hydroxyproline = new SimpleStringProperty();
    private final StringProperty isoleucine = new SimpleStringProperty();
    private final StringProperty leucine = new SimpleStringProperty();
    private final StringProperty lysine = new SimpleStringProperty();
    private final StringProperty methionine = new SimpleStringProperty();
    /**
     * A column of its own, filled from getMethionineCysteine and independent of the methionine and
     * cysteine columns.
     */
    private final StringProperty methionineCysteine = new SimpleStringProperty();
    private final StringProperty phenylalanine = new SimpleStringProperty();
    /**
     * A column of its own, filled from getPhenylalanineTyrosine and independent of the
     * phenylalanine and tyrosine columns.
     */
    private final StringProperty phenylalanineTyrosine = new SimpleStringProperty();
    private final StringProperty proline = new SimpleStringProperty();
    private final StringProperty serine = new SimpleStringProperty();
    private final StringProperty threonine = new SimpleStringProperty();
    private final StringProperty tryptophan = new SimpleStringProperty();
    private final StringProperty tyrosine = new SimpleStringProperty();
    private final StringProperty valine = new SimpleStringProperty();
    /**
     * The record last passed to update, returned by getManaged; because it is typed as
     * DriAminoAcids, setManaged has to cast.
     */
    private DriAminoAcids driAminoAcids;

    /**
     * Private, so rows come only from create; the field initializers above run before this body
     * calls update, so no property is null there.
     */
    private DriAminoAcidLine(DriAminoAcids m) {
        update(m);
    }

    /**
     * Each column has a get, set and Property trio in the JavaFX bean pattern, which lets a table
     * column find the property by its name.
     */
    public String getPopulation() { return population.get(); }
    public void setPopulation(String v) { population.set(v); }
    public StringProperty populationProperty() { return population; }

    @Override
    public String getDescriptor() { return descriptor.get(); }
    /**
     * Always returns TRUE and stores the value unchecked; update calls it with the raw descriptor.
     */
    @Override
    public Boolean setDescriptor(String v) { descriptor.set(v); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor; }

    public String getAlanine() { return alanine.get(); }
    public void setAlanine(String v) { alanine.set(v); }
    public StringProperty alanineProperty() { return alanine; }

    public String getArginine() { return arginine.get(); }
    public void setArginine(String v) { arginine.set(v); }
    public StringProperty arginineProperty() { return arginine; }

    public String getAsparticAcid() { return asparticAcid.get(); }
    public void setAsparticAcid(String v) { asparticAcid.set(v); }
    public StringProperty asparticAcidProperty() { return asparticAcid; }

    public String getCysteine() { return cysteine.get(); }
    public void setCysteine(String v) { cysteine.set(v); }
    public StringProperty cysteineProperty() { return cysteine; }

    public String getGlutamicAcid() { return glutamicAcid.get(); }
    public void setGlutamicAcid(String v) { glutamicAcid.set(v); }
    public StringProperty glutamicAcidProperty() { return glutamicAcid; }

    public String getGlutamine() { return glutamine.get(); }
    public void setGlutamine(String v) { glutamine.set(v); }
    public StringProperty glutamineProperty() { return glutamine; }

    public String getGlycine() { return glycine.get(); }
    public void setGlycine(String v) { glycine.set(v); }
    public StringProperty glycineProperty() { return glycine; }

    public String getHistidine() { return histidine.get(); }
    public void setHistidine(String v) { histidine.set(v); }
    public StringProperty histidineProperty() { return histidine; }

    public String getHydroxyproline() { return hydroxyproline.get(); }
    public void setHydroxyproline(String v) { hydroxyproline.set(v); }
    public StringProperty hydroxyprolineProperty() { return hydroxyproline; }

    public String getIsoleucine() { return isoleucine.get(); }
    public void setIsoleucine(String v) { isoleucine.set(v); }
    public StringProperty isoleucineProperty() { return isoleucine; }

    public String getLeucine() { return leucine.get(); }
    public void setLeucine(String v) { leucine.set(v); }
    public StringProperty leucineProperty() { return leucine; }

    public String getLysine() { return lysine.get(); }
    public void setLysine(String v) { lysine.set(v); }
    public StringProperty lysineProperty() { return lysine; }

    public String getMethionine() { return methionine.get(); }
    public void setMethionine(String v) { methionine.set(v); }
    public StringProperty methionineProperty() { return methionine; }

    public String getMethionineCysteine() { return methionineCysteine.get(); }
    public void setMethionineCysteine(String v) { methionineCysteine.set(v); }
    public StringProperty methionineCysteineProperty() { return methionineCysteine; }

    public String getPhenylalanine() { return phenylalanine.get(); }
    public void setPhenylalanine(String v) { phenylalanine.set(v); }
    public StringProperty phenylalanineProperty() { return phenylalanine; }

    public String getPhenylalanineTyrosine() { return phenylalanineTyrosine.get(); }
    public void setPhenylalanineTyrosine(String v) { phenylalanineTyrosine.set(v); }
    public StringProperty phenylalanineTyrosineProperty() { return phenylalanineTyrosine; }

    public String getProline() { return proline.get(); }
    public void setProline(String v) { proline.set(v); }
    public StringProperty prolineProperty() { return proline; }

    public String getSerine() { return serine.get(); }
    public void setSerine(String v) { serine.set(v); }
    public StringProperty serineProperty() { return serine; }

    public String getThreonine() { return threonine.get(); }
    public void setThreonine(String v) { threonine.set(v); }
    public StringProperty threonineProperty() { return threonine; }

    public String getTryptophan() { return tryptophan.get(); }
    public void setTryptophan(String v) { tryptophan.set(v); }
    public StringProperty tryptophanProperty() { return tryptophan; }

    public String getTyrosine() { return tyrosine.get(); }
    public void setTyrosine(String v) { tyrosine.set(v); }
    public StringProperty tyrosineProperty() { return tyrosine; }

    public String getValine() { return valine.get(); }
    public void setValine(String v) { valine.set(v); }
    public StringProperty valineProperty() { return valine; }

    /**
     * The interface DriNutrientLineIf declares the DriDemographical type, so callers that need the
     * amino-acid fields must cast back to DriAminoAcids.
     */
    @Override
    public DriDemographical getManaged() { return driAminoAcids; }
    /**
     * Accepts only a DriAminoAcids: any other DriDemographical throws ClassCastException, while
     * null is stored as null.
     */
    @Override
    public void setManaged(DriDemographical m) { driAminoAcids = (DriAminoAcids) m; }

    /**
     * The only way to build a row; a null record throws NullPointerException at the first getter
     * called in update.
     */
    public static DriAminoAcidLine create(DriAminoAcids m) {
        return new DriAminoAcidLine(m);
    }

    @Override
    public void update(DriDemographical d) {
        // The cast comes first, so a record of another subtype fails before any column changes;
        // after that, each setter replaces one property value and fires its listeners.
        DriAminoAcids m = (DriAminoAcids) d;
        // Population is converted like the values, while the descriptor on the next line is copied
        // as given.
        setPopulation(DriNutrientLineIf.toText(m.getPopulation()));
        setDescriptor(m.getDescriptor());
        // Columns are filled in declaration order. Adding an amino acid takes a field, its three
        // accessors and a line here; without the line, the new column keeps its initial null
        // value.
        setAlanine(DriNutrientLineIf.toText(m.getAlanine()));
        setArginine(DriNutrientLineIf.toText(m.getArginine()));
        setAsparticAcid(DriNutrientLineIf.toText(m.getAsparticAcid()));
        setCysteine(DriNutrientLineIf.toText(m.getCysteine()));
        setGlutamicAcid(DriNutrientLineIf.toText(m.getGlutamicAcid()));
        setGlutamine(DriNutrientLineIf.toText(m.getGlutamine()));
        setGlycine(DriNutrientLineIf.toText(m.getGlycine()));
        setHistidine(DriNutrientLineIf.toText(m.getHistidine()));
        setHydroxyproline(DriNutrientLineIf.toText(m.getHydroxyproline()));
        setIsoleucine(DriNutrientLineIf.toText(m.getIsoleucine()));
        setLeucine(DriNutrientLineIf.toText(m.getLeucine()));
        setLysine(DriNutrientLineIf.toText(m.getLysine()));
        setMethionine(DriNutrientLineIf.toText(m.getMethionine()));
        setMethionineCysteine(DriNutrientLineIf.toText(m.getMethionineCysteine()));
        setPhenylalanine(DriNutrientLineIf.toText(m.getPhenylalanine()));
        setPhenylalanineTyrosine(DriNutrientLineIf.toText(m.getPhenylalanineTyrosine()));
        setProline(DriNutrientLineIf.toText(m.getProline()));
        setSerine(DriNutrientLineIf.toText(m.getSerine()));
        setThreonine(DriNutrientLineIf.toText(m.getThreonine()));
        setTryptophan(DriNutrientLineIf.toText(m.getTryptophan()));
        setTyrosine(DriNutrientLineIf.toText(m.getTyrosine()));
        setValine(DriNutrientLineIf.toText(m.getValine()));
        // The record is kept only after every column is set, so while update runs, getManaged
        // still returns the previous record.
        setManaged(m);
    }
}
