package org.prisavel.cuttingboard.utility.measure;

import javax.measure.Unit;
import javax.measure.quantity.Temperature;

import tech.units.indriya.AbstractSystemOfUnits;
import tech.units.indriya.function.RationalNumber;

/**
 * The application's non-SI units, on top of the indriya SI units (whose constants, e.g. GRAM, are inherited).
 */
public class Units extends tech.units.indriya.unit.Units {

	private static final Units instance_c = new Units();

	/** Degree Fahrenheit: K = (°F + 459.67) × 5/9. */
	public static final Unit<Temperature> FAHRENHEIT = addUnit(
			tech.units.indriya.unit.Units.KELVIN.multiply(RationalNumber.of(5, 9)).shift(459.67), "Fahrenheit", "\u00B0F");

	protected Units() {
	}

	@Override
	public String getName() {
		return "CuttingBoard non-SI units";
	}

	/**
	 * @return the system of the application's non-SI units (getUnits() lists them)
	 */
	public static Units getInstance() {
		return instance_c;
	}

	private static <U extends Unit<?>> U addUnit(U unit, String name, String label) {
		return AbstractSystemOfUnits.Helper.addUnit(instance_c.units, unit, name, label);
	}
}
