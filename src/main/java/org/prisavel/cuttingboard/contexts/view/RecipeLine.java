package org.prisavel.cuttingboard.contexts.view;

import java.util.Set;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.utility.Utility;

/**
 * The type Recipe line.
 */
public final class RecipeLine implements LineIf<RecipeCoIf> {
  private final StringProperty descriptor_c;
  private final StringProperty description_c;
  private final IntegerProperty rating_c;
  private final StringProperty ratingRo_c;
  private final FloatProperty totalTime_c;
  private final StringProperty totalTimeRo_c;
  private final StringProperty timeUnit_c;
  private final StringProperty nutrition_c;
  private final StringProperty category_c;
  private final StringProperty occasion_c;
  private final StringProperty cuisine_c;
  private final StringProperty course_c;
  private final StringProperty cookingStyle_c;
  private final StringProperty diet_c;
  private final StringProperty dishType_c;
  private final StringProperty effect_c;
  private final StringProperty custom_c;
  private final StringProperty seasonal_c;
  private final IntegerProperty errors_c;

  private RecipeCoIf recipe;

  /**
   * Instantiates a new Recipe line.
   *
   * @param title the title/descriptor
   * @param description the description
   * @param rating the rating
   * @param totalTime the totalTime
   */
  public RecipeLine(String title, String description, String rating, String totalTime) {
    // Used where only display strings are at hand. Rating and total time go into the read-only
    // string properties, while rating_c and totalTime_c stay at 0 and the tag fields stay unset.
    descriptor_c = new SimpleStringProperty();
    setDescriptor(title);

    description_c = new SimpleStringProperty();
    setDescription(description);

    rating_c = new SimpleIntegerProperty();
    ratingRo_c = new SimpleStringProperty();
    setRatingRo(rating);

    totalTime_c = new SimpleFloatProperty();
    totalTimeRo_c = new SimpleStringProperty();
    // The total time is kept as the given text, and no time unit is set here.
    setTotalTimeRo(totalTime);

    timeUnit_c = new SimpleStringProperty();
    nutrition_c = new SimpleStringProperty();

    category_c = new SimpleStringProperty();
    occasion_c = new SimpleStringProperty();
    cuisine_c = new SimpleStringProperty();
    course_c = new SimpleStringProperty();
    cookingStyle_c = new SimpleStringProperty();
    diet_c = new SimpleStringProperty();
    dishType_c = new SimpleStringProperty();
    effect_c = new SimpleStringProperty();
    custom_c = new SimpleStringProperty();
    seasonal_c = new SimpleStringProperty();

    errors_c = new SimpleIntegerProperty();
  }

  /**
   * Used only by create. It fills the typed rating and total time plus the tag strings, and leaves
   * the read-only rating and time strings unset. A null set, rating or totalTime throws
   * NullPointerException.
   */
  private RecipeLine(String descriptor, String description, Integer rating, Float totalTime, String timeUnit
      , Set<String> category, Set<String> cookingStyle, Set<String> course, Set<String> cuisine, Set<String> custom, Set<String> diet
      , Set<String> dishType, Set<String> effect, Set<String> occasion, Set<String> seasonal) {
    // Each property must be created before its setter runs, since the setters write through these
    // final fields.
    descriptor_c = new SimpleStringProperty();
    setDescriptor(descriptor);

    description_c = new SimpleStringProperty();
    setDescription(description);

    rating_c = new SimpleIntegerProperty();
    setRating(rating);

    ratingRo_c = new SimpleStringProperty();

    totalTime_c = new SimpleFloatProperty();
    setTotalTime(totalTime);

    totalTimeRo_c = new SimpleStringProperty();

    timeUnit_c = new SimpleStringProperty();
    setTimeUnit(timeUnit);

    nutrition_c = new SimpleStringProperty();

    category_c = new SimpleStringProperty();
    // Each tag setter stores the set's toString form passed through
    // Utility.stripCollectionDelimiters. Names appear in the set's iteration order, and a null set
    // throws.
    setCategory(category);

    occasion_c = new SimpleStringProperty();
    setOccasion(occasion);

    cuisine_c = new SimpleStringProperty();
    setCuisine(cuisine);

    course_c = new SimpleStringProperty();
    setCourse(course);

    cookingStyle_c = new SimpleStringProperty();
    setCookingStyle(cookingStyle);

    diet_c = new SimpleStringProperty();
    setDiet(diet);

    dishType_c = new SimpleStringProperty();
    setDishType(dishType);

    effect_c = new SimpleStringProperty();
    setEffect(effect);

    custom_c = new SimpleStringProperty();
    setCustom(custom);

    seasonal_c = new SimpleStringProperty();
    setSeasonal(seasonal);

    errors_c = new SimpleIntegerProperty();
  }

