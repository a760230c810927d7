package org.prisavel.cuttingboard.model.diet;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.prisavel.cuttingboard.contexts.view.DriMacroNutrientLine;
import org.prisavel.cuttingboard.contexts.view.DriNutrientLineIf;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbDriVertex;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DriMacroNutrients.
 */
@GraphElement
public final class DriMacroNutrients extends DbDriVertex implements DriDemographical {

    /** The export filename. */
    protected static String exportFilename = "";
    
    /** The object id. */
    protected static Integer objectId = 0;
    
    /** The XML event writer. */
    protected static XMLEventWriter xmlEventWriter = null;
    
    /** The class c. */
    private static final Class<DriMacroNutrients> class_c = (Class<DriMacroNutrients>) MethodHandles.lookup()
            .lookupClass();
    
    /** The logger c. */
    private static final Logger logger_c = LoggerFactory.getLogger(DriMacroNutrients.class_c);

    /** The title C. */
    public static final String title_c = DriMacroNutrients.class_c.getSimpleName();
    
    /** The db initalizer C. */
    private static final ClassInitializer<DriMacroNutrients> dbInitializer_c = new DbClassInitializer<DriMacroNutrients>(DriMacroNutrients.class){
        // Every field starts as the unavailable marker. A population whose import lacks some
        // nutrients therefore still has a value in every field, which matters because the export
        // writes all fifteen getters unconditionally.
        @Override
        public void initalize(DriMacroNutrients frame) {
            frame.setDescriptor(title_c);
            frame.setWater(Dri.getUnavailable());
            frame.setProtein(Dri.getUnavailable());
            frame.setCarbohydrate(Dri.getUnavailable());
            frame.setFat(Dri.getUnavailable());
            frame.setLinoleicAcid(Dri.getUnavailable());
            frame.setAlphaLinolenicAcid(Dri.getUnavailable());
            frame.setFiber(Dri.getUnavailable());
            frame.setSaturatedFat(Dri.getUnavailable());
            frame.setAddedSugars(Dri.getUnavailable());
            frame.setCholesterol(Dri.getUnavailable());

            frame.setProteinAmdr(Dri.getUnavailable());
            frame.setCarbohydrateAmdr(Dri.getUnavailable());
            frame.setLipidAmdr(Dri.getUnavailable());
            frame.setSaturatedFatAmdr(Dri.getUnavailable());
            frame.setAddedSugarsAmdr(Dri.getUnavailable());
        }
    };

    /**
     * Gets the population.
     *
     * @return the population
     */
    @Override
    public Population getPopulation() {
        // The population is stored as a possession of this vertex, not as a property.
        return getPossession(Population.class);
    }

    /**
     * Sets the population.
     *
     * @param p the population
     */
    @Override
    public void setPopulation(Population p) {
        // This adds a possession. It does not first remove a population that is already linked.
        addPossession(p);
    }

    /**
     * Gets the logger.
     *
     * @return the logger
     */
    @Override
    public Logger getLogger() {
        return logger_c;
    }

    /**
     * Creates the display line.
     *
     * @return the line display
     */
    @Override
    public DriNutrientLineIf createDisplayLine() {
        // Builds a fresh view line for this record on every call.
        return DriMacroNutrientLine.create(this);
    }

    /**
     * Gets the water.
     *
     * @return the water
     */
    public Dri getWater() {
        return (Dri)getProperty("water");
    }

    /**
     * Sets the water.
     *
     * @param e the water
     */
    public void setWater(Dri e) {
        setProperty("water", e);
    }

    /**
     * Gets the protein.
     *
     * @return the protein
     */
    public Dri getProtein() {
        return (Dri)getProperty("protein");
    }

    /**
     * Sets the protein.
     *
     * @param e the protein
     */
    public void setProtein(Dri e) {
        setProperty("protein", e);
    }

    /**
     * Gets the carbohydrate.
     *
     * @return the carbohydrate
     */
    public Dri getCarbohydrate() {
        return (Dri)getProperty("carbohydrate");
    }

    /**
     * Sets the carbohydrate.
     *
     * @param e the carbohydrate
     */
    public void setCarbohydrate(Dri e) {
        setProperty("carbohydrate", e);
    }

