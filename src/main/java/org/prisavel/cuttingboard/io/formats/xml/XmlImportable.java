package org.prisavel.cuttingboard.io.formats.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import com.syncleus.ferma.AbstractElementFrame;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.MessageIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object whose data can be read from an application XML document (StAX), plus the shared
 * reading helpers, import error accounting and the document type dispatch of an import.
 */
public interface XmlImportable {
    /** XML document version written by every export and understood by every import */
    public static final Integer xmlVersionCurrent_c = 2;
    /** First XML document version where amounts (yield, serving size) are single elements */
    public static final Integer xmlVersion_SingleTagPerClass_c = 2;

    /**
     * Outcome of an application data import
     *
     * @param success true when the import finished without errors
     * @param documentType document type (root element) of the imported file
     * @param message status text for the user
     */
    public record ImportStatus(Boolean success, String documentType, String message) {
    }

    public Logger getLogger();
    public String getImportFilename(String qualifier);

    // Default Methods
    default void registerXmlParser() {
    }
    default String getProvisioningXmlFilename() {
        return null;
    }
    default List<? extends XmlImportable> importEssenseXml(InputStream is) {
        return new ArrayList<XmlImportable>();
    }
    default void preImportProcessing() {
    }
    default void postImportProcessing() {
    }

    /**
     * Import the provisioning (first start) XML resource of this importable
     *
     * @return the imported objects; empty when the resource is absent
     */
    default List<? extends XmlImportable> importProvisioningXml() {
        List<? extends XmlImportable> ios = null;
        String resourceName = getProvisioningXmlFilename();
        if (Strings.isNotBlank(resourceName)) {
            try (InputStream is = XmlImportable.class.getResourceAsStream(resourceName)) {
                if (is != null) {
                    ios = importEssenseXml(is);
                }
                else {
                    if (getLogger().isInfoEnabled()) {
                        getLogger().info("No provisioning XML resource, {}, to import", resourceName);
                    }
                }
            }
            catch (IOException e) {
                Utility.logException(e);
            }
        }
        return (ios != null) ? ios : new ArrayList<XmlImportable>();
    }
    /**
     * Import the named XML file
     *
     * @param fileName file to read
     * @return the imported objects; never null
     */
    default List<? extends XmlImportable> importXml(String fileName) {
        List<? extends XmlImportable> ios = null;
        try (InputStream is = Files.newInputStream(Paths.get(fileName))) {
            preImportProcessing();
            try {
                ios = importEssenseXml(is);
            }
            finally {
                postImportProcessing();
            }
        }
        catch (IOException e) {
            Utility.logException(e);
        }
        return (ios != null) ? ios : new ArrayList<XmlImportable>();
    }
    default String getImportAllFilename(String qualifier) {
        String directory = Provision.getInstance().getLastImportDirectory();
        String fileName = getImportFilename(qualifier);
        return Strings.isNotBlank(directory) ? FilenameUtils.concat(directory, fileName) : fileName;
    }

    // Import error accounting; importers that count errors override these
    default Integer getErrors() {
        return 0;
    }
    default void setErrors(Integer errors) {
    }
    default void incrementErrors() {
    }
    default void decrementErrors() {
    }

