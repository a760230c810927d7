/*
 * Keeps a single graph-database vertex that stores the set of uncountable nouns, keeps it in step
 * with Inflector, and reads or writes that set as XML, alongside text helpers for case, word
 * splitting, underscores and spelled-out numbers. load(true) reads the provisioning XML through
 * importEssenseXml and parseXMLUncountables, which set the vertex property and feed Inflector,
 * then commits through exportToDb. load(false) instead copies the stored set into Inflector
 * through importFromDb. The export filename, object-id counter, XMLEventWriter, cached DTD and
 * singleton are static, so they are shared by every instance. getInstance supplies the instance,
 * and untether clears it so the next call looks the vertex up again.
 */
package org.prisavel.cuttingboard.utility.language;

import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.syncleus.ferma.ClassInitializer;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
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
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persisted state is one vertex property, "uncountableWords", a HashSet of lower-cased,
 * stripped words.
 */
public class LanguageReference extends DbVertex implements XmlAbled, Managed, SingletonIf    {

	/**
	 * Each constant carries an upper-case descriptor, so text such as "UPPER" can be mapped back
	 * to upper_c through get().
	 */
	public enum CaseEnum {
		capitalize_c("CAPITALIZE"),
		capitalizeAlias_c("CAPITALIZE_ALIAS"), 
		keep_c("KEEP"), 
		lower_c("LOWER"), 
		upper_c("UPPER") ;
		

			
		private String descriptor;
		private static final Map<String, CaseEnum> enumMap_c;
		
		static {
			// Builds the descriptor-to-constant lookup once at class load, then wraps it
			// read-only; get() returns null for an unknown descriptor, and a null name throws
			// because the backing map is a ConcurrentHashMap.
			Map<String,CaseEnum> nameToEnumMap = new ConcurrentHashMap<String,CaseEnum>(); 
			for(CaseEnum e : CaseEnum.values() ) {
				nameToEnumMap.put(e.getDescriptor(), e);
			}
			enumMap_c = Collections.unmodifiableMap(nameToEnumMap);
		}
		
		CaseEnum(String descriptor)	{
			this.descriptor = descriptor;
		}
		
		public String getDescriptor() {
			return this.descriptor;
		}
			
		public static CaseEnum get(String name) {
			return enumMap_c.get(name);
		}
		
	};
	/**
	 * Resolves to LanguageReference itself; it serves as the logger source, the lock for
	 * getInstance and the type key for get() and getAll().
	 */
	private final static Class<LanguageReference> class_c = 
			(Class<LanguageReference>) MethodHandles.lookup().lookupClass();
	
	
	
    /**
     * The title (human readable) for this class.
     */
	public static final String title_c = class_c.getSimpleName();
	/**
	 * Marks the one vertex that getInstance looks up, as distinct from title_c, which
	 * dbInitializer_c writes on creation.
	 */
	private final static String singletonDescriptor_c = "SINGLETON." + title_c;
	private final static Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Root element name of the XML document, used for parsing, DTD creation and importer
     * registration.
     */
    private final static String xmlDocTypeTagLanguageReference_c = Provision.applicationName_c +
    		"." + title_c;
    
    
    private static String exportFilename = "";
    private static Integer objectId = 0;
	private static XMLEventWriter xmlEventWriter = null;
	private static String xmlDtd = null;
	

    /**
     * Gets the logger instance for this class
     * @return  The logger (never null)
     */
    @Override
    public Logger getLogger() {
        return logger_c;
    }
    
    /**
     * Returns the filename to use when reading xml files for this class.
     * @param qualifier - additional qualifier to identify this file
     *  
     * @return  The filename.
     */
    @Override
    public String getImportFilename(String qualifier) {
    	return ProvisionIf.getLanguageReferenceFilename(qualifier);
    }


    @Override
	public String getExportFilename() {
		return exportFilename;
	}


	@Override
	public void setExportFilename(String exportFilename) {
		// Writes the static field, so the filename is shared by all instances.
		this.exportFilename = exportFilename;

	}


	@Override
	public String getExportAllFilename(String qualifier) {
		Provision p = Provision.getInstance();
		return p.getExportDirectory() + ProvisionIf.getLanguageReferenceFilename(qualifier);
	}
	

