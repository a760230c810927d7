/*
 * Keeps six nutrient amounts (calories, fat, cholesterol, sodium, carbohydrate, protein) as
 * properties of a graph vertex and links summaries into supplier-to-consumer chains. New summaries
 * come from DbVertex.create with an initializer that zeroes every amount and prefixes the
 * descriptor. A supplier engages one consumer at a time: engaging calls addTo and links, and
 * disengaging calls subtractFrom and unlinks. modify and factor change amounts and, when anything
 * moved, ask the owning Meal to update itself. Static helpers read nutrient blocks from XML, and
 * instance and static methods write the same element layout back out.
 */
package org.prisavel.cuttingboard.model.nutrition;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.operation.NutritionConsumer;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphElement
@SuppressWarnings("unused")
public final class NutritionSummary extends DbVertex implements NutritionConsumer {

    /**
     * Resolves to the enclosing class itself, so the names below and the logger follow this class
     * without naming it again.
     */
    private static final Class<NutritionSummary> class_c = (Class<NutritionSummary>) MethodHandles.lookup().lookupClass();
    public static final String managedName_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * Evaluates to "NutritionSummary for "; setDescriptor makes sure every stored descriptor
     * begins with it.
     */
    private static final String descriptionPrefix_c = title_c + " for ";
    
    /**
     * Runs on each vertex built through create(). Zeroing every amount means the getters never
     * return null for a fresh summary, which factor, copy and the XML export rely on when they do
     * arithmetic or call toString.
     */
    private static final ClassInitializer<NutritionSummary> dbInitializer_c
        = new DbClassInitializer<NutritionSummary>(NutritionSummary.class) {
        @Override
        public void initalize(NutritionSummary frame) {
            // The prefix alone is not blank and already starts with itself, so setDescriptor
            // stores it unchanged.
            frame.setDescriptor(descriptionPrefix_c);
            frame.setCalories(0.0f);
            frame.setFat(0.0f);
            frame.setCholesterol(0.0f);
            frame.setSodium(0.0f);
            frame.setCarbohydrate(0.0f);
            frame.setProtein(0.0f);
        }
    };

    @Override
    public String getTitle() {
        return title_c;
    };

    @Override
    public Boolean setDescriptor(String descriptor) {
        Boolean success = false;
        // A null, empty or whitespace-only descriptor is rejected and false is returned without
        // touching the stored value.
        if (Strings.isNotBlank(descriptor)) {
            // Adds the prefix only once: "Lunch" becomes "NutritionSummary for Lunch", while
            // "NutritionSummary for Lunch" is stored as given, so copying a descriptor does not
            // double the prefix.
            success = super.setDescriptor(
                descriptor.startsWith(descriptionPrefix_c)
                    ? descriptor
                    : descriptionPrefix_c + descriptor
            );
        }
        return success;
    }

    @Override
    public void modify(Float calorieChange, Float fatChange, Float cholesterolChange,
                       Float sodiumChange, Float carbohydrateChange, Float proteinChange)
    {
        // The interface's default modify runs first, so the debug line and the owner update both
        // see the amounts after the change.
        NutritionConsumer.super.modify(
            calorieChange, fatChange, cholesterolChange, sodiumChange, carbohydrateChange, proteinChange
        );
        if (logger_c.isDebugEnabled()) {
            logger_c.debug(
                "After update for {}: getCalories={}; calorieChange={}",
                getDescriptor(), getCalories(), calorieChange
            );
        }
        // Compares each change with exactly zero. A factor of 1, or a modify with all zeros,
        // leaves the owning meal untouched, while any nonzero change in even one nutrient triggers
        // updateOwner.
        if (calorieChange != 0.0f
            || fatChange != 0.0f
            || cholesterolChange != 0.0f
            || sodiumChange != 0.0f
            || carbohydrateChange != 0.0f
            || proteinChange != 0.0f)
        {
            updateOwner();
        }

    }
    
