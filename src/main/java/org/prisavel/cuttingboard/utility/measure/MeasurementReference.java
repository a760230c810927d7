package org.prisavel.cuttingboard.utility.measure;

import com.syncleus.ferma.ClassInitializer;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.measure.Dimension;
import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.quantity.Temperature;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.format.SimpleUnitFormat;
import tech.units.indriya.unit.UnitDimension;

/**
 * The Class MeasurementReference.
 */
public class MeasurementReference extends DbVertex
	implements Managed, SingletonIf
{
	//
	// Static constants
	//

	/** The Constant unitsMetric_c. */
	public static final String unitsMetric_c = "Metric";
	
	/** The Constant unitsUS_c. */
	public static final String unitsUS_c = "US";
	
	/** The units UK c. */
	private static final String unitsUK_c = "UK";
	
	/** The Constant unitsNative_c. */
	public static final String unitsNative_c = "Native";
	
	/** The Constant numRepDecimal. */
	public static final String numRepDecimal_c = "Decimal";
	
	/** The Constant numRepFractional. */
	public static final String numRepFractional_c = "Fractional";
	
	/** The Constant metricMassUnit_c. */
	private static final String metricMassUnit_c = "MetricMass";
	
	/** The Constant metricLengthUnit_c. */
	private static final String metricLengthUnit_c = "MetricLength";
	
	/** The Constant metricAreaUnit_c. */
	private static final String metricAreaUnit_c = "MetricArea";
	
	/** The Constant metricVolumeUnit_c. */
	private static final String metricVolumeUnit_c = "MetricVolume";
	
	/** The Constant usMassUnit_c. */
	private static final String usMassUnit_c = "UsMass";
	
	/** The Constant usLengthUnit_c. */
	private static final String usLengthUnit_c = "UsLength";
	
	/** The Constant usAreaUnit_c. */
	private static final String usAreaUnit_c = "UsArea";
	
	/** The Constant usFluidVolumeUnit_c. */
	private static final String usFluidVolumeUnit_c = "UsFluidVolume";
	
	/** The Constant usDryVolumeUnit. */
	private static final String usDryVolumeUnit_c = "UsDryVolume";
	
	/** The Constant ukFluidVolumeUnit_c. */
	private static final String ukFluidVolumeUnit_c = "UkFluidVolume";
	
	/** The Constant alcoholVolumeUnit_c. */
	private static final String alcoholVolumeUnit_c = "AlcoholVolume";


	/**
	 * The Enum System.
	 */
	public static enum System
	{

		        /** The metric. */
        METRIC(unitsMetric_c),
		/** The native. */
        NATIVE(unitsNative_c),
		/** The us. */
        US(unitsUS_c),
		/** The uk. */
        UK(unitsUK_c); 

		private String value;
		private static Map<String, System> nameToCharactersMap = null;
		static
		{
			// Built once when the enum loads, keyed by each constant's string value, which getEnum
			// looks up.
			nameToCharactersMap = new HashMap<String, System>();
			for (System v : values())
			{
				nameToCharactersMap.put(v.getValue(), v);
			}
		}

		/**
		 * Instantiates a new system.
		 *
		 * @param value the value
		 */
		System(String value)
		{
			this.value = value;
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Gets the enum.
		 *
		 * @param v the v
		 * @return the enum
		 */
		public static System getEnum(String v)
		{
			System system = null;
			
			// Tried as given, then capitalized, then upper-cased. For example "us" fails as is and
			// as "Us", but matches "US". No match returns null.
			if (((system = nameToCharactersMap.get(v)) == null) &&
					((system = nameToCharactersMap.get(LanguageReference.capitalize(v))) == null) &&
					((system = nameToCharactersMap.get(v.toUpperCase())) == null)) //$NON-NLS-1$
			{
				logger_c.debug("Unable to identify Measurement.System descriptor, {}", v); //$NON-NLS-1$
			}
			return system;
		}
		
		/**
		 * To string.
		 *
		 * @return the string
		 */
		@Override
		public String toString()
		{
			return String.valueOf(value);
		}
	}

    /**
     * The Enum NumberRepresentation.
     */
    public static enum NumberRepresentation
	{
    	
        /** The decimal. */
    	DECIMAL(numRepDecimal_c),
		/** The fractional. */
        FRACTIONAL(numRepFractional_c); 

		private String value;
		private static Map<String, NumberRepresentation> nameToCharactersMap = null;
		static
		{
			nameToCharactersMap = new HashMap<String, NumberRepresentation>();
			for (NumberRepresentation v : values())
			{
				nameToCharactersMap.put(v.getValue(), v);
			}
		}

		/**
		 * Instantiates a new number representation.
		 *
		 * @param value the value
		 */
		NumberRepresentation(String value)
		{
			this.value = value;
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Gets the enum.
		 *
		 * @param v the v
		 * @return the enum
		 */
		public static NumberRepresentation getEnum(String v)
		{
			// Only an exact match on the stored string is accepted. null gives null.
			return ((v == null) ? null : nameToCharactersMap.get(v));
		}
		
		/**
		 * To string.
		 *
		 * @return the string
		 */
		@Override
		public String toString()
		{
			return String.valueOf(value);
		}
	}

    /**
     * The Enum Classification.
     */
    public static enum Classification
	{

		        /** The metricMass. */
        METRIC_MASS(metricMassUnit_c),
		        
        /** The metricLength. */
        METRIC_LENGTH(metricLengthUnit_c),

		        /** The metricArea. */
        METRIC_AREA(metricAreaUnit_c),

		        /** The metricVolume. */
        METRIC_VOLUME(metricVolumeUnit_c),

		        /** The usMass. */
        US_MASS(usMassUnit_c),

		        /** The usLength. */
        US_LENGTH(usLengthUnit_c),

		        /** The usArea. */
        US_AREA(usAreaUnit_c),

		        /** The usFluidVolume. */
        US_FLUID_VOLUME(usFluidVolumeUnit_c),

		        /** The usDryVolume. */
        US_DRY_VOLUME(usDryVolumeUnit_c),

		        /** The ukFluidVolume. */
        UK_FLUID_VOLUME(ukFluidVolumeUnit_c),
		        
        /** The alcoholVolume. */
        ALCOHOL_VOLUME(alcoholVolumeUnit_c);

		private String value;
		private static Map<String, Classification> nameToCharactersMap = null;
		static
		{
			nameToCharactersMap = new HashMap<String, Classification>();
			for (Classification v : values())
			{
				nameToCharactersMap.put(v.getValue(), v);
			}
		}

		/**
		 * Instantiates a new classification.
		 *
		 * @param value the value
		 */
		Classification(String value)
		{
			this.value = value;
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Gets the enum.
		 *
		 * @param v the v
		 * @return the enum
		 */
		public static Classification getEnum(String v)
		{
			return ((v == null) ? null : nameToCharactersMap.get(v));
		}
		
		/**
		 * To string.
		 *
		 * @return the string
		 */
		@Override
		public String toString()
		{
			return String.valueOf(value);
		}
	}

	//
	// Static fields
	//
	
	/** The Constant class_c. */
	private static final Class<MeasurementReference> class_c =
			(Class<MeasurementReference>) MethodHandles.lookup().lookupClass();

	/** The Constant logger_c. */
	private final static Logger logger_c = LoggerFactory.getLogger(class_c);

 	/** Variables */
 	public static final String title_c = class_c.getSimpleName();
 	/**
 	 * This descriptor, not title_c, is what get() searches for to find the one shared vertex.
 	 */
 	private static final String singletonDescriptor_c = "SINGLETON." + title_c; //$NON-NLS-1$
	
	/** The Constant threshold_c. */
	final private double threshold_c = 1e-6;

	/** The metric unit names. */
	private static SortedSet<String> metricUnitNames;
	
	/** The uk unit names. */
	private static SortedSet<String> ukUnitNames;
	
	/** The us unit names. */
	private static SortedSet<String> usUnitNames;
	
	/** The unit conversion map. */
	private static Map<String, Unit<? extends Quantity<?>>> unitConversionMap;
	
	/** The unit scaling map. */
	private static Map<String, LinkedList<Unit<? extends Quantity<?>>>> unitScalingMap;

	/** The scalable metric mass units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableMetricMassUnits;
	
	/** The scalable metric length units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableMetricLengthUnits;
	
	/** The scalable metric area units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableMetricAreaUnits;
	
	/** The scalable metric volume units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableMetricVolumeUnits;

	/** The scalable us mass units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableUsMassUnits;
	
	/** The scalable us length units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableUsLengthUnits;
	
	/** The scalable us area units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableUsAreaUnits;
	
	/** The scalable us fluid volume units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableUsFluidVolumeUnits;
	
	/** The scalable us dry volume units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableUsDryVolumeUnits;
	
	/** The scalable UK fluid volume units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableUkFluidVolumeUnits;
	
	/** The scalable alcohol volume units. */
	private static LinkedList<Unit<? extends Quantity<?>>> scalableAlcoholVolumeUnits;
	
	/** The convertible dimensions. */
	private static Set<Dimension> convertibleDimensions;

	/** Sets the descriptor of newly created database instances. */
	private static final ClassInitializer<MeasurementReference> dbInitializer_c =
			new DbClassInitializer<MeasurementReference>(MeasurementReference.class)
	{
		@Override
		public void initalize(MeasurementReference mr)
		{
			// Every new vertex starts with title_c. getInstance replaces it for the singleton.
			mr.setDescriptor(title_c);
		}
	};

	//
	// DB fields
	//

	/**
	 * Gets the metric unit names.
	 *
	 * @return the metric unit names
	 */
	public SortedSet<String> getMetricUnitNames()
	{
		return (SortedSet<String>) getProperty("metricUnitNames"); //$NON-NLS-1$
	}

	/**
	 * Sets the metric unit names.
	 *
	 * @param set the new metric unit names
	 */
	public void setMetricUnitNames(SortedSet<String> set)
	{
		setProperty("metricUnitNames", set); //$NON-NLS-1$
	}

	/**
	 * Gets the uk unit names.
	 *
	 * @return the uk unit names
	 */
	public SortedSet<String> getUkUnitNames()
	{
		return (SortedSet<String>) getProperty("ukUnitNames"); //$NON-NLS-1$
	}

	/**
	 * Sets the uk unit names.
	 *
	 * @param set the new uk unit names
	 */
	public void setUkUnitNames(SortedSet<String> set)
	{
		setProperty("ukUnitNames", set); //$NON-NLS-1$
	}

	/**
	 * Gets the us unit names.
	 *
	 * @return the us unit names
	 */
	public SortedSet<String> getUsUnitNames()
	{
		return (SortedSet<String>) getProperty("usUnitNames"); //$NON-NLS-1$
	}

	/**
	 * Sets the us unit names.
	 *
	 * @param set the new us unit names
	 */
	public void setUsUnitNames(SortedSet<String> set)
	{
		setProperty("usUnitNames", set); //$NON-NLS-1$
	}

	/**
	 * Gets the unit conversion map.
	 *
	 * @return the unit conversion map
	 */
	public Map<String, Unit<? extends Quantity<?>>> getUnitConversionMap()
	{
		return (Map<String, Unit<? extends Quantity<?>>>) getProperty("unitConversionMap"); //$NON-NLS-1$
	}

	/**
	 * Sets the unit conversion map.
	 *
	 * @param map the new unit conversion map
	 */
	public void setUnitConversionMap(Map<String, Unit<? extends Quantity<?>>> map)
	{
		setProperty("unitConversionMap", map); //$NON-NLS-1$
	}

	/**
	 * Gets the unit scaling map.
	 *
	 * @return the unit scaling map
	 */
	public Map<String, LinkedList<Unit<? extends Quantity<?>>>> getUnitScalingMap()
	{
		return (Map<String, LinkedList<Unit<? extends Quantity<?>>>>) getProperty("unitScalingMap"); //$NON-NLS-1$
	}

	/**
	 * Sets the unit scaling map.
	 *
	 * @param map the new unit scaling map
	 */
	public void setUnitScalingMap(Map<String, LinkedList<Unit<? extends Quantity<?>>>> map)
	{
		setProperty("unitScalingMap", map); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable metric mass units.
	 *
	 * @return the scalable metric mass units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableMetricMassUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableMetricMassUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable metric mass units.
	 *
	 * @param list the new scalable metric mass units
	 */
	public void setScalableMetricMassUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableMetricMassUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable metric length units.
	 *
	 * @return the scalable metric length units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableMetricLengthUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableMetricLengthUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable metric length units.
	 *
	 * @param list the new scalable metric length units
	 */
	public void setScalableMetricLengthUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableMetricLengthUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable metric area units.
	 *
	 * @return the scalable metric area units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableMetricAreaUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableMetricAreaUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable metric area units.
	 *
	 * @param list the new scalable metric area units
	 */
	public void setScalableMetricAreaUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableMetricAreaUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable metric volume units.
	 *
	 * @return the scalable metric volume units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableMetricVolumeUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableMetricVolumeUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable metric volume units.
	 *
	 * @param list the new scalable metric volume units
	 */
	public void setScalableMetricVolumeUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableMetricVolumeUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable us mass units.
	 *
	 * @return the scalable us mass units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableUsMassUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableUsMassUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable us mass units.
	 *
	 * @param list the new scalable us mass units
	 */
	public void setScalableUsMassUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableUsMassUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable us length units.
	 *
	 * @return the scalable us length units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableUsLengthUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableUsLengthUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable us length units.
	 *
	 * @param list the new scalable us length units
	 */
	public void setScalableUsLengthUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableUsLengthUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable us area units.
	 *
	 * @return the scalable us area units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableUsAreaUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableUsAreaUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable us area units.
	 *
	 * @param list the new scalable us area units
	 */
	public void setScalableUsAreaUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableUsAreaUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable us fluid volume units.
	 *
	 * @return the scalable us fluid volume units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableUsFluidVolumeUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableUsFluidVolumeUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable us fluid volume units.
	 *
	 * @param list the new scalable us fluid volume units
	 */
	public void setScalableUsFluidVolumeUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableUsFluidVolumeUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable us dry volume units.
	 *
	 * @return the scalable us dry volume units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableUsDryVolumeUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableUsDryVolumeUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable us dry volume units.
	 *
	 * @param list the new scalable us dry volume units
	 */
	public void setScalableUsDryVolumeUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableUsDryVolumeUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable UK fluid volume units.
	 *
	 * @return the scalable UK fluid volume units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableUkFluidVolumeUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableUkFluidVolumeUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable UK fluid volume units.
	 *
	 * @param list the new scalable UK fluid volume units
	 */
	public void setScalableUkFluidVolumeUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableUkFluidVolumeUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the scalable alcohol volume units.
	 *
	 * @return the scalable alcohol volume units
	 */
	public LinkedList<Unit<? extends Quantity<?>>> getScalableAlcoholVolumeUnits()
	{
		return (LinkedList<Unit<? extends Quantity<?>>>) getProperty("scalableAlcoholVolumeUnits"); //$NON-NLS-1$
	}

	/**
	 * Sets the scalable alcohol volume units.
	 *
	 * @param list the new scalable alcohol volume units
	 */
	public void setScalableAlcoholVolumeUnits(LinkedList<Unit<? extends Quantity<?>>> list)
	{
		setProperty("scalableAlcoholVolumeUnits", list); //$NON-NLS-1$
	}

	/**
	 * Gets the convertible dimensions.
	 *
	 * @return the convertible dimensions
	 */
	public Set<Dimension> getConvertibleDimensions()
	{
		return (Set<Dimension>) getProperty("convertibleDimensions"); //$NON-NLS-1$
	}

	/**
	 * Sets the convertible dimensions.
	 *
	 * @param set the new convertible dimensions
	 */
	public void setConvertibleDimensions(Set<Dimension> set)
	{
		setProperty("convertibleDimensions", set); //$NON-NLS-1$
	}

	//
	// Database
	//

	/**
	 * Creates the.
	 *
	 * @return the measurement reference
	 */
	private static MeasurementReference create()
	{
		return DbVertex.create(dbInitializer_c);
	}
	
	/**
	 * Gets the.
	 *
	 * @return the measurement reference
	 */
	private static MeasurementReference get()
	{
		return get(class_c, singletonDescriptor_c);
	}
	
	/**
	 * Gets the all.
	 *
	 * @return the all
	 */
	public static List<MeasurementReference> getAll()
	{
		return getAll(class_c).stream()
				.collect(Collectors.toList());
	}

	//
	// Singleton
	//

	/** The single instance. */
	private volatile static MeasurementReference singleInstance = null;

	/**
	 * Gets the single instance of MeasurementReference.
	 *
	 * @return single instance of MeasurementReference
	 */
	public static MeasurementReference getInstance()
	{
		// Double-checked locking: the field is volatile, so a thread that sees it non-null also
		// sees a fully set-up instance. The second check inside the lock stops two threads from
		// both creating one.
		if (singleInstance == null)
		{
			synchronized (class_c)
			{
				if (singleInstance == null)
				{
					// Cache miss
					if ((singleInstance = get()) == null)
					{
						// Miss in database
						singleInstance = create();
						// The initializer set the descriptor to title_c. Overwriting it with
						// singletonDescriptor_c lets get() find this vertex on the next lookup, so
						// later runs do not create another instance.
						singleInstance.setDescriptor(singletonDescriptor_c);
					}
				}
			}
		}
		return singleInstance;
	}

	@Override
	public void untether() {
		// Clearing the cache makes the next getInstance() look up or create the vertex again.
		singleInstance = null;
	}

	//
	// Accessors
	//

	/**
	 * Initializes the database instance.
	 */
	public void initialize()
	{
		// Order matters. The name sets must exist before initializeUnitConversions, because
		// addConversion adds to metricUnitNames and usUnitNames.
		initializeUnitSystems();
		initializeUnitConversions();
		initializeUnitScaling();
		initializeConvertibleDimensions();
	}

	/**
	 * Initialize unit systems.
	 */
	private void initializeUnitSystems()
	{
		String pluralUnitName = "";
		FoodUnitReference fus = FoodUnitReference.getInstance();

		// 1. Metric unit names
		metricUnitNames = new TreeSet<String>();
		for (String unitName : Arrays.asList("MILLIMETER", // 1
				"LINEAR MILLIMETER", // 2
				"SQUARE MILLIMETER", // 3
				"SURFACE MILLIMETER", // 4
				"CENTIMETER", // 5
				"LINEAR CENTIMETER", // 6
				"SQUARE CENTIMETER", // 7
				"SURFACE CENTIMETER", // 8
				"CUBIC CENTIMETER", // 9
				"DECIMETER", // 10
				"LINEAR DECIMETER", // 11
				"METER", // 12
				"LINEAR METER", // 13
				"SQUARE METER", // 14
				"SURFACE METER", // 15
				"MICROLITER", // 16
				"MILLILITER", // 17
				"LITER", // 18
				"NANOGRAM", // 19
				"MICROGRAM", // 20
				"MILLIGRAM", // 21
				"GRAM", // 22
				"KILOGRAM"))
		{
			// 23
			metricUnitNames.add(unitName);
			for (String alt : fus.getAlternateNames(unitName))
			{
				// The gram and microliter abbreviations keep their case, because upper-casing
				// could make them collide with other units. getUnitName and getSystem therefore
				// treat "g" specially.
				if ((!alt.equals("g") &&
						(!alt.equals(FoodUnitReference.unitNameAbbrMicroliter_c)))) //$NON-NLS-1$
				{
					// All other abbreviations get upper case treatment
					metricUnitNames.add(alt.toUpperCase());
				}
				else
				{
					// The gram and microliter abbreviations keep their case
					metricUnitNames.add(alt);
				}
			}
			pluralUnitName = FoodUnit.getPluralUnitName(unitName);
			if (Strings.isNotBlank(pluralUnitName))
			{
				metricUnitNames.add(pluralUnitName.toUpperCase());
			}
		}
		// Add temperature units. Scaling not required
		metricUnitNames.add("Celsius".toUpperCase());
		// Stored upper-cased because getUnitName and idSystem compare against upper-cased names.
		metricUnitNames.add("degree_celsius".toUpperCase());
		metricUnitNames.add("\u00b0C".toUpperCase());
		
		// 2. UK unit names
		ukUnitNames = new TreeSet<String>();
		for (String unitName : Arrays.asList("UK FLUID OUNCE", // 1
				"UK GILL", // 2
				"UK PINT", // 3
				"UK QUART", // 4
				"UK GALLON"))
		{
			// 5
			ukUnitNames.add(unitName);
			fus.getAlternateNames(unitName).forEach(e -> ukUnitNames.add(e.toUpperCase()));
			pluralUnitName = FoodUnit.getPluralUnitName(unitName);
			if (Strings.isNotBlank(pluralUnitName))
			{
				ukUnitNames.add(pluralUnitName.toUpperCase());
			}
		}

		// 3. US unit names
		usUnitNames = new TreeSet<String>();
		for (String unitName : Arrays.asList("INCH", // 1 
				"LINEAR INCH", // 2
				"SQUARE INCH", // 3
				"SURFACE INCH", // 4
				"CUBIC INCH", // 5
				"FOOT", // 6
				"LINEAR FOOT", // 7
				"SQUARE FOOT", // 8
				"SURFACE FOOT", // 9
				"YARD", // 10
				"LINEAR YARD", // 11
				"SQUARE YARD", // 12
				"SURFACE YARD", // 13
				"DROP", // 14
				"SMIDGEN", // 15
				"PINCH", // 16
				"DASH", // 17
				"TEASPOON", // 18
				"TABLESPOON", // 19
				"CUP", // 20
				"PINT", // 21
				"QUART", // 22
				"HALF-GALLON", // 23
				"GALLON", // 24
				"FLUID OUNCE", // 25
				"OUNCE", // 26
				"POUND"))
		{ // 27
			usUnitNames.add(unitName);
			for (String alt : fus.getAlternateNames(unitName))
			{
				// "t" and "T" are different units, so "t" is stored as is. getUnitName and
				// getSystem skip upper-casing it to match.
				if (alt.equals("t")) //$NON-NLS-1$
				{
					// t and T are different units, leave as lower rather than upper correction
					usUnitNames.add(alt);
				}
				else
				{
					usUnitNames.add(alt.toUpperCase());
				}
			}
			pluralUnitName = FoodUnit.getPluralUnitName(unitName);
			if (Strings.isNotBlank(pluralUnitName))
			{
				usUnitNames.add(pluralUnitName.toUpperCase());
			}
		}
		// Add temperature units. Scaling not required
		usUnitNames.add("Fahrenheit".toUpperCase());
		usUnitNames.add("degree_fahrenheit".toUpperCase());
		usUnitNames.add("\u00b0F".toUpperCase());
	}

	/**
	 * Initialize unit conversions.
	 */
	private void initializeUnitConversions()
	{
		unitConversionMap = new TreeMap<String, Unit<? extends Quantity<?>>>();

		// 1. Length
		addConversion(System.METRIC, "MILLIMETER", "INCH");
		addConversion(System.METRIC, "CENTIMETER", "INCH");
		addConversion(System.METRIC,
				"LINEAR CENTIMETER",
				"INCH");
		addConversion(System.METRIC, "DECIMETER", "FOOT");
		addConversion(System.METRIC,
				"LINEAR DECIMETER",
				"FOOT");
		addConversion(System.METRIC, "METER", "YARD");
		addConversion(System.US, "INCH", "CENTIMETER");
		addConversion(System.US,
				"LINEAR INCH",
				"CENTIMETER");
		addConversion(System.US, "FOOT", "DECIMETER");
		addConversion(System.US,
				"LINEAR FOOT",
				"DECIMETER");
		addConversion(System.US, "YARD", "METER");
		addConversion(System.US,
				"LINEAR YARD",
				"METER");
		// 2. Area
		addConversion(System.METRIC,
				"SQUARE MILLIMETER",
				"SQUARE INCH");
		addConversion(System.METRIC,
				"SQUARE CENTIMETER",
				"SQUARE INCH");
		addConversion(System.METRIC,
				"SURFACE CENTIMETER",
				"SURFACE INCH");
		addConversion(System.METRIC,
				"SQUARE METER",
				"SQUARE YARD");
		addConversion(System.METRIC,
				"SURFACE METER",
				"SURFACE YARD");
		addConversion(System.US,
				"SQUARE INCH",
				"SQUARE CENTIMETER");
		addConversion(System.US,
				"SURFACE INCH",
				"SURFACE CENTIMETER");
		addConversion(System.US, "SQUARE FOOT", "SQUARE METER");
		addConversion(System.US,
				"SURFACE FOOT",
				"SURFACE METER");
		addConversion(System.US, "SQUARE YARD", "SQUARE METER");
		addConversion(System.US,
				"SURFACE YARD",
				"SURFACE METER");
		// 3. Volume
		addConversion(System.METRIC,
				"CUBIC CENTIMETER",
				"CUBIC INCH");
		addConversion(System.METRIC, "MICROLITER", "DROP");
		addConversion(System.METRIC, "MILLILITER", "FLUID OUNCE");
		addConversion(System.METRIC, "LITER", "QUART");
		addConversion(System.US,
				"CUBIC INCH",
				"CUBIC CENTIMETER");
		// These small US measures all map to MICROLITER. scale() then chooses a readable metric
		// size afterwards.
		for (String fromUnitName : Arrays.asList("DROP", // 1
				"SMIDGEN", // 2
				"PINCH", // 3
				"DASH"))
		{ // 4
			addConversion(System.US, fromUnitName, "MICROLITER");
		}
		for (String fromUnitName : Arrays.asList("TEASPOON", // 1
				"TABLESPOON", // 2
				"FLUID OUNCE", // 3
				"CUP", // 4
				"PINT"))
		{ // 5
			addConversion(System.US, fromUnitName, "MILLILITER");
		}
		for (String fromUnitName : Arrays.asList("QUART", // 1
				"HALF-GALLON", // 2
				"GALLON"))
		{ // 3
			addConversion(System.US, fromUnitName, "LITER");
		}

		// 4. Weight
		addConversion(System.METRIC, "GRAM", "OUNCE");
		addConversion(System.METRIC, "KILOGRAM", "POUND");
		addConversion(System.US, "OUNCE", "GRAM");
		addConversion(System.US, "POUND", "KILOGRAM");
		
		// 5. Temperature
		Unit<Temperature> tempUnit = tech.units.indriya.unit.Units.CELSIUS;
		// Temperature is mapped by hand in both directions. Fahrenheit keys point to Celsius and
		// Celsius keys to Fahrenheit, under the unit symbol and under mixed-case spellings rather
		// than upper case.
		unitConversionMap.put(Units.FAHRENHEIT.toString(), tempUnit);
		unitConversionMap.put("Fahrenheit", tempUnit);
		unitConversionMap.put("degree_fahrenheit", tempUnit);
		unitConversionMap.put("\u00b0F", tempUnit);
		// The same variable is reused for the reverse direction, so the Celsius keys below map to
		// Fahrenheit.
		tempUnit = Units.FAHRENHEIT;
		unitConversionMap.put(tech.units.indriya.unit.Units.CELSIUS.toString(), tempUnit);
		unitConversionMap.put("Celsius", tempUnit);
		unitConversionMap.put("degree_celsius", tempUnit);
		unitConversionMap.put("\u00b0C", tempUnit);
	}

	/**
	 * Initialize unit scaling.
	 */
	private void initializeUnitScaling()
	{
		// Each list must run from smallest to largest unit. In scale(), previous() means a smaller
		// unit and next() a larger one. Names that UnitHelper cannot resolve are dropped.
		scalableMetricMassUnits = getScalingUnits(Arrays.asList("MICROGRAM", // 1
				"MILLIGRAM", // 2
				"GRAM", // 3
				"KILOGRAM"));
		// 4
		scalableMetricLengthUnits = getScalingUnits(Arrays.asList("MILLIMETER", // 1
				"CENTIMETER", // 2
				"METER"));
		// 3
		scalableMetricAreaUnits = getScalingUnits(Arrays.asList("SQUARE MILLIMETER", // 1
				"SQUARE CENTIMETER", // 2
				"SQUARE METER"));
		// 3
		scalableMetricVolumeUnits = getScalingUnits(Arrays.asList("MICROLITER", // 1
				"MILLILITER", // 2
				"LITER", // 3
				"KILOLITER"));
		// 4
		scalableUsMassUnits = getScalingUnits(Arrays.asList("OUNCE", // 1
				"POUND"));
		// 2
		scalableUsLengthUnits = getScalingUnits(Arrays.asList("INCH", // 1
				"FOOT", // 2
				"YARD"));
		// 3
		scalableUsAreaUnits = getScalingUnits(Arrays.asList("SURFACE INCH", // 1
				"SURFACE FOOT", // 2
				"SURFACE YARD"));
		// 3
		scalableUsFluidVolumeUnits = getScalingUnits(Arrays.asList("DROP", // 1
				"SMIDGEN", // 2
				"PINCH", // 3
				"DASH", // 4
				"TEASPOON", // 5
				"TABLESPOON", // 6
				"FLUID OUNCE", // 7
				"CUP", // 8
				"PINT", // 9
				"QUART", // 10
				"HALF-GALLON", // 11
				"GALLON"));
		// 12
		scalableUsDryVolumeUnits = getScalingUnits(Arrays.asList("DRY PINT", // 1
				"DRY QUART", // 2
				"DRY GALLON"));
		// 3
		scalableUkFluidVolumeUnits = getScalingUnits(Arrays.asList("UK FLUID OUNCE", // 1
				"UK GILL", // 2
				"UK PINT", // 3
				"UK QUART", // 4
				"UK GALLON"));
		// 5
		scalableAlcoholVolumeUnits = getScalingUnits(Arrays.asList("Splash", // 1
				"Split", // 2
				"FLUID OUNCE", // 3
				"Jigger", // 4
				"Gill", // 5
				"Wineglass", // 6
				"Tenth", // 7
				"Fifth"));
		// 8
		unitScalingMap = new TreeMap<String, LinkedList<Unit<? extends Quantity<?>>>>();
		
		// getScalingUnits may return an empty list, and getFirst() would throw
		// NoSuchElementException on it. The key is the system prefix plus the first unit's
		// dimension, so every unit in a list must share that dimension.
		if (scalableMetricMassUnits.size() > 0)
		{
			unitScalingMap.put(unitsMetric_c + scalableMetricMassUnits.getFirst().getDimension().toString(),
					scalableMetricMassUnits);
		}
		if (scalableMetricLengthUnits.size() > 0)
		{
			unitScalingMap.put(unitsMetric_c + scalableMetricLengthUnits.getFirst().getDimension().toString(),
					scalableMetricLengthUnits);
		}
		if (scalableMetricAreaUnits.size() > 0)
		{
			unitScalingMap.put(unitsMetric_c + scalableMetricAreaUnits.getFirst().getDimension().toString(),
					scalableMetricAreaUnits);
		}
		if (scalableMetricVolumeUnits.size() > 0)
		{
			unitScalingMap.put(unitsMetric_c + scalableMetricVolumeUnits.getFirst().getDimension().toString(),
					scalableMetricVolumeUnits);
		}
		if (scalableUsMassUnits.size() > 0)
		{
			unitScalingMap.put(unitsUS_c + scalableUsMassUnits.getFirst().getDimension().toString(),
					scalableUsMassUnits);
		}
		if (scalableUsLengthUnits.size() > 0)
		{
			unitScalingMap.put(unitsUS_c + scalableUsLengthUnits.getFirst().getDimension().toString(),
					scalableUsLengthUnits);
		}
		if (scalableUsAreaUnits.size() > 0)
		{
			unitScalingMap.put(unitsUS_c + scalableUsAreaUnits.getFirst().getDimension().toString(),
					scalableUsAreaUnits);
		}
		if (scalableUsFluidVolumeUnits.size() > 0)
		{
			unitScalingMap.put(unitsUS_c + scalableUsFluidVolumeUnits.getFirst().getDimension().toString(),
					scalableUsFluidVolumeUnits);
		}
		if (scalableUkFluidVolumeUnits.size() > 0)
		{
			unitScalingMap.put(unitsUK_c + scalableUkFluidVolumeUnits.getFirst().getDimension().toString(),
					scalableUkFluidVolumeUnits);
		}
	}

	/**
	 * Initialize convertible dimensions.
	 */
	private void initializeConvertibleDimensions()
	{
		// In this class the set only decides whether a missing conversion or scaling list is worth
		// logging. Length, area (length²), volume (length³), mass and temperature count.
		convertibleDimensions = new LinkedHashSet<Dimension>();

		convertibleDimensions.add(UnitDimension.LENGTH);
		convertibleDimensions.add(UnitDimension.LENGTH.pow(2));
		convertibleDimensions.add(UnitDimension.LENGTH.pow(3));
		convertibleDimensions.add(UnitDimension.MASS);
		convertibleDimensions.add(UnitDimension.TEMPERATURE);
	}

	//
	// Utilities
	//

	/**
	 * Populate.
	 */
	public static void populate()
	{
		// Ensures initialization of UnitHelper
		UnitHelper.populate();
		// UnitHelper must be populated first, because initialize resolves every unit name through
		// UnitHelper.getUnit. load(TRUE) rebuilds the tables on every call.
		getInstance().load(Boolean.TRUE);

		if (logger_c.isTraceEnabled())
		{
			traceStats();
		}
	}
	
	/**
	 * Depopulate.
	 */
	public static void depopulate()
	{
		if (logger_c.isTraceEnabled())
		{
			traceStats();
		}
	}
	
	private static void traceStats()
	{
		if (logger_c.isTraceEnabled())
		{
			logger_c.trace("Counts: metricUnitNames = {}, ukUnitNames = {}, usUnitNames = {}, unitConversionMap = {}, convertibleDimensions = {} unitScalingMap = {}, scalableMetricMassUnits = {}, scalableMetricLengthUnits = {}, scalableMetricAreaUnits = {}, scalableMetricVolumeUnits = {} scalableUsMassUnits = {}, scalableUsLengthUnits = {}, scalableUsAreaUnits = {}, scalableUsFluidVolumeUnits = {}, scalableUsDryVolumeUnits = {} scalableUkFluidVolumeUnits = {}, scalableAlcoholVolumeUnits = {}", //$NON-NLS-1$
					Utility.size(metricUnitNames),
					Utility.size(ukUnitNames),
					Utility.size(usUnitNames),
					Utility.size(unitConversionMap),
					Utility.size(convertibleDimensions),
					Utility.size(unitScalingMap),
					Utility.size(scalableMetricMassUnits),
					Utility.size(scalableMetricLengthUnits),
					Utility.size(scalableMetricAreaUnits),
					Utility.size(scalableMetricVolumeUnits),
					Utility.size(scalableUsMassUnits),
					Utility.size(scalableUsLengthUnits),
					Utility.size(scalableUsAreaUnits),
					Utility.size(scalableUsFluidVolumeUnits),
					Utility.size(scalableUsDryVolumeUnits),
					Utility.size(scalableUkFluidVolumeUnits),
					Utility.size(scalableAlcoholVolumeUnits));
		}
	}
	
	/**
	 * Load.
	 *
	 * @param greenField the green field
	 */
	@Override
	public void load(Boolean greenField)
	{
		// greenField is unboxed, so it must not be null. true rebuilds everything and writes it to
		// the database; false only reads what was stored.
		if (greenField)
		{
			// Initialize field objects and load into database
			this.initialize();
			// initialize must run first, because snapshotToDb writes whatever the static
			// collections hold at that moment.
			this.snapshotToDb();
			exportToDb(new ArrayList<>(Arrays.asList(this)));
		}
		else
		{
			// Populate data from the DB
			this.importFromDb();
		}
	}

	/**
	 * Snapshot to DB
	 */
	public void snapshotToDb()
	{
		// Writes the current static collections as properties of this vertex, one property per
		// collection.
		setMetricUnitNames(metricUnitNames);
		setUkUnitNames(ukUnitNames);
		setUsUnitNames(usUnitNames);
		setUnitConversionMap(unitConversionMap);
		setUnitScalingMap(unitScalingMap);
		setScalableMetricMassUnits(scalableMetricMassUnits);
		setScalableMetricLengthUnits(scalableMetricLengthUnits);
		setScalableMetricAreaUnits(scalableMetricAreaUnits);
		setScalableMetricVolumeUnits(scalableMetricVolumeUnits);
		setScalableUsMassUnits(scalableUsMassUnits);
		setScalableUsLengthUnits(scalableUsLengthUnits);
		setScalableUsAreaUnits(scalableUsAreaUnits);
		setScalableUsFluidVolumeUnits(scalableUsFluidVolumeUnits);
		setScalableUsDryVolumeUnits(scalableUsDryVolumeUnits);
		setScalableUkFluidVolumeUnits(scalableUkFluidVolumeUnits);
		setScalableAlcoholVolumeUnits(scalableAlcoholVolumeUnits);
		setConvertibleDimensions(convertibleDimensions);
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug("Measurement data exported to database"); //$NON-NLS-1$
		}
	}

	/**
	 * Populate data from the database.
	 */
	@Override
	public void importFromDb()
	{
		// Populate data from the DB
		metricUnitNames = getMetricUnitNames();
		// These assignments replace the static collections shared by every instance. Whatever this
		// vertex stores becomes the lookup data for all callers.
		ukUnitNames = getUkUnitNames();
		usUnitNames = getUsUnitNames();
		unitConversionMap = getUnitConversionMap();
		unitScalingMap = getUnitScalingMap();
		scalableMetricMassUnits = getScalableMetricMassUnits();
		scalableMetricLengthUnits = getScalableMetricLengthUnits();
		scalableMetricAreaUnits = getScalableMetricAreaUnits();
		scalableMetricVolumeUnits = getScalableMetricVolumeUnits();
		scalableUsMassUnits = getScalableUsMassUnits();
		scalableUsLengthUnits = getScalableUsLengthUnits();
		scalableUsAreaUnits = getScalableUsAreaUnits();
		scalableUsFluidVolumeUnits = getScalableUsFluidVolumeUnits();
		scalableUsDryVolumeUnits = getScalableUsDryVolumeUnits();
		scalableUkFluidVolumeUnits = getScalableUkFluidVolumeUnits();
		scalableAlcoholVolumeUnits = getScalableAlcoholVolumeUnits();
		convertibleDimensions = getConvertibleDimensions();
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug("Number of {}s imported from database is {}", title_c, getAll().size()); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the conversion.
	 *
	 * @param fromUnitSystem the from unit system
	 * @param fromUnitName the from unit name
	 * @param toUnitName the to unit name
	 */
	private void addConversion(System fromUnitSystem, String fromUnitName, String toUnitName)
	{
		// Blank or unknown names only log a warning. The conversion is skipped and nothing is
		// thrown.
		if (Strings.isNotBlank(fromUnitName))
		{
			Unit<?> fromUnit = UnitHelper.getUnit(fromUnitName);

			if (fromUnit != null)
			{
				if (Strings.isNotBlank(toUnitName))
				{
					Unit<?> toUnit = UnitHelper.getUnit(toUnitName);

					if (toUnit != null)
					{
						// Each conversion is stored under four keys: the unit's own string, the
						// name as given, its lower-case form and its capitalized form. This lets
						// lookups by symbol or by several spellings succeed.
						unitConversionMap.put(fromUnit.toString(), (Unit<? extends Quantity<?>>) toUnit);
						unitConversionMap.put(fromUnitName, (Unit<? extends Quantity<?>>) toUnit);
						unitConversionMap.put(fromUnitName.toLowerCase(), (Unit<? extends Quantity<?>>) toUnit);
						unitConversionMap.put(LanguageReference.capitalize(fromUnitName),
								(Unit<? extends Quantity<?>>) toUnit);

						String pluralUnitName = FoodUnit.getPluralUnitName(fromUnitName);
						// Registering the source name and its plural here makes sure every
						// convertible unit is also recognized by getUnitName and idSystem. UK and
						// NATIVE sources add nothing to the name sets.
						if (fromUnitSystem == System.METRIC)
						{
							metricUnitNames.add(fromUnitName);
							if (Strings.isNotBlank(pluralUnitName))
							{
								metricUnitNames.add(pluralUnitName.toUpperCase());
							}
						}
						else if (fromUnitSystem == System.US)
						{
							usUnitNames.add(fromUnitName);
							if (Strings.isNotBlank(pluralUnitName))
							{
								usUnitNames.add(pluralUnitName.toUpperCase());
							}
						}
						else if (fromUnitSystem == null)
						{
							if (logger_c.isWarnEnabled())
							{
								logger_c.warn(MessageFormat.format(
										TextI18n.getString("System.PARAMETER_IS_NULL"), "fromUnitSystem")); //$NON-NLS-1$
							}
						}
					}
					else
					{
						if (logger_c.isWarnEnabled())
						{
							logger_c.warn(MessageFormat.format(TextI18n.getString("Measurement.UNIT_NOT_FOUND"), toUnitName)); //$NON-NLS-1$
						}
					}
				}
				else
				{
					if (logger_c.isWarnEnabled())
					{
						logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), toUnitName)); //$NON-NLS-1$
					}
				}
			}
			else
			{
				if (logger_c.isWarnEnabled())
				{
					logger_c.warn(MessageFormat.format(TextI18n.getString("Measurement.UNIT_NOT_FOUND"), fromUnitName)); //$NON-NLS-1$
				}
			}
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), fromUnitName)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Gets the part count.
	 *
	 * @return the part count
	 */
	public Integer getPartCount()
	{
		// Sums the sizes of all lookup collections held in the static fields.
		Integer count = Utility.size(metricUnitNames) +
				Utility.size(ukUnitNames) +
				Utility.size(usUnitNames) +
				Utility.size(unitConversionMap) +
				Utility.size(unitScalingMap) +
				Utility.size(scalableMetricMassUnits) +
				Utility.size(scalableMetricLengthUnits) +
				Utility.size(scalableMetricAreaUnits) +
				Utility.size(scalableMetricVolumeUnits) +
				Utility.size(scalableUsMassUnits) +
				Utility.size(scalableUsLengthUnits) +
				Utility.size(scalableUsAreaUnits) +
				Utility.size(scalableUsFluidVolumeUnits) +
				Utility.size(scalableUsDryVolumeUnits) +
				Utility.size(scalableUkFluidVolumeUnits) +
				Utility.size(scalableAlcoholVolumeUnits) +
				Utility.size(convertibleDimensions);
	
		return count;
	}

	/**
	 * Gets the scaling units.
	 *
	 * @param unitNames the unit names
	 * @return the scaling units
	 */
	private LinkedList<Unit<? extends Quantity<?>>> getScalingUnits(List<String> unitNames)
	{
		LinkedList<Unit<? extends Quantity<?>>> list = new LinkedList<Unit<? extends Quantity<?>>>();
		
		if (unitNames != null)
		{
			Unit<?> unit = null;
			
			SimpleUnitFormat uf_c = UnitHelper.getUnitFormat();
			for (String unitName : unitNames)
			{
				unit = UnitHelper.getUnit(unitName);
				if (unit != null)
				{
					list.add((Unit<? extends Quantity<?>>) unit);
					// Labels the unit in the shared UnitHelper format with the underscored,
					// capitalized name. This changes how that format prints and parses the unit
					// for all users.
					uf_c.label(unit, LanguageReference.underscore(LanguageReference.capitalize(unitName)));
				}
				else
				{
					if (logger_c.isWarnEnabled())
					{
						logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL2"), "unit", unitName)); //$NON-NLS-1$
					}
				}
			}
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "unitNames")); //$NON-NLS-1$
			}
		}
		return list;
	}

	/**
	 * Get an appropriate unit name.
	 *
	 * @param existingUnitName the unit name
	 * @param measurementSystem the current Measurement System
	 * @return the unit name
	 */
	public String getUnitName(String existingUnitName, System measurementSystem)
	{
		// A null name is treated as "", which matches no set and is returned as "".
		String compatibleUnitName = ((existingUnitName == null) ? "" : existingUnitName); //$NON-NLS-1$
		// Some units could be considered ambiguous if using upper case
		// g = gram, gal = gallon, t=teaspoon, T=tablespoon
		
		String compatibleUnitNameUC = null;
		Boolean unitNameIdentified = true;
		Boolean conversionRequired = false;
		
		// Can't reliably be converted to upper case.
		if (compatibleUnitName.equals("g") ||
				(compatibleUnitName.equals("t"))) //$NON-NLS-1$
		{
			// "g" and "t" are compared in their own case, as they were stored.
			compatibleUnitNameUC = compatibleUnitName;
		}
		else
		{
			compatibleUnitNameUC = compatibleUnitName.toUpperCase();
		}
		// Only US and METRIC are checked. For NATIVE, UK or null the name is returned unchanged
		// and nothing is logged.
		if (measurementSystem == System.US)
		{
			if (metricUnitNames.contains(compatibleUnitNameUC))
			{
				// Perform metric to US conversion
				conversionRequired = true;
			}
			else if (!usUnitNames.contains(compatibleUnitNameUC))
			{
				unitNameIdentified = false;
			}
		}
		else if (measurementSystem == System.METRIC)
		{
			if (usUnitNames.contains(compatibleUnitNameUC))
			{
				// Perform US to metric conversion
				conversionRequired = true;
			}
			else if (!metricUnitNames.contains(compatibleUnitNameUC))
			{
				unitNameIdentified = false;
			}
		}
		if (conversionRequired)
		{
			// The lookup uses the original spelling, not the upper-cased one. So it must match one
			// of the spellings stored by addConversion or the temperature entries, or the name is
			// returned unchanged.
			Unit<?> cUnit = unitConversionMap.get(compatibleUnitName);
			if (cUnit != null)
			{
				compatibleUnitName = cUnit.toString();
			}
			else
			{
				if (logger_c.isWarnEnabled())
				{
					logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "cUnit")); //$NON-NLS-1$
				}
			}
		}
		else if ((!unitNameIdentified) && (logger_c.isInfoEnabled()))
		{
			// Reached with unitNameIdentified false only for US or METRIC, so measurementSystem is
			// non-null here.
			logger_c.info("Unit name, {}, not in measurement system: {}", existingUnitName, measurementSystem.toString()); //$NON-NLS-1$
		}
		return compatibleUnitName;
	}

	/**
	 * Identify the measurement system of the amount.
	 *
	 * @param <Q> the generic type
	 * @param quantity the quantity
	 * @return the system
	 */
	private <Q extends Quantity<Q>> System getSystem(Quantity<Q> quantity)
	{
		System system = null;
		
		if (quantity != null)
		{
			// A unit with a null name gives a null system, which getSystem(String) reports with a
			// warning.
			String unitName = quantity.getUnit().getName();
			system = getSystem(unitName);
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount")); //$NON-NLS-1$
			}
		}
		return system;
	}

	/**
	 * Identify the measurement system of the unit name.
	 *
	 * @param unitName the unit name
	 * @return the system
	 */
	private System getSystem(String unitName)
	{
		System system = null;
		
		if (unitName != null)
		{
			// unitName must be non-empty, because charAt(0) throws on "". "g" and names starting
			// with the micro sign are metric without a lookup.
			if ((unitName.equals("g")) || (unitName.charAt(0) == '\u00B5'))
			{
				system = System.METRIC;
			}
			else if (unitName.equals("t"))
			{
				system = System.US;
			}
			else
			{
				String descriptor = unitName.toUpperCase();
				
				system = idSystem(descriptor);
				if (system == null)
				{
					// If the whole name is unknown, the last word is tried, then the last two
					// words, each mapped through the alternate names first. A two-word name such
					// as "LINEAR INCH" only gets its last word tried, because the pair equals the
					// full name already checked.
					String[] tokens = descriptor.split(" ");
					int size = tokens.length;
					if (size > 1)
					{
						FoodUnitReference fus = FoodUnitReference.getInstance();
						// Try single descriptor
						system = idSystem(fus.getKeywordNameFromAlternateName(tokens[size - 1]));
						if (system == null)
						{
							if (size > 2)
							{
								// Try double descriptor
								system = idSystem(fus.getKeywordNameFromAlternateName(tokens[size - 2] + " " + tokens[size - 1]));
							}
						}
					}
				}
				if (logger_c.isTraceEnabled())
				{
					logger_c.trace("unitName = {}, system = {}", unitName, Utility.out(system)); //$NON-NLS-1$
				}
			}
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "unitName")); //$NON-NLS-1$
			}
		}
		return system;
	}

	/**
	 * Identify the system.
	 *
	 * @param descriptor the descriptor
	 * @return the system
	 */
	private System idSystem(String descriptor)
	{
		System system = null;

		if (Strings.isNotBlank(descriptor))
		{
			// A name present in both sets counts as metric. A blank or null descriptor yields
			// null.
			if (metricUnitNames.contains(descriptor))
			{
				system = System.METRIC;
			}
			else if (usUnitNames.contains(descriptor))
			{
				system = System.US;
			}
		}
		return system;
	}

	/**
	 * Converts a quantity to an equivalent quantity in the given system of
	 * measurement.
	 *
	 * @param <Q> the generic type
	 * @param source the source quantity
	 * @param measurementSystem the measurement system
	 * @return the quantity
	 */
	private <Q extends Quantity<Q>> Quantity<Q> convert(Quantity<Q> source, System measurementSystem)
	{
		Quantity<Q> target = source;

		if (source != null)
		{
			FoodUnitReference fus = FoodUnitReference.getInstance();
			Unit<?> sourceUnit = source.getUnit();
			// A null system means the unit was not recognized, which leads to the system-unit path
			// further down.
			System existingSystem = getSystem(source);
			Unit<?> targetUnit = null;
			
			if (existingSystem != null)
			{
				if (existingSystem != measurementSystem)
				{
					if (sourceUnit != null)
					{
						String fromUnitSymbol;
						// The capitalized fluid ounce unit is looked up under "FLUID OUNCE", the
						// key addConversion stored for it.
						if (sourceUnit.equals(UnitHelper.getUnit(FoodUnitReference.unitNameFluidOunceCap_c)))
						{
							fromUnitSymbol = "FLUID OUNCE";
						}
						else
						{
							fromUnitSymbol = sourceUnit.toString();
						}
						
						targetUnit = unitConversionMap.get(fromUnitSymbol);
						if (targetUnit == null)
						{
							if (logger_c.isDebugEnabled())
							{
								logger_c.debug("1: fromUnitSymbol = {}, unit = {}, toUnit = {}", //$NON-NLS-1$
										fromUnitSymbol,
										UnitHelper.trace(sourceUnit),
										UnitHelper.trace(targetUnit));
							}
							// When the unit's string has no entry, a three-part name is retried by
							// its unit-name component alone.
							UnitHelper.UnitNameComponents unc = UnitHelper.getNameComponents(sourceUnit);
							if (unc.count() == 3)
							{
								targetUnit = unitConversionMap.get(unc.unitName());
							}
							if (logger_c.isDebugEnabled())
							{
								logger_c.debug("2: unc = {}, toUnit = {}", unc, UnitHelper.trace(targetUnit)); //$NON-NLS-1$
							}
						}
						// Units without a conversion stay as they are
						if (targetUnit != null)
						{
							// The unchecked cast relies on the map holding a target of the same
							// dimension as the source.
							target = source.to((Unit<Q>) targetUnit);
						}
					}
					else
					{
						if (logger_c.isWarnEnabled())
						{
							logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "unit")); //$NON-NLS-1$
						}
					}
				}
				else
				{
					// No work needed.
				}
			}
			else
			{
				// The system is unknown, so the unit's system unit is mapped to a keyword name.
				// The quantity is converted to it only when that keyword belongs to the requested
				// system. Otherwise it is returned unchanged.
				Unit<?> systemUnit = sourceUnit.getSystemUnit();
				String keywordDescriptor = null;
				System system = null;
				
				if (systemUnit != null)
				{
					keywordDescriptor = fus.getKeywordNameFromAlternateName(systemUnit.toString());
				}
				if (Strings.isNotBlank(keywordDescriptor))
				{
					system = getSystem(keywordDescriptor);
					targetUnit = UnitHelper.getUnit(keywordDescriptor);
				}
				if (logger_c.isTraceEnabled())
				{
					logger_c.trace("class = {}, dimension = {}, stdUnit = {}, keywordDescriptor = {}, stdSystem = {}, toUnit = {}", //$NON-NLS-1$
							sourceUnit.getClass().getSimpleName(),
							Utility.out(sourceUnit.getDimension()),
							Utility.out(systemUnit),
							Utility.out(keywordDescriptor),
							Utility.out(system),
							Utility.out(targetUnit));
				}

				if ((system != null) && (targetUnit != null))
				{
					if (system.equals(measurementSystem))
					{
						target = source.to((Unit<Q>) targetUnit);
					}
					else
					{
						// Doesn't need re-systemization
					}
				}
				else
				{
					// Problem
					if ((logger_c.isInfoEnabled()) && (convertibleDimensions.contains(source.getUnit().getDimension())))
					{
						logger_c.info(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), //$NON-NLS-1$
								"existingSystem", "[null]",  //$NON-NLS-1$
								"stdSystem", Utility.out(system), //$NON-NLS-1$
								"toUnit", Utility.out(targetUnit), //$NON-NLS-1$
								"amount", source)); //$NON-NLS-1$
					}
				}
			}
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount")); //$NON-NLS-1$
			}
		}
		return target;
	}

	/**
	 * Scale.
	 *
	 * @param <Q> the generic type
	 * @param amount the amount
	 * @return the scaled amount
	 */
	public <Q extends Quantity<Q>> Amount scale(Amount amount)
	{
		// amount must not be null, because its quantity is read before any check.
		return AmountFactory.createAmount(scale(amount.getQuantity()));
	}

	//
	// Core
	//
	
	// User-friendly range
	private final Double lowerLimitUiRange_c = 0.25;
	private final Double idealUpperLimitUiRange_c = 2.0;
	private final Double decimalGrossUpperLimitUiRange_c = 1.0;
	private final Double metricGrossUpperLimitUiRange_c = 999.0;
	
	public <Q extends Quantity<Q>> Quantity<? extends Quantity<?>> scale(Quantity<? extends Quantity<?>> quantity)
	{
		Quantity<? extends Quantity<?>> scaled = quantity;

		if (quantity != null)
		{
			Unit<?> orgUnit = quantity.getUnit();
			if (orgUnit != null)
			{
				Double orgValue = quantity.getValue().doubleValue();
				// Non-positive values and exactly 1.0 are never rescaled, so "1 cup" keeps its
				// unit.
				if ((orgValue > 0) && (orgValue.doubleValue() != 1.0))
				{
					FoodUnitReference fus = FoodUnitReference.getInstance();
					String displayUnitName = quantity.getUnit().getName();
					System system = getSystem(displayUnitName); 
					String dimension = orgUnit.getDimension().toString();
					// System.toString() returns the same strings as the unitsMetric_c, unitsUS_c
					// and unitsUK_c prefixes, so this key matches the one built in
					// initializeUnitScaling. A null system gives a "null…" key that is never in
					// the map.
					String key = system + dimension;
					LinkedList<Unit<? extends Quantity<?>>> scalableUnits = unitScalingMap.get(key);
					
					// No list for this system and dimension means no rescaling. This is logged
					// only for dimensions in convertibleDimensions.
					if (scalableUnits != null)
					{
						Boolean found = false;
						Unit<? extends Quantity<?>> baselineUnit = null;
						Double baselineValue = null;
						// Moving to a smaller unit may give metric values up to 999 but other
						// systems only below 1.0. Metric prefixes step by large factors, so a
						// tighter limit would rarely find a fit.
						Double grossUpperLimitUiRange = (system == System.METRIC ? 
								metricGrossUpperLimitUiRange_c : decimalGrossUpperLimitUiRange_c);
						
						seek:
						for (ListIterator<Unit<?  extends Quantity<?>>> it = scalableUnits.listIterator(); it.hasNext();)
						{
							Unit<?  extends Quantity<?>> refUnit = it.next();
							if (logger_c.isTraceEnabled())
							{
								logger_c.trace("refUnit={}, it.previousIndex={}, it.nextIndex={}",//$NON-NLS-1$
										refUnit.toString(),
										it.previousIndex(),
										it.nextIndex());
							}
							// Only a unit that appears in the scaling list can be rescaled. Any
							// other unit of the same dimension is returned as it is.
							if (orgUnit.equals(refUnit))
							{
								// Seek something that fits within user-friendly calibration points
								Unit<? extends Quantity<?>> potentialUnit;
								Double potentialValue = null;
								if (orgValue < lowerLimitUiRange_c)
								{
									// Move up to user-friendly range
									do
									{
										if (!it.hasPrevious())
										{
											// Limit of conversions
											// No luck. Get out of here
											break seek;
										}
										// The first previous() after next() gives back refUnit
										// itself, so the first baseline is the original unit at
										// the original value. Because orgValue is below 0.25, that
										// already passes both gross limits (1.0 and 999), so this
										// loop ends after one step and found is always set on the
										// upward path.
										baselineUnit = it.previous();
										baselineValue = Amount.to(orgValue, (Unit) refUnit, (Unit) baselineUnit).doubleValue();
										if (logger_c.isTraceEnabled())
										{
											logger_c.trace("q-up baselineUnit={} [{}], it.previousIndex={}, it.nextIndex={}",//$NON-NLS-1$
													baselineUnit.toString(),
													String.valueOf(baselineValue),
													it.previousIndex(),
													it.nextIndex());
										}
									}
									while ((baselineValue == null) || (!(baselineValue < grossUpperLimitUiRange)));
									found = true;
									
									// Keep iterating with any remaining values in order to optimize results
									while (it.hasPrevious())
									{
										potentialUnit = it.previous();
										potentialValue = Amount.to(orgValue, (Unit) refUnit, (Unit) potentialUnit).doubleValue();
										if (logger_c.isTraceEnabled())
										{
											logger_c.trace(
													"q-up potentialUnit={} [{}], orgValue = {}, it.previousIndex={}, it.nextIndex={}", //$NON-NLS-1$
													potentialUnit.toString(),
													potentialValue,
													orgValue,
													it.previousIndex(),
													it.nextIndex());
										}
										// This loop walks to ever smaller units while the value
										// stays below the gross limit, keeping the last one that
										// fits. Example with metric mass, assuming the usual
										// factors of 1000: 0.1 GRAM gives 100 MILLIGRAM (below
										// 999, kept), then 100000 MICROGRAM (too big, stop), so
										// the result is 100 MILLIGRAM.
										if ((potentialValue != null) && (potentialValue < grossUpperLimitUiRange))
										{
											baselineValue = potentialValue;
											baselineUnit = potentialUnit;
										}
										else
										{
											// Overshot too much
											break;
										}
									}
								}
								else
								{
									// Values from 0.25 to 2.0 inclusive take neither path. found
									// stays false, and the quantity is returned unchanged.
									if (orgValue > idealUpperLimitUiRange_c)
									{
										// Move down to user-friendly range
										do
										{
											// A unit at the end of the list has no larger unit.
											// scale() then leaves the quantity as it is, because
											// found stays false.
											if (!it.hasNext())
											{
												// Limit of conversions
												// No luck. Get out of here
												break seek;
											}
											// Unlike previous(), this next() returns the following
											// larger unit, not refUnit again. So the first
											// candidate is already one step up the list.
											baselineUnit = it.next();
											baselineValue = Amount.to(orgValue, (Unit) refUnit, (Unit) baselineUnit).doubleValue();
											if (logger_c.isTraceEnabled())
											{
												logger_c.trace("q-down baselineUnit={} [{}], orgValue = {}, it.previousIndex={}, it.nextIndex={}",//$NON-NLS-1$
														baselineUnit.toString(),
														baselineValue,
														orgValue,
														it.previousIndex(),
														it.nextIndex());
											}
										}
										while ((baselineValue == null) || (!(baselineValue > lowerLimitUiRange_c)));
										found = true;

										// Iterate forward with any remaining values in order to optimize results
										while (it.hasNext())
										{
											potentialUnit = it.next();
											potentialValue = Amount.to(orgValue, (Unit) refUnit, (Unit) potentialUnit).doubleValue();
											if (logger_c.isTraceEnabled())
											{
												logger_c.trace(
														"q-down potentialUnit={} [{}], orgValue = {}, it.previousIndex={}, it.nextIndex={}", //$NON-NLS-1$
														potentialUnit.toString(),
														potentialValue,
														orgValue,
														it.previousIndex(),
														it.nextIndex());
											}
											// This loop walks to ever larger units while the value
											// stays above 0.25. Example: 2500 MILLIGRAM gives 2.5
											// GRAM (kept), then 0.0025 KILOGRAM (too small, stop),
											// so the result is 2.5 GRAM.
											if ((potentialValue != null) && (potentialValue > lowerLimitUiRange_c))
											{
												baselineValue = potentialValue;
												baselineUnit = potentialUnit;
											}
											else
											{
												// Overshot too much
												break;
											}
										}
									}
								}
								// Stops the scan once the matching unit has been handled, whether
								// or not a better unit was found.
								break;
							}
						}
						// baselineUnit is resolved through FoodUnitReference so an existing named
						// unit is reused.
						if (found)
						{
							// Grab units created  in UnitHelper to avoid generating new units
							String convertedUnitName = fus.getUnitName(baselineUnit);
							// Do not combine US units (important for metric stuff)
							if ((!System.US.equals(system)) || ((convertedUnitName.indexOf("|") == -1) && (!orgValue.equals(baselineValue))))
							{		
								// Don't combine US units
								scaled = AmountFactory.getInstance(AmountIf.class).create(baselineValue, baselineUnit);
							}
						}
					}
					else
					{
						if (logger_c.isDebugEnabled())
						{
							if (convertibleDimensions.contains(quantity.getUnit().getDimension()))
							{
								logger_c.debug(
										MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL4"), //$NON-NLS-1$
												"scalableUnits",	key, displayUnitName, UnitHelper.trace(orgUnit)));	 //$NON-NLS-1$
							}
						}
					}
				}
			}
			else
			{
				if (logger_c.isWarnEnabled())
				{
					logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "unit")); //$NON-NLS-1$
				}
			}
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount")); //$NON-NLS-1$
			}
		}
		return scaled;
	}

	/**
	 * Normalize.
	 *
	 * @param quantity the quantity
	 * @param measurementSystem the measurement system
	 * @return the quantity
	 */
	private Quantity<? extends Quantity<?>> normalize(Quantity<? extends Quantity<?>> quantity, System measurementSystem)
	{
		Quantity<? extends Quantity<?>> scaled = quantity;

		// NATIVE or null leaves the quantity exactly as given, without conversion or scaling.
		if ((measurementSystem != null) && (measurementSystem != System.NATIVE))
		{
			// Converting first means scaling uses the target system's unit lists and limits.
			scaled = convert(scaled, measurementSystem);
			scaled = scale(scaled);
		}
		return scaled;
	}

	/**
	 * Converts an Amount to presentable text.
	 *
	 * @param amount the amount
	 * @param measurementSystem the measurement system
	 * @param numberRepresentation the number representation
	 * @return the text
	 */
	public String toText(Amount amount, System measurementSystem, NumberRepresentation numberRepresentation)
	{
		String presentable = "";
		// A null amount or quantity gives "" and a warning.
		Quantity<? extends Quantity<?>> quantity = (amount != null ? amount.getQuantity() : null);

		if (quantity != null)
		{
			FoodUnitReference fus = FoodUnitReference.getInstance();
			quantity = normalize(quantity, measurementSystem);
			String quantityField = null;
			// The value is narrowed to float after normalizing. Formatting and plural choice both
			// use this narrowed value.
			Float scaledValue = quantity.getValue().floatValue();
			// Anything other than FRACTIONAL, including null, is shown as a decimal.
			if (numberRepresentation == NumberRepresentation.FRACTIONAL)
			{
				quantityField = Utility.getFractionAsString(scaledValue.doubleValue(),
						true);
			}
			else
			{
				quantityField = Utility.asString(scaledValue, Utility.twoSigDigs_c, true);
			}
			// The unit name is chosen for the scaled value, so singular or plural follows the
			// displayed number.
			String unitNameField = fus.getQuantifiedUnitName(quantity.getUnit().getName(),
					scaledValue);
			// The separating space is added only when there is a unit name, so a unitless amount
			// shows just the number.
			if (unitNameField.isBlank())
			{
				unitNameField = "";
			}
			else
			{
				unitNameField = " " + unitNameField;
			}
			presentable = quantityField + unitNameField;
		}
		else
		{
			if (logger_c.isWarnEnabled())
			{
				logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount")); //$NON-NLS-1$
			}
		}
		return presentable;
	}
	
}