	/**
	 * The DTD is built on the first call and the cached string is returned after that.
	 */
	@Override
	public String getXmlDtd() {
		if( xmlDtd == null) {
			xmlDtd = createXmlDtd();
		}
		return xmlDtd;
	}

	@Override
	public String getXmlComment() {
		return xmlExportComment_c;
	}


	@Override
	public String getClassElementName() {
		return xmlDocTypeTagLanguageReference_c;
	}

	/**
	 * Post-increment hands out the current value and then advances it; after setObjectId(5), calls
	 * return 5, then 6.
	 */
	@Override
	public Integer getNextObjectId() {
		Integer id = objectId++;
		return id;
	}


	@Override
	public void setObjectId(Integer objectId) {
		LanguageReference.objectId = objectId;
	}


	@Override
	public XMLEventWriter getXMLEventWriter() {
		return LanguageReference.xmlEventWriter;
	}


	@Override
	public void setXMLEventWriter(XMLEventWriter xmlEventWriter) {
		LanguageReference.xmlEventWriter = xmlEventWriter;
	}


	@Override
	public void exportEssenceXml() throws Exception {
		exportXmlUncountables(this);		
	}


	@Override
	public void registerXmlParser() {
		// The singleton is registered as the importer for documents whose root element is
		// xmlDocTypeTagLanguageReference_c.
		Provision.getInstance().addImporter(xmlDocTypeTagLanguageReference_c,
   				LanguageReference.getInstance() );
	}


	@Override
	public String getProvisioningXmlFilename() {
		return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getLanguageReferenceFilename("");
	}


	@Override
	public List<? extends XmlImportable> importEssenseXml(InputStream is) {
		List<LanguageReference> lrs = new ArrayList<LanguageReference>();
		XmlImportable parent = this;
		Integer version = null;
        XMLEventReader xmlEventReader = null;
        XMLEvent xmlEvent = null;
        String tag = null;
        Boolean finished = false;
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing delivers each element's text as a single event, and external entities are not
        // resolved.
        xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        if(is == null) {
            logger_c.warn("Unable to read null input stream");        	
        } else {
	        try {
		        xmlEventReader = xmlInputFactory.createXMLEventReader(is);
		        while (!finished && xmlEventReader.hasNext()) {
		            xmlEvent = xmlEventReader.nextEvent();
		            if (xmlEvent.isStartElement()) {
		                tag = XmlImportable.readStartTag(xmlEvent);
		                if(tag.equalsIgnoreCase(xmlDocTypeTagLanguageReference_c)) {
		                    logParseStarted(xmlDocTypeTagLanguageReference_c);
		                    while (!finished && xmlEventReader.hasNext()) {
		                        xmlEvent = xmlEventReader.nextEvent();
		                        if (xmlEvent.isStartElement()) {
		                            tag = XmlImportable.readStartTag(xmlEvent);
		                            if (tag.equals("uncountables")) {
		                            	parseXMLUncountables(parent, xmlEventReader);
		                            	continue;
		                            } else if (tag.equals("version")) {
		                            	version = importVersion(xmlEventReader);
		                            	continue;
		                            } else if(xmlEvent.isEndElement()) {
		                                if (logger_c.isWarnEnabled()) {
		                                    logger_c.warn("Unexpected end element, {}, in {} XML import",
		                                    		XmlImportable.readEndTag(xmlEvent), 
		                                    		xmlDocTypeTagLanguageReference_c);
		                                }
		                	    	} 
		                    	} else if( xmlEvent.isEndElement() ) {
		                    		tag = XmlImportable.readEndTag(xmlEvent);
		                    		if(tag.equals(xmlDocTypeTagLanguageReference_c)) {
		                    			finished = true;  
		                    			this.setResident(true);
		                    			lrs.add(this);
		                    			logParseFinished(xmlDocTypeTagLanguageReference_c);
		                    		} else if (tag.equals("uncountables")) {
		                    			;	// NOP - fall through
		                    		}
		                    	} 
		                    }
		                }
		            }
		        }
	        }
	        catch (XMLStreamException e) {
	        	Utility.logException(e);
	        }
	    }
		return lrs;
	}
	
	

