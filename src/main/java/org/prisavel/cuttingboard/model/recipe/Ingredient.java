/*
 * Models one recipe line as a graph vertex that links an amount, one edible (a food or a recipe),
 * varieties, attribute tags, an annotation, an optional flag and a stage. New vertices go through
 * a shared initializer for defaults, then through factories that take an edible with an amount,
 * parsed IngredientData, or a raw text line. XML import builds IngredientData objects and hands
 * them to the containing RecipeData. References to recipes that do not exist yet are kept in a
 * static orphan set, which homeOrphans must be called on after parsing to resolve. Export writes
 * one ingredient element whose layout depends on whether the parent is a Recipe or a Food.
 */
package org.prisavel.cuttingboard.model.recipe;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Unit;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlUtility;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.ui.ControllerRecipe;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphElement
public final
class Ingredient extends DbVertex implements IngredientCoIf, XmlUtility {
  /* Class Variables */
  static private final Class<Ingredient> class_c = (Class<Ingredient>)MethodHandles.lookup().lookupClass();
  static public final String className_c = class_c.getName();
  static public final String title_c = class_c.getSimpleName();
  private static final Logger logger_c  = LoggerFactory.getLogger(class_c);
  /**
   * Runs on every vertex made by the private create(). It sets the default descriptor, an empty
   * annotation and a FALSE optional flag, so appendAnnotation and the export's unboxing of
   * optional find values already in place.
   */
  private static final ClassInitializer<Ingredient> dbInitializer_c = new DbClassInitializer<Ingredient>(Ingredient.class) {
    @Override
    public void initalize(Ingredient frame) {
      frame.setDescriptor(frame.getDefaultDescriptor());
      frame.setAnnotation("");
      frame.setOptional(Boolean.FALSE);
    }
  };

  // Ingredients whose referenced recipe was not yet known during import: (containing recipe, ingredient, referenced descriptor).
  static private Set<MutableTriple<RecipeData,IngredientData,String>> orphanedIngredients = new LinkedHashSet<>();

  /* Instance Variables */
  private Boolean quantityAvailable = false;
  /**
   * Held in memory only and never stored as a property; while it is null, getIndex falls back to
   * the vertex's link position.
   */
  Integer index = null;

  /* Instance Creation */
  private static Ingredient create() {
    // Every factory starts here, so the initializer defaults are in place before any field is
    // overridden.
    return DbVertex.create(dbInitializer_c);
  }

  /**
   * Null edible or amount throws NullPointerException before any vertex is created.
   */
  static Ingredient create(Edible edible, Amount amount) {
    Objects.requireNonNull(edible);
    Objects.requireNonNull(amount);
    Ingredient ingredient = create();
    ingredient.setEdible(edible);
    ingredient.setAmount(amount);
    return ingredient;
  }

  /**
   * An unknown unit name becomes UNITLESS, with a warning. The amount stores u.toString() as its
   * unit name, so the stored name can differ from the one passed in.
   */
  static Ingredient create(Edible edible, Float quantity, String unitName) {
    Objects.requireNonNull(edible);
    Objects.requireNonNull(quantity);
    Objects.requireNonNull(unitName);
    Ingredient ingredient = create();
    Unit<?> u = UnitHelper.getUnit(unitName);
    if (u == null) {
      u = UnitHelper.getUnit("UNITLESS");
      if (logger_c.isWarnEnabled()) logger_c.warn("Unable to lookup unit for, {}: replacing with {}",
        unitName, "UNITLESS");
    }
    ingredient.setEdible(edible);
    ingredient.setAmount(AmountFactory.createAmount(quantity, u.toString(), u));
    return ingredient;
  }

  /**
   * The amount is set unconditionally, and setAmount only logs on null. Each other field is
   * applied only when non-null, so omitted data keeps the initializer defaults. Attributes are
   * looked up by descriptor rather than created.
   */
  private static Ingredient create(Amount amount, Edible edible, Set<String> varieties, Set<String> attributes,
  String annotation, Boolean optional, Integer stage) {
    Ingredient ingredient = null;
    ingredient = create();
    ingredient.setAmount(amount);
    if (edible != null) ingredient.setEdible(edible);
    if (varieties != null) ingredient.setVarieties(varieties);
    if (attributes != null) ingredient.addAttributes(attributes);
    if (annotation != null) ingredient.setAnnotation(annotation);
    if (optional != null) ingredient.setOptional(optional);
    if (stage != null) ingredient.setStage(stage);
    return ingredient;
  }

