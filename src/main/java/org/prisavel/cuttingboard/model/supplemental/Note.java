/*
 * Keeps notes as graph-database vertices, each holding a descriptor, a parent descriptor, a source
 * and a string matrix, and builds an in-memory tree of NoteNode objects over them in a static map
 * keyed by upper-cased descriptor. load() first ensures the Library and Orphan nodes exist, then
 * either imports the provisioning XML into the database or reads the stored vertices. Either way
 * it attaches each note to its parent's node through addNode, and homeOrphans retries unresolved
 * parents before parking leftovers under Orphan. Edits go through a NoteData data request whose
 * values save() copies back before persisting and firing an event. XML export and the StAX-based
 * import use the same note/body/columnTitles/rows layout. The map, the object id counter, the
 * export filename, the event writer and the cached DTD are static, so every instance shares them.
 */
package org.prisavel.cuttingboard.model.supplemental;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.NoteNode;
import org.prisavel.cuttingboard.contexts.requests.NoteData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.NoteCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Matrix;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistable, managed entity that represents a note.
 * The map descriptorToNodeMap is managed outside of the graphing database.
 */
@GraphElement
public final class Note extends DbVertex implements NoteCoIf, Managed, Serializable, SingletonIf,
        XmlAbled {
    /**
     * Shared by every instance because it is static; set through setExportFilename.
     */
    private static String exportFilename = "";
    /**
     * Counter handed out by getNextObjectId and reset by setObjectId.
     */
    private static Integer objectId = 0;
    /**
     * Static, so all instances write through whichever writer was last passed to
     * setXMLEventWriter.
     */
    private static XMLEventWriter xmlEventWriter = null;
    /**
     * Resolves to Note itself; used as the type key for the database queries in get, getAll and
     * getDbCount.
     */
    private static final Class<Note> class_c = (Class<Note>)MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    public static final String title_c = class_c.getSimpleName();
    private static final long serialVersionUID = 5333548653035648719L;
    /**
     * Runs for each vertex made through DbVertex.create, so a new persistent note starts with its
     * default descriptor, an empty parent descriptor, an empty source and an empty matrix instead
     * of unset properties.
     */
    private static final ClassInitializer<Note> dbInitializer_c = new DbClassInitializer<>(Note.class) {
        @Override
        public void initalize(Note frame) {
            frame.setDescriptor(frame.getDefaultDescriptor());
            frame.setParentDescriptor("");
            frame.setSource("");
            frame.setMatrix(new Matrix<>());
        }
    };
    /**
     * putNode, getNode and removeNode all upper-case the descriptor, so lookups ignore case, e.g.
     * "soup" and "Soup" share the key "SOUP". The map lives only in memory and is filled again on
     * each load.
     */
    private static Map<String, NoteNode> descriptorToNodeMap = new TreeMap<>();
    /**
     * Parent descriptor of the Library note; no node is ever registered under it, which is why
     * Library is built without addNode.
     */
    private static final String rootTag_c = "Root";
    public static final String libraryTag_c = "Library";
    public static final String orphanTag_c = "Orphan";

    /**
     * Names the root element that importEssenseXml looks for, the key under which
     * registerXmlParser registers the importer, and the root of the DTD.
     */
    private static final String xmlDocTypeTagNotes_c = ProvisionIf.getNotesXmlDocType();
    /**
     * Null until getXmlDtd builds it for the first time.
     */
    private static String xmlDtd = null;
    /**
     * Returned by getXmlComment for placement in exported files. The rule that ids start at one
     * matches the import, which keeps column 0 of each row for the row id and row 0 for the
     * titles.
     */
    private static final String xmlExportComment_c =
            """

              The application stores all notes as a tree structure where each note is linked to one parent (identified via the the note's parentDescriptor). A parent may be thought of as a topic (a note below without a body) or another note (those below with a body). One or more notes may link to a parent.
              The Library and Orphan topics are predefined in the application (with unmodifiable, preset data) as placeholders for all other topics and notes. If a note's parent is not specified or its parent is not already defined in the application (or anywhere in the imported file), then the note is located under the Orphan topic.  Ideally, all user-defined notes should specify a parentDescriptor.  Within this file, a note and it's parent may be specified in any order.
              An importable XML file of notes does not have to reproduce all required parents in that file as long as the parents already exist in the application upon file importation (under the notes tab, you great twat).
              Excluding the Library and Orphan topics, any topics or notes that are defined in an importable XML file and which already exist within the application are overwritten with the file data upon import.
              A note may have a large number of rows and columns. All row, columnTable, and point ids MUST start at one and be consecutively ordered.

              <note>
                <descriptor></descriptor>
                <parentDescriptor></parentDescriptor>
                <source></source>
                <body>
                  <columnTitles>
                    <columnTitle id="1"></columnTitle>
                    <columnTitle id="2"></columnTitle>
                    <columnTitle id="3"></columnTitle>
                    <columnTitle id="4"></columnTitle>
                    <columnTitle id="5"></columnTitle>
                  </columnTitles>
                  <rows>
                    <row id="1">
                      <point id="1"></point>
                      <point id="2"></point>
                      <point id="3"></point>
                      <point id="4"></point>
                      <point id="5"></point>
                    </row>
                  </rows>
                </body>
              </note>
            """;

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public String getTitle() {
        return title_c;
    }

    @Override
    public String getImportFilename(String qualifier) {return ProvisionIf.getNotesFilename(qualifier);}
    @Override
    public String getExportFilename() {return exportFilename;}
    @Override
    public void setExportFilename(String filename) {exportFilename = filename;}
    @Override
    public String getExportAllFilename(String qualifier) {
        Provision p = Provision.getInstance();
        return p.getExportDirectory() + ProvisionIf.getNotesFilename(qualifier);
    }
    @Override
    public String getXmlDtd() {
        // The DTD is built only on the first call; later calls return the cached string.
        if (xmlDtd == null) {
            xmlDtd = createXmlDtd();
        }
        return xmlDtd;
    }
    @Override
    public String getXmlComment() {return xmlExportComment_c;}
    @Override
    public String getClassElementName() {return xmlDocTypeTagNotes_c;}
    @Override
    public Integer getNextObjectId() {
        // The local shadows the static field, hence the explicit Note.objectId. The current value
        // is returned and then advanced, so starting from 0 the calls yield 0, 1, 2 and so on.
        Integer objectId = Note.objectId;
        Note.objectId += 1;
        return objectId;
    }
    @Override
    public void setObjectId(Integer id) {
        Note.objectId = id;
    }
    @Override
    public XMLEventWriter getXMLEventWriter() {return xmlEventWriter;}
    @Override
    public void setXMLEventWriter(XMLEventWriter writer) {
        Note.xmlEventWriter = writer;
    }

    @Override
    public void untether() {
        // Clears each node's reference to its note before emptying the map, so nodes still held
        // elsewhere no longer point at note objects; stored vertices are left alone.
        descriptorToNodeMap.values().forEach(nn -> nn.setNote(null));
        descriptorToNodeMap.clear();
    }

    @Override
    public String getDescriptor() {
        return super.getDescriptor();
    }

    @Override
    public Boolean setDescriptor(String d) {
        return super.setDescriptor(d);
    }

    @Override
    public String getParentDescriptor() {
        // The property keys "parentDescriptor", "source" and "matrix" are the names stored on the
        // vertex; changing one changes what is read from existing vertices.
        return getProperty("parentDescriptor");
    }
    @Override
    public void setParentDescriptor(String descriptor) {
        setProperty("parentDescriptor", descriptor);
    }

    @Override
    public String getSource() {
        return getProperty("source");
    }

    @Override
    public void setSource(String source) {
        setProperty("source", source);
    }

    @Override
    public Matrix<String> getMatrix() {
        // The whole matrix is stored as one property rather than as separate vertices.
        return getProperty("matrix");
    }

    @Override
    public void setMatrix(Matrix<String> matrix) {
        setProperty("matrix", matrix);
    }
    @Override
    public Boolean discard(Boolean notify) {
        return super.discard(notify);
    }

    /*
    **********************************************************************
            N o d e   S u p p o r t
     **********************************************************************
     */
    public static Map<String, NoteNode> getDescriptorToNodeMap() {
        // Returns the live map, so changes made by the caller affect every lookup here.
        return descriptorToNodeMap;
    }

    public static void setDescriptorToNodeMap(Map<String, NoteNode> map) {
        // Replaces the map outright; keys in the new map must already be upper-cased or getNode
        // will not find them.
        descriptorToNodeMap = map;
    }

    public static Collection<NoteNode> getAllNodes() {
        return descriptorToNodeMap.values();
    }
    public static NoteNode getNode(String descriptor) {
        // The descriptor must not be null, since it is upper-cased before the lookup.
        return descriptorToNodeMap.get(descriptor.toUpperCase());
    }
    public static void putNode(NoteNode node) {
        if (node == null) Utility.getStackTrace();
        // Keys by the node's current descriptor, replacing any node already stored under the same
        // upper-cased key.
        descriptorToNodeMap.put(node.getDescriptor().toUpperCase(), node);
    }
    /*---------------------------------------------------------------------
        Remove the node from the map and put it back under its current descriptor.
     */
    public static void moveNode(String oldDescriptor) {
        // Used after a node's descriptor has changed: e.g. a node renamed from "Soup" to "Stew" is
        // removed under "SOUP" and put back under "STEW". Nothing happens when the old key is null
        // or has no node.
        NoteNode node = null;
        if (oldDescriptor != null) {
            node = removeNode(oldDescriptor);
        }
        if (node != null) {
            putNode(node);
        }
    }
    /*---------------------------------------------------------------------
        Simply remove the node from the map (not the tree)
     */
    private static NoteNode removeNode(String descriptor) {
        return descriptorToNodeMap.remove(descriptor.toUpperCase());
    }
    /*---------------------------------------------------------------------
        Ensures the Library and Orphan system nodes exist.
     */
    public static void addSystemNodes() {
        // Library is made first and wrapped directly in a NoteNode with no parent, because its
        // parent "Root" has no node and addNode would reject it. Orphan can then go through
        // addNode, since its parent Library is now in the map. Missing system notes are created as
        // persistent vertices because isEditSession is false.
        Note library = get(class_c, libraryTag_c);
        if (library == null) {
            new NoteNode(create(libraryTag_c, rootTag_c, "Deus ex machina", null, false), null, null);
        } else {
            new NoteNode(library, null, null);
        }
        Note orphan = get(class_c, orphanTag_c);
        if (orphan == null) {
            addNode(create(orphanTag_c, libraryTag_c, "Non sequitur", null, false));
        } else {
            addNode(orphan);
        }
    }
    /*---------------------------------------------------------------------
        Adds the NoteCoIf to the map and couples it to its parent
    @return true if the node was added
 */
    private static Boolean addNode(NoteCoIf note) {
        // Returns false and adds nothing when no node exists under the parent descriptor; the
        // import paths collect such notes and pass them to homeOrphans. The parent descriptor must
        // not be null because getNode upper-cases it.
        Boolean r = false;
        NoteNode cNode = null;
        NoteNode pNode = getNode(note.getParentDescriptor());
        if (pNode != null) {
            cNode = new NoteNode(note, pNode, null);// also adds the node to descriptorToNodeMap
            r = true;
        }
        if (logger_c.isTraceEnabled()) {
            logger_c.trace("note.desc = {}, parent = {}, descriptorToNodeMap.size = {}, cNode = {}",
                    note.getDescriptor(), note.getParentDescriptor(), descriptorToNodeMap.size(), cNode);
        }
        return r;
    }

    public static Boolean deleteNode(NoteNode node) {
        // Unmaps the node and detaches it from its parent. Its children move under the Orphan
        // node, but only if that node exists. The note is then discarded without notification.
        // Returns the discard result, or false for a null node.
        Boolean r = false;
        if (node != null) {
            removeNode(node.getDescriptor());
            NoteNode pNode = node.getParent();
            if (pNode != null) {
                pNode.removeChild(node);
            }
            NoteNode oNode = NoteNode.getOrphan();
            if (oNode != null) {
                oNode.addChildren(node.getChildren());
                node.getChildren().clear();
            }
            r = node.getNote().discard(false);
        }
        return r;
    }

    public void rename(String oldDescriptor, String newDescriptor) {
        // The node must be mapped under oldDescriptor; it is removed from the map before the
        // rename and the vertex's own descriptor is updated afterwards.
        NoteNode node = Note.removeNode(oldDescriptor);
        node.rename(newDescriptor);
        setDescriptor(newDescriptor);
    }
    private static NoteCoIf getNote(String descriptor) {
        // During an edit the node may hold a NoteData instead of a Note, because getDataRequest
        // swaps it in, so callers check the returned type.
        NoteNode node = getNode(descriptor);
        return (node == null ? null : node.getNote());
    }
    public static Boolean addNote(String descriptor) {
        // The vertex is created and persisted even when addNode returns false for want of a parent
        // node.
        return addNode(create(descriptor));
    }

    public static NoteCoIf removeNote(String descriptor) {
        // Removes only the map entry; the node and its note stay in the tree and the database.
        NoteNode node = removeNode(descriptor);
        return (node == null ? null : node.getNote());
    }
    /**
     * Singleton pattern using static class holder.
     * It does not lock unless the instance is requested.
     */
    private static class SingletonSupport {
        /**
         * Built with the plain constructor rather than DbVertex.create, so dbInitializer_c does
         * not run for it; it is the handle used for class-wide work such as load, homeOrphans and
         * importer registration.
         */
        private static Note singleInstance = new Note();
    }
    public static Note getInstance() {return SingletonSupport.singleInstance;}
    /**
     * Delete the in-memory data being managed.
     * Leave the persistent store intact.
     */
    public void depopulate() {
        // Only the in-memory tree index is cleared.
        untether();
    }

    private static Note create() {
        // All persistent notes are created here so that dbInitializer_c sets their defaults.
        Note n = DbVertex.create(dbInitializer_c);
        return n;
    }

    private static Note create(String descriptor) {
        Note n = create();
        // A blank or null descriptor keeps the default descriptor set by the initializer.
        if (Strings.isNotBlank(descriptor)) {
            n.setDescriptor(descriptor);
        }
        return n;
    }

    private static NoteCoIf create(String descriptor, String parentDescriptor, String source,
                                   Matrix<String> matrix, Boolean isEditSession) {
        // In an edit session the result is a NoteData and nothing is persisted; otherwise it is a
        // new database vertex.
        NoteCoIf n = (isEditSession ? new NoteData(descriptor) : create(descriptor));
        if (parentDescriptor != null) {n.setParentDescriptor(parentDescriptor);}
        if (source != null) {n.setSource(source);}
        // A null matrix becomes an empty one, so notes made here never return a null matrix.
        if (matrix != null) {n.setMatrix(matrix);}
        else {n.setMatrix(new Matrix<>());}
        return n;
    }

    public static Note translate(NoteData noteData) {
        Note note = null;
        if (noteData != null) {
            // Builds a new persistent vertex from the request's values and links the request to
            // it, so a later save() reads from that same NoteData.
            note = (Note)Note.create(noteData.getDescriptor(), noteData.getParentDescriptor(),
                    noteData.getSource(), noteData.getMatrix(), false);
            note.setDataRequest(noteData);
        } else if (logger_c.isErrorEnabled()) {
            // A null argument logs an error and returns null.
            logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "noteData"));
        }
        return note;
    }

    @Override
    public Boolean save() {
        Boolean success = false;

        // getDataRequest is the override below, which creates and registers a request when none
        // exists.
        NoteData dr = getDataRequest();
        if (dr != null) {
           String oldDescriptor = dr.getOldDescriptor();
           String newDescriptor = dr.getDescriptor();
           // A node must already be mapped under the new descriptor; it is rebound to this vertex,
           // replacing the NoteData that getDataRequest placed there during the edit.
           NoteNode node = getNode(newDescriptor);
           node.setNote(this);
           boolean isResident = isResident();
           if (isResident) {
               // The comparison ignores case, so a change from "soup" to "Soup" does not rename
               // the node; a note that is not yet resident just takes the new descriptor.
               if (!oldDescriptor.equalsIgnoreCase(newDescriptor)) { // only rename if the descriptor changed
                   node.rename(newDescriptor);
               }
           } else {
               setDescriptor(newDescriptor);
           }
           if (logger_c.isDebugEnabled()) {
               logger_c.debug("resident = {}, desc: old = {}, new = {}, note.desc = {}, node.desc = {}",
                       isResident, Utility.out(oldDescriptor), newDescriptor, getDescriptor(), node.getDescriptor());
           }
           setParentDescriptor(dr.getParentDescriptor());
           setSource(dr.getSource());
           setMatrix(dr.getMatrix());

            // Events fire only after the database save succeeds: NOTE_CHANGED for a resident note,
            // NOTE_ADDED for a new one.
            success = super.save();
            if (success) {
                if (isResident) {
                    ControllerIf.fireEvent(AppEvent.NOTE_CHANGED, new ArrayList<Note>(Arrays.asList(this)));
                } else {
                    ControllerIf.fireEvent(AppEvent.NOTE_ADDED, new ArrayList<Note>(Arrays.asList(this)));
                }
            }
        }

        return success;
    }

    @Override
    public NoteData createDataRequest() {
        // Snapshots the current values. Descriptor and old descriptor are both set to the current
        // descriptor, so save() can tell whether the user renamed the note.
        NoteData ndr = new NoteData();
        setDataRequest(ndr);
        String d = getDescriptor();
        ndr.setDescriptor(d);
        ndr.setOldDescriptor(d);
        ndr.setParentDescriptor(getParentDescriptor());
        ndr.setSource(getSource());
        ndr.setMatrix(getMatrix());

        // Links the request back to this vertex so the import can find the Note behind a NoteData
        // it meets in the map.
        ndr.setNote(this);
        return ndr;
    }
    @Override
    public <D extends DataRequestIf> D getDataRequest() {
        // Creates the request lazily on first use and swaps it into this note's node, so map
        // lookups during an edit return the NoteData. The node must exist under the current
        // descriptor.
        NoteData ndr = (NoteData) super.getDataRequest();
        if (ndr == null) {
            ndr = createDataRequest();
            NoteNode noteNode = getNode(getDescriptor());
            noteNode.setNote(ndr);
        }
        return (D)ndr;
    }

    public static void dumpAll() {
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("descriptorToNodeMap = {}", descriptorToNodeMap.toString());
        }
        // The loop runs whatever the log level, but it writes only when debug is enabled. Each
        // node must hold a note with a matrix.
        for (NoteNode node : descriptorToNodeMap.values()) {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug("note = {}", node.getNote().getMatrix().toString());
            }
        }
    }

    public static NoteNode createNoteNode(String descriptor, String parentDescriptor, Boolean isEditSession) {
        // Starts with an empty source and an empty matrix.
        return createNoteNode(descriptor, parentDescriptor, "", null, isEditSession);
    }

    private static NoteNode createNoteNode(String descriptor, String parentDescriptor, String source,
                                    Matrix<String> matrix, Boolean isEditSession) {
        // adds this note to descriptorToNodeMap
        addNode(create(descriptor, parentDescriptor, source, matrix, isEditSession));
        return getNode(descriptor);
    }

    /*
    **********************************************************************
            X M L       S u p p o r t
     **********************************************************************
     */
    public static List<Note> getNotes() {
        // Copies every Note vertex in the database into a new list.
        List<Note> notes = new LinkedList<>();
        getAll(class_c).forEach(n -> notes.add(n));
        return notes;
    }
    @Override
    public void load(Boolean greenField) {
        // System nodes come first so that notes whose parent is Library or Orphan can attach.
        addSystemNodes();
        if (greenField) { // copy from xml file to the database
            // In a green-field load, the provisioning file's notes are cast to Note, written to
            // the database and announced with one NOTES_CHANGED event.
            List<? extends XmlImportable> ios = importProvisioningXml();
            List<? extends Managed> ns = ios.stream()
                    .map(element-> (Note) element)
                    .collect(Collectors.toList());
            exportToDb(ns);
            ControllerIf.fireEvent(AppEvent.NOTES_CHANGED, ns);
        } else { // read from the database
            importFromDb();
        }
    }

    @Override
    public void importFromDb() {
        Set<Note> orphanedNotes = new LinkedHashSet<>(Arrays.asList());
        List<Note> notes = getNotes();
        for (Note note : notes) {
            String descriptor = note.getDescriptor();
            // Library and Orphan were already placed by addSystemNodes, so their vertices are
            // skipped here.
            if ((descriptor.equalsIgnoreCase(libraryTag_c) || descriptor.equalsIgnoreCase(orphanTag_c))) {
                continue;
            }
            // A note whose parent's node is not yet mapped, for instance because the child is read
            // before its parent, is kept for homeOrphans, so the database's iteration order does
            // not decide the tree.
            if (!addNode(note)) {
                orphanedNotes.add(note);
            }
        }
        Note.getInstance().homeOrphans(orphanedNotes);
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Number of {}s imported from database is {}", Note.title_c, notes.size());
        }

    }

    @Override
    public void registerXmlParser() {
        // Registers the singleton under the notes doc type tag.
        Provision.getInstance().addImporter(xmlDocTypeTagNotes_c, Note.getInstance());
    }
    @Override
    public String getProvisioningXmlFilename() {
        return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getNotesFilename("");
    }
    @Override
    public List<? extends XmlImportable> importXml(String fileName) {
        // Parsing is done by the interface's default, which reaches importEssenseXml. Persisting
        // and the NOTES_CHANGED event follow only when something was imported.
        List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
        if (ios.size() > 0) {
            List<Note> ns = ios.stream()
                    .map(element -> (Note) element)
                    .collect(Collectors.toList());
            exportToDb(ns);
            ControllerIf.fireEvent(AppEvent.NOTES_CHANGED, ns);
        }
        return ios;
    }

    @Override
    public List<? extends XmlImportable> importEssenseXml(InputStream is) {
        List<Note> ns = new ArrayList<>();
        Integer version = null;
        XMLEvent xmlEvent = null;
        String tag = null;
        Attribute colIdAttr = null;
        Attribute rowIdAttr = null;
        Integer maxColId = 0;
        List<String> row = null;
        Matrix<String> m = null;
        Note note = null;
        Boolean newNote = false;
        String descriptor = null;
        String parentDescriptor = null;
        Set<Note> orphanedNotes = new LinkedHashSet<>(Arrays.asList());
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing delivers an element's text as one event, which the title and point reads rely
        // on, since they take exactly one event after the start tag. External entities are not
        // resolved.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        // A null stream is logged and yields an empty list.
        if (is == null) {
            if (logger_c.isWarnEnabled()) {
                logger_c.warn("Unable to read null input stream");
            }
        } else {
            try {
                XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);

                while (xmlEventReader.hasNext()) {
                    xmlEvent = xmlEventReader.nextEvent();

                    if (xmlEvent.isStartElement()) {
                        tag = XmlImportable.readStartTag(xmlEvent);
                        // Start elements outside the notes root element are read past without
                        // effect.
                        if (tag.equalsIgnoreCase(xmlDocTypeTagNotes_c)) {
                            logParseStarted(xmlDocTypeTagNotes_c);
                            while (xmlEventReader.hasNext()) {
                                xmlEvent = xmlEventReader.nextEvent();

                                if (xmlEvent.isStartElement()) {
                                    tag = XmlImportable.readStartTag(xmlEvent);
                                    if (tag.equals("note")) {
                                        // Per-note state is reset at each note element so values
                                        // from the previous note do not carry over.
                                        note = null;
                                        maxColId = 0;
                                        descriptor = null;
                                        parentDescriptor = null;
                                        newNote = false;
                                    } else if (tag.equals("descriptor")) {
                                        descriptor = XmlImportable.read(xmlEventReader, "");
                                        // The lookup ignores case. If the node currently holds a
                                        // NoteData from an open edit, the Note behind it is used.
                                        NoteCoIf noteIf = getNote(descriptor);
                                        if (noteIf instanceof Note) {
                                            note = (Note)noteIf;
                                        } else if (noteIf instanceof NoteData) {
                                            note = ((NoteData)noteIf).getNote();
                                        }
                                        if (note == null) {
                                            newNote = true;
                                            // A new note gets a capitalized descriptor and is
                                            // marked resident.
                                            note = Note.create(LanguageReference.capitalizeAll(descriptor));
                                            note.setResident(true);
                                        }
                                        // The descriptor element must come before the body,
                                        // because the matrix and note used by later branches are
                                        // set here.
                                        m = note.getMatrix();
                                    } else if (tag.equals("parentDescriptor")) {
                                        parentDescriptor = LanguageReference
                                                .capitalizeAll(XmlImportable.read(xmlEventReader, ""));
                                        // Only the property is updated for a note that already
                                        // existed; only new notes are attached to the tree, so an
                                        // existing note keeps its place.
                                        note.setParentDescriptor(parentDescriptor);
                                        if (newNote) { // parent NoteNode must be in the descriptorToNodeMap, if it exists
                                            if (!addNode(note)) { // if not added, put note in orphan list
                                                orphanedNotes.add(note);
                                                if (logger_c.isWarnEnabled()) {
                                                    logger_c.warn("Adding note to orphan list: descriptor, {}, parent descriptor, {}",
                                                            descriptor, parentDescriptor);
                                                }
                                            }

                                        }
                                    } else if (tag.equals("source")) {
                                        String s = XmlImportable.read(xmlEventReader, "");
                                        note.setSource(s);
                                    } else if (tag.equals("body")) {
                                        // nothing to do
                                    } else if (tag.equals("columnTitles")) {
                                        // Titles go into the row returned by addTitleRow, which is
                                        // then added to the matrix at index 0.
                                        row = m.addTitleRow(); // initial column title row is always index 0
                                        while (xmlEventReader.hasNext()) {
                                            xmlEvent = xmlEventReader.nextEvent();

                                            if (xmlEvent.isStartElement()) {
                                                tag = XmlImportable.readStartTag(xmlEvent);
                                                if (tag.equals("columnTitle")) {
                                                    colIdAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                                                    // The event after the start tag is expected to be
                                                    // the text. An empty element yields its end tag at
                                                    // once and is skipped. Only XMLStreamException is
                                                    // caught below, so a missing or non-numeric id
                                                    // escapes this method.
                                                    xmlEvent = xmlEventReader.nextEvent();
                                                    if (!xmlEvent.isEndElement()) { // protection against empty tags
                                                        Integer index = Integer.valueOf(colIdAttr.getValue().strip());
                                                        // A title is accepted only when its id is no larger
                                                        // than the row's current size, so an id that jumps
                                                        // ahead is logged and dropped. maxColId keeps the
                                                        // highest accepted id, which is the width rows are
                                                        // padded to.
                                                        if (index >= 0 && index <= row.size()) {
                                                            row.add(index, xmlEvent.toString().strip());
                                                            if (index > maxColId) {
                                                                maxColId = index;
                                                            }
                                                        } else if (logger_c.isWarnEnabled()) {
                                                            logger_c.warn("Ignoring column title with id {} in {} XML import", index, xmlDocTypeTagNotes_c);
                                                        }
                                                    }
                                                }
                                            } else if (xmlEvent.isEndElement()) {
                                                tag = XmlImportable.readEndTag(xmlEvent);
                                                if (tag.equals("columnTitles")) {
                                                    note.getMatrix().addRow(0, row);
                                                    row = null;
                                                    break;
                                                } else if (tag.equals("columnTitle")) {
                                                    // nothing to do
                                                }
                                            }
                                        }
                                    } else if (tag.equals("rows")) {
                                        while (xmlEventReader.hasNext()) {
                                            xmlEvent = xmlEventReader.nextEvent();

                                            if (xmlEvent.isStartElement()) {
                                                tag = XmlImportable.readStartTag(xmlEvent);
                                                // Column 0 of each row holds the raw id text, which
                                                // is why point ids start at 1.
                                                if (tag.equals("row")) { // index 0 holds the row id so points start at index 1
                                                    Integer lastColId = 0;
                                                    row = new ArrayList<>();
                                                    rowIdAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                                                    row.add(0, rowIdAttr.getValue());
                                                    while (xmlEventReader.hasNext()) {
                                                        xmlEvent = xmlEventReader.nextEvent();

                                                        if (xmlEvent.isStartElement()) {
                                                            tag = XmlImportable.readStartTag(xmlEvent);
                                                            if (tag.equals("point")) {
                                                                colIdAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                                                                xmlEvent = xmlEventReader.nextEvent();
                                                                if (!xmlEvent.isEndElement()) {  // protection against empty tags
                                                                    Integer colId = Integer.valueOf(colIdAttr.getValue().strip());
                                                                    // A point is taken when its id is greater than the
                                                                    // last one and is either the next id or within the
                                                                    // title width. With maxColId 5 and lastColId 1: id 4
                                                                    // is taken and ids 2 and 3 become "". Id 7 is
                                                                    // dropped. Id 6 after id 5 is taken as the next id
                                                                    // even though it exceeds the titles. A decreasing id
                                                                    // is dropped.
                                                                    if (colId > lastColId && (colId == lastColId + 1 || colId <= maxColId)) {
                                                                        for (Integer id = lastColId + 1; id < colId; id++) {
                                                                            row.add(id, ""); // fill any gaps with empty strings
                                                                        }
                                                                        row.add(colId, xmlEvent.toString().strip());
                                                                        lastColId = colId;
                                                                    } else if (logger_c.isWarnEnabled()) {
                                                                        logger_c.warn("Ignoring point with column id {} in {} XML import", colId, xmlDocTypeTagNotes_c);
                                                                    }
                                                                }
                                                            }
                                                        } else if (xmlEvent.isEndElement()) {
                                                            tag = XmlImportable.readEndTag(xmlEvent);
                                                            if (tag.equals("row")) {
                                                                // Trailing columns are filled up to the title width;
                                                                // with maxColId 5 and last point 3, columns 4 and 5
                                                                // become "".
                                                                for (Integer id = lastColId + 1; id <= maxColId; id++) { // pad end of row with empty points
                                                                    row.add(id, "");
                                                                }
                                                                // The row is stored at its numeric id, so data rows
                                                                // start at 1 and index 0 stays the title row.
                                                                note.getMatrix().addRow(Integer.valueOf(rowIdAttr.getValue().strip()), row);
                                                                row = null;
                                                                break;
                                                            } else if (tag.equals("point")) { // nothing to do
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (xmlEvent.isEndElement()) {
                                                tag = XmlImportable.readEndTag(xmlEvent);
                                                if (tag.equals("rows")) {
                                                    break;
                                                } else if (tag.equals("row")) { // nothing to do
                                                }
                                            }
                                        }
                                    } else if (tag.equals("version")) {
                                        // The version is read so its element is consumed, and it
                                        // is held only in this local.
                                        version = importVersion(xmlEventReader);
                                    } else {
                                        if (xmlEvent.isEndElement() && logger_c.isWarnEnabled()) {
                                            logger_c.warn("Unexpected end element, {}, in {} XML import", XmlImportable.readEndTag(xmlEvent), xmlDocTypeTagNotes_c);
                                        }
                                    }
                                } else if (xmlEvent.isEndElement()) {
                                    tag = XmlImportable.readEndTag(xmlEvent);
                                    if (tag.equals(xmlDocTypeTagNotes_c)) {
                                        logParseFinished(xmlDocTypeTagNotes_c);
                                        break;
                                    } else if (tag.equals("note")) {
                                        // Notes that already existed are updated in place but left
                                        // out of the returned list, so importXml persists and
                                        // announces only new ones.
                                        if (newNote) {
                                            ns.add(note);
                                        }
                                    } else if (tag.equals("body")) {
                                        // nothing to do
                                    }
                                }
                            }
                        }
                    } else if (xmlEvent.isEndElement()) {
                        if (logger_c.isWarnEnabled()) {
                            logger_c.warn("Unexpected end element, {}, in {} XML import", XmlImportable.readEndTag(xmlEvent), xmlDocTypeTagNotes_c);
                        }
                    }
                }

                // Orphans are resolved only after the whole document, so a parent defined later in
                // the file can still be found.
                Note.getInstance().homeOrphans(orphanedNotes);

            } catch (XMLStreamException e) {
                Utility.logException(e);
            }

        }
        return ns;
    }
    /**
     * Multiple passes attempt to move as many orphans to a proper home as possible.
     * Orphans left over are placed under the Orphan topic.
     */
    private void homeOrphans(Set<Note> orphanedNotes) {
        // attempt to home all orphaned notes; the rest go to the orphan home
        Integer initialCount = orphanedNotes.size();
        Set<Note> homedNotes = new LinkedHashSet<>(Arrays.asList());
        Integer numAddedLastPass = 1;
        while (orphanedNotes.size() > 0 && numAddedLastPass > 0) {
            numAddedLastPass = 0;
            for (Note n : orphanedNotes) {
                if (addNode(n)) {
                    homedNotes.add(n);
                    numAddedLastPass++;
                }
            }
            orphanedNotes.removeAll(homedNotes);
        }
        for (Note n : orphanedNotes) {
            n.setParentDescriptor(orphanTag_c);
            // This fails only if the Orphan node itself is missing from the map.
            if (!addNode(n)) {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to add note, {}, to {} tag", n.getDescriptor(), orphanTag_c);
                }
            }
        }
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("orphanedNotes count: initial = {}, final = {}", initialCount, orphanedNotes.size());
        }
    }

    public void exportXML() {
        try {
            // Any exception from the export is logged here and not rethrown.
            export(getExportAllFilename(""));
        } catch (Exception e) {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("XML export failure for {})", ProvisionIf.getNotesFilename(""));
            }
            Utility.logException(e);
        }
    }
    @Override
    public void exportEssenceXml() throws Exception {
        // Writes one note element. The body appears only when the matrix has columns, mirroring
        // what the import reads.
        Matrix<String> m = getMatrix();

        createStartElement("", "", "note", oneTab_c, oneEol_c);

        createNodeCompact("descriptor", getDescriptor(), twoTabs_c, oneEol_c);
        createNodeCompact("parentDescriptor", getParentDescriptor(), twoTabs_c, oneEol_c);
        createNodeCompact("source", getSource(), twoTabs_c, oneEol_c);
        if (m.getNumberOfColumns() > 0) {
            createStartElement("", "", "body", twoTabs_c, oneEol_c);
            createStartElement("", "", "columnTitles", threeTabs_c, oneEol_c);
            Integer id = 0;
            for (String title : m.getTitles()) {
                // The first title is skipped because column 0 holds row ids; each later title gets
                // its list position as id.
                if (id > 0) {
                    createNodeCompactWithId("columnTitle", title, id.toString(), fourTabs_c, oneEol_c);
                }
                id++;
            }
            createEndElement("", "", "columnTitles", threeTabs_c, oneEol_c);
            createStartElement("", "", "rows", threeTabs_c, oneEol_c);
            // Row 0 holds the titles, so data rows start at 1 and take their id attribute from
            // column 0. For 3 rows and 4 columns, rows 1 and 2 are written, each with points 1 to
            // 3.
            for (Integer x = 1; x < m.getNumberOfRows(); x++) {
                createStartElementWithAttribute("", "", "row", "id", m.getPoint(x, 0), fourTabs_c, oneEol_c);
                for (Integer y = 1; y < m.getNumberOfColumns(); y++) {
                    createNodeCompactWithId("point", m.getPoint(x, y), y.toString(), fiveTabs_c, oneEol_c);
                }
                createEndElement("", "", "row", fourTabs_c, oneEol_c);
            }
            createEndElement("", "", "rows", threeTabs_c, oneEol_c);
            createEndElement("", "", "body", twoTabs_c, oneEol_c);
        }

        createEndElement("","", "note", oneTab_c, oneEol_c);
    }

    public static List<Note> getAll() {
         // Returns a new list copied from the database results.
         return getAll(class_c).stream().collect(Collectors.toList());
    }

    public static Long getCount() {
        return getDbCount(class_c);
    }

    /**
     * The second value is a DTD occurrence mark: null for exactly once, "*" for any number, "?"
     * for optional; this array gives the notes root element one version followed by any number of
     * notes.
     */
    static final XmlExportable.QualifiedItem[] appNoteItems_c = new XmlExportable.QualifiedItem[]{
            new XmlExportable.QualifiedItem("version", null),
            new XmlExportable.QualifiedItem("note", "*")
    };

    /**
     * Allows a note with a descriptor, a parent descriptor, any number of sources and an optional
     * body, in that order.
     */
    static final XmlExportable.QualifiedItem[] noteItems_c = new XmlExportable.QualifiedItem[]{
            new XmlExportable.QualifiedItem("descriptor", null),
            new XmlExportable.QualifiedItem("parentDescriptor", null),
            new XmlExportable.QualifiedItem("source", "*"),
            new XmlExportable.QualifiedItem("body", "?")
    };

    static final XmlExportable.QualifiedItem[] bodyItems_c = new XmlExportable.QualifiedItem[]{
            new XmlExportable.QualifiedItem("columnTitles", null),
            new XmlExportable.QualifiedItem("rows", null)
    };

    public static String createXmlDtd() {
        // Declarations are appended parent first. The indentation below follows the element
        // nesting, and columnTitle, row and point are declared with their id attributes at the
        // end.
        StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagNotes_c, appNoteItems_c);

        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "note", noteItems_c);
        XmlExportable.appendItemToDtd(sb, "descriptor");
        XmlExportable.appendItemToDtd(sb, "parentDescriptor");
        XmlExportable.appendItemToDtd(sb, "source");

        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "body", bodyItems_c);
            XmlExportable.appendGroupItemToDtd(sb, "columnTitles", "columnTitle");
            XmlExportable.appendGroupToDtd(sb, "rows", "row");
                XmlExportable.appendGroupToDtd(sb, "row", "point");
                    XmlExportable.appendItemToDtd(sb, "point");

        XmlExportable.appendItemWidToDtd(sb, "columnTitle");
        XmlExportable.appendItemWidToDtd(sb, "row");
        XmlExportable.appendItemWidToDtd(sb, "point");
        // closure
        sb.append(dtdDoctypeClose_c);
        return sb.toString();
    }
}
