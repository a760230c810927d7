/*
 * Describes one serving: an Edible, the Amount of it, an oid, and a NutritionSummaryData for that
 * amount, built on MoData. A new instance gets Serving's default descriptor and default portion.
 * The create factory either copies six values from an existing NutritionSummary or, when none is
 * given but an Edible is, asks the Edible for a summary of the serving amount through
 * recalculateNutrition. Helper getters turn the amount into a plain float and a unit name, falling
 * back to zero and an empty string.
 */
package org.prisavel.cuttingboard.contexts.requests;

import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.property.EdibleCoIf;
import org.prisavel.cuttingboard.interfaces.property.QuantifiableIf;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.measure.Amount;

public class ServingData
    extends MoData
    implements EdibleCoIf, QuantifiableIf {

    /**
     * getOid and setOid are overridden to read and write this field.
     */
    private Integer oid;
    private Amount amount;

    private Edible edible;
    private NutritionSummaryData nutritionSummaryData;


    // constructor
    public ServingData(){
        // reset() runs first, so the default descriptor is applied on top of the reset state.
        reset();
        setDescriptor(Serving.getInstance().getDefaultDescriptor());
    }
    @Override
    public void reset(){
        super.reset();

        this.oid = null;
        // The amount starts as Serving's default portion rather than null, so getAmountQuantity
        // reports its value until setAmount changes it.
        this.amount = Serving.getDefaultPortion();

        this.edible = null;
        // Each reset creates a fresh summary object, which create then fills in place.
        this.nutritionSummaryData = new NutritionSummaryData();
    }



    /**
     * Returns only the user tag that DemarcatedDescriptor.extract finds in the full descriptor.
     */
    public String getUserDescriptor(){
        DemarcatedDescriptor d = DemarcatedDescriptor.extract(super.getDescriptor());
        return d.userTag();
    }

    @Override
    public Integer getOid() {return this.oid;}
    @Override
    public void setOid(Integer value) {this.oid = value;}


    @Override
    public Amount getAmount() {return this.amount;}
    @Override
    public void setAmount(Amount value) {this.amount = value;}


    /**
     * With no edible set, Edible's default designator is returned.
     */
    @Override
    public String getEdibleType() {
        return ((this.edible != null) ? this.edible.getDesignator() : Edible.getDefaultDesignator());
    }

    @Override
    public Edible getEdible() {
        return this.edible;
    }
    @Override
    public void setEdible(Edible value) {
        this.edible = value;
    }

    public NutritionSummaryData getNutritionSummaryData() {return this.nutritionSummaryData;}
    public void setNutritionSummaryData(NutritionSummaryData value) {this.nutritionSummaryData = value;}



    /**
     * A null amount reads as 0.0f here and as an empty unit name below, so callers get values even
     * before an amount is set.
     */
    public Float getAmountQuantity() {
        return ((this.amount == null) ? 0.0f : this.amount.getValue().floatValue());
    }
    public String getAmountUnitName() {
        return ((this.amount == null) ? "" : this.amount.getUnitName());
    }

    /**
     * True only when an edible is set and its descriptor equals descriptorOfInterest ignoring
     * case; a null argument gives false.
     */
    public boolean has(String descriptorOfInterest){
        boolean matched = false;

        Edible sEditable = getEdible();
        if(sEditable != null)
            if (sEditable.getDescriptor().equalsIgnoreCase(descriptorOfInterest))
                matched = true;

        return  matched;
    }
    /**
     * Null members print as [null], so the text can be built in any state.
     */
    public String stringify(){
        return "ServingData ("
            + getDescriptor()
            + " oid="
            + getOid()
            + " amount="
            + ((this.amount != null) ? this.amount.toString() : "[null]")
            + " edible="
            + ((this.edible != null) ? this.edible.getDescriptor() : "[null]")
            + " nutritionSummaryData="
            + ((this.nutritionSummaryData != null) ? this.nutritionSummaryData.toString() : "[null]")
            + ")";
    }

    public static ServingData create(String descriptor, Integer oid, Amount amount, Edible edible, NutritionSummary from){
        ServingData s = new ServingData();
        s.setDescriptor(descriptor);
        // The old descriptor is set equal to the descriptor, so the two start out the same.
        s.setOldDescriptor(descriptor);

        s.setOid(oid);
        s.setAmount(amount);
        s.setEdible(edible);

        // A given summary wins, and its six values are copied into the existing summary object.
        // The summary is recomputed only when none is given and an edible is present; with both
        // null, the empty summary from reset() stays.
        if(from != null){
            NutritionSummaryData to = s.getNutritionSummaryData();
            to.setCalories(from.getCalories());
            to.setFat(from.getFat());
            to.setCholesterol(from.getCholesterol());
            to.setSodium(from.getSodium());
            to.setCarbohydrate(from.getCarbohydrate());
            to.setProtein(from.getProtein());
        }else if(edible != null)
            s.recalculateNutrition();

        return s;

    }

    /**
     * Needs a non-null edible; it replaces the summary object with the one the edible computes for
     * the current amount and always returns true.
     */
    Boolean recalculateNutrition(){
        Boolean success = true;

        this.nutritionSummaryData = edible.getNutritionSummaryData(this.amount);

        return success;
    }
}