  /**
   * Picks the edible in this order: the one in the data, then a recipe named by the cached recipe
   * descriptor, then a food resolved from the data's descriptor. With no edible and empty entries
   * not allowed, it logs and returns null. It also returns null for null input.
   */
  static Ingredient create(IngredientData iData) {
    Ingredient ingredient = null;
    if (iData != null) {
      Edible edible = iData.getEdible();
      if (edible == null) {
        String descriptor = iData.getCachedRecipeDescriptor();
        if (Strings.isNotBlank(descriptor)) {
          Recipe r = Recipe.get(descriptor);
          if (r != null) {
            edible = r;
            if (logger_c.isDebugEnabled()) logger_c.debug("Ingredient updated for recipe {}", descriptor);
          }
        }
      }
      if (edible == null) edible = Food.resolveFood(iData.getDescriptor());
      if ((edible == null) && (iData.isAllowEmpty() == false)) {
        if (logger_c.isErrorEnabled()) logger_c.error("Both food and recipe are null in ingredient data = {}",
          iData.stringify());
      } else {
        ingredient = create(iData.getAmount(), edible, iData.getVarieties(), iData.getAttributeDescriptors(),
          iData.getAnnotation(), iData.getOptional(), iData.getStage());
        // With empty entries allowed, the raw descriptor is kept inside a delimited descriptor so
        // that resolveEdible can pull it out later with userTag.
        if (ingredient.getEdible() == null) ingredient.setDescriptor(DemarcatedDescriptor.delimit(iData.getDescriptor(), title_c));
        ingredient.setIndex(iData.getIndex());
      }
    }
    return ingredient;
  }

  /**
   * Returns null when the line cannot be parsed into IngredientData, or when that data yields no
   * ingredient.
   */
  static Ingredient create(String ingredientLine) {
    Ingredient ingredient = null;
    IngredientData iData = IngredientData.create(ingredientLine);
    if (iData != null) {
      ingredient = create(iData);
    }
    return ingredient;
  }

  /**
   * Returns null, with a log entry, when amount is null or the line is blank; otherwise it returns
   * the ingredient parsed from the line alone.
   */
  public static Ingredient create(Amount amount, String ingredientLine) {
    Ingredient ingredient = null;
    if (amount != null) {
      if (Strings.isNotBlank(ingredientLine)) {
        ingredient = create(ingredientLine);
      } else if (logger_c.isDebugEnabled()) {
        logger_c.debug(MessageFormat.format(
          TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "ingredientLine", Utility.out(ingredientLine)));
      }
    } else if (logger_c.isErrorEnabled()) {
      logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
    }
    return ingredient;
  }

  /* Instance Methods */
  @Override
  public String getDefaultDescriptor() {
    // A null user tag delimited with the class title. The initializer uses it, and so does
    // resolveEdible once the real edible is linked.
    return DemarcatedDescriptor.delimit(null, title_c);
  }

  @Override
  public Boolean isNotable() {
    return Boolean.FALSE;
  }

  @Override
  public String getTitle() { return title_c; }

  /* DB Properties */
  @Override
  public Amount getAmount() {
    return (Amount)getProperty("amount");
  }

  @Override
  public void setAmount(Amount amount) {
    // A null amount leaves any stored amount unchanged; a non-null one also marks the quantity as
    // available.
    if (amount != null) {
      setProperty("amount", amount);
      setQuantityAvailable(true);
    } else if (logger_c.isErrorEnabled()) {
      logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
    }
  }

  /**
   * Uses the stored amount's positive value as the target quantity, so the amount must be non-null
   * here.
   */
  public String getUnitName() {
    return getUnitName(getAmount().getValueAsPositiveFloat());
  }