    /**
     * Gets the fat.
     *
     * @return the fat
     */
    public Dri getFat() {
        return (Dri)getProperty("fat");
    }

    /**
     * Sets the fat.
     *
     * @param e the fat
     */
    public void setFat(Dri e) {
        setProperty("fat", e);
    }

    /**
     * Gets the linoleic acid.
     *
     * @return the linoleic acid
     */
    public Dri getLinoleicAcid() {
        return (Dri)getProperty("linoleicAcid");
    }

    /**
     * Sets the linoleic acid.
     *
     * @param e the linoleic acid
     */
    public void setLinoleicAcid(Dri e) {
        setProperty("linoleicAcid", e);
    }

    /**
     * Gets the alpha linolenic acid.
     *
     * @return the alpha linolenic acid
     */
    public Dri getAlphaLinolenicAcid() {
        return (Dri)getProperty("alphaLinolenicAcid");
    }

    /**
     * Sets the alpha linolenic acid.
     *
     * @param e the alpha linolenic acid
     */
    public void setAlphaLinolenicAcid(Dri e) {
        setProperty("alphaLinolenicAcid", e);
    }

    /**
     * Gets the fiber.
     *
     * @return the fiber
     */
    public Dri getFiber() {
        return (Dri)getProperty("fiber");
    }

    /**
     * Sets the fiber.
     *
     * @param e the fiber
     */
    public void setFiber(Dri e) {
        setProperty("fiber", e);
    }

    /**
     * Gets the saturated fat.
     *
     * @return the saturated fat
     */
    public Dri getSaturatedFat() {
        return (Dri)getProperty("saturatedFat");
    }

    /**
     * Sets the saturated fat.
     *
     * @param e the saturated fat
     */
    public void setSaturatedFat(Dri e) {
        setProperty("saturatedFat", e);
    }

    /**
     * Gets the added sugars.
     *
     * @return the added sugars
     */
    public Dri getAddedSugars() {
        return (Dri)getProperty("addedSugars");
    }

    /**
     * Sets the added sugars.
     *
     * @param e the added sugars
     */
    public void setAddedSugars(Dri e) {
        setProperty("addedSugars", e);
    }

    /**
     * Gets the cholesterol.
     *
     * @return the cholesterol
     */
    public Dri getCholesterol() {
        return (Dri)getProperty("cholesterol");
    }

    /**
     * Sets the cholesterol.
     *
     * @param e the cholesterol
     */
    public void setCholesterol(Dri e) {
        setProperty("cholesterol", e);
    }

    /**
     * Gets the protein AMDR.
     *
     * @return the protein AMDR
     */
    public Dri getProteinAmdr() {
        return (Dri)getProperty("proteinAmdr");
    }

    /**
     * Sets the protein AMDR.
     *
     * @param e the protein AMDR
     */
    public void setProteinAmdr(Dri e) {
        setProperty("proteinAmdr", e);
    }

    /**
     * Gets the carbohydrate AMDR.
     *
     * @return the carbohydrate AMDR
     */
    public Dri getCarbohydrateAmdr() {
        return (Dri)getProperty("carbohydrateAmdr");
    }

    /**
     * Sets the carbohydrate AMDR.
     *
     * @param e the carbohydrate AMDR
     */
    public void setCarbohydrateAmdr(Dri e) {
        setProperty("carbohydrateAmdr", e);
    }

    /**
     * Gets the lipid AMDR.
     *
     * @return the lipid AMDR
     */
    public Dri getLipidAmdr() {
        return (Dri)getProperty("lipidAmdr");
    }

    /**
     * Sets the lipid AMDR.
     *
     * @param e the lipid AMDR
     */
    public void setLipidAmdr(Dri e) {
        setProperty("lipidAmdr", e);
    }

    /**
     * Gets the saturated fat AMDR.
     *
     * @return the saturated fat AMDR
     */
    public Dri getSaturatedFatAmdr() {
        return (Dri)getProperty("saturatedFatAmdr");
    }

    /**
     * Sets the saturated fat AMDR.
     *
     * @param e the saturated fat AMDR
     */
    public void setSaturatedFatAmdr(Dri e) {
        setProperty("saturatedFatAmdr", e);
    }

