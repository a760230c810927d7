// Stand-in for org.schema.model.impl.RecipeImpl of the weedow schema-org-java library (not served by Maven Central):
// only the getters Cutting Board calls. As in the library, getX() gives the first value of a property and getXList()
// all of them, each null when the property is absent.
package org.schema.model.impl;

import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;

import java.util.List;

import org.schema.model.AggregateRating;
import org.schema.model.MediaObject;
import org.schema.model.NutritionInformation;
import org.schema.model.Recipe;
import org.schema.model.RestrictedDiet;
import org.schema.model.datatype.Text;

/**
 * The schema.org Recipe type.
 */
public class RecipeImpl extends JsonLdNodeImpl implements Recipe {

	public Text getName() {
		return getFirst("name");
	}

	public List<Text> getNameList() {
		return getList("name");
	}

	public Text getDescription() {
		return getFirst("description");
	}

	public List<Text> getDescriptionList() {
		return getList("description");
	}

	public Text getRecipeCategory() {
		return getFirst("recipeCategory");
	}

	public List<Text> getRecipeCategoryList() {
		return getList("recipeCategory");
	}

	public Text getCookingMethod() {
		return getFirst("cookingMethod");
	}

	public List<Text> getCookingMethodList() {
		return getList("cookingMethod");
	}

	public Text getRecipeCuisine() {
		return getFirst("recipeCuisine");
	}

	public List<Text> getRecipeCuisineList() {
		return getList("recipeCuisine");
	}

	public List<RestrictedDiet> getSuitableForDietList() {
		return getList("suitableForDiet");
	}

	public List<Text> getRecipeIngredientList() {
		return getList("recipeIngredient");
	}

	public List<Object> getRecipeInstructionsList() {
		return getList("recipeInstructions");
	}

	public Object getKeywords() {
		return getFirst("keywords");
	}

	public List<Object> getKeywordsList() {
		return getList("keywords");
	}

	public NutritionInformation getNutrition() {
		return getFirst("nutrition");
	}

	public AggregateRating getAggregateRating() {
		return getFirst("aggregateRating");
	}

	public Object getPrepTime() {
		return getFirst("prepTime");
	}

	public Object getPerformTime() {
		return getFirst("performTime");
	}

	public Object getCookTime() {
		return getFirst("cookTime");
	}

	public Object getTotalTime() {
		return getFirst("totalTime");
	}

	public Object getDateCreated() {
		return getFirst("dateCreated");
	}

	public Object getDateModified() {
		return getFirst("dateModified");
	}

	public Object getDatePublished() {
		return getFirst("datePublished");
	}

	public MediaObject getAssociatedMedia() {
		return getFirst("associatedMedia");
	}

	public Object getVideo() {
		return getFirst("video");
	}

	public Object getSchemaVersion() {
		return getFirst("schemaVersion");
	}

	public List<Object> getSchemaVersionList() {
		return getList("schemaVersion");
	}

	public Object getRecipeYield() {
		return getFirst("recipeYield");
	}

	public List<Object> getRecipeYieldList() {
		return getList("recipeYield");
	}

	public Object getAuthor() {
		return getFirst("author");
	}

	public Object getPublisher() {
		return getFirst("publisher");
	}
}
