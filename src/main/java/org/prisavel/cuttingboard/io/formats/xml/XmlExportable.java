/*
 * Supplies default XML export behaviour for exportable objects, writing StAX events through an
 * XMLEventWriter into a UTF-16 file, plus static helpers that build DTD text from the string
 * constants declared here. Every export path follows the same call order: set the export file
 * name, startXMLDocument opens the file and installs the writer, startXMLWrite writes the DTD,
 * comment, root element and version, each object's exportEssenceXml writes its content, then
 * endXMLWrite and endXMLDocument close the root and the file. The implementing object holds the
 * shared state (file name, writer, object id) through the getters and setters declared below. The
 * create* helpers indent output by adding tab and end-of-line character events around the elements
 * they write.
 */
package org.prisavel.cuttingboard.io.formats.xml;

import com.google.common.base.Function;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.database.vertex.DbVertexIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;

public interface XmlExportable extends Exportable {
    /**
     * Shared StAX factories, created once when the interface is initialised and used by every
     * implementing class and every helper below.
     */
    public static final XMLEventFactory eventFactory_c = XMLEventFactory.newInstance();
    public static final XMLOutputFactory outputFactory_c = XMLOutputFactory.newInstance();
    
    /**
     * One constant serves both the writer and the start-document declaration, so the bytes written
     * and the declared encoding agree.
     */
    public static final String encoding_c = "UTF-16";
    
    /**
     * Whitespace events are built once and reused; addTab and addEol add tabEvent_c and eolEvent_c
     * repeatedly, and the multi-tab events are only handed out by their static getters.
     */
    public static final XMLEvent eolEvent_c = eventFactory_c.createCharacters(Lit.eol_c);
    public static final XMLEvent twoEolsEvent_c = eventFactory_c.createCharacters(Lit.eol_c + Lit.eol_c);
    public static final XMLEvent tabEvent_c = eventFactory_c.createCharacters("\t");
    public static final XMLEvent twoTabsEvent_c = eventFactory_c.createCharacters("\t\t");
    public static final XMLEvent threeTabsEvent_c = eventFactory_c.createCharacters("\t\t\t");
    public static final XMLEvent fourTabsEvent_c = eventFactory_c.createCharacters("\t\t\t\t");
    public static final XMLEvent fiveTabsEvent_c = eventFactory_c.createCharacters("\t\t\t\t\t");

    /**
     * Counts passed as tabCount to the wrapping create* overloads, which add that many single-tab
     * events before the element.
     */
    public static final Integer noTab_c = 0;
    public static final Integer oneTab_c = 1;
    public static final Integer twoTabs_c = 2;
    public static final Integer threeTabs_c = 3;
    public static final Integer fourTabs_c = 4;
    public static final Integer fiveTabs_c = 5;

    /**
     * Counts passed as eolCount, which add that many end-of-line events after the element.
     */
    public static final Integer noEol_c = 0;
    public static final Integer oneEol_c = 1;
    public static final Integer twoEols_c = 2;
    
    /**
     * DTD fragments joined by the append* helpers; for example, dtdAttributeListOpen_c + "x" +
     * dtdAttributeListIdClose_c gives "<!ATTLIST x id CDATA #REQUIRED>" followed by an
     * end-of-line.
     */
    public static final String dtdAttributeListOpen_c = "<!ATTLIST ";
    public static final String dtdAttributeListClose_c = " CDATA #REQUIRED>" + Lit.eol_c;
    public static final String dtdAttributeListIdClose_c = " id" + dtdAttributeListClose_c;
    public static final String dtdAttributeListNameClose_c = " name" + dtdAttributeListClose_c;
    
    /**
     * createXmlDtd starts with dtdDoctypeOpen_c and dtdDefinitionOpen_c and leaves the internal
     * subset open; dtdDoctypeClose_c is the matching "]>" close.
     */
    public static final String dtdDoctypeOpen_c = Lit.eol_c + "<!DOCTYPE ";
    public static final String dtdDefinitionOpen_c = " [" + Lit.eol_c;
    public static final String dtdDefinitionClose_c = "]";
    public static final String dtdDoctypeClose_c = "]>" + Lit.eol_c;
    public static final String dtdElementOpen_c = "<!ELEMENT ";
    public static final String dtdElementContainsOpen_c = " (";
    public static final String dtdElementClose_c = ">" + Lit.eol_c;
    public static final String dtdElementContainsClose_c = ")" + dtdElementClose_c;
    public static final String dtdElementPcdataClose_c = " (#PCDATA)" + dtdElementClose_c;

    //~ Occurrence modifiers
    public static final String dtdOccursOneOrMore_c = "+";
    public static final String dtdOccursZeroOrOne_c = "?";
    public static final String dtdOccursZeroOrMore_c = "*";

