package org.prisavel.cuttingboard.io.network.fdc.model.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.lang.invoke.MethodHandles;

/**
 * The outcome of an FDC request: the HTTP status, its reason and a message (as in the FDC error body {status, error, message}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Outcome {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<Outcome> class_c = (Class<Outcome>) MethodHandles.lookup().lookupClass();

	private Integer status;
	private String error;
	private String message;

	/**
	 * Creates an outcome with status 0 (no response yet).
	 */
	public Outcome() {
		this.status = 0;
		this.error = "";
		this.message = "";
	}

	/**
	 * @return The HTTP status; 0 before a response or failure.
	 */
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = (status == null) ? 0 : status;
	}

	/**
	 * @return The reason of the status, e.g. "Not Found"; "" if none.
	 */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = (error == null) ? "" : error;
	}

	/**
	 * @return The message accompanying the status; "" if none.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = (message == null) ? "" : message;
	}

	@Override
	public String toString() {
		return "Outcome [status=" + status + ", error=" + error + ", message=" + message + "]";
	}
}