  /**
   * Adjusts the number form of the stored unit name to the given quantity, using
   * FoodUnitReference. Stored value 1 and quantity 2 takes the plural branch; stored 3 and
   * quantity 1 takes the singular branch; stored 2 and quantity 4 keeps the name. When the
   * reference has no other form, the stored name is kept. With no amount the result is "", and
   * UNITLESS never changes.
   */
  private String getUnitName(double quantity) {
    String descriptor = "";
    Amount a = getAmount();
    if (a != null) {
      descriptor = a.getUnitName();
      if (descriptor.equalsIgnoreCase("UNITLESS") == false) {
        Float savedQuantity = a.getValue().floatValue();
        String other = null;
        if ((savedQuantity <= 1) && (quantity) > 1) {
          if ((other = FoodUnitReference.getPlural(descriptor)) != null) descriptor = other;
        } else if (savedQuantity > 1 && (quantity) <= 1) {
          if ((other = FoodUnitReference.getSingular(descriptor)) != null) descriptor = other;
        }
      }
    }
    return descriptor;
  }

  public String getUnitNameForDisplay(double quantity) {
    String descriptor = getUnitName(quantity);
    // UNITLESS, in any letter case, is shown as an empty string.
    if (descriptor.equalsIgnoreCase("UNITLESS")) descriptor = "";
    return descriptor;
  }

  @Override
  public Integer getIndex() {
    // An explicit in-memory index wins; otherwise the index comes from the composed-of link,
    // looked up with Substitute.class.
    return (index != null) ?
      index : getComposedOfLinkIndex(Substitute.class);
  }
  @Override
  public void setIndex(Integer index) {
    this.index = index;
  }

  @Override
  public Edible getEdible() {
    return (Edible)getArtifact();
  }

  @Override
  public void setEdible(Edible edible) {
    // Only DbVertex edibles are linked. Existing Food and Recipe artifact links are removed first,
    // so a replacement does not leave the old edible attached. Any other edible type is logged and
    // ignored.
    if (edible instanceof DbVertex v) {
      unlinkArtifacts(Food.class);
      unlinkArtifacts(Recipe.class);
      addArtifact(v);
    } else if (logger_c.isErrorEnabled()) {
      logger_c.error("Edible is unexpectedly an instance of {}", edible.getClass().getSimpleName());
    }
  }
  @Override
  public Edible getEdibleOrig() {
    return getEdible();
  }
  @Override
  public void setEdibleOrig(Edible edible) { }

  @Override
  public LinkedHashSet<String> getVarieties() {
    // Returns a fresh copy of the stored set, so changing it has no effect until setVarieties
    // writes it back. The add, remove and clear methods below therefore read, change and write.
    LinkedHashSet<String> varieties = new LinkedHashSet<>();
    Set<Object> os = (Set<Object>)getProperty("varieties");
    if (os != null) os.forEach(v -> varieties.add((String)v));
    return varieties;
  }
  public void setVarieties(Set<String> varieties) { setProperty("varieties", varieties); }
  /**
   * Returns false for a duplicate, but the set is still written back.
   */
  public boolean addVariety(String variety) {
    Set<String> vs = getVarieties();
    Boolean success = vs.add(variety);
    setVarieties(vs);
    return success;
  }
  public boolean removeVariety(String variety) {
    Set<String> vs = getVarieties();
    Boolean success = vs.remove(variety);
    setVarieties(vs);
    return success;
  }
  public void clearVarieties() {
    Set<String> vs = getVarieties();
    vs.clear();
    setVarieties(vs);
  }
  /**
   * Returns the stored set's iteration order, or an empty list when the property is absent.
   */
  public List<String> getVarietyList() {
    Set<Object> os = (Set<Object>)getProperty("varieties");
    if (os == null) return new ArrayList<>();
    return os.stream().map(o -> (String)o).collect(Collectors.toList());
  }

