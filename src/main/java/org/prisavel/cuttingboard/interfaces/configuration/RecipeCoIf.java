/*
 * Gives a recipe controller most of its behaviour as default methods built on a small set of
 * abstract accessors for ingredients, yield, serving size, times, ten tag families, rating, URLs
 * and directions, plus accessors inherited from Nutritious and Pdfable. Text and number inputs
 * pass through the setYield and setServingSize overloads into AmountFactory and end in the
 * abstract Amount setters. getYieldFactorPercent then compares the stated yield with a stated or
 * summed unprepared yield, using getAmountOfAllIngredients and the conversion profile. Tag edits
 * are dispatched by keyword class onto the per-family Tags properties, and the time methods keep
 * four stored durations consistent with a stored time unit name. The presentable-text methods feed
 * generatePdf, which draws a metadata table and then the later sections, passing the vertical
 * position from each table to the next.
 */
package org.prisavel.cuttingboard.interfaces.configuration;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.UnitConverter;
import javax.measure.quantity.Mass;
import javax.measure.quantity.Time;
import javax.measure.quantity.Volume;

import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.requests.NutritionSummaryData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.Nutritious;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Rating;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.keywords.Tags;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Directions;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.vandeseer.easytable.structure.Table;

import tech.units.indriya.unit.Units;

/**
 * Interface for control-and-monitor object for the model, properties and view state for an underlying Recipe model object.
 *
 * @see Pdfable
 */
public interface RecipeCoIf extends Nutritious, Pdfable {
    /**
     * Abstract sink for every yield overload below: each one validates or resolves its input,
     * builds a new Amount through AmountFactory and ends here.
     */
    void setYield(Amount amount);
    void setServingSize(Amount amount);

    <I extends IngredientCoIf> I getIngredient(Integer which);

    <I extends IngredientCoIf> I removeIngredient(Integer which);

    /**
     * Nearly every default method iterates this collection, and its iteration order sets the line
     * order of the ingredient text and of the PDF ingredient table.
     */
    Collection<? extends IngredientCoIf> getIngredientCollection();
    Integer getIngredientCount();

    @Override
    Boolean setDescriptor(String descriptor);
    String getDescription();
    void setDescription(String description);

    /**
     * All durations are plain Floats expressed in the unit named by getTimeUnitName; updateTimes
     * rescales four of them when that unit changes.
     */
    Float getTotalTime();
    void setTotalTime(Float totalTime);
    Float getPreparationTime();
    void setPreparationTime(Float preparationTime);
    Float getMixTime();
    void setMixTime(Float mixTime);
    Float getPassiveTime();
    void setPassiveTime(Float passiveTime);
    Float getCookTime();
    void setCookTime(Float cookTime);

    /**
     * The stored value is a display name, not a Unit; getTimeUnit resolves it through UnitHelper
     * whenever a Unit is needed.
     */
    String getTimeUnitName();
    Boolean setTimeUnitName(String name);

    /**
     * Each property holds one tag family; the get/set/add/remove/reset/descriptor defaults further
     * down are one-line delegations to these ten properties.
     */
    Tags<Category, DbVertex> categoryProperty();
    Tags<CookingStyle, DbVertex> cookingStyleProperty();
    Tags<Course, DbVertex> courseProperty();
    Tags<Cuisine, DbVertex> cuisineProperty();
    Tags<Custom, DbVertex> customProperty();
    Tags<Diet, DbVertex> dietProperty();
    Tags<DishType, DbVertex> dishTypeProperty();
    Tags<Effect, DbVertex> effectProperty();
    Tags<Occasion, DbVertex> occasionProperty();
    Tags<Seasonal, DbVertex> seasonalProperty();

    /**
     * May be null; getRatingValue maps null to 0 and getRatingPresentable maps it to the default
     * selectable value.
     */
    Rating getRating();
    void setRating(Rating rating);

    /**
     * getUrlString reads this list with its own bounds check instead of indexing it directly.
     */
    ArrayList<URL> getUrls( );
    String getSource( );

    Directions getDirections();
    Integer getErrors();
    void setErrors(Integer errors);

    /**
     * Keeps only ingredients whose edible is a Food, in collection order; ingredients whose edible
     * is a Recipe or is null are skipped.
     */
    default List<Food> getFoods() {
        List<Food> foods = new ArrayList<Food>();
        for (IngredientCoIf i : getIngredientCollection()) {
            Edible edible = i.getEdible();
            if (edible instanceof Food food) {
                foods.add(food);
            }
        }
        return foods;
    }

    /**
     * Each ingredient is rendered at factor 1.0 with null measurement system and number
     * representation, then prefixed. Collecting to a list first builds every line at call time, so
     * the returned stream is a snapshot; generatePdf calls this twice, once to count and once to
     * draw.
     */
    default Stream<String> getIngredientsStream(String prefix) {
        return getIngredientCollection().stream()
                .map(i -> new StringBuffer(prefix).append(i.toText(1.0d, null, null)).toString())
                .collect(Collectors.toList()).stream();
    }

    /**
     * Gathers the substitutes of every Food ingredient into a Set, so a substitute shared by
     * several foods appears once, as judged by its equals method.
     */
    default Collection<? extends Substitute> getSubstitutes() {
        Collection<? extends Substitute> substitutes = getFoods()
                .stream()
                .flatMap(f -> f.getSubstituteCollection().stream())
                .collect(Collectors.toSet());
        getLogger().error("substitutes = {}", substitutes);
        return substitutes;
    }

    /**
     * The cast is unchecked against D but is checked against DataRequestIf after erasure, so an
     * implementation that is not a DataRequestIf throws ClassCastException here; resetMarkedFor
     * runs before the object is handed out.
     */
    default <D extends DataRequestIf> D getDataRequest() {
        D dr = (D)this;
        dr.resetMarkedFor();
        return dr;
    }