    /**
     * Shows only whether a consumer and a meal are present, not their contents. The supplier count
     * queries the graph on every call.
     */
    public String stringify() {
        return 
                "NutritionSummary [" 
                + "descriptor="
                + getDescriptor()
                + " calories="
                + getCalories()
                + " fat="
                + getFat()
                + " cholesterol="
                + getCholesterol()
                + " sodium="
                + getSodium()
                + " carbohydrate="
                + getCarbohydrate()
                + " protein="
                + getProtein()
                + " consumer is set="
                + (getConsumer() != null)
                + " meal is set="
                + (getMeal() != null)
                + " supplierCount="
                + getSupplierCount()
                + "]"
                ;
    }

    /**
     * Private, so outside callers always get a descriptor applied through one of the public
     * overloads.
     */
    private static NutritionSummary create() {
        return DbVertex.create(dbInitializer_c);
    }
    public static NutritionSummary create(String descriptor) {
        NutritionSummary ns = create();
        ns.setDescriptor(descriptor);
        return ns;
    }
    /**
     * The given amounts overwrite the zeros set by the initializer, and the descriptor is prefixed
     * as in setDescriptor.
     */
    public static NutritionSummary create(String descriptor,
                                          Float calories, 
                                          Float totalFat,
                                          Float cholesterol, 
                                          Float sodium, 
                                          Float totalCarbohydrate, 
                                          Float protein)  {
        NutritionSummary ns = create(descriptor);
        ns.setCalories(calories);
        ns.setFat(totalFat);
        ns.setCholesterol(cholesterol);
        ns.setSodium(sodium);
        ns.setCarbohydrate(totalCarbohydrate);
        ns.setProtein(protein);
        return ns;
    }

    
    /**
     * Finds the meal in at most two steps. If the owner is a Meal it is used directly. If the
     * owner is a Serving, that serving's conglomerate is used when it is a Meal. Any other owner,
     * or no owner, yields null.
     */
    public Meal getMeal() {
        Meal meal = null;
        DbVertex vertex = getOwner();
        if (vertex instanceof Meal)
            meal = (Meal)vertex;
        else if (vertex instanceof Serving) {
            vertex = getConglomerate(vertex);
            if (vertex instanceof Meal)
                meal = (Meal)vertex;
        }
        return meal;
    }

    // CONSUMPTION: NUTRITIONSUMMARY -> NUTRITIONSUMMARY

    public NutritionSummary getConsumer() {
        return getConsumer(NutritionSummary.class);
    } ;
    
    /**
     * Covers four cases. With no current consumer and a null argument, nothing happens. With none
     * and a non-null argument, it links. With a current consumer and a null argument, it unlinks.
     * With both, it unlinks and then relinks, even when they are the same summary. Only the link
     * changes here: unlike engageConsumer, no addTo or subtractFrom is called.
     */
    public void updateConsumer(NutritionSummary consumer) {
        NutritionSummary current = getConsumer();
        if (current == null) {
            if (consumer != null) {
                connectConsumer(consumer);
            }
        } else if (consumer == null) {
            disconnectConsumer(current);
            
        } else {
            disconnectConsumer(current);
            connectConsumer(consumer);
        }
    }
    
    /**
     * Engages only when this summary has no consumer yet. A second engagement to another consumer
     * is silently ignored, which keeps a single consumer link. addTo runs before the link is made.
     */
    private void engageConsumer(NutritionSummary consumer) {
        if (getConsumer() == null && consumer != null) {
            addTo(consumer);
            connectConsumer(consumer);
        }
    }

    /**
     * Acts only when the given summary is the current consumer, so removing a supplier that feeds
     * elsewhere changes nothing. subtractFrom mirrors the addTo done at engagement, before the
     * link is cut.
     */
    private void disengageConsumer(NutritionSummary consumer){
        NutritionSummary current = getConsumer();
        if (logger_c.isDebugEnabled())
            logger_c.debug("consumer: current = {},  new = {}", current, consumer);
        
        if (current != null && current.equals(consumer)) {
            subtractFrom(consumer);
            disconnectConsumer(consumer);

        } 
    }
    
    /**
     * Because the class is final, getClass() is always NutritionSummary. The result is a fresh
     * LinkedList, so callers may change it without touching the graph.
     */
    public List<NutritionSummary> getSuppliers() {
        return new LinkedList<>(super.getSuppliers(getClass()));
    }
    

