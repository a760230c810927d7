package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.interfaces.property.NutrientIf;

/**
 * A nutrient value of an FDC food record (full format), per 100 g of the food:
 * {@code {id, amount, nutrient:{id, number, name, rank, unitName}, foodNutrientDerivation:{id, code, description}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FoodNutrient implements NutrientIf {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<FoodNutrient> class_c = (Class<FoodNutrient>) MethodHandles.lookup().lookupClass();

	/** The nutrient described by a nutrient value. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Nutrient {
		@JsonProperty("id") private Integer id;
		@JsonProperty("number") private String number;
		@JsonProperty("name") private String name;
		@JsonProperty("unitName") private String unitName;
	}

	/** How a nutrient value was obtained. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Derivation {
		@JsonProperty("code") private String code;
		@JsonProperty("description") private String description;
	}

	@JsonProperty("amount")
	private Float amount = 0f;

	@JsonProperty("nutrient")
	private Nutrient nutrient = new Nutrient();

	@JsonProperty("foodNutrientDerivation")
	private Derivation foodNutrientDerivation = new Derivation();

	public FoodNutrient() {
	}

	/**
	 * @return The amount of the nutrient per 100 g of the food; 0 if not given.
	 */
	public Float getAmount() {
		return amount == null ? 0f : amount;
	}

	@Override
	public Integer getId_i() {
		return nutrient == null ? null : nutrient.id;
	}

	@Override
	public String getName_i() {
		return (nutrient == null || nutrient.name == null) ? "" : nutrient.name;
	}

	@Override
	public String getUnitName_i() {
		return (nutrient == null || nutrient.unitName == null) ? "" : nutrient.unitName;
	}

	@Override
	public String getNumber_i() {
		return (nutrient == null || nutrient.number == null) ? "" : nutrient.number;
	}

	@Override
	public Float getValue_i() {
		return getAmount();
	}

	@Override
	public String getDerivationCode_i() {
		return (foodNutrientDerivation == null || foodNutrientDerivation.code == null) ? "" : foodNutrientDerivation.code;
	}

	@Override
	public String toString() {
		return getName_i() + "(" + getId_i() + ") = " + getAmount() + " " + getUnitName_i();
	}
}
