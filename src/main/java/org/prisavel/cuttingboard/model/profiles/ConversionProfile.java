/*
 * Stores, per food, a conversion profile: a set of equivalent amounts such as 1 cup and 240 g,
 * kept on a graph vertex as a list of Amount objects under the "amounts" property. Callers mostly
 * pass AmountComponents (quantity, unit name, attributes); setEquivalentAmounts resolves each unit
 * name to a Unit and builds the stored Amounts, while getEquivalentAmounts rebuilds fresh
 * components from them on every call. Unit lookups match singularized, case-insensitive names, and
 * static queries scan all profiles for ones covering given units. Edits go through a
 * ConversionProfileData request that save applies before persisting and firing profile events.
 * Profiles are also loaded from provisioning XML or a USDA FNDDS CSV, exported to XML and drawn
 * into PDFs; the singleton, file names, object-id counter, XML writer and export context are
 * static and shared by all instances.
 */
package org.prisavel.cuttingboard.model.profiles;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.util.Pair;

import javax.measure.Dimension;
import javax.measure.Unit;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.ConversionProfileCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.Profiled;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.csv.CsvAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vandeseer.easytable.structure.Table;

import tech.units.indriya.internal.function.ScaleHelper;
import tech.units.indriya.unit.UnitDimension;
import tech.units.indriya.unit.Units;

/**
 * You know what an Amount is.  It is a measurement where there is a quantity and 
 * a unit.  The Amount also can have a qualifiying string that might further 
 * distinguish it (e.g., a small fraction may have the word 'slightly').
 * 
 * An Amount might be a fact such as 1 cup from the nutritional database.  Or it 
 * could be an equivalency somebody listed on the web somewhere.  But the main thing 
 * here is there is always one Amount, eg., 1 cup.
 * 
 * A Conversion Profile is a set of Amounts associated with a given food.  Since a 
 * food is a thing with a descriptor, here, the descriptor in this class describes 
 * the food associated with the conversion profile.
 * 
 * A Qualified Amount is a standard Amount with an attributes property that further 
 * qualifies the type of Food.
 * 
 * The descriptor of the food should be the same as that of the NutritionalProperty,
 * that is, beef ground 80/20 vs beef ground 80.20 which are the verbose names used 
 * by the USDA database.
 */

