/*
 * Holds one food portion: a display descriptor, a unit name, a quantity, its weight in grams and
 * an optional measurement unit, all freely settable. The static createDescriptor builds a label
 * from a unit name and a base amount, returning "???" and logging at debug level when an argument
 * is null.
 */
package org.prisavel.cuttingboard.io.network.fdc.model.data;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortionData {

    private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
    // Logger
    private static final Logger logger = LoggerFactory.getLogger(thisClass);
    private String descriptor;
    private String unitName;
    private Float quantity;
    private Float gramWeight;
    private Unit<? extends Quantity<?>> unit;

    /**
     * Strings start empty and numbers at zero, so a default instance gives null only from getUnit.
     */
    public PortionData()
    {
        this.descriptor = "";
        this.unitName = "";
        this.quantity = 0f;
        this.gramWeight = 0f;
        this.unit = null;
    }

    public PortionData(String descriptor, String unitName, Float quantity, Float gramsWeight, Unit<? extends Quantity<?>> unit) {
        this.descriptor = descriptor;
        this.unitName = unitName;
        this.quantity = quantity;
        this.gramWeight = gramsWeight;
        this.unit = unit;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void getDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String value) {
        this.unitName = value;
    }

    public Float getQuantity() {
        return quantity;
    }

    public void setQuantity(Float value) {
        this.quantity = value;
    }

    public Float getGramWeight() {
        return gramWeight;
    }

    public void setGramWeight(Float value) {
        this.gramWeight = value;
    }

    public Unit<? extends Quantity<?>> getUnit() {
        return unit;
    }

    public void setUnit(Unit<? extends Quantity<?>> value) {
        this.unit = value;
    }

    @Override
    public String toString() {
        // The unit is passed through Utility.out rather than concatenated directly, because it may
        // be null.
        return "PortionData [  " +
                "Descriptor:" + this.getDescriptor()
                + ", Name(Unit):" + this.getUnitName()
                + ", Quantity:" + this.getQuantity()
                + ", GramWeight:" + this.getGramWeight()
                + ", Unit:" + Utility.out(this.getUnit())
                + " ] ";
    }

	/**
	 * Arguments are checked in order, and only the first null one is named in the log. With
	 * unitName "cup", baseQuantity 240 and baseUnitAbbr "g", the result is the capitalized unit
	 * name, then a space, then the amount and abbreviation in parentheses, formatted by
	 * Utility.getAmountAsString with threeSigDigs_c.
	 */
	public static String createDescriptor(String unitName, Float baseQuantity, String baseUnitAbbr) {
		// Returned unchanged whenever any argument is null, so callers always get a non-null
		// string.
		String descriptor = "???";
		String invalidParameterName = null;
		if (unitName == null)
			invalidParameterName = "unitName";
		else if (baseQuantity == null)
			invalidParameterName = "baseQuantity";
		else if (baseUnitAbbr == null)
			invalidParameterName = "baseUnitAbbr";
		else {
			descriptor = LanguageReference.capitalize(unitName) + " (" + Utility.getAmountAsString(baseQuantity, baseUnitAbbr, Utility.threeSigDigs_c) + ")";
		}
		// A null argument only logs and never throws. The text comes from the localized
		// PARAMETER_IS_NULL resource, with the parameter name put into its placeholder.
		if (invalidParameterName != null && logger.isDebugEnabled()) {
			logger.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), invalidParameterName));
		}
		return descriptor;
	}
}
