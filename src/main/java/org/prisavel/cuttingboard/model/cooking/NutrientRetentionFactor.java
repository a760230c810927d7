package org.prisavel.cuttingboard.model.cooking;

import java.io.Serializable;

/**
 * The retention percentage of one nutrient within a RetentionFactor.
 */
public class NutrientRetentionFactor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String descriptor;
	private final Integer factor;

	/**
	 * @param descriptor nutrient name
	 * @param factor retention in percent
	 */
	public NutrientRetentionFactor(String descriptor, Integer factor) {
		this.descriptor = descriptor;
		this.factor = factor;
	}

	/**
	 * @return the nutrient name
	 */
	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * @return the retention in percent
	 */
	public Integer getFactor() {
		return factor;
	}

	public String stringify() {
		return "<" + descriptor + ", " + factor + ">";
	}
}
