/*
 * Turns a parsed schema.org recipe object into plain strings, numbers and small records the
 * application can store. Text properties such as category, cuisine, name and description are read
 * from the single-value accessor first and from the list accessor as fallback, with list entries
 * stripped and joined by commas. Instructions are assembled by walking sections, steps and tips
 * through the overloaded get methods, which call one another recursively and number steps when
 * there are several. Nutrition, times and dates come back as records, with unitless nutrient
 * amounts given a unit through scrubAmount. Calls share no state apart from the logger and a fixed
 * word list used for yields, so they may run in any order.
 */
package org.prisavel.cuttingboard.io.network.schema;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.network.schema.datatype.DurationAmount;
import org.prisavel.cuttingboard.io.network.schema.datatype.EnergyAmount;
import org.prisavel.cuttingboard.io.network.schema.datatype.MassAmount;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.schema.model.AggregateRating;
import org.schema.model.DefinedTerm;
import org.schema.model.Energy;
import org.schema.model.HowToSection;
import org.schema.model.HowToStep;
import org.schema.model.HowToTip;
import org.schema.model.Mass;
import org.schema.model.MediaObject;
import org.schema.model.NutritionInformation;
import org.schema.model.QuantitativeValue;
import org.schema.model.RestrictedDiet;
import org.schema.model.datatype.Date;
import org.schema.model.datatype.DateTime;
import org.schema.model.datatype.Text;
import org.schema.model.datatype.URL;
import org.schema.model.impl.RecipeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Utility for extracting data from Schema constructs
public final class ScUtility {

  /**
   * Class of the code that performs the lookup, passed to the logger factory below to name the
   * logger.
   */
  public final static Class<Recipe> class_c = (Class<Recipe>)
      MethodHandles.lookup().lookupClass();
  /**
   * Debug output in this class is guarded by isDebugEnabled, so argument expressions such as
   * getSimpleName calls run only when debug logging is on.
   */
  private static final Logger logger = LoggerFactory.getLogger(class_c);

  //region RecipeImpl Data Extractors
// Extract Category from Recipe schema
  public static String getRecipeCategory(RecipeImpl ri) {
    // Returns the stripped single category when present, otherwise the list joined by commas
    // without spaces, e.g. [" Dinner", "Main "] gives "Dinner,Main"; null when neither accessor
    // has a value.
    String value = null;
    Text t;
    List<Text> ts;
    if ((t = ri.getRecipeCategory()) != null) {
      value = get(t);
    }
    else if ((ts = ri.getRecipeCategoryList()) != null) {
      value = stringifyText(ts);
    }
    return value;
  }

  // Extract Cooking Method from Recipe schema
  public static String getRecipeCookingMethod(RecipeImpl ri) {
    // Same single-then-list order as the category extractor; a list of ["Baking", "Frying"]
    // becomes "Baking,Frying".
    String value = null;
    Text t;
    List<Text> ts;
    if ((t = ri.getCookingMethod()) != null) {
      value = get(t);
    }
    else if ((ts = ri.getCookingMethodList()) != null) {
      value = stringifyText(ts);
    }
    return value;
  }

  // Extract Cuisine from Recipe schema
  public static String getRecipeCuisine(RecipeImpl ri) {
    // Same order again; the single cuisine wins even when a list is also present.
    String value = null;
    Text t;
    List<Text> ts;
    if ((t = ri.getRecipeCuisine()) != null) {
      value = get(t);
    }
    else if ((ts = ri.getRecipeCuisineList()) != null) {
      value = stringifyText(ts);
    }
    return value;
  }

  // Extract Suitable for Diet from Recipe schema
  public static String getRecipeSuitableForDiet(RecipeImpl ri) {
    // Reads the list accessor alone; each non-null diet's string form loses its first "Diet", so a
    // value printing as "VeganDiet" becomes "Vegan". Null when the list is absent, empty string
    // when every entry is null.
    String value = null;
    List<RestrictedDiet> rds;
    if ((rds = ri.getSuitableForDietList()) != null) {
      StringBuffer sb = new StringBuffer();
      for (RestrictedDiet rd : rds) {
        if (rd != null) {
          // The comma goes before every kept entry after the first, so skipped nulls leave no
          // empty slots.
          if (sb.length() > 0) sb.append(",");
          String qualifiedValue = rd.toString().replaceFirst("Diet", "");
          sb.append(qualifiedValue);
        }
      }
      value = sb.toString();
    }
    return value;
  }