	@Override
	public void load(Boolean greenField) {
		// On a fresh start the provisioning XML is the source: each parsed object is cast back to
		// LanguageReference, committed, and announced with LANGUAGE_REFERENCES_CHANGED. Otherwise
		// Inflector is rebuilt from the stored vertex.
		if(greenField) {
			List<? extends XmlImportable> ios = importProvisioningXml();
			List<? extends Managed> lrs = ios.stream()
					.map(m -> (LanguageReference) m)
					.collect(Collectors.toList());
			exportToDb(lrs);
			ControllerIf.fireEvent(AppEvent.LANGUAGE_REFERENCES_CHANGED, lrs);
		} else {
			importFromDb();
		}		
	}


	@Override
	public void exportToDb(List<? extends Managed> ms) {
		// The list's elements are not visited; a non-empty list only triggers a commit of pending
		// graph changes, and an empty list commits nothing.
		if(ms.isEmpty()) {
	        if (logger_c.isDebugEnabled()) {
	            logger_c.debug("No {}s to export to database", title_c);
	        }
		} else{
			commit();
			dumpDbCounts();
		}		
	}
	
	private void dumpDbCounts() {
        // All work, including the getAll query, happens only at debug level, and only the first
        // vertex's word count is reported.
        if (logger_c.isDebugEnabled()) {
        	List<LanguageReference> lrs = getAll();
            logger_c.debug("Number of {}s exported to database is {}", title_c, lrs.size());
            if(lrs.size() > 0) {
               	logger_c.debug("Number of uncountable words in database is {}", 
               			lrs.get(0).getUncountableWords().size() );
             }
        }   		
	}


	@Override
	public void importFromDb() {
		dumpDbCounts();
		// Only the first vertex returned is used. With no vertex stored, Inflector is left
		// unchanged.
		List<LanguageReference> lrs = getAll();
		if(lrs.size() > 0) {
			HashSet<String> uncountables = lrs.get(0).getUncountableWords();
			if(uncountables != null) {
				Inflector i = Inflector.getInstance();
				uncountables.forEach( u -> i.addUncountable(u) );
			}
		}
	}
	
	@Override
	public void untether() { 
		depopulate();
		singleInstance = null;
	}


	// SINGLETON implementation
	private volatile static LanguageReference singleInstance = null;
    /**
     * Double-checked locking on class_c, with the volatile field, creates the instance at most
     * once. An existing vertex tagged with the singleton descriptor is reused; otherwise a new one
     * gets title_c and an empty set from dbInitializer_c, and then the singleton descriptor, so
     * later lookups find it.
     */
    public static LanguageReference getInstance() {
    	if (singleInstance == null) {
    		synchronized (class_c) {
    			if (singleInstance == null) {
    				singleInstance = get();
    				if(singleInstance == null) {
        				singleInstance = create();
        				singleInstance.setDescriptor(singletonDescriptor_c);
    				}
    				singleInstance.initialize();
    			}
    		}
    	}
    	return singleInstance;
    }

    /*
     * Patterns
     */
    private final static String unitNameIntolerantCharacters_c = "[\\s\\-]";
    
    
    /*
     * Properties
     */
	private static final ClassInitializer<LanguageReference> dbInitializer_c =
					new DbClassInitializer<LanguageReference>(LanguageReference.class) {
		@Override
		public void initalize(LanguageReference lr) {
			lr.setDescriptor(title_c);
			lr.setUncountableWords(new HashSet<String>() );
		}
    };

    public HashSet<String> getUncountableWords() {
		return getProperty("uncountableWords");
	}

	public void setUncountableWords(HashSet<String> values) {
		getUncountableWords();
		setProperty("uncountableWords", values);
	}

	private void initialize() { }


	private static LanguageReference create() {
        return DbVertex.create(dbInitializer_c);
    }
	
