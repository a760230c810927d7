package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.KeywordData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Rating.
 */
@GraphElement
public class Rating extends Tag {

	/** The Constant class_c. */
	public static final Class<Rating> class_c = (Class<Rating>) MethodHandles.lookup().lookupClass();

	/** The Constant className_c. */
	public static final String className_c = class_c.getName();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	/** The Constant logger_c. */
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** The Constant dbInitializer_c. */
	private static final ClassInitializer<Rating> dbInitializer_c = new DbClassInitializer<Rating>(Rating.class) {

		@Override
		public void initalize(Rating frame) {
			frame.setDescriptor(title_c);
			frame.setSuperClass(Keyword.className_c);
			// New ratings start with value 0 until an alternate sets one.
			frame.setProperty("value", 0);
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
		return other instanceof Rating && getDescriptor().equals(((Rating) other).getDescriptor());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.prisavel.cuttingboard.model.keywords.Tag#createDataRequest()
	 */
	@Override
	public KeywordData createDataRequest() {
		KeywordData dr = new KeywordData();
		dr.setMoClass(class_c);
		// A frame without an element gets only its class set, so it carries no descriptor or
		// value.
		if (getElement() != null) {
			setDataRequest(dr);
			dr.setDescriptor(getDescriptor());
			dr.setOldDescriptor(getDescriptor());
			// The numeric value travels as text in the alternate field, the same field create and
			// update parse back.
			dr.setAlternate(getValue().toString());
		}
		return dr;
	}

	/**
	 * Gets the data request.
	 *
	 * @return the data request
	 */
	@Override
	public <D extends DataRequestIf> D getDataRequest() {
		return (D) super.getDataRequest();
	}

	/**
	 * Update descriptor.
	 *
	 * @param descriptor the descriptor
	 * @return the boolean
	 */
	public Boolean updateDescriptor(String descriptor) {
		Boolean success = false;

		if (descriptor != null) {
			success = setDescriptor(descriptor);
		}

		return success;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public Integer getValue() {
		Integer r = getProperty("value");
		// A missing property reads as 0, so getValue never returns null.
		return r != null ? r : 0;
	}

	/**
	 * Sets the value.
	 *
	 * @param value the new value
	 */
	public void setValue(Integer value) {
		this.setProperty("value", value);
	}

	/**
	 * Gets the alternates displayable.
	 *
	 * @return the alternates displayable
	 */
	@Override
	public String getAlternatesDisplayable() {
		Integer value = getValue();
		return value == null ? "" : getValue().toString();
	}

	/**
	 * Gets the alternates.
	 *
	 * @return the alternates
	 */
	@Override
	public Set<String> getAlternates() {
		return new HashSet<String>(Arrays.asList(getValue().toString()));
	}

	/**
	 * Gets the default selectable value.
	 *
	 * @return the default selectable value
	 */
	public static String getDefaultSelectableValue() {
		Set<String> rs = getSelectableValues();
		// The set sorts as text, so "10 (Poor)" comes before "2 (Good)". "No judgement" is used
		// only when no rating exists.
		return rs.isEmpty() ? "No judgement" : rs.iterator().next();
	}

	/**
	 * Gets the selectable value.
	 *
	 * @return the selectable value
	 */
	public String getSelectableValue() {
		String presentable = getDescriptor();
		Integer v = getValue();
		if (v != null) {
			// The value is always present, so the value 3 with descriptor "Good" gives "3 (Good)".
			presentable = v.toString() + " (" + presentable + ")";
		}
		return presentable;
	}

	/**
	 * Gets the selectable values.
	 *
	 * @return the selectable values
	 */
	public static Set<String> getSelectableValues() {
		// The TreeSet sorts the strings and drops duplicates. Blank strings are skipped.
		Set<String> rs = new TreeSet<String>();
		getAll().forEach(r -> {
			String s = r.getSelectableValue();
			if (!s.isBlank()) {
				rs.add(s);
			}
		});
		return rs;
	}

	/**
	 * Creates the.
	 *
	 * @return the rating
	 */
	private static Rating create() {
		Rating r = DbVertex.create(dbInitializer_c);
		return r;
	}

	/**
	 * Creates the.
	 *
	 * @param descriptor the descriptor
	 * @return the rating
	 */
	public static Rating create(String descriptor) {
		Rating r = null;
		if (descriptor != null) {
			// Ratings are looked up and stored under the capitalized, stripped descriptor, so
			// "good" and "Good" reach one vertex. A null descriptor is logged and yields null.
			String nameCap = LanguageReference.capitalize(descriptor.strip());
			if ((r = get(nameCap)) == null) {
				r = create();
				r.setDescriptor(nameCap);
			}
		} else {
			if (logger_c.isErrorEnabled()) {
				logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "descriptor"));
			}
		}
		return r;
	}

	/**
	 * Creates the.
	 *
	 * @param descriptor the descriptor
	 * @param alternate  the alternate
	 * @return the rating
	 */
	private static Rating create(String descriptor, String alternate) {
		Rating r = create(descriptor);
		if (r != null && Strings.isNotBlank(alternate)) {
			// parseInt throws NumberFormatException on non-numeric text such as "five". A blank
			// alternate leaves the value as it was, which is 0 for a new rating.
			Integer value = Integer.parseInt(alternate);
			r.setValue(value);
		}
		return r;
	}

	/**
	 * Creates the.
	 *
	 * @param dr the dr
	 * @return the rating
	 */
	public static Rating create(MoData dr) {
		Rating r = create(dr.getDescriptor(), dr.getAlternate());
		if (r != null) {
			r.save();
		}
		return r;
	}

	/**
	 * Update.
	 *
	 * @param dataRequest the data request
	 * @return the boolean
	 */
	@Override
	public <D extends DataRequestIf> Boolean update(D dataRequest) {
		Boolean success = true;
		if (dataRequest instanceof MoData dr) {
			String descriptor = dr.getDescriptor();
			if (descriptor != null) {
				String d = descriptor.strip();
				// The comparison ignores case, so changing only the case skips the rename. A
				// renamed descriptor is stripped but not capitalized, unlike in create.
				if (!d.equalsIgnoreCase(getDescriptor())) {
					success = setDescriptor(d);
					if (!success && logger_c.isErrorEnabled()) {
						logger_c.error(
								MessageFormat.format(TextI18n.getString("ManagedObject.UPDATE_FAILURE"), class_c,
										Utility.out(descriptor), "Unable to set descriptor"));
					}
				}
				// The value is set and saved only after the descriptor step succeeds. A failed
				// rename returns false and saves nothing.
				if (success) {
					String alternate = dr.getAlternate();
					if (Strings.isNotBlank(alternate)) {
						// A non-numeric alternate throws out of update instead of returning false.
						Integer value = Integer.parseInt(alternate);
						setValue(value);
					}
					success = save();
				}
			} else {
				if (logger_c.isErrorEnabled()) {
					logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
							"descriptor", Utility.out(descriptor)));
				}
				success = false;
			}
		} else {
			// Anything other than MoData is rejected without changes.
			success = false;
		}

