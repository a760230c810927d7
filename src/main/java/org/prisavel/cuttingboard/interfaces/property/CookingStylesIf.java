package org.prisavel.cuttingboard.interfaces.property;

import java.util.LinkedHashSet;

/**
 * Set of cooking-style keyword names held by a data request.
 */
public interface CookingStylesIf {

	LinkedHashSet<String> getCookingStyles();

	void setCookingStyles(LinkedHashSet<String> cookingStyles);
}
