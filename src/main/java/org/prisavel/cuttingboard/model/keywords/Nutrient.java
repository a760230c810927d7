/*
 * Represents one nutrient keyword as a graph vertex whose named properties hold its id, unit,
 * nutrient number, category, daily-value root, attributes and alternate names. Nutrients enter the
 * graph through the create chain, which reuses any vertex that already has the descriptor,
 * overwrites its fields, and registers the nutrient's labels and category group with
 * NutrientReference. On a green-field load, a StAX parse of the provisioning XML builds one
 * nutrient per closing nutrient element; otherwise the stored daily-value roots are re-registered
 * with DietaryReference. Export writes each nutrient back as XML against a lazily built DTD, and
 * validateFdc checks the stored population against an FDC CSV file.
 */
package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.requests.NutrientData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutrientCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.nutrition.NrIf;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Nutrient class mitigates differences between the nomenclature used by different data sources and
 * applies common terms within the application.
 */
@GraphElement
public final class Nutrient extends Keyword implements
		Managed, NutrientCoIf, SingletonIf, XmlAbled {

	/**
	 * lookupClass() yields the class that performs the lookup, which here is Nutrient; the cast
	 * narrows the raw Class to Class<Nutrient>.
	 */
	public static final Class <Nutrient> class_c = (Class <Nutrient>)
			MethodHandles.lookup().lookupClass();
	public static final String className_c = Nutrient.class_c.getName();
	/**
	 * The simple name is the descriptor the initializer gives each fresh vertex, and it is the
	 * label used in log and status messages.
	 */
	public static final String title_c = Nutrient.class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(Nutrient.class_c);

	/**
	 * An oid of -1 is the placeholder id given to each new vertex by the initializer, and to
	 * requests built when no vertex backs this object.
	 */
	private static final Integer userDefinedOid_c = Integer.valueOf(-1);
	/**
	 * DbVertex.create runs this on each new vertex before any caller sets fields, so every
	 * property starts with a value; getProperties iterates the stored set without a null check, so
	 * the empty set written here is what lets it work on a fresh vertex.
	 */
	private static final ClassInitializer <Nutrient> dbInitializer_c = new DbClassInitializer<Nutrient>(Nutrient.class)
	{
		@Override
		public void initalize(Nutrient n)
		{
			n.setDescriptor(title_c);
			n.setSuperClass(Keyword.className_c);

			n.setId(userDefinedOid_c);
			n.setUnitName("");
			n.setNutrientNumber("");
			n.setCategory("");
			n.setDvRoot("");

			n.setProperties(new LinkedHashSet <>());
			n.setAbbreviation("");
			n.setSystemName("");
			n.setCommonName("");
			n.setComment("");

			// Vertices created while the graph is still being initialized are marked provisioned;
			// those created after initialization are marked user-defined.
			n.setUserDefined(DbGraphIf.getInstance().isInitialized());
		}
	};
	/**
	 * One tag name serves as the XML root element, the key under which this importer is
	 * registered, and the DTD document type.
	 */
	private static final String xmlDocTypeTagNutrients_c = ProvisionIf.getNutrientsXmlDocType();

	/**
	 * Cached DTD text; getXmlDtd builds it on first request and returns the same string
	 * afterwards.
	 */
	private static String xmlDtd = null;
	/**
	 * TreeSet orders the categories by natural string order: Calorie, Carbohydrate, Cholesterol,
	 * Fat, Protein, Sodium.
	 */
	private static final SortedSet<String> nutritionalFactCategories_c = new TreeSet <>(
			Arrays.asList("Calorie", "Fat", "Cholesterol", "Sodium", "Carbohydrate", "Protein"));
	/**
	 * Written as the comment block at the head of exported nutrient XML.
	 */
	private static final String xmlExportComment_c =
		"  IDs of 5000 and above indicate a nutrient not yet included in any used Food Nutrition Data Set and are placeholders for future usage.\n" +
		"  For those nutrients where an assigned nutrientNumber is not available from the local authority, the ID value is reused to ensure uniqueness and some level of schizophrenia.\n" +
		"  A nutrient's category references a group descriptor (from the NutrientReference.xml file) and the set of all nutrient names and group descriptors must be unique.\n" +
		"  <source>\n" +
		"    <item><name>https://fdc.nal.usda.gov</name></item>\n" +
		"  </source>\n";


	/** Supported interfaces */

	@Override
	public Logger getLogger() { return logger_c; }

	@Override
	public String getTitle() { return title_c; }

	@Override
	public Class <? extends Keyword> getKeywordClass() { return class_c; }

	/**
	 * The category string doubles as the descriptor of the NutrientReference group the nutrient
	 * belongs to.
	 */
	@Override
	public String getCategoryDescriptor() { return getCategory(); }

	/**
	 * Builds an edit request for this nutrient. Without a backing element the request gets the
	 * default descriptor from the singleton and the placeholder oid. Otherwise it copies the
	 * stored fields, with descriptor and old descriptor both set to the current descriptor. dvRoot
	 * is not carried in the request, so update(D) leaves it as it is.
	 */
	@Override
	public NutrientData createDataRequest() {
		var dr = new NutrientData();
		dr.setMoClass(class_c);
		if (getElement() == null) {
			String descriptor = getInstance().getDefaultDescriptor();
			dr.setDescriptor(descriptor);
			dr.setOldDescriptor(descriptor);
			dr.setOid(userDefinedOid_c);
		} else {
			// Registers the request on this nutrient before filling it; getDataRequest reads it
			// back through super.getDataRequest.
			setDataRequest(dr);
			dr.setDescriptor(getDescriptor());
			dr.setOldDescriptor(getDescriptor());
			dr.setOid(getId());
			dr.setUnitName(getUnitName());
			dr.setNutrientNumber(getNutrientNumber());
			dr.setAbbreviation(getAbbreviation());
			dr.setAlternate(getAlternate());
			dr.setCategoryDescriptor(getCategory());
			dr.setAttributes(getProperties());
			dr.setSystemName(getSystemName());
			dr.setCommonName(getCommonName());
			dr.setComment(getComment());
			dr.setUserDefined(isUserDefined());
		}
		return dr;
	}
	/**
	 * Returns the stored request, building one through createDataRequest when none is stored; the
	 * caller's type parameter decides the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <D extends DataRequestIf> D getDataRequest() {
		var dr = (NutrientData) super.getDataRequest();
		if (dr == null) {
			dr = createDataRequest();
		}
		return (D) dr;
	}

	@Override
	public String getImportFilename(String qualifier) { return ProvisionIf.getFoodNutrientsFilename(qualifier); }


	@Override
	public String getExportFilename() { return exportFilename; }
	@Override
	public void setExportFilename(String filename) { exportFilename = filename; }

	/**
	 * The export-all path is the export directory joined with the same file name used for import
	 * with that qualifier.
	 */
	@Override
	public String getExportAllFilename(String qualifier) {
		final Provision p = Provision.getInstance();
		return p.getExportDirectory() + ProvisionIf.getFoodNutrientsFilename(qualifier);
	}

	/**
	 * Post-increment on a static counter shared by all nutrients: if the counter is 7, this
	 * returns 7 and leaves 8 for the next call.
	 */
	@Override
	public Integer getNextObjectId() {
		Integer objectId = Nutrient.objectId;
		Nutrient.objectId++;
		return objectId;
	}

	@Override
	public void setObjectId(Integer id) { objectId = id; }

	@Override
	public XMLEventWriter getXMLEventWriter() { return xmlEventWriter; }
	@Override
	public void setXMLEventWriter(XMLEventWriter writer) { xmlEventWriter = writer; }

	@Override
	public String getXmlDtd() {
		if (xmlDtd == null) {
			xmlDtd = createXmlDtd();
		}
		return xmlDtd;
	}
	@Override
	public String getXmlComment() { return xmlExportComment_c; }

	@Override
	public String getClassElementName() { return xmlDocTypeTagNutrients_c; }

	/**
	 * Only the common name is reported as an alternate, not the alternate property, so the set
	 * always has exactly one entry, even when that name is blank.
	 */
	@Override
	public Set<String> getAlternates() {
		return new LinkedHashSet <> (Arrays.asList(getCommonName()));
	}

	/**
	 * Joins the abbreviation and common name with ", " and skips blank parts: "Vit C" and
	 * "Ascorbic acid" give "Vit C, Ascorbic acid", and a blank abbreviation gives just "Ascorbic
	 * acid".
	 */
	@Override
	public String getAlternatesDisplayable() {
		StringBuffer sb = new StringBuffer();
		String abbr = getAbbreviation();
		if (Strings.isNotBlank(abbr)) sb.append(abbr);
		String cName = getCommonName();
		if (Strings.isNotBlank(cName)) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(cName);
		}
		return sb.toString();
	}

	/** End interface support methods */



	// Singleton Support Methods

	private static class SingletonSupport
	{
		/**
		 * Holder idiom: the instance is built when SingletonSupport is first loaded, which happens
		 * on the first getInstance call.
		 */
		private static Nutrient singleInstance = new Nutrient();
	}
	public static Nutrient getInstance() { return SingletonSupport.singleInstance; }

	/**
	 * After this, getInstance returns null; nothing in this class builds a new instance.
	 */
	@Override
	public void untether() { SingletonSupport.singleInstance = null; }

	// End singleton support methods


	// Base object support methods

	@Override
	public boolean equals(Object other) {
		// Equality compares descriptors case-sensitively, while update compares them ignoring
		// case.
		return (other instanceof Nutrient && getDescriptor().equals(((Nutrient) other).getDescriptor())) ? true : false;
	}
	/**
	 * Routes through the undressed setter, and its Boolean result is what update checks before
	 * changing any other field.
	 */
	@Override
	public Boolean setDescriptor(String name) {
		return super.setDescriptorUndressed(name);
	}

	// End Base object support methods


	// DB Accessors

	@Override
	public Integer getId() { return getProperty("oid"); }
	/**
	 * Each accessor pair reads or writes one named vertex property; the keys "commonName" and
	 * "alternate" are also the names that getViaCommonName and getViaAlternateName search.
	 */
	public void setId(Integer id) { setProperty("oid", id); }

	@Override
	public String getUnitName() { return getProperty("unitName"); }
	public void setUnitName(String unitName) { setProperty("unitName", unitName); }

	@Override
	public String getNutrientNumber() { return getProperty("nutrientNumber"); }
	public void setNutrientNumber(String nutrientNumber) { setProperty("nutrientNumber", nutrientNumber); }
	/**
	 * The second argument is the fallback, so "203" gives 203, and an empty or non-numeric number
	 * gives null.
	 */
	public Integer getNumber() { return Utility.parseInteger(getNutrientNumber(), null); }

	public String getCategory() { return getProperty("category"); }
	public void setCategory(String category) { setProperty("category", category); }

	public String getDvRoot() { return getProperty("dvRoot"); }
	public void setDvRoot(String root) { setProperty("dvRoot", root); }

	public String getAbbreviation() { return getProperty("abbreviation"); }
	public void setAbbreviation(String abbreviation) { setProperty("abbreviation", abbreviation); }

	public String getSystemName() { return getProperty("systemName"); }
	public void setSystemName(String systemName) { setProperty("systemName", systemName); }

	public String getCommonName() { return getProperty("commonName"); }
	public void setCommonName(String commonName) { setProperty("commonName", commonName); }

	public String getComment() { return getProperty("comment"); }
	public void setComment(String comment) { setProperty("comment", comment); }

	public String getAlternate(){ return getProperty("alternate"); }
	public void setAlternate(String alt){ setProperty("alternate", alt); }

	/**
	 * Returns a fresh copy, casting each stored element to String, so changes to the returned set
	 * persist only if they are written back with setProperties.
	 */
	public LinkedHashSet <String> getProperties() {
		LinkedHashSet <String> attributes = new LinkedHashSet <> ();
		LinkedHashSet <Object> os = getProperty("properties");;
		os.forEach(v -> attributes.add((String)v));
		return attributes;
	}
	public void setProperties(LinkedHashSet <String> attributes) { setProperty("properties", attributes); }
	/**
	 * Read-modify-write: the copy is changed and written back even when add reports the attribute
	 * was already present.
	 */
	public boolean addAttribute(String attribute) { // Returns true if the attribute was added.
		LinkedHashSet <String> as = getProperties();
		Boolean success = as.add(attribute);
		setProperties(as);
		return success;
	}
	public boolean removeAttribute(String attribute) { // Returns true if the attribute was removed.
		LinkedHashSet <String> as = getProperties();
		Boolean success = as.remove(attribute);
		setProperties(as);
		return success;
	}
	public void clearAttributes() {
		LinkedHashSet <String> as = getProperties();
		as.clear();
		setProperties(as);
	}
	/**
	 * Blank attributes are skipped, and the rest are joined with ", ".
	 */
	public String getAttributesDisplayable() {
		StringBuffer sb = new StringBuffer();
		for (String a : getProperties()) {
			if (Strings.isNotBlank(a)) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(a);
			}
		}
		return sb.toString();
	}

	/**
	 * These nine labels line up by position with the nine values of getPropertyData; change both
	 * lists together.
	 */
	public static List<String> getPropertyDescriptors()
	{
		return new ArrayList <> (
			Arrays.asList("ID", "Unit", "Number", "Property", "Abbreviation","System", "Common", "Alternate", "Comment"));
	}
	/**
	 * getId().toString() needs a non-null id; the initializer and every creation path set one.
	 */
	public List<String> getPropertyData()
	{
		return new ArrayList <> (
			Arrays.asList(getId().toString(), getUnitName(), getNutrientNumber(), getAttributesDisplayable(), getAbbreviation(), getSystemName(), getCommonName(), getAlternate(), getComment()));
	}

	// End DB accessors

	/** Static mutators and accessors */

	private static Nutrient create()
	{
		// The new vertex goes through dbInitializer_c, so all fields hold their defaults before
		// callers overwrite them.
		Nutrient n = DbVertex.create(dbInitializer_c);
		return n;
	}
	/**
	 * Strips the descriptor and returns the existing vertex with that descriptor if there is one,
	 * so " Iron " and "Iron" reach the same nutrient; a null descriptor yields null, and no vertex
	 * is created.
	 */
	private static Nutrient create(String descriptor)
	{
		Nutrient n = null;
		if (descriptor != null) {
			String d = descriptor.strip();
			if ((n = Nutrient.get(d)) == null) {
				n = create();
				n.setDescriptor(d);
			}
		}
		return n;
	}
	/**
	 * Because create(descriptor) may return an existing vertex, this overwrites its fields. dvRoot
	 * and alternate are applied only when not blank, so a blank value leaves the earlier or
	 * default value in place. A non-blank dvRoot is also registered with DietaryReference under
	 * the descriptor.
	 */
	private static Nutrient create(String descriptor, Integer id, String unitName, String nutrientNumber, String category, String dvRoot,
			LinkedHashSet <String> properties, String abbreviation, String systematicName, String commonName,
			String comment, String alternate)
	{
		Nutrient n = create(descriptor);
		if (n != null) {
			n.setSuperClass(Keyword.className_c);
			n.setId(id);
			n.setUnitName(unitName);
			n.setNutrientNumber(nutrientNumber);
			n.setCategory(category);
			n.setProperties(properties);
			n.setAbbreviation(abbreviation);
			n.setSystemName(systematicName);
			n.setCommonName(commonName);
			n.setComment(comment);
			if (Strings.isNotBlank(dvRoot)) {
				n.setDvRoot(dvRoot);
				DietaryReference.getInstance().addRoot(descriptor, dvRoot);
			}
			if (Strings.isNotBlank(alternate)) {
				n.setAlternate(alternate);
			}

			NutrientReference nr = NutrientReference.getInstance();
			// Property labels are registered before the nutrient is placed into its category group
			// in the reference tree.
			nr.addLabels(properties);
			n.addNutrientToReferenceTree();
		}
		return n;
	}
	/**
	 * dvRoot is passed as null, so a nutrient created from a request has no daily-value root. The
	 * user-defined flag comes from the request, overriding the initializer's value, and only this
	 * path saves the vertex itself.
	 */
	public static Nutrient create(NutrientData dr)
	{
		Nutrient n = create(dr.getDescriptor(), dr.getOid(), dr.getUnitName(), dr.getNutrientNumber(),
				dr.getCategoryDescriptor(), null, dr.getAttributes(),
				dr.getAbbreviation(), dr.getSystemName(), dr.getCommonName(), dr.getComment(), dr.getAlternate());
		if (n != null) {
			n.setUserDefined(dr.isUserDefined());
			n.save();
		}
		return n;
	}

	/**
	 * Requires a non-null descriptor, id, category and attributes, and otherwise logs and returns
	 * false. A rename happens only if the stripped descriptor differs ignoring case, so "iron"
	 * against "Iron" keeps the stored spelling. If the rename fails, no other field changes.
	 * Alternate, dvRoot and the user-defined flag are left as they are, and nothing is saved.
	 */
	public Boolean update(String descriptor, Integer id, String unitName, String nutrientNumber, String category,
			LinkedHashSet <String> attributes, String abbreviation, String systematicName, String commonName, String comment)
	{
		Boolean success = true;
		if (descriptor != null && id != null && category != null && attributes != null) {
			String d = descriptor.strip();
			if (!d.equalsIgnoreCase(getDescriptor())) {
				success = setDescriptor(d);
				if (!success) {
					if (logger_c.isErrorEnabled())
						logger_c.error(
								MessageFormat.format(TextI18n.getString("ManagedObject.UPDATE_FAILURE"),
										class_c, Utility.out(descriptor), "Unable to set descriptor")
							);
				}
			}
			if (success) {
				setId(id);
				setUnitName(unitName);
				setNutrientNumber(nutrientNumber);
				setCategory(category);
				setProperties(attributes);
				setAbbreviation(abbreviation);
				setSystemName(systematicName);
				setCommonName(commonName);
				setComment(comment);

				NutrientReference nr = NutrientReference.getInstance();
				nr.addLabels(attributes);
			}
		} else {
			if (logger_c.isErrorEnabled())
				logger_c.error(
						MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"),
								"descriptor", Utility.out(descriptor),
								"id", Utility.out(id),
								"attributes", Utility.out(attributes),
								"category", Utility.out(category)
										)
					);
			success = false;
		}
		return success;
	}
	/**
	 * Any request type other than NutrientData yields false with no change. The descriptor is not
	 * touched here. The result is whatever save() reports.
	 */
	@Override
	public <D extends DataRequestIf> Boolean update(D dataRequest) {
		Boolean success = true;
		if (dataRequest instanceof NutrientData dr) {
			setId(dr.getOid());
			setUnitName(dr.getUnitName());
			setNutrientNumber(dr.getNutrientNumber());
			setCategory(dr.getCategoryDescriptor());
			setProperties(dr.getAttributes());
			setAbbreviation(dr.getAbbreviation());
			setSystemName(dr.getSystemName());
			setCommonName(dr.getCommonName());
			setComment(dr.getComment());
			setAlternate(dr.getAlternate());
			setUserDefined(dr.isUserDefined());
			NutrientReference nr = NutrientReference.getInstance();
			nr.addLabels(dr.getAttributes());
			success = save();
		} else
			success = false;
		return success;
	}

	public static Nutrient get(String descriptor) { return DbGraphIf.get(Nutrient.class, descriptor); }
	public static Nutrient getViaCommonName(String value) { return DbGraphIf.get(Nutrient.class, "commonName", value); }
	public static Nutrient getViaAlternateName(String value) { return DbGraphIf.get(Nutrient.class, "alternate", value); }
	/**
	 * Tries descriptor, then alternate name, then common name, and returns the first hit; a miss
	 * on all three is only logged at debug level.
	 */
	public static Nutrient getViaAlias(String descriptor) {
		Nutrient n = null;
		if ((n = get(descriptor)) == null)
			if ((n = getViaAlternateName(descriptor)) == null)
				if ((n = getViaCommonName(descriptor)) == null) {
					if (logger_c.isDebugEnabled())
						logger_c.debug("Unable to lookup nutrient descriptor = {}", descriptor);
				}
		return n;
	}
	/**
	 * Widens the search in steps: an alias lookup, then a prefix match on descriptor or common
	 * name, then a fuzzy match on either. Only a miss at every step logs a warning.
	 */
	public static Nutrient getClosest(String descriptor) {
		Nutrient n = getViaAlias(descriptor);
		if (n == null) {
			n = getEitherStartsWith(Nutrient.class, "descriptor", descriptor, "commonName", descriptor);
			if (n != null) logger_c.debug("getEitherStartsWith matched: <{},{}>", descriptor, n);
		}
		if (n == null) {
			n = getEitherFuzzy(Nutrient.class, "descriptor", descriptor, "commonName", descriptor);
			if (n != null) logger_c.debug("getEitherFuzzy matched: <{},{}>", descriptor, n);
		}
		if (n == null) if (logger_c.isWarnEnabled()) logger_c.warn("Unable to lookup nutrient: {}", descriptor);
		return n;
	}
	public static Collection<? extends Nutrient> getAll() {
		return DbVertex.getAll(Nutrient.class);
	}
	public static Long getCount() { return getDbCount(class_c); }
	/**
	 * Descriptors come in the order getAll returns the vertices.
	 */
	public static List<String> getDescriptors() {
		return getAll().stream().map(t -> t.getDescriptor()).collect(Collectors.toList());
	}
	public static Set<String> getDisplayableNutritionFacts(){ return nutritionalFactCategories_c; }

	/**
	 * Returns null when no nutrient has that descriptor.
	 */
	public static String getUnitNameDef(String descriptor) {
		String unitName = null;
		Nutrient n = get(descriptor);
		if (n != null) unitName = n.getUnitName();
		return unitName;
	}

	/**
	 * A green-field load parses the provisioning XML, writes the resulting nutrients to the
	 * database and announces them with NUTRIENTS_CHANGED. Otherwise only the database-backed state
	 * is reloaded.
	 */
	@Override
	public void load(Boolean greenField) {
		if (greenField) {
			List<? extends XmlImportable> ios = importProvisioningXml();
			List<? extends Managed> ns = ios.stream().map(element -> ((Nutrient) element))
					.collect(Collectors.toList());
			exportToDb(ns);
			ControllerIf.fireEvent(AppEvent.NUTRIENTS_CHANGED, ns);
		} else {
			importFromDb();
		}
	}
	/**
	 * Re-registers every stored non-blank dvRoot with DietaryReference, keyed by descriptor;
	 * nutrients without a root are skipped.
	 */
	@Override
	public void importFromDb() {
		final Collection <? extends Nutrient> nutrients = getAll();
		final DietaryReference dr = DietaryReference.getInstance();
        for (Nutrient n : nutrients) {
        	String dvRoot = n.getDvRoot();
			if (Strings.isNotBlank(dvRoot))
				dr.addRoot(n.getDescriptor(), dvRoot);
        }
		if (logger_c.isDebugEnabled())
			logger_c.debug("Number of {}s imported from database is {}", title_c, nutrients.size());
	}

	/** End mutators and accessors */


	/* ********************************************** XML support ******************************************************* */

	@Override
	public void registerXmlParser() { Provision.getInstance().addImporter(xmlDocTypeTagNutrients_c, Nutrient.getInstance()); }
	/**
	 * The provisioning file is the base nutrients file name, with an empty qualifier, in the XML
	 * provisioning directory.
	 */
	@Override
	public String getProvisioningXmlFilename() { return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getFoodNutrientsFilename(""); }

	/**
	 * Parsing is delegated to the shared XmlAbled logic; every returned nutrient is then saved,
	 * even if its vertex already existed.
	 */
	@Override
	public List<? extends XmlImportable> importXml(String fileName) {
		List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
		if (ios.size() > 0) {
			ios.stream()
			   .map(element -> ((Nutrient) element))
			   .collect(Collectors.toList())
			   .forEach(n -> n.save());
		}
		return ios;
	}

	@SuppressWarnings("null")
	@Override public List<? extends XmlImportable> importEssenseXml(InputStream is)
	{
		// Collects the nutrients created or reused during this parse, in document order.
		List <Nutrient> ns = new ArrayList<>();
		// Set by a version element and passed to getProperties so that properties blocks are read
		// according to that version; null until one is seen.
		Integer version = null;

		XMLEvent xmlEvent = null;
		String tag = null;

		final FoodUnitReference fu = FoodUnitReference.getInstance();
		final LanguageReference lr = LanguageReference.getInstance();

		final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Coalescing delivers each element's text as one event, so XmlImportable.read gets whole
		// values.
		xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);
		// External entities are not resolved while reading.
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		if (is == null) {
			if (logger_c.isWarnEnabled()) logger_c.warn("Unable to read null input stream");
		} else {
			// On first boot each record is created without the existing-descriptor check, so
			// duplicates are not logged.
			Boolean isFirstBoot = Provision.isFirstBoot();
			try {
				final XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);

				// The outer loop skips events until the nutrients root element starts.
				while (xmlEventReader.hasNext())
				{
					xmlEvent = xmlEventReader.nextEvent();
					if (xmlEvent.isStartElement()) {
						tag = XmlImportable.readStartTag(xmlEvent);
						if (tag.equalsIgnoreCase(xmlDocTypeTagNutrients_c))
						{
							logParseStarted(xmlDocTypeTagNutrients_c);

							String descriptor = null;
							Integer id = null;
							String unitName = null;
							String nutrientNumber = null;
							String category = null;
							String dvRoot = null;
							LinkedHashSet <String> properties = null;
							String abbr = null;
							String systemName = null;
							String commonName = null;
							String comment = null;
							String alternate = null;
							// The inner loop reads every remaining event, resetting at each
							// nutrient start tag and creating at each nutrient end tag.
							while (xmlEventReader.hasNext())
							{
								xmlEvent = xmlEventReader.nextEvent();
								if (xmlEvent.isStartElement()) {
									tag = XmlImportable.readStartTag(xmlEvent);
									switch(tag) {
										// Clears every field at each nutrient start so no value
										// carries over from the previous record; properties starts
										// as an empty set rather than null.
										case "nutrient":
											descriptor = null;
											id = null;
											unitName = null;
											nutrientNumber = null;
											category = null;
											dvRoot = null;
											properties = new LinkedHashSet <> (Arrays.asList());
											abbr = null;
											systemName = null;
											commonName = null;
											comment = null;
											alternate = null;
											break;
										case "id":
											// Integers do not tolerate empty strings as a default value, so the id stays null unless parsable.
											String idText = XmlImportable.read(xmlEventReader, "");
											if (NumberUtils.isParsable(idText)) id = Integer.parseInt(idText);
											break;
										case "name":
											descriptor = XmlImportable.read(xmlEventReader, "");
											break;
										case "unitName":
											// Unit name, category and dvRoot are capitalized
											// through LanguageReference before storage.
											unitName = LanguageReference.capitalize(XmlImportable.read(xmlEventReader, ""));
											break;
										case "nutrientNumber":
											nutrientNumber = XmlImportable.read(xmlEventReader, "");
											break;
										case "category":
											category = LanguageReference.capitalize(XmlImportable.read(xmlEventReader, ""));
											break;
										case "dvRoot":
											dvRoot = LanguageReference.capitalize(XmlImportable.read(xmlEventReader, ""));
											break;
										case "properties":
										// Both element names are read by the same properties
										// reader, which gets the version and the descriptor read
										// so far.
										case "tags":
											properties = XmlImportable.getProperties(version, xmlEventReader, logger_c, descriptor);
											break;
										case "abbreviation":
											// Abbreviations are scrubbed with case kept as
											// written.
											abbr = lr.scrub(XmlImportable.read(xmlEventReader, ""), LanguageReference.CaseEnum.keep_c);
											break;
										case "systemName":
											systemName = XmlImportable.read(xmlEventReader, "");
											break;
										case "commonName":
											commonName = XmlImportable.read(xmlEventReader, "");
											break;
										case "comment":
											comment = XmlImportable.read(xmlEventReader, "");
											break;
										case "alternate":
											alternate = XmlImportable.read(xmlEventReader, "");
											break;
										case "version":
											version = importVersion(xmlEventReader);
											break;
										default:
											// Unknown elements are logged with the current
											// descriptor and id, and parsing goes on.
											XmlImportable.logImportUnknown(logger_c, tag, title_c, descriptor, id);
											break;
									}
								} else if (xmlEvent.isEndElement()) {
									tag = XmlImportable.readEndTag(xmlEvent);
									if (tag.equals("nutrient")) {
										// A record is built only with a non-blank name, unit name,
										// nutrient number and category, plus a parsed id; a record
										// with no category, for example, is logged as an import
										// error and dropped.
										if (Strings.isNotBlank(descriptor) && id != null && Strings.isNotBlank(unitName) && Strings.isNotBlank(nutrientNumber)
												&& Strings.isNotBlank(category)) {
											// Outside first boot, a descriptor that already exists
											// is logged as a duplicate and left unchanged.
											if (isFirstBoot || get(descriptor) == null) {
												// An abbreviated unit name is replaced by its full
												// keyword name when FoodUnitReference knows it;
												// otherwise the name read from the file is kept.
												String nonAbbreviatedUnitName = fu.getKeywordNameFromAlternateName(unitName);
												if (nonAbbreviatedUnitName != null) {
													unitName = nonAbbreviatedUnitName;
												}

												Nutrient n = create(descriptor, id, unitName, nutrientNumber, category, dvRoot,
														properties, abbr, systemName, commonName, comment, alternate);
												if (n != null) {
													// Marks nutrients that came from the provisioning
													// file.
													n.setResident(true);
													ns.add(n);
												}
											} else {
												if (!isFirstBoot) logDuplicateDetected(title_c, descriptor);
											}
										} else {
											XmlImportable.logImportError(logger_c, title_c, "null, blank, or empty",
													Arrays.asList(new Pair("name", descriptor),
																  new Pair("id", id),
																  new Pair("unitName", unitName),
																  new Pair("nutrientNumber", nutrientNumber),
																  new Pair("category", category)
															)
												);
										}
									}
								}
							}
						}
					} else if (xmlEvent.isEndElement()) {
						// The root end tag ends the outer scan.
						tag = XmlImportable.readEndTag(xmlEvent);
						if (tag.equals(xmlDocTypeTagNutrients_c)) {
							logParseFinished(xmlDocTypeTagNutrients_c);
							break;
						}
					}
				}
			} catch (XMLStreamException e) {
				// A stream error is logged rather than thrown, and the nutrients created before it
				// are still returned.
				Utility.logException(e);
			}
		}
		return ns;
	}

	/**
	 * Writes one nutrient element. Id, name, unit name and nutrient number are always written, and
	 * id must be non-null. Category, dvRoot, abbreviation, system name, common name, alternate and
	 * comment are written only when not blank. Properties are written only when the set is
	 * non-empty.
	 */
	@Override
	public void exportEssenceXml() throws Exception
	{
		createStartElement("", "", "nutrient", XmlAbled.oneTab_c, XmlAbled.oneEol_c);

		createNode("id", getId().toString(), oneTab_c, XmlAbled.noEol_c);
		createNode("name", getDescriptor(), XmlAbled.oneTab_c, 	XmlAbled.noEol_c);
		createNode("unitName", getUnitName(), XmlAbled.oneTab_c, XmlAbled.noEol_c);
		createNode("nutrientNumber", getNutrientNumber(), XmlAbled.oneTab_c, XmlAbled.noEol_c);
		String category = getCategory();
		if (Strings.isNotBlank(category)) createNode("category", category, XmlAbled.oneTab_c, XmlAbled.noEol_c);
		String dvCategory = getDvRoot();
		if (Strings.isNotBlank(dvCategory)) createNode("dvRoot", dvCategory, XmlAbled.oneTab_c, XmlAbled.noEol_c);
		Set<String> as = getProperties();
		if (!as.isEmpty()) {
			// The properties block holds one compact property element per attribute, in the set's
			// insertion order.
			createStartElement("", "", "properties", twoTabs_c, oneEol_c);
			for (String tag : as) {
				createNodeCompact("property", tag, fourTabs_c, oneEol_c);
			}
			createEndElement("", "", "properties", twoTabs_c, oneEol_c);
		}

		String abbreviation = getAbbreviation();
		if (Strings.isNotBlank(abbreviation)) createNode("abbreviation", abbreviation, XmlAbled.oneTab_c, XmlAbled.noEol_c);
		String systemName = getSystemName();
		if (Strings.isNotBlank(systemName)) createNode("systemName", systemName, XmlAbled.oneTab_c, XmlAbled.noEol_c);
		String commonName = getCommonName();
		if (Strings.isNotBlank(commonName)) createNode("commonName", commonName, XmlAbled.oneTab_c, XmlAbled.noEol_c);
		String alternate = getAlternate();
		if (Strings.isNotBlank(alternate)) createNode("alternate", alternate, XmlAbled.oneTab_c, XmlAbled.noEol_c);
		String comment = getComment();
		if (Strings.isNotBlank(comment)) createNode("comment", comment, XmlAbled.oneTab_c, XmlAbled.noEol_c);

		createEndElement("", "", "nutrient", XmlAbled.oneTab_c, XmlAbled.oneEol_c);
	}

	/* ********************************************* end XML support ***************************************************** */

	/** Instantiate support */
	private void addNutrientToReferenceTree() {
		// The group is found by this nutrient's category; if insertion fails, the nutrient stays
		// in the graph and only a warning is logged.
		NutrientReference nr = NutrientReference.getInstance();
		if (!nr.addNutrientToGroup(this, getCategory())) {
    		String category = getCategory();
    		if (logger_c.isWarnEnabled()) logger_c.warn("Unable to insert nutrient, ({}), per category, ({}), in reference tree", getDescriptor(), category);
		}
	}

	/* ********************************************** XML DTD support ******************************************************** */

	static final XmlExportable.QualifiedItem[] appNutrientItems_c = new XmlExportable.QualifiedItem[] {
			new XmlExportable.QualifiedItem("version",		null),
			new XmlExportable.QualifiedItem("nutrient",		"*")
	};
	/**
	 * Qualifiers use DTD notation: null means exactly once, "?" means optional, and "*" on the
	 * root item means any number of nutrient elements.
	 */
	static final XmlExportable.QualifiedItem[] nutrientItems_c = new XmlExportable.QualifiedItem[] {
			new XmlExportable.QualifiedItem("id",				null),
			new XmlExportable.QualifiedItem("name",			null),
			new XmlExportable.QualifiedItem("unitName",		null),
			new XmlExportable.QualifiedItem("nutrientNumber",	null),
			new XmlExportable.QualifiedItem("category",		null),
			new XmlExportable.QualifiedItem("dvRoot",			"?"),
			new XmlExportable.QualifiedItem("properties",		"?"),
			new XmlExportable.QualifiedItem("abbreviation",	"?"),
			new XmlExportable.QualifiedItem("systemName",		"?"),
			new XmlExportable.QualifiedItem("commonName",		"?"),
			new XmlExportable.QualifiedItem("alternate",		"?"),
			new XmlExportable.QualifiedItem("comment",		"?")
	};
	/**
	 * Builds the root declaration with its version and nutrient items, then the nutrient content
	 * model, then one declaration per leaf element, with properties declared as a group of
	 * property elements, and closes the doctype.
	 */
	public static String createXmlDtd() {
		StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagNutrients_c, appNutrientItems_c);
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrient", nutrientItems_c);
		XmlExportable.appendItemToDtd(sb, "id");
		XmlExportable.appendItemToDtd(sb, "name");
		XmlExportable.appendItemToDtd(sb, "unitName");
		XmlExportable.appendItemToDtd(sb, "nutrientNumber");
		XmlExportable.appendItemToDtd(sb, "category");
		XmlExportable.appendItemToDtd(sb, "dvRoot");
		XmlExportable.appendGroupItemToDtd(sb, "properties", "property");
		XmlExportable.appendItemToDtd(sb, "abbreviation");
		XmlExportable.appendItemToDtd(sb, "systemName");
		XmlExportable.appendItemToDtd(sb, "commonName");
		XmlExportable.appendItemToDtd(sb, "alternate");
		XmlExportable.appendItemToDtd(sb, "comment");
		sb.append(dtdDoctypeClose_c);
		return sb.toString();
	}

