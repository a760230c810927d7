package org.prisavel.cuttingboard.model.cooking;

import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.contexts.view.CrFactorIf;
import org.prisavel.cuttingboard.interfaces.operation.Managed;

/**
 * Interface for cooking reference objects like FoodGroup, RetentionFactors, etc.
 */
public interface CrFactor extends Comparable<CrFactor>, Managed {

    /**
     * Inside an interface field, lookupClass yields CrFactor, so title_c is "CrFactor".
     */
    Class<?> class_c = MethodHandles.lookup().lookupClass();
    String title_c = class_c.getSimpleName();

    /**
     * CrFactor objects have several common fields, those being:
     *   index
     *   oid
     *   foodGroupCode: either a specific US or EU reference code
     *   descriptor: common natural language word(s) for a reference object
     *   cookingMethod: the text describing the cooking method
     *   notes
     */
    Integer getIndex();

    String getOid();

    String getFoodGroupCode();
    void setFoodGroupCode(String foodGroupCode);

    @Override
    String getDescriptor();
    @Override
    Boolean setDescriptor(String descriptor);

    String getCookingMethod();
    void setCookingMethod(String cookingMethod);

    String getNotes();
    void setNotes(String notes);

    /**
     * @return the CrFactorIf (a view presenter interface object) for consumption by any interfaces
     * MVC View that needs a 'lightweight' view object instance.
     */
    CrFactorIf createDisplayLine();

    /**
     * @return an annotation based on the CrFactor type
     */
    default String getAnnotation() { return ""; }

    /**
     * Natural ordering is on the CrFactor descriptor
     *
     * @param that the CrFactor to compare with
     * @return the comparison of the descriptors
     */
    @Override
    default int compareTo(CrFactor that) {
        // Ordering is by descriptor alone and is case-sensitive. Factors with equal descriptors
        // compare as 0 and collapse into one entry in sorted sets. A null descriptor on either
        // side throws NullPointerException.
        return this.getDescriptor().compareTo(that.getDescriptor());
    }
}
