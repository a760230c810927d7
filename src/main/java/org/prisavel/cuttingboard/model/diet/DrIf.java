/*
 * Declares the shared contract for daily-reference data about nutrients, plus the fixed label and
 * column-header strings that go with it. An implementer supplies only two lookups by nutrient
 * name: the daily value as an Amount and the full Dri. The default unit-name getters build on the
 * daily-value lookup. The header-tag helpers do not use the instance at all: they read the unit
 * from the DriContainer singleton, map it through FoodUnitReference, and append it to the nutrient
 * name. Their output therefore depends on that container's units being loaded first.
 */
package org.prisavel.cuttingboard.model.diet;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;

public interface DrIf {
	
	/**
	 * Display labels for nutrients. The default methods below pass the same literal strings
	 * ("Fat", "Cholesterol") rather than these constants, so a changed value here does not change
	 * those lookups.
	 */
	public final static String nutritionLabelFat_c = "Fat";
	public final static String nutritionLabelSaturatedFat_c = "Saturated Fat";
	public final static String nutritionLabelCholesterol_c = "Cholesterol";
	public final static String nutritionLabelFiber_c = "Fiber";
	public final static String nutritionLabelAddedSugars_c = "Added Sugars";
	public final static String nutritionLabelTotalFiber_c = "Total Fiber";
	public final static String nutritionLabelLinoleicAcid_c = "Linoleic Acid";
	public final static String nutritionLabelAlphaLinolenicAcid_c = "α-Linolenic Acid";

	
	public final static String nutritionLabelAmdr_c = "AMDR";
	public final static String nutritionLabelProteinAmdr_c = "Protein AMDR";
	public final static String nutritionLabelCarbohydrateAmdr_c = "Carbohydrate AMDR";
	public final static String nutritionLabelLipidAmdr_c = "Lipid AMDR";
	public final static String nutritionLabelSaturatedFatAmdr_c = "Saturated Fat AMDR";
	public final static String nutritionLabelAddedSugarsAmdr_c = "Added Sugars AMDR";
	public final static String nutritionLabelSedentary_c = "Sedentary";
	public final static String nutritionLabelModeratelyActive_c = "ModeratelyActive";
	public final static String nutritionLabelActive_c = "Active";
	
	public final static String nutritionLabelAlanine_c = "Alanine";
	public final static String nutritionLabelArginine_c = "Arginine";
	public final static String nutritionLabelAsparticAcid_c = "Aspartic Acid";
	public final static String nutritionLabelCysteine_c = "Cysteine";
	public final static String nutritionLabelGlutamicAcid_c = "Glutamic Acid";
	public final static String nutritionLabelGlutamine_c = "Glutamine";
	public final static String nutritionLabelGlycine_c = "Glycine";
	public final static String nutritionLabelHistidine_c = "Histidine";
	public final static String nutritionLabelHydroxyproline_c = "Hydroxyproline";
	public final static String nutritionLabelIsoleucine_c = "Isoleucine";
	public final static String nutritionLabelLeucine_c = "Leucine";
	public final static String nutritionLabelLysine_c = "Lysine";
	public final static String nutritionLabelMethionine_c = "Methionine";
	public final static String nutritionLabelMethionineCysteine_c = "MethionineCysteine";
	public final static String nutritionLabelPhenylalanine_c = "Phenylalanine";
	public final static String nutritionLabelPhenylalanineTyrosine_c = "PhenylalanineTyrosine";
	public final static String nutritionLabelProline_c = "Proline";
	public final static String nutritionLabelSerine_c = "Serine";
	public final static String nutritionLabelThreonine_c = "Threonine";
	public final static String nutritionLabelTryptophan_c = "Tryptophan";
	public final static String nutritionLabelTyrosine_c = "Tyrosine";
	public final static String nutritionLabelValine_c = "Valine";
	
	/**
	 * Column headers that break a long name across lines with Lit.eol_c. The AMDR headers further
	 * down use Lit.eolSpace_c instead.
	 */
	public final static String headerPantothenicAcid_c = "Pantothenic" + Lit.eol_c + "Acid";
	public final static String headerMethionineCysteine_c = "Methionine +" + Lit.eol_c + "Cysteine";
	public final static String headerPhenylalanineTyrosine_c = "Phenylalanine +" + Lit.eol_c + "Tyrosine";
	
	public final static String headerProteinAmdr_c = "Protein" + Lit.eolSpace_c + "AMDR"; 
	public final static String headerCarbohydrateAmdr_c = "Carbohydrate" + Lit.eolSpace_c + "AMDR";
	public final static String headerLipidAmdr_c = "Lipid" + Lit.eolSpace_c + "AMDR";
	public final static String headerSaturatedFatAmdr_c = "Saturated Fat" + Lit.eolSpace_c + "AMDR";
	public final static String headerAddedSugarsAmdr_c = "Added Sugars" + Lit.eolSpace_c + "AMDR";

