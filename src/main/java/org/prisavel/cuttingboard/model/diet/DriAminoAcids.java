/*
 * Stores amino acid reference values for one population as a graph vertex, with one Dri property
 * per amino acid. A new vertex gets every amino acid set to the unavailable marker by the class
 * initializer. create finds the stored vertex for a population's descriptor, or makes one, and
 * then fills in the items whose descriptors match. parseXML reads a driAminoAcid element: it
 * pushes sources and unit names into the shared DriContainer singleton and builds one vertex per
 * valid segment. xmlExportEssence writes the same structure back out from all stored vertices in
 * sorted order.
 */
package org.prisavel.cuttingboard.model.diet;

import com.syncleus.ferma.ClassInitializer;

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

import org.prisavel.cuttingboard.contexts.view.DriAminoAcidLine;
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

public class DriAminoAcids extends DbDriVertex implements DriDemographical {
    protected static String exportFilename = "";
    protected static Integer objectId = 0;
    protected static XMLEventWriter xmlEventWriter = null;
    /**
     * MethodHandles.lookup().lookupClass() yields the enclosing class, DriAminoAcids; this value
     * keys the graph queries in getAll, the export and the lookup helpers.
     */
    private static final Class<DriAminoAcids> class_c = (Class<DriAminoAcids>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(DriAminoAcids.class_c);
    /**
     * The simple class name serves as the default descriptor of a new frame and as the prefix
     * passed to generateDescriptor in create.
     */
    public final static String title_c = DriAminoAcids.class_c.getSimpleName();
    /**
     * Runs when DbVertex.create builds a new frame and sets all 22 amino acid properties to
     * Dri.getUnavailable(). As a result, a freshly created vertex answers each getter with the
     * marker rather than an absent property until create assigns real items.
     */
    private final static ClassInitializer<DriAminoAcids> dbInitializer_c = new DbClassInitializer<>(DriAminoAcids.class) {
        @Override
        public void initalize(DriAminoAcids frame) {
            // The class title is only a placeholder; create overwrites it straight away with the
            // population-specific descriptor.
            frame.setDescriptor(DriAminoAcids.title_c);
            frame.setAlanine(Dri.getUnavailable());
            frame.setArginine(Dri.getUnavailable());
            frame.setAsparticAcid(Dri.getUnavailable());
            frame.setCysteine(Dri.getUnavailable());
            frame.setGlutamicAcid(Dri.getUnavailable());
            frame.setGlutamine(Dri.getUnavailable());
            frame.setGlycine(Dri.getUnavailable());
            frame.setHistidine(Dri.getUnavailable());
            frame.setHydroxyproline(Dri.getUnavailable());
            frame.setIsoleucine(Dri.getUnavailable());
            frame.setLeucine(Dri.getUnavailable());
            frame.setLysine(Dri.getUnavailable());
            frame.setMethionine(Dri.getUnavailable());
            frame.setMethionineCysteine(Dri.getUnavailable());
            frame.setPhenylalanine(Dri.getUnavailable());
            frame.setPhenylalanineTyrosine(Dri.getUnavailable());
            frame.setProline(Dri.getUnavailable());
            frame.setSerine(Dri.getUnavailable());
            frame.setThreonine(Dri.getUnavailable());
            frame.setTryptophan(Dri.getUnavailable());
            frame.setTyrosine(Dri.getUnavailable());
            frame.setValine(Dri.getUnavailable());
        }
    };

    @Override
    public Population getPopulation() {
        // The population is held as a possession of the vertex rather than as a property, so it is
        // looked up by its type.
        return getPossession(Population.class);
    }
    @Override
    public void setPopulation(Population population) {
        // create calls this only for a newly made vertex, so a vertex reused through its
        // descriptor keeps the population it was first linked to.
        addPossession(population);
    }

    @Override
    public Logger getLogger() { return logger_c; }

    @Override
    public DriNutrientLineIf createDisplayLine() {
        // Builds the view row for this vertex; DriAminoAcidLine reads the values through the
        // getters below.
        return (DriAminoAcidLine.create(this));
    }

    /**
     * Each getter and setter pair shares one property key. The initializer, create and the export
     * all go through these accessors and never use the key strings directly, so a key only has to
     * match within its own pair.
     */
    public Dri getAlanine() { return getProperty("alanine"); }
    public void setAlanine(Dri value) { setProperty("alanine", value); }
    public Dri getArginine() { return getProperty("arginine"); }
    public void setArginine(Dri value) { setProperty("arginine", value); }
    public Dri getAsparticAcid() { return getProperty("asparticAcid"); }
    public void setAsparticAcid(Dri value) { setProperty("asparticAcid", value); }
    public Dri getCysteine() { return getProperty("cysteine"); }
    public void setCysteine(Dri value) { setProperty("cysteine", value); }
    public Dri getGlutamicAcid() { return getProperty("glutamicAcid"); }
    public void setGlutamicAcid(Dri value) { setProperty("glutamicAcid", value); }
    public Dri getGlutamine() { return getProperty("glutamine"); }
    public void setGlutamine(Dri value) { setProperty("glutamine", value); }
    public Dri getGlycine() { return getProperty("glycine"); }
    public void setGlycine(Dri value) { setProperty("glycine", value); }
    public Dri getHistidine() { return getProperty("histidine"); }
    public void setHistidine(Dri value) { setProperty("histidine", value); }
    public Dri getHydroxyproline() { return getProperty("hydroxyproline"); }
    public void setHydroxyproline(Dri value) { setProperty("hydroxyproline", value); }
    public Dri getIsoleucine() { return getProperty("isoleucine"); }
    public void setIsoleucine(Dri value) { setProperty("isoleucine", value); }
    public Dri getLeucine() { return getProperty("leucine"); }
    public void setLeucine(Dri value) { setProperty("leucine", value); }
    public Dri getLysine() { return getProperty("lysine"); }
    public void setLysine(Dri value) { setProperty("lysine", value); }
    public Dri getMethionine() { return getProperty("methionine"); }
    public void setMethionine(Dri value) { setProperty("methionine", value); }
    public Dri getMethionineCysteine() { return getProperty("methionineCysteine"); }
    public void setMethionineCysteine(Dri value) { setProperty("methionineCysteine", value); }
    public Dri getPhenylalanine() { return getProperty("phenylalanine"); }
    public void setPhenylalanine(Dri value) { setProperty("phenylalanine", value); }
    public Dri getPhenylalanineTyrosine() { return getProperty("phenylalanineTyrosine"); }
    public void setPhenylalanineTyrosine(Dri value) { setProperty("phenylalanineTyrosine", value); }
    public Dri getProline() { return getProperty("proline"); }
    public void setProline(Dri value) { setProperty("proline", value); }
    public Dri getSerine() { return getProperty("serine"); }
    public void setSerine(Dri value) { setProperty("serine", value); }
    public Dri getThreonine() { return getProperty("threonine"); }
    public void setThreonine(Dri value) { setProperty("threonine", value); }
    public Dri getTryptophan() { return getProperty("tryptophan"); }
    public void setTryptophan(Dri value) { setProperty("tryptophan", value); }
    public Dri getTyrosine() { return getProperty("tyrosine"); }
    public void setTyrosine(Dri value) { setProperty("tyrosine", value); }
    public Dri getValine() { return getProperty("valine"); }
    public void setValine(Dri value) { setProperty("valine", value); }
    
    //*****************************************************************
    // BUSINESS LOGIC
    //*****************************************************************
    private static DriAminoAcids create(final Population population, final LinkedList<Dri> items){
        // The lookup key combines the class title with the population. When generateDescriptor
        // returns the same text for a population, a repeated import updates the stored vertex
        // instead of adding a second one.
        String descriptor = DriDemographical.generateDescriptor(title_c, population);
        DriAminoAcids driAminoAcids = getDriAminoAcids(descriptor);
        // Only a missing vertex is built through the initializer, so only a new vertex starts with
        // every amino acid unavailable and gets its population linked.
        if (driAminoAcids == null) {
            driAminoAcids = DbVertex.create(dbInitializer_c);
            driAminoAcids.setPopulation(population);
        }
        // Set after the lookup in both branches, which replaces the placeholder title that the
        // initializer gave a new vertex.
        driAminoAcids.setDescriptor(descriptor);

        // Matching is on the exact, case-sensitive descriptor: "Aspartic Acid" contains a space,
        // while "MethionineCysteine" does not. An item that matches no name is dropped silently,
        // and a repeated name lets the later item win. For example, items [Alanine a, Alanine b,
        // Foo] leave alanine set to b and ignore Foo. An amino acid absent from the list keeps its
        // current value: the unavailable marker on a new vertex, or the earlier value on a reused
        // one.
        for(Dri item : items) {
            if (item.getDescriptor().equals("Alanine")) {
                driAminoAcids.setAlanine(item);
                continue;
            }
            if (item.getDescriptor().equals("Arginine")) {
                driAminoAcids.setArginine(item);
                continue;
            }
            if (item.getDescriptor().equals("Aspartic Acid")) {
                driAminoAcids.setAsparticAcid(item);
                continue;
            }
            if (item.getDescriptor().equals("Cysteine")) {
                driAminoAcids.setCysteine(item);
                continue;
            }
            if (item.getDescriptor().equals("Glutamic Acid")) {
                driAminoAcids.setGlutamicAcid(item);
                continue;
            }
            if (item.getDescriptor().equals("Glutamine")) {
                driAminoAcids.setGlutamine(item);
                continue;
            }
            if (item.getDescriptor().equals("Glycine")) {
                driAminoAcids.setGlycine(item);
                continue;
            }
            if (item.getDescriptor().equals("Histidine")) {
                driAminoAcids.setHistidine(item);
                continue;
            }
            if (item.getDescriptor().equals("Hydroxyproline")) {
                driAminoAcids.setHydroxyproline(item);
                continue;
            }
            if (item.getDescriptor().equals("Isoleucine")) {
                driAminoAcids.setIsoleucine(item);
                continue;
            }
            if (item.getDescriptor().equals("Leucine")) {
                driAminoAcids.setLeucine(item);
                continue;
            }
            if (item.getDescriptor().equals("Lysine")) {
                driAminoAcids.setLysine(item);
                continue;
            }
            if (item.getDescriptor().equals("Methionine")) {
                driAminoAcids.setMethionine(item);
                continue;
            }
            if (item.getDescriptor().equals("MethionineCysteine")) {
                driAminoAcids.setMethionineCysteine(item);
                continue;
            }
            if (item.getDescriptor().equals("Phenylalanine")) {
                driAminoAcids.setPhenylalanine(item);
                continue;
            }
            if (item.getDescriptor().equals("PhenylalanineTyrosine")) {
                driAminoAcids.setPhenylalanineTyrosine(item);
                continue;

            }
            if (item.getDescriptor().equals("Proline")) {
                driAminoAcids.setProline(item);
                continue;
            }
            if (item.getDescriptor().equals("Serine")) {
                driAminoAcids.setSerine(item);
                continue;
            }
            if (item.getDescriptor().equals("Threonine")) {
                driAminoAcids.setThreonine(item);
                continue;
            }
            if (item.getDescriptor().equals("Tryptophan")) {
                driAminoAcids.setTryptophan(item);
                continue;
            }
            if (item.getDescriptor().equals("Tyrosine")) {
                driAminoAcids.setTyrosine(item);
                continue;
            }
            if (item.getDescriptor().equals("Valine")) {
                driAminoAcids.setValine(item);
                continue;
            }
        }
        return(driAminoAcids);
    }

    public static List<DriAminoAcids> getAll() {
        // The superclass getAll returns every stored vertex of this class, and the stream copies
        // them into a List.
        return(getAll(class_c).stream().collect(Collectors.toList()));
    }


    //*****************************************************************
    // IMPORT/EXPORT METHODS
    //*****************************************************************
    /**
     * Format:
     * <driAminoAcid>
     *     <sources></sources>
     *     <units></units>
     *     <segments>
     *         <segment>
     *             <populationName></populationName>
     *             <items></items>
     *        </segment>
     *     </segments>
     * </driAminoAcid>
     */
    static Set<DriAminoAcids> parseXML(final XmlImportable parent, final XMLEventReader xmlEventReader) throws XMLStreamException {
        // A LinkedHashSet keeps the vertices in the order their segments appear in the file, and
        // the same vertex returned twice by create is kept only once.
        Set<DriAminoAcids> driAminoAcids = new LinkedHashSet<DriAminoAcids>();
        DriContainer dc = DriContainer.getInstance();
        // finished becomes true only on the closing driAminoAcid tag, so the reader stops just
        // past it and the caller can go on with the next element. A reader that runs out of events
        // ends the loop as well.
        Boolean finished = false;
        String tag=null;
        while(!finished && xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if(tag.equals("sources")) {
                    ArrayList<String> sources = XmlImportable.parseXMLSources(parent, xmlEventReader);
                    // An empty sources list leaves the container's existing amino acid source as
                    // it was.
                    if(!sources.isEmpty()) {
                        dc.setAminoAcidSource(sources);
                    }
                    continue;
                }
                else if(tag.equals("units")) {
                    LinkedList<Dri.NutrientUnit> units = Dri.parseXMLUnits(parent, xmlEventReader);
                    // Each unit's descriptor is registered as an amino acid name in the shared
                    // container; the export later writes these names back through
                    // getAminoAcidNames.
                    units.forEach(u -> dc.addAminoAcidName(u.descriptor()));
                    continue;
                }
                else if(tag.equals("segments")) {
                    // The nested loops each end on their own closing tag, segments and then
                    // segment, so a start tag not handled here is skipped without leaving the
                    // current level.
                    Boolean finishedSegments = false;
                    while (!finishedSegments && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if (xmlEvent.isStartElement()) {
                            tag = XmlImportable.readStartTag(xmlEvent);
                            if(tag.equals("segment")) {
                                // These per-segment values are reset at every segment start, so a
                                // population or items list from an earlier segment never carries
                                // over into the next one.
                                String populationName = null;
                                Population population = null;
                                LinkedList<Dri> items = null;
                                Boolean finishedSegment = false;
                                while (!finishedSegment && xmlEventReader.hasNext()) {
                                    xmlEvent = xmlEventReader.nextEvent();
                                    if (xmlEvent.isStartElement()) {
                                        tag = XmlImportable.readStartTag(xmlEvent);
                                        if(tag.equals("populationName")) {
                                            // Assumes the text event comes directly after the
                                            // populationName start tag and reads it as the name.
                                            xmlEvent = xmlEventReader.nextEvent();
                                            populationName = XmlImportable.read(xmlEvent);
                                            // Population.get may return null for a name it does
                                            // not know; that case is handled when the segment
                                            // closes.
                                            population = Population.get(populationName);
                                            continue;
                                        }
                                        else if(tag.equals("items")) {
                                            items = Dri.parseXMLItems(parent, xmlEventReader);
                                            continue;
                                        }
                                    } else if (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);
                                        if (tag.equals("segment")) {
                                            // A segment is kept only when its population resolved
                                            // and it has at least one item. Otherwise
                                            // pegImportError records the name together with both
                                            // values, and parsing goes on with the next segment
                                            // instead of stopping.
                                            if (population != null && items != null && !items.isEmpty()) {
                                                DriAminoAcids driAA = create(population, items);
                                                driAA.setResident(true);
                                                driAminoAcids.add(driAA);
                                            }
                                            else {
                                                parent.pegImportError(logger_c, DietaryReference.title_c, DriAminoAcids.title_c, populationName, "null, blank, empty, or invalid", Arrays.asList(new Pair<>("populationName", population), new Pair<>("items", items)));
                                            }
                                            finishedSegment = true;
                                        }
                                    }
                                }
                            }
                        }
                        else if(xmlEvent.isEndElement()) {
                            tag = XmlImportable.readEndTag(xmlEvent);
                            if(tag.equals("segments")) {
                                finishedSegments = true;
                            }
                        }
                    }
                }
            }
            else if(xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                if(tag.equals("driAminoAcid")) {
                    // The guard skips building the debug message, which includes the whole result
                    // set, when debug logging is off.
                    if(logger_c.isDebugEnabled()) { logger_c.debug("Finished processing {} [errors = {}, size = {}] = {}", "driAminoAcid", parent.getErrors(), driAminoAcids.size(), driAminoAcids); }
                    finished = true;
                }
            }
        }
        return(driAminoAcids);
    }
    static void xmlExportEssence(final XmlAbled parent) throws Exception{
        // The output follows the element layout documented above parseXML; the tab and end-of-line
        // constants only control indentation.
        parent.createStartElement("", "", "driAminoAcid", XmlExportable.noTab_c, XmlAbled.oneEol_c);
        // Sources and unit names come from the container that parseXML filled, so they are written
        // once for the whole element rather than once per segment.
        parent.exportSources(DriContainer.getInstance().getAminoAcidSource(), XmlExportable.oneTab_c);
        DriContainer dc = DriContainer.getInstance();
        Dri.exportXmlUnits(parent, XmlExportable.oneTab_c, dc.getAminoAcidNames());
        parent.createStartElement("", "", "segments", XmlExportable.oneTab_c, XmlAbled.oneEol_c);
        // getAllSorted gives a stable order, so exporting the same data twice produces the same
        // sequence of segments.
        List<DbAbled> ds = DbAbled.getAllSorted(class_c);
        for(DbAbled d : ds) {
            DriAminoAcids dns = (DriAminoAcids) d;
            parent.createStartElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
            Population pop = dns.getPopulation();
            // A vertex without a population gets no populationName element; on re-import that
            // segment would fail the population check and be reported as an import error.
            if(pop != null) {
                parent.createNodeCompact("populationName", pop.getDescriptor(), XmlExportable.threeTabs_c, XmlExportable.oneEol_c);
            }
            parent.createStartElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);
            // The 22 amino acids are written in a fixed order, whatever the order of the unit
            // names. Import matches items by descriptor, so this order does not matter when the
            // file is read back.
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getAlanine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getArginine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getAsparticAcid());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCysteine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getGlutamicAcid());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getGlutamine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getGlycine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getHistidine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getHydroxyproline());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getIsoleucine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getLeucine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getLysine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getMethionine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getMethionineCysteine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getPhenylalanine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getPhenylalanineTyrosine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getProline());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getSerine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getThreonine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getTryptophan());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getTyrosine());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getValine());
            parent.createEndElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);
            parent.createEndElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
        }
        parent.createEndElement("", "", "segments", XmlAbled.oneTab_c, XmlAbled.oneEol_c);
        parent.createEndElement("", "", "driAminoAcid", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }


    //*****************************************************************
    // UTILITY METHODS
    //*****************************************************************
    static DriAminoAcids getDriAminoAcids(final String descriptor) { return((descriptor==null) ? null : DbGraphIf.get(class_c, descriptor)); }
    /**
     * Finds the vertex linked to the given population through the shared DbDriVertex helper rather
     * than through a descriptor.
     */
    static DriAminoAcids getDriAminoAcids(final Population population) { return(getDriObject(class_c, population)); }
    /**
     * True exactly when a stored vertex of this class has the given descriptor; a null descriptor
     * gives false.
     */
    public static Boolean exists(final String descriptor) { return(getDriAminoAcids(descriptor) != null); }
}
