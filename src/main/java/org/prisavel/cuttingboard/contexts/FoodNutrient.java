/*
 * Holds one nutrient's name, numeric id, nutrient number and amount, and exposes them through the
 * NutrientIf accessors. The two-argument constructor derives id and number by matching the name to
 * the closest Nutrient keyword, while create sets all four values as given. Unit name and value
 * are read from the amount, so both need it set.
 */
package org.prisavel.cuttingboard.contexts;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Nutrient data with a name, id, nutrient number and amount. */
public class FoodNutrient
	implements NutrientIf, Serializable
{
	private static final long serialVersionUID = -5492748253103419286L;

	/** LOGGER support */
    private static final Class<?> class_c  = MethodHandles.lookup().lookupClass();
    public  static final String managedName_c = class_c.getName ();
    public  static final String title_c = class_c.getSimpleName ();
    private static final Logger logger_c = LoggerFactory.getLogger (class_c);
	
	private String name;
	private Integer id;
	private String number;
	private Amount amount;
	
	public FoodNutrient () { this.name = null; this.id = null; this.number = null; this.amount = null; }
	public FoodNutrient (String name, Amount amount)
	{
		this.name = name;
		this.amount = amount;
		// The match is closest, not exact; an unmatched name falls back to id 0 and number "0"
		// with a logged warning instead of failing.
		Nutrient n = Nutrient.getClosest (name);
		
		if (n == null) 
		{
			this.id = 0;
			this.number = "0";
			logger_c.warn ("Unable to identify Nutrient keyword for name, {}", name);
		}
		else
		{
			this.id = n.getId ();
			this.number = n.getNutrientNumber (); 
		}
	}
	
	@Override
	public String getName_i () { return this.name; }
	public void setName (String name) { this.name = name; }
	
	@Override
	public String getUnitName_i () { return this.amount.getUnitName (); }

	@Override
	public Integer getId_i () { return this.id; }
	public void setId (Integer id) { this.id = id; }

	@Override
	public String getNumber_i () { return this.number; }
	public void setNumber (String number) { this.number = number; }
	
	public Amount getAmount () { return this.amount; }
	public void setAmount (Amount amount ) { this.amount = amount; } 
	
	@Override
	public Float getValue_i () { return amount.getValue ().floatValue (); }
	
	@Override
	public String getDerivationCode_i () { return ""; }
	
	@Override
	public String toString ()
	{
		// Reads value and unit through the amount, so it fails the same way when amount is null.
		StringBuilder sb = new StringBuilder ();
		sb.append ("name="); sb.append (getName_i ());
		sb.append (" id="); sb.append (getId_i ());
		sb.append (" number="); sb.append (getNumber_i ());
		sb.append (" value="); sb.append (getValue_i ());
		sb.append (" unitName="); sb.append (getUnitName_i ());
		return sb.toString ();
	}
	
	/** Creates an instance from the given values without a keyword lookup. */
	 public static FoodNutrient create (String  name, 
									    	 Integer id, 
									    	 String number, 
									    	 Amount amount)
	{
		// Skips Nutrient.getClosest, so id and number are kept as passed even when they match no
		// keyword.
		FoodNutrient fn = new FoodNutrient ();
		fn.name = name;
		fn.id = id;
		fn.number = number;
		fn.amount = amount;
		return fn;
	}
 }
