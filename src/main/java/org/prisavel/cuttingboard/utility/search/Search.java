package org.prisavel.cuttingboard.utility.search;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.Fraction;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tokenizer and matcher of free text (ingredient lines, food names): the text is split into words, and the
 * longest run of words that a lookup function recognises (a unit, a food, a variety, an attribute...) is matched.
 */
public class Search {
	private static final Class<Search> class_c = (Class<Search>) MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Longest run of words tried by a lookup. */
	private static final int maxRunLength_c = 6;
	private static final Pattern tokenSeparators_c = Pattern.compile("[\\s,;()\\[\\]{}\"]+");
	/**
	 * Digits, '.', ',', '/', '-' and the Unicode vulgar fraction characters. A whole token must
	 * consist of these.
	 */
	private static final Pattern numeric_c = Pattern.compile("^[\\d.,/\\-\u00BC-\u00BE\u2150-\u215E]+$");
	/**
	 * Two numbers separated by '-', an en dash or "to", such as "2-3" or "2 to 3". The numbers may
	 * not contain commas.
	 */
	private static final Pattern range_c = Pattern.compile("^([\\d./\u00BC-\u00BE\u2150-\u215E]+)\\s*(?:-|\u2013|to)\\s*([\\d./\u00BC-\u00BE\u2150-\u215E]+)$");

	/** A run of words and what the lookup made of it. */
	public record Matched(String descriptor, Object object) {}

	private final LinkedList<String> tokens = new LinkedList<>();
	private Function<String, ?> lookup;

	public Search() {
	}

	/**
	 * @param lookup recognises a run of words, returning null if it does not
	 */
	public Search(Function<String, ?> lookup) {
		this.lookup = lookup;
	}

	/**
	 * @return the text without surrounding punctuation and white space ("" for null)
	 */
	public static String scrub(String text) {
		// Strips leading and trailing punctuation and spaces except periods. For example, "(salt,"
		// gives "salt", and "tsp." stays "tsp." so parse can retry without the period.
		return (text == null) ? "" : text.replaceAll("^[\\p{Punct}\\s&&[^.]]+|[\\p{Punct}\\s&&[^.]]+$", "").strip();
	}

	public void setLookupMethod(Function<String, ?> lookup) {
		this.lookup = lookup;
	}

	/**
	 * Split the text into words (separated by white space, commas, semicolons, parentheses, brackets and quotes).
	 */
	public void tokenize(String text) {
		tokens.clear();
		if (Strings.isNotBlank(text)) {
			String[] parts = tokenSeparators_c.split(text.strip());
			for (int i = 0; i < parts.length; i++) {
				// a lone hyphen stays only between two numbers, where it makes a range
				boolean rangeDash = "-".equals(parts[i]) && i > 0 && i + 1 < parts.length
						&& isNumeric(scrub(parts[i - 1])) && isNumeric(scrub(parts[i + 1]));
				String token = rangeDash ? parts[i] : scrub(parts[i]);
				if (!token.isEmpty())
					tokens.add(token);
			}
		}
		if (logger_c.isTraceEnabled()) logger_c.trace("text = {}, tokens = {}", text, tokens);
	}

	public int getTokenCount() {
		return tokens.size();
	}

	public List<String> getTokens() {
		return new ArrayList<>(tokens);
	}

	/**
	 * @return the first word, removed; null if none is left
	 */
	public String getNextToken() {
		return tokens.pollFirst();
	}

	/**
	 * @return True if the first word is the given one (case and number ignored)
	 */
	public Boolean nextTokenMatches(String word) {
		return !tokens.isEmpty() && same(tokens.getFirst(), word);
	}

	/**
	 * @return True if any word is the given one (case and number ignored)
	 */
	public Boolean exists(String word) {
		return tokens.stream().anyMatch(t -> same(t, word));
	}

	public void prependToken(String token) {
		if (Strings.isNotBlank(token))
			tokens.addFirst(token);
	}

	/**
	 * Remove the first word that is the given one (case and number ignored).
	 */
	public void removeToken(String word) {
		for (int i = 0; i < tokens.size(); ++i)
			if (same(tokens.get(i), word)) {
				tokens.remove(i);
				break;
			}
	}

	/**
	 * Put the first word last, to try the words after it.
	 */
	public void moveTokenToEnd() {
		// Does nothing with fewer than two words.
		if (tokens.size() > 1)
			tokens.addLast(tokens.removeFirst());
	}

	/**
	 * @return the words left, joined by spaces; they are consumed
	 */
	public String getRemainingText() {
		String text = String.join(" ", tokens);
		tokens.clear();
		return text;
	}

	/**
	 * Match the longest run of words, from the first, that the lookup recognises; the run is consumed.
	 * @return the match, or null if none
	 */
	public Matched parse() {
		return parse(0);
	}

