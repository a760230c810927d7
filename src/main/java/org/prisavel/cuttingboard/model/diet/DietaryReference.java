/*
 * Keeps the app's dietary reference data as one persisted graph vertex. It imports that data from
 * XML or from the database. It then builds in-memory lookups that go from a nutrient name to the
 * reference intake (Dri) for the user's population. getInstance loads or creates the single vertex
 * and gives it two empty maps, and populateDailyValues fills them from the calorie, macronutrient,
 * mineral, vitamin and amino acid groups that DriContainer holds. Lookups such as getNutrientDri
 * and getNutrientDailyValuePercent first resolve a name to its root name, falling back to the name
 * itself, and then read the Dri stored under the upper-cased key. Import and export state
 * (filenames, the DTD, the object id counter and the error count) lives in static fields shared by
 * every instance.
 */
package org.prisavel.cuttingboard.model.diet;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.unit.Units;

/**
 * A singleton graph vertex: getInstance is the way in, because the private create() and get() are
 * only reached through it. The per-instance maps are only usable after initialize() has run inside
 * getInstance.
 */
@GraphElement
public final
class DietaryReference
    extends DbVertex implements DrIf, Managed, SingletonIf, XmlAbled {
    /**
     * Six nullable Float values that summarise a population's reference intakes.
     * getDefaultDriSummary hands one back from DriContainer.
     */
    public record DriSummary(Float calories, Float fat, Float cholesterol, Float sodium, Float carbohydrate,
                             Float protein) {
    }

    /**
     * The same kind of summary with seven nullable Float values, including water, fiber and the
     * two essential fatty acids.
     */
    public record DriSummaryNam(Float totalWater, Float carbohydrate, Float totalFiber, Float fat, Float linoleicAcid,
                                Float alphaLinolenicAcid, Float protein) {
    }
    /**
     * lookupClass() returns the class that contains this initializer, so the logger, the title and
     * the DB queries all use DietaryReference without repeating the class literal.
     */
    @SuppressWarnings("unchecked")
    private static final Class<DietaryReference> class_c = (Class<DietaryReference>) MethodHandles.lookup().lookupClass();
    /**
     * The simple class name. It is the descriptor the DB initializer stamps on a new vertex, and
     * the prefix of the singleton descriptor.
     */
    public static final String title_c = class_c.getSimpleName();
    /**
     * Evaluates to "SINGLETON.DietaryReference". get() looks up the persisted singleton by this
     * descriptor, and getInstance stamps it on a newly created vertex.
     */
    private static final String singletonDescriptor_c = "SINGLETON." + title_c;
    /**
     * Every log call in this class is guarded by the matching is...Enabled check, so the message
     * arguments and map dumps are only built when that level is on.
     */
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    // equivalentName-to-dataKey map
    private Map<String, String> nutrientToRootMap;
    // dataKey-to-dri map
    private Map<String, Dri> nutrientDriMap;
    /**
     * These import and export fields are static, so they are shared by all instances and survive
     * untether(), which only drops the singleton reference.
     */
    private static String exportFilename = "";
    /**
     * Counter handed out by getNextObjectId and reset through setObjectId.
     */
    private static Integer objectId = 0;
    /**
     * Writer used during export. It stays null until setXMLEventWriter is called.
     */
    private static XMLEventWriter xmlEventWriter = null;
    /**
     * Starts null. importEssenseXml sets it to 0 before parsing, and setErrors can set it, so
     * incrementErrors and decrementErrors rely on one of those having run first, because unboxing
     * null throws.
     */
    private static Integer importErrors;
    /**
     * Name of the root XML element. It is used as the document type in the DTD, as the importer
     * key, and as the start and end tag that importEssenseXml looks for.
     */
    private static final String xmlDocTypeTagDietaryReference_c = ProvisionIf.getDietaryReferenceXmlDocType();
    /**
     * Cache for the DTD text, filled lazily by getXmlDtd.
     */
    private static String xmlDtd = null;
    /**
     * Builds the DTD from the root element's children (appDietaryReferenceItems_c) and then
     * declares every nested element down to the leaf items. The group and item names given here
     * must match the tags that the export writes and the parsers read, or exported files will not
     * validate against their own DTD.
     */
    public static String createXmlDtd() {
        // Starts the DOCTYPE and declares the root element together with its children: version,
        // groups, populations and driNutrient.
        StringBuffer sb = XmlExportable.createXmlDtdAppMo(
                xmlDocTypeTagDietaryReference_c, appDietaryReferenceItems_c
        );
        XmlExportable.appendGroupItemToDtd(sb, "groups", "group");
        XmlExportable.appendGroupToDtd(sb, "populations", "population");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "population", populationItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "ageRange", ageItems_c);
        // driNutrient holds the five nutrient groups listed in nutrientItems_c. Each of those
        // groups shares the same children (sources, units and segments), which is why
        // nutrientGroupItems_c is reused for all five.
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "driNutrient", nutrientItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "calories", nutrientGroupItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "driMacroNutrient", nutrientGroupItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "driMineral", nutrientGroupItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "driVitamin", nutrientGroupItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "driAminoAcid", nutrientGroupItems_c);
        XmlExportable.appendGroupItemToDtd(sb, "sources", "source");
        XmlExportable.appendGroupToDtd(sb, "units", "unit");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "unit", unitItems_c);
        XmlExportable.appendGroupToDtd(sb, "segments", "segment");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "segment", segmentItems_c);
        XmlExportable.appendGroupToDtd(sb, "items", "item");
        // An item's lowerLimit, value, upperLimit and comment carry the "?" qualifier in
        // itemItems_c, which in DTD syntax marks an element that may appear zero or one time.
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "item", itemItems_c);
        // These leaf elements are declared after the groups and qualified items that refer to
        // them, and each one holds only text.
        XmlExportable.appendItemToDtd(sb, "minimum");
        XmlExportable.appendItemToDtd(sb, "maximum");
        XmlExportable.appendItemToDtd(sb, "populationName");
        XmlExportable.appendItemToDtd(sb, "unitName");
        XmlExportable.appendItemToDtd(sb, "name");
        XmlExportable.appendItemToDtd(sb, "lowerLimit");
        XmlExportable.appendItemToDtd(sb, "value");
        XmlExportable.appendItemToDtd(sb, "upperLimit");
        XmlExportable.appendItemToDtd(sb, "comment");
        // Closes the DOCTYPE that createXmlDtdAppMo opened. Without it the DTD string is not
        // terminated.
        sb.append(XmlExportable.dtdDoctypeClose_c);
        return sb.toString();
    }
    /**
     * Runs when a new vertex is created through DbVertex.create. It sets the descriptor to
     * title_c, and getInstance then overrides that with singletonDescriptor_c.
     */
    private static final ClassInitializer<DietaryReference> dbInitializer_c =
            new DbClassInitializer<>(DietaryReference.class) {
				@Override
				public void initalize(DietaryReference frame) {
					frame.setDescriptor(title_c);
				}
    };
    @Override
    public String getTitle() {
        return title_c;
    }

    @Override
    public String getImportFilename(String qualifier) {
        return ProvisionIf.getDietaryReferenceFilename(qualifier);
    }
    @Override
    public String getExportFilename() {
        return exportFilename;
    }
    @Override
    public void setExportFilename(String filename) {
        exportFilename = filename;
    }
    @Override
    public String getExportAllFilename(String qualifier) {
        Provision p = Provision.getInstance();
    	return p.getExportDirectory() + ProvisionIf.getDietaryReferenceFilename(qualifier);
    }
    @Override
    public String getXmlDtd() {
        if (xmlDtd == null) {
            xmlDtd = createXmlDtd();
        }
        return xmlDtd;
    }
    @Override
    public String getXmlComment() {
        return "\n  The unit names specified in this XML file for a nutrition data must not be changed.\n  "+
                "They are provided only to indicate what unit is required for the quantity value of a given nutrient.\n";
    }
    @Override
    public String getClassElementName() {
        return xmlDocTypeTagDietaryReference_c;
    }
    @Override
    public Integer getNextObjectId() {
        Integer objectId = DietaryReference.objectId;
        DietaryReference.objectId++;
        return objectId;
    }
    @Override
    public void setObjectId(Integer id) {
        objectId = id;
    }
    @Override
    public XMLEventWriter getXMLEventWriter() {
        return xmlEventWriter;
    }
    @Override
    public void setXMLEventWriter(XMLEventWriter writer) {
        xmlEventWriter = writer;
    }
    @Override
    public void exportEssenceXml() throws Exception {
        addEol(oneEol_c);
        DriContainer.exportXmlGroups(this);
        addEol(oneEol_c);
        Population.exportXmlPopulations(this);
        addEol(oneEol_c);
        DriContainer.xmlExportEssence(this);
    }
    @Override
    public Integer getErrors() {
        return importErrors;
    }
    @Override
    public void setErrors(Integer i) {
        importErrors = i;
    }
    @Override
    public void incrementErrors() {
        importErrors++;
    }
    @Override
    public void decrementErrors() {
        importErrors--;
    }
    @Override
    public void registerXmlParser() {
    	Provision.getInstance().addImporter(xmlDocTypeTagDietaryReference_c, getInstance());
    }
    @Override
	public String getProvisioningXmlFilename() {
		return ProvisionIf.getXmlProvisionDirectory() +
        		ProvisionIf.getDietaryReferenceFilename("");
	}
    @Override
    public List<? extends XmlImportable> importXml(String fileName) {
        List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
        if (ios.size() > 0) {
            List<DietaryReference> drs = ios.stream().map(e -> (DietaryReference) e).collect(Collectors.toList());
            drs.forEach(dr -> dr.save());
            ControllerIf.fireEvent(AppEvent.DIETARY_REFERENCES_CHANGED, drs);
        }
        return ios;
    }
    @Override
    public void postImportProcessing() {
    	populate();
    }
    @Override
    public List<? extends XmlImportable> importEssenseXml(InputStream is) {
        // Container used to keep track of created objects.
        List<DietaryReference> drs = new ArrayList<DietaryReference>();
        // control variables
        Integer version = null;
        // xml parser variables
        XMLEvent xmlEvent = null;
        // Set when the root end tag is seen. Both loops test it, so reading stops there even if
        // more events follow.
        Boolean finished = false;
        // StAX parser variables
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing joins adjacent character data into a single event, so a text value is not
        // split across several events.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        // Disabling external entities stops the parser from resolving entity references to outside
        // resources while it reads the file.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The error count is reset for each parse, so it only reflects the current file.
        importErrors = 0;
        if (is == null) {
            logger_c.warn("Unable to read null input stream");
        } else {
            try {
                // Collects the entries from every driNutrient element. The linked set drops
                // duplicates and keeps the order in which entries were first parsed.
                Set<DriDemographical> driNutrientIfs = new LinkedHashSet<DriDemographical>();
                XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
                // The outer loop only looks for the root start tag. Anything before it is ignored.
                while (!finished && xmlEventReader.hasNext()) {
                    xmlEvent = xmlEventReader.nextEvent();
                    String tag = null;
                    if (xmlEvent.isStartElement()) {
                        tag = XmlImportable.readStartTag(xmlEvent);
                        // The root tag match ignores case, while the child tags below are matched
                        // exactly.
                        if (tag.equalsIgnoreCase(xmlDocTypeTagDietaryReference_c)) {
                            logParseStarted(xmlDocTypeTagDietaryReference_c);
                            // The inner loop reads the children of the root. Each sub-parser
                            // receives the shared reader and reads from the same event stream.
                            while (!finished && xmlEventReader.hasNext()) {
                                xmlEvent = xmlEventReader.nextEvent();
                                if (xmlEvent.isStartElement()) {
                                    tag = XmlImportable.readStartTag(xmlEvent);
                                    if (tag.equals("groups")) {
                                    	DriContainer.parseXMLGroups(this, xmlEventReader);
                                    } else
                                    if (tag.equals("populations")) {
                                        Population.parseXML(this, xmlEventReader);
                                    } else
                                    if (tag.equals("driNutrient")) {
                                        // addAll merges this element's entries into the set, so
                                        // several driNutrient elements in one file are combined.
                                        driNutrientIfs.addAll(DriContainer.parseXML(this, xmlEventReader));
                                    } else
                                    if (tag.equals("version")) {
	                                    // The version value is read from the reader when its
	                                    // element is met.
	                                    version = importVersion(xmlEventReader);
                                    } else {
                                        if (xmlEvent.isEndElement()) {
                                            if (logger_c.isWarnEnabled()) {
                                                logger_c.warn("Unexpected end element, {}, in {} XML import",
                                                        XmlImportable.readEndTag(xmlEvent), xmlDocTypeTagDietaryReference_c);
                                            }
                                        }
                                    }
                                } else {
                                    if (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);
                                        // The end of the root element completes the import. Only
                                        // at this point are the collected entries handed to
                                        // DriContainer, and only if at least one was read.
                                        if (tag.equals(xmlDocTypeTagDietaryReference_c)) {
                                            finished = true;
                                            if (driNutrientIfs.size() > 0) {
                                                DriContainer.getInstance().setDriNutrientIfs(driNutrientIfs);
                                                // Marks the object resident before it is returned,
                                                // so callers receive an object flagged as loaded.
                                                setResident(true);
                                                drs.add(this);
                                            }
                                            logParseFinished(xmlDocTypeTagDietaryReference_c);
                                        } else
                                        if (tag.equals("driNutrient")) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (XMLStreamException e) {
                // A stream error is logged and not rethrown, so the method falls through and
                // returns whatever is in drs, which is empty unless the root end tag was already
                // reached.
                Utility.logException(e);
            }
        }
        return drs;
    }
    @Override
    public void load(Boolean greenField) {
        if (greenField) {
            List<? extends XmlImportable> ios = importProvisioningXml();
            // Every imported object is cast to DietaryReference before being passed on as Managed.
            List<? extends Managed> drs = ios.stream().map(e -> (DietaryReference) e).collect(Collectors.toList());
            exportToDb(drs);
            ControllerIf.fireEvent(AppEvent.DIETARY_REFERENCES_CHANGED, drs);
        } else {
            importFromDb();
        }
        // Platform.runLater queues the work on the JavaFX thread and returns at once, which needs
        // the JavaFX toolkit to be running.
        Platform.runLater(() -> populateDailyValues());
    }
    @Override
    public void importFromDb() {
        if (logger_c.isDebugEnabled()) {
            dumpDbCounts();
        }
		DriContainer.getInstance();
    }
    @Override
    public void exportToDb(List<? extends Managed> ms) {
        Managed.super.exportToDb(ms);
        if (!ms.isEmpty() && logger_c.isDebugEnabled()) {
            Integer driDemographicalCount = dumpDbCounts();
            DriContainer dc = DriContainer.getInstance();
            Set<DriDemographical> drins = dc.getDriNutrientIfs();
            // The set can be null when nothing has been imported into the container, so the log
            // line is skipped in that case.
            if (drins != null) {
                logger_c.debug(MessageFormat.format(TextI18n.getString(
                    "Controller.EXPORTED_TO_DATABASE"),
                    DriDemographical.title_c,
                    drins.size(),
                    driDemographicalCount
                ));
            }
        }
    }
    /**
     * Fills the singleton's maps, then at trace level logs their sizes. It acts on getInstance(),
     * not on any particular object.
     */
    public static void populate() {
        DietaryReference.getInstance().populateDailyValues();
        if (logger_c.isTraceEnabled()) {
            traceStats();
        }
    }
    /**
     * Only logs map sizes at trace level. The maps themselves are left as they are.
     */
    public static void depopulate() {
        if (logger_c.isTraceEnabled()) {
            traceStats();
        }
    }
    /**
     * Reads the maps of the singleton, so calling it forces the singleton into existence if it was
     * not there.
     */
    private static void traceStats() {
        DietaryReference dr = DietaryReference.getInstance();
        if (logger_c.isTraceEnabled()) {
            logger_c.trace("Counts: nutrientToRootMap = {}, nutrientDriMap = {}",
                    dr.nutrientToRootMap.size(),
                    dr.nutrientDriMap.size()
            );
        }
    }
    /**
     * Returns 0 unless debug is on, because the DB counts are only gathered inside that check. The
     * result is the sum of the five nutrient group counts, without the DietaryReference and
     * DriContainer counts that are also logged.
     */
    private Integer dumpDbCounts() {
        Integer driDemographicalCount = 0;
        if (logger_c.isDebugEnabled()) {
            Integer driCaloriesCount = DriCalories.getAll().size();
            Integer driMacroNutrientsCount = DriMacroNutrients.getAll().size();
            Integer driMineralsCount = DriMinerals.getAll().size();
            Integer driVitaminsCount = DriVitamins.getAll().size();
            Integer driAminoAcidsCount = DriAminoAcids.getAll().size();
            logger_c.debug("Number in database: <{}, {}>, <{}, {}>, <{}, {}>, <{}, {}>, <{}, {}>, <{}, {}>, <{}, {}>",
                title_c, DietaryReference.getCount(),
                DriContainer.title_c, DriContainer.getAll().size(),
                DriCalories.title_c, driCaloriesCount,
                DriMacroNutrients.title_c, driMacroNutrientsCount,
                DriMinerals.title_c, driMineralsCount,
                DriVitamins.title_c, driVitaminsCount,
                DriAminoAcids.title_c, driAminoAcidsCount
            );
            // For example, group counts of 1, 2, 3, 4 and 5 give 15.
            driDemographicalCount = (driCaloriesCount +
                    driMacroNutrientsCount + driMineralsCount +
                    driVitaminsCount + driAminoAcidsCount);
        }
        return driDemographicalCount;
    }
    /**
     * Logs every entry of both maps at info level. The maps must already exist, which getInstance
     * guarantees.
     */
    public void dumpCore() {
        if (logger_c.isInfoEnabled()) {
            logger_c.info("***** " + class_c.getSimpleName() + ": nutrientToRootMap = *****");
            nutrientToRootMap.entrySet().forEach(e ->
                logger_c.info("k = {}, v = {}", e.getKey(), e.getValue())
            );
            logger_c.info("***** " + class_c.getSimpleName() + ": nutrientDriMap = *****");
            nutrientDriMap.entrySet().forEach(e ->
                logger_c.info("k = {}, v = {}", e.getKey(), e.getValue())
            );
        }
    }
    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public Amount getNutrientDailyValue(String nurtrientDescriptor) {
        Amount amount = null;
        if (Strings.isNotBlank(nurtrientDescriptor)) {
            String dvRoot = getRoot(nurtrientDescriptor);
            if (dvRoot == null) dvRoot = nurtrientDescriptor;
            amount = getNutrientDvAmount(dvRoot);
            if (amount == null && logger_c.isDebugEnabled()) {
                logger_c.debug("nurtrientDescriptor = {}, dvRoot = {}, nutrientToRootMap = {}, nutrientDriMap = {}",
                    nurtrientDescriptor, dvRoot,
                    nutrientToRootMap.entrySet(),
                    nutrientDriMap.entrySet()
                );
            }
        }
        return amount;
    }
    @Override
    public void untether() {
        depopulate();
        singleInstance = null;
    }
    /**
     * TreeMap keeps the keys sorted, which orders the map dumps and toString output. Any maps
     * already set are replaced by empty ones.
     */
    private void initialize() {
        nutrientDriMap = new TreeMap<String, Dri>();
        nutrientToRootMap = new TreeMap<String, String>();
    }
    /**
     * volatile makes the fully built instance visible to threads that read it outside the
     * synchronized block.
     */
    private static volatile DietaryReference singleInstance = null;
    /**
     * Double-checked locking: only the first callers take the class lock. Inside it the vertex is
     * read from the store by its singleton descriptor, created and stamped if absent, and then
     * given new empty maps either way.
     */
    public static DietaryReference getInstance() {
        // this construct avoids excessive synchronization once the singleInstance is
        // validated.
        if (singleInstance == null) {
            synchronized (class_c) {
                if (singleInstance == null) {
                    singleInstance = get(); // attempt a retrieve from persistent store
                    if (singleInstance == null) {
                        singleInstance = create();
                        singleInstance.setDescriptor(singletonDescriptor_c);
                    }
                    // initialize() runs for both a loaded and a created vertex, because the maps
                    // are not persisted and must exist before any lookup.
                    singleInstance.initialize();
                }
            }
        }
        return singleInstance;
    }
    private static DietaryReference get() {
        return DbVertex.get(class_c, singletonDescriptor_c);
    }
    public static List<DietaryReference> getAll() {
        return DbVertex.getAll(class_c);
    }
    public static Long getCount() {
        return DbVertex.getDbCount(class_c);
    }
    public Map<String, Dri> getNutrientDriMap() {
        return nutrientDriMap;
    }
    public void setNutrientDriMap(Map<String, Dri> map) {
        this.nutrientDriMap = map;
    }
    @Override
    public Dri getNutrientDri(String descriptor) {
        Dri dri = null;
        if (Strings.isNotBlank(descriptor)) {
            String rootName = getRoot(descriptor);
            if (rootName == null) rootName = descriptor;
            dri = (Strings.isNotBlank(rootName)) ? nutrientDriMap.get(rootName.toUpperCase()) : null;
            if (dri == null && logger_c.isTraceEnabled()) {
                logger_c.trace("descriptor = {}, rootName = {}, nutrientToRootMap = {}, nutrientDriMap = {}",
                    descriptor, rootName,
                    nutrientToRootMap.entrySet(),
                    nutrientDriMap.entrySet()
                );
            }
        }
        return dri;
    }
    /**
     * Stores the Dri under the upper-cased name and returns the value it replaced, or null. Names
     * differing only in case therefore share one slot. A blank name or a null Dri is logged as an
     * error and nothing is stored, which is also how a failed dri.copy(...) result is handled.
     */
    private Dri addNutrientDri(String nutrientName, Dri dri) {
        Dri oldDri = null;
        if (Strings.isNotBlank(nutrientName) && dri != null) {
            oldDri = nutrientDriMap.put(nutrientName.toUpperCase(), dri);
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(
                    MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
                        "nutrientName", Utility.out(nutrientName),
                        "dri", Utility.out(dri)
                    )
                );
            }
        }
        return oldDri;
    }
    /**
     * Despite the parameter name, any descriptor can be passed, because getNutrientDri resolves it
     * to a root name itself.
     */
    public Amount getNutrientDvAmount(String rootName) {
        Dri dri = getNutrientDri(rootName);
        return (dri != null) ? dri.getDailyValue() : null;
    }
    public String getNutrientDriContent() {
        return nutrientDriMap.toString();
    }
    private Integer numNutrientsInDriMap() {
        return nutrientDriMap.size();
    }
    public Map<String, String> getNutrientToRootMap() {
        return nutrientToRootMap;
    }
    public void setNutrientToRootMap(Map<String, String> map) {
        this.nutrientToRootMap = map;
    }
    /**
     * Keys in this map are case-sensitive, unlike the upper-cased Dri map, so the descriptor must
     * match the stored spelling exactly.
     */
    public String getRoot(String nutrientDescriptor) {
        return nutrientToRootMap.get(nutrientDescriptor);
    }
    /**
     * Maps a descriptor to a root name and returns the previous root, or null. If either value is
     * blank, an error is logged and the map is left unchanged.
     */
    public String addRoot(String descriptor, String rootName) {
        String previousRoot = null;
        if (Strings.isNotBlank(descriptor) && Strings.isNotBlank(rootName)) {
            previousRoot = nutrientToRootMap.put(descriptor, rootName);
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(
                    MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
                        "descriptor", Utility.out(descriptor),
                        "rootName", Utility.out(rootName)
                    )
                );
            }
        }
        return previousRoot;
    }
    @Override
    public String toString() {
        return Lit.eol_c + Lit.eol_c +
            " Nutrient DV Amounts [" + numNutrientsInDriMap() + "]: " + getNutrientDriContent();
    }
    private static DietaryReference create() {
        return DbVertex.create(dbInitializer_c);
    }
    /**
     * Registers the label nutrients as their own roots, empties the Dri map, and then refills it
     * from the current user population. The clear removes entries left over from an earlier
     * population that the new one might not define. Groups are filled in a fixed order, so a later
     * put under the same upper-cased name would replace an earlier one.
     */
    public void populateDailyValues() {
        addRoot("Fat", "Fat");
        addRoot("Saturated Fat", "Saturated Fat");
        addRoot("Cholesterol", "Cholesterol");
        addRoot("Sodium", "Sodium");
        addRoot("Carbohydrate", "Carbohydrate");
        addRoot("Fiber", "Fiber");
        addRoot("Added Sugars", "Added Sugars");
        addRoot("Protein", "Protein");

        // Only the Dri map is cleared. Root entries are kept across runs, and re-adding them just
        // puts the same values again.
        nutrientDriMap.clear();

        DriContainer dc = DriContainer.getInstance();
        // All five groups read the same population, so the map reflects one population at a time.
        Population p = dc.getUserPopulation();
        populateCalorieDVs(p);
        populateMacroNutrientDVs(p);
        populateMineralDVs(p);
        populateVitaminDVs(p);
        populateAminoAcidDVs(p);
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("DRI map population completed");
        }
    }
    /**
     * Stores the calorie Dri under "Energy (KCAL)" and adds a copy under "Energy (KJ)", made with
     * the kilojoule-per-kilocalorie constant and the KJ unit. The KJ entry is only added if the
     * copy is not null. A missing calorie Dri is logged at debug level.
     */
    public void populateCalorieDVs(Population p) {
        Dri dri = DriCalories.getCalories(p);
        if(dri != null) {
            addNutrientDri("Energy (KCAL)", dri);
            Dri eDri;
            if((eDri = dri.copy("Energy (KJ)",
                    FoodUnitReference.kJoulePerKCalorie_c,
                    "KJ"
                    )
                    ) != null
                    ) {
                addNutrientDri("Energy (KJ)", eDri);
            }
        } else {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_IS_NULL"), "dri"
                ));
            }
        }
    }
    public void populateMacroNutrientDVs(Population p) {
        // Each macronutrient present is stored under its own name. Absent ones are skipped, so a
        // lookup for them returns null. The AMDR entries use separate keys from the plain
        // nutrients, so both kinds can coexist.
        DriMacroNutrients mns = DriMacroNutrients.getDriMacroNutrients(p);
        if (mns != null) {
            Dri dri = null;

            if ((dri = mns.getWater()) != null) addNutrientDri("Water", dri);
            if ((dri = mns.getProtein()) != null) addNutrientDri("Protein", dri);
            if ((dri = mns.getCarbohydrate()) != null) addNutrientDri("Carbohydrate", dri);
            if ((dri = mns.getFat()) != null) addNutrientDri("Fat", dri);
            if ((dri = mns.getLinoleicAcid()) != null) addNutrientDri("Linoleic Acid", dri);
            // The key begins with the Greek small letter alpha (U+03B1), so lookups must use that
            // character, not the word "alpha".
            if ((dri = mns.getAlphaLinolenicAcid()) != null) addNutrientDri("\u03B1-Linolenic Acid", dri);
            if ((dri = mns.getFiber()) != null) addNutrientDri("Fiber", dri);
            if ((dri = mns.getSaturatedFat()) != null) addNutrientDri("Saturated Fat", dri);
            if ((dri = mns.getAddedSugars()) != null) addNutrientDri("Added Sugars", dri);
            if ((dri = mns.getCholesterol()) != null) addNutrientDri("Cholesterol", dri);
            if ((dri = mns.getProteinAmdr()) != null) addNutrientDri("Protein AMDR", dri);
            if ((dri = mns.getCarbohydrateAmdr()) != null) addNutrientDri("Carbohydrate AMDR", dri);
            if ((dri = mns.getLipidAmdr()) != null) addNutrientDri("Lipid AMDR", dri);
            if ((dri = mns.getSaturatedFatAmdr()) != null) addNutrientDri("Saturated Fat AMDR", dri);
            if ((dri = mns.getAddedSugarsAmdr()) != null) addNutrientDri("Added Sugars AMDR", dri);
        } else {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_IS_NULL"), "mns"
                ));
            }
        }
    }
    public void populateMineralDVs(Population p) {
        // Each mineral present is stored under its plain name, and missing ones are skipped.
        DriMinerals ms = DriMinerals.getDriMinerals(p);
        if (ms != null) {
            Dri dri = null;
            // daily value items
            if ((dri = ms.getCalcium()) != null) addNutrientDri("Calcium", dri);
            if ((dri = ms.getChloride()) != null) addNutrientDri("Chloride", dri);
            if ((dri = ms.getChromium()) != null) addNutrientDri("Chromium", dri);
            if ((dri = ms.getCopper()) != null) addNutrientDri("Copper", dri);
            if ((dri = ms.getIodine()) != null) addNutrientDri("Iodine", dri);
            if ((dri = ms.getIron()) != null) addNutrientDri("Iron", dri);
            if ((dri = ms.getMagnesium()) != null) addNutrientDri("Magnesium", dri);
            if ((dri = ms.getManganese()) != null) addNutrientDri("Manganese", dri);
            if ((dri = ms.getMolybdenum()) != null) addNutrientDri("Molybdenum", dri);
            if ((dri = ms.getPhosphorus()) != null) addNutrientDri("Phosphorus", dri);
            if ((dri = ms.getPotassium()) != null) addNutrientDri("Potassium", dri);
            if ((dri = ms.getSelenium()) != null) addNutrientDri("Selenium", dri);
            if ((dri = ms.getSodium()) != null) addNutrientDri("Sodium", dri);
            if ((dri = ms.getZinc()) != null) addNutrientDri("Zinc", dri);

        } else {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_IS_NULL"), "ms"
                ));
            }
        }
    }
    public void populateVitaminDVs(Population p) {
        // Some vitamins are stored under several names that point to one Dri. For vitamins A, D
        // and E, a copy converted to the other unit is added as well, so both unit forms can be
        // found.
        DriVitamins vs = DriVitamins.getDriVitamins(p);
        if (vs != null) {
            DriContainer dc = DriContainer.getInstance();
            Dri dri = null;

            // NOTE: In the processing below, a tag, such as Vitamin A, per the DRIs, may be a different
            //       unit than the nutrient name tag from the food database, so the DRI is also
            //       translated to the other unit.

                    // daily value items
                    if ((dri = vs.getBiotin()) != null) addNutrientDri("Biotin", dri);
                    if ((dri = vs.getCholine()) != null) addNutrientDri("Choline", dri);

                    // Calculate Vitamin A units.
                    if ((dri = vs.getVitaminA()) != null) {
                        // The unit that DriContainer records for "Vitamin A" decides which key
                        // holds the original Dri. With MICROGRAM, the original goes under "Vitamin
                        // A" and an IU copy under "Vitamin A (IU)". With IU it is the other way
                        // round. Any other unit name adds neither key. The comparison ignores
                        // case.
                        if (dc.getUnitName("Vitamin A").equalsIgnoreCase("MICROGRAM")) {
                            addNutrientDri("Vitamin A", dri);
                            addNutrientDri(
                                    "Vitamin A (IU)",
                                    dri.copy(
                                            "Vitamin A (IU)",
                                            FoodUnitReference.VitA_IuPerUG_of_Retinol_c,
                                            "IU"
                                    )
                            );
                        } else if (dc.getUnitName("Vitamin A").equalsIgnoreCase("IU")) {
                            addNutrientDri(
                                    "Vitamin A",
                                    dri.copy(
                                            "Vitamin A",
                                            FoodUnitReference.VitA_UGPerIU_of_Retinol_c,
                                            "MICROGRAM"
                                    )
                            );
                            addNutrientDri("Vitamin A (IU)", dri);
                        }
                    }

                    // Both keys hold the same Dri object, so a change made through one key is seen
                    // through the other. The same holds for the B2, B3, B5 and B9 pairs below.
                    if ((dri = vs.getThiamin()) != null) {
                        addNutrientDri("Vitamin B1", dri);
                        addNutrientDri("Thiamin", dri);
                    }
                    if ((dri = vs.getRiboflavin()) != null) {
                        addNutrientDri("Vitamin B2", dri);
                        addNutrientDri("Riboflavin", dri);
                    }
                    if ((dri = vs.getNiacin()) != null) {
                        addNutrientDri("Vitamin B3", dri);
                        addNutrientDri("Niacin", dri);
                    }
                    if ((dri = vs.getPantothenicAcid()) != null) {
                        addNutrientDri("Vitamin B5", dri);
                        addNutrientDri("Pantothenic Acid", dri);
                    }
                    if ((dri = vs.getVitaminB6()) != null) {
                        addNutrientDri("Vitamin B6", dri);
                    }
                    if ((dri = vs.getFolate()) != null) {
                        addNutrientDri("Vitamin B9", dri);
                        addNutrientDri("Folate", dri);
                    }
                    if ((dri = vs.getVitaminB12()) != null) {
                        addNutrientDri("Vitamin B12", dri);
                    }
                    if ((dri = vs.getVitaminC()) != null) {
                        addNutrientDri("Vitamin C", dri);
                    }

                    // Vitamin D is overloaded with both mcg and i.u. entries.
                    if ((dri = vs.getVitaminD()) != null) {
                        // Four keys are filled in each branch. In the MICROGRAM branch, "Vitamin
                        // D" keeps the original and the D2 + D3 key gets a copy with factor 1 in
                        // the same unit, while both IU keys get copies made with the
                        // IU-per-microgram constant. The IU branch swaps the roles and uses the
                        // microgram-per-IU constant for the D2 + D3 key.
                        if (dc.getUnitName("Vitamin D").equalsIgnoreCase("MICROGRAM")) {
                            addNutrientDri("Vitamin D", dri);
                            addNutrientDri(
                                    "Vitamin D (IU)",
                                    dri.copy(
                                            "Vitamin D (IU)",
                                            FoodUnitReference.VitD_IuPerUG_c,
                                            "IU"
                                    )
                            );
                            // Add tags used in the processing for the db
                            addNutrientDri(
                                    "Vitamin D (D2 + D3)",
                                    dri.copy(
                                            "Vitamin D (D2 + D3)",
                                            1f,
                                            dc.getUnitName("Vitamin D")
                                    )
                            );
                            addNutrientDri(
                                    "Vitamin D (D2 + D3), International Units",
                                    dri.copy(
                                            "Vitamin D (D2 + D3), International Units",
                                            FoodUnitReference.VitD_IuPerUG_c,
                                            "IU"
                                    )
                            );
                        } else if (dc.getUnitName("Vitamin D").equalsIgnoreCase("IU")) {
                            addNutrientDri("Vitamin D", dri);
                            addNutrientDri(
                                    "Vitamin D (IU)",
                                    dri.copy(
                                            "Vitamin D (IU)",
                                            1f,
                                            "IU"
                                    )
                            );
                            // Add tags used in the processing for the db
                            addNutrientDri(
                                    "Vitamin D (D2 + D3)",
                                    dri.copy(
                                            "Vitamin D (D2 + D3)",
                                            FoodUnitReference.VitD_UGPerIu_c,
                                            "MICROGRAM"
                                    )
                            );
                            addNutrientDri(
                                    "Vitamin D (D2 + D3), International Units",
                                    dri.copy(
                                            "Vitamin D (D2 + D3), International Units",
                                            1f,
                                            "IU"
                                    )
                            );
                        }
                    }

                    // The original Dri is kept under "Vitamin E", and an IU copy made with the
                    // d-alpha-tocopherol constant is added next to it.
                    if ((dri = vs.getVitaminE()) != null) {
                        addNutrientDri("Vitamin E", dri);
                        addNutrientDri(
                                "Vitamin E (IU)",
                                dri.copy(
                                        "Vitamin E (IU)",
                                        FoodUnitReference.VitE_IuPerMG_of_dAlphaTocopherol_c,
                                        "IU"
                                )
                        );
                    }
                    if ((dri = vs.getVitaminK()) != null) {
                        addNutrientDri("Vitamin K", dri);
                    }
        } else {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_IS_NULL"), "vs"
                ));
            }
        }
    }
    public void populateAminoAcidDVs(Population p) {
        // Every amino acid present is copied with the preference weight in the factor position
        // that the calorie and vitamin copies use for conversion constants, and with the unit MG.
        // So the stored values depend on the weight at the time of population, and a weight change
        // only shows after populateDailyValues runs again.
        DriAminoAcids aas = DriAminoAcids.getDriAminoAcids(p);
        if (aas != null) {
            Float weight = Preference.getInstance().getWeight().floatValue();
            Dri dri = null;
            if ((dri = aas.getAlanine()) != null) addNutrientDri("Alanine", dri.copy("Alanine", weight, "MG"));
            if ((dri = aas.getArginine()) != null) addNutrientDri("Arginine", dri.copy("Arginine", weight, "MG"));
            if ((dri = aas.getAsparticAcid()) != null) addNutrientDri("Aspartic Acid", dri.copy("Aspartic Acid", weight, "MG"));
            if ((dri = aas.getCysteine()) != null) addNutrientDri("Cysteine", dri.copy("Cysteine", weight, "MG"));
            if ((dri = aas.getGlutamicAcid()) != null) addNutrientDri("Glutamic Acid", dri.copy("Glutamic Acid", weight, "MG"));
            if ((dri = aas.getGlutamine()) != null) addNutrientDri("Glutamine", dri.copy("Glutamine", weight, "MG"));
            if ((dri = aas.getGlycine()) != null) addNutrientDri("Glycine", dri.copy("Glycine", weight, "MG"));
            if ((dri = aas.getHistidine()) != null) addNutrientDri("Histidine", dri.copy("Histidine", weight, "MG"));
            if ((dri = aas.getHydroxyproline()) != null) addNutrientDri("Hydroxyproline", dri.copy("Hydroxyproline", weight, "MG"));
            if ((dri = aas.getIsoleucine()) != null) addNutrientDri("Isoleucine", dri.copy("Isoleucine", weight, "MG"));
            if ((dri = aas.getLeucine()) != null) addNutrientDri("Leucine", dri.copy("Leucine", weight, "MG"));
            if ((dri = aas.getLysine()) != null) addNutrientDri("Lysine", dri.copy("Lysine", weight, "MG"));
            if ((dri = aas.getMethionine()) != null) addNutrientDri("Methionine", dri.copy("Methionine", weight, "MG"));
            if ((dri = aas.getMethionineCysteine()) != null) addNutrientDri("MethionineCysteine", dri.copy("MethionineCysteine", weight, "MG"));
            if ((dri = aas.getPhenylalanine()) != null) addNutrientDri("Phenylalanine", dri.copy("Phenylalanine", weight, "MG"));
            if ((dri = aas.getPhenylalanineTyrosine()) != null) addNutrientDri("PhenylalanineTyrosine", dri.copy("PhenylalanineTyrosine", weight, "MG"));
            if ((dri = aas.getProline()) != null) addNutrientDri("Proline", dri.copy("Proline", weight, "MG"));
            if ((dri = aas.getSerine()) != null) addNutrientDri("Serine", dri.copy("Serine", weight, "MG"));
            if ((dri = aas.getThreonine()) != null) addNutrientDri("Threonine", dri.copy("Threonine", weight, "MG"));
            if ((dri = aas.getTryptophan()) != null) addNutrientDri("Tryptophan", dri.copy("Tryptophan", weight, "MG"));
            if ((dri = aas.getTyrosine()) != null) addNutrientDri("Tyrosine", dri.copy("Tyrosine", weight, "MG"));
            if ((dri = aas.getValine()) != null) addNutrientDri("Valine", dri.copy("Valine", weight, "MG"));
        } else {
            if (logger_c.isDebugEnabled()) {
                logger_c.debug(MessageFormat.format(
                    TextI18n.getString("System.PARAMETER_IS_NULL"), "aas"
                ));
            }
        }
    }
    public void populateAntioxidantDVs(Population p) {
    }
    /**
     * If the <tt>descriptor</tt> refers to a nutrient that has a Daily Value and the
     * <tt>absAmount</tt> parameter is not null, then the result represents what percent of
     * the daily value the <tt>absAmount</tt> is, expressed as a <tt>text</tt> with a
     * color appropriate for the context defined by the DRI's upper and lower limits.  <br><br>
     * If no percent can be calculated, then the <tt>unknownTag</tt> text is used
     * as the result <tt>text</tt>.
     *
     * @param descriptor is the unique descriptor of the nutrient.
     * @param absAmount  is the absolute amount of the nutrient that the new PDV is to be
     *                   calculated for.
     * @param unknownTag is the tag that is used as the label when no daily value is identified.
     * @return a {@link Text} item as the new PDV.  This is a
     * comparison value, where 100% means that the <tt>absAmount</tt>
     * has the same meaning as the DRV.
     */
    public Text getNutrientDailyValuePercent(String descriptor, Amount absAmount, String unknownTag) {
        // The fallback result is a new Text built from unknownTag, unless the tag is null or
        // exactly "unk", in which case the shared unknownText_c is used. Every path that cannot
        // compute a percent returns this fallback.
        Text result = (unknownTag != null && !unknownTag.equals("unk"))
                ? ControllerIf.createText(unknownTag, null)
                : ControllerIf.unknownText_c;
        if (absAmount != null) {
            Amount dvAmount = null;
            Dri dri = getNutrientDri(descriptor);
            // The percent is only computed when there is both a Dri and a daily value. Otherwise
            // this is logged at debug level and the fallback is kept.
            if (dri != null && (dvAmount = dri.getDailyValue()) != null) {
                Float dvPercent = null;
                Boolean belowLowerLimit = false;
                Boolean aboveUpperLimit = false;
                // Note that the thing being measured here is the absolute amount,
                // wrst the DV amount.
                Float dvQuantity = dvAmount.getValue().floatValue();
                Amount llAmount = dri.getLowerLimit();
                Amount ulAmount = dri.getUpperLimit();
                // A zero daily value is rejected before any division and logged as an error, and
                // the fallback is kept.
                if (dvQuantity != 0) {
                    // With compatible units, the percent comes from Amount.calculatePercent. The
                    // limit checks divide the amount by each limit. For example, 120 mg against a
                    // lower limit of 150 mg gives 0.8, so the amount is below the lower limit.
                    // Against an upper limit of 100 mg it gives 1.2, so it is above the upper
                    // limit.
                    if (dvAmount.isCompatible(absAmount)) {
                        dvPercent = absAmount.calculatePercent(dvAmount);
                        if (llAmount != null) {
                            belowLowerLimit = absAmount.divide(llAmount).getFloatValue() < 1f;
                        }
                        // The descriptor "Magnesium, Mg" never gets the upper-limit check, so it
                        // is never colored crimson.
                        if (ulAmount != null && !"Magnesium, Mg".equals(descriptor)) {
                            aboveUpperLimit = absAmount.divide(ulAmount).getFloatValue() > 1f;
                        }
                    } else {
                        // Special handling for water is needed.
                        if ("Water".equalsIgnoreCase(descriptor)) {
                            // Water is handled only when the amount is in grams and the daily
                            // value in liters. Grams are divided by the grams-per-liter constant
                            // and multiplied by 100, so dividing by the liter DV gives a percent
                            // directly. The limit checks divide by 100 again, which takes the
                            // value back to liters before comparing it with the limits.
                            if (absAmount.in(Units.GRAM) &&
                                    dvAmount.in(UnitHelper.getUnit(FoodUnitReference.unitNameLiterCap_c))
                            ) {
                                // grams converted to liters, scaled by 100 for the percent
                                Float absQuantity = absAmount.getValue().floatValue() * 100f / FoodUnitReference.gramsPerLiter_c;
                                dvPercent = absQuantity / dvQuantity;
                                if (llAmount != null) {
                                    belowLowerLimit = (absQuantity / 100f / llAmount.getValue().floatValue()) < 1f;
                                }
                                if (ulAmount != null) {
                                    aboveUpperLimit = (absQuantity / 100f / ulAmount.getValue().floatValue()) > 1f;
                                }
                            }
                        } else {
                            if (logger_c.isErrorEnabled()) {
                                logger_c.error("Nutrient, {}, has incompatible units for DRI value, {}, and absolute value, {}",
                                        descriptor, dvAmount.getUnit(), absAmount.getUnit());
                            }
                        }
                    }
                    // Crimson (above the upper limit) takes precedence over blue (below the lower
                    // limit). A null color leaves the text at its default color.
                    if (dvPercent != null) {
                        Color c = (aboveUpperLimit)
                                ? Color.CRIMSON : ((belowLowerLimit) ? Color.BLUE : null);
                        result = ControllerIf.createText(formatPDV(dvPercent, unknownTag), c);
                    }
                    if (logger_c.isTraceEnabled() && dvPercent != null) {
                        logger_c.trace("descriptor = {}, amount: abs = {}, dv = {}, %dv = {}, result = {}",
                                descriptor, absAmount, dvAmount, dvPercent, result);
                    }
                } else {
                    if (logger_c.isErrorEnabled()) {
                        logger_c.error("Nutrient, {}, DRI should not be zero", descriptor);
                    }
                }
            } else {
                if (logger_c.isDebugEnabled()) {
                    logger_c.debug("Nutrient, {}, either has no DRI ({}) or no daily value ({}) defined",
                            descriptor, dri, dvAmount);
                }
            }
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("Nutrient, {}, has null amount ", descriptor);
            }
        }
        return result;
    }
    /**
     * Formats a non-null percent with one decimal and a percent sign. For example, 45.67f gives
     * "45.7%". A null percent gives unknownTag, or "unk" when the tag is null.
     */
    public static String formatPDV(Float percentDV, String unknownTag) {
        String result;
        if (percentDV != null) {
            result = String.format("%.01f%%", percentDV);
        } else {
            result = ((unknownTag == null) ? "unk" : unknownTag);
        }
        return result;
    }
    /**
     * Delegates to DriContainer, which decides the defaults.
     */
    public DriSummary getDefaultDriSummary() {
        return DriContainer.getInstance().getDefaultDriSummary();
    }
    /**
     * The change event is only fired when DriContainer reports at least one discarded entry. Its
     * payload is a one-element list holding this object.
     */
    public void discardDrvs(Population population) {
        if (DriContainer.getInstance().discardDrvs(population) > 0) {
            ControllerIf.fireEvent(AppEvent.DIETARY_REFERENCES_CHANGED, new ArrayList<DietaryReference>(Arrays.asList(this)));
        }
    }

    /**
     * Child element names of the root element, read by createXmlDtd. The tags dispatched in
     * importEssenseXml must match these names.
     */
    static final QualifiedItem[] appDietaryReferenceItems_c = {
            new QualifiedItem("version", null),
            new QualifiedItem("groups", null),
            new QualifiedItem("populations", null),
            new QualifiedItem("driNutrient", null)
    };

    /**
     * The arrays below pair an element name with a DTD occurrence qualifier, where null adds no
     * qualifier. Each array lists the children of the element named where it is passed in
     * createXmlDtd.
     */
    static final QualifiedItem[] populationItems_c = {
            new QualifiedItem("group", null),
            new QualifiedItem("ageRange", null)
    };
    static final QualifiedItem[] ageItems_c = {
            new QualifiedItem("minimum", null),
            new QualifiedItem("maximum", null),
            new QualifiedItem("unitName", null)
    };
    /**
     * The five nutrient group elements allowed inside driNutrient. These are the same groups that
     * populateDailyValues reads.
     */
    static final QualifiedItem[] nutrientItems_c = {
            new QualifiedItem("calories", null),
            new QualifiedItem("driMacroNutrient", null),
            new QualifiedItem("driMineral", null),
            new QualifiedItem("driVitamin", null),
            new QualifiedItem("driAminoAcid", null)
    };

    /**
     * Shared by all five nutrient groups, so their XML structure is the same.
     */
    static final QualifiedItem[] nutrientGroupItems_c = {
            new QualifiedItem("sources", null),
            new QualifiedItem("units", null),
            new QualifiedItem("segments", null)
    };
    static final QualifiedItem[] unitItems_c = {
            new QualifiedItem("name", null),
            new QualifiedItem("unitName", null)
    };
    static final QualifiedItem[] segmentItems_c = {
            new QualifiedItem("populationName", null),
            new QualifiedItem("items", null)
    };
    /**
     * Only name is required in an item. The limits, the value and the comment are optional.
     */
    static final QualifiedItem[] itemItems_c = {
            new QualifiedItem("name", null),
            new QualifiedItem("lowerLimit", "?"),
            new QualifiedItem("value", "?"),
            new QualifiedItem("upperLimit", "?"),
            new QualifiedItem("comment", "?")
    };

}
