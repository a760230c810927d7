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
 * The Class Occasion.
 */
@GraphElement
public final class Occasion extends Tag {
	/** The Constant class_c. */
	public static final Class<Occasion> class_c = (Class<Occasion>) MethodHandles.lookup().lookupClass();

	/** The Constant className_c. */
	public static final String className_c = class_c.getName();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	/** The Constant logger_c. */
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** The Constant dbInitializer_c. */
	private static final ClassInitializer<Occasion> dbInitializer_c = new DbClassInitializer<Occasion>(Occasion.class) {

		@Override
		public void initalize(Occasion frame) {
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
		// Equality uses the descriptor alone and is case-sensitive, so "Party" and "party" are
		// different occasions.
		return other instanceof Occasion && getDescriptor().equals(((Occasion) other).getDescriptor());
	}

	/**
	 * Creates the.
	 *
	 * @return the occasion
	 */
	private static Occasion create() {
		return DbVertex.create(dbInitializer_c);
	}

	/**
	 * Creates the.
	 *
	 * @param name the name
	 * @return the occasion
	 */
	public static Occasion create(String name) {
		Occasion o = null;
		if (name != null) {
			// Stripping before the lookup makes " Party " reuse the vertex stored as "Party". A
			// null name returns null and creates nothing.
			String n = name.strip();
			if ((o = get(n)) == null) {
				// This vertex is not saved here; only create(MoData) saves.
				o = create();
				o.setDescriptor(n);
			}
		}
		return o;
	}

	/**
	 * Creates the.
	 *
	 * @param dr the dr
	 * @return the occasion
	 */
	public static Occasion create(MoData dr) {
		Occasion o = create(dr.getDescriptor());
		// Null comes back only for a null descriptor. An existing occasion is saved again
		// unchanged.
		if (o != null) {
			o.save();
		}
		return o;
	}

	/**
	 * Gets the closest.
	 *
	 * @param keywordName the keyword name
	 * @return the closest
	 */
	static Occasion getClosest(String keywordName) {
		Occasion o = get(keywordName);
		if (o == null) {
			// The exact name is tried first. The singular form is only a fallback, and the name is
			// not stripped here.
			String singular = Inflector.getInstance().singularize(keywordName);
			o = get(singular);
		}
		return o;
	}

	/**
	 * Gets the.
	 *
	 * @param keywordName the keyword name
	 * @return the occasion
	 */
	public static Occasion get(String keywordName) {
		return DbGraphIf.get(Occasion.class, keywordName);
	}

	/**
	 * Gets the all.
	 *
	 * @return the all
	 */
	public static Collection<? extends Occasion> getAll() {
		return DbVertex.getAll(Occasion.class);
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