  // Extract Recipe description from Recipe schema
  public static String getRecipeDescription(RecipeImpl ri) {
    // Unlike the name extractor, the result is HTML-unescaped, so "Salt &amp; pepper" becomes
    // "Salt & pepper"; a null value passes through unescapeHtml4 as null.
    String value = null;
    Text t;
    List<Text> ts;
    // We want the single instance here, rather than the list, so starting with that
    if ((t = ri.getDescription()) != null) {
      value = get(t);
    }
    else if ((ts = ri.getDescriptionList()) != null) {
      // From a list only the first description is kept, not a joined string.
      value = get(ts.getFirst());
    }
    value = StringEscapeUtils.unescapeHtml4(value);
    return value;
  }

  // Get recipe name from the Recipe schema
  public static String getRecipeDescriptor(RecipeImpl ri) {
    // The name is returned stripped but not HTML-unescaped; the list fallback keeps its first
    // entry.
    String value = null;
    Text t;
    List<Text> ts;
    // We want the single instance here, rather than the list, so starting with that
    if ((t = ri.getName()) != null) {
      value = get(t);
    }
    else if ((ts = ri.getNameList()) != null) {
      value = get(ts.getFirst());
    }
    return value;
  }

  // Extract Recipe Ingredients from Recipe schema
  public static List<String> getRecipeIngredients(RecipeImpl ri) {
    // Returns an empty list, not null, when no ingredient list exists; entries keep their order
    // and are stripped, then HTML-unescaped one by one.
    List<String> values = new LinkedList<String>();
    List<Text> ts;
    if ((ts = ri.getRecipeIngredientList()) != null) {
      ts.forEach(t -> values.add(StringEscapeUtils.unescapeHtml4(get(t))));
    }
    return values;
  }

  // Extract Recipe Instructions from Recipe schema
  public static String getRecipeInstructions(RecipeImpl ri) {
    // The first element's type picks one of three branches and every element is then cast to that
    // type, so the list is expected to be uniform. Returns null for a missing or empty list and an
    // empty string when the first element is of none of the three types. The whole joined text is
    // HTML-unescaped once at the end.
    String instructions = null;
    List<Object> os;
    if ((os = ri.getRecipeInstructionsList()) != null && !os.isEmpty()) {
      int count = os.size();
      // Labels like "Step 2" are turned on only when there is more than one element; in the
      // section branch this counts sections, so steps inside a lone section get no labels even if
      // there are several.
      boolean isNameOverride = count > 1 ? true : false;
      int id = 0;
      StringBuffer sb = new StringBuffer();
      Object f = os.getFirst();
      if (f instanceof Text) {
        for (Object o : os) {
          id++;
          // Plain text steps are re-broken into lines by RegExp.lineify when not blank, then
          // joined with line separators.
          instructions = get((Text) o);
          if (Strings.isNotBlank(instructions)) {
            instructions = RegExp.lineify(instructions);
          }
          if (id > 1) sb.append(Lit.eol_c);
          sb.append(instructions);
        }
      }
      else if (f instanceof HowToStep) {
        for (Object o : os) {
          id++;
          HowToStep htStep = (HowToStep) o;
          // With several steps, step 3 is rendered under the label "Step 3" unless it carries its
          // own distinct name; a single step is rendered with its own name only.
          String instruction =
              isNameOverride ? get(htStep, getStepName(id), null) : get(htStep, null, null);
          if (Strings.isNotBlank(instruction)) {
            if (id > 1) sb.append(Lit.eol_c);
            sb.append(instruction);
          }
        }
      }
      else if (f instanceof HowToSection) {
        for (Object o : os) {
          // A line break goes before every section after the first, whether or not that section
          // has a name.
          if (++id > 1) sb.append(Lit.eol_c);
          HowToSection htSection = (HowToSection) o;
          Object htSectionPosition = htSection.getPosition(); // often absent: the section index stands in
          Integer pos = htSectionPosition instanceof org.schema.model.datatype.Integer p ? p.getValue().intValue() : id;
          String prefix = null;
          Text nameText = htSection.getName();
          String name = get(nameText);
          // A named section gets a heading line such as "2: Sauce" for the second section with no
          // position, and its steps are then indented by two spaces through the prefix.
          if (Strings.isNotBlank(name)) {
            sb.append(pos.toString());
            sb.append(": ");
            sb.append(name);
            sb.append(Lit.eol_c);
            prefix = "  ";
          }
          List<Object> elements = htSection.getItemListElementList();
          // Steps and tips inside the section are rendered by the list overload with the same
          // labeling choice and the indentation prefix.
          String instruction = get(elements, isNameOverride, prefix);
          sb.append(instruction);
        }
      }
      instructions = StringEscapeUtils.unescapeHtml4(sb.toString());
    }
    return instructions;
  }