  @Override
  public LinkedHashSet<String> getAttributeDescriptors() {
    LinkedHashSet<String> descriptors = new LinkedHashSet<>();
    getAttributes().stream().forEach(a -> descriptors.add(a.getDescriptor()));
    return descriptors;
  }
  /**
   * Matches descriptors ignoring case and stops at the first match.
   */
  public Boolean hasAttribute(String attributeName) {
    Boolean match = false;
    Iterator<? extends Attribute> it = getTags(Attribute.class).iterator();
    while (!match && it.hasNext()) {
      Attribute a = it.next();
      if (a.getDescriptor().equalsIgnoreCase(attributeName)) {
        match = true;
      }
    }
    return match;
  }
  private void addAttribute(String descriptor) {
    // The attribute must already exist; unknown descriptors are logged and skipped, and no
    // attribute is created.
    Attribute a = Attribute.get(descriptor);
    if (a != null)
      addTag(a);
    else logger_c.error("Unable to lookup Attribute, {}", descriptor);
  }
  private Boolean removeAttribute(String attributeName) { return removeTag(attributeName); }
  public Set<? extends Attribute> getAttributes() { return getTags(Attribute.class); }
  public void setAttributes(Set<Attribute> attributes) {
    // Adds to the existing tags without clearing them; null is ignored.
    if (attributes != null) attributes.forEach(a -> addTag(a));
  }
  private void addAttributes(Set<String> descriptors) {
    if (descriptors != null) descriptors.forEach(d -> addAttribute(d));
  }
  public void clearAttributes() { getAttributes().forEach(a -> removeTag(a)); }


  @Override
  public String getAnnotation() { return (String)getProperty("annotation"); }
  @Override
  public void setAnnotation(String annotation) { setProperty("annotation", annotation); }
  /**
   * Uses a space as separator unless the current text is empty. It needs a non-null annotation,
   * which the initializer supplies. For example, "chopped" plus "fine" gives "chopped fine".
   */
  public void appendAnnotation(String annotation) {
    String current = getAnnotation();
    current += (current.isEmpty() ? annotation : " " + annotation);
    setAnnotation(current);
  }
  private void appendAnnotation(String annotation, String separator) {
    String current = getAnnotation();
    current += (current.isEmpty() ? annotation : separator + annotation);
    setAnnotation(current);
  }
  /**
   * Appends with ", " only when the upper-cased current annotation lacks Lit.toTasteUC_c. For
   * example, "diced" plus "peeled" gives "diced, peeled".
   */
  public void addAnnotation(String annotation) {
    String current = getAnnotation();
    if (!current.toUpperCase().contains(Lit.toTasteUC_c))
      appendAnnotation(annotation, ", ");
  }

  @Override
  public Boolean getOptional() { return (Boolean)getProperty("optional"); }
  public void setOptional(Boolean optional) { setProperty("optional", optional); }

  @Override
  public Integer getStage() { return (Integer)getProperty("stage"); }
  public void setStage(Integer stage) { setProperty("stage", stage); }

  /**
   * In-memory flag only; setAmount raises it, and it is not persisted.
   */
  private Boolean isQuantityAvailable() { return quantityAvailable; }
  public void setQuantityAvailable(Boolean quantityAvailable) {
    this.quantityAvailable = quantityAvailable;
  }

  @Override
  public String toString() { return getDescriptor(); }

  /* Instance Extensions */
  @Override
  public Boolean discard(Boolean notify) {
    // Linked vertices go first, then the vertex itself. The result is false if the super discard
    // fails; discardLinkedVertices returns true.
    Boolean success = discardLinkedVertices();
    if (!super.discard(notify)) success = false;
    return success;
  }
  private Boolean discardLinkedVertices() {
    Boolean success = true;
    return success;
  }

  /* Table Extensions */
  static public Ingredient get(String descriptor) {
    // Looks up an ingredient vertex by descriptor within this class.
    return get(class_c, descriptor);
  }

  static public List< Ingredient> getAll() {
    return getAll(class_c);
  }

  static public Long getCount() {
    return getDbCount(class_c);
  }

  /* Complex Extensions */
  public String getQualifiedFoodName() {
    // Attributes, then varieties, each followed by a space, then the edible's descriptor. For
    // example, attribute "fresh", variety "roma" and edible "tomato" give "fresh roma tomato". The
    // edible must be non-null.
    StringBuilder qualifiedFoodName = new StringBuilder("");
    for (String a : getAttributeDescriptors()) {
      qualifiedFoodName.append(a + " ");
    }
    for (String v : getVarieties()) {
      qualifiedFoodName.append(v + " ");
    }
    qualifiedFoodName.append(getEdible().getDescriptor());
    return qualifiedFoodName.toString();
  }