    /**
     * Adds links only and never drops suppliers already attached. Each listed supplier that
     * already has a consumer keeps it. An empty list does nothing.
     */
    public void setSuppliers(List<NutritionSummary> suppliers) {
        suppliers.forEach( s -> s.engageConsumer(this));
    }

    /**
     * Returns true even when the supplier already had another consumer and engageConsumer skipped
     * it.
     */
    public Boolean addSupplier(NutritionSummary ns) {
        ns.engageConsumer(this);
        return true;
    }
    /**
     * Returns true whether or not the supplier was actually fed into this summary.
     */
    public Boolean removeSupplier(NutritionSummary ns) {
        ns.disengageConsumer(this);
        return true;
    }

    public Boolean anySuppliers() {
        return getSupplierCount() > 0;
    }
    /**
     * Builds the whole supplier list just to count it, so each call walks the graph.
     */
    public Integer getSupplierCount() {
        return getSuppliers().size();
    }

    /**
     * Only creates the edge. Any amounts are handled by engageConsumer, not here.
     */
    private void connectConsumer(NutritionSummary consumer) {
        addConsumer(consumer);
        if (logger_c.isDebugEnabled())
            logger_c.debug("{}: is engaged and now supplies to, {}", getDescriptor(), consumer.getDescriptor());
    }

    // remove only the consumer link
    private void disconnectConsumer(NutritionSummary consumer) {
        unlinkConsumer(consumer);
        if (logger_c.isDebugEnabled())
            logger_c.debug("{}: is disengaged and no longer supplies to, {}", getDescriptor(), consumer.getDescriptor());
    }
    

    
    /**
     * A null meal is ignored. If the meal has no summary of its own, updateConsumer receives null
     * and drops any current consumer.
     */
    public void setConsumer(Meal meal) {
        if (meal != null) {
            NutritionSummary mealNs = meal.getNutritionSummary();
            updateConsumer(mealNs);
        }
    }


    
    /**
     * Delegates to removeFeedsLinks on the vertex, with no addTo or subtractFrom adjustment in
     * this method.
     */
    public void disengageSuppliers() {
        removeFeedsLinks();
    }
    
    /**
     * Removes this vertex through the base class, with no consumer or supplier bookkeeping done
     * first in this method.
     */
    public void discard() {
        remove();
    }

    /**
     * Called from modify after a nonzero change. Summaries with no meal reachable through getMeal
     * only log a warning.
     */
    private void updateOwner() {
        Meal meal = getMeal();
        if (meal != null)
            meal.updateData();
        else 
            logger_c.warn("Unable to notify consumer of change");
    }

    @Override
    public Float getCalories() {
        // Each amount is stored under a fixed lowercase property key on the vertex. The
        // initializer sets every key, so fresh summaries read 0.0 rather than null.
        return getProperty("calories");
    }

    @Override
    public void setCalories(Float value) {
        setProperty("calories", value);
    }

    @Override
    public Float getFat() {
        return getProperty("fat");
    }

    @Override
    public void setFat(Float value) {
        setProperty("fat", value);
    }

    @Override
    public Float getCholesterol() {
        return getProperty("cholesterol");
    }

    @Override
    public void setCholesterol(Float value) {
        setProperty("cholesterol", value);
    }

    @Override
    public Float getSodium() {
        return getProperty("sodium");
    }

    @Override
    public void setSodium(Float value) {
        setProperty("sodium", value);
    }

    @Override
    public Float getCarbohydrate() {
        return getProperty("carbohydrate");
    }

    @Override
    public void setCarbohydrate(Float value) {
        setProperty("carbohydrate", value);
    }

    @Override
    public Float getProtein() {
        return getProperty("protein");
    }

    @Override
    public void setProtein(Float value) {
        setProperty("protein", value);
    }
    
    
    /**
     * Stored descriptors carry the prefix added by setDescriptor.
     */
    public static NutritionSummary get(String descriptor) {
        return get(class_c, descriptor);
    }
    

    public static List<NutritionSummary> getAll() {
        // Copies the base result into a new List of this type.
        return getAll(class_c).stream().collect(Collectors.toList());
    }

    public static Long getCount() {
        return getDbCount(class_c);
    }
    
