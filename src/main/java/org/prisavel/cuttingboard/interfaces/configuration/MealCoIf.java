package org.prisavel.cuttingboard.interfaces.configuration;

import java.time.Instant;
import java.time.ZoneId;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.MessageIf;
import org.slf4j.Logger;

/**
 * Meal configuration seen by the user interface, shared by Meal and MealData.
 */
public interface MealCoIf {

	Logger getLogger();

	String getDescriptor();

	Integer getServingsCount();

	Instant getStartTime();

	String getLocalStartTimestamp();

	ZoneId getZoneId();

	String getRecurrenceRule();

	/**
	 * A meal is valid when it has a descriptor (a new meal's placeholder is none).
	 *
	 * @param notify Notify the user if the meal is not valid
	 * @return True if valid
	 */
	default Boolean isValid(Boolean notify) {
		Boolean valid = Strings.isNotBlank(DemarcatedDescriptor.extract(getDescriptor()).userTag()); // not a new one's placeholder
		if (!valid && notify) {
			UiUtility.issueUserAlertMissingItem(MessageIf.udDetailTagMissingItemM_c, Meal.title_c, "descriptor");
		}
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Meal {} valid = {}", getDescriptor(), valid);
		}
		return valid;
	}
}