  /**
   * Compares exact classes, so subclasses match neither branch, and any other keyword returns
   * false. For an Attribute, the result is that of removing the tag. For a FoodUnit, the result is
   * true when the amount or its unit is missing or differs from the keyword's unit, and false when
   * the units match.
   */
  Boolean resetTagUsage(Keyword keyword) {
    Boolean success = false;
    Class<? extends Keyword> keywordClass = keyword.getClass();
    if (keywordClass == Attribute.class) {
      success = removeAttribute(keyword.getDescriptor());
    } else if (keywordClass == FoodUnit.class) {
      Amount a = getAmount();
      Unit<?> aUnit = null;
      if (    (a == null)
           || ((aUnit = a.getUnit()) == null)
           || aUnit.equals(FoodUnit.getUnit(keyword.getDescriptor())) == false)
        success = true;                                         // Has a different units so does not affect this foods usage of the unit.
      else
        success = false;                                        // Has the same units so does affect this foods usage of the unit.
    }
    return success;
  }

  /**
   * Returns TRUE at once if an edible is already linked. Otherwise it takes the user tag kept in
   * the descriptor by create(IngredientData), tries a food first and then a recipe, and on success
   * resets the descriptor so the tag is dropped.
   */
  public Boolean resolveEdible() {
    Boolean success = Boolean.FALSE;
    if (getEdible() == null) {
      String edibleDescriptor = DemarcatedDescriptor.extract(getDescriptor()).userTag();
      if (Strings.isNotBlank(edibleDescriptor)) {
        Food food = null;
        Recipe recipe = null;
        if ((food = Food.resolveFood(edibleDescriptor)) != null) {
          setEdible(food);
          success = Boolean.TRUE;
        } else if ((recipe = Recipe.get(edibleDescriptor)) != null) {
          setEdible(recipe);
          success = Boolean.TRUE;
        }
        if (success) setDescriptor(getDefaultDescriptor());
        else if (logger_c.isErrorEnabled()) logger_c.error("Unable to locate a food nor a recipe for descriptor: {}",
          edibleDescriptor);
      } else if (logger_c.isErrorEnabled()) logger_c.error("Edible descriptor is empty for ingredient, {}",
        getDescriptor());
    } else {
      success = Boolean.TRUE;
    }
    return success;
  }

