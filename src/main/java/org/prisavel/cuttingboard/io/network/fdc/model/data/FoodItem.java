package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;

/**
 * One full FDC food record, of any data type, as returned by GET /food/{fdcId} and GET /foods.
 * A Survey (FNDDS) record is read as a SurveyFoodItem.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "dataType", visible = true, defaultImpl = FoodItem.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = SurveyFoodItem.class, name = "Survey (FNDDS)") })
public class FoodItem {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<FoodItem> class_c = (Class<FoodItem>) MethodHandles.lookup().lookupClass();

	@JsonProperty("fdcId")
	private Integer fdcId;

	@JsonProperty("dataType")
	private String dataType;

	@JsonProperty("description")
	private String description;

	@JsonProperty("foodNutrients")
	private List<FoodNutrient> foodNutrients;

	@JsonProperty("foodPortions")
	private List<FoodPortion> foodPortions;

	@JsonProperty("foodUpdateLog")
	private List<FoodUpdateLog> foodUpdateLog;

	@JsonProperty("servingSize")
	private Float servingSize;

	@JsonProperty("servingSizeUnit")
	private String servingSizeUnit;

	@JsonProperty("householdServingFullText")
	private String householdServingFullText;

	public FoodItem() {
	}

	public Integer getFdcId() {
		return fdcId;
	}

	/**
	 * @return The FDC data type, e.g. "Branded"; "" if not given.
	 */
	public String getDataType() {
		return dataType == null ? "" : dataType;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	/**
	 * @return The nutrient values per 100 g; empty if none.
	 */
	public List<FoodNutrient> getFoodNutrients() {
		return foodNutrients == null ? Collections.emptyList() : foodNutrients;
	}

	public Integer getNutrientCount() {
		return getFoodNutrients().size();
	}

	/**
	 * @return The household portions (not given for branded foods); empty if none.
	 */
	public List<FoodPortion> getFoodPortions() {
		return foodPortions == null ? Collections.emptyList() : foodPortions;
	}

	public Integer getNumFoodPortions() {
		return getFoodPortions().size();
	}

	/**
	 * @return The versions of a branded food; empty if none.
	 */
	public List<FoodUpdateLog> getFoodUpdateLog() {
		return foodUpdateLog == null ? Collections.emptyList() : foodUpdateLog;
	}

	/**
	 * @return The serving size of a branded food, in its serving size unit; 0 if not given.
	 */
	public Float getServingSize() {
		return servingSize == null ? 0f : servingSize;
	}

	/**
	 * @return The serving size unit of a branded food, "g" or "ml"; "" if not given.
	 */
	public String getServingSizeUnit() {
		return servingSizeUnit == null ? "" : servingSizeUnit;
	}

	/**
	 * @return The household serving of a branded food, e.g. "1 cup"; "" if not given.
	 */
	public String getHouseholdServingFullText() {
		return householdServingFullText == null ? "" : householdServingFullText;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fdcId + ", " + getDataType() + ", " + getDescription() + "]";
	}
}
