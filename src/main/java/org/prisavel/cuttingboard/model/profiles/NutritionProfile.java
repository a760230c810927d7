/*
 * Stores one food's nutrition profile as a graph vertex and lets it be edited, imported, exported
 * and printed. The vertex holds descriptive properties (an id kept under "oid", descriptor, data
 * type, ingredients, brand owner, GTIN/UPC, source) and owns a Nutrition vertex through an owns
 * link. Edits go through a NutritionProfileData request: createDataRequest fills it from the
 * vertex, and save writes its non-null values back, gives a non-resident profile a new id, saves,
 * and fires PROFILE_ADDED or PROFILE_CHANGED. importEssenseXml parses a profiles document with
 * StAX into new vertices, exportEssenceXml and createXmlDtd write the matching XML, and
 * generatePdf draws the profile as tables. The export filename, object id counter, XML writer and
 * export context are static, so every instance shares them, and a lazily built singleton is the
 * instance registered as the XML importer.
 */
package org.prisavel.cuttingboard.model.profiles;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.contexts.requests.NutritionProfileData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.Profiled;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vandeseer.easytable.structure.Table;

/**
 * A Ferma-framed vertex that implements the configuration, profile, managed-object and singleton
 * interfaces; most instance state lives in vertex properties rather than Java fields, so values
 * read back only after being set on the vertex.
 */
