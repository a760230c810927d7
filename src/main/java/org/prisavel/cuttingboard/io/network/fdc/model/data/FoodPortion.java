package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;

/**
 * A household portion of an FDC food and its gram weight:
 * {@code {id, amount, gramWeight, modifier, portionDescription, sequenceNumber, measureUnit:{id, name, abbreviation}}}.
 *
 * <p>SR Legacy portions name the unit in the modifier ("cup, chopped"), Foundation portions in the measure unit ("cup"),
 * Survey (FNDDS) portions in the portion description ("1 cup").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FoodPortion {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<FoodPortion> class_c = (Class<FoodPortion>) MethodHandles.lookup().lookupClass();

	/** The unit of a portion. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MeasureUnit {
		@JsonProperty("name") private String name;

		/**
		 * @return The unit name, e.g. "cup"; "" if not given.
		 */
		public String getName() {
			return name == null ? "" : name;
		}
	}

	@JsonProperty("amount")
	private Float amount;

	@JsonProperty("gramWeight")
	private Float gramWeight;

	@JsonProperty("modifier")
	private String modifier;

	@JsonProperty("portionDescription")
	private String portionDescription;

	@JsonProperty("measureUnit")
	private MeasureUnit measureUnit;

	public FoodPortion() {
	}

	/**
	 * @return The number of units in the portion; 1 if not given.
	 */
	public Float getAmount() {
		return amount == null ? 1f : amount;
	}

	/**
	 * @return The weight of the portion in grams; 0 if not given.
	 */
	public Float getGramWeight() {
		return gramWeight == null ? 0f : gramWeight;
	}

	public String getModifier() {
		return modifier == null ? "" : modifier;
	}

	public String getPortionDescription() {
		return portionDescription == null ? "" : portionDescription;
	}

	/**
	 * @return The unit of the portion, or null if not given.
	 */
	public MeasureUnit getMeasureUnit() {
		return measureUnit;
	}

	@Override
	public String toString() {
		return getAmount() + " " + (measureUnit == null ? "" : measureUnit.getName()) + " " + getModifier() + " [" + getPortionDescription() + "] = " + getGramWeight() + " g";
	}
}