	/**
	 * The stored token is stripped and lower-cased, but Inflector receives the word as given; "
	 * Rice " is stored as "rice" while Inflector gets " Rice ". A null array or null entries are
	 * skipped, and the whole set is written back once per word.
	 */
	public void addUncountable(String ... words) {
		if (words == null)
			return;
    	Inflector i = Inflector.getInstance();
    	for(String word: words) {
    		if(word == null)
    			continue;
    		String token = word.strip().toLowerCase();
        	HashSet<String> uncountables = getUncountableWords();
        	uncountables.add(token);
        	setUncountableWords(uncountables);
        	i.addUncountable(word);
    	}
	}
	
	/**
	 * Mirrors addUncountable: the normalized token is removed from the stored set, while the raw
	 * word is removed from the collection returned by Inflector.getUncountables().
	 */
	public void removeUncountable(String ... words) {
		if (words == null)
			return;
    	Inflector i = Inflector.getInstance();
    	for(String word: words) {
    		if(word == null)
    			continue;
    		String token = word.strip().toLowerCase();
        	HashSet<String> uncountables = getUncountableWords();
        	uncountables.remove(token);
        	setUncountableWords(uncountables);
        	i.getUncountables().remove(word);
    	}
	}

	
	private static LanguageReference get() {
		return get(class_c, singletonDescriptor_c);		
	}


	public static List<LanguageReference> getAll() {
		// The result is copied into a new list, so callers can change it without touching the
		// query result.
		return getAll(class_c).stream().collect(Collectors.toList());
	}
	
	
	/*
	 * Utility methods 
	 * 
	 */
	public static String capitalize(String words) {
		return Inflector.getInstance().capitalize(words);
	}
	
	
	public static String toSingularCapitalized(String words) {
		Inflector i = Inflector.getInstance();
		return i.capitalize( i.singularize(words) );
	}
	
	/**
	 * Lower-cases the text, splits it on single spaces, skips the blank pieces that runs of spaces
	 * produce, and joins the capitalized words with one space. For example, "  big  RED " yields
	 * capitalize("big") + " " + capitalize("red"). Null or empty input gives "".
	 */
	public static String capitalizeAll(String text) {
		String capitalizedWords = "";
		if(text != null) {
			String textLc = text.toLowerCase();
			int numChars = textLc.length();
			if(numChars > 0) {
				String[] words = textLc.split(" ");
				Boolean first = true;
				for(String word: words) {
					if(!word.isBlank()) {
						if(first) {
							capitalizedWords = capitalize(word);
							first = false;
						} else {
							capitalizedWords += " " + capitalize(word);
						}
					} 
				}
			}
		}
		return capitalizedWords;
	}
	
	/**
	 * Only the first character is lower-cased, so "HTTP" becomes "hTTP"; null or empty input
	 * returns "" rather than null.
	 */
	public static String decapitalize(String word) {
		String decapitalizedWord = "";
		if(word != null) {
			int numChars = word.length();
			if(numChars > 0 ) {
				if(numChars == 1) {
					decapitalizedWord = word.toLowerCase();					
				} else {
					decapitalizedWord = word.substring(0,1).toLowerCase() + word.substring(1);
				}
			}
		}
		return decapitalizedWord;
	}
	
	public LinkedHashSet<String> getWordsPerDelineator(String text, String delineator, CaseEnum caseEnum) {
		// For a comma the negative lookbehind skips escaped commas, so "a\,b,c" splits into "a\,b"
		// and "c". A null delimiter means a space. Any other delimiter is used as a regular
		// expression, so characters such as "." or "|" split as regex syntax. Null text gives an
		// empty set.
		String separator = ",".equals(delineator) ? "(?<!\\\\)," 					// use regexp syntax to pick unescaped ","
				     : delineator == null ? " "	: delineator;				// default to space
		String[] words = text == null ? new String[0] : text.split(separator);
		LinkedHashSet<String> tagSet = scrub(words, caseEnum);
		return tagSet;
	}
	
