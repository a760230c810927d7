package org.prisavel.cuttingboard.contexts;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.text.Text;

import javax.measure.Quantity;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.NrIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This provides management of the nutrient data specific to a day's worth of meals. 
 * 
 *	The nutrient data is aggregated from a collection of meals, so one deals with aggregates of
 *	those data and not distinct values.
 */
public class DailyNutrition
{
    // LOGGER support
    @SuppressWarnings("unchecked")
	private static final Class<DailyNutrition> class_c = (Class<DailyNutrition>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger (class_c);
    public  static final String title_c  = class_c.getSimpleName();
	
	/** The meals that make up this day */
	Collection<Meal> meals;
	
	/** The number of days that these meals applies to. */
	Long dayCount;
	
	/** The count of servings for the day */
	Integer servingCount;
	
	/** The number of servings that are empty. */
	Integer emptyServingCount;
	
	/** The totals aggregated for the day */
	Aggregate<NutrientMetric> aggregate;
	
	/** The calculations and display information derived from the aggregates related to the Dietary Reference values */
	List<DailyNutrientData> nutritionData;
	
	public record DailyNutrientData (            // For presentation display uses
		String descriptor,
		String amountText, 
		Text   pdvText
	) {
	}
	
	/**
	 * Counts start at 0 rather than null because create adds to them with +=, which would throw on
	 * unboxing null.
	 */
	protected DailyNutrition () 
	{
		this.meals = null;
		this.dayCount = null;
		this.servingCount = 0;
		this.emptyServingCount = 0;
		createAggregate ();
		nutritionData = null;
	}
	
	protected DailyNutrition (             Collection<Meal> meals, 
							                           Long dayCount)
	{
		this.meals = meals;
		this.dayCount = dayCount;
		this.servingCount = 0;
		this.emptyServingCount = 0;
		createAggregate ();
		nutritionData = null;
	}
	
	public Collection<Meal> getMeals () { return meals; }
	public void setMeals (Collection<Meal> meals) { this.meals = meals; } 
	
	public Long getDayCount () { return dayCount; }
	public void setDayCount (Long count) { this.dayCount = count; }
	
	public Integer getServingCount () { return servingCount; }
	public void setServingCount (Integer count) { this.servingCount = count; }
	
	public Integer getEmptyServingCount () { return emptyServingCount; }
	public void setEmptyServingCount (Integer count) { this.emptyServingCount = count; }

	/**
	 * Needs a non-null count; comparing a null Integer throws on unboxing.
	 */
	public Boolean hasEmptyServings () { return emptyServingCount != 0  ? true : false;  }
	
	public Aggregate<NutrientMetric> getAggregate () { return this.aggregate; }
	protected void createAggregate () { this.aggregate = NutrientMetric.createAggregate(); }
	
	/** Creates an aggregate holding the daily value of every nutrient */
	public static <Q extends Quantity<Q>> Aggregate<NutrientMetric> createDvAggregate ()
	{
		// One entry per Nutrient, keyed by descriptor, holding that nutrient's daily value.
		Aggregate<NutrientMetric> aggregate = new Aggregate<NutrientMetric> ();
		DietaryReference dr = DietaryReference.getInstance ();
		for (Nutrient n : Nutrient.getAll ())
		{
			String descriptor = n.getDescriptor ();
			String unitName   = n.getUnitName ();
			
			Amount dvAmount = dr.getNutrientDailyValue (descriptor);
			
			NutrientMetric nv = new NutrientMetric (descriptor, unitName,  dvAmount);
			aggregate.add (descriptor, nv);
		}
		
		return aggregate;
	}
	
	/** For preallocated list entries */
	static DailyNutrientData createRecord (String descriptor)
	{	
		// Null or blank gives a row with every cell empty, used as a spacer line.
		return new DailyNutrientData (
				Strings.isNotBlank(descriptor) ? descriptor : "", "", new Text (""));
	}
	
	public List<DailyNutrientData> getNutritionData () { return this.nutritionData; }
	protected void setNutritionData (List<DailyNutrientData> data) { this.nutritionData = data; }
	
	protected static List<DailyNutrientData>  create (Aggregate<NutrientMetric> aggregate, 
			                                              final Long            dayCount,
			                                              final Integer         servingCount,
			                                              final Integer         emptyServingCount,
			                                              final Boolean                 measScale, 
			                                              final Integer  numSignificantDigits)
	{
		
		// Copied into a LinkedList because the list from Arrays.asList is fixed-size and rows are
		// appended below. The first row is the column header.
		List<DailyNutrientData> displayables = new LinkedList<DailyNutrientData> (
				Arrays.asList (new DailyNutrientData ("Descriptor", "Amount", new Text ("  % Daily"))));
		
		Boolean partialWarning = false;
		
		// Get the Daily Value instance to convert aggregate values into PDVs and add revised entries to a displayable on the fly;
		DietaryReference dr = DietaryReference.getInstance (); 
		MeasurementReference m = MeasurementReference.getInstance ();
		
		for (NutrientMetric metric : aggregate.values ())
		{
			String descriptor = metric.getDescriptor ();
	
			Amount amount = metric.getAmount ();
					
			if (amount != null)
			{
				// Zero or negative totals produce no row, so nutrients absent from every meal are
				// not listed.
				if (amount.getValue ().floatValue () > 0)
				{
					// Gives a per-day average; for example, 300 mg over 3 days shows 100 mg.
					// dayCount must be non-null.
					if (dayCount > 1)    // More than one day so get average
						amount = amount.divideBy (dayCount);

					// The percent is taken before scaling, so changing the display unit cannot
					// change it.
					Text pdv = dr.getNutrientDailyValuePercent (descriptor, amount, "");
					
					if (measScale)
						amount = m.scale (amount);
	
					String amountText = Utility.getAmountAsString (amount, numSignificantDigits, false);
					
					// For optional nutrients reported by fewer servings than were counted (for
					// example 3 of 4), the amount gets a "? " prefix and the footnote below is
					// added.
					if (NrIf.optionalAggregates_c.contains (descriptor) 
							&& metric.getCount () < servingCount)
					{
						if (logger_c.isDebugEnabled ())
							logger_c.debug ("metric.getCount = {}, servingCount = {}", metric.getCount(), servingCount);

						amountText = "? " + amountText;
						partialWarning = true;
					}

					displayables.add (new DailyNutrientData (descriptor, amountText, pdv));
				}
			}
			else
				if (logger_c.isErrorEnabled ())
					logger_c.error (MessageFormat.format (TextI18n.getString ("System.PARAMETER_IS_NULL"), "amount"));
		}
		
		// Add empty serving count display if needed
		if (emptyServingCount > 0)
		{
			// Blank spacer row, then the footnote; 1 gives "E indicates 1 empty serving detected",
			// 2 gives "...2 empty servings detected".
			displayables.add (createRecord (null));
			StringBuffer sb = new StringBuffer ("E indicates ");
			sb.append (String.valueOf (emptyServingCount));
			sb.append (" empty serving");
			if (emptyServingCount == 1)
				sb.append (" detected");
			else
				sb.append ("s detected");
			displayables.add (createRecord (sb.toString ()));
		}
		
		if (partialWarning)
		{
			// Adds a spacer only if the empty-serving block did not already add one, so the
			// footnotes share a single blank line.
			if (emptyServingCount == 0)
				displayables.add (createRecord (null));
			displayables.add (createRecord ("? indicates an incomplete sum"));
		}
		
		return displayables;
	}
	
	
    /**
     * meals must be non-null. Serving and empty counts are summed over all meals, and every meal
     * adds its metrics into the same aggregate.
     */
    public static DailyNutrition create (       Collection<Meal> meals, 
	       										Long dayCount)
	{
		/** Start with the prepared shell for aggregating */
    	DailyNutrition dn = new DailyNutrition (meals, dayCount);
    	
		Aggregate<NutrientMetric> aggregate = dn.getAggregate ();
		
		// Loop through the passed-in meals and have each meal fill-in the aggregate
		for (Meal m : meals)
		{
			final Serving.ServingMetaCounts c = m.getServingMetaCounts ();
			
			// Pickup the meal's serving count and record day's total
			dn.servingCount += c.servingCount ();
			dn.emptyServingCount += c.emptyCount ();
			
			m.compileNutritionMetrics (aggregate);
		}
		
		// Amounts are scaled for display and shown to three significant digits.
		dn.setNutritionData (create (aggregate, dayCount, dn.servingCount, dn.emptyServingCount, true, Utility.threeSigDigs_c));
		
		return dn;
	}

}
