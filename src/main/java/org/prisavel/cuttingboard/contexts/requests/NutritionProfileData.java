/*
 * Extends MoData with product details (data type, ingredient text, brand owner and gtinUpc) and
 * exposes the inherited oid as the profile id. Only NutritionData instances are accepted as
 * nutrition; other NutritionCoIf types are ignored. createReference builds a profile from a
 * Nutrition model, adds a copy of each portion under its unit name, and sets the four product
 * fields to empty strings instead of the nulls left by reset().
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.util.Set;

import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionProfileCoIf;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;

public class NutritionProfileData
    extends MoData
    implements NutritionProfileCoIf {

    private String dataType;
    private String ingredients;
    private String brandOwner;
    private String gtinUpc;


    public NutritionProfileData(){
        reset();
    }
    @Override
    public void reset(){
        // super.reset() runs first, so inherited state is cleared before the four product fields
        // are set to null.
        super.reset();

        this.dataType = null;
        this.ingredients = null;
        this.brandOwner = null;
        this.gtinUpc = null;
    }
    @Override
    public Logger getLogger(){return logger_c;}

    /**
     * PId has no field of its own; it is read and written only through the inherited oid
     * accessors.
     */
    @Override
    public Integer getPId(){
        return getOid();
    }
    @Override
    public void setPId(Integer id){
        setOid(id);
    }

    @Override
    public String getDataType() {
        return this.dataType;
    }
    @Override
    public void setDataType(String value) {
        this.dataType = value;
    }
    @Override
    public String getIngredients(){
        return this.ingredients;
    }
    @Override
    public void setIngredients(String value){
        this.ingredients = value;
    }
    @Override
    public String getBrandOwner() {
        return this.brandOwner;
    }
    @Override
    public void setBrandOwner(String value) {
        this.brandOwner = value;
    }
    @Override
    public String getGtinUpc() {
        return this.gtinUpc;
    }
    @Override
    public void setGtinUpc(String value) {
        this.gtinUpc = value;
    }





    /**
     * Any other NutritionCoIf implementation, and null, fails the instanceof test and leaves the
     * current nutrition untouched.
     */
    @Override
    public <N extends NutritionCoIf> void setNutrition(N data) {
        if(data instanceof NutritionData nd)
            super.setNutrition(nd);
    }

    public static NutritionProfileData createReference(String descriptor, Nutrition n){
        NutritionProfileData dr = new NutritionProfileData();
        dr.setDescriptor(descriptor);

        // A null Nutrition yields an empty NutritionData; otherwise the model's createData
        // supplies the data.
        NutritionData nData = (n == null) ? NutritionData.create() : n.createData();
        dr.setNutrition(nData);

        // Each portion is added again with its unit name as descriptor, so a "slice" portion
        // measured in "cup" also appears under the key CUP. The additions go to nData, the object
        // already passed to setNutrition.
        Set<Utility.DescribedPortion> portions = nData.getPortionsAsSet();
        for(Utility.DescribedPortion p : portions){
            Amount a = p.portion();
            String unitName = a.getUnitName();
            nData.addPortion(unitName, a);
        }

        // Reference profiles carry empty strings rather than null in the four product fields.
        dr.setDataType("");
        dr.setIngredients("");
        dr.setBrandOwner("");
        dr.setGtinUpc("");

        return dr;
    }
}
