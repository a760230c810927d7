package org.prisavel.cuttingboard.contexts;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.view.NutrientAmountLine;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.NutritionApiIf;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.model.cooking.NutrientRetentionFactor;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.unit.Units;

/**
 * This context holds the {@literal Edible}, the selected amount and the matched portion data
 * for a nutrient amount column of {@literal NutrientAmountLine} elements.
 */
public class NutritionContext
{
    /** The class for static reference */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();

    /** The logger for the class */
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /** The id of this context */
    private String id;

    /** The ingredient data element */
    private IngredientData ingredientData;

    /** The edible this context refers to */
    private Edible edible;

    /**
     * Set only by setEdible; true when the edible is a Food.
     */
    private Boolean isFood;

    /**
     * Set only by setEdible; true when the edible is a Recipe.
     */
    private Boolean isRecipe;

    /** Index of ingredient in recipe; {@code null} if not required */
    private Integer ingredientIndex;

    /** The generic Nutrition API data interface */
    private NutritionApiIf nutritionApiIf;

    /** Reference to the amount column whose header label shows the descriptor */
    public TableColumn<NutrientAmountLine, String> amountCol;

    /** The currently selected Amount whose quantity and unit will be used for calculating nutrient amounts */
    private Amount selectedAmount;

    /** The current value of the grams from the currently selected unit */
    private Float selectedGramWeight;

    /** The descriptor of the matched portion */
    private String selectedPortionDescriptor;

    /** The multiplier of the matched portion */
    private Float multiplier;

    /**
     * Each change through the methods below rebuilds nutrientRetentionFactorMap.
     */
    private Set<RetentionFactor> retentionFactors;

    /**
     * Combined on demand by getYieldFactor.
     */
    private Set<YieldFactor> yieldFactors;

    /**
     * Derived from retentionFactors and keyed by nutrient descriptor in sorted order. Each value
     * is the product of all matching factors as fractions.
     */
    Map<String, Float> nutrientRetentionFactorMap;

    /** If no portion could be matched for the selected unit */
    private Boolean invalidated;

    /** If the selected unit was matched only approximately */
    private Boolean override;

    /** The unit name that caused the column to be highlighted */
    private String offColorDescriptor;

    /** The color string of the column background */
    private String backgroundCellColor;

    /** If the prior button is available for the controller */
    private Boolean priorButtonAvailable;

    /** If the cells of the amount column are displaying data */
    private Boolean dataDisplayed;

    /**
     * Instantiates the {@literal Nutrition Context} and sets the default field values, structures,
     * as well as initializes the data element.
     * @param id   the context id
     * @param edible    the {@literal Edible}
     * @param ingredientIndex  the optional ingredient index
     */
    public NutritionContext(String id, Edible edible, Integer ingredientIndex)
    {
        this.id = id;
        // setEdible runs first, so for a Recipe its default index of 0 is overwritten just below
        // by the argument.
        setEdible(edible);
        ingredientData = null;

        // A null or negative index is stored as null, meaning no index applies.
        if (ingredientIndex != null && ingredientIndex >= 0) {
            this.ingredientIndex = ingredientIndex;
        } else {
            this.ingredientIndex = null;
        }

        this.nutritionApiIf = null;
        this.amountCol = null;
        // Default selection is the fixed standard quantity in grams, and the gram weight starts
        // equal to it.
        this.selectedAmount = AmountFactory.createAmount(Fdc.defaultPortionQuantityInBaseUnit_c, "GRAM", Units.GRAM);
        this.selectedGramWeight = Fdc.defaultPortionQuantityInBaseUnit_c;
        this.selectedPortionDescriptor = null;
        // A multiplier of 0 means no portion has been matched yet; isPortionFound treats 0 the
        // same way.
        this.multiplier = 0.0F;
        this.retentionFactors = new HashSet<>();
        this.yieldFactors = new HashSet<>();
        this.nutrientRetentionFactorMap = new TreeMap<>();
        this.invalidated = false;
        this.override = false;
        this.offColorDescriptor = null;
        this.backgroundCellColor = null;
        this.priorButtonAvailable = false;
        this.dataDisplayed = false;

        // Seed the ingredient data from the indexed recipe ingredient
        if (id.startsWith("NPG") && edible instanceof Recipe recipe) {
            Integer iIndex = (this.ingredientIndex == null) ? 1 : this.ingredientIndex;
            IngredientCoIf i = recipe.getIngredient(iIndex);
            this.ingredientData = IngredientData.create(i.getDescriptor(), i.getAmount());
        }
    }

