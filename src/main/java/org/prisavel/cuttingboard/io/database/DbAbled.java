package org.prisavel.cuttingboard.io.database;

import java.util.List;
import java.util.stream.Collectors;

import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.slf4j.Logger;

/**
 * Shared contract of the persistent graph elements (vertices and links): identity, logging,
 * transaction shortcuts and default descriptors.
 */
public interface DbAbled {

	String getTitle();

	Logger getLogger();

	String getDescriptor();

	Boolean setDescriptor(String descriptor);

	/**
	 * Commit the managed graph's current transaction if it is open; does nothing otherwise.
	 * @return True if a commit was issued
	 */
	default Boolean commit() {
		Boolean success = true;
		if (DbGraphIf.isOpen()) {
			DbGraphIf.getInstance().commitTransaction();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Rollback the managed graph's current transaction if it is open; does nothing otherwise.
	 * @return True if a rollback was issued
	 */
	default Boolean rollback() {
		Boolean success = true;
		if (DbGraphIf.isOpen()) {
			DbGraphIf.getInstance().rollbackTransaction();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * @return a unique descriptor for a new instance of this element's class
	 */
	default String getDefaultDescriptor() {
		return getDefaultDescriptor(getClass().getSimpleName());
	}

	/**
	 * @return the user's part of a demarcated descriptor, else the whole descriptor
	 */
	default String getUserDescriptor() {
		final String descriptor = getDescriptor();
		return (descriptor != null && DemarcatedDescriptor.isDelimited(descriptor))
				? DemarcatedDescriptor.extract(descriptor).userTag()
				: descriptor;
	}

	/**
	 * @param classSimpleName simple name of the element's class
	 * @return a unique descriptor for a new instance of the named class
	 */
	static String getDefaultDescriptor(final String classSimpleName) {
		return DemarcatedDescriptor.delimit(null, classSimpleName);
	}

	/**
	 * @param c class of the vertices
	 * @return all the vertices of the class, ordered by descriptor (case-insensitive)
	 */
	static List<DbAbled> getAll(final Class<?> c) {
		final List<?> all = DbVertex.getAll(c);
		return (all == null) ? null : all.stream().map(DbAbled.class::cast).collect(Collectors.toList());
	}

	/**
	 * @param c class of the vertices
	 * @return all the vertices of the class, sorted by descriptor
	 */
	static List<DbAbled> getAllSorted(final Class<?> c) {
		final List<?> all = DbGraphIf.getAllSortedBy(c, "descriptor");
		return (all == null) ? null : all.stream().map(DbAbled.class::cast).collect(Collectors.toList());
	}
}