		return success;
	}

	/**
	 * Gets the closest.
	 *
	 * @param keywordName the keyword name
	 * @return the closest
	 */
	public static Rating getClosest(String keywordName) {
		Rating r = get(keywordName);
		if (r == null) {
			String singular = Inflector.getInstance().singularize(keywordName);
			r = get(singular);
		}
		return r;
	}

	/**
	 * Gets the.
	 *
	 * @param descriptor the descriptor
	 * @return the rating
	 */
	public static Rating get(String descriptor) {
		return DbGraphIf.get(Rating.class, descriptor);
	}

	/**
	 * Gets the via value.
	 *
	 * @param value the value
	 * @return the via value
	 */
	public static Rating getViaValue(Integer value) {
		// This finds the rating by its numeric value property, not by its descriptor.
		return get(Rating.class, "value", value);
	}

	/**
	 * Gets the all.
	 *
	 * @return the all
	 */
	public static Collection<? extends Rating> getAll() {
		return DbVertex.getAll(Rating.class);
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

	/**
	 * Export essence xml.
	 *
	 * @throws Exception the exception
	 */
	@Override
	public void exportEssenceXml() throws Exception {
		createStartElement("", "", "item", XmlAbled.twoTabs_c, XmlAbled.noEol_c);
		createNodeCompact("name", getDescriptor());

		Integer value = getValue();
		// The value is never null, so an alternate node is always written, even for 0.
		if (value != null) {
			createNodeCompact("alternate", value.toString());
		}
		createEndElement("", "", "item", XmlAbled.noTab_c, XmlAbled.oneEol_c);
	}
}