@GraphElement
public class NutritionProfile extends DbVertex
        implements NutritionProfileCoIf, Profiled, Managed, SingletonIf {
    /**
     * Shared by all instances: setExportFilename on any profile changes what getExportFilename
     * returns on every other one.
     */
    private static String exportFilename = "";
    /**
     * Static counter behind getNextObjectId and setObjectId; it is separate from the per-vertex
     * pId stored under "oid".
     */
    private static Integer objectId = 0;
    /**
     * One writer shared by every instance, set through setXMLEventWriter before the export calls
     * that write through it.
     */
    private static XMLEventWriter xmlEventWriter = null;

    /**
     * One export context shared by every profile; generatePdf reads its current Y to place the
     * next table and stores the Y left after drawing, so profiles printed in sequence stack down
     * the page.
     */
    private static ExportContext exportContext = ExportContext.create();

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    /**
     * The lookup class of a static initializer is the enclosing class, so this is
     * NutritionProfile.class without repeating the literal.
     */
    public static final Class<NutritionProfile> class_c = (Class<NutritionProfile>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    @Override
    public String getTitle() {
        return title_c;
    }

    /**
     * The simple class name "NutritionProfile", used as the title in logs, alerts and import error
     * messages.
     */
    public static final String title_c = class_c.getSimpleName();
    public static final String managedObject_c = "Nutrition Profile";
    /**
     * Element name for a single profile: the simple class name with its first letter lowered by
     * LanguageReference.decapitalize.
     */
    private static final String xmlTagNutritionProfile_c = LanguageReference.decapitalize(class_c.getSimpleName());
    /**
     * Element name of the enclosing profiles document, taken from ProvisionIf; the importer
     * registration, import parsing and DTD all use it.
     */
    private static final String xmlTagNutritionProfiles_c = ProvisionIf.getNutritionProfilesXmlDocType();

    @Override
    public String getImportFilename(String qualifier) {
        return ProvisionIf.getFoodNutritionProfilesFilename(qualifier);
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
        // The export directory and filename are joined directly with no separator added, so any
        // separator has to be part of the directory string.
        Provision p = Provision.getInstance();
        return p.getExportDirectory() + ProvisionIf.getFoodNutritionProfilesFilename(qualifier);
    }

    private static String xmlDtd = null;

    @Override
    public String getXmlDtd() {
        // The DTD is built on first request and cached in a static, so later calls on any instance
        // return the same string.
        if (xmlDtd == null) {
            xmlDtd = createXmlDtd();
        }
        return xmlDtd;
    }

    @Override
    public String getClassElementName() {
        return xmlTagNutritionProfiles_c;
    }

    @Override
    public Integer getNextObjectId() {
        // Post-increment: with objectId at 5 this returns 5 and leaves the counter at 6.
        Integer objectId_ = objectId;
        objectId += 1;
        return  objectId_;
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
    public void untether() {
        // Drops the holder's reference; since the holder class is not initialized again,
        // getInstance returns null after this call.
        SingletonSupport.singleInstance = null;
    }

    /**
     * Holder-class idiom: the single instance is built when SingletonSupport is first touched,
     * which the JVM's class initialization does once and thread-safely.
     */
    private static class SingletonSupport {
        private static NutritionProfile singleInstance = new NutritionProfile();
    }

    public static NutritionProfile getInstance() {
        return SingletonSupport.singleInstance;
    }

    @Override
    public String toString() {
        return getDescriptor();
    }

    public static NutritionProfile create() {
        // Every vertex made here passes through dbInitializer_c, so it starts with the default
        // descriptor, pId -1 and empty text properties.
        return DbVertex.create(dbInitializer_c);
    }

    public static NutritionProfile create(String descriptor, Integer pId) {
        NutritionProfile np = create();
        // A blank descriptor leaves the default set by the initializer instead of overwriting it.
        if (Strings.isNotBlank(descriptor)) {
            np.setDescriptor(descriptor);
        }
        np.setPId(pId);
        return np;
    }

    /**
     * Builds a complete profile from parsed import values: the vertex with its text properties
     * plus a new Nutrition vertex from the portion and nutrient maps, linked as an owned
     * possession.
     */
    private static NutritionProfile create(Integer pId, String descriptor, String state,
                                           String dataType, String ingredients,
                                           String brandOwner, String gtinUpc,
                                           Map<String, Amount> portions, Map<String, FoodNutrient> nutrients) {
        NutritionProfile np = NutritionProfile.create(descriptor, pId);
        np.setDataType(dataType);
        np.setIngredients(ingredients);
        np.setBrandOwner(brandOwner);
        np.setGtinUpc(gtinUpc);
        Nutrition n = Nutrition.create(descriptor, state, portions, nutrients);
        np.addOwnsLink(n);
        return np;
    }

    @Override
    public <D extends DataRequestIf> D getDataRequest() {
        // Returns the request already attached to the vertex if there is one; only otherwise is a
        // new one built from the current property values.
        NutritionProfileData dr = (NutritionProfileData) super.getDataRequest();
        if (dr == null) {
            dr = createDataRequest();
        }
        return (D) dr;
    }

    @Override
    public NutritionProfileData createDataRequest() {
        NutritionProfileData dr = new NutritionProfileData();
        // The request is attached before it is filled, so a later getDataRequest returns this same
        // object rather than building another.
        this.setDataRequest(dr);
        dr.setMoClass(class_c);
        String descriptor = this.getDescriptor();
        // Old and new descriptor both start as the current descriptor; editing changes only the
        // new one.
        dr.setOldDescriptor(descriptor);
        dr.setDescriptor(descriptor);
        dr.setDataType(this.getDataType());
        dr.setIngredients(this.getIngredients());
        dr.setBrandOwner(this.getBrandOwner());
        dr.setGtinUpc(this.getGtinUpc());
        NutritionData nData;
        Nutrition n = this.getNutrition();
        // With no owned Nutrition the request gets an empty NutritionData instead of null.
        nData = (n == null) ? NutritionData.create() : n.createData();
        dr.setNutrition(nData);
        return dr;
    }

    /**
     * For a profile not yet in the graph: the request is not attached to any vertex, and a blank
     * descriptor is replaced by the singleton's default descriptor.
     */
    public static NutritionProfileData createDataRequest(String descriptor) {
        NutritionProfileData dr = new NutritionProfileData();
        dr.setMoClass(class_c);
        String d = (Strings.isBlank(descriptor)) ? getInstance().getDefaultDescriptor() : descriptor;
        dr.setOldDescriptor(d);
        dr.setDescriptor(d);
        NutritionData nd = NutritionData.create();
        dr.setNutrition(nd);
        return dr;
    }

    @Override
    public String getDescriptor() {
        return super.getDescriptor();
    }

    @Override
    public Integer getPId() {
        // The profile id lives in the "oid" property, the same key used by get(Integer),
        // getAllOrdered and getNextAvailableId.
        return (Integer) getProperty("oid");
    }

    @Override
    public void setPId(Integer id) {
        setProperty("oid", id);
    }

    public String getSuperClass() {
        // Set to Profiled.className_c by the initializer for every created vertex.
        return getProperty("superClass");
    }

    public void setSuperClass(String className) {
        setProperty("superClass", className);
    }

    @Override
    public String getDataType() {
        return getProperty("dataType");
    }

    @Override
    public void setDataType(String dataType) {
        setProperty("dataType", dataType);
    }

    @Override
    public String getIngredients() {
        // Ingredients are stored under "ingredientNames", not "ingredients", although the XML
        // element is named "ingredients".
        return getProperty("ingredientNames");
    }

    @Override
    public void setIngredients(String ingredients) {
        setProperty("ingredientNames", ingredients);
    }

    @Override
    public String getBrandOwner() {
        return getProperty("brandOwner");
    }

    @Override
    public void setBrandOwner(String brandOwner) {
        setProperty("brandOwner", brandOwner);
    }

    @Override
    public String getGtinUpc() {
        return getProperty("gtinUpc");
    }

    @Override
    public void setGtinUpc(String gtinUpc) {
        setProperty("gtinUpc", gtinUpc);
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
    public Nutrition getNutrition() {
        // The nutrition is not a property but the Nutrition vertex this profile owns, found
        // through getPossession; it is null until one is linked.
        return getPossession(Nutrition.class);
    }

    @Override
    public <N extends NutritionCoIf> void setNutrition(N other) {
        // Accepts either a Nutrition vertex, whose maps come from its clone methods, or a
        // NutritionData request, whose maps are used as returned; any other argument, including
        // null, fails instanceof and leaves the nutrition untouched.
        Boolean success = true;
        Map<String, Amount> ps = null;
        Map<String, FoodNutrient> ns = null;
        if (other instanceof Nutrition) {
            Nutrition n = (Nutrition) other;
            ps = n.clonePortions();
            ns = n.cloneNutrients();
        } else if (other instanceof NutritionData) {
            NutritionData nd = (NutritionData) other;
            ps = nd.getPortionMap();
            ns = nd.getNutrientMap();
        }
        else {
            success = false;
        }
        if (success) {
            Nutrition current = getNutrition();
            // With no owned Nutrition a new one is created with a null state and linked; otherwise
            // the existing vertex is updated in place, so a profile never gains a second Nutrition
            // through this path.
            if (current == null) {
                current = Nutrition.create(getDescriptor(), null, ps, ns);
                addOwnsLink(current);
            } else {
                current.update(ps, ns);
            }
        }
    }

    public void setNutrition(Amount portion, Collection<NutritionCoIf.NutrientComponents> nutrients) {
        // Same create-or-update rule as the overload above, but for a single portion and a
        // collection of nutrient components; the update passes null as its first argument.
        Nutrition n = getNutrition();
        if (n == null) {
            n = Nutrition.create(getDescriptor(), null, portion, nutrients);
            addOwnsLink(n);
        } else {
            n.update(null, portion, nutrients);
        }
    }

    /**
     * Copies properties from rhs field by field; the nutrition goes through setNutrition, so an
     * existing Nutrition here is updated rather than replaced.
     */
    public NutritionProfile copy(NutritionProfile rhs) {
        setPId(rhs.getPId());
        setDescriptor(rhs.getDescriptor());
        setSource(rhs.getSource());
        setDataType(rhs.getDataType());
        setIngredients(rhs.getIngredients());
        setBrandOwner(rhs.getBrandOwner());
        setGtinUpc(rhs.getGtinUpc());
        setNutrition(rhs.getNutrition());
        // rhs.getDataRequest creates a request on rhs if it had none, and that request object is
        // then attached to this vertex as well.
        setDataRequest(rhs.getDataRequest());
        return this;
    }

    /**
     * Picks an id for a new profile from the profiles ordered by "oid", treating the last one as
     * holding the highest id; for ids 1, 2 and 5 this returns 6. Only when that highest id is
     * Integer.MAX_VALUE does it scan for the first gap above zero.
     */
    private static Integer getNextAvailableId() {
        Integer nextAvailableId = null;
        List<NutritionProfile> nps = DbGraphIf.getOrdered(NutritionProfile.class, "oid");
        Integer idUsed;
        Integer count = nps.size();
        // An empty graph gives 0 here, so the first profile ever saved receives id 1.
        Integer lastIdUsed = (count == 0) ? 0 : nps.get(count - 1).getPId();
        // If the highest id is negative, for example only vertices still carrying the
        // initializer's -1, it counts as 0 and the result is 1.
        if (lastIdUsed < 0) {
            lastIdUsed = 0;
        }
        if (lastIdUsed < Integer.MAX_VALUE) {
            nextAvailableId = lastIdUsed + 1;
        } else {
            // find the first one available
            lastIdUsed = 0;
            Iterator<NutritionProfile> it = nps.iterator();
            // Gap scan: with ids 1, 2, 5 the step from 2 to 5 exceeds 1, so the result is 3 and
            // the loop stops.
            while (it.hasNext() && (nextAvailableId == null)) {
                idUsed = it.next().getPId();
                // negative ids are ignored
                if (idUsed > 0) {
                    if (((idUsed - lastIdUsed) > 1)) {
                        nextAvailableId = (lastIdUsed + 1);
                    } else {
                        lastIdUsed = idUsed;
                    }
                }
            }
            // just in case, make sure we aren't out of range
            if ((nextAvailableId == null) && (lastIdUsed < Integer.MAX_VALUE)) {
                nextAvailableId = (lastIdUsed + 1);
            }
        }
        return nextAvailableId;
    }

    public static NutritionProfile get(String descriptor) {
        return get(class_c, descriptor);
    }

    public static NutritionProfile get(Integer id) {
        // Matches the "oid" property exactly, so this finds the profile by its profile id, not by
        // its graph element id.
        return DbGraphIf.get(class_c, "oid", id);
    }

    public static NutritionProfile getStartsWith(String descriptor) {
        // Looks up the profile by a descriptor beginning with the given text.
        return DbGraphIf.getStartsWith(class_c, "descriptor", descriptor);
    }

    public static List<NutritionProfile> getAll() {
        return getAll(class_c);
    }

    public static List<NutritionProfile> getAllResident() {
        return getAllResident(class_c);
    }

    /**
     * Descriptors of the resident profiles only, in the order getAllResident returns them.
     */
    public static List<String> getAllResidentDescriptors() {
        return getAllResident(class_c).stream()
                .map(m -> m.getDescriptor())
                .collect(Collectors.toList());
    }

    public static List<NutritionProfile> getAllOrdered() {
        return DbGraphIf.getOrdered(class_c, "oid");
    }

    public static Collection<NutritionProfileCoIf> getNps() {
        // Upcasts each profile to its configuration interface so callers can work with
        // NutritionProfileCoIf without knowing the vertex class.
        return getAll().stream().map(e -> (NutritionProfileCoIf) e).collect(Collectors.toList());
    }

    public static Long getCount() {
        return getDbCount(class_c);
    }

    public static Collection<String> getDescriptors() {
        return getAll().stream().map(np -> np.getDescriptor()).collect(Collectors.toList());
    }

    @Override
    public String getPortionsText() {
        // Formats the owned Nutrition's portion map for display.
        return UiUtility.getPortionsAsString(getNutrition().getPortionMap());
    }

    /**
     * Tries the upper-cased unit name first and then the name as given; "cup" looks up "CUP" and
     * then "cup", and returns null if neither key exists.
     */
    public Float getPortionQuantity(String unitName) {
        Map<String, Amount> ps = getNutrition().getPortionMap();
        Amount amount = ps.get(unitName.toUpperCase());
        if (amount == null) {
            amount = ps.get(unitName);
        }
        Float quantity = (amount != null) ? amount.getValue().floatValue() : null;
        return quantity;
    }

    @Override
    public Boolean discard(Boolean notify) {
        NutritionProfileData dr = (NutritionProfileData) getDataRequest();
        if (dr != null) {
            dr.setMarkedForDeletion(Boolean.TRUE);
        }
        // The interface's discard runs first, then the owned Nutrition is discarded, and the
        // vertex itself last; only the interface and vertex results decide the return value.
        Boolean success = Profiled.super.discard(notify);
        Nutrition n = this.getNutrition();
        if (n != null) {
            n.discard(notify);
        }
        if (!super.discard(notify)) {
            success = false;
        }
        return success;
    }

    @Override
    public Boolean removalValidated() {
        // Always true: nothing checked here can block removal of a profile.
        Boolean validated = true;
        return validated;
    }

    @Override
    public Boolean save() {
        Boolean success = true;
        // Residency is captured before any change because it decides both whether a new id is
        // assigned and whether PROFILE_CHANGED or PROFILE_ADDED is fired.
        Boolean resident = isResident();
        NutritionProfileData dr = (NutritionProfileData) getDataRequest();
        if (dr != null) {
            String descriptor = dr.getDescriptor();
            // A blank descriptor keeps the current one; for the other fields only null is skipped,
            // so an empty string in the request clears the stored value.
            if (Strings.isNotBlank(descriptor)) {
                setDescriptor(descriptor);
            }
            if (dr.getDataType() != null) {
                setDataType(dr.getDataType());
            }
            if (dr.getIngredients() != null) {
                setIngredients(dr.getIngredients());
            }
            if (dr.getBrandOwner() != null) {
                setBrandOwner(dr.getBrandOwner());
            }
            if (dr.getGtinUpc() != null) {
                setGtinUpc(dr.getGtinUpc());
            }
            NutritionData nData = (NutritionData) dr.getNutrition();
            // The request's NutritionData goes through setNutrition; a null nutrition there fails
            // instanceof and changes nothing.
            setNutrition(nData);
            // a food of the same name that has no nutrition yet receives this profile's nutrition
            Food food = Food.get(descriptor);
            // The food receives the data only when it has no nutrition of its own, so food
            // nutrition already present is never replaced here.
            if ((food != null) && (food.getNutrition() == null)) {
                food.setNutrition(nData);
            }
            // Only a profile not yet resident gets a fresh id; a resident profile keeps the id it
            // already has.
            if (!resident) {
                setPId(getNextAvailableId());
            }
        } else {
            success = false;
        }
        // An invalid profile returns false without saving, alerting or firing an event, even
        // though the request values were already written to the vertex.
        Boolean isValid = isValid();
        if (isValid) {
            if (success) {
                // The base save runs only if a data request was present.
                success = super.save();
            }
            if (success) {
                if (resident) {
                    ControllerIf.fireEvent(AppEvent.PROFILE_CHANGED,
                            new ArrayList<>(Arrays.asList(this)));
                } else {
                    ControllerIf.fireEvent(AppEvent.PROFILE_ADDED,
                            new ArrayList<>(Arrays.asList(this)));
                }
            } else {
                // A failed save is reported both to the user as an error alert and to the log,
                // using the localized message with the title and descriptor.
                String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_SAVE"), title_c, this.getDescriptor());
                UiUtility.issueUserAlert(msg, title_c,"Unable to save", Alert.AlertType.ERROR);
                logger_c.error(msg);
            }
        } else {
            success = false;
        }
        return success;
    }

    // Abstracted
    @Override
    public void load(Boolean greenField) {
        // On a green-field start profiles come from the provisioning XML, are written to the
        // database and announced; otherwise the profiles already in the database are used and only
        // counted.
        if (greenField) {
            List<? extends XmlImportable> ios = importProvisioningXml();
            // NOTE: we use explicit types passed to map and collect to avoid having to cast to NutritionProfile
            //       within the exportToDb() and fireEvent() calls.
            List<? extends Managed> nps = ios.stream()
                    .map(element -> (NutritionProfile)element)
                    .collect(Collectors.toList());
            exportToDb(nps);
            // A single PROFILE_ADDED event carries the whole imported list rather than one event
            // per profile.
            ControllerIf.fireEvent(AppEvent.PROFILE_ADDED, nps);
        } else {
            importFromDb();
        }
    }

    @Override
    public void importFromDb() {
        // Only reports how many profiles the database holds; getAll is evaluated just when debug
        // logging is on.
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Number of {}s imported from database is {}", title_c, getAll().size());
        }
    }

    // Static - Class-specific
    @Override
    public void registerXmlParser() {
        // Registers the singleton, not this instance, as importer for the profiles document
        // element.
        Provision.getInstance().addImporter(xmlTagNutritionProfiles_c, getInstance());
    }

    @Override
    public String getProvisioningXmlFilename() {
        // The provisioning file is the provision directory plus the profiles filename with an
        // empty qualifier.
        return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getFoodNutritionProfilesFilename("");
    }

    // Specialized
    @Override
    public List<? extends XmlImportable> importXml(String fileName) {
        // The inherited import does the parsing; results are written to the database and announced
        // only when at least one profile was parsed.
        List<? extends XmlImportable> ios = Profiled.super.importXml(fileName);
        if (ios.size() > 0) {
            // NOTE we put it here so we avoid casting to NutritionProfile and doing the list comprehension there.
            //      this imposes on us knowledge of an IS-A relationship within the interfaces.
            List<NutritionProfile> nps = ios.stream()
                    .map(element -> (NutritionProfile)element)
                    .collect(Collectors.toList());
            exportToDb(nps);
            ControllerIf.fireEvent(AppEvent.PROFILE_ADDED, nps);
        }
        return ios;
    }

    @Override
    public List<? extends XmlImportable> importEssenseXml(InputStream is) {
        List<NutritionProfile> nps = new ArrayList<>();
        Integer version = null;
        NutritionProfile np = null;
        NutritionProfile dupNp = null;
        XMLEvent xmlEvent = null;
        String tag = null;
        Integer pId = null;
        String descriptor = null;
        String dataType = null;
        String ingredients = null;
        String brandOwner = null;
        String gtinUpc = null;
        String quantityText = null;
        String unitName = null;
        Amount amount = null;
        FoodNutrient foodNutrient = null;
        Map<String, Amount> portions = null;
        Map<String, FoodNutrient> nutrients = null;
        FoodUnitReference fu = FoodUnitReference.getInstance();
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing joins adjacent text into one event so each element's text reads in one piece;
        // external entities are turned off for the parser.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        if (is == null) {
            logger_c.warn("Unable to read null input stream");
        }else {
            // On first boot np and dupNp are never looked up, so each valid entry is created with
            // the id written in the file.
            Boolean isNotFirstBoot = !Provision.isFirstBoot();
            try {
                XMLEventReader xmlEventReader =
                        xmlInputFactory.createXMLEventReader(is);
                while (xmlEventReader.hasNext()) {
                    xmlEvent = xmlEventReader.nextEvent();
                    if (xmlEvent.isStartElement()) {
                        tag = XmlImportable.readStartTag(xmlEvent);
                        // The document tag is compared ignoring case, but the profile and child
                        // tags below must match exactly.
                        if (tag.equalsIgnoreCase(xmlTagNutritionProfiles_c)) {
                            logParseStarted(xmlTagNutritionProfiles_c);
                            while (xmlEventReader.hasNext()) {
                                xmlEvent = xmlEventReader.nextEvent();
                                if (xmlEvent.isStartElement()) {
                                    tag = XmlImportable.readStartTag(xmlEvent);
                                    if (tag.equals(xmlTagNutritionProfile_c)) {
                                        np = null;
                                        pId = null;
                                        descriptor = null;
                                        // Optional text fields reset to empty strings, while id,
                                        // descriptor, portions and nutrients reset to null so a
                                        // profile missing any of them is rejected at its end tag.
                                        dataType = "";
                                        ingredients = "";
                                        brandOwner = "";
                                        gtinUpc = "";
                                        portions = null;
                                        nutrients = null;
                                    } else if (tag.equals("id")) {
                                        // The id is read with an Integer default of 0, which is
                                        // non-null and passes the null check at the profile's end
                                        // tag.
                                        pId = XmlImportable.read(xmlEventReader, Integer.valueOf(0));
                                    } else if (tag.equals("descriptor")) {
                                        descriptor = XmlImportable.read(xmlEventReader, "");
                                    } else if (tag.equals("dataType")) {
                                        dataType = XmlImportable.read(xmlEventReader, "");
                                    } else if (tag.equals("ingredients")) {
                                        ingredients = XmlImportable.read(xmlEventReader, "");
                                    } else if (tag.equals("brandOwner")) {
                                        brandOwner = XmlImportable.read(xmlEventReader, "");
                                    } else if (tag.equals("gtinUpc")) {
                                        gtinUpc = XmlImportable.read(xmlEventReader, "");
                                    } else if (tag.equals("portions")) {
                                        String pDescriptor = null;
                                        portions = new TreeMap<>();
                                        // Reads portions until </portions>; the amount is built
                                        // when unitName arrives from the quantity text read before
                                        // it, so quantity must precede unitName in each portion.
                                        while (xmlEventReader.hasNext()) {
                                            xmlEvent = xmlEventReader.nextEvent();
                                            if (xmlEvent.isStartElement()) {
                                                String portionTag = XmlImportable.readStartTag(xmlEvent);
                                                if (portionTag.equals("portion")) {
                                                } else if (portionTag.equals("descriptor")) {
                                                    pDescriptor = XmlImportable.read(xmlEventReader, "");
                                                } else if (portionTag.equals("quantity")) {
                                                    quantityText = XmlImportable.read(xmlEventReader, "");
                                                } else if (portionTag.equals("unitName")) {
                                                    unitName = XmlImportable.read(xmlEventReader, "");
                                                    amount = AmountFactory.createAmount(quantityText, unitName);
                                                    if (Strings.isNotBlank(pDescriptor) && (amount != null)) {
                                                        // The portion descriptor is mapped to the full unit
                                                        // keyword when it is a known alternate name, then
                                                        // normalized by toSingularCapitalized, and that
                                                        // result is the map key.
                                                        String fullUnitName = fu.getKeywordNameFromAlternateName(pDescriptor);
                                                        if (Strings.isNotBlank(fullUnitName)) {
                                                            pDescriptor = fullUnitName;
                                                        }
                                                        pDescriptor = LanguageReference.toSingularCapitalized(pDescriptor);
                                                        // The first portion with a given key wins; later
                                                        // ones with the same key are only logged, and only
                                                        // when warn logging is on.
                                                        if(portions.get(pDescriptor) == null) {
                                                            portions.put(pDescriptor, amount);
                                                        } else if (logger_c.isWarnEnabled()) {
                                                            logger_c.warn("Skipping duplicate portion entry, {}, detected for profile, {} " +
                                                                            "since it was previously found in import file",
                                                                    pDescriptor, descriptor);
                                                        }
                                                        // Cleared after each stored portion so values do not
                                                        // carry over into the next one.
                                                        pDescriptor = null;
                                                        quantityText = null;
                                                        unitName = null;
                                                        amount = null;
                                                    } else {
                                                        XmlImportable.logImportError(logger_c, "Portion", title_c, descriptor,
                                                                "Portion", "null, blank, empty, or invalid",
                                                                Arrays.asList(
                                                                        new Pair<>("descriptor", pDescriptor),
                                                                        new Pair<>("quantity", quantityText),
                                                                        new Pair<>("unitName", unitName)));
                                                    }
                                                }
                                            } else if (xmlEvent.isEndElement()) {
                                                tag = XmlImportable.readEndTag(xmlEvent);
                                                // The break leaves the portions loop at its own end
                                                // tag and returns to reading profile children; a
                                                // </portion> end tag needs no action.
                                                if (tag.equals("portions")) {
                                                    break;
                                                } else if (tag.equals("portion")) {
                                                }
                                            }
                                        }
                                    } else if (tag.equals("nutrients")) {
                                        String nDescriptor = null;
                                        // Nutrients are keyed by name exactly as read, with no
                                        // alternate-name or singular mapping as portions have.
                                        nutrients = new TreeMap<>();
                                        while (xmlEventReader.hasNext()) {
                                            xmlEvent = xmlEventReader.nextEvent();
                                            if (xmlEvent.isStartElement()) {
                                                String nutrientTag = XmlImportable.readStartTag(xmlEvent);
                                                if (nutrientTag.equals("nutrient")) {
                                                } else if (nutrientTag.equals("name")) {
                                                    nDescriptor = XmlImportable.read(xmlEventReader, "");
                                                } else if (nutrientTag.equals("quantity")) {
                                                    quantityText = XmlImportable.read(xmlEventReader, "");
                                                } else if (nutrientTag.equals("unitName")) {
                                                    unitName = XmlImportable.read(xmlEventReader, "");
                                                    amount = AmountFactory.createAmount(quantityText, unitName);
                                                    if (Strings.isNotBlank(nDescriptor) && (amount != null)) {
                                                        // The first nutrient with a given name is kept and
                                                        // later duplicates are logged and dropped, as with
                                                        // portions.
                                                        if (nutrients.get(nDescriptor) == null) {
                                                            foodNutrient = new FoodNutrient(nDescriptor, amount);
                                                            nutrients.put(nDescriptor, foodNutrient);
                                                        } else if (logger_c.isWarnEnabled()) {
                                                            logger_c.warn("Skipping duplicate nutrient entry, {}, detected for profile, {} " +
                                                                            "since it is already in database or was previously found in import file",
                                                                            nDescriptor, descriptor);
                                                        }
                                                        nDescriptor = null;
                                                        quantityText = null;
                                                        unitName = null;
                                                        amount = null;
                                                        foodNutrient = null;
                                                    } else {
                                                        XmlImportable.logImportError(logger_c, title_c, Nutrient.title_c, descriptor,
                                                                Nutrient.title_c, "null, blank, empty, or invalid",
                                                                Arrays.asList(
                                                                        new Pair<>("name", nDescriptor),
                                                                        new Pair<>("quantity", quantityText),
                                                                        new Pair<>("unitName", unitName)));
                                                    }
                                                }
                                            } else if (xmlEvent.isEndElement()) {
                                                tag = XmlImportable.readEndTag(xmlEvent);
                                                // Ends the nutrients loop at its own end tag, as for
                                                // portions.
                                                if (tag.equals("nutrients")) {
                                                    break;
                                                } else if (tag.equals("nutrient")) {
                                                }
                                            }
                                        }
                                    } else if (tag.equals("version")) {
                                        // The version element inside the document is read through
                                        // importVersion.
                                        version = importVersion(xmlEventReader);
                                    }
                                } else if (xmlEvent.isEndElement()) {
                                    tag = XmlImportable.readEndTag(xmlEvent);
                                    if (tag.equals(xmlTagNutritionProfile_c)) {
                                        // A profile is kept only with an id, a non-blank
                                        // descriptor, at least one portion and at least one
                                        // nutrient; otherwise all four values are logged and
                                        // nothing is created.
                                        if ((pId == null) || Strings.isBlank(descriptor)
                                                || ((portions == null) || portions.isEmpty())
                                                || ((nutrients == null) || nutrients.isEmpty())) {
                                            XmlImportable.logImportError(logger_c, title_c, "null, blank, or empty",
                                                    Arrays.asList(
                                                            new Pair<>("id", pId),
                                                            new Pair<>("descriptor", descriptor),
                                                            new Pair<>("portions", portions),
                                                            new Pair<>("nutrients", nutrients)));
                                        } else {
                                            // After first boot the file's id is checked against
                                            // the database by its "oid" property.
                                            if (isNotFirstBoot) {
                                                np = get(pId);
                                            }
                                            // An unused id is kept as written; the new profile is
                                            // marked resident and returned for writing to the
                                            // database.
                                            if (np == null) {
                                                np = create(pId, descriptor, null, dataType, ingredients,
                                                        brandOwner, gtinUpc, portions, nutrients);
                                                np.setResident(true);
                                                nps.add(np);
                                            } else {
                                                // The id is already taken, so the descriptor
                                                // decides: with no profile of that descriptor the
                                                // entry gets the next available id, for example
                                                // taken id 7 plus highest id 40 gives 41; with one
                                                // it is skipped as a duplicate.
                                                if (isNotFirstBoot) {
                                                    dupNp = get(descriptor);
                                                }
                                                // descriptors must be unique in profiles
                                                if (dupNp == null) {
                                                    pId = getNextAvailableId();
                                                    np = create(pId, descriptor, null, dataType,
                                                            ingredients, brandOwner, gtinUpc, portions, nutrients);
                                                    np.setResident(true);
                                                    nps.add(np);
                                                } else {
                                                    logDuplicateDetected(title_c, dupNp.getPId(), descriptor);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (xmlEvent.isEndElement()) {
                        tag = XmlImportable.readEndTag(xmlEvent);
                        if (tag.equalsIgnoreCase(xmlTagNutritionProfiles_c)) {
                            logParseFinished(xmlTagNutritionProfiles_c);
                            // Returning here stops reading at the end of the profiles document,
                            // leaving later content in the stream unread.
                            return nps;
                        }
                    }
                }
            } catch (XMLStreamException e) {
                // A stream error is logged and not rethrown, so the caller gets the profiles
                // parsed before the error.
                Utility.logException(e);
            }
        }
        return nps;
    }

    public void exportXML() {
        try {
            // Writes all profiles to the export directory using the unqualified filename; any
            // failure is logged and not rethrown.
            export(getExportAllFilename(""));
        } catch (Exception e) {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("XML export failure for {})", ProvisionIf.getFoodNutritionProfilesFilename(""));
            }
            Utility.logException(e);
        }
    }

    @Override
    public void exportEssenceXml() throws Exception {
        // Writes one profile element: simple fields as compact nodes at two tabs, then portions
        // and nutrients groups whose entries sit at three tabs, in the order the DTD declares.
        createStartElement("", "", xmlTagNutritionProfile_c, oneTab_c, oneEol_c);
        createNodeCompact("id", getPId().toString(), twoTabs_c, oneEol_c);
        createNodeCompact("descriptor", getDescriptor(), twoTabs_c, oneEol_c);
        createNodeCompact("dataType", getDataType(), twoTabs_c, oneEol_c);
        createNodeCompact("ingredients", getIngredients(), twoTabs_c, oneEol_c);
        createNodeCompact("brandOwner", getBrandOwner(), twoTabs_c, oneEol_c);
        createNodeCompact("gtinUpc", getGtinUpc(), twoTabs_c, oneEol_c);
        createStartElement("", "", "portions", twoTabs_c, oneEol_c);
        for (Map.Entry<String, Amount> entry : getNutrition().getPortionEntries()) {
            // Portion keys are capitalized on output, and each becomes a portion with descriptor,
            // quantity and unitName, the shape importEssenseXml reads back.
            exportComponentAmount("descriptor", LanguageReference.capitalize(entry.getKey()), entry.getValue(), "", "",
                    "portion", threeTabs_c, oneEol_c);
        }
        createEndElement("", "", "portions", twoTabs_c, oneEol_c);
        createStartElement("", "", "nutrients", twoTabs_c, oneEol_c);
        for (FoodNutrient fn : getNutrition().getNutrients()) {
            // Nutrients are written under name rather than descriptor, which matches the tag the
            // importer looks for inside a nutrient.
            exportComponentAmount("name", fn.getName_i(), fn.getAmount(), "", "",
                    "nutrient", threeTabs_c, oneEol_c);
        }
        createEndElement("", "", "nutrients", twoTabs_c, oneEol_c);
        createEndElement("", "", xmlTagNutritionProfile_c, oneTab_c, oneEol_c);
    }

    /**
     * The profiles document holds a version element and any number of profile elements, marked by
     * "*".
     */
    final static XmlExportable.QualifiedItem appNutritionProfileItems_c[] = {
            new XmlExportable.QualifiedItem("version", null),
            new XmlExportable.QualifiedItem(xmlTagNutritionProfile_c, "*")
    };

    /**
     * Child elements of a profile in the order exportEssenceXml writes them.
     */
    final static XmlExportable.QualifiedItem nutritionProfileItems_c[] = {
            new XmlExportable.QualifiedItem("id", null),
            new XmlExportable.QualifiedItem("descriptor", null),
            new XmlExportable.QualifiedItem("dataType", null),
            new XmlExportable.QualifiedItem("ingredients", null),
            new XmlExportable.QualifiedItem("brandOwner", null),
            new XmlExportable.QualifiedItem("gtinUpc", null),
            new XmlExportable.QualifiedItem("portions", null),
            new XmlExportable.QualifiedItem("nutrients", null)
    };

    /**
     * A portion's children; quantity and unitName are declared once in the DTD and used by
     * nutrients too.
     */
    final static XmlExportable.QualifiedItem portionItems_c[] = {
            new XmlExportable.QualifiedItem("descriptor", null),
            new XmlExportable.QualifiedItem("quantity", null),
            new XmlExportable.QualifiedItem("unitName", null)
    };

    public static String createXmlDtd() {
        // Builds the DTD top-down: the document element, the profile element and its leaf items,
        // then the portions and nutrients groups, and finally the closing doctype text.
        StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlTagNutritionProfiles_c, appNutritionProfileItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, xmlTagNutritionProfile_c, nutritionProfileItems_c);
        XmlExportable.appendItemToDtd(sb, "id");
        XmlExportable.appendItemToDtd(sb, "descriptor");
        XmlExportable.appendItemToDtd(sb, "dataType");
        XmlExportable.appendItemToDtd(sb, "ingredients");
        XmlExportable.appendItemToDtd(sb, "brandOwner");
        XmlExportable.appendItemToDtd(sb, "gtinUpc");
        XmlExportable.appendGroupToDtd(sb, "portions", "portion");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "portion", portionItems_c);
        XmlExportable.appendItemToDtd(sb, "quantity");
        XmlExportable.appendItemToDtd(sb, "unitName");
        XmlExportable.appendGroupToDtd(sb, "nutrients", "nutrient");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrient", nutrientItems_c);
        XmlExportable.appendItemToDtd(sb, "name");
        sb.append(dtdDoctypeClose_c);
        return sb.toString();
    }

    @Override
    public ExportContext getExportContext() {
        return exportContext;
    }

    /**
     * Column widths as fractions of the table width: 0.7, 0.1 and 0.2, adding up to 1.0.
     */
    final static List<Pdfable.TableColumn> tableColumns_c = new ArrayList<>(Arrays.asList(
            new Pdfable.TableColumn("Descriptor", 0.7F),
            new Pdfable.TableColumn("Quantity", 0.1F),
            new Pdfable.TableColumn("Unit", 0.2F)
    ));

    @Override
    public Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream cs) {
        Boolean success = Boolean.TRUE;
        ExportContext eContext = getExportContext();
        Preference preference = Preference.getInstance();
        // The font comes from the user's preference and is set on the shared export context before
        // any table is built.
        eContext.initializeFont(preference.getOutputFont());
        Boolean printAll = preference.isOutputAllData();
        Float endOfSectionSpacer = Pdfable.getEndOfSectionSpacer(eContext.getFontRegular());
        String text = "";
        Float startX = lrMargin_c;
        Float startY = eContext.getY();
        Table.TableBuilder tb = createTableManagedObject(
                this.getDescriptor(),
                1
        );
        // Metadata rows appear only when the preference asks for all data, and only for fields
        // that are not empty.
        if (printAll) {
            if (!(text = getDataType()).isEmpty()) {
                tb.addRow(createRow("Data Type: " + text));
            }
            if (!(text = getIngredients()).isEmpty()) {
                tb.addRow(createRow("Ingredients: " + text));
            }
            if (!(text = getBrandOwner()).isEmpty()) {
                tb.addRow(createRow("Brand Owner: " + text));
            }
            if (!(text = getGtinUpc()).isEmpty()) {
                tb.addRow(createRow("GTIN / UPC: " + text));
            }
            if (!(text = getSource()).isEmpty()) {
                tb.addRow(createRow("Source: " + text));
            }
        }
        Table metaTable = tb.build();
        startY = drawTable(pdDocument, mediaBox, cs, metaTable, startX, startY, tbMargin_c);

        Nutrition nutrition = getNutrition();
        // The portions table is drawn only when the metadata table fit and the profile owns a
        // Nutrition.
        if ((startY != null) && (nutrition != null)) {
            Table.TableBuilder pTb = createTable(null, "Portions: ", tableColumns_c);
            nutrition.getPortionsDisplayable().forEach(ac ->
                    pTb.addRow(createRow(ac.descriptor(), ac.quantityAsString(), ac.unitName())));
            Table portionsTable = pTb.build();
            startY = drawTable(pdDocument, mediaBox, cs, portionsTable, startX, (startY - endOfSectionSpacer), tbMargin_c);

        }
        // Same guard as for portions; the nutrients table starts below wherever the portions table
        // left off.
        if ((startY != null) && (nutrition != null)) {
            Table.TableBuilder nTb = createTable(null, "Nutrients: ", tableColumns_c);
            nutrition.getNutrientAmountsDisplayable().forEach(
                    ac -> nTb.addRow(createRow(ac.descriptor(), ac.getQuantityAsString(), ac.getUnitName())));
            Table nutrientsTable = nTb.build();
            startY = drawTable(pdDocument, mediaBox, cs, nutrientsTable, startX, (startY - endOfSectionSpacer), tbMargin_c);
        }
        if (startY == null) {
            success = Boolean.FALSE;
        } else {
            eContext.setY(startY);
        }
        return success;
    }

    // Static - Database
    // -----------------
    private static final ClassInitializer<NutritionProfile> dbInitializer_c =
            new DbClassInitializer<NutritionProfile>(NutritionProfile.class) {
        @Override
        public void initalize(NutritionProfile frame) {
            frame.setSuperClass(Profiled.className_c);
            frame.setDescriptor(frame.getDefaultDescriptor());
            // -1 marks a profile with no real id yet; getNextAvailableId skips negative ids when
            // scanning for a gap and treats a negative highest id as 0.
            frame.setPId(-1);
            // Text properties start empty rather than absent, so the isEmpty checks in generatePdf
            // have a value to test on a new profile.
            frame.setDataType("");
            frame.setIngredients("");
            frame.setBrandOwner("");
            frame.setGtinUpc("");
            frame.setSource("");
        }
    };
}