    // Presentation-oriented Methods
    default String getDescriptionPresentable(Boolean descriptorRequested) {
        // The "Description: " label appears only when descriptorRequested is true; a null
        // description yields just the label or an empty string.
        StringBuffer sb = new StringBuffer(descriptorRequested ? "Description: " : "");
        String d = getDescription();
        if (d != null) {
            sb.append(d);
        }
        return sb.toString();
    }
    default String getTimeUnitAbbr() {
        // Returns the first two characters of the stored name, so it needs a non-null name of at
        // least two characters.
        return getTimeUnitName().substring(0, 2);
    }

    /**
     * Rejects a negative quantity, and also NaN, because !(NaN >= 0f) is true; it also rejects a
     * blank unit name or a null unit. On rejection it logs, returns false and leaves the current
     * yield unchanged. A null quantity throws on unboxing before any check.
     */
    default Boolean setYield(Float quantity, String unitName, Unit<? extends Quantity<?>> unit) {
        Boolean success = true;
        if (!(quantity >= 0f) || Strings.isBlank(unitName) || unit == null) {
            if (getLogger().isErrorEnabled()) {
                getLogger().error("One or more invalid value for yield amount: quantity={} unitName={} unit={}", Utility.out(quantity), Utility.out(unitName), Utility.out(unit));
            }
            success = false;
        } else {
            this.setYield(AmountFactory.createAmount(quantity, unitName, unit));
        }
        return success;
    }

