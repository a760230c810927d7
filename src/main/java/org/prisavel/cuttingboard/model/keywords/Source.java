package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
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
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Source.
 */
@GraphElement
public final class Source extends Tag {

	/** The Constant class_c. */
	public static final Class<Source> class_c = (Class<Source>) MethodHandles.lookup().lookupClass();

	/** The Constant className_c. */
	public static final String className_c = class_c.getName();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	/** The Constant logger_c. */
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** The Constant dbInitializer_c. */
	private static final ClassInitializer<Source> dbInitializer_c = new DbClassInitializer<Source>(Source.class) {

		@Override
		public void initalize(Source frame) {
			frame.setDescriptor(title_c);
			frame.setSuperClass(Keyword.className_c);
			// New sources hold an empty alternate rather than no property. exportEssenceXml treats
			// that empty string as absent.
			frame.setAlternate("");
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
		return other instanceof Source && getDescriptor().equals(((Source) other).getDescriptor());
	}

	/**
	 * Gets the alternates displayable.
	 *
	 * @return the alternates displayable
	 */
	@Override
	public String getAlternatesDisplayable() {
		String a = getAlternate();
		// An absent alternate is shown as an empty string.
		return a == null ? "" : a;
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

		String alternate = getAlternate();
		// Blank alternates, including the initial "", are left out of the XML item.
		if (Strings.isNotBlank(alternate)) {
			createNodeCompact("alternate", alternate);
		}
		createEndElement("", "", "item", XmlAbled.noTab_c, XmlAbled.oneEol_c);
	}

	/**
	 * Creates a data request.
	 *
	 * @return the key data
	 */
	@Override
	public KeywordData createDataRequest() {
		KeywordData dr = new KeywordData();
		dr.setMoClass(class_c);
		// A frame without an element gets only its class set.
		if (getElement() != null) {
			setDataRequest(dr);
			dr.setDescriptor(getDescriptor());
			dr.setOldDescriptor(getDescriptor());
			// The alternate is passed on as stored, which may be null or "".
			dr.setAlternate(getAlternate());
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
	 * Gets the alternate.
	 *
	 * @return the alternate
	 */
	public String getAlternate() {
		return getProperty("alternate");
	}

	/**
	 * Sets the alternate.
	 *
	 * @param alt the new alternate
	 */
	public void setAlternate(String alt) {
		setProperty("alternate", alt);
	}

	/**
	 * Creates the.
	 *
	 * @return the source
	 */
	private static Source create() {
		return DbVertex.create(dbInitializer_c);
	}

	/**
	 * Creates the.
	 *
	 * @param descriptor the descriptor
	 * @return the source
	 */
	public static Source create(String descriptor) {
		Source s = null;
		if (descriptor != null) {
			// The descriptor is stripped but not capitalized, so lookups here are case-sensitive.
			// A null descriptor is logged and yields null.
			String n = descriptor.strip();
			if ((s = get(n)) == null) {
				s = create();
				s.setDescriptor(n);
			}
		} else {
			if (logger_c.isErrorEnabled()) {
				logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "descriptor"));
			}
		}
		return s;
	}

	/**
	 * Creates the.
	 *
	 * @param descriptor the descriptor
	 * @param alternate  the alternate
	 * @return the source
	 */
	private static Source create(String descriptor, String alternate) {
		Source s = create(descriptor);
		// A blank alternate keeps whatever an existing source already has, so create cannot clear
		// it.
		if (s != null && Strings.isNotBlank(alternate)) {
			s.setAlternate(alternate);
		}
		return s;
	}

	/**
	 * Creates the.
	 *
	 * @param dr the dr
	 * @return the source
	 */
	public static Source create(MoData dr) {
		Source s = create(dr.getDescriptor(), dr.getAlternate());
		if (s != null) {
			s.save();
		}
		return s;
	}

	/**
	 * Updates from an instance of a data request.
	 *
	 * @param dataRequest the data request
	 * @return true, if successful
	 */
	@Override
	public <D extends DataRequestIf> Boolean update(D dataRequest) {
		Boolean success = true;
		if (dataRequest instanceof MoData dr) {
			String descriptor = dr.getDescriptor();
			if (descriptor != null) {
				String d = descriptor.strip();
				// The comparison ignores case, so changing only the case skips the rename and
				// keeps the old spelling.
				if (!d.equalsIgnoreCase(getDescriptor())) {
					success = setDescriptor(d);
					if (!success && logger_c.isErrorEnabled()) {
						logger_c.error(
								MessageFormat.format(TextI18n.getString("ManagedObject.UPDATE_FAILURE"), class_c,
										Utility.out(descriptor), "Unable to set descriptor"));
					}
				}
				// The alternate and the save are reached only after the descriptor step succeeds.
				// A failed rename returns false unsaved.
				if (success) {
					String alternate = dr.getAlternate();
					// A blank alternate keeps the current one, so update cannot clear an
					// alternate.
					if (Strings.isNotBlank(alternate)) {
						setAlternate(alternate);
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
	public static Source getClosest(String keywordName) {
		Source s = get(keywordName);
		if (s == null) {
			// The exact name is tried first. The singular form is only a fallback.
			String singular = Inflector.getInstance().singularize(keywordName);
			s = get(singular);
		}
		return s;
	}

	/**
	 * Gets the.
	 *
	 * @param keywordName the keyword name
	 * @return the source
	 */
	public static Source get(String keywordName) {
		// class_c is the same class object as Source.class, so this matches the other tags'
		// lookups.
		return DbGraphIf.get(class_c, keywordName);
	}

	/**
	 * Gets the all.
	 *
	 * @return the all
	 */
	private static Collection<? extends Source> getAll() {
		return DbVertex.getAll(Source.class);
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
