/*
 * Keeps one database vertex that anchors a tree of nutrient Group nodes and fills that tree from
 * XML "class" records. importEssenseXml first makes sure a root group and a "Placeholder" group
 * exist. It then reads each class's descriptor, parent descriptor, comment and properties, and at
 * the class's end tag it creates the group, moves it to a new parent, or updates its comment and
 * attributes. Records whose parent is not known yet wait in a set that homeOrphans drains in
 * repeated passes; any that are left go under Placeholder, and Placeholder is then discarded if it
 * has no children. getInstance loads or creates the vertex and then runs initialize, which fills
 * the mineral name sets and search lines that addNutrientToGroup and the getters rely on.
 */
package org.prisavel.cuttingboard.model.nutrition;

import com.google.common.base.Function;
import com.syncleus.ferma.ClassInitializer;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.view.NutritionSearchLine;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database resident singleton holding the hierarchy of nutrient groups that categorize the nutrients.
 * The hierarchy can be imported from and exported to XML.
 */
public class NutrientReference extends DbVertex implements Managed, SingletonIf, XmlAbled {
    /**
     * Static, so every instance shares it; it starts empty until setExportFilename assigns a name.
     */
    private static String  exportFilename = Strings.EMPTY;
    /**
     * Shared counter behind getNextObjectId, which hands out the current value and then increments
     * it.
     */
    private static Integer objectId      = 0;
    /**
     * Static writer shared by all instances; setXMLEventWriter assigns it through an instance
     * reference, but the field stays class-wide.
     */
    private static XMLEventWriter xmlEventWriter = null;

    /**
     * Resolves to this class through the lookup object; it also serves as the lock in getInstance
     * and as the class key for database lookups.
     */
    private static final Class<NutrientReference> class_c = (Class<NutrientReference>) MethodHandles.lookup().lookupClass();
    public static final String title_c = class_c.getSimpleName();

    /**
     * The database key of the singleton, "SINGLETON." followed by the simple class name; get()
     * finds the stored vertex by this descriptor.
     */
    private static final  String singletonDescriptor_c = "SINGLETON." + title_c;
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Runs on each newly created vertex: it gives it the plain class title as descriptor and an
     * empty insertion-ordered property set, so getProperties is non-null on fresh vertices;
     * getInstance later overwrites the descriptor with singletonDescriptor_c.
     */
    private static final ClassInitializer<NutrientReference> dbInitializer_c =  new DbClassInitializer<NutrientReference>(NutrientReference.class) {
        @Override
        public void initalize(NutrientReference nr) {
            nr.setDescriptor(title_c);
            nr.setProperties(new LinkedHashSet<>());
        }
    } ;

    public static final String rootDescriptor_c = "Root";
    /**
     * Used as the comment of the root group when createRoot has to create it.
     */
    public static final String rootComment_c = "A substance that promotes growth, provides energy, and maintains life. "
            + "This collection is a best effort attempt to order nutrients primarily according to nutritional function "
            + "(with some fallback to chemical structure, health impact).";
    public static final String rootXmlComment_c = " This node MUST always exist within the CuttingBoard.NutrientReference hierarchy ";

    /**
     * One tag serves two roles: it is the start element that opens parsing in importEssenseXml and
     * the key under which registerXmlParser registers this importer.
     */
    private static final String xmlDocTypeTagNutrientReference_c = ProvisionIf.getNutrientReferenceXmlDocType();

    /**
     * Written into exports as the file comment; the ordering it asks for is not strictly needed on
     * import, because classes that name a parent not yet seen are queued and placed later by
     * homeOrphans.
     */
    private static final String xmlExportComment_c = "\n  File contents defines a Simplified Nutrient Classification of nutrient groups."
            + "\n  The application stores all nutrient classes as a tree structure where each class is linked to one parent class (identified via the the class's parentDescriptor)."
            + "\n  All user-defined classes should specify a parentDescriptor (where only root does not require a predefined class)."
            + "\n  With respect to sequencing, a class must be defined before a subclass may reference it as a parent (unlike the notes.xml file)."
            + "\n  Nutrients (in the Nutrients.xml file) reference the group descriptors as their category and the set of all nutrient names and group descriptors must be unique."
            + "\n\n  Properties that may be used (irrespective of case)"
            + "\n  - Essential (vital, must be taken in from outside the body since body can not synthesize)"
            + "\n  - Conditionally Essential"
            + "\n  - Nonessential (not vital, synthesized via precursors that are usually essential nutrients)"
            + "\n  - Organic (carbon)"
            + "\n  - Inorganic (does not contain carbon)"
            + "\n  - Soluble"
            + "\n  - Insoluble"
            + "\n  - Water-soluble"
            + "\n  - Fat-soluble"
            + "\n  - Antioxidant"
            + "\n  - Macronutrient (required in large quantities daily)"
            + "\n  - Micronutrient (required in small quantities)"
            + "\n  - Animal-sourced"
            + "\n  - Plant-sourced"
            + "\n  - Bioactive (has an effect on a living organism, tissue or cell)\n";

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public String getImportFilename(String qual) {
        // The qualifier is passed straight to ProvisionIf to pick the file name; exports and
        // provisioning pass an empty qualifier.
        return ProvisionIf.getNutrientReferenceFilename(qual);
    }

    @Override
    public String getExportFilename() { return exportFilename; }
    @Override
    public void setExportFilename(String fileName) { exportFilename = fileName; }

