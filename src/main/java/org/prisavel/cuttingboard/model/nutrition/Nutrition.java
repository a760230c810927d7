/*
 * Stores one nutrition record as a graph vertex: a lowercase state string, a map of portion
 * amounts and a map of FoodNutrient entries, all kept as vertex properties through getProperty and
 * setProperty. Most mutators read the current map, change it and write the whole map back, so each
 * change passes through a setter. Static factories build vertices from raw components, from maps
 * or from a NutritionData, and createData copies the contents back out. XML import streams events
 * into a NutritionData through parseXML and parseXMLNutrients, and xmlExportEssence writes a
 * nutrition element. Nutrient amounts can be looked up by exact key, by prefix, or summed over a
 * prefix, and these lookups feed search matching and metric aggregation.
 */
package org.prisavel.cuttingboard.model.nutrition;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.Aggregate;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.contexts.NutrientMetric;
import org.prisavel.cuttingboard.contexts.requests.NutritionData;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlUtility;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The representation of a Nutrition-amount for a particular nutrition.
 */
@GraphElement
public final class Nutrition extends DbVertex implements NutritionCoIf, XmlUtility {
    /**
     * The class comes from the lookup, so the logger and title below follow the enclosing class;
     * descriptor_c appends "Catalog" to the simple name.
     */
    private static final Class<Nutrition> class_c = (Class<Nutrition>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    public static final String title_c = class_c.getSimpleName();
    public static final String descriptor_c = title_c  + "Catalog";

	/**
	 * Runs on each vertex made by the private create(), giving it the default descriptor that the
	 * public factories later prefix.
	 */
	private static final ClassInitializer<Nutrition> dbInitializer_c = new DbClassInitializer<Nutrition>(Nutrition.class) {
		@Override public void initalize(Nutrition frame) {
			frame.setDescriptor(frame.getDefaultDescriptor());
		}
	};

    /**
     * Held only on this object, unlike the other data, which goes through setProperty.
     */
    private Integer calories = 0;

    public Integer getCalories() {return calories;}
    public void setCalories(Integer calories) {this.calories = calories;}

    @Override public String  getTitle() {return title_c;}

    /** Identifier for a particular nutrition. */
	@Override public String getState() {
		// A NullPointerException from the property lookup is treated as an absent state.
		String state = null;
		try {
			state = getProperty("state");
		} catch (NullPointerException e) {}

		// Absent state maps to an empty string, so callers never receive null.
		if (state == null) {
			state = "";
		}

        return state;
    }

	@Override public void setState(String s) {
		// Blank input is stored as an empty string; any other value is lowercased, so "Raw" is
		// stored as "raw".
		if (Strings.isBlank(s)) {
			setProperty("state", "");
		} else {
			setProperty("state", s.toLowerCase());
		}
	}

	/** The portion amount of a particular nutrition . */
    @SuppressWarnings("unchecked")
	@Override public Map<String,Amount> getPortionMap() {
		Map<String,Amount> pMap;
		try {
			// Unchecked cast of the stored property; if the lookup throws, a fresh empty TreeMap
			// is returned but is not saved until a setter runs.
			pMap = (Map<String,Amount>) getProperty("portions");
		} catch (NullPointerException e) {
			pMap = new TreeMap<String,Amount>();
		}
		return pMap;
    }
    
    @Override public void setPortionMap(Map<String,Amount> map) {
    	setProperty("portions", map);
    }

	@Override public void addPortion(String descriptor, Amount amount) {
    	if (Strings.isNotBlank(descriptor) && amount != null) {
	    	Map<String, Amount> pMap = getPortionMap();
	    	// Covers a property that was never set.
	    	if (pMap == null) {
	    		pMap = new TreeMap<String, Amount>();
	    	}
	    	// Keys are uppercased, so "cup" and "CUP" replace each other; the TreeMap keeps keys
	    	// sorted.
	    	pMap.put(descriptor.toUpperCase(), amount);
	    	setPortionMap(pMap);
    	}						
	}

	@Override public void removePortion(String descriptor, Amount amount) {
    	if (Strings.isNotBlank(descriptor) && amount != null) {
			Map<String,Amount> pMap = getPortionMap();
			// The two-argument remove drops the entry only when it currently maps to an equal
			// amount, so a different amount leaves the portion in place.
			pMap.remove(descriptor.toUpperCase(), amount);
	    	setPortionMap(pMap);
    	}    	
	}

	@Override public void clearPortions() {
		// Writes a new empty map rather than clearing the stored one in place.
		Map<String,Amount> pMap = new TreeMap<String,Amount>();
		setPortionMap(pMap);	
	}
	
	@Override public void setPortions(Set<Utility.DescribedPortion> portions) {
		if (portions != null) {
			Map<String, Amount> newPortions = new TreeMap<String, Amount>();
			// Descriptors that are equal once uppercased collapse to one key, with the later one
			// in iteration order winning.
			portions.forEach(p -> newPortions.put(p.descriptor().toUpperCase(), p.portion()));
			setPortionMap(newPortions);
		}
	}

	@Override public void replacePortions(Set<Utility.PortionComponents> portions) {

		if (portions != null) {
			String unitName = null;
			Unit<?> unit = null;
			Map<String, Amount> newPortions = new TreeMap<String, Amount>();
			for (Utility.PortionComponents p : portions) {
				unitName = p.unitName();
				// The base unit is looked up by unit name and passed with that name to the
				// factory.
				unit = FoodUnit.getBaseUnit(unitName);
				newPortions.put(p.descriptor().toUpperCase(), AmountFactory.createAmount(p.quantity(), unitName, unit));
			}
			setPortionMap(newPortions);
		}
	}

	public Map<String,Amount> clonePortions() {
		Map<String,Amount> cloned;
		Map<String,Amount> ps = getPortionMap();
		// An empty map is returned as the same instance; otherwise a new map holding the same
		// Amount values is built.
		if (ps.isEmpty()) {
			cloned = ps;
		} else {
			cloned = ps.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}
		return cloned;
	}

	/** The map of nutrients in a particular nutrition. */
    @SuppressWarnings("unchecked")
	@Override public Map<String,FoodNutrient> getNutrientMap() {
		Map<String,FoodNutrient> nMap;
		try {
			nMap = (Map<String,FoodNutrient>) getProperty("nutrients");
		} catch (NullPointerException e) {
			nMap = new TreeMap<String,FoodNutrient>();
		}
		return nMap;
    }
    
    @Override public void setNutrientMap(Map<String,FoodNutrient> map) {
    	setProperty("nutrients", map);
    }

    /** The map of nutrient amounts in a particular nutrition. */
    public Map<String,Amount> getNutrientAmountMap() {
    	Map<String,Amount> map = new TreeMap<String,Amount>();
    	try {
    		// Builds a descriptor-to-amount view with the same keys as the nutrient map.
    		for (Map.Entry<String,FoodNutrient> e : getNutrientMap().entrySet()) {
    			String descriptor = e.getKey();
    			FoodNutrient fn = e.getValue();
    			Amount a = fn.getAmount();
    			map.put(descriptor, a);
    		}
		} catch (NullPointerException e) {map = new TreeMap<String,Amount>();}
    	return map;
    }
    
    public void setNutrientAmountMap(Map<String,Amount> map) {
    	if (map != null) {
    		Map<String,FoodNutrient> fnMap = new TreeMap<String,FoodNutrient>();
    		for (Map.Entry<String,Amount> e : map.entrySet()) {
    			// The key is taken from the FoodNutrient's own name, uppercased, not from the
    			// incoming key; entries with a blank name are dropped.
    			FoodNutrient fn = new FoodNutrient(e.getKey(), e.getValue());
    			if (Strings.isNotBlank(fn.getName_i())) {
    				fnMap.put(fn.getName_i().toUpperCase(), fn);
    			}
    		}
    		// Replaces the whole stored nutrient map; a null argument leaves it untouched.
    		setNutrientMap(fnMap);
    	}
    }

    /**
     * Returns false only for a null collection; entries whose nutrient or unit cannot be resolved
     * are logged and skipped, and success stays true.
     */
    private Boolean setNutrientAmountMap(Collection<NutrientComponents> nutrients) {
    	Boolean success = true;

    	NutrientReference nr = NutrientReference.getInstance();
    	
    	String nutrientName = null;
    	Float quantity = null;
    	String unitName = null;
		String unitNameUc;
		Unit<?> unit = null;
		Amount a;

    	Map<String,Amount> newMap = new TreeMap<String,Amount>();
    	
    	if (nutrients != null) {
    		for (NutrientComponents n : nutrients) {
    			nutrientName  = n.descriptor();
    			quantity      = n.quantity();
    			unitName      = n.unitName();
				// The uppercased copy is used only to match the listed unit names
				// case-insensitively.
				unitNameUc = unitName.toUpperCase();

    			// Correct the measure units incorrectly provided.
    			if (unitNameUc.equals("MG_ATE") ||
					unitNameUc.equals("MCG_RE") ||
					unitNameUc.equals("MG_GAE") ||
					unitNameUc.equals("UMOL_TE") ||
					unitNameUc.equals("SP_GR")){
    				// These unit names are swapped for their display names before the unit lookup
    				// below.
    				unitName = FoodUnitReference.getDisplayName(unitName);
    			}
    			
    			if (nutrientName != null && (nutrientName == null || Nutrient.get(nutrientName) != null)) {
    	    		// An entry is kept only when the name is a Nutrient keyword, the nutrient
    	    		// reference has a group for it, and the unit name resolves to a unit.
    	    		if (nr.getNutrientGroup(nutrientName) == null) {
			    		if (logger_c.isErrorEnabled()) {logger_c.error("Unable to lookup nutrient tree node for nutrient name, {}, Nutrient Tree={}", nutrientName, nr.getNutrientReferenceContent());}
    	    		} else if (unitName != null && (unit = UnitHelper.getUnit(unitName)) != null) {
    		    		a = AmountFactory.createAmount(quantity, unitName, unit);
    	    			newMap.put(nutrientName, a);
    	    		} else if (logger_c.isErrorEnabled()) {
			    		logger_c.error("Unable to lookup unit for unitname, {}; unit = {}; nutrientName = {}; quantity = {}", Utility.out(unitName), Utility.out(unit), nutrientName, quantity);
    	    		}
    			} else {
		    		if (logger_c.isErrorEnabled()) {logger_c.error("Unable to lookup nutrient keyword for nutrient name, {}", Utility.out(nutrientName));}
    			}
    		}
			// Goes through the map overload, which rebuilds FoodNutrient entries and uppercases
			// their names; an empty collection stores an empty map.
			setNutrientAmountMap(newMap);
    	} else {
    		success = false;
    	}
    	return success;
	}

	@Override public void addNutrient(FoodNutrient fn) {
    	if (fn != null) {
    		if (Strings.isNotBlank(fn.getName_i())) {
		    	Map<String, FoodNutrient> nMap = getNutrientMap();
		    	// Covers a property that was never set.
		    	if (nMap == null) {
		    		nMap = new TreeMap<String, FoodNutrient>();
		    	}
		    	// Same uppercase-key rule as for portions, so a second nutrient with the same name
		    	// replaces the first.
		    	nMap.put(fn.getName_i().toUpperCase(), fn);
		    	setNutrientMap(nMap);
    		}
    	}
	}

	private Amount getNutrientAmountLiteral(String nutrientName) {
    	Amount amount;
    	Map<String, Amount> map = getNutrientAmountMap();
    	// Uppercasing matches the keys written by setNutrientAmountMap; callers must pass a
    	// non-null name.
    	amount = map.get(nutrientName.toUpperCase());
    	return amount;
	}
	
	private Amount addNutrientAmount(String nutrientName, Amount amount) {
    	Amount previous;
    	Map<String, Amount> map = getNutrientAmountMap();
    	// Returns the replaced amount, or null when the nutrient was new; the round trip rebuilds
    	// every FoodNutrient from name and amount.
    	previous = map.put(nutrientName.toUpperCase(), amount);
    	setNutrientAmountMap(map);
    	return previous;
	}

	private Amount removeNutrientAmount(String nutrientName) {
    	Amount previous;
    	Map<String, Amount> map = getNutrientAmountMap();
    	// Returns the removed amount, or null when nothing matched.
    	previous = map.remove(nutrientName.toUpperCase());
    	setNutrientAmountMap(map);
    	return previous;
	}

	public Map<String,FoodNutrient> cloneNutrients() {
		Map<String,FoodNutrient> cloned;
		Map<String,FoodNutrient> ns = getNutrientMap();
		// As with portions, an empty map is returned as the same instance and a non-empty one is
		// copied into a new TreeMap with shared values.
		if (ns.isEmpty()) {
			cloned = ns;
		} else {		
			cloned = new TreeMap<String,FoodNutrient>(ns);
		}
		return cloned;
	}

	@Override
	public String toString() {
		return getDescriptor();
	}

	public String stringify() {
		StringBuilder disposition = new StringBuilder("Nutrient Amount Map: ");			
		for (Utility.DescribedAmount da : this.getNutrientAmounts()) {
			// Each pair is written as "[descriptor,amount], ", including after the last one.
			disposition.append("[").append(da.descriptor()).append(",").append(da.amount()).append("]").append(", ");
		}
		return disposition.toString();
	}

    /** Creates a new Nutrition. */
    private static Nutrition create() {
    	// Creates the vertex through the initializer, so it already has the default descriptor.
    	return DbVertex.create(dbInitializer_c);
    }

	/** Creates a new Nutrition, initialized with the specified arguments. */
	public static Nutrition create(String descriptor, String state, Amount portion, Collection<NutrientComponents> nutrients) {
		Nutrition n 	= create();
		// A non-blank descriptor is prefixed to the default descriptor, separated by a space.
		if (Strings.isNotBlank(descriptor)) {n.setDescriptor(descriptor + " " + n.getDescriptor());}
		if (Strings.isNotBlank(state)) {n.setState(state);}
		n.setPortion(portion);
		// Nutrients are resolved through the collection overload, so unknown names and units are
		// dropped here.
		n.setNutrientAmountMap(nutrients);
		return n;
	}
	/** Creates a new Nutrition, initialized with the specified arguments. */
	public static Nutrition create(String descriptor, String state, Map<String,Amount> portions, Map<String,FoodNutrient> nutrients) {
		Nutrition n 	= create();
		if (Strings.isNotBlank(descriptor)) {n.setDescriptor(descriptor + " " + n.getDescriptor());}
		if (Strings.isNotBlank(state)) {n.setState(state);}
		n.setPortionMap(portions);		
		n.setNutrientMap(nutrients);
		return n;
	}


	/** Creates a new Nutrition, initialized with the specified arguments. */
	public static Nutrition create(NutritionData data) {
		// Null data yields null rather than an empty vertex.
		Nutrition n = null;
		if (data != null) {
			n = create();
			n.setState(data.getState());		
			n.setPortionMap(data.getPortionMap());		
			n.setNutrientMap(data.getNutrientMap());
		}
		return n;
	}
	
	/** Clones the current state of this objects data to a NutritionData. */
	public NutritionData createData() {
		// The copies keep the data from sharing non-empty maps with this vertex; empty maps are
		// passed as the same instance.
		return NutritionData.create(getState(), clonePortions(), cloneNutrients());
	}
	
	
	/** Discards this Nutrition.
	 * @param notify - if true, then the discard is initiated from the app, else it was initiated from memory change.
	 * @return true if the discard succeeded, else false. */
	@Override public Boolean discard(Boolean notify) {
		Boolean success;

		// Delegates directly to the vertex discard and returns its result unchanged.
		success = super.discard(notify);
		
		return success;
	}

	/** Returns the nutrition vertex that corresponds to the specified descriptor. 
	 * @return The vertex if found, else null. */
	public static Nutrition get(String descriptor) {
		return DbVertex.get(Nutrition.class, descriptor);
	}
	
	/** Returns all of the nutrition vertices. */
	public static List<Nutrition> getAll() {
		return DbVertex.getAll(Nutrition.class);
	}
	
	/** Returns the # of nutrition vertices. */
	public static Long getCount() {
		return DbVertex.getDbCount(Nutrition.class);
	}

	/** Adds an additional nutrient. */
	@Override public Boolean addNutrient(String nutrientName, Float quantity, String unitName) {
		Boolean success = false;
		if (nutrientName != null && quantity != null && unitName != null) {
			// Returns false when any argument is null or the unit name does not resolve; otherwise
			// any existing entry for the uppercased name is replaced.
			Unit<?> unit = UnitHelper.getUnit(unitName);
			if (unit != null) {
				Amount amount = AmountFactory.createAmount(quantity, unitName, unit);
				addNutrientAmount(nutrientName, amount);
				success = true;
			}
		}
		return success;
    }

	/** Removes an additional nutrient. */
	public void removeNutrient(String nutrientName) {
		if (nutrientName != null) {
			removeNutrientAmount(nutrientName);
		}
	}
	
	/** If the specified nutrient is present in the Nutriition. */
	@Override public Boolean isNutrientPresent(String nutrientName) {
		Boolean present = false;
		// Blank names return false without a lookup.
		if (Strings.isNotBlank(nutrientName) && getNutrientAmountLiteral(nutrientName) != null) {
			present = true;
		}
		return present;
	}

	/** 
	 * Returns the specified nutrient's amount; if not found, then returns
	 * the amount of the first nutrient which begins with the specified nutrient, but if still not found, returns null. */ 
	@Override public Amount getNutrientAmount(String descriptor) {
		// An exact match through the interface default comes first; only when that is null is the
		// prefix search tried.
		Amount amount = NutritionCoIf.super.getNutrientAmount(descriptor);
		if (amount == null) {
			amount = getNearestNutrientAmount(descriptor);
		}
		return amount;
	}


	/** Returns the first nutrient which begins with the specified desired nutrient. */
	public Amount getNearestNutrientAmount(String descriptor) {
		Amount amount = null;
		if (Strings.isNotBlank(descriptor)) {
			for (Utility.DescribedAmount da : getNutrientAmounts()) {
				String savedNutrient = da.descriptor();
				// The match is case-sensitive and the first hit in getNutrientAmounts order wins,
				// so "Vitamin" returns whichever "Vitamin ..." entry comes first.
				if (savedNutrient.startsWith(descriptor)) {
					amount = da.amount();
					break;
				}
			}
		}
		return amount;
	}
	
	/** 
	 * Returns the summed nutrient amount of nutrients which
	 * begin with the specified desired nutrient.  In other words, this method will find all of
	 * the children with the desired nutrient as parent and return the aggregate of the calculation. */ 	
	@SuppressWarnings("rawtypes")
	public <Q extends Quantity<Q>> Amount getNutrientAggregatedAmount(String nutrient) {
		Amount amount = null;
		if (Strings.isNotBlank(nutrient)) {
			for (Utility.DescribedAmount da : getNutrientAmounts()) {
				String savedNutrient = da.descriptor();
				if (savedNutrient.startsWith(nutrient)) {
					Amount savedNutrientAmount = da.amount();
					if (amount == null) {
						// The running total starts at zero in the first match's unit, so for
						// matches of 2 g and 3 g the result is 5 g; with no match the result stays
						// null.
						amount = AmountFactory.createAmount((float)0.0, savedNutrientAmount.getUnitName(), savedNutrientAmount.getUnit());
					}
					amount = amount.add(savedNutrientAmount);
				}
			}
		}
		if (logger_c.isDebugEnabled()) {
			if (amount == null) {
				// The key list is logged only when nothing matched but nutrients exist, to help
				// spot a prefix that fits no key.
				if (!getNutrientAmountMap().isEmpty()) {
					logger_c.debug("nutrient = {}, nutrientAmountMap.values = {}", nutrient, getNutrientAmountMap().keySet().toString());
				}
			}
		}
		return amount;
	}


	/** Returns the nutrient amount of a particular nutrient in string format, using getAmountAsString(). */
	public String getNutrientAmountAsString(String nutrient, Integer numSignificantDigits) {
		// A null amount is passed on to the formatter unchanged.
		Amount amount   = getNutrientAmount(nutrient);
		return Utility.getAmountAsString(amount, numSignificantDigits, false);
	}

	/** Returns the summed nutrient amount of a particular nutrient in string format, using getAmountAsString(). */
	public String getNutrientAggregatedAmountAsString(String nutrient, Integer numSignificantDigits) {
		Amount amount   = this.getNutrientAggregatedAmount(nutrient);
		return Utility.getAmountAsString(amount, numSignificantDigits, false);
	}

	/** Updates this Nutrition with the specified constituent data.
	 * @return True if the update succeeded, else false. */
	public Boolean update(Map<String,Amount> portions, Map<String,FoodNutrient> nutrients) {
		Boolean success = true;

		// If either map is empty, nothing is stored and an error is logged; both maps must be
		// non-null.
		if (portions.isEmpty() || nutrients.isEmpty()) {
			if (logger_c.isErrorEnabled()) {logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL2"), "portions", "nutrients"));}
		} else {
			setPortionMap(portions);
			setNutrientMap(nutrients);
		}
		
		return success;
	}
	
	/** Updates this Nutrition with the specified NutritionData.
	 * @return True if the update succeeded, else false. */
	public Boolean update(NutritionData data) {
		Boolean success = true;

		// Same rule as the map overload, checked through the counts; data must be non-null.
		if (data.getPortionCount() == 0 || data.getNutrientCount() == 0) {
			if (logger_c.isErrorEnabled()) {logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "portions", data.getPortionCount(), "nutrients", data.getNutrientCount()));}
		} else {
			setPortionMap(data.getPortionMap());
			setNutrientMap(data.getNutrientMap());
		}
		
		return success;
	}

