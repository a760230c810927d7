package org.prisavel.cuttingboard.model.keywords;

import org.prisavel.cuttingboard.utility.language.Lit;

/**
 * Keyword with an explicit plural form (foods and food units).
 */
public abstract class PluralizableKeyword extends Keyword {

	/**
	 * @return the stored plural, or "" if none
	 */
	public String getPlural() {
		String plural = getProperty("plural");
		return plural == null ? "" : plural;
	}

	public void setPlural(String plural) {
		setProperty("plural", plural);
	}

	/**
	 * @return the plural as shown and exported: blank if none, Lit.uiUncounted_c if the descriptor has no plural form
	 */
	public String getPluralUi() {
		String plural = getPlural().strip();
		return Lit.uiUncounted_c.equalsIgnoreCase(plural) ? Lit.uiUncounted_c : plural;
	}
}
