/*
 * Holds one logged version of a branded food as Jackson reads it from JSON, skipping unknown
 * properties. Every getter except the id's turns a missing field into "" or 0, so callers need no
 * null checks.
 */
package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;

/**
 * A version of a branded FDC food, from its update log:
 * {@code {fdcId, description, brandedFoodCategory, publicationDate, householdServingFullText, servingSize, servingSizeUnit, changes, ...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FoodUpdateLog {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<FoodUpdateLog> class_c = (Class<FoodUpdateLog>) MethodHandles.lookup().lookupClass();

	@JsonProperty("fdcId")
	private Integer fdcId;

	@JsonProperty("description")
	private String description;

	@JsonProperty("brandedFoodCategory")
	private String brandedFoodCategory;

	@JsonProperty("publicationDate")
	private String publicationDate;

	@JsonProperty("householdServingFullText")
	private String householdServingFullText;

	@JsonProperty("servingSize")
	private Float servingSize;

	@JsonProperty("servingSizeUnit")
	private String servingSizeUnit;

	@JsonProperty("changes")
	private String changes;

	/**
	 * Jackson needs this no-argument constructor to build the object before it fills the annotated
	 * fields.
	 */
	public FoodUpdateLog() {
	}

	/**
	 * Returns null when the entry has no id. NutritionResponse.getPriorFdcId skips such entries
	 * and picks the largest id below the current food's: with logged ids 5, 9 and 12 against food
	 * 10, it picks 9.
	 */
	public Integer getFdcId() {
		return fdcId;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public String getBrandedFoodCategory() {
		return brandedFoodCategory == null ? "" : brandedFoodCategory;
	}

	public String getPublicationDate() {
		return publicationDate == null ? "" : publicationDate;
	}

	public String getHouseholdServingFullText() {
		return householdServingFullText == null ? "" : householdServingFullText;
	}

	/**
	 * @return The serving size; 0 if not given.
	 */
	public Float getServingSize() {
		// A returned 0 cannot be told apart from a serving size actually given as zero.
		return servingSize == null ? 0f : servingSize;
	}

	public String getServingSizeUnit() {
		return servingSizeUnit == null ? "" : servingSizeUnit;
	}

	public String getChanges() {
		return changes == null ? "" : changes;
	}
}