    /**
     * Gets the added sugars AMDR.
     *
     * @return the added sugars AMDR
     */
    public Dri getAddedSugarsAmdr() {
        return (Dri)getProperty("addedSugarsAmdr");
    }

    /**
     * Sets the added sugars AMDR.
     *
     * @param e the added sugars AMDR
     */
    public void setAddedSugarsAmdr(Dri e) {
        setProperty("addedSugarsAmdr", e);
    }

    /**
     * Creates, or updates if already present, the macro nutrients of a population.
     *
     * @param population the population
     * @param items the items
     * @return the dri macro nutrients
     */
    private static DriMacroNutrients create(Population population, LinkedList<Dri> items) {
        // The descriptor is built from the class title and the population, so each population maps
        // to exactly one record and re-importing the same population updates that record instead
        // of adding a second one.
        String descriptor = DriDemographical.generateDescriptor(title_c, population);
        DriMacroNutrients d = getDriMacroNutrients(descriptor);
        // The population is attached only to a newly created vertex. A record found by descriptor
        // keeps the population link it already has.
        if (d == null) {
            d = DbVertex.create(DriMacroNutrients.dbInitializer_c);
            d.setPopulation(population);
        }
        // This runs after the initializer, so the plain class title it wrote is replaced by the
        // per-population descriptor that later lookups use.
        d.setDescriptor(descriptor);
        // Items are matched by exact, case-sensitive descriptor text. Unrecognised descriptors are
        // skipped silently, and if a descriptor repeats, the later item wins. When an existing
        // record is reused, any field missing from items keeps its previous value rather than
        // reverting to the unavailable marker.
        for (Dri i : items) {
            if (i.getDescriptor().equals("Water")) {
                d.setWater(i);
            } else if (i.getDescriptor().equals("Protein")) {
                d.setProtein(i);
            } else if (i.getDescriptor().equals("Carbohydrate")) {
                d.setCarbohydrate(i);
            } else if (i.getDescriptor().equals("Fat")) {
                d.setFat(i);
            } else if (i.getDescriptor().equals("Linoleic Acid")) {
                d.setLinoleicAcid(i);
            } else if (i.getDescriptor().equals("\u03B1-Linolenic Acid")) {
                d.setAlphaLinolenicAcid(i);
            } else if (i.getDescriptor().equals("Fiber")) {
                d.setFiber(i);
            } else if (i.getDescriptor().equals("Saturated Fat")) {
                d.setSaturatedFat(i);
            } else if (i.getDescriptor().equals("Added Sugars")) {
                d.setAddedSugars(i);
            } else if (i.getDescriptor().equals("Cholesterol")) {
                d.setCholesterol(i);
            } else if (i.getDescriptor().equals("Protein AMDR")) {
                d.setProteinAmdr(i);
            } else if (i.getDescriptor().equals("Carbohydrate AMDR")) {
                d.setCarbohydrateAmdr(i);
            } else if (i.getDescriptor().equals("Lipid AMDR")) {
                d.setLipidAmdr(i);
            } else if (i.getDescriptor().equals("Saturated Fat AMDR")) {
                d.setSaturatedFatAmdr(i);
            } else if (i.getDescriptor().equals("Added Sugars AMDR")) {
                d.setAddedSugarsAmdr(i);
            }
        }
        return d;
    }
    
    /**
     * Gets the quantity stored under the given property name.
     *
     * @param nutrientName the property name
     * @return the quantity
     */
    public Float getQuantity(String nutrientName) {
        // A property may hold either a Dri or a raw Float. A Dri yields its daily value quantity,
        // a null property gives null, and any other stored type throws ClassCastException here.
        Object value = this.getProperty(nutrientName);
        if (value instanceof Dri) {
            return ((Dri) value).getDailyValueQuantity();
        }
        return (Float) value;
    }
    
    /**
     * Gets the dri macro nutrients.
     *
     * @return the dri macro nutrients
     */
    public static List<DriMacroNutrients> getAll(){
        // Copies the results into a new list, so changing the returned list does not touch the
        // source collection.
        return getAll(class_c).stream().collect(Collectors.toList());
    }
    
