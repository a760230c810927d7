package org.prisavel.cuttingboard.utility;

import java.util.Collection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Unique descriptors for objects whose user-given descriptor need not be unique (ingredients, servings, substitutes).
 * A demarcated descriptor is the user tag followed by a mark that holds the class title and a unique id:
 * {@code "Chicken soup⟦Serving·1f3a9c0d2b7e⟧"}. The user tag can be recovered from it.
 */
public interface DemarcatedDescriptor {

	/** The start of the demarcation. */
	String start_c = "\u27E6";

	/** The separator of the title and the unique id. */
	String separator_c = "\u00B7";

	/** The end of the demarcation. */
	String end_c = "\u27E7";

	/** A demarcated descriptor: user tag, title, unique id. */
	Pattern pattern_c = Pattern.compile("(?s)^(.*)" + start_c + "([^" + start_c + end_c + "]*)" + separator_c + "([^" + start_c + end_c + "]*)" + end_c + "$");

	/**
	 * @return the user's part of the descriptor
	 */
	String userTag();

	/**
	 * A descriptor split into its parts; an undemarcated descriptor is all user tag.
	 */
	record ParsedDescriptor(String userTag, String title, String uniqueId) implements DemarcatedDescriptor { }

	/**
	 * A new unique descriptor for the user tag (may be null) and the class title.
	 */
	static String delimit(String userTag, String title) {
		return (userTag == null ? "" : userTag.strip()) + start_c + (title == null ? "" : title) + separator_c + createUniqueId() + end_c;
	}

	/**
	 * A new unique descriptor with the user tag and title of the given one.
	 */
	static String redelimit(String descriptor) {
		ParsedDescriptor pd = extract(descriptor);
		return delimit(pd.userTag(), pd.title());
	}

	static boolean isDelimited(String descriptor) {
		return descriptor != null && pattern_c.matcher(descriptor).matches();
	}

	/**
	 * The parts of a descriptor (an empty user tag for null).
	 */
	static ParsedDescriptor extract(String descriptor) {
		ParsedDescriptor pd;
		Matcher m = descriptor == null ? null : pattern_c.matcher(descriptor);
		if (m != null && m.matches()) {
			pd = new ParsedDescriptor(m.group(1), m.group(2).isEmpty() ? null : m.group(2), m.group(3));
		} else {
			pd = new ParsedDescriptor(descriptor == null ? "" : descriptor, null, null);
		}
		return pd;
	}

	/**
	 * The members as one line for display and editing, separated by ", ".
	 */
	static String toDemarcatedString(Collection<String> members) {
		return members == null ? "" : members.stream().filter(s -> s != null && !s.isBlank()).collect(Collectors.joining(", "));
	}

	private static String createUniqueId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}
}
