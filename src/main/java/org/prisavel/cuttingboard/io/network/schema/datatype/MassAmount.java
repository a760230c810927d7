package org.prisavel.cuttingboard.io.network.schema.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.utility.measure.Amount;
import org.schema.model.Mass;

/**
 * A schema.org Mass value, e.g. "12 g", held as an application Amount.
 */
public class MassAmount implements JsonLdDataType<Amount>, Mass {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<MassAmount> class_c = (Class<MassAmount>) MethodHandles.lookup().lookupClass();

	private final Amount value;

	protected MassAmount(Amount value) {
		this.value = value;
	}

	/**
	 * @param value The mass amount.
	 * @return The data type holding the value (found reflectively by the JSON-LD converters).
	 */
	public static MassAmount of(Amount value) {
		return new MassAmount(value);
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