    /**
     * Gets the dri macro nutrients.
     *
     * @param descriptor the descriptor
     * @return the dri macro nutrients
     */
    private static DriMacroNutrients getDriMacroNutrients(String descriptor) {
        // A null descriptor returns null without querying the graph.
        return descriptor == null ? null : DbGraphIf.get(class_c, descriptor);
    }

    /**
     * Gets the dri macro nutrients of a population.
     *
     * @param p the population
     * @return the dri macro nutrients
     */
    /* package */ static DriMacroNutrients getDriMacroNutrients(Population p) {
        return DriMacroNutrients.getDriObject(class_c, p);
    }

    /**
     * Exists.
     *
     * @param descriptor the descriptor
     * @return the boolean
     */
    public static Boolean exists(String descriptor) {
        return getDriMacroNutrients(descriptor) != null;
    }

    /**
     * Gets the macro nutrients.
     *
     * @param p the population
     * @return the macro nutrients
     */
    public static DietaryReference.DriSummary getMacroNutrients(Population p) {
        // Returns null when the population has no macro nutrient record.
        DietaryReference.DriSummary driSummary = null;
        DriMacroNutrients c = getDriMacroNutrients(p);
        if (c != null) {
            // Only fat, cholesterol, carbohydrate and protein are read here. Every other value
            // passed is a fixed zero. The getters are dereferenced directly, so this depends on
            // the fields having been filled by the initializer or by import.
            driSummary = new DietaryReference.DriSummary(0.0f, c.getFat().getDailyValueQuantity(), c.getCholesterol().getDailyValueQuantity(),
                    0.0f, c.getCarbohydrate().getDailyValueQuantity(), c.getProtein().getDailyValueQuantity());
        }
        return driSummary;
    }

