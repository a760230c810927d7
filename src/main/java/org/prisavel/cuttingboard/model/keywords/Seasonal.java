package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Seasonal.
 */
@GraphElement
public final class Seasonal extends Tag {
	/** The Constant class_c. */
	public static final Class<Seasonal> class_c = (Class<Seasonal>) MethodHandles.lookup().lookupClass();

	/** The Constant className_c. */
	public static final String className_c = class_c.getName();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	/** The Constant logger_c. */
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** The Constant dbInitializer_c. */
	public static final ClassInitializer<Seasonal> dbInitializer_c = new DbClassInitializer<Seasonal>(Seasonal.class) {

		@Override
		public void initalize(Seasonal frame) {
			// The class's simple name is only a placeholder descriptor; create(String) replaces it
			// right after the vertex is made.
			frame.setDescriptor(title_c);
			frame.setSuperClass(Keyword.className_c);
		}
	};

	/**
	 * {@inheritDoc}
	 *
	 * @see org.prisavel.cuttingboard.model.keywords.Keyword#getLogger()
	 */
	@Override
	public Logger getLogger() {
		return logger_c;
	}

	/**
	 * Equals.
	 *
	 * @param other the other
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object other) {
		// Equality uses the descriptor alone and is case-sensitive.
		return other instanceof Seasonal && getDescriptor().equals(((Seasonal) other).getDescriptor());
	}

	/**
	 * Creates the.
	 *
	 * @return the seasonal
	 */
	private static Seasonal create() {
		return DbVertex.create(dbInitializer_c);
	}

	/**
	 * Creates the.
	 *
	 * @param name the name
	 * @return the seasonal
	 */
	public static Seasonal create(String name) {
		Seasonal d = null;
		if (name != null) {
			// Stripping before the lookup lets padded names reuse the existing vertex. A null name
			// returns null and creates nothing.
			String n = name.strip();
			if ((d = get(n)) == null) {
				// This vertex is not saved here; only create(MoData) saves.
				d = create();
				d.setDescriptor(n);
			}
		}
		return d;
	}

	/**
	 * Creates the.
	 *
	 * @param dr the dr
	 * @return the seasonal
	 */
	public static Seasonal create(MoData dr) {
		Seasonal s = create(dr.getDescriptor());
		// Null comes back only for a null descriptor. An existing seasonal is saved again
		// unchanged.
		if (s != null) {
			s.save();
		}
		return s;
	}

	/**
	 * Gets the closest.
	 *
	 * @param keywordName the keyword name
	 * @return the closest
	 */
	static Seasonal getClosest(String keywordName) {
		Seasonal d = get(keywordName);
		if (d == null) {
			// The exact name is tried first. The singular form is only a fallback, and the name is
			// not stripped here.
			String singular = Inflector.getInstance().singularize(keywordName);
			d = get(singular);
		}
		return d;
	}

	/**
	 * Gets the.
	 *
	 * @param keywordName the keyword name
	 * @return the seasonal
	 */
	public static Seasonal get(String keywordName) {
		return DbGraphIf.get(Seasonal.class, keywordName);
	}

	/**
	 * Gets the all.
	 *
	 * @return the all
	 */
	public static Collection<? extends Seasonal> getAll() {
		return DbVertex.getAll(Seasonal.class);
	}

	/**
	 * Gets the descriptors.
	 *
	 * @return the descriptors
	 */
	public static List<String> getDescriptors() {
		List<String> tags = getAll().stream().map(t -> t.getDescriptor()).collect(Collectors.toList());
		return tags;
	}
}
