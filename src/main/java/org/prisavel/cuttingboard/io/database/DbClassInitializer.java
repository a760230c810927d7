package org.prisavel.cuttingboard.io.database;

import com.syncleus.ferma.ClassInitializer;

/**
 * Ferma class initializer for the application's frames: gives Ferma the frame class (stored as "ferma_type")
 * and the callback that initializes the properties of a newly created vertex or edge.
 *
 * @param <C> frame class
 */
public abstract class DbClassInitializer<C> implements ClassInitializer<C> {

	private final Class<C> type;

	public DbClassInitializer(final Class<C> type) {
		this.type = type;
	}

	@Override
	public Class<C> getInitializationType() {
		return type;
	}

	/**
	 * Invoked by Ferma right after the element of the frame has been added to the graph.
	 * @param frame the newly created frame
	 */
	@Override
	public abstract void initalize(C frame);
}
