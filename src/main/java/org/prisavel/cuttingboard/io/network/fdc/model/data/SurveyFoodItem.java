package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;
import java.util.List;

/**
 * A Survey (FNDDS) food record, which also lists the ingredients (input foods) of the food.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SurveyFoodItem extends FoodItem {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<SurveyFoodItem> class_c = (Class<SurveyFoodItem>) MethodHandles.lookup().lookupClass();

	@JsonProperty("inputFoods")
	private List<InputFoodSurvey> inputFoods;

	public SurveyFoodItem() {
	}

	/**
	 * @return The ingredients of the food, or null if not given.
	 */
	public List<InputFoodSurvey> getInputFoods() {
		return inputFoods;
	}
}
