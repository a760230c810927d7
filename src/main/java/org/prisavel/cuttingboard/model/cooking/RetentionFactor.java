/*
 * Builds nutrient retention factors from three sources and writes them back out as XML. CSV import
 * reads one nutrient per row and merges consecutive rows with the same food group code, descriptor
 * and cooking method into one factor. XML export writes each factor through exportEssenceXml,
 * using the writer, object counter, file name and DTD that are held in static fields and shared by
 * every instance. XML import walks StAX events, rebuilds the factors and merges them into the
 * CookingReference retention factor map. The lazily created singleton is the object that is
 * registered as the XML importer, and untether drops it so that the next getInstance builds a
 * fresh one.
 */
package org.prisavel.cuttingboard.model.cooking;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.view.CrFactorIf;
import org.prisavel.cuttingboard.contexts.view.CrRetentionFactorLine;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.formats.csv.CsvAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A USDA/EU nutrient retention factor: food group, food and cooking method, with the percentage of each
 * nutrient retained on cooking. Imported from the provisioning CSV, exported to and imported from XML.
 * Held by the CookingReference as a map value, hence a plain serializable object.
 */
public class RetentionFactor implements CrFactor, CsvAbled, SingletonIf, XmlAbled, Serializable {
	private static final long serialVersionUID = 1L;
	public static final Class<RetentionFactor> class_c = (Class<RetentionFactor>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Provisioning CSV: one nutrient factor per row; consecutive rows of the same food and cooking method form one factor. */
	public static final String csvFilename_c = "RetentionFactors.csv";
	/**
	 * Root element name of an exported file. The import loop matches it case-insensitively, and
	 * the DTD is built around it.
	 */
	private static final String xmlDocTypeTagRetentionFactors_c = ProvisionIf.xmlDocTypePrefix_c + "RetentionFactors";
	private static final String xmlTagRetentionFactor_c = "retentionFactor";

	/**
	 * These export settings are static, so every instance, including the singleton, shares one
	 * writer, one file name and one object id counter.
	 */
	protected static String exportFilename = "";
	protected static Integer objectId = 0;
	protected static XMLEventWriter xmlEventWriter = null;
	private static String xmlDtd = null;

	/** Columns of the provisioning CSV. */
	public enum RetentionFactorColHdrEnum {
		/**
		 * The ordinal of each constant is its CSV column index, so the order of the constants must
		 * match the column order of the file.
		 */
		Oid_c("Oid"),
		FoodGroupCode_c("FoodGroupCode"),
		Descriptor_c("Descriptor"),
		CookingMethod_c("CookingMethod"),
		Nutrient_c("Nutrient"),
		Factor_c("Factor"),
		Notes_c("Notes");

		private final String header;

		RetentionFactorColHdrEnum(String header) {
			this.header = header;
		}

		public int getColumnIndex() {
			return ordinal();
		}

		@Override
		public String toString() {
			return header;
		}
	}

	/**
	 * The index is 1-based and is given in import order by both the CSV and the XML import.
	 */
	private Integer index;
	private String oid;
	private String foodGroupCode;
	private String descriptor;
	private String cookingMethod;
	private String notes;
	/**
	 * Holds this factor's nutrient percentages in the order they were read; CSV rows and XML
	 * nutrient elements both append to it.
	 */
	private final List<NutrientRetentionFactor> nutrientRetentionFactors = new ArrayList<>();

	@Override public Logger getLogger() { return logger_c; }
	@Override public String getTitle() { return title_c; }

	public RetentionFactor() {
	}

	public RetentionFactor(Integer index, String oid, String foodGroupCode, String descriptor, String cookingMethod, String notes) {
		this.index = index;
		this.oid = oid;
		this.foodGroupCode = foodGroupCode;
		this.descriptor = descriptor;
		this.cookingMethod = cookingMethod;
		this.notes = notes;
	}

	private static class SingletonSupport {
		private static RetentionFactor singleInstance = null;
	}

	/**
	 * Created on first use and kept until untether clears it.
	 */
	public static RetentionFactor getInstance() {
		if (SingletonSupport.singleInstance == null)
			SingletonSupport.singleInstance = new RetentionFactor();
		return SingletonSupport.singleInstance;
	}

	@Override
	public void untether() {
		SingletonSupport.singleInstance = null;
	}

	@Override public Integer getIndex() { return index; }
	@Override public String getOid() { return oid; }

	@Override public String getFoodGroupCode() { return foodGroupCode; }
	@Override public void setFoodGroupCode(String foodGroupCode) { this.foodGroupCode = foodGroupCode; }

	@Override public String getDescriptor() { return descriptor; }
	@Override public Boolean setDescriptor(String descriptor) { this.descriptor = descriptor; return Boolean.TRUE; }

	@Override public String getCookingMethod() { return cookingMethod; }
	@Override public void setCookingMethod(String cookingMethod) { this.cookingMethod = cookingMethod; }

	@Override public String getNotes() { return notes; }
	@Override public void setNotes(String notes) { this.notes = notes; }

	/**
	 * Returns the list itself, not a copy, so a caller that changes it changes this factor.
	 */
	public Collection<NutrientRetentionFactor> getNutrientRetentionFactors() {
		return nutrientRetentionFactors;
	}

	private void add(NutrientRetentionFactor nrf) {
		nutrientRetentionFactors.add(nrf);
	}

	@Override
	public CrFactorIf createDisplayLine() {
		return CrRetentionFactorLine.create(this);
	}

	/**
	 * Reports only the number of nutrients, not their values; each NutrientRetentionFactor has its
	 * own stringify for that.
	 */
	public String stringify() {
		StringBuilder sb = new StringBuilder(title_c);
		sb.append("[").append(index).append(", ").append(oid).append(", ").append(foodGroupCode).append(", ")
			.append(descriptor).append(", ").append(cookingMethod).append(", ").append(notes).append(", ")
			.append(nutrientRetentionFactors.size()).append(" nutrients]");
		return sb.toString();
	}

	@Override
	public String toString() {
		return stringify();
	}

	@Override
	public boolean equals(Object other) {
		// Identity is food group code, descriptor and cooking method only; oid, notes, index and
		// nutrients are not compared, so two factors with different nutrients can still be equal.
		return other instanceof RetentionFactor rf
				&& Objects.equals(foodGroupCode, rf.foodGroupCode)
				&& Objects.equals(descriptor, rf.descriptor)
				&& Objects.equals(cookingMethod, rf.cookingMethod);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, which keeps the two consistent for
		// hashed collections.
		return Objects.hash(foodGroupCode, descriptor, cookingMethod);
	}

	/*
	 * CSV
	 */

	@Override
	public Collection<ImportMetaData> getImportMetaData() {
		List<ImportMetaData> mds = new ArrayList<>();
		mds.add(new ImportMetaData(ProvisionIf.getCsvProvisionDirectory() + csvFilename_c, true, RetentionFactorColHdrEnum.class, null));
		return mds;
	}

	/**
	 * Read the retention factors of the provisioning CSV
	 * (Oid, FoodGroupCode, Descriptor, CookingMethod, Nutrient, Factor, Notes).
	 * @return the retention factors; empty if there is no CSV
	 */
	@Override
	public List<? extends CsvAbled> importProvisioningCsv() {
		// Grouping relies on row order. For example, rows (EU01, Beef, Roast, Iron, 80) and (EU01,
		// Beef, Roast, Zinc, 90) give one factor with two nutrients. A following Boil row starts
		// factor 2, and a later Roast row starts a new factor again, because only the previous
		// factor is compared.
		List<RetentionFactor> rfs = new ArrayList<>();
		final String headerOid = RetentionFactorColHdrEnum.Oid_c.toString();
		for (ImportMetaData md : getImportMetaData()) {
			List<String[]> records = importRecords(md);
			if (records == null)
				continue;
			RetentionFactor rf = null;
			for (String[] r : records) {
				String oidText = column(r, RetentionFactorColHdrEnum.Oid_c);
				// Skips a header row, which is recognised by its Oid column holding the header
				// text itself.
				if (headerOid.equals(oidText))
					continue;
				String code = column(r, RetentionFactorColHdrEnum.FoodGroupCode_c);
				String d = column(r, RetentionFactorColHdrEnum.Descriptor_c);
				String method = column(r, RetentionFactorColHdrEnum.CookingMethod_c);
				// A row without a descriptor adds neither a factor nor a nutrient.
				if (Strings.isBlank(d))
					continue;
				// The oid and notes of a grouped factor come only from the first row of its group;
				// later rows supply only nutrients.
				if (rf == null || !code.equals(rf.foodGroupCode) || !d.equals(rf.descriptor) || !method.equals(rf.cookingMethod)) {
					rf = new RetentionFactor(rfs.size() + 1, oidText, code, d, method, column(r, RetentionFactorColHdrEnum.Notes_c));
					rfs.add(rf);
				}
				String nutrient = column(r, RetentionFactorColHdrEnum.Nutrient_c);
				Integer factor = Utility.parseInteger(column(r, RetentionFactorColHdrEnum.Factor_c), null);
				// A row whose nutrient is blank or whose factor parses to null still opens a new
				// factor when its key differs, but it contributes no nutrient and is logged
				// instead.
				if (Strings.isNotBlank(nutrient) && factor != null)
					rf.add(new NutrientRetentionFactor(nutrient, factor));
				else if (logger_c.isWarnEnabled())
					logger_c.warn("{} {} has an invalid nutrient factor: {}, {}", title_c, d, nutrient, column(r, RetentionFactorColHdrEnum.Factor_c));
			}
		}
		if (logger_c.isDebugEnabled()) logger_c.debug("Number of {}s imported from CSV is {}", title_c, rfs.size());
		return rfs;
	}

	/**
	 * Returns an empty string, never null, for a missing or null cell. A 5-field row therefore
	 * reads Factor_c (index 5) and Notes_c (index 6) as "". This lets the grouping test call
	 * equals on the code and method without null checks.
	 */
	private static String column(String[] r, RetentionFactorColHdrEnum e) {
		int i = e.getColumnIndex();
		return (i < r.length && r[i] != null) ? r[i].strip() : "";
	}

	/*
	 * XML
	 */

	@Override public String getImportFilename(String qualifier) {
		// A null qualifier is treated as empty. For example, qualifier "2" gives RetentionFactors2
		// followed by the application's XML extension.
		return "RetentionFactors" + (qualifier == null ? "" : qualifier) + "." + ProvisionIf.getAppXmlFilenameExtension();
	}

	@Override public String getExportFilename() { return exportFilename; }
	@Override public void setExportFilename(String filename) { exportFilename = filename; }

	@Override
	public String getExportAllFilename(String qualifier) {
		return Provision.getInstance().getExportDirectory() + getImportFilename(qualifier);
	}

	@Override
	public Integer getNextObjectId() {
		// Returns the current value and then increments it, so starting from 0 the ids handed out
		// are 0, 1, 2 and so on. setObjectId resets the sequence.
		Integer id = objectId;
		objectId++;
		return id;
	}
	@Override public void setObjectId(Integer id) { objectId = id; }

	@Override public XMLEventWriter getXMLEventWriter() { return xmlEventWriter; }
	@Override public void setXMLEventWriter(XMLEventWriter writer) { xmlEventWriter = writer; }

	@Override
	public String getXmlDtd() {
		// Built once on first request and cached for the rest of the run.
		if (xmlDtd == null)
			xmlDtd = createXmlDtd();
		return xmlDtd;
	}

	@Override public String getClassElementName() { return xmlDocTypeTagRetentionFactors_c; }

	@Override
	public void registerXmlParser() {
		// Registers the singleton, not this instance, under the root element name.
		Provision.getInstance().addImporter(xmlDocTypeTagRetentionFactors_c, getInstance());
	}

	/**
	 * Export retention factors to the XML file named by the qualifier.
	 * @param factors retention factors to export
	 * @param qualifier export file name qualifier
	 * @return export status
	 */
	public Exportable.ExportStatus export(Collection<RetentionFactor> factors, String qualifier) {
		// Every export goes to a file in the Provision export directory, named by
		// getImportFilename with the same qualifier, so a file can be imported again under the
		// name it was exported with.
		return exportAll(factors, getExportAllFilename(qualifier));
	}

	/**
	 * Export all the retention factors of the cooking reference.
	 * @param qualifier export file name qualifier (blank for the default file name)
	 */
	@Override
	public Exportable.ExportStatus exportAll(String qualifier) {
		return export(CookingReference.getInstance().getRetentionFactors().values(), qualifier);
	}

	@Override
	public void exportEssenceXml() throws Exception {
		// The notes element is written only when non-blank, which matches its "?" (optional) mark
		// in the DTD. Each nutrient is written on a single line: its start tag has no line end and
		// its end tag no indent.
		createStartElement("", "", xmlTagRetentionFactor_c, oneTab_c, oneEol_c);
		createNodeCompact("oid", oid, twoTabs_c, oneEol_c);
		createNodeCompact("foodGroupCode", foodGroupCode, twoTabs_c, oneEol_c);
		createNodeCompact("descriptor", descriptor, twoTabs_c, oneEol_c);
		createNodeCompact("cookingMethod", cookingMethod, twoTabs_c, oneEol_c);
		if (Strings.isNotBlank(notes))
			createNodeCompact("notes", notes, twoTabs_c, oneEol_c);
		createStartElement("", "", "nutrients", twoTabs_c, oneEol_c);
		for (NutrientRetentionFactor nrf : nutrientRetentionFactors) {
			createStartElement("", "", "nutrient", threeTabs_c, noEol_c);
			createNodeCompact("name", nrf.getDescriptor());
			createNodeCompact("factor", String.valueOf(nrf.getFactor()));
			createEndElement("", "", "nutrient", noTab_c, oneEol_c);
		}
		createEndElement("", "", "nutrients", twoTabs_c, oneEol_c);
		createEndElement("", "", xmlTagRetentionFactor_c, oneTab_c, oneEol_c);
	}

	/**
	 * Read retention factors exported to XML and put them in the cooking reference.
	 */
	@Override
	public List<? extends XmlImportable> importEssenseXml(InputStream is) {
		List<RetentionFactor> rfs = new LinkedList<>();
		// Coalescing makes each text value arrive as one event, so every read call sees the whole
		// value. External entities are switched off for the parse.
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		if (is == null) {
			if (logger_c.isWarnEnabled()) logger_c.warn("Unable to read null input stream");
		} else {
			try {
				XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
				RetentionFactor rf = null;
				String nutrient = null;
				Integer factor = null;
				// Start elements are ignored until the root element has been seen.
				boolean inDocument = false;
				while (xmlEventReader.hasNext()) {
					XMLEvent xmlEvent = xmlEventReader.nextEvent();
					if (xmlEvent.isStartElement()) {
						String tag = XmlImportable.readStartTag(xmlEvent);
						if (tag.equalsIgnoreCase(xmlDocTypeTagRetentionFactors_c)) {
							inDocument = true;
							logParseStarted(xmlDocTypeTagRetentionFactors_c);
						} else if (inDocument) {
							// Matching here is case-sensitive, unlike the root element test. Any
							// tag not listed is logged as unknown and the parse continues.
							switch (tag) {
								case "version": importVersion(xmlEventReader); break;
								case xmlTagRetentionFactor_c: rf = new RetentionFactor(); break;
								case "oid": if (rf != null) rf.oid = XmlImportable.read(xmlEventReader, ""); break;
								case "foodGroupCode": if (rf != null) rf.foodGroupCode = XmlImportable.read(xmlEventReader, ""); break;
								case "descriptor": if (rf != null) rf.descriptor = XmlImportable.read(xmlEventReader, ""); break;
								case "cookingMethod": if (rf != null) rf.cookingMethod = XmlImportable.read(xmlEventReader, ""); break;
								case "notes": if (rf != null) rf.notes = XmlImportable.read(xmlEventReader, ""); break;
								case "nutrients": break;
								// Clears the values of the previous nutrient, so a nutrient
								// element missing its name or factor cannot reuse them.
								case "nutrient": nutrient = null; factor = null; break;
								case "name": nutrient = XmlImportable.read(xmlEventReader, ""); break;
								case "factor": factor = XmlImportable.read(xmlEventReader, (Integer) null); break;
								default: XmlImportable.logImportUnknown(logger_c, tag, title_c, rf == null ? null : rf.descriptor, null);
							}
						}
					} else if (xmlEvent.isEndElement()) {
						String tag = XmlImportable.readEndTag(xmlEvent);
						if (tag.equals("nutrient")) {
							// A nutrient is kept only if it has a non-blank name and a factor, and
							// only while a factor element is open.
							if (rf != null && Strings.isNotBlank(nutrient) && factor != null)
								rf.add(new NutrientRetentionFactor(nutrient, factor));
						} else if (tag.equals(xmlTagRetentionFactor_c)) {
							// A factor without a descriptor is dropped. Either way rf is reset, so
							// stray child elements that follow are not written into it.
							if (rf != null && Strings.isNotBlank(rf.descriptor)) {
								rf.index = rfs.size() + 1;
								rfs.add(rf);
							}
							rf = null;
						} else if (tag.equals(xmlDocTypeTagRetentionFactors_c)) {
							logParseFinished(xmlDocTypeTagRetentionFactors_c);
							// Stops at the root end tag and ignores anything after it.
							break;
						}
					}
				}
			} catch (XMLStreamException e) {
				// After a stream error, the factors that were completed before it are still
				// returned and merged below.
				Utility.logException(e);
			}
		}
		// Each factor is put under its createRfKey key, so an imported factor replaces an existing
		// one with the same key. The map is then passed back through setRetentionFactors.
		if (!rfs.isEmpty()) {
			CookingReference cr = CookingReference.getInstance();
			Map<String, RetentionFactor> map = cr.getRetentionFactors();
			rfs.forEach(rf -> map.put(cr.createRfKey(rf), rf));
			cr.setRetentionFactors(map);
		}
		return rfs;
	}

	/**
	 * In the DTD, the document holds an optional version and then zero or more factor elements.
	 */
	static final XmlExportable.QualifiedItem[] appItems_c = {
			new XmlExportable.QualifiedItem("version", null),
			new XmlExportable.QualifiedItem(xmlTagRetentionFactor_c, "*")
	};
	/**
	 * Element order and occurrence for one factor in the DTD. Only notes is optional, matching
	 * what exportEssenceXml writes.
	 */
	static final XmlExportable.QualifiedItem[] factorItems_c = {
			new XmlExportable.QualifiedItem("oid", null),
			new XmlExportable.QualifiedItem("foodGroupCode", null),
			new XmlExportable.QualifiedItem("descriptor", null),
			new XmlExportable.QualifiedItem("cookingMethod", null),
			new XmlExportable.QualifiedItem("notes", "?"),
			new XmlExportable.QualifiedItem("nutrients", null)
	};
	static final XmlExportable.QualifiedItem[] nutrientItems_c = {
			new XmlExportable.QualifiedItem("name", null),
			new XmlExportable.QualifiedItem("factor", null)
	};

	/**
	 * @return DTD for retention factors
	 */
	public static String createXmlDtd() {
		// Declares the elements from the outside in: the root, the factor and its leaves, then the
		// nutrients group with zero or more nutrient elements, each holding a name and a factor.
		StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagRetentionFactors_c, appItems_c);
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, xmlTagRetentionFactor_c, factorItems_c);
		XmlExportable.appendItemToDtd(sb, "oid");
		XmlExportable.appendItemToDtd(sb, "foodGroupCode");
		XmlExportable.appendItemToDtd(sb, "descriptor");
		XmlExportable.appendItemToDtd(sb, "cookingMethod");
		XmlExportable.appendItemToDtd(sb, "notes");
		XmlExportable.appendGroupToDtd(sb, "nutrients", "nutrient", "*");
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutrient", nutrientItems_c);
		XmlExportable.appendItemToDtd(sb, "name");
		XmlExportable.appendItemToDtd(sb, "factor");
		sb.append(dtdDoctypeClose_c);
		return sb.toString();
	}
}
