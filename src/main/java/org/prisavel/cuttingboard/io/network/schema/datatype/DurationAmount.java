package org.prisavel.cuttingboard.io.network.schema.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;

import java.lang.invoke.MethodHandles;
import java.time.Duration;

/**
 * A schema.org Duration value, an ISO-8601 duration such as "PT1H20M".
 */
public class DurationAmount implements JsonLdDataType<Duration> {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<DurationAmount> class_c = (Class<DurationAmount>) MethodHandles.lookup().lookupClass();

	private final Duration value;

	protected DurationAmount(Duration value) {
		this.value = value;
	}

	/**
	 * @param value The duration.
	 * @return The data type holding the value (found reflectively by the JSON-LD converters).
	 */
	public static DurationAmount of(Duration value) {
		return new DurationAmount(value);
	}

	@Override
	public Duration getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
