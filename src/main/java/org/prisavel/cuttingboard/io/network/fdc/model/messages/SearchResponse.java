package org.prisavel.cuttingboard.io.network.fdc.model.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javafx.scene.control.ProgressBar;

import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.data.SearchResultFood;

/**
 * An FDC food search (POST /foods/search): the search options of the request and the reply, an FDC SearchResult
 * {totalHits, currentPage, totalPages, foodSearchCriteria, foods[]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse extends PagedResponse {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<SearchResponse> class_c = (Class<SearchResponse>) MethodHandles.lookup().lookupClass();

	/**
	 * The criteria of a search; the data types searched are those the include flags select.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FoodSearchCriteria {
		@JsonProperty("dataType")
		private List<String> dataType = new ArrayList<>();

		public FoodSearchCriteria() {
		}

		private static FoodSearchCriteria copyOf(FoodSearchCriteria other) {
			FoodSearchCriteria criteria = new FoodSearchCriteria();
			criteria.dataType = new ArrayList<>(other.getDataType());
			return criteria;
		}

		/**
		 * @return The FDC data types searched, e.g. ["Foundation", "SR Legacy"]; empty if none.
		 */
		public List<String> getDataType() {
			if (dataType == null) {
				dataType = new ArrayList<>();
			}
			return dataType;
		}

		private Boolean includes(Fdc.DataTypeEnum e) {
			return getDataType().contains(e.toString());
		}

		private void include(Fdc.DataTypeEnum e, Boolean included) {
			getDataType().remove(e.toString());
			if (Boolean.TRUE.equals(included)) {
				getDataType().add(e.toString());
			}
		}
	}

	@JsonProperty("foodSearchCriteria")
	private FoodSearchCriteria foodSearchCriteria;

	@JsonProperty("foods")
	private List<SearchResultFood> foods;

	private Boolean requireAllWords;
	private Boolean requireExactMatch;
	private BiFunction<SearchResponse, ProgressBar, Boolean> pagedCallback;

	/**
	 * Creates a search reply.
	 */
	public SearchResponse() {
		this(null);
	}

	/**
	 * Creates a search template for the owner; all four data types are selected.
	 */
	public SearchResponse(Object owner) {
		super(owner);
		this.foodSearchCriteria = new FoodSearchCriteria();
		this.foods = null;
		this.requireAllWords = false;
		this.requireExactMatch = false;
		this.pagedCallback = null;
		if (owner != null) {
			setIncludeFdcFoundationData(true);
			setIncludeFdcSrLegacyData(true);
			setIncludeFdcSurveyFnddsData(true);
			setIncludeFdcBrandedData(true);
		}
	}

	@Override
	public Object clone() {
		SearchResponse momento = (SearchResponse) super.clone();
		momento.foodSearchCriteria = FoodSearchCriteria.copyOf(getFoodSearchCriteria());
		momento.foods = null;
		return momento;
	}

	@Override
	public SearchResponse copy(Response momento) {
		super.copy(momento);
		if (momento instanceof SearchResponse s) {
			this.foodSearchCriteria = FoodSearchCriteria.copyOf(s.getFoodSearchCriteria());
			this.requireAllWords = s.requireAllWords;
			this.requireExactMatch = s.requireExactMatch;
			this.pagedCallback = s.pagedCallback;
		}
		return this;
	}

	/**
	 * @return The foods of this page, or null if none were received.
	 */
	public List<SearchResultFood> getFoods() {
		return foods;
	}

	public Integer getNumFoods() {
		return foods == null ? 0 : foods.size();
	}

	public FoodSearchCriteria getFoodSearchCriteria() {
		if (foodSearchCriteria == null) {
			foodSearchCriteria = new FoodSearchCriteria();
		}
		return foodSearchCriteria;
	}

	public Boolean isIncludeFdcBrandedData() {
		return getFoodSearchCriteria().includes(Fdc.DataTypeEnum.BRANDED);
	}

	public void setIncludeFdcBrandedData(Boolean include) {
		getFoodSearchCriteria().include(Fdc.DataTypeEnum.BRANDED, include);
	}

	public Boolean isIncludeFdcFoundationData() {
		return getFoodSearchCriteria().includes(Fdc.DataTypeEnum.FOUNDATION);
	}

	public void setIncludeFdcFoundationData(Boolean include) {
		getFoodSearchCriteria().include(Fdc.DataTypeEnum.FOUNDATION, include);
	}

	public Boolean isIncludeFdcSrLegacyData() {
		return getFoodSearchCriteria().includes(Fdc.DataTypeEnum.SR_LEGACY);
	}

	public void setIncludeFdcSrLegacyData(Boolean include) {
		getFoodSearchCriteria().include(Fdc.DataTypeEnum.SR_LEGACY, include);
	}

	public Boolean isIncludeFdcSurveyFnddsData() {
		return getFoodSearchCriteria().includes(Fdc.DataTypeEnum.SURVEY_FNDDS);
	}

	public void setIncludeFdcSurveyFnddsData(Boolean include) {
		getFoodSearchCriteria().include(Fdc.DataTypeEnum.SURVEY_FNDDS, include);
	}

	public Boolean getRequireAllWords() {
		return requireAllWords;
	}

	public void setRequireAllWords(Boolean requireAllWords) {
		this.requireAllWords = Boolean.TRUE.equals(requireAllWords);
	}

	public Boolean getRequireExactMatch() {
		return requireExactMatch;
	}

	public void setRequireExactMatch(Boolean requireExactMatch) {
		this.requireExactMatch = Boolean.TRUE.equals(requireExactMatch);
	}

	/**
	 * @param pagedCallback Sends the request for a further page (e.g. WebFdc::getFoods).
	 */
	public void setPagedCallback(BiFunction<SearchResponse, ProgressBar, Boolean> pagedCallback) {
		this.pagedCallback = pagedCallback;
	}

	/**
	 * Requests the next page of the search, unless the series is stopped.
	 *
	 * @param progressBar The progress bar for the request, or null.
	 */
	public void applyPagedCallback(ProgressBar progressBar) {
		if (pagedCallback != null && !isSeriesStopped()) {
			pagedCallback.apply(this, progressBar);
		}
	}

	@Override
	public String postInvalidRequestCondition() {
		String condition;
		if (getFoodSearchCriteria().getDataType().isEmpty()) {
			condition = "Request not sent: no food data type is selected";
		} else if (getQueryBodyTags().isEmpty()) {
			condition = "Request not sent: no query terms were given";
		} else {
			condition = super.postInvalidRequestCondition();
		}
		return condition;
	}
}
