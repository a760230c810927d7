package org.prisavel.cuttingboard.io.database.link;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the ordered links: the position of a link among its siblings is held in its "index" property.
 */
public class DbIndexedLink extends DbLink {

	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	public Integer getIndex() {
		return getProperty("index");
	}

	public void setIndex(Integer index) {
		this.setProperty("index", index);
	}
}
