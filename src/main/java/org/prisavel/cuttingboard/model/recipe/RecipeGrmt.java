/*
 * Turns an XML recipe document whose root element is "gourmetDoc" into RecipeData requests, and
 * registers its singleton as the importer for that document type. parseXMLGrmt walks a StAX event
 * stream. A "recipe" start resets the per-recipe state, "title" creates the RecipeData, and the
 * child elements after it fill that same request, so they rely on the title coming first. The
 * ingredient list goes to parseXMLGrmtIngredients, which hands ingredients to
 * parseXMLGrmtIngredient and, for "inggroup" elements, to parseXMLGrmtIngGroup; directions are
 * then read from the same reader. Only recipes whose title is not already known are returned, and
 * importXml fires RECIPES_CHANGED when any come back.
 */
package org.prisavel.cuttingboard.model.recipe;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.measure.Quantity;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.RecipeData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Rating;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeGrmt implements SingletonIf, XmlAbled {

    public static final Class<Recipe> class_c = (Class<Recipe>) MethodHandles.lookup().lookupClass();      // Class hooks
    public static final String className_c = RecipeGrmt.class_c.getName();                                 // Class hooks
    public static final String title_c = RecipeGrmt.class_c.getSimpleName();                               // Class hooks
    private static final Logger logger_c = LoggerFactory.getLogger(RecipeGrmt.class_c);                // Class Logger
    /**
     * Shared by every instance and reset to null by the constructor; it is only read to decorate
     * the start and end debug messages in parseXMLGrmt.
     */
    static String fileName;

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public void registerXmlParser() {
        // Maps the recipes document type to this singleton, so Provision can route documents of
        // that type to importEssenseXml.
        Provision.getInstance().addImporter(ProvisionIf.getRecipesGrmtXmlDocType(), getInstance());
    }

    @Override
    public String getProvisioningXmlFilename() {
        // Joins the provisioning directory with the recipes filename built from an empty
        // qualifier.
        return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getRecipesFilename("");
    }

    @Override
    public List<? extends XmlImportable> importXml(String fileName) {
        // The interface's default importer does the reading. The event fires only when the list is
        // non-empty, so an empty or failed import notifies no listeners.
        List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
        if (ios.size() > 0) {
            // Each imported object is cast to RecipeCoIf, so the listeners receive the same
            // objects typed through the configuration interface.
            List<RecipeCoIf> recipes = ios.stream().map(r -> (RecipeCoIf) r).collect(Collectors.toList());
            ControllerIf.fireEvent(AppEvent.RECIPES_CHANGED, recipes);
        }
        return ios;
    }

    @Override
    public List<? extends XmlImportable> importEssenseXml(InputStream is) {
        // Stream entry point used by the XmlAbled import path; it returns the private parser's
        // RecipeData list unchanged.
        return parseXMLGrmt(is);
    }

    @Override
    public String getTitle() {
        return title_c;
    }

    @Override
    public String getDescriptor() {
        return null;
    }


    @Override
    public String getImportFilename(String qualifier) {
        return "";
    }

    @Override
    public String getExportFilename() {
        return null;
    }

    @Override
    public void setExportFilename(String filename) {

    }

    @Override
    public String getExportAllFilename(String qualifier) {
        return null;
    }

    @Override
    public String getXmlDtd() {
        return null;
    }

    @Override
    public String getClassElementName() {
        return null;
    }

    @Override
    public Integer getNextObjectId() {
        return null;
    }

    @Override
    public void setObjectId(Integer id) {

    }

    @Override
    public XMLEventWriter getXMLEventWriter() {
        return null;
    }

    @Override
    public void setXMLEventWriter(XMLEventWriter writer) {

    }

    @Override
    public void exportEssenceXml() throws Exception {

    }


    @Override
    public void untether() {
        // Clears the holder's reference; the holder's initializer runs only once, so getInstance
        // returns null from then on.
        SingletonSupport.singleInstance = null;
    }

    // Lazy Singleton
    private static class SingletonSupport {
        /**
         * Initialized when SingletonSupport is first touched, which is the first call to
         * getInstance or untether.
         */
        private static RecipeGrmt singleInstance = new RecipeGrmt();
    }

    public static RecipeGrmt getInstance() {

        return SingletonSupport.singleInstance;
    }

    public RecipeGrmt() {
        fileName = null;
    }

    /**
     * File-path entry point. An IOException while opening the file is logged and yields an empty
     * list instead of propagating.
     */
    public static <Q extends Quantity<Q>> List<RecipeCoIf> parseXMLGrmt(String fileName) {
        List<RecipeCoIf> recipes = new ArrayList<>();
        try {
            InputStream is = Files.newInputStream(Paths.get(fileName));                    // Get input stream
            List<? extends XmlImportable> ios = parseXMLGrmt(is);
            if (ios.size() > 0) {
                // Narrows each RecipeData to RecipeCoIf for callers that work with the
                // configuration interface.
                recipes = ios.stream().map(element -> (RecipeCoIf)element).collect(Collectors.toList());
            }
        } catch (IOException e) {
            Utility.logException(e);
        }
        return recipes;
    }
            
    /**
     * Single-pass parser: recipe, newRecipe, dr and rid carry state from a "recipe" start, through
     * its children, to its end tag, where the request is kept or dropped.
     */
    private static List<RecipeData> parseXMLGrmt(InputStream is) {
        List<RecipeData> recipes = new ArrayList<>();
        Recipe instance = Recipe.getInstance();
        Inflector inflector = Inflector.getInstance();
        Recipe recipe = null;
        // Set only when the title names no existing recipe; the "recipe" end tag adds dr to the
        // result only when this is true.
        Boolean newRecipe = false;
        RecipeData dr = null;


        // Stays -1 when a recipe has no id attribute; it is used only for log and error messages.
        Integer rid = -1;
        Boolean success = false;
        XMLEvent xmlEvent = null;
        String tag = null;
        Attribute rAttribute = null;

        // Setup a new eventReader
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing delivers adjacent text and CDATA chunks as one characters event, so each
        // XmlImportable.read call sees an element's full text.
        xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);
        // Turns off external entity resolution, so entity references in the document cannot pull
        // in outside resources.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);

            while (xmlEventReader.hasNext()) {
                xmlEvent = xmlEventReader.nextEvent();
                if (xmlEvent.isStartElement()) {
                    tag = XmlImportable.readStartTag(xmlEvent);
                    // Everything inside the document element is handled by the nested loop below;
                    // the outer loop only looks for the start tag and a "recipes" end tag.
                    if (tag.equals("gourmetDoc")) {
                        if (logger_c.isDebugEnabled()) {
                            logger_c.debug("Start of XML import", Strings.isNotBlank(fileName) ? " for file " + fileName : "");
                        }
                        while (xmlEventReader.hasNext()) {
                            xmlEvent = xmlEventReader.nextEvent();
                            if (xmlEvent.isStartElement()) {
                                tag = XmlImportable.readStartTag(xmlEvent);

                                /*  GRMT elements */
                                if (tag.equals("recipe")) {            // "recipe",
                                    // Resets per-recipe state so a previous recipe's duplicate
                                    // flag or id cannot leak into this one.
                                    recipe = null;
                                    newRecipe = false;
                                    rAttribute = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                                    if (rAttribute != null) {
                                        rid = Integer.parseInt(rAttribute.getValue());
                                        if (logger_c.isDebugEnabled()) {
                                            logger_c.debug("Start of recipe (id = {}) XML import", rid);
                                        }
                                    } else {
                                        rid = -1;
                                    }
                                } else if (tag.equals("title")) {            // "title",
                                    String descriptor = XmlImportable.read(xmlEventReader, "");
                                    // A request is created even for a duplicate title. Later
                                    // fields still fill it, but the end tag drops it because
                                    // newRecipe stays false.
                                    dr = Recipe.createDataRequest(descriptor);
                                    recipe = Recipe.get(descriptor);
                                    if (recipe == null) {
                                        newRecipe = true;
                                    } else {
                                        // Duplicates are only logged here; the existing recipe is
                                        // left untouched.
                                        instance.logDuplicateDetected(title_c, rid, descriptor);
                                    }
                                } else if (tag.equals("category")) {        // "category",
                                    String csCategoryText = XmlImportable.read(xmlEventReader, "");
                                    // The whole category text is handed to setTags with false.
                                    dr.setTags(csCategoryText, false);
                                } else if (tag.equals("cuisine")) {            // "cuisine",
                                    String cuisineText = XmlImportable.read(xmlEventReader);
                                    Cuisine cuisine = Cuisine.get(cuisineText);
                                    if (cuisine != null) {
                                        dr.addCuisine(cuisine);
                                    } else {
                                        // Unknown cuisine names do not stop the import; they only
                                        // raise the request's error count.
                                        dr.incrementErrors();
                                    }
                                } else if (tag.equals("source")) {            // "source",
                                    String source = XmlImportable.read(xmlEventReader);
                                    if (source != null) {
                                        dr.setSource(source);
                                    } else {
                                        dr.incrementErrors();
                                    }
                                } else if (tag.equals("link")) {            // "link",
                                    String link = XmlImportable.read(xmlEventReader, "");
                                    // Links that Utility.toUrl cannot turn into a URL are skipped
                                    // without counting an error, unlike the other fields.
                                    URL url = Utility.toUrl(link);
                                    if (url != null) {
                                        dr.addUrl(url);
                                    }
                                } else if (tag.equals("rating")) {            // "rating",
                                    String ratingText = XmlImportable.read(xmlEventReader);
                                    Integer ratingValue = Recipe.unratedValue_c;
                                    if (Strings.isNotBlank(ratingText)) {
                                        // Expects "value/scale" text. For "4/5" the split gives
                                        // ["4","5"] and the rating value becomes 4. Text with no
                                        // slash, such as "4", gives one word and stays at
                                        // unratedValue_c.
                                        String[] words = ratingText.split("/");
                                        if (words.length >= 2) {
                                            ratingValue = Utility.parseInteger(words[0].strip(), Recipe.unratedValue_c);
                                        }
                                    }
                                    // Only values above the unrated marker are looked up, and
                                    // values with no matching Rating are dropped silently.
                                    if (ratingValue > Recipe.unratedValue_c) {
                                        Rating rating = Rating.getViaValue(ratingValue);
                                        if (rating != null) {
                                            dr.setRating(rating);
                                        }
                                    }
                                } else if (tag.equals("preptime")) {        // "preptime",
                                    String prepDurationText = XmlImportable.read(xmlEventReader);
                                    // The text is passed through the Inflector's singularize
                                    // before AmountFactory parses it as a time amount.
                                    prepDurationText = inflector.singularize(prepDurationText);
                                    Amount amount = AmountFactory.createTime(prepDurationText);
                                    if (amount != null) {
                                        // The preparation time's unit becomes the recipe's single
                                        // time unit; cooktime is later expressed in this unit.
                                        dr.setTimeUnitName(amount.getUnitName());
                                        dr.setPreparationTime(amount.getValue().floatValue());
                                    } else {
                                        dr.incrementErrors();
                                    }
                                } else if (tag.equals("cooktime")) {        // "cooktime",
                                    String cookDurationText = XmlImportable.read(xmlEventReader);
                                    cookDurationText = inflector.singularize(cookDurationText);
                                    Amount amount = AmountFactory.createTime(cookDurationText);
                                    // The time unit already set by preptime, if any; it decides
                                    // below whether the cook amount is rescaled or supplies the
                                    // unit itself.
                                    String timeUnitName = dr.getTimeUnitName();
                                    if (amount != null) {
                                        if (Strings.isNotBlank(timeUnitName)) {
                                            // Keeps both times in one unit. If preptime was "1
                                            // hour" and cooktime is "30 minutes", the cook amount
                                            // is converted with scaleDuration into hours before
                                            // being stored.
                                            if (!timeUnitName.equals(amount.getUnitName())) {
                                                amount = amount.scaleDuration(timeUnitName);
                                            }
                                        } else {
                                            // With no preptime before it, the cook time's own unit
                                            // becomes the recipe's time unit.
                                            dr.setTimeUnitName(amount.getUnitName());
                                        }
                                        dr.setCookTime(amount.getValue().floatValue());
                                    } else {
                                        dr.incrementErrors();
                                    }
                                } else if (tag.equals("yields")) {        // "yields",
                                    String yieldText = XmlImportable.read(xmlEventReader, "");
                                    if (Strings.isNotBlank(yieldText)) {
                                        // Utility.parseFraction turns the yield text into a
                                        // number, and the unit is always "SERVING". On success the
                                        // parsed yield is also stored as the original yield.
                                        Float yieldQuantity = Utility.parseFraction(yieldText);
                                        String yieldUnitName = "SERVING";
                                        if (dr.setYield(yieldQuantity, yieldUnitName)) {
                                            dr.setYieldOrig(dr.getYield());
                                        } else {
                                            if (logger_c.isErrorEnabled()) {
                                                logger_c.error("Unable to add yield amount to recipe (id = {}) due to unknown quantity, {}, unit name, {}",
                                                        rid, yieldQuantity, yieldUnitName);
                                            }
                                            dr.incrementErrors();
                                        }
                                    }
                                } else if (tag.equals("ingredient-list")) {    // "ingredient-list",
                                    // Reads the ingredient list first, then records its count as
                                    // the original count. Directions.parseXML then continues from
                                    // the same reader position, so these three calls must stay in
                                    // this order.
                                    success = parseXMLGrmtIngredients(dr, xmlEventReader, rid);
                                    dr.setIngredientCountOrig(dr.getIngredientCount());
                                    dr.setDirections(Directions.parseXML(xmlEventReader));
                                }
                            } else if (xmlEvent.isEndElement()) {
                                tag = XmlImportable.readEndTag(xmlEvent);
                                if (tag.equals("recipe")) {
                                    // Only recipes flagged as new reach the result list;
                                    // duplicates are discarded here.
                                    if (newRecipe) {
                                        recipes.add(dr);
                                    }
                                    if (logger_c.isDebugEnabled()) {
                                        logger_c.debug("End of recipe {} XML import: {}", rid, dr.getDescriptor());
                                    }
                                }
                            }
                        }
                    }
                } else if (xmlEvent.isEndElement()) {
                    tag = XmlImportable.readEndTag(xmlEvent);
                    // Ends the outer scan on a "recipes" end tag that the inner document loop has
                    // not already consumed.
                    if (tag.equals("recipes")) {
                        if (logger_c.isDebugEnabled()) {
                            logger_c.debug("End of XML import", Strings.isNotBlank(fileName) ? " for file " + fileName : "");
                        }
                        break;          // Break out for end of recipe data
                    }
                }
            }
        } catch (XMLStreamException e) {
            // Stream errors are logged, not thrown, so the recipes completed before the error are
            // still returned.
            Utility.logException(e);
        }
        return recipes;
    }

    /**
     * Walks one "ingredient-list", stopping at its end tag or when XmlImportable.atEnd reports a
     * "recipe" end. It returns false if any ingredient call failed.
     */
    static Boolean parseXMLGrmtIngredients(XmlImportable parent, XMLEventReader xmlEventReader, Integer rid) throws XMLStreamException {
        Boolean success = true;
        XMLEvent xmlEvent = null;
        String tag = null;
        RecipeData dr = (RecipeData) parent;

        while (xmlEventReader.hasNext() && !XmlImportable.atEnd(xmlEventReader, "recipe")) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("ingredient")) {                        // "ingredient",
                    // The first ingredient's optional attribute is read here because
                    // parseXMLGrmtIngredient receives the start tag already consumed. Later
                    // "ingredient" starts are read inside that method's own loop.
                    Boolean optional = XmlImportable.getAttributeValueBool(xmlEvent.asStartElement(), "optional");
                    if (!parseXMLGrmtIngredient(parent, xmlEventReader, rid, optional, null)) {
                        success = false;
                    }
                } else {
                    // Elements other than ingredients are skipped at this level; their contents
                    // are scanned by the same loop.
                    continue;
                }
            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                if (tag.equals("ingredient-list")) {                    // Done?
                    break;
                }
            }
        }
        return success;
    }


    /**
     * Reads one "inggroup": its group name becomes the label "Group[name]", which is passed to
     * each ingredient so it can be prefixed to that ingredient's annotation.
     */
    static Boolean parseXMLGrmtIngGroup(XmlImportable parent, XMLEventReader xmlEventReader, Integer rid) throws XMLStreamException {
        Boolean success = true;
        String groupName = null;
        String groupText = null;
        XMLEvent xmlEvent = null;
        String tag = null;


        while (xmlEventReader.hasNext() && !XmlImportable.atEnd(xmlEventReader, "ingredient-list")) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("groupname")) {                            // "groupname",
                    groupName = XmlImportable.read(xmlEventReader);
                    // A blank group name leaves groupText null, so the ingredients get no group
                    // prefix.
                    if (Strings.isNotBlank(groupName)) {
                        groupText = "Group[" + groupName + "]";
                    }
                } else if (tag.equals("ingredient")) {                    // "ingredient",
                    Boolean optional = XmlImportable.getAttributeValueBool(xmlEvent.asStartElement(), "optional");
                    if (!parseXMLGrmtIngredient(parent, xmlEventReader, rid, optional, groupText)) {
                        success = false;
                    }
                } else {
                    continue;
                }
            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                // The group ends at its own end tag; the loop also stops early when atEnd reports
                // the ingredient list's end.
                if (tag.equals("inggroup")) {                            // "inggroup",
                    if (logger_c.isErrorEnabled()) {
                        logger_c.error("Finished processing ingredient group, {}", groupName);
                    }
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Builds IngredientData from "amount", "unit" and "item" elements and adds each valid one to
     * the RecipeData when its "ingredient" end tag arrives. It keeps looping over further
     * ingredients until the list ends or a nested group completes. firstOptional covers the
     * ingredient whose start tag the caller consumed.
     */
    static Boolean parseXMLGrmtIngredient(XmlImportable parent, XMLEventReader xmlEventReader, Integer rid, Boolean firstOptional, String groupText) throws XMLStreamException {
        Boolean success = true;
        Integer ingredientIndex = 0;
        String itemLine = null;
        String quantity = null;
        String unitName = null;
        IngredientData iData = null;
        XMLEvent xmlEvent = null;
        String tag = null;
        RecipeData dr = (RecipeData) parent;

        Boolean optional = firstOptional;
        while (xmlEventReader.hasNext() && !XmlImportable.atEnd(xmlEventReader, "ingredient-list")) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("ingredient")) {
                    // A new ingredient start resets quantity and unit, so values from the previous
                    // ingredient are not prefixed to this one's item.
                    optional = XmlImportable.getAttributeValueBool(xmlEvent.asStartElement(), "optional");
                    quantity = null;
                    unitName = null;
                } else if (tag.equals("amount")) {                        // "amount",
                    // The amount's text is taken from the very next event, which must be the
                    // element's characters.
                    xmlEvent = xmlEventReader.nextEvent();
                    quantity = XmlImportable.read(xmlEvent, "");
                } else if (tag.equals("unit")) {                        // "unit",
                    unitName = XmlImportable.read(xmlEventReader, "UNITLESS");
                    if (unitName == null) {
                        logger_c.error("Unable to add amount to ingredient due to unknown unit name, {}", unitName);
                        dr.incrementErrors();
                    }
                } else if (tag.equals("item")) {                        // "item",
                    itemLine = XmlImportable.read(xmlEventReader, "");
                    // Rebuilds a single line as "quantity unit item", with a space only between
                    // parts that are present. For example, amount "2", unit "cup" and item "flour"
                    // give "2 cup flour", which IngredientData.create then parses.
                    StringBuffer sb = new StringBuffer();
                    if (quantity != null) {
                        sb.append(quantity);
                    }
                    if (unitName != null) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(unitName);
                    }
                    if (Strings.isNotBlank(itemLine)) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(itemLine);
                    }
                    itemLine = sb.toString();
                    iData = IngredientData.create(itemLine);
                    if (iData == null) {
                        dr.incrementErrors();
                        if (logger_c.isErrorEnabled()) {
                            // The error message names the null parameter, the recipe id and the
                            // line. An end-of-line is appended only if the line lacks one, so the
                            // log entry always ends with a line break.
                            StringBuffer msg = new StringBuffer(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "iData"));
                            msg.append("; recipeId = ");
                            msg.append(rid.toString());
                            msg.append("; itemLine = ");
                            msg.append(itemLine);
                            if (!itemLine.endsWith(Lit.eol_c)) {
                                msg.append(Lit.eol_c);
                            }
                            logger_c.error(msg.toString());
                        }
                    }
                } else if (tag.equals("key")) {                            // "key",
                    // Consumes the key element's text event so it is not taken as part of any
                    // other element.
                    xmlEvent = xmlEventReader.nextEvent();                // ignore
                } else if (tag.equals("inggroup")) {                    // "inggroup",
                    // A successful nested group ends this ingredient loop as well; a failed group
                    // marks the result false and parsing carries on.
                    if (parseXMLGrmtIngGroup(parent, xmlEventReader, rid)) {
                        // Done, break out
                        break;
                    }
                    success = false;
                } else {
                    continue;
                }
            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                if (tag.equals("ingredient")) {                            // "ingredient"
                    if (iData != null) {
                        // An ingredient that parsed but is not valid is not added; it raises the
                        // error count and posts a status note naming the line.
                        if (!iData.isValid()) {
                            dr.incrementErrors();
                            ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerRecipe.UNPARSABLE_INGREDIENT"), itemLine));
                            success = false;
                        } else {
                            iData.setOptional(optional);
                            // Group labels go in front of any existing annotation. With groupText
                            // "Group[Sauce]" and annotation "chopped", the result is
                            // "Group[Sauce], chopped".
                            if (Strings.isNotBlank(groupText)) {
                                String annotation = iData.getAnnotation();
                                if (Strings.isBlank(annotation)) {
                                    iData.setAnnotation(groupText);
                                } else {
                                    iData.setAnnotation(groupText + ", " + annotation);
                                }
                            }
                            dr.addIngredient(iData);
                            // Counts added ingredients only for the debug message; it plays no
                            // part in the result.
                            ++ingredientIndex;
                            if (logger_c.isDebugEnabled()) {
                                logger_c.debug("Finished processing ingredient {}", ingredientIndex);
                            }
                        }
                    }
                } else {
                    continue;
                }
            }
        }
        return success;
    }

}