    /**
     * A null factor does nothing. Otherwise each amount is scaled through a difference rather than
     * set directly. For example, 200 calories with factor 1.5 gives a change of 200 * 1.5 - 200 =
     * 100, and the same six differences go to this summary's modify and then to the consumer's
     * modify. This way the consumer moves by exactly the amount this supplier moved.
     */
    public void factor(Float factor) {
        if (factor != null) {

            if (logger_c.isDebugEnabled()) {
                logger_c.debug("d={}, factor={} oldCalories={}",
                               getDescriptor(), factor, getCalories());
            }
            // Reads each amount twice, so every getter must return non-null, which the initializer
            // guarantees for vertices created here.
            Float calorieChange = (getCalories() * factor) - getCalories();
            Float fatChange = (getFat() * factor) - getFat();
            Float cholesterolChange = (getCholesterol() * factor) - getCholesterol();
            Float sodiumChange = (getSodium() * factor) - getSodium();
            Float carbohydrateChange = (getCarbohydrate() * factor) - getCarbohydrate();
            Float proteinChange = (getProtein() * factor) - getProtein();
            modify(calorieChange, fatChange, cholesterolChange, sodiumChange, carbohydrateChange, proteinChange);

            // Without a consumer the local change still stands, and only a warning is logged.
            NutritionSummary consumerNs = getConsumer();
            if (consumerNs != null)
                consumerNs.modify(calorieChange, fatChange, cholesterolChange, sodiumChange, carbohydrateChange, proteinChange);
            else
                logger_c.warn("Consumer NutritionSummary is null during supplier modification");
        }
    }
    
    /**
     * Produces a new, separate vertex with the same descriptor and amounts but no consumer,
     * suppliers or owner links. The descriptor already has the prefix, so setDescriptor keeps it
     * as is.
     */
    public NutritionSummary copy() {
        NutritionSummary ns = create(getDescriptor());
        ns.setCalories(getCalories());
        ns.setFat(getFat());
        ns.setCholesterol(getCholesterol());
        ns.setSodium(getSodium());
        ns.setCarbohydrate(getCarbohydrate());
        ns.setProtein(getProtein());
        return ns;
    }

    /**
     * A null factor leaves the copy at the initializer's zeros rather than copying the amounts.
     * Otherwise each amount is multiplied: 200 calories with factor 0.5 gives 100.
     */
    public NutritionSummary copy(Float factor) {
        NutritionSummary ns = create(getDescriptor());
        if (factor != null) {
            ns.setCalories(factor * getCalories());
            ns.setFat(factor * getFat());
            ns.setCholesterol(factor * getCholesterol());
            ns.setSodium(factor * getSodium());
            ns.setCarbohydrate(factor * getCarbohydrate());
            ns.setProtein(factor * getProtein());
        }
        return ns;
    }
    
 
 


    // XML IMPORT CODE
    
