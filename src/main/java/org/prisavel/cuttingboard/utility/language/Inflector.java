package org.prisavel.cuttingboard.utility.language;

import java.lang.invoke.MethodHandles;
import java.text.Normalizer;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * English inflection of words: plural and singular forms, capitalization.
 * Words named uncountable (e.g. rice) keep their form. The rules apply to the last word of a phrase.
 */
public class Inflector {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<Inflector> class_c = (Class<Inflector>) MethodHandles.lookup().lookupClass();

	/** The Constant className_c. */
	public static final String className_c = class_c.getName();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	private static final Pattern lastWord_c = Pattern.compile("^(.*?)([\\p{L}']+)$");
	private static final Pattern wordStart_c = Pattern.compile("(^|[\\s\\-(/\"])(\\p{Ll})");

	/** A replacement rule: the first rule whose expression finds a match is applied. */
	private record Rule(Pattern pattern, String replacement) {
		String apply(String word) {
			Matcher m = pattern.matcher(word);
			return m.find() ? m.replaceFirst(replacement) : null;
		}
	}

	private final List<Rule> plurals = new LinkedList<>();
	private final List<Rule> singulars = new LinkedList<>();
	private final Set<String> uncountables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	private static class SingletonSupport {
		private static final Inflector instance_c = new Inflector();
	}

	public static Inflector getInstance() {
		return SingletonSupport.instance_c;
	}

	private Inflector() {
		initialize();
	}

	// ===== INFLECTION

	/**
	 * The plural form of a word or of the last word of a phrase ("cup" gives "cups", "fluid ounce" gives "fluid ounces").
	 */
	public String pluralize(String word) {
		return inflect(word, plurals);
	}

	/**
	 * The singular form of a word or of the last word of a phrase ("tomatoes" gives "tomato").
	 */
	public String singularize(String word) {
		return inflect(word, singulars);
	}

	private String inflect(String word, List<Rule> rules) {
		if (word == null) return null;
		String text = word.strip();
		if (text.isEmpty() || isUncountable(text)) return text;
		Matcher m = lastWord_c.matcher(text);
		if (!m.matches()) return text;
		String head = m.group(1);
		String last = m.group(2);
		if (isUncountable(last)) return text;
		String lower = last.toLowerCase();
		String inflected = lower;
		for (Rule rule : rules) {
			String result = rule.apply(lower);
			if (result != null) { inflected = result; break; }
		}
		return head + matchCase(last, inflected);
	}

	/** Gives the inflected (lower case) word the case pattern of the original word. */
	private static String matchCase(String original, String inflected) {
		String result = inflected;
		if (original.length() > 1 && original.equals(original.toUpperCase())) {
			result = inflected.toUpperCase();
		} else {
			StringBuilder sb = new StringBuilder(inflected);
			int n = Math.min(original.length(), inflected.length());
			for (int i = 0; i < n; i++) {
				if (Character.isUpperCase(original.charAt(i))) sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
			}
			result = sb.toString();
		}
		return result;
	}

	// ===== UNCOUNTABLES

	/**
	 * Whether the word (or phrase) has no plural form.
	 */
	public boolean isUncountable(String word) {
		return word != null && uncountables.contains(word.strip());
	}

	/**
	 * The uncountable words; the set is live (ignoring case), so removing a word from it makes the word countable again.
	 */
	public Set<String> getUncountables() {
		return uncountables;
	}

	public void addUncountable(String... words) {
		if (words != null) {
			for (String word : words) {
				if (word != null && !word.isBlank()) uncountables.add(word.strip().toLowerCase());
			}
		}
	}

	// ===== CAPITALIZATION

	/**
	 * The text with its first letter in upper case and the rest in lower case ("FLUID OUNCE" gives "Fluid ounce").
	 */
	public String capitalize(String words) {
		if (words == null) return null;
		String result = words.strip();
		if (result.isEmpty()) return result;
		return result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase();
	}

	/**
	 * The text with its first letter in lower case, the rest unchanged.
	 */
	public String decapitalize(String words) {
		if (words == null) return null;
		String result = words.strip();
		if (result.isEmpty()) return result;
		return result.substring(0, 1).toLowerCase() + result.substring(1);
	}

