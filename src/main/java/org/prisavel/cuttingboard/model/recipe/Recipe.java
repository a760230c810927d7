/*
 * Stores one recipe as a graph vertex, with its scalar properties, its keyword tag sets, its
 * rating tag, an owned conversion profile and nutrition, and its ingredients as indexed parts.
 * Edits go through a RecipeData request. createDataRequest copies the vertex into the request, the
 * editor or an importer changes the request, and save copies it back, validates it, persists it
 * and fires application events. XML import reads a recipes document with StAX into RecipeData
 * objects, which exportEssenceXml writes back out in the same element order and createXmlDtd
 * describes. A lazily built singleton prototype handles class-wide work such as registering the
 * XML importer, and the static export fields are shared by every instance.
 */
package org.prisavel.cuttingboard.model.recipe;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.measure.Quantity;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Aggregate;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.NutrientMetric;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.NutritionProfileData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.network.schema.ScUtility;
import org.prisavel.cuttingboard.io.network.schema.Schema;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Rating;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.keywords.Tags;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.schema.model.impl.RecipeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances meant for the database are built through the create(...) factories, which go through
 * DbVertex.create with dbInitializer_c. The plain constructor is used only for the singleton
 * prototype.
 */
@GraphElement
public final class Recipe
  extends DbVertex
  implements Edible, RecipeCoIf, SingletonIf, XmlAbled {

  /**
   * All four export fields are static, so every Recipe instance shares one export run: its
   * filename, the id counter written into recipe id attributes, the writer and the export context.
   */
  private static String exportFilename = "";
  /**
   * The running counter behind getNextObjectId. It starts at 0 and only setObjectId moves it other
   * than by increment.
   */
  private static Integer objectId = 0;
  private static XMLEventWriter xmlEventWriter = null;
  private static ExportContext exportContext = ExportContext.create();

  /**
   * The class is found by a method-handle lookup of the enclosing class. title_c, its simple name,
   * labels log messages, alerts and import error reports throughout.
   */
  public static final Class<Recipe> class_c = (Class<Recipe>) MethodHandles.lookup().lookupClass();
  public static final String className_c = class_c.getName();
  public static final String title_c = class_c.getSimpleName();
  private static final Logger logger_c = LoggerFactory.getLogger(class_c);

  /**
   * Runs when DbVertex.create builds a new vertex and gives every getter a value. It sets the
   * default descriptor, an empty description and source, minutes as the time unit, all four times
   * to 0, one serving amount for both yield and serving size, empty directions and an empty URL
   * list. Callers such as create(String) then overwrite what they were given.
   */
  public static final ClassInitializer<Recipe> dbInitializer_c = new DbClassInitializer<Recipe>(Recipe.class) {
    @Override
    public void initalize(Recipe recipe) {
      recipe.initialize();
        recipe.setDescriptor(recipe.getDefaultDescriptor());
        recipe.setDescription("");
        recipe.setTimeUnitName(UnitHelper.getTimeUnitDisplayableName("MINUTE"));
        recipe.setPreparationTime(0f);
        recipe.setMixTime(0f);
        recipe.setPassiveTime(0f);
        recipe.setCookTime(0f);
        recipe.setYield(FoodUnitReference.getServingAmount());
        recipe.setServingSize(FoodUnitReference.getServingAmount());
        recipe.setDirections(new Directions());
        recipe.setSource("");
        recipe.setUrls(new ArrayList<>());
    }
  };

  /**
   * Holds the result of Ingredient.homeOrphans from the most recent importEssenseXml call. Each
   * import replaces the whole set.
   */
  private static Set<String> unfulfilledRecipes = new LinkedHashSet<>();
  /**
   * A rating element holding this value counts as "no rating", so parseXMLRecipe accepts it
   * without setting any rating on the request.
   */
  static final Integer unratedValue_c = 0;

  @Override
  public String getTitle() {
    return title_c;
  }
  @Override
  public Logger getLogger() {
    return logger_c;
  }

  /**
   * Picks the RecipeCoIf default implementation of the validity check for this class.
   */
  @Override
  public Boolean isValid(Boolean notify) {
    return RecipeCoIf.super.isValid(notify);
  }

  @Override
  public String getImportFilename(String qualifier) {
    return ProvisionIf.getRecipesFilename(qualifier);
  }
  @Override
  public String getExportFilename() {
    return exportFilename;
  }
  @Override
  public void setExportFilename(String filename) {
    exportFilename = filename;
  }
  /**
   * The path is the provision export directory followed by the recipes filename for the given
   * qualifier, joined by plain string concatenation.
   */
  @Override
  public String getExportAllFilename(String qualifier) {
    Provision provision = Provision.getInstance();
    return provision.getExportDirectory() + ProvisionIf.getRecipesFilename(qualifier);
  }

  private static String xmlDtd = null;
  /**
   * The DTD text is built once by createXmlDtd and kept in a static field, so later calls return
   * the same cached string.
   */
  @Override
  public String getXmlDtd() {
    if (xmlDtd == null) {
      xmlDtd = createXmlDtd();
    }
    return xmlDtd;
  }
  @Override
  public String getClassElementName() { return xmlDocTypeTagRecipes_c; }
  /**
   * Returns the current counter value and then advances it. With the counter at 5, this call
   * returns 5 and leaves 6 for the next exported recipe.
   */
  @Override
  public Integer getNextObjectId() {
    Integer objectId = Recipe.objectId;
    Recipe.objectId++;
    return objectId;
  }
  @Override
  public void setObjectId(Integer id) {
    objectId = id;
  }
  @Override
  public XMLEventWriter getXMLEventWriter() {
    return xmlEventWriter;
  }
  @Override
  public void setXMLEventWriter(XMLEventWriter writer) {
    xmlEventWriter = writer;
  }
  @Override
  public ExportContext getExportContext() {
    return exportContext;
  }

  /**
   * Each of the ten accessors returns this instance's Tags helper for one keyword class. The
   * helpers are per-instance fields created when the object is built.
   */
  @Override
  public Tags<Category, DbVertex> categoryProperty() {
    return categoryTags;
  }
  @Override
  public Tags<CookingStyle, DbVertex> cookingStyleProperty() {
    return cookingStyleTags;
  }
  @Override
  public Tags<Course, DbVertex> courseProperty() {
    return courseTags;
  }
  @Override
  public Tags<Cuisine, DbVertex> cuisineProperty() {
    return cuisineTags;
  }
  @Override
  public Tags<Custom, DbVertex> customProperty() {
    return customTags;
  }
  @Override
  public Tags<Diet, DbVertex> dietProperty() {
    return dietTags;
  }
  @Override
  public Tags<DishType, DbVertex> dishTypeProperty() {
    return dishTypeTags;
  }
  @Override
  public Tags<Effect, DbVertex> effectProperty() {
    return effectTags;
  }
  @Override
  public Tags<Occasion, DbVertex> occasionProperty() {
    return occasionTags;
  }
  @Override
  public Tags<Seasonal, DbVertex> seasonalProperty() {
    return seasonalTags;
  }
  /**
   * Clears the holder's reference. The holder is never refilled, so getInstance returns null after
   * this call.
   */
  @Override
  public void untether() {
    SingletonSupport.singleInstance = null;
  }


  /**
   * The JVM initializes this holder class on the first getInstance call, so the prototype is built
   * lazily. It uses the plain constructor, not create(...), so dbInitializer_c does not run on it.
   */
  private static class SingletonSupport {
    private static Recipe singleInstance = new Recipe();
  }
  public static Recipe getInstance() { return SingletonSupport.singleInstance; }

  public Recipe() {
    super();
  }

    /**
     * Each Tags helper is bound to this vertex and to one keyword class. createDataRequest,
     * getKeywords and resetTagUsage read the sets through get(), and the *Property accessors hand
     * the helpers out.
     */
    private Tags<Category, DbVertex> categoryTags = new Tags<>(Category.class, this);
    private Tags<CookingStyle, DbVertex> cookingStyleTags = new Tags<>(CookingStyle.class, this);
    private Tags<Course, DbVertex> courseTags = new Tags<>(Course.class, this);
    private Tags<Cuisine, DbVertex> cuisineTags = new Tags<>(Cuisine.class, this);
    private Tags<Custom, DbVertex> customTags = new Tags<>(Custom.class, this);
    private Tags<Diet, DbVertex> dietTags = new Tags<>(Diet.class, this);
    private Tags<DishType, DbVertex> dishTypeTags = new Tags<>(DishType.class, this);
    private Tags<Effect, DbVertex> effectTags = new Tags<>(Effect.class, this);
    private Tags<Occasion, DbVertex> occasionTags = new Tags<>(Occasion.class, this);
    private Tags<Seasonal, DbVertex> seasonalTags = new Tags<>(Seasonal.class, this);
    /**
     * Kept only in this Java field, not as a vertex property, so its value lasts as long as this
     * object and is not saved with the vertex.
     */
    Amount yieldUnprepared = null;


    /**
     * An empty hook that the initializer calls before it sets the defaults.
     */
    private void initialize() { }


  /**
   * The single path to a new persisted recipe. DbVertex.create applies dbInitializer_c, so every
   * default is in place before the public factories overwrite fields.
   */
  private static <Q extends Quantity<Q>, V extends DbVertex> Recipe
  create() {
    Recipe recipe = DbVertex.create(dbInitializer_c);
    return recipe;
  }
  /**
   * The descriptor goes through setDescriptor, which trims surrounding whitespace before storing
   * it.
   */
  public static Recipe create(String descriptor) {
    Recipe recipe = Recipe.create();
    recipe.setDescriptor(descriptor);
    return recipe;
  }
  /**
   * Starts from the initializer defaults and overwrites only the arguments actually supplied.
   * Blank strings, null objects and null or negative times keep the default. For example, cookTime
   * -5 leaves 0 stored, while cookTime 0 is written explicitly. The tag sets replace the
   * corresponding tag groups, and a null rating leaves the recipe unrated.
   */
  public static Recipe
  create(String descriptor, String description, String timeUnitName,
               Float preparationTime, Float mixTime, Float passiveTime, Float cookTime,
               Amount yield, Amount servingSize, Map<Integer, Ingredient> ingredients,
               Directions directions, ConversionProfile cp, Nutrition nutrition, Rating rating,
               Set<Category> category, Set<Occasion> occasion, Set<Cuisine> cuisine, Set<Course> course,
               Set<CookingStyle> cookingStyle, Set<Diet> diet, Set<DishType> dishType, Set<Effect> effect, Set<Custom> custom, Set<Seasonal> seasonal,
               String source, ArrayList<URL> urls) {

    Recipe r = Recipe.create();
    r.setDescriptor(descriptor);
    if (Strings.isNotBlank(description)) r.setDescription(description);
    if (Strings.isNotBlank(timeUnitName)) r.setTimeUnitName(timeUnitName);
    if (preparationTime != null && preparationTime >= 0f) r.setPreparationTime(preparationTime);
    if (mixTime != null && mixTime >= 0f) r.setMixTime(mixTime);
    if (passiveTime != null && passiveTime >= 0f) r.setPassiveTime(passiveTime);
    if (cookTime != null && cookTime >= 0f) r.setCookTime(cookTime);
    if (yield != null) r.setYield(yield);
    if (servingSize != null) r.setServingSize(servingSize);
    if (ingredients != null) r.setIngredients(ingredients);
    if (directions != null) r.setDirections(directions);
    if (cp != null) r.setConversionProfile(cp);
    if (nutrition != null) r.setNutrition(nutrition);

    if (rating != null) r.setRating(rating);
    if (category != null) r.setCategory(category);
    if (cookingStyle != null) r.setCookingStyle(cookingStyle);
    if (course != null) r.setCourse(course);
    if (cuisine != null) r.setCuisine(cuisine);
    if (custom != null) r.setCustom(custom);
    if (diet != null) r.setDiet(diet);
    if (dishType != null) r.setDishType(dishType);
    if (effect != null) r.setEffect(effect);
    if (occasion != null) r.setOccasion(occasion);
    if (seasonal != null) r.setSeasonal(seasonal);

    if (Strings.isNotBlank(source)) r.setSource(source);
    if (urls != null) r.setUrls(urls);
    return r;
  }

  /**
   * Builds a request for a recipe that is not yet a vertex, as the XML parser does when it meets a
   * title. A blank descriptor falls back to the prototype's default descriptor, and the old and
   * current descriptors start out equal.
   */
  public static RecipeData createDataRequest(String descriptor) {
    RecipeData dr = new RecipeData();
    String d = Strings.isBlank(descriptor) ? getInstance().getDefaultDescriptor() : descriptor;
    dr.setOldDescriptor(d);
    dr.setDescriptor(d);
  return dr;
  }


  /**
   * Takes a snapshot of this vertex for editing. The request is registered through setDataRequest
   * before it is filled, so later getDataRequest calls return this same object instead of building
   * another. The *Orig fields record the ingredient count and yield as they were at load time.
   */
  @Override
  public RecipeData createDataRequest() {

    RecipeData dr = new RecipeData();

    setDataRequest(dr);

    String descriptor = getDescriptor();
    dr.setDescriptor(descriptor);
    dr.setOldDescriptor(descriptor);
    dr.setDescription(getDescription());
    dr.assignIngredients(getIngredients().values());
    dr.setIngredientCountOrig(getIngredientCount());
    dr.setTimeUnitName(getTimeUnitName());
    dr.setPreparationTime(getPreparationTime());
    dr.setMixTime(getMixTime());
    dr.setPassiveTime(getPassiveTime());
    dr.setCookTime(getCookTime());
    Amount yield = getYield();
    dr.setYield(yield);
    dr.setYieldOrig(yield);
    dr.setServingSize(getServingSize());
    dr.setRating(getRating());

    Set<Category> categories = categoryTags.get();
    dr.setCategory(categories);
    // The single category descriptor is the first element the set happens to iterate, or "" when
    // the recipe has no categories.
    dr.setCategoryDescriptor((categories == null || categories.isEmpty()) ? "" : categories.iterator().next().getDescriptor());
    dr.setOccasion(occasionTags.get());
    dr.setCuisine(cuisineTags.get());
    dr.setCourse(courseTags.get());
    dr.setCookingStyle(cookingStyleTags.get());
    dr.setDiet(dietTags.get());
    dr.setDishType(dishTypeTags.get());
    dr.setEffect(effectTags.get());
    dr.setCustom(customTags.get());
    dr.setSeasonal(seasonalTags.get());
    dr.setSource(getSource());
    dr.setUrls(getUrls());
    // The request receives a new Directions built from the stored one, not the stored object
    // itself.
    dr.setDirections(new Directions(getDirections()));

    // Only the profile's descriptor goes into the request. save resolves it back through
    // setConversionProfile(String), which keeps, swaps or drops the owned profile.
    ConversionProfile cp = getConversionProfile();
    if (cp != null) {
        dr.setConversionProfileDescriptor((cp.getDescriptor()));
    }

    Nutrition n = getNutrition();
    // Nutrition travels in its data form. When the recipe has none, the request carries none, and
    // save then treats that as having no nutrition.
    if (n != null) dr.setNutrition(n.createData());

    return dr;
  }

    /**
     * Returns the request cached on the vertex, or builds and registers one through
     * createDataRequest. On these paths the caller always receives a request.
     */
    @Override
    public <D extends DataRequestIf> D getDataRequest() {
        RecipeData dr = super.getDataRequest();
        return (D) ((dr == null) ? createDataRequest() : dr);
    }

  /**
   * Rebuilds only the nutrition data inside the cached request. Every other edit already made in
   * the request is left in place.
   */
  public <D extends DataRequestIf> D refreshDataRequest() {
    RecipeData dr = (RecipeData) getDataRequest();
    Nutrition n = getNutrition();
    if (n != null) dr.setNutrition(n.createData());
    return (D) dr;
  }


  @Override
  public String getDesignator() { return "R"; }


  /**
   * Wraps the prepared-to-unprepared yield metrics in a YieldFactor whose text names both amounts.
   * It returns null when getYieldFactorPercent produced no factor.
   */
  public YieldFactor createYieldFactor() {
        YieldFactor yf = null;
        RecipeCoIf.YieldMetrics yieldMetrics = getYieldFactorPercent(Boolean.FALSE);
  Integer factor = yieldMetrics.yieldFactor();
        if (factor != null) {
            StringBuffer sb = new StringBuffer("Prepared: ")
                    .append(yieldMetrics.yieldPrepared().getText()).append(", ")
                    .append("Unprepared: ").append(yieldMetrics.yieldUnprepared().getText());
      yf = new YieldFactor(getDescriptor(), factor, sb.toString());
        }
        return yf;
  }

    /**
     * Whitespace is trimmed before the base class stores the descriptor, so " Soup " and "Soup"
     * are stored identically.
     */
    @Override
    public Boolean setDescriptor(String name) { return super.setDescriptor(name.trim()); }
  @Override
  public String getDescription() { return (String) getProperty("description"); }
  @Override
  public void   setDescription(String description) { setProperty("description", description); }
  @Override
  public String  getTimeUnitName() { return (String) getProperty("timeUnitName"); }
  /**
   * Stores the display name first and then returns updateTimeUnit's result for that same name.
   */
  @Override
    public Boolean setTimeUnitName(String name) {
        setProperty("timeUnitName", name);
        return updateTimeUnit(name);
    }
  /**
   * The total is the sum of the four component getters, each of which reads an unset property as
   * 0. For example, prep 10, mix 5, passive unset and cook 20 give 35. setTotalTime stores nothing
   * because the total is always derived.
   */
  @Override
  public Float   getTotalTime() { return getPreparationTime() + getMixTime() + getPassiveTime() + getCookTime(); }
  @Override
  public void    setTotalTime(Float t) { }
  @Override
  public Float   getPreparationTime() {
        Float f = (Float) getProperty("preparationTime");
        return f == null ? 0f : f.floatValue();
    }
  @Override
  public void   setPreparationTime(Float t) { setProperty("preparationTime", t); }
  @Override
  public Float   getMixTime() {
    Float f = (Float) getProperty("mixTime");
        return f == null ? 0f : f.floatValue();
    }
  @Override
  public void   setMixTime(Float t) { setProperty("mixTime", t); }
  @Override
  public Float   getPassiveTime() {
    Float f = (Float) getProperty("passiveTime");
        return f == null ? 0f : f.floatValue();
    }
  @Override
  public void   setPassiveTime(Float t) { setProperty("passiveTime", t); }
  @Override
  public Float   getCookTime() {
    Float f = (Float) getProperty("cookTime");
        return f == null ? 0f : f.floatValue();
    }
  @Override
  public void   setCookTime(Float t) { setProperty("cookTime", t); }
  @Override
  public Amount     getYield() { return (Amount) getProperty("yield"); }
  @Override
  public void     setYield(Amount y) { setProperty("yield", y); }
  @Override
  public Amount     getServingSize() { return (Amount) getProperty("servingSize"); }
  @Override
  public void     setServingSize(Amount s) { setProperty("servingSize", s); }
  /**
   * The unprepared yield accessors read and write the plain field rather than a graph property.
   */
  @Override
  public Amount getYieldUnprepared() { return yieldUnprepared; }
  @Override
  public void setYieldUnprepared(Amount amount) { yieldUnprepared = amount; }
  /**
   * The conversion profile is held as an owned possession linked from this vertex, and only one is
   * returned.
   */
  @Override
  public ConversionProfile getConversionProfile() { return getPossession(ConversionProfile.class); }
  /**
   * Adds an owns link without removing any profile already linked. Replacement goes through the
   * String overload, which unlinks first.
   */
  public void setConversionProfile(ConversionProfile cp) {
    addOwnsLink(cp);
  }
  /**
   * Covers four cases. With neither a current nor a new profile, nothing happens. A new profile
   * with no current one is linked. A current profile with a null descriptor, or one whose lookup
   * yields nothing, is unlinked. When both exist, the profile is swapped only if the descriptors
   * differ ignoring case, so "Metric" against "metric" leaves the link untouched.
   */
  public void setConversionProfile(String newCpDescriptor) {
    ConversionProfile currentCp = getConversionProfile();
    ConversionProfile newCp = (newCpDescriptor == null) ? null : ConversionProfile.get(newCpDescriptor);
    if (currentCp == null || newCp == null) {
      if (currentCp != null) {
        resetConversionProfile();
      }
      if (newCp != null) {
        setConversionProfile(newCp);
      }
    }
    else {
      String currentCpDescriptor = currentCp.getDescriptor();
      if (!currentCpDescriptor.equalsIgnoreCase(newCpDescriptor)) {
        resetConversionProfile();
        setConversionProfile(newCp);
      }
    }
  }
  /**
   * Removes every owned ConversionProfile link from this vertex.
   */
  private void resetConversionProfile() {
    unlinkPossessions(ConversionProfile.class);
  }
  /**
   * A recipe with no rating tag reports the "Unrated" rating looked up by name. Absence of a tag
   * is therefore how "unrated" is represented.
   */
  @Override
  public Rating getRating() {
        Rating r = getTag(Rating.class);
        return r != null ? r : Rating.get("Unrated");
    }
  /**
   * The existing rating tag is removed first, so this method leaves at most one rating tag. The
   * "Unrated" rating itself is never stored as a tag.
   */
  @Override
  public void setRating(Rating r) {
    resetRating();
    if (r != null && !r.equals(Rating.get("Unrated"))) {
      addTag(r);
    }
  }
  @Override
  public void resetRating() {
    unlinkTags(Rating.class);
  }

  /**
   * Resets yield and serving size to one serving, drops all ingredient parts and empties the
   * instructions. Description, times, tags, nutrition and URLs are left untouched.
   */
  public void clear() {
    setYield(FoodUnitReference.getServingAmount());
    setServingSize(FoodUnitReference.getServingAmount());
    clearIngredients();
    setInstructions("");
  }

  /**
   * Returns false when the portion, yield or serving size is null. Otherwise it returns true when
   * the portion's unit fits the yield or serving size directly, or failing that when the owned
   * conversion profile can convert the portion's unit name. Only the final result is logged, and
   * only at debug level.
   */
  public Boolean isCompatible(Amount portion) {
    Boolean compatible = false;
    Amount yield = getYield();
    Amount servingSize = getServingSize();
    if (portion != null && yield != null && servingSize != null) {
      ConversionProfile cp = getConversionProfile();
      if (yield.isCompatible(portion) || servingSize.isCompatible(portion)) {
        compatible = true;
      } else if (cp != null) {
        if (cp.isUnitConvertable(portion.getUnitName())) {
          compatible = true;
        }
      }
    }
    if (logger_c.isDebugEnabled())
      logger_c.debug("compatible = {}, unit names: portion = {}, yield = {}, serving size = {}",
        compatible, portion == null ? null : portion.getUnitName(), getYieldUnitName(), getServingSizeUnitName());
    return compatible;
  }

  /**
   * Scales the recipe's nutrition into the aggregate by getFactor(portion). Without nutrition, the
   * aggregate is returned unchanged.
   */
  @Override
  public Aggregate<NutrientMetric>
  compileNutritionMetrics(Amount portion, Aggregate<NutrientMetric> aggregate) {

    Nutrition nutrition = getNutrition();
    if (nutrition != null) {
      nutrition.compileNutritionMetrics(getFactor(portion), aggregate);
    }
    return aggregate;
  }

  /**
   * Matches the descriptor exactly. The case-insensitive variant below delegates to DbVertex with
   * false as its third argument.
   */
  public static Recipe get(String descriptor) {
      return get(class_c, descriptor);
  }
  public static Recipe getCaseInsensitive(String descriptor) {
      return DbVertex.getCaseInsensitive(class_c, descriptor, false);
  }
  public static List<Recipe> getAll() {
    return getAll(class_c);
  }
  public static List<Recipe> getAllResident() {
    return getAllResident(class_c);
  }
  public static Long getCount() {
    return getDbCount(class_c);
  }
  private static List<String> getDescriptors() {
    return getAll().stream()
      .map(t -> t.getDescriptor())
      .collect(Collectors.toList());
  }
  public static List<String> getAllResidentDescriptors() {
    return getAllResident(class_c).stream()
      .map(m -> m.getDescriptor())
      .collect(Collectors.toList());
  }
  /**
   * The base class returns generic vertices, so each one is cast to Recipe into a new linked list.
   */
  @Override
  public List<Recipe> getUntagged() {
    List<Recipe> recipes = new LinkedList<>();
    super.getUntagged().forEach(r -> recipes.add((Recipe) r));
    return recipes;
  }
  @Override
  public Long getUntaggedCount() { return super.getUntaggedCount(); }

  /**
   * An empty criteria list yields an empty result, not every recipe. Otherwise every recipe is
   * loaded and kept only when it has nutrition and that nutrition fulfils all the criteria.
   */
  public static List<Recipe>
  getFulfillingRecipes(List<NutritionCoIf.NutritionSearch> nutritionSearchCriteria) {
    List<Recipe> matchingRecipes = new ArrayList<>();

    if (!nutritionSearchCriteria.isEmpty()) {
      List<Recipe> recipes = getAll();
      Nutrition nutrition = null;
      for (Recipe r : recipes) {
        nutrition = r.getNutrition();
        if (nutrition != null && nutrition.fulfills(nutritionSearchCriteria)) matchingRecipes.add(r);
      }
    }
    return matchingRecipes;
  }

  /**
   * Removes one keyword from this recipe. Attribute keywords are passed to each ingredient. Any of
   * the recipe-level keyword classes rewrites that tag set without the keyword, and a Rating
   * keyword clears the rating. The return value is the save result, or false when the keyword's
   * class required no save.
   */
  public Boolean resetTagUsage(Keyword keyword) {
    Boolean success = false;
    Boolean saveRequired = false;
    Class<? extends Keyword> keywordClass = keyword.getClass();
    String keywordClassName = keywordClass.getSimpleName();
    if (logger_c.isDebugEnabled())
      logger_c.debug("Removal targets for keyword class {} name {}", keywordClassName, keyword.getDescriptor());

    // Attribute keywords live on ingredients, so a save is needed only if at least one ingredient
    // reports that it changed.
    if (keywordClass == Attribute.class) {
      for (Map.Entry<Integer, Ingredient> e : getIngredientSet()) {
        if (e.getValue().resetTagUsage(keyword)) saveRequired = true;
      }
    }

    // The keyword's exact runtime class is compared with ==, so a subclass of Category would not
    // match. For any matching class a save is forced even when the recipe never carried the
    // keyword.
    if (keywordClass == Category.class) {
      setCategory(without(categoryTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == CookingStyle.class) {
      setCookingStyle(without(cookingStyleTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Course.class) {
      setCourse(without(courseTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Cuisine.class) {
      setCuisine(without(cuisineTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Custom.class) {
      setCustom(without(customTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Diet.class) {
      setDiet(without(dietTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == DishType.class) {
      setDishType(without(dishTypeTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Effect.class) {
      setEffect(without(effectTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Occasion.class) {
      setOccasion(without(occasionTags.get(), keyword));
      saveRequired = true;
    } else if (keywordClass == Rating.class) {
      resetRating();
      saveRequired = true;
    } else if (keywordClass == Seasonal.class) {
      setSeasonal(without(seasonalTags.get(), keyword));
      saveRequired = true;
    }
    // The save and the RECIPE_CHANGED event happen once, after the branches, and only when some
    // branch asked for a save.
    if (saveRequired) {
      success = save();
      ControllerIf.fireEvent(AppEvent.RECIPE_CHANGED, new ArrayList<>(Arrays.asList(this)));
    }

    return success;
  }


  /**
   * Works on a copy so that the set returned by Tags.get is never modified in place. A null set
   * becomes an empty one, and removal uses equals.
   */
  private static <T> Set<T> without(Set<T> tags, Keyword keyword) {
    Set<T> remaining = (tags == null) ? new HashSet<>() : new HashSet<>(tags);
    remaining.remove(keyword);
    return remaining;
  }

  public List<? extends DbVertex> getTags() {
    return getAllTagged(getDescriptor());
  }

  @Override
  public String getSource() { return (String) getProperty("source"); }
  /**
   * The source is stored upper-cased, so "home kitchen" is stored as "HOME KITCHEN". Imported
   * sources pass through here when save runs.
   */
  public void   setSource(String s) { setProperty("source", s.toUpperCase()); }
  /**
   * The stored property comes back as a raw list and is cast to a list of URLs.
   */
  @Override
  public ArrayList<URL> getUrls() { return (ArrayList) getProperty("urls"); }
  public void   setUrls(ArrayList<URL> urls) { setProperty("urls", urls); }
  public Integer getNumberUrls() { return getUrls().size(); }
  /**
   * Inserts the URL at the index and shifts later entries rather than replacing one. The index
   * must also be at most the current size, or ArrayList.add throws. Strings that Utility.toUrl
   * cannot convert are ignored.
   */
  private void setUrl(Integer index, String urlString) {
    URL url = Utility.toUrl(urlString);
    if (url != null && index >= 0 && index < RecipeData.maxNumURLs_c) {
      ArrayList<URL> urls = getUrls();
      urls.add(index, url);
      setUrls(urls);
    }
  }
  /**
   * A URL already present leaves the list unchanged. A new one goes to the front, and when the
   * list is already at the maximum the last entry is dropped first. For example, with a maximum of
   * 3, [a, b, c] plus d becomes [d, a, b]. The list is changed in place and written back through
   * setUrls.
   */
  public void addUrl(URL url) {
    ArrayList<URL> urls = getUrls();
    if (!urls.contains(url)) {
      if (urls.size() >= RecipeData.maxNumURLs_c) {
        urls.remove(RecipeData.maxNumURLs_c - 1);
      }
      urls.add(0, url);
      setUrls(urls);
    }
  }
  /**
   * The index is checked against the maximum, not the current size, so it must also be below the
   * current size or ArrayList.remove throws. intValue selects remove(int), because passing the
   * Integer would call remove(Object) instead.
   */
  public void removeUrl(Integer index) {
    if (index >= 0 && index < RecipeData.maxNumURLs_c) {
      ArrayList<URL> urls = getUrls();
      urls.remove(index.intValue());
      setUrls(urls);
    }
  }


  /**
   * Collects, in ingredient order, the Recipe edibles of ingredients flagged as recipes.
   * Ingredients flagged as recipes whose edible is not a Recipe are skipped.
   */
  public List<Recipe> getReferencedRecipes() {
    List<Recipe> recipes = new ArrayList<>();

    Recipe r = null;
    Edible edible = null;
    Collection<Ingredient> ingredientCollection = getIngredients().values();
    for (Ingredient i : ingredientCollection) {
      if (i.isRecipe()) {
        edible = i.getEdible();
        if (edible instanceof Recipe) {
          r = (Recipe) edible;
          recipes.add(r);
          if (logger_c.isDebugEnabled())
            logger_c.debug("old recipe = {}, hash = {}, descriptor = {}", r, r.hashCode(), r.getDescriptor());
        }
      }
    }
    return recipes;
  }


  /**
   * Keys each ingredient by the index that getIngredientCollection has just refreshed from its
   * link. The LinkedHashMap keeps the order returned by getPartsByIndex.
   */
  public Map<Integer, Ingredient> getIngredients() {
    Map<Integer, Ingredient> ingredients = new LinkedHashMap<>();
    getIngredientCollection().forEach(i -> ingredients.put(i.getIndex(), (Ingredient) i));
    return ingredients;
  }
  @Override
  public Collection<? extends IngredientCoIf> getIngredientCollection() {

    // convert general collection to ingredient collection ...
    Collection<? extends IngredientCoIf> ingredients =
      getPartsByIndex(Ingredient.class)
        .stream()
        .filter(v -> Ingredient.class.isAssignableFrom(v.getClass()))
        .map(v -> (IngredientCoIf) v)
        .collect(Collectors.toList());

    // take each ingredient's index from its incoming composition link
    ingredients
      .stream()
      .filter(i -> Ingredient.class.isAssignableFrom(i.getClass()))
      .map(i -> (Ingredient) i)
      .forEach(i ->
        i.setIndex((Integer) i.getIncomingEdgeProperty(ComposedOf.managedObject_c, "index")));

    // Every call writes each ingredient's index from the "index" property of its incoming
    // composed-of link, so getIndex always reflects the link's current position.
    return ingredients;
  }
  /**
   * Each call rebuilds the map, so the entries reflect the links at the time of the call and not
   * afterwards.
   */
  public Set<Map.Entry<Integer, Ingredient>> getIngredientSet() { return getIngredients().entrySet(); }
  /**
   * Returns null for a null or negative index and for an index with no ingredient.
   */
  public Amount getIngredientAmount(Integer index) {
    Amount amount = null;
    if (index != null && index >= 0) {
      Ingredient i = getIngredient(index);
      if (i != null) amount = i.getAmount();
    }
    return amount;
  }
  /**
   * Defaults to false for a null or negative index or a missing ingredient.
   */
  public Boolean isIngredientOptional(Integer index) {
    Boolean optional = false;
    if (index != null && index >= 0) {
      Ingredient i = getIngredient(index);
      if (i != null) optional = i.getOptional();
    }
    return optional;
  }
  /**
   * Food ingredients keep their own amount. A sub-recipe ingredient's value is treated as a
   * multiple of that recipe's yield. For example, 2 of a sub-recipe yielding 4 cups gives a
   * portion of 8 cups, expressed in the yield's unit rather than the ingredient's.
   */
  public Map<Integer, Amount> getIngredientPortions() {
    Map<Integer, Amount> portions = new LinkedHashMap<>();
    getIngredients().forEach((k, v) -> {
      Edible edible = v.getEdible();
      if (edible instanceof Recipe) {
        // if we are a recipe then create an amount equal to the portion type but possibly in different units
        // than if we used v.getAmount()
          Amount yield = ((Recipe) edible).getYield();
  // Float multiplication: the ingredient value times the yield value, with the unit name and unit
  // taken from the sub-recipe's yield.
  Float iValue = v.getAmount().getValue().floatValue();
          Amount converted = AmountFactory.createAmount(iValue * yield.getValue().floatValue(),
            yield.getUnitName(), yield.getUnit());
          portions.put(k, converted);
      }
      else {
        portions.put(k, v.getAmount());
      }
    });
    return portions;
  }
  /**
   * Counts entries whose ingredient reports getOptional() true, over a freshly built ingredient
   * map.
   */
  public Integer getNumberOptionalIngredients() {
    Integer numberOptionalIngredients = 0;
    for (Map.Entry<Integer, Ingredient> e : getIngredients().entrySet()) {
      if (e.getValue().getOptional()) numberOptionalIngredients++;
    }
    return numberOptionalIngredients;
  }
  /**
   * Drops every Ingredient part through discardParts, so a following addPart starts from an empty
   * set.
   */
  private void clearIngredients() {
    discardParts(Ingredient.class);
  }
  /**
   * Replaces all ingredients. Each map key becomes the part index exactly as given, so gaps or an
   * unusual ordering in the keys carry straight into the links.
   */
  public void setIngredients(Map<Integer, Ingredient> ingredients) {
    clearIngredients();
    for (Map.Entry<Integer, Ingredient> e : ingredients.entrySet()) {
      addPart(e.getValue(), e.getKey());
    }
  }

/**
 * Rebuilds the ingredients from request data. An entry that Ingredient.create turns into null is
 * logged and skipped, which leaves its index unused.
 */
private void updateIngredients(Map<Integer, IngredientData> iData) {
    clearIngredients();
    for (Map.Entry<Integer, IngredientData> e : iData.entrySet()) {
        Ingredient ingredient = Ingredient.create(e.getValue());
      if (ingredient != null) addPart(ingredient, e.getKey());
      else if (logger_c.isErrorEnabled())
          logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "ingredient"));
    }
  }


  /**
   * Appends after the current count, treating indexes as 1-based and contiguous. With 3
   * ingredients, the new one gets index 4.
   */
  private Ingredient addIngredient(Ingredient ingredient) {
    addPart(ingredient, composedOfLinkCount(Ingredient.class)+1);
    return ingredient;
  }
  /**
   * Moves an existing composed-of link for the ingredient to the given index instead of adding a
   * new part.
   */
  private Ingredient addIngredient(Integer index, Ingredient ingredient) {
    updateComposedOfLink(ingredient, index);
    return ingredient;
  }
  /**
   * Both public overloads create the ingredient from the food and amount, append it at the next
   * index and return it.
   */
  public Ingredient addIngredient(Food food, Float quantity, String unitName) {
    Ingredient ingredient = Ingredient.create(food, quantity, unitName);
    addIngredient(ingredient);
    return ingredient;
  }
  public Ingredient addIngredient(Food food, Amount amount) {
    Ingredient ingredient = Ingredient.create(food, amount);
    addIngredient(ingredient);
    return ingredient;
  }
  /**
   * The number of composed-of Ingredient links. exportEssenceXml also uses it as the upper bound
   * of its 1-based loop.
   */
  @Override
  public Integer getIngredientCount() { return composedOfLinkCount(Ingredient.class); }
  @Override
  public <I extends IngredientCoIf> I getIngredient(Integer index) { return (I) getPart(Ingredient.class, index); }
  public NutritionProfileData getIngredientNutritionProfile(Integer index) {
    Ingredient i = getIngredient(index);
    return getIngredientNutritionProfile(i);
  }
  /**
   * For a food ingredient, returns the food's own profile. For a sub-recipe with nutrition, builds
   * a reference profile from that nutrition, named with getDescriptor(), with source "NPR" and pId
   * 0. It returns null for a null ingredient and for anything else.
   */
  public NutritionProfileData getIngredientNutritionProfile(Ingredient i) {
    NutritionProfileData np = null;
    if (i != null) {
      Nutrition nutrition = null;
      Edible edible = i.getEdible();
    if (edible instanceof Food) {
      Food f = (Food) edible;
      np = f.getNutritionProfile();
    }
    else if (edible instanceof Recipe) {
      Recipe r = (Recipe) edible;
      nutrition = r.getNutrition();
      if (nutrition != null) {
        np = NutritionProfileData.createReference(getDescriptor(), nutrition);
        np.setSource("NPR");
          np.setPId(0);
        }
      }
    }
    return np;
  }

  /**
   * Matches by identity (==), not equals, and removes only the first match. An ingredient not in
   * this recipe causes no change.
   */
  public void removeIngredient(Ingredient ingredient) {
    for (Map.Entry<Integer, Ingredient> entry : getIngredients().entrySet()) {
      if (entry.getValue() == ingredient) {
        removeIngredient(entry.getKey());
        break;
      }
    }
  }
  @Override
  public <I extends IngredientCoIf> I removeIngredient(Integer index) {
    return (I) removeComposedOfLink(Ingredient.class, index);
  }
  /**
   * Finds the ingredient's index by equals, then asks swapComposedOfLinks to exchange it with its
   * neighbour in the chosen direction, returning that call's result.
   */
  public Boolean moveIngredient(Ingredient ingredient, Boolean toHigherIndex) {
    Integer from = null;
    for (Map.Entry<Integer, Ingredient> entry : getIngredients().entrySet()) {
      if (entry.getValue().equals(ingredient)) {
        from = entry.getKey();
        break;
      }
    }
    Boolean success = swapComposedOfLinks(Ingredient.class, from, toHigherIndex);
    return success;
  }

  /**
   * Builds a debug dump, one "index=edible descriptor" line per entry and "index=NULL" for empty
   * slots. The export loop uses it when an index is missing.
   */
  private String displayIngredients() {
    StringBuilder sb = new StringBuilder("Ingredient MAP:" + Lit.eol_c);

    for (Map.Entry<Integer, Ingredient> entry : getIngredients().entrySet()) {
      Ingredient i = entry.getValue();
      if (i == null) {
        sb.append(entry.getKey().toString() + "=NULL" + Lit.eol_c);
      } else {
        sb.append(entry.getKey().toString() + "=" + i.getEdibleDescriptor() + Lit.eol_c);
      }
    }

    return sb.toString();
  }

  @Override
  public Directions getDirections() { return (Directions) getProperty("directions"); }
  public void                 setDirections(Directions d) { setProperty("directions", d); }
  @Override
  public Nutrition getNutrition() { return getPossession(Nutrition.class); }
  /**
   * Adds an owns link without removing an existing nutrition. replaceNutrition is the path that
   * swaps one nutrition for another.
   */
  public void         setNutrition(Nutrition n) {
    addOwnsLink(n);
  }
  /**
   * The old nutrition is unlinked and discarded, without notification, before the new one is
   * linked, so getPossession afterwards finds only the new one.
   */
  private void replaceNutrition(Nutrition n) {
    Nutrition old = getNutrition();
    if (old != null) {
      removeOwnsLinks(old);
      old.discard(Boolean.FALSE);
    }
    setNutrition(n);
  }

  /**
   * Updates the nutrition of this recipe from the given nutrients, using the yield as portion;
   * creates the nutrition if there is none yet.
   */
  public Boolean
  updateNutrition(Collection<NutritionCoIf.NutrientComponents> nutrients) {
    // The create path always reports true. Only the update path returns Nutrition.update's own
    // result.
    Boolean success = true;
    Nutrition nutrition = getNutrition();
    if (nutrition == null) {
      // create nutrition rather than update nutrition
      setNutrition(Nutrition.create(getDescriptor(), null, getYield(), nutrients));
    }
    else {
      success = nutrition.update(null, getYield(), nutrients);
    }
    return success;
  }
  /**
   * Reports 0 when the recipe has no nutrition.
   */
  public Integer getNumberOfNutrientAmounts() {
    Integer count = 0;
    Nutrition nutrition = getNutrition();
    if (nutrition != null) {
      count = nutrition.getNutrientCount();
    }
    return count;
  }

  /**
   * The error count lives on the data request. getDataRequest creates the request when none is
   * cached, so the count is read from a fresh request in that case.
   */
  @Override
  public Integer getErrors() {
    MoData dr = (MoData) getDataRequest();
    return (dr == null) ? -1 : dr.getErrors();
  }
  @Override
  public void setErrors(Integer i) {
    MoData dr = (MoData) getDataRequest();
    if (dr != null) dr.setErrors(i);
  }

  /**
   * Returns the union of all ten tag sets, the rating and the FoodUnit keywords for the yield and
   * serving size unit roots. The HashSet collapses duplicates, and a lookup that finds nothing
   * adds nothing.
   */
  public Set<Keyword> getKeywords() {
    Set<Keyword> keywords = new HashSet<>();

    Keyword k = null;
    Set<? extends Tag> tags = null;

    if ((tags = categoryTags.get()) != null) keywords.addAll(tags);
    if ((tags = cookingStyleTags.get()) != null) keywords.addAll(tags);
    if ((tags = courseTags.get()) != null) keywords.addAll(tags);
    if ((tags = cuisineTags.get()) != null) keywords.addAll(tags);
    if ((tags = customTags.get()) != null) keywords.addAll(tags);
    if ((tags = dietTags.get()) != null) keywords.addAll(tags);
    if ((tags = dishTypeTags.get()) != null) keywords.addAll(tags);
    if ((tags = effectTags.get()) != null) keywords.addAll(tags);
    if ((tags = occasionTags.get()) != null) keywords.addAll(tags);
    if ((k = getRating()) != null) keywords.add(k);
    if ((tags = seasonalTags.get()) != null) keywords.addAll(tags);

    // add foodunits of yield and serving size
    if ((k = FoodUnit.getKeywordFromRoot(getYieldUnitName())) != null) keywords.add(k);
    if ((k = FoodUnit.getKeywordFromRoot(getServingSizeUnitName())) != null) keywords.add(k);

    return keywords;
  }

  /**
   * The no-argument save runs save(false), which passes false to any nutrition discard.
   */
  @Override
  public Boolean save() {
    return save(false);
  }
  /**
   * Copies the data request back into the vertex, validates it, persists it and announces the
   * result. It returns true after a successful save, and also for a compound recipe whatever the
   * base save returned. It returns false when validation fails or a non-compound save fails.
   */
  public Boolean save(Boolean notify) {
    Boolean success = false;
    // Residency is captured before anything is written, so the event afterwards tells an existing
    // recipe from a newly added one.
    Boolean resident = isResident();

    RecipeData dr = (RecipeData) getDataRequest();
    if (dr != null) {
      setDescriptor(dr.getDescriptor());
      setDescription(dr.getDescription());
      // The ingredients are rebuilt wholesale. All existing ingredient parts are discarded and new
      // ones are created from the request data at the keys it holds.
      updateIngredients(dr.getIngredients());
      setTimeUnitName(dr.getTimeUnitName());
      setPreparationTime(dr.getPreparationTime());
      setMixTime(dr.getMixTime());
      setPassiveTime(dr.getPassiveTime());
      setCookTime(dr.getCookTime());
      setYield(dr.getYield());
      setServingSize(dr.getServingSize());
      setRating(dr.getRating());
      setCategory(dr.getCategory());
      setCookingStyle(dr.getCookingStyle());
      setCourse(dr.getCourse());
      setCuisine(dr.getCuisine());
      setCustom(dr.getCustom());
      setDiet(dr.getDiet());
      setDishType(dr.getDishType());
      setEffect(dr.getEffect());
      setOccasion(dr.getOccasion());
      setSeasonal(dr.getSeasonal());
      setSource(dr.getSource());
      setUrls(dr.getUrls());
      setDirections(dr.getDirections());
      // The String overload keeps an unchanged profile, replaces a different one and drops it when
      // the descriptor is null or unresolved.
      setConversionProfile(dr.getConversionProfileDescriptor());

      // A request with nutrition data replaces the current nutrition with a freshly created one
      // that carries the request's outdated flag. A request without data discards the existing
      // nutrition, passing the notify flag.
      NutritionData data = (NutritionData) dr.getNutrition();
      if (data != null) {
        data.setOutdated(dr.isNutritionOutdated());
        replaceNutrition(Nutrition.create(data));
      }
      else {
        Nutrition n = getNutrition();
        if (n != null) {
          n.discard(notify);
        }
      }
    }

    // When validation fails, nothing is passed to super.save and false is returned, but the
    // properties copied above remain set on the vertex.
    Boolean isValid = isValid();

    if (isValid) {
        success = super.save();

        // A failed save of a non-compound recipe raises an error alert and a log entry. Every
        // other outcome, including any save of a compound recipe, is treated as success and fires
        // RECIPE_CHANGED or RECIPE_ADDED.
        if (!success && !isCompoundRecipe()) {
            String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_SAVE"), title_c,
                    getDescriptor());
            UiUtility.issueUserAlert(msg, title_c, "Unable to save", Alert.AlertType.ERROR);
            logger_c.error(msg);
        }
    
        else {
            success = true;
                if (resident) {
                    ControllerIf.fireEvent(AppEvent.RECIPE_CHANGED, new ArrayList<>(Arrays.asList(this)));
                }
                else {
                  // new recipe
                    ControllerIf.fireEvent(AppEvent.RECIPE_ADDED, new ArrayList<>(Arrays.asList(this)));
                }

      // check for supplemental conversion profile
      if (dr.isSupplementalCp()) {
        // A supplemental conversion profile named in the request is announced with PROFILE_ADDED
        // only when its descriptor resolves to a profile.
        ConversionProfile cp = ConversionProfile.get(dr.getConversionProfileDescriptor());
        if (cp != null) ControllerIf.fireEvent(AppEvent.PROFILE_ADDED, new ArrayList<>(Arrays.asList(cp)));
          } // supplemental cp
        } // save of recipe attempted and succeeded
    } // recipe is valid

    return success;
  }


  /**
   * Deletion passes two gates first. Then the request is marked for deletion, RECIPE_REMOVED
   * fires, and the real removal is queued for later. The returned value reflects only the gates,
   * not whether the deferred removal succeeds.
   */
  @Override
  public Boolean discard(Boolean notify) {

    Boolean success = true;

    Class<Ingredient> iClass = Ingredient.class;
    // Ingredients of other recipes that use this recipe block deletion outright, and the alert
    // reports how many there are.
    List<Ingredient> referencingIngredients = getUsers(iClass);
    Integer referenceCount = referencingIngredients.size();
    if (referenceCount > 0) {
      String msg = MessageFormat.format(TextI18n.getString("Controller.NOT_ALLOWED_DUE_TO_REFERENCE"),
          "Deletion", title_c, getDescriptor(), referenceCount, iClass.getSimpleName());
        UiUtility.issueUserAlert(msg, title_c, "Potential loss of data", Alert.AlertType.ERROR);
      success = false;
    }

    if (success) {
      // Other incoming links lead to a confirmation question only when notify is true. With notify
      // false, deletion goes ahead without asking.
      Integer count = getIncomingLinkCount();
      if (count > 0 && notify) {
        if (UiUtility.removeReferencedQuery(title_c, getDescriptor(), count)) success = true;
        else success = false;
      }
    }

    if (success) {
      RecipeData dr = (RecipeData) getDataRequest();
      if (dr != null) dr.setMarkedForDeletion(Boolean.TRUE);

        // The event fires before the vertex is gone, so listeners still see a readable recipe.
        ControllerIf.fireEvent(AppEvent.RECIPE_REMOVED, new ArrayList<>(Arrays.asList(this)));

    // the actual removal runs later on the FX application thread
      Platform.runLater(() -> {

        // discard linked vertices ...
        if (!discardLinkedVertices(notify)) {
          logger_c.error("Failure to discard linked vertices during recipe removal");
        }

        // discard recipe ...
        if (!super.discard(notify)) {
          logger_c.error("Failure to remove {}, {}", title_c, getDescriptor());
        }

        commit();
      });
    }

    return success;
  }

  /**
   * Keeps going after a failure so that every ingredient and the nutrition are all attempted. It
   * returns false if any one of them failed.
   */
  private Boolean discardLinkedVertices(Boolean notify) {
    Boolean success = true;

    Collection<? extends IngredientCoIf> ingredients = getIngredientCollection();
    for (IngredientCoIf i : ingredients) {
      if (!((Ingredient) i).discard(notify)) success = false;
    }

    Nutrition nutrition = getPossession(Nutrition.class);
    if (nutrition != null) {
      if (!nutrition.discard(notify)) success = false;
    }

    return success;
  }


  /**
   * The document type tag is both the root element name matched during import and the key under
   * which registerXmlParser adds the importer.
   */
  private final static String xmlDocTypeTagRecipes_c = ProvisionIf.getRecipesXmlDocType();
  @Override
  public void registerXmlParser() {
        // The singleton prototype is registered as the importer for recipe documents.
        Provision.getInstance().addImporter(xmlDocTypeTagRecipes_c, Recipe.getInstance());
  }
  @Override
  public String getProvisioningXmlFilename() {
    return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getRecipesFilename("");
  }
  /**
   * Chooses the import path by file extension. The comparisons use String.equals, so they are
   * exact and case-sensitive. An extension matching none of them falls through and yields an empty
   * list.
   */
  public List<RecipeCoIf> importRecipesXml(String fileName) {
    List<RecipeCoIf> recipes = new ArrayList<>();
    String extention = FilenameUtils.getExtension(fileName);
    if (extention.equals(ProvisionIf.getAppXmlFilenameExtension())) {
          // Application XML goes through importXml, which also fires RECIPES_CHANGED when any
          // recipe was read.
          List<? extends XmlImportable> ios = importXml(fileName);
          if (ios.size() > 0) {
        recipes = ios.stream().map(element -> (RecipeCoIf) element).collect(Collectors.toList());
          }
        }
    else if (extention.equals(ProvisionIf.getGrmtXmlFilenameExtension())) {
      recipes = RecipeGrmt.parseXMLGrmt(fileName);
        } else
  if (extention.equals(ProvisionIf.getMcbFilenameExtension())) {
      // These recognised but unsupported formats only post a status note and return the empty
      // list.
      ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"),
          ProvisionIf.getMcbFilenameExtension() + " file import"));
    return recipes;
        } else
  if (extention.equals(ProvisionIf.getMmFilenameExtension())) {
      ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"),
          ProvisionIf.getMmFilenameExtension() + " file import"));
    return recipes;
        } else
  if (extention.equals(ProvisionIf.getHtmlFilenameExtension())) {
      ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"),
          ProvisionIf.getHtmlFilenameExtension() + " file import"));
    return recipes;
        } else
  if (extention.equals(ProvisionIf.getTxtFilenameExtension())) {
      ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.NOT_YET_IMPLEMENTED"),
          ProvisionIf.getTxtFilenameExtension() + " file import"));
    return recipes;
        }

    if (logger_c.isDebugEnabled())
      recipes.forEach(r -> logger_c.debug("XML import complete for recipe (title = {})", r.getDescriptor()));

    return recipes;
  }

  /**
   * Runs the XmlAbled default import, then fires one RECIPES_CHANGED event for the whole batch
   * when it is not empty.
   */
  @Override
  public List<? extends XmlImportable> importXml(String fileName) {
    List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
    if (ios.size() > 0) {
      List<RecipeCoIf> recipes = ios.stream().map(r -> (RecipeCoIf) r).collect(Collectors.toList());
      ControllerIf.fireEvent(AppEvent.RECIPES_CHANGED, recipes);
    }
    return ios;
  }

  /**
   * Parses a recipes document into RecipeData requests without saving them. The outer loop skips
   * ahead to the root element, and the inner loop handles that element's children until its end
   * tag sets done, which stops both loops.
   */
  @Override
    public List<? extends XmlImportable> importEssenseXml(InputStream is) {
        List<RecipeData> recipes = new ArrayList<>();
        Boolean done = Boolean.FALSE;
        XMLEvent xmlEvent = null;
        String tag = null;
        Integer rid = 0;
  Integer version = 0;
        Integer supportedVersion = Provision.getInstance().getXmlVersionSupported();
        javax.xml.stream.XMLInputFactory xmlInputFactory = javax.xml.stream.XMLInputFactory.newInstance();
        // Coalescing delivers each element's text as a single event. External entities are turned
        // off, so entity references are not fetched from outside the stream.
        xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        try {
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
            while (xmlEventReader.hasNext() && !done) {
                xmlEvent = xmlEventReader.nextEvent();
                if (xmlEvent.isStartElement()) {
                    tag = XmlImportable.readStartTag(xmlEvent);
                    if (tag.equalsIgnoreCase(xmlDocTypeTagRecipes_c)) {
                        logParseStarted(xmlDocTypeTagRecipes_c);
                        while (xmlEventReader.hasNext() && !done) {
                            xmlEvent = xmlEventReader.nextEvent();
                            if (xmlEvent.isStartElement()) {
                                tag = XmlImportable.readStartTag(xmlEvent);
                                switch (tag) {
                                    case "version":
                                        // The version element must come before the recipes to take
                                        // effect. Recipes read before it are parsed with version
                                        // 0.
                                        version = importVersion(xmlEventReader);
                                        break;
                                    case "recipe":
                                        // A missing id attribute gives -1. A non-numeric id makes
                                        // Integer.parseInt throw NumberFormatException, which the
                                        // XMLStreamException handler below does not catch.
                                        javax.xml.stream.events.Attribute recipeIdAttr =
                                          xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                                        if (recipeIdAttr != null) rid = Integer.parseInt(recipeIdAttr.getValue());
                                        else rid = -1;
                                        RecipeData dr = parseXMLRecipe(version, supportedVersion, xmlEventReader, rid);
                                    if (dr != null) {
                                          String descriptor = dr.getDescriptor();
                                          // A recipe whose descriptor already exists in the
                                          // database is logged and skipped. Duplicates within the
                                          // same file are not compared with each other here.
                                          if (Recipe.get(descriptor) == null) recipes.add(dr);
                                          else logDuplicateDetected(title_c, rid, descriptor);
                                        }
                                        break;
                                    default:
                                        XmlImportable.logImportUnknown(logger_c, tag, title_c, "Unknown captain", rid);
                                        break;
                                }
                            } else if (xmlEvent.isEndElement()) {
                                tag = XmlImportable.readEndTag(xmlEvent);
                                if (tag.equalsIgnoreCase(xmlDocTypeTagRecipes_c)) {
                                    done = true;
                                    logParseFinished(xmlDocTypeTagRecipes_c);
                                }
                            }
                        }
                    }
                }
            }
        } catch (XMLStreamException e) {
            // A malformed stream is logged, and the recipes parsed before the error are still
            // homed and returned.
            Utility.logException(e);
        }

        // Ingredient.homeOrphans runs over the parsed requests, and its result replaces the static
        // set of unresolved recipes.
        unfulfilledRecipes = Ingredient.homeOrphans(recipes);
        if (logger_c.isInfoEnabled()) logger_c.info("unfulfilledRecipes after homing attempt = {}", unfulfilledRecipes);

        return recipes;
    }

    /**
     * Reads the children of one recipe element until its end tag. The request is created only when
     * the title element is read, so title must come before every other child. The method returns
     * null when no title appears.
     */
    private static RecipeData
    parseXMLRecipe(Integer version, Integer supportedVersion, XMLEventReader xmlEventReader, Integer rid)
            throws XMLStreamException {

        Boolean success = Boolean.FALSE;
        XMLEvent xmlEvent = null;
        String tag = null;
        RecipeData dr = null;
  Float yieldQuantity = null;
        String yieldUnitName = null;
  Float servingSizeQuantity = null;
        String servingSizeUnitName = null;

        while (xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                switch (tag) {
                    case "title":
                        String descriptor = XmlImportable.read(xmlEventReader, "");
                        dr = Recipe.createDataRequest(descriptor);
                        break;
                    case "description":
                        dr.setDescription(XmlImportable.read(xmlEventReader, ""));
                        break;
                    case "timeUnitName":
                        dr.setTimeUnitName(XmlImportable.read(xmlEventReader, ""));
                        break;
          case "preparationTime":
           dr.setPreparationTime(XmlImportable.read(xmlEventReader, 0f));
           break;
          case "mixTime":
            dr.setMixTime(XmlImportable.read(xmlEventReader, 0f));
            break;
          case "passiveTime":
            dr.setPassiveTime(XmlImportable.read(xmlEventReader, 0f));
            break;
          case "cookTime":
            dr.setCookTime(XmlImportable.read(xmlEventReader, 0f));
                        break;
                    case "yield":
                        // From the single-tag format onwards, yield is a nested amount element.
                        // Older files give only the quantity here and the unit later in yieldUnit.
                        if (version >= xmlVersion_SingleTagPerClass_c) {
                            AmountComponents ac = XmlImportable.getAmount(version, xmlEventReader, "yield", logger_c,
                                    dr.getDescriptor());
                            yieldUnitName = ac.getUnitName();
                            if (!dr.setYield(ac.getQuantity(), yieldUnitName)) {
                                dr.pegImportError(logger_c, title_c, rid, "yield amount", "quantity",
                                        Utility.out(ac.getQuantity()), "unitName", yieldUnitName);
                            }
                        } else yieldQuantity = XmlImportable.read(xmlEventReader, 0f);
                        break;
                    case "servingSize":
                        if (version >= xmlVersion_SingleTagPerClass_c) {
                            AmountComponents ac = XmlImportable.getAmount(version, xmlEventReader, "servingSize",
                                    logger_c, dr.getDescriptor());
                            servingSizeUnitName = ac.getUnitName();
                            if (!dr.setServingSize(ac.getQuantity(), servingSizeUnitName)) {
                                dr.pegImportError(logger_c, title_c, rid, "serving size amount", "quantity",
                                        Utility.out(ac.getQuantity()), "unitName", servingSizeUnitName);
                            }
                        } else servingSizeQuantity = XmlImportable.read(xmlEventReader, 0f);
                        break;
                    // The profile is checked against the serving size and yield unit names seen so
                    // far, so it must follow those elements. A rejected or unknown profile is
                    // reported and not set.
                    case "conversionProfile":
                        String cpDescriptor = XmlImportable.read(xmlEventReader, "");
                        if (!cpDescriptor.isBlank()) {
                            ConversionProfile cp = ConversionProfile.get(cpDescriptor);
                            if (cp != null && cp.supports(servingSizeUnitName, yieldUnitName)) {
                                dr.setConversionProfileDescriptor(cp.getDescriptor());
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "conversionProfile", cpDescriptor);
                            }
                        }
                        break;
                    // Accepts a parsable integer. The unrated value sets nothing, and any other
                    // value is looked up by Rating.getViaValue. Unparsable text or an unknown
                    // value is reported as an import error.
                    case "rating":
                        success = false;
                        String rDescriptor = XmlImportable.read(xmlEventReader, "");
                        if (NumberUtils.isParsable(rDescriptor)) {
                            Integer rValue = Integer.parseInt(rDescriptor);
                            if (unratedValue_c == rValue) {
                                success = true;
                            } else {
                                Rating rating = Rating.getViaValue(rValue);
                                if (rating != null) {
                                    dr.setRating(rating);
                                    success = true;
                                }
                            }
                        }
                        if (!success) {
                            dr.pegImportError(logger_c, title_c, rid, "rating", rDescriptor);
                        }
                        break;
                    // Each grouped keyword is looked up among the existing keywords. Unknown
                    // descriptors are reported and never created here.
                    case "categories":
                        LinkedHashSet<String> tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "categories", "category");
                        for (String tDescriptor : tagDescriptors) {
                            Category category = Category.get(tDescriptor);
                            if (category != null) {
                                dr.addCategory(category);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "category", tDescriptor);
                            }
                        }
                        break;
                    case "cookingStyles":
                        tagDescriptors = parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "cookingStyles",
                                "cookingStyle");
                        for (String tDescriptor : tagDescriptors) {
                            CookingStyle cookingStyle = CookingStyle.get(tDescriptor);
                            if (cookingStyle != null) {
                                dr.addCookingStyle(cookingStyle);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "cookingStyle", tDescriptor);
                            }
                        }
                        break;
                    case "courses":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "courses", "course");
                        for (String tDescriptor : tagDescriptors) {
                            Course course = Course.get(tDescriptor);
                            if (course != null) {
                                dr.addCourse(course);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "course", tDescriptor);
                            }
                        }
                        break;
                    case "cuisines":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "cuisines", "cuisine");
                        for (String tDescriptor : tagDescriptors) {
                            Cuisine cuisine = Cuisine.get(tDescriptor);
                            if (cuisine != null) {
                                dr.addCuisine(cuisine);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "cuisine", tDescriptor);
                            }
                        }
                        break;
                    case "customs":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "customs", "custom");
                        for (String tDescriptor : tagDescriptors) {
                            Custom custom = Custom.get(tDescriptor);
                            if (custom != null) {
                                dr.addCustom(custom);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "custom", tDescriptor);
                            }
                        }
                        break;
                    case "diets":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "diets", "diet");
                        for (String tDescriptor : tagDescriptors) {
                            Diet diet = Diet.get(tDescriptor);
                            if (diet != null) {
                                dr.addDiet(diet);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "diet", tDescriptor);
                            }
                        }
                        break;
                    case "dishTypes":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "dishTypes", "dishType");
                        for (String tDescriptor : tagDescriptors) {
                            DishType dishType = DishType.get(tDescriptor);
                            if (dishType != null) {
                                dr.addDishType(dishType);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "dishType", tDescriptor);
                            }
                        }
                        break;
                    case "effects":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "effects", "effect");
                        for (String tDescriptor : tagDescriptors) {
                            Effect effect = Effect.get(tDescriptor);
                            if (effect != null) {
                                dr.addEffect(effect);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "effect", tDescriptor);
                            }
                        }
                        break;
                    case "occasions":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "occasions", "occasion");
                        for (String tDescriptor : tagDescriptors) {
                            Occasion occasion = Occasion.get(tDescriptor);
                            if (occasion != null) {
                                dr.addOccasion(occasion);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "occasion", tDescriptor);
                            }
                        }
                        break;
                    case "seasonals":
                        tagDescriptors =
                                parseXMLTags(version, xmlEventReader, dr.getDescriptor(), "seasonals", "seasonal");
                        for (String tDescriptor : tagDescriptors) {
                            Seasonal seasonal = Seasonal.get(tDescriptor);
                            if (seasonal != null) {
                                dr.addSeasonal(seasonal);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "seasonal", tDescriptor);
                            }
                        }
                        break;
                    case "source":
                        String source = XmlImportable.read(xmlEventReader, "");
                        if (source != null) dr.setSource(source);
                        else dr.pegImportError(logger_c, title_c, rid, "source", source);
                        break;
                    case "urls":
                        success = parseXMLUrls(dr, version, xmlEventReader, dr.getDescriptor());
                        break;
                    case "ingredients":
                        // The original ingredient count is recorded right after parsing, so it
                        // matches what the file supplied.
                        success = Ingredient.parseXML(dr, version, xmlEventReader);
                        dr.setIngredientCountOrig(dr.getIngredientCount());
                        break;
                    case "ingredientLines":
                        success = Ingredient.parseXmlIngredientLines(dr, xmlEventReader);
                        dr.setIngredientCountOrig(dr.getIngredientCount());
                        break;
                    case "directions":
                        dr.setDirections(Directions.parseXML(xmlEventReader));
                        break;
                    case "nutrition":
                        NutritionData nutrition =
                                Nutrition.parseXML(dr, version, xmlEventReader, dr.getDescriptor());
                        if (nutrition != null) {
                            if (nutrition.getState().contains("o")) dr.setYieldOrig(null);
                            dr.setNutrition(nutrition);
                        } else {
                            dr.pegImportError(logger_c, title_c, rid, "nutrition", null);
                        }
                        break;
                    // Keyword elements outside a group wrapper are accepted too. Null text is
                    // skipped silently, while an unknown descriptor is reported.
                    case "category":
                        String cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Category category = Category.get(cDescriptor);
                            if (category != null) dr.addCategory(category);
                            else dr.pegImportError(logger_c, title_c, rid, "category", cDescriptor);
                        }
                        break;
                    case "cookingStyle":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            CookingStyle cookingStyle = CookingStyle.get(cDescriptor);
                            if (cookingStyle != null) dr.addCookingStyle(cookingStyle);
                            else dr.pegImportError(logger_c, title_c, rid, "cookingStyle", cDescriptor);
                        }
                        break;
                    case "course":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Course course = Course.get(cDescriptor);
                            if (course != null) dr.addCourse(course);
                            else dr.pegImportError(logger_c, title_c, rid, "course", cDescriptor);
                        }
                        break;
                    case "cuisine":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Cuisine cuisine = Cuisine.get(cDescriptor);
                            if (cuisine != null) dr.addCuisine(cuisine);
                            else dr.pegImportError(logger_c, title_c, rid, "cuisine", cDescriptor);
                        }
                        break;
                    case "custom":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (Strings.isNotBlank(cDescriptor)) {
                            Custom custom = Custom.get(cDescriptor);
                            // Custom keywords are the exception. When the descriptor is unknown
                            // and no recipe with this descriptor exists yet, the keyword is
                            // created and committed at once. Blank text is skipped.
                            if (custom == null && Recipe.get(dr.getDescriptor()) == null) {
                                // recipe not yet in DB, create keywords now
                                custom = Custom.create(cDescriptor);
                                if (custom != null) {
                                    DbGraphIf.getInstance().commitTransaction();
                                }
                            }
                            if (custom != null) {
                                dr.addCustom(custom);
                            } else {
                                dr.pegImportError(logger_c, title_c, rid, "custom", cDescriptor);
                            }
                        }
                        break;
                    case "diet":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Diet diet = Diet.get(cDescriptor);
                            if (diet != null) dr.addDiet(diet);
                            else dr.pegImportError(logger_c, title_c, rid, "diet", cDescriptor);
                        }
                        break;
                    case "dishType":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            DishType dishType = DishType.get(cDescriptor);
                            if (dishType != null) dr.addDishType(dishType);
                            else dr.pegImportError(logger_c, title_c, rid, "dishType", cDescriptor);
                        }
                        break;
                    case "effect":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Effect effect = Effect.get(cDescriptor);
                            if (effect != null) dr.addEffect(effect);
                            else dr.pegImportError(logger_c, title_c, rid, "effect", cDescriptor);
                        }
                        break;
                    case "occasion":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Occasion occasion = Occasion.get(cDescriptor);
                            if (occasion != null) dr.addOccasion(occasion);
                            else dr.pegImportError(logger_c, title_c, rid, "occasion", cDescriptor);
                        }
                        break;
                    case "seasonal":
                        cDescriptor = XmlImportable.read(xmlEventReader);
                        if (cDescriptor != null) {
                            Seasonal seasonal = Seasonal.get(cDescriptor);
                            if (seasonal != null) dr.addSeasonal(seasonal);
                            else dr.pegImportError(logger_c, title_c, rid, "seasonal", cDescriptor);
                        }
                        break;
                    // Old-format unit elements pair with the quantity held from the earlier yield
                    // or servingSize element. A missing quantity is passed on as null.
                    case "yieldUnit": // format before xmlVersion_SingleTagPerClass_c
                        yieldUnitName = XmlImportable.read(xmlEventReader, "");
                        if (!dr.setYield(yieldQuantity, yieldUnitName)) {
                            dr.pegImportError(logger_c, title_c, rid, "yield amount", "quantity",
                                    Utility.out(yieldQuantity), "yieldUnit", yieldUnitName);
                        }
                        break;
                    case "servingSizeUnit": // format before xmlVersion_SingleTagPerClass_c
                        servingSizeUnitName = XmlImportable.read(xmlEventReader, "");
                        if (!dr.setServingSize(servingSizeQuantity, servingSizeUnitName)) {
                            dr.pegImportError(logger_c, title_c, rid, "serving size amount", "quantity",
                                    Utility.out(servingSizeQuantity), "servingSizeUnit", servingSizeUnitName);
                        }
                        break;
                    default:
                        XmlImportable.logImportUnknown(logger_c, tag, title_c, dr.getDescriptor(), rid);
                        break;
                }
            }
            else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                // Only the recipe end tag stops the loop. End tags of other elements are passed
                // over.
                if (tag.equals("recipe")) break;
            }
        }

        return dr;
}

    /**
     * Collects the non-blank text of each itemTag child until the groupTag end tag, ignoring any
     * other child. The LinkedHashSet keeps file order and drops repeats, so two identical category
     * elements "Soup" yield the single entry "Soup".
     */
    private static LinkedHashSet<String> parseXMLTags(Integer version, XMLEventReader xmlEventReader,
            String parentDescriptor, String groupTag, String itemTag) throws XMLStreamException {

        LinkedHashSet<String> tags = new LinkedHashSet<>();
        XMLEvent xmlEvent = null;
        String elementTag = null;
  Integer cnt = 0;

        while (xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                elementTag = XmlImportable.readStartTag(xmlEvent);
                if (elementTag.equals(itemTag)) {
                    String tag = XmlImportable.read(xmlEventReader, "");
                    if (Strings.isNotBlank(tag)) {
                        tags.add(tag);
                    }
                }
            } else if (xmlEvent.isEndElement()) {
                elementTag = XmlImportable.readEndTag(xmlEvent);
                if (elementTag.equals(groupTag)) break;
            }
        }
        return tags;
    }

    /**
     * Each url element's id attribute is remembered, and the following name is added only if it
     * parses as a URL and the id lies between 1 and the maximum. A url without an id reuses the
     * last id seen. The method returns true whenever no exception occurs.
     */
    static
  private Boolean parseXMLUrls(RecipeData dr, Integer version, XMLEventReader xmlEventReader,
                              String parentDescriptor) throws XMLStreamException {

    Boolean success = true;
    XMLEvent xmlEvent = null;
    String tag = null;
    Integer id = 0;

    while (xmlEventReader.hasNext()) {
      xmlEvent = xmlEventReader.nextEvent();
      if (xmlEvent.isStartElement()) {
        tag = XmlImportable.readStartTag(xmlEvent);
        if (tag.equals("url")) {
          javax.xml.stream.events.Attribute idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
          if (idAttr != null) id = Integer.parseInt(idAttr.getValue());
        }
        else if (tag.equals("name")) {
                    URL url = Utility.toUrl(XmlImportable.read(xmlEventReader, ""));
          if (url != null && id >= 1 && id <= RecipeData.maxNumURLs_c) dr.addUrl(url);
        }
      } else if (xmlEvent.isEndElement()) {
        tag = XmlImportable.readEndTag(xmlEvent);
        if (tag.equals("urls")) break;
      }
    }
    return success;
  }


  /**
   * Returns null without calling the deserializer when resourceName is null or the text is blank.
   */
  public static RecipeImpl deserializeSchema(String jsonSchemaText, Boolean isUrl, String resourceName) {
    RecipeImpl jdr = null;
    if (resourceName != null && Strings.isNotBlank(jsonSchemaText)) {
      jdr = Schema.getInstance().deserialize(jsonSchemaText, isUrl, resourceName);
    }
    return jdr;
  }

  /**
   * Returns a recipe data request for a deserialized schema recipe. If a recipe with the
   * same descriptor already exists, a timestamped descriptor is used instead.
   */
  public static RecipeData
  importSchema(URL url, RecipeImpl jdr, String resourceName) {
    RecipeData dr = null;

    if (jdr != null) {
      String descriptor = ScUtility.getRecipeDescriptor(jdr);

      // When the descriptor clashes with an existing recipe, a status note is posted and a
      // timestamped descriptor is used instead. When there is no clash, null is passed on to
      // RecipeData.create.
      Recipe eRecipe = Recipe.get(descriptor);
      if (eRecipe == null) {
        descriptor = null;
      } else {
        ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.DESCRIPTOR_ALREADY_EXISTS"), title_c, descriptor));
        descriptor = ProvisionIf.timestamp(descriptor, "");
      }
      dr = RecipeData.create(url, jdr, descriptor, resourceName);
    }

    return dr;
  }


  /**
   * Writes one recipe element in the same child order that recipeItems_c declares and
   * parseXMLRecipe reads. Its id comes from the shared counter, so ids run on across every recipe
   * written since the last setObjectId.
   */
  @Override
  public void exportEssenceXml() throws Exception {
    createStartElementWithAttribute("", "", "recipe", "id", getNextObjectId().toString(), noTab_c, oneEol_c);

    createNode("title",              getDescriptor());
    createNode("description",        getDescription());
    createNode("timeUnitName",       getTimeUnitName());
    createNode("preparationTime",    getPreparationTime().toString());
    createNode("mixTime",            getMixTime().toString());
    createNode("passiveTime",        getPassiveTime().toString());
    createNode("cookTime",           getCookTime().toString());
    exportAmount(getYield(), "", "", "yield", oneTab_c, oneEol_c);
    exportAmount(getServingSize(), "", "", "servingSize", oneTab_c, oneEol_c);
    ConversionProfile cp = getConversionProfile();
    if (cp != null) createNode("conversionProfile", cp.getDescriptor());
    // The rating is written as its numeric value, which parseXMLRecipe reads back through
    // Rating.getViaValue.
    createNode("rating",             getRatingValue().toString());
    exportTags("categories", "category", getCategoryDescriptors(), oneTab_c, true);
    exportTags("cookingStyles", "cookingStyle", getCookingStyleDescriptors(), oneTab_c, true);
    exportTags("courses", "course", getCourseDescriptors(), oneTab_c, true);
    exportTags("cuisines", "cuisine", getCuisineDescriptors(), oneTab_c, true);
    exportTags("customs", "custom", getCustomDescriptors(), oneTab_c, true);
    exportTags("diets", "diet", getDietDescriptors(), oneTab_c, true);
    exportTags("dishTypes", "dishType", getDishTypeDescriptors(), oneTab_c, true);
    exportTags("effects", "effect", getEffectDescriptors(), oneTab_c, true);
    exportTags("occasions", "occasion", getOccasionDescriptors(), oneTab_c, true);
    exportTags("seasonals", "seasonal", getSeasonalDescriptors(), oneTab_c, true);
    createNode("source",             getSource());
    Integer numberOfUrls = getNumberUrls();
    // URL ids are written 1-based, which matches the 1-to-maximum range that parseXMLUrls accepts.
    if (numberOfUrls > 0) {
      createStartElement("", "", "urls", oneTab_c, oneEol_c);
      for (Integer i = 0; i < numberOfUrls; i++) {
        Integer urlId = i+1;
        createStartElementWithAttribute("", "", "url", "id", urlId.toString(), twoTabs_c, oneEol_c);
        createNode("name", getUrlString(i), twoTabs_c, noEol_c);
        createEndElement("", "", "url", twoTabs_c, oneEol_c);
      }
      createEndElement("", "", "urls", oneTab_c, oneEol_c);
    }

    createStartElement("", "", "ingredients", oneTab_c, oneEol_c);
    Integer numIngredients = getIngredientCount();
    // Ingredients are exported by 1-based index up to the count. A missing index is logged
    // together with the ingredient dump, and the export continues.
    for (Integer i = 1; i <= numIngredients; i++) {
      Ingredient ing = getIngredient(i);
      if (ing != null) {
        ing.xmlExportEssence(this, i, twoTabs_c);
      }
      else if (logger_c.isErrorEnabled())
        logger_c.error("In recipe, {}, ingredient i, {} (out of {}), is null for set: {}",
          getDescriptor(), i, numIngredients, displayIngredients());
    }
    createEndElement("", "", "ingredients", oneTab_c, oneEol_c);

    // Directions come after the ingredients and are always written. Nutrition follows only when
    // the recipe has some.
    getDirections().xmlExportEssence(this);
    Nutrition nutrition = getNutrition();
    if (nutrition != null) nutrition.xmlExportEssence(this, oneTab_c);

    createEndElement("", "", "recipe", noTab_c, oneEol_c);
  }

    /**
     * The second value of each item is a DTD occurrence marker: "+" means one or more, "*" zero or
     * more and "?" optional. The items with null carry none.
     */
    final static QualifiedItem[] appRecipeItems_c = {
      new QualifiedItem("version", null),
      new QualifiedItem("recipe", "+"),

    };
    /**
     * The child order here matches exportEssenceXml's output. "(ingredients|ingredientLines)" lets
     * a recipe use either ingredient format.
     */
    final static QualifiedItem[] recipeItems_c = {
            new QualifiedItem("title", null),
            new QualifiedItem("description", "*"),
            new QualifiedItem("timeUnitName", "*"),
            new QualifiedItem("preparationTime", "*"),
            new QualifiedItem("mixTime", "*"),
            new QualifiedItem("passiveTime", "*"),
            new QualifiedItem("cookTime", "*"),
            new QualifiedItem("yield", null),
            new QualifiedItem("servingSize", null),
            new QualifiedItem("conversionProfile", "?"),
            new QualifiedItem("rating", "*"),

            new QualifiedItem("categories", "?"),
            new QualifiedItem("cookingStyles", "?"),
            new QualifiedItem("courses", "?"),
            new QualifiedItem("cuisines", "?"),
            new QualifiedItem("customs", "?"),
            new QualifiedItem("diets", "?"),
            new QualifiedItem("dishTypes", "?"),
            new QualifiedItem("effects", "?"),
            new QualifiedItem("occasions", "?"),
            new QualifiedItem("seasonals", "?"),

            new QualifiedItem("source", "*"),
            new QualifiedItem("urls", "*"),
            new QualifiedItem("(ingredients|ingredientLines)", null),
            new QualifiedItem("directions", null),
            new QualifiedItem("nutrition", "*"),
    };
    final static QualifiedItem[] ingredientItems_c = {
            new QualifiedItem("quantity", null),
            new QualifiedItem("unitName", null),
            new QualifiedItem("(food|recipeReference)", null),
            new QualifiedItem("varieties", "*"),
            new QualifiedItem("attributes", "*"),
            new QualifiedItem("annotation", "*"),
            new QualifiedItem("optional", "*"),
            new QualifiedItem("stage", "*"),
    };
      final static QualifiedItem[] directionItems_c = {
              new QualifiedItem("instructions", null),
              new QualifiedItem("modifications", "*"),
              new QualifiedItem("notes", "*"),
      };
      final static QualifiedItem[] nutritionItems_c = {
              new QualifiedItem("state", "?"),
              new QualifiedItem("portion", null),
              new QualifiedItem("nutrients", null),
      };


    /**
     * Builds the full DTD. It starts with the application root, then declares recipe with its
     * children, followed by the ingredient, directions and nutrition structures. amountItems_c and
     * nutrientItems_c describe the shared amount and nutrient elements.
     */
    public static String createXmlDtd() {
        StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagRecipes_c, appRecipeItems_c);

        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "recipe", recipeItems_c);
        XmlExportable.appendItemToDtd(sb, "title");
        XmlExportable.appendItemToDtd(sb, "description");
        XmlExportable.appendItemToDtd(sb, "timeUnitName");
        XmlExportable.appendItemToDtd(sb, "preparationTime");
        XmlExportable.appendItemToDtd(sb, "mixTime");
        XmlExportable.appendItemToDtd(sb, "passiveTime");
        XmlExportable.appendItemToDtd(sb, "cookTime");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "yield", amountItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "servingSize", amountItems_c);
        XmlExportable.appendItemToDtd(sb, "conversionProfile");
        XmlExportable.appendItemToDtd(sb, "rating");
        XmlExportable.appendGroupItemToDtd(sb, "categories", "category");
        XmlExportable.appendGroupItemToDtd(sb, "cookingStyles", "cookingStyle");
        XmlExportable.appendGroupItemToDtd(sb, "courses", "course");
        XmlExportable.appendGroupItemToDtd(sb, "cuisines", "cuisine");
        XmlExportable.appendGroupItemToDtd(sb, "customs", "custom");
        XmlExportable.appendGroupItemToDtd(sb, "diets", "diet");
        XmlExportable.appendGroupItemToDtd(sb, "dishTypes", "dishType");
        XmlExportable.appendGroupItemToDtd(sb, "effects", "effect");
        XmlExportable.appendGroupItemToDtd(sb, "occasions", "occasion");
        XmlExportable.appendGroupItemToDtd(sb, "seasonals", "seasonal");
        XmlExportable.appendItemToDtd(sb, "source");
        XmlExportable.appendGroupToDtd(sb, "urls", "url");
        XmlExportable.appendGroupToDtd(sb, "url", "name");
        XmlExportable.appendItemToDtd(sb, "name");

        XmlExportable.appendGroupToDtd(sb, "ingredients", "ingredient");
        XmlExportable.appendGroupItemToDtd(sb, "ingredientLines", "ingredientLine");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "ingredient", ingredientItems_c);
        XmlExportable.appendItemToDtd(sb, "quantity");
        XmlExportable.appendItemToDtd(sb, "unitName");
        XmlExportable.appendItemToDtd(sb, "food");
        XmlExportable.appendItemToDtd(sb, "recipeReference");
        XmlExportable.appendGroupItemToDtd(sb, "varieties", "variety");
        XmlExportable.appendGroupItemToDtd(sb, "attributes", "attribute");
        XmlExportable.appendItemToDtd(sb, "annotation");
        XmlExportable.appendItemToDtd(sb, "optional");
        XmlExportable.appendItemToDtd(sb, "stage");

        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "directions", directionItems_c);
        XmlExportable.appendItemToDtd(sb, "instructions");
        XmlExportable.appendItemToDtd(sb, "modifications");
        XmlExportable.appendItemToDtd(sb, "notes");

        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrition", nutritionItems_c);
        XmlExportable.appendItemToDtd(sb, "state");
      XmlExportable.appendGroupQualifiedItemsToDtd(sb, "portion", amountItems_c);
      XmlExportable.appendGroupToDtd(sb, "nutrients", "nutrient");
      XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrient", nutrientItems_c);

      // appendItemWidToDtd is applied to recipe, url, ingredient, ingredientLine and nutrient. Of
      // these, exportEssenceXml writes recipe and url with an id attribute.
      XmlExportable.appendItemWidToDtd(sb, "recipe");
      XmlExportable.appendItemWidToDtd(sb, "url");
      XmlExportable.appendItemWidToDtd(sb, "ingredient");
      XmlExportable.appendItemWidToDtd(sb, "ingredientLine");
      XmlExportable.appendItemWidToDtd(sb, "nutrient");
      // The doctype is closed last, after every element has been declared.
      sb.append(XmlExportable.dtdDoctypeClose_c);

        return sb.toString();
    }
}