    //~ Miscellaneous definitions
    public static final String dtdEitherOr_c = "|";
    public static final String xmlCommentStart_c = "<!-- ";
    public static final String xmlCommentEnd_c = " -->";
    /**
     * createXmlDtd writes this comment into the DTD directly after the ordered-list comment.
     */
    public static final String dtdCommentExportDontChange_c = xmlCommentStart_c + "The following element tag names can not be changed without modification of the corresponding application code" + xmlCommentEnd_c + Lit.eol_c;
    public static final String dtdCommentExportOrderedList_c = xmlCommentStart_c + "Data defined in this file must adhere to the following element order to maintain function" + xmlCommentEnd_c + Lit.eol_c;
    /**
     * The leading and trailing newline put the text on lines of its own when it is written inside
     * an XML comment.
     */
    public static final String xmlExportCommentDontChangeUnitNames_c = "\n" +
            "  The unit names specified in this XML file for a nutrition data must not be changed.\n" +
            "  They are provided only to indicate what unit is required for the quantity value of a given nutrient.\n";
    /**
     * Content models for appendGroupQualifiedItemsToDtd, where a null modifier adds no occurrence
     * marker; qualifiedAmountItems_c gives "(amount,attributes?)", matching exportQualifiedAmount,
     * which leaves out the attributes element when an amount has none.
     */
    public static final QualifiedItem[] amountItems_c = {new QualifiedItem("quantity", null), new QualifiedItem("unitName", null)};
    public static final QualifiedItem[] nutrientItems_c = {new QualifiedItem("name", null), new QualifiedItem("quantity", null), new QualifiedItem("unitName", null)};
    public static final QualifiedItem[] qualifiedAmountItems_c = {new QualifiedItem("amount", null), new QualifiedItem("attributes", "?")};

    /**
     * In exportAllByGroup, groupName becomes either the attribute value or the wrapping element
     * name, and exportables are written inside that wrapper.
     */
    record ExportableGroup(String groupName, List<? extends XmlExportable> exportables) {
    }
    
    @Override
    public Logger getLogger();
    @Override
    public String getTitle();
    @Override
    public String getDescriptor();
    /**
     * startXMLDocument reads the file name stored here; every export method sets it before opening
     * the document.
     */
    public String getExportFilename();
    public void setExportFilename(String fileName);
    /**
     * exportAllByGroup passes its qualifier through; the other callers pass an empty string.
     */
    public String getExportAllFilename(String qualifier);

    /**
     * startXMLWrite writes getXmlDtd verbatim at the top of the document, and getClassElementName
     * names the root element that startXMLWrite opens and endXMLWrite closes.
     */
    public String getXmlDtd();
    public String getClassElementName();

    public Integer getNextObjectId();
    /**
     * startXMLDocument calls this with 1 each time a new document is opened.
     */
    public void setObjectId(Integer id);
    /**
     * The writer exists only after startXMLDocument installs it; every create* and add helper
     * writes through it, and endXMLDocument closes it.
     */
    public XMLEventWriter getXMLEventWriter();
    public void setXMLEventWriter(XMLEventWriter writer);
    
    /**
     * Writes this object's own content. export calls it between startXMLWrite and endXMLWrite, and
     * exportEssence calls it once for each item in a collection.
     */
    public void exportEssenceXml() throws Exception;
    