    /**
     * Parses the XML.
     *
     * @param parent the parent
     * @param xmlEventReader the xml event reader
     * @return the parsed dri macro nutrients
     * @throws XMLStreamException the XML stream exception
     */
    /* package */ static Set<DriMacroNutrients> parseXML(final XmlImportable parent, XMLEventReader xmlEventReader)
            throws XMLStreamException {
        // Insertion order is kept, so the result follows the order of segments in the file.
        Set<DriMacroNutrients> driMacroNutrients = new LinkedHashSet<>();
        DriContainer dc = DriContainer.getInstance();
        Boolean finished = false;
        String tag = null;
        // Reading stops at the closing driMacroNutrient tag or at the end of the stream, whichever
        // comes first.
        while (!finished && xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();

            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);

                if (tag.equals("sources")) {
                    ArrayList<String> sources = XmlImportable.parseXMLSources(parent, xmlEventReader);
                    // An empty sources element leaves the previously stored source list in place.
                    if (!sources.isEmpty()) {
                        dc.setMacroNutrientSource(sources);
                    }

                } else if (tag.equals("units")) {
                    LinkedList<Dri.NutrientUnit> units = Dri.parseXMLUnits(parent, xmlEventReader);
                    // The descriptor of every parsed unit is registered as a macro nutrient name.
                    // This is the same list the export writes back out as units.
                    units.stream().forEach(u -> dc.addMacroNutrientName(u.descriptor()));

                } else if (tag.equals("segments")) {
                    Boolean finishedSegments = false;
                    // This inner loop consumes events up to the closing segments tag. Start tags
                    // other than segment are passed over.
                    while (!finishedSegments && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if (xmlEvent.isStartElement()) {
                            tag = XmlImportable.readStartTag(xmlEvent);

                            if (tag.equals("segment")) {
                                // These values are reset for each segment, so a missing
                                // populationName or items element never carries over from the
                                // previous segment.
                                String populationName = null;
                                Population population = null;
                                LinkedList<Dri> items = null;
                                Boolean finishedSegment = false;
                                while (!finishedSegment && xmlEventReader.hasNext()) {
                                    xmlEvent = xmlEventReader.nextEvent();
                                    if (xmlEvent.isStartElement()) {
                                        tag = XmlImportable.readStartTag(xmlEvent);

                                        if (tag.equals("populationName")) {
                                            populationName = XmlImportable.read(xmlEventReader);
                                            // An unknown population name leaves population null,
                                            // and the segment is then rejected when it closes.
                                            population = Population.get(populationName);

                                        } else if (tag.equals("items")) {
                                            items = Dri.parseXMLItems(parent, xmlEventReader);
                                        }

                                    } else if (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);
                                        if (tag.equals("segment")) {
                                            // A segment is accepted only with a known population
                                            // and at least one item. Otherwise an import error is
                                            // recorded and parsing continues with the next
                                            // segment.
                                            if (population != null && items != null && !items.isEmpty()) {
                                                DriMacroNutrients driC = create(population, items);
                                                driC.setResident(true);
                                                driMacroNutrients.add(driC);

                                            } else {
                                                parent.pegImportError(logger_c, DietaryReference.title_c, title_c,
                                                        populationName, "null, blank, empty, or invalid",
                                                        Arrays.asList(new Pair[] { //
                                                                new Pair<>("populationName", population), //
                                                                new Pair<>("items", items) }));
                                            }
                                            // This is set whether the segment was accepted or
                                            // rejected, so one bad segment does not stop the ones
                                            // after it.
                                            finishedSegment = true;
                                        }
                                    }
                                }
                            }
                        } else if (xmlEvent.isEndElement()) {
                            tag = XmlImportable.readEndTag(xmlEvent);
                            if (tag.equals("segments")) {
                                finishedSegments = true;
                            }
                        }
                    }
                }
            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);

                // This tag name must match the outer element written by xmlExportEssence.
                // Otherwise the loop reads past this block.
                if (tag.equals("driMacroNutrient")) {
                    if (logger_c.isDebugEnabled()) {
                        logger_c.debug("Finished processing {} [errors = {}, size = {}] = {}", "driMacroNutrient",
                                parent.getErrors(), driMacroNutrients.size(), driMacroNutrients);
                    }
                    finished = true;
                }
            }
        }

        return driMacroNutrients;
    }

    /**
     * Xml export essence.
     *
     * @param parent the parent
     * @throws Exception if writing the XML fails
     */
    /* package */ static void xmlExportEssence(final XmlAbled parent) throws Exception {
        // Elements are written in the order sources, units, segments. parseXML reads them by tag
        // name, so these names must stay in step with it.
        parent.createStartElement("", "", "driMacroNutrient", XmlExportable.noTab_c, XmlAbled.oneEol_c);
        parent.exportSources(DriContainer.getInstance().getMacroNutrientSource(), XmlExportable.oneTab_c);
        DriContainer dc = DriContainer.getInstance();
        Dri.exportXmlUnits(parent, XmlExportable.oneTab_c, dc.getMacroNutrientNames());
        parent.createStartElement("", "", "segments", XmlExportable.oneTab_c, XmlAbled.oneEol_c);

        // Records are sorted so that repeated exports of the same data produce the same output.
        List<DbAbled> ds = DbAbled.getAllSorted(class_c);
        for (DbAbled d : ds) {
            DriMacroNutrients dns = (DriMacroNutrients) d;
            parent.createStartElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
            Population pop = dns.getPopulation();
            // A record without a population is written with no populationName. On re-import that
            // segment is rejected because its population resolves to null.
            if (pop != null) {
                parent.createNodeCompact("populationName", pop.getDescriptor(), XmlExportable.threeTabs_c,
                        XmlExportable.oneEol_c);
            }
            parent.createStartElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);
            // create() assigns items by descriptor, not by position, so this order only affects
            // the layout of the output. All fifteen fields are written for every record, including
            // those still holding the unavailable marker.
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getWater());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getProtein());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCarbohydrate());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getFat());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getLinoleicAcid());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getAlphaLinolenicAcid());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getFiber());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getSaturatedFat());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getAddedSugars());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCholesterol());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getProteinAmdr());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCarbohydrateAmdr());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getLipidAmdr());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getSaturatedFatAmdr());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getAddedSugarsAmdr());
            parent.createEndElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);
            parent.createEndElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
        }
        parent.createEndElement("", "", "segments", XmlAbled.oneTab_c, XmlAbled.oneEol_c);
        parent.createEndElement("", "", "driMacroNutrient", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }
}