  /* XML Extensions */
  static Boolean parseXML(XmlImportable parent, Integer version, XMLEventReader xmlEventReader) throws XMLStreamException {
    Boolean success = true;
    IngredientData i = null;
    XMLEvent xmlEvent = null;
    String tag = null;
    javax.xml.stream.events.Attribute idAttr = null;
    Integer id = 0;
    String quantity = null;
    String unitName = null;
    Integer stage = null;
    RecipeData dr = (RecipeData)parent;

    while(xmlEventReader.hasNext()) {
      xmlEvent = xmlEventReader.nextEvent();
      if (xmlEvent.isStartElement()) {
        tag = XmlImportable.readStartTag(xmlEvent);
        if (tag.equals("ingredient")) {
          i = IngredientData.create();
          // Resetting these keeps one ingredient's quantity from pairing with the next
          // ingredient's unit.
          quantity = null;
          unitName = null;
          idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
          if (idAttr != null) id = Integer.parseInt(idAttr.getValue());
          else id = -1;
        } else if (tag.equals("quantity")) {
          quantity = XmlImportable.read(xmlEventReader, "");
        } else if (tag.equals("unitName")) {
          // The amount is set when the unit arrives, so quantity must come earlier in the
          // document; otherwise setAmount receives a null quantity. The element names unitName and
          // quantityUnit are handled the same way.
          unitName = XmlImportable.read(xmlEventReader, "");
          if (!i.setAmount(quantity, unitName)) dr.pegImportError(logger_c, title_c, id, "amount",
            "quantity", quantity, "unitName", unitName);
        } else if (tag.equals("quantityUnit")) {
          unitName = XmlImportable.read(xmlEventReader, "");
          if (!i.setAmount(quantity, unitName)) dr.pegImportError(logger_c, title_c, id, "amount",
            "quantity", quantity, "quantityUnit", unitName);
        } else if (tag.equals("food")) {
          // Tries an exact Food lookup first, then falls back to parsing the descriptor with
          // IngredientData.Helper, which may set the edible on i. If both fail, an import error is
          // pegged.
          String descriptor = XmlImportable.read(xmlEventReader, "");
            Food food = Food.get(descriptor);
            if (food != null) {
              i.setEdible(food);
              i.setEdibleOrig(food);
            } else {
              IngredientData.Helper.initialize(descriptor);
              if (IngredientData.Helper.parseFood(i)) {
                i.setEdibleOrig(i.getEdible());
              } else {
                dr.pegImportError(logger_c, title_c, id, "food", descriptor);
              }
            }
        } else if ( tag.equals("recipeReference")) {
          String descriptor = XmlImportable.read(xmlEventReader, "");
            // A self-reference is counted as an error and never linked. An unknown recipe is
            // recorded as an orphan with its recipe and data and pegged as an error, which
            // homeOrphans later decrements if it resolves.
            if (descriptor.equals(dr.getDescriptor())) {
              dr.incrementErrors();
              if (logger_c.isErrorEnabled()) logger_c.error("Recipe reference for ingredient " +
                "(id = {}) can not reference its containing recipe:", Utility.out(id), descriptor);
            } else {
              Recipe refdRecipe = Recipe.get(descriptor);
              if (refdRecipe == null) {
                orphanedIngredients.add(new MutableTriple<>(dr, i, descriptor));
                dr.pegImportError(logger_c, title_c, id, "recipe", descriptor);
              } else {
                i.setEdible(refdRecipe);
                i.setEdibleOrig(refdRecipe);
              }
            }
        } else if (tag.equals("varieties")) {
          // Inner loop over variety children until the closing varieties tag; each variety's text
          // is read from the event right after its start tag.
          while (xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
              tag = XmlImportable.readStartTag(xmlEvent);
              if (tag.equals("variety")) {
                xmlEvent = xmlEventReader.nextEvent();
                i.addVariety(XmlImportable.read(xmlEvent, ""));
              }
            } else if (xmlEvent.isEndElement()) {
              tag = XmlImportable.readEndTag(xmlEvent);
              if (tag.equals("varieties")) {
                break;
              }
            }
          }
        } else if (tag.equals("attributes")) {
          while (xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
              tag = XmlImportable.readStartTag(xmlEvent);
              if (tag.equals("attribute")) {
                xmlEvent = xmlEventReader.nextEvent();
                i.addAttribute(XmlImportable.read(xmlEvent, ""));
              }
            } else if (xmlEvent.isEndElement()) {
              tag = XmlImportable.readEndTag(xmlEvent);
              if (tag.equals("attributes")) {
                break;
              }
            }
          }
        } else if (tag.equals("annotation")) {
          i.setAnnotation(XmlImportable.read(xmlEventReader, ""));
        } else if (tag.equals("optional")) {
          i.setOptional(XmlImportable.read(xmlEventReader, Boolean.FALSE));
        } else if (tag.equals("stage")) {
          Integer s = XmlImportable.read(xmlEventReader, (Integer)null);
          if (s != null) {
            // Out-of-range stages are clamped to 1; for example, 0 or stageCount_c + 1 both become
            // 1. A missing value leaves the stage unset.
            if ((s < 1) || (s >  ControllerRecipe.stageCount_c)) {
              s = 1;
            }
            i.setStage(s);
          }
        }
      } else if (xmlEvent.isEndElement()) {
        tag = XmlImportable.readEndTag(xmlEvent);
        // Ingredients with an id below 1, including a missing id (-1), are parsed but never added
        // to the recipe.
        if (tag.equals("ingredients")) break;
        else if (tag.equals("ingredient")) if (id >= 1) dr.addIngredient(i);
      }
    }

    return success;
  }

  /**
   * Unlike parseXML, each parsed line is added to the recipe at once, whatever its id. success is
   * not reset between lines, so after one failure the method returns false and every later end tag
   * takes the warning branch.
   */
  static Boolean parseXmlIngredientLines(XmlImportable parent, XMLEventReader xmlEventReader) throws XMLStreamException {
    Boolean success = true;
    IngredientData i = null;
    XMLEvent xmlEvent = null;
    String tag = null;
    javax.xml.stream.events.Attribute idAttr = null;
    Integer id = 0;
    String ingredientLine = null;
    RecipeData dr = (RecipeData)parent;

    while(xmlEventReader.hasNext()) {
      xmlEvent = xmlEventReader.nextEvent();
      if (xmlEvent.isStartElement()) {
        tag = XmlImportable.readStartTag(xmlEvent);
        if (tag.equals("ingredientLine")) {
          i = null;
          idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
          if (idAttr != null) id = Integer.parseInt(idAttr.getValue());
          else id = -1;
          ingredientLine = XmlImportable.read(xmlEventReader, "");
          if (logger_c.isDebugEnabled())
            logger_c.debug("[{}]: ingredientLine = {}", Utility.out(id), Utility.out(ingredientLine));
          if (Strings.isNotBlank(ingredientLine)) {
            i = IngredientData.create(ingredientLine);
            if (i != null) {
              dr.addIngredient(i);
            } else {
              success = false;
            }
          } else {
            success = false;
          }
        }
      } else if (xmlEvent.isEndElement()) {
        tag = XmlImportable.readEndTag(xmlEvent);
        if (tag.equals("ingredientLines")) break;
        else if (tag.equals("ingredientLine")) {
          if (success) {
            if (id >= 1) logger_c.debug("Finished processing ingredient {}", id);
          } else {
            if (logger_c.isWarnEnabled()) logger_c.warn("Unsuccessful parse for ingredient line [{}]: {}",
              Utility.out(id), Utility.out(ingredientLine));
          }
        }
      }
    }
    return success;
  }

  void xmlExportEssence(XmlAbled parent, Integer id, Integer numTabsBase) throws Exception {
    // A null base, or one below noTab_c, becomes oneTab_c; nested tags get one more tab.
    final Integer
      numTabsL1 = ((numTabsBase == null) || (numTabsBase < XmlAbled.noTab_c)) ? XmlAbled.oneTab_c : numTabsBase,
      numTabsL2 = numTabsL1 + XmlAbled.oneTab_c;

    parent.createStartElementWithAttribute("", "", "ingredient", "id",
      id.toString(), numTabsL1, XmlAbled.oneEol_c);

    Edible edible = this.getEdible();

    // Chooses the layout from the parent's runtime class. Recipe parents get the amount and then a
    // food or recipeReference node; Food parents get a name and then a qualified amount. Other
    // parents get only the trailing common tags.
    if (Recipe.class.isAssignableFrom(parent.getClass())) {
      parent.exportAmountEssence(this.getAmount(), numTabsL1);
      if (this.isFood()) {
        parent.createNode("food", edible.getDescriptor(), numTabsL1, XmlAbled.noEol_c);
      } else if (this.isRecipe()) {
        parent.createNode("recipeReference", edible.getDescriptor(), numTabsL1, XmlAbled.noEol_c);
      } else if (logger_c.isErrorEnabled()) {
        logger_c.error("Unable to export {}, {}: both Food and Recipe are null",
          parent.getClass().getSimpleName(), parent.getDescriptor());
      }
    } else if (Food.class.isAssignableFrom(parent.getClass())) {
      if (this.isFood()) {
        parent.createNode("name", edible.getDescriptor(), numTabsL1, XmlAbled.noEol_c);
      } else if (logger_c.isErrorEnabled()) {
        logger_c.error("Unable to export {}, {}: since Food is null",
          parent.getClass().getSimpleName(), parent.getDescriptor());
      }
      parent.exportQualifiedAmount(parent, this.getAmount(), numTabsL2);
    }

    parent.exportTags("varieties", "variety", this.getVarietyList(), numTabsL2, true);
    List<String> attributes = this.getAttributes().stream()
      .map(a -> a.getDescriptor()).collect(Collectors.toList());
    parent.exportTags("attributes", "attribute", attributes, numTabsL2, true);
    String annotation = this.getAnnotation();
    // A blank annotation, a false optional flag and an unset stage are left out, matching the
    // defaults that import and the initializer restore.
    if (Strings.isNotBlank(annotation)) {
      parent.createNode("annotation", annotation, numTabsL1, XmlAbled.noEol_c);
    }
    Boolean optional = this.getOptional();
    // Unboxing needs a non-null flag; the initializer defaults it to FALSE.
    if (optional) {
      parent.createNode("optional", optional.toString(), numTabsL1, XmlAbled.noEol_c);
    }
    Integer stage = this.getStage();
    if (stage != null) {
      parent.createNode("stage", stage.toString(), numTabsL1, XmlAbled.noEol_c);
    }

    parent.createEndElement("", "", "ingredient", numTabsL1, XmlAbled.oneEol_c);
  }

  // CONVERSION UTILITIES
  @Override
  public ConversionProfile getConversionProfile() {
    // Delegates to the linked edible, which must be present.
    return getEdible().getConversionProfile();
  }

  /**
   * Makes repeated passes over the static orphan set. An orphan whose recipe is now in the
   * database gets that recipe as its edible. One whose recipe is among those still to be saved
   * (matched ignoring case) gets a cached descriptor, which create(IngredientData) looks up later.
   * Each resolution decrements the containing recipe's error count. The method returns the
   * descriptors of recipes whose orphans remain, and those orphans stay in the set.
   */
  protected static Set<String> homeOrphans(List<RecipeData> yetToBeSavedRecipes) {
    final Set<MutableTriple<RecipeData,IngredientData,String>> homedIngredients = new LinkedHashSet<>();
    final Set<String> unfulfilledRecipes = new LinkedHashSet<>();
    final Integer numberOrphans = orphanedIngredients.size();
    Integer numAddedLastPass = 1;

    // numAddedLastPass starts at 1 so the first pass runs; a pass that resolves nothing ends the
    // loop.
    while ((orphanedIngredients.size() > 0) && (numAddedLastPass > 0)) {
      numAddedLastPass = 0;
      for (MutableTriple<RecipeData, IngredientData, String> t : orphanedIngredients) {
        boolean resolved = false;
        String resolvingDescriptor = null;
        RecipeData unfulfilledRecipe = t.getLeft();
        final IngredientData i = t.getMiddle();
        final String unresolvedDescriptor = t.getRight();
        Recipe resolvingRecipe = Recipe.get(unresolvedDescriptor);
        if (resolvingRecipe == null) {
          RecipeData resolvingRecipeData = null;
          for (RecipeData ytbsRecipe : yetToBeSavedRecipes) {
            if (ytbsRecipe.getDescriptor().equalsIgnoreCase(unresolvedDescriptor)) {
              resolvingRecipeData = ytbsRecipe;
              break;
            }
          }
          if (resolvingRecipeData != null) {
            resolved = true;
            resolvingDescriptor = resolvingRecipeData.getDescriptor();
            i.setCachedRecipeDescriptor(resolvingDescriptor);
          }
        } else {
          resolved = true;
          resolvingDescriptor = unresolvedDescriptor;
          i.setEdible(resolvingRecipe);
          i.setEdibleOrig(resolvingRecipe);
        }
        if (resolved) {
          if (unfulfilledRecipe != null) unfulfilledRecipe.decrementErrors();
          homedIngredients.add(t);
          numAddedLastPass++;
          if (logger_c.isInfoEnabled())
            logger_c.info("recipe: unfulfilledRecipe = {}, resolving = {}; errors = {}",
              unfulfilledRecipe.getDescriptor(), resolvingDescriptor, unfulfilledRecipe.getErrors());
        }
      }
      // Removal happens after iterating, because removing inside the for-each would throw
      // ConcurrentModificationException. Removing entries already removed in an earlier pass has
      // no effect.
      orphanedIngredients.removeAll(homedIngredients);
    }

    if (logger_c.isDebugEnabled())
      logger_c.debug("During import, found home for {} ingredient(s) given {} orphans of which {} remain homeless",
        homedIngredients.size(), numberOrphans, orphanedIngredients.size());
    if (logger_c.isDebugEnabled()) orphanedIngredients.forEach(t ->
      logger_c.debug("Homeless: recipe descriptors: unfulfilled = {}, unresolved = {}",
        t.getLeft().getDescriptor(), t.getRight())
    );

    // The set collapses duplicates, so two homeless orphans in the same recipe yield that recipe's
    // descriptor once.
    orphanedIngredients.forEach(t -> unfulfilledRecipes.add(t.getLeft().getDescriptor()));
    return unfulfilledRecipes;
  }
}
