/*
 * Holds the instruction, modification and note texts of a recipe, strips surrounding whitespace on
 * every set, and reads or writes them as XML. parseXML reads a directions block with instructions,
 * modifications and notes children. It stops at the closing directions tag or when the recipe end
 * is reached. parseXMLGrmt reads a second layout by collecting raw character events, and it stops
 * at the closing modifications tag or before the closing recipe tag. xmlExportEssence always
 * writes instructions and writes the other two only when they are not blank.
 */
package org.prisavel.cuttingboard.model.recipe;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple directions info wrapper.
 *  <p> 
 *  This is nested object managed by parent objects.
 */
public final class Directions implements Serializable, XmlUtility {

	/**
	 * Fixed stream version id, so serialized instances stay readable as long as the field layout
	 * is compatible.
	 */
	private	static final long serialVersionUID	= -4385792968048273331L;

	private static final Class<?> class_c =
		(Class<?>) MethodHandles.lookup().lookupClass();

	public	static final String		managedName_c	= class_c.getName();
	public	static final String		title_c	= class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * Because each setter calls strip, a null argument throws NullPointerException, and the three
	 * fields are never null after construction.
	 */
	private String instructions;

	private String modifications;

	private String notes;
	
	public Directions() {
		setInstructions("");
		setModifications("");
		setNotes("");
	}
	
	public Directions(String instructions, String modifications, String notes) {
		setInstructions(instructions);
		setModifications(modifications);
		setNotes(notes);
	}
	
	/**
	 * Strings are immutable, so copying references is enough; re-stripping already stripped text
	 * changes nothing.
	 */
	Directions(Directions that) {
		setInstructions(that.getInstructions());
		setModifications(that.getModifications());
		setNotes(that.getNotes());
	}
	
	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		// strip removes leading and trailing whitespace, so "  Stir well.\n" is stored as "Stir
		// well.".
		this.instructions = instructions.strip();
	}

	public String getModifications() {
		return modifications;
	}

	public void setModifications(String modifications) {
		this.modifications = modifications.strip();
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes.strip();
	}
	
	//	<directions>
	//	  <notes></notes>
	//	  <instructions></instructions>
	//	</directions>
	static Directions parseXML(XMLEventReader xmlEventReader) throws XMLStreamException {
		// Starting from the no-argument constructor means a missing or blank child element leaves
		// "" rather than null.
		Directions directions = new Directions();
		
		XMLEvent xmlEvent = null;
        String tag = null;

        // Besides running out of events, the loop also stops when XmlImportable.atEnd reports the
        // end of the recipe element.
        while (xmlEventReader.hasNext() &&
        		(!XmlImportable.atEnd(xmlEventReader, "recipe"))) {
        	
        	xmlEvent = xmlEventReader.nextEvent();
        	
        	if (xmlEvent.isStartElement()) {
        		
        		tag = XmlImportable.readStartTag(xmlEvent);
        		
        		if (tag.equals("instructions")) {
                    
                	// Blank text is skipped, so the empty default survives and no whitespace-only
                	// value is stored.
                	String	text = XmlImportable.read(xmlEventReader, "");
                	if (Strings.isNotBlank(text)) {
	                    directions.setInstructions(text);
                	}
        			
        		} else if (tag.equals("modifications")) {
                    
                	String	text = XmlImportable.read(xmlEventReader, "");
                	if (Strings.isNotBlank(text)) {
	                    directions.setModifications(text);
                	}

        		} else if (tag.equals("notes")) {
                    
                	String	text = XmlImportable.read(xmlEventReader, "");
                	if (Strings.isNotBlank(text)) {
	                    directions.setNotes(text);
                	}

        		}

        	} else if (xmlEvent.isEndElement()) {

        		tag = XmlImportable.readEndTag(xmlEvent);
        		// Only the closing directions tag ends parsing; end tags of the child elements
        		// fall through and are ignored.
        		if ( tag.equals("directions")) {
                    break;
        		}
        	}
        }

        return directions;

	}
	
	static Directions parseXMLGrmt(XMLEventReader xmlEventReader) throws XMLStreamException {
		Directions directions = new Directions();
		
		XMLEvent xmlEvent = null;
        String tag = null;

        while (xmlEventReader.hasNext()) {
        	
        	//	Fix case where no end/start element pair between sequential elements
        	//	TODO: FIXME: Why is this broken?
        	xmlEvent = xmlEventReader.peek();
        	// Peeking instead of consuming leaves the closing recipe tag in the reader for the
        	// caller to handle.
        	if ( (xmlEvent != null) && xmlEvent.isEndElement() ) {
        		
        		tag = XmlImportable.readEndTag(xmlEvent);
        		if ( tag.equals("recipe")) {
        			break;
        		}
        	}
        	
        	xmlEvent = xmlEventReader.nextEvent();
        	
        	if (xmlEvent.isStartElement()) {
        		
        		tag = XmlImportable.readStartTag(xmlEvent);
        		
        		if (tag.equals("instructions")) {
                    
                    // Unlike parseXML, empty text overwrites the field with "", and a notes
                    // element is never read in this layout.
                    directions.setInstructions(readText(xmlEventReader));
        			
        		} else if (tag.equals("modifications")) {
        			logger_c.debug("starting modifications XML import");
                    directions.setModifications(readText(xmlEventReader));

        		}

        	} else if (xmlEvent.isEndElement()) {

        		tag = XmlImportable.readEndTag(xmlEvent);
        		if ( tag.equals("instructions")) {
        			// continue with the next element
        		} else if ( tag.equals("modifications")) {
           			// Parsing ends after the closing modifications tag; without modifications it
           			// continues until the closing recipe tag.
           			break;
        		}
        	}
        }

        return directions;
	}

	private static String readText(XMLEventReader xmlEventReader) throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		// Adjacent character events are joined until the first other event, usually the closing
		// tag, which is left unconsumed for the main loop; an empty element yields "".
		while (xmlEventReader.hasNext() && xmlEventReader.peek().isCharacters()) {
			text.append(xmlEventReader.nextEvent().asCharacters().getData());
		}
		return text.toString();
	}

    void xmlExportEssence(XmlAbled parent) throws Exception {
    	parent.createStartElement("", "", "directions", 
    			XmlAbled.oneTab_c, XmlAbled.oneEol_c);

        // Instructions are always written, even when empty, so the element is present for every
        // exported recipe.
        parent.createNode("instructions", this.getInstructions(), 
        			XmlAbled.oneTab_c, XmlAbled.noEol_c);
        
    	String mods = this.getModifications();
    	// Blank optional fields are left out; when parseXML reads the output back, they return as
    	// "" from the default.
    	if (!mods.isBlank()) {
	        parent.createNode("modifications", mods, XmlAbled.oneTab_c, XmlAbled.noEol_c);
    	}
    	String notes = this.getNotes();
    	if (!notes.isBlank()) {
	        parent.createNode("notes", notes, XmlAbled.oneTab_c, XmlAbled.noEol_c);
    	}

    	parent.createEndElement("", "", "directions", 
    			XmlAbled.oneTab_c, XmlAbled.oneEol_c);
	}

}
