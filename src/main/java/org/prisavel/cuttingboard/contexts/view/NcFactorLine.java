/*
 * Builds summary rows for cooking factors of any CrFactor kind, such as retention and yield
 * factors, for a shared list. Each row takes a sequential index from a static counter shared by
 * all rows. The type column holds the factor's simple class name, and the food group is resolved
 * to a readable descriptor with fallbacks. update refreshes the type, group, descriptor and
 * managed factor, while index, column assignment and annotation keep their construction values.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.cooking.CrFactor;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.utility.Utility;

public class NcFactorLine implements CrFactorIf {
    private final SimpleIntegerProperty index = new SimpleIntegerProperty();
    private final StringProperty type = new SimpleStringProperty();
    private final StringProperty foodGroup = new SimpleStringProperty();
    private final StringProperty descriptor = new SimpleStringProperty();
    private final StringProperty columnAssignment = new SimpleStringProperty();
    private final StringProperty annotation = new SimpleStringProperty();

    private CrFactor factor;

    private NcFactorLine(String type, String foodGroup, String descriptor, String annotation) {
        // Every new row consumes the next value of the shared counter.
        setIndex(allocateIndex());
        setType(type);
        setFoodGroup(foodGroup);
        setDescriptor(descriptor);
        // New rows always start assigned to "All" columns.
        setColumnAssignment("All");
        setAnnotation( Strings.isNotBlank(annotation) ? annotation : "");
    }

    /**
     * Counter shared across all rows. It holds the last index handed out, not the next one.
     */
    private static Integer lastAllocatedIndex = 0;
    public static Integer allocateIndex() {
        // Increments before returning, so from 0 the first call returns 1. After
        // setLastAllocatedIndex(10), the next row gets 11.
        return lastAllocatedIndex = lastAllocatedIndex + 1;
    }
    public static void setLastAllocatedIndex(Integer v) { lastAllocatedIndex = v; }

    public Integer getIndex() { return index.get(); }
    public void setIndex(Integer v) { index.set(v); }
    public String getType() { return type.get(); }
    public void setType(String v) { type.set(v); }
    public String getFoodGroup() { return foodGroup.get(); }
    public void setFoodGroup(String v) { foodGroup.set(v); }
    @Override
    public String getDescriptor() { return descriptor.get(); }
    @Override
    public Boolean setDescriptor(String v) { descriptor.set(v); return Boolean.TRUE; }
    public String getColumnAssignment() { return columnAssignment.get(); }
    public void setColumnAssignment(String v) { columnAssignment.set(v); }
    public String getAnnotation() { return annotation.get(); }
    public void setAnnotation(String v) { annotation.set(v); }

    @Override
    public CrFactor getManaged() { return factor; }

    @Override
    public void setManaged(CrFactor m) { factor = m; }

    public boolean isRetentionFactor() {
        // Compares the type text with the factor class's title_c constant, not with the class
        // itself.
        return RetentionFactor.title_c.equals(getType());
    }
    public boolean isYieldFactor() {
        return YieldFactor.title_c.equals(getType());
    }

    public static NcFactorLine create(CrFactor f) {
        // The descriptor column combines the factor's descriptor and cooking method through
        // Utility.extend.
        NcFactorLine line = new NcFactorLine(f.getClass().getSimpleName(), getFoodGroupDescriptor(f.getFoodGroupCode()),
                Utility.extend("", f.getDescriptor(), f.getCookingMethod()), f.getAnnotation());
        line.setManaged(f);
        return line;
    }

    @Override
    public void update(CrFactor factor) {
        CrFactor f = factor;
        setType(f.getClass().getSimpleName());
        setFoodGroup(getFoodGroupDescriptor(f.getFoodGroupCode()));
        setDescriptor(Utility.extend("", f.getDescriptor(), f.getCookingMethod()));
        setManaged(f);
    }

    /**
     * A blank food-group code means the factor belongs to a recipe and reads "Recipe". Otherwise
     * the code is looked up in CookingReference, and a blank lookup result is replaced with a
     * fixed fallback text so the column is never empty.
     */
    public static String getFoodGroupDescriptor(String foodGroupCode) {
        String fgDescriptor = Strings.isBlank(foodGroupCode) ? "Recipe" : CookingReference.getInstance().getFoodGroupDescriptor(foodGroupCode);
        if( Strings.isBlank(fgDescriptor)) { fgDescriptor = "Bad dog, no biscuit"; }
        return fgDescriptor;
    }
}
