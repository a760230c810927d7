package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;

import org.prisavel.cuttingboard.interfaces.property.NutrientIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;

/**
 * One food found by the FDC search (an element of the search result "foods" array), with its abridged nutrient values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultFood {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<SearchResultFood> class_c = (Class<SearchResultFood>) MethodHandles.lookup().lookupClass();

	/**
	 * An abridged nutrient value of a found food:
	 * {@code {nutrientId, nutrientName, nutrientNumber, unitName, value, derivationCode, ...}}.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SearchResultNutrient implements NutrientIf {
		@JsonProperty("nutrientId") private Integer id;
		@JsonProperty("nutrientName") @JsonAlias("name") private String name;
		@JsonProperty("nutrientNumber") @JsonAlias("number") private String number;
		@JsonProperty("unitName") private String unitName;
		@JsonProperty("value") @JsonAlias("amount") private Float value;
		@JsonProperty("derivationCode") private String derivationCode;

		@Override
		public Integer getId_i() {
			return id;
		}

		@Override
		public String getName_i() {
			return name == null ? "" : name;
		}

		@Override
		public String getUnitName_i() {
			return unitName == null ? "" : unitName;
		}

		@Override
		public String getNumber_i() {
			return number == null ? "" : number;
		}

		@Override
		public Float getValue_i() {
			return value == null ? 0f : value;
		}

		@Override
		public String getDerivationCode_i() {
			return derivationCode == null ? "" : derivationCode;
		}
	}

	@JsonProperty("fdcId") private Integer fdcId;
	@JsonProperty("description") private String description;
	@JsonProperty("dataType") private String dataType;
	@JsonProperty("foodCategory") private String foodCategory;
	@JsonProperty("scientificName") private String scientificName;
	@JsonProperty("additionalDescriptions") private String additionalDescriptions;
	@JsonProperty("publishedDate") private String publishedDate;
	@JsonProperty("brandOwner") private String brandOwner;
	@JsonProperty("gtinUpc") private String gtinUpc;
	@JsonProperty("ndbNumber") private String ndbNumber;
	@JsonProperty("foodCode") private String foodCode;
	@JsonProperty("allHighlightFields") private String allHighlightFields;
	@JsonProperty("score") private Float score;
	@JsonProperty("ingredients") private String ingredients;
	@JsonProperty("servingSize") private Float servingSize;
	@JsonProperty("servingSizeUnit") private String servingSizeUnit;
	@JsonProperty("householdServingFullText") private String householdServingFullText;
	@JsonProperty("foodNutrients") private List<SearchResultNutrient> foodNutrients;

	public SearchResultFood() {
	}

	public Integer getFdcId() {
		return fdcId;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public String getDataType() {
		return dataType == null ? "" : dataType;
	}

	public Boolean isDataTypeBranded() {
		return Fdc.DataTypeEnum.BRANDED == Fdc.DataTypeEnum.from(dataType);
	}

	public String getFoodCategory() {
		return foodCategory == null ? "" : foodCategory;
	}

	public String getScientificName() {
		return scientificName == null ? "" : scientificName;
	}

	public String getAdditionalDescriptions() {
		return additionalDescriptions == null ? "" : additionalDescriptions;
	}

	public String getPublishedDate() {
		return publishedDate == null ? "" : publishedDate;
	}

	public String getBrandOwner() {
		return brandOwner == null ? "" : brandOwner;
	}

	/**
	 * @return The identifier of the food within its data type: the GTIN/UPC of a branded food, the NDB number of a
	 * Foundation or SR Legacy food, the food code of a Survey (FNDDS) food; "" if none.
	 */
	public String getEdibleId() {
		String id = null;
		Fdc.DataTypeEnum e = Fdc.DataTypeEnum.from(dataType);
		if (e != null) {
			switch (e) {
				case BRANDED -> id = gtinUpc;
				case FOUNDATION, SR_LEGACY -> id = ndbNumber;
				case SURVEY_FNDDS -> id = foodCode;
				default -> id = null;
			}
		}
		if (id == null) {
			id = (gtinUpc != null) ? gtinUpc : (ndbNumber != null) ? ndbNumber : foodCode;
		}
		return id == null ? "" : id;
	}

	public String getAllHighlightFields() {
		return allHighlightFields == null ? "" : allHighlightFields;
	}

	/**
	 * @return The relevance score of the food; 0 if not given.
	 */
	public Float getScore() {
		return score == null ? 0f : score;
	}

	public String getIngredients() {
		return ingredients == null ? "" : ingredients;
	}

	/**
	 * @return The serving size of a branded food; 0 if not given.
	 */
	public Float getServingSize() {
		return servingSize == null ? 0f : servingSize;
	}

	public String getServingSizeUnit() {
		return servingSizeUnit == null ? "" : servingSizeUnit;
	}

	public String getHouseholdServingFullText() {
		return householdServingFullText == null ? "" : householdServingFullText;
	}

	/**
	 * @return The abridged nutrient values of the food; empty if none.
	 */
	public List<NutrientIf> getFoodNutrientIfs() {
		return foodNutrients == null ? Collections.emptyList() : Collections.unmodifiableList(foodNutrients);
	}

	public Integer getNutrientCount() {
		return foodNutrients == null ? 0 : foodNutrients.size();
	}
}
