package org.prisavel.cuttingboard.io.database.vertex;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.List;

import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.model.diet.Population;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the dietary reference intake (DRI) vertices, each of which owns the population it applies to.
 */
public abstract class DbDriVertex extends DbVertex {

	private static final Class<DbDriVertex> class_c = (Class<DbDriVertex>) MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * @param cls DRI class
	 * @param p population
	 * @return the DRI vertex of the class that owns the population, or null if there is none
	 */
	protected static <V extends DbDriVertex> V getDriObject(final Class<V> cls, final Population p) {
		V dri = null;
		if (cls != null && p != null) {
			final List<? extends DbVertex> owners = DbGraphIf.getOwners(cls, p);
			if (owners != null && !owners.isEmpty()) {
				dri = cls.cast(owners.get(0));
			} else { // a population of its own (the user's): the DRI of the population it belongs to
				for (final V d : DbVertex.getAll(cls)) {
					final Population dp = d.getPossession(Population.class);
					if (dri == null && dp != null && p.belongsTo(dp)) {
						dri = d;
					}
				}
			}
		} else {
			if (logger_c.isErrorEnabled())
				logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "cls", Utility.out(cls),
						"p", Utility.out(p)));
		}
		return dri;
	}
}
