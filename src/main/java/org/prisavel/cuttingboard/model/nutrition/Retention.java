package org.prisavel.cuttingboard.model.nutrition;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.prisavel.cuttingboard.contexts.NutritionContext;
import org.prisavel.cuttingboard.contexts.view.NutrientAmountLine;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for care of food nutrient cooking retention, yield and derived values and factors management.
 * 
 */
public class Retention {

	private static final Class<CookingReference> c_ =
		(Class<CookingReference>) MethodHandles.lookup().lookupClass();

	public	static final String		title_c	= c_.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(c_);

	/**
	 * 	Adjust tabled yield and retention factors and associated results for a collection of ingredients
	 */
	public static void updateRetention(Collection<NutritionContext> ncs, Map<String, NutrientAmountLine> nlMap) {
		// Returns before any line is reset when either collection is empty, so earlier factors
		// stay in place. Neither argument may be null, since size() is called on both.
		if ( ncs.size() == 0 || nlMap.size() == 0) {
			return;
		}
		
		// The weights are summed only over contexts with a selected gram weight. They feed the
		// overall yield factor, not the per-nutrient sums.
		Float totalRawWeight = 0f;
		Float cookedWeight = 0f;
		
		for (NutritionContext c : ncs) {
			Float gw = c.getSelectedGramWeight();
			// A context without a numeric gram weight is left out of both weights, so it does not
			// pull the average yield toward zero.
			if (gw != null) {
				// numeric selection
				totalRawWeight += gw;
				cookedWeight += gw * c.getYieldFactor();
				
				if (logger_c.isTraceEnabled())
					logger_c.trace("nc: ingredient.index = {}, gramWeight = {}, totalRawWeight = {}, cookedWeight = {}", c.getIngredientIndex(), gw, totalRawWeight, cookedWeight);
			}
		}
		// This is the mass-weighted mean yield. For example, 100 g at 0.8 and 300 g at 1.0 give
		// (80 + 300) / 400 = 0.95. With no selected weight the factor is 0 rather than the NaN
		// that 0f / 0f would give.
		Float calculatedYieldFactor = (totalRawWeight > 0f)? (cookedWeight / totalRawWeight): 0f;
		
		// This loop must finish before the energy and water adjustments, which overwrite what it
		// accumulates on those lines.
		for (Iterator<Entry<String, NutrientAmountLine>> it = nlMap.entrySet().iterator(); it.hasNext(); ) {
			Entry<String, NutrientAmountLine> e = it.next();
			String nDescriptor = e.getKey();
			NutrientAmountLine l = e.getValue();
			// Each line is zeroed before accumulating, so repeated calls do not add onto earlier
			// results. A line that no context covers ends at zero.
			l.setAllFactors(0f);
			l.setYield(0f);
			l.setRetention(0f);
			// Unlike the weight loop, every context contributes here, whether or not it has a
			// selected gram weight.
			for (NutritionContext c : ncs) {
				// Update factors are retention appropriate and yield as amount adjusted for cooking
				Float retentionFactor = c.getRetentionFactor(nDescriptor);

				Float yieldFactor = c.getYieldFactor();

				// Amounts are looked up by the hash code of the context's amount table column. The
				// line must hold each ingredient's amount under that same key.
				Integer tColId = c.getAmountTableColumn().hashCode();
				Float nQuantity = l.getAmountAsFloat(tColId);
				
		        //
		        //	Calculate final retention and update in the target structure. The final retention
				//	is the same as the individual retention. Even though we are calculating the total amount
				// 	of the nutrient 'covered' by the retention, the 'retention' we are interested in is the
				//	'net' amount for cooked food.
				//
				//	TODO: Add yield retention debugging 
		        //
				Float nrQuantity = nQuantity * retentionFactor;

		        //  Calculate the cumulative inventory retention as described above. This maps the quantity 
		        //  of nutrient in the cooked product (the associated total retention) and maps to this measure
		        //  based on the food mass.
				l.updateRetention(nrQuantity);

		        //  Calculate the cumulative inventory retention for the total of the quantity of the ingredient.
		        //  The added result as added to the total already accumulated for all ingredients.
		        //  This maps the quantity of nutrient in the cooked product (the associated total retention) 
		        //  and maps to this measure based on the food mass as the cooked in addition to the amount used.
		        //
		        l.updateYield(nQuantity, yieldFactor);
		        
		        //	Compute update to all factors: the retained quantity combined with the yield factor,
		        //	accumulated over all ingredients.
				l.updateAllFactors(nrQuantity, yieldFactor);

			}
		}

		//	FIXME: Requires look up of matching based on keys (nutrient identifiers)
		adjustEnergyYield(nlMap);
		
		//	Adjust water content to reflect moisture loss during cooking
		adjustWaterYield(nlMap, calculatedYieldFactor);
		
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Selected product(s) cookedWeight(g) = {}, rawWeight(g) = {}, calculatedYieldFactor = {}", cookedWeight, totalRawWeight, calculatedYieldFactor);
		}
	}
	
	/**
	 * An updated call to collect accumulated protein, carbohydrate, fat, fiber and alcohol from all 
	 * ingredient columns and setting total yield energy appropriately. Note that this doesn't save
	 * the totals in the energy table (for calorie nutrients); it only modifies them for assignment
	 * to the results table.
	 * 
	 * @param nlMap the amount map
	 */
	// FIXME: Widespread nutrient availability violates this design
	public	static void adjustEnergyYield(Map<String, NutrientAmountLine> nlMap) {
		
		// Each term takes the first nutrient name present, in the order listed. When no name is
		// present, that term counts as zero in the energy sum and only a debug message records it.
		NutrientAmountLine	lPro = null;
		if (	(lPro = nlMap.get("Protein")) 						== null	&&
				(lPro = nlMap.get("Adjusted Protein")) 				== null	) {
			if (logger_c.isDebugEnabled())
				logger_c.debug("No protein food database record found");
		}
		Float protein = (lPro != null)? lPro.getTotalAmountAsFloat(): 0f;
	
		NutrientAmountLine	lCh = null;
		if (	(lCh = nlMap.get("Carbohydrate, by difference")) 	== null	&&
				(lCh = nlMap.get("Carbohydrate, by summation")) 	== null	&&
				(lCh = nlMap.get("Carbohydrates")) 					== null	&&
				(lCh = nlMap.get("Carbohydrate, other")) 			== null	) {
			if (logger_c.isDebugEnabled())
				logger_c.debug("No carbohydrate food database record found");
		}
		Float carbohydrate = (lCh != null)? lCh.getTotalAmountAsFloat(): 0f;
	
		NutrientAmountLine	lFa = null;
		if (	(lFa = nlMap.get("Total lipid (fat)")) 				== null	&&
				(lFa = nlMap.get("Total fat (NLEA)")) 				== null	) {
			if (logger_c.isDebugEnabled())
				logger_c.debug("No fat food database record found");
		}
		Float fat = (lFa != null)? lFa.getTotalAmountAsFloat(): 0f;
	
		NutrientAmountLine	lFi = null;
		if (	(lFi = nlMap.get("Fiber, total dietary")) 			== null	&&
				(lFi = nlMap.get("Total dietary fiber (AOAC 2011.25)")) 				== null	) {
			if (logger_c.isDebugEnabled())
				logger_c.debug("No fiber food database record found");
		}
		Float fiber = (lFi != null)? lFi.getTotalAmountAsFloat(): 0f;
	
		NutrientAmountLine	lAl = null;
		if (	(lAl = nlMap.get("Alcohol, ethyl")) 				== null	) {
			if (logger_c.isDebugEnabled())
				logger_c.debug("No alcohol food database record found");
		}
		Float alcohol = (lAl != null)? lAl.getTotalAmountAsFloat(): 0f;
	
		NutrientAmountLine	lOa = null;
		if (	(lOa = nlMap.get("Organic acids")) 					== null	) {
			if (logger_c.isDebugEnabled())
				logger_c.debug("No organic acid food database record found");
		}
		Float organicAcid = (lOa != null)? lOa.getTotalAmountAsFloat(): 0f;

		if (logger_c.isTraceEnabled())
			logger_c.trace("Energy terms: protein = {}, fat = {}, carbohydrate = {}, fiber = {}, alcohol = {}, organicAcid = {}",
					protein, fat, carbohydrate, fiber, alcohol, organicAcid);
		//
		// 	Calculate energies from metabolizable values (and constant factors 
		//  relating them to energy contributions).
		//
		//	Available_energy =	carb*cf_availCarb		+ 		(cf_availProtein	* protein)
		//					+	(cf_availFat 	* fat)	+		(cf_fiber 			* fiber)
		//					+	cf_availAlcohol * alcohol	+	(cf_organicAcid		* organicAcid)
		//
		Float energyKj =
				(  protein * NrIf.cfProtein_Kj_c)							+
				(  fat     * NrIf.cfFat_Kj_c)								+
				(  carbohydrate * NrIf.cfCarbohydrateExclPolyols_Kj_c)		+
				(  fiber * NrIf.cfFiber_Kj_c)								+
				(  alcohol * NrIf.cfAlcoholEthanol_Kj_c)					+		  
				(  organicAcid * NrIf.cfOrganicAcid_Kj_c)					;
		
		//	Calculate equivalent Kcal value  - IMPORTANT - constant conversion factor
		Float energyKcal = 			energyKj / FoodUnitReference.kJoulePerKCalorie_c;

		// Only the kJ and kcal lines receive the recomputed energy; kcal is kJ divided by the
		// kJ-per-kcal constant. If neither line exists, the result is only logged.
		NutrientAmountLine	lKJ = nlMap.get("Energy (KJ)");
		if (lKJ != null) {
			lKJ.setAllFactors(energyKj);
			lKJ.setYield(energyKj);
		}
		NutrientAmountLine	lKCal = nlMap.get("Energy (KCAL)");
		if (lKCal != null) {
			lKCal.setAllFactors(energyKcal);
			lKCal.setYield(energyKcal);
		}
		//	FIXME: These should presaved and not accumulate during use !!
		NutrientAmountLine	lAGF = nlMap.get("Energy (Atwater General Factors)");
		// The Atwater energy lines get their own total as both factor and yield, so cooking does
		// not change them.
		if (lAGF != null) {
			Float total = lAGF.getTotalAmountAsFloat();
			lAGF.setAllFactors(total);
			lAGF.setYield(total);
		}
		//	FIXME: These should presaved and not accumulate during use !!
		NutrientAmountLine	lASF = nlMap.get("Energy (Atwater Specific Factors)");
		if (lASF != null) {
			Float total = lASF.getTotalAmountAsFloat();
			lASF.setAllFactors(total);
			lASF.setYield(total);
		}

		if (logger_c.isDebugEnabled())
			logger_c.debug("Recalculated energy: kj = {}, kcal = {}", energyKj, energyKcal);

	}
	
	//	FIXME: Requires revision
	// FIXME: Requires look up of matching based on keys (nutrient identifiers)
	public	static void adjustWaterYield(Map<String, NutrientAmountLine> nlMap, Float calculatedYieldFactor) {
		
		// Water is scaled by the overall yield factor: 200 g with a factor of 0.95 becomes 190 g.
		// A factor of 0, from no selected weights, sets water to 0. A null factor or a missing
		// line leaves it as accumulated.
		NutrientAmountLine	l = nlMap.get("Water");
		if ( (l != null) && (calculatedYieldFactor != null) ) {
			Float nQuantity = l.getTotalAmountAsFloat();
			Float finalWaterContent = nQuantity * calculatedYieldFactor;

			l.setAllFactors(finalWaterContent);
			l.setYield(finalWaterContent);

			if (logger_c.isDebugEnabled())
				logger_c.debug("Recalculated water(g) = {}", finalWaterContent);

		}
	}
	

}