    /**
     * Deallocates the {@link NutritionApiIf}
     */
    public void deallocate()
    {
        // Only the interface reference is dropped. The header, colors and flags set during
        // matching stay as they are.
        this.nutritionApiIf = null;
    }

    /**
     * Retrieves the Edible instance
     *
     * @return   the {@literal Edible} instance
     */
    public Edible getEdible()
    {
        return this.edible;
    }

    /**
     * Sets the Edible instance
     *
     * @param edible   the {@literal Edible} instance
     */
    public void setEdible(Edible edible)
    {
        this.edible = edible;
        // Both flags are reset on every call, so at most one is true. Neither is true for an
        // Edible that is neither Recipe nor Food.
        this.isFood = Boolean.FALSE;
        this.isRecipe = Boolean.FALSE;

        if (edible instanceof Recipe) {
            // Default to the first ingredient
            this.ingredientIndex = 0;
            this.isRecipe = Boolean.TRUE;
        } else if (edible instanceof Food) {
            this.isFood = Boolean.TRUE;
        }
    }

    /**
     * Retrieves the ingredient data object
     *
     * @return   the ingredient data object
     */
    public IngredientData getIngredientData()
    {
        return this.ingredientData;
    }


    /**
     * Sets the ingredient data object
     *
     * @param ingredientData   the ingredientData object
     */
    public void setIngredientData(IngredientData ingredientData)
    {
        this.ingredientData = ingredientData;
    }

