/*
 * Holds one population's mineral intakes as observable text properties, so each table cell can
 * bind to the property for its mineral. The private constructor, reached only through create,
 * calls update. update casts the given DriDemographical to DriMinerals, turns every intake into
 * text with DriNutrientLineIf.toText and stores the object as the managed one last. Calling update
 * again refreshes the same properties in place, so bound cells show the new text without the row
 * being replaced.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.model.diet.DriDemographical;
import org.prisavel.cuttingboard.model.diet.DriMinerals;

/** A table row presenting the mineral dietary reference intakes (DriMinerals) of one population. */
public class DriMineralLine implements DriNutrientLineIf {
    /**
     * Population descriptor text; empty when the population or its descriptor is null, through
     * DriNutrientLineIf.toText(Population).
     */
    private final StringProperty population = new SimpleStringProperty();
    /**
     * The DriMinerals' own descriptor, copied by update without conversion, so a null descriptor
     * stays null here rather than becoming empty.
     */
    private final StringProperty descriptor = new SimpleStringProperty();
    /**
     * Each mineral property holds the text from DriNutrientLineIf.toText: the daily value if
     * present, else "lower - upper" when both limits exist, else "UL " plus the upper limit, else
     * "LL " plus the lower limit. A null or unavailable intake gives an empty cell.
     */
    private final StringProperty boron = new SimpleStringProperty();
    private final StringProperty calcium = new SimpleStringProperty();
    private final StringProperty chloride = new SimpleStringProperty();
    private final StringProperty chromium = new SimpleStringProperty();
    private final StringProperty copper = new SimpleStringProperty();
    private final StringProperty fluoride = new SimpleStringProperty();
    private final StringProperty iodine = new SimpleStringProperty();
    private final StringProperty iron = new SimpleStringProperty();
    private final StringProperty magnesium = new SimpleStringProperty();
    private final StringProperty manganese = new SimpleStringProperty();
    private final StringProperty molybdenum = new SimpleStringProperty();
    private final StringProperty nickel = new SimpleStringProperty();
    private final StringProperty phosphorus = new SimpleStringProperty();
    private final StringProperty potassium = new SimpleStringProperty();
    private final StringProperty selenium = new SimpleStringProperty();
    private final StringProperty sodium = new SimpleStringProperty();
    private final StringProperty vanadium = new SimpleStringProperty();
    private final StringProperty zinc = new SimpleStringProperty();
    /**
     * The object last passed to update or setManaged; update sets it only after all cells are
     * filled.
     */
    private DriMinerals driMinerals;

