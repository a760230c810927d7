package org.prisavel.cuttingboard.utility.language;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the externalized (translatable) texts of the application.
 */
public final class TextI18n {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<TextI18n> class_c = (Class<TextI18n>) MethodHandles.lookup().lookupClass();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** The base name of the message bundle. */
	private static final String bundleName_c = class_c.getPackageName() + ".messages";

	private static final ResourceBundle resourceBundle_c = ResourceBundle.getBundle(bundleName_c);

	private TextI18n() { }

	/**
	 * The text for a key.
	 *
	 * @return the text, or '!'+key+'!' when the key is missing
	 */
	public static String getString(String key) {
		try {
			return resourceBundle_c.getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			if (logger_c.isWarnEnabled()) logger_c.warn("Missing text for key {}", key);
			return '!' + key + '!';
		}
	}

	/**
	 * The text for a key with its arguments filled in.
	 */
	public static String getString(String key, Object... arguments) {
		String pattern = getString(key);
		return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
	}
}
