/*
 * A database vertex for a shopping list profile that keeps its source in a "source" property and
 * otherwise returns fixed empty, null or true answers to the profile's import, export, validation
 * and PDF hooks. The export filename, XML writer, export context and object-id counter are static,
 * so every instance reads and changes the same values. Calling setObjectId and then
 * getNextObjectId hands out consecutive ids starting from the value that was set.
 */
package org.prisavel.cuttingboard.model.profiles;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.List;

import javax.xml.stream.XMLEventWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.interfaces.operation.Profiled;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.slf4j.Logger;

/**
 *  Each instance of this class represents a shopping list profile vertex.
 */
public final class ShoppingListProfile extends DbVertex 
	implements Profiled {

	/**
	 * Static, so setting the export filename through any instance changes it for all of them; it
	 * starts as an empty string.
	 */
	private static String							exportFilename						= "";

	/**
	 * Shared counter behind getNextObjectId; setObjectId reseeds it for every instance.
	 */
	private static Integer							objectId							= 0;
	private static XMLEventWriter					xmlEventWriter						= null;
	private static ExportContext					exportContext						= ExportContext.create();

	/**
	 * lookupClass yields the enclosing class, so title_c below is "ShoppingListProfile".
	 */
	private static final Class<ShoppingListProfile> class_c = 
		(Class<ShoppingListProfile>) MethodHandles.lookup().lookupClass();
	
	private	static final String					title_c								= class_c.getSimpleName();

	@Override
	public String getTitle()													{	return title_c;	}

	@Override
	public Logger getLogger()													
																				{	return logger_c;							}

	@Override
	public String getImportFilename(String qualifier)							{ 	return "";	}
	@Override
	public String getExportFilename()											{ 	return exportFilename; }
	@Override
	public void setExportFilename(String filename)								{ 	exportFilename = filename; }
	@Override
	public String getExportAllFilename(String qualifier)						{	return "";	}
																				
	@Override
	public String getXmlDtd()													{	return "";							}
	@Override
	public String getClassElementName()											{	return "";		}

	@Override
	public Integer getNextObjectId() {
		// Post-increment returns the current value and then advances it: after setObjectId(5),
		// three calls return 5, 6 and 7.
		return objectId++;
	}
	@Override
	public void setObjectId(Integer id) {
		objectId = id;
	}

	@Override
	public XMLEventWriter getXMLEventWriter()									{	return xmlEventWriter;					}
																					
	@Override
	public void setXMLEventWriter(XMLEventWriter writer)						{	xmlEventWriter = writer;				}
																					
	@Override
	public ExportContext getExportContext()										{	return exportContext;					}
	
	//
	//	Instance methods and attributes
	//
	public ShoppingListProfile() {
		// A new profile starts with an empty descriptor and an explicitly null source, so
		// getSource returns null until a source is set.
		setDescriptor("");		
		setSource(null);
	}
	
	@Override
	public String getSource() {
		// The cast relies on the "source" property holding a String or null, which is what
		// setSource stores.
		return (String)getProperty("source");
	}

	@Override
	public void setSource(String source) {
		setProperty("source", source);
	}

	//	Nothing to register
	@Override
	public void registerXmlParser() {
	}

	//	Not supported on instance
	@Override
	public String getProvisioningXmlFilename() { return null; }

	//	Not supported
	@Override
	public List<? extends XmlImportable> importEssenseXml(
			InputStream is) { return null; }

	//	Not supported
	@Override
	public void exportEssenceXml() throws Exception { 
	}
	
	public Boolean discard() { return null; }
	
	@Override
	public Boolean removalValidated() {
		// Removal is always allowed, because a shopping list profile has nothing to check here.
		Boolean validated = true;
		// nothing to validate
		return validated;
	}

	//	Not supported
	@Override
	public Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream cs) {
		return null;
	}

}