	public LinkedHashSet<String> getWordsPerWhitespace(String text, CaseEnum caseEnum) {
		LinkedHashSet<String> words = new LinkedHashSet<String>();
		// Every non-empty capture group of every match is cased and added; the set drops repeats
		// and keeps first-seen order.
		Matcher m = RegExp.patternWhitespaceSeparatedTokens_c.matcher(text);
	    while (m.find()) {
    		for(int i =1; i <= m.groupCount(); ++i) {
    			String word = m.group(i);
    			if(word.length() > 0) {
    				word = applyCase(word, caseEnum);
    				words.add(word);
    			}
    		}
	    }	
	    return words;
	}
	/**
	 * for matching lists of words
	 * 
	 * @param textA
	 * @param textB
	 * @return true if equivalent irrespective of character case, whitespace, position or repeated instances of same word(s)
	 */
	public Boolean areWordsEquivalent(String textA, String textB) {
		String nonWhitespace_c = "[,-]";
		LinkedHashSet<String> setA = 
				getWordsPerWhitespace(textA.replaceAll(nonWhitespace_c," "), 	// whitespace, so replace punctuation marks with spaces
										CaseEnum.upper_c);
		LinkedHashSet<String> setB = 
				getWordsPerWhitespace(textB.replaceAll(nonWhitespace_c," "), 	// whitespace, so replace punctuation marks with spaces
										CaseEnum.upper_c);
		return setA.equals(setB);
	}
	
	// ----------------  case conversions -----------------
	
	public LinkedHashSet<String> scrub(LinkedHashSet<String> words, CaseEnum caseEnum) {
		LinkedHashSet<String> scrubbed = new LinkedHashSet<String>();
		if(words != null) {
			for(String word: words) {
				word = scrub( word, caseEnum );
				if(word.length() > 0)
					scrubbed.add(word);
			}
		}
		return scrubbed;
	}
	
	public LinkedHashSet<String> scrub(String[] tags, CaseEnum caseEnum) {
		LinkedHashSet<String> tagSet = new LinkedHashSet<String>();

		if(tags != null) {
			for(String tag: tags) {
				tag = scrub(tag, caseEnum);
				// A non-blank normalized form replaces the scrubbed tag; otherwise the scrubbed
				// tag is kept.
				String indigenousTag = Inflector.normalize(tag);
				if(Strings.isNotBlank(indigenousTag)) {
					tag = indigenousTag;
				}
				if(tag.length() > 0) {
					tagSet.add(tag);
				}
			}
		}
		return tagSet;
	}
	
	public String scrub(String text, CaseEnum caseEnum) {
		String scrubbed = RegExp.replaceDisavowed(text);
		scrubbed = applyCase(scrubbed,caseEnum);
		return scrubbed;
	}

	/**
	 * Null text is returned as is, but a null caseEnum throws a NullPointerException at the
	 * switch. capitalize_c and capitalizeAlias_c behave the same.
	 */
	public String applyCase(String text, CaseEnum caseEnum) {
		String cased = text;
		if(text != null) {
			switch(caseEnum) {
			case capitalize_c: 
			case capitalizeAlias_c:
				cased = capitalize(text);
				break;
			case keep_c:
				break;
			case lower_c:
				cased = text.toLowerCase(); 
				break;
			case upper_c:
				cased = text.toUpperCase(); 
				break;
			default: 
				if (logger_c.isWarnEnabled()) {
					logger_c.warn("No action performed for unknown case enum, {}", caseEnum);
				}
				break;
			}
		}
		return cased;
	}
	
	/**
	 * Returns a new set in natural String order, which is case-sensitive, so "Zebra" sorts before
	 * "apple". The input set is not changed.
	 */
	public static LinkedHashSet<String> sort(LinkedHashSet<String> words) {
		List<String> list = new ArrayList<String>(words);
		Collections.sort(list );
		return new LinkedHashSet<String>(list);
	}



	/**
	 * Converts a descriptor into an underscored equivalent.
	 * @param descriptor - Input descriptor to be converted. 
	 * @return String containing converted descriptor.
	 */
	public static String underscore(String descriptor) {
		// For example, "sea salt-flakes" becomes "sea_salt_flakes"; null passes through as null.
		return descriptor == null ? null
			 : descriptor.replaceAll(unitNameIntolerantCharacters_c, "_");
	}
	
	/**
	 * Converts an underscored descriptor into a space delimited equivalent.
	 * @param descriptor - Input descriptor to be converted. 
	 * @return String containing converted descriptor.
	 */
	public static String deUnderscore(String descriptor) {
		return descriptor == null ? null
			 : descriptor.replaceAll("_", " ");
	}
	