  // Extract Recipe Keywords from Recipe schema
  public static String getRecipeKeywords(RecipeImpl ri) {
    // Unlike the other text extractors, the keyword list is checked before the single value. The
    // first list entry decides whether all entries are read as Text or as DefinedTerm names,
    // joined by commas, e.g. ["Easy", "Quick"] gives "Easy,Quick"; a null first entry yields null.
    String value = null;
    Object o = null;
    List<Object> os;
    if ((os = ri.getKeywordsList()) != null) {
      o = os.getFirst();
      if (o != null) {
        StringBuffer sb = new StringBuffer();
        if (o instanceof Text) {
          os.forEach(k -> {
            if (sb.length() > 0) sb.append(",");
            sb.append(get((Text) k));
          });
        }
        else if (o instanceof DefinedTerm) {
          os.forEach(k -> {
            if (sb.length() > 0) sb.append(",");
            sb.append(get((DefinedTerm) k));
          });
        }
        value = sb.toString();
      }
    }
    else if ((o = ri.getKeywords()) != null) {
      if (o instanceof Text) {
        Text t = (Text) o;
        value = get(t);
      }
      else if (o instanceof DefinedTerm) {
        DefinedTerm dt = (DefinedTerm) o;
        value = get(dt.getName());
      }
    }
    return value;
  }

  /**
   * One amount per nutrient, each null when the source value is missing or is not an amount type
   * this code converts.
   */
  public record NutritionAmounts(
      Amount calories,
      Amount carbohydrates,
      Amount cholesterol,
      Amount fat,
      Amount fiber,
      Amount protein,
      Amount satFat,
      Amount sodium,
      Amount sugar,
      Amount transFat,
      Amount unsatFat){}