    @Override
    public String getExportAllFilename(String qual) {
        // The path is the export directory followed directly by the file name, with no separator
        // added here.
        Provision provision = Provision.getInstance();
        return provision.getExportDirectory() + ProvisionIf.getNutrientReferenceFilename(qual);
    }

    /**
     * Static cache for the DTD text, filled on first use.
     */
    private static String xmlDtd = null;
    @Override
    public String getXmlDtd() {
        // createXmlDtd depends only on static item arrays, so building it once and reusing it
        // gives the same text on every call.
        if (xmlDtd == null) {
            xmlDtd = createXmlDtd();
        }
        return xmlDtd;
    }

    @Override
    public String getXmlComment() { return xmlExportComment_c; }

    @Override
    public String getClassElementName() { return xmlDocTypeTagNutrientReference_c; }

    @Override
    public Integer getNextObjectId() { return objectId++; }
    @Override
    public void setObjectId(Integer oid) { objectId = oid; }

    @Override
    public XMLEventWriter getXMLEventWriter() { return  xmlEventWriter; }
    @Override
    public void setXMLEventWriter(XMLEventWriter xmlEventWriter) { this.xmlEventWriter = xmlEventWriter; }

    @Override
    public Exportable.ExportStatus exportAll(String fn, Function<XmlExportable, Boolean> postProcessing)
    {
        // Gathers every group below the singleton's root into a HashSet, which does not keep
        // insertion order.
        Set<Group> orderedChildren = new HashSet<>();
        Group.getAllChildren(getInstance().getRoot(), orderedChildren);
        // Group.getAll turns the collected groups into exportables, which the list overload writes
        // to fn before applying the same post-processing callback.
        List<? extends XmlExportable> exportables = Group.getAll(orderedChildren);
        return exportAll(exportables, fn, postProcessing );
    }

    @Override
    public void exportEssenceXml() throws Exception {
        // Export starts at the root group, which writes the tree from there.
        getRoot().exportEssenceXml();
    }

    @Override
    public void registerXmlParser() {
        // Registers the singleton under the document tag so Provision sends that XML element to
        // this importer.
        Provision.getInstance().addImporter(xmlDocTypeTagNutrientReference_c, getInstance());
    }

    @Override
    public String getProvisioningXmlFilename() {
        // Provisioning always reads the unqualified file name from the provisioning directory.
        return ProvisionIf.getXmlProvisionDirectory()+ ProvisionIf.getNutrientReferenceFilename(Strings.EMPTY);
    }

    @Override
    public void postImportProcessing() {
        // Commits the database transaction only when Provision reports resleeve mode; otherwise it
        // is left for later commits such as exportToDb.
        if (Provision.isResleeve()) {
            DbGraphIf.getInstance().commitTransaction();
        }
    }

