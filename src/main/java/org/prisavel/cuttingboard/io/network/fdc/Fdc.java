package org.prisavel.cuttingboard.io.network.fdc;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ui.utility.Identity;

/**
 * Constants of the USDA FoodData Central (FDC) web service and download files: request field names, food data types
 * and the tag identifying an FDC food.
 */
public final class Fdc {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<Fdc> class_c = (Class<Fdc>) MethodHandles.lookup().lookupClass();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	/** FDC nutrient amounts are given per 100 base units (grams, or milliliters for liquids). */
	public static final Float defaultPortionQuantityInBaseUnit_c = 100f;

	/** The largest page size accepted by the FDC search. */
	public static final Integer maxPageSize_c = 200;

	/** Search request field holding the query text. */
	public static final String apiFieldQuery_c = "query";

	/** Query field restricting the search to the food description. */
	public static final String fieldDescription_c = "description";

	/** Query field selecting a food category (Foundation and SR Legacy foods). */
	public static final String fieldFoodCategoryFoSr_c = "foodCategory";

	/** Query field selecting foods holding the nutrient of the given nutrient number. */
	public static final String fieldNutrientNumber_c = "foodNutrients.nutrientNumber";

	/** Request parameter of the foods list: the FDC ids, comma-separated. */
	public static final String fieldFdcIds_c = "fdcIds";

	/** Request parameter of the foods list: the format of the food records. */
	public static final String fieldFormat_c = "format";

	/** Value of the format parameter asking for full food records. */
	public static final String fieldValueFull_c = "full";

	/** Column headers of the FDC download files (nutrient.csv, measure_unit.csv). */
	public static final String fdcColId_c = "id";
	public static final String fdcColName_c = "name";
	public static final String fdcColUnitName_c = "unit_name";
	public static final String fdcColNutrientNumber_c = "nutrient_nbr";
	public static final String fdcColRank_c = "rank";

	/**
	 * The FDC food data types, with the name of the food identifier of each.
	 */
	public enum DataTypeEnum {
		BRANDED("Branded", "GTIN/UPC"),
		FOUNDATION("Foundation", "NDB number"),
		SR_LEGACY("SR Legacy", "NDB number"),
		SURVEY_FNDDS("Survey (FNDDS)", "Food code"),
		EXPERIMENTAL("Experimental", "FDC ID");

		private static final Map<String, DataTypeEnum> nameMap_c = new HashMap<>();

		static {
			for (DataTypeEnum e : values()) {
				nameMap_c.put(e.value.toUpperCase(), e);
			}
		}

		private final String value;
		private final String idType;

		DataTypeEnum(String value, String idType) {
			this.value = value;
			this.idType = idType;
		}

		/**
		 * @param dataType An FDC data type, e.g. "SR Legacy".
		 * @return The member, or null if the data type is blank or unknown.
		 */
		public static DataTypeEnum from(String dataType) {
			return Strings.isBlank(dataType) ? null : nameMap_c.get(dataType.strip().toUpperCase());
		}

		/**
		 * @param dataType An FDC data type.
		 * @return The name of the identifier of a food of that type, e.g. "GTIN/UPC" for a branded food; "" if unknown.
		 */
		public static String getIdType(String dataType) {
			DataTypeEnum e = from(dataType);
			return e == null ? "" : e.idType;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private Fdc() {
	}

	/**
	 * @param fdcId An FDC food id.
	 * @return The source-tagged id of the FDC food (the same as {@code Identity.SourceIdEnum.FDC.craftSourceId(fdcId)}).
	 */
	public static String createFdcTag(Integer fdcId) {
		return Identity.SourceIdEnum.FDC.craftSourceId(fdcId);
	}
}