  /**
   * Returns null when the recipe has no nutrition block. Each property is cast to Energy or Mass,
   * then kept only if it is the EnergyAmount or MassAmount implementation, whose Amount goes to
   * scrubAmount with a nutrient descriptor string; the descriptor lets a unitless amount, such as
   * a bare 12 for protein, take that nutrient's default unit.
   */
  public static <Q extends Quantity<Q>> NutritionAmounts getRecipeNutritionInformation(
      RecipeImpl ri) {
    NutritionAmounts n_id = null;
    NutritionInformation ni;
    if ((ni = ri.getNutrition()) != null) {
      Energy caloriesNi = (Energy) ni.getCalories();
      Mass carbsNi = (Mass) ni.getCarbohydrateContent();
      Mass cholesterolNi = (Mass) ni.getCholesterolContent();
      Mass fatNi = (Mass) ni.getFatContent();
      Mass fiberNi = (Mass) ni.getFiberContent();
      Mass proteinNi = (Mass) ni.getProteinContent();
      Mass satFatNi = (Mass) ni.getSaturatedFatContent();
      Mass sodiumNi = (Mass) ni.getSodiumContent();
      Mass sugarNi = (Mass) ni.getSugarContent();
      Mass transFatNi = (Mass) ni.getTransFatContent();
      Mass unsatFatNi = (Mass) ni.getUnsaturatedFatContent();

      // Unitless unit that scrubAmount compares each amount against.
      Unit<?> unitless = FoodUnitReference.getUnitlessUnit();
      Amount calories =
          caloriesNi != null &&
              caloriesNi instanceof EnergyAmount caloriesEnergy ?
              scrubAmount(caloriesEnergy.getValue(), "Energy (KCAL)", unitless) : null;
      Amount carbohydrates = carbsNi != null &&
          carbsNi instanceof MassAmount carbsMass
          ? scrubAmount(carbsMass.getValue(), "Carbohydrate", unitless) : null;
      Amount cholesterol = cholesterolNi != null &&
          cholesterolNi instanceof MassAmount cholesterolMass ?
          scrubAmount(cholesterolMass.getValue(), "Cholesterol", unitless) : null;
      Amount fat = fatNi != null &&
          fatNi instanceof MassAmount fatMass ?
          scrubAmount(fatMass.getValue(), "Total lipid (fat)", unitless) : null;
      Amount fiber = fiberNi != null &&
          fiberNi instanceof MassAmount fiberMass ?
          scrubAmount(fiberMass.getValue(), "Fiber, total dietary", unitless) : null;
      Amount protein = proteinNi != null &&
          proteinNi instanceof MassAmount proteinMass ?
          scrubAmount(proteinMass.getValue(), "Protein", unitless) : null;
      Amount satFat = satFatNi != null &&
          satFatNi instanceof MassAmount satFatMass ?
          scrubAmount(satFatMass.getValue(), "Fatty acids, total saturated", unitless) : null;
      Amount sodium = sodiumNi != null &&
          sodiumNi instanceof MassAmount sodiumMass ?
          scrubAmount(sodiumMass.getValue(), "Sodium, Na", unitless) : null;
      Amount sugar = sugarNi != null &&
          sugarNi instanceof MassAmount sugarMass ?
          scrubAmount(sugarMass.getValue(), "Sugars, total including NLEA", unitless) : null;
      Amount transFat = transFatNi != null &&
          transFatNi instanceof MassAmount transFatMass ?
          scrubAmount(transFatMass.getValue(), "Fatty acids, total trans", unitless) : null;
      Amount unsatFat = unsatFatNi != null &&
          unsatFatNi instanceof MassAmount unsatFatMass ?
          scrubAmount(unsatFatMass.getValue(), "Fatty acids, total unsaturated", unitless) : null;

      n_id =
          new NutritionAmounts(
              calories,
              carbohydrates,
              cholesterol,
              fat,
              fiber,
              protein,
              satFat,
              sodium,
              sugar,
              transFat,
              unsatFat);
    }
    return n_id;
  }

  /**
   * Produces a whole-number rating, or null when there is no aggregate rating. A single value may
   * be text parsed with NumberUtils.createNumber or a schema Number; Double and Float results are
   * rounded half up, so "4.5" gives 5, and Integer is kept as is.
   */
  public static Integer getRecipeRating(RecipeImpl ri) {
    Integer rating = null;
    AggregateRating ar = ri.getAggregateRating();
    if (ar != null) {
      Object o;
      List<Object> os;
      if ((o = ar.getRatingValue()) != null) {
        Number jNum = null;
        if (o instanceof Text t) jNum = NumberUtils.createNumber(get(t));
        else if (o instanceof org.schema.model.datatype.Number n) jNum = get(n);
        // Number types other than Double, Float and Integer leave the rating null.
        if (jNum != null) {
          if (jNum instanceof Double d) rating = (int) Math.round(d);
          else if (jNum instanceof Float f) rating = Math.round(f);
          else if (jNum instanceof Integer i) rating = i;
        }
      }
      else if ((os = ar.getRatingValueList()) != null && !os.isEmpty()) {
        // A list of ratings is averaged and rounded: [4, 5] sums to 9.0 over 2 entries, 4.5, which
        // rounds to 5. The first entry's type decides how every entry is read.
        Double sum = 0d;
        Integer count = 0;
        if ((o = os.getFirst()) instanceof Text) {
          for (Object x : os) {
            sum += NumberUtils.createNumber(get((Text) x)).doubleValue();
            count++;
          }
        }
        else if (o instanceof org.schema.model.datatype.Number) {
          for (Object x : os) {
            sum += get((org.schema.model.datatype.Number) x).doubleValue();
            count++;
          }
        }
        rating = (int) Math.round(sum / count);
      }
    }
    return rating;
  }

