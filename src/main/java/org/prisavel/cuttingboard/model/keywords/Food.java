/*
 * Models a food as a graph vertex. Its varieties are stored as a vertex property, its category and
 * attributes are attached as tags, and it owns a conversion profile and a nutrition record through
 * ownership links, with substitutes linked by index. The static create methods find or create the
 * vertex by its stripped descriptor, then either update a resident food or fill in a new one, and
 * finally spawn varietal foods named "variety base". A shared singleton serves as the XML importer
 * and exporter: importEssenseXml streams provisioning XML into FoodData requests that
 * createImported turns into foods, while exportAll and exportEssenceXml write foods back grouped
 * by category, and createXmlDtd builds the matching DTD. Each vertex caches a FoodData request
 * that is refreshed with substitutes and nutrition before edits, and generatePdf draws tables
 * through one ExportContext whose Y position carries over from one food to the next.
 */
package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.contexts.requests.FoodData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.NutritionProfileData;
import org.prisavel.cuttingboard.contexts.requests.SubstituteData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.ConversionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.FoodCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.SubstituteCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.link.Replaces;
import org.prisavel.cuttingboard.io.database.link.Variant;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.search.Search;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vandeseer.easytable.structure.Table;

@GraphElement
public final class Food extends PluralizableKeyword
    implements Edible, FoodCoIf, Managed, Pdfable, SingletonIf, XmlAbled  {
  /**
   * Resolves to Food.class through the method-handle lookup; className_c and title_c are derived
   * from it, and title_c ("Food") appears in log messages, import errors and export file naming.
   */
  public static final Class<Food> class_c = (Class<Food>) MethodHandles.lookup().lookupClass();
  public static final String className_c = class_c.getName();
  public static final String title_c = class_c.getSimpleName();
  private static final Logger logger_c = LoggerFactory.getLogger(class_c);

  @Override
  public Logger getLogger() {
    return logger_c;
  }

  @Override
  public String getTitle() {
    return title_c;
  }

  @Override
  public Class<? extends Keyword> getKeywordClass() {
    return class_c;
  }

  /**
   * Plain instance field rather than a graph property read through getProperty, so its value lives
   * only with this Java object.
   */
  Amount YieldUnprepared = null;

  @Override
  public Amount getYieldUnprepared() {
    return YieldUnprepared;
  }

  @Override
  public void setYieldUnprepared(Amount amount) {
    YieldUnprepared = amount;
  }

  public static final String cloveCap_c = "Clove";
  public static final String garlicCap_c = "Garlic";
  /**
   * Wrapped in a LinkedList copy because Arrays.asList alone is fixed-size; this list can grow or
   * shrink at run time, starting with the two constants above.
   */
  public static final List<String> uncustomaryFoods = new LinkedList<>(Arrays.asList(cloveCap_c, garlicCap_c));

  /**
   * Static, so one counter is shared by every Food instance during an import; it stays null until
   * setErrors is called, which importEssenseXml does before parsing, so increment and decrement
   * need that call first.
   */
  private static Integer importErrors;

  @Override
  public Integer getErrors() {
    return importErrors;
  }

  @Override
  public void setErrors(Integer i) {
    importErrors = i;
  }

  @Override
  public void incrementErrors() {
    importErrors++;
  }

  @Override
  public void decrementErrors() {
    importErrors--;
  }

  /**
   * Applied by DbVertex.create to every new food vertex: default descriptor, empty plural, the
   * Keyword super-class name and an empty varieties set; the empty set matters because
   * getVarieties iterates the property without a null check.
   */
  private static final ClassInitializer<Food> dbInitializer_c = new DbClassInitializer<>(Food.class) {
    @Override
    public void initalize(Food frame) {
      frame.setDescriptor(frame.getDefaultDescriptor());
      frame.setPlural("");
      frame.setSuperClass(Keyword.className_c);
      frame.setVarieties(new LinkedHashSet<>());
    }
  };

  /**
   * Without a backing element (as with the singleton used by the importer), the request carries
   * only the default descriptor; otherwise setDataRequest runs first so that refreshDataRequest,
   * which fetches through getDataRequest, receives this same request instead of getDataRequest
   * building another one.
   */
  @Override
  public FoodData createDataRequest() {
    FoodData dr = new FoodData();
    dr.setMoClass(class_c);
    if (null == getElement()) {
      String descriptor = getInstance().getDefaultDescriptor();
      dr.setDescriptor(descriptor);
      // Old and new descriptor start equal, so a later difference between them reveals a rename.
      dr.setOldDescriptor(descriptor);
    } else {
      setDataRequest(dr);
      dr.setDescriptor(getDescriptor());
      dr.setOldDescriptor(getDescriptor());
      dr.setPlural(getPluralUi());
      dr.setCategoryDescriptor(getCategoryDescriptor());
      ConversionProfile cp = getConversionProfile();
      // With no owned profile, the request's amounts and profile descriptor stay unset.
      if (cp != null) {
        dr.setAmounts(cp.getEquivalentAmounts());
        dr.setConversionProfileDescriptor(cp.getDescriptor());
      }
      dr.setVarieties(getVarieties());
      dr.setAttributes(getAttributeDescriptors());
      // The return value is not needed, because the refresh writes substitutes and nutrition into
      // the request registered above.
      refreshDataRequest();
      dr.setUserDefined(isUserDefined());
    }
    return dr;
  }

  /**
   * Refreshes mutable data in Food issued previously by data request. Obtains updates
   * for any substitutes and nutrition.
   *
   * @return FoodData
   */
  public FoodData refreshDataRequest() {
    // Reuses the cached request, creating one on first use; a null substitute collection leaves
    // the request's substitutes as they were, and a food without nutrition leaves the request's
    // amount and nutrition untouched.
    FoodData dr = (FoodData) getDataRequest();
    final Collection<? extends Substitute> substitutes = getSubstituteCollection();
    if (substitutes != null)
      dr.setSubstitutes(substitutes);
    final Nutrition nutrition = (Nutrition) getNutrition();
    if (nutrition != null) {
      Amount portion = nutrition.getPortion();
      // The request's amount is taken from the nutrition portion, so it describes the quantity the
      // nutrient values refer to.
      dr.setAmount(portion);
      dr.setNutrition(nutrition.createData());
    }
    return dr;
  }

  @Override
  public <D extends DataRequestIf> D getDataRequest() {
    // Lazy: the first call on a food builds, registers and returns a new request; later calls
    // return the cached one.
    FoodData dr = (FoodData) super.getDataRequest();
    if (dr == null)
      dr = createDataRequest();
    return (D) dr;
  }

  @Override
  public String getImportFilename(String qualifier) {
    return ProvisionIf.getFoodsFilename(qualifier);
  }

  @Override
  public String getExportFilename() {
    return exportFilename;
  }

  @Override
  public void setExportFilename(String filename) {
    // Writes a static field, so the export filename is shared by all foods, singleton included.
    Food.exportFilename = filename;
  }

  @Override
  public String getExportAllFilename(String qualifier) {
    // The directory and file name are joined by plain concatenation, with no separator inserted
    // between them.
    return Provision.getInstance().getExportDirectory() + ProvisionIf.getFoodsFilename(qualifier);
  }

  /**
   * Built once by getXmlDtd from the categories present at that moment; nothing in this class
   * resets it, so later calls return the same text.
   */
  private static String xmlDtd = null;

  @Override
  public Integer getNextObjectId() {
    // Post-increment: if objectId is 5, this returns 5 and leaves 6 for the next call.
    return objectId++;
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
  public String getXmlDtd() {
    if (xmlDtd == null)
      xmlDtd = createXmlDtd();
    return xmlDtd;
  }

  /**
   * Serves as the root element name of foods XML, the key under which registerXmlParser files the
   * singleton, and the start tag importEssenseXml waits for before reading items.
   */
  private final static String xmlDocTypeTagFoods_c = ProvisionIf.getFoodsXmlDocType();
  /**
   * Returned by getXmlComment and written into exported foods XML as guidance for people editing
   * the file by hand.
   */
  private static final String xmlExportComment_c = """

      Do not duplicate names across different categories. Each food name should be:
        - unique per file (and may only be one to three words in length),
        - follow the popular, general naming convention found in food stores, and
        - be located under its correct category.

      The keyword, uncounted, should be used in the plural tag to indicate that the descriptor has no plural form.

      Every food in its category has the following default characteristics:
          alcohol:
          bakingAid:
          bakedGood:
          beverage:
          condiment:
          confection:
          dairy:
          fat:
          fruit: raw, canned
          grain:
          legume:
          meat:
          nut:
          processed:
          seafood:
          seasoning: dried, greens, leaf
          supplement:
          seeds:
          uncategorized:
          vegetable: raw, canned

      Food attributes added below can be any keyword from the food keywords attributes list (all optional except name).

      Hints:
        - Adding a variety to a food results in a new food (in addition to the base food) with a descriptor of the form: "variety food".
        - If synonyms for the same food are desired, define separate items for each: "Tabasco" and "Tabasco Sauce".
    """;
  @Override
  public String getXmlComment() {
    return xmlExportComment_c;
  }

  @Override
  public String getClassElementName() {
    return xmlDocTypeTagFoods_c;
  }

  /**
   * Event types fired on creation, change and removal of a food.
   */
  @Override
  public EventType<AppEvent> getCreationEvent() {
    return AppEvent.FOOD_ADDED;
  }

  @Override
  public EventType<AppEvent> getModificationEvent() {
    return AppEvent.FOOD_CHANGED;
  }

  @Override
  public EventType<AppEvent> getDestructionEvent() {
    return AppEvent.FOOD_REMOVED;
  }

  /**
   * Holder idiom: the JVM creates the singleton when the holder class is first initialized by
   * getInstance; after untether sets the field to null, getInstance returns null.
   */
  private static class SingletonSupport {
    private static Food singleInstance = new Food();
  }

  public static Food getInstance() {
    return SingletonSupport.singleInstance;
  }

  @Override
  public void untether() {
    Food.SingletonSupport.singleInstance = null;
  }

  /**
   * One static context shared by all foods; generatePdf reads and writes its current Y position,
   * so consecutive foods are drawn one below another.
   */
  private static ExportContext exportContext = ExportContext.create();

  public Food() {
  }

  /**
   * Applies varieties, attributes, category and equivalent amounts, creating a conversion profile
   * named after this food's descriptor when none is owned; nutrition is set only when the data is
   * non-null and valid.
   */
  public Food(String id, String plural, final LinkedHashSet<String> varieties, final LinkedHashSet<String> attributes,
              final String category, final Collection<AmountComponents> equivAmounts,
              NutritionData nutritionData) {
    setVarieties(varieties);
    setAttributes(attributes);
    setCategory(category);
    setConversionProfile(equivAmounts);
    if (nutritionData != null && nutritionData.isValid())
      setNutrition(nutritionData);
  }

  /**
   * Makes a fresh vertex with the initializer defaults and no duplicate check; callers go through
   * create(String) for find-or-create behaviour.
   */
  private static Food create() {
    Food f = DbVertex.create(dbInitializer_c);
    return f;
  }

  /**
   * Creates new food. If food already exists under descriptor, that is returned instead.
   *
   * @param descriptor food name
   * @return food or null if descriptor is null
   */
  public static Food create(final String descriptor) {
    // Example: "  Basil " is stripped to "Basil"; if a Basil food exists it is returned unchanged,
    // otherwise a new vertex gets that descriptor. A null descriptor creates nothing and returns
    // null.
    Food f = null;
    if (descriptor != null) {
      final String d = descriptor.strip();
      if ((f = get(d)) == null) {
        f = create();
        f.setDescriptor(d);
      }
    }
    return f;
  }

  /**
   * Plural and super class are written even when create(descriptor) returned a pre-existing food;
   * a null plural is stored as the empty string.
   */
  public static Food create(final String descriptor, final String plural) {
    Food f = create(descriptor);
    if (f != null) {
      String p = (plural == null) ? "" : plural.strip();
      f.setPlural(p);
      f.setSuperClass(Keyword.className_c);
    }
    return f;
  }

  /**
   * Creates new food, or updates a resident food under the same descriptor, with possible
   * conversion profile, substitute and nutrition data.
   *
   * @param descriptor food name
   * @param plural     plural form of name
   * @param varieties  set of forms of food
   * @param attributes set of classifying qualities or properties
   * @param category   category of food
   * @param cpScript   conversion profile name
   * @param substitute substitute data by index
   * @param nutrition  nutrition data of food
   * @return food or null if error
   */
  private static Food create(final String descriptor, final String plural, final LinkedHashSet<String> varieties,
                     final LinkedHashSet<String> attributes, final String category,
                     final String cpScript, Map<Integer, SubstituteData> substitute, final NutritionData nutrition) {
    // All of descriptor, varieties, attributes and category must be non-null or nothing is created
    // and null is returned. A resident food receives a full update followed by varietal creation
    // with a duplicate check; any other food has only the non-empty sets applied, so empty
    // varieties or attributes leave the initializer defaults in place.
    Food f = null;
    if (descriptor != null && varieties != null && attributes != null && category != null) {
      f = create(descriptor, plural);
      if (f != null) {
        if (f.isResident()) {
          // When update fails, for example on a failed rename, the food is still returned but no
          // varietals are created.
          if (f.update(descriptor, plural, varieties, attributes, category, cpScript, substitute, nutrition))
            f.updateVarietals(true, false, true);
        } else {
          if (!varieties.isEmpty())
            f.setVarieties(varieties);
          if (!attributes.isEmpty())
            f.setAttributes(attributes);
          f.setCategory(category);
          // A blank profile name makes setConversionProfile look up a profile named after this
          // food's descriptor.
          f.setConversionProfile(cpScript);
          if (substitute != null) {
            // A single invalid entry drops the whole substitute map; an empty map passes allMatch
            // and only clears existing substitutes.
            if (substitute.values().stream().allMatch(s -> s.isValid()))
              f.setSubstitutes(substitute);
          }
          if (nutrition != null) {
            if (nutrition.isValid())
              f.setNutrition(nutrition);
          }
        }
      } else { if (logger_c.isErrorEnabled())
        logger_c.error(MessageFormat.format(TextI18n.getString("Controller.UNABLE_TO_CREATE"), title_c, descriptor)); }

    } else if (logger_c.isErrorEnabled())
      logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"),
              "descriptor", Utility.out(descriptor), "varieties", Utility.out(varieties),
              "attributes", Utility.out(attributes), "category", Utility.out(category)));
    return f;
  }

  /**
   * Creates new food from data request, creating its conversion profile when none exists yet,
   * and saves it to the database.
   *
   * @param dr {@link FoodData}
   * @return Food or null if error
   */
  public static Food create(final FoodData dr) {
    // The profile name is taken from the request, falling back to the food's own descriptor. Only
    // when no profile of that name exists and the request carries profile data is a new profile
    // created, and its descriptor is then used. Example: request "Basil" with no cpName, no stored
    // "Basil" profile and profile data present leads to a new profile whose descriptor goes to
    // create.
    Boolean success = false;
    ConversionProfile cp = null;
    String cpDescriptor = dr.getConversionProfileDescriptor();
    if (Strings.isBlank(cpDescriptor))
      cpDescriptor = dr.getDescriptor();
    // When a profile already exists under the name, the request's profile data is ignored and the
    // existing one is linked by name.
    ConversionProfile existingCp = Strings.isNotBlank(cpDescriptor) ? ConversionProfile.get(cpDescriptor) : null;
    if (existingCp == null) {
      ConversionProfileData cpData = dr.getConversionProfileData();
      if (cpData != null) {
        cp = ConversionProfile.create(dr.getConversionProfileData());
        cpDescriptor = cp.getDescriptor();
      }
    }
    Food f = create(dr.getDescriptor(), dr.getPlural(), dr.getVarieties(), dr.getAttributes(),
                    dr.getCategoryDescriptor(), cpDescriptor, dr.getSubstitutes(), (NutritionData) dr.getNutrition());
    // If the food cannot be created, the profile just made for it is discarded so it is not left
    // without an owner.
    if (f != null)
      success = f.save();
    else if (cp != null)
      cp.discard(false);
    // success is true only when f is non-null and saved; for a resident food the varietals made
    // during update are found by the duplicate check, so this call creates none but re-applies
    // category and attributes.
    if (success)
      f.updateVarietals(true, false, true); // varietals of an edited food exist already
    return f;
  }

  /**
   * Creates new food from imported data request and marks it, together with its conversion profile,
   * substitutes and nutrition, as resident. New varietals are created as well.
   *
   * @param dr {@link FoodData}
   * @return list of created foods, empty if error
   */
  public static List<Food> createImported(final FoodData dr) {
    // Unlike create(FoodData), profile data is used only when the request names no profile, and no
    // existing-profile lookup happens here; the importer already omits profile data when a profile
    // named after the food exists outside first boot.
    List<Food> foods = new ArrayList<>();
    ConversionProfile cp = null;
    String cpDescriptor = dr.getConversionProfileDescriptor();
    if (Strings.isBlank(cpDescriptor)) {
      ConversionProfileData cpData = dr.getConversionProfileData();
      if (cpData != null) {
        cp = ConversionProfile.create(dr.getConversionProfileData());
        cpDescriptor = cp.getDescriptor();
      }
    }
    final Food food = create(dr.getDescriptor(), dr.getPlural(), dr.getVarieties(), dr.getAttributes(),
                    dr.getCategoryDescriptor(), cpDescriptor, dr.getSubstitutes(), (NutritionData) dr.getNutrition());
    // The food, its new profile, its substitutes and its nutrition are all marked resident so they
    // are recognised as imported data.
    if (food != null) {
      food.setResident(Boolean.TRUE);
      if (cp != null)
        cp.setResident(Boolean.TRUE);
      food.getSubstituteCollection().forEach(s -> s.setResident(Boolean.TRUE));
      Nutrition nutrition = (Nutrition) food.getNutrition();
      if (nutrition != null)
        nutrition.setResident(Boolean.TRUE);
      foods.add(food);
      // Varietals are made without a duplicate check, marked resident and neither saved nor
      // announced; the returned list holds the base food first, then its varietals.
      foods.addAll(food.updateVarietals(false, true, false));
    } else if (cp != null)
      cp.discard(false);
    return foods;
  }

  /**
   * Creates a new food for each variety of this food and passes category and attributes on to it.
   *
   * @param doDuplicateCheck set to indicate varietal may already exist in database
   * @param markAsResident set to mark new varietals as resident
   * @param notify set to save new varietals and post notification for each
   * @return list of new food
   */
  public List<Food> updateVarietals(boolean doDuplicateCheck, boolean markAsResident, boolean notify) {
    // For each variety the descriptor is "variety base", for example "Red" and "Onion" give "Red
    // Onion". Because create(descriptor, plural) finds an existing food too, turning off the
    // duplicate check makes an existing varietal get its plural rewritten, be linked again and be
    // returned as if new.
    List<Food> foodVarietals = new ArrayList<>();
    final LinkedHashSet<String> varieties = getVarieties();
    if (varieties != null) {
      String baseDescriptor = getDescriptor();
      Inflector i = Inflector.getInstance();
      for (String variety : varieties) {
        String descriptor = variety + " " + baseDescriptor;
        Food foodVariety = doDuplicateCheck ? get(descriptor) : null;
        if (foodVariety == null) {
          String plural = getPlural();
          // Blank base plural: the whole varietal name is pluralized by the Inflector. Base plural
          // "Onions": the varietal plural becomes "Red Onions". Base plural "Uncounted" in any
          // case: it is kept unchanged, so the varietal is also uncounted.
          if (!Strings.isNotBlank(plural) && !"Uncounted".equalsIgnoreCase(plural))
            plural = i.pluralize(variety + " " + baseDescriptor);
          else if (!"Uncounted".equalsIgnoreCase(plural))
            plural = variety + " " + plural;
          foodVariety = create(descriptor, plural);
          if (foodVariety != null) {
            addVariant(foodVariety);
            if (markAsResident)
              foodVariety.setResident(true);
            foodVarietals.add(foodVariety);
          }
        }
        // Update newly created and pre-existing varietals
        if (foodVariety != null) {
          // Category and attributes of the base food overwrite those of every varietal, new or
          // pre-existing.
          foodVariety.setCategory(getCategory());
          foodVariety.setAttributes(getAttributeDescriptors());
        }
      }
      // Only varietals created in this call are saved and announced; pre-existing ones whose
      // category and attributes changed above are not saved here.
      if (notify) {
        foodVarietals.forEach(f -> {
          if (f.save())
            ResourceManager.postSaved(title_c, f.getDescriptor());
        });
      }
    }
    return foodVarietals;
  }

  private Boolean update(final String descriptor, final String plural, final LinkedHashSet<String> varieties,
                      final LinkedHashSet<String> attributes, final String category, final String cpDescriptor,
                      Map<Integer, SubstituteData> substituteData, final NutritionData nutritionData) {
    // A rename happens only when the stripped descriptor differs ignoring case, so a case-only
    // change such as "basil" to "Basil" is not applied; if the rename fails no other field is
    // touched and false is returned.
    Boolean success = true;
    if (descriptor != null && varieties != null && attributes != null && category != null) {
      String d = descriptor.strip();
      if (!d.equalsIgnoreCase(getDescriptor())) {
        success = setDescriptor(d);
        if (!success && logger_c.isErrorEnabled())
          logger_c.error(MessageFormat.format(TextI18n.getString("ManagedObject.UPDATE_FAILURE"), class_c, Utility.out(descriptor), "Unable to set descriptor"));
      }
      if (success) {
        String p = (plural == null) ? "" : plural.strip();
        setPlural(p);
        setVarieties(varieties);
        setAttributes(attributes);
        setCategory(category);
        // A blank profile name links the profile named after the food's current descriptor, or
        // removes the link when no such profile exists.
        setConversionProfile(cpDescriptor);
        // Null substitute data keeps the current substitutes; a non-null map replaces all of them.
        if (substituteData != null)
          setSubstitutes(substituteData);
        // Null nutrition data removes the stored nutrition, while invalid non-null data leaves it
        // as it was.
        if (nutritionData == null) {
          setNutrition(null);
        } else if (nutritionData.isValid()) {
          setNutrition(nutritionData);
        }
      }
    } else if (logger_c.isErrorEnabled()) {
      logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"),
              "descriptor", Utility.out(descriptor), "varieties", Utility.out(varieties),
              "attributes", Utility.out(attributes), "category", Utility.out(category)));
      success = false;
    }
    return success;
  }

  @Override
  public <D extends DataRequestIf> Boolean update(D dataRequest) {
    Boolean success = true;
    if (dataRequest instanceof FoodData dr) {
      success = update(dr.getDescriptor(), dr.getPlural(), dr.getVarieties(), dr.getAttributes(),
                    dr.getCategoryDescriptor(), dr.getConversionProfileDescriptor(),
                    dr.getSubstitutes(), (NutritionData) dr.getNutrition());
      if (success)
        success = save();
      if (success) {  // add new varietals
        updateVarietals(true, false, true);
      }
    } else
      success = false;
    return success;
  }

  /**
   * Case-insensitive: the argument is upper-cased and matched against upper-cased category
   * descriptors; it must be non-null.
   */
  public Boolean isValidCategory(String category) {
    return Category.getDescriptorsUc().contains(category.toUpperCase());
  }

  @Override
  public Boolean save() {
    return super.save();
  }

  /**
   * Only the request's nutrition is applied before saving; null nutrition keeps the stored record,
   * unlike update, which removes it.
   */
  public Boolean save(MoData dataRequest) {
    if (dataRequest != null) {
      if (logger_c.isDebugEnabled())
        logger_c.debug("descriptors: f = {}, dr = {}, nutrition = {}",
                getDescriptor(), dataRequest.getDescriptor(),
                dataRequest.getNutrition() == null ? null : dataRequest.getNutrition().getDescriptor());
      NutritionData nData = (NutritionData) dataRequest.getNutrition();
      if (nData != null)
        setNutrition(nData);
    }
    return super.save();
  }

  /**
   * Copies the vertex property into a new set on each call, keeping its order; changing the
   * returned set has no effect until it is passed to setVarieties.
   */
  public LinkedHashSet<String> getVarieties() {
    LinkedHashSet<String> varieties = new LinkedHashSet<>();
    final Set<Object> os = (Set<Object>) getProperty("varieties");
    os.forEach(o -> varieties.add((String) o));
    return varieties;
  }

  /**
   * Same contents as getVarieties, as a list in the property's iteration order.
   */
  public List<String> getVarietyList() {
    Set<Object> os = (Set<Object>) getProperty("varieties");
    return os.stream().map(o -> (String) o).collect(Collectors.toList());
  }

  public String getVarietiesAsString() {
    return DemarcatedDescriptor.toDemarcatedString(getVarieties());
  }

  public boolean hasVariety(String variety) {
    Boolean match = false;
    for (String s : getVarieties()) {
      // The assignment inside the condition records the comparison, and the loop stops on the
      // first case-insensitive match; with no varieties the result is false.
      if (match = s.equalsIgnoreCase(variety))
        break;
    }
    return match;
  }

  /**
   * Returns the stored spelling, for example "Red" when asked for "red", or null when absent.
   */
  public String getVariety(String variety) {
    String match = null;
    for (String s : getVarieties()) {
      if (s.equalsIgnoreCase(variety)) {
        match = s;
        break;
      }
    }
    return match;
  }

  /**
   * Read, modify, write back: the set's add is case-sensitive, so "red" can sit beside "Red", and
   * removeVariety removes only an exact-case match.
   */
  public void addVariety(String variety) {
    LinkedHashSet<String> vs = getVarieties();
    vs.add(variety);
    setVarieties(vs);
  }

  public void removeVariety(String variety) {
    LinkedHashSet<String> vs = getVarieties();
    vs.remove(variety);
    setVarieties(vs);
  }

  /**
   * A null set is ignored and keeps the stored varieties; an empty set clears them.
   */
  public void setVarieties(LinkedHashSet<String> varieties) {
    if (varieties != null)
      setProperty("varieties", varieties);
  }

  public Integer getNumberOfVarieties() {
    return getVarieties().size();
  }

  /**
   * Scans attribute tags until the first case-insensitive descriptor match.
   */
  public Boolean hasAttribute(String attributeName) {
    Boolean match = false;
    Iterator<? extends Attribute> it = getTags(Attribute.class).iterator();
    while (!match && it.hasNext()) {
      Attribute a = it.next();
      if (a.getDescriptor().equalsIgnoreCase(attributeName))
        match = true;
    }
    return match;
  }

  /**
   * A descriptor with no matching Attribute, when Attribute.get returns null, is skipped without
   * error.
   */
  private void addAttribute(final String descriptor) {
    Attribute a = Attribute.get(descriptor);
    if (a != null)
      addTag(a);
  }

  private void removeAttribute(String attributeName) {
    removeTag(Attribute.class, attributeName);
  }

  public Set<? extends Attribute> getAttributes() {
    return getTags(Attribute.class);
  }

  /**
   * Converts to descriptors so the change goes through the same add/remove diff as the descriptor
   * overload.
   */
  public void setAttributes(Set<Attribute> attributes) {
    if (attributes != null) {
      LinkedHashSet<String> descriptors = new LinkedHashSet<>();
      attributes.forEach(a -> descriptors.add(a.getDescriptor()));
      setAttributes(descriptors);
    }
  }

  /**
   * Applies only the differences reported by getImproperSets: with old {Raw, Canned} and new {Raw,
   * Dried}, Canned is removed and Dried added while the Raw tag stays linked.
   */
  public void setAttributes(LinkedHashSet<String> descriptors) {
    if (descriptors != null) {
      LinkedHashSet<String> old = getAttributeDescriptors();
      Utility.SetChanges changes = Utility.getImproperSets(old, descriptors);
      changes.removed().forEach(d -> removeAttribute(d));
      changes.added().forEach(d -> addAttribute(d));
    }
  }

  public LinkedHashSet<String> getAttributeDescriptors() {
    LinkedHashSet<String> descriptors = new LinkedHashSet<>();
    getAttributes().forEach(a -> descriptors.add(a.getDescriptor()));
    return descriptors;
  }

  public String getAttributesDescriptorAsTextLine() {
    return DemarcatedDescriptor.toDemarcatedString(getAttributeDescriptors());
  }

  public Integer getNumberOfAttributes() {
    return getTags(Attribute.class).size();
  }

  @Override
  public String getCategoryDescriptor() {
    // Gives an empty string rather than null when no category tag exists, so requests and dump
    // output receive text.
    Category c = getCategory();
    return (c == null) ? "" : c.getDescriptor();
  }

  public Category getCategory() {
    return getTag(Category.class);
  }

  public void setCategory(String category) {
    setCategory(Category.get(category));
  }

  /**
   * Keeps at most one category tag: null removes the current one, an equal category changes
   * nothing, a different one replaces it. Through setCategory(String), an unknown name looks up
   * null and so removes the existing category.
   */
  public void setCategory(Category category) {
    Category old = getCategory();
    if (category == null) {
      if (old != null)
        removeTag(old);
    } else {
      if (old == null)
        addTag(category);
      else if (!old.equals(category)) {
        removeTag(old);
        addTag(category);
      }
    }
  }

  @Override
  public ConversionProfile getConversionProfile() {
    return getPossession(ConversionProfile.class);
  }

  /**
   * Dereferences the owned profile directly, so a profile must be owned before this is called.
   */
  public Collection<AmountComponents> getEquivalentAmounts() {
    return getConversionProfile().getEquivalentAmounts();
  }

  /**
   * A blank name selects the profile named after this food; when the lookup finds nothing, the
   * null result removes any current owns link.
   */
  public void setConversionProfile(String descriptor) {
    ConversionProfile cp = (Strings.isBlank(descriptor)) ? ConversionProfile.get(getDescriptor())
                                                         : ConversionProfile.get(descriptor);
    setConversionProfile(cp);
  }

  /**
   * Three cases: link a profile when none is owned, replace the owned one, or drop the link when
   * given null.
   */
  public void setConversionProfile(ConversionProfile newCp) {
    ConversionProfile currentCp = getConversionProfile();
    if (newCp != null) {
      if (currentCp == null)
        addOwnsLink(newCp);
      else
        updateOwnsLink(currentCp, newCp);
    } else if (currentCp != null)
      removeOwnsLinks(currentCp);
  }

  /**
   * When a profile is already owned its amounts are replaced in place, which also changes what
   * every other food owning it (see getOwners) sees.
   */
  private void setConversionProfile(Collection<AmountComponents> amounts) {
    ConversionProfile cp = getConversionProfile();
    if (cp == null) {
      cp = ConversionProfile.create(getDescriptor(), amounts);
      addOwnsLink(cp);
    } else {
      cp.setEquivalentAmounts(amounts);
    }
  }

  /**
   * Empty string when no profile is owned.
   */
  public String getEquivalentAmountsAsString() {
    String ea = "";
    ConversionProfile cp = getConversionProfile();
    if (cp != null)
      ea = cp.getEquivalentAmountsText();
    return ea;
  }

  @Override
  public ConversionProfileCoIf getConversions() {
    return getConversionProfile();
  }

  @Override
  public <S extends SubstituteCoIf> S getSubstitute(Integer index) {
    return (S) getSubstitute(Substitute.class, this, index);
  }

  /**
   * The substitute is linked to this food, as the food it stands in for, under the substitute's
   * own index.
   */
  public Substitute addSubstitute(SubstituteData sData) {
    Substitute substitute = Substitute.create(sData);
    substitute.addUnavailable(this, substitute.getIndex());
    return substitute;
  }

  /**
   * Sets substitute copy map into food, indexed by map key.
   * Clears any previous substitutes and associated ingredients.
   *
   * @param substitutes copy map of {@link Substitute}
   */
  public void setSubstitutes(Map<Integer, SubstituteData> substitutes) {
    // Old substitutes and their ingredient parts are discarded first; each map key then overwrites
    // the index in its data, so {1: a, 2: b} yields substitutes indexed 1 and 2. The map must be
    // non-null.
    clearSubstitutes();
    for (Map.Entry<Integer, SubstituteData> e : substitutes.entrySet()) {
      SubstituteData sData = e.getValue();
      sData.setIndex(e.getKey());
      addSubstitute(sData);
    }
  }

  @Override
  public Collection<? extends Substitute> getSubstituteCollection() {
    // Keeps only Substitute instances, then reloads each one's index from the "index" property of
    // its outgoing Replaces edge so the objects report the stored position.
    final List<? extends Substitute> substitutes =
            getSubstitutes(Substitute.class).stream().filter(v -> Substitute.class.isAssignableFrom(v.getClass()))
                    .map(Substitute.class::cast).collect(Collectors.toList());
    substitutes.stream().forEach(s -> s.setIndex((Integer) s.getOutgoingEdgeProperty(Replaces.managedObject_c, "index")));
    return substitutes;
  }

  private void clearSubstitutes() {
    // Ingredients are discarded before their substitute so no ingredient part is left behind.
    getSubstituteCollection().stream().forEach(s -> {
      s.discardParts(Ingredient.class);
      s.discard(Boolean.FALSE);
    });
  }

  public Integer getSubstituteCount() {
    // Counts the Replaces links directly instead of building the substitute collection.
    return replacesLinkCount();
  }

  @Override
  public <N extends NutritionCoIf> N getNutrition() {
    return (N) getPossession(Nutrition.class);
  }

  /**
   * No record and data present: create and own one. No record and null data: nothing. A record
   * with null data or zero nutrients: discard it. Otherwise update it in place. A new record is
   * created even from data with zero nutrients.
   */
  public void setNutrition(NutritionData data) {
    Nutrition n = (Nutrition) getNutrition();
    if (n == null) {
      if (data != null) {
        n = Nutrition.create(data);
        addOwnsLink(n);
      }
    } else if (data == null || data.getNutrientCount() == 0) {
      n.discard(Boolean.TRUE);
    } else {
      n.update(data);
    }
  }

  @Override
  public String getDesignator() {
    return "F";
  }

  public Boolean hasNutritionProfile() {
    Nutrition n = (Nutrition) getNutrition();
    // Requires both a nutrition record and a portion, since nutrient amounts are given per
    // portion.
    return (n != null && n.getPortion() != null);
  }

  /**
   * Builds a reference profile from this food's nutrition with pId 0 and a fixed source code; null
   * when the food has no nutrition.
   */
  public NutritionProfileData getNutritionProfile() {
    NutritionProfileData np = null;
    Nutrition nutrition = (Nutrition) getNutrition();
    if (nutrition != null) {
      np = NutritionProfileData.createReference(getDescriptor(), nutrition);
      np.setPId(0);
      np.setSource("NPF");
    }
    return np;
  }

  public Integer getNumberOfNutrientAmounts() {
    // Zero when no nutrition record exists.
    Integer count = 0;
    Nutrition nutrition = (Nutrition) getNutrition();
    if (nutrition != null)
      count = nutrition.getNutrientCount();
    return count;
  }

  @Override
  public boolean equals(Object other) {
    // Equality is by exact, case-sensitive descriptor, so every compared food must have a non-null
    // descriptor.
    return (other instanceof Food) && getDescriptor().equals(((Food) other).getDescriptor());
  }

  @Override
  public String toString() {
    return getDescriptor();
  }

  @Override
  public String dump() {
    return Utility.out(getCategoryDescriptor()) + " " + title_c + ": name=" + getDescriptor() +
            " plural=" + getPlural() + " varieties=" + getVarieties() +
            " attributes=" + getAttributeDescriptors() + " conversionProfile=" + Utility.out(getConversionProfile()) +
            "  nutrition=" + Utility.out((Object) getNutrition());
  }

  /**
   * Logs the total, then each vertex numbered from 1 with the last dotted segment of its
   * ferma_type property and its descriptor.
   */
  public static void dumpVerticies() {
    Integer count = 1;
    Collection<? extends Food> vertices = getAll();
    logger_c.info("JanusGraph Database {} Vertices (count = {})", title_c, vertices.size());
    for (DbVertex v : vertices)
      logger_c.info("Vertex[{}]: {}: {}", count++, Utility.getLastDotted((String) v.getProperty("ferma_type")), v.getDescriptor());
  }

  /**
   * Makes no change; it only logs the duplicate descriptor at debug level.
   */
  public void update(Food food) {
    if (logger_c.isDebugEnabled())
      logger_c.debug("Duh! Food::update(Food) not implemented for duplicate entry: {}", food.getDescriptor());
  }

  public static Food get(String descriptor) {
    return DbGraphIf.get(Food.class, descriptor);
  }

  /**
   * Determines if food for a given descriptor exists.
   *
   * @param descriptor 	food name
   * @return [true || false]  true when found, false otherwise
   */
  public static Boolean exists(String descriptor) {
    return get(descriptor) != null;
  }

  /**
   * Tries the exact descriptor, then its singular, for example "Tomatoes" then "Tomato"; the
   * plural is never tried.
   */
  public static Food getAnyInflection(String descriptor) {
    Food food = get(descriptor);
    if (food == null)
      food = get(Inflector.getInstance().singularize(descriptor));
    return food;
  }

  public static List<Food> getOwners(ConversionProfile cp) {
    return DbGraphIf.getSources(Food.class, Owns.class, cp);
  }

  /**
   * Blank text yields null. An uncountable word gets only the exact lookup. Otherwise, if
   * singularizing changes the text ("Onions" to "Onion") the singular is tried; if it does not
   * ("Onion"), the plural ("Onions") is tried instead.
   */
  public static Food resolveFood(String descriptor) {
    Food food = null;
    if (Strings.isNotBlank(descriptor)) {
      food = get(descriptor);
      if (food == null) {
        Inflector i = Inflector.getInstance();
        if (!i.isUncountable(descriptor)) {
          final String singular = i.singularize(descriptor);
          if (!descriptor.equals(singular))
            food = Food.get(singular);
          else {
            final String plural = i.pluralize(descriptor);
            if (!descriptor.equals(plural))
              food = Food.get(plural);
          }
        }
      }
    }
    return food;
  }

  public static Collection<Food> getAll() {
    return DbVertex.getAll(class_c);
  }

  public static List<Food> getAllResident() {
    return getAllResident(class_c);
  }

  public static List<String> getAllResidentDescriptors() {
    return getAllResident(class_c).stream().map(m -> m.getDescriptor()).collect(Collectors.toList());
  }

  public static Long getCount() {
    return getDbCount(class_c);
  }

  /**
   * Every vertex carrying the given tag is cast to Food, so the tag class must be one applied only
   * to foods.
   */
  public List<Food> getTagged(Class<? extends DbVertex> tagClass, String tagValue) {
    List<Food> foods = new LinkedList<>();
    getAllTagged(tagClass, tagValue).forEach(f -> foods.add((Food) f));
    return foods;
  }

  private static List<String> getDescriptors() {
    return getAll().stream().map(t -> t.getDescriptor()).collect(Collectors.toList());
  }

  /**
   * Category first, then attributes, in insertion order.
   */
  public Set<Keyword> getKeywords() {
    Set<Keyword> keywords = new LinkedHashSet<>();
    Keyword k = null;
    if ((k = getCategory()) != null)
      keywords.add(k);
    keywords.addAll(getAttributes());
    return keywords;
  }

  /**
   * Substitutes whose edible references cannot be resolved are logged and discarded rather than
   * kept half-linked.
   */
  protected void resolveSubstitutes() {
    for (Substitute s : getSubstituteCollection()) {
      if (!s.resolveEdibles()) {
        if (logger_c.isErrorEnabled())
          logger_c.error("Substitute, <{}, {}>, removed", s.getIndex(), s.getDescriptor());
        s.discard(Boolean.FALSE);
      }
    }
  }

  public static Food parse(String foodText) {
    // Search is given Food::get as its lookup, so the analysed text resolves to an existing food
    // or to whatever Search returns when none matches.
    Search search = new Search(Food::get);
    Food food = (Food) search.analyze(foodText);
    return food;
  }

  /**
   * Imports foods.
   *
   * @param greenField set to import foods from provisioning XML into database, otherwise import foods from database
   */
  @Override
  public void load(Boolean greenField) {
    // Green field: parse the provisioning XML, push the foods into the database and fire
    // FOODS_CHANGED with that list; otherwise the foods already live in the graph.
    if (greenField) {
      List<? extends XmlImportable> ios = importProvisioningXml();
      List<? extends Managed> fs = ios.stream().map(Food.class::cast).collect(Collectors.toList());
      exportToDb(fs);
      ControllerIf.fireEvent(AppEvent.FOODS_CHANGED, fs);
    } else
      importFromDb();
  }

  @Override
  public void importFromDb() {
    // Nothing is read here; the foods are already in the graph, so only the count is logged.
    if (logger_c.isDebugEnabled())
      logger_c.debug("Number of {}s imported from database is {}", title_c, getAll().size());
  }

  @Override
  public void registerXmlParser() {
    // The singleton is registered under the foods doc type tag, which is how the provisioning
    // importer finds the parser for foods XML.
    Provision.getInstance().addImporter(xmlDocTypeTagFoods_c, getInstance());
  }

  @Override
  public String getProvisioningXmlFilename() {
    return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getFoodsFilename("");
  }

  @Override
  public void postImportProcessing() {
    // During resleeve the per-food saves in importXml are skipped off the FX thread, and this
    // commit persists the imported foods at once.
    if (Provision.isResleeve()) {
      DbGraphIf.getInstance().commitTransaction();
    }
  }

  @Override
  public List<? extends XmlImportable> importXml(String fileName) {
    // Each imported food is saved right away on the FX application thread, or off it when not
    // resleeving; during resleeve off that thread saving is left to the commit in
    // postImportProcessing.
    List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
    if (ios.size() > 0) {
      ios.stream().map(element -> (Food) element).collect(Collectors.toList());
      if (Platform.isFxApplicationThread())
        ios.forEach(f -> ((Food) f).save());
      else {
        if (! Provision.isResleeve())
          ios.forEach(f -> ((Food) f).save());
      }
    }
    return ios;
  }

  @Override
  public List<? extends XmlImportable> importEssenseXml(InputStream is) {
    List<Food> fs = new ArrayList<>();  // return array
    Integer version = null;
    LanguageReference lr = LanguageReference.getInstance();
    final Food fSingleton = Food.getInstance();
    XMLEvent xmlEvent = null;
    String tag = null;
    // Reading is nested: the outer loop waits for the foods root tag; inside it a category element
    // sets the category for the items after it, an item start makes a fresh request, child
    // elements fill it, and the item end creates the food and its varietals.
    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    // Coalescing merges adjacent character data into one event so each read gets the full text;
    // external entities are not resolved.
    xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    if (is == null) {
      if (logger_c.isWarnEnabled())
        logger_c.warn("Unable to read null input stream");
    } else {
      // Read once; on first boot existing foods and profiles are not checked for duplicates.
      final Boolean isFirstBoot = Provision.isFirstBoot();
      // Resets the shared error counter so only errors from this stream are counted.
      fSingleton.setErrors(0);
      try {
        final XMLEventReader xmlEventReader =
                xmlInputFactory.createXMLEventReader(is);
        while (xmlEventReader.hasNext()) {
          xmlEvent = xmlEventReader.nextEvent();
          if (xmlEvent.isStartElement()) {  // if start of element
            tag = XmlImportable.readStartTag(xmlEvent);
            if (tag.equalsIgnoreCase(xmlDocTypeTagFoods_c)) {  // if document type
              logParseStarted(xmlDocTypeTagFoods_c);
              String categoryText = null;
              String descriptor = null;
              FoodData dr = null;
              while (xmlEventReader.hasNext()) {
                xmlEvent = xmlEventReader.nextEvent();
                if (xmlEvent.isStartElement()) {
                  tag = XmlImportable.readStartTag(xmlEvent);
                  switch (tag) {
                    case "item":
                      // Clearing the name means an item without a name element reaches its end tag
                      // with a blank descriptor and is reported, instead of reusing the previous
                      // item's name.
                      descriptor = null;
                      dr = fSingleton.createDataRequest();
                      dr.setCategoryDescriptor(categoryText);
                      break;
                    case "name":
                      descriptor = XmlImportable.read(xmlEventReader, "");
                      // Child elements must sit inside an item, because the request is null until
                      // the first item start tag.
                      dr.setDescriptor(descriptor);
                      break;
                    case "plural":
                      dr.setPlural(XmlImportable.read(xmlEventReader, ""));
                      break;
                    case "cpName":
                      dr.setConversionProfileDescriptor(XmlImportable.read(xmlEventReader, ""));
                      break;
                    case "conversionProfile":
                      // Reads until the matching end tag, taking either qualified or plain
                      // amounts; version comes from an earlier version element and is null when
                      // none was seen. Profile data is named after the food, so name must come
                      // before this element.
                      String source = "";
                      Set<AmountComponents> amounts = null;
                      ConversionProfileData cpData = null;
                      cpLoop:
                      while (xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if (xmlEvent.isStartElement()) {
                          tag = XmlImportable.readStartTag(xmlEvent);
                          switch (tag) {
                            case "source":
                              source = XmlImportable.read(xmlEventReader, "");
                              break;
                            case "qualifiedAmounts":
                              amounts = XmlImportable.getQualifiedAmounts(version, xmlEventReader,
                                      logger_c, descriptor);
                              break;
                            case "amounts":
                              amounts = XmlImportable.getAmounts(version, xmlEventReader,
                                      logger_c, descriptor);
                              break;
                            default:
                              XmlImportable.logImportUnknown(logger_c, tag, title_c, descriptor, null);
                              break;
                          }
                        } else if (xmlEvent.isEndElement()) {
                          tag = XmlImportable.readEndTag(xmlEvent);
                          if (tag.equals("conversionProfile")) {
                            // Outside first boot, an existing profile named after the food leaves
                            // the request without profile data; the request then has no profile
                            // name either, so food creation links that existing profile by the
                            // food's descriptor.
                            if (Strings.isNotBlank(descriptor) && amounts != null && !amounts.isEmpty()) {
                              if (!isFirstBoot) {
                                ConversionProfile cp = ConversionProfile.get(descriptor);
                                if (cp != null) {
                                  if (logger_c.isDebugEnabled())
                                    logger_c.debug("Import duplicate detected: pre-existing {}, {}, is used rather than food's CP import data", ConversionProfile.title_c, descriptor);
                                  // Exits only the inner loop; the break after it then ends the
                                  // conversionProfile case.
                                  break cpLoop;
                                }
                              }
                              cpData = ConversionProfile.createDataRequest(descriptor);
                              cpData.setAmounts(amounts);
                              if (Strings.isNotBlank(source))
                                cpData.setSource(source);
                              dr.setConversionProfileData(cpData);
                            } else {
                              XmlImportable.logImportError(logger_c, title_c, "null, blank, or empty",
                                      List.of(new Pair<>("food", descriptor),
                                              new Pair<>("amounts", amounts)));
                            }
                            break cpLoop;
                          }
                        }
                      }
                      break;
                    case "substitutes":
                      // Parsed with the singleton as context and appended to the request's
                      // substitute data.
                      LinkedHashSet<SubstituteData> substitutes = Substitute.parseXML(fSingleton,
                              version, xmlEventReader, descriptor);
                      dr.addSubstitutes(substitutes);
                      break;
                    case "nutrition":
                      NutritionData nutritionData = Nutrition.parseXML(fSingleton,
                              version, xmlEventReader, dr.getDescriptor());
                      // A failed nutrition parse is recorded as an import error and the food is
                      // still imported without nutrition.
                      if (nutritionData == null)
                        fSingleton.pegImportError(logger_c, title_c, null, "nutrition", descriptor);
                      else
                        dr.setNutrition(nutritionData);
                      break;
                    case "varieties":
                      LinkedHashSet<String> varieties = XmlImportable.getValues(version, xmlEventReader,
                              "varieties", "variety");
                      // Values are scrubbed keeping their case; an empty list leaves the request's
                      // varieties unchanged, and attributes are handled the same way.
                      if (!varieties.isEmpty())
                        dr.setVarieties(lr.scrub(varieties, LanguageReference.CaseEnum.keep_c));
                      break;
                    case "attributes":
                      LinkedHashSet<String> attributes = XmlImportable.getValues(version, xmlEventReader,
                              "attributes", "attribute");
                      if (!attributes.isEmpty())
                        dr.setAttributes(lr.scrub(attributes, LanguageReference.CaseEnum.keep_c));
                      break;
                    case "version":
                      // Parsed version is kept and passed to all later amount, substitute,
                      // nutrition and value parsers.
                      version = importVersion(xmlEventReader);
                      break;
                    default:
                      // A tag naming a known category becomes the category for the items that
                      // follow; any other unexpected tag is only logged.
                      if (Category.get(tag) != null)
                        categoryText = tag;
                      else
                        XmlImportable.logImportUnknown(logger_c, tag, title_c, tag, null);
                      break;
                  }
                } else if (xmlEvent.isEndElement()) {
                  tag = XmlImportable.readEndTag(xmlEvent);
                  if (tag.equals("item")) {
                    // At item end: blank name is an error; on first boot or when no food has the
                    // name, a valid request yields the base food plus its varietals, while invalid
                    // requests are counted as errors. Outside first boot an existing food is left
                    // untouched and the duplicate is logged.
                    if (Strings.isNotBlank(descriptor)) {
                      if (isFirstBoot || get(descriptor) == null) {
                        if (dr.isValid(false)) {
                          fs.addAll(createImported(dr));
                        } else {
                          pegImportErrorCustomized(logger_c, "One or more invalid parameters detected during import for {}, {}", title_c, descriptor);
                        }
                      } else {
                        logDuplicateDetected(title_c, descriptor);
                      }
                    } else {
                      XmlImportable.logImportError(logger_c, title_c, "null, blank, or empty",
                              List.of(new Pair<>("name", descriptor)));
                    }
                  }
                }
              }
              logParseFinished(xmlDocTypeTagFoods_c);
            }
          } else if (xmlEvent.isEndElement()) {
            tag = XmlImportable.readEndTag(xmlEvent);
            if (tag.equals(xmlDocTypeTagFoods_c))
              break;  // if termination of document type
          }
        }
      } catch (XMLStreamException e) {
        Utility.logException(e);
      }
      // Substitutes are resolved only after the whole file is read, so they can refer to foods
      // defined later in the same file.
      fs.stream().forEach(f -> f.resolveSubstitutes());
    }
    return fs;
  }

  @Override
  public Exportable.ExportStatus exportAll(String fileName) throws Exception {
    Exportable.ExportStatus status = null;
    // With no foods the status reports failure with zero counts and nothing is written.
    if (getCount() == 0)
      status = new Exportable.ExportStatus(false, MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), 0, 0, title_c + "s", ""));
    else {
      Inflector i = Inflector.getInstance();
      List<XmlExportable.ExportableGroup> groups = new LinkedList<>();
      for (Category c : Category.getAll()) {  // export foods by category
        // One group per category, named by the decapitalized descriptor (for example "fruit"),
        // holding foods tagged with it. Varietals, marked by an incoming Variant edge, are left
        // out because import recreates them from the base food's varieties, and foods without a
        // category fall in no group.
        List<? extends XmlExportable> foods = getInstance().getAllTagged(Category.class, c.getDescriptor())
                .stream().filter(v -> XmlExportable.class.isAssignableFrom(v.getClass()))
                .filter(v -> ! v.hasIncomingEdge(Variant.class)).map(XmlExportable.class::cast)
                .collect(Collectors.toList());
        groups.add(new XmlExportable.ExportableGroup(i.decapitalize(c.getDescriptor()), foods));
      }
      status = this.getInstance().exportAllByGroup(groups, null, null, fileName);
    }
    return status;
  }

  @Override
  public void exportEssenceXml() throws Exception {
    // The long multi-line item form is used when the food has profile amounts, substitutes,
    // nutrients, varieties or attributes; a food with none, such as a bare "Salt", is written on
    // one line with only name and plural.
    ConversionProfile cp = getConversionProfile();
    List<Substitute> substitutes = getSubstitutes(Substitute.class);
    Boolean extendItem = (cp != null && cp.getEquivalentAmountCount() > 0) ||
            (!substitutes.isEmpty()) || getNumberOfNutrientAmounts() > 0 ||
            getNumberOfVarieties() > 0 || getNumberOfAttributes() > 0;

    final String descriptor = getDescriptor();
    final String plural = getPluralUi();
    if (extendItem) {  // keyword has instance and possession data
      createStartElement("", "", "item", twoTabs_c, oneEol_c);
      createNode("name", descriptor, twoTabs_c, noEol_c);
      // Plural is written only when non-blank; a missing plural element on import leaves the
      // request's plural unset.
      if (Strings.isNotBlank(plural))
        createNode("plural", plural, twoTabs_c, noEol_c);
      // Only the profile name is written, never its amounts, so import relinks the profile by
      // name.
      if (cp != null)
        createNode("cpName", cp.getDescriptor(), twoTabs_c, noEol_c);
      if (! substitutes.isEmpty())
        Substitute.exportXml(substitutes, this, threeTabs_c);
      Nutrition nutrition = (Nutrition) getNutrition();
      if (nutrition != null)
        nutrition.xmlExportEssence(this, threeTabs_c);
      exportTags("varieties", "variety", getVarietyList(), threeTabs_c, false);
      List<String> attributes = getAttributes().stream().map(a -> a.getDescriptor()).collect(Collectors.toList());
      exportTags("attributes", "attribute", attributes, threeTabs_c, false);
      createEndElement("", "", "item", twoTabs_c, oneEol_c);
    } else {
      createStartElement("", "", "item", twoTabs_c, noEol_c);
      createNodeCompact("name", descriptor);
      if (Strings.isNotBlank(plural))
        createNodeCompact("plural", plural);
      createEndElement("", "", "item", noTab_c, oneEol_c);
    }
  }

  @Override
  public Boolean discard() {
    Boolean success = false;
    // A food referenced by any recipe is kept and false is returned without touching its
    // substitutes or nutrition; otherwise substitutes and nutrition are discarded before the
    // vertex itself.
    if (!hasRecipeReference()) {  // only foods not used by any recipe are discarded
      getSubstituteCollection().stream().forEach(s -> s.discard());
      Nutrition nutrition = (Nutrition) getNutrition();
      if (nutrition != null)
        nutrition.discard(Boolean.FALSE);
      success = super.discard();
    }
    return success;
  }

  private Boolean hasRecipeReference() {
    // Number of uses links pointing at this food; zero means no recipe refers to it.
    Integer count = usesLinkCount(this);
    if (logger_c.isDebugEnabled())
      logger_c.debug("Recipe reference count = {}", count);
    return count != 0;
  }

  /**
   * Content model of an item in declaration order: name is required, plural, profile (as cpName or
   * conversionProfile), substitutes and nutrition are optional, varieties and attributes may
   * repeat; the export writes children in this same order.
   */
  static final XmlExportable.QualifiedItem[] itemItems_c = {
          new XmlExportable.QualifiedItem("name", null),
          new XmlExportable.QualifiedItem("plural", "?"),
          new XmlExportable.QualifiedItem("(cpName|conversionProfile)", "?"),
          new XmlExportable.QualifiedItem("substitutes", "?"),
          new XmlExportable.QualifiedItem("nutrition", "?"),
          new XmlExportable.QualifiedItem("varieties", "*"),
          new XmlExportable.QualifiedItem("attributes", "*")};
  /**
   * A conversionProfile may carry one optional source and must carry qualifiedAmounts.
   */
  static final XmlExportable.QualifiedItem[] conversionProfileItems_c = {
          new XmlExportable.QualifiedItem("source", "?"),
          new XmlExportable.QualifiedItem("qualifiedAmounts", null)};
  static final XmlExportable.QualifiedItem[] substituteItems_c = {
          new XmlExportable.QualifiedItem("qualifiedAmount", null),
          new XmlExportable.QualifiedItem("scope", "?"),
          new XmlExportable.QualifiedItem("ingredients", null),
          new XmlExportable.QualifiedItem("annotation", "?")};
  static final XmlExportable.QualifiedItem[] scopeItems_c = {
          new XmlExportable.QualifiedItem("attributes", "?"),
          new XmlExportable.QualifiedItem("cookingStyles", "?")};
  static final XmlExportable.QualifiedItem[] ingredientItems_c = {
          new XmlExportable.QualifiedItem("name", null),
          new XmlExportable.QualifiedItem("qualifiedAmount", null),
          new XmlExportable.QualifiedItem("annotation", "?")};
  static final XmlExportable.QualifiedItem[] nutritionItems_c = {
          new XmlExportable.QualifiedItem("state", "?"),
          new XmlExportable.QualifiedItem("portion", null),
          new XmlExportable.QualifiedItem("nutrients", null)};

  /**
   * The root element lists version followed by every category as an optional child; with
   * categories Fruit and Meat the content becomes "(version,fruit?,meat?" before the close, the
   * last separator being dropped.
   */
  public static String createXmlDtd() {
    StringBuffer sb = XmlExportable.createXmlDtd(xmlDocTypeTagFoods_c);
    sb.append("<!ELEMENT ");
    sb.append(xmlDocTypeTagFoods_c);
    sb.append(" (");
    sb.append("version");
    sb.append(",");
    Inflector i = Inflector.getInstance();
    Collection<String> categories = Category.getAll().stream().map(c -> i.decapitalize(c.toString())).toList();
    categories.forEach(c -> {
      sb.append(c);
      sb.append("?");
      sb.append(",");
    });
    if (!categories.isEmpty())
      sb.deleteCharAt(sb.length() - 1);  // drop trailing separator
    sb.append(dtdElementContainsClose_c);
    // Each category element is declared to hold any number of items, matching the groups written
    // by exportAll.
    categories.forEach(c -> XmlExportable.appendGroupToDtd(sb, c, "item", "*"));
    XmlExportable.appendItemToDtd(sb, "version");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "item", itemItems_c);
    XmlExportable.appendItemToDtd(sb, "name");
    XmlExportable.appendItemToDtd(sb, "plural");
    XmlExportable.appendItemToDtd(sb, "cpName");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "conversionProfile", conversionProfileItems_c);
    XmlExportable.appendItemToDtd(sb, "source");
    XmlExportable.appendGroupToDtd(sb, "qualifiedAmounts", "qualifiedAmount");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "qualifiedAmount", qualifiedAmountItems_c);
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "amount", amountItems_c);
    XmlExportable.appendGroupToDtd(sb, "substitutes", "substitute");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "substitute", substituteItems_c);
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "scope", scopeItems_c);
    XmlExportable.appendGroupItemToDtd(sb, "attributes", "attribute");
    XmlExportable.appendGroupItemToDtd(sb, "cookingStyles", "cookingStyle");
    XmlExportable.appendGroupToDtd(sb, "ingredients", "ingredient");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "ingredient", ingredientItems_c);
    XmlExportable.appendItemToDtd(sb, "annotation");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrition", nutritionItems_c);
    XmlExportable.appendItemToDtd(sb, "state");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "portion", amountItems_c);
    XmlExportable.appendGroupToDtd(sb, "nutrients", "nutrient");
    XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrient", nutrientItems_c);
    XmlExportable.appendItemToDtd(sb, "quantity");
    XmlExportable.appendItemToDtd(sb, "unitName");
    XmlExportable.appendGroupItemToDtd(sb, "varieties", "variety");
    XmlExportable.appendItemWidToDtd(sb, "nutrient");
    XmlExportable.appendItemWidToDtd(sb, "substitute");
    XmlExportable.appendItemWidToDtd(sb, "ingredient");
    sb.append(dtdDoctypeClose_c);
    return sb.toString();
  }

  @Override
  public ExportContext getExportContext() {
    return exportContext;
  }

  /**
   * Column widths are fractions totalling 1.0: 0.1 + 0.2 + 0.7 for profile amounts, 0.7 + 0.1 +
   * 0.2 for nutrition, and 0.04 + 0.1 + 0.13 + 0.14 + 0.14 + 0.45 for substitutes.
   */
  static final List<TableColumn> cpTableColumns_c = new ArrayList<>(
          Arrays.asList(new TableColumn("Quantity", .1f),
                  new TableColumn("Unit", .2f),
                  new TableColumn("Attributes", .7f)));
  static final List<TableColumn> nTableColumns_c = new ArrayList<>(
          Arrays.asList(new TableColumn("Descriptor", .7f),
                  new TableColumn("Quantity", 0.1f),
                  new TableColumn("Unit", 0.2f)));
  static final List<TableColumn> sTableColumns_c = new ArrayList<>(
          Arrays.asList(new TableColumn("Id", .04f),
                  new TableColumn("Amount", .1f),
                  new TableColumn("Ingredients", .13f),
                  new TableColumn("Cooking Style", .14f),
                  new TableColumn("Attributes", .14f),
                  new TableColumn("Annotation", .45f)));

  /**
   * Generate PDF page for this {@link Food}.
   * @param pdDocument {@link PDDocument}
   * @param mediaBox  {@link PDRectangle} media box for current page
   * @param cs {@link PDPageContentStream} content stream for current page
   * @return {@link Boolean}, true if successful, false otherwise
   */
  @Override
  public Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream cs) {
    // The meta table with attribute and variety rows is always drawn; profile, portion, nutrient
    // and substitute tables follow only when output-all is set. A null Y from drawTable stops
    // every later table and makes the result false, and each table starts one section spacer below
    // the previous one.
    Boolean success = Boolean.TRUE;
    ExportContext eContext = getExportContext();
    Preference preference = Preference.getInstance();
    eContext.initializeFont(preference.getOutputFont());
    Boolean printAll = preference.isOutputAllData();
    Float endOfSectionSpacer = Pdfable.getEndOfSectionSpacer(eContext.getFontRegular());

    String text = "";
    Float startX = lrMargin_c;
    Float startY = eContext.getY();

    Table.TableBuilder tb = createTableManagedObject(getDescriptor(), 1);
    if (!(text = getAttributesDescriptorAsTextLine()).isEmpty())
      tb.addRow(createRow("Attributes: " + text));
    if (!(text = getVarietiesAsString()).isEmpty())
      tb.addRow(createRow("Varieties: " + text));

    Table metaTable = tb.build();
    startY = drawTable(pdDocument, mediaBox, cs, metaTable, startX, startY, tbMargin_c);

    if (printAll) {
      if (startY != null) {  // Conversion Profile Table
        ConversionProfile cp = getConversionProfile();
        if (cp != null) {
          int cpColumnCount_c = cpTableColumns_c.size();

          ArrayList<RowDescriptor> rDescriptors = new ArrayList<>();
          // The profile's source must be non-null, since isEmpty is called on it; an empty source
          // adds no row.
          if (!(text = cp.getSource()).isEmpty())
            rDescriptors.add(new RowDescriptor("Source: " + text, 1, cpColumnCount_c, null, null));
          Table.TableBuilder cpTb = createTableSection(ConversionProfile.title_c, rDescriptors,
                  "Equivalent Amounts: ", cpTableColumns_c);
          // One row per displayable equivalent amount: quantity, unit name and its attributes as
          // one text line.
          cp.getEquivalentAmountsDisplayable().forEach(ac -> cpTb.addRow(createRow(ac.getQuantityAsString(), ac.getUnitName(),
                  Utility.toTextLine(ac.getAttributes()))));
          Table cpTable = cpTb.build();
          startY = drawTable(pdDocument, mediaBox, cs, cpTable, startX, startY - endOfSectionSpacer, tbMargin_c);
        }
      }

      Nutrition nutrition = (Nutrition) getNutrition();
      if (nutrition != null) {
        if (startY != null) {  // Nutrition.Portions Table
          // Portions and nutrients share the three-column layout of descriptor, quantity and unit.
          Table.TableBuilder pTb = createTableSection(NutritionProfile.title_c, null,
                  "Portions: ", nTableColumns_c);
          nutrition.getPortionsDisplayable().forEach(ac -> pTb.addRow(createRow(ac.descriptor(),
                  ac.quantityAsString(), ac.unitName())));
          Table portionsTable = pTb.build();
          startY = drawTable(pdDocument, mediaBox, cs, portionsTable, startX,
                  startY - endOfSectionSpacer, tbMargin_c);
        }

        if (startY != null) {  // Nutrition.Nutrients Table
          Table.TableBuilder nTb = createTableSection(null, null,
                  "Nutrients: ", nTableColumns_c);
          nutrition.getNutrientAmountsDisplayable().forEach(ac -> nTb.addRow(createRow(
                  ac.descriptor(), ac.getQuantityAsString(), ac.getUnitName())));
          Table nutrientsTable = nTb.build();
          startY = drawTable(pdDocument, mediaBox, cs, nutrientsTable, startX,
                  startY - endOfSectionSpacer, tbMargin_c);
        }
      }

      if (startY != null) {  // Substitute - Ingredient Table
        Collection<? extends Substitute> substitutes = getSubstituteCollection();
        if (!substitutes.isEmpty()) {
          // Each substitute gets a row with index, amount, an empty ingredients cell, cooking
          // style, attributes and annotation, followed by one row per bulleted ingredient spanning
          // from the third column to the last of the six.
          Table.TableBuilder sTb = createTableSection("Substitutes", null, null, sTableColumns_c);
          text = "";
          Integer index = null;
          Amount amount = null;
          String indexText = null;
          String amountText = null;
          String ingredientText = "";
          String cookingStyleText = null;
          String attributeText = null;
          String annotationText = null;
          for (Substitute substitute : substitutes) {
            if (startY == null)
              break;
            indexText = ((index = substitute.getIndex()) != null) ? index.toString() : "";
            amountText = ((amount = substitute.getAmount()) != null) ? amount.getText() : "";
            cookingStyleText = (!(text = substitute.getCookingStyleDescriptorAsTextLine()).isEmpty()) ? text : "";
            attributeText = (!(text = substitute.getAttributesDescriptorAsTextLine()).isEmpty()) ? text : "";
            // The annotation must be non-null, since isEmpty is called on it.
            annotationText = (!(text = substitute.getAnnotation()).isEmpty()) ? text : "";
            sTb.addRow(createRowSpanner(2, 2, indexText, amountText, ingredientText,
                    cookingStyleText, attributeText, annotationText));
            substitute.getIngredientsStream("\u2022  ")
                    .forEach(i -> sTb.addRow(createRowSpanner(i.trim(), 3,sTableColumns_c.size())));
          }
          Table servingsTable = sTb.build();
          startY = drawTable(pdDocument, mediaBox, cs, servingsTable, startX,
                  startY - endOfSectionSpacer, tbMargin_c);
        }
      }
    }
    // On failure the context's Y is left as it was; on success it records where the next content
    // should begin.
    if (startY == null)
      success = Boolean.FALSE;
    else
      eContext.setY(startY);
    return success;
  }
}
