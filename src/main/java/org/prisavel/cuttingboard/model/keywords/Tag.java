/*
 * Manages tag keywords as one shared instance: it loads them from a provisioning XML file on a
 * fresh database, or counts them from the database otherwise, and it exports them back to XML.
 * During import, each child element of the tags document names a keyword category, for example
 * "cuisine", and the category's class is found by reflection. That class's create and get methods
 * then build one keyword per item. Export writes each tag as an item holding only its name, and
 * the document type definition describing that layout is built once and cached in a static field.
 */
package org.prisavel.cuttingboard.model.keywords;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.requests.KeywordData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tag extends Keyword implements Managed, SingletonIf, XmlAbled {
	/**
	 * The lookup resolves to the class declaring this expression, so this is the Tag class object,
	 * typed for the logger below.
	 */
	private static final Class<Tag> class_c = (Class<Tag>) MethodHandles.lookup().lookupClass();
	public static final String className_c = Tag.class.getName();
    public static final String title_c = Tag.class.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    private static final String xmlExportComment_c =
    		"\n  Any of the following properties may be applicable to a food or recipe; exercise caution when removing items.\n";
    /**
     * Insertion-ordered set of the three child element names an item may carry.
     */
    static final Set<String> allowedAttributeTags_c = new LinkedHashSet(Arrays.asList("name", "variety", "alternate"));;
    private static final String xmlDocTypeTagTags_c = ProvisionIf.getTagsXmlDocType();
    /**
     * Filled on the first call to getXmlDtd and reused afterwards, shared by all instances.
     */
    private static String xmlDtd = null;

	@Override public  Logger getLogger() { return logger_c; }
	@Override public  String getTitle() { return title_c; };

	@Override 
	public KeywordData createDataRequest() {
		return createDataRequest(this.getClass());
	}

	/**
	 * With no backing element yet, the request gets the default descriptor for the class's simple
	 * name; otherwise it is stored as this object's request and carries the current descriptor. In
	 * both cases descriptor and old descriptor start equal, so a later rename can be detected by
	 * comparing them.
	 */
	public KeywordData createDataRequest(Class<? extends Keyword> moClass) {
		KeywordData dr = new KeywordData();
		dr.setMoClass(moClass);
		if (getElement() == null) {
			String descriptor = DbAbled.getDefaultDescriptor(moClass.getSimpleName());
			dr.setDescriptor(descriptor);
			dr.setOldDescriptor(descriptor);
		} else {
			setDataRequest(dr);
			dr.setDescriptor(getDescriptor());
			dr.setOldDescriptor(getDescriptor());
		}
		return dr;
	}

	@Override
	public <D extends DataRequestIf> D getDataRequest() {
		// A request is created on demand only when the superclass holds none, so repeated calls
		// return the stored one.
		KeywordData dr = (KeywordData) super.getDataRequest();
		if (dr == null) dr = createDataRequest();
		return (D) dr;
	}

	@Override public String getImportFilename(String qualifier) {return ProvisionIf.getTagsFilename(qualifier); };
	
	@Override
	public String getExportFilename() {return exportFilename;}
	@Override
	public void setExportFilename(String filename) {exportFilename=filename;}

	@Override
	public String getExportAllFilename(String qualifier) {
		Provision p = Provision.getInstance();
		return p.getExportDirectory() + ProvisionIf.getTagsFilename(qualifier);
	}

	/**
	 * Post-increment: if objectId is 5 the call returns 5 and leaves 6 for the next caller.
	 */
	@Override
	public Integer getNextObjectId() {
		Integer id = objectId;
		objectId ++;
		return id;
	}
	@Override
	public void setObjectId(Integer id) {
		objectId = id;
	}

	@Override
	public XMLEventWriter getXMLEventWriter() { return xmlEventWriter; }
	@Override
	public void setXMLEventWriter(XMLEventWriter writer) { xmlEventWriter = writer; }


	/**
	 * Built lazily; the text depends only on static tables, so caching it once is enough.
	 */
	@Override
	public String getXmlDtd() {
		if (xmlDtd == null) 
			xmlDtd = createXmlDtd();
		return xmlDtd;
	}

	@Override public String getXmlComment() {
		return xmlExportComment_c;
	}
	
	@Override public String getClassElementName() { return xmlDocTypeTagTags_c; };

	/*
	*  Database
	 */
	
	/**
	 * Load any Managed Object members after database creation or migration.
	 */
	@Override
	public void load(Boolean greenField) {
		// A green-field start imports the provisioning XML, treats every imported object as a Tag,
		// hands the list to exportToDb and fires a keywords-changed event with it. Otherwise the
		// tags are taken as already in the database.
		if (greenField) {			
            @SuppressWarnings("unchecked")
			List<? extends XmlImportable> ios = (List<? extends XmlImportable>)
            		importProvisioningXml();
            List<? extends Managed> ts = ios.stream()
            		.map(element -> (Tag) element)
            		.collect(Collectors.toList());
            exportToDb(ts);
            ControllerIf.fireEvent(AppEvent.KEYWORDS_CHANGED, ts);
		} else {
			importFromDb();
		}
	}
	
	/**
	 * Sums the stored vertex counts of every tag class named by KeywordEnum, as a Long.
	 */
	public static Long getCount() {
		Long count = 0L;
		for (Class<? extends DbVertex> clazz : KeywordEnum.getTagClasses())
			count += DbGraphIf.getCount(clazz);
		return count;
	}
	
	/**
	 * Counts by loading each tag class's full list, skipping classes whose list comes back null.
	 */
	public Integer getTagCount() {
		int tagsInDbCount = 0;
		for (Class<? extends KeywordIf> c : KeywordEnum.getTagClasses()) {
			List<DbAbled> ds = DbAbled.getAll(c);
			if (ds != null) tagsInDbCount += ds.size();
		}
		return tagsInDbCount;
	}

	@Override 
	public void exportToDb(List<? extends Managed> ms) {
		if (ms.isEmpty()) 
			getLogger().debug("No {}s to export to database", getTitle());
		else {
			// Commits the open graph transaction before counting, so the logged count includes
			// what was committed here.
			DbGraphIf.getInstance().commitTransaction();
			int numAddedToDb = getTagCount();
			if (getLogger().isDebugEnabled())
				getLogger().debug(MessageFormat.format(TextI18n.getString("Controller.EXPORTED_TO_DATABASE"), getTitle(), ms.size(), numAddedToDb));
		}
	}

	@Override public void importFromDb()  {
		// Work happens only when debug logging is on; the importing flag is raised just for the
		// count.
		if (logger_c.isDebugEnabled()) {
	    	setImportingFromDb(true);
			int numAddedToDb = getTagCount();
			setImportingFromDb(false);
			logger_c.debug("Number of {}s imported from database is {}", title_c, numAddedToDb);
		}
	}

	/*
	 *  XML 
	 */

	@Override
	public void registerXmlParser() { 
		// Registers the shared instance, not this one, under the tags document element name.
		Provision.getInstance().addImporter(xmlDocTypeTagTags_c, Tag.getInstance());
	}

	@Override
	public String getProvisioningXmlFilename() {
		return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getTagsFilename(""); 	
	}

	@Override 
	public void postImportProcessing() { 
		// Commits only in resleeve mode; other modes leave the transaction as it is.
		if (Provision.isResleeve()) {
			DbGraphIf.getInstance().commitTransaction();
		}
	}

	/**
	 * Returns the tags built from the stream; a null stream gives an empty list with a warning.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends XmlImportable> importEssenseXml(InputStream is)  {
		List<Tag> ts = new ArrayList<Tag>();
		Integer version = null;
	    XMLEvent xmlEvent = null;
		String tag = null;
        XMLInputFactory	xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing makes each element's text arrive as a single event, and external entities are
        // not resolved.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

       	if (is == null) {
			if (logger_c.isWarnEnabled())
				logger_c.warn("Unable to read null input stream");
		} else {
      		// Read once, since it decides below whether existing tags are looked up before
      		// creating new ones.
      		Boolean isFirstBoot = Provision.isFirstBoot();
			Tag t = null;
			boolean isTagClassName = false;
			String className = null;
			Class<?> clazz = null;
			Method tagClassCreateMethod = null;
			Method tagClassGetMethod = null;
			try {
		        XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
				// Scans forward to the opening tags element; every category and item is handled by
				// the inner loop that follows.
				while (xmlEventReader.hasNext()) {
					xmlEvent = xmlEventReader.nextEvent();
					if (xmlEvent.isStartElement()) {	// <
			            tag = XmlImportable.readStartTag(xmlEvent);
			            if (tag.equalsIgnoreCase(xmlDocTypeTagTags_c)) {
			            	logParseStarted(xmlDocTypeTagTags_c);
			            	String descriptor = null;
			            	String variety = null;
			            	String alternate = null;
							while (xmlEventReader.hasNext()) {
								xmlEvent = xmlEventReader.nextEvent();
								if (xmlEvent.isStartElement()) {	// <
						            tag = XmlImportable.readStartTag(xmlEvent);
									switch (tag) {
									// Each item starts with empty fields, so values from the
									// previous item never leak into the next.
									case "item":
										descriptor = null;
										variety = null;
										alternate = null;
										break;
					            	case "name":
					            		// Child values are read only while the current category
					            		// resolved to a usable tag class; otherwise they are
					            		// ignored.
					            		if (isTagClassName)
                                            descriptor = XmlImportable.read(xmlEventReader, "");
						                break;
					            	case "variety":
					            		if (isTagClassName)
                                            variety = XmlImportable.read(xmlEventReader, "");
						                break;
					            	case "alternate":
					            		if (isTagClassName)
                                            alternate = XmlImportable.read(xmlEventReader, "");
						                break;
									default:
						            	// Any element other than item, its children or version is
						            	// taken as a category, and the state from the previous
						            	// category is cleared first.
						            	if (tag .equals("version")) {
						            		version =importVersion(xmlEventReader);
						            	} else {
											isTagClassName = false;
						            		className = null;
						            		clazz = null;
						            		tagClassCreateMethod = null;
						            		tagClassGetMethod = null;
						                	// The class name is the keyword package plus the
						                	// element name with its first letter capitalised, so
						                	// "dishType" becomes the package's DishType. Names of
						                	// one character are not looked up and are logged as
						                	// unknown.
						                	if (tag.length() > 1) {
						                		StringBuffer sb = new StringBuffer(ProvisionIf.getKeywordPackageName());
						                		sb.append(".");
						                		sb.append(tag.substring(0,1).toUpperCase());
						                		sb.append(tag.substring(1));
						                		className = sb.toString();
						                		// A name with no matching class throws
						                		// ClassNotFoundException, which ends the whole parse
						                		// at the catch below, keeping the tags built so far.
						                		clazz = Class.forName(className);
						                		if (KeywordEnum.isTagClass(clazz)) {
						                			KeywordEnum e = KeywordEnum.get(className);
						                			tagClassCreateMethod = e.getCreateMethod();
						                			if (tagClassCreateMethod != null) {
						                				tagClassGetMethod = e.getGetMethod();
														if (tagClassGetMethod != null)
															isTagClassName = true;
						                			} else 
						                				if (logger_c.isErrorEnabled())
										                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "tagClassCreateMethod"));
						                		} else 
									                if (logger_c.isErrorEnabled())
									                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "KeywordEnum.isTagClass(clazz) is false", Utility.out(clazz)));
						               		} else {
						                		className = tag;
						                	}
											if (!isTagClassName)
								            	XmlImportable.logImportUnknown(logger_c, tag, title_c, tag, null);
										}
						            };					
								}	// isStartElement
								
								if (xmlEvent.isEndElement()) {
						            tag = XmlImportable.readEndTag(xmlEvent);
									// An item is only turned into a tag when its closing element
									// is reached, after all its children have been read.
									if (tag.equals("item")) {
										if (Strings.isNotBlank(descriptor)) {
											if (isTagClassName) {
												// If not first boot and tag exists, no need to create another
													if (isFirstBoot || tagClassGetMethod.invoke(null, descriptor) == null) {
														t = (Tag)tagClassCreateMethod.invoke(null, descriptor);
							                			if (t != null) {
							        					   // For a rating, alternate holds the numeric value
							        					   // and is parsed as an unsigned int; for a source it
							        					   // is stored as its alternate text. Other classes
							        					   // ignore it.
							        					   if (clazz == Rating.class) {
							        						   if (Strings.isNotBlank(alternate)) {
							        							   Rating r = (Rating) t;
							        							   r.setValue(Integer.parseUnsignedInt(alternate));
							        						   }
							        					   } else if (clazz == Source.class) {
							        						   if (Strings.isNotBlank(alternate)) {
							        							   Source s = (Source) t;
							        							   s.setAlternate(alternate);
							        						   }
							                			   }
							                			   // Tags created from provisioning data are marked
							                			   // resident before being returned.
							                			   t.setResident(true);
							                			   ts.add(t); 
					                			   } else if (logger_c.isErrorEnabled())
					                				   logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "t"));
														} else {
															// An existing tag on a later boot counts as a
															// duplicate only for logging; on first boot this
															// branch cannot be reached.
															if (!isFirstBoot)
																logDuplicateDetected(title_c, descriptor);  // 2 Objects with same unique key.
														}
												}
										} else {
					            			XmlImportable.logImportError(logger_c, 
															title_c, 
															"null, blank, or empty", 
													Arrays.asList(new Pair("class", className), new Pair("name",descriptor)));
										}
						            }
								}	// isEndElement
							} //while
			            }
					}	// isStartElement
					// Ends the outer scan when the closing tags element is seen at this level.
					if (xmlEvent.isEndElement()) {
			            tag = XmlImportable.readEndTag(xmlEvent);
			            if (tag.equals(xmlDocTypeTagTags_c)) {
			            	logParseFinished(xmlDocTypeTagTags_c);
                            break;
			            }
					}
				} //while
			} catch (@SuppressWarnings("squid:S1166")XMLStreamException | ClassNotFoundException | InvocationTargetException | IllegalAccessException e) {
				Utility.logException(e);
			}
		}
		return ts;
	}

	@SuppressWarnings("unused")
	@Override
	public void exportEssenceXml()  throws Exception {
		// Writes one item holding just the name; variety and alternate are never exported.
		createStartElement("", "", "item", twoTabs_c, noEol_c);
		createNodeCompact("name", getDescriptor());
		createEndElement("", "", "item", noTab_c, oneEol_c);
	}

	@Override 
	public void untether() {
        // After this, getInstance returns null until the holder is set again.
        SingletonSupport.singleInstance = null;
	}
	
	protected Tag() {
	}

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * at that time.
     */
    private static class SingletonSupport {
        private static Tag singleInstance = new Tag();
    }

	public static Tag getInstance() {
        return SingletonSupport.singleInstance;
    }

   /*
	*  High-Level Database Operations
	 */

	@Override
	public <D extends DataRequestIf> Boolean update(D dataRequest) {
		Boolean success = true;

		// Tag specific (name)
		if (dataRequest instanceof MoData) { 
			// Only MoData requests are handled; any other request type returns false without
			// changes.
			MoData dr = (MoData) dataRequest;
			String descriptor = dr.getDescriptor();
	    	if (descriptor != null) {
    			// The new name is stripped and compared ignoring case, so "  Vegan " against a
    			// current "vegan" changes nothing and still reports success.
    			String d = descriptor.strip();
    			if  (!d.equalsIgnoreCase(getDescriptor())) {
    				success = setDescriptor(d);
    		        if (!success && logger_c.isErrorEnabled()) {
    		        	logger_c.error(MessageFormat.format(
    							   TextI18n.getString("ManagedObject.UPDATE_FAILURE"), 
    							   getClass().getSimpleName(), Utility.out(descriptor), "Unable to set descriptor"));    // TODO: I18n
    		        }
    		    	// Saving happens only after the descriptor was accepted; a failed save is
    		    	// returned as false.
    		    	if (success)
    		    		success = save();
    			}
			} else {
				if (logger_c.isErrorEnabled())
					logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "descriptor", Utility.out(descriptor)));
				success = false;
			}
		} else success = false;
    	return success; 	
	}
	
	/**
	 * Export all Tag Managed Objects to a file in XML format, one item per Tag.
	 * @param fileName
	 * @return Exportable Status
	 * @throws Exception
	 */
	@Override
	public Exportable.ExportStatus exportAll(String fileName) throws Exception {
		// Tag classes keep KeywordEnum's order, and the export goes through the shared instance.
		Set<Class<? extends Object>> oSubClasses = new LinkedHashSet();
		for (Class<? extends KeywordIf> c : KeywordEnum.getTagClasses())
			oSubClasses.add(c);
		return getInstance().exportAllBySubClass(oSubClasses, fileName);
	}


	/**
	 * Children allowed under the tags root: version carries no qualifier, and each category is
	 * qualified "?" in the same order as the groups appended in createXmlDtd.
	 */
	static final XmlExportable.QualifiedItem[] appTagItems_c = { 
			new XmlExportable.QualifiedItem("version",null),
			new XmlExportable.QualifiedItem("attribute","?"),
			new XmlExportable.QualifiedItem("category","?"),
             new XmlExportable.QualifiedItem("cookingStyle","?"),
             new XmlExportable.QualifiedItem("course","?"),
             new XmlExportable.QualifiedItem("cuisine","?"),
             new XmlExportable.QualifiedItem("custom","?"),
			new XmlExportable.QualifiedItem("diet","?"),
			new XmlExportable.QualifiedItem("dishType","?"),
              new XmlExportable.QualifiedItem("effect","?"),
              new XmlExportable.QualifiedItem("occasion","?"),
             new XmlExportable.QualifiedItem("rating","?"),
             new XmlExportable.QualifiedItem("seasonal","?"),
             new XmlExportable.QualifiedItem("source","?")
	};
	/**
	 * An item carries a name with no qualifier, plus variety and alternate qualified "*".
	 */
	static final XmlExportable.QualifiedItem[] itemItems_c = { 
			new XmlExportable.QualifiedItem("name",null),
			new XmlExportable.QualifiedItem("variety","*"),
			new XmlExportable.QualifiedItem("alternate","*")
	};
	/**
	 * @return DTD for Tags
	 */
	public static String createXmlDtd() {
		// Declares the root from appTagItems_c, makes each category a group of items, then
		// declares item's children and the three leaf elements before closing the doctype.
		StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagTags_c, appTagItems_c);
		XmlExportable.appendGroupToDtd(sb, "attribute","item");
		XmlExportable.appendGroupToDtd(sb, "category","item");
		XmlExportable.appendGroupToDtd(sb, "cookingStyle","item");
		XmlExportable.appendGroupToDtd(sb, "course","item");
		XmlExportable.appendGroupToDtd(sb, "cuisine","item");
		XmlExportable.appendGroupToDtd(sb, "custom","item");
		XmlExportable.appendGroupToDtd(sb, "diet","item");
		XmlExportable.appendGroupToDtd(sb, "dishType","item");
		XmlExportable.appendGroupToDtd(sb, "effect","item");
		XmlExportable.appendGroupToDtd(sb, "occasion","item");
		XmlExportable.appendGroupToDtd(sb, "rating","item");
		XmlExportable.appendGroupToDtd(sb, "seasonal","item");
		XmlExportable.appendGroupToDtd(sb, "source","item");
		XmlExportable.appendGroupQualifiedItemsToDtd(sb,"item", itemItems_c);
		XmlExportable.appendItemToDtd(sb,"name");
		XmlExportable.appendItemToDtd(sb,"variety");
		XmlExportable.appendItemToDtd(sb,"alternate");
		sb.append(dtdDoctypeClose_c);
		return sb.toString();
	}
	
}