  /**
   * The serving size is read from the nutrition block and cast to Text; null when the recipe has
   * no nutrition or no serving size.
   */
  public static String getRecipeServingSize(RecipeImpl ri) {
    String value = null;
    NutritionInformation ni;
    Text st_t = null;
    if ((ni = ri.getNutrition()) != null && (st_t = (Text) ni.getServingSize()) != null) {
      value = get(st_t);
    }
    if (logger.isDebugEnabled()) logger.debug(
        "servingSize[{}] = {}", (value != null ? st_t.getClass().getSimpleName() : null), value);
    return value;
  }

  /**
   * Builds one comma-separated tag string in a fixed order, category, cooking method, cuisine,
   * diets, then keywords, skipping blank parts; returns an empty string, not null, when nothing is
   * found.
   */
  public static String getRecipeTags(RecipeImpl ri) {
    StringBuffer sb = new StringBuffer();
    String csKeywords;
    // Add Category
    csKeywords = getRecipeCategory(ri);
    if (Strings.isNotBlank(csKeywords)) {
      sb.append(csKeywords);
    }
    // Add Cooking Method if present
    csKeywords = getRecipeCookingMethod(ri);
    if (Strings.isNotBlank(csKeywords)) {
      if (sb.length() > 0) sb.append(",");
      sb.append(csKeywords);
    }
    // Add Cuisine if present
    csKeywords = getRecipeCuisine(ri);
    if (Strings.isNotBlank(csKeywords)) {
      if (sb.length() > 0) sb.append(",");
      sb.append(csKeywords);
    }
    // Add Restricted Diet if present
    csKeywords = getRecipeSuitableForDiet(ri);
    if (Strings.isNotBlank(csKeywords)) {
      if (sb.length() > 0) sb.append(",");
      sb.append(csKeywords);

    }// Add Keywords if present
    csKeywords = getRecipeKeywords(ri);
    if (Strings.isNotBlank(csKeywords)) {
      // Strips the words "recipes" and "dish" with any whitespace before them, upper or lower
      // first letter, so "Easy Recipes,Side Dish" becomes "Easy,Side".
      csKeywords = csKeywords.replaceAll("\\s*[rR]ecipes|\\s*[dD]ish", "");
      if (sb.length() > 0) sb.append(",");
      sb.append(csKeywords);
    }
    return sb.toString();
  }

  /**
   * Durations in minutes, each 0 when the recipe does not supply it as a DurationAmount.
   */
  public record RecipeTimes(
      Float prepTime, Float performTime, Float cookTime,
      Float totalTime) {}
  /**
   * Each of the four times is converted on its own through getMinutes; a duration of 5400 seconds
   * becomes 90.0. Total time is read as given, not summed from the others.
   */
  public static RecipeTimes getRecipeTimes(RecipeImpl ri) {
    Float prepTime = 0f;
    if (ri.getPrepTime() instanceof DurationAmount prepDuration) {
      prepTime = getMinutes(prepDuration);
    }
    Float performTime = 0f;
    if (ri.getPerformTime() instanceof DurationAmount performDuration) {
      performTime = getMinutes(performDuration);
    }
    Float cookTime = 0f;
    if (ri.getCookTime() instanceof DurationAmount cookDuration) {
      cookTime = getMinutes(cookDuration);
    }
    Float totalTime = 0f;
    if (ri.getTotalTime() instanceof DurationAmount totalDuration) {
      totalTime = getMinutes(totalDuration);
    }
    RecipeTimes rt =
        new RecipeTimes(prepTime, performTime, cookTime,totalTime);
    return rt;
  }