	public static String getSpaced(String descriptor) {
		return descriptor == null ? null
				 : descriptor.replaceAll("_", " ");
	}
	
	public static String getHyphened(String descriptor) {
		return descriptor == null ? null
				 : descriptor.replaceAll("_", "-");
	}

		
	/**
	 * A new ICU spell-out formatter is built on each call for the provisioned locale; null is
	 * returned after a warning if formatting rejects the argument.
	 */
	public String spellOut(Integer i) {
		String spelledOut = null;
		try {
			NumberFormat formatter =  new RuleBasedNumberFormat(Provision.getInstance().getLocale(), RuleBasedNumberFormat.SPELLOUT);
			spelledOut = formatter.format(i);
		} catch (IllegalArgumentException e){
			if (logger_c.isWarnEnabled()) {
				logger_c.warn(MessageFormat.format( TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
						"i",Utility.out(i)) );
			}
		}
		return spelledOut;
	}
	
	public String spellOut(String numberStr) {
		String spelledOut = null;
		try {
			// Unparsable text raises NumberFormatException, a subclass of
			// IllegalArgumentException, and null text raises NullPointerException; both are logged
			// and give a null result.
			Double d = Double.parseDouble(numberStr);
			NumberFormat formatter = new RuleBasedNumberFormat(Provision.getInstance().getLocale(),
																RuleBasedNumberFormat.SPELLOUT);
			spelledOut = formatter.format(d);
		} catch (IllegalArgumentException | NullPointerException e){	// e.g, Infinite
			if (logger_c.isWarnEnabled()) {
				logger_c.warn(MessageFormat.format( TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
						"numberStr",Utility.out(numberStr)) );
			}
		}
		return spelledOut;
	}