	/**
	 * Every word capitalized, underscores read as spaces ("FLUID_OUNCE" gives "Fluid Ounce").
	 */
	public String titleCase(String words) {
		if (words == null) return null;
		String result = words.replace('_', ' ').strip().replaceAll("\\s+", " ").toLowerCase();
		Matcher m = wordStart_c.matcher(result);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2).toUpperCase()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The text with its first letter in upper case, the rest unchanged ("cup" gives "Cup").
	 */
	public static String capitalizeFirst(String text) {
		if (text == null || text.isEmpty()) return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * A tag in its canonical Unicode form (composed characters, single spaces), or an empty string.
	 */
	public static String normalize(String tag) {
		if (tag == null) return "";
		return Normalizer.normalize(tag, Normalizer.Form.NFC).replaceAll("\\s+", " ").strip();
	}

	/**
	 * Instruction text made readable: each non-blank line (or sentence run) on its own line, behind the indentation.
	 */
	public static String toReadble(String text, String indentation) {
		if (text == null || text.isBlank()) return text;
		String indent = indentation == null ? "" : indentation;
		StringBuilder sb = new StringBuilder();
		for (String line : text.strip().split("\\R")) {
			String l = line.strip().replaceAll("[ \\t]+", " ");
			if (!l.isEmpty()) {
				if (sb.length() > 0) sb.append(Lit.eol_c);
				sb.append(indent).append(l);
			}
		}
		return sb.toString();
	}

	// ===== RULES

	private void plural(String regex, String replacement) {
		plurals.add(new Rule(Pattern.compile(regex), replacement));
	}

	private void singular(String regex, String replacement) {
		singulars.add(new Rule(Pattern.compile(regex), replacement));
	}

	private void irregular(String singular, String plural) {
		plurals.add(new Rule(Pattern.compile("^" + singular + "$"), plural));
		plurals.add(new Rule(Pattern.compile("^" + plural + "$"), plural));
		singulars.add(new Rule(Pattern.compile("^" + plural + "$"), singular));
		singulars.add(new Rule(Pattern.compile("^" + singular + "$"), singular));
	}

	/** The rules, most specific first. */
	private void initialize() {
		irregular("person", "people");
		irregular("man", "men");
		irregular("woman", "women");
		irregular("child", "children");
		irregular("foot", "feet");
		irregular("tooth", "teeth");
		irregular("goose", "geese");
		irregular("ox", "oxen");
		irregular("leaf", "leaves");
		irregular("loaf", "loaves");
		irregular("clove", "cloves");
		irregular("olive", "olives");
		irregular("chive", "chives");
		irregular("move", "moves");
		irregular("mouse", "mice");
		irregular("louse", "lice");

		plural("(quiz)$", "$1zes");
		plural("(matr|vert|ind)(ix|ex)$", "$1ices");
		plural("(x|ch|ss|sh|zz)$", "$1es");
		plural("([^aeiouy]|qu)y$", "$1ies");
		plural("(hive)$", "$1s");
		plural("([^f])fe$", "$1ves");
		plural("([lr])f$", "$1ves");
		plural("sis$", "ses");
		plural("([ti])um$", "$1a");
		plural("(buffal|tomat|potat|her|ech|volcan|torped|mang)o$", "$1oes");
		plural("(bu)s$", "$1ses");
		plural("(gas)$", "$1es");
		plural("(alias|status|octopus|virus|cactus|walrus)$", "$1es");
		plural("(ax|test)is$", "$1es");
		plural("s$", "s");
		plural("$", "s");

		singular("(quiz)zes$", "$1");
		singular("(matr)ices$", "$1ix");
		singular("(vert|ind)ices$", "$1ex");
		singular("(alias|status|octopus|virus|cactus|walrus)(es)?$", "$1");
		singular("(cris|ax|test)es$", "$1is");
		singular("(shoe)s$", "$1");
		singular("(bus|gas)(es)?$", "$1");
		singular("(buffal|tomat|potat|her|ech|volcan|torped|mang)oes$", "$1o");
		singular("(x|ch|ss|sh|zz)es$", "$1");
		singular("(m)ovies$", "$1ovie");
		singular("(s)eries$", "$1eries");
		singular("(calorie|brownie|smoothie|veggie|cookie|movie|hoagie|zombie|rookie|genie|sortie|prairie)s$", "$1");
		singular("^(pie|tie|lie|die)s$", "$1");
		singular("([^aeiouy]|qu)ies$", "$1y");
		singular("(tive)s$", "$1");
		singular("(hive)s$", "$1");
		singular("([lr])ves$", "$1f");
		singular("([^f])ves$", "$1fe");
		singular("((a)naly|(b)a|(d)iagno|(p)arenthe|(p)rogno|(s)ynop|(t)he)ses$", "$1sis");
		singular("(analy)ses$", "$1sis");
		singular("([ti])a$", "$1um");
		singular("(n)ews$", "$1ews");
		singular("(ss|us|is)$", "$1");
		singular("s$", "");

		addUncountable("equipment", "information", "money", "species", "series", "news", "fish", "sheep", "deer",
				"rice", "asparagus", "molasses", "hummus", "couscous", "broccoli", "swiss", "cress", "watercress", "grits", "oats");
		if (logger_c.isTraceEnabled()) logger_c.trace("{} plural rules, {} singular rules, {} uncountables", plurals.size(), singulars.size(), uncountables.size());
	}
}
