/*
 * Holds one population's vitamin intakes as observable text properties, one per vitamin, for
 * binding to table cells. create calls the private constructor, which delegates to update. update
 * casts the argument to DriVitamins, converts each intake with DriNutrientLineIf.toText, copies
 * the descriptor and records the object as managed last. Later update calls rewrite the same
 * properties, so bound cells refresh without a new row.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.model.diet.DriDemographical;
import org.prisavel.cuttingboard.model.diet.DriVitamins;

/** A table row presenting the vitamin dietary reference intakes (DriVitamins) of one population. */
public class DriVitaminLine implements DriNutrientLineIf {
    /**
     * Text of the population's descriptor, or empty when the population or its descriptor is null.
     */
    private final StringProperty population = new SimpleStringProperty();
    /**
     * Raw descriptor of the DriVitamins; update does no null-to-empty mapping here, unlike the
     * other cells.
     */
    private final StringProperty descriptor = new SimpleStringProperty();
    /**
     * Each vitamin cell holds the daily value if present, else "lower - upper" for a full range,
     * else "UL upper", else "LL lower". A null or unavailable intake is shown as an empty string.
     */
    private final StringProperty biotin = new SimpleStringProperty();
    private final StringProperty choline = new SimpleStringProperty();
    private final StringProperty folate = new SimpleStringProperty();
    private final StringProperty niacin = new SimpleStringProperty();
    private final StringProperty pantothenicAcid = new SimpleStringProperty();
    private final StringProperty riboflavin = new SimpleStringProperty();
    private final StringProperty thiamin = new SimpleStringProperty();
    private final StringProperty vitaminA = new SimpleStringProperty();
    private final StringProperty vitaminC = new SimpleStringProperty();
    private final StringProperty vitaminD = new SimpleStringProperty();
    private final StringProperty vitaminE = new SimpleStringProperty();
    private final StringProperty vitaminK = new SimpleStringProperty();
    /**
     * Last object given to update or setManaged, exposed through getManaged.
     */
    private DriVitamins driVitamins;

    /**
     * A null argument throws NullPointerException in update, so every created row starts filled
     * from a real DriVitamins.
     */
    private DriVitaminLine(DriVitamins m) {
        update(m);
    }

    public String getPopulation() { return population.get(); }
    public void setPopulation(String v) { population.set(v); }
    public StringProperty populationProperty() { return population; }

    @Override
    public String getDescriptor() { return descriptor.get(); }
    @Override
    public Boolean setDescriptor(String v) { descriptor.set(v); return Boolean.TRUE; }
    public StringProperty descriptorProperty() { return descriptor; }

    public String getBiotin() { return biotin.get(); }
    public void setBiotin(String v) { biotin.set(v); }
    /**
     * Returns the property itself, not a copy of its value, so bound cells see later changes.
     */
    public StringProperty biotinProperty() { return biotin; }

    public String getCholine() { return choline.get(); }
    public void setCholine(String v) { choline.set(v); }
    public StringProperty cholineProperty() { return choline; }

    public String getFolate() { return folate.get(); }
    public void setFolate(String v) { folate.set(v); }
    public StringProperty folateProperty() { return folate; }

    public String getNiacin() { return niacin.get(); }
    public void setNiacin(String v) { niacin.set(v); }
    public StringProperty niacinProperty() { return niacin; }

    public String getPantothenicAcid() { return pantothenicAcid.get(); }
    public void setPantothenicAcid(String v) { pantothenicAcid.set(v); }
    public StringProperty pantothenicAcidProperty() { return pantothenicAcid; }

    public String getRiboflavin() { return riboflavin.get(); }
    public void setRiboflavin(String v) { riboflavin.set(v); }
    public StringProperty riboflavinProperty() { return riboflavin; }

    public String getThiamin() { return thiamin.get(); }
    public void setThiamin(String v) { thiamin.set(v); }
    public StringProperty thiaminProperty() { return thiamin; }

    public String getVitaminA() { return vitaminA.get(); }
    public void setVitaminA(String v) { vitaminA.set(v); }
    public StringProperty vitaminAProperty() { return vitaminA; }

    public String getVitaminC() { return vitaminC.get(); }
    public void setVitaminC(String v) { vitaminC.set(v); }
    public StringProperty vitaminCProperty() { return vitaminC; }

    public String getVitaminD() { return vitaminD.get(); }
    public void setVitaminD(String v) { vitaminD.set(v); }
    public StringProperty vitaminDProperty() { return vitaminD; }

    public String getVitaminE() { return vitaminE.get(); }
    public void setVitaminE(String v) { vitaminE.set(v); }
    public StringProperty vitaminEProperty() { return vitaminE; }

    public String getVitaminK() { return vitaminK.get(); }
    public void setVitaminK(String v) { vitaminK.set(v); }
    public StringProperty vitaminKProperty() { return vitaminK; }

    @Override
    public DriDemographical getManaged() { return driVitamins; }
    @Override
    public void setManaged(DriDemographical m) { driVitamins = (DriVitamins) m; }

    /**
     * Only entry point for building a row, as the constructor is private.
     */
    public static DriVitaminLine create(DriVitamins m) {
        return new DriVitaminLine(m);
    }

    @Override
    public void update(DriDemographical d) {
        // Cast and first dereference happen before any setter, so a wrong or null argument leaves
        // the row unchanged.
        DriVitamins m = (DriVitamins) d;
        setPopulation(DriNutrientLineIf.toText(m.getPopulation()));
        setDescriptor(m.getDescriptor());
        setBiotin(DriNutrientLineIf.toText(m.getBiotin()));
        setCholine(DriNutrientLineIf.toText(m.getCholine()));
        setFolate(DriNutrientLineIf.toText(m.getFolate()));
        setNiacin(DriNutrientLineIf.toText(m.getNiacin()));
        setPantothenicAcid(DriNutrientLineIf.toText(m.getPantothenicAcid()));
        setRiboflavin(DriNutrientLineIf.toText(m.getRiboflavin()));
        setThiamin(DriNutrientLineIf.toText(m.getThiamin()));
        setVitaminA(DriNutrientLineIf.toText(m.getVitaminA()));
        setVitaminC(DriNutrientLineIf.toText(m.getVitaminC()));
        setVitaminD(DriNutrientLineIf.toText(m.getVitaminD()));
        setVitaminE(DriNutrientLineIf.toText(m.getVitaminE()));
        setVitaminK(DriNutrientLineIf.toText(m.getVitaminK()));
        // Recorded after all cells, so a failing getter above leaves the old managed object with
        // partly updated text.
        setManaged(m);
    }
}