    /**
     * Read the text of the version element just started
     *
     * @param xmlEventReader reader positioned after the version start element
     * @return the document version; the current version when absent or invalid
     * @throws XMLStreamException on a malformed document
     */
    default Integer importVersion(XMLEventReader xmlEventReader) throws XMLStreamException {
        Integer version = read(xmlEventReader, (Integer) null);
        if (version == null) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("XML document version missing or invalid; version {} assumed", xmlVersionCurrent_c);
            }
            version = xmlVersionCurrent_c;
        }
        else if (version > xmlVersionCurrent_c) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn(MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImportedVersionWarning_c), version, xmlVersionCurrent_c));
            }
        }
        return version;
    }

    default void logParseStarted(String docType) {
        if (getLogger().isInfoEnabled()) {
            getLogger().info(MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImportParseStarted_c), docType));
        }
    }
    default void logParseFinished(String docType) {
        if (getLogger().isInfoEnabled()) {
            getLogger().info(MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImportParseFinished_c), docType));
        }
    }
    default void logDuplicateDetected(String title, String descriptor) {
        if (getLogger().isInfoEnabled()) {
            getLogger().info(MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImportDuplicateDetected_c), title, descriptor));
        }
    }
    default void logDuplicateDetected(String title, Integer pid, String descriptor) {
        if (getLogger().isInfoEnabled()) {
            getLogger().info(MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImportDuplicateDetectedPid_c), title, String.valueOf(pid), descriptor));
        }
    }
    default void logUnableToCreate(String title, String descriptor, String detail) {
        if (getLogger().isErrorEnabled()) {
            getLogger().error(MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImportUnableToCreate_c), title, descriptor, detail));
        }
    }

    default void pegImportErrorCustomized(Logger logger, String format, Object... args) {
        incrementErrors();
        logImportErrorCustomized(logger, format, args);
    }
    default void pegImportError(Logger logger, String title, Integer id, String tagName, String tagValue) {
        incrementErrors();
        logImportError(logger, title, id, tagName, tagValue);
    }
    default void pegImportError(Logger logger, String title, Integer id, String property, String tag1Name, String tag1Value, String tag2Name, String tag2Value) {
        incrementErrors();
        logImportError(logger, title, id, property, tag1Name, tag1Value, tag2Name, tag2Value);
    }
    default void pegImportError(Logger logger, String title, String subTitle, String condition, List<?> pairs) {
        incrementErrors();
        logImportError(logger, title + " " + subTitle, condition, pairs);
    }
    default void pegImportError(Logger logger, String title, String subTitle, String descriptor, String condition, List<?> pairs) {
        incrementErrors();
        logImportErrorCustomized(logger, "{} {} import error for {}: {} parameter(s): {}", title, subTitle, descriptor, condition, toText(pairs));
    }
    default void pegImportError(Logger logger, String title, String subTitle, Integer id, String property, String condition, List<?> pairs) {
        incrementErrors();
        logImportErrorCustomized(logger, "{} {} import error (id = {}) for {}: {} parameter(s): {}", title, subTitle, id, property, condition, toText(pairs));
    }

    // Static Methods: tags
    static String readStartTag(XMLEvent xmlEvent) {
        return xmlEvent.asStartElement().getName().getLocalPart();
    }
    static String readEndTag(XMLEvent xmlEvent) {
        return xmlEvent.asEndElement().getName().getLocalPart();
    }
    /**
     * Peek whether the next event closes the named element
     *
     * @param xmlEventReader reader to peek
     * @param endTag element name
     * @return true when the next event is the end of endTag
     * @throws XMLStreamException on a malformed document
     */
    static Boolean atEnd(XMLEventReader xmlEventReader, String endTag) throws XMLStreamException {
        XMLEvent xmlEvent = xmlEventReader.peek();
        return (xmlEvent != null) && xmlEvent.isEndElement() && readEndTag(xmlEvent).equals(endTag);
    }
    /**
     * Read a yes/no attribute (true, yes or 1 mean yes)
     *
     * @param startElement element holding the attribute
     * @param attributeName attribute name
     * @return false when absent
     */
    static Boolean getAttributeValueBool(StartElement startElement, String attributeName) {
        Boolean value = false;
        Attribute attribute = startElement.getAttributeByName(new QName(attributeName));
        if (attribute != null) {
            String text = attribute.getValue().strip();
            value = text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
        }
        return value;
    }

    // Static Methods: element text
    /**
     * Read the text of the element just started, consuming its end element
     *
     * @param xmlEventReader reader positioned after a start element
     * @return the stripped text; null when empty
     * @throws XMLStreamException on a malformed document or an element that is not text only
     */
    static String read(XMLEventReader xmlEventReader) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isCharacters()) {
                sb.append(xmlEvent.asCharacters().getData());
            }
            else if (xmlEvent.isEndElement()) {
                break;
            }
            else if (xmlEvent.isStartElement()) {
                throw new XMLStreamException("Text expected, but found element, " + readStartTag(xmlEvent), xmlEvent.getLocation());
            }
        }
        String text = sb.toString().strip();
        return text.isEmpty() ? null : text;
    }
    static String read(XMLEventReader xmlEventReader, String dflt) throws XMLStreamException {
        String text = read(xmlEventReader);
        return (text != null) ? text : dflt;
    }
    static Integer read(XMLEventReader xmlEventReader, Integer dflt) throws XMLStreamException {
        Integer value = dflt;
        String text = read(xmlEventReader);
        if (text != null) {
            try {
                value = Integer.valueOf(text);
            }
            catch (NumberFormatException e) {
                value = dflt;
            }
        }
        return value;
    }
    static Float read(XMLEventReader xmlEventReader, Float dflt) throws XMLStreamException {
        Float value = dflt;
        String text = read(xmlEventReader);
        if (text != null) {
            try {
                value = Float.valueOf(text);
            }
            catch (NumberFormatException e) {
                value = dflt;
            }
        }
        return value;
    }
    static Boolean read(XMLEventReader xmlEventReader, Boolean dflt) throws XMLStreamException {
        Boolean value = dflt;
        String text = read(xmlEventReader);
        if (text != null) {
            if (text.equalsIgnoreCase("true")) {
                value = true;
            }
            else if (text.equalsIgnoreCase("false")) {
                value = false;
            }
        }
        return value;
    }
    /**
     * Read the text of a characters event already taken from the reader
     *
     * @param xmlEvent event following a start element
     * @return the stripped text; null when the event is not text or is empty
     */
    static String read(XMLEvent xmlEvent) {
        String text = null;
        if (xmlEvent != null && xmlEvent.isCharacters()) {
            text = xmlEvent.asCharacters().getData().strip();
            if (text.isEmpty()) {
                text = null;
            }
        }
        return text;
    }
    static String read(XMLEvent xmlEvent, String dflt) {
        String text = read(xmlEvent);
        return (text != null) ? text : dflt;
    }
    /**
     * Read a number that must not be less than a minimum
     *
     * @param xmlEventReader reader positioned after a start element
     * @param minimum smallest accepted value
     * @param dflt value when absent, invalid or below the minimum
     * @return the number or dflt
     * @throws XMLStreamException on a malformed document
     */
    static Float readMinimally(XMLEventReader xmlEventReader, Float minimum, Float dflt) throws XMLStreamException {
        Float value = read(xmlEventReader, (Float) null);
        return (value != null && (minimum == null || value >= minimum)) ? value : dflt;
    }
    static Double readDouble(XMLEventReader xmlEventReader) throws XMLStreamException {
        Double value = null;
        String text = read(xmlEventReader);
        if (text != null) {
            try {
                value = Double.valueOf(text);
            }
            catch (NumberFormatException e) {
                value = null;
            }
        }
        return value;
    }

    // Static Methods: groups of values
    /**
     * Collect the texts of the item elements of a group, up to the group end element
     *
     * @param version document version
     * @param xmlEventReader reader positioned after the group start element
     * @param groupTag group element name
     * @param itemTag item element name
     * @return the non blank item texts in document order
     * @throws XMLStreamException on a malformed document
     */
    static LinkedHashSet<String> getValues(Integer version, XMLEventReader xmlEventReader, String groupTag, String itemTag) throws XMLStreamException {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals(itemTag)) {
                    String value = read(xmlEventReader);
                    if (value != null) {
                        values.add(value);
                    }
                }
                else {
                    logImportUnknown(LoggerFactory.getLogger(XmlImportable.class), tag, groupTag, itemTag, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals(groupTag)) {
                break;
            }
        }
        return values;
    }
    static LinkedHashSet<String> getProperties(Integer version, XMLEventReader xmlEventReader, Logger logger, String descriptor) throws XMLStreamException {
        LinkedHashSet<String> properties = new LinkedHashSet<>();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("property") || tag.equals("tag")) {
                    String property = read(xmlEventReader);
                    if (property != null) {
                        properties.add(property);
                    }
                }
                else {
                    logImportUnknown(logger, tag, "properties", descriptor, null);
                }
            }
            else if (xmlEvent.isEndElement()) {
                String tag = readEndTag(xmlEvent);
                if (tag.equals("properties") || tag.equals("tags")) {
                    break;
                }
            }
        }
        return properties;
    }
    static ArrayList<String> parseXMLSources(XmlImportable parent, XMLEventReader xmlEventReader) throws XMLStreamException {
        ArrayList<String> sources = new ArrayList<>();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("source")) {
                    String source = read(xmlEventReader);
                    if (source != null) {
                        sources.add(source);
                    }
                }
                else {
                    logImportUnknown(parent.getLogger(), tag, "sources", null, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals("sources")) {
                break;
            }
        }
        return sources;
    }

    // Static Methods: amounts
    static AmountComponents getAmount(Integer version, XMLEventReader xmlEventReader, Logger logger, String parentDescriptor) throws XMLStreamException {
        return getAmount(version, xmlEventReader, "amount", logger, parentDescriptor);
    }
    /**
     * Read the quantity and unit name of an amount element, up to its end element
     *
     * @param version document version
     * @param xmlEventReader reader positioned after the amount start element
     * @param endTag amount element name (amount, yield, servingSize...)
     * @param logger logger of the caller
     * @param parentDescriptor owner of the amount, for the log
     * @return the amount components; never null (quantity null when invalid)
     * @throws XMLStreamException on a malformed document
     */
    static AmountComponents getAmount(Integer version, XMLEventReader xmlEventReader, String endTag, Logger logger, String parentDescriptor) throws XMLStreamException {
        String quantityText = null;
        String unitName = "";
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("quantity")) {
                    quantityText = read(xmlEventReader);
                }
                else if (tag.equals("unitName") || tag.equals("quantityUnit")) {
                    unitName = read(xmlEventReader, "");
                }
                else {
                    logImportUnknown(logger, tag, endTag, parentDescriptor, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals(endTag)) {
                break;
            }
        }
        AmountComponents ac = new AmountComponents(quantityText, unitName);
        if (ac.getQuantity() == null) {
            logImportError(logger, parentDescriptor, "null, blank, or invalid",
                    Arrays.asList(new javafx.util.Pair<String, Object>(endTag + ".quantity", quantityText), new javafx.util.Pair<String, Object>(endTag + ".unitName", unitName)));
        }
        return ac;
    }
    /**
     * Read a qualifiedAmount element: an amount plus optional attributes
     *
     * @return the amount components with their attributes; null when no amount is given
     */
    static AmountComponents getQualifiedAmount(Integer version, XMLEventReader xmlEventReader, Logger logger, String parentDescriptor) throws XMLStreamException {
        AmountComponents ac = null;
        LinkedHashSet<String> attributes = new LinkedHashSet<>();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("amount")) {
                    ac = getAmount(version, xmlEventReader, logger, parentDescriptor);
                }
                else if (tag.equals("attributes")) {
                    attributes = getValues(version, xmlEventReader, "attributes", "attribute");
                }
                else {
                    logImportUnknown(logger, tag, "qualifiedAmount", parentDescriptor, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals("qualifiedAmount")) {
                break;
            }
        }
        if (ac != null) {
            ac.setAttributes(attributes);
        }
        else {
            logImportError(logger, parentDescriptor, "missing", Arrays.asList(new javafx.util.Pair<String, Object>("qualifiedAmount.amount", null)));
        }
        return ac;
    }
    static Set<AmountComponents> getAmounts(Integer version, XMLEventReader xmlEventReader, Logger logger, String parentDescriptor) throws XMLStreamException {
        Set<AmountComponents> amounts = new LinkedHashSet<>();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("amount")) {
                    AmountComponents ac = getAmount(version, xmlEventReader, logger, parentDescriptor);
                    if (ac.getQuantity() != null) {
                        amounts.add(ac);
                    }
                }
                else {
                    logImportUnknown(logger, tag, "amounts", parentDescriptor, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals("amounts")) {
                break;
            }
        }
        return amounts;
    }
    static Set<AmountComponents> getQualifiedAmounts(Integer version, XMLEventReader xmlEventReader, Logger logger, String parentDescriptor) throws XMLStreamException {
        Set<AmountComponents> amounts = new LinkedHashSet<>();
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("qualifiedAmount")) {
                    AmountComponents ac = getQualifiedAmount(version, xmlEventReader, logger, parentDescriptor);
                    if (ac != null && ac.getQuantity() != null) {
                        amounts.add(ac);
                    }
                }
                else {
                    logImportUnknown(logger, tag, "qualifiedAmounts", parentDescriptor, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals("qualifiedAmounts")) {
                break;
            }
        }
        return amounts;
    }
    /**
     * Read a portion element (quantity and unit name) into an amount
     *
     * @param parent importer charged with an error when the amount is invalid
     * @return the amount; null when invalid
     */
    static Amount parseXMLPortion(XmlImportable parent, Integer version, XMLEventReader xmlEventReader, Logger logger, String parentDescriptor) throws XMLStreamException {
        String quantityText = null;
        String unitName = "";
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                String tag = readStartTag(xmlEvent);
                if (tag.equals("quantity")) {
                    quantityText = read(xmlEventReader);
                }
                else if (tag.equals("unitName") || tag.equals("quantityUnit")) {
                    unitName = read(xmlEventReader, "");
                }
                else {
                    logImportUnknown(logger, tag, "portion", parentDescriptor, null);
                }
            }
            else if (xmlEvent.isEndElement() && readEndTag(xmlEvent).equals("portion")) {
                break;
            }
        }
        Amount portion = (quantityText != null) ? AmountFactory.createAmount(quantityText, unitName) : null;
        if (portion == null) {
            parent.pegImportError(logger, parentDescriptor, (Integer) null, "portion", "quantity", quantityText, "unitName", unitName);
        }
        return portion;
    }

    // Static Methods: logging
    static void logImportUnknown(Logger logger, String tag, String title, String descriptor, Integer id) {
        if (logger.isWarnEnabled()) {
            logger.warn("Unknown XML tag, {}, ignored in {} import of {} (id = {})", tag, title, descriptor, id);
        }
    }
    static void logImportErrorCustomized(Logger logger, String format, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(format, args);
        }
    }
    static void logImportError(Logger logger, String message) {
        if (logger.isErrorEnabled()) {
            logger.error(message);
        }
    }
    static void logImportError(Logger logger, String title, String condition, List<?> pairs) {
        logImportErrorCustomized(logger, "{} import error: {} parameter(s): {}", title, condition, toText(pairs));
    }
    static void logImportError(Logger logger, String title, String subTitle, String descriptor, String property, String condition, List<?> pairs) {
        logImportErrorCustomized(logger, "{} {} import error for {}, {}: {} parameter(s): {}", title, subTitle, descriptor, property, condition, toText(pairs));
    }
    static void logImportError(Logger logger, String title, Integer id, String tagName, String tagValue) {
        logImportErrorCustomized(logger, "{} import error (id = {}): invalid {}, {}", title, id, tagName, tagValue);
    }
    static void logImportError(Logger logger, String title, Integer id, String property, String tag1Name, String tag1Value, String tag2Name, String tag2Value) {
        logImportErrorCustomized(logger, "{} import error (id = {}): invalid {} ({} = {}, {} = {})", title, id, property, tag1Name, tag1Value, tag2Name, tag2Value);
    }
    private static String toText(List<?> pairs) {
        return (pairs == null) ? "" : pairs.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    // Static Methods: user selection and application data import
    /**
     * Ask the user for an application (or Gourmet Recipe Manager) XML file to import
     *
     * @param initialFileName proposed file name; may be null
     * @return the chosen file, or null when cancelled
     */
    static File getUserSelectedImportFile(String initialFileName) {
        Provision p = Provision.getInstance();
        List<FileChooser.ExtensionFilter> extensionFilters = new LinkedList<FileChooser.ExtensionFilter>(Arrays.asList(
                new FileChooser.ExtensionFilter(ProvisionIf.getApplicationName() + " XML Files", "*." + ProvisionIf.getAppXmlFilenameExtension()),
                new FileChooser.ExtensionFilter("Gourmet Recipe Manager XML Files", "*." + ProvisionIf.getGrmtXmlFilenameExtension())
                ));
        File selectedFile = UiUtility.getUserSelectedFile("Data Import", initialFileName, getExistingDirectory(p.getLastImportDirectory()), extensionFilters, true);
        if (selectedFile != null) {
            p.setLastImportDirectory(selectedFile.getAbsoluteFile().getParent());
        }
        return selectedFile;
    }
    /**
     * Ask the user for the directory an Import All reads; it becomes the last import directory
     *
     * @param initialDir starting directory; the last import directory when blank
     * @return the chosen directory, or null when cancelled
     */
    static File getUserSelectedImportDirectory(String initialDir) {
        Provision p = Provision.getInstance();
        String startDir = Strings.isNotBlank(initialDir) ? initialDir : p.getLastImportDirectory();
        File directory = UiUtility.getUserSelectedDirectory("Import All", getExistingDirectory(startDir));
        if (directory != null) {
            p.setLastImportDirectory(directory.getAbsolutePath());
        }
        return directory;
    }
    private static File getExistingDirectory(String path) {
        File directory = Strings.isNotBlank(path) ? new File(path) : null;
        return (directory != null && directory.isDirectory()) ? directory : null;
    }
    /**
     * Read the document type of an XML file: the name of its root element
     *
     * @param fileName file to read
     * @return the root element name, or null when the file has none
     * @throws Exception when the file can not be read or parsed
     */
    static String readDocumentType(String fileName) throws Exception {
        String docType = null;
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream is = Files.newInputStream(Paths.get(fileName))) {
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
            while (docType == null && xmlEventReader.hasNext()) {
                XMLEvent xmlEvent = xmlEventReader.nextEvent();
                if (xmlEvent.isStartElement()) {
                    docType = readStartTag(xmlEvent);
                }
            }
            xmlEventReader.close();
        }
        return docType;
    }
    /**
     * Import an application XML file with the importer registered for its document type, and
     * fire the import event (on failure too) that drives the Import All and regeneration chains.
     *
     * @param canonicalPath file to import
     * @return the import status; a failure status when the file can not be read
     * @throws Exception never thrown at present; the callers are prepared for it
     */
    /** What an importer read from a file, and its error count (null where it is not counted as a whole). */
    record CountedImport(List<? extends XmlImportable> ios, Integer errors) {}

    /**
     * Imports the file with the importer, counting its errors; a singleton without a vertex (Recipe) counts its
     * errors per imported item, not as a whole.
     */
    static CountedImport importCounted(XmlAbled importer, String canonicalPath) {
        Boolean counted = !(importer instanceof AbstractElementFrame frame) || frame.getElement() != null;
        if (counted) importer.setErrors(0);
        List<? extends XmlImportable> ios = importer.importXml(canonicalPath);
        return new CountedImport(ios, counted ? importer.getErrors() : null);
    }

    static ImportStatus importApplicationData(String canonicalPath) throws Exception {
        ImportStatus status = null;
        String docType = null;
        try {
            if (!new File(canonicalPath).isFile()) {
                if (Provision.isRegeneration() || Provision.isResleeve()) {
                    // An export writes no file for a class without data, so a rebuild skips the missing file
                    status = new ImportStatus(true, "", TextI18n.getString(MessageIf.udDetailTagNoneAreImported_c) + " (" + FilenameUtils.getName(canonicalPath) + ")");
                }
                else {
                    status = new ImportStatus(false, null, MessageFormat.format(TextI18n.getString(MessageIf.udLogParameterValueIsInvalid_c), "file", canonicalPath));
                }
            }
            else {
                docType = readDocumentType(canonicalPath);
                XmlAbled importer = (docType != null) ? Provision.getInstance().getImporter(docType) : null;
                if (importer == null) {
                    status = new ImportStatus(false, docType, MessageFormat.format(TextI18n.getString(MessageIf.udLogParameterValueIsInvalid_c), "document type", docType));
                }
                else {
                    CountedImport counted = importCounted(importer, canonicalPath);
                    List<? extends XmlImportable> ios = counted.ios();
                    Integer errors = counted.errors();
                    Boolean success = (errors == null || errors <= 0);
                    String message = ios.isEmpty() ? TextI18n.getString(MessageIf.udDetailTagNoneAreImported_c)
                            : MessageFormat.format(TextI18n.getString(MessageIf.udDetailTagImported_c), ios.size(), docType, FilenameUtils.getName(canonicalPath), success ? 0 : errors);
                    status = new ImportStatus(success, docType, message);
                }
            }
        }
        catch (Exception e) {
            Utility.logException(e);
            status = new ImportStatus(false, docType, Utility.createExceptionMessage(e, canonicalPath));
        }
        finally {
            if (status == null) {
                status = new ImportStatus(false, docType, canonicalPath);
            }
            ControllerIf.fireEventLater(AppEvent.IMPORT_EVENT_TYPE, List.of(status));
        }
        return status;
    }

}