  /**
   * Raw values unwrapped from Date or DateTime wrappers, typed Object because either wrapper may
   * appear; each is null when missing or of another type.
   */
  public record RecipeDates(
      Object dateCreated,
      Object dateModified,
      Object datePublished,
      Object dateUploadedAssociatedMedia,
      Object dateUploadedVideo) {}
  /**
   * Created, modified and published dates come from the recipe; the two upload dates come from its
   * associated media and its video, each skipped when that media object is absent.
   */
  public static RecipeDates getRecipeDates(RecipeImpl ri) {
    Object dateCreated = null;
    Object date = ri.getDateCreated();
    if (date instanceof Date asDate) dateCreated = asDate.getValue();
    else if (date instanceof DateTime asDateTime) dateCreated = asDateTime.getValue();

    Object dateModified = null;
    date = ri.getDateModified();
    if (date instanceof Date asDate) dateModified = asDate.getValue();
    else if (date instanceof DateTime asDateTime) dateModified = asDateTime.getValue();

    Object datePublished = null;
    date = ri.getDatePublished();
    if (date instanceof Date asDate) datePublished = asDate.getValue();
    else if (date instanceof DateTime asDateTime) datePublished = asDateTime.getValue();

    Object dateUploadedAssociatedMedia = null;
    MediaObject mo = ri.getAssociatedMedia();
    if (mo != null) {
      date = mo.getUploadDate();
      if (date instanceof Date asDate) dateUploadedAssociatedMedia = asDate.getValue();
      else
      if (date instanceof DateTime asDateTime) dateUploadedAssociatedMedia = asDateTime.getValue();
    }

    Object dateUploadedVideo = null;
    // The video accessor's result is cast to MediaObject before its upload date is read.
    mo = (MediaObject) ri.getVideo();
    if (mo != null) {
      date = mo.getUploadDate();
      if (date instanceof Date asDate) dateUploadedVideo = asDate.getValue();
      else
      if (date instanceof DateTime asDateTime) dateUploadedVideo = asDateTime.getValue();
    }

    RecipeDates rd =
        new RecipeDates(dateCreated, dateModified, datePublished, dateUploadedAssociatedMedia, dateUploadedVideo);
    return rd;
  }

  /**
   * Single schema version first, then the first list entry; text or URL values are stripped, and
   * other types give null.
   */
  public static String getRecipeVersion(RecipeImpl ri) {
    String value = null;
    Object o = null;
    List<Object> os;
    if ((o = ri.getSchemaVersion()) != null) {
      if (o instanceof Text t) value = get(t);
      else if (o instanceof URL url) value = get(url);
    }
    else if ((os = ri.getSchemaVersionList()) != null) {
      o = os.getFirst();
      if (o != null) {
        if (o instanceof Text t) value = get(t);
        else if (o instanceof URL url) value = get(url);
      }
    }
    return value;
  }

  /**
   * Words removed from yield text by RegExp.removeUndesiredAmountVerbage; the list is static and
   * shared across calls.
   */
  private static LinkedList<String> undesiredAmountVerbage = new LinkedList<>(
      Arrays.asList("approximately", "serves")
  );

  /**
   * Chooses the yield from the single accessor or the list based on the list size. With exactly
   * one list entry the single value is used; with several, a QuantitativeValue single value is
   * used, while a text single value switches to scanning the list. A missing list leaves the count
   * at 0 and the value null before the word removal.
   */
  public static String getRecipeYield(RecipeImpl ri) {
    String value = null;
    Object o = ri.getRecipeYield();
    List<Object> os = null;
    Integer count = 0;
    if ((os = ri.getRecipeYieldList()) != null) {
      count = os.size();
    }
    if (count == 1) {
      if (o != null) {
        if (o instanceof QuantitativeValue q) value = get(q);
        else if (o instanceof Text t) value = get(t);
      }
    }
    else if (count > 1 && o != null) {
      if (o instanceof QuantitativeValue q) value = get(q);
      else if (o instanceof Text) {
        // Start with the first stripped entry; any later entry that starts with it and is longer
        // replaces it with parentheses removed, so ["4", "4 (serves 4)"] gives "4 serves 4" before
        // the word list is applied, and if several entries match, the last wins.
        List<String> texts = os.stream().map(e -> get((Text) e)).collect(Collectors.toList());
        String f = texts.get(0);
        if (Strings.isNotBlank(f)) {
          f = f.strip();
          int fLength = f.length();
          value = f;
          Iterator<String> it = texts.iterator();
          while (it.hasNext()) {
            String n = it.next();
            if (Strings.isNotBlank(n)) {
              n = n.strip();
              if (n.startsWith(f) && n.length() > fLength) {
                value = StringUtils.remove(
                    StringUtils.remove(n, '('),
                    ')');
              }
            }
          }
        }
      }
    }
    value = RegExp.removeUndesiredAmountVerbage(value, undesiredAmountVerbage);
    if (logger.isDebugEnabled()) logger.debug("yield[{}] = {}",
        (o != null ? o.getClass().getSimpleName() : null), value);
    return value;
  }

