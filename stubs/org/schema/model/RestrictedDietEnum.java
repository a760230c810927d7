// Stand-in for org.schema.model.RestrictedDietEnum of the weedow schema-org-java library (not served by Maven Central).
package org.schema.model;

/**
 * The members of the schema.org RestrictedDiet enumeration.
 */
public enum RestrictedDietEnum implements RestrictedDiet {
	DiabeticDiet,
	GlutenFreeDiet,
	HalalDiet,
	HinduDiet,
	KosherDiet,
	LowCalorieDiet,
	LowFatDiet,
	LowLactoseDiet,
	LowSaltDiet,
	VeganDiet,
	VegetarianDiet;

	/**
	 * @param name A member name or a schema.org URL ending with it, e.g. "https://schema.org/GlutenFreeDiet".
	 * @return The member, or null if the name is not one of them.
	 */
	public static RestrictedDietEnum from(String name) {
		RestrictedDietEnum member = null;
		if (name != null) {
			String n = name.strip().replaceFirst("^.*[/:]", "");
			for (RestrictedDietEnum e : values()) {
				if (e.name().equalsIgnoreCase(n)) {
					member = e;
					break;
				}
			}
		}
		return member;
	}
}
