/*
 * Holds one cooking yield (descriptor, cooking method, factor and notes) and moves sets of them
 * between the provisioning CSV, XML export files and the CookingReference's map of yield factors,
 * which is keyed by index. The CSV path runs importProvisioningCsv through getImportMetaData and
 * column and returns the rows it keeps. The XML path runs exportAll(qualifier), which sends the
 * reference's map values to exportAll with a file path. Each element is written by
 * exportEssenceXml, and importEssenseXml reads the same tags back and merges them into the
 * reference. The export file name, object id counter, event writer and cached DTD are static, so
 * every instance shares them.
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
import org.prisavel.cuttingboard.contexts.view.NcFactorLine;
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
 * A cooking yield: the cooked weight of a food, in percent of its raw weight.
 * Imported from the provisioning CSV, exported to and imported from XML, or made from a recipe's yields.
 * Held by the CookingReference as a map value, hence a plain serializable object.
 */
public class YieldFactor implements CrFactor, CsvAbled, SingletonIf, XmlAbled, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The lookup class is this class, so the class name, title and logger all derive from it.
	 */
	public static final Class<YieldFactor> class_c = (Class<YieldFactor>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Provisioning CSV: one yield factor per row. */
	public static final String csvFilename_c = "YieldFactors.csv";
	/**
	 * Root element name of the XML files, matched when importing and used as the key when
	 * registering the importer.
	 */
	private static final String xmlDocTypeTagYieldFactors_c = ProvisionIf.xmlDocTypePrefix_c + "YieldFactors";
	private static final String xmlTagYieldFactor_c = "yieldFactor";

	/**
	 * Static, so the singleton and every imported instance share the same export file name, id
	 * counter and writer.
	 */
	protected static String exportFilename = "";
	protected static Integer objectId = 0;
	protected static XMLEventWriter xmlEventWriter = null;
	/**
	 * Built on the first getXmlDtd call and then reused.
	 */
	private static String xmlDtd = null;

	/** Columns of the provisioning CSV. */
	public enum YieldFactorColHdrEnum {
		Index_c("Index"),
		Oid_c("Oid"),
		FoodGroupCode_c("FoodGroupCode"),
		Descriptor_c("Descriptor"),
		CookingMethod_c("CookingMethod"),
		Factor_c("Factor"),
		Notes_c("Notes");

		private final String header;

		YieldFactorColHdrEnum(String header) {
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
	 * Key in the cooking reference map; null until a CSV or XML import assigns it, and the
	 * three-argument constructor leaves it null.
	 */
	private Integer index;
	private String oid = "";
	private String foodGroupCode = "";
	private String descriptor;
	private String cookingMethod = "";
	/**
	 * Percent of raw weight; for example 75 means 100 g raw yields 75 g cooked.
	 */
	private Integer factor;
	private String notes = "";

	@Override public Logger getLogger() { return logger_c; }
	@Override public String getTitle() { return title_c; }

	public YieldFactor() {
	}

	/**
	 * @param descriptor food (or recipe) name
	 * @param factor cooked weight in percent of the raw weight
	 * @param notes notes
	 */
	public YieldFactor(String descriptor, Integer factor, String notes) {
		this.descriptor = descriptor;
		this.factor = factor;
		this.notes = notes;
	}

	/**
	 * Holds the lone instance; untether clears it so the next getInstance builds a new one.
	 */
	private static class SingletonSupport {
		private static YieldFactor singleInstance = null;
	}

	public static YieldFactor getInstance() {
		if (SingletonSupport.singleInstance == null)
			SingletonSupport.singleInstance = new YieldFactor();
		return SingletonSupport.singleInstance;
	}

	@Override
	public void untether() {
		SingletonSupport.singleInstance = null;
	}

	/**
	 * @return the key of the yield factor in the cooking reference
	 */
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
	 * @return the cooked weight in percent of the raw weight
	 */
	public Integer getFactor() { return factor; }

	/**
	 * A null factor contributes an empty string; otherwise 80 becomes "80%" before the notes are
	 * added.
	 */
	@Override
	public String getAnnotation() { return Utility.extend(factor == null ? "" : factor + "%", notes); }

	@Override
	public CrFactorIf createDisplayLine() {
		return NcFactorLine.create(this);
	}

	@Override
	public String toString() {
		return title_c + "[" + index + ", " + oid + ", " + foodGroupCode + ", " + descriptor + ", " + cookingMethod + ", "
				+ factor + ", " + notes + "]";
	}

	@Override
	public boolean equals(Object other) {
		// Equality uses only index, descriptor and cooking method, so two factors differing only
		// in factor, notes or oid are equal; hashCode uses the same three fields.
		return other instanceof YieldFactor yf
				&& Objects.equals(index, yf.index)
				&& Objects.equals(descriptor, yf.descriptor)
				&& Objects.equals(cookingMethod, yf.cookingMethod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(index, descriptor, cookingMethod);
	}

	/*
	 * CSV
	 */

	@Override
	public Collection<ImportMetaData> getImportMetaData() {
		List<ImportMetaData> mds = new ArrayList<>();
		// A single source: the CSV in the provisioning directory, read with the column enum.
		mds.add(new ImportMetaData(ProvisionIf.getCsvProvisionDirectory() + csvFilename_c, true, YieldFactorColHdrEnum.class, null));
		return mds;
	}

	/**
	 * Read the yield factors of the provisioning CSV
	 * (Index, Oid, FoodGroupCode, Descriptor, CookingMethod, Factor, Notes).
	 * @return the yield factors; empty if there is no CSV
	 */
	@Override
	public List<? extends CsvAbled> importProvisioningCsv() {
		List<YieldFactor> yfs = new ArrayList<>();
		final String headerIndex = YieldFactorColHdrEnum.Index_c.toString();
		for (ImportMetaData md : getImportMetaData()) {
			List<String[]> records = importRecords(md);
			if (records == null)
				continue;
			for (String[] r : records) {
				String indexText = column(r, YieldFactorColHdrEnum.Index_c);
				// A row whose Index cell reads "Index" is the header row and is skipped.
				if (headerIndex.equals(indexText))
					continue;
				String d = column(r, YieldFactorColHdrEnum.Descriptor_c);
				// The factor is parsed with a null default, so an unparsable factor or a blank
				// descriptor drops the row with a warning.
				Integer f = Utility.parseInteger(column(r, YieldFactorColHdrEnum.Factor_c), null);
				if (Strings.isBlank(d) || f == null) {
					if (logger_c.isWarnEnabled()) logger_c.warn("{} row skipped, descriptor = {}, factor = {}", title_c, d, column(r, YieldFactorColHdrEnum.Factor_c));
					continue;
				}
				YieldFactor yf = new YieldFactor(d, f, column(r, YieldFactorColHdrEnum.Notes_c));
				// A blank or unparsable index falls back to the row's position among kept rows;
				// for example the third kept row gets 3.
				yf.index = Utility.parseInteger(indexText, yfs.size() + 1);
				yf.oid = column(r, YieldFactorColHdrEnum.Oid_c);
				yf.foodGroupCode = column(r, YieldFactorColHdrEnum.FoodGroupCode_c);
				yf.cookingMethod = column(r, YieldFactorColHdrEnum.CookingMethod_c);
				yfs.add(yf);
			}
		}
		if (logger_c.isDebugEnabled()) logger_c.debug("Number of {}s imported from CSV is {}", title_c, yfs.size());
		return yfs;
	}

	private static String column(String[] r, YieldFactorColHdrEnum e) {
		int i = e.getColumnIndex();
		// Missing columns and null cells read as "", and values are stripped, so short rows never
		// index past the array.
		return (i < r.length && r[i] != null) ? r[i].strip() : "";
	}

	/*
	 * XML
	 */

	@Override public String getImportFilename(String qualifier) {
		// For example, qualifier "Backup" gives "YieldFactors" + "Backup" + "." + extension, while
		// null adds no suffix.
		return "YieldFactors" + (qualifier == null ? "" : qualifier) + "." + ProvisionIf.getAppXmlFilenameExtension();
	}

	@Override public String getExportFilename() { return exportFilename; }
	@Override public void setExportFilename(String filename) { exportFilename = filename; }

	@Override
	public String getExportAllFilename(String qualifier) {
		return Provision.getInstance().getExportDirectory() + getImportFilename(qualifier);
	}

	@Override
	public Integer getNextObjectId() {
		// Returns the current id and then advances it, so a counter at 0 yields 0 and then holds
		// 1.
		Integer id = objectId;
		objectId++;
		return id;
	}
	@Override public void setObjectId(Integer id) { objectId = id; }

	@Override public XMLEventWriter getXMLEventWriter() { return xmlEventWriter; }
	@Override public void setXMLEventWriter(XMLEventWriter writer) { xmlEventWriter = writer; }

	@Override
	public String getXmlDtd() {
		if (xmlDtd == null)
			xmlDtd = createXmlDtd();
		return xmlDtd;
	}

	@Override public String getClassElementName() { return xmlDocTypeTagYieldFactors_c; }

	@Override
	public void registerXmlParser() {
		// Registers the singleton, not this instance, under the root element name.
		Provision.getInstance().addImporter(xmlDocTypeTagYieldFactors_c, getInstance());
	}

	/**
	 * Export yield factors to the XML file named by the qualifier.
	 * @param factors yield factors to export
	 * @param qualifier export file name qualifier
	 * @return export status
	 */
	public Exportable.ExportStatus export(Collection<YieldFactor> factors, String qualifier) {
		return exportAll(factors, getExportAllFilename(qualifier));
	}

	/**
	 * Export all the yield factors of the cooking reference.
	 * @param qualifier export file name qualifier (blank for the default file name)
	 */
	@Override
	public Exportable.ExportStatus exportAll(String qualifier) {
		// Exports every value of the cooking reference's map.
		return export(CookingReference.getInstance().getYieldFactors().values(), qualifier);
	}

	@Override
	public void exportEssenceXml() throws Exception {
		createStartElement("", "", xmlTagYieldFactor_c, oneTab_c, oneEol_c);
		createNodeCompact("index", String.valueOf(index), twoTabs_c, oneEol_c);
		createNodeCompact("oid", oid, twoTabs_c, oneEol_c);
		createNodeCompact("foodGroupCode", foodGroupCode, twoTabs_c, oneEol_c);
		createNodeCompact("descriptor", descriptor, twoTabs_c, oneEol_c);
		createNodeCompact("cookingMethod", cookingMethod, twoTabs_c, oneEol_c);
		createNodeCompact("factor", String.valueOf(factor), twoTabs_c, oneEol_c);
		// Notes are written only when not blank, which matches the "?" given for notes in the DTD.
		if (Strings.isNotBlank(notes))
			createNodeCompact("notes", notes, twoTabs_c, oneEol_c);
		createEndElement("", "", xmlTagYieldFactor_c, oneTab_c, oneEol_c);
	}

	/**
	 * Read yield factors exported to XML and put them in the cooking reference.
	 */
	@Override
	public List<? extends XmlImportable> importEssenseXml(InputStream is) {
		List<YieldFactor> yfs = new LinkedList<>();
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Coalescing delivers each element's text as one event; external entities are not
		// resolved.
		xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		if (is == null) {
			if (logger_c.isWarnEnabled()) logger_c.warn("Unable to read null input stream");
		} else {
			try {
				XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
				YieldFactor yf = null;
				boolean inDocument = false;
				while (xmlEventReader.hasNext()) {
					XMLEvent xmlEvent = xmlEventReader.nextEvent();
					if (xmlEvent.isStartElement()) {
						String tag = XmlImportable.readStartTag(xmlEvent);
						// The root tag is matched ignoring case, and child tags are handled only
						// after the root has been seen.
						if (tag.equalsIgnoreCase(xmlDocTypeTagYieldFactors_c)) {
							inDocument = true;
							logParseStarted(xmlDocTypeTagYieldFactors_c);
						} else if (inDocument) {
							switch (tag) {
								case "version": importVersion(xmlEventReader); break;
								// Each yieldFactor element starts a fresh object; field tags
								// outside an element are ignored because yf is null.
								case xmlTagYieldFactor_c: yf = new YieldFactor(); break;
								case "index": if (yf != null) yf.index = XmlImportable.read(xmlEventReader, (Integer) null); break;
								case "oid": if (yf != null) yf.oid = XmlImportable.read(xmlEventReader, ""); break;
								case "foodGroupCode": if (yf != null) yf.foodGroupCode = XmlImportable.read(xmlEventReader, ""); break;
								case "descriptor": if (yf != null) yf.descriptor = XmlImportable.read(xmlEventReader, ""); break;
								case "cookingMethod": if (yf != null) yf.cookingMethod = XmlImportable.read(xmlEventReader, ""); break;
								case "factor": if (yf != null) yf.factor = XmlImportable.read(xmlEventReader, (Integer) null); break;
								case "notes": if (yf != null) yf.notes = XmlImportable.read(xmlEventReader, ""); break;
								default: XmlImportable.logImportUnknown(logger_c, tag, title_c, yf == null ? null : yf.descriptor, null);
							}
						}
					} else if (xmlEvent.isEndElement()) {
						String tag = XmlImportable.readEndTag(xmlEvent);
						if (tag.equals(xmlTagYieldFactor_c)) {
							// On the end of a yieldFactor element, the factor is kept only if it
							// has a descriptor and a factor; a missing index gets its position in
							// the list, for example 1 for the first.
							if (yf != null && Strings.isNotBlank(yf.descriptor) && yf.factor != null) {
								if (yf.index == null)
									yf.index = yfs.size() + 1;
								yfs.add(yf);
							}
							yf = null;
						} else if (tag.equals(xmlDocTypeTagYieldFactors_c)) {
							logParseFinished(xmlDocTypeTagYieldFactors_c);
							break;
						}
					}
				}
			} catch (XMLStreamException e) {
				Utility.logException(e);
			}
		}
		// Merging puts each factor under its index, so an imported factor replaces any existing
		// entry with the same index; the map is then handed back through setYieldFactors.
		if (!yfs.isEmpty()) {
			CookingReference cr = CookingReference.getInstance();
			Map<Integer, YieldFactor> map = cr.getYieldFactors();
			yfs.forEach(yf -> map.put(yf.getIndex(), yf));
			cr.setYieldFactors(map);
		}
		return yfs;
	}

	/**
	 * Content of the root element: a version and any number of yieldFactor elements ("*").
	 */
	static final XmlExportable.QualifiedItem[] appItems_c = {
			new XmlExportable.QualifiedItem("version", null),
			new XmlExportable.QualifiedItem(xmlTagYieldFactor_c, "*")
	};
	/**
	 * Child elements of yieldFactor, each required once except notes, which is optional ("?").
	 */
	static final XmlExportable.QualifiedItem[] factorItems_c = {
			new XmlExportable.QualifiedItem("index", null),
			new XmlExportable.QualifiedItem("oid", null),
			new XmlExportable.QualifiedItem("foodGroupCode", null),
			new XmlExportable.QualifiedItem("descriptor", null),
			new XmlExportable.QualifiedItem("cookingMethod", null),
			new XmlExportable.QualifiedItem("factor", null),
			new XmlExportable.QualifiedItem("notes", "?")
	};

	/**
	 * @return DTD for yield factors
	 */
	public static String createXmlDtd() {
		// Built in order: the root declaration, the yieldFactor group, one declaration per child
		// item, and then the closing of the doctype.
		StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagYieldFactors_c, appItems_c);
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, xmlTagYieldFactor_c, factorItems_c);
		for (XmlExportable.QualifiedItem item : factorItems_c)
			XmlExportable.appendItemToDtd(sb, item.item());
		sb.append(dtdDoctypeClose_c);
		return sb.toString();
	}
}
