/*
 * Stores the dietary reference intake values of fourteen vitamins for one population as named
 * properties on a graph vertex, and moves them to and from XML. A new vertex gets its starting
 * values from the class initializer, which marks every vitamin as unavailable. On import, parseXML
 * reads the sources, units and segments of a driVitamin element and calls create once per valid
 * segment; create reuses the vertex whose descriptor matches the population, or makes a new one.
 * On export, xmlExportEssence writes the same structure back, taking sources and unit names from
 * the shared DriContainer and writing one segment per stored vertex.
 */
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

import org.prisavel.cuttingboard.contexts.view.DriNutrientLineIf;
import org.prisavel.cuttingboard.contexts.view.DriVitaminLine;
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

@GraphElement
public final class DriVitamins extends DbDriVertex implements DriDemographical {

    protected static String exportFilename = "";
    protected static Integer objectId = 0;
    protected static XMLEventWriter xmlEventWriter = null;
    /**
     * Resolves to DriVitamins itself; it keys the logger, the title and every graph query in this
     * class.
     */
    private static final Class<DriVitamins> class_c = (Class<DriVitamins>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Holds "DriVitamins". It is the descriptor a fresh vertex starts with and the prefix given to
     * DriDemographical.generateDescriptor.
     */
    public static final String title_c = class_c.getSimpleName();

    /**
     * Runs when DbVertex.create builds a new frame. Each of the fourteen vitamin properties then
     * holds the unavailable marker until create or an import overwrites it, so a vitamin missing
     * from a segment's items stays unavailable.
     */
    private static final ClassInitializer<DriVitamins> dbInitializer_c = new DbClassInitializer<DriVitamins>(DriVitamins.class) {

        @Override
        public void initalize(DriVitamins frame) {
            frame.setDescriptor(DriVitamins.title_c);
            frame.setBiotin(Dri.getUnavailable());
            frame.setCholine(Dri.getUnavailable());
            frame.setFolate(Dri.getUnavailable());
            frame.setNiacin(Dri.getUnavailable());
            frame.setPantothenicAcid(Dri.getUnavailable());
            frame.setRiboflavin(Dri.getUnavailable());
            frame.setThiamin(Dri.getUnavailable());
            frame.setVitaminA(Dri.getUnavailable());
            frame.setVitaminB6(Dri.getUnavailable());
            frame.setVitaminB12(Dri.getUnavailable());
            frame.setVitaminC(Dri.getUnavailable());
            frame.setVitaminD(Dri.getUnavailable());
            frame.setVitaminE(Dri.getUnavailable());
            frame.setVitaminK(Dri.getUnavailable());
        }
    };

    /**
     * The population is held as a possession of this vertex rather than as a property, and is
     * looked up by its type.
     */
    @Override
    public Population getPopulation() {
        return getPossession(Population.class);
    }

    /**
     * create calls this only when it has just made a new vertex, so a reused vertex keeps the
     * population it already had.
     */
    @Override
    public void setPopulation(final Population p) {
        addPossession(p);
    }

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public DriNutrientLineIf createDisplayLine() {
        return DriVitaminLine.create(this);
    }

    /**
     * Each getter casts its stored property to Dri, so a property holding any other non-null type
     * throws ClassCastException here. The property keys are camel-case names such as "vitaminB12",
     * not the display names that create matches on.
     */
    public Dri getBiotin() {
        return (Dri)getProperty("biotin");
    }

    public void setBiotin(final Dri e) {
        setProperty("biotin", e);
    }

    public Dri getCholine() {
        return (Dri)getProperty("choline");
    }

    public void setCholine(final Dri e) {
        setProperty("choline", e);
    }

    public Dri getFolate() {
        return (Dri)getProperty("folate");
    }

    public void setFolate(final Dri e) {
        setProperty("folate", e);
    }

    public Dri getNiacin() {
        return (Dri)getProperty("niacin");
    }

    public void setNiacin(final Dri e) {
        setProperty("niacin", e);
    }

    public Dri getPantothenicAcid() {
        return (Dri)getProperty("pantothenicAcid");
    }

    public void setPantothenicAcid(final Dri e) {
        setProperty("pantothenicAcid", e);
    }

    public Dri getRiboflavin() {
        return (Dri)getProperty("riboflavin");
    }

    public void setRiboflavin(final Dri e) {
        setProperty("riboflavin", e);
    }

    public Dri getThiamin() {
        return (Dri)getProperty("thiamin");
    }

    public void setThiamin(final Dri e) {
        setProperty("thiamin", e);
    }

    public Dri getVitaminA() {
        return (Dri)getProperty("vitaminA");
    }

    public void setVitaminA(final Dri e) {
        setProperty("vitaminA", e);
    }

    public Dri getVitaminB6() {
        return (Dri)getProperty("vitaminB6");
    }

    public void setVitaminB6(final Dri e) {
        setProperty("vitaminB6", e);
    }

    public Dri getVitaminB12() {
        return (Dri)getProperty("vitaminB12");
    }

    public void setVitaminB12(final Dri e) {
        setProperty("vitaminB12", e);
    }

    public Dri getVitaminC() {
        return (Dri)getProperty("vitaminC");
    }

    public void setVitaminC(final Dri e) {
        setProperty("vitaminC", e);
    }

    public Dri getVitaminD() {
        return (Dri)getProperty("vitaminD");
    }

    public void setVitaminD(final Dri e) {
        setProperty("vitaminD", e);
    }

    public Dri getVitaminE() {
        return (Dri)getProperty("vitaminE");
    }

    public void setVitaminE(final Dri e) {
        setProperty("vitaminE", e);
    }

    public Dri getVitaminK() {
        return (Dri)getProperty("vitaminK");
    }

    public void setVitaminK(final Dri e) {
        setProperty("vitaminK", e);
    }

    /**
     * Builds the descriptor from the title and the population, then looks for an existing vertex
     * with that descriptor. Importing the same population twice therefore updates one vertex in
     * place instead of adding a second one.
     */
    private static DriVitamins create(final Population population, final LinkedList<Dri> items) {

        final String descriptor = DriDemographical.generateDescriptor(title_c, population);
        DriVitamins d = getDriVitamins(descriptor);
        if (d == null) {
            d = DbVertex.create(dbInitializer_c);
            d.setPopulation(population);
        }
        // A new vertex still carries the initializer's plain title, so the descriptor is set again
        // here to the population-specific value.
        d.setDescriptor(descriptor);

        // Items are matched by exact descriptor text, and any unrecognised descriptor is silently
        // ignored. When one vitamin appears twice, the later item wins. For example, items
        // [Vitamin C a, Zinc, Vitamin C b] leave vitaminC = b and drop Zinc. Vitamins absent from
        // the list keep their previous value.
        for (final Dri i: items) {
            if (i.getDescriptor().equals("Biotin")) {
                d.setBiotin(i);
            } else if (i.getDescriptor().equals("Choline")) {
                d.setCholine(i);
            } else if (i.getDescriptor().equals("Folate")) {
                d.setFolate(i);
            } else if (i.getDescriptor().equals("Niacin")) {
                d.setNiacin(i);
            } else if (i.getDescriptor().equals("Pantothenic Acid")) {
                d.setPantothenicAcid(i);
            } else if (i.getDescriptor().equals("Riboflavin")) {
                d.setRiboflavin(i);
            } else if (i.getDescriptor().equals("Thiamin")) {
                d.setThiamin(i);
            } else if (i.getDescriptor().equals("Vitamin A")) {
                d.setVitaminA(i);
            } else if (i.getDescriptor().equals("Vitamin B6")) {
                d.setVitaminB6(i);
            } else if (i.getDescriptor().equals("Vitamin B12")) {
                d.setVitaminB12(i);
            } else if (i.getDescriptor().equals("Vitamin C")) {
                d.setVitaminC(i);
            } else if (i.getDescriptor().equals("Vitamin D")) {
                d.setVitaminD(i);
            } else if (i.getDescriptor().equals("Vitamin E")) {
                d.setVitaminE(i);
            } else if (i.getDescriptor().equals("Vitamin K")) {
                d.setVitaminK(i);
            }
        }
        return d;
    }

    /**
     * Takes a property key, not a display name. A Dri property yields its daily value quantity. A
     * missing property yields null, because casting null to Float succeeds. Any other non-Float
     * type throws ClassCastException.
     */
    Float getQuantity(final String nutrientName) {
        Object value = getProperty(nutrientName);
        if (value instanceof Dri) {
            return ((Dri) value).getDailyValueQuantity();
        }
        return (Float) value;
    }

    /**
     * Copies the matching vertices into a new list, so callers can modify the result without
     * touching the query's collection.
     */
    public static List<DriVitamins> getAll() {
        return getAll(class_c).stream().collect(Collectors.toList());
    }

    /**
     * A null descriptor returns null straight away without querying the graph.
     */
    static DriVitamins getDriVitamins(final String descriptor) {
        return (descriptor == null) ? null : DbGraphIf.get(class_c, descriptor);
    }

    /**
     * Finds the vertex by its population possession, not by its descriptor, through the shared
     * getDriObject lookup.
     */
    static DriVitamins getDriVitamins(final Population p) {
        return getDriObject(class_c, p);
    }

    static Boolean exists(final String descriptor) {
        return getDriVitamins(descriptor) != null;
    }

    /**
     * Expects the reader to be positioned just after the driVitamin start tag. It consumes events
     * until the matching end tag or the end of the stream, and returns the created or updated
     * vertices in segment order. Unknown elements are skipped event by event without being
     * reported.
     */
    static Set<DriVitamins> parseXML(final XmlImportable parent, final XMLEventReader xmlEventReader)
            throws XMLStreamException {

        final Set<DriVitamins> driVitamins = new LinkedHashSet<>();
        final DriContainer dc = DriContainer.getInstance();

        Boolean finished = false;
        XMLEvent xmlEvent;
        String tag = null;
        // tag is reused for start and end names throughout. Each nested loop ends only on its own
        // closing tag (segments, segment, driVitamin), so inner end tags such as items are ignored
        // by the outer loops.
        while (!finished && xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("sources")) {
                    final ArrayList<String> sources = XmlImportable.parseXMLSources(parent, xmlEventReader);
                    // The container's vitamin sources are replaced only when at least one source
                    // was read. An empty sources element keeps whatever was there before.
                    if (!sources.isEmpty()) { dc.setVitaminSource(sources); }
                } else if (tag.equals("units")) {
                    final LinkedList<Dri.NutrientUnit> units = Dri.parseXMLUnits(parent, xmlEventReader);
                    // Each unit's descriptor is registered as a vitamin name on the shared
                    // container. xmlExportEssence later writes the units list back from these
                    // names.
                    units.forEach(u -> dc.addVitaminName(u.descriptor()));
                } else if (tag.equals("segments")) {
                    Boolean finishedSegments = false;
                    while (!finishedSegments && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if (xmlEvent.isStartElement()) {
                            tag = XmlImportable.readStartTag(xmlEvent);
                            if (tag.equals("segment")) {
                                // These values are reset for every segment, so fields from one
                                // segment never leak into the next.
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
                                            // The name is kept separately from the lookup result,
                                            // so it can still appear in the error report if no
                                            // population is found.
                                            population = Population.get(populationName);
                                        } else if (tag.equals("items")) {
                                            items = Dri.parseXMLItems(parent, xmlEventReader);
                                        }
                                    } else if (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);
                                        if (tag.equals("segment")) {
                                            // A segment is rejected when it has no resolvable
                                            // population or no items. The error is recorded on the
                                            // parent, the segment is skipped and parsing goes on
                                            // with the next one.
                                            if (population == null || items == null || items.isEmpty()) {
                                                parent.pegImportError(logger_c, DietaryReference.title_c, title_c,
                                                        populationName, "null, blank, empty, or invalid",
                                                        Arrays.asList(new Pair[]{new Pair<>("populationName", population),
                                                                new Pair<>("items", items)}));
                                            } else {
                                                final DriVitamins driV = create(population, items);
                                                // Marks each vertex built or updated from this
                                                // import as resident before adding it to the result.
                                                driV.setResident(true);
                                                driVitamins.add(driV);
                                            }
                                            // Ends the segment loop only after it has been
                                            // validated. If the stream ends before </segment>,
                                            // that segment is neither created nor reported.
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
                // The whole driVitamin element is done. The debug line reports the parent's error
                // count next to the number of vertices built.
                if (tag.equals("driVitamin")) {
                    if (logger_c.isDebugEnabled()) {
                        logger_c.debug("Finished processing {} [errors = {}, size = {}] = {}", "driVitamin",
                                parent.getErrors(), driVitamins.size(), driVitamins);
                    }
                    finished = true;
                }
            }
        }

        return driVitamins;
    }

    /**
     * Writes the driVitamin element in the same nesting that parseXML reads. The tab constants
     * only set indentation depth, one level per nesting step.
     */
    static void xmlExportEssence(final XmlAbled parent) throws Exception {

        parent.createStartElement("", "", "driVitamin", XmlExportable.noTab_c, XmlAbled.oneEol_c);

        // Sources and unit names come from the DriContainer singleton, not from the vertices, so
        // they are written once for all segments.
        parent.exportSources(DriContainer.getInstance().getVitaminSource(), XmlExportable.oneTab_c);

        final DriContainer dc = DriContainer.getInstance();
        Dri.exportXmlUnits(parent, XmlExportable.oneTab_c, dc.getVitaminNames());

        parent.createStartElement("", "", "segments", XmlExportable.oneTab_c, XmlAbled.oneEol_c);
        // Vertices are written in the order getAllSorted returns them; each entry is cast back to
        // DriVitamins.
        final List<DbAbled> ds = DbAbled.getAllSorted(class_c);
        for (DbAbled d: ds) {
            DriVitamins dns = (DriVitamins) d;

            parent.createStartElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);

            final Population pop = dns.getPopulation();
            // A vertex without a population is written without populationName. Importing that
            // segment again would fail parseXML's check and be reported instead of created.
            if (pop != null) {
                parent.createNodeCompact("populationName", pop.getDescriptor(), XmlExportable.threeTabs_c,
                        XmlExportable.oneEol_c);
            }

            parent.createStartElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);

            // The fourteen vitamins are written in a fixed order that matches create's matching
            // list. A new vitamin must be added here, in create, in the initializer and as a
            // getter/setter pair.
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getBiotin());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCholine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getFolate());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getNiacin());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getPantothenicAcid());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getRiboflavin());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getThiamin());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminA());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminB6());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminB12());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminC());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminD());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminE());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVitaminK());

            parent.createEndElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);
            parent.createEndElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
        }
        // The closing tags mirror the opening ones in reverse order with the same indentation, so
        // the output nests correctly.
        parent.createEndElement("", "", "segments", XmlAbled.oneTab_c, XmlAbled.oneEol_c);
        parent.createEndElement("", "", "driVitamin", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }
}
