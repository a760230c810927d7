package org.prisavel.cuttingboard.io.network.fdc.model.messages;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.scene.control.ProgressBar;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.network.ProgressTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An FDC request and its response.
 *
 * <p>A requester keeps a template (built with itself as owner) and clones it for each request: the clone is a momento,
 * registered from when its request is sent until discarded, holding the request state (owner, endpoint, query tags) and the progress tracker of the
 * request. The object parsed from the server reply is of the same class; it takes the request state of its momento
 * (see {@link #copy(Response)}) and is delivered to the owner.
 *
 * <p>Only the properties annotated for JSON are read from the server reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class Response implements Cloneable {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<Response> class_c = (Class<Response>) MethodHandles.lookup().lookupClass();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * A request parameter (header tag) or request body field (body tag).
	 *
	 * @param apiFieldName The FDC field name; blank for a bare query value.
	 * @param value The field value.
	 */
	public record QueryTagRecord(String apiFieldName, String value) {}

	/** The outstanding momentos, oldest first. */
	private static final List<Response> momentos_c = new CopyOnWriteArrayList<>();

	private static final AtomicInteger requestCounter_c = new AtomicInteger(0);

	private Object owner;
	private Integer requestId;
	private String endpointUrl;
	private LinkedList<QueryTagRecord> queryHeaderTags;
	private LinkedList<QueryTagRecord> queryBodyTags;
	private Outcome outcome;
	private volatile Boolean isSeriesStopped;
	private Response serverResponse;
	private Integer requestRateLimit;
	private Integer requestRateLimitRemaining;
	private ProgressTracker<Response> progressTracker;
	private String invalidRequestCondition;

	/**
	 * Creates a response read from a server reply.
	 */
	protected Response() {
		this(null);
	}

	/**
	 * Creates a request template for the owner.
	 *
	 * @param owner The requester, to which the response is delivered.
	 */
	protected Response(Object owner) {
		this.owner = owner;
		this.requestId = null;
		this.endpointUrl = null;
		this.queryHeaderTags = new LinkedList<>();
		this.queryBodyTags = new LinkedList<>();
		this.outcome = new Outcome();
		this.isSeriesStopped = false;
		this.serverResponse = null;
		this.requestRateLimit = null;
		this.requestRateLimitRemaining = null;
		this.progressTracker = null;
		this.invalidRequestCondition = null;
	}

	//#region Momentos
	/**
	 * @return The oldest outstanding momento of the class, or null.
	 */
	public static <R extends Response> R getMomento(Class<R> cls) {
		R momento = null;
		if (cls != null) {
			for (Response m : momentos_c) {
				if (cls.isInstance(m)) {
					momento = cls.cast(m);
					break;
				}
			}
		}
		return momento;
	}

	/**
	 * @return The outstanding momento the response answers: the one it matches (see {@link #isAnswerTo(Response)}),
	 * else the oldest outstanding momento of its class; null if none.
	 */
	@SuppressWarnings("unchecked")
	public static <R extends Response> R getMomento(R response) {
		R momento = null;
		if (response != null) {
			for (Response m : momentos_c) {
				if (m.getClass().equals(response.getClass()) && response.isAnswerTo(m)) {
					momento = (R) m;
					break;
				}
			}
			if (momento == null) {
				momento = (R) getMomento(response.getClass());
			}
		}
		return momento;
	}

	/**
	 * @return The outstanding momentos of the owner.
	 */
	public static Collection<Response> getMomentos(Object owner) {
		List<Response> momentos = new LinkedList<>();
		momentos_c.forEach(m -> { if (m.owner != null && m.owner.equals(owner)) momentos.add(m); });
		return momentos;
	}

	/**
	 * @return true if this response answers the request of the momento; by default, when they share the request id.
	 */
	protected boolean isAnswerTo(Response momento) {
		return requestId != null && requestId.equals(momento.requestId);
	}

	/**
	 * @return A new momento: a copy of this template with a new request id, its own query tags and outcome; it is
	 * outstanding once its request is sent (see {@link #startProgressTracker}), until discarded.
	 */
	@Override
	public Object clone() {
		try {
			Response momento = (Response) super.clone();
			momento.requestId = requestCounter_c.incrementAndGet();
			momento.queryHeaderTags = new LinkedList<>(queryHeaderTags);
			momento.queryBodyTags = new LinkedList<>(queryBodyTags);
			momento.outcome = new Outcome();
			momento.isSeriesStopped = false;
			momento.serverResponse = null;
			momento.progressTracker = null;
			momento.invalidRequestCondition = null;

			if (logger_c.isDebugEnabled()) logger_c.debug("Momento {} {} created for {}", momento.getClass().getSimpleName(), momento.requestId, getOwnerClassName());
			return momento;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the request state of the momento into this response.
	 *
	 * @param momento The momento; nothing is copied if null.
	 * @return This response.
	 */
	public Response copy(Response momento) {
		if (momento != null) {
			this.owner = momento.owner;
			this.requestId = momento.requestId;
			this.endpointUrl = momento.endpointUrl;
			this.queryHeaderTags = new LinkedList<>(momento.queryHeaderTags);
			this.queryBodyTags = new LinkedList<>(momento.queryBodyTags);
			this.isSeriesStopped = momento.isSeriesStopped;
		}
		return this;
	}

	/**
	 * Ends the request: stops its progress tracker and removes the momento from the outstanding ones.
	 */
	public void discard() {
		ProgressTracker<Response> tracker = progressTracker;
		if (tracker != null) {
			tracker.cancel(true);
			progressTracker = null;
		}
		if (momentos_c.remove(this) && logger_c.isDebugEnabled()) {
			logger_c.debug("Momento {} {} discarded", getClass().getSimpleName(), requestId);
		}
	}

	/**
	 * Registers the momento as outstanding, its request being sent, and starts (or restarts) tracking it for a timeout.
	 *
	 * @param progressBar The progress bar to advance, or null for none (as for the further pages of a search).
	 * @param timeoutHandler Called with this momento if no response arrives in time.
	 * @param timeoutInMs The timeout; no tracking if not positive.
	 * @return true if the request may be sent; false if this is a template, not a momento (see {@link #postInvalidRequestCondition()}).
	 */
	public Boolean startProgressTracker(ProgressBar progressBar, Consumer<Response> timeoutHandler, long timeoutInMs) {
		Boolean success = false;
		if (requestId == null) {
			invalidRequestCondition = "Request not sent: it is not a request of its own (" + getClass().getSimpleName() + ")";
		} else {
			if (!momentos_c.contains(this)) momentos_c.add(this);
			ProgressTracker<Response> tracker = progressTracker;
			if (tracker != null) {
				tracker.cancel(true);
			}
			progressTracker = null;
			if (timeoutInMs > 0L) {
				progressTracker = new ProgressTracker<>(progressBar, timeoutInMs, timeoutHandler, this);
				progressTracker.start();
			}
			success = true;
		}
		return success;
	}

	/**
	 * @return Why the request could not be sent.
	 */
	public String postInvalidRequestCondition() {
		return Strings.isNotBlank(invalidRequestCondition) ? invalidRequestCondition : "Request not sent";
	}
	//#endregion

	//#region Request state
	public Object getOwner() {
		return owner;
	}

	public String getOwnerClassName() {
		return owner == null ? "none" : owner.getClass().getSimpleName();
	}

	/**
	 * @return The id of the request, or null for a template.
	 */
	public Integer getRequestId() {
		return requestId;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	/**
	 * @return The request parameters (modifiable).
	 */
	public LinkedList<QueryTagRecord> getQueryHeaderTags() {
		return queryHeaderTags;
	}

	/**
	 * @return The request body fields (modifiable).
	 */
	public LinkedList<QueryTagRecord> getQueryBodyTags() {
		return queryBodyTags;
	}

	/**
	 * Marks whether the series of requests (the pages of a search) is stopped, by a failure, timeout or cancellation.
	 */
	public void setIsSeriesStopped(Boolean isSeriesStopped) {
		this.isSeriesStopped = Boolean.TRUE.equals(isSeriesStopped);
	}

	protected Boolean isSeriesStopped() {
		return isSeriesStopped;
	}
	//#endregion

	//#region Response state
	/**
	 * @return The outcome of the request; never null.
	 */
	public Outcome getOutcome() {
		return outcome;
	}

	/**
	 * @return The response received for this momento, or null.
	 */
	public Response getServerResponse() {
		return serverResponse;
	}

	public void setServerResponse(Response serverResponse) {
		this.serverResponse = serverResponse;
	}

	public void setRequestRateLimit(Integer requestRateLimit) {
		this.requestRateLimit = requestRateLimit;
	}

	public void setRequestRateLimitRemaining(Integer requestRateLimitRemaining) {
		this.requestRateLimitRemaining = requestRateLimitRemaining;
	}

	/**
	 * @return A one-line summary of the outcome, e.g. "Status: 200 (OK); requests remaining: 998 of 1000".
	 */
	public String getStatusSummary() {
		StringBuilder sb = new StringBuilder("Status: ").append(outcome.getStatus());
		if (Strings.isNotBlank(outcome.getError())) {
			sb.append(" (").append(outcome.getError()).append(")");
		}
		if (Strings.isNotBlank(outcome.getMessage())) {
			sb.append(": ").append(outcome.getMessage());
		}
		if (requestRateLimitRemaining != null && requestRateLimitRemaining >= 0) {
			sb.append("; requests remaining: ").append(requestRateLimitRemaining);
			if (requestRateLimit != null && requestRateLimit >= 0) {
				sb.append(" of ").append(requestRateLimit);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the message of an error reply (FDC: {"status", "error", "message"}).
	 */
	@JsonSetter("message")
	protected void setReplyMessage(String message) {
		outcome.setMessage(message);
	}

	/**
	 * Reads the error of an error reply: a reason text (FDC), or an object {code, message} (api.data.gov).
	 */
	@JsonSetter("error")
	protected void setReplyError(JsonNode error) {
		if (error != null) {
			if (error.isObject()) {
				outcome.setError(error.path("code").asText(""));
				outcome.setMessage(error.path("message").asText(""));
			} else if (!error.isNull()) {
				outcome.setError(error.asText());
			}
		}
	}
	//#endregion
}
