/*
 * Stores one Dri value for each of eighteen minerals against a single Population as a graph
 * vertex, and reads and writes the whole set as a driMineral XML element. A new vertex gets its
 * descriptor and an unavailable Dri for every mineral from the class initializer; create then
 * finds or builds the vertex for a population and overwrites only the minerals whose Dri
 * descriptor it recognises. parseXML passes sources and unit names to the shared DriContainer
 * singleton and turns each valid segment into a resident vertex through create. xmlExportEssence
 * writes the same structure back from DriContainer and from every stored vertex in sorted order.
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

import org.prisavel.cuttingboard.contexts.view.DriMineralLine;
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

@GraphElement
public final class DriMinerals extends DbDriVertex implements DriDemographical {

    protected static String exportFilename = "";
    protected static Integer objectId = 0;
    protected static XMLEventWriter xmlEventWriter = null;

    /**
     * Resolves to DriMinerals.class and feeds the logger, title_c and every graph query below, so
     * all of them name the same type.
     */
    private static final Class<DriMinerals> class_c = (Class<DriMinerals>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Holds the simple class name "DriMinerals", used as the initial descriptor and as the prefix
     * for population-specific descriptors in create.
     */
    public static final String title_c = class_c.getSimpleName();

    /**
     * Runs when DbVertex.create builds a new frame, so a fresh vertex already holds a value under
     * each of the eighteen mineral keys before create assigns any imported items.
     */
    private static final ClassInitializer<DriMinerals> dbInitializer_c = new DbClassInitializer<DriMinerals>(DriMinerals.class) {
        @Override
        public void initalize(final DriMinerals frame) {
            frame.setDescriptor(title_c);
            frame.setBoron(Dri.getUnavailable());
            frame.setCalcium(Dri.getUnavailable());
            frame.setChloride(Dri.getUnavailable());
            frame.setChromium(Dri.getUnavailable());
            frame.setCopper(Dri.getUnavailable());
            frame.setFluoride(Dri.getUnavailable());
            frame.setIodine(Dri.getUnavailable());
            frame.setIron(Dri.getUnavailable());
            frame.setMagnesium(Dri.getUnavailable());
            frame.setManganese(Dri.getUnavailable());
            frame.setMolybdenum(Dri.getUnavailable());
            frame.setNickel(Dri.getUnavailable());
            frame.setPhosphorus(Dri.getUnavailable());
            frame.setPotassium(Dri.getUnavailable());
            frame.setSelenium(Dri.getUnavailable());
            frame.setSodium(Dri.getUnavailable());
            frame.setVanadium(Dri.getUnavailable());
            frame.setZinc(Dri.getUnavailable());
        }
    };

    @Override
    public Population getPopulation() {
        return getPossession(Population.class);
    }

    @Override
    public void setPopulation(Population p) {
        // Only create calls this, and only for a vertex it has just built, so an existing vertex
        // keeps the population link it already has.
        addPossession(p);
    }

    @Override
    public Logger getLogger() { return logger_c; }

    @Override
    public DriNutrientLineIf createDisplayLine() {
        return DriMineralLine.create(this);
    }

    /**
     * Each mineral is stored under its lowercase name as the property key; getQuantity reads by
     * the same keys, so a caller passes for example "iron".
     */
    public Dri getBoron() { return getProperty("boron"); }
    public void setBoron(final Dri e) { setProperty("boron", e); }

    public Dri getCalcium() { return getProperty("calcium"); }
    public void setCalcium(final Dri e) { setProperty("calcium", e); }

    public Dri getChloride() { return getProperty("chloride"); }
    public void setChloride(final Dri e) { setProperty("chloride", e); }

    public Dri getChromium() { return getProperty("chromium"); }
    public void setChromium(final Dri e) { setProperty("chromium", e); }

    public Dri getCopper() { return getProperty("copper"); }
    public void setCopper(final Dri e) { setProperty("copper", e); }

    public Dri getFluoride() { return getProperty("fluoride"); }
    public void setFluoride(final Dri e) { setProperty("fluoride", e); }

    public Dri getIodine() { return getProperty("iodine"); }
    public void setIodine(final Dri e) { setProperty("iodine", e); }

    public Dri getIron() { return getProperty("iron"); }
    public void setIron(final Dri e) { setProperty("iron", e); }

    public Dri getMagnesium() { return getProperty("magnesium"); }
    public void setMagnesium(final Dri e) { setProperty("magnesium", e); }

    public Dri getManganese() { return getProperty("manganese"); }
    public void setManganese(final Dri e) { setProperty("manganese", e); }

    public Dri getMolybdenum() { return getProperty("molybdenum"); }
    public void setMolybdenum(final Dri e) { setProperty("molybdenum", e); }

    public Dri getNickel() { return getProperty("nickel"); }
    public void setNickel(final Dri e) { setProperty("nickel", e); }

    public Dri getPhosphorus() { return getProperty("phosphorus"); }
    public void setPhosphorus(final Dri e) { setProperty("phosphorus", e); }

    public Dri getPotassium() { return getProperty("potassium"); }
    public void setPotassium(final Dri e) { setProperty("potassium", e); }

    public Dri getSelenium() { return getProperty("selenium"); }
    public void setSelenium(final Dri e) { setProperty("selenium", e); }

    public Dri getSodium() { return getProperty("sodium"); }
    public void setSodium(final Dri e) { setProperty("sodium", e); }

    public Dri getVanadium() { return getProperty("vanadium"); }
    public void setVanadium(final Dri e) { setProperty("vanadium", e); }

    public Dri getZinc() { return getProperty("zinc"); }
    public void setZinc(final Dri e) { setProperty("zinc", e); }

    /**
     * Works as find-or-create: the descriptor built from title_c and the population decides
     * whether an existing vertex is updated or a new one is made.
     */
    private static DriMinerals create(final Population population, final LinkedList<Dri> items) {
        final String descriptor = DriDemographical.generateDescriptor(title_c, population);
        // A population already imported yields the same descriptor, so re-importing updates that
        // vertex instead of adding a second one.
        DriMinerals d = getDriMinerals(descriptor);
        if (d == null) {
            d = DbVertex.create(dbInitializer_c);
            d.setPopulation(population);
        }
        // On a new vertex this replaces the bare title_c set by the initializer with the
        // population-specific descriptor.
        d.setDescriptor(descriptor);
        // Matching is by exact, case-sensitive descriptor; an item whose descriptor matches none
        // of the eighteen names is skipped without notice, and a repeated name leaves the last one
        // in place. Example: items Iron and Zinc on a new vertex set those two, and the other
        // sixteen stay unavailable; on a reused vertex they keep their earlier values.
        for (Dri i : items) {
            if (i.getDescriptor().equals("Boron")) {
                d.setBoron(i);
            }
            else if (i.getDescriptor().equals("Calcium")) {
                d.setCalcium(i);
            }
            else if (i.getDescriptor().equals("Chloride")) {
                d.setChloride(i);
            }
            else if (i.getDescriptor().equals("Chromium")) {
                d.setChromium(i);
            }
            else if (i.getDescriptor().equals("Copper")) {
                d.setCopper(i);
            }
            else if (i.getDescriptor().equals("Fluoride")) {
                d.setFluoride(i);
            }
            else if (i.getDescriptor().equals("Iodine")) {
                d.setIodine(i);
            }
            else if (i.getDescriptor().equals("Iron")) {
                d.setIron(i);
            }
            else if (i.getDescriptor().equals("Magnesium")) {
                d.setMagnesium(i);
            }
            else if (i.getDescriptor().equals("Manganese")) {
                d.setManganese(i);
            }
            else if (i.getDescriptor().equals("Molybdenum")) {
                d.setMolybdenum(i);
            }
            else if (i.getDescriptor().equals("Nickel")) {
                d.setNickel(i);
            }
            else if (i.getDescriptor().equals("Phosphorus")) {
                d.setPhosphorus(i);
            }
            else if (i.getDescriptor().equals("Potassium")) {
                d.setPotassium(i);
            }
            else if (i.getDescriptor().equals("Selenium")) {
                d.setSelenium(i);
            }
            else if (i.getDescriptor().equals("Sodium")) {
                d.setSodium(i);
            }
            else if (i.getDescriptor().equals("Vanadium")) {
                d.setVanadium(i);
            }
            else if (i.getDescriptor().equals("Zinc")) {
                d.setZinc(i);
            }
        }
        return d;
    }

    /**
     * The property may hold either a Dri or a plain Float; for a Dri its daily value quantity is
     * returned, a missing property returns null through the cast, and any other type throws
     * ClassCastException.
     */
    Float getQuantity(final String nutrientName) {
        Object value = getProperty(nutrientName);
        if (value instanceof Dri) {
            return ((Dri) value).getDailyValueQuantity();
        }
        return (Float) value;
    }

    // GET
    public static List<DriMinerals> getAll() {
        // Copies the graph query result into a new list so callers get a List rather than the
        // query's own collection.
        return getAll(class_c).stream().collect(Collectors.toList());
    }

    /**
     * A null descriptor returns null without a graph lookup, so exists(null) is false.
     */
    static DriMinerals getDriMinerals(final String descriptor) { return (descriptor == null) ? null : DbGraphIf.get(class_c, descriptor); }

    /**
     * Looks the vertex up through its population link instead of its descriptor.
     */
    static DriMinerals getDriMinerals(final Population p) { return getDriObject(class_c, p);}

    static Boolean exists(final String descriptor) {
        return getDriMinerals(descriptor) != null;
    }

    /**
     * Consumes events until the driMineral end tag or the end of the stream, handling three child
     * sections: sources, units and segments; any other start tag inside driMineral is skipped
     * without action.
     */
    static Set<DriMinerals> parseXML(final XmlImportable parent, final XMLEventReader xmlEventReader) throws XMLStreamException {
        Set<DriMinerals> driMinerals = new LinkedHashSet<>();
        // Sources and unit names live in the shared DriContainer, not in any one vertex, so every
        // DriMinerals vertex uses the same list of names.
        final DriContainer dc = DriContainer.getInstance();

        XMLEvent xmlEvent; String tag; Boolean finished = false;
        while (!finished && xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("sources")) {
                    final ArrayList<String> sources = XmlImportable.parseXMLSources(parent, xmlEventReader);
                    // An empty sources list leaves the container's mineral source as it was.
                    if (!sources.isEmpty()) dc.setMineralSource(sources);
                }
                else if (tag.equals("units")) {
                    final LinkedList<Dri.NutrientUnit> units = Dri.parseXMLUnits(parent, xmlEventReader);
                    // Only each unit's descriptor is kept, as a mineral name in the container;
                    // export reads these names back through getMineralNames.
                    units.forEach(u -> dc.addMineralName(u.descriptor()));
                }
                else if (tag.equals("segments")) {
                    Boolean finishedSegments = false;
                    // Inner loop runs until the segments end tag; start tags other than segment
                    // are passed over.
                    while (!finishedSegments && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if (xmlEvent.isStartElement()) {
                            tag = XmlImportable.readStartTag(xmlEvent);
                            if (tag.equals("segment")) {
                                // Reset for each segment so values from the previous segment
                                // cannot leak into this one.
                                String populationName = null; Population population = null; LinkedList<Dri> items = null;
                                Boolean finishedSegment = false;
                                while (!finishedSegment && xmlEventReader.hasNext()) {
                                    xmlEvent = xmlEventReader.nextEvent();
                                    if (xmlEvent.isStartElement()) {
                                        tag = XmlImportable.readStartTag(xmlEvent);
                                        if (tag.equals("populationName")) {
                                            // The event right after the populationName start tag
                                            // is read as its text, and the name is resolved to a
                                            // stored Population, which may come back null if the
                                            // name is unknown.
                                            xmlEvent = xmlEventReader.nextEvent();
                                            populationName = XmlImportable.read(xmlEvent);
                                            population = Population.get(populationName);
                                        }
                                        else if (tag.equals("items")) {
                                            items = Dri.parseXMLItems(parent, xmlEventReader);
                                        }
                                    }
                                    else if (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);
                                        if (tag.equals("segment")) {
                                            // A segment becomes a vertex only when its population
                                            // resolved and it has at least one item; otherwise an
                                            // import error is recorded on parent with both values,
                                            // and in both cases this segment's loop ends here.
                                            if (population != null && items != null && !items.isEmpty()) {
                                                DriMinerals driE = create(population, items);
                                                // Marks the vertex as resident.
                                                driE.setResident(true);
                                                // LinkedHashSet keeps the vertices in the order
                                                // their segments appear in the document.
                                                driMinerals.add(driE);
                                            }
                                            else
                                                parent.pegImportError(logger_c, DietaryReference.title_c, DriMinerals.title_c, populationName, "null, blank, empty, or invalid", Arrays.asList(new Pair<>("populationName", population), new Pair<>("items", items)));
                                            finishedSegment = true;
                                        }
                                    }
                                }
                            }
                        }
                        else if (xmlEvent.isEndElement()) {
                            tag = XmlImportable.readEndTag(xmlEvent);
                            if (tag.equals("segments")) {
                                finishedSegments = true;
                            }
                        }
                    }
                }
            }
            else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                if (tag.equals("driMineral")) {
                    // The debug guard avoids building the log arguments, including the whole
                    // result set, when debug is off.
                    if (logger_c.isDebugEnabled()) logger_c.debug("Finished processing {} [errors = {}, size = {}] = {}", "driMineral", parent.getErrors(), driMinerals.size(), driMinerals);
                    finished = true;
                }
            }

        }
        return driMinerals;
    }

    /**
     * Writes the same layout parseXML reads: sources, units, then one segment per stored vertex
     * holding populationName and its items.
     */
    static void xmlExportEssence(XmlAbled parent) throws Exception {
        parent.createStartElement("", "", "driMineral", XmlExportable.noTab_c, XmlAbled.oneEol_c);
        parent.exportSources(DriContainer.getInstance().getMineralSource(), XmlExportable.oneTab_c);

        DriContainer dc = DriContainer.getInstance();
        // Unit entries come from the mineral names collected on import, not from the vertices
        // themselves.
        Dri.exportXmlUnits(parent, XmlExportable.oneTab_c, dc.getMineralNames());

        parent.createStartElement("", "", "segments", XmlExportable.oneTab_c, XmlAbled.oneEol_c);
        // Vertices are exported in the order getAllSorted returns, so repeated exports of the same
        // data come out in the same order.
        List<DbAbled> ds = DbAbled.getAllSorted(DriMinerals.class);
        for (DbAbled d : ds) {
            DriMinerals dns = (DriMinerals)d;
            parent.createStartElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
            Population pop = dns.getPopulation();
            // A vertex without a population gets no populationName node; importing that segment
            // again fails the population check and is reported as an error.
            if (pop != null)
                parent.createNodeCompact("populationName", pop.getDescriptor(), XmlExportable.threeTabs_c, XmlExportable.oneEol_c);

            parent.createStartElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);

            // Every vertex writes all eighteen minerals in this fixed order, including ones still
            // holding the unavailable value; on import create matches items by descriptor, so
            // their order is not relied on.
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getBoron());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCalcium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getChloride());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getChromium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCopper());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getFluoride());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getIodine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getIron());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getMagnesium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getManganese());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getMolybdenum());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getNickel());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getPhosphorus());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getPotassium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getSelenium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getSodium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getVanadium());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getZinc());
            // Closing tags mirror the opening ones at the same tab depths, so every nesting level
            // opened above is closed before the next segment starts.
            parent.createEndElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);

            parent.createEndElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
        }
        parent.createEndElement("", "", "segments", XmlAbled.oneTab_c, XmlAbled.oneEol_c);

        parent.createEndElement("", "", "driMineral", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }

}
