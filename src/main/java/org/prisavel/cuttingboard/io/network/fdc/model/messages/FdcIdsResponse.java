package org.prisavel.cuttingboard.io.network.fdc.model.messages;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodItem;

/**
 * A request for several FDC foods by id (GET /foods?fdcIds=...&amp;format=full) and the food records received.
 */
public class FdcIdsResponse extends Response {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<FdcIdsResponse> class_c = (Class<FdcIdsResponse>) MethodHandles.lookup().lookupClass();

	private List<FoodItem> foods;
	private String requestedFdcIds;

	/**
	 * Creates a request template for the owner.
	 */
	public FdcIdsResponse(Object owner) {
		super(owner);
		this.foods = null;
		this.requestedFdcIds = null;
	}

	/**
	 * Creates the response holding the food records received.
	 */
	public FdcIdsResponse(List<FoodItem> foods) {
		super();
		this.foods = foods;
		this.requestedFdcIds = null;
	}

	@Override
	public FdcIdsResponse copy(Response momento) {
		super.copy(momento);
		if (momento instanceof FdcIdsResponse f) {
			this.requestedFdcIds = f.requestedFdcIds;
		}
		return this;
	}

	/**
	 * @return The food records received, or null if none.
	 */
	public List<FoodItem> getFoods() {
		return foods;
	}

	public Integer getNumFoods() {
		return foods == null ? 0 : foods.size();
	}

	/**
	 * @param requestedFdcIds The FDC ids requested, comma-separated.
	 */
	public void setRequestedFdcIds(String requestedFdcIds) {
		this.requestedFdcIds = requestedFdcIds;
	}

	@Override
	public String getStatusSummary() {
		return super.getStatusSummary() + "; foods: " + getNumFoods() + (requestedFdcIds != null ? " of [" + requestedFdcIds + "]" : "");
	}
}