	public Integer parseInteger(String spelledOutInteger) {
		Integer i = null;
		// The input is first hyphenated into ICU's form, for example "twenty one" to "twenty-one",
		// so the spell-out rules can parse it.
		String spelledOut = toIcuFormat(spelledOutInteger);
		NumberFormat formatter = new RuleBasedNumberFormat(Provision.getInstance().getLocale(),
				RuleBasedNumberFormat.SPELLOUT);
		try {
			// intValue truncates any fraction, and a ParseException leaves the result null.
			i = formatter.parse(spelledOut).intValue();
		} catch (ParseException e) {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Exception: spelledOutInteger = {} ex = {}",
						Utility.out(spelledOutInteger), e );
			}
		}
		logger_c.debug("spelledOutInteger = {} i = {}",
				Utility.out(spelledOutInteger), Utility.out(i) );
		return i;
	}
	
	public Double parseDouble(String spelledOutNumber){
		Double d = null;
		String spelledOut = toIcuFormat(spelledOutNumber);
		NumberFormat formatter = new RuleBasedNumberFormat(Provision.getInstance().getLocale(),
															RuleBasedNumberFormat.SPELLOUT);
		try {
			d = formatter.parse(spelledOut).doubleValue();
		} catch (ParseException e) {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Exception: spelledOutNumber = {} ex = {}",
						Utility.out(spelledOutNumber), e );
			}
		}
		return d;
	}
	
	/*
	 * English specifications: hyphenates a tens word ending in 'y' with the
	 * following word (e.g. "twenty one" becomes "twenty-one") for ICU parsing.
	 */
	private String toIcuFormat(String spelledOutNumber) {
		String formatted = null;
		if(Strings.isNotBlank(spelledOutNumber)) {
			// Underscores become spaces first, so "twenty_one" is handled like "twenty one".
			String spelledOut = getSpaced(spelledOutNumber).strip().toLowerCase();
			StringBuilder sb = new StringBuilder(spelledOut);
			String[] tokens = spelledOut.split(" ");
			int lastPossibleTensPosition = tokens.length - 2;
			int tensPosition = -1;
			int index = 0;
			for(String token: tokens) {
				if(token.equals("point")) {
					if(tensPosition > 0) {
						index -= tokens[tensPosition].length() + 2;
						--tensPosition;
					} else {
						tensPosition = -1;	// only one word before the point: nothing to hyphenate
					}
					break;
				} else {
					if(tensPosition < lastPossibleTensPosition) {
						++tensPosition;
						index += token.length() + 1;
					} else {
						--index;
					}
				}
			}
			
			if(tensPosition < 0) {
				;	// NOP
			} else {
				if(tokens[tensPosition].endsWith("y")) {	// tens ends in 'y'
					// The hyphen is written over the space that follows the tens word, in place,
					// so the string length does not change.
					sb.setCharAt(index, Lit.hyphenChar_c);
				}
			}
			formatted = sb.toString();
		}
		return formatted;
	}
	

	/**
	 * Collects the text of each uncountable element until the closing uncountables tag. At that
	 * point the parent's stored set is replaced, not merged, and each word is added to Inflector.
	 * If the stream ends first, nothing is stored.
	 */
	private static void parseXMLUncountables(XmlImportable parent, XMLEventReader xmlEventReader) throws XMLStreamException {
		Boolean finished = false;
        XMLEvent xmlEvent;
        HashSet<String> uncountables = new HashSet<String>();
        Inflector inflector = Inflector.getInstance();
        String tag = null;
        while (!finished && xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("uncountable")) {
                	String uncountable = XmlImportable.read(xmlEventReader, "");
                	uncountables.add(uncountable);
                	continue;
                } else if (xmlEvent.isEndElement()) {
                	tag = XmlImportable.readEndTag(xmlEvent);
                	if (tag.equals("uncountable")) {
                		continue;
                	} 
            	} 
            } else if (xmlEvent.isEndElement()) {
            	tag = XmlImportable.readEndTag(xmlEvent);
            	if (tag.equals("uncountables")) {
        			finished = true;  
        			((LanguageReference) parent).setUncountableWords(uncountables);
        			uncountables.forEach( u -> inflector.addUncountable(u) );
            	}
        	} 
    	}
	}


	/**
	 * Writes the uncountables group with one-tab indentation and each word as a compact child
	 * indented two tabs, in Inflector's iteration order.
	 */
	private static void exportXmlUncountables(XmlAbled p) throws Exception {
		p.createStartElement("", "", "uncountables", 
				XmlExportable.oneTab_c, XmlExportable.oneEol_c);	
		for (String u: Inflector.getInstance().getUncountables()) {
			p.createNodeCompact("uncountable", u, XmlExportable.twoTabs_c, XmlExportable.oneEol_c);
		}
		p.createEndElement("", "", "uncountables", 
				XmlExportable.oneTab_c, XmlExportable.oneEol_c);				
	} 
	
    /**
     * Child elements declared for the root element in the DTD.
     */
    static final XmlExportable.QualifiedItem[] appLanguageReferenceItems_c = {
			new XmlExportable.QualifiedItem("version",null),
			new XmlExportable.QualifiedItem("uncountables",null)
    };

	/**
	 * Builds the root declaration from the item list, adds the uncountables group holding
	 * uncountable elements, then closes the doctype.
	 */
	public static String createXmlDtd() {
		StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlDocTypeTagLanguageReference_c, appLanguageReferenceItems_c);
		XmlExportable.appendGroupItemToDtd(sb,"uncountables", "uncountable");
		sb.append(dtdDoctypeClose_c);
		return sb.toString();
		
	}

	/*
	 * Deployment methods
	 */
	public void populate() {
		// Both lifecycle hooks only log statistics, and only at trace level.
		if (logger_c.isTraceEnabled()) {
			traceStats();
		}
	}

	public void depopulate() {
		if (logger_c.isTraceEnabled()) {
			traceStats();
		}		
	}
	
	private void traceStats() {
		if (logger_c.isTraceEnabled()) {
	        logger_c.trace(
	        		"Counts: " +
	        		"uncountableWords  = {}" 
	        		, getUncountableWords().size()
	        		);
		}
	}
	
	/**
	 * Header text placed in exported files through getXmlComment.
	 */
	private final static String xmlExportComment_c = "\n" +
			"  Uncountables are those nouns that have the same plural and singular form.\n"
			;	
	

}