	/**
	 * Match the longest run of words, from the word at the index, that the lookup recognises; the run is consumed.
	 * @return the match, or null if none
	 */
	public Matched parse(int index) {
		Matched matched = null;
		// A numeric word never starts a run, so quantities are not sent to the lookup.
		if (lookup != null && index >= 0 && index < tokens.size() && !isNumeric(tokens.get(index))) {
			// Caps the run at the words left. For example, with 10 words and index 7, runs of 3
			// down to 1 are tried.
			int longest = Math.min(maxRunLength_c, tokens.size() - index);
			for (int n = longest; n > 0 && matched == null; --n) {
				String text = String.join(" ", tokens.subList(index, index + n));
				Object o = lookup.apply(text);
				// Retries without a trailing period, such as "tsp." as "tsp". The match keeps the
				// text with the period.
				if (o == null && text.endsWith(".") && text.length() > 1)
					o = lookup.apply(text.substring(0, text.length() - 1));
				if (o != null) {
					matched = new Matched(text, o);
					// Clearing the sublist removes the matched words from the token list.
					tokens.subList(index, index + n).clear();
				}
			}
		}
		if (logger_c.isTraceEnabled()) logger_c.trace("index = {}, matched = {}, tokens = {}", index, matched, tokens);
		return matched;
	}

	/**
	 * Read a fraction ("1/2", "1 1/2", "½", "1½", "0.5") at the index; its words are consumed.
	 * @return the fraction, or null if there is none there
	 */
	public Fraction parseFraction(int index) {
		Fraction fraction = null;
		if (index >= 0 && index < tokens.size()) {
			String token = tokens.get(index);
			// A token that is itself a range, or starts a three-word range, is left for
			// parseRange.
			if (isNumeric(token) && !range_c.matcher(token).matches()
					&& !(index + 2 < tokens.size() && range_c.matcher(String.join(" ", tokens.subList(index, index + 3))).matches())) {
				int count = 1;
				String text = token;
				// A whole number followed by a fraction joins into one value. For example, "1"
				// "1/2" gives "1 1/2", which consumes 2 words.
				if (index + 1 < tokens.size() && token.matches("\\d+") && isFractionalPart(tokens.get(index + 1))) {
					text = token + " " + tokens.get(index + 1);
					count = 2;
				}
				Float value = Utility.parseFraction(text);
				if (value != null) {
					// The value passes through a float and getFraction finds the nearest fraction.
					// For example, 0.5 gives 1/2.
					fraction = Fraction.getFraction(value.doubleValue());
					tokens.subList(index, index + count).clear();
				}
			}
		}
		return fraction;
	}

	/**
	 * Read a range ("2-3", "2 - 3", "2 to 3") at the index; its words are consumed.
	 * @return the range, or null if there is none there
	 */
	public Utility.RationalRange parseRange(int index) {
		Utility.RationalRange range = null;
		if (index >= 0 && index < tokens.size()) {
			int count = 1;
			Matcher m = range_c.matcher(tokens.get(index));
			// Tries the one-token form "2-3" first, then the three-word form "2 to 3".
			if (!m.matches() && index + 2 < tokens.size()) {
				m = range_c.matcher(String.join(" ", tokens.subList(index, index + 3)));
				count = 3;
			}
			if (m.matches()) {
				Float start = Utility.parseFraction(m.group(1));
				Float end = Utility.parseFraction(m.group(2));
				// Words are consumed only when both ends parse.
				if (start != null && end != null) {
					range = new Utility.RationalRange(start, end);
					tokens.subList(index, index + count).clear();
				}
			}
		}
		return range;
	}

	/**
	 * Tokenize the text and match, from each word in turn, the longest run of words the lookup recognises.
	 * @return what the lookup made of the first match, or null if none
	 */
	public Object analyze(String text) {
		tokenize(text);
		Matched matched = null;
		// Words before the first match are kept; only the matched run is consumed.
		for (int index = 0; index < tokens.size() && matched == null; ++index)
			matched = parse(index);
		return (matched == null) ? null : matched.object();
	}

	private static boolean isNumeric(String token) {
		return numeric_c.matcher(token).matches();
	}

	private static boolean isFractionalPart(String token) {
		return token.contains("/") || token.matches("^[\u00BC-\u00BE\u2150-\u215E]$");
	}

	/**
	 * Compares ignoring case, then compares singular forms, so "Onions" matches "onion".
	 */
	private static boolean same(String token, String word) {
		boolean same = false;
		if (token != null && word != null) {
			same = token.equalsIgnoreCase(word);
			if (!same) {
				Inflector i = Inflector.getInstance();
				same = i.singularize(token).equalsIgnoreCase(i.singularize(word));
			}
		}
		return same;
	}
}
