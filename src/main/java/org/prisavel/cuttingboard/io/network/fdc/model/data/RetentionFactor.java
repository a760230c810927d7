package org.prisavel.cuttingboard.io.network.fdc.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;

/**
 * The nutrient retention factor applied to an ingredient of a Survey (FNDDS) food: {@code {id, code, description}}.
 * Not to be confused with model.cooking.RetentionFactor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetentionFactor {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<RetentionFactor> class_c = (Class<RetentionFactor>) MethodHandles.lookup().lookupClass();

	@JsonProperty("id")
	private int id;

	@JsonProperty("code")
	private Integer code;

	@JsonProperty("description")
	private String description;

	public RetentionFactor() {
	}

	/**
	 * @return The id of the retention factor; 0 when none applies.
	 */
	public int getId() {
		return id;
	}

	public Integer getCode() {
		return code;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}
}