    // Default Methods
    default public Exportable.ExportStatus exportAllBySubClass(Set<Class<? extends Object>> subClasses, String fileName) throws Exception {
        // Writes one file holding every stored object of each given class, each class wrapped in
        // an element named after it. The export is reported as failed if any class group writes
        // fewer items than it holds. Exceptions from opening or closing the document are thrown to
        // the caller.
        Boolean success = true;
        Class<?> clazz = this.getClass();
        long exportableCount = 0;
        long exportedCount = 0;
        // A blank or null fileName falls back to the default all-objects name with an empty
        // qualifier.
        String exportFileName = Strings.isNotBlank(fileName) ? fileName : getExportAllFilename("");
        // A null or empty set writes no file and returns success with zero counts.
        if (subClasses != null && subClasses.size() > 0) {
            setExportFilename(exportFileName);
            // The assignment records a failed open as failure and skips all writing, so the
            // document is only closed when it was opened.
            if (success = startXMLDocument()) {
                startXMLWrite();
                for (Class<?> subClass : subClasses) {
                    // Loads all stored objects of the subclass sorted by descriptor and keeps only
                    // those that can export themselves as XML.
                    List<? extends XmlExportable> exportables = DbGraphIf.getAllSortedBy(subClass, "descriptor").stream().filter(v -> XmlExportable.class.isAssignableFrom(v.getClass())).map(v -> (XmlExportable) v).collect(Collectors.toList());
                    long exportableGroupCount = exportables.size();
                    if (exportableGroupCount > 0) {
                        exportableCount += exportableGroupCount;
                        // With no element or attribute tag, exportEssence uses this decapitalized
                        // simple class name as the wrapping element.
                        String subClassName = LanguageReference.decapitalize(subClass.getSimpleName());
                        long exportedGroupCount = exportEssence(exportables, null, null, subClassName);
                        exportedCount += exportedGroupCount;
                        // A shortfall in one group marks the whole export failed, but the
                        // remaining groups are still written.
                        if (exportedGroupCount != exportableGroupCount) {
                            success = false;
                        }
                    }
                }
                endXMLWrite();
                endXMLDocument();
            }
        }
        // The class name is pluralized unless exactly one item was found; for example, 3 items of
        // a class named Item are reported as "Items".
        String message = MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), exportedCount, exportableCount, clazz.getSimpleName() + (exportableCount == 1 ? "" : "s"), exportFileName);
        return new Exportable.ExportStatus(success, message);
    }
    /**
     * Writes caller-supplied groups into one file named by getExportAllFilename(qualifier). Each
     * group is wrapped either in an element carrying an attribute or in an element named after the
     * group, and the result is marked failed when any group writes fewer items than it holds.
     */
    default public Exportable.ExportStatus exportAllByGroup(List<XmlExportable.ExportableGroup> groups, String elementTag, String attributeTag, String qualifier) throws Exception {
        Boolean success = true;
        long exportableCount = 0;
        long exportedCount = 0;
        // Unlike the other bulk exports, the caller cannot supply a file name here.
        String exportFileName = getExportAllFilename(qualifier);
        if (groups != null && groups.size() > 0) {
            setExportFilename(exportFileName);
            if (success = startXMLDocument()) {
                startXMLWrite();
                for (XmlExportable.ExportableGroup group : groups) {
                    String groupDescriptor = group.groupName();
                    List<? extends XmlExportable> exportables = group.exportables();
                    int exportableGroupCount = exportables.size();
                    if (exportableGroupCount > 0) {
                        exportableCount += exportableGroupCount;
                        // With both tags set, a group is written as <elementTag
                        // attributeTag="groupName">; otherwise the group name itself becomes the
                        // element.
                        long exportedGroupCount = exportEssence(exportables, elementTag, attributeTag, groupDescriptor);
                        exportedCount += exportedGroupCount;
                        if (exportedGroupCount != exportableGroupCount) {
                            success = false;
                        }
                    }
                }
                endXMLWrite();
                endXMLDocument();
            }
        }
        String message = MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), exportedCount, exportableCount, this.getClass().getSimpleName() + (exportableCount == 1 ? "" : "s"), exportFileName);
        return new Exportable.ExportStatus(success, message);
    }
    /**
     * Exports all stored objects of this class with no extra step before the items.
     */
    default public Exportable.ExportStatus exportAll(String fileName) throws Exception {
        return exportAll(fileName, null);
    }
    /**
     * Loads every stored object of this object's class sorted by descriptor, then hands the list
     * to the collection export.
     */
    default public Exportable.ExportStatus exportAll(String fileName, Function<XmlExportable, Boolean> method)  {
        List<? extends XmlExportable> exportables = DbGraphIf.getAllSortedBy(this.getClass(), "descriptor").stream().filter(v -> XmlExportable.class.isAssignableFrom(v.getClass())).map(v -> v).collect(Collectors.toList());
        return exportAll(exportables, fileName, method);
    }
    default public Exportable.ExportStatus exportAll(Collection<? extends XmlExportable> exportables, String fileName) {
        return exportAll(exportables, fileName, null);
    }
    /**
     * Writes the collection into one document. An optional method runs against this object after
     * the header and before the items. Exceptions are logged and turned into a failed status
     * rather than thrown.
     */
    default public Exportable.ExportStatus exportAll(Collection<? extends XmlExportable> exportables, String fileName, Function<XmlExportable, Boolean> method) {
        Boolean success = true;
        long exportedCount = 0;
        Class<? extends Object> clazz = this.getClass();
        String exportFileName = fileName;
        long exportableCount = exportables.size();
        // An empty collection writes no file, leaves success true and reports 0 of 0.
        if (exportableCount > 0) {
            if (Strings.isBlank(exportFileName)) {
                exportFileName = getExportAllFilename("");
            }
            setExportFilename(exportFileName);
            try {
                if (success = startXMLDocument()) {
                    startXMLWrite();
                    // The pre-step runs after the root element and version are written; if it
                    // returns false the items are skipped, but the root and document are still
                    // closed.
                    if (method != null) {
                        success = method.apply(this);
                    }
                    if (success) {
                        // A result lower than the collection size, for example 0 after an
                        // exception inside exportEssence, marks the export failed.
                        if ((exportedCount = exportEssence(exportables, null, null, null)) != exportableCount) {
                            success = false;
                        }
                    }
                    endXMLWrite();
                    endXMLDocument();
                }
            }
            catch (Exception e) {
                // Any exception from opening, writing or closing ends up here and marks the export
                // failed.
                Utility.logException(e);
                success = false;
            }
        }
        String message = MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), exportedCount, exportableCount, clazz.getSimpleName() + (exportableCount == 1 ? "" : "s"), exportFileName);
        return new Exportable.ExportStatus(success, message);
    }
    /**
     * Writes one group of items, optionally inside a wrapper element, and returns how many it
     * counts as exported; exceptions are logged, not thrown.
     */
    private long exportEssence(Collection<? extends XmlExportable> exportables, String elementTag, String attributeTag, String groupDescriptor) {
        long exportedCount = 0L;
        // Both tags must be present for the attribute form; with only one present, the group-name
        // form or no wrapper is used.
        Boolean isAttributePresent = (elementTag != null && attributeTag != null);
        Boolean isGroupPresent = Strings.isNotBlank(groupDescriptor);
        try {
            if (isAttributePresent) {
                // The opening wrapper is indented by one tab, and the closing one is followed by
                // two end-of-lines, so consecutive groups are separated by a blank line.
                createStartElementWithAttribute("", "", elementTag, attributeTag, groupDescriptor, oneTab_c, oneEol_c);
            }
            else if (isGroupPresent) {
                createStartElement("", "", groupDescriptor, XmlAbled.oneTab_c, XmlAbled.oneEol_c);
            }

            Iterator<? extends XmlExportable> it = exportables.iterator();
            if (it.hasNext()) {
                // The first item's exact class decides the loop; only items whose class is exactly
                // DbVertex get the residency check, and subclass instances take the other branch.
                Class<?> clazz = it.next().getClass();
                if (DbVertex.class.equals(clazz)) {
                    for (XmlExportable e : exportables) {
                        // Items that are not resident are skipped in this branch.
                        if (((DbVertex) e).isResident()) {
                            e.exportEssenceXml();
                        }
                    }
                }
                else {
                    for (XmlExportable e : exportables) {
                        e.exportEssenceXml(); 
                    }
                }
                // The count is the collection size, including any non-resident items skipped
                // above.
                exportedCount = exportables.size();
            }
            
            if (isAttributePresent) {
                createEndElement("", "", elementTag, XmlAbled.oneTab_c, XmlAbled.twoEols_c);
            }
            else if (isGroupPresent) {
                createEndElement("", "", groupDescriptor, XmlAbled.oneTab_c, XmlAbled.twoEols_c);
            }
        }
        catch (Exception e) {
            // If the exception came before the count was set, 0 is returned, so callers see a
            // shortfall and report failure.
            Utility.logException(e);
        }
        return exportedCount;
    }
    /**
     * Same as exportXML.
     */
    default Exportable.ExportStatus writeXml(String fileName) {
        return exportXML(fileName);
    }
    /**
     * Exports this single object; a blank name is replaced by a default built from createBaseName
     * and the application's XML extension, and any exception becomes a failed status with a
     * localized message.
     */
    default Exportable.ExportStatus exportXML(String fileName) {
        Exportable.ExportStatus status = null;
        String allowableTitle = fileName;
        if (Strings.isBlank(allowableTitle)) {
            allowableTitle = Exportable.getDefaultFileName(createBaseName(), ProvisionIf.getAppXmlFilenameExtension());
        }
        try {
            status = export(allowableTitle);
        }
        catch (Exception e) {
            String condition = MessageFormat.format(TextI18n.getString("Controller.EXPORT_FAILURE"), "XML", getTitle(), getDescriptor());
            String eMessage = Utility.createExceptionMessage(e, condition);
            if (getLogger().isErrorEnabled()) {
                getLogger().error(eMessage);
            }
            status = new Exportable.ExportStatus(false, eMessage);
        }
        return status;
    }
    /**
     * Writes this object alone into the named file. A blank name writes nothing and returns
     * failure, but a status message is still built with that name.
     */
    default Exportable.ExportStatus export(String filename) throws Exception {
        //~ Declarations
        Boolean success = false;

        //~ Export the object
        if (Strings.isNotBlank(filename)) {
            setExportFilename(filename);
            // When the document cannot be opened, success stays false and nothing further is
            // written.
            if (success = startXMLDocument()) {
                startXMLWrite();
                exportEssenceXml();
                endXMLWrite();
                endXMLDocument();
                success = true;
            }
        }
        String message = MessageFormat.format(TextI18n.getString("Controller.EXPORTED_SINGLE"), this.getClass().getSimpleName(), this.getDescriptor(), filename);
        return new Exportable.ExportStatus(success, message);
    }
    
    /**
     * Writes the supported version as a compact element at column zero followed by one
     * end-of-line, directly after the root start in startXMLWrite.
     */
    default void exportVersion() throws Exception {
        createNodeCompact("version", Provision.getInstance().getXmlVersionSupported().toString(), noTab_c, oneEol_c);
    }
    /**
     * Writes a sources element with one compact source child per entry, one tab deeper; for
     * numTabs 2 the wrapper sits at two tabs and each source at three. A null list or null numTabs
     * writes nothing, and an empty list writes an empty wrapper.
     */
    default void exportSources(ArrayList<String> sources, Integer numTabs) throws Exception {
        //~ Declarations
        Integer sourceTabCount;

        //~ Export sources
        if (sources != null && numTabs != null) {
            createStartElement("", "", "sources", numTabs, oneEol_c);
            sourceTabCount = numTabs + oneTab_c;
            for (String source : sources) {
                createNodeCompact("source", source, sourceTabCount, oneEol_c);
            }
            createEndElement("", "", "sources", numTabs, oneEol_c);
        }
    }
    /**
     * Opens the export file, resets object numbering and writes the XML declaration. It returns
     * false, writing nothing, when the file name is blank; it must run before any other writer
     * call, because it installs the writer.
     */
    default Boolean startXMLDocument() throws Exception {
        Boolean success = false;
        String filename = getExportFilename();
        if (Strings.isNotBlank(filename)) {
            setObjectId(1); // restart object numbering for the new document
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            OutputStream stream = Files.newOutputStream(Paths.get(filename));
            XMLEventWriter writer = outputFactory_c.createXMLEventWriter(stream, encoding_c);
            // the writer leaves its stream open on close, so closing it closes the stream too
            setXMLEventWriter((XMLEventWriter) Proxy.newProxyInstance(XMLEventWriter.class.getClassLoader(),
                new Class<?>[] { XMLEventWriter.class }, (proxy, method, args) -> {
                    try {
                        // Every writer method is forwarded unchanged to the real writer.
                        return method.invoke(writer, args);
                    }
                    catch (InvocationTargetException e) {
                        // The reflective wrapper is removed so callers see the writer's own
                        // exception, such as XMLStreamException.
                        throw e.getCause();
                    }
                    finally {
                        // Closing the stream in finally means it is released after close even when
                        // the writer's close throws.
                        if (method.getName().equals("close")) {
                            stream.close();
                        }
                    }
                }));
            // The declaration names the same encoding the writer was created with.
            StartDocument startDocument = eventFactory_c.createStartDocument(encoding_c);
            if (startDocument != null) {
                getXMLEventWriter().add(startDocument);
                success = true;
            }
            else {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error("Unable to create XML start document for filename, {}", filename);
                }
            }
        }
        else {
            if (getLogger().isErrorEnabled()) {
                getLogger().error("XML export filename is null or blank");
            }
        }
        return success;
    }
    /**
     * Ends the document, flushes, then closes the proxied writer, which also closes the file; each
     * startXMLDocument needs one call here.
     */
    default void endXMLDocument() throws Exception {
        getXMLEventWriter().add(eventFactory_c.createEndDocument());
        getXMLEventWriter().flush();
        getXMLEventWriter().close();
    }
    /**
     * Writes the document header in a fixed order: DTD, optional comment, root element start, then
     * version. The comment line still gets its two end-of-lines when getXmlComment returns null,
     * because only the comment itself is skipped.
     */
    default void startXMLWrite() throws Exception {
        createDTD(getXmlDtd(), XmlAbled.noTab_c, XmlAbled.oneEol_c);
        createComment(getXmlComment(), XmlAbled.noTab_c, XmlAbled.twoEols_c);
        createStartElement("", "", getClassElementName(), XmlAbled.noTab_c, XmlAbled.oneEol_c);
        exportVersion();
    }
    default void endXMLWrite() throws Exception {
        // The root is closed with no trailing end-of-line, so the file ends right after the root
        // end tag.
        createEndElement("", "", getClassElementName(), XmlAbled.noTab_c, XmlAbled.noEol_c);
    }
    /**
     * Returns no comment by default; an implementation can override it to add a header comment.
     */
    default String getXmlComment() {
        return null;
    };
    default void createDTD(String dtd) throws XMLStreamException {
        getXMLEventWriter().add(eventFactory_c.createDTD(dtd));
    }
    /**
     * Each wrapping overload follows the same pattern: tabCount tabs before the event, eolCount
     * end-of-lines after it.
     */
    default void createDTD(String dtd, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        createDTD(dtd);
        addEol(eolCount);
    }
    default void createComment(String comment) throws XMLStreamException {
        // A null or blank comment adds no event.
        if (Strings.isNotBlank(comment)) {
            getXMLEventWriter().add(eventFactory_c.createComment(comment));
        }
    }
    default void createComment(String comment, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        createComment(comment);
        addEol(eolCount);
    }
    default void createStartElement(String prefix, String namespaceUri, String localName) throws XMLStreamException {
        getXMLEventWriter().add(eventFactory_c.createStartElement(prefix, namespaceUri, localName));
    }
    default void createStartElement(String prefix, String namespaceUri, String localName, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        createStartElement(prefix, namespaceUri, localName);
        addEol(eolCount);
    }
    /**
     * The attribute event is added straight after its start element, before the end-of-line, so
     * the writer attaches it to that element.
     */
    default void createStartElementWithAttribute(String prefix, String namespaceUri, String seLocalName, String attLocalName, String attValue, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        createStartElement(prefix, namespaceUri, seLocalName);
        createAttribute(attLocalName, attValue);
        addEol(eolCount);
    }
    /**
     * The writer can only attach this attribute when it directly follows a start element event.
     */
    default void createAttribute(String localName, String value) throws XMLStreamException {
        getXMLEventWriter().add(eventFactory_c.createAttribute(localName, value));
    }
    default void createEndElement(String prefix, String namespaceUri, String localName) throws XMLStreamException {
        getXMLEventWriter().add(eventFactory_c.createEndElement(prefix, namespaceUri, localName));
    }
    default void createEndElement(String prefix, String namespaceUri, String localName, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        createEndElement(prefix, namespaceUri, localName);
        addEol(eolCount);
    }
    /**
     * Writes a simple element with one tab of its own before it and one end-of-line after it; with
     * the wrapping overload, createNode(name, value, 2, 0) gives three tabs, the element, then a
     * single end-of-line. A blank name writes nothing and returns false.
     */
    default Boolean createNode(String name, String value) throws XMLStreamException {
        Boolean success = false;

        if (Strings.isNotBlank(name)) {
            XMLEventWriter writer = getXMLEventWriter();
            writer.add(getTab());
            writer.add(eventFactory_c.createStartElement("", "", name));
            write(writer, value);
            writer.add(eventFactory_c.createEndElement("", "", name));
            writer.add(getEol());

            success = true;
        }
        else {
            if (getLogger().isErrorEnabled()) {
                getLogger().error("XML element name is null or blank");
            }
        }
        return success;
    }
    default Boolean createNode(String name, String value, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        Boolean success = createNode(name, value);
        addEol(eolCount);
        return success;
    }
    /**
     * Like createNode but with no whitespace of its own, so it can sit inline between other
     * elements.
     */
    default Boolean createNodeCompact(String name, String value) throws XMLStreamException {
        Boolean success = false;

        if (Strings.isNotBlank(name)) {
            XMLEventWriter writer = getXMLEventWriter();
            writer.add(eventFactory_c.createStartElement("", "", name));
            write(writer, value);
            writer.add(eventFactory_c.createEndElement("", "", name));

            success = true;
        }
        else {
            if (getLogger().isErrorEnabled()) {
                getLogger().error("XML element name is null or blank");
            }
        }
        return success;
    }
    default Boolean createNodeCompact(String name, String value, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        Boolean success = createNodeCompact(name, value);
        addEol(eolCount);
        return success;
    }
    default Boolean createNodeCompactWithId(String name, String value, String id) throws XMLStreamException {
        Boolean success = false;
        // A blank id also takes the failure branch, writing nothing.
        if (Strings.isNotBlank(name) && Strings.isNotBlank(id)) {
            XMLEventWriter writer = getXMLEventWriter();
            writer.add(eventFactory_c.createStartElement("", "", name));
            writer.add(eventFactory_c.createAttribute("id", id));
            write(writer, value);
            writer.add(eventFactory_c.createEndElement("", "", name));
            success = true;
        }
        else {
            if (getLogger().isErrorEnabled()) {
                getLogger().error("XML element name is null or blank");
            }
        }
        return success;
    }
    default Boolean createNodeCompactWithId(String name, String value, String id, Integer tabCount, Integer eolCount) throws XMLStreamException {
        addTab(tabCount);
        Boolean success = createNodeCompactWithId(name, value, id);
        addEol(eolCount);
        return success;
    }
    default void add(XMLEvent event) throws XMLStreamException {
        getXMLEventWriter().add(event);
    }
    default void addEol(Integer count) throws XMLStreamException {
        // count must not be null, because it is unboxed; zero or a negative count adds nothing.
        if (count > 0) {
            for (Integer i = 0; i < count; i++) {
                getXMLEventWriter().add(getEol());
            }
        }
    }
    default void addTab(Integer count) throws XMLStreamException {
        if (count > 0) {
            for (Integer i = 0; i < count; i++) {
                getXMLEventWriter().add(getTab());
            }
        }
    }
    default void flush() throws XMLStreamException {
        getXMLEventWriter().flush();
    }
    
    /**
     * Writes quantity and unitName inline with no whitespace; a value of 2.5 is written as "2.5"
     * via its float form.
     */
    default void exportAmountEssence(Amount amount) throws Exception {
            createNodeCompact("quantity", String.valueOf(amount.getValue().floatValue()));
            
            // The unit name comes from FoodUnitReference, not from the static
            // getUnitNameExportable declared in this interface.
            String unitName = FoodUnitReference.getUnitNameExportable(amount);
            
            createNodeCompact("unitName", unitName);
    }
    /**
     * Uses the positive float value, and createNode adds its own tab and end-of-line, so quantity
     * and unitName each land on a line of their own at tabCount plus one tabs.
     */
    default void exportAmountEssence(Amount amount, Integer tabCount) throws Exception {
        createNode("quantity", amount.getValueAsPositiveFloat().toString(), tabCount, XmlAbled.noEol_c);
        
        String unitName = FoodUnitReference.getUnitNameExportable(amount);
        
        createNode("unitName", unitName, tabCount, XmlAbled.noEol_c);
    }
    /**
     * A unit named UNITLESS, in any letter case, exports as an empty string; any other name is
     * passed through LanguageReference.deUnderscore.
     */
    static String getUnitNameExportable(Amount amount) {
        String unitName = amount.getUnit().getName();
        if (unitName.equalsIgnoreCase("UNITLESS")) {
            unitName = "";
        }
        else {
            unitName = LanguageReference.deUnderscore(amount.getUnit().getName());
        }
        return unitName;
    }
    /**
     * Writes <amount> with its quantity and unitName children on one line indented by numTabsBase,
     * followed by one end-of-line.
     */
    default void exportAmount(Amount amount, Integer numTabsBase) throws Exception {
            createStartElement("", "", "amount", numTabsBase, XmlAbled.noEol_c);
            exportAmountEssence(amount);
            createEndElement("", "", "amount", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }
    /**
     * Same single-line form as exportAmount, with a caller-chosen element name and trailing
     * end-of-line count.
     */
    default void exportAmount(Amount amount, String prefix, String namespaceUri, String localName, Integer tabCount, Integer eolCount) throws Exception {
            createStartElement(prefix, namespaceUri, localName, tabCount, noEol_c);
            exportAmountEssence(amount);
            createEndElement(prefix, namespaceUri, localName, noTab_c, eolCount);
    }
    /**
     * Writes a component node followed directly by the amount's children, inline and with no
     * wrapping element.
     */
    default void exportComponentAmount(String componentTag, String componentName, Amount amount) throws Exception {
            createNodeCompact(componentTag, componentName);
            exportAmountEssence(amount);
    }
    /**
     * Wraps the component and its amount in the given element on one line, with tabs before it and
     * eolCount end-of-lines after it.
     */
    default void exportComponentAmount(String componentTag, String componentName, Amount amount, String prefix, String namespaceUri, String localName, Integer tabCount, Integer eolCount) throws Exception {
            createStartElement(prefix, namespaceUri, localName, tabCount, noEol_c);
            exportComponentAmount(componentTag, componentName, amount);
            createEndElement(prefix, namespaceUri, localName, noTab_c, eolCount);
    }
    /**
     * Writes a qualifiedAmount element, with the element tags written through parent and the
     * amount content and attribute tags written through this object. Without attributes everything
     * sits on one line; with attributes the wrapper opens on its own line, the amount and a
     * condensed attributes line follow one tab deeper, and the wrapper closes at numTabsBase.
     */
    default void exportQualifiedAmount(XmlAbled parent, Amount amount, Integer numTabsBase) throws Exception {
        //~ Declarations
        LinkedHashSet<String> attributes;
        boolean noAttributes;
        Integer attrPresentIndent;
        
        //~ See if we need an attribute list
        attributes = amount.getAttributes();
        // A null attribute set is treated the same as an empty one.
        noAttributes = (attributes != null ? attributes.isEmpty() : true);
        attrPresentIndent = numTabsBase + 1;
        
        if (noAttributes) {
            // One-line form: qualifiedAmount and amount open with no end-of-line between them.
            parent.createStartElement("", "", "qualifiedAmount", numTabsBase, XmlAbled.noEol_c);
            parent.createStartElement("", "", "amount", XmlAbled.noTab_c, XmlAbled.noEol_c);
        }
        else {
            // Multi-line form: the wrapper line ends, and amount starts on the next line one tab
            // deeper.
            parent.createStartElement("", "", "qualifiedAmount", numTabsBase, XmlAbled.oneEol_c);
            parent.createStartElement("", "", "amount", attrPresentIndent, XmlAbled.noEol_c);
        }
        exportAmountEssence(amount);
        if (noAttributes) {
            parent.createEndElement("", "", "amount", XmlAbled.noTab_c, XmlAbled.noEol_c);
            parent.createEndElement("", "", "qualifiedAmount", XmlAbled.noTab_c, XmlAbled.oneEol_c);
        }
        else {
            parent.createEndElement("", "", "amount", XmlAbled.noTab_c, XmlAbled.oneEol_c);
            // Attributes are written condensed, on one line at the amount's indent.
            exportTags("attributes", "attribute", attributes, attrPresentIndent, true);
            parent.createEndElement("", "", "qualifiedAmount", numTabsBase, XmlAbled.oneEol_c);
        }
    }
    /**
     * Writes a group element holding one item element per value; values must not be null, and an
     * empty collection writes nothing. The condensed form puts everything on one line; the
     * expanded form puts the group tags and each item on separate lines.
     */
    default void exportTags(String groupTag, String itemTag, Collection<String> values, Integer numTabsBase, boolean condensed) throws Exception {
        if (!values.isEmpty()) {
            if (condensed) {
                createStartElement("", "", groupTag, numTabsBase, XmlAbled.noEol_c);
                for (String value : values) {
                    createNodeCompact(itemTag, value);
                }
                createEndElement("", "", groupTag, XmlAbled.noTab_c, XmlAbled.oneEol_c);
            }
            else {
                // A null or negative indent falls back to one tab.
                Integer numTabsL1 = (numTabsBase != null) && (numTabsBase >= XmlAbled.noTab_c) ? numTabsBase : XmlAbled.oneTab_c;
                createStartElement("", "", groupTag, numTabsL1, XmlAbled.oneEol_c);
                for (String value : values) {
                    // createNode adds one tab of its own, so with numTabsBase 2 the group tags sit
                    // at two tabs and each item at three.
                    createNode(itemTag, value, numTabsL1, XmlAbled.noEol_c);
                 }
                createEndElement("", "", groupTag, numTabsL1, XmlAbled.oneEol_c);
            }
        }
    }
    static XMLEventFactory getXMLEventFactory() {
        return eventFactory_c;
    }
    /**
     * createNode uses getEol and getTab for the whitespace it adds itself.
     */
    static XMLEvent getEol() {
        return eolEvent_c;
    }
    static XMLEvent getTwoEols() {
        return twoEolsEvent_c;
    }
    static XMLEvent getTab() {
        return tabEvent_c;
    }
    static XMLEvent getTwoTabs() {
        return twoTabsEvent_c;
    }
    static XMLEvent getThreeTabs() {
        return threeTabsEvent_c;
    }
    static XMLEvent getFourTabs() {
        return fourTabsEvent_c;
    }
    static XMLEvent getFiveTabs() {
        return fiveTabsEvent_c;
    }
    /**
     * Writes element text as a single characters event for the createNode* helpers.
     */
    private static void write(XMLEventWriter writer, String value) throws XMLStreamException {
        writer.add(eventFactory_c.createCharacters(value));
    }
    /**
     * Exports the XML-capable members of a mixed collection, either all into one document through
     * a singleton of the first member's class, or each member into its own file. The result
     * combines the per-item outcomes, or reports failure when nothing qualifies or no singleton is
     * available.
     */
    static Exportable.ExportStatus write(Collection<? extends Exportable> exportables, String fileName, Boolean doConsolidatedDocument) {
        Exportable.ExportStatus status = null;
        int exportableCount = 0;
        @SuppressWarnings("unchecked")
        List<? extends XmlExportable> xmlables = exportables.stream().filter(e -> XmlExportable.class.isAssignableFrom(e.getClass())).map(e -> (XmlExportable) e).collect(Collectors.toList());
        // Only members that implement XmlExportable are counted; the rest are ignored.
        if ((exportableCount = xmlables.size()) > 0) {
            Iterator<? extends XmlExportable> it = xmlables.iterator();
            @SuppressWarnings("unchecked")
            XmlExportable exportable = it.next();
            @SuppressWarnings("unchecked")
            Class<? extends XmlExportable> clazz = (Class<? extends XmlExportable>) exportable.getClass();
            String className = clazz.getSimpleName();
            // The singleton is looked up by the first member's class, so its DTD and root element
            // frame the whole consolidated document.
            XmlExportable instance = (XmlExportable) DbVertexIf.getInstance(clazz);
            if (instance != null) {
                if (doConsolidatedDocument) {
                    // A blank fileName makes exportAll fall back to the default all-objects name.
                    status = instance.exportAll(xmlables, fileName);
                }
                else {
                    Preference p = Preference.getInstance();
                    Boolean doOutputFileSelection = p.isOutputFileSelection();
                    Boolean compoundedSuccess = true;
                    StringBuffer sb = new StringBuffer();
                    long exportedCount = 0;
                    for (XmlExportable e : xmlables) {
                        status = null;
                        String exportedFileName = null;
                        // When the output-file-selection preference is on, each member supplies
                        // its own file name or a ready-made status.
                        if (doOutputFileSelection) {
                            SelectedFile selectedFile = e.getSelectedFileName();
                            // A non-null status from the selection becomes that member's outcome,
                            // and no file is written for it.
                            if ((status = selectedFile.status()) == null) {
                                exportedFileName = selectedFile.fileName();
                            }
                        }
                        if (status == null) {
                            // A null name makes exportXML build a default file name for that
                            // member.
                            status = e.writeXml(exportedFileName);
                        }
                        // Each status goes with sb and the running flag to
                        // Exportable.compoundStatus, whose result becomes the new flag.
                        compoundedSuccess = Exportable.compoundStatus(sb, compoundedSuccess, status);
                        if (status.success()) {
                            exportedCount += 1;
                        }
                    }
                    // The combined status reports how many members succeeded out of those that
                    // qualified.
                    status = Exportable.createStatus(compoundedSuccess, className, exportedCount, exportableCount, sb);
                }
            }
            else {
                // Reported as failure when no singleton instance exists for the first member's
                // class.
                status = new Exportable.ExportStatus(false, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), "unavailable singleton for export"));
            }
	    }
        else {
            // Reported as failure when no member of the collection can export itself as XML.
            status = new Exportable.ExportStatus(false, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), "nothing to export"));
        }
        return status;
    }

    /**
     * Starts a DTD as "<!DOCTYPE tag [" plus the two fixed comments, leaving the internal subset
     * open for callers to append declarations and close with dtdDoctypeClose_c.
     */
    static public StringBuffer createXmlDtd(String docTypeTag) {
        StringBuffer sb = new StringBuffer(dtdDoctypeOpen_c);
        
        sb.append(docTypeTag);
        sb.append(dtdDefinitionOpen_c);
        
        // comments
        sb.append(dtdCommentExportOrderedList_c);
        sb.append(dtdCommentExportDontChange_c);
        
        return sb;
    }
    /**
     * Adds the root element's content model built from the given items and a PCDATA declaration
     * for version, the element exportVersion writes.
     */
    static public StringBuffer createXmlDtdAppMo(String docTypeTag, QualifiedItem[] appMoQualifiedItems) {
        StringBuffer sb = createXmlDtd(docTypeTag);
        
        // groups
        appendGroupQualifiedItemsToDtd(sb, docTypeTag, appMoQualifiedItems);
        
        // items
        appendItemToDtd(sb, "version");
        
        return sb;
    }
    /**
     * Declares a group holding one or more items; appendGroupToDtd(sb, "sources", "source")
     * appends "<!ELEMENT sources (source+)>" followed by an end-of-line.
     */
    static public void appendGroupToDtd(StringBuffer sb, String groupTag, String itemTag) {
        sb.append(dtdElementOpen_c);
        sb.append(groupTag);
        sb.append(dtdElementContainsOpen_c);
        sb.append(itemTag);
        sb.append(dtdOccursOneOrMore_c);
        sb.append(dtdElementContainsClose_c);
    }
    /**
     * Same as the form above but with a caller-chosen occurrence marker, such as "*" or "?".
     */
    static public void appendGroupToDtd(StringBuffer sb, String groupTag, String itemTag, String modifier) {
        sb.append(dtdElementOpen_c);
        sb.append(groupTag);
        sb.append(dtdElementContainsOpen_c);
        sb.append(itemTag);
        sb.append(modifier);
        sb.append(dtdElementContainsClose_c);
    }
    /**
     * Declares the group and also declares its item as PCDATA.
     */
    static public void appendGroupItemToDtd(StringBuffer sb, String groupTag, String itemTag) {
        appendGroupToDtd(sb, groupTag, itemTag);
        appendItemToDtd(sb, itemTag);
    }
    /**
     * Pairs an element name with an optional DTD occurrence marker; a blank or null modifier adds
     * nothing.
     */
    public static record QualifiedItem(String item, String modifier) {}
    /**
     * Appends a sequence declaration; with group "amount" and amountItems_c it gives "<!ELEMENT
     * amount (quantity,unitName)>". An empty array gives "()".
     */
    static public void appendGroupQualifiedItemsToDtd(StringBuffer sb, String groupTag, QualifiedItem[] qualifiedItems) {
        int count = 0;
        int lastIndex = 0;
        String modifier = null;
        
        sb.append(dtdElementOpen_c);
        sb.append(groupTag);
        sb.append(dtdElementContainsOpen_c);
        
        count = qualifiedItems.length;
        lastIndex = count - 1;
        for (int index = 0; index < count; index++) {
            sb.append(qualifiedItems[index].item());
            if (Strings.isNotBlank((modifier = qualifiedItems[index].modifier()))) {
                sb.append(modifier);
            }
            // Commas go only between items, so the last item is not followed by one.
            if (index < lastIndex) {
                sb.append(",");
            }
        }
        sb.append(dtdElementContainsClose_c);
    }
    /**
     * Declares a text-only element, for example "<!ELEMENT version (#PCDATA)>".
     */
    static public void appendItemToDtd(StringBuffer sb, String itemTag) {
        sb.append(dtdElementOpen_c);
        sb.append(itemTag);
        sb.append(dtdElementPcdataClose_c);
    }
    /**
     * Declares a required CDATA id attribute for the element, for example "<!ATTLIST x id CDATA
     * #REQUIRED>".
     */
    static public void appendItemWidToDtd(StringBuffer sb, String itemTag) {
        sb.append(dtdAttributeListOpen_c);
        sb.append(itemTag);
        sb.append(dtdAttributeListIdClose_c);
    }
    /**
     * Declares a required CDATA name attribute for the element, the same way as the id form.
     */
    static public void appendItemWnameToDtd(StringBuffer sb, String itemTag) {
        sb.append(dtdAttributeListOpen_c);
        sb.append(itemTag);
        sb.append(dtdAttributeListNameClose_c);
    }

}
