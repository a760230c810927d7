/*
 * Holds one dietary reference entry for a nutrient: a descriptor, an optional lower limit, daily
 * value and upper limit as Amounts, and a comment. The static factories check that the descriptor
 * and unit name are not blank; when they are, they log an error and return null instead of
 * throwing. The XML helpers read and write the "units" and "items" sections. parseXMLUnits
 * registers each unit in the DriContainer singleton, and parseXMLItems then looks units up there
 * by name, so units must be known before items are read. Export writes the units section from the
 * same container.
 */
package org.prisavel.cuttingboard.model.diet;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;

import javafx.util.Pair;

import javax.measure.Quantity;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Dri implements Serializable {

	/**
	 * Obtains the class through a method-handle lookup so the logger is named after this class.
	 */
	private static final Class<Dri> class_c = (Class<Dri>)MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger( class_c );
	
	private static final long serialVersionUID = -9050649024711351540L;
	
	/**
	 * A shared sentinel with no amounts. It is one mutable instance, so calling its setters
	 * changes it for every holder of getUnavailable().
	 */
	private static final Dri unavailable_c = new Dri( "unavailable", null, null, null, "" );
	
	String descriptor;
	
	Amount lowerLimit;
	Amount dailyValue;
	Amount upperLimit;
	
	String comment;
	
	
	/*****************************
	 * ctors
	 * 
	 */
	public Dri() {
		
		descriptor = null;
		
		lowerLimit = null;
		dailyValue = null;
		upperLimit = null;
		
		comment = null;
		
	}
	
	/**
	 * Stores the given references as they are. The value parameter becomes dailyValue.
	 */
	public Dri( String descriptor, Amount lowerLimit, Amount value, Amount upperLimit, String comment ) {
		
		this.descriptor = descriptor;
		
		this.lowerLimit = lowerLimit;
		this.dailyValue = value;
		this.upperLimit = upperLimit;
		
		this.comment = comment;
		
	}
	
	/*****************************
	 * accessors
	 * 
	 */
	public String getDescriptor() { return descriptor; }
	/**
	 * The descriptor is also the key that the Float setters use to find the unit, so set it before
	 * calling them.
	 */
	public void setDescriptor( String s ) { descriptor = s; }
	
	public Amount getLowerLimit() { return lowerLimit; }
	public void setLowerLimit( Amount a ) { lowerLimit = a; }
	/**
	 * The Float setters convert the number into an Amount, using the unit the container has
	 * registered for this descriptor.
	 */
	public void setLowerLimit( Float f ) { lowerLimit = createDriAmount( f ); }
	
	public Amount getDailyValue() { return dailyValue; }
	public void setDailyValue( Amount a ) { dailyValue = a; }
	public void setDailyValue( Float f ) { dailyValue = createDriAmount( f ); }
	
	public Amount getUpperLimit() { return upperLimit; }
	public void setUpperLimit( Amount a ) { upperLimit = a; }
	public void setUpperLimit( Float f ) { upperLimit = createDriAmount( f ); }
	
	public String getComment() { return comment; }
	public void setComment( String s ) { comment = s; }
	
	/**
	 * These return null when the limit is absent, rather than zero, so callers can tell "no limit"
	 * apart from a limit of 0.
	 */
	public Float getLowerLimitQuantity() { return (lowerLimit != null ? lowerLimit.getValue().floatValue() : null ); }
	public Float getDailyValueQuantity() { return (dailyValue != null ? dailyValue.getValue().floatValue() : null ); }
	public Float getUpperLimitQuantity() { return (upperLimit != null ? upperLimit.getValue().floatValue() : null ); }
	
	public String stringify() {
		// Produces "Dri [descriptor = ..., lowerLimit = ..., dailyValue = ..., upperLimit = ...,
		// comment = ...]", printing absent fields as null.
		StringBuffer sb = new StringBuffer( class_c.getSimpleName() ).append( " [" );
		sb.append( "descriptor = " );
		sb.append( getDescriptor() );
		sb.append( ", lowerLimit = " );
		sb.append( getLowerLimit() );
		sb.append( ", dailyValue = " );
		sb.append( getDailyValue() );
		sb.append( ", upperLimit = " );
		sb.append( getUpperLimit() );
		sb.append( ", comment = " );
		sb.append( getComment() );
		sb.append( "]" );
		return sb.toString();
	}
	
	/*****************************
	 * private methods
	 * 
	 */
	private Amount createDriAmount( Float f ) {
		// Reads the unit from the DriContainer singleton each time it is called, not from any
		// existing Amount of this instance.
		String unitName = DriContainer.getInstance().getUnitName( getDescriptor() );
		return AmountFactory.createAmount( f, unitName );
	}
	
	/*****************************
	 * public methods
	 * 
	 */
	public Dri copy( String descriptor, Float factor, String unitName ) {
		
		// scales the limits and value by factor into the given unit
		return createDri( descriptor, lowerLimit, dailyValue, upperLimit, factor, unitName, comment );
		
	}
	
	/*****************************
	 * static methods
	 * 
	 */
	public static Dri getUnavailable() {
		// Returns the same instance on every call, not a copy.
		return unavailable_c;
	}

	/**
	 * All three amounts share one unit name, and each null bound stays null. A blank descriptor or
	 * unit name produces null and an error log entry; this is not an exception, so callers must
	 * check for null.
	 */
	public static <Q extends Quantity<Q>> Dri createDri( String descriptor, Float lowerLimit, Float value, Float upperLimit, String unitName, String comment ) {
		
		Dri dri = null;
		
		if ( Strings.isNotBlank( descriptor ) && Strings.isNotBlank( unitName ) ) {
		
			Amount ll = (lowerLimit != null ? AmountFactory.createAmount( lowerLimit, unitName ) : null);
			Amount dv = (value != null ? AmountFactory.createAmount( value, unitName ) : null);
			Amount ul = (upperLimit != null ? AmountFactory.createAmount( upperLimit, unitName ) : null);
			
			dri = new Dri( descriptor, ll, dv, ul, comment );
		
		} else if ( logger_c.isErrorEnabled() ) {
		
			String msg = MessageFormat.format( TextI18n.getString( "System.PARAMETER_VALUE_IS_INVALID2" ), "descriptor", Utility.out(descriptor), "unitName", Utility.out(unitName) );
			logger_c.error( msg );
			
		}
		
		return dri;
		
	}
	
	/**
	 * Multiplies the raw numbers by the factor and labels them with unitName. No unit conversion
	 * happens beyond that. For example, a daily value of 0.5 with factor 1000 and unitName "mg"
	 * becomes 500 mg. A null factor, or a blank descriptor or unit in the nested call, returns
	 * null.
	 */
	public static <Q extends Quantity<Q>> Dri createDri( String descriptor, Amount lowerLimit, Amount value, Amount upperLimit, Float factor, String unitName, String comment ) {
		
		Dri dri = null;
		
		if ( factor != null ) {
			dri = createDri( descriptor, 
					(lowerLimit != null ? lowerLimit.getValue().floatValue() * factor : null), 
					(value != null ? value.getValue().floatValue() * factor : null), 
					(upperLimit != null ? upperLimit.getValue().floatValue() * factor : null), 
					unitName, comment );
			
		} else if ( logger_c.isErrorEnabled() ) {
			
			String msg = MessageFormat.format( TextI18n.getString( "System.PARAMETER_VALUE_IS_INVALID" ), "factor", Utility.out(factor) );
			logger_c.error( msg );
			
		}
		
		return dri;
		
	}
	
	/**
	 * Pairs a nutrient descriptor with its unit name as read from, or written to, XML.
	 */
	public record NutrientUnit( String descriptor, String unitName ) { }
	/**
	 * Consumes events until the closing "units" tag or the end of the stream. It builds one
	 * NutrientUnit for each "unit" element whose name and unitName the container accepts. Start
	 * elements other than "unit" are passed over. The container is marked resident only when the
	 * closing "units" tag is actually reached.
	 */
	static LinkedList<NutrientUnit> parseXMLUnits( XmlImportable parent, XMLEventReader xmlEventReader ) throws XMLStreamException {
	
		Boolean finished = false;
		LinkedList<NutrientUnit> units = new LinkedList<>();
	
		DriContainer dc = DriContainer.getInstance();
	
		while ( !finished && xmlEventReader.hasNext() ) {
		
			XMLEvent xmlEvent = xmlEventReader.nextEvent();
			if ( xmlEvent.isStartElement() ) {
			
				String tag = null;
			
				// unit information
				String name = null;
				String unitName = null;
			
				// The name and unit fields are cleared for each "unit" element, so values never
				// leak from one unit to the next.
				tag = XmlImportable.readStartTag( xmlEvent );
				if ( tag.equals( "unit" ) ) {
					Boolean finishedUnit = false;
					while ( !finishedUnit && xmlEventReader.hasNext() ) {
					
						xmlEvent = xmlEventReader.nextEvent();
					
						if ( xmlEvent.isStartElement() ) {
						
							tag = XmlImportable.readStartTag( xmlEvent );
							if ( tag.equals( "name" ) ) {
								name = XmlImportable.read( xmlEventReader );
							} else if ( tag.equals( "unitName" ) ) {
								unitName = XmlImportable.read( xmlEventReader );
							}
						
						} else if ( xmlEvent.isEndElement() ) {
						
							tag = XmlImportable.readEndTag( xmlEvent );
							if ( tag.equals( "unit" ) ) {
							
								// Registration in the container happens here, as a side effect. A
								// rejected pair is reported to the parent importer and left out of
								// the returned list.
								if ( dc.setUnitName( name, unitName ) ) {
									units.add( new NutrientUnit( name, unitName ) );
								
								} else {
									parent.pegImportError( logger_c, 
												DietaryReference.title_c, 
												Nutrient.title_c, 
												"reference unit", 
												"null, blank, empty, or invalid", 
												Arrays.asList( new Pair<>( "name", name ), new Pair<>( "unitName", unitName ) ) );
								}
							
								finishedUnit = true;
							
							}
						
						}
					
					}
				
				}
			
			} else if ( xmlEvent.isEndElement() ) {
			
				String tag = XmlImportable.readEndTag( xmlEvent );
				if ( tag.equals( "units" ) ) {
				
					dc.setResident( true );
					finished = true;
				
				}
			
			}
		
		}
	
		return units;
	
	}
	
	/**
	 * Reads "item" elements until the closing "items" tag or the end of the stream. Fields an item
	 * omits stay null, except the comment, which defaults to an empty string.
	 */
	static LinkedList<Dri> parseXMLItems( XmlImportable parent, XMLEventReader xmlEventReader )	throws XMLStreamException {
		
		Boolean finished = false;
		LinkedList<Dri> items = new LinkedList<>();
		
		while ( !finished && xmlEventReader.hasNext() ) {
			
			XMLEvent xmlEvent = xmlEventReader.nextEvent();
			DriContainer dc = DriContainer.getInstance();
			
			String tag = null;
			if ( xmlEvent.isStartElement() ) {
				
				tag = XmlImportable.readStartTag( xmlEvent );
				if ( tag.equals( "item" ) ) {
					
					// dri information
					String name = null;
					Float lowerLimit = null;
					Float dailyValue = null;
					Float upperLimit = null;
					String comment = "";
					
					Boolean finishedItem = false;
					while ( !finishedItem && xmlEventReader.hasNext() ) {
						
						xmlEvent = xmlEventReader.nextEvent();
						
						if ( xmlEvent.isStartElement() ) {
							
							tag = XmlImportable.readStartTag( xmlEvent );
							if ( tag.equals( "name" ) ) {
								
								name = XmlImportable.read( xmlEventReader );
								
							} else if ( tag.equals( "lowerLimit" ) ) {
								
								lowerLimit = XmlImportable.readMinimally( xmlEventReader, 0.0f, null );
								
							} else if ( tag.equals( "value" ) ) {
								
								dailyValue = XmlImportable.readMinimally( xmlEventReader, 0.0f, null );
								
							} else if ( tag.equals( "upperLimit" ) ) {
								
								upperLimit = XmlImportable.readMinimally( xmlEventReader, 0.0f, null );
								
							} else if ( tag.equals( "comment" ) ) {
								
								comment = XmlImportable.read( xmlEventReader );
								
							}
							
						} else if ( xmlEvent.isEndElement() ) {
							
							tag = XmlImportable.readEndTag( xmlEvent );
							if ( tag.equals( "item" ) ) {
								
								if ( Strings.isNotBlank( name ) ) {
									
									// The unit is not part of an item; it comes from the container
									// by the item's name. If that yields a blank unit, createDri
									// logs an error and returns null, and the item is silently
									// dropped.
									String unitName = dc.getUnitName( name );
									Dri dri = createDri( name, lowerLimit, dailyValue, upperLimit, unitName, comment );
									if ( dri != null ) items.add( dri );
									
								} else {
									
									// An item without a name is reported and skipped. Parsing
									// continues with the next item.
									parent.pegImportErrorCustomized( logger_c, 
											"%s without XML tag, %s, exists and is ignored", 
											Nutrient.title_c, 
											"name" );
									
								}
								
								finishedItem = true;
								
							}
							
						}
						
					}
					
				}
				
			} else if ( xmlEvent.isEndElement() ) {
				
				tag = XmlImportable.readEndTag( xmlEvent );
				if ( tag.equals( "items" ) ) {
					
					finished = true;
					
				}
				
			}
			
		}
		
		return items;
		
	}
	
	/**
	 * Writes nothing, not even an empty "units" element, when the container has no units for the
	 * given descriptors. Each unit goes on one line, one tab deeper than "units", with compact
	 * "name" and "unitName" children, matching the tags parseXMLUnits reads.
	 */
	static void exportXmlUnits( XmlAbled p, Integer numTabs, Set<String> descriptors ) throws Exception {
		
		LinkedList<NutrientUnit> units = DriContainer.getInstance().getUnits( descriptors );
		if ( units != null && !units.isEmpty() ) {
	
			p.createStartElement( "", "", "units", numTabs, XmlExportable.oneEol_c );
			Integer unitTabCount = numTabs + XmlExportable.oneTab_c;
			for ( NutrientUnit u : units ) {
				p.createStartElement( "", "", "unit", unitTabCount, XmlExportable.noEol_c );
				// Names are written with every word capitalized, so they may differ in case from
				// the stored descriptor.
				p.createNodeCompact( "name", LanguageReference.capitalizeAll( u.descriptor() ), XmlExportable.noTab_c, XmlExportable.noEol_c );
				p.createNodeCompact( "unitName", u.unitName(), XmlExportable.noTab_c, XmlExportable.noEol_c );
				p.createEndElement( "", "", "unit", XmlExportable.noTab_c, XmlExportable.oneEol_c );
			}
			p.createEndElement( "", "", "units", numTabs, XmlExportable.oneEol_c );
	
		}

	}
	
}