    /**
     * Add the ingredient data object ingredient data element
     * <p>
     * The unit of the initial Amount is changed to match the given unit name, but it
     * retains the fixed standard weight quantity.
     *
     * @param defaultUnitName the unit name of the popup menu item
     * @param description the description of the popup menu item
     * @return  true if the element was added
     */
    public Boolean addIngredientData(String defaultUnitName, String description)
    {
        // Returns true only when IngredientData.create produced an object. Blank names and a null
        // selected amount are logged and return false.
        Boolean added = false;

        if (Strings.isBlank(defaultUnitName)) {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "defaultUnitName"));
            }
        } else if (this.selectedAmount == null) {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "selectedAmount"));
            }
        } else {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug("edible = {}, defaultUnitName = {}, amount = {}, amount.displayableName = {}",
                    Utility.out(this.edible), defaultUnitName, Utility.out(this.selectedAmount), Utility.out(this.selectedAmount.getDisplayableUnitName()));
            }

            // The comparison ignores case. When the unit already matches, the current quantity and
            // gram weight are kept. Otherwise both reset to the standard quantity in the new unit.
            if (!this.selectedAmount.getDisplayableUnitName().equalsIgnoreCase(defaultUnitName)) {
                Unit<? extends Quantity<?>> u = UnitHelper.getUnit(defaultUnitName);
                this.selectedAmount = AmountFactory.createAmount(Fdc.defaultPortionQuantityInBaseUnit_c, defaultUnitName, u);
                this.selectedGramWeight = Fdc.defaultPortionQuantityInBaseUnit_c;
            }

            this.ingredientData = IngredientData.create(description, this.selectedAmount);

            if (this.ingredientData != null) {
                added = true;
            }

            if (logger_c.isDebugEnabled()) {
                logger_c.debug("edible = {}, defaultUnitName = {}, amount = {}, ingredient = {}", Utility.out(this.edible), defaultUnitName, Utility.out(this.selectedAmount), Utility.out(this.ingredientData));
            }
        }

        return added;
    }

    /**
     * Retrieves the ingredient index
     *
     * @return   the ingredient index
     */
    public Integer getIngredientIndex()
    {
        return this.ingredientIndex;
    }

    /**
     * Sets the ingredient index
     *
     * @param index   the ingredient index
     */
    public void setIngredientIndex(Integer index)
    {
        this.ingredientIndex = index;
    }

    /**
     * Retrieves the Id associated with the {@link NutrientAmountLine}
     *
     * @return   the Id associated with the {@link NutrientAmountLine}
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Sets the Id associated with the {@link NutrientAmountLine}
     *
     * @param id   the Id associated with the {@link NutrientAmountLine}
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Retrieves the {@link NutritionApiIf} currently associated with the {@link NutrientAmountLine}
     *
     * @return   the {@link NutritionApiIf} currently associated with the {@link NutrientAmountLine}
     */
    public NutritionApiIf getNutritionApiIf() {
        return this.nutritionApiIf;
    }

    /**
     * Sets the current {@link NutritionApiIf}
     *
     * @param apiIf   the current {@link NutritionApiIf}
     */
    public void setNutritionApiIf(NutritionApiIf apiIf) {
        // Every call reruns portion matching and rewrites the column header, so the amount column
        // and edible must be in place first.
        this.nutritionApiIf = apiIf;

        // Match a portion for the selected amount and refresh the column header
        initialize();
    }

    /**
     * Retrieves the {@link TableColumn} containing the nutrient amount with the currently selected unit
     *
     * @return   the {@link TableColumn} referenced by the context
     */
    public TableColumn<NutrientAmountLine, String> getAmountTableColumn()
    {
        return this.amountCol;
    }

    /**
     * Stores a reference to the {@link TableColumn} for updates with amounts in the currently selected units
     *
     * @param amountCol   the amount column header
     */
    public void setAmountTableColumn(TableColumn<NutrientAmountLine, String> amountCol)
    {
        this.amountCol = amountCol;
    }

    /**
     * Retrieves the {@link Amount} including the current quantity and unit symbol of the column table object
     *
     * @return   the {@link Amount}
     */
    public Amount getSelectedAmount()
    {
        return this.selectedAmount;
    }

    /**
     * Sets the Amount of the {@link NutrientAmountLine}
     *
     * @param amount the Amount of the {@link NutrientAmountLine}
     */
    public void setSelectedAmount(Amount amount)
    {
        this.selectedAmount = amount;
    }

    /**
     * Retrieves the quantity of the column table object for which nutrition data is calculated from as a float number
     *
     * @return the magnitude of the column table object quantity
     */
    public Float getSelectedQuantityAsFloat()
    {
        float f = this.selectedAmount.getValue().floatValue();
        // Negative quantities are reported as 0.
        return ((f < 0) ? 0 : f);
    }

    /**
     * Retrieves the unit of the column table object for which nutrition data is calculated from
     *
     * @return the units of the column table object quantity
     */
    public Unit<? extends Quantity<?>> getSelectedUnit()
    {
        return this.selectedAmount.getUnit();
    }

    /**
     * Retrieves the grams of the column table object for which nutrition data is calculated from
     *
     * @return the gram weight of the column table object quantity
     */
    public Float getSelectedGramWeight()
    {
        return this.selectedGramWeight;
    }

    /**
     * Sets the grams of the column table object for which nutrition data is calculated from
     *
     * @param v the gram weight of the column table object quantity
     */
    public void setSelectedGramWeight(Float v)
    {
        this.selectedGramWeight = v;
    }

    /**
     * Retrieves the selected portion descriptor
     *
     * @return the selected portion descriptor
     */
    public String getSelectedPortionDescriptor()
    {
        return this.selectedPortionDescriptor;
    }

    /**
     * Sets the selected portion descriptor
     *
     * @param value the selected portion descriptor
     */
    public void setSelectedPortionDescriptor(String value)
    {
        this.selectedPortionDescriptor = value;
    }

    /**
     * Retrieves the {@link NutrientAmountLine} value multiplier
     *
     * @return the {@link NutrientAmountLine} multiplier
     */
    public Float getMultiplier()
    {
        return this.multiplier;
    }

    /**
     * Sets the {@link NutrientAmountLine} value multiplier
     *
     * @param multiplier  the {@link NutrientAmountLine} value multiplier
     */
    public void setMultiplier(Float multiplier)
    {
        // Gram weight follows the multiplier: 2.5 gives 2.5 times the standard portion quantity. A
        // null multiplier clears the gram weight.
        this.multiplier = multiplier;

        if (multiplier != null) {
            setSelectedGramWeight(Fdc.defaultPortionQuantityInBaseUnit_c * multiplier);
        } else {
            setSelectedGramWeight(null);
        }
    }

    public Set<RetentionFactor> getRetentionFactors()
    {
        return this.retentionFactors;
    }

    public void setRetentionFactors(Set<RetentionFactor> v)
    {
        // The given set itself is kept, so later add, remove and clear calls change it, and the
        // map is rebuilt from it now.
        this.retentionFactors = v;
        updateRetentionFactorMap();
    }

    public boolean addRetentionFactor(RetentionFactor v)
    {
        // The map is rebuilt only when the set actually changed. Adding an element already present
        // does nothing.
        boolean status = this.retentionFactors.add(v);
        if (status) updateRetentionFactorMap();
        return status;
    }

    public boolean removeRetentionFactor(RetentionFactor v)
    {
        boolean status = this.retentionFactors.remove(v);
        if (status) updateRetentionFactorMap();
        return status;
    }

    public void clearRetentionFactors()
    {
        this.retentionFactors.clear();
        updateRetentionFactorMap();
    }

    public Set<YieldFactor> getYieldFactors()
    {
        return this.yieldFactors;
    }

    public void setYieldFactors(Set<YieldFactor> v)
    {
        // Unlike retention factors, yield factors have no derived map to rebuild.
        this.yieldFactors = v;
    }

    public boolean addYieldFactor(YieldFactor v)
    {
        return this.yieldFactors.add(v);
    }

    public boolean removeYieldFactor(YieldFactor v)
    {
        return this.yieldFactors.remove(v);
    }

    public void clearYieldFactors()
    {
        this.yieldFactors.clear();
    }

    public Float getRetentionFactor(String nutrientDescriptor)
    {
        // A nutrient with no retention factor keeps its full amount, factor 1.
        Float factor = this.nutrientRetentionFactorMap.get(nutrientDescriptor);
        return (factor == null) ? 1 : factor;
    }

    public Map<String,Float> getnutrientRetentionFactorMap()
    {
        return this.nutrientRetentionFactorMap;
    }

    /**
     * A map set directly is discarded by the next rebuild from the retention factors.
     */
    public void setnutrientRetentionFactorMap(Map<String,Float> v)
    {
        this.nutrientRetentionFactorMap = v;
    }

    public void updateRetentionFactorMap()
    {
        // The map is rebuilt from scratch each time, so removed factors leave no trace.
        this.nutrientRetentionFactorMap = new TreeMap<>();

        for (RetentionFactor rf : getRetentionFactors()) {
            Collection<NutrientRetentionFactor> nrfs = rf.getNutrientRetentionFactors();
            for (NutrientRetentionFactor nrf : nrfs) {
                String nutrientDescriptor = nrf.getDescriptor();
                // Factors are percentages. Several factors for the same nutrient multiply, e.g. 80
                // and 50 give 0.8 × 0.5 = 0.4.
                Float nutrientFactor = nrf.getFactor() / 100.0f;
                Float accumulated = this.nutrientRetentionFactorMap.get(nutrientDescriptor);

                if (accumulated == null) {
                    this.nutrientRetentionFactorMap.put(nutrientDescriptor, nutrientFactor);
                } else {
                    this.nutrientRetentionFactorMap.put(nutrientDescriptor, accumulated * nutrientFactor);
                }
            }
        }
    }

    /**
     * Computed on every call rather than cached. Percentages multiply, e.g. 90 and 80 give 0.72,
     * and an empty set gives 1.
     */
    public Float getYieldFactor()
    {
        Float factor = null;
        for (YieldFactor yf : getYieldFactors()) {
            Float v = yf.getFactor() / 100.0f;
            if (factor == null) {
                factor = v;
            } else {
                factor = factor * v;
            }
        }
        return (factor == null) ? 1 : factor;
    }


    /**
     * Retrieves the condition of validity between the cell amount units and local units
     *
     * @return the condition of validity between the cell amount units and local units
     */
    public Boolean getInvalidated()
    {
        return this.invalidated;
    }

    /**
     * Sets the condition of validity between the cell amount units and local units
     *
     * @param invalidated the condition of validity between the cell amount units and local units
     */
    public void setInvalidated(Boolean invalidated)
    {
        this.invalidated = invalidated;
    }

    /**
     * Retrieves the override setting for condition of validity between the cell amount units and local units
     *
     * @return the override setting for condition of validity between the cell amount units and local units
     */
    public Boolean getOverride()
    {
        return this.override;
    }

    /**
     * Sets the override condition of validity between the cell amount units and local units
     *
     * @param override the override condition of validity between the cell amount units and local units
     */
    public void setOverride(Boolean override)
    {
        this.override = override;
    }

    /**
     * Retrieves the color string for the background of the ingredient digest cell
     *
     * @return the color string for the background of the ingredient digest cell
     */
    public String getBackgroundCellColor()
    {
        return this.backgroundCellColor;
    }

    /**
     * Sets the color string for the background of the ingredient digest cell and the unit name causing it
     *
     * @param offColorDescriptor the unit name causing the highlighting
     * @param backgroundCellColor the color string for the background of the ingredient digest cell
     */
    private void setBackgroundCellColor(String offColorDescriptor, String backgroundCellColor)
    {
        this.offColorDescriptor = offColorDescriptor;
        this.backgroundCellColor = backgroundCellColor;
    }

    /**
     * Retrieves the unit name that caused the ingredient digest cell highlighting
     *
     * @return the unit name causing the highlighting
     */
    public String getOffColorDescriptor() { return this.offColorDescriptor; }

    /**
     * Resets the highlighting unit name and the background color of the ingredient digest cell
     *
     */
    public void resetCellColor() {
        this.offColorDescriptor = null;
        this.backgroundCellColor = null;
    }

    public Boolean isPriorButtonAvailable() { return this.priorButtonAvailable; }

    public void setPriorButtonAvailable(Boolean value) { this.priorButtonAvailable = value; }

    public Boolean isDataDisplayed() { return this.dataDisplayed; }

    /**
     * The flag is only ever set to true here; this class never clears it.
     */
    public void setDataDisplayed() { this.dataDisplayed = true; }

    /**
     * Uses the currently configured {@link NutritionApiIf} to match a portion for the selected
     * amount and update the column header, if the interface has data
     */
    private void initialize()
    {
        Set<Amount> matched = new HashSet<>();
        NutritionApiIf.MatchedPortion matchedPortion;
        NutritionApiIf apiIf = getNutritionApiIf();
        Boolean gotEdible = (this.edible != null);
        Boolean gotIngredient = (this.ingredientData != null);

        // Without an interface or its data, nothing is matched and the column header is left
        // unchanged.
        if (apiIf == null || apiIf.hasData() == false) {
             if (logger_c.isDebugEnabled()) {
                 logger_c.debug("ApiIf = {}, hasData = {}", Utility.out(apiIf), (apiIf == null) ? "[null]" : apiIf.hasData());
             }
        } else {
            String colHdrDescriptor;

            if (gotEdible || gotIngredient) {
                Edible dEdible = null;
                // Quantity and unit name are passed to the matchers separately from
                // selectedAmount, so both must be refreshed whenever selectedAmount is replaced.
                Float quantity = this.selectedAmount.getValue().floatValue();
                String selectedUnitName = this.selectedAmount.getUnit().getName();

                // A recipe context matches against the indexed ingredient's own amount. If the
                // index finds no ingredient, the prior amount stays and dEdible remains null.
                if (this.edible instanceof Recipe) {
                    Recipe recipe = (Recipe)this.edible;
                    Ingredient ingredient = (Ingredient)recipe.getIngredient(this.ingredientIndex);

                    if (ingredient != null) {
                        dEdible = ingredient.getEdible();
                        this.selectedAmount = ingredient.getAmount();
                        quantity = this.selectedAmount.getValue().floatValue();
                        selectedUnitName = this.selectedAmount.getUnit().getName();
                    } else {
                        if (logger_c.isErrorEnabled()) {
                            logger_c.error("Recipe, {}, ingredient not found for index, {}", recipe.getDescriptor(), this.ingredientIndex);
                        }
                    }
                } else if (this.edible instanceof Food) {
                    dEdible = this.edible;
                } else if (gotIngredient) {
                    dEdible = this.ingredientData.getEdible();
                }

                // For non-recipe contexts the selected amount is replaced before matching. A
                // Recipe edible scales the quantity by its yield, so 0.5 with a yield of 4 cups
                // becomes 2 cups. A Food edible discards the incoming amount for the API default
                // portion.
                if (!this.isRecipe) {
                    if (dEdible instanceof Recipe) {
                        Amount yield = ((Recipe)dEdible).getYield();
                        Amount converted = AmountFactory.createAmount(quantity * yield.getValue().floatValue(), yield.getUnitName(), yield.getUnit());
                        this.selectedAmount = converted;
                        quantity = this.selectedAmount.getValue().floatValue();
                        selectedUnitName = this.selectedAmount.getUnit().getName();
                    } else if (dEdible instanceof Food) {
                        this.selectedAmount = apiIf.getDefaultPortion();
                        quantity = this.selectedAmount.getValue().floatValue();
                        selectedUnitName = this.selectedAmount.getUnit().getName();
                    }
                }

                if (logger_c.isDebugEnabled()) {
                    Unit<?> unit = this.selectedAmount.getUnit();
                    Unit<?> sysUnit = (unit != null) ? unit.getSystemUnit() : null;
                    String eClassName = null;
                    String eDescriptor = null;

                    if (dEdible != null) {
                        eClassName = dEdible.getClass().getSimpleName();
                        eDescriptor = dEdible.getDescriptor();
                    }

                    logger_c.debug("source: R = {}, F = {}, I = {}; a = <{},{},{},{}>, edible = <{},{}>, nutritionApiIf = {}",
                        this.isRecipe, this.isFood, gotIngredient,
                        this.selectedAmount.getValue().floatValue(),
                        this.selectedAmount.getUnit().getName(),
                        Utility.out(unit), Utility.out(sysUnit),
                        Utility.out(eClassName), Utility.out(eDescriptor),
                        apiIf.getTitle()
                    );
                }

                // Try progressively looser ways of matching a portion for the selected unit
                matchedPortion = apiIf.getMultiplierFromUnitPortion(quantity, selectedUnitName);
                if (!isPortionFound(matchedPortion)) {
                    // Food-portion lookups need an edible descriptor, so they are skipped for a
                    // whole-recipe context unless ingredient data is present.
                    if ((!this.isRecipe || gotIngredient) && dEdible != null) {
                        matchedPortion = apiIf.getMultiplierViaFoodPortion(quantity, dEdible.getDescriptor());
                    }

                    if (!isPortionFound(matchedPortion)) {
                        matchedPortion = apiIf.getMultiplierViaCompatiblePortion(this.selectedAmount, selectedUnitName);

                        if (!isPortionFound(matchedPortion)) {
                            matchedPortion = apiIf.getMultiplierViaBridgePortion(this.selectedAmount, dEdible);

                            if (!isPortionFound(matchedPortion)) {
                                Alert.AlertType alertType = null;
                                String headerMsg = null;
                                String userMsg = null;
                                // The wildcard and same-dimension matchers may add the amounts
                                // they matched to this set. It is read only in this innermost
                                // branch.
                                matchedPortion = apiIf.getMultiplierViaWildcardPortion(quantity, FoodUnitReference.getWildcardUnitNames(), matched);

                                if (isPortionFound(matchedPortion)) {
                                    alertType = Alert.AlertType.WARNING;
                                    headerMsg = "Unit Conversion Inadequacy";
                                    userMsg = MessageFormat.format(TextI18n.getString("ControllerNutrition.UNIT_CONVERSION_WILDCARD_MATCH"), selectedUnitName);
                                    // These color strings must equal the ones compared in
                                    // updateFoodColumnHeader, or no style class gets applied.
                                    setBackgroundCellColor(selectedUnitName, "#ffe4c4");
                                    // Override marks an approximate match, while invalidated marks
                                    // no match at all. A context may end up with neither flag,
                                    // with one, or with both set over repeated calls.
                                    setOverride(true);
                                } else {
                                    if ((!this.isRecipe || gotIngredient) && dEdible != null) {
                                        matchedPortion = apiIf.getMultiplierViaAnyFoodVarietyPortion(quantity, dEdible.getDescriptor());
                                    }

                                    if (!isPortionFound(matchedPortion)) {
                                        matchedPortion = apiIf.getMultiplierViaSameDimensionPortion(this.selectedAmount, matched);

                                        if (isPortionFound(matchedPortion)) {
                                            alertType = Alert.AlertType.WARNING;
                                            headerMsg = "Unit Conversion Inadequacy";
                                            userMsg = TextI18n.getString("ControllerNutrition.UNIT_CONVERSION_WATER_WEIGHT_VOLUME_MATCH");

                                            setBackgroundCellColor(selectedUnitName, "#fffacd");
                                            setOverride(true);
                                        } else {
                                            String foodDescriptor = (dEdible == null) ? "[null]" : dEdible.getDescriptor();

                                            alertType = Alert.AlertType.ERROR;
                                            headerMsg = "Unit Conversion Failure";
                                            userMsg = MessageFormat.format(TextI18n.getString("ControllerNutrition.UNIT_CONVERSION_NO_MATCH"),
                                                foodDescriptor, getNutritionApiIf().getDescriptor(),
                                                selectedUnitName, getNutritionApiIf().getPortionUnitsAsString());

                                            setBackgroundCellColor(selectedUnitName, "#fdbcb4");
                                            // Invalidated is set here only; nothing in this method
                                            // clears it again.
                                            setInvalidated(true);
                                        }
                                    }
                                }

                                if (alertType != null) {
                                    // The resolution hint is appended only when a warning or error
                                    // was produced.
                                    userMsg += TextI18n.getString("ControllerNutrition.UNIT_CONVERSION_RESOLUTION_HINT");

                                    Preference p = Preference.getInstance();
                                    // The user preference gates the dialog, but the log line below
                                    // is written regardless. The callback stores the negation of
                                    // the value the alert passes back.
                                    if (p.getConversionNotification()) {
                                        UiUtility.issueUserAlertOptOut(alertType, "Nutrition",
                                            headerMsg, userMsg,"Do not show again",
                                            (showConversionHint) -> p.setConversionNotification(! showConversionHint),
                                            new LinkedHashSet<>(Arrays.asList(ButtonType.OK)));
                                    }

                                    if (logger_c.isWarnEnabled()) {
                                        logger_c.warn("{} ID={}.", userMsg, getNutritionApiIf().getId());
                                    }
                                }

                                // Use the first matched amount, if any
                                for (Amount amount : matched) {
                                    amount.setUnitName(LanguageReference.toSingularCapitalized(amount.getUnitName()));
                                    setSelectedAmount(amount);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The header prefers the resolved edible's descriptor and falls back to the
                // interface's descriptor.
                if (dEdible == null) {
                    colHdrDescriptor = apiIf.getDescriptor();
                } else {
                    colHdrDescriptor = dEdible.getDescriptor();
                }
            } else {
                colHdrDescriptor = apiIf.getDescriptor();

                if (logger_c.isDebugEnabled()) {
                    logger_c.debug("edible = {}, ingredient = {}", Utility.out(this.edible), Utility.out(this.ingredientData));
                }
            }

            updateFoodColumnHeader(colHdrDescriptor);
        }
    }

    /**
     * Tests if the provided portion matched with a non-zero multiplier, recording its multiplier
     * and descriptor
     *
     * @param matchedPortion the proposed portion object
     * @return true if the portion was found
     */
    private boolean isPortionFound(NutritionApiIf.MatchedPortion matchedPortion) {
        boolean success;
        // Side effect: every call overwrites the multiplier field with the portion's multiplier,
        // even when the match fails, so a failed chain leaves 0 there. A null portion leaves the
        // previous multiplier untouched. A multiplier of exactly 0 counts as no match.
        success = ((matchedPortion != null) && ((this.multiplier = matchedPortion.multiplier()) != 0f));

        // The descriptor is recorded only on success, so after a failed match it still holds the
        // last matched descriptor or null.
        if ((matchedPortion != null) && ((this.multiplier = matchedPortion.multiplier()) != 0f)) {
            setSelectedPortionDescriptor(matchedPortion.descriptor());
        }

        return success;
    }

    private void updateFoodColumnHeader(String eDescriptor) {
        StringBuffer columnTitleSb = new StringBuffer();
        String descriptor = eDescriptor;
        String uiCodes = "";
        NutritionApiIf apiIf = getNutritionApiIf();

        if (apiIf != null) {
            if (Strings.isBlank(descriptor)) {
                descriptor = apiIf.getDescriptor();
            }

            uiCodes = apiIf.getUiCodes();
        }

        // Update the column label with the index of the ingredient and its extended description
        if (this.ingredientIndex != null) {
            columnTitleSb.append(this.ingredientIndex);
        }

        if (Strings.isNotBlank(uiCodes)) {
            if (columnTitleSb.length() > 0) {
                columnTitleSb.append(" ");
            }

            columnTitleSb.append(uiCodes);
        }

        if (columnTitleSb.length() > 0) {
            columnTitleSb.append(System.lineSeparator());
        }

        columnTitleSb.append(descriptor);
        // Precondition: amountCol must already be set and its graphic, if any, must be a Label.
        // Otherwise this line throws, so setAmountTableColumn has to run before setNutritionApiIf.
        Label amountColLabel = (Label) this.amountCol.getGraphic();

        if (amountColLabel != null) {
            amountColLabel.setText(columnTitleSb.toString());

            if (apiIf != null) {
                // When an interface is set, the label must already carry a tooltip, since its text
                // is extended here.
                amountColLabel.setTooltip(new Tooltip(Utility.extend(amountColLabel.getTooltip().getText(), apiIf.getDescriptor(), this.id)));
            }
        }

        String headerLabelBackgroundCellColor = getBackgroundCellColor();
        if (headerLabelBackgroundCellColor != null) {
            // Style classes are only added here, never removed, so a column keeps any class it got
            // from an earlier match.
            if (headerLabelBackgroundCellColor.equals("#fdbcb4")) {
                this.amountCol.getStyleClass().add("pale-red-column-style");
            } else if (headerLabelBackgroundCellColor.equals("#fffacd")) {
                this.amountCol.getStyleClass().add("mustard-column-style");
            } else if (headerLabelBackgroundCellColor.equals("#ffe4c4")) {
                this.amountCol.getStyleClass().add("pale-orange-column-style");
            }
        }
    }

    @Override
    public String toString()
    {
        return "id: " + Utility.out(this.id) +
            ", edible: " + Utility.out(this.edible) +
            ", ingredientIndex: " + Utility.out(this.ingredientIndex) +
            ", nutritionApiIf: " + Utility.out(this.nutritionApiIf) +
            ", amountCol: " + Utility.out(this.amountCol) +
            ", selectedAmount: " + Utility.out(this.selectedAmount) +
            ", invalidated: " + Utility.out(this.invalidated) +
            ", override: " + Utility.out(this.override) +
            ", multiplier: " + Utility.out(this.multiplier) +
            ", offColorDescriptor: " + Utility.out(this.offColorDescriptor) +
            ", backgroundCellColor: " + Utility.out(this.backgroundCellColor) +
            ", dataDisplayed: " + Utility.out(this.dataDisplayed);
    }

    /**
     * Resolves the edible in the same order as initialize: the recipe's indexed ingredient, then
     * the Food, then the ingredient data. It returns an empty string when none resolves.
     */
    public String getEdibleDescriptor()
    {
        String descriptor = "";
        Edible e = null;
        if (this.edible instanceof Recipe) {
            Recipe recipe = (Recipe)this.edible;
            Ingredient ingredient = (Ingredient)recipe.getIngredient(this.ingredientIndex);

            if (ingredient != null) {
                e = ingredient.getEdible();
            }
        } else if (this.edible instanceof Food) {
            e = this.edible;
        } else if (this.ingredientData != null) {
            e = this.ingredientData.getEdible();
        }

        if (e != null) {
            descriptor = e.getDescriptor();
        }

        return descriptor;
    }
}