    /**
     * Resolves the unit from its name. A blank name leaves both unit and name null, so the
     * three-argument overload rejects it and nothing is set. An unknown name such as "blorp" falls
     * back to the UNITLESS unit, so the yield is still set but false is returned. A known name
     * such as "cup" sets the yield with the capitalized name "Cup".
     */
    default Boolean setYield(Float quantity, String unitName) {
        Boolean success = true;
        String yieldUnitName = null;
        Unit<? extends Quantity<?>> unit = null;
        if (Strings.isNotBlank(unitName)) {
            unit = UnitHelper.getUnit(unitName);
            if (unit == null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Unable to created FoodUnit keyword for phrase, {}, with unitname = {}", Utility.out(unitName), Utility.out(unit));
                }
            } else {
                // Only a resolved unit name is capitalized and kept; an unresolved one is replaced
                // with UNITLESS just below.
                yieldUnitName = LanguageReference.capitalize(unitName);
            }
            if (unit == null) {
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("No matching yield unit keyword for {}. Defaulting to UNITLESS.", Utility.out(unitName));
                }
                yieldUnitName = "UNITLESS";
                unit = UnitHelper.getUnit(yieldUnitName);
                success = false;
            }
        }
        // rc is false only when validation in the three-argument overload fails; the result is
        // true only when both the unit lookup and the set succeeded.
        Boolean rc = setYield(quantity, yieldUnitName, unit);
        return success && rc; // a conversion failure only (still sets yield)
    }

    /**
     * Float.valueOf throws NumberFormatException for non-numeric text, and that exception is not
     * caught here. Blank text becomes 0 with a false result, and is still passed on, so with a
     * valid unit a zero yield is stored because 0 >= 0 passes validation. For example, ("", "cup")
     * sets 0 Cup and returns false.
     */
    default Boolean setYield(String quantityText, String unitName) {
        Boolean success = true;
        Float quantity = null;
        if (Strings.isNotBlank(quantityText)) {
            quantity = Float.valueOf(quantityText);
        } else {
            getLogger().warn("Unable to convert yield quantity text: {}. Defaulting to zero.", quantityText);
            quantity = 0f;
            success = false;
        }
        Boolean rc = setYield(quantity, unitName);
        return success && rc;
    }

    default void updateYieldQuantity(Float q) {
        // Builds a new Amount from the given quantity and the current yield, rather than mutating
        // the existing Amount, so holders of the old instance are unaffected.
        setYield(AmountFactory.createAmount(q, getYield())); // new instance
    }

    default void resetYield() {
        // Restores the yield to the reference serving amount supplied by FoodUnitReference.
        setYield(FoodUnitReference.getServingAmount());
    }

    /**
     * Yields the rounded yield percentage as text, or "unk" when no unprepared yield could be
     * found to compare against.
     */
    default String getYieldFactorText(Boolean calculate) {
        Integer yieldFactor = getYieldFactorPercent(calculate).yieldFactor();
        return yieldFactor != null ? String.valueOf(yieldFactor) : "unk";
    }
    /**
     * yieldFactor is the rounded percent, or null; yieldPrepared is the stated yield;
     * yieldUnprepared is the stated unprepared yield or the ingredient sum that was actually used.
     */
    record YieldMetrics(Integer yieldFactor, Amount yieldPrepared, Amount yieldUnprepared) {}
    /**
     * With calculate true, the stated unprepared yield is ignored and the ingredients are summed
     * in the prepared yield's unit. Otherwise the stated value is used, with the sum as fallback
     * when it is null. The unprepared amount is converted to the prepared unit through the
     * conversion profile when one exists, otherwise it is used as is, and then
     * yieldPrepared.calculatePercent produces the factor. A result of 79.6 is rounded by
     * Math.round to 80.
     */
    default YieldMetrics getYieldFactorPercent(Boolean calculate) {
        Float yieldFactor = null;
        Amount yieldPrepared = getYield();
        Amount yieldUnprepared = null;
        if (calculate) { // don't use stated unprepared yield
            // getYield must be non-null here, because its unit drives the summation.
            yieldUnprepared = getAmountOfAllIngredients(yieldPrepared.getUnit());
        } else {
            yieldUnprepared = getYieldUnprepared();
            if (yieldUnprepared == null) {
                yieldUnprepared = getAmountOfAllIngredients(yieldPrepared.getUnit());
            }
        }
        // getAmountOfAllIngredients returns null when no common unit fits every ingredient; the
        // factor then stays null and the record carries null.
        if (yieldUnprepared != null) {
            // we need to convert unprepared yield to prepared yield's unit
            Unit<? extends Quantity<?>> preparedUnit = yieldPrepared.getUnit();
            ConversionProfile cp = getConversionProfile();
            Amount yieldUnpreparedInPrepUnit = (cp != null ? cp.convert(yieldUnprepared, preparedUnit) : yieldUnprepared);
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("recipe.cp = {}, yieldUnpreparedInPrepUnit = {}", cp != null ? cp.getDescriptor() : null, yieldUnpreparedInPrepUnit);
            }
            yieldFactor = yieldPrepared.calculatePercent(yieldUnpreparedInPrepUnit);
        }
        if (getLogger().isTraceEnabled()) {
            getLogger().trace("calculate = {}, yieldPrepared = {}, yieldUnprepared = {}, yieldFactor = {}", calculate, yieldPrepared, yieldUnprepared, yieldFactor);
        }
        // Math.round(Float) returns an int, which is boxed into the record's Integer.
        return new YieldMetrics((yieldFactor != null) ? Math.round(yieldFactor) : null, yieldPrepared, yieldUnprepared);
    }

    /**
     * False unless both the yield and the unprepared yield are set; otherwise the unprepared
     * yield's isCompatible decides.
     */
    default Boolean isYieldFactorCompatible() {
        Boolean compatible = Boolean.FALSE;
        Amount yield = getYield();
        Amount yieldUnprepared = getYieldUnprepared();
        if (yield != null && yieldUnprepared != null) {
            compatible = yieldUnprepared.isCompatible(yield);
        }
        return compatible;
    }

    /**
     * Unlike setYield, the serving-size setters perform no validation and always replace the
     * current serving size.
     */
    default void setServingSize(Float quantity, String unitName, Unit<? extends Quantity<?>> unit) {
        this.setServingSize(AmountFactory.createAmount(quantity, unitName, unit));
    }

    default void setServingSize(String quantityText, String unitName) {
        setServingSize(AmountFactory.createAmount(quantityText, unitName));
    }

    default void updateServingSizeQuantity(Float q) {
        // Keeps the current serving size's unit and swaps in the new quantity through a fresh
        // Amount.
        setServingSize(AmountFactory.createAmount(q, getServingSize())); // sets up new instance
    }

    default void resetServingSize() {
        setServingSize(FoodUnitReference.getServingAmount());
    }

    /**
     * getServingSize must be non-null; equality is decided by the Amount's equals against the
     * reference serving amount.
     */
    default Boolean isDefaultServingSize( ) {
        return getServingSize().equals(FoodUnitReference.getServingAmount());
    }

    // "Compound" recipes have ingredient(s) that reference other recipes
    default Boolean isCompoundRecipe() {
        // An ingredient counts as a recipe reference when it has no edible but does have a cached
        // recipe descriptor. The loop does not stop early, so the result is true if at least one
        // ingredient matches.
        Boolean compound = false;
        for (IngredientCoIf i : getIngredientCollection()) {
            Edible edible = i.getEdible();
            if (edible == null && Strings.isNotBlank(i.getCachedRecipeDescriptor())) {
                compound = true;
            }
        }
        return compound;
    }

    /**
     * Parses comma-separated tag text into sets keyed by keyword class, and adds each of the ten
     * known families through its add method. Food and plain String entries become new Custom tags
     * only when auto-creation is enabled, otherwise they are dropped. Each get expects the map to
     * hold a set, possibly empty, for every class queried.
     */
    default void setTags(String csTagText, Boolean isCustomAutoCreateEnabled) {
        Map<Class<? extends Object>, Set<? extends Object>> tagClasses = Keyword.getKeywordsFromCsString(csTagText);
        if (getLogger().isTraceEnabled()) {
            // For the trace only, the package-qualified class names are replaced with line breaks,
            // so each class's entries start on their own line.
            getLogger().trace("tagClasses = {}",
                    tagClasses.toString()
                            .replace( "class " + Utility.getPackage(Keyword.class) + ".", Lit.eol_c)
                            .replace( "class " + Utility.getPackage(String.class) + ".", Lit.eol_c));
        }
        tagClasses.get(Category.class).forEach(v -> addCategory((Category) v));
        tagClasses.get(CookingStyle.class).forEach(v -> addCookingStyle((CookingStyle) v));
        tagClasses.get(Course.class).forEach(v -> addCourse((Course) v));
        tagClasses.get(Cuisine.class).forEach(v -> addCuisine((Cuisine) v));
        tagClasses.get(org.prisavel.cuttingboard.model.keywords.Custom.class).forEach(v -> addCustom((org.prisavel.cuttingboard.model.keywords.Custom) v));
        tagClasses.get(Diet.class).forEach(v -> addDiet((Diet) v));
        tagClasses.get(DishType.class).forEach(v -> addDishType((DishType) v));
        tagClasses.get(Effect.class).forEach(v -> addEffect((Effect) v));
        tagClasses.get(Occasion.class).forEach(v -> addOccasion((Occasion) v));
        tagClasses.get(Seasonal.class).forEach(v -> addSeasonal((Seasonal) v));
        if (isCustomAutoCreateEnabled) {
            tagClasses.get(Food.class).forEach(v -> addCustom(org.prisavel.cuttingboard.model.keywords.Custom.create(v.toString())));
            tagClasses.get(String.class).forEach(v -> addCustom(org.prisavel.cuttingboard.model.keywords.Custom.create(v.toString())));
        }
    }

    default String getConversionProfilePresentable(Boolean descriptorRequested) {
        // The "Conversion: " label is added only when requested; the result is empty when there is
        // no conversion profile.
        StringBuffer sb = new StringBuffer(descriptorRequested ? "Conversion: " : "");
        ConversionProfile cp = getConversionProfile();
        if (cp != null) {
            sb.append(cp.getEquivalentAmountsText());
        }
        return sb.toString();
    }

    // "Dependant" recipes are recipes used as ingredients of this recipe
    default Boolean referencesRecipe(String descriptor) {
        // True when any ingredient whose edible is a Recipe matches the descriptor through
        // referencesEdible; ingredients that are not recipes are never checked.
        Boolean references = false;
        for (IngredientCoIf i : getIngredientCollection()) {
            Edible edible = i.getEdible();
            if (edible instanceof Recipe && i.referencesEdible(descriptor)) {
                references = true;
            }
        }
        return references;
    }
    default Collection<RecipeCoIf> getDependants() {
        // Adds one entry per Recipe ingredient and does not remove duplicates, so a recipe used
        // twice appears twice.
        Collection<RecipeCoIf> dependants = new ArrayList<>();
        getIngredientCollection().forEach(i -> {
            Edible edible = i.getEdible();
            if (edible instanceof Recipe r) {
                dependants.add(r);
            }
        });
        return dependants;
    }

    default String getIngredientsPresentable(Double factor) {
        // Uses null measurement system and number representation, leaving the choice of defaults
        // to each ingredient's toText.
        return getIngredientsPresentable(factor, null, null);
    }
    default String getIngredientsPresentable(Double factor, MeasurementReference.System measurementSystem, MeasurementReference.NumberRepresentation numberRepresentation) {
        // Output is the "Ingredients:" header, a blank line, then one line per ingredient scaled
        // by factor, each ending in Lit.eol_c.
        StringBuilder ingredientsText = new StringBuilder("Ingredients:"+Lit.eol_c+Lit.eol_c);
        for (IngredientCoIf i : getIngredientCollection()) {
            ingredientsText.append(i.toText(factor, measurementSystem, numberRepresentation) + Lit.eol_c);
        }
        return ingredientsText.toString();
    }

    /**
     * Keeps three running totals, in grams, milliliters and the yield unit. Each ingredient is
     * converted with toAmount, and a null conversion permanently disables that total. The loop
     * stops once all three are disabled. Totals are preferred in the order grams, then
     * milliliters, then the yield unit. Example: A converts to grams and milliliters, B only to
     * milliliters; B disables grams, so the milliliter total of A plus B is returned.
     */
    default Amount getAmountOfAllIngredients(Unit<? extends Quantity<?>> yieldUnit) {
        Amount sum = null;
        Amount nilAmount = FoodUnitReference.getNilAmount();
        Unit<Mass> gramUnit = Units.GRAM;
        Unit<Volume> milliliterUnit = UnitHelper.getUnit("Milliliter");
        Collection<? extends IngredientCoIf> ingredients = getIngredientCollection();
        Boolean gCompatible = Boolean.TRUE, mlCompatible = Boolean.TRUE, yCompatible = Boolean.TRUE;
        Amount gSum = AmountFactory.createAmount(0f, gramUnit);
        Amount mlSum = AmountFactory.createAmount(0f, UnitHelper.getUnit("Milliliter"));
        // yCompatible is always true at this point, so the yield-unit total is always started at
        // zero.
        Amount ySum = yCompatible ? AmountFactory.createAmount(0f, yieldUnit) : null;
        Iterator<? extends IngredientCoIf> ingredientIterator = ingredients.iterator();
        while (ingredientIterator.hasNext() && (gCompatible || mlCompatible || yCompatible)) {
            IngredientCoIf i = ingredientIterator.next();
            Amount iAmount = i.getAmount();
            // Ingredients whose amount equals the nil amount are skipped entirely; they neither
            // add to a total nor disable one.
            if (!nilAmount.equals(iAmount)) {
                Amount gAmount = i.toAmount(gramUnit);
                if (gCompatible && gAmount != null) {
                    gSum = gSum.add(gAmount);
                } else {
                    gCompatible = Boolean.FALSE;
                }
                Amount mAmount = i.toAmount(milliliterUnit);
                if (mlCompatible && mAmount != null) {
                    mlSum = mlSum.add(mAmount);
                } else {
                    mlCompatible = Boolean.FALSE;
                }
                Amount yAmount = i.toAmount(yieldUnit);
                if (yCompatible && yAmount != null) {
                    ySum = ySum.add(yAmount);
                } else {
                    yCompatible = Boolean.FALSE;
                }
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("edible = {} {}: yieldUnit = {}; compatible: g = {}, ml = {}, yield = {}; value: g = {}, ml = {}, yield = {}", iAmount, i.getEdibleDescriptor(), yieldUnit.toString(), gCompatible, mlCompatible, yCompatible,
                            gCompatible ? gAmount : null, mlCompatible ? mAmount : null, yCompatible ? yAmount : null);
                }
                // Reached at most once per call: when this ingredient disables the last total, the
                // while condition ends the loop before another note can be posted.
                if (!gCompatible && !mlCompatible && !yCompatible) {
                    // The note lists the default units plus this recipe's yield unit name as the
                    // units that were tried.
                    Set<String> units = new HashSet<>(FoodUnitReference.defaultUnits_c);
                    units.add(getYieldUnitName());
                    ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Measurement.NO_CONVERSION_INCOMPATIBLE_EDIBLE_UNITS_ANY"),
                            Ingredient.title_c, iAmount.getValue().floatValue(), iAmount.getUnitName(), i.getEdibleName(iAmount), units));
                }
            }
        }
        // Grams win over milliliters, and milliliters win over the yield unit. Null is returned
        // only when all three totals were disabled, and that case has already been reported
        // through the status note.
        if (gCompatible) {
            sum = gSum;
        } else if (mlCompatible) {
            sum = mlSum;
        } else if (yCompatible) {
            sum = ySum;
        } // else null because different scales of units already handled
        return sum;
    }

    default Unit<Time> getTimeUnit() {
        // Returns whatever UnitHelper maps the stored display name to, which may be null for an
        // unrecognized name.
        return UnitHelper.getTimeUnit(getTimeUnitName());
    }
    default void setTimeUnitName(Unit<Time> timeUnit) {
        // Stores the displayable form of the unit's name rather than the unit's raw toString.
        String displayableName = UnitHelper.getTimeUnitDisplayableName(timeUnit.toString());
        setTimeUnitName(displayableName);
    }
    /**
     * Converts the preparation, mix, passive and cook times from the currently stored unit to
     * toUnit, for example 90 minutes to 1.5 hours. Zero times are left as they are, and total time
     * is not touched here. The source unit is read from the stored name, so this must run before
     * the name is changed.
     */
    default void updateTimes(Unit<Time> toUnit) {
        Unit<Time> fromUnit = getTimeUnit();
        if (fromUnit != null && toUnit != null && fromUnit != toUnit) {
            UnitConverter uc = fromUnit.getConverterTo(toUnit);
            Float time;
            // The Float getters are unboxed for the comparison, so a null time throws
            // NullPointerException.
            if ((time = getPreparationTime()) != 0.0f) {
                setPreparationTime(uc.convert(time).floatValue());
            }
            if ((time = getMixTime()) != 0.0f) {
                setMixTime(uc.convert(time).floatValue());
            }
            if ((time = getPassiveTime()) != 0.0f) {
                setPassiveTime(uc.convert(time).floatValue());
            }
            if ((time = getCookTime()) != 0.0f) {
                setCookTime(uc.convert(time).floatValue());
            }
        }
    }
    default Boolean updateTimeUnit(String name) {
        // An unrecognized name resolves to a null unit, so nothing changes and false is returned.
        return updateTimeUnit(UnitHelper.getTimeUnit(name));
    }
    default Boolean updateTimeUnit(Unit<Time> timeUnit) {
        Boolean changed = false;
        // The times are rescaled before the name is replaced, because updateTimes derives the
        // source unit from the stored name. Swapping these two calls would make the conversion a
        // no-op. Returns true only when a change was applied.
        if (timeUnit != null && getTimeUnit() != timeUnit) {
            updateTimes(timeUnit);
            setTimeUnitName(timeUnit);
            changed = true;
        }
        return changed;
    }
    default String getTimesPresentable(Boolean descriptorRequested) {
        // "#.##" prints at most two decimals and drops trailing zeros: 2.0 becomes "2", 1.5
        // becomes "1.5", 0.333 becomes "0.33".
        DecimalFormat numberFormat = new DecimalFormat("#.##");
        // Produces the form "Total time: 45 <unit> (Preparation: 15 Mix: 0 Passive: 0 Cooking:
        // 30)", with the label present only when requested.
        StringBuilder sb = new StringBuilder(descriptorRequested ? "Total time: " : "");
        sb.append(numberFormat.format(getTotalTime()));
        sb.append(" ");
        sb.append(getTimeUnitNameDisplayable());
        sb.append(" (");
        sb.append("Preparation: ");sb.append(numberFormat.format(getPreparationTime()));sb.append(" ");
        sb.append("Mix: ");         sb.append(numberFormat.format(getMixTime()));sb.append(" ");
        sb.append("Passive: ");     sb.append(numberFormat.format(getPassiveTime()));sb.append(" ");
        sb.append("Cooking: ");     sb.append(numberFormat.format(getCookTime()));sb.append(")");
        return sb.toString();
    }

    default String getTimeUnitNameDisplayable() {
        // A blank stored name falls back to the displayable name for MINUTE. The name is
        // pluralized only when the total time is above 1, so exactly 1 and 0.5 keep the singular
        // form.
        String displayable = getTimeUnitName();
        if (Strings.isBlank(displayable)) {
            displayable = UnitHelper.getTimeUnitDisplayableName("MINUTE");
        }
        if (getTotalTime() > 1) {
            displayable = Inflector.getInstance().pluralize(displayable);
        }
        return displayable;
    }

    default <T extends Tag> void add(T tag) {
        // Dispatches on the tag's runtime class through KeywordEnum. Classes with no mapping, and
        // enum constants without a case, are ignored without error.
        KeywordEnum e = KeywordEnum.get(tag.getClass());
        if (e != null) {
            switch (e) {
                case Category_c: addCategory((Category)tag);                break;
                case Cuisine_c: addCuisine((Cuisine)tag);                   break;
                case CookingStyle_c: addCookingStyle((CookingStyle)tag);    break;
                case Course_c: addCourse((Course)tag);                      break;
                case Custom_c: addCustom((Custom)tag);                      break;
                case Diet_c: addDiet((Diet)tag);                            break;
                case DishType_c: addDishType((DishType)tag);                break;
                case Effect_c: addEffect((Effect)tag);                      break;
                case Occasion_c: addOccasion((Occasion)tag);                break;
                case Seasonal_c: addSeasonal((Seasonal)tag);                break;
            }
        }
    };

    default <T extends Tag> void remove(T tag) {
        // Mirrors add, routing to the matching remove method and ignoring unmapped tag classes.
        KeywordEnum e = KeywordEnum.get(tag.getClass());
        if (e != null) {
            switch (e) {
                case Category_c: removeCategory((Category)tag);                   break;
                case Cuisine_c: removeCuisine((Cuisine)tag);                      break;
                case CookingStyle_c: removeCookingStyle((CookingStyle)tag);       break;
                case Course_c: removeCourse((Course)tag);                         break;
                case Custom_c: removeCustom((Custom)tag);                         break;
                case Diet_c: removeDiet((Diet)tag);                               break;
                case DishType_c: removeDishType((DishType)tag);                   break;
                case Effect_c: removeEffect((Effect)tag);                         break;
                case Occasion_c: removeOccasion((Occasion)tag);                   break;
                case Seasonal_c: removeSeasonal((Seasonal)tag);                   break;
            }
        }
    }

    /**
     * The eight accessors for each family all delegate to that family's Tags property; the other
     * tag families below follow the same pattern.
     */
    default Set<Category> getCategory() { return categoryProperty().get(); }
    default void setCategory(Set<Category> tags) { categoryProperty().set(tags); }
    default void addCategory(Category tag) { categoryProperty().add(tag); }
    default void addCategory(Set<Category> tags) { categoryProperty().add(tags); }
    default void removeCategory(Category tag) { categoryProperty().remove(tag); }
    default void removeCategory(Set<Category> tags) { categoryProperty().remove(tags); }
    default Set<String> getCategoryDescriptors() { return categoryProperty().getDescriptors(); }
    default void resetCategory() { categoryProperty().reset(); }

    default Set<CookingStyle> getCookingStyle() { return cookingStyleProperty().get(); }
    default void setCookingStyle(Set<CookingStyle> tags) { cookingStyleProperty().set(tags); }
    default void addCookingStyle(CookingStyle tag) { cookingStyleProperty().add(tag); }
    default void addCookingStyle(Set<CookingStyle> tags) { cookingStyleProperty().add(tags); }
    default void removeCookingStyle(CookingStyle tag) { cookingStyleProperty().remove(tag); }
    default void removeCookingStyle(Set<CookingStyle> tags) { cookingStyleProperty().remove(tags); }
    default Set<String> getCookingStyleDescriptors() { return cookingStyleProperty().getDescriptors(); }
    default void resetCookingStyle() { cookingStyleProperty().reset(); }

    default Set<Course> getCourse() { return courseProperty().get(); }
    default void setCourse(Set<Course> tags) { courseProperty().set(tags); }
    default void addCourse(Course tag) { courseProperty().add(tag); }
    default void addCourse(Set<Course> tags) { courseProperty().add(tags); }
    default void removeCourse(Course tag) { courseProperty().remove(tag); }
    default void removeCourse(Set<Course> tags) { courseProperty().remove(tags); }
    default Set<String> getCourseDescriptors() { return courseProperty().getDescriptors(); }
    default void resetCourse() { courseProperty().reset(); }

    default Set<Cuisine> getCuisine() { return cuisineProperty().get(); }
    default void setCuisine(Set<Cuisine> tags) { cuisineProperty().set(tags); }
    default void addCuisine(Cuisine tag) { cuisineProperty().add(tag); }
    default void addCuisine(Set<Cuisine> tags) { cuisineProperty().add(tags); }
    default void removeCuisine(Cuisine tag) { cuisineProperty().remove(tag); }
    default void removeCuisine(Set<Cuisine> tags) { cuisineProperty().remove(tags); }
    default Set<String> getCuisineDescriptors() { return cuisineProperty().getDescriptors(); }
    default void resetCuisine() { cuisineProperty().reset(); }

    default Set<Custom> getCustom() { return customProperty().get(); }
    default void setCustom(Set<Custom> tags) { customProperty().set(tags); }
    default void addCustom(Custom tag) { customProperty().add(tag); }
    default void addCustom(Set<Custom> tags) { customProperty().add(tags); }
    default void removeCustom(Custom tag) { customProperty().remove(tag); }
    default void removeCustom(Set<Custom> tags) { customProperty().remove(tags); }
    default Set<String> getCustomDescriptors() { return customProperty().getDescriptors(); }
    default void resetCustom() { customProperty().reset(); }

    default Set<Diet> getDiet() { return dietProperty().get(); }
    default void setDiet(Set<Diet> tags) { dietProperty().set(tags); }
    default void addDiet(Diet tag) { dietProperty().add(tag); }
    default void addDiet(Set<Diet> tags) { dietProperty().add(tags); }
    default void removeDiet(Diet tag) { dietProperty().remove(tag); }
    default void removeDiet(Set<Diet> tags) { dietProperty().remove(tags); }
    default Set<String> getDietDescriptors() { return dietProperty().getDescriptors(); }
    default void resetDiet() { dietProperty().reset(); }

    default Set<DishType> getDishType() { return dishTypeProperty().get(); }
    default void setDishType(Set<DishType> tags) { dishTypeProperty().set(tags); }
    default void addDishType(DishType tag) { dishTypeProperty().add(tag); }
    default void addDishType(Set<DishType> tags) { dishTypeProperty().add(tags); }
    default void removeDishType(DishType tag) { dishTypeProperty().remove(tag); }
    default void removeDishType(Set<DishType> tags) { dishTypeProperty().remove(tags); }
    default Set<String> getDishTypeDescriptors() { return dishTypeProperty().getDescriptors(); }
    default void resetDishType() { dishTypeProperty().reset(); }

    default Set<Effect> getEffect() { return effectProperty().get(); }
    default void setEffect(Set<Effect> tags) { effectProperty().set(tags); }
    default void addEffect(Effect tag) { effectProperty().add(tag); }
    default void addEffect(Set<Effect> tags) { effectProperty().add(tags); }
    default void removeEffect(Effect tag) { effectProperty().remove(tag); }
    default void removeEffect(Set<Effect> tags) { effectProperty().remove(tags); }
    default Set<String> getEffectDescriptors() { return effectProperty().getDescriptors(); }
    default void resetEffect() { effectProperty().reset(); }

    default Set<Occasion> getOccasion() { return occasionProperty().get(); }
    default void setOccasion(Set<Occasion> tags) { occasionProperty().set(tags); }
    default void addOccasion(Occasion tag) { occasionProperty().add(tag); }
    default void addOccasion(Set<Occasion> tags) { occasionProperty().add(tags); }
    default void removeOccasion(Occasion tag) { occasionProperty().remove(tag); }
    default void removeOccasion(Set<Occasion> tags) { occasionProperty().remove(tags); }
    default Set<String> getOccasionDescriptors() { return occasionProperty().getDescriptors(); }
    default void resetOccasion() { occasionProperty().reset(); }

    default Integer getRatingValue() {
        // A null rating reads as 0; otherwise the rating's value is truncated to an int.
        Rating rating = getRating();
        return (rating == null) ? 0 : rating.getValue().intValue();
    }
    default void setRating(String valueStr) {
        // Extracts the digits from the text and parses them, with 0 passed as the fallback value,
        // then defers to the Integer overload.
        Integer value = Utility.parseInteger(Utility.parseDigits(valueStr), 0);
        this.setRating(value);
    }
    default void setRating(Integer value) {
        // A value with no matching Rating is logged as an error and leaves the current rating
        // unchanged.
        Rating rating = Rating.getViaValue(value);
        if (rating != null) {
            setRating(rating);
        } else {
            if (getLogger().isErrorEnabled()) getLogger().error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "rating"));
        }
    }
    default void resetRating() {
        // The cast selects the Rating overload; a bare null would be ambiguous among the String,
        // Integer and Rating overloads.
        setRating((Rating)null);
    }

    default String getRatingPresentable(Boolean descriptorRequested) {
        StringBuilder sb = new StringBuilder(descriptorRequested ? "Rating: " : "");
        Rating r = getRating();
        // With no rating set, the default selectable value is shown, so this text is never empty,
        // which is why generatePdf always adds a rating row.
        sb.append((r == null) ? Rating.getDefaultSelectableValue() : r.getSelectableValue());
        return sb.toString();
    }

    default Set<Seasonal> getSeasonal() { return seasonalProperty().get(); }
    default void setSeasonal(Set<Seasonal> tags) { seasonalProperty().set(tags); }
    default void addSeasonal(Seasonal tag) { seasonalProperty().add(tag); }
    default void addSeasonal(Set<Seasonal> tags) { seasonalProperty().add(tags); }
    default void removeSeasonal(Seasonal tag) { seasonalProperty().remove(tag); }
    default void removeSeasonal(Set<Seasonal> tags) { seasonalProperty().remove(tags); }
    default Set<String> getSeasonalDescriptors() { return seasonalProperty().getDescriptors(); }
    default void resetSeasonal() { seasonalProperty().reset(); }

    default String getTagsPresentable(Boolean descriptorRequested) {
        // Each family's descriptor set is turned into one string with the collection delimiters
        // stripped. The ten family strings, not the individual tags, are sorted and joined with ",
        // ", skipping empty ones. For example, Category {Dessert} and Cuisine {Italian, French}
        // produce "Dessert, Italian, French" if the set yields that order. Tags inside a family
        // keep their set's order.
        StringBuilder sb = new StringBuilder(descriptorRequested ? "Tags: " : "");
        int numTags = 0;
        List<String> tags = Arrays.asList(
                Utility.stripCollectionDelimiters(getCategoryDescriptors().toString()),
                Utility.stripCollectionDelimiters(getCookingStyleDescriptors().toString()),
                Utility.stripCollectionDelimiters(getCourseDescriptors().toString()),
                Utility.stripCollectionDelimiters(getCuisineDescriptors().toString()),
                Utility.stripCollectionDelimiters(getCustomDescriptors().toString()),
                Utility.stripCollectionDelimiters(getDietDescriptors().toString()),
                Utility.stripCollectionDelimiters(getDishTypeDescriptors().toString()),
                Utility.stripCollectionDelimiters(getEffectDescriptors().toString()),
                Utility.stripCollectionDelimiters(getOccasionDescriptors().toString()),
                Utility.stripCollectionDelimiters(getSeasonalDescriptors().toString()));
        // Arrays.asList gives a fixed-size list that can still be sorted in place.
        Collections.sort(tags);
        for (String tag : tags) {
            if (tag == null || tag.isEmpty()) {
                continue;
            }
            if (numTags != 0) {
                sb.append(", ");
            }
            sb.append(tag);
            ++numTags;
        }
        return sb.toString();
    }

    default String getSourcePresentable(Boolean descriptorRequested) {
        // The "Source: " label is added only when requested; generatePdf calls this with false and
        // adds its own label.
        StringBuilder sb = new StringBuilder(descriptorRequested ? "Source: " : "");
        sb.append(getSource());
        return sb.toString();
    }

    default String getUrlString(Integer index) {
        // Returns "" for a negative index, for an index at or above RecipeData.maxNumURLs_c, or
        // for one past the list end. With three URLs, index 3 yields "".
        String url = "";
        ArrayList<URL> urls = getUrls();
        if (index >= 0 && index < RecipeData.maxNumURLs_c && index < urls.size()) {
            url = urls.get(index).toString();
        }
        return url;
    }

    default Boolean isNutritionAvailable() {
        // Availability depends only on a nutrition object being present, not on its contents.
        return getNutrition() != null;
    }

    default String getInstructions() {
        // The instruction, modification and note accessors all require getDirections to be
        // non-null.
        return getDirections().getInstructions();
    }
    default void setInstructions(String instructions) {
        getDirections().setInstructions(instructions);
    }

    default String getModifications() {
        return getDirections().getModifications();
    }
    default void setModifications(String modifications) {
        getDirections().setModifications(modifications);
    }

    default String getNotes() {
        return getDirections().getNotes();
    }
    default void setNotes(String notes) {
        getDirections().setNotes(notes);
    }


    default Boolean isValid(Boolean notify) {
        // Invalid when any of these holds: a blank descriptor, no ingredients, an invalid
        // ingredient, blank instructions, or a non-positive yield or serving size. Also invalid
        // when the yield and serving units are not portion-compatible and no conversion profile
        // bridges them, or when a SERVING serving size is anything other than exactly 1, so 2
        // SERVING fails. With notify set, a missing-item alert is raised.
        Boolean valid = true;
        String descriptor = getDescriptor();
        Float ssQuantity = getServingSizeAsFloat();
        String ssUnitName = getServingSizeUnitName();
        ConversionProfile cp = getConversionProfile();
        if (Strings.isBlank(descriptor) ||
                getIngredientCount() < 1 ||
                !areIngredientsValid() ||
                Strings.isBlank(getInstructions()) ||
                getYieldAsFloat() <= 0f ||
                ssQuantity <= 0f ||
                (isPortionCompatible() == false && (cp == null || cp.isBridgeable(getYieldUnitName(), ssUnitName) == false)) ||
                ("SERVING".equalsIgnoreCase(ssUnitName) && ssQuantity != 1f) ) {
            valid = false;
            // if notify, handle alert
            if (notify) {
                UiUtility.issueUserAlertMissingItem("ControllerRecipe.MISSING_ITEM", Recipe.title_c, descriptor);
            }
        }
        return valid;
    }
    default Boolean areIngredientsValid() {
        // Every ingredient's isValid is called even after one fails, since the loop never breaks.
        Boolean valid = true;
        for (IngredientCoIf i : getIngredientCollection()) {
            if (i.isValid() == false) {
                valid = false;
            }
        }
        return valid;
    }

    default String getNutritionMetricSummary(Float factor, String prefix) {
        // Summary data is taken at factor 1.0 and scaled by factor only in getSummaryDisplay.
        // Without nutrition, or without summary data, the prefix alone is returned.
        NutritionCoIf nutrition = getNutrition();
        NutritionSummaryData nsData = (nutrition == null) ? null : nutrition.getNutritionSummaryData(1.0f);
        String summaryText = (nsData == null) ? prefix : nsData.getSummaryDisplay(factor, prefix);
        return summaryText;
    }

    // Exports a recipe's details, ingredients and instructions and, when all data is requested,
    // its modifications and notes.
    @Override
    default Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream cs) {
        // The font is initialized from preferences first, because the section spacer is measured
        // from the context's regular font.
        Boolean success = Boolean.TRUE;
        ExportContext eContext = getExportContext();
        Preference preference = Preference.getInstance();
        eContext.initializeFont(preference.getOutputFont());
        Boolean printAll = preference.isOutputAllData();
        Float endOfSectionSpacer = Pdfable.getEndOfSectionSpacer(eContext.getFontRegular());
        String text = Strings.EMPTY;
        Float startX = lrMargin_c, startY = eContext.getY();
        // One-column metadata table titled with the recipe descriptor.
        Table.TableBuilder tb = createTableManagedObject(getDescriptor(), 1);
        if (printAll) {
            // The presentable methods are called without their labels so that emptiness can be
            // tested; the label is then added here, which means empty fields get no row.
            if (!(text = getDescriptionPresentable(false)).isEmpty()) {
                tb.addRow(createRow(text));
            }
            if (!(text = getSourcePresentable(false)).isEmpty()) {
                tb.addRow(createRow("Source: " + text));
            }
            tb.addRow(createRow(getRatingPresentable(true)));
            if (!(text = getTagsPresentable(false)).isEmpty()) {
                tb.addRow(createRow("Tags: " + text));
            }
        }
        // Times, yield and serving size always get a row, whatever the output-all preference says.
        tb.addRow(createRow(getTimesPresentable(true)));
        tb.addRow(createRow(getYieldPresentable("Yield: ", null, null, null)));
        tb.addRow(createRow(getServingSizePresentable(true, null, null)));
        if (printAll) {
            if (!(text = getConversionProfilePresentable(false)).isEmpty()) {
                tb.addRow(createRow("Conversion: " +  text));
            }
            if (!(text = getNutritionMetricSummary(1.0f, "")).isEmpty()) {
                tb.addRow(createRow("Yield Nutrition: " + text));
            }
        }
        Table metaTable = tb.build();
        // drawTable returns the next Y position, or null; null stops every later section and marks
        // the export as failed.
        startY = drawTable(pdDocument, mediaBox, cs, metaTable, startX, startY, tbMargin_c);

        if (startY != null) {
            // A stream can be consumed only once, so the supplier builds a new one for the count
            // and another for the drawing.
            Supplier<Stream<String>> ingredientsSupplier = () -> getIngredientsStream("\u2022  ");
            if (ingredientsSupplier.get().count() > 0) {
                // Each section starts one end-of-section spacer below where the previous table
                // ended.
                startY = drawTable("Ingredients", createEmptyCell(), ingredientsSupplier.get(),
                        pdDocument, mediaBox, cs, startX, startY - endOfSectionSpacer, tbMargin_c);
            }
        }

        if (startY != null) {
            // getInstructions must return non-null here, because isEmpty is called on it directly.
            text = getDirections().getInstructions();
            if (!text.isEmpty()) {
                startY = drawTable("Instructions", createEmptyCell(), text,
                        pdDocument, mediaBox, cs, startX, startY - endOfSectionSpacer, tbMargin_c);
            }
        }

        // Modifications and notes are exported only when the output-all preference is on, and each
        // only when non-empty.
        if (printAll) {
            if (startY != null) {
                text = getDirections().getModifications();
                if (!text.isEmpty()) {
                    startY = drawTable("Modifications", createEmptyCell(), text,
                            pdDocument, mediaBox, cs, startX, startY - endOfSectionSpacer, tbMargin_c);
                }
            }
            if (startY != null) {
                text = getDirections().getNotes();
                if (!text.isEmpty()) {
                    startY = drawTable("Notes", createEmptyCell(), text,
                            pdDocument, mediaBox, cs, startX, startY - endOfSectionSpacer, tbMargin_c);
                }
            }
        }

        // The context's Y is advanced only on success, so the next exporter continues below this
        // recipe.
        if (startY == null) {
            success = Boolean.FALSE;
        } else {
            eContext.setY(startY);
        }
        return success;
    }
}