  /**
   * Null-safe; returns the term's name stripped.
   */
  public static String get(DefinedTerm dt) {
    String value = null;
    if (dt != null) {
      value = get(dt.getName());
    }
    return value;
  }

  /**
   * Divides the duration's seconds by 60 as a float, so 90 seconds gives 1.5; null input gives
   * null.
   */
  public static Float getMinutes(DurationAmount ds) {
    Float minutes = null;
    if (ds != null) minutes = ds.getValue().toSeconds() / 60f;
    return minutes;
  }

  /**
   * Null-safe unwrap of the schema number to a Java Number.
   */
  public static Number get(org.schema.model.datatype.Number n) {
    Number value = null;
    if (n != null) {
      value = n.getValue();
    }
    return value;
  }

  /**
   * Null-safe; strips leading and trailing whitespace with String.strip, so "  Salt " gives
   * "Salt".
   */
  public static String get(Text t) {
    String value = null;
    if (t != null) {
      value = t.getValue().strip();
    }
    return value;
  }

  /**
   * Same null check and stripping for URL values.
   */
  public static String get(URL u) {
    String value = null;
    if (u != null) {
      value = u.getValue().strip();
    }
    return value;
  }

  /**
   * Renders one step as an optional label line followed by its readable text. Text comes from the
   * step's own text or, when that is blank, from its nested item list, rendered recursively
   * through the list overload with labels on whenever this step received a label. The step's own
   * name is shown only when both name and text exist and the name does not start with the text, so
   * a name identical to the text is not printed twice; otherwise the supplied label such as "Step
   * 2" is used.
   */
  public static String get(HowToStep hts, String nameOverride, String prefix) {
    StringBuffer sb = new StringBuffer();
    String name = get(hts.getName());
    boolean isNamePresent = Strings.isNotBlank(name);
    boolean isNameOverride = Strings.isNotBlank(nameOverride);
    String instruction = get(hts.getText());
    boolean isInstructionPresent = Strings.isNotBlank(instruction);
    List<Object> elements = null;
    if (!isInstructionPresent) {
      elements = hts.getItemListElementList();
      instruction = get(elements, isNameOverride, prefix);
      isInstructionPresent = Strings.isNotBlank(instruction);
    }
    // Text is indented two spaces deeper than the prefix, so prefix "  " gives four spaces.
    String indentation = prefix == null ? "  " : "  " + prefix;
    if (isNamePresent && isInstructionPresent && !name.startsWith(instruction, 0)) {
      if (prefix != null) sb.append(prefix);
      sb.append(name);
    }
    else if (isNameOverride) {
      if (prefix != null) sb.append(prefix);
      sb.append(nameOverride);
    }
    // Inflector.toReadble is given the instruction together with that indentation before the
    // result is appended.
    instruction = Inflector.toReadble(instruction, indentation);
    if (Strings.isNotBlank(instruction)) {
      if (isNamePresent || isNameOverride) sb.append(Lit.eol_c);
      sb.append(instruction);
    }
    return sb.toString();
  }

