package org.prisavel.cuttingboard.interfaces.operation;

import org.prisavel.cuttingboard.utility.measure.Amount;

/**
 * The six-number nutrition summary (calories, fat, cholesterol, sodium, carbohydrate and protein) and its arithmetic.
 */
public interface NutritionConsumer {

	void setCalories(Float value);

	void setFat(Float value);

	void setCholesterol(Float value);

	void setSodium(Float value);

	void setCarbohydrate(Float value);

	void setProtein(Float value);

	default Float getCalories() {
		return 0f;
	}

	default Float getFat() {
		return 0f;
	}

	default Float getCholesterol() {
		return 0f;
	}

	default Float getSodium() {
		return 0f;
	}

	default Float getCarbohydrate() {
		return 0f;
	}

	default Float getProtein() {
		return 0f;
	}

	/**
	 * Add the changes to the current values.
	 */
	default void modify(Float calorieChange, Float fatChange, Float cholesterolChange, Float sodiumChange, Float carbohydrateChange,
			Float proteinChange) {
		setCalories(sum(getCalories(), calorieChange));
		setFat(sum(getFat(), fatChange));
		setCholesterol(sum(getCholesterol(), cholesterolChange));
		setSodium(sum(getSodium(), sodiumChange));
		setCarbohydrate(sum(getCarbohydrate(), carbohydrateChange));
		setProtein(sum(getProtein(), proteinChange));
	}

	/**
	 * Take over the values of another summary; a null summary resets the values.
	 * @param other summary to copy
	 */
	default void copyFrom(NutritionConsumer other) {
		if (other == null) {
			reset();
		} else {
			setCalories(value(other.getCalories()));
			setFat(value(other.getFat()));
			setCholesterol(value(other.getCholesterol()));
			setSodium(value(other.getSodium()));
			setCarbohydrate(value(other.getCarbohydrate()));
			setProtein(value(other.getProtein()));
		}
	}

	/**
	 * Add this summary's values to the target's.
	 * @param target summary added to
	 */
	default void addTo(NutritionConsumer target) {
		if (target != null) {
			target.modify(value(getCalories()), value(getFat()), value(getCholesterol()), value(getSodium()), value(getCarbohydrate()),
					value(getProtein()));
		}
	}

	/**
	 * Subtract this summary's values from the target's.
	 * @param target summary subtracted from
	 */
	default void subtractFrom(NutritionConsumer target) {
		if (target != null) {
			target.modify(-value(getCalories()), -value(getFat()), -value(getCholesterol()), -value(getSodium()),
					-value(getCarbohydrate()), -value(getProtein()));
		}
	}

	/**
	 * Set all the values to zero.
	 */
	default void reset() {
		setCalories(0f);
		setFat(0f);
		setCholesterol(0f);
		setSodium(0f);
		setCarbohydrate(0f);
		setProtein(0f);
	}

	/**
	 * @return the values as display text
	 */
	default String getSummaryDisplay() {
		return getSummaryDisplay(1.0f, null);
	}

	/**
	 * @param factor multiplier of the values
	 * @param prefix text put in front (may be null)
	 * @return the multiplied values as display text
	 */
	default String getSummaryDisplay(Float factor, String prefix) {
		final float f = (factor == null) ? 1.0f : factor;
		final StringBuilder sb = new StringBuilder();
		if (prefix != null) sb.append(prefix);
		sb.append("Calories ").append(Amount.toDecimal0(f * value(getCalories())));
		sb.append(", Fat ").append(Amount.toDecimal1(f * value(getFat()))).append(" g");
		sb.append(", Cholesterol ").append(Amount.toDecimal1(f * value(getCholesterol()))).append(" mg");
		sb.append(", Sodium ").append(Amount.toDecimal1(f * value(getSodium()))).append(" mg");
		sb.append(", Carbohydrate ").append(Amount.toDecimal1(f * value(getCarbohydrate()))).append(" g");
		sb.append(", Protein ").append(Amount.toDecimal1(f * value(getProtein()))).append(" g");
		return sb.toString();
	}

	private static float value(Float v) {
		return (v == null) ? 0f : v;
	}

	private static Float sum(Float a, Float b) {
		return value(a) + value(b);
	}
}
