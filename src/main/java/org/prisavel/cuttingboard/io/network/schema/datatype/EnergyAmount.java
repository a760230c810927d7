package org.prisavel.cuttingboard.io.network.schema.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.utility.measure.Amount;
import org.schema.model.Energy;

/**
 * A schema.org Energy value, e.g. "240 calories", held as an application Amount.
 */
public class EnergyAmount implements JsonLdDataType<Amount>, Energy {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<EnergyAmount> class_c = (Class<EnergyAmount>) MethodHandles.lookup().lookupClass();

	private final Amount value;

	protected EnergyAmount(Amount value) {
		this.value = value;
	}

	/**
	 * @param value The energy amount, in kilocalories unless the text named another unit.
	 * @return The data type holding the value (found reflectively by the JSON-LD converters).
	 */
	public static EnergyAmount of(Amount value) {
		return new EnergyAmount(value);
	}

	@Override
	public Amount getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