  /**
   * Tips carry only text, passed to Inflector.toReadble with the same two-space-deeper indentation
   * as steps; null when the tip is null.
   */
  public static String get(HowToTip htTip, String nameOverride, String prefix) {
    String instruction = null;
    if (htTip != null) {
      Text text = htTip.getText();
      String indentation = prefix != null ? "  " + prefix : "  ";
      instruction = Inflector.toReadble(get(text), indentation);
    }
    return instruction;
  }

  /**
   * QuantitativeValue is tested against the Text and Number subtypes; a number such as 4 becomes
   * "4", and any other kind gives null.
   */
  public static String get(QuantitativeValue q) {
    String value = null;
    if (q != null) {
      if (q instanceof Text t) value = t.getValue().strip();
      else if (q instanceof org.schema.model.datatype.Number n) {
        Number num = n.getValue();
        if (num != null) value = num.toString();
      }
    }
    return value;
  }

  /**
   * Renders a list of steps and tips, numbering them from 1 by position, so the label for the
   * third element is "Step 3" even if an earlier element was not a step. Blank results are
   * skipped; returns null for a null list and an empty string for an empty one.
   */
  public static String get(List<Object> elements, boolean isNameOverride, String prefix) {
    String instructions = null;
    if (elements != null) {
      StringBuffer sb = new StringBuffer();
      int elementCount = elements.size();
      for (int i = 0; i < elementCount; i++) {
        Integer id = i + 1;
        String instruction = null;
        Object e = elements.get(i);
        if (e instanceof HowToStep htStep) {
          instruction = isNameOverride ? get(htStep, getStepName(id), prefix) :
              get(htStep, null, prefix);
        }
        else if (e instanceof HowToTip htTip) {
          instruction = isNameOverride ? get(htTip, getStepName(id), prefix) :
              get(htTip, null, prefix);
        }
        if (Strings.isNotBlank(instruction)) {
          if (id > 1) sb.append(Lit.eol_c);
          sb.append(instruction);
        }
      }
      instructions = sb.toString();
    }
    return instructions;
  }
  //endregion

  //region Misc String Data Extractors
  public static String getStepName(Integer id) {
    // For example, 3 gives "Step 3".
    return "Step " + id;
  }

  /**
   * Joins stripped values with commas and no spaces; null for a null or empty list.
   */
  public static String stringifyText(List<Text> ts) {
    String value = null;
    if (ts != null && !ts.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      boolean first = true;
      for (Text t : ts) {
        if (first) {
          first = false;
          sb.append(t.getValue().strip());
        }
        else {
          sb.append(",");
          sb.append(t.getValue().strip());
        }
      }
      value = sb.toString();
    }
    return value;
  }

  /**
   * Same join as stringifyText over term names, e.g. terms named "Vegan" and "Quick" give
   * "Vegan,Quick".
   */
  public static String stringifyDefinedTerm(List<DefinedTerm> dts) {
    String value = null;
    if (dts != null && !dts.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      boolean first = true;
      for (DefinedTerm dt : dts) {
        if (first) {
          first = false;
          sb.append(get(dt.getName()));
        }
        else {
          sb.append(",");
          sb.append(get(dt.getName()));
        }
      }
      value = sb.toString();
    }
    return value;
  }

  /**
   * Returns the input unchanged unless its unit equals the given unwanted unit; then the
   * nutrient's default unit name is looked up from the descriptor and, if one exists, a new amount
   * with the same value as a float and that unit replaces it. A null amount is returned as null.
   */
  public static <Q extends Quantity<Q>> Amount scrubAmount(Amount scrubee, String nutrientDescriptor, Unit<Q> undesired) {
    Amount scrubbed = scrubee;
    if (scrubee != null && scrubee.getUnit().equals(undesired)) {
      String unitName = Nutrient.getUnitNameDef(nutrientDescriptor);
      if (Strings.isNotBlank(unitName)) {
        scrubbed = AmountFactory.createAmount(scrubee.getValue().floatValue(), unitName);
        if (logger.isDebugEnabled()) logger.debug(
            "Amount, {}, has been replaced by amount, {}, for nutrient, {}",
            scrubee, scrubbed, nutrientDescriptor);
      }
    }
    return scrubbed;
  }
}
//endregion
