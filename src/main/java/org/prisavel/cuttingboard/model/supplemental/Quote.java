/*
 * Stores quotes as graph-database vertices whose properties are a topic, a descriptor holding the
 * quip, and a source. It also offers lookups, a random quote for display, and XML import and
 * export. Static fields hold state shared by every instance: the export file name, the running
 * object id, the XML writer, the cached DTD and the random generator. The instance from
 * getInstance serves as the controller handle: load either imports the provisioning XML into the
 * database on a green field or only reports what the database already holds. Import creates only
 * quotes not yet stored under their topic, and export writes one group per topic.
 */
package org.prisavel.cuttingboard.model.supplemental;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.rng.RestorableUniformRandomProvider;
import org.apache.commons.rng.simple.RandomSource;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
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

/**
 * The class {@code Quote} defines a quote under a given topic name.
 * A quote is identified by a topic (such as the name of a movie), a descriptor (such as the quip itself, which must be unique within the same topic
 * -- though different topics may have quotes with the same descriptors), and the source
 * of the quote (such as the name of the character uttering the quip, or the short version of the name of a
 * subtopic (most often the chapter name)).
 * 
 */
@GraphElement
public final class Quote extends DbVertex implements Managed, SingletonIf, XmlAbled {
	/*--- local data ---*/
  public record QuoteData(String quip, String source) {};

	/**
	 * Static, so one value is shared by all Quote objects; it starts empty and is changed only
	 * through setExportFilename.
	 */
	static private String exportFilename = "";

	/**
	 * Handed out by getNextObjectId in post-increment order: from 0, successive calls return 0, 1,
	 * 2 and so on.
	 */
	static private Integer objectId = 0;
	/**
	 * Static writer used by the export helpers, so every instance writes through the same one
	 * until it is replaced.
	 */
	static private XMLEventWriter xmlEventWriter = null;

  /* Instance to generate random numbers for quote of the day */
  static private RestorableUniformRandomProvider rand = RandomSource.XO_RO_SHI_RO_128_PP.create();

  /**
   * The lookup yields the enclosing class, Quote, at runtime; the cast to Class<Quote> needs the
   * unchecked suppression.
   */
  @SuppressWarnings("unchecked")
	public static final Class<Quote> class_c = (Class<Quote>) MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	/**
	 * Evaluates to "Quote"; it is used in log text, as the initial descriptor, and with an
	 * appended "s" in export messages.
	 */
	public static final String title_c = class_c.getSimpleName();

	/*--- abstract implementation ---*/
	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public String getTitle() {
		return title_c;
	}

	@Override
	public String getImportFilename(String qualifier) {
		return ProvisionIf.getQuotesFilename(qualifier);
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
		// The export directory and the quotes file name are joined as they are, with no separator
		// inserted between them.
		return p.getExportDirectory() + ProvisionIf.getQuotesFilename(qualifier);
	}
  
	/**
	 * Applied by create() to each new vertex: topic and source start empty and the descriptor
	 * starts as the class title, until callers overwrite them with non-null values.
	 */
	private final static ClassInitializer<Quote> dbInitializer_c = new DbClassInitializer<>(Quote.class) {
		@Override
		public void initalize(Quote frame) {
			frame.setTopic("");
			frame.setDescriptor(title_c);  // description is quip
			frame.setSource("");
		}
	};

	// Appender Tags
	protected static final String rootTag_c = "Root";
	/**
	 * Root element name of quote XML documents; it is used to recognise the import root, to
	 * register the importer and to build the DTD.
	 */
	private static final String xmlDocTypeTagQuotes_c = ProvisionIf.getQuotesXmlDocType();

	/**
	 * Built on the first getXmlDtd call and reused after that.
	 */
	private static String xmlDtd = null;

  @Override
  public String getXmlDtd() {
    if (xmlDtd == null)
      xmlDtd = createXmlDtd();
    return xmlDtd;
  }

	@SuppressWarnings("nls")
	private static final String xmlExportComment_c = "\n  The application stores a collection of quotes under a single topic with some user-defined name (e.g. a movie, book, chef, ...).\n" +
                                                   "  The user may define any number of topic entries as desired, each with a unique name.\n\n" + 
                                                   "  <topic category=\"user-defined tag\"\n" +
                                                 	 "    <quote>\n" +
			                                               "      <quip></quip>\n" + 
			                                               "      <source></source>\n" + 
			                                             "    </quote>\n" +
																                  "  </topic>\n";

