package org.prisavel.cuttingboard.io.network.fdc.model.messages;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodItem;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodPortion;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodUpdateLog;
import org.prisavel.cuttingboard.io.network.fdc.model.data.SurveyFoodItem;

/**
 * A request for the nutrition of one FDC food (GET /food/{fdcId}) and the food record received.
 */
public class NutritionResponse extends Response {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<NutritionResponse> class_c = (Class<NutritionResponse>) MethodHandles.lookup().lookupClass();

	private FoodItem foodItem;
	private Integer requestedFdcId;
	private String requestedDescription;

	/**
	 * Creates a request template for the owner.
	 */
	public NutritionResponse(Object owner) {
		super(owner);
		this.foodItem = null;
		this.requestedFdcId = null;
		this.requestedDescription = null;
	}

	/**
	 * Creates the response holding the food record received.
	 */
	public NutritionResponse(FoodItem item) {
		super();
		this.foodItem = item;
		this.requestedFdcId = null;
		this.requestedDescription = null;
	}

	/**
	 * @return true if the momento requested the food of this response (or, without a food, shares its request id).
	 */
	@Override
	protected boolean isAnswerTo(Response momento) {
		return (foodItem != null && foodItem.getFdcId() != null && momento instanceof NutritionResponse n)
				? foodItem.getFdcId().equals(n.requestedFdcId)
				: super.isAnswerTo(momento);
	}

	@Override
	public NutritionResponse copy(Response momento) {
		super.copy(momento);
		if (momento instanceof NutritionResponse n) {
			this.requestedFdcId = n.requestedFdcId;
			this.requestedDescription = n.requestedDescription;
		}
		return this;
	}

	/**
	 * @return The food record received, or null.
	 */
	public FoodItem getFoodItem() {
		return foodItem;
	}

	/**
	 * @return The food record received if it is a Survey (FNDDS) food, else null.
	 */
	public SurveyFoodItem getSurveyFnddsFoodItem() {
		return (foodItem instanceof SurveyFoodItem s) ? s : null;
	}

	public Integer getRequestedFdcId() {
		return requestedFdcId;
	}

	public void setRequestedFdcId(Integer requestedFdcId) {
		this.requestedFdcId = requestedFdcId;
	}

	public void setRequestedDescription(String requestedDescription) {
		this.requestedDescription = requestedDescription;
	}

	/**
	 * @return The id of the food received, else the id requested.
	 */
	public Integer getFdcId() {
		return (foodItem != null && foodItem.getFdcId() != null) ? foodItem.getFdcId() : requestedFdcId;
	}

	/**
	 * @return The description of the food received, else the description given for the request; "" if none.
	 */
	public String getDescription() {
		String description = (foodItem != null) ? foodItem.getDescription() : "";
		if (Strings.isBlank(description) && requestedDescription != null) {
			description = requestedDescription;
		}
		return description;
	}

	/**
	 * @return The FDC data type of the food received; "" if none.
	 */
	public String getDataType() {
		return (foodItem != null) ? foodItem.getDataType() : "";
	}

	public Boolean isDataTypeBranded() {
		return Fdc.DataTypeEnum.from(getDataType()) == Fdc.DataTypeEnum.BRANDED;
	}

	public Boolean isDataTypeFoundation() {
		return Fdc.DataTypeEnum.from(getDataType()) == Fdc.DataTypeEnum.FOUNDATION;
	}

	public Boolean isDataTypeSrLegacy() {
		return Fdc.DataTypeEnum.from(getDataType()) == Fdc.DataTypeEnum.SR_LEGACY;
	}

	public Boolean isDataTypeSurveyFndds() {
		return Fdc.DataTypeEnum.from(getDataType()) == Fdc.DataTypeEnum.SURVEY_FNDDS;
	}

	public Integer getNutrientCount() {
		return (foodItem != null) ? foodItem.getNutrientCount() : 0;
	}

	/**
	 * @return The nutrient values per 100 g of the food; empty if none.
	 */
	public Collection<? extends NutrientIf> getNutrientIfs() {
		return (foodItem != null) ? foodItem.getFoodNutrients() : Collections.emptyList();
	}

	public List<FoodPortion> getFoodPortions() {
		return (foodItem != null) ? foodItem.getFoodPortions() : Collections.emptyList();
	}

	public Float getServingSize() {
		return (foodItem != null) ? foodItem.getServingSize() : 0f;
	}

	public String getServingSizeUnit() {
		return (foodItem != null) ? foodItem.getServingSizeUnit() : "";
	}

	public String getHouseholdServingFullText() {
		return (foodItem != null) ? foodItem.getHouseholdServingFullText() : "";
	}

	public List<FoodUpdateLog> getFoodUpdateLog() {
		return (foodItem != null) ? foodItem.getFoodUpdateLog() : Collections.emptyList();
	}

	public Integer getNumFoodUpdateLog() {
		return getFoodUpdateLog().size();
	}

	/**
	 * @return The id of the previous version of a branded food (the latest logged version older than this one), or null.
	 */
	public Integer getPriorFdcId() {
		Integer prior = null;
		Integer fdcId = getFdcId();
		if (fdcId != null) {
			for (FoodUpdateLog log : getFoodUpdateLog()) {
				Integer id = log.getFdcId();
				if (id != null && id < fdcId && (prior == null || id > prior)) {
					prior = id;
				}
			}
		}
		return prior;
	}

	@Override
	public String getStatusSummary() {
		return super.getStatusSummary() + "; food: " + getFdcId() + (Strings.isNotBlank(getDescription()) ? " " + getDescription() : "");
	}
}
