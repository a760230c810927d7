package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;

/**
 * An ingredient of a Survey (FNDDS) food: {@code {id, amount, foodDescription, ingredientCode, ..., retentionFactor:{id, code, description}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputFoodSurvey {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<InputFoodSurvey> class_c = (Class<InputFoodSurvey>) MethodHandles.lookup().lookupClass();

	@JsonProperty("foodDescription")
	private String foodDescription;

	@JsonProperty("retentionFactor")
	private RetentionFactor retentionFactor;

	public InputFoodSurvey() {
	}

	public String getFoodDescription() {
		return foodDescription == null ? "" : foodDescription;
	}

	/**
	 * @return The retention factor applied to the ingredient, or null if none is given.
	 */
	public RetentionFactor getRetentionFactor() {
		return retentionFactor;
	}
}