@GraphElement
public final class ConversionProfile extends DbVertex
					implements ConversionProfileCoIf, CsvAbled, Profiled, Managed, SingletonIf {

	/**
	 * The class object found through the method-handle lookup keys the graph queries such as
	 * get(class_c, descriptor) and supplies the logger and title.
	 */
	public static final Class<ConversionProfile> class_c = (Class<ConversionProfile>) MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	public static final String title_c = class_c.getSimpleName();
	public static final String managedObject_c = "Conversion Profile";
	/**
	 * Element name for one profile; the root element name comes from ProvisionIf, so the two tags
	 * differ and the XML parser tells them apart.
	 */
	private static final String xmlTagConversionProfile_c = LanguageReference.decapitalize(class_c.getSimpleName());
	private static final String xmlTagConversionProfiles_c = ProvisionIf.getConversionProfilesXmlDocType();
	/**
	 * Descriptors of the generic profiles that getPerDimension returns for two masses or two
	 * volumes.
	 */
	public static final String cpWeightDescriptor_c = "Weight";
	public static final String cpVolumeDescriptor_c = "Volume";

	/**
	 * Runs when DbVertex.create makes a new vertex, so a fresh profile already has a default
	 * descriptor, an empty source and an empty amounts list rather than null properties.
	 */
	public static final ClassInitializer<ConversionProfile> dbInitializer_c = new DbClassInitializer<ConversionProfile>(ConversionProfile.class) {
		@Override
		public void initalize(ConversionProfile cp) {
			cp.setSuperClass(Profiled.className_c);
			cp.setDescriptor(cp.getDefaultDescriptor());
			cp.setSource("");
			// An empty set goes through setEquivalentAmounts and stores an empty ArrayList, so
			// getAmounts works at once on a new profile.
			cp.setEquivalentAmounts(new LinkedHashSet<AmountComponents>());
		}
	};

    @Override
	public Logger getLogger() {return logger_c;}
    
   	@Override
	public String getTitle() { return title_c; }
    @Override
    public String getImportFilename(String qualifier) { return ProvisionIf.getConversionProfilesFilename(qualifier); }
    /**
     * Static, so one export file name is shared by every profile and the singleton.
     */
    private static String exportFilename = "";
    @Override
    public String getExportFilename() { return exportFilename; }
    @Override
    public void setExportFilename(String filename) { exportFilename = filename; }
    @Override
    public String getExportAllFilename(String qualifier) { return Provision.getInstance().getExportDirectory() + ProvisionIf.getConversionProfilesFilename(qualifier); }
    private static String xmlDtd = null;
    @Override
    public String getXmlDtd() {
		// The DTD is built on the first call and the same string is returned afterwards.
		if (xmlDtd == null) { xmlDtd = createXmlDtd(); }
		return xmlDtd;
	};
	
	@Override
	public String getClassElementName() { return xmlTagConversionProfiles_c; }
    /**
     * One counter for all profiles; getNextObjectId hands out the current value and then
     * increments it, giving 0, 1, 2 unless setObjectId resets it.
     */
    private static Integer objectId = 0;
    public @Override Integer getNextObjectId() { return objectId++; }
    public @Override void setObjectId(Integer id) { objectId = id; }
	private static XMLEventWriter xmlEventWriter = null;
    public @Override XMLEventWriter getXMLEventWriter() {return xmlEventWriter;}
    public @Override void setXMLEventWriter(XMLEventWriter writer) {xmlEventWriter = writer;}

	
	/**
	 * Holder class: the single instance is built only when SingletonSupport is first touched, by
	 * getInstance or untether.
	 */
	private static class SingletonSupport {
		private static ConversionProfile singleInstance = new ConversionProfile();
	}
	/**
	 * After untether, getInstance returns null; the holder does not rebuild the instance.
	 */
	public @Override void untether() { SingletonSupport.singleInstance = null; }

	public static ConversionProfile getInstance() { return SingletonSupport.singleInstance; }
	public @Override String toString() { return getDescriptor(); }
	
	@Override
	public String dump() {
		// Uses Utility.out on the collections; stringify below gives each amount's own text form
		// instead.
		return "Conversion Profile"
				+ ": name="
				+ Utility.out(getDescriptor())
				+ " amounts="
				+ Utility.out(getAmounts())
				+ " equivalentAmounts="
				+ Utility.out(getEquivalentAmounts())
				+ " source="
				+ Utility.out(getSource())
				+ " hashCode="
				+ String.valueOf(hashCode());
	}
	
	public String stringify() {
		// Each amount is wrapped as "<...> " so the boundaries between amounts stay visible in the
		// log.
		StringBuffer as = new StringBuffer();
		getAmounts().forEach((a) -> {
			as.append("<" + a.stringify() + "> ");
		});
		StringBuffer eas = new StringBuffer();
		getEquivalentAmounts().forEach((a) -> {
			eas.append("<" + a.stringify() + "> ");
		});
		return "Conversion Profile"
				+ ": name="
				+ Utility.out(getDescriptor())
				+ " amounts="
				+ as.toString()
				+ " equivalentAmounts="
				+ eas.toString()
				+ " source="
				+ Utility.out(getSource())
				+ " hashCode="
				+ Integer.toHexString(hashCode());
	}
	
	public ConversionProfile copy(ConversionProfile rhs) {
		// Amounts are copied through setEquivalentAmounts, so the target rebuilds its own Amount
		// list from components and resolves units again instead of holding the source's list.
		setPId(rhs.getPId());
		setDescriptor(rhs.getDescriptor());
		setSource(rhs.getSource());
		setEquivalentAmounts(rhs.getEquivalentAmounts());
		setDataType(rhs.getDataType());
		setIngredients(rhs.getIngredients());
		setBrandOwner(rhs.getBrandOwner());
		setGtinUpc(rhs.getGtinUpc());
		setDataRequest(rhs.getDataRequest());
		return this;
	}
	
	public static ConversionProfile create() {
		// Every factory overload ends here, so the initializer defaults apply before any argument
		// is set.
		return DbVertex.create(dbInitializer_c);
	}

	public static ConversionProfile create(String descriptor) {
		ConversionProfile cp = create();
		// A blank descriptor keeps the default descriptor the initializer set.
		if(Strings.isNotBlank(descriptor)) {
			cp.setDescriptor(descriptor);
		}
		return cp;
	}
	
	public static ConversionProfile create(String descriptor, Collection<AmountComponents> amounts) {
		ConversionProfile cp = create(descriptor);
		// Null or empty amounts leave the initializer's empty list in place.
		if(amounts != null && !amounts.isEmpty()) {
			cp.setEquivalentAmounts(amounts);
		}
		return cp;
	}
	
	public static ConversionProfile create(String descriptor,String source, Collection<AmountComponents> amounts) {
		ConversionProfile cp = create(descriptor);
		// An empty source keeps the initializer's empty string.
		if(Strings.isNotEmpty(source)) {
			cp.setSource(source);
		}
		if(amounts != null && !amounts.isEmpty()) {
			cp.setEquivalentAmounts(amounts);
		}
		return cp;
	}
	
	public static ConversionProfile create(ConversionProfileData cpData) {
		// Applies the request's descriptor, source and amounts with the same blank and empty
		// checks as the overload it calls.
		return create(cpData.getDescriptor(), cpData.getSource(), cpData.getAmounts());
	}
	
	@Override
	public <D extends DataRequestIf> D getDataRequest() {
    	// A request is created and attached on first use, so later calls return the same request
    	// and callers such as save get a non-null value.
    	ConversionProfileData dr = (ConversionProfileData) super.getDataRequest();
    	if (dr == null) {
    		dr = createDataRequest();	
    	}
		return (D) dr;
	}


	@Override
	public ConversionProfileData createDataRequest() {
		ConversionProfileData dr = new ConversionProfileData();
		// The request is attached before it is filled, so getDataRequest finds it from now on.
		setDataRequest(dr);
		dr.setMoClass(class_c);
		final String descriptor = this.getDescriptor();
		// Old and new descriptor both start as the current descriptor; amounts and source are
		// snapshots taken from the vertex.
		dr.setOldDescriptor(descriptor);
		dr.setDescriptor(descriptor);
		dr.setAmounts(this.getEquivalentAmounts());
		dr.setSource(this.getSource());
		return dr;
	}

	/**
	 * Creates a data request for the given descriptor.
	 *
	 * @param descriptor the food descriptor; the default descriptor is used when blank.
	 */
	public static ConversionProfileData createDataRequest(String descriptor) {
		ConversionProfileData dr = new ConversionProfileData();
		dr.setMoClass(class_c);
		// Uses the singleton's default descriptor; unlike the instance method, amounts and source
		// are left unset and the request is attached to no profile.
		final String d = Strings.isBlank(descriptor) ? getInstance().getDefaultDescriptor() : descriptor ;
		dr.setOldDescriptor(d);
		dr.setDescriptor(d);
		return dr;
	}
	
	@Override
	public String getDescriptor() {
		return super.getDescriptor();
	}

	
	/**
	 * Written by the initializer as Profiled.className_c.
	 */
	public String getSuperClass() { return (String) getProperty("superClass"); }
	public void setSuperClass(String className) { setProperty("superClass",className); }

	
	@Override
	public String getSource() { return (String) getProperty("source"); }
	@Override
	public void setSource(String source) { setProperty("source",source); }


	private static String externalFileNameBase = null;
	
	/**
	 * Static, so one user-chosen CSV path applies to all profiles; getImportMetaData uses it ahead
	 * of the default FNDDS file.
	 */
	public String getExternalFileName() { return externalFileNameBase; }
	public void setExternalFileName(String fileName) { externalFileNameBase = fileName; }
	
	
	/**
	 * Scans the stored amounts in order and stops at the first that yields a value. Per amount it
	 * tries, in turn, an equal unit, a unit of the same name (both return the stored value) and a
	 * compatible unit (the stored quantity is converted). Example: a profile holding 250 g asked
	 * for kilograms fails the first two tests, is compatible, and returns 0.25. A null unit or no
	 * match returns null.
	 */
	@Override
	public Float getEqAmountQuantity(final Unit<?> unit) {
		
		Float toValue = null;
		if (unit != null) {
			final ArrayList<Amount> amounts = getAmounts();
			int count = amounts.size();
			for(int i=0; i<count && toValue == null; i++) {
				final Amount comparedAmount = amounts.get(i);
				final Unit<?> comparedUnit = comparedAmount.getUnit();

				if (unit.equals(comparedUnit)) {
					toValue = comparedAmount.getValue().floatValue();
		        } else if (unit.getName().equals(comparedUnit.getName())) {
		        		toValue = comparedAmount.getValue().floatValue();
		        } else if (comparedAmount.isCompatible(unit)) {
					toValue = ScaleHelper.convertTo(comparedAmount.getQuantity(), unit).getValue().floatValue();
		        }
		        // Trace only; the isCompatible argument here calls UnitHelper, while the branch
		        // above uses Amount.isCompatible.
		        if (logger_c.isTraceEnabled()) { logger_c.trace(" unit = {}, comparedUnit = {}, toValue = {}, e = {}, n = {}, c = {}", unit, comparedUnit, toValue, unit.equals(comparedUnit), unit.getName().equals(comparedUnit.getName()), UnitHelper.isCompatible(unit, comparedUnit) ); }
			}
		}

		return toValue;
	}


	/**
	 * Matches by name only: both names are singularized and compared ignoring case, so "Cups"
	 * finds a stored "cup". The stored quantity is returned without any conversion; a blank name
	 * or no match gives null.
	 */
	public Float getEqAmountQuantity(final String unitName) {
		
		Float equivalentQuantity = null;
		if(Strings.isNotBlank(unitName)) {
			Inflector i = Inflector.getInstance();
			final String  unitNameSingular = i.singularize(unitName);
			Set<AmountComponents> amounts = getEquivalentAmounts();
			Iterator<AmountComponents> it = amounts.iterator();
			// Stops at the first match, so with two entries of the same unit name the first in
			// stored order wins.
			while( it.hasNext() && equivalentQuantity == null) {
				AmountComponents pa = it.next();
				String unitNameCandidate = i.singularize(pa.unitName());
				if (unitNameSingular.equalsIgnoreCase(unitNameCandidate)) {
					equivalentQuantity = pa.quantity();
				}
			}
		}

		return equivalentQuantity;
	}
	
	
	/**
	 * Same singular, case-insensitive match as getEqAmountQuantity(String), but returns the whole
	 * component so its attributes are also available.
	 */
	public AmountComponents getEquivalentAmountComponent(final String unitName) {
		
		AmountComponents ac = null;
		if(Strings.isNotBlank(unitName)) {
			Inflector i = Inflector.getInstance();
			final String  unitNameSingular = i.singularize(unitName);
			Set<AmountComponents> amounts = getEquivalentAmounts();
			Iterator<AmountComponents> it = amounts.iterator();
			while( it.hasNext() && ac == null) {
				AmountComponents ea = it.next();
				String unitNameCandidate = i.singularize(ea.unitName());
				if (unitNameSingular.equalsIgnoreCase(unitNameCandidate)) {
					ac = ea;
				}
			}
		}

		return ac;
	}

	/**
	 * Builds a new set from the stored Amounts on every call, so changing the returned set does
	 * nothing until it is passed back to setEquivalentAmounts; the add and remove methods below
	 * work this way. The LinkedHashSet keeps stored order and collapses entries equal under
	 * AmountComponents equality.
	 */
	public Set<AmountComponents> getEquivalentAmounts() {
		final ArrayList<Amount> amounts = getAmounts();
		final Set<AmountComponents> pas = new LinkedHashSet<AmountComponents>();
		if(amounts != null) {
			amounts.forEach((a) -> {
				// Quantity is narrowed to float and the unit is kept by name only, not as a Unit
				// object.
				pas.add(new AmountComponents(a.getValue().floatValue(), a.getUnitName(), a.getAttributes()));
			});
		}
		return pas;
	}

	public Set<AmountComponents> getEquivalentAmountsDisplayable() {
		final ArrayList<Amount> amounts = getAmounts();
		final Set<AmountComponents> pas = new LinkedHashSet<AmountComponents>();
		if(amounts != null) {
			amounts.forEach((a) -> {
				// Unlike getEquivalentAmounts, the component is built from the whole Amount;
				// generatePdf uses this form.
				pas.add(new AmountComponents(a));
			});
		}
		return pas;
	}

	
	public Set<String> getEquivalentAmountUnitNamesUC() {
		final ArrayList<Amount> amounts = getAmounts();
		final Set<String> names = new LinkedHashSet<String>();
		if(amounts != null) {
			Inflector i = Inflector.getInstance();
			amounts.forEach((a) -> {
				// Singular and upper case, e.g. "Cups" becomes "CUP", so isBridgeable can test
				// membership without caring about plural or case.
				names.add(i.singularize(a.getUnitName()).toUpperCase());
				});
		}
		return names;
	}

	
	public ArrayList<Amount> getAmounts() {
		// Unchecked cast of the raw vertex property; the initializer and setEquivalentAmounts both
		// store an ArrayList here.
		return (ArrayList<Amount>) getProperty("amounts");
	}
	public void setAmounts(ArrayList<Amount> amounts) {
		setProperty("amounts",amounts);
	}
	public ArrayList<Amount> setAmounts() {
		// Takes no argument and returns the stored list, the same as getAmounts.
		return (ArrayList<Amount>) getProperty("amounts");
	}
	

	public Set<Unit<?>> getAllUnits(){
		final ArrayList<Amount> amounts = getAmounts();
		final Set<Unit<?>> units = 
				  amounts != null
					? amounts.stream()
					.map(a -> a.getUnit())
					.collect(Collectors.toSet())
					: new HashSet<Unit<?>>();
		return units;
	}
	
	
	public Boolean isUnitConvertable(String unitName) {
		// True when some equivalent amount's unit name matches in singular form, ignoring case.
		return(getEqAmountQuantity(unitName) != null);
	}
	
	
	/**
	 * Only exact Unit equality counts here; getEqAmountQuantity(Unit) also accepts units of the
	 * same name or compatible units.
	 */
	public Boolean isCompatible(final Unit<?> unit) {
		Boolean compatible = Boolean.FALSE;;
		if (unit != null) {
			Iterator<Unit<?>> it = getAllUnits().iterator();
			while(it.hasNext() && ! compatible) {
				if (unit.equals(it.next())) {
					compatible = Boolean.TRUE;
				}
			}
		}
		return compatible;
	}
	
	
	public @Override Integer getAmountsCount() {
		return getEquivalentAmountCount();
	}
	public Integer getEquivalentAmountCount() {
		// Counted on the rebuilt set, so entries equal as components count once.
		return getEquivalentAmounts().size();
	}
	
	public Boolean isUsable() {
		// A profile with no equivalent amounts cannot convert anything; exportXml also skips such
		// profiles.
		return(getEquivalentAmountCount() != 0);
	}
	

	@Override
	public String getEquivalentAmountsText() {
		// Text form for editing; setEquivalentAmountsText parses text back into components with
		// UiUtility.getAmountsAsSet and replaces all amounts.
		return AmountComponents.getDemarcated(getEquivalentAmounts());
	}


	@Override
	public void setEquivalentAmountsText(String a) {
		setEquivalentAmounts(UiUtility.getAmountsAsSet(a));
	}

	
	public ObservableList<String> getEqAmountSelectables() {
		
		final ObservableList<String> selectables = FXCollections.observableArrayList();
		final Set<AmountComponents> acs = getEquivalentAmounts();
		acs.forEach((ac) -> {
			selectables.add(ac.getUnitText());
		});
		// Returns a sorted view of the list, ordered alphabetically by unit text.
		return selectables.sorted();
	}

	
	public TreeMap<String,Float> getMappedEqAmounts() {
		final TreeMap<String,Float> map = new TreeMap<String, Float>();
		final Set<AmountComponents> acs = getEquivalentAmounts();
		acs.forEach((ac) -> {
			// Keyed by unit text, so a later component with the same unit text replaces the
			// quantity of an earlier one.
			map.put(ac.getUnitText(), ac.getQuantity());
		});
		return map;
	}

	
	/**
	 * Replaces every stored amount; a null set leaves them unchanged. For each component the unit
	 * name is singularized and capitalized, e.g. "cups" gives "Cup", and resolved through
	 * UnitHelper; if no unit exists, a dimensionless FoodUnit is created on the spot and its base
	 * unit used. When the descriptor differs from the resolved unit's name, the extra text becomes
	 * an attribute: the part after ", " capitalized, e.g. "Slice, thin" gives "Thin", or else the
	 * whole descriptor.
	 */
	public void setEquivalentAmounts(Set<AmountComponents> pas) {
		if(pas != null) {
			final ArrayList<Amount> amounts = new ArrayList<Amount>();
            pas.forEach((pa) -> {
  				String descriptor = LanguageReference.toSingularCapitalized(pa.unitName());
  				Unit<?> unit = UnitHelper.getUnit(descriptor);
				String unitName = unit != null ? unit.getName() : null;
                
				if (unit == null) {
  					FoodUnit fu = FoodUnit.create(descriptor, "Dimensionless", "Singular");
  					if(fu != null) {unit = fu.getBaseUnit();}
  					unitName = unit.getName();
  					if(logger_c.isInfoEnabled()) { logger_c.info("On-demand creation of FoodUnit, {}, has occurred with base unit = {}, for conversion profile: {}", descriptor, unit, getDescriptor());}
  				}

  				LinkedHashSet<String> attributes = pa.attributes();
				// Equal names ignoring case mean the unit name fully described the unit and no
				// attribute is added.
				if (!descriptor.equalsIgnoreCase(unitName)) {
					// Attribute becomes the unit overflow
					String attributeText = StringUtils.substringAfter(descriptor, ", ");
					if (Strings.isNotEmpty(attributeText)) {
						attributeText = LanguageReference.capitalize(attributeText);
					} else {
						attributeText = LanguageReference.capitalize(descriptor);
					}
					// The new attribute joins any the component already has; with none, a
					// one-element set is made.
					if (attributes != null) {
						attributes.add(attributeText);
					} else {
						attributes = new LinkedHashSet<String>(Arrays.asList(new String[] { attributeText }));	
					}
				}
  				// The stored unit name is the resolved unit's name, not the text the caller gave.
  				amounts.add(AmountFactory.createAmount(pa.quantity(), unitName , unit, attributes ));
            });
            // Written only after every component is converted, so the property is replaced in one
            // step.
            setAmounts(amounts);
		}
		
	}
	
	public void setEquivalentAmounts(Collection<AmountComponents> amounts) 
	{
		if(amounts != null) {
			// Copying into a LinkedHashSet keeps caller order and drops duplicate components
			// before conversion.
			final Set<AmountComponents> as = new LinkedHashSet<AmountComponents>();
			amounts.forEach((a) -> {
				as.add(a);
			});
            setEquivalentAmounts(as);
		}
	}

	public void addEquivalentAmount(String unitName, Float quantity) {
		if(unitName != null && quantity != null) {
			// Read, modify and write back: the set is rebuilt from the stored amounts, the new
			// component is added with no attributes, and the whole list is stored again. A null
			// name or quantity does nothing.
			Set<AmountComponents> as = getEquivalentAmounts();
			as.add(new AmountComponents(quantity, unitName, null));
			setEquivalentAmounts(as);
		}
	}

	
	public void addEquivalentAmounts(Collection<AmountComponents> amounts) {
		if(amounts != null) {
			Set<AmountComponents> as = getEquivalentAmounts();
			for(AmountComponents a : amounts) {
				// Incoming attributes are dropped; only quantity and unit name are kept.
				as.add(new AmountComponents(a.quantity(), a.unitName(), null));
			}
			setEquivalentAmounts(as);
		}
	}
	

	public void removeEquivalentAmount(String unitName, Float quantity) {
		if(unitName != null && quantity != null) {
			Set<AmountComponents> as = getEquivalentAmounts();
			// Matches by AmountComponents equality against a component with null attributes, so
			// whether a stored entry that has attributes is removed depends on how that class
			// compares components.
			as.remove(new AmountComponents(quantity, unitName, null));
			setEquivalentAmounts(as);
		}
	}

	/**
	 * Returns the equivalent amounts whose unit names resolve to a known unit.
	 */
	public List<Amount> getEquivalentAmountsAsCollection() {
		// Built from name and quantity alone, so attributes are dropped; entries with a blank
		// name, null quantity, unresolvable unit or null Amount are skipped, whereas
		// setEquivalentAmounts would create a FoodUnit for an unknown name.
		final List<Amount> amounts = new LinkedList<Amount>();
		Set<AmountComponents> entries = getEquivalentAmounts();
		for(AmountComponents pa : entries) {
			String n = pa.unitName();
			Float q = pa.quantity();
			if(Strings.isNotBlank(n) && q != null) {
				Unit<?> u = UnitHelper.getUnit(n);
				if(u != null ) {
					Amount a = AmountFactory.createAmount(q.floatValue(), n , u );
					if( a != null) {
						amounts.add(a);
					}
				}
			}
		}
		return amounts;
	}
	

	/**
	 * Both names are normalized the way getEquivalentAmountUnitNamesUC builds its set. Example:
	 * yield "Cups" and serving "grams" become "CUP" and "GRAM", and the profile is bridgeable only
	 * if both are present. Blank names give false.
	 */
	public Boolean isBridgeable(String yieldUnitName, String servingSizeUnitName) {
		Boolean bridgeable = Boolean.FALSE;
		if (Strings.isNotBlank(yieldUnitName) && Strings.isNotBlank(servingSizeUnitName)) {
			Set<String> names = getEquivalentAmountUnitNamesUC();
			Inflector i = Inflector.getInstance();
			String yieldUnitNameNormalized = i.singularize(yieldUnitName).toUpperCase();
			String servingSizeUnitNameNormalized = i.singularize(servingSizeUnitName).toUpperCase();

			if (names.contains(yieldUnitNameNormalized) && names.contains(servingSizeUnitNameNormalized)) {
				bridgeable = Boolean.TRUE;
			} else {
				if (logger_c.isDebugEnabled()) { logger_c.debug("Unit names: yield = {}, servingSize = {}, CP = {}", yieldUnitName, servingSizeUnitName, names); }
			}
		}
		
		return bridgeable;
	} 

	
	/**
	 * Uses the profile's own descriptor, so a food with exactly this descriptor gets this profile.
	 */
	public Boolean linkFood() { return linkFood(getDescriptor()); }
	
	public Boolean linkFood(String descriptor) {
		Boolean success = Boolean.FALSE;
		// A missing food returns false and changes nothing; an existing food is repointed to this
		// profile.
		final Food food = Food.get(descriptor);
		if (food != null) {
			food.setConversionProfile(this);
			success = Boolean.TRUE;
		}
		return success;
	}

	/*----------------------------------------------------------------------------------- class methods --*/

	public static ConversionProfile get(String descriptor) {
		// Exact descriptor lookup in the graph for this class; returns null when none matches.
		return get(class_c, descriptor);
	}
	
	
	public static ConversionProfile getAnyInflection(String descriptor) {
		Inflector i = Inflector.getInstance();
		// Tries the singular form first and the plural only when that fails; e.g. "apples" looks
		// up "apple", then "apples".
		ConversionProfile cp = get(i.singularize(descriptor));

		if (cp == null) {
			cp = get(i.pluralize(descriptor));
		}

		return cp;
	}

	
	public static ConversionProfile getStartsWith(String descriptor) {
		// Graph queries on the "descriptor" property; this form returns one profile, the two below
		// return every match.
		return DbGraphIf.getStartsWith(class_c, "descriptor", descriptor);
	}

	
	public static List<ConversionProfile> getAllStartsWith(String descriptor) {
		return (List<ConversionProfile>) DbGraphIf.getAllStartsWith(class_c, "descriptor", descriptor);
	}


	public static List<ConversionProfile> getAllRegExp(String regExpDescriptor) {
		return (List<ConversionProfile>) DbGraphIf.getAllRegExp(class_c, "descriptor", regExpDescriptor);
	}

	
	/**
	 * Picks a generic profile by physical dimension: both units must share a dimension, and mass
	 * gives the "Weight" profile while volume, matched against the cubic metre's dimension, gives
	 * "Volume". Example: a cup and a litre share the volume dimension and return the "Volume"
	 * profile if it exists. A null amount or unit, differing dimensions or any other dimension
	 * gives null.
	 */
	public static ConversionProfile getPerDimension(Amount amountA, Amount amountB) {
		ConversionProfile cp = null;
		if (amountA != null && amountB != null) {
			Unit<?> unitA = amountA.getUnit();
			Unit<?> unitB = amountB.getUnit();
			if (unitA != null && unitB != null) {
				Dimension dimensionA = unitA.getDimension();
				Dimension dimensionB = unitB.getDimension();
				if (dimensionA.equals(dimensionB)) {
					if (dimensionA.equals(UnitDimension.MASS)) {
						cp = ConversionProfile.get(cpWeightDescriptor_c);		
					} else if (dimensionA.equals(Units.CUBIC_METRE.getDimension())) {
						cp = ConversionProfile.get(cpVolumeDescriptor_c);
					}
				}
			}
		}
		return cp;
	}

	
	public static ConversionProfile getPerDimension(Amount amountA, Set<Amount> amounts) {
		ConversionProfile cp = null;
		// The first amount, in the set's iteration order, that yields a profile wins; the set
		// itself must be non-null.
		for(Amount amount : amounts) {
			if ((cp = getPerDimension(amountA, amount)) != null) {
				break;
			}
		}
		return cp;
	}

	
	public static List<ConversionProfile> getAll() {
		// getAll queries all profiles of this class; getAllResident limits the result to resident
		// ones.
		return getAll(class_c);
	}

	public static List<ConversionProfile> getAllResident() {
		return getAllResident(class_c);
	}

	public static List<String> getAllResidentDescriptors() {
		return getAllResident(class_c).stream()
                .map(m -> m.getDescriptor())
                .collect(Collectors.toList());
	}

	public static Long getCount() {
		// Count taken from the database, not from a loaded list.
		return getDbCount(class_c);
	}

	public static Collection<String> getDescriptors() {
        return ConversionProfile.getAll().stream()
            .map( np -> np.getDescriptor())
            .collect(Collectors.toList());
    }

	/**
	 * Full scan of every profile: a profile is kept when both unit names match its equivalent
	 * amounts by singular, case-insensitive name. Either name null gives an empty collection.
	 */
	private static Collection<ConversionProfile> getConversionProfiles(String servingSizeUnitName, String yieldUnitName) {
		Collection<ConversionProfile>collection = new ArrayList<ConversionProfile>();
		if (servingSizeUnitName != null && yieldUnitName != null) {
			final List<ConversionProfile> cps = getAll();
			Iterator<ConversionProfile> it = cps.iterator();
			while (it.hasNext()) {
				ConversionProfile cp = it.next();
				if (cp.getEqAmountQuantity(servingSizeUnitName) != null 
						&& cp.getEqAmountQuantity(yieldUnitName) != null) {
					collection.add(cp);
				}
			}
		}
		return collection;
	}


	/**
	 * A profile is kept once as many names have matched as the list holds, so it must match each
	 * entry. Duplicates count each time: ["cup", "cup"] needs only cups. An empty list never
	 * enters the inner loop and so returns no profiles.
	 */
	private static Collection<ConversionProfile> getConversionProfiles(List<String> unitNames) {
		Collection<ConversionProfile>collection = new ArrayList<ConversionProfile>();
		if (unitNames != null) {
			Integer totalCount = unitNames.size();
			final List<ConversionProfile> cps = getAll();
			Iterator<ConversionProfile> itCp = cps.iterator();
			while (itCp.hasNext()) {
				ConversionProfile cp = itCp.next();
				Integer matchedCount = 0;
				boolean done = false;
				Iterator<String> itUn = unitNames.iterator();
				// done stops the inner scan once the profile has been added, so it is never added
				// twice.
				while (itUn.hasNext() && ! done) {
					String unitName = itUn.next();
					if (cp.getEqAmountQuantity(unitName) != null) {
						matchedCount++;
						if (matchedCount == totalCount) {
							collection.add(cp);
							done = true;
						}
					}
				}
			}
		}
		return collection;
	}


	public static Collection<String> getDescriptors(String servingSizeUnitName, String yieldUnitName) {
		Collection<String> collection = new ArrayList<String>();
		// Same filter as getConversionProfiles, reduced to descriptors in scan order.
		final Collection<ConversionProfile> cps = getConversionProfiles(servingSizeUnitName, yieldUnitName);
		Iterator<ConversionProfile> it = cps.iterator();
		while (it.hasNext()) {
			collection.add(it.next().getDescriptor());
		}
		return collection;
	}		

	public static List<ConversionProfile>get(String servingSizeUnitName, String yieldUnitName) {
		final List<ConversionProfile> cpList = new ArrayList<ConversionProfile>();
		final Collection<ConversionProfile> cps = getConversionProfiles(servingSizeUnitName, yieldUnitName);
		 cps.forEach((p) -> {
			 cpList.add(p);
		 });
		return cpList;
	}
	

    public static ObservableList<String> getDisplayable(String servingSizeUnitName, String yieldUnitName) {
        // Observable list of descriptors for JavaFX controls; the list form below requires every
        // listed unit.
        ObservableList<String> conversionProfiles = FXCollections.observableArrayList();
		final Collection<ConversionProfile> cps = getConversionProfiles(servingSizeUnitName, yieldUnitName);
		cps.forEach((cp) -> {
			conversionProfiles.add(cp.getDescriptor());
		});
		return conversionProfiles;
    }
    

    public static ObservableList<String> getDisplayable(List<String> unitNames) {
        ObservableList<String> conversionProfiles = FXCollections.observableArrayList();
		final Collection<ConversionProfile> cps = getConversionProfiles(unitNames);
		cps.forEach((cp) -> {
			conversionProfiles.add(cp.getDescriptor());
		});
		return conversionProfiles;
    }
    
	
	public static List<ConversionProfile> get(String descriptor, String servingSizeUnitName, String yieldUnitName) {
		final List<ConversionProfile> cps = new ArrayList<ConversionProfile>();
		// Needs a non-blank descriptor and both unit names; otherwise an empty list is returned.
		if (Strings.isNotBlank(descriptor) && servingSizeUnitName != null && yieldUnitName != null) {
			List<ConversionProfile> queriedCps = getAll();
			Iterator<ConversionProfile> it = queriedCps.iterator();
			while (it.hasNext()) {
				ConversionProfile cp = it.next();
				// Descriptor compared ignoring case, so several profiles differing only in case
				// can all be returned.
				if (cp.getDescriptor().equalsIgnoreCase(descriptor)
						&& cp.supports(servingSizeUnitName, yieldUnitName)) {
					cps.add(cp);
				}
			}
		}
		return cps;
	}


	public Boolean supports(String servingSizeUnitName, String yieldUnitName) {
		Boolean supported = Boolean.FALSE;
		// Both units must resolve by name; the same test getConversionProfiles applies.
		if (getEqAmountQuantity(servingSizeUnitName) != null 
				&& getEqAmountQuantity(yieldUnitName) != null) {
			supported = Boolean.TRUE;
		}
		return supported;
	}


    /*--------------------------------------------------------------------------------------------------------------
     *********           Database methods                                                                  ********** 
     ---------------------------------------------------------------------------------------------------------------*/

	public @Override Boolean discard(Boolean notify) {
		// Marks the request for deletion first, so anything holding the request sees the change
		// before the vertex is removed.
		ConversionProfileData dr = (ConversionProfileData) getDataRequest();
		if (dr != null) {
			dr.setMarkedForDeletion(Boolean.TRUE); }
		// Both the Profiled and the DbVertex discard always run; the result is false if either
		// reports failure.
		Boolean success = Profiled.super.discard(notify);
		if (! super.discard(notify)) { success = false; }
		return success;
	}
	
	public @Override Boolean removalValidated() {
		Boolean validated = true;
		// Owners are what reference this profile; with none, removal goes ahead without asking.
		Integer count = getOwners().size();
		if (count > 0) {
			String mo = managedObject_c;
			String msg = MessageFormat.format(TextI18n.getString("Controller.REFERENCED"), mo, getDescriptor(), count, mo);
			       
			// Confirm the deletion
			ButtonType yesButton = new ButtonType("Yes");
			ButtonType noButton = new ButtonType("No");
			Set<ButtonType> buttons = new LinkedHashSet<ButtonType>(2);
			buttons.add(yesButton);
			buttons.add(noButton);
			// Asks Yes or No; choosing No vetoes the removal, anything else allows it.
			Optional<ButtonType> result = UiUtility.issueUserConfirmation(getClass().getSimpleName(), "Potential loss of data", msg, buttons);
			if (result.get() == noButton) {
				validated = false;
			}
		}
		return validated;
	}
	
	/**
	 * Copies the request's values onto the vertex before persisting: a non-blank descriptor
	 * renames the profile and relinks the food of that name, and amounts or source are applied
	 * only when non-null.
	 */
	public @Override Boolean save() {
		Boolean success = true;
		// Residency is read before saving so the event can tell a changed profile from a new one.
		Boolean resident = isResident();
		ConversionProfileData dr = (ConversionProfileData) getDataRequest();
		if (dr != null) {
			String descriptor = dr.getDescriptor();
			if(Strings.isNotBlank(descriptor)) {
				setDescriptor(descriptor);
				linkFood();
				}

			if(dr.getAmounts() != null) { setEquivalentAmounts(dr.getAmounts()); }
			if(dr.getSource() != null) { setSource(dr.getSource()); }
		} else {
			success = false;
		}
		
		// An invalid profile returns false without an alert; only a failed database save shows the
		// error dialog and is logged.
		Boolean isValid = this.isValid();
		if (isValid) {
			if (success) { success = super.save(); }
			if (success) {						
				// Notify listeners of the changed or added profile
				if (resident) {
					ControllerIf.fireEvent(AppEvent.PROFILE_CHANGED, new ArrayList<ConversionProfile>(Arrays.asList(this)));
				} else {
					ControllerIf.fireEvent(AppEvent.PROFILE_ADDED, new ArrayList<ConversionProfile>(Arrays.asList(this)));
				}

			} else { 
                String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_SAVE"), title_c, getDescriptor());
                UiUtility.issueUserAlert(msg, title_c,
                    "Unable to save", Alert.AlertType.ERROR);
                logger_c.error(msg);
			}
		} else {
			success = false;
		}
		return success;
	}

	
	public @Override void load(Boolean greenField) {
		
		// A green-field load imports the provisioning XML and stores it; otherwise profiles
		// already in the database are used and only counted.
		if (greenField) {
			List<? extends XmlImportable> ios = importProvisioningXml();
			toDb(ios);
		} else {
			importFromDb();
		}
	}

	
	public @Override void importFromDb() {
		// getAll runs only when debug logging is on; nothing else is imported here.
		if(logger_c.isDebugEnabled()) {logger_c.debug("Number of {}s imported from database is {}", title_c, getAll().size());}
	}

	
	@Override
	public void registerXmlParser() {
		// The singleton handles the root element of conversion profile XML.
		Provision.getInstance().addImporter(xmlTagConversionProfiles_c, getInstance());
	}
	
	@Override
	public String getProvisioningXmlFilename() { 
		return ProvisionIf.getXmlProvisionDirectory() 
			 + ProvisionIf.getConversionProfilesFilename( "" ); }
	
	@Override
	public List<? extends XmlImportable> importXml(String fileName) {
		List<? extends XmlImportable> ios = Profiled.super.importXml(fileName);
		// Stores imported profiles at once, so an XML import also links foods and fires
		// PROFILE_ADDED.
		toDb(ios);
		return ios;
	}
	
	public void toDb(List<? extends XmlImportable> ios) {
		// Every imported object is cast to ConversionProfile; importEssenseXml only returns
		// profiles.
		List<ConversionProfile> cps = 
				ios.stream()
				.map(element -> (ConversionProfile) element)
                .collect(Collectors.toList());
		
		cps.forEach((cp) -> {
			// Links foods before export, so each food with a matching descriptor points at its new
			// profile.
			cp.linkFood();
		});

		exportToDb(cps);
		// One PROFILE_ADDED event carries the whole list; an empty import fires nothing.
		if (cps.size() > 0) {ControllerIf.fireEvent(AppEvent.PROFILE_ADDED, cps);}
	} 
	
	
	/**
	 * Read the conversion profile xml file. The values are imported into newly created
	 * ConversionProfile records.
	 *
	 * @param is the input stream to be read. 
	 * @return list of ConversionProfile instances.
	 */
	@Override
	public List<? extends XmlImportable> importEssenseXml(InputStream is) {
		final List<XmlImportable> cps = new ArrayList<XmlImportable>();
		
		Integer version = null;
		XMLEvent xmlEvent = null;
		String tag = null;

        // Coalescing makes each element's text arrive as one event; external entities are not
        // resolved.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        
		if (is == null) {
			logger_c.warn("Unable to read null input stream");
		} else {
			// On first boot the duplicate lookup is skipped and each valid profile is created.
			Boolean isNotFirstBoot = !Provision.isFirstBoot();
			try {
				 XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is);
	             while(xmlEventReader.hasNext()) {
	            	 
	                 xmlEvent = xmlEventReader.nextEvent();
	                 if(xmlEvent.isStartElement()) {
	                     tag = XmlImportable.readStartTag(xmlEvent);
	                     // Outer loop skips events until the root element; the inner loop then
	                     // reads the rest of the stream.
	                     if(tag.equalsIgnoreCase(xmlTagConversionProfiles_c)) {
		     				logParseStarted(xmlTagConversionProfiles_c);

	         				String descriptor = null;
	         				String source = "";
	         				Set<AmountComponents> amounts = null;
	                    	 
	                         while(xmlEventReader.hasNext()) {
	                             xmlEvent = xmlEventReader.nextEvent();
	                             if(xmlEvent.isStartElement()) {
		        					 tag = XmlImportable.readStartTag(xmlEvent);
	        						// Each new profile element clears the fields, so values from
	        						// the previous profile do not carry over.
	        						if(tag.equals(xmlTagConversionProfile_c)) {
	        							// assume has no attributes
		         						descriptor = null;
		      	        				source = "";
		 	         					amounts = null;
	        						} else if(tag.equals("food")) {
	        							// The food text is capitalized, so the stored descriptor
	        							// starts with an upper-case letter.
	        							descriptor = LanguageReference.capitalize(XmlImportable.read(xmlEventReader, ""));
	        						} else if(tag.equals("source")) {
	           							source = XmlImportable.read(xmlEventReader, "");    // reads end element
	        						} else if(tag.equals("qualifiedAmounts")) {
	            	            		// Two amount layouts are accepted; both receive the
	            	            		// current version, which stays null unless a version
	            	            		// element came earlier in the file.
	            	            		amounts = XmlImportable.getQualifiedAmounts(version, xmlEventReader, logger_c, descriptor);
	     	            			} else if(tag.equals("amounts")) {
	        	            			amounts = XmlImportable.getAmounts(version, xmlEventReader, logger_c, descriptor);
	            					} else if(tag.equals("version")) {
	               						version = importVersion(xmlEventReader);
	        						}
	                                 
	                         	} else if(xmlEvent.isEndElement()) {
	   	                			tag = XmlImportable.readEndTag(xmlEvent);
	   	                			if(tag.equals(xmlTagConversionProfile_c)) {
	   	                				// A profile is kept only with a non-blank food and at
	   	                				// least one amount; otherwise the values are logged as an
	   	                				// import error.
	   	                				if(Strings.isNotBlank(descriptor) 
	   	                						&& amounts != null && !amounts.isEmpty()) {
	   	                					// a good conversion profile
	   	                					ConversionProfile cp = null;
	   	                					// An existing profile of that descriptor is not
	   	                					// overwritten; the entry is logged as a duplicate and
	   	                					// skipped.
	   	                					if (isNotFirstBoot) { cp = get(descriptor); }
	   	                					if(cp == null) {
	   	                						cp = create(descriptor, source, amounts);
	   	                    					// Profiles from provisioning files are marked
	   	                    					// resident.
	   	                    					cp.setResident(true);
	   	                						cps.add(cp);
	   	                					} else {
	   	                						logDuplicateDetected(title_c, descriptor);
	   	                					}
	   	                				} else {
	   	                					XmlImportable.logImportError(logger_c, title_c, "null, blank, or empty", Arrays.asList(new Pair<String, Object>("food", descriptor), new Pair<String, Object>("amounts",amounts)));
	   	                				}
	   	                			}
	    	                	 }
	                     }
	                     }
	                } else if(xmlEvent.isEndElement()) {
           					tag = XmlImportable.readEndTag(xmlEvent);
           					if(tag.equals(xmlTagConversionProfiles_c)) {
           						logParseFinished(xmlTagConversionProfiles_c);
             					break;
           					}
	                }
	             } 
	             
			} catch (XMLStreamException e) {
				// A parse error is logged and the profiles read before it are still returned.
				Utility.logException(e);
			}
		}
		return cps;
	}



	/**
	 * Write the conversion profile XML file. The XML file format is:
	 * <conversionProfiles>
	 * 	<conversionProfile>
	 *		<food>food descriptor</food>
	 *		<source>optional source of the conversion ratios</source>
	 *		<qualifiedAmounts>
	 * 			<qualifiedAmount>...</qualifiedAmount>
	 * 		</qualifiedAmounts>
	 * 	</conversionProfile>
	 * </conversionProfiles>
	 */
	public void exportXML() {
		// The file name is set before export, so getExportFilename reports the standard name
		// afterwards.
		setExportFilename( ProvisionIf.getConversionProfilesFilename("") );

		try {
			// Exceptions are logged and not rethrown, so callers cannot tell whether the export
			// succeeded.
			export(getExportAllFilename(""));
		} catch (Exception e) {
			if (logger_c.isErrorEnabled()) {logger_c.error("XML export failure for {})", ProvisionIf.getConversionProfilesFilename("")); }
			Utility.logException(e);
		}
		
	}

	public void exportXml(XmlAbled parent, Integer numTabsBase) throws Exception
	{
		/*
		 * A conversion profile without equivalent amounts is not exported.
		 */
		if(getEquivalentAmountCount() > 0) {
			// A null indent, or one below noTab_c, falls back to one tab; two deeper levels are
			// derived for the nested elements.
			Integer numTabsL1 = (numTabsBase != null && numTabsBase >= noTab_c) ? numTabsBase : oneTab_c;
			Integer numTabsL2 = numTabsL1 + oneTab_c;
			Integer numTabsL3 = numTabsL2 + oneTab_c;
			
			parent.createStartElement("", "", xmlTagConversionProfile_c, numTabsL1, oneEol_c);

			/*
			 * DTD: <!ELEMENT food (#PCDATA)>
			 */
			if(numTabsL1 == oneTab_c) { parent.createNodeCompact("food",getDescriptor(), numTabsL2, oneEol_c); }
	
			/*
			 * DTD: <!ELEMENT source (#PCDATA)>
			 */
			final String source = getSource();
			if (Strings.isNotEmpty(source)) {	// Not required output
				parent.createNodeCompact("source",source,numTabsL2, oneEol_c);
			}
	
			/*
			 * DTD: <!ELEMENT qualifiedAmounts (qualifiedAmount)*>
			 */
			parent.createStartElement("", "", "qualifiedAmounts", numTabsL2, oneEol_c);
			// Each stored Amount is written as one qualifiedAmount, in stored order.
			for(final Amount amount : getAmounts()) {
				exportQualifiedAmount(parent, amount,numTabsL3);
			}
			parent.createEndElement("", "", "qualifiedAmounts", numTabsL2, oneEol_c);

			parent.createEndElement("", "", xmlTagConversionProfile_c, numTabsL1, oneEol_c);
		}
	}

	@Override
	public void exportEssenceXml() throws Exception {
		exportXml(this,oneTab_c);
	}


	/**
	 * Root content: an optional version element, then any number of conversionProfile elements.
	 */
	static final QualifiedItem[] appConversionProfileItems_c = {
			new QualifiedItem("version", null ),
			
			new QualifiedItem(xmlTagConversionProfile_c, "*")
	};
