/*
 * Adapts a cooking-reference retention factor into one display row of JavaFX properties. Each
 * column value is wrapped in a Text node, and the nutrient factors are flattened into a single
 * sorted text cell. Instances come from create or are refreshed through update, and both resolve
 * the food-group code through the CookingReference singleton. The source RetentionFactor is kept
 * as the managed object so a selected row can be traced back to its model entry.
 */
package org.prisavel.cuttingboard.contexts.view;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.text.Text;

import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.cooking.CrFactor;
import org.prisavel.cuttingboard.model.cooking.NutrientRetentionFactor;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;

/**
 * Row exposed through CrFactorIf, so generic factor tables can read its descriptor and managed
 * object without knowing it is a retention factor.
 */
public class CrRetentionFactorLine implements CrFactorIf {

    private final ObjectProperty<Text> foodGroupDescriptor = new SimpleObjectProperty<>();
    private final ObjectProperty<Text> rfDescriptor = new SimpleObjectProperty<>();
    private final ObjectProperty<Text> cookingMethod = new SimpleObjectProperty<>();
    private final ObjectProperty<Text> nutrientFactors = new SimpleObjectProperty<>();
    private final StringProperty notes = new SimpleStringProperty();
    /**
     * Model entry this row was built from; getManaged and setManaged read and write this field.
     */
    private RetentionFactor retentionFactor;

    /**
     * Private so rows are built by create, which also attaches the source RetentionFactor; the
     * constructor only fills the display columns.
     */
    private CrRetentionFactorLine(String foodGroupDescriptor, String descriptor, String cookingMethod, Collection<NutrientRetentionFactor> factors, String notes) {
        setFoodGroupDescriptor(toText(foodGroupDescriptor));
        setRfDescriptor(toText(descriptor));
        setCookingMethod(toText(cookingMethod));
        setNutrientFactors(format(factors));
        setNotes(notes);
    }
    public Text getFoodGroupDescriptor() { return foodGroupDescriptor.get(); }
    public void setFoodGroupDescriptor(Text v) { foodGroupDescriptor.set(v); }

    public Text getRfDescriptor() { return rfDescriptor.get(); }
    public void setRfDescriptor(Text v) { rfDescriptor.set(v); }
    @Override
    public String getDescriptor() { return getRfDescriptor().getText(); }
    @Override
    public Boolean setDescriptor(String v) { setRfDescriptor(toText(v)); return Boolean.TRUE; }

    public Text getCookingMethod() { return cookingMethod.get(); }
    public void setCookingMethod(Text v) { cookingMethod.set(v); }

    public Text getNutrientFactors() { return nutrientFactors.get(); }
    public void setNutrientFactors(Text v) { nutrientFactors.set(v); }

    public String getNotes() { return notes.get(); }
    public void setNotes(String v) { notes.set(v); }

    public RetentionFactor getRetentionFactor() { return retentionFactor; }
    public void setRetentionFactor(RetentionFactor v) { retentionFactor = v; }

    /**
     * Sorts the factors by nutrient descriptor, then writes each one as "<descriptor, factor>"
     * joined by ", ". Descriptors B with factor 0.9 and A with 0.5 become "<A, 0.5>, <B, 0.9>",
     * and an empty collection yields an empty Text. The subsequent flag puts the separator before
     * every entry except the first.
     */
    public Text format(Collection<NutrientRetentionFactor> nrfs) {
        List<NutrientRetentionFactor> sorted = nrfs.stream().sorted(Comparator.comparing(NutrientRetentionFactor::getDescriptor)).toList();
        boolean subsequent = false;
        StringBuffer sb = new StringBuffer();
        for(NutrientRetentionFactor nrf : sorted) {
            if(subsequent) {
                sb.append(", ");
            } else {
                subsequent = true;
            }
            sb.append("<");
            sb.append(nrf.getDescriptor());
            sb.append(", ");
            sb.append(nrf.getFactor());
            sb.append(">");
        }
        Text text = new Text(sb.toString());
        return text;
    }

    @Override
    public CrFactor getManaged() { return getRetentionFactor(); }
    @Override
    public void setManaged(CrFactor m) { setRetentionFactor((RetentionFactor) m); }

    /**
     * The food-group column shows the reference descriptor looked up from the factor's code, not
     * the raw code.
     */
    public static CrRetentionFactorLine create(RetentionFactor rf) {
        String fgDescriptor = CookingReference.getInstance().getFoodGroupDescriptor(rf.getFoodGroupCode());
        CrRetentionFactorLine rfl = new CrRetentionFactorLine(fgDescriptor, rf.getDescriptor(), rf.getCookingMethod(), rf.getNutrientRetentionFactors(), rf.getNotes());
        rfl.setRetentionFactor(rf);
        return rfl;
    }

    /**
     * Rebuilds every column the same way the constructor does, then rebinds the row to the new
     * factor so getManaged follows the refreshed data.
     */
    @Override
    public void update(CrFactor factor) {
        RetentionFactor rf = (RetentionFactor) factor;
        String fgDescriptor = CookingReference.getInstance().getFoodGroupDescriptor(rf.getFoodGroupCode());
        setFoodGroupDescriptor(toText(fgDescriptor));
        setRfDescriptor(toText(rf.getDescriptor()));
        setCookingMethod(toText(rf.getCookingMethod()));
        setNutrientFactors(format(rf.getNutrientRetentionFactors()));
        setNotes(rf.getNotes());
        setRetentionFactor(rf);
    }


}