    /**
     * Filling every property through update means a row is fully populated as soon as create
     * returns; a null argument throws NullPointerException inside update.
     */
    private DriMineralLine(DriMinerals m) {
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

    public String getBoron() { return boron.get(); }
    public void setBoron(String v) { boron.set(v); }
    /**
     * Each xxxProperty method returns the live property, so a cell bound to it follows later
     * update calls.
     */
    public StringProperty boronProperty() { return boron; }

    public String getCalcium() { return calcium.get(); }
    public void setCalcium(String v) { calcium.set(v); }
    public StringProperty calciumProperty() { return calcium; }

    public String getChloride() { return chloride.get(); }
    public void setChloride(String v) { chloride.set(v); }
    public StringProperty chlorideProperty() { return chloride; }

    public String getChromium() { return chromium.get(); }
    public void setChromium(String v) { chromium.set(v); }
    public StringProperty chromiumProperty() { return chromium; }

    public String getCopper() { return copper.get(); }
    public void setCopper(String v) { copper.set(v); }
    public StringProperty copperProperty() { return copper; }

    public String getFluoride() { return fluoride.get(); }
    public void setFluoride(String v) { fluoride.set(v); }
    public StringProperty fluorideProperty() { return fluoride; }

    public String getIodine() { return iodine.get(); }
    public void setIodine(String v) { iodine.set(v); }
    public StringProperty iodineProperty() { return iodine; }

    public String getIron() { return iron.get(); }
    public void setIron(String v) { iron.set(v); }
    public StringProperty ironProperty() { return iron; }

    public String getMagnesium() { return magnesium.get(); }
    public void setMagnesium(String v) { magnesium.set(v); }
    public StringProperty magnesiumProperty() { return magnesium; }

    public String getManganese() { return manganese.get(); }
    public void setManganese(String v) { manganese.set(v); }
    public StringProperty manganeseProperty() { return manganese; }

    public String getMolybdenum() { return molybdenum.get(); }
    public void setMolybdenum(String v) { molybdenum.set(v); }
    public StringProperty molybdenumProperty() { return molybdenum; }

    public String getNickel() { return nickel.get(); }
    public void setNickel(String v) { nickel.set(v); }
    public StringProperty nickelProperty() { return nickel; }

    public String getPhosphorus() { return phosphorus.get(); }
    public void setPhosphorus(String v) { phosphorus.set(v); }
    public StringProperty phosphorusProperty() { return phosphorus; }

    public String getPotassium() { return potassium.get(); }
    public void setPotassium(String v) { potassium.set(v); }
    public StringProperty potassiumProperty() { return potassium; }

    public String getSelenium() { return selenium.get(); }
    public void setSelenium(String v) { selenium.set(v); }
    public StringProperty seleniumProperty() { return selenium; }

    public String getSodium() { return sodium.get(); }
    public void setSodium(String v) { sodium.set(v); }
    public StringProperty sodiumProperty() { return sodium; }

    public String getVanadium() { return vanadium.get(); }
    public void setVanadium(String v) { vanadium.set(v); }
    public StringProperty vanadiumProperty() { return vanadium; }

    public String getZinc() { return zinc.get(); }
    public void setZinc(String v) { zinc.set(v); }
    public StringProperty zincProperty() { return zinc; }

    @Override
    public DriDemographical getManaged() { return driMinerals; }
    @Override
    public void setManaged(DriDemographical m) { driMinerals = (DriMinerals) m; }

    /**
     * create is the only way to build a row, because the constructor is private.
     */
    public static DriMineralLine create(DriMinerals m) {
        return new DriMineralLine(m);
    }

    @Override
    public void update(DriDemographical d) {
        // A wrong subtype fails here with ClassCastException before any cell changes; a null
        // argument fails on the next line, also before any change.
        DriMinerals m = (DriMinerals) d;
        setPopulation(DriNutrientLineIf.toText(m.getPopulation()));
        setDescriptor(m.getDescriptor());
        setBoron(DriNutrientLineIf.toText(m.getBoron()));
        setCalcium(DriNutrientLineIf.toText(m.getCalcium()));
        setChloride(DriNutrientLineIf.toText(m.getChloride()));
        setChromium(DriNutrientLineIf.toText(m.getChromium()));
        setCopper(DriNutrientLineIf.toText(m.getCopper()));
        setFluoride(DriNutrientLineIf.toText(m.getFluoride()));
        setIodine(DriNutrientLineIf.toText(m.getIodine()));
        setIron(DriNutrientLineIf.toText(m.getIron()));
        setMagnesium(DriNutrientLineIf.toText(m.getMagnesium()));
        setManganese(DriNutrientLineIf.toText(m.getManganese()));
        setMolybdenum(DriNutrientLineIf.toText(m.getMolybdenum()));
        setNickel(DriNutrientLineIf.toText(m.getNickel()));
        setPhosphorus(DriNutrientLineIf.toText(m.getPhosphorus()));
        setPotassium(DriNutrientLineIf.toText(m.getPotassium()));
        setSelenium(DriNutrientLineIf.toText(m.getSelenium()));
        setSodium(DriNutrientLineIf.toText(m.getSodium()));
        setVanadium(DriNutrientLineIf.toText(m.getVanadium()));
        setZinc(DriNutrientLineIf.toText(m.getZinc()));
        // Set last, so if a getter above throws, the previous managed object remains even though
        // some cells already hold new text.
        setManaged(m);
    }
}