    public static void parseUnitNamesXML(XmlImportable parent, XMLEventReader xmlEventReader) throws XMLStreamException {
        
        XMLEvent xmlEvent = null;
        String tag = null;
        
        String descriptor = null;
        String unitName = null;
        
        // Consumes events until the closing nsUnitNames tag, so the caller's reader resumes just
        // after that block. If the stream ends first, the loop simply stops.
        while (xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);

                // Each nsUnitName start clears both fields, so values from the previous entry do
                // not carry over.
                if (tag.equals("nsUnitName")) {
                    descriptor = null;
                    unitName = null;
                    continue;
                } else if (tag.equals("descriptor")) {
                    descriptor = XmlImportable.read(xmlEventReader, "");
                    continue;
                } else if (tag.equals("unitName")) {
                    unitName = XmlImportable.read(xmlEventReader);
                }

            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                if (tag.equals("nsUnitNames")) {
                    break;
                }
                if (tag.equals("nsUnitName")) {
                    
                    continue;
                }
            }
        }
    }

    public static NutritionSummary parseQuantitiesXML(XmlImportable parent, XMLEventReader xmlEventReader)
                throws XMLStreamException {
        
        NutritionSummary ns = null;
        XMLEvent xmlEvent = null;
        String tag = null;
        
        String descriptor = null;
        String quantity = null;

        String nDescriptor = null;        
        
        Float calories = 0.0f;
        Float totalFat = 0.0f;
        Float cholesterol = 0.0f;
        Float sodium = 0.0f;
        Float totalCarbohydrate = 0.0f;
        Float protein = 0.0f;
        
        // Expects the layout written by xmlExportEssence. Amounts missing from the input keep
        // their 0.0 defaults.
        while (xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);

                // A new nsQuantity entry resets the nutrient name and quantity, but not the
                // summary descriptor.
                if (tag.equals("nsQuantity")) {
                    nDescriptor = null;
                    quantity = null;
                    continue;
                } else if (tag.equals("descriptor")) {
                    // Reads the descriptor's text event directly. For an empty element such as
                    // <descriptor/>, the next event is the end tag, and nothing is stored.
                    xmlEvent = xmlEventReader.nextEvent();
                    if ( !xmlEvent.isEndElement()) {
                        // The first descriptor in the stream belongs to the summary itself. Every
                        // later one names a nutrient inside an nsQuantity, matching the export
                        // order.
                        if (descriptor == null)
                            descriptor = XmlImportable.read(xmlEvent, "");
                        else 
                            nDescriptor = XmlImportable.read(xmlEvent, "");
                    }
                    continue;
                } else if (tag.equals("quantity")) {
                    quantity = XmlImportable.read(xmlEventReader, "");
                    if (quantity != null) {
                        // Checks run in order, and the first match wins. "Calories",
                        // "Cholesterol", "Sodium" and "Protein" must match ignoring case. Fat
                        // matches any name containing "fat", or exactly "lipid", so the exported
                        // "Lipid" round-trips. Carbohydrate matches any name containing
                        // "carbohydrate".
                        if ("calories".equalsIgnoreCase(nDescriptor)) {
                            calories = Utility.toFloat(quantity);
                        }
                        else if (nDescriptor.toLowerCase().contains("fat") || "lipid".equalsIgnoreCase(nDescriptor)) {
                            totalFat = Utility.toFloat(quantity);
                        }
                        else if ("cholesterol".equalsIgnoreCase(nDescriptor)) {
                            cholesterol = Utility.toFloat(quantity);
                        }
                        else if ("sodium".equalsIgnoreCase(nDescriptor)) {
                            sodium = Utility.toFloat(quantity);
                        }
                        else if (nDescriptor.toLowerCase().contains("carbohydrate")) {
                            totalCarbohydrate = Utility.toFloat(quantity);
                        }
                        else if ("protein".equalsIgnoreCase(nDescriptor)) {
                            protein = Utility.toFloat(quantity);
                        }
                    }
                }

            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                // Ends at the closing nsQuantities tag and leaves the reader positioned for the
                // enclosing element.
                if (tag.equals("nsQuantities")) {
                    break;
                }
                if (tag.equals("nsQuantity")) {
                    continue;
                }
            }
        }
        
        return ns;
    }


    // XML EXPORT CODE
    
    public static Boolean exportXmlUnits(XmlExportable parent) {
        // Stays true unless an exception is thrown while writing. Any exception is logged and
        // turned into false instead of being passed on.
        Boolean success = true;
        
        // Unit names come from the shared DietaryReference instance, so they reflect its current
        // settings at export time.
        DietaryReference dr = DietaryReference.getInstance();
        try {
            
            // Writes the six units in a fixed order under the same labels as xmlExportEssence,
            // with fat written as "Lipid". Each entry sits on one line: two tabs before it and a
            // line break after its end tag.
            parent.createStartElement("", "", "nsUnitNames", XmlExportable.oneTab_c, XmlExportable.oneEol_c);
            
            parent.createStartElement("", "", "nsUnitName", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
            parent.createNodeCompact("descriptor", "Calories", XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createNodeCompact("unitName", dr.getCalorieUnitName(), XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createEndElement("", "", "nsUnitName", XmlAbled.noTab_c, XmlAbled.oneEol_c);

            parent.createStartElement("", "", "nsUnitName", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
            parent.createNodeCompact("descriptor", "Lipid", XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createNodeCompact("unitName", dr.getFatUnitName(), XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createEndElement("", "", "nsUnitName", XmlAbled.noTab_c, XmlAbled.oneEol_c);
            
            parent.createStartElement("", "", "nsUnitName", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
            parent.createNodeCompact("descriptor", "Cholesterol", XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createNodeCompact("unitName", dr.getCholesterolUnitName(), XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createEndElement("", "", "nsUnitName", XmlAbled.noTab_c, XmlAbled.oneEol_c);

            parent.createStartElement("", "", "nsUnitName", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
            parent.createNodeCompact("descriptor", "Sodium", XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createNodeCompact("unitName", dr.getSodiumUnitName(), XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createEndElement("", "", "nsUnitName", XmlAbled.noTab_c, XmlAbled.oneEol_c);
            
            parent.createStartElement("", "", "nsUnitName", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
            parent.createNodeCompact("descriptor", "Carbohydrate", XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createNodeCompact("unitName", dr.getCarbohydrateUnitName(), XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createEndElement("", "", "nsUnitName", XmlAbled.noTab_c, XmlAbled.oneEol_c);
            
            parent.createStartElement("", "", "nsUnitName", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
            parent.createNodeCompact("descriptor", "Protein", XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createNodeCompact("unitName", dr.getProteinUnitName(), XmlExportable.noTab_c, XmlExportable.noEol_c);
            parent.createEndElement("", "", "nsUnitName", XmlAbled.noTab_c, XmlAbled.oneEol_c);

            parent.createEndElement("", "", "nsUnitNames", XmlExportable.oneTab_c, XmlExportable.oneEol_c);
            
        } catch (Exception e) {
            // Elements written before the failure stay in the parent's output, so false may come
            // with a partly written block.
            Utility.logException(e);
            success = false;
        }
        return success;
    }
    
    /**
     * Unlike exportXmlUnits, exceptions pass to the caller. A null amount would fail at its
     * toString call.
     */
    public void xmlExportEssence(XmlAbled parent) throws Exception {
        
 
        parent.createStartElement("", "", "nutritionSummary", XmlAbled.oneTab_c, XmlAbled.oneEol_c);
        // The summary's descriptor is written before nsQuantities, which is why the parser treats
        // the first descriptor it meets as the summary's own.
        parent.createNodeCompact("descriptor", getDescriptor(), XmlExportable.twoTabs_c, XmlExportable.oneEol_c);

        parent.createStartElement("", "", "nsQuantities", XmlExportable.twoTabs_c, XmlExportable.oneEol_c);
        
        // Writes one compact line per nutrient: descriptor label, then quantity text from
        // Float.toString, in the same order and labels that parseQuantitiesXML recognises.
        parent.createStartElement("", "", "nsQuantity", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        parent.createNodeCompact("descriptor", "Calories", XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("quantity", getCalories().toString(), XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "nsQuantity", XmlAbled.noTab_c, XmlAbled.oneEol_c);

        parent.createStartElement("", "", "nsQuantity", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        parent.createNodeCompact("descriptor", "Lipid", XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("quantity", getFat().toString(), XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "nsQuantity", XmlAbled.noTab_c, XmlAbled.oneEol_c);
        
        parent.createStartElement("", "", "nsQuantity", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        parent.createNodeCompact("descriptor", "Cholesterol", XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("quantity", getCholesterol().toString(), XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "nsQuantity", XmlAbled.noTab_c, XmlAbled.oneEol_c);

        parent.createStartElement("", "", "nsQuantity", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        parent.createNodeCompact("descriptor", "Sodium", XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("quantity", getSodium().toString(), XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "nsQuantity", XmlAbled.noTab_c, XmlAbled.oneEol_c);
        
        parent.createStartElement("", "", "nsQuantity", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        parent.createNodeCompact("descriptor", "Carbohydrate", XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("quantity", getCarbohydrate().toString(), XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "nsQuantity", XmlAbled.noTab_c, XmlAbled.oneEol_c);
        
        parent.createStartElement("", "", "nsQuantity", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        parent.createNodeCompact("descriptor", "Protein", XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("quantity", getProtein().toString(), XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "nsQuantity", XmlAbled.noTab_c, XmlAbled.oneEol_c);

        parent.createEndElement("", "", "nsQuantities", XmlExportable.twoTabs_c, XmlExportable.oneEol_c);
        
        parent.createEndElement("", "", "nutritionSummary", XmlAbled.oneTab_c, XmlAbled.oneEol_c);
    }
    

}
