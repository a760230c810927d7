/*
 * Builds and holds one recipe's editable data: its description, ingredients, four time components
 * that keep a derived total time up to date, yield and serving size amounts, keyword tag sets,
 * rating, up to three URLs, directions and the descriptor of a conversion profile. Each JavaFX
 * time property shares one change listener, and every change recomputes the total from all four.
 * snapshotOriginals records the ingredient count, the yield and each ingredient's state, and
 * isNutritionOutdated later compares against those records. The static create method turns a
 * schema.org RecipeImpl into a new instance step by step, filling in defaults and fallbacks
 * wherever the source is blank or cannot be parsed. It also attaches or creates a conversion
 * profile and scales any nutrition facts it finds.
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.measure.Quantity;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.contexts.WorkOutcome;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.network.schema.ScUtility;
import org.prisavel.cuttingboard.io.network.schema.Schema;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Rating;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.keywords.Tags;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.recipe.Directions;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.schema.model.Organization;
import org.schema.model.Person;
import org.schema.model.impl.RecipeImpl;
import org.slf4j.Logger;

public class RecipeData extends MoData implements IngredientsDataIf, RecipeCoIf, XmlImportable {
    @SuppressWarnings(value = "unchecked")
    public static final Class<Recipe> class_c = (Class<Recipe>) MethodHandles.lookup().lookupClass();
    /**
     * Cap on the URL list: addUrl drops the oldest entry before adding once this many are stored,
     * and the index-based URL methods ignore positions at or beyond it.
     */
    public static final int maxNumURLs_c = 3;
    /**
     * Static, so every RecipeData instance returns the same context from getExportContext.
     */
    private static ExportContext exportContext = ExportContext.create();
    private String description;
    /**
     * Ingredient count recorded by snapshotOriginals; isNutritionOutdated compares the live count
     * against it.
     */
    private Integer ingredientCountOrig;
    /**
     * A LinkedHashMap keeps ingredients in the order they were added, which is the order the
     * collection view returns them in.
     */
    private Map<Integer, IngredientData> ingredients;
    private String timeUnitName;
    /**
     * Derived value: once bindTotalTime has run, any change to the four component properties
     * overwrites it with their sum, so a value set directly lasts only until the next component
     * change.
     */
    private Property<Float> totalTime = new SimpleObjectProperty<>(0.0f);
    /**
     * Refers to the same object as totalTime but is typed as ObservableValue, so callers that
     * should only observe get no setter; the other *Obs fields below follow the same pattern.
     */
    private ObservableValue<Float> totalTimeObs = totalTime;
    private Property<Float> preparationTime = new SimpleObjectProperty<>(0.0f);
    private ObservableValue<Float> preparationTimeObs = preparationTime;
    private Property<Float> mixTime = new SimpleObjectProperty<>(0.0f);
    private ObservableValue<Float> mixTimeObs = mixTime;
    private Property<Float> passiveTime = new SimpleObjectProperty<>(0.0f);
    private ObservableValue<Float> passiveTimeObs = passiveTime;
    private Property<Float> cookTime = new SimpleObjectProperty<>(0.0f);
    private ObservableValue<Float> cookTimeObs = cookTime;
    private Amount yield;
    /**
     * Yield recorded by snapshotOriginals or by setYield(Float, String); reset clears it to null.
     */
    private Amount yieldOrig;
    /**
     * Stays null after reset until setYieldUnprepared assigns it.
     */
    private Amount YieldUnprepared;
    private Amount servingSize;

    private Tags<Category, DbVertex> categoryTags;
    private Tags<CookingStyle, DbVertex> cookingStyleTags;
    private Tags<Course, DbVertex> courseTags;
    private Tags<Cuisine, DbVertex> cuisineTags;
    private Tags<Custom, DbVertex> customTags;
    private Tags<Diet, DbVertex> dietTags;
    private Tags<DishType, DbVertex> dishTypeTags;
    private Tags<Effect, DbVertex> effectTags;
    private Tags<Occasion, DbVertex> occasionTags;
    private Rating rating;
    private Tags<Seasonal, DbVertex> seasonalTags;
    private ArrayList<URL> urls;
    private Directions directions;

    /**
     * Only the descriptor is stored; getConversionProfile looks the profile up again on each call.
     */
    private String conversionProfileDescriptor;

    /**
     * Field initializers run before this body, so the properties and the listener already exist
     * when reset and bindTotalTime use them. Because reset runs before the listeners are attached,
     * its zeroing of the four times does not trigger a recomputation, and totalTime keeps its
     * initial 0.
     */
    public RecipeData() {
        reset();
        bindTotalTime();
        setMoClass(Recipe.class_c);
    }

    /**
     * Also valid on a bound instance: each of the four time setters then triggers the listener,
     * and once all four are zero the total is also 0. Yield and serving size default to one
     * serving rather than null, so code that reads their units does not meet null after a reset.
     */
    public void reset() {
        super.reset();
        description = "";
        ingredients = new LinkedHashMap<>();
        ingredientCountOrig = 0;
        timeUnitName = UnitHelper.getTimeUnitDisplayableName("MINUTE");
        setPreparationTime (0.0f);
        setMixTime(0.0f);
        setPassiveTime(0.0f);
        setCookTime(0.0f);
        yield = FoodUnitReference.getServingAmount();
        yieldOrig = null;
        YieldUnprepared = null;
        servingSize = FoodUnitReference.getServingAmount();

        categoryTags = new Tags<>(Category.class);
        cookingStyleTags = new Tags<>(CookingStyle.class);
        courseTags = new Tags<>(Course.class);
        cuisineTags = new Tags<>(Cuisine.class);
        customTags = new Tags<>(Custom.class);
        dietTags = new Tags<>(Diet.class);
        dishTypeTags = new Tags<>(DishType.class);
        effectTags = new Tags<>(Effect.class);
        occasionTags = new Tags<>(Occasion.class);
        rating = null;
        seasonalTags = new Tags<>(Seasonal.class);
        // Null stands for no URLs; getUrls and getUrlCount treat it as empty, and addUrl creates
        // the list on first use.
        urls = null;
        directions = new Directions();

        conversionProfileDescriptor = null;
    }

    @Override
    public String getImportFilename(String qualifier) {
        return ProvisionIf.getRecipesFilename(qualifier);
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public String getTitle() {
        return Recipe.title_c;
    }

    public static Recipe getInstance() {
        return Recipe.getInstance();
    }

    public String getDescription() {return description;}
    public void setDescription (String d) {description = d;}

    public Integer getIngredientCountOrig() {return ingredientCountOrig;}

    public void setIngredientCountOrig(Integer count) {
        ingredientCountOrig = count;
    }

    public Map<Integer, IngredientData> getIngredients() {
        return ingredients;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map also change
     * this recipe's ingredients.
     */
    public void setIngredient(Map<Integer, IngredientData> is) {
        ingredients = is;
    }

    @SuppressWarnings(value = "unchecked")
    public <I extends IngredientCoIf> I getIngredient(Integer index) {
        return (I)ingredients.get(index);
    }

    public <I extends IngredientCoIf> I removeIngredient(Integer index) {
        // Delegates to the default implementation in IngredientsDataIf.
        return IngredientsDataIf.super.removeIngredient(index);
    }

    public Collection<? extends IngredientCoIf> getIngredientCollection() {
        return getIngredients().values();
    }

    public Integer getIngredientCount() {return ingredients.size();}

    /**
     * Records the current count and yield as originals, then has each ingredient record its own
     * originals, so that a later isNutritionOutdated can compare against this point.
     */
    public void snapshotOriginals() {
        setIngredientCountOrig(getIngredientCount());
        setYieldOrig(getYield());
        Iterator<IngredientData> it = ingredients.values().iterator();  while (it.hasNext()) {it.next().snapshotOriginals();}
    }

    /*
    * Was the nutrition analysis performed prior to editing and then edited after?
    * */
    public Boolean isNutritionOutdated() {
        // Set immediately when either the count or the yield differs from the recorded originals;
        // otherwise each ingredient is checked in turn.
        Boolean changed = (getIngredientCount() != getIngredientCountOrig()) || (getYield() != getYieldOrig());
        Iterator<IngredientData> it = ingredients.values().iterator();
        while (!changed && it.hasNext()) if (it.next().isNutritionOutdated()) changed = Boolean.TRUE;
        return changed;
    }

    public String getTimeUnitName() {
        return timeUnitName;
    }

    /**
     * Returns TRUE for every input, including null.
     */
    public Boolean setTimeUnitName(String n) {
        timeUnitName = n;
        return Boolean.TRUE;
    }

    public Float getTotalTime() {
        return totalTime.getValue();
    }
    public void setTotalTime(Float t) {
        totalTime.setValue(t);
    }
    public Property<Float> totalTimeProperty() {return totalTime;}
    public ObservableValue<Float> totalTimeObsProperty() {return totalTimeObs;}
    /**
     * Sums the four components as currently stored; the shared listener calls this on any change
     * to one of them.
     */
    private void updateTotalTime() {
        setTotalTime(getPreparationTime() + getMixTime() + getPassiveTime() + getCookTime());
    }

    public Float getPreparationTime() {
        return preparationTime.getValue();
    }
    public void setPreparationTime(Float t) {
        preparationTime.setValue(t);
    }
    public Property<Float> preparationTimeProperty() {return preparationTime;}
    public ObservableValue<Float> preparationTimeObsProperty() {return preparationTimeObs;}

    public Float getMixTime() {
        return mixTime.getValue();
    }
    public void setMixTime(Float t) {
        mixTime.setValue(t);
    }
    public Property<Float> mixTimeProperty() {return mixTime;}
    public ObservableValue<Float> mixTimeObsProperty() {return mixTimeObs;}

    public Float getPassiveTime() {
        return passiveTime.getValue();
    }
    public void setPassiveTime(Float t) {
        passiveTime.setValue(t);
    }
    public Property<Float> passiveTimeProperty() {return passiveTime;}
    public ObservableValue<Float> passiveTimeObsProperty() {return passiveTimeObs;}

    public Float getCookTime() {
        return cookTime.getValue();
    }
    public void setCookTime(Float t) {
        cookTime.setValue(t);
    }
    public Property<Float> cookTimeProperty() {return cookTime;}
    public ObservableValue<Float> cookTimeObsProperty() {return cookTimeObs;}

    /**
     * Ignores the old and new values it is given and re-reads all four getters, so one listener
     * serves every component.
     */
    private ChangeListener<? super Float> totalTimeListener = (observable, oldValue, newValue) -> updateTotalTime();

    /**
     * Attaches the same listener to each of the four components. The constructor calls this only
     * once; calling it again would attach the listener twice and make each change recompute the
     * total twice.
     */
    private void bindTotalTime() {
        preparationTime.addListener(totalTimeListener);
        mixTime.addListener(totalTimeListener);
        passiveTime.addListener(totalTimeListener);
        cookTime.addListener(totalTimeListener);
    }

    public Amount getYield() {return yield;}
    public void setYield(Amount y) {yield = y;}
    public Amount getYieldOrig() {return yieldOrig;}
    public void setYieldOrig(Amount amount) {
        yieldOrig = amount;
    }

    public Amount getYieldUnprepared() {return YieldUnprepared;}
    public void setYieldUnprepared(Amount amount) {
        YieldUnprepared = amount;
    }

    /**
     * Precondition: unitName must be non-null, since isBlank is called on it directly; a blank
     * name is replaced by "UNITLESS". If AmountFactory returns null, neither field changes and
     * FALSE is returned. On success yieldOrig is set as well, so this change alone does not make
     * isNutritionOutdated report a difference in yield.
     */
    public Boolean setYield(Float quantity, String unitName) {
        Boolean success = Boolean.FALSE;
        if (unitName.isBlank()) unitName = "UNITLESS";
        Amount amount = AmountFactory.createAmount(quantity, unitName);
        if (amount != null) {
            setYield(amount);
            setYieldOrig(amount);
            success = Boolean.TRUE;
        }
        return success;
    }

    public Amount getServingSize() {return servingSize;}
    public void setServingSize(Amount s) {servingSize = s;}
    /**
     * Same blank-unit and null handling as setYield(Float, String), but it has no original value
     * to update.
     */
    public Boolean setServingSize(Float quantity, String unitName) {
        Boolean success = Boolean.FALSE;
        if (unitName.isBlank()) unitName = "UNITLESS";
        Amount amount = AmountFactory.createAmount(quantity, unitName);
        if (amount != null) {
            setServingSize(amount);
            success = Boolean.TRUE;
        }
        return success;
    }

    public Tags<Category, DbVertex> categoryProperty() {
        return categoryTags;
    }
    public Tags<CookingStyle, DbVertex> cookingStyleProperty() {
        return cookingStyleTags;
    }
    public Tags<Course, DbVertex> courseProperty() {
        return courseTags;
    }
    public Tags<Cuisine, DbVertex> cuisineProperty() {
        return cuisineTags;
    }
    public Tags<Custom, DbVertex> customProperty() {
        return customTags;
    }
    public Tags<Diet, DbVertex> dietProperty() {
        return dietTags;
    }
    public Tags<DishType, DbVertex> dishTypeProperty() {
        return dishTypeTags;
    }
    public Tags<Effect, DbVertex> effectProperty() {
        return effectTags;
    }
    public Tags<Occasion, DbVertex> occasionProperty() {
        return occasionTags;
    }
    public Tags<Seasonal, DbVertex> seasonalProperty() {
        return seasonalTags;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating r) {
        rating = r;
    }

    /**
     * When no list exists yet, a fresh empty list is returned and not stored, so anything added to
     * it is lost.
     */
    public ArrayList<URL> getUrls() {return urls == null ? new ArrayList<>() : urls;}
    /**
     * A null argument leaves the list untouched. Otherwise the list is cleared and each URL goes
     * through addUrl, which prepends, skips duplicates and keeps at most three entries. For
     * example, [a, b, c, d] gives [a], then [b, a], then [c, b, a], and finally [d, c, b] once a
     * is evicted.
     */
    public void setUrls(ArrayList<URL> us) {
        if (us != null) {
            if (urls != null) urls.clear();
            us.forEach(u-> {
                addUrl(u);
            });
        }
    }
    /**
     * Newest first: a URL not yet present goes to index 0. When the list is already full, the last
     * (oldest) entry at index maxNumURLs_c-1 is removed first. Null and duplicate URLs are
     * ignored.
     */
    public void addUrl(URL u) {
        if (u != null) {
            if (urls == null) urls = new ArrayList<>();
            if (!urls.contains(u)) {
                if (getUrlCount() >= maxNumURLs_c) urls.remove(maxNumURLs_c-1);
                urls.add(0, u);
            }
        }
    }
    public void removeUrl(Integer index) {
        // Positions outside 0 to maxNumURLs_c-1 are ignored.
        if (index >= 0 && index < maxNumURLs_c)
        urls.remove(index.intValue());
    }
    public String getUrlString(Integer index) {
        String url = "";
        // Returns an empty string, not null, for any position that is outside the cap or past the
        // current count.
        if (index >= 0 && index < maxNumURLs_c && index < getUrlCount())
            url = urls.get(index).toString();
        return url;
    }
    public Integer getUrlCount() {return urls == null ? 0 : urls.size();}

    public Directions getDirections() {
        return directions;
    }

    public void setDirections(Directions d) {
        directions = d;
    }

    public String getConversionProfileDescriptor() {
        return conversionProfileDescriptor;
    }

    public void setConversionProfileDescriptor(String d) {
        conversionProfileDescriptor = d;
    }

    /**
     * Returns null when no descriptor is set or it is blank. Otherwise it returns whatever
     * ConversionProfile.get gives for that descriptor.
     */
    public ConversionProfile getConversionProfile() {
        ConversionProfile cp = null;
        String d = getConversionProfileDescriptor();
        if (Strings.isNotBlank(d)) cp = ConversionProfile.get(d);
        return cp;
    }

    @Override
    public Integer getErrors() {
        return super.getErrors();
    }

    @Override
    public void setErrors(Integer i) {
        super.setErrors(i);
    }

    public Boolean isValid(Boolean notify) {
        // Delegates to the default validation in RecipeCoIf.
        return RecipeCoIf.super.isValid(notify);
    }

    public Logger getLogger() {
        return logger_c;
    }

    public void registerXmlParser() {

    }

    public String getProvisioningXmlFilename() {
        return null;
    }

    public List<? extends XmlImportable> importEssenseXml(InputStream is) {
        return null;
    }

    /**
     * Pulls a source name and a URL from a Person or Organization, or reads a String as one or the
     * other; any other type, or null, changes nothing.
     */
    public Boolean addOrigin(Object entity) {
        Boolean success = false;
        if (entity != null) {
            String source = null;
            String urlText = null;
            org.schema.model.datatype.URL u = null;

            if (entity instanceof Person person) {
                source = person.getName().getValue();
                u = person.getUrl();
            } else if (entity instanceof Organization org) {
                source = org.getName().getValue();
                u = org.getUrl();
            } else if (entity instanceof String s) {
                // A string starting with "http" is taken as a URL, anything else as the source.
                if (s.startsWith("http")) urlText = s;
                else source = s;
            }
            // The source is only filled when none is set yet, so the first caller to supply one
            // keeps it.
            if (Strings.isNotBlank(source) && Strings.isBlank(this.getSource())) this.setSource(source);
            if (u != null) {
                urlText = u.getValue();
            }
            // The URL text is converted with Utility.toUrl; a null result is ignored by addUrl.
            if (Strings.isNotBlank(urlText)) this.addUrl(Utility.toUrl(urlText));
        }
        return success;
    }

    /**
     * Returns null when ri is null or when any step throws; in the second case a failure is
     * reported through WorkOutcome. Parsing problems that are not fatal, such as an unreadable
     * ingredient line or a missing component, are posted as status errors, and the recipe is still
     * returned.
     */
    static public <Q extends Quantity<Q>> RecipeData create(URL url, RecipeImpl ri, String descriptorOverride, String resourceName) {
        RecipeData dr = null;
        List<String> missingComponents = new LinkedList<>();
        if (ri != null) {
            ConversionProfile cp = null;
            boolean isNewCp = false;
            try {
                if (logger_c.isTraceEnabled()) logger_c.trace("Schema version = {}", ScUtility.getRecipeVersion(ri));
                dr = new RecipeData();
                // Marks the recipe as coming from a web scrape.
                dr.setWebScrape(true);

                // Name
                String s = Strings.isNotBlank(descriptorOverride) ? descriptorOverride : ScUtility.getRecipeDescriptor(ri);
                // Precedence: the caller's override, then the schema's descriptor, then the Recipe
                // default. The old descriptor is set to the same value.
                if (Strings.isBlank(s)) s = Recipe.getInstance().getDefaultDescriptor();
                dr.setDescriptor(s);
                dr.setOldDescriptor(s);

                // Description
                s = ScUtility.getRecipeDescription(ri);
                if (Strings.isNotBlank(s)) dr.setDescription(s);

                // Ingredients
                List<String> ingredients = ScUtility.getRecipeIngredients(ri);
                // An empty ingredient list is only recorded here; it is reported together with
                // other missing components after a successful build.
                if (ingredients.size()==0) missingComponents.add("Ingredients");
                for (String iLine : ingredients) {
                    IngredientData iData = IngredientData.create(iLine);
                    if (iData != null) dr.addIngredient(iData);
                    else {
                        ResourceManager.postStatusError(MessageFormat.format(TextI18n.getString("ControllerIngredient.NO_EDIBLE_DEFINED"), dr.getDescriptor(), iLine));
                    }
                }

                // Preparation time
                dr.setTimeUnitName("Minute");
                // A negative time from getRecipeTimes means the value is absent: it is not stored
                // and not added to summedTime.
                Float summedTime = 0.0f;
                ScUtility.RecipeTimes rts = ScUtility.getRecipeTimes(ri);
                Float prepTime = rts.prepTime();
                if (prepTime >= 0.0f) {dr.setPreparationTime(prepTime); summedTime+=prepTime;}

                // Mixing time
                Float performTime = rts.performTime();
                if (performTime >= 0.0f) {dr.setMixTime(performTime); summedTime+=performTime;}

                // Cooking time
                Float cookTime = rts.cookTime();
                if (cookTime >= 0.0f) {dr.setCookTime(cookTime); summedTime+=cookTime;}

                // Passive time
                Float totalTime = rts.totalTime();
                // Time the source's total does not account for goes to preparation if no
                // preparation time was set, otherwise to passive time. For example, total 60, prep
                // 10 and cook 30 give 20 unaccounted, so passive time becomes 20; with prep
                // absent, prep becomes 20 instead. Each setter call fires the listener, which
                // recomputes totalTime.
                if (totalTime >= 0.0f) {
                    Float unaccountedTime = totalTime - summedTime;
                    if (unaccountedTime > 0.0f) {
                        if (dr.getPreparationTime() == 0.0f) dr.setPreparationTime(unaccountedTime);
                        else dr.setPassiveTime(unaccountedTime);
                    } else dr.setPassiveTime(0.0f);
                }

                // Yield. Note that the yield Amount value could be an approximation if the yield is stated as a range.
                Amount yield = null;
                RegExp.ParsedConversionProfileComponents yCpComponents = null;
                RegExp.ParsedAmountComponents amountComponents = null;
                RegExp.ParsedRangeComponents pyc = null;
                String yieldText = ScUtility.getRecipeYield(ri);
                // Tries the yield formats in this order: conversion-profile form, range, amount
                // with a named unit, then a plain number. The first parse that succeeds decides
                // the result, and its components variable stays non-null for later steps.
                if (Strings.isNotBlank(yieldText)) {
                    if ((yCpComponents = RegExp.parseConversionProfile(yieldText)) != null)
                        yield = AmountFactory.createAmount(yCpComponents.quantityText(), yCpComponents.unitName(), null);
                    else if ((pyc = RegExp.parseRange(yieldText)) != null) {
                        // A range is collapsed to the single quantity the parser reports, which is
                        // why the yield may be only approximate.
                        Float quantity = pyc.quantity();
                        if (Strings.isNotBlank(pyc.unitName())) yield = AmountFactory.createAmount(pyc.quantity(), pyc.unitName());
                        else yield = AmountFactory.createAmount(quantity, FoodUnitReference.getServingUnit());
                    } else if ((amountComponents = RegExp.parseAmount(yieldText, true)) != null && Strings.isNotBlank(amountComponents.unitName()))
                        yield = AmountFactory.createAmount(amountComponents.quantityText(), amountComponents.unitName(), null);
                    else {
                        // A bare number counts as a number of servings; text that cannot be read
                        // as a number leaves the yield null, so it falls back to one serving
                        // below.
                        Float quantity = Utility.toFloat(yieldText);
                        if (quantity != null) yield = AmountFactory.createAmount(quantity, FoodUnitReference.getServingUnit());
                    }
                }
                if (yield == null) yield = FoodUnitReference.getServingAmount();
                dr.setYield(yield);

                // Serving size
                Amount servingSize = null;
                RegExp.ParsedConversionProfileComponents ssCpComponents = null;
                String ssText = ScUtility.getRecipeServingSize(ri);
                // Serving size tries the conversion-profile form, then conversion-profile amounts,
                // then a general parse. ssCpComponents keeps whichever of the first two succeeded,
                // and later steps rely on that.
                if (Strings.isNotBlank(ssText)) {
                    if ((ssCpComponents = RegExp.parseConversionProfile(ssText)) != null)
                        servingSize = AmountFactory.createAmount(ssCpComponents.quantityText(), ssCpComponents.unitName(), null);
                    else if ((ssCpComponents = RegExp.parseConversionProfileAmounts(ssText)) != null)
                        servingSize = AmountFactory.createAmount(ssCpComponents.quantityText(), ssCpComponents.unitName(), null);
                    else servingSize = AmountFactory.parse(ssText, (Amount) null);
                }
                // Fallbacks when no serving size was parsed: one unit of the yield's equivalent
                // unit, then an amount derived from the yield when it was parsed as an amount with
                // a unit, and finally one serving.
                if (servingSize == null && yCpComponents != null) servingSize = AmountFactory.createAmount("1", yCpComponents.eqvUnitName());
                if (servingSize == null && amountComponents != null) servingSize = AmountFactory.createAmount(1.0f, yield);
                if (servingSize == null) servingSize = FoodUnitReference.getServingAmount();
                // More than one serving per serving is taken as a data error and reset to a single serving.
                if (servingSize.getUnit().equals(FoodUnitReference.getServingUnit()) && servingSize.getValue().floatValue() > 1.0f) {
                    if (logger_c.isDebugEnabled()) logger_c.debug("An apparent serving size error has been corrected: {} adjusted to {}", servingSize, FoodUnitReference.getServingAmount());
                    servingSize = FoodUnitReference.getServingAmount();
                }
                dr.setServingSize(servingSize);

                // Rating
                Integer ratingValue = ScUtility.getRecipeRating(ri);
                if (logger_c.isTraceEnabled()) logger_c.trace("ratingValue = {}", ratingValue);
                // A rating value that Rating.getViaValue does not recognise leaves the rating
                // null.
                if (ratingValue != null) {
                    Rating rating = Rating.getViaValue(ratingValue);
                    if (rating != null) dr.setRating(rating);
                }

                // Tags
                String csKeywords = ScUtility.getRecipeTags(ri);
                // Tags are applied from the schema's keyword string, with FALSE passed as setTags'
                // second argument.
                if (Strings.isNotBlank(csKeywords)) dr.setTags(csKeywords, Boolean.FALSE);

                // Origin attribution. Author has priority.
                dr.addOrigin(ri.getAuthor());
                dr.addOrigin(ri.getPublisher());
                if (url != null) dr.addUrl(url);

                // Instructions
                String instructions = ScUtility.getRecipeInstructions(ri);
                // Blank instructions are recorded as missing and replaced with a default text, so
                // the recipe always gets a Directions object.
                if (Strings.isBlank(instructions)) {instructions = "Mix, you fool."; missingComponents.add("Instructions");}
                if (Strings.isNotBlank(instructions)) {Directions directions = new Directions(); directions.setInstructions(instructions); dr.setDirections(directions);}

                // Equivalent amounts for the conversion profile, taken from yield and serving size.
                Collection<AmountComponents> eqvAmounts = new LinkedList<>();
                // A conversion-profile yield contributes both of its sides as equivalent amounts
                // for building a profile.
                if (yCpComponents != null) {
                    eqvAmounts.add(new AmountComponents(yCpComponents.quantityText(), yCpComponents.unitName()));
                    eqvAmounts.add(new AmountComponents(yCpComponents.eqvQuantityText(), yCpComponents.eqvUnitName()));
                }
                // When serving size and yield share an equivalent unit, add the scaled serving size equivalent.
                if (ssCpComponents != null && !yield.getUnit().equals(servingSize.getUnit()) && yCpComponents != null && yCpComponents.eqvUnitName().equals(ssCpComponents.eqvUnitName())) {
                    if (servingSize != null) {
                        Float yQuantity = Utility.toFloat(yCpComponents.eqvQuantityText());
                        Float ssQuantity = servingSize.getValue().floatValue();
                        Float ssEqvQuantity = Utility.toFloat(ssCpComponents.eqvQuantityText());
                        eqvAmounts.add(new AmountComponents((Float)(yQuantity * ssQuantity * ssEqvQuantity), ssCpComponents.eqvUnitName()));
                    }
                }

                // A profile is either taken from the existing ones or created from yield and serving size,
                // or there is none.
                String descriptor = dr.getDescriptor();
                // An existing profile with the same descriptor is reused and only its descriptor
                // is recorded. A new profile is created only when there are equivalent amounts to
                // build it from; it is marked resident and supplemental, and isNewCp lets the
                // catch block discard it if a later step fails.
                cp  = ConversionProfile.get(descriptor);
                if (cp == null) {
                    if (!eqvAmounts.isEmpty()) {
                        ConversionProfile cpNew = ConversionProfile.create(descriptor, dr.getSource(), eqvAmounts);
                        cpNew.setResident(true);
                        cp = cpNew;
                        dr.setConversionProfileDescriptor(descriptor);
                        dr.setSupplementalCp(true);
                        isNewCp = true;
                    }
                } else dr.setConversionProfileDescriptor(descriptor);

                // Without a profile, yield and serving size are brought to the same unit where one of them
                // is in serving units.
                if (cp == null) {
                    boolean yieldIsServing = yield.getUnit().equals(FoodUnitReference.getServingUnit());
                    boolean ssIsServing = servingSize.getUnit().equals(FoodUnitReference.getServingUnit());
                    boolean normalizeUnitsCondition = (yieldIsServing && !ssIsServing) || (ssIsServing && !yieldIsServing);
                    boolean modified = false;
                    if (normalizeUnitsCondition)  {
                        String modifiedPropertyName = null, unmodifiedPropertyName = null;
                        if (yieldIsServing) {
                            yield = AmountFactory.createAmount((yield.getValue().floatValue() * servingSize.getValue().floatValue()), servingSize.getUnit());
                            dr.setYield(yield);
                            modified = true;
                            modifiedPropertyName = "Yield";
                            unmodifiedPropertyName = "Serving Size";
                        } else if (servingSize.getValue().floatValue() == 1.0f) {
                            servingSize = AmountFactory.createAmount(servingSize.getValue().floatValue(), yield.getUnit());
                            dr.setServingSize(servingSize);
                            modified = true;
                            modifiedPropertyName = "Serving Size";
                            unmodifiedPropertyName = "Yield";
                        }
                        if (modified) {
                            ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerRecipe.REDEFINED_YIELD_SERVING_SIZE"), modifiedPropertyName, unmodifiedPropertyName, dr.getDescriptor()));
                        }
                    }
                }

                // The schema's nutrient values are multiplied by dr.getServingCount(), and the
                // portion is the serving size times that same multiplier, so the recorded
                // nutrients describe that scaled portion.
                ScUtility.NutritionAmounts nas = ScUtility.getRecipeNutritionInformation(ri);
                if (nas != null) {
                    NutritionData nData = NutritionData.create();
                    Float multiplier = dr.getServingCount();
                    nData.setPortion(servingSize.multiplyBy(multiplier));
                    if (nas.calories() != null) nData.addNutrient(new FoodNutrient("Energy (KCAL)", nas.calories().multiplyBy(multiplier)));
                    if (nas.carbohydrates() != null) nData.addNutrient(new FoodNutrient("Carbohydrates", nas.carbohydrates().multiplyBy(multiplier)));
                    if (nas.cholesterol() != null) nData.addNutrient(new FoodNutrient("Cholesterol", nas.cholesterol().multiplyBy(multiplier)));
                    if (nas.fat() != null) nData.addNutrient(new FoodNutrient("Total fat (NLEA)", nas.fat().multiplyBy(multiplier)));
                    if (nas.fiber() != null) nData.addNutrient(new FoodNutrient("Fiber, total dietary", nas.fiber().multiplyBy(multiplier)));
                    if (nas.protein() != null) nData.addNutrient(new FoodNutrient("Protein", nas.protein().multiplyBy(multiplier)));
                    if (nas.satFat() != null) nData.addNutrient(new FoodNutrient("Fatty acids, total saturated", nas.satFat().multiplyBy(multiplier)));
                    if (nas.sodium() != null) nData.addNutrient(new FoodNutrient("Sodium, Na", nas.sodium().multiplyBy(multiplier)));
                    if (nas.sugar() != null) nData.addNutrient(new FoodNutrient("Sugars, Total", nas.sugar().multiplyBy(multiplier)));
                    if (nas.transFat() != null) nData.addNutrient(new FoodNutrient("Fatty acids, total trans", nas.transFat().multiplyBy(multiplier)));
                    if (nas.unsatFat() != null) nData.addNutrient(new FoodNutrient("Fatty acids, total unsaturated", nas.unsatFat().multiplyBy(multiplier)));
                    dr.setNutrition(nData);
                }
            } catch (Exception e) {
                // On any failure the partly built recipe is dropped. A profile created during this
                // call is discarded, but an existing profile that was reused is left alone. The
                // message id depends on whether the data came from a URL or a file.
                dr = null;
                if (cp != null && isNewCp) cp.discard(Boolean.FALSE);
                Utility.logException(e);
                String messageId = (url != null) ? "Controller.SCRAPE_URL_FAILURE" : "Controller.SCRAPE_FILE_FAILURE";
                WorkOutcome.handleFailure(Schema.getInstance(), messageId, 501,"Unable to interpret a data item in the recipe type", resourceName);
            }
        }
        // Missing components are reported only when a recipe was actually built, in one status
        // error that lists them all.
        if (dr != null && !missingComponents.isEmpty()) ResourceManager.postStatusError(MessageFormat.format(TextI18n.getString("ControllerRecipe.MISSING_COMPONENT"), dr.getDescriptor(), Utility.stripCollectionDelimiters(missingComponents.toString())));
        return dr;
    }
}
