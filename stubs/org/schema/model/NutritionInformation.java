// Stand-in for org.schema.model.NutritionInformation of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls.
package org.schema.model;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

/**
 * The schema.org NutritionInformation type: calories (Energy), nutrient contents (Mass) and the serving size (Text).
 */
public class NutritionInformation extends JsonLdNodeImpl {

	public Object getCalories() {
		return getFirst("calories");
	}

	public Object getCarbohydrateContent() {
		return getFirst("carbohydrateContent");
	}

	public Object getCholesterolContent() {
		return getFirst("cholesterolContent");
	}

	public Object getFatContent() {
		return getFirst("fatContent");
	}

	public Object getFiberContent() {
		return getFirst("fiberContent");
	}

	public Object getProteinContent() {
		return getFirst("proteinContent");
	}

	public Object getSaturatedFatContent() {
		return getFirst("saturatedFatContent");
	}

	public Object getSodiumContent() {
		return getFirst("sodiumContent");
	}

	public Object getSugarContent() {
		return getFirst("sugarContent");
	}

	public Object getTransFatContent() {
		return getFirst("transFatContent");
	}

	public Object getUnsaturatedFatContent() {
		return getFirst("unsaturatedFatContent");
	}

	public Object getServingSize() {
		return getFirst("servingSize");
	}
}