  /**
   * Gets descriptor (name/title).
   * @return the descriptor (name)
   */
  @Override
  public String getDescriptor() {
    return descriptor_c.get();
  }

  /**
   * Sets descriptor (name).
   * @param ti  the descriptor (name/title)
   * @return always true
   */
  @Override
  public Boolean setDescriptor(String ti) {
    descriptor_c.set(ti);
    return Boolean.TRUE;
  }

  /**
   * Gets name.
   *
   * @return the property
   */
  public StringProperty descriptorProperty() {
    return descriptor_c;
  }

  /**
   * Gets description.
   *
   * @return the description
   */
  public String getDescription() {
    return description_c.get();
  }

  /**
   * Sets description.
   *
   * @param d the description
   */
  public void setDescription(String d) { description_c.set(d); }

  /**
   * Description property.
   *
   * @return the description property
   */
  public StringProperty descriptionProperty() {
    return description_c;
  }

  /**
   * Gets rating.
   *
   * @return the rating
   */
  public Integer getRating() {
    // The int value of rating_c is boxed, so this never returns null and gives 0 until a rating is
    // set.
    return rating_c.get();
  }

  /**
   * Sets rating.
   *
   * @param r the rating
   */
  public void setRating(Integer r) { rating_c.set(r); }

  /**
   * rating property.
   *
   * @return the rating property
   */
  public IntegerProperty ratingProperty() {
    return rating_c;
  }

  /**
   * Gets rating.
   *
   * @return the rating
   */
  public String getRatingRo() {
    return ratingRo_c.get();
  }

  /**
   * Sets rating.
   *
   * @param rating the rating
   */
  public void setRatingRo(String rating) { ratingRo_c.set(rating); }

  /**
   * rating property.
   *
   * @return the rating property
   */
  public StringProperty ratingRoProperty() { return ratingRo_c; }

  /**
   * Gets total time.
   *
   * @return the total time
   */
  public Float getTotalTime() {
    // Returns 0.0 until a total time is set, since the float property starts at zero.
    return totalTime_c.get();
  }

  /**
   * Sets total time.
   *
   * @param tt the total time
   */
  public void setTotalTime(Float tt) { totalTime_c.set(tt); }

  /**
   * Total time property
   *
   * @return the total time property
   */
  public FloatProperty totalTimeProperty() {
    return totalTime_c;
  }

  /**
   * Gets total time.
   *
   * @return the total time
   */
  public String getTotalTimeRo() {
    return totalTimeRo_c.get();
  }

  /**
   * Sets total time.
   *
   * @param time the total time
   */
  public void setTotalTimeRo(String time) { totalTimeRo_c.set(time); }

  /**
   * Total time property
   *
   * @return the total time property
   */
  public StringProperty totalTimeRoProperty() {
    return totalTimeRo_c;
  }

  /**
   * Gets time unit.
   *
   * @return the time unit
   */
  public String getTimeUnit() {
    return timeUnit_c.get();
  }

  /**
   * Sets time units.
   *
   * @param tt the time units
   */
  public void setTimeUnit(String tt) { timeUnit_c.set(tt); }

  /**
   * Time unit property
   *
   * @return the time units property
   */
  public StringProperty timeUnitProperty() {
    return timeUnit_c;
  }

  /**
   * Gets nutrition stat.
   *
   * @return the state of the nutrition data
   */
  public String getNutrition() {
    return nutrition_c.get();
  }