    /**
     * Parses nutrient reference XML and builds the tree of nutrient groups from its classes.
     * <ul>
     * <li>class - an individual nutrient group</li>
     * <li>descriptor - the name of the group</li>
     * <li>parentDescriptor - the name of the parent group in the hierarchy</li>
     * <li>comment - what the group means</li>
     * <li>properties - the properties (tags) of the group</li>
     * </ul>
     * Classes whose parent isn't known yet are collected and placed once all classes are read.
     *
     * <pre>
     * &lt;!DOCTYPE CuttingBoard.NutrientReference [
     * &lt;!ELEMENT CuttingBoard.NutrientReference (version, class+)&gt;
     * &lt;!ELEMENT version (#PCDATA)&gt;
     *    &lt;!ELEMENT class (descriptor, parentDescriptor, comment?, properties?)&gt;
     *       &lt;!ELEMENT descriptor (#PCDATA)&gt;
     *       &lt;!ELEMENT parentDescriptor (#PCDATA)&gt;
     *       &lt;!ELEMENT comment (#PCDATA)&gt;
     *       &lt;!ELEMENT properties (property)+&gt;
     *    &lt;!ELEMENT property (#PCDATA)&gt;
     * </pre>
     *
     * @param inputStream the stream containing the XML
     * @return a list holding this nutrient reference
     */
    @Override
    public List<? extends XmlImportable> importEssenseXml(InputStream inputStream) {
        // Whatever happens during parsing, the returned list holds only this reference.
        List<NutrientReference> nrs = new ArrayList<>();
        // Stays null until a version element is read; a properties element that comes before
        // version passes null to getProperties.
        Integer version = null;

        Boolean changedNode = false;
        XMLEvent xmlEvent = null;
        // Per-class fields; each is reset when a class start tag arrives, so nothing carries over
        // from the previous class.
        String tag = null; String descriptor = null; String parentDescriptor = null; String comment = null;
        LinkedHashSet<String> properties = null;

        // Insertion-ordered, so homeOrphans retries queued records in the order they were read.
        Set<MoData> orphanedNutrients = new LinkedHashSet<>(Arrays.asList());
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing makes adjacent text and CDATA arrive as one character event, so
        // XmlImportable.read gets the whole element text; external entities are turned off for the
        // parser.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        if (inputStream==null)
        {
            logger_c.warn("Unable to read null input stream");
        }
        else
        {
            // Root and Placeholder are made to exist before any class is read, so classes naming
            // either as parent find it at once.
            createRoot();
            Group placeholder = createPlaceholder();

            try {
                // The outer loop skips everything until the document element; the inner loop then
                // consumes that element's children until its end tag.
                XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(inputStream);
                while (xmlEventReader.hasNext()) {
                    xmlEvent = xmlEventReader.nextEvent();
                    if (xmlEvent.isStartElement()) {
                        tag = XmlImportable.readStartTag(xmlEvent);
                        // The opening tag is matched ignoring case, while the closing tag at the
                        // end of the inner loop is compared exactly.
                        if (tag.equalsIgnoreCase(xmlDocTypeTagNutrientReference_c)) {
                            logParseStarted(xmlDocTypeTagNutrientReference_c);
                            while (xmlEventReader.hasNext()) {
                                xmlEvent = xmlEventReader.nextEvent();
                                if (xmlEvent.isStartElement()) {
                                    tag = XmlImportable.readStartTag(xmlEvent);
                                    // Child tags are matched case-sensitively; any name not listed
                                    // goes to the default branch and is logged as an import error.
                                    switch (tag) {
                                        case "class":
                                            changedNode = false;
                                            descriptor = null;
                                            parentDescriptor = null;
                                            comment = null;
                                            // An empty set, not null, so a class with no
                                            // properties element still compares cleanly against
                                            // existing attributes at its end tag.
                                            properties = new LinkedHashSet<>(Arrays.asList());
                                            break;

                                        case "descriptor":
                                            String d = XmlImportable.read(xmlEventReader);
                                            if (d != null) {
                                                // Descriptors are capitalised through
                                                // LanguageReference before use, so lookups and
                                                // created groups use that form; null text leaves the
                                                // field null.
                                                descriptor = LanguageReference.capitalize(d);
                                            }
                                            break;

                                        case "parentDescriptor":
                                            d = XmlImportable.read(xmlEventReader);
                                            if (d != null) {
                                                parentDescriptor = LanguageReference.capitalize(d);
                                            }
                                            break;

                                        case "comment":
                                            // Reads the comment with an empty-string default.
                                            comment = XmlImportable.read(xmlEventReader, Strings.EMPTY);
                                            break;

                                        case "properties":
                                        // "tags" is accepted as another name for properties and
                                        // parsed the same way.
                                        case "tags":
                                            // Properties are parsed with the version read so far
                                            // and the current descriptor, which gives log messages
                                            // context.
                                            properties = XmlImportable.getProperties(version, xmlEventReader, logger_c, descriptor);
                                            break;

                                        case "version":
                                            version = importVersion(xmlEventReader);
                                            break;

                                        default:
                                            // Unknown tags don't stop the parse; the current class
                                            // keeps collecting fields.
                                            XmlImportable.logImportErrorCustomized(logger_c,"Unknown XML tag, {}, for {} group, {} (parent = {})", tag, title_c, descriptor, parentDescriptor );
                                    }
                                }
                                else if (xmlEvent.isEndElement()) {
                                    tag = XmlImportable.readEndTag(xmlEvent);
                                    if (tag.equals(xmlDocTypeTagNutrientReference_c)) {
                                        logParseFinished(xmlDocTypeTagNutrientReference_c);
                                        // Leaves only the inner loop; the outer loop keeps
                                        // draining any events left in the stream.
                                        break;
                                    }
                                    // A class takes effect only at its end tag, after all its
                                    // fields have been gathered.
                                    if (tag.equals("class")) {
                                        MoData data = null;
                                        Group pGroup = null;
                                        // process each class as an object
                                        if (Strings.isNotBlank(descriptor) && Strings.isNotBlank(parentDescriptor)) {
                                            // Lookup ignores case, so "vitamins" and "Vitamins"
                                            // are treated as the same group.
                                            Group group = getNutrientGroup(descriptor);
                                            if (group == null) {
                                                // a non-Root node with blank parent needs to be placed as a child of "Placeholder"
                                                pGroup = (parentDescriptor.isBlank()) ? placeholder : getNutrientGroup(parentDescriptor);
                                                // Parent not defined yet: for example, "Vitamin C"
                                                // with parent "Vitamins" listed before "Vitamins" is
                                                // queued and created by homeOrphans once "Vitamins"
                                                // exists.
                                                if (pGroup == null) {
                                                    orphanedNutrients.add(new MoData(descriptor, parentDescriptor, comment, properties));
                                                }
                                                else {
                                                    // createNutrientGroup also merges the class's
                                                    // properties into this reference's own property set
                                                    // through addLabels.
                                                    group = createNutrientGroup(descriptor, comment, properties, pGroup, null);
                                                    changedNode = true;
                                                }
                                            }
                                            else {
                                                // For a group that already exists, the parent,
                                                // comment and attributes are each reconciled; all
                                                // three updates are skipped when the existing group
                                                // has no parent, as the root does.
                                                pGroup = group.getParent();
                                                // group exists, decide if anything outside of group's children require updates
                                                if  (logger_c.isTraceEnabled()) {
                                                    logger_c.trace("Duplicate: descriptor = {}, pDescriptor = {}", group.getDescriptor(), pGroup!=null ? pGroup.getDescriptor() : "null parent node");
                                                }
                                                if (pGroup != null) {
                                                    // The parent comparison ignores case, so "vitamins"
                                                    // versus "Vitamins" is not treated as a move.
                                                    if (!pGroup.getDescriptor().equalsIgnoreCase(parentDescriptor)) {
                                                        // group's parent changed
                                                        Group newPGroup = (parentDescriptor.isBlank()) ? placeholder : getNutrientGroup(parentDescriptor);
                                                        if (newPGroup == null) {
                                                            // discardNutrientGroup removes the group only if it
                                                            // is childless; the record is then queued so
                                                            // homeOrphans can create it under the new parent
                                                            // once that parent appears.
                                                            discardNutrientGroup(descriptor);
                                                            orphanedNutrients.add(new MoData(descriptor, parentDescriptor,comment,properties));
                                                        } else {
                                                            // Moves the group from its old parent to the new one
                                                            // in the graph.
                                                            group.switchParent(pGroup, newPGroup);
                                                            changedNode = true;
                                                        }
                                                    }
                                                    // check for any changes in the comment that should always be allowed to be applied
                                                    String existingComment = group.getComment();
                                                    // A null incoming comment keeps the stored one, and
                                                    // case-only differences are ignored: stored "Fats"
                                                    // with incoming "fats" is left unchanged.
                                                    if ((existingComment == null && comment != null) || (existingComment != null && comment != null && !existingComment.equalsIgnoreCase(comment))) {
                                                        group.setComment(comment);
                                                        changedNode = true;
                                                    }
                                                    Set<String> existingTags = group.getAttributes();
                                                    // The incoming set replaces the stored one whenever
                                                    // they differ, including when the incoming set is
                                                    // empty: stored {Essential} with no properties
                                                    // element becomes empty.
                                                    if (((existingTags == null || existingTags.isEmpty()) && !properties.isEmpty())
                                                            || (existingTags != null && !existingTags.equals(properties))) {
                                                        group.setAttributes(properties);
                                                        changedNode = true;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (logger_c.isErrorEnabled()) {
                                                // The message format receives the field names and
                                                // their printed values, so the log shows which of
                                                // the two names was blank.
                                                XmlImportable.logImportError(logger_c, MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
                                                        new Object[]{"descriptor", Utility.out(descriptor) , "parentDescriptor", Utility.out(parentDescriptor)}));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if  (xmlEvent.isEndElement()) {
                        if (logger_c.isWarnEnabled()) {
                            // End tags outside the document element are only warned about; parsing
                            // continues.
                            logger_c.warn("Unexpected end element, {}, in {} XML import", XmlImportable.readEndTag(xmlEvent), xmlDocTypeTagNutrientReference_c);
                        }
                    }
                }
                // After all records are processed, place the orphaned nutrients whose parents now exist
                homeOrphans(orphanedNutrients);
            } catch (XMLStreamException e) {
                // Stream errors are logged, not rethrown. Groups made before the error stay in
                // place, and queued records are not homed because homeOrphans is inside the try.
                Utility.logException(e);
            }
        }
        nrs.add(this);
        // Marked resident even after a failed or skipped parse.
        setResident(true);
        return nrs;
    }

    /**
     * Orphans = nutrients that couldn't be added at the time they were parsed since their parent didn't exist yet
     * 1. scans through orphanage multiple times, removing each pass newly "adopted" nutrients until no more are removeable
     * 2. If still orphans, they are inserted under the "Placeholder" group
     * @param orphanedNutrients the nutrients waiting for a parent; homed ones are removed from it
     */
    private void homeOrphans(Set<MoData> orphanedNutrients) {
        // Each pass tries every queued record; records placed in a pass are removed afterwards,
        // and passes stop when a pass places none or the queue is empty.
        if (orphanedNutrients.size() > 0) {
            Set<MoData> homedNutrients = new LinkedHashSet<>(Arrays.asList());
            // Starts at 1 so the first pass always runs.
            Integer numAddedLastPass = 1;
            // With A under B, B under C and C under Root, queued in that order: pass 1 places C,
            // pass 2 places B, pass 3 places A, and the now-empty queue ends the loop.
            while ((orphanedNutrients.size() > 0) && (numAddedLastPass > 0)) {
                numAddedLastPass = 0;
                for (MoData m : orphanedNutrients) {
                    String parentDescriptor = m.getParentDescriptor();
                    // Records with a blank parent are never placed by the passes and fall through
                    // to Placeholder.
                    if (!parentDescriptor.isBlank()) {
                        Group group = null;
                        Group pGroup = getNutrientGroup(parentDescriptor);
                        if (pGroup != null) {
                            // A group created within a pass is visible to later records in the
                            // same pass, so a child queued after its parent can be placed in one
                            // pass.
                            group = createNutrientGroup(m.getDescriptor(), m.getComment(), m.getAttributes(), pGroup, null);
                        }
                        if (group != null) {
                            homedNutrients.add(m);
                            numAddedLastPass++;
                        }
                    }
                }
                // Removal waits until the iteration ends, because removing from the LinkedHashSet
                // while iterating over it would throw ConcurrentModificationException; re-removing
                // earlier homed entries has no effect.
                orphanedNutrients.removeAll(homedNutrients);
            }
            for (MoData m : orphanedNutrients) {
                if (logger_c.isErrorEnabled()) {
                    // Leftovers are logged as errors and are then still created under Placeholder
                    // below.
                    logger_c.error("Unable to add nutrient, {}, as a child of unknown parent, {}", m.getDescriptor(), m.getParentDescriptor());
                }
            }
        }
        if (orphanedNutrients.size() >0) {
            // Placeholder may have been discarded since import began, so it is looked up or
            // recreated under the root here.
            Group placeholder = createPlaceholder();
            if (placeholder != null) {
                for (MoData m : orphanedNutrients) {
                    createNutrientGroup(m.getDescriptor(), m.getComment(), m.getAttributes(), placeholder, null);
                }
            }
        }
        discardPlaceholder(); // the placeholder is discarded only if it ended up childless
    }

    @Override
    public String getTitle() { return title_c; }

    @Override
    public void load(Boolean greenField) {
        // Green field: import the provisioning XML, treat each result as a NutrientReference,
        // commit to the database and announce the change; otherwise the tree is expected to be in
        // the database already.
        if (greenField) {
            List<? extends XmlImportable> ios = importProvisioningXml();
            List<? extends Managed> nrs = ios.stream()
                    .map(element -> (NutrientReference) element)
                    .collect(Collectors.toList());
            exportToDb(nrs);
            ControllerIf.fireEvent(AppEvent.NUTRIENT_REFERENCES_CHANGED, nrs);
        }
        else {
            importFromDb();
        }
    }

    @Override
    public void exportToDb(List<? extends Managed> ms) {
        // An empty list only logs; otherwise a single commit stores everything the import created.
        if (ms.isEmpty()) {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug("No {}s to export to database", title_c);
            }
        } else {
            commit();
            dumpDbCounts();
        }
    }

    @Override
    public void importFromDb() {
        // Nothing is reloaded here; the tree already lives in the graph, so only the counts are
        // logged.
        dumpDbCounts();
    }

    @Override
    public void untether() {
        // Clears the cached singleton, so the next getInstance looks up the vertex again and
        // reruns initialize.
        singleInstance = null;
    }

    // <editor-fold defaultstate="collapsed" desc="Group Root/Management">

    public Group getRoot() {
        // The root is the group whose descriptor matches NrIf.nutrient_c, ignoring case; it is
        // null before createRoot has run on an empty graph.
        return getNutrientGroup(NrIf.nutrient_c);
    }
    private Group createRoot() {
        // Creates the root only when it is missing, so repeated calls return the same group; the
        // root has no parent and no attributes.
        Group root = getRoot();
        if (root == null) {
            root = createNutrientGroup(NrIf.nutrient_c, rootComment_c, null, null, null );
        }
        return root;
    }

    /**
     * @return the "Placeholder" group, or null if it doesn't exist
     */
    public Group getPlaceholder() {
        // Looked up by name ignoring case, so a user group with the same name would be found as
        // the Placeholder.
        return getNutrientGroup("Placeholder");
    }
    private Group createPlaceholder() {
        Group placeholder = getPlaceholder();
        if (placeholder == null) {
            // Calls createRoot first, so the Placeholder always hangs directly under the root.
            placeholder = createNutrientGroup("Placeholder", Strings.EMPTY, null, createRoot(), null );
        }
        return placeholder;
    }
    private void discardPlaceholder() {
        Group placeholder = getPlaceholder();
        if (placeholder != null) {
            // Discarded only when childless, so groups or nutrients already parked under it are
            // never lost.
            if (placeholder.childless()) {
                discardNutrientGroup("Placeholder");
            }
        }
    }

    public  String getNutrientReferenceContent() {
        // Renders the tree text from the singleton's root through the shared Group instance.
        return Group.getInstance().getTree(getInstance().getRoot());
    }

    public Integer numNutrientsInReference() {
        return Group.getInstance().getNutrientCountInTree();
    }
    public Group getNutrientGroup(String descriptor) {
        // All descriptor lookups in this class go through this case-insensitive search.
        return Group.getCaseInsensitive(descriptor);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Nutrient Category Help, Mineral Help">
    private final Set<String> fdcNutrientCategories_c = new LinkedHashSet<>(Arrays.asList(
            "Amino acids", "Carbohydrates", "Lipids", "Minerals", "Other carotenoids", "Proximates",
            "Tocopherols and tocotrienols", "Vitamins"));
    /**
     * Returns the field itself, so callers see and can change the same set.
     */
    public  Set<String> getNutrientCategories() { return fdcNutrientCategories_c; }

    /**
     * Upper-cased major mineral names; null until initialize runs.
     */
    private Set<String> macronutrientMinerals;
    public Set<String> getMacroMinerals() { return macronutrientMinerals; }

    /**
     * Upper-cased trace mineral names; null until initialize runs.
     */
    private Set<String> micronutrientMinerals;
    public Set<String> getTraceMinerals() { return micronutrientMinerals; }

    /**
     * Upper-cased names of minerals outside the major and trace lists; null until initialize runs.
     */
    private Set<String> othernutrientMinerals;
    public Set<String> getOtherMinerals() { return othernutrientMinerals; }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Nutrient Browsing Help">

    private Set<NutritionSearchLine> nutritionSearchCriteria;
    public Set<NutritionSearchLine> getNutritionSearchCriteria() {
        // Null until initialize runs; after that, the lines come in the order they were listed.
        return nutritionSearchCriteria;
    }
    // </editor-fold>

    @Override
    public String toString() {
        Group root = getRoot();
        // With no root, the count shows "0" and no tree text follows.
        Boolean exists = root != null;
        return Lit.eol_c + Lit.eol_c + " Nutrient Reference Tree ["
                +( exists ? Group.getInstance().getNutrientCountInTree().toString() : "0") + "]: "
                +( exists ? root.toString() : Strings.EMPTY );
    }

    //<editor-fold defaultstate="collapsed" desc="Properties">
    public  Set<String> getProperties() {
        // Unchecked cast of the stored vertex property; vertices made through dbInitializer_c
        // start with an empty set.
        return (Set<String>) getProperty("properties");
    };
    public  void setProperties(Set<String> values) { setProperty("properties", values); }
    public  Set<String> cloneProperties() {
        // Copies into a TreeSet, so the result is sorted in natural, case-sensitive order and
        // independent of the stored set.
        Set<String> properties = new TreeSet();
        Set<String> ts = getProperties();
        ts.forEach(t -> properties.add(t));
        return properties;
    }
    public  void addLabels(Set<String> newLabels) {
        // Adds to the stored set in place, then writes it back with setProperties so the vertex
        // property is updated.
        Set<String> existing = getProperties();
        Boolean b = existing.addAll(newLabels);
        setProperties(existing);
    }
    /**
     * Lowest oid that user-defined nutrients may use.
     */
    private static final Integer minimumUserDefinedNutrientOid_c = 5000;
    // first gap in the user-defined oids, otherwise one past the last used user-defined oid (0 when there are none)
    public Integer getNextAvailableOid() {
        Integer nextAvailableOid = null;
        Integer lastUsedOid = null;
        // The gap search relies on the nutrients arriving in ascending oid order.
        List<? extends Nutrient> nutrients = getAll(Nutrient.class, "oid");
        Iterator<? extends Nutrient> it = nutrients.iterator();
        while (it.hasNext()) {
            Integer usedOid = it.next().getId();
            if (usedOid >= minimumUserDefinedNutrientOid_c) {
                if (nextAvailableOid == null) {
                    // Once a gap is found, lastUsedOid stops advancing: for oids 5000, 5001, 5003,
                    // 5004 the result is 5002.
                    if (lastUsedOid != null && (usedOid -lastUsedOid >1)) {
                        nextAvailableOid = lastUsedOid +1;
                    }
                    lastUsedOid = usedOid;
                }
            }
        }
        if (nextAvailableOid ==null) {
            // With no gap, oids 5000 and 5001 give 5002; with no oid at or above 5000, the result
            // is 0 rather than the minimum.
            nextAvailableOid = lastUsedOid == null ? 0 : lastUsedOid+1;
        }
        return nextAvailableOid;
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Create/Get">
    private void initialize() {
        // Each entry is the part Utility.stripToComma keeps, upper-cased; addNutrientToGroup
        // checks nutrient descriptors against these sets with Utility.isMember.
        macronutrientMinerals =  new LinkedHashSet<>(Arrays.asList(
                Utility.stripToComma("Calcium, Ca").toUpperCase()
                , Utility.stripToComma("Magnesium, Mg").toUpperCase()
                , Utility.stripToComma("Nitrogen, N").toUpperCase()
                , Utility.stripToComma("Phosphorus, P").toUpperCase()
                , Utility.stripToComma("Potassium, K").toUpperCase()
                , Utility.stripToComma("Sodium, Na").toUpperCase()
                , Utility.stripToComma("Sulfur, S").toUpperCase()
        ));
        micronutrientMinerals = new LinkedHashSet<>(Arrays.asList(
                Utility.stripToComma("Boron, B").toUpperCase()
                , Utility.stripToComma("Chlorine, Cl").toUpperCase()
                , Utility.stripToComma("Chromium, Cr").toUpperCase()
                , Utility.stripToComma("Cobalt, Co").toUpperCase()
                , Utility.stripToComma("Copper, Cu").toUpperCase()
                , Utility.stripToComma("Iodine, I").toUpperCase()
                , Utility.stripToComma("Iron, Fe").toUpperCase()
                , Utility.stripToComma("Manganese, Mn").toUpperCase()
                , Utility.stripToComma("Molybdenum, Mo").toUpperCase()
                , Utility.stripToComma("Selenium, Se").toUpperCase()
                , Utility.stripToComma("Zinc, Zn").toUpperCase()
        ));
        othernutrientMinerals = new LinkedHashSet<>(Arrays.asList(
                Utility.stripToComma("Nickel, Ni").toUpperCase()
        ));
        // Search lines grouped as Macronutrient, Minerals, Vitamins and Component, each created
        // with 0.0f and a unit abbreviation; the LinkedHashSet keeps the listed order.
        nutritionSearchCriteria = new LinkedHashSet<>(Arrays.asList(
                NutritionSearchLine.createLine("Macronutrient", "Calories", 0.0f,  "kcal", "Energy (KCAL)"),
                NutritionSearchLine.createLine("Macronutrient", "Monounsaturated Fat", 0.0f, "g", "Fatty acids, total monounsaturated"),
                NutritionSearchLine.createLine("Macronutrient", "Polyunsaturated Fat", 0.0f, "g", "Fatty acids, total polyunsaturated"),
                NutritionSearchLine.createLine("Macronutrient", "Saturated Fat", 0.0f, "g", "Fatty acids, total saturated"),
                NutritionSearchLine.createLine("Macronutrient", "Trans Fat", 0.0f, "g", "Fatty acids, total trans"),
                NutritionSearchLine.createLine("Macronutrient", "Carbohydrate, total", 0.0f, "g", "Carbohydrate"),
                NutritionSearchLine.createLine("Macronutrient", "Sugars, added", 0.0f, "g", "Sugars, added"),
                NutritionSearchLine.createLine("Macronutrient", "Fiber, total dietary", 0.0f, "g", "Fiber, total dietary"),
                NutritionSearchLine.createLine("Macronutrient", "Protein", 0.0f, "g", "Protein"),

                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Boron, B"), 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Boron, B"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Calcium, Ca"), 0.0f, "mg", "Calcium, Ca"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Chlorine, Cl"), 0.0f, "mg", "Chlorine, Cl"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Chromium, Cr"), 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Chromium, Cr"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Copper, Cu"), 0.0f,"mg", "Copper, Cu"),
                NutritionSearchLine.createLine("Minerals", "Fluoride", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Fluoride, F"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Iodine, I"), 0.0f,FoodUnitReference.unitNameAbbrUg_Lc_c, "Iodine, I"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Iron, Fe"), 0.0f, "mg", "Iron, Fe"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Magnesium, Mg"), 0.0f, "mg", "Magnesium, Mg"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Manganese, Mn"), 0.0f, "mg", "Manganese, Mn"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Molybdenum, Mo"), 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Molybdenum, Mo"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Nitrogen, N"), 0.0f, "g", "Nitrogen, N"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Phosphorus, P"), 0.0f, "mg", "Phosphorus, P"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Potassium, K"), 0.0f, "mg", "Potassium, K"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Selenium, Se"), 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Selenium, Se"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Sodium, Na"), 0.0f, "mg", "Sodium"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Sulfur, S"), 0.0f, "mg", "Sulfur, S"),
                NutritionSearchLine.createLine("Minerals", Utility.stripToComma("Zinc, Zn"), 0.0f, "mg", "Zinc, Zn"),

                NutritionSearchLine.createLine("Vitamins", "Choline", 0.0f, "mg", "Choline, total"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin A", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Vitamin A, RAE"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B1 (Thiamin)", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Thiamin"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B2 (Riboflavin)", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Riboflavin"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B3 (Niacin)", 0.0f, "mg", "Niacin"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B5 (Pantothenic Acid)", 0.0f, "mg", "Pantothenic Acid"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B6", 0.0f, "mg", "Vitamin B-6"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B7 (Biotin)", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Biotin"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B9 (Folate)", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Folate, total"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin B12", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Vitamin B-12"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin C", 0.0f, "mg", "Vitamin C, total ascorbic acid"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin D", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Vitamin D (D2 + D3)"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin E", 0.0f, "mg", "Vitamin E (alpha-tocopherol)"),
                NutritionSearchLine.createLine("Vitamins", "Vitamin K", 0.0f, FoodUnitReference.unitNameAbbrUg_Lc_c, "Vitamin K"),

                NutritionSearchLine.createLine("Component", "Alcohol", 0.0f, "g", "Alcohol, ethyl"),
                NutritionSearchLine.createLine("Component", "Caffeine", 0.0f, "mg", "Caffeine"),
                NutritionSearchLine.createLine("Component", "Cholesterol", 0.0f, "mg", "Cholesterol")
        ));

        // Makes sure Placeholder exists whenever the singleton is initialised; an import may later
        // discard it if it stays childless.
        createPlaceholder();
    }

    /**
     * Volatile so that threads reading the field outside the lock see a fully assigned reference.
     */
    private static volatile NutrientReference singleInstance = null;
    public static NutrientReference getInstance() {
        // Double-checked locking: the unlocked check avoids taking the lock once the instance
        // exists, and the locked check stops two threads from both loading it.
        if (singleInstance == null) {
            synchronized (class_c) {
                if (singleInstance == null) {
                    // An existing vertex is reused; a new one is created only when none is stored
                    // under the singleton descriptor.
                    singleInstance = get();
                    if (singleInstance == null) {
                        singleInstance = create();
                        // Replaces the class title that the initializer set, so get() can find
                        // this vertex later.
                        singleInstance.setDescriptor(singletonDescriptor_c);
                    }
                    // Runs on both paths, because the mineral sets and search lines are plain
                    // fields that are not read from the database.
                    singleInstance.initialize();
                }
            }
        }
        return singleInstance;
    }

    /**
     * Creates the vertex through dbInitializer_c, which sets its title and empty properties.
     */
    private static NutrientReference create() { return DbVertex.create(dbInitializer_c); }
    private static NutrientReference get() { return get(class_c, singletonDescriptor_c); }
    /**
     * Copies the stored instances into a new list.
     */
    public static List<NutrientReference> getAll() { return getAll(class_c).stream().collect(Collectors.toList()); }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Client Interface">
    // <editor-fold defaultstate="collapsed" desc="Groups">

    public Collection<Nutrient> getNutrients(String descriptorCriteria) {
        // If the text names a group, the result is every nutrient Group.getAllNutrients returns
        // for it; otherwise it holds the one nutrient from Nutrient.getClosest, or nothing.
        Collection<Nutrient> nutrients = new LinkedHashSet<>(Arrays.asList());
        Nutrient nutrient = null;
        Group g = Group.getCaseInsensitive(descriptorCriteria);
        if (g!=null) {
            g.getAllNutrients().forEach(n -> nutrients.add(n));
        } else {
            nutrient = Nutrient.getClosest(descriptorCriteria);
            if (nutrient != null) {
                nutrients.add(nutrient);
            }
        }
        return nutrients;
    }

    /**
     * Always makes a new Group without checking for an existing descriptor, so callers look it up
     * first; a non-empty property set also becomes labels on this reference.
     */
    private Group createNutrientGroup(String descriptor, String comment, Set<String> properties, Group parent, List<Group> children) {
        Group g = Group.create();
        g.setDescriptor(descriptor);
        if (comment != null) {
            g.setComment(comment);
        }
        if (properties !=null && !properties.isEmpty()) {
            g.setAttributes(properties);
            addLabels(properties);
        }
        if (parent != null) {
            g.setParent(parent);
        }
        if ((children != null) && (!children.isEmpty())) {
            children.forEach( c -> g.addChild(c) );
        }
        // Marks the new group resident before it is returned.
        g.setResident(true);
        return g;
    }
    /**
     * Returns the group it found even when that group had children and was kept; returns null only
     * when the descriptor is null or unknown.
     */
    private Group discardNutrientGroup(String descriptor) {
        Group g = null;
        if (descriptor !=null) {
            g = Group.getCaseInsensitive(descriptor);
            if (g != null && (g.childless())) {
                g.discard(false);
            }
        }
        return g;
    }

    /**
     * Tries the exact category, then a mineral category chosen from the nutrient's own descriptor,
     * then Placeholder, so it returns true whenever the nutrient is non-null and the category is
     * non-blank.
     */
    public Boolean addNutrientToGroup(Nutrient nutrient, String category) {
        Boolean success = false;
        Group group = null;
        if (nutrient!=null && Strings.isNotBlank(category)) {
            String nDescriptor = nutrient.getDescriptor();
            group = getNutrientGroup(category);
            if (group != null) {
                group.addNutrient(nutrient);
                success = true;
            } else {
                String categoryNormalized = category;
                String descriptor = nutrient.getDescriptor();
                // If a nutrient in the major set has category "Minerals" and no group by that name
                // exists, it goes to "Mineral, Major" when that group exists, otherwise to
                // Placeholder.
                if (Utility.isMember(descriptor, getMacroMinerals())) { categoryNormalized = "Mineral, Major"; }
                else if (Utility.isMember(descriptor, getTraceMinerals())) {categoryNormalized =  "Mineral, Trace"; }
                else if (Utility.isMember(descriptor, getOtherMinerals())) { categoryNormalized = "Mineral, Other"; }

                group = getNutrientGroup(categoryNormalized);
                if (group == null) {
                    if (logger_c.isWarnEnabled()) {
                        logger_c.warn("Unable to insert nutrient, ({}), per category, ({}), in reference tree. Alternatively, inserting under Placeholder category.", nDescriptor, categoryNormalized);
                    }
                    // Placeholder may have been discarded after an import, so it is recreated on
                    // demand.
                    if ((group = getNutrientGroup("Placeholder")) == null) {
                        group = createPlaceholder();
                    }
                    group.addNutrient(nutrient);
                    success = true;
                }
                else {
                    group.addNutrient(nutrient);
                    success = true;
                }
            }
        }
        else if (nutrient == null) {
            logger_c.error("Unable to insert nutrient, ({}), per category, ({}), in reference tree due to invalid value", nutrient == null ? null : nutrient.getDescriptor(), category);
        }
        return success;
    }

    // </editor-fold>

    /**
     * Exports this reference to the nutrient reference XML file, logging any failure.
     */
    public void exportXML() {
        try {
            // Uses the unqualified export path; any failure is logged and the call returns
            // normally.
            export(getExportAllFilename(Strings.EMPTY));
        } catch (Exception throwables) {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("XML export failure for {})", ProvisionIf.getNutrientReferenceFilename(Strings.EMPTY));
            }
            Utility.logException(throwables);
        }
    }

    private void dumpDbCounts() {
        if (logger_c.isDebugEnabled()) {
            // The counts are computed only when debug logging is on, so this costs nothing
            // otherwise.
            logger_c.debug("Number of {}s exported to database is {}", title_c, getAll().size());
            logger_c.debug("Number of nutrient groups exported to database is {}", Group.getAll().size());
        }
    }

    // <editor-fold defaultstate="collapsed" desc="XML Export / DTD">

    static final XmlExportable.QualifiedItem[] appNutrientReferenceItems_c = {
            new XmlExportable.QualifiedItem("version", null)
            , new XmlExportable.QualifiedItem("class", "+")
    };

    /**
     * Qualifiers follow DTD syntax: null means exactly one, "+" one or more, "?" optional.
     */
    static final XmlExportable.QualifiedItem[] classItems_c = {
            new XmlExportable.QualifiedItem("descriptor", null)
            , new XmlExportable.QualifiedItem("parentDescriptor", null)
            , new XmlExportable.QualifiedItem("comment", "?")
            , new XmlExportable.QualifiedItem("properties", "?")
    };

    public static String createXmlDtd() {
        // Builds the document element (version, class+), then the class content, the properties
        // group of property items and the leaf elements, and closes the doctype.
        StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagNutrientReference_c, appNutrientReferenceItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "class", classItems_c);

        XmlExportable.appendGroupItemToDtd(sb, "properties", "property");

        // leaf items
        XmlExportable.appendItemToDtd(sb, "descriptor");
        XmlExportable.appendItemToDtd(sb, "parentDescriptor");
        XmlExportable.appendItemToDtd(sb, "comment");

        sb.append(dtdDoctypeClose_c);
        return sb.toString();
    }
    // </editor-fold>

    public void populate() {
        // Only logs statistics at trace level; traceStats reads the mineral sets, so initialize
        // must already have run.
        if (logger_c.isTraceEnabled()) {
            traceStats();
        }
    }

    public void depopulate() {
        // Like populate, this only logs counts at trace level and changes nothing.
        if (logger_c.isTraceEnabled()) {
            traceStats();
        }
    }

    private void traceStats() {
        // The sizes come from the sets initialize fills.
        if (logger_c.isTraceEnabled()) {
            logger_c.trace("Counts: macronutrientMinerals  = {}, micronutrientMinerals = {}" +
                            ", othernutrientMinerals = {}, nutritionSearchCriteria = {}",
                            macronutrientMinerals.size(), micronutrientMinerals.size(),
                            othernutrientMinerals.size(), nutritionSearchCriteria.size());
        }
    }
    // </editor-fold>
}