	@Override
  public String getXmlComment() {
    return xmlExportComment_c;
  }

  @Override
  public String getClassElementName() {
    return xmlDocTypeTagQuotes_c;
  }

	@Override
	public Integer getNextObjectId() {
		// Returns the current value, then increments it.
		return objectId++;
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

  /* Method to set Singleton Persistent instance to null when the application terminates */
  @Override
  public void untether() {
  	// After this call getInstance returns null, because the holder's field is cleared rather than
  	// replaced.
  	SingletonSupport.singleInstance = null;
  }

	/*--- ctor, getters ---*/

	@SuppressWarnings("nls")
	public Quote() { super(); }

	/**
	 * Topic and source are plain vertex properties stored under the keys "topic" and "source".
	 */
	public String getTopic() { return getProperty("topic"); }
	public void setTopic(String topic) { setProperty("topic", topic); }

	public String getSource() { return getProperty("source"); }
	public void setSource(String source) { setProperty("source", source); }

	/*--- overrides ---*/
	@Override
  @SuppressWarnings("nls")
  public String toString() {
		return "Quote [ topic = " + getTopic() + ": quip = " + getDescriptor() + " source = " + getSource() + " ]";
	}

	/*--- API ---*/
	
	/**
	 * Retrieve the specified {@code Quote} under the given topic
	 * 
	 * @param topic a String representing the topic/movie under which the quote has the given descriptor
	 * @param quip a String representing the quip to be considered a quote
	 * 
	 * @return the specified {@code Quote} object
	 */
	static private Quote getQuote(String topic, String quip) {
		// Both descriptor and topic must match, because a quip is unique only within its topic;
		// the same quip under two topics is stored as two vertices.
		return DbVertex.get(Quote.class, "descriptor", quip, "topic", topic);
	}

	static private List<Quote> getQuotes(String topic) {
		// The stream map is an identity step that only collects the results into a List<Quote>.
		return DbGraphIf.getAll(Quote.class, "descriptor", null, "topic", topic).stream().map(o -> o).collect(Collectors.toList());
  }

	/**
	 * Returns null when no quote matches the topic and quip or when its source is null; otherwise
	 * returns a record holding the given quip and the stored source.
	 */
	static public QuoteData getQuoteData(String topic, String quip) {
		QuoteData q = null;
		Quote quote = getQuote(topic, quip);
		if (quote != null) {
			String source = quote.getSource();
			if (source != null) {
				q = new QuoteData(quip, source);
			}
		}
    return q;
  }

	/**
	 * Add the specified {@code Quote} object to the DB
	 * 
	 * @param topic the topic of the quote to be added
	 * @param descriptor the quip to be added as a quote
	 * @param source the short source of the quip to be added as a quote
	 * 
	 * @return the {@code Quote} object added to the DB
	 */
	public static Quote addQuote(String topic, String descriptor, String source) {
		Quote quote = null;
		// All three values are required; if any is null, nothing is created, the values are logged
		// as an error, and null is returned.
		if (topic != null && descriptor != null && source != null) {
			quote = create(topic, descriptor, source);
		} else {
			if (logger_c.isErrorEnabled()) {
				logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"),
									"topic", Utility.out(topic),
									"descriptor", Utility.out(descriptor), 
									"source", Utility.out(source)));
			}
		}
		return quote;
	}

	/**
	 * Looks up by descriptor alone, without the topic.
	 */
	static public Quote get(String descriptor) {
		return DbVertex.get(class_c, descriptor);
	}

	static public Quote get(String descriptor, Boolean partial) {
		// Case-insensitive lookup; the partial flag is passed through to DbVertex unchanged.
		return DbVertex.getCaseInsensitive(class_c, descriptor, partial);
	}

	static public List<Quote> getAll() {
		return DbVertex.getAll(class_c);
	}

	static public Long getCount() {
		return DbVertex.getDbCount(class_c);
	}

  static private Quote getRandomQuote() {
  	Quote quote = null;
    // Loads every quote and then picks one uniformly: with 3 quotes, nextInt(3) yields index 0, 1
    // or 2. An empty database gives null.
    List<Quote> quotes = getAll();
    int quoteCount = quotes.size();
    if (quoteCount > 0) {
      quote = quotes.get(rand.nextInt(quoteCount));
    }
    return quote;
  }

  static public String getRandomQuoteForDisplay() {
  	String displableQuote = "";
  	Quote quote = getRandomQuote();
    if (quote != null) {
      // Formatted as "quip -- source (topic)", for example "Q -- S (T)"; the result stays empty
      // when no quote exists.
      displableQuote = quote.getDescriptor() + " -- " + quote.getSource() + " (" + quote.getTopic() + ")";
    }
    return displableQuote;
  }

	/*--- singleton support ---*/
  private static class SingletonSupport {
    /**
     * The single instance is created when the holder class is first initialised, on the first call
     * to getInstance or untether.
     */
    private static Quote singleInstance = new Quote();
  }
  
  static public Quote getInstance() {
  	return SingletonSupport.singleInstance; 
  }

  /*--- persistent methods ---*/
  static private Quote create() {
  	// New vertex created through the inherited factory, with the initializer's defaults already
  	// applied.
  	Quote q = create(dbInitializer_c);
    return q;
  }

  static private Quote create(String topic, String descriptor, String source) {
  	Quote q =  create();
  	// Each null argument leaves the initializer's default in place, so a null descriptor stays
  	// equal to the class title.
  	if (topic != null) {
  	  q.setTopic(topic);
  	}
  	if (descriptor != null) {
  		q.setDescriptor(descriptor);
  	}
  	if (source != null) {
  	  q.setSource(source);
  	}
  	return q;
  }

  static private List<String> getTopics() {
  	// Sorted values of the "topic" property across all quotes, cast to String.
  	return DbGraphIf.getInstance().getPropertyValuesSorted(Quote.class, "topic").stream().map(o -> (String)o).collect(Collectors.toList());
  }

	static public void dumpAll() {
		// Does nothing unless debug logging is on; numbering restarts at 1 for each topic because
		// i is reset and pre-incremented.
		if (logger_c.isDebugEnabled()) {
			Integer i;
			List<String> topics = getTopics();
			for (String topic : topics) {
				logger_c.debug("For topic, {}:", topic);
				i = 0;
				List<Quote> qs = getQuotes(topic);
				for (Quote q : qs) {
					logger_c.debug("  {}:  <{}, {}>", ++i, q.getDescriptor(), q.getSource());
				}
			}
		}
	}

  /** Manage persistence */
  // Overridden to fire a quote added or changed event after a successful save
  @Override
  public Boolean save() {
  	// Residency is read before the save so the event can tell an already stored quote
  	// (QUOTE_CHANGED) from a new one (QUOTE_ADDED); no event fires if the save fails.
  	Boolean qInDb = isResident();
  	Boolean success = super.save();
  	if (success) {
  		if (qInDb) {
  			ControllerIf.fireEvent(AppEvent.QUOTE_CHANGED, new ArrayList<Quote>(Arrays.asList(this)));
  		} else {
  			ControllerIf.fireEvent(AppEvent.QUOTE_ADDED, new ArrayList<Quote>(Arrays.asList(this)));
  		}
  	}
    return success;
  }

  /** Faux static instance methods for Controller */
  @Override
	public void load(Boolean greenField) {
  	// On a green field the provisioning XML is imported, stored, and announced with QUOTES_CHANGED
  	// even when the list is empty; otherwise only the stored count is logged.
  	if (greenField) {
      // fire event when field is empty - so import xml file and cache it
  		List<? extends XmlImportable> ios = importProvisioningXml();
  		List<? extends Managed> qs = ios.stream().map(e -> (Quote)e).collect(Collectors.toList());
  		exportToDb(qs);
  		ControllerIf.fireEvent(AppEvent.QUOTES_CHANGED, qs);
  	} else {
  		importFromDb();
  	}
	}

  @Override
	public void importFromDb() {
		if (logger_c.isDebugEnabled()) {
			// getAll is evaluated only when debug is enabled, since it loads every quote.
			logger_c.debug("Number of {}s imported from database is {}", title_c, getAll().size());
		}
	}

  @Override
	public Boolean isValid() {
		// Every quote is reported as valid; no field is checked.
		Boolean valid = true;
		return valid;
	}

	/*--- Exportable Declarations ---*/
  @Override
  public void registerXmlParser() {
  	// Registers the singleton under the root tag, so Provision can hand documents with that root
  	// to this importer.
  	Provision.getInstance().addImporter(xmlDocTypeTagQuotes_c, getInstance());
  }

  @Override
  public String getProvisioningXmlFilename() {
    // The provisioning file uses the empty qualifier.
    return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getQuotesFilename("");
  }

	@Override
	public List<? extends XmlImportable> importXml(String fileName) {
		List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);
		// If import succeeds, fire applicable event
		if (ios.size() > 0) {
  		List<Quote> qs = ios.stream().map(e -> (Quote)e).collect(Collectors.toList());
  		exportToDb(qs);
  		ControllerIf.fireEvent(AppEvent.QUOTES_CHANGED, qs);
		}
		return ios;
	}
	
	@SuppressWarnings("nls")
	@Override
	public List<? extends XmlImportable> importEssenseXml(InputStream is) {
    // Parses in two loops: the outer one looks for the root element, and the inner one handles its
    // children until the root's end tag. Topic, quip and source carry over between events until
    // reset.
    List<Quote> qs = new ArrayList<>();
    Integer version = null;
    XMLEvent xmlEvent = null;
    String tag = null;
    Attribute topicNameAttr = null;
    Quote quote = null;
    String topic = null;
    String descriptor = null;
    String source = null;
    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    // Coalescing delivers a quip's text as one character event instead of several fragments.
    xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);
    // External entities are never resolved
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    // A null stream produces a warning and an empty list.
    if (is == null) {
      logger_c.warn("Unable to read null input stream");
    } else {
    	try {
        XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
	      while (xmlEventReader.hasNext()) {
	        xmlEvent = xmlEventReader.nextEvent();
	        if (xmlEvent.isStartElement()) {
	          tag = XmlImportable.readStartTag(xmlEvent);
	          // The root tag is matched case-insensitively, but every child tag below is compared
	          // case-sensitively.
	          if (tag.equalsIgnoreCase(xmlDocTypeTagQuotes_c)) {
	    				logParseStarted(xmlDocTypeTagQuotes_c);
	    				while (xmlEventReader.hasNext()) {
			        	xmlEvent = xmlEventReader.nextEvent();
			            if (xmlEvent.isStartElement()) {
			              tag = XmlImportable.readStartTag(xmlEvent);
			              if (tag.equals("topic")) {
			                topicNameAttr = xmlEvent.asStartElement().getAttributeByName(new QName("name"));
	                    // Consumes the event after the topic start tag; the topic changes only
	                    // when that event is not an end tag. An empty topic element therefore
	                    // keeps the previous topic, and a topic stays in force for all following
	                    // quotes until the next topic element.
	                    xmlEvent = xmlEventReader.nextEvent();
	                    if (!xmlEvent.isEndElement()) {
	                      topic = topicNameAttr.getValue().strip();  // topic may contain spaces
	                    }
			              } else if (tag.equals("quote")) {
			                // Reset at the start of each quote so a missing quip or source is not
			                // taken from the previous quote.
			                descriptor = source = null;
			              } else if (tag.equals("quip")) {
			                // quip may contain spaces
			                descriptor = XmlImportable.read(xmlEventReader, "");  // save descriptor = quip
			              } else if (tag.equals("source")) {
			                source = XmlImportable.read(xmlEventReader, "");  // save source
			              } else if (tag.equals("version")) {
			                // Reads the version element through importVersion.
			                version = importVersion(xmlEventReader);
	                  } else if (xmlEvent.isEndElement() && logger_c.isWarnEnabled()) {
	                    logger_c.warn("Unexpected end element, {}, in {} XML import", XmlImportable.readEndTag(xmlEvent), xmlDocTypeTagQuotes_c);
			              }
	  	                
			            } else if (xmlEvent.isEndElement()) {
			            	tag = XmlImportable.readEndTag(xmlEvent);
			              // The end of the root stops the inner loop; the outer loop then reads
			              // any remaining events.
			              if (tag.equals(xmlDocTypeTagQuotes_c)) {
				            	logParseFinished(xmlDocTypeTagQuotes_c);
				            	break;
			              } else if (tag.equals("quote")) {
	                    // Add valid quote to the list 
			              	if (Strings.isNotBlank(descriptor)) {
			              		quote = getQuote(topic, descriptor);
			              		if (quote == null) {
			              			quote = addQuote(topic, descriptor, source);
			              			if (quote != null) {
	                        // Marked resident because addQuote has just created it in the
	                        // database; only newly created quotes are returned.
	                        quote.setResident(true);
			              			  qs.add(quote);
			              			}
			              		}
	                  }
			              } else if (tag.equals("topic")) {
			              	// Topic added to the quotes in quote.
			              }
	  	                
			            }
	  	            }
	  	          }
	          } else if (xmlEvent.isEndElement() && logger_c.isWarnEnabled()) {
        			logger_c.warn("Unexpected end element, {}, in {} XML import", XmlImportable.readEndTag(xmlEvent), xmlDocTypeTagQuotes_c);
	          }
  	    	}
      } catch (XMLStreamException e) {
      	// A stream error ends parsing, but the quotes created before it are still returned.
      	Utility.logException(e);
      }
    }
 		return qs;  	
	}

	@Override
	public Exportable.ExportStatus exportAll(String fileName) throws Exception {
  	Exportable.ExportStatus status = null;
		// With no quotes stored, a failed status with a zero-count message is returned and nothing
		// is written.
		if (getCount() == 0L) {
			status = new Exportable.ExportStatus(false, 
				MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), 0, 0, title_c+"s", ""));
		} else {
			List<ExportableGroup> groups = new LinkedList<>();
			// Create an exportable group for each topic
			for (String topic : getTopics()) {
				// Builds one group per sorted topic, keeping only the vertices that implement
				// XmlExportable; each group is written as a topic element carrying its name in a
				// "name" attribute.
				List<? extends XmlExportable> quotes = getAll(class_c, "topic", topic).stream()
						.filter(v -> XmlExportable.class.isAssignableFrom(v.getClass())) .map(v -> (XmlExportable)v)
						.collect(Collectors.toList());
				groups.add(new ExportableGroup(topic, quotes));
			}
			status = getInstance().exportAllByGroup(groups, "topic", "name", fileName);
		}		
		return status;
	}

	public void exportXML() {
    try {
    	// Uses the empty qualifier; any exception is logged and not rethrown.
    	export(getExportAllFilename(""));
		} catch (Exception e) {
			if (logger_c.isErrorEnabled()) {
				logger_c.error("XML export failure for {})", ProvisionIf.getQuotesFilename(""));
			}
			Utility.logException(e);
		}
	}

  @Override
  public void exportEssenceXml() throws Exception {
  	// Writes only quip and source, indented by two and three tabs; the topic comes from the
  	// enclosing group element.
  	createStartElement("", "", "quote", twoTabs_c, oneEol_c);
  	createNodeCompact("quip", getDescriptor(), threeTabs_c, oneEol_c);
  	createNodeCompact("source", getSource(), threeTabs_c, oneEol_c);
  	createEndElement("", "", "quote", twoTabs_c, oneEol_c);
	}


	/*--- Export XML DTD Generation ---*/
	final static QualifiedItem appQuoteItems_c[] = {
			new QualifiedItem("version", null),
			new QualifiedItem("topic", "*"), // Group structure
	};

	/**
	 * Children of a quote for the DTD: quip unqualified, and source with the "*" qualifier.
	 */
	final static QualifiedItem quoteItems_c[] = {
			new QualifiedItem("quip", null),
			new QualifiedItem("source", "*"), 
	};

	static public String createXmlDtd() {
	  // The DTD declares a root holding a version and any number of topics; each topic holds any
	  // number of quotes, and each quote holds quip and source.
	  StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagQuotes_c, appQuoteItems_c);  
	  XmlExportable.appendGroupToDtd(sb, "topic", "quote", "*");
	  XmlExportable.appendGroupQualifiedItemsToDtd(sb, "quote", quoteItems_c);
	  XmlExportable.appendItemToDtd(sb, "quip");
	  XmlExportable.appendItemToDtd(sb, "source");
	  // Topic is declared through appendItemWnameToDtd, after its group and the quote items have
	  // been appended.
	  XmlExportable.appendItemWnameToDtd(sb, "topic");
	  sb.append(dtdDoctypeClose_c);
	  return sb.toString();
	}

}
