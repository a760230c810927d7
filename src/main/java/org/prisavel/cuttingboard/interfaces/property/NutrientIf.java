package org.prisavel.cuttingboard.interfaces.property;

import java.util.Collection;

/**
 * Source-neutral nutrient amount, local or from FoodData Central (FDC).
 */
public interface NutrientIf {

	/** Display code of a collection with retention-factored values. */
	String retentionFactoredCode_c = "R";

	String getName_i();

	String getUnitName_i();

	Integer getId_i();

	String getNumber_i();

	Float getValue_i();

	/**
	 * @return the FDC derivation code of the value (empty when unknown)
	 */
	String getDerivationCode_i();

	/**
	 * @param nutrients nutrient amounts of a food
	 * @return "R" if retention factors were applied to any of the values, else an empty string
	 */
	static String getRetentionFactoredText(Collection<? extends NutrientIf> nutrients) {
		return isRetentionFactored(nutrients) ? retentionFactoredCode_c : "";
	}

	/**
	 * Derivation codes of the "based on another form of the food or similar food" family end with "Y" when
	 * retention factors were applied (for example BFFY, BFNY, BFPY, BFSY, BFZY).
	 *
	 * @param nutrients nutrient amounts of a food
	 * @return True if retention factors were applied to any of the values
	 */
	static Boolean isRetentionFactored(Collection<? extends NutrientIf> nutrients) {
		Boolean factored = false;
		if (nutrients != null) {
			for (NutrientIf n : nutrients) {
				final String code = (n == null) ? null : n.getDerivationCode_i();
				if (code != null && code.length() == 4 && code.startsWith("BF") && code.endsWith("Y")) {
					factored = true;
					break;
				}
			}
		}
		return factored;
	}
}