	/**
	 * Both lookups are keyed by nutrient name. The default getters below treat a null result as
	 * "no unit".
	 */
	Amount getNutrientDailyValue( String nutrientName );
	Dri getNutrientDri( String nutrientName );
	
	/**
	 * Reads the unit from the daily value stored under "Energy (KCAL)". Returns an empty string
	 * rather than null when that nutrient has no daily value, so callers can concatenate the
	 * result directly. The five getters that follow work the same way.
	 */
	default String getCalorieUnitName() {
		Amount amount = getNutrientDailyValue( "Energy (KCAL)" );
		return (amount != null ? amount.getUnitName() : "");
	}
	
	default String getFatUnitName() {
		Amount amount = getNutrientDailyValue( "Fat" );
		return (amount != null ? amount.getUnitName() : "");
	}
	
	default String getCholesterolUnitName() {
		Amount amount = getNutrientDailyValue( "Cholesterol" );
		return (amount != null ? amount.getUnitName() : "");
	}
	
	default String getSodiumUnitName() {
		Amount amount = getNutrientDailyValue( "Sodium" );
		return (amount != null ? amount.getUnitName() : "");
	}
	
	default String getCarbohydrateUnitName() {
		Amount amount = getNutrientDailyValue( "Carbohydrate" );
		return (amount != null ? amount.getUnitName() : "");
	}
	
	default String getProteinUnitName() {
		Amount amount = getNutrientDailyValue( "Protein" );
		return (amount != null ? amount.getUnitName() : "");
	}
	
	/**
	 * The plain variants join name and unit with a space; the LF variants use Lit.eol_c. Both
	 * always put the unit in parentheses, for example "Fat (g)" if the unit resolves to g.
	 */
	default String getFatHeaderTag() {
		return generateColumnHeader( "Fat", " " );
	}
	default String getFatHeaderTagLF() {
		return generateColumnHeader( "Fat", Lit.eol_c );
	}
	
	default String getCholesterolHeaderTag() {
		return generateColumnHeader( "Cholesterol", " " );
	}
	default String getCholesterolHeaderTagLF() {
		return generateColumnHeader( "Cholesterol", Lit.eol_c );
	}
	
	default String getSodiumHeaderTag() {
		return generateColumnHeader( "Sodium", " " );
	}
	
	default String getSodiumHeaderTagLF() {
		return generateColumnHeader( "Sodium", Lit.eol_c );
	}
	
	default String getCarbohydrateHeaderTag() {
		return generateColumnHeader( "Carbohydrate", " " );
	}
	
	default String getCarbohydrateHeaderTagLF() {
		return generateColumnHeader( "Carbohydrate", Lit.eol_c );
	}
	
	default String getProteinHeaderTag() {
		return generateColumnHeader( "Protein", " " );
	}
	
	default String getProteinHeaderTagLF() {
		return generateColumnHeader( "Protein", Lit.eol_c );
	}
	
	/**
	 * Same as the two-argument form with Lit.eol_c as the separator.
	 */
	static String generateColumnHeader( String nutrientName ) {
		return nutrientName + generateUnitTag( nutrientName, Lit.eol_c, true );
	}
	
	static String generateColumnHeader( String nutrientName, String separator ) {
		return nutrientName + generateUnitTag( nutrientName, separator, true );
	}
	
	/**
	 * Builds only the unit suffix; the nutrient name is never included. It prefers the alternate
	 * name from FoodUnitReference and falls back to the lower-cased container unit name. It
	 * returns an empty string when both are blank, so a nutrient with no registered unit gets no
	 * separator or parentheses. Worked case: unit "MG" with no alternate, separator " " and
	 * parentheses on gives " (mg)". The flag is unboxed in the if tests, so it must not be null.
	 */
	static String generateUnitTag( String nutrientName, String separator, Boolean enableParenthesis ) {
		
		StringBuffer sb = new StringBuffer( "" );
		DriContainer driContainer = DriContainer.getInstance();
		FoodUnitReference foodUnitReference = FoodUnitReference.getInstance();
		
		String unitTag = null;
		
		String unitName = driContainer.getUnitName( nutrientName );
		unitTag = foodUnitReference.getAlternateName( unitName );
		
		// The fallback lowercases only the raw unit name, never the alternate one.
		if ( Strings.isBlank( unitTag ) && Strings.isNotBlank( unitName ) ) {
			unitTag = unitName.toLowerCase();
		}
		
		if ( Strings.isNotBlank( unitTag ) ) {
			// A null separator is simply skipped, which glues the unit directly to the name.
			if ( separator != null ) sb.append( separator );
			if ( enableParenthesis ) sb.append( "(" );
			sb.append( unitTag );
			if ( enableParenthesis ) sb.append( ")" );
		}
		
		return sb.toString();
		
	}
	
	
}