/*
 * DTD: <!ELEMENT conversionProfile (food source? qualifiedAmounts)>
 */
	static final QualifiedItem[] conversionProfileItems_c = {
			new QualifiedItem("food",null), 
			new QualifiedItem("source", "?"), 
			new QualifiedItem("qualifiedAmounts", null) 
	};

    
    public static String createXmlDtd() {
    	
		// The DTD is assembled in the order of the format in exportXML's comment: root, profile,
		// its text items, then the qualifiedAmount, amount and attribute groups and their leaf
		// items.
		StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlTagConversionProfiles_c, appConversionProfileItems_c);
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, xmlTagConversionProfile_c, conversionProfileItems_c);
		XmlExportable.appendItemToDtd(sb, "food");
		XmlExportable.appendItemToDtd(sb, "source");
		
		XmlExportable.appendGroupToDtd(sb, "qualifiedAmounts", "qualifiedAmount");
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, "qualifiedAmount", qualifiedAmountItems_c);
		XmlExportable.appendGroupQualifiedItemsToDtd(sb, "amount", amountItems_c);
		XmlExportable.appendGroupItemToDtd(sb, "attributes", "attribute");  // sub-element

		// sub items
		XmlExportable.appendItemToDtd(sb, "quantity");
		XmlExportable.appendItemToDtd(sb, "unitName");

		sb.append(dtdDoctypeClose_c);

		return sb.toString();
    	
    }
    




   /* -----------------------------------------------------------------------------------
     * CSV Metadata Import Support
     */


	@Override
	public Collection<ImportMetaData> getImportMetaData() {
		@SuppressWarnings("unchecked")
		Vector<ImportMetaData> mds = new Vector<>();
			
		String userSpecifiedFileName = getExternalFileName();
		
		// A file name set through setExternalFileName wins; otherwise the FNDDS conversions file
		// in the CSV provisioning directory is used.
		final String fileName = Strings.isNotBlank(userSpecifiedFileName)
				? userSpecifiedFileName 
				: ProvisionIf.getCsvProvisionDirectory() 
				+ ProvisionIf.getUsdaFnddsConversionsFilename();
	
		// The header enum class is what importProvisioningCsv checks to choose its FNDDS parsing.
		mds.add(new ImportMetaData(fileName, true, ConversionsUsdaFnddsColHdrEnum.class, null));

		return Collections.list(mds.elements());
	}


	@Override
	public List<? extends CsvAbled> importProvisioningCsv() {
		
		final List<ConversionProfile> cps = new LinkedList<ConversionProfile>();

        // Only the key set is used: a row is kept when the first two characters of its WWEIA
        // category number are one of these keys.
        final TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("10", "Milk");
        map.put("14", "Milk substitutes");
        map.put("16", "Cheese");
        map.put("28", "Nuts and seeds");	
		map.put("40", "Rice, pasta, cooked grains");
        map.put("20", "Meats");
        map.put("22", "Poultry");
        map.put("24", "Fish");
        map.put("25", "Eggs");
		map.put("60", "Fruits");
		map.put("64", "Vegetables");
		map.put("68", "Vegetables");
        map.put("73", "Coffee, tea");
		map.put("75", "Alcoholic beverages");
        map.put("88", "Sugary");
        final Set<String> wweiaCategoryFamilies = map.keySet();
        // Descriptions longer than three space-separated words are skipped.
        final int descriptorWordCountLimit = 3;


		Iterator<ImportMetaData> mdIt = getImportMetaData().iterator();
		while(mdIt.hasNext()) {
			ImportMetaData md = mdIt.next();
			// Rows for one food code are expected to be consecutive; a change of food code ends
			// the previous food.
			final List<String[]> records = importRecords(md);
			if(md.headerEnum().equals(ConversionsUsdaFnddsColHdrEnum.class)) {
				// local variables
				final String foodCodeColHdr_c = ConversionsUsdaFnddsColHdrEnum.FoodCode_c.toString();
				String descriptor = null;
				String prevDescriptor = null;
				String foodCode = null;
				String prevFoodCode = null;
				String wweiaCategory = null;
				Float baseQuantityInG = null;
				AmountComponents pAc = null;
				AmountComponents gAc = null;
				final Collection<AmountComponents> amounts = new LinkedList<AmountComponents>();
				
				// Start column indexing by known format
				int foodCodeIndex = ConversionsUsdaFnddsColHdrEnum.FoodCode_c.getColumnIndex();
				int descIndex = ConversionsUsdaFnddsColHdrEnum.FoodDescription_c.getColumnIndex();
				int wweiaCategoryIndex = ConversionsUsdaFnddsColHdrEnum.wweiaCategoryNumber_c.getColumnIndex();
				ConversionsUsdaFnddsColHdrEnum.sequenceNumber_c.getColumnIndex();
				int portionDescr = ConversionsUsdaFnddsColHdrEnum.portionDescription_c.getColumnIndex();
				int portionWeightInG = ConversionsUsdaFnddsColHdrEnum.portionWeight_c.getColumnIndex();
				// End column indexing by known format
				
				for(String[] r : records) {
					foodCode = r[foodCodeIndex];
					// Skips the header row, whose food-code cell holds the column's own name.
					if (!foodCodeColHdr_c.equals(foodCode)) {
						wweiaCategory = r[wweiaCategoryIndex];
						// The category cell needs at least two characters for this prefix.
						String wweiaCategoryFamily = wweiaCategory.substring(0, 2);
						if (wweiaCategoryFamilies.contains(wweiaCategoryFamily) 
								&& r[descIndex].split(" ").length <= descriptorWordCountLimit) {
							// On a new food code, the previous food's amounts are flushed into a
							// profile and the gram base is cleared for the new food.
							if (!foodCode.equals(prevFoodCode)) {
								prevDescriptor = descriptor;
								baseQuantityInG = null;
								if (prevDescriptor != null) {
									addProvisioned(prevDescriptor, amounts, cps);
								}
								prevFoodCode = foodCode;
							}
							descriptor = r[descIndex];
							// Splits the portion text into quantity, unit name and an optional
							// attribute; rows that give no tokens or no unit name produce no
							// portion component.
							String[] tokens = Amount.atomizeComplex(r[portionDescr]);
							
							if(tokens != null) {
  								String quantityText = tokens[0];
  								String unitName = tokens[1];
  								String attribute = tokens.length > 2 ? tokens[2] : null;
								if (unitName != null) {
									pAc = new AmountComponents(quantityText, unitName, attribute);
								}
								}
								
							// Every kept row also carries its portion weight as a gram amount.
							gAc = new AmountComponents(r[portionWeightInG], FoodUnitReference.unitNameGramCap_c);
	
							if (pAc != null && gAc != null) {
								// The first usable portion of a food is stored with its gram
								// weight, and that weight becomes the base. Later portions are
								// rescaled to the same weight: quantity times base over their own
								// grams. Example: "1 cup" at 240 g stores 1 cup and 240 g; a later
								// "1 tbsp" at 15 g becomes 1 × 240 / 15 = 16 tbsp.
								if (amounts.isEmpty()) {
									amounts.add(pAc);
									amounts.add(gAc);
									baseQuantityInG = gAc.getQuantity();
								} else {
									if (baseQuantityInG != null) {
										// scale the P AmountComponents based on gram value
										pAc.setQuantity(pAc.getQuantity() * baseQuantityInG / gAc.getQuantity());
										amounts.add(pAc);
									}
								}
							}
							// reset
							pAc = null;
							gAc = null;
						}
					}
				}
				// The last food has no following code change to flush it, so it is added here.
				if (descriptor != null) {
					addProvisioned(descriptor, amounts, cps);
				}
			}
		}
		return cps;
	}

	/** Adds the FNDDS food's profile unless one of that name exists, and empties the amounts for the next food. */
	private void addProvisioned(String descriptor, Collection<AmountComponents> amounts, List<ConversionProfile> cps) {
		// Existing profiles with this descriptor, resident or not, are left alone.
		ConversionProfile cp = get(descriptor);
		if (cp == null) {
			if((cp = create(descriptor, "USDA FNDDS", amounts)) != null) {
				cp.setResident(true);
				cps.add(cp);
			} else {
				logUnableToCreate(title_c, descriptor,amounts.toString());
			}
		} else {
			logDuplicateDetected(title_c, descriptor);
		}
		// Clearing does not affect the new profile, because setEquivalentAmounts copied the
		// components into its own set and built a new Amount list.
		amounts.clear();
	}
	

	/**
	 * One export context is shared by every profile, so the PDF's current y position carries from
	 * one profile's section to the next.
	 */
	private static ExportContext exportContext = ExportContext.create();
    @Override
    public ExportContext getExportContext() {return exportContext;}


    /**
     * Column widths are fractions of the table width and add up to 1.0.
     */
    final static List<TableColumn> tableColumns_c = new ArrayList<TableColumn>(
            		Arrays.asList(
            				new TableColumn("Quantity", 0.1f),
            				new TableColumn("Unit", 0.2f),
            				new TableColumn("Attributes", 0.7f)));

    public @Override Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream cs) {
    	 
		Boolean success = Boolean.TRUE;
        
        ExportContext eContext = getExportContext();
        final Preference preference = Preference.getInstance();
		eContext.initializeFont(preference.getOutputFont());
        // The source row is printed only when the preference asks for all data and the source is
        // not empty.
        Boolean printAll = preference.isOutputAllData();
        final Float endOfSectionSpacer = Pdfable.getEndOfSectionSpacer(eContext.getFontRegular());
        
		String text = "";
		
        // -----------------------------------------------------------------------------------
		// Amount/ Unit Elements Table
		// -----------------------------------------------------------------------------------

        Float startX = lrMargin_c;
        Float startY = eContext.getY();						
		
		final Table.TableBuilder tb = createTableManagedObject(getDescriptor(), 1);
		if(printAll) {
			if(!(text= getSource()).isEmpty()) {
				tb.addRow(createRow("Source: " + text));
			}
		}
		final Table metaTable = tb.build();
		// drawTable returns the next y position, or null when drawing fails; a null stops the
		// second table and makes the method return false.
		startY = drawTable(pdDocument, mediaBox, cs, metaTable, startX, startY, tbMargin_c);
		
		if (startY != null) {
			Table.TableBuilder eaTb = createTable(null, "Equivalent Amounts: ",tableColumns_c);
			getEquivalentAmountsDisplayable().forEach((ac) -> {
				
				eaTb.addRow(createRow(
					ac.getQuantityAsString(),
					ac.getUnitName(),
					Utility.toTextLine(ac.getAttributes())));
			});
			final Table eqAmountsTable = eaTb.build();
			// The amounts table starts one end-of-section spacer below the title table.
			startY = drawTable(pdDocument, mediaBox, cs, eqAmountsTable, startX, startY-endOfSectionSpacer, tbMargin_c);
		}

        
        if (startY == null) {
			success = Boolean.FALSE;
		} else {
			// The context keeps the final y so the next section starts below this profile.
			eContext.setY(startY);
		}


		return success;

    }	
    
}
