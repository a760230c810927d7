package org.prisavel.cuttingboard.model.diet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.prisavel.cuttingboard.utility.language.Lit;

/**
 * The user's level of physical activity (preference "ActivityLevel"); it selects the calorie DRI.
 */
public enum ActivityLevelEnum {
	active_c(Lit.activityActive_c),
	moderatelyActive_c(Lit.activityModeratelyActive_c),
	sedentary_c(Lit.activitySedentary_c);

	private final String descriptor;

	private static final Set<String> activityLevels_c;

	static {
		Set<String> levels = new LinkedHashSet<>();
		for (ActivityLevelEnum e : values())
			levels.add(e.descriptor);
		activityLevels_c = Collections.unmodifiableSet(levels);
	}

	ActivityLevelEnum(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * @param descriptor activity level name (case ignored)
	 * @return the activity level so named; sedentary if the name is unknown
	 */
	public static ActivityLevelEnum get(String descriptor) {
		ActivityLevelEnum level = sedentary_c;
		for (ActivityLevelEnum e : values())
			if (e.descriptor.equalsIgnoreCase(descriptor))
				level = e;
		return level;
	}

	/**
	 * @return the names of the activity levels
	 */
	public static Set<String> getActivityLevels() {
		return activityLevels_c;
	}
}
