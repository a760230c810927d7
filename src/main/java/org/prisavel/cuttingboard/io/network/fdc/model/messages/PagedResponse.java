package org.prisavel.cuttingboard.io.network.fdc.model.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A response delivered in pages: the page reply fields {totalHits, currentPage, totalPages} and the request state
 * (the page to request, and whether all pages are wanted).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class PagedResponse extends Response {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<PagedResponse> class_c = (Class<PagedResponse>) MethodHandles.lookup().lookupClass();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	@JsonProperty("totalHits")
	private Integer totalHits;

	@JsonProperty("currentPage")
	private Integer currentPage;

	@JsonProperty("totalPages")
	private Integer totalPages;

	private Integer pageNumber;
	private Boolean showAllHits;

	protected PagedResponse() {
		this(null);
	}

	protected PagedResponse(Object owner) {
		super(owner);
		this.pageNumber = 1;
		this.showAllHits = false;
	}

	/**
	 * Assesses whether this page completes the series requested by the momento; if not, the momento is advanced to
	 * the next page.
	 *
	 * @param retrievedCount The number of items in this page.
	 * @param momento The momento of the request.
	 * @return true if no further page is to be requested.
	 */
	public Boolean isDone(Integer retrievedCount, PagedResponse momento) {
		Boolean done = true;
		if (momento != null && momento.getShowAllHits() && !momento.isSeriesStopped() && retrievedCount != null && retrievedCount > 0) {
			int page = (currentPage != null && currentPage > 0) ? currentPage : momento.getPageNumber();
			Integer pages = totalPages;
			if (pages == null && totalHits != null) {
				pages = (totalHits + Fdc.maxPageSize_c - 1) / Fdc.maxPageSize_c;
			}
			done = (pages == null || page >= pages);
			if (!done) {
				momento.pageNumber = page + 1;
			}
		}
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Page {} of {} ({} hits, {} retrieved): done = {}", currentPage, totalPages, totalHits, retrievedCount, done);
		}
		return done;
	}

	/**
	 * @return Whether all pages are requested, rather than the first only.
	 */
	public Boolean getShowAllHits() {
		return showAllHits;
	}

	public void setShowAllHits(Boolean showAllHits) {
		this.showAllHits = Boolean.TRUE.equals(showAllHits);
	}

	/**
	 * @return The (1-based) page requested, or the page of this reply.
	 */
	public Integer getPageNumber() {
		return pageNumber;
	}

	@Override
	public PagedResponse copy(Response momento) {
		super.copy(momento);
		if (momento instanceof PagedResponse p) {
			this.pageNumber = p.pageNumber;
			this.showAllHits = p.showAllHits;
		}
		return this;
	}

	@Override
	public String getStatusSummary() {
		StringBuilder sb = new StringBuilder(super.getStatusSummary());
		if (totalHits != null) {
			sb.append("; hits: ").append(totalHits);
			if (totalPages != null && totalPages > 1) {
				sb.append(" (page ").append(currentPage != null ? currentPage : pageNumber).append(" of ").append(totalPages).append(")");
			}
		}
		return sb.toString();
	}
}