	public Boolean fulfills(List<NutritionSearch> nutritionSearchCriteria) {
		Integer criteriaFulfilled = 0;
		String sourceDescriptor;
		Amount  amountDesired;
		Amount  amountInRecipe;

		// Criteria are checked in list order, and the loop stops at the first one that fails, so
		// the count equals the list size only when all pass; an empty list yields true.
		for (NutritionSearch ns : nutritionSearchCriteria) {
			amountDesired = ns.amountDesired();
			sourceDescriptor = ns.sourceDescriptor();
			
			// A null desired amount, a missing recipe amount or incompatible units each count as a
			// failure.
			if (amountDesired == null) {
				if (logger_c.isErrorEnabled()) {logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amountDesired"));}
				break;
			}
			
			amountInRecipe = this.getNutritionAmount(sourceDescriptor, false);
			if (amountInRecipe == null) {
				break;
			}
			
			if (!amountDesired.isCompatible(amountInRecipe)) {
				if (logger_c.isErrorEnabled()) {logger_c.error(MessageFormat.format(TextI18n.getString("Measurement.UNITS_NOT_COMPATIBLE2"), amountDesired.getUnit(), amountInRecipe.getUnit()));}
				break;
			}
			
			// The recipe amount must strictly exceed the desired one: 12 g against 10 g passes,
			// while 10 g against 10 g fails.
			if (amountInRecipe.subtract(amountDesired).getValue().floatValue() > 0) {
				criteriaFulfilled++;						
			} else {
				break;
			}
		}
		
		return criteriaFulfilled == nutritionSearchCriteria.size();
	}
	
	/** Adds this nutrition's nutrient amounts, multiplied by the factor, to the matching metrics of the aggregate.
	 * @param factor	- the multiplier 
	 * @param aggregate	- the nutrient metrics to be updated.
	 * @return the specified aggregate.
	 */
	public Aggregate<NutrientMetric> compileNutritionMetrics(Float factor, Aggregate<NutrientMetric> aggregate) {
		NutrientMetric metric;
		
		// A null or negative factor leaves the aggregate untouched; zero is accepted and adds zero
		// amounts.
		if (factor == null || factor < 0) {
			if (logger_c.isErrorEnabled()) {logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "factor", Utility.out(factor)));}			
		} else {
			try {
				for(FoodNutrient fn : getNutrients()) {
					// If the nutrient exists in the saved data, then increment the existing amount.
					metric = aggregate.get(fn.getName_i());
					if (metric != null) {
						// The scaled amount is added to the matching metric, so a factor of 2 on 5
						// mg adds 10 mg.
						metric.add(fn.getAmount().multiplyBy(factor));
					} else {
						// Nutrients with no metric in the aggregate are skipped with a warning.
						if (logger_c.isWarnEnabled()) {logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "Nutrient metric: " + fn.getName_i()));}
					}
				}
	    	}
	    	catch(Exception e)
	    	{
	    		// Metrics updated before the exception keep their changes; the aggregate is still
	    		// returned.
	    		Utility.logException(e);
	    	}
		}
		
		return aggregate;
	}
	
	public static NutritionData parseXML
	(
		XmlImportable								parent, 
		Integer 									version,
		XMLEventReader 								xmlEventReader, 
		String										parentDescriptor
	) throws XMLStreamException {
		XMLEvent xmlEvent = null;
		String tag = null;

		// Data.
		String									state		= null;
		Amount 									portion		= null;
		// LinkedHashSet keeps document order and drops entries that are equal.
		Collection<NutrientComponents> 			nutrients 	= new LinkedHashSet<NutrientComponents>(Arrays.asList());

		// Reads until the closing nutrition tag; the nested nutrients element is consumed by
		// parseXMLNutrients, which stops at its own end tag.
		while (xmlEventReader.hasNext()) {
			xmlEvent = xmlEventReader.nextEvent();
			if (xmlEvent.isStartElement()) {
				tag = XmlImportable.readStartTag(xmlEvent);
				switch(tag) {
				case "state":
					state = XmlImportable.read(xmlEventReader, "");
					break;
				case "portion":
					if (portion == null) {	// We are only interested in the first one.
						portion = XmlImportable.parseXMLPortion(parent, version, xmlEventReader, logger_c, parentDescriptor);
					}
					break;
				case "nutrients":
					nutrients = parseXMLNutrients(parent, version, xmlEventReader, parentDescriptor);
					break;
				default:
					XmlImportable.logImportUnknown(logger_c, tag, title_c, parentDescriptor, null);
				}
			} else if (xmlEvent.isEndElement()) {
				tag = XmlImportable.readEndTag(xmlEvent);
				if (tag.equals("nutrition")) {
					break;
				}
			}
		}
		
		// The descriptor is left null here; only state, the first portion and the nutrients are
		// carried over.
		NutritionData nutrition = NutritionData.create(null, state, portion, nutrients);

		if (nutrition == null) {
			if (logger_c.isErrorEnabled()) {logger_c.error("Unable to import nutrients from recipe XML file.");}
		}
		
		return nutrition;
	}

	public static Collection<NutrientComponents> parseXMLNutrients(XmlImportable parent, Integer version, XMLEventReader xmlEventReader, String parentDescriptor)
	throws XMLStreamException {
		XMLEvent xmlEvent = null;
		String tag = null;

		// The collection of nutrient data.
		Collection<NutrientComponents> nutrients = new LinkedHashSet<NutrientComponents>(Arrays.asList());
		
		// Attributes.
		Attribute idAttr = null;
		
		// Saved data.
		Integer id 					= 0;
		String name 				= null;
		String quantityText 		= null;
		Float quantity 				= null;
		String unitName 			= null;
		Amount amount				= null;
		
		while (xmlEventReader.hasNext()) {
			xmlEvent = xmlEventReader.nextEvent();
			if (xmlEvent.isStartElement()) {
				tag = XmlImportable.readStartTag(xmlEvent);
				switch(tag) {
				case "nutrient":
					// A missing id attribute leaves the current id; non-numeric text makes
					// parseInt throw NumberFormatException.
					idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
					if (idAttr != null) {
						id = Integer.parseInt(idAttr.getValue());
					}
					break;
				case "name":
					name = XmlImportable.read(xmlEventReader, "");
					break;
				case "quantity":
					quantityText = XmlImportable.read(xmlEventReader);
					// Non-numeric text makes Float.valueOf throw NumberFormatException, which ends
					// the import.
					quantity = Float.valueOf(quantityText);
					break;
				// Both tag names set the unit, and whichever comes later wins.
				case "unitName":
					unitName = XmlImportable.read(xmlEventReader);
					break;
				case "quantityUnit":
					unitName = XmlImportable.read(xmlEventReader);
					break;
				default:
					XmlImportable.logImportUnknown(logger_c, tag, title_c, name, id);
				}
			} else if (xmlEvent.isEndElement()) {
				tag = XmlImportable.readEndTag(xmlEvent);
				if (tag.equals("nutrient")) {
					// The amount is built from the raw text only to report an import error; the
					// stored components use the parsed float and the unit name.
					amount = AmountFactory.createAmount(quantityText, unitName);
					if (amount == null) {parent.pegImportError(logger_c, title_c, id, "amount", "quantity", quantityText, "unitName", unitName);} 

					// A nutrient with a blank name, no quantity or a blank unit is reported and
					// not added.
					if (Strings.isBlank(name) || quantity == null || Strings.isBlank(unitName)) {
						parent.pegImportError(logger_c, title_c, Nutrient.title_c, id, "amount", "null or blank", Arrays.asList(new Pair<String,Object>("id",id), new Pair<String,Object>("name",name), new Pair<String,Object>("quantity",quantityText), new Pair<String,Object>("unitName",unitName)));
					} else {
						nutrients.add(new NutrientComponents(name, quantity, unitName));
					}
				} else if (tag.equals("nutrients")) {
					// The closing nutrients tag ends the loop and hands control back to the
					// caller.
					break;
				}
			}
		}
		
		return nutrients;
	}
	
	public void xmlExportEssence(XmlAbled parent, Integer numTabsBase)
	throws Exception {
		Amount   amount;
		Float    quantity;
		String   descriptor;
		
		// Nothing is written when there are no nutrients, not even the nutrition element.
		if (this.getNutrientCount() > 0) {
			// A null base, or one below noTab_c, falls back to one tab; each nested level adds one
			// tab.
			Integer numTabsL1 = (numTabsBase != null && numTabsBase >= XmlAbled.noTab_c) ? numTabsBase : XmlAbled.oneTab_c;
			Integer numTabsL2 = numTabsL1 + XmlAbled.oneTab_c;
			Integer numTabsL3 = numTabsL2 + XmlAbled.oneTab_c;
			parent.createStartElement("", "", "nutrition",  numTabsL1, XmlAbled.oneEol_c);
			{
				String state = this.getState();
				if (Strings.isNotBlank(state)) {
					parent.createNodeCompact("state", state, numTabsL2, XmlAbled.oneEol_c);
				}
				
				amount = this.getPortion();
				// A missing portion is replaced by the serving amount, so a portion element is
				// always written.
				if (amount == null) {
					amount = FoodUnitReference.getServingAmount();
				}
				parent.exportAmount(amount, "", "", "portion", numTabsL2, XmlAbled.oneEol_c);
				
				parent.createStartElement("", "", "nutrients", numTabsL2, XmlAbled.oneEol_c);
				{		
					Integer id = 0;
					for (Utility.DescribedAmount da : this.getNutrientAmounts()) {		
						descriptor = da.descriptor();
						amount     = da.amount();
						quantity   = amount.getValue().floatValue();
						// Only positive quantities are written, except "Energy (KCAL)", which is
						// written even at zero; ids count from 1 over written entries only, so
						// skipped ones leave no gaps.
						if (quantity > 0 || descriptor.equals("Energy (KCAL)")) {
							id++;
							// No line end after the start tag, so the name and amount stay on one
							// line, and the end tag below adds no indent before closing that line.
							parent.createStartElementWithAttribute("", "", "nutrient", "id", id.toString(), numTabsL3, XmlAbled.noEol_c);
							{								
								parent.createNodeCompact("name", descriptor);
								parent.exportAmountEssence(amount);
							}
							parent.createEndElement("", "", "nutrient", XmlAbled.noTab_c, XmlAbled.oneEol_c);
						}
					}
				}
				parent.createEndElement("", "", "nutrients", numTabsL2, XmlAbled.oneEol_c);
			}			
			parent.createEndElement("", "", "nutrition",  numTabsL1, XmlAbled.oneEol_c);
		}
	}

}
