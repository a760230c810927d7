package org.prisavel.cuttingboard.interfaces.operation;

import java.text.MessageFormat;
import java.util.List;

import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bulk-load lifecycle of a managed-object type: provisioning from files when the database is new (green field),
 * otherwise import from the database.
 */
public interface Managed extends Named {

	default String getTitle() {
		return getClass().getSimpleName();
	}

	default Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}

	/**
	 * Load the managed objects of this type.
	 * @param greenField True if the database is new and must be provisioned
	 */
	default void load(Boolean greenField) {
		if (!greenField) {
			importFromDb();
		} else if (getLogger().isDebugEnabled()) {
			getLogger().debug("No provisioning defined for {}s", getTitle());
		}
	}

	/**
	 * Take up the managed objects of this type that are already in the database.
	 */
	default void importFromDb() {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Number of {}s imported from database is {}", getTitle(), DbGraphIf.getNumberInDb(getClass()));
		}
	}

	/**
	 * Make the managed objects, created in the current transaction, persistent.
	 * @param ms managed objects exported
	 */
	default void exportToDb(List<? extends Managed> ms) {
		if (ms.isEmpty()) {
			if (getLogger().isDebugEnabled()) getLogger().debug("No {}s to export to database", getTitle());
		} else {
			DbGraphIf.getInstance().commitTransaction();
			if (getLogger().isDebugEnabled())
				getLogger().debug(MessageFormat.format(TextI18n.getString("Controller.EXPORTED_TO_DATABASE"), getTitle(), ms.size(),
						DbGraphIf.getNumberInDb(ms.get(0).getClass())));
		}
	}
}
