/*
 * Models units of measure as graph vertices that share one class-wide helper instance, reached
 * through getInstance, which acts as the XML importer, exporter and loader for all units. Static
 * create methods build vertices with defaults from the class initializer, and successful creates,
 * updates and discards also add, remap or unmap the unit in FoodUnitReference. On a green-field
 * load, load parses the provisioning XML item by item through importEssenseXml, creates each unit
 * that is neither an existing food unit nor a skipped packaged unit, then writes them to the
 * database; otherwise units are read back from the database. Lookups fall back from the exact name
 * to a singular form and a root name, and validateFdc checks stored ids against a CSV file.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.measure.Quantity;
import javax.measure.Unit;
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
import org.prisavel.cuttingboard.contexts.requests.FoodUnitData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.FoodUnitCoIf;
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
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each vertex keeps its data as graph properties under the keys oid, dimension, srcUnitName,
 * srcOperation, srcFactor, abbreviations, varieties, alternates and category; the getters and
 * setters below read and write those keys directly, so a renamed key must change in both the
 * getter and the setter.
 */
@GraphElement
public final class FoodUnit extends PluralizableKeyword implements FoodUnitCoIf, Managed,
    SingletonIf, XmlAbled {
  
  /**
   * Export file name, object id counter and event writer are static, so every instance, including
   * the shared one from getInstance, reads and writes the same export state.
   */
  private static String exportFilename = "";
  private static Integer objectId = 0;
  private static XMLEventWriter xmlEventWriter = null;
  
  public final static Class<FoodUnit> class_c = (Class<FoodUnit>) MethodHandles.lookup().lookupClass();
  public final static String className_c = class_c.getName();
  public final static String title_c = class_c.getSimpleName();
  private final static Logger logger_c = LoggerFactory.getLogger(class_c);
  
  /**
   * Runs on each vertex made by create() and gives every property a non-null default, which lets
   * later code such as getDerivationUnitName().isBlank() in the export and the set copies in
   * getAbbreviations run without null checks.
   */
  private static final ClassInitializer<FoodUnit> dbInitializer_c = new DbClassInitializer<>(FoodUnit.class) {
    @Override
    public void initalize(FoodUnit fu) {
      fu.setOid(0);
      fu.setDescriptor(title_c);
      fu.setPlural("");
      fu.setSuperClass(Keyword.className_c); // force to be instance of Keyword
      fu.setDimension("");
      fu.setDerivationUnitName("");
      fu.setDerivationOperation("");
      fu.setDerivationFactor(0.0);
      fu.setAbbreviations(new LinkedHashSet<>());
      fu.setVarieties(new LinkedHashSet<>());
      fu.setAlternateNames(new LinkedHashSet<>());
      fu.setCategory("");
      // A unit made before the graph reports itself initialized, as during a first load, is marked
      // not user-defined; units made afterwards are marked user-defined.
      fu.setUserDefined(DbGraphIf.getInstance().isInitialized());
    }
  };
  
  private static final String xmlDocTypeTagFoodUnits_c = ProvisionIf.getFoodUnitsXmlDocType();
  /**
   * Built on the first getXmlDtd call and reused after that.
   */
  private static String xmlDtd = null;
  private static final String xmlExportComment_c = """
                                                   
                                                     The keyword, uncounted, should be used in the plural tag to indicate that the descriptor has no plural form.

                                                     The case for the following parent units must be maintained to properly match the packaged units used within the application: gal, lb, in, in³, m, m², m³, kg, J, L.
                                                   """;

  @Override public Logger getLogger() {return logger_c;}
  @Override public String getTitle() {return title_c;}
  @Override public Class<? extends Keyword> getKeywordClass() {return class_c;}
  /**
   * For this keyword type the generic alternates are the abbreviations, not the alternate names.
   */
  @Override public LinkedHashSet<String> getAlternates() {return getAbbreviations();}

  @Override
  public String getAlternatesDisplayable() {
    // Abbreviations are added before alternate names, and the LinkedHashSet drops a repeat while
    // keeping its first position, so an entry in both lists appears once, among the abbreviations.
    LinkedHashSet<String> as = new LinkedHashSet<>();
    getAbbreviations().stream().forEach(s -> as.add(s));
    getAlternateNames().stream().forEach(s -> as.add(s));
    return DemarcatedDescriptor.toDemarcatedString(as);
  }
  
  @Override
  public FoodUnitData createDataRequest() {
    FoodUnitData dr = new FoodUnitData();
    dr.setMoClass(class_c);
    // With no backing element the request describes a new unit, so only the default descriptor is
    // filled in; descriptor and old descriptor start equal so a later rename can be detected
    // against the old value.
    if(getElement() == null) {
      String descriptor = getInstance().getDefaultDescriptor();
      dr.setDescriptor(descriptor);
      dr.setOldDescriptor(descriptor);
      dr.setUserDefined(Boolean.TRUE); // assume new elements are user-defined
    } else {
      setDataRequest(dr); // register
      
      dr.setDescriptor(getDescriptor());
      dr.setOldDescriptor(getDescriptor());
      dr.setPlural(getPluralUi());
      dr.setCategoryDescriptor(getCategory());
      dr.setAlternates(getAlternateNames());
      dr.setAbbreviations(getAbbreviations());
      dr.setVarieties(getVarieties());
      dr.setDimension(getDimension());
      dr.setDerivationUnitName(getDerivationUnitName());
      dr.setDerivationOperation(getDerivationOperation());
      Double srcFactor = getDerivationFactor();
      // A null or non-positive factor, including the 0.0 default from the initializer, is passed
      // on as null, so an unset factor shows as empty rather than as zero.
      dr.setDerivationFactor(srcFactor != null && srcFactor > 0.0 ? srcFactor: null);
      dr.setUnitDimension(getUnitDimension());
      dr.setUserDefined(isUserDefined());
    }
    return dr;
  }
  @Override
  public <D extends DataRequestIf> D getDataRequest() {
    // Reuses a request already held by the superclass; otherwise builds one, which registers
    // itself only when this instance has an element.
    FoodUnitData dr = (FoodUnitData) super.getDataRequest();
    if(dr == null) {
      dr = createDataRequest();
    }
    return (D) dr;
  }

  @Override
  public Boolean discard() {
    Boolean success = false;
    // The reference is unmapped using the descriptor as currently stored, before the superclass
    // discard runs; the result of that discard is returned unchanged.
    FoodUnitReference.getInstance().unmapIt(this, getDescriptor());
    success = super.discard();
    return success;
  }

  @Override public String getImportFilename(String qualifier) { return ProvisionIf.getFoodUnitsFilename(qualifier);}
  @Override public String getExportFilename() {
    return exportFilename;
  }
  @Override
  public void setExportFilename(String filename) {
    exportFilename = filename;
  }
  /**
   * Unlike getImportFilename, the export-all path is prefixed with the export directory from
   * Provision.
   */
  @Override public String getExportAllFilename(String qualifier) { 
    Provision p = Provision.getInstance();
    return p.getExportDirectory() + ProvisionIf.getFoodUnitsFilename(qualifier);
  }

  @Override
  public String getXmlDtd() {
    if(xmlDtd == null)
      xmlDtd = createXmlDtd();
    return xmlDtd;
  }
  @Override
  public String getXmlComment() {
    return xmlExportComment_c;
  }

  @Override
  public Integer getNextObjectId() {
    // Returns the current value of the shared static counter and then increments it; after
    // setObjectId(5), the next two calls return 5 and then 6.
    Integer objectId = this.objectId;
    this.objectId++;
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
  public void registerXmlParser() {
    // Registers the shared instance, not necessarily this one, as the importer for the food-units
    // document type tag.
    Provision.getInstance().addImporter(xmlDocTypeTagFoodUnits_c, getInstance());
  }
  
  @Override
  public String getProvisioningXmlFilename() {
    // Provisioning reads the unqualified food-units file from the XML provisioning directory.
    return  ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getFoodUnitsFilename("");
  }
    
  @Override public void preImportProcessing() {
    // In the resleeve case snapshots stay off for the whole import, and postImportProcessing turns
    // them back on and repopulates the reference; in any other case both hooks do nothing.
    if(Provision.isResleeve())
      FoodUnitReference.setSnapshotEnabled(Boolean.FALSE);
  }
  @Override public void postImportProcessing() {
    if(Provision.isResleeve()) {
      FoodUnitReference.setSnapshotEnabled(Boolean.TRUE);
      FoodUnitReference.populate();
    }
  }

  @Override
  public List<? extends XmlImportable> importXml(String fileName) {
    // Each imported element is cast to FoodUnit and saved; the list returned is the one from the
    // interface default, unchanged.
    List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
    if(ios.size() > 0)
      ios.stream().map(element -> (FoodUnit) element).collect(Collectors.toList())
      .forEach(fu -> fu.save());
    return ios;
  }

  @Override
  public List<? extends XmlImportable> importEssenseXml(InputStream is) {
    List<FoodUnit> fus = new ArrayList<>();
    
    // import data variables
    Integer version = null;
    LanguageReference lr = LanguageReference.getInstance();
    
    XMLEvent xmlEvent = null;
    String tag = null;

    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    // Coalescing joins adjacent character events so each text value arrives as a single event;
    // external entities are not resolved.
    xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    // A null stream is only logged, and the empty list is returned.
    if(is == null) { // opening InputStream failed ...
      if(logger_c.isWarnEnabled())
        logger_c.warn("Unable to read null input stream");
    } else {
    	// In the resleeve case the import acts as a first boot, which skips the packaged-unit
    	// duplicate check further down.
    	Boolean isFirstBoot = Provision.isResleeve() ? Boolean.TRUE : Provision.isFirstBoot();
      try {
        XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
        while(xmlEventReader.hasNext()) {
          xmlEvent = xmlEventReader.nextEvent();
          if(xmlEvent.isStartElement()) {
            tag = XmlImportable.readStartTag(xmlEvent);
            // Only content inside the food-units document element is parsed; start elements before
            // it are passed over by the outer loop.
            if(tag.equalsIgnoreCase(xmlDocTypeTagFoodUnits_c)) {
              logParseStarted(xmlDocTypeTagFoodUnits_c);
              Integer id = null;
              String descriptor = null;
              String plural = null;
              String dimension = null;
              String srcUnitName = null;
              String srcOperation = null;
              Double srcFactor = null;
              LinkedHashSet<String> abbreviations = null;
              LinkedHashSet<String> varieties = null;
              LinkedHashSet<String> alternates = null;
              String category = null;
              // Holds whether the current item's derivation passed validation; an item with no
              // derivation element keeps true.
              boolean derivationValid = true;
              // process the item tag
              while(xmlEventReader.hasNext()) {
                xmlEvent = xmlEventReader.nextEvent();
                if(xmlEvent.isStartElement()) {
                  tag = XmlImportable.readStartTag(xmlEvent);
                  switch (tag) {
                    // A new item clears every field so nothing from the previous item carries
                    // over; the three lists start empty rather than null.
                    case "item": {
                      id = null;
                      descriptor = null;
                      plural = null;
                      dimension = null;
                      srcUnitName = null;
                      srcOperation = null;
                      srcFactor = null;
                      abbreviations = new LinkedHashSet<>(Arrays.asList());
                      varieties = new LinkedHashSet<>(Arrays.asList());
                      alternates = new LinkedHashSet<>(Arrays.asList());
                      category = null;
                      derivationValid = true;
                    } break;
                    case "id": {
                      // A non-numeric id leaves id null, which later causes the item to be
                      // rejected.
                      String idText = XmlImportable.read(xmlEventReader, "");
                      if (NumberUtils.isParsable(idText))
                        id = Integer.parseInt(idText);
                    } break;
                    case "name": {
                      descriptor = XmlImportable.read(xmlEventReader, "");
                    } break;
                    case "plural": {
                      plural = XmlImportable.read(xmlEventReader, "");
                    } break;
                    case "dimension": {
                      dimension = XmlImportable.read(xmlEventReader, "");
                    } break;
                    case "derivation": {
                      boolean done = false;
                      // Each derivation tag adds a different weight (parentUnit 1, operation 2,
                      // factor 3), so one of each totals 6; a derivation that lacks its factor,
                      // for example, totals 3 and fails the check below.
                      int validityCount = 0;
                      while(!done && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if(xmlEvent.isStartElement()) {
                          tag = XmlImportable.readStartTag(xmlEvent);
                          switch (tag) {
                            case "parentUnit": {
                              srcUnitName = XmlImportable.read(xmlEventReader, "");
                              validityCount++;
                            } break;
                            case "operation": {
                              srcOperation = XmlImportable.read(xmlEventReader, "");
                              validityCount += 2;
                            } break;
                            case "factor": {
                              srcFactor = XmlImportable.readDouble(xmlEventReader);
                              validityCount += 3;
                            } break;
                            default: {
                              XmlImportable.logImportUnknown(logger_c, tag, title_c, descriptor, id);
                            }
                          } // switch
                        } else if(xmlEvent.isEndElement()) {
                          tag = XmlImportable.readEndTag(xmlEvent);
                          // Validation runs only at the derivation end tag, once all its child
                          // tags have been read; that end tag also ends this inner loop.
                          if(tag.equals("derivation")) {
                            done = true;
                            // validate source unit data
                            if(validityCount == 6) {
                              // A blank parent unit name, or one UnitHelper does not recognize, is
                              // kept only for two spellings, each replaced by a fixed unit name;
                              // any other name marks the derivation invalid.
                              if(Strings.isBlank(srcUnitName) || !UnitHelper.isValid(srcUnitName)) {
                                if("gallon_dry_us".equalsIgnoreCase(srcUnitName)) {
                                  srcUnitName = FoodUnitReference.unitNameLiterCap_c;
                                } else if("MOL".equalsIgnoreCase(srcUnitName)) {
                                  srcUnitName = "Mole";
                                } else {
                                  derivationValid = false;
                                  XmlImportable.logImportErrorCustomized(logger_c, 
                                      "Lookup failed for {}: {}, is not a predefined javax.measure.unit.Unit, nor a pre-existing food unit, for {}, {} (id = {})",
                                      "parentUnit", srcUnitName, title_c, descriptor, id);
                                }
                              }
                              // The operation must be exactly one of *, /, **, + or -; a blank
                              // value or any other text marks the derivation invalid.
                              if(Strings.isBlank(srcOperation) || (!srcOperation.equals("*") && !srcOperation.equals("/")
                                  && !srcOperation.equals("**") && !srcOperation.equals("+") && !srcOperation.equals("-"))) {
                                derivationValid = false;
                                XmlImportable.logImportErrorCustomized(logger_c, 
                                    "Invalid {} value, {}, for {}, {} (id = {})",
                                    "operation", srcOperation, title_c, descriptor, id);
                              }
                              // A null factor marks the derivation invalid even when the factor
                              // tag was present.
                              if(srcFactor == null) {
                                derivationValid = false;
                                XmlImportable.logImportErrorCustomized(logger_c, 
                                    "Invalid {} value, {}, for {}, {} (id = {})",
                                    "factor", srcFactor, title_c, descriptor, id);
                              }
                            } else {
                              derivationValid = false;
                              XmlImportable.logImportErrorCustomized(logger_c, 
                                  "Missing required XML tag(s) under {}, for {}, {} (id = {})",
                                  "derivation", title_c, descriptor, id);
                            }
                            // One summary line with all three values follows the specific error
                            // already logged above.
                            if(!derivationValid && logger_c.isErrorEnabled())
                              logger_c.error("invalid source unit info: unitName = {}, operation = {}, factor = {}",
                                  Utility.out(srcUnitName), 
                                  Utility.out(srcOperation), Utility.out(srcFactor));
                          }
                        }
                      } // while
                    } break;
                    case "abbreviations": {
                      // Values are scrubbed with their case kept; an empty list is left as
                      // returned.
                      abbreviations = XmlImportable.getValues(version, xmlEventReader, "abbreviations", "abbreviation");
                      if(! abbreviations.isEmpty())
                        abbreviations = lr.scrub(abbreviations, LanguageReference.CaseEnum.keep_c);
                    } break;
                    case "varieties": {
                      varieties = XmlImportable.getValues(version, xmlEventReader, "varieties", "variety");
                      if(! varieties.isEmpty())
                        varieties = lr.scrub(varieties, LanguageReference.CaseEnum.keep_c);
                    } break;
                    case "alternates": {
                      alternates = XmlImportable.getValues(version, xmlEventReader, "alternates", "alternate");
                      if(! alternates.isEmpty())
                        alternates = lr.scrub(alternates, LanguageReference.CaseEnum.keep_c);
                    } break;
                    case "category": {
                      category = XmlImportable.read(xmlEventReader, "");
                      // Unlike the lists, a non-blank category is scrubbed with capitalization.
                      if(Strings.isNotBlank(category))
                        category = lr.scrub(category, LanguageReference.CaseEnum.capitalize_c);
                    } break;
                    case "version": {
                      // The version is kept across items and passed to every later getValues call;
                      // lists read before any version element get null.
                      version = importVersion(xmlEventReader);
                    } break;
                    default : {
                      XmlImportable.logImportUnknown(logger_c, tag, title_c, descriptor, id);
                    } break;
                  } // end switch
                } else if(xmlEvent.isEndElement()) {
                  tag = XmlImportable.readEndTag(xmlEvent);
                  if(tag.equals("item")) {
                    // An item is considered only with a non-blank name, a parsed id and a valid
                    // derivation; anything else is logged with those three values and dropped.
                    if((Strings.isNotBlank(descriptor) && id != null && derivationValid)) {
                      FoodUnit fu = null;
                      boolean create = false;
                      boolean duplicate = false;
                      boolean potentialDuplicate = false;
                      // An existing food unit with this descriptor is always skipped. Otherwise,
                      // outside a first boot, a packaged unit of the same name is also skipped
                      // unless its upper-cased name is in preExistingUnitNames; for example, HOUR
                      // found as a packaged unit is still created as a food unit.
                      Unit<? extends Quantity<?>> existingUnit = null;
                      // check to see whether an existing food unit of the same name already exists first
                      boolean exists = (fu = get(descriptor)) != null;
                      // if not, check to see whether a packaged unit of the same name already exists
                      if(exists) {
                        duplicate = true;
                      } else {
                        existingUnit = isFirstBoot ? null : UnitHelper.getUnit(descriptor);
                        if(existingUnit == null) {
                          create = true;
                        } else {
                          duplicate = true;
                          potentialDuplicate = preExistingUnitNames.get(descriptor.toUpperCase()) != null;
                          // a known pre-existing packaged unit name is still created as a food unit
                          if(potentialDuplicate) {
                            if(!exists) {
                              create = true;
                              duplicate = false;
                            }
                          }
                        }
                      }
                      if(duplicate && logger_c.isTraceEnabled()) {
                        // The trace shows the packaged unit found by name, or null when the match
                        // was an existing food unit.
                        Unit<? extends Quantity<?>> unit = potentialDuplicate ? (fu != null ? fu.getBaseUnit() : null) : existingUnit;
                        logger_c.trace("Duplicate detected: {} descriptor = {} (or packaged Unit<?> with same name already exists: {})", 
                            title_c, descriptor, UnitHelper.trace(unit));
                      }
                      if(create && !exists) {
                        // Created units are marked resident and added to the returned list; a
                        // failed create, such as a rejected descriptor, is logged and left out.
                        fu = create(id, descriptor, plural, dimension, srcUnitName, srcOperation, srcFactor, abbreviations, varieties, alternates, category);
                        if(fu != null) {
                          fu.setResident(true);
                          fus.add(fu);
                        } else {
                          XmlImportable.logImportErrorCustomized(logger_c, "Unable to create {}, {}", title_c, descriptor);
                        }
                      }
                    } else {
                      XmlImportable.logImportError(logger_c, title_c, "null, blank, or empty", 
                          Arrays.asList(new Pair<String,Object>("name", descriptor), 
                              new Pair<String,Object>("id", id),
                              new Pair<String,Object>("derivation", derivationValid)));
                    }
                  }
                }
              } // end of while
            }
          } else if(xmlEvent.isEndElement()) {
            tag = XmlImportable.readEndTag(xmlEvent);
            // The document element's end tag returns the collected units at once; reaching the end
            // of the stream without it, or a stream error, returns what was collected so far.
            if(tag.equals(xmlDocTypeTagFoodUnits_c)) {
              logParseFinished(xmlDocTypeTagFoodUnits_c);
              return fus;
            }
          }
        }	// end while
      } catch (XMLStreamException e) {
        Utility.logException(e);
      }
    }
    return fus;
  }
  
  @Override
  public void exportEssenceXml() throws Exception {
    // Writes one item element with its children in the order the item group of the DTD lists them.
    createStartElement("", "", "item",  oneTab_c, oneEol_c);
    createNode("id", getOid().toString(), oneTab_c, noEol_c);
    createNode("name", getDescriptor(), oneTab_c, noEol_c);
    String plural = getPluralUi();
    if(Strings.isNotBlank(plural))
      createNode("plural", plural, oneTab_c, noEol_c);
    boolean dimensionAvailable = Strings.isNotBlank(getDimension());
    boolean derivationAvailable = !getDerivationUnitName().isBlank() 
        && !getDerivationOperation().isBlank() && getDerivationFactor() != null;
    // Dimension and derivation are alternatives in the DTD, so the dimension is written only when
    // no derivation is complete; a unit holding both exports only its derivation.
    if(dimensionAvailable && !derivationAvailable)
      createNode("dimension", getDimension(), oneTab_c, noEol_c);
    if(derivationAvailable) {
      createStartElement("",  "", "derivation", twoTabs_c, oneEol_c);
      createNode("parentUnit", getDerivationUnitName(), twoTabs_c, noEol_c);
      createNode("operation", getDerivationOperation(), twoTabs_c, noEol_c);
      createNode("factor", getDerivationFactor().toString(), twoTabs_c, noEol_c);
      createEndElement("", "", "derivation", twoTabs_c, oneEol_c);
    }
    if(getAbbreviations().size() > 0) {
      createStartElement("", "", "abbreviations", twoTabs_c, oneEol_c);
      for(String a : getAbbreviations())
        createNode("abbreviation", a, twoTabs_c, noEol_c);
      createEndElement("", "", "abbreviations",  twoTabs_c, oneEol_c);
    }
    if(getVarietyCount() > 0) {
      createStartElement("", "", "varieties", twoTabs_c, oneEol_c);
      for(String v : getVarieties())
        createNode("variety", v, oneTab_c, noEol_c);
      createEndElement("", "", "varieties", twoTabs_c, oneEol_c);
    }
    if(getAlternateNameCount() > 0) {
      createStartElement("", "", "alternates", twoTabs_c, oneEol_c);
      for(String a : getAlternateNames())
        createNode("alternate", a, twoTabs_c, noEol_c);
      createEndElement("", "", "alternates",  twoTabs_c, oneEol_c);
    }
    String category = getCategory();
    if(Strings.isNotBlank(category))
      createNode("category", category, oneTab_c, noEol_c);
    createEndElement("", "", "item", twoTabs_c, oneEol_c);
  }
  
  @Override
  public void untether() {
    // Clears the holder, so getInstance returns null from then on in the code shown here.
    SingletonSupport.singleInstance = null;
  }

  private static class SingletonSupport {
    /**
     * The holder class defers creating the shared instance until getInstance is first called,
     * relying on the JVM's class-initialization guarantee.
     */
    private static FoodUnit singleInstance = new FoodUnit();
  }
  public static FoodUnit getInstance() {
    return SingletonSupport.singleInstance;
  }
  
  public FoodUnit() {
    super();
    // Upper-cased keys let the importer match a descriptor in any case; the map is static, so each
    // construction rewrites the same five entries.
    preExistingUnitNames.put("PH".toUpperCase(), "PH");
    preExistingUnitNames.put("Celsius".toUpperCase(), "Celsius");
    preExistingUnitNames.put("SECOND".toUpperCase(), "SECOND");
    preExistingUnitNames.put("MINUTE".toUpperCase(), "MINUTE");
    preExistingUnitNames.put("HOUR".toUpperCase(), "HOUR");
  }

  public static FoodUnit create() {
    FoodUnit fu = DbVertex.create(dbInitializer_c);
    return fu;
  }
  public static FoodUnit create(String descriptor) {
    if(logger_c.isDebugEnabled())	logger_c.debug(TextI18n.getString("Development.UNIMPLEMENTED"));
    return null;
  }
  public static FoodUnit create(String descriptor, String dimension, String categoryDescriptor) {
    FoodUnit fu = null;
    if(descriptor != null) {
      // A null descriptor returns null, and an existing unit with the stripped descriptor is
      // returned unchanged, without the dimension or category; only a new unit gets them and is
      // added to the reference.
      String d = descriptor.strip();
      if((fu = get(d)) == null) {
        fu = create();
        fu.setDescriptor(d);
        fu.setDimension(dimension);
        fu.setCategory(categoryDescriptor);
        FoodUnitReference.getInstance().add(fu);
      }
    }
    return fu;
  }
  public static FoodUnit create(FoodUnitData dr) {
    Integer id = dr.getOid();
    // A null oid becomes 0, and the unit is saved only when creation succeeded.
    FoodUnit fu = create(id == null ? 0 : id, dr.getDescriptor(), dr.getPlural(), dr.getDimension(), 
        dr.getDerivationUnitName(), dr.getDerivationOperation(), dr.getDerivationFactor(), 
        dr.getAbbreviations(), dr.getVarieties(), dr.getAlternates(), dr.getCategoryDescriptor());
    if(fu != null)
      fu.save();
    return fu;
  }
  private static FoodUnit create(Integer oid, String descriptor, String plural,
  		String dimension, String sourceUnitName, String sourceOperation, Double sourceFactor,
      LinkedHashSet<String> abbreviations, LinkedHashSet<String> varieties,
      LinkedHashSet<String> alternateNames, String category) {
    FoodUnit fu = create();
    Objects.requireNonNull(oid);
    Objects.requireNonNull(descriptor);
    // setDescriptor reports whether the descriptor was accepted; on refusal the fresh vertex is
    // removed and null is returned, so this method never returns a half-built unit.
    if(fu.setDescriptor(descriptor)) {
      fu.setOid(oid);
      // Blank or empty optional arguments leave the initializer defaults in place, except that a
      // blank dimension is stored explicitly as an empty string.
      if(Strings.isNotBlank(plural))
        fu.setPlural(plural);
      if(Strings.isBlank(dimension))
      	fu.setDimension("");
      else
      	fu.setDimension(dimension);
      if(Strings.isNotBlank(sourceUnitName))
      	fu.setDerivationUnitName(sourceUnitName);
      if(Strings.isNotBlank(sourceOperation))
      	fu.setDerivationOperation(sourceOperation);
      if(sourceFactor != null)
      	fu.setDerivationFactor(sourceFactor);
      if(abbreviations != null && !abbreviations.isEmpty())
        fu.setAbbreviations(abbreviations);
      if(varieties != null && !varieties.isEmpty())
        fu.setVarieties(varieties);
      if(alternateNames != null && !alternateNames.isEmpty())
        fu.setAlternateNames(alternateNames);
      if(Strings.isNotBlank(category))
        fu.setCategory(category);
      // Only units whose descriptor was accepted are added to the reference.
      FoodUnitReference.getInstance().add(fu);
    } else {
      fu.remove();
      fu = null;
    }
    return fu;
  }
 
  // get/search methods
  public static FoodUnit get(String descriptor) {
    return DbGraphIf.get(class_c, descriptor);
  }
  public static FoodUnit getStartsWith(String descriptor) {
    return DbGraphIf.getStartsWith(class_c, "descriptor", descriptor);
  }

  /**
   * Null-safe entry to getKeyword; the result is cast to whatever keyword type the caller expects.
   */
  public static <K extends KeywordIf> K lookup(String keywordName) {
    return keywordName == null ? null : (K) getKeyword(keywordName);
  }

  // property getters/setters 
  public Integer getOid() {
    return (Integer) getProperty("oid");
  }
  public void setOid(Integer id) {
    setProperty("oid", id);
  }
  public Unit<? extends Quantity<?>> getBaseUnit() {
    return (Unit<? extends Quantity<?>>) getProperty("baseUnit");
  }
  public void setBaseUnit(Unit<? extends Quantity<?>> unit) {
    setProperty("baseUnit", unit);
  }
  public static Unit<? extends Quantity<?>> getBaseUnit(String unitName) {
    // Resolving through lookup lets singular and root names reach the base unit too; an unknown
    // name gives null.
    FoodUnit fu = (FoodUnit) lookup(unitName);
    return fu != null ? fu.getBaseUnit() : null;
  }
  public String getDimension() {
    return (String) getProperty("dimension");
  }
  @Override
  public void setDimension(String dimension) {
    setProperty("dimension", dimension);
  }
  @Override
  public String getDerivationUnitName() {
    return (String) getProperty("srcUnitName");
  }
  public void setDerivationUnitName(String name) {
  	setProperty("srcUnitName", name);
  }
  @Override
  public String getDerivationOperation() {
    return (String) getProperty("srcOperation");
  }
  public void setDerivationOperation(String operation) {
  	setProperty("srcOperation", operation);
  }
  @Override
  public Double getDerivationFactor() {
    return (Double) getProperty("srcFactor");
  }
  public void setDerivationFactor(Double factor) {
  	setProperty("srcFactor", factor);
  }
  /**
   * An unset factor displays as an empty string rather than the text null.
   */
  public String getDerivationFactorDisplayable() {
    Double factor = getDerivationFactor();
    return factor != null ? factor.toString() : "";
  }
  
  public LinkedHashSet<String> getAbbreviations() {
    // Copies the stored set into a new LinkedHashSet, so changes to the returned set take effect
    // only through setAbbreviations, as addAbbreviation and removeAbbreviation do.
    LinkedHashSet<String> abbreviations = new LinkedHashSet<>();
    Set<Object> os = getProperty("abbreviations");
    os.forEach(o -> abbreviations.add((String) o));
    return abbreviations;
  }
  public String getAbbreviationsAsString() {
    return Utility.stripCollectionDelimiters(getAbbreviations().toString());
  }
  public boolean hasAbbreviation(String abbreviation) {
    // Matching is exact and case-sensitive, unlike hasVariety.
    return getAbbreviations().contains(abbreviation);
  }
  public void addAbbreviation(String abbreviation) {
    LinkedHashSet<String> as = getAbbreviations();
    as.add(abbreviation);
    setAbbreviations(as);
  }
  public void removeAbbreviation(String abbreviation) {
    LinkedHashSet<String> as = getAbbreviations();
    as.remove(abbreviation);
    setAbbreviations(as);
  }
  public void setAbbreviations(LinkedHashSet<String> abbreviations) {
    // A null argument is ignored and the stored set is kept.
    if(abbreviations != null)
        setProperty("abbreviations", abbreviations);
  }

  @Override
  public LinkedHashSet<String> getVarieties() {
 	 // Returns the stored property cast directly, with no copy made here, unlike getAbbreviations.
 	 return (LinkedHashSet<String>) getProperty("varieties");
  }
  public String getVarietiesAsString() {
    return Utility.stripCollectionDelimiters(getVarieties().toString());
  }
  public Integer getVarietyCount() {
  	return getVarieties().size();
  }
  public boolean hasVariety(String variety) {
  	// Compares ignoring case, so asking for roma matches a stored ROMA.
  	Boolean match = false;
  	String v;
  	Iterator<String> li = getVarieties().iterator();
  	while(li.hasNext()) {
  		v = li.next();
  		if(v.equalsIgnoreCase(variety)) {
  			match = true;
  			break;
  		}
  	}
  	return match;
  }
  public void addVariety(String variety) {
    LinkedHashSet<String> vs = getVarieties();
	  vs.add(variety);
    setVarieties(vs);
  }
  public void removeVariety(String variety) {
    LinkedHashSet<String> vs = getVarieties();
  	vs.remove(variety);
    setVarieties(vs);
  }
  public void setVarieties(LinkedHashSet<String> varieties) {
    if(varieties != null)
        setProperty("varieties", varieties);
  }

  public LinkedHashSet<String> getAlternateNames() {
    // Same copy-then-write-back approach as the abbreviations, so callers change the stored names
    // only through setAlternateNames.
    LinkedHashSet<String> descriptors = new LinkedHashSet<>();
    Set<Object> os = getProperty("alternates");
    os.forEach(o -> descriptors.add((String) o));
    return descriptors;
  }
  public String getAlternateNamesAsString() {
  	LinkedHashSet<String> alternates = getAlternateNames();
    return Utility.stripCollectionDelimiters(alternates.toString());
  }
  public void setAlternateNames(LinkedHashSet<String> names) {
    if(!(names == null))
      setProperty("alternates", names);
  }
  /**
   * Returns false when the name was already present; the set is written back either way.
   */
  public Boolean addAlternateName(String name) {
    LinkedHashSet<String> as = getAlternateNames();
    Boolean added = as.add(name);
    setAlternateNames(as);
    return added;
  }
  public Boolean removeAlternateName(String name) {
    LinkedHashSet<String> as = getAlternateNames();
    Boolean removed = as.remove(name);
    setAlternateNames(as);
    return removed;
  }
  public void clearAlternateNames() {
    setAlternateNames(new LinkedHashSet<>());
  }

  public Integer getAlternateNameCount() {
  	return getAlternateNames().size();
  }

  public String getCategory() {
    return (String) getProperty("category");
  }
  public void setCategory(String category) {
    setProperty("category", category);
  }

  public static List<String> getPropertyDescriptors() {
  	// Labels in the same order as the twelve values from getPropertyData; the two lists line up by
  	// position and must change together.
  	return new ArrayList<>(Arrays.asList("ID", "Plural", "Dimension", "Source Unit", "Source Operation", "Source Factor", "Abbreviations", "Varieties", "Alternates", "Base type", "Base dimension", "Standard Unit"));
  }

  public List<String> getPropertyData() {
  	// Without a base unit the last three values are empty strings.
  	Unit<?> u = getBaseUnit();
  	String baseType = u != null ? u.getClass().getSimpleName() : "";
  	String baseDimension = u != null ? u.getDimension().toString() : "";
  	String systemUnit = u != null ? u.getSystemUnit().toString() : "";
  	return new ArrayList<>(Arrays.asList(getOid().toString(), getPlural(), 
  	  getDimension(), getDerivationUnitName(), getDerivationOperation(), getDerivationFactorDisplayable(),
  	  getAbbreviationsAsString(), getVarietiesAsString(), getAlternateNamesAsString(),
  	  baseType, baseDimension, systemUnit));
  }
  
  public String getUnitDimension() {
    // The category takes precedence; the base unit's dimension from FoodUnitReference is used only
    // when the category is blank.
    String unitDimension = getCategory(); // use value from category update selection
    if(Strings.isBlank(unitDimension)) 
      unitDimension = FoodUnitReference.getUnitDimension(getBaseUnit());
    return unitDimension;
  }
  public static String getUnitDimension(FoodUnit foodUnit) {
    // A null food unit yields null.
    String unitDimension = null;
    if(foodUnit != null) {
      if(Strings.isBlank(unitDimension)) 
        unitDimension = foodUnit.getUnitDimension(); // use category property ... if that fails, use alternative
      if(Strings.isBlank(unitDimension)) 
        unitDimension = FoodUnitReference.getUnitDimension(foodUnit.getBaseUnit());
    }
    return unitDimension;
  }
  public static String getUnitDimension(Unit<? extends Quantity<?>> unit, String defaultUnitDimension) {
    // A non-blank default wins; otherwise the dimension is derived from the unit through
    // FoodUnitReference.
    String unitDimension = defaultUnitDimension;
    if(Strings.isBlank(unitDimension)) 
      unitDimension = FoodUnitReference.getUnitDimension(unit);
    return unitDimension;
  }

  /**
   * Set true only for the span of importFromDb's reference import.
   */
  private static Boolean importingFromDb = false;
  public static Boolean isImportingFromDb() {
    return importingFromDb;
  }
  public static void setImportingFromDb(Boolean importing) {
    importingFromDb = importing;
  }
  
  @Override
  public String toString() {
    return getDescriptor();
  }
  public String stringify() {
    // Debug form listing the main properties in a fixed order, whereas toString gives only the
    // descriptor.
    StringBuffer sb = new StringBuffer(title_c);
    sb.append("[");
    sb.append(getDescriptor());
    sb.append(", ");
    sb.append(getOid());
    sb.append(", ");
    sb.append(getPluralUi());
    sb.append(", ");
    sb.append(getDimension());
    sb.append(", ");
    sb.append(getDerivationUnitName());
    sb.append(", ");
    sb.append(getDerivationOperation());
    sb.append(", ");
    sb.append(getDerivationFactor());
    sb.append(", ");
    sb.append(getAbbreviations());
    sb.append(", ");
    sb.append(getVarieties());
    sb.append(", ");
    sb.append(getAlternateNames());
    sb.append("]");
    return sb.toString();
  }

  public static FoodUnit getKeyword(String keywordName) {
    // tries the name as given, then its singular form, then its root keyword
    String keywordNameUC = keywordName.toUpperCase();
    // The first try uses the name as given, while singularization is applied to the upper-cased
    // name; for example Cups, if not found, is looked up again in its singular upper-cased form
    // before the root name is tried.
    FoodUnit fu = get(keywordName);
    if(fu == null) {
      String singular = Inflector.getInstance().singularize(keywordNameUC);
      if(singular != null)
        fu = get(singular);
      if(fu == null)
        fu = getKeywordFromRoot(keywordName);
    }
    return fu;
  }

  public static FoodUnit getKeywordFromRoot(String keywordName) {
    FoodUnit fu = null;
    // Calls back into getKeyword with the upper-cased base name, so the base name also gets the
    // singular fallback.
    String baseKeywordName = FoodUnitReference.getInstance().getBaseKeywordName(keywordName);
    if(baseKeywordName != null)
      fu = getKeyword(baseKeywordName.toUpperCase());
    return fu;
  }
  
  public static <Q extends Quantity<Q>> Unit<Q> getUnit(String unitName) {
    return (Unit<Q>) UnitHelper.getUnit(unitName);
  }

  public static String getPluralUnitName(String unitName) {
    String plural = null;
    if(unitName != null) {
      // With no food unit under the upper-cased name, a name whose lower-case form pluralizes to
      // itself is returned as given; other names get their plural from FoodUnitReference.
      String keywordNameUC = unitName.toUpperCase();
      FoodUnit fu = get(keywordNameUC);
      if(fu == null) {
        String keywordNameLC = unitName.toLowerCase();
        if(keywordNameLC.equals(Inflector.getInstance().pluralize(keywordNameLC)))
          plural = unitName;
        else
          plural = FoodUnitReference.getPlural(unitName);
      } else {
        // A stored unit with a blank plural returns the name unchanged; a null name returns null.
        plural = fu.getPlural();
        if(Strings.isBlank(plural)) {
          plural = unitName;
        }
      }
    }
    return plural;
  }

  private static FoodUnit getFoodUnit(Integer id, String descriptor,
      String plural, String dimension, String sourceUnitName, String sourceOperation, Double sourceFactor,
      LinkedHashSet<String> alternates, LinkedHashSet<String> abbreviations, 
      LinkedHashSet<String> varieties, String category) {
    
    // An existing unit, found through the same fallbacks as getKeyword, is updated in place;
    // dimension and derivation values apply only when a new unit is created.
    FoodUnit fu = getKeyword(descriptor);
    
    if(fu == null) {
      fu = create(id == null ? 0 : id, descriptor, plural, dimension,  sourceUnitName, sourceOperation, sourceFactor,  
          abbreviations, varieties, alternates, category);
    } else {
      fu.update(id, descriptor, plural, alternates, abbreviations, varieties, category);
    }
    return fu;
  }

  static FoodUnit getFoodUnit(FoodUnitData dr) {
    FoodUnit fu = getFoodUnit(dr.getOid(), dr.getDescriptor(), dr.getPlural(), dr.getDimension(),  
        dr.getDerivationUnitName(), dr.getDerivationOperation(), dr.getDerivationFactor(), 
        dr.getAlternates(), dr.getAbbreviations(), dr.getVarieties(), dr.getCategoryDescriptor());
    // The request's user-defined flag replaces the one set by the initializer or kept from before.
    if(fu != null)
      fu.setUserDefined(dr.isUserDefined());
    return fu;
  }
  
  private Boolean update(Integer id, String descriptor, 
      String plural, LinkedHashSet<String> alternates, LinkedHashSet<String> abbreviations, 
      LinkedHashSet<String> varieties, String category) {
    Boolean success = true;
    // Descriptor and all three sets must be non-null; otherwise nothing changes, the values are
    // logged and false is returned.
    if(descriptor != null && alternates != null && abbreviations != null && varieties != null) {
      String oldDescriptor = getDescriptor();
      String d = descriptor.strip();
      // The descriptor is rewritten only when it differs ignoring case, so changing cup to Cup
      // keeps the stored spelling.
      if(!d.equalsIgnoreCase(getDescriptor())) {
        success = setDescriptor(d);
        if(!success) {
          if(logger_c.isErrorEnabled()) {
            logger_c.error(MessageFormat.format(TextI18n.getString("ManagedObject.UPDATE_FAILURE"), 
                class_c, Utility.out(descriptor), "Unable to set descriptor")); 
          }
        }
      }
      // Mappings under the old descriptor are removed before the new values are applied, then
      // varieties are mapped again; the category is set even when null, and this overload does not
      // save.
      if(success) {
        FoodUnitReference fus = FoodUnitReference.getInstance();
        fus.unmapIt(this, oldDescriptor);
        if(plural != null)
          setPlural(plural);        
        setAlternateNames(alternates);
        setAbbreviations(abbreviations);
        setVarieties(varieties);
        setCategory(category);

        fus.mapVarieties(this);
      } 
    } else if(logger_c.isErrorEnabled()){
      logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), "descriptor", 
          Utility.out(descriptor), "alternates", Utility.out(alternates),
          "abbreviations", Utility.out(abbreviations), "varieties", Utility.out(varieties)));
      success = false;
    }
    return success;
  }

  @Override
  public <D extends DataRequestIf> Boolean update(D dataRequest) {
    Boolean success = true;
    // Captured before any rename so the reference can be unmapped under the previous name.
    String oldDescriptor = getDescriptor();
    // Any other request type returns false and changes nothing.
    if(dataRequest instanceof FoodUnitData dr) {
      String d = dr.getDescriptor().strip();
      if(!d.equalsIgnoreCase(getDescriptor())) {
        success = setDescriptor(d);
        if(!success) {
          if(logger_c.isErrorEnabled()) {
            logger_c.error(MessageFormat.format(TextI18n.getString("ManagedObject.UPDATE_FAILURE"), 
                class_c, Utility.out(d), "Unable to set descriptor")); 
          }
        }
      }
      if(success) {
        FoodUnitReference fur = FoodUnitReference.getInstance();
        fur.unmapIt(this, oldDescriptor);
        if(dr.getPlural() != null) // don't leave dangling NULL
          setPlural(dr.getPlural());        
        setAlternateNames(dr.getAlternates());
        setAbbreviations(dr.getAbbreviations());
        setVarieties(dr.getVarieties());
        setCategory(dr.getCategoryDescriptor());
        setUserDefined(dr.isUserDefined());
        // Derivation values come from the request only for user-defined units, and a null value
        // there replaces the stored one; other units keep their stored derivation.
        if(dr.isUserDefined()) {
          setDerivationUnitName(dr.getDerivationUnitName());
          setDerivationOperation(dr.getDerivationOperation());
          setDerivationFactor(dr.getDerivationFactor());
        }
        fur.mapVarieties(this);
        
        // The result of save becomes the result of the whole update.
        success = save();
      }
    } else {
      success = false;
    }
    return success;
  }
  
  // implementation of XmlAbled interface    
  @Override
  public String getClassElementName() {
    return xmlDocTypeTagFoodUnits_c;
  }
  
  public Boolean resetTagUsage(Keyword keyword) {
    Boolean success = true;
    Boolean saveRequired = false;
    Class<? extends Keyword> keywordClass = keyword.getClass();
    String keywordClassName = keywordClass.getSimpleName();
    String keywordName = keyword.getDescriptor();
    if(logger_c.isDebugEnabled()) {
      logger_c.debug("For {}, {}, remove usage of keyword, {}, {}",
          title_c, getDescriptor(), keywordClassName, keywordName);
    }
    if(saveRequired)
      success = save();
    return success;
  }
  // SingletonIf interface implementation
  @Override
  public void load(Boolean greenField) {
    // A green-field load builds units from the provisioning XML and pushes them to the database;
    // any other load reads existing units back from the database.
    if(greenField) {
      FoodUnitReference fur = FoodUnitReference.getInstance();
      // temporarily disable reference snapshots during the import
      FoodUnitReference.setSnapshotEnabled(Boolean.FALSE);
      List<? extends XmlImportable> ios = importProvisioningXml();
      List<? extends Managed> fus = ios.stream().map(element -> (FoodUnit) element).collect(Collectors.toList());
      // Snapshots are turned back on before the reference loads, so fur.load runs with them
      // enabled.
      FoodUnitReference.setSnapshotEnabled(Boolean.TRUE);
      fur.load(greenField);
      exportToDb(fus);
      ControllerIf.fireEvent(AppEvent.KEYWORDS_CHANGED, fus);
    } else {
      importFromDb();
    }
    // load other static reference handlers
    AmountFactory.initializePost();
    // These post-initialization calls run on both load paths, after the units exist, with
    // AmountFactory first.
    UnitHelper.initializePost();
  }

  @Override
  public void importFromDb() {
    setImportingFromDb(true);
    FoodUnitReference.getInstance().importFromDb();
    // getAll is read here only to report the count in the debug log.
    Collection<FoodUnit> fus = getAll();
    setImportingFromDb(false);
      if(logger_c.isDebugEnabled())
        logger_c.debug("Number of {}s imported from database is {}", title_c, fus.size());
  }

  /**
   * Upper-cased names created as food units even when a packaged unit of the same name exists;
   * filled by the constructor.
   */
  private static TreeMap<String,String> preExistingUnitNames = new TreeMap<>();
  
  // database mapping/search methods
  public static Collection<FoodUnit> getAll() {
     return DbVertex.getAll(class_c);
  }

  public static Collection<FoodUnit> getAllOfType(String descriptor) {
    // The label Uncategorized selects units whose getUnitDimension returns an empty string.
    String desc = "Uncategorized".equals(descriptor) ? "" : descriptor;
    return getAll().stream()
        .filter(fu -> fu.getUnitDimension().equals(desc))
        .collect(Collectors.toList());
  }
  public static Long getCount() {
    return getDbCount(class_c);
  }

  public static List<String> getCategories() {
    // Category values come back in the sorted order given by the graph and are cast to String.
    return DbGraphIf.getInstance().getPropertyValuesSorted(FoodUnit.class, "category").stream()
        .map(o -> (String) o)
        .collect(Collectors.toList());
  }
  
  /**
   * The qualifier strings * and ? are the DTD occurrence markers for zero or more and optional.
   */
  static final QualifiedItem[] appFoodUnitItems_c = {
      new QualifiedItem("version", null),
      new QualifiedItem("item", "*")
  };
  /**
   * The choice group (dimension|derivation) matches the export, which writes one or the other for
   * each item.
   */
  static final QualifiedItem[] itemItems_c = {
      new QualifiedItem("id", null),
      new QualifiedItem("name", null),
      new QualifiedItem("plural", "*"),
      new QualifiedItem("(dimension|derivation)", null),
      new QualifiedItem("abbreviations", "?"), 
      new QualifiedItem("varieties", "?"), 
      new QualifiedItem("alternates", "?"),
      new QualifiedItem("category", "?")
  };
  static final QualifiedItem[] derivationItems_c = {
      new QualifiedItem("parentUnit", null),
      new QualifiedItem("operation", null),
      new QualifiedItem("factor", null)
  };
  public static String createXmlDtd() {
    
    // Call indentation mirrors the DTD nesting: the children of item, then the children of
    // derivation under their group.
    StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagFoodUnits_c, appFoodUnitItems_c);
      XmlExportable.appendGroupQualifiedItemsToDtd(sb, "item", itemItems_c);
        XmlExportable.appendItemToDtd(sb, "id");
        XmlExportable.appendItemToDtd(sb, "name");
        XmlExportable.appendItemToDtd(sb, "plural");
        XmlExportable.appendItemToDtd(sb, "dimension");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "derivation", derivationItems_c);
          XmlExportable.appendItemToDtd(sb, "parentUnit");
          XmlExportable.appendItemToDtd(sb, "operation");
          XmlExportable.appendItemToDtd(sb, "factor");
        XmlExportable.appendGroupItemToDtd(sb, "abbreviations", "abbreviation");
        XmlExportable.appendGroupItemToDtd(sb, "varieties", "variety");
        XmlExportable.appendGroupItemToDtd(sb, "alternates", "alternate");
        XmlExportable.appendItemToDtd(sb, "category");
    sb.append(dtdDoctypeClose_c);
    
    return sb.toString();
  }
  
  // USDA File checking implementation
  static String[] columnHeaders = null;
  /**
   * Headers are built once and reused; the CSV parser maps each record's columns by these names.
   */
  static String[] getColumnHeaders()  {
    if(columnHeaders  == null) {
      columnHeaders = new String[] { 
          Fdc.fdcColId_c, 
          Fdc.fdcColName_c 
      };
    }
    return columnHeaders;
  }
  
  public static void validateFdc(String fileName) throws IOException {
    
    // A blank file name does nothing, and no status note is posted.
    if(Strings.isNotBlank(fileName)) {
      Integer recordCount = 0;
      Integer failures = 0;
      FoodUnitReference fus = FoodUnitReference.getInstance();
      Inflector i = Inflector.getInstance();
      // Starts as every stored unit; each exact id match removes its unit, so what remains at the
      // end is logged as unmatched.
      Collection<? extends FoodUnit> foodUnits = getAll();
      Integer foodUnitPopulationCount = foodUnits.size();

      Reader in = new FileReader(fileName);
      CSVFormat csvFormat = CSVFormat.DEFAULT.builder()
          .setHeader(getColumnHeaders())
          .setSkipHeaderRecord(true)
          .build();
      // The first CSV line is treated as a header and skipped; columns are then read through the
      // names from getColumnHeaders.
      Iterable<CSVRecord> records = csvFormat.parse(in);
      for(CSVRecord record : records) {
        boolean plural = false;
        // A non-numeric id column throws NumberFormatException, which ends the validation.
        Integer id = Integer.valueOf(record.get(Fdc.fdcColId_c));
        String name = record.get(Fdc.fdcColName_c).strip();
        FoodUnit fu = get(name);
        // Name lookup falls back from the exact name, to the keyword name mapped from an alternate
        // name, to the singular form; only the singular step marks the record as plural.
        if(fu == null) {
          // lookup by alternate name
          String descriptor = fus.getKeywordNameFromAlternateName(name);
          if(Strings.isNotBlank(descriptor))
            fu = get(descriptor);
          if(fu == null) {
            descriptor = i.singularize(name);
            if(Strings.isNotBlank(descriptor))
              fu = get(descriptor);
            if(fu != null) // plural (since first test failed)
              plural = true;
          }
        } 
        if(fu != null) {
          Integer oid = fu.getOid();
          // A plural record whose id is the unit's oid plus 1, or plus 117, is neither counted as
          // a failure nor removed from the unmatched set; any other mismatch counts as a failure.
          if(oid.equals(id)) {
            foodUnits.remove(fu);
          } else if((plural && id.equals(oid + 1)) || (plural && id.equals(oid + 117))) {
            // accepted id offsets for plural names
          } else {
            failures++;
            if(logger_c.isErrorEnabled()) 
              logger_c.error("Database foodunit does not match CSV record for name: {} id<{},{}>", name, fu.getOid(), id);
          }
        } else {
          failures++;
          if(logger_c.isErrorEnabled()) {
            logger_c.error("FoodUnit database population does not include CSV name: {} <{},{},{}>", 
                name, id);
          }
        }
        recordCount++;
      }
      if(!foodUnits.isEmpty() && logger_c.isInfoEnabled()) {
        logger_c.info("Remaining unmatched foodunit database population: {}", foodUnits);
      }
      if(logger_c.isInfoEnabled()) {
        logger_c.info("Validation counts: failures = {}, nutrients = {},"
            + " CSV records = {}. CSV filename = {}", failures, foodUnitPopulationCount, recordCount, fileName);
      }
      // The status note carries only the title and the failure count.
      ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("Controller.VALIDATION_FAILURE_COUNT"),
          title_c, failures.toString()));
    }
  }
}