// -------------------------------------------------------------------
// Section for FDC CSV validation support
// -------------------------------------------------------------------
	static String[] columnHeaders = null;
    /**
     * Builds the header array once; setHeader names columns by position, so this order must match
     * the CSV columns.
     */
    static String[] getColumnHeaders() {
    	if (columnHeaders == null) {
    		columnHeaders = new String[] 		{ Fdc.fdcColId_c, Fdc.fdcColName_c, Fdc.fdcColUnitName_c, Fdc.fdcColNutrientNumber_c, Fdc.fdcColRank_c };
    	}
    	return columnHeaders;
    }
    /**
     * Scan the supplied CSV records and compare to the database contents. For any match record spec, remove
     * the entry from the nutrient database contents. If a compared record does not have a match in
     * the database, it is logged and no entry in the database is removed.<br>
     *
     * After processing all the CSV records, report the database nutrient entries with no match record.
     *
     * @param fileName for the CSV formatted nutrient numbers with assigned database ID
     */
    public static void validateFdc(String fileName) throws IOException {
    	// Does nothing for a blank file name. Each CSV record either removes its matching nutrient
    	// from the working collection or counts as a failure. The nutrients left at the end are
    	// logged as unmatched, and the failure count is posted as a status note.
    	if (Strings.isNotBlank(fileName)) {
			Integer recordCount = 0;
			Integer failures = 0;

			FoodUnitReference fu = FoodUnitReference.getInstance();

			// This collection is the working set that matched records are removed from, while the
			// size taken first is kept for the final report.
			Collection <? extends Nutrient> nutrients = getAll();
			Integer nutrientPopulationCount = nutrients.size();

			Reader in = new FileReader(fileName);
			final CSVFormat csvFormat = CSVFormat.DEFAULT.builder()
		             .setHeader(getColumnHeaders())
		             .setSkipHeaderRecord(true)
		             .build();
			// The first row is skipped as a header, and fields are read by the names from
			// getColumnHeaders.
			Iterable <CSVRecord> records = csvFormat.parse(in);
			for (CSVRecord record : records) {
				// A non-numeric id makes Integer.valueOf throw NumberFormatException, which ends
				// the whole validation.
				Integer id = Integer.valueOf(record.get(Fdc.fdcColId_c));
				String name = record.get(Fdc.fdcColName_c).strip();
				String unitNameAbbr = record.get(Fdc.fdcColUnitName_c);
				String nutrientNumber = record.get(Fdc.fdcColNutrientNumber_c);
				if (unitNameAbbr != null) {
					unitNameAbbr = unitNameAbbr.toUpperCase();
				}

				// The full unit name is looked up from the uppercased abbreviation; if that fails,
				// the display name is used, uppercased, so it compares against the uppercased
				// stored unit name.
				String unitNameFullUc = fu.getKeywordNameFromAlternateName(unitNameAbbr);
				if (Strings.isBlank(unitNameFullUc)) {
					unitNameFullUc = FoodUnitReference.getDisplayName(unitNameAbbr);
					if (Strings.isNotBlank(unitNameFullUc)) {
						unitNameFullUc = unitNameFullUc.toUpperCase();
					}
				}
				// A blank CSV nutrient number is read as "-1", so it can match a nutrient stored
				// with "-1".
				if (Strings.isBlank(nutrientNumber)) {
					nutrientNumber = "-1";
				}

				// If the name is not a descriptor, NrIf.resolve maps the name and unit to a
				// specific name, which is looked up in turn.
				Nutrient n = get(name);
				if (n == null) {
					NrIf.ResolvedName rn = NrIf.resolve(name, unitNameAbbr);
					if (rn != null) {
						n = get(rn.specificName());
					}
				}
				if (n != null) {
					// A match needs the id, the uppercased unit name and the nutrient number all
					// equal; a mismatch in any one counts as a failure and logs both sides.
					if (n.getId().equals(id) && n.getUnitName().toUpperCase().equals(unitNameFullUc) && n.getNutrientNumber().equals(nutrientNumber)) {
						nutrients.remove(n);
					} else {
						failures ++;
						if (logger_c.isErrorEnabled()) logger_c.error("Database nutrient does not match CSV record for name: {} id<{},{}>, unit<{},{},{}>, nutrientNumber<{},{}>",
								name,
								n.getId(), id,
								n.getUnitName(), unitNameAbbr, unitNameFullUc,
								n.getNutrientNumber(), nutrientNumber
								);
					}
				} else {
					// CSV names containing "DO NOT USE", in any case, are not counted as failures
					// when no nutrient is found.
					String nutrientName = name.toUpperCase();
					if (nutrientName.contains("DO NOT USE")) {
						nutrients.remove(n);
					} else {
						failures ++;
						if (logger_c.isErrorEnabled()) logger_c.error("Nutrient database population does not include CSV name: {} <{},{},{}>",
								name, id, unitNameAbbr, nutrientNumber
								);
					}
				}
				recordCount++;
			}
			if (!nutrients.isEmpty()) {
				if (logger_c.isInfoEnabled()) logger_c.info("Remaining unmatched nutrient database population: {}", nutrients);
			}
			if (logger_c.isInfoEnabled()) logger_c.info("Validation counts: failures = {}, nutrients = {}, CSV records = {}. CSV filename = {}", failures, nutrientPopulationCount, recordCount, fileName);

			// The status note reports only the failure count, formatted through the localized
			// VALIDATION_FAILURE_COUNT text.
			ResourceManager.postStatusNote(MessageFormat.format(
					TextI18n.getString("Controller.VALIDATION_FAILURE_COUNT"),
					title_c,
					Integer.toString(failures)));
		}
    }
}