  /**
   * Sets nutrition stat.
   *
   * @param n the state of the nutrition data
   */
  public void setNutrition(String n) { nutrition_c.set(n); }

  /**
   * Nutrition property.
   *
   * @return the nutrition property
   */
  public StringProperty nutritionProperty() {
    return nutrition_c;
  }

  /**
   * Gets category.
   *
   * @return the category
   */
  public String getCategory() {
    return category_c.get();
  }

  /**
   * Sets category.
   */
  public void setCategory(Set<String> v) { category_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * category property.
   *
   * @return the category property
   */
  public StringProperty categoryProperty() {
    return category_c;
  }

  /**
   * Gets occasion.
   *
   * @return the occasion
   */
  public String getOccasion() {
    return occasion_c.get();
  }

  /**
   * Sets occasion.
   */
  public void setOccasion(Set<String> v) { occasion_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Occasion property.
   *
   * @return the occasion property
   */
  public StringProperty occasionProperty() {
    return occasion_c;
  }

  /**
   * Gets cuisine.
   *
   * @return the cuisine
   */
  public String getCuisine() {
    return cuisine_c.get();
  }

  /**
   * Sets cuisine.
   */
  public void setCuisine(Set<String> v) { cuisine_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Cuisine property.
   *
   * @return the cuisine property
   */
  public StringProperty cuisineProperty() {
    return cuisine_c;
  }

  /**
   * Gets course.
   *
   * @return the course
   */
  public String getCourse() {
    return course_c.get();
  }

  /**
   * Sets course.
   */
  public void setCourse(Set<String> v) { course_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Course property.
   *
   * @return the course property
   */
  public StringProperty courseProperty() {
    return course_c;
  }

  /**
   * Gets cookingStyle.
   *
   * @return the cookingStyle
   */
  public String getCookingStyle() {
    return cookingStyle_c.get();
  }

  /**
   * Sets cooking style.
   */
  public void setCookingStyle(Set<String> v) { cookingStyle_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Cooking Style property.
   *
   * @return the cooking style property
   */
  public StringProperty cookingStyleProperty() {
    return cookingStyle_c;
  }

  /**
   * Gets diet.
   *
   * @return the diet
   */
  public String getDiet() {
    return diet_c.get();
  }

  /**
   * Sets diet.
   */
  public void setDiet(Set<String> v) { diet_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Diet property.
   *
   * @return the diet property
   */
  public StringProperty dietProperty() {
    return diet_c;
  }

  /**
   * Gets dish type.
   *
   * @return the dish type
   */
  public String getDishType() {
    return dishType_c.get();
  }

  /**
   * Sets dish type.
   */
  public void setDishType(Set<String> v) { dishType_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Dish Type property.
   *
   * @return the dish type property
   */
  public StringProperty dishTypeProperty() {
    return dishType_c;
  }

  /**
   * Gets effect.
   *
   * @return the effect
   */
  public String getEffect() {
    return effect_c.get();
  }

  /**
   * Sets effect.
   */
  public void setEffect(Set<String> v) { effect_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Effect property.
   *
   * @return the effect property
   */
  public StringProperty effectProperty() {
    return effect_c;
  }

  /**
   * Gets custom.
   *
   * @return the custom
   */
  public String getCustom() {
    return custom_c.get();
  }

  /**
   * Sets custom.
   */
  public void setCustom(String c) { custom_c.set(c); }

  /**
   * Sets custom.
   */
  public void setCustom(Set<String> v) { custom_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Custom property.
   *
   * @return the custom property
   */
  public StringProperty customProperty() {
    return custom_c;
  }

  /**
   * Gets seasonal.
   *
   * @return the seasonal
   */
  public String getSeasonal() {
    return seasonal_c.get();
  }

  /**
   * Sets seasonal.
   */
  public void setSeasonal(Set<String> v) { seasonal_c.set(Utility.stripCollectionDelimiters(v.toString())); }

  /**
   * Seasonal property.
   *
   * @return the seasonal property
   */
  public StringProperty seasonalProperty() {
    return seasonal_c;
  }

  /**
   * Gets errors.
   *
   * @return the errors
   */
  public Integer getErrors() {
    return errors_c.get();
  }

  /**
   * Sets errors.
   */
  public void setErrors(Integer i) { errors_c.set(i); }

  /**
   * Errors property.
   *
   * @return the errors property
   */
  public IntegerProperty errorsProperty() {
    return errors_c;
  }

  /**
   * Returns null until create, setRecipe, setManaged or update has run, since neither constructor
   * sets it.
   */
  public RecipeCoIf getRecipe() {
    return recipe;
  }

  public void setRecipe(RecipeCoIf r) {
    recipe = r;
  }

  /**
   * Reads the same field as getRecipe; setManaged and setRecipe both write that one reference.
   */
  @Override
  public RecipeCoIf getManaged() {
    return recipe;
  }

  @Override
  public void setManaged(RecipeCoIf m) { recipe = m; }

  /**
   * Creates a recipe line from a recipe.
   *
   * @param r the recipe source
   * @return the recipe line (the table/grid line representing a recipe)
   */
  public static RecipeLine create(RecipeCoIf r) {
    // Arguments must follow the private constructor's parameter order. Every tag argument is a
    // Set<String>, so swapping two still compiles and silently moves tags into the wrong column.
    RecipeLine rl = new RecipeLine(r.getDescriptor(), r.getDescription(), r.getRatingValue(), r.getTotalTime(), r.getTimeUnitAbbr()
      , r.getCategoryDescriptors(), r.getCookingStyleDescriptors(), r.getCourseDescriptors(), r.getCuisineDescriptors(), r.getCustomDescriptors(), r.getDietDescriptors()
                  , r.getDishTypeDescriptors(), r.getEffectDescriptors(), r.getOccasionDescriptors(), r.getSeasonalDescriptors());

    // Nutrition shows "Y" followed by the nutrition state. When none is available, create leaves
    // the property unset, whereas update writes an empty string.
    if(r.isNutritionAvailable()) {
      rl.setNutrition("Y" + r.getNutrition().getState());
    }

    // The cast throws ClassCastException if the recipe's data request is some other type. A recipe
    // with no request gets zero errors.
    MoData dr = (MoData) r.getDataRequest();

    if(dr != null) {
      // Copies the error count current at creation; later changes reach the line only through
      // update.
      rl.setErrors(dr.getErrors());
    } else {
      rl.setErrors(0);
    }

    rl.setRecipe(r);

    return rl;
  }

  @Override
  public void update(RecipeCoIf r) {
    // Refreshes every typed and tag field from the recipe but leaves the read-only rating and time
    // strings untouched.
    setDescriptor(r.getDescriptor());
    setDescription(r.getDescription());
    setRating(r.getRatingValue());
    setTotalTime(r.getTotalTime());
    setTimeUnit(r.getTimeUnitAbbr());
    setCategory(r.getCategoryDescriptors());
    setCookingStyle(r.getCookingStyleDescriptors());
    setCourse(r.getCourseDescriptors());
    setCuisine(r.getCuisineDescriptors());
    // Uses the set overload; setCustom(String) stores its text as given, without stripping.
    setCustom(r.getCustomDescriptors());
    setDiet(r.getDietDescriptors());
    setDishType(r.getDishTypeDescriptors());
    setEffect(r.getEffectDescriptors());
    setOccasion(r.getOccasionDescriptors());
    setSeasonal(r.getSeasonalDescriptors());

    if(r.isNutritionAvailable()) {
      setNutrition("Y" + r.getNutrition().getState());
    } else {
      // Clearing to an empty string keeps a line whose nutrition has gone away from showing a
      // stale state.
      setNutrition("");
    }

    MoData dr = (MoData) r.getDataRequest();

    if(dr != null) {
      setErrors(dr.getErrors());
    } else {
      setErrors(0);
    }

    // The stored reference is replaced even when r is a different recipe, so getManaged afterwards
    // returns r.
    setRecipe(r);
  }

}
