/*
 * Regular-expression constants and static helpers for recipe text taken from web pages. The
 * escaping helpers put a backslash before each regex metacharacter. The builders then wrap an
 * escaped descriptor, or an alternation of set elements, in case-insensitive groups and wildcards
 * suited to String.matches. parseRecipeSchema cuts the schema.org Recipe JSON node out of page
 * text, and webCleanse, replaceAllNonAscii and the other scrubbers normalize raw text. The parse
 * methods turn amounts, ranges, conversion profiles, HTTP error messages and English durations
 * into small records or an ISO-8601 duration string, typically returning null when the text does
 * not fit; parseConversionProfileAmounts reuses parseAmount for each side of the parenthesis.
 */
package org.prisavel.cuttingboard.utility.search;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegExp
{
    /**
     * The class object comes from the method-handle lookup, so the logger and the public class
     * name below always refer to this class.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    public static final String managedName_c = class_c.getName();
    private static final Logger logger_c = LoggerFactory.getLogger( class_c );

// /////////////////////////////////////////////
// BLOCK: Regular expressions
// /////////////////////////////////////////////
    public static final String splitOnCommaUnlessEscaped_c = "(?<!\\\\),";
    /**
     * Wrapped around a pattern so that String.matches, which must consume the whole input, accepts
     * the pattern anywhere; without a (?s) flag the dot does not cross line terminators.
     */
    public static final String matchAnySequence_c = ".*";
    /**
     * Matches a carriage return with an optional following line feed, so both CR and CRLF line
     * ends are found.
     */
    public static final String matchEolWindows_c = "\\r\\n?";
    public static final String matchEolUnix_c = "\n";
    public static final String matchEofUnix_c = "\r\n";
    public static final String uiTagNotAToken_c = "#$%&_No!";
    /**
     * Together with caseInsEnd_c this wraps a descriptor in a case-insensitive group, e.g. "egg"
     * becomes "(?i)(egg)".
     */
    public static final String caseInsStart_c = "(?i)(";
    public static final String caseInsEnd_c = ")";
    /**
     * The partial forms add ".*" on both sides, giving ".*(?i)(egg).*", which with String.matches
     * accepts any single-line text containing "egg" in any case.
     */
    public static final String caseInsPartialStart_c = matchAnySequence_c + caseInsStart_c;
    public static final String caseInsPartialEnd_c = caseInsEnd_c + matchAnySequence_c;
    /**
     * Each find() yields one run of non-whitespace in group 1 and consumes at most one following
     * whitespace character.
     */
    public static final Pattern patternWhitespaceSeparatedTokens_c = Pattern.compile( "(\\S+)\\s?" );
    public static final String delimiters_c = "[,;]";
    /**
     * Both quantifiers allow zero, so with matches() this accepts only digits, including the empty
     * string.
     */
    public static final Pattern patternInteger_c = Pattern.compile( "\\d*" );
    /**
     * Accepts digits with an optional point and at most two decimals, e.g. "12", "3.5" and ".25"
     * but not "1.234".
     */
    public static final Pattern patternFloat_c = Pattern.compile( "\\d*\\.?\\d{0,2}" );
    /**
     * Matches text whose first character is not a letter in any script, such as "2 cups" or
     * "(optional)".
     */
    public static final String matchNonLetterBegining_c = "[^\\p{L}].*";
    /**
     * Requires leading digits, a hyphen, an ASCII letter and at least one more character, e.g.
     * "8-inch pan".
     */
    public static final String matchHyphenatedUnit_c = "^\\d+\\-[a-zA-Z].+";
    /**
     * The decimal point is required, so "0.5" and ".75" match while a bare "3" does not.
     */
    public static final String floatReqExp_c = "(\\d*\\.\\d+)";

    //Expression examples:
    // formal: 3 tablespoons plus 3/4 teaspoons
    // formal: 8 teaspoon plus 1 tablespoon
    // casual: 1 1/2 cups
    // casual: 1 cup
    public static final Pattern patternCompoundFormal_c = Pattern.compile
    (
           "^"                        //anchor
           + "(\\d*\\.\\d+)"          //float, required
           + "(?:\\s*)"               //separator, whitespace
           + "(\\w+)"                 //word, typically an amount denominator (e.g. teaspoon|tablespoon)
           + "(?:\\W+)"               //separator, non-word characters
           + "(\\d*\\.\\d+)"          //float, required
           + "(?:[\\-\\s]+)"          //separator, whitespace or hyphen
           + "(\\w+)"                 //word, typically an amount denominator (e.g. teaspoon|tablespoon) match 1
           + "(?:\\W*)"
           + "(\\w*)"                 //word, typically an amount denominator (e.g. teaspoon|tablespoon) match 2
           + "(?:\\W*)"
    );

    //Expression examples:
    // casual: 1 1/2 cups
    // casual: 1 cup
    // casual: 2 to 4 tablespoons
    // casual: 2 to 4 tablespoons minced
    //formal.... with ancilliary verbage
    public static final Pattern patternCompoundConversational_c = Pattern.compile
    (
            "^"                        //anchor
            + "(\\d*\\.\\d+)"          //float == bounding quantity, required
            + "(?:\\s*\\W*)"           //separator, whitespace
            + "(\\d*\\.\\d+)"          //float, required
            + "(?:\\D)"                //separator, single non-digit
            + "(\\w+)"                 //word, typically an amount denominator (e.g. teaspoon|tablespoon)
            + "(?:\\W+)"               //separator, non-word characters
            + "(\\w+)"                 //word, typically an amount denominator (e.g. teaspoon|tablespoon) match 1
            + "(?:\\W*)"               //separator, non-word characters
            + "(\\w*)"                 //word, typically an amount denominator (e.g. teaspoon|tablespoon) match 2
    );

    // half x 1 x 3 inch: use the first (or calculate volume)
    // 2 x 2 x 2 inch cubes: use first, stip &quot from beginning, interpret as a quantity
    public static final Pattern patternPanDimensional_c = Pattern.compile
    (
                   "(\\d*\\.\\d+)"    //float, required
                   + "(?:\\s*)"       //separator, whitespace
                   + "[xX]"           //dimension separator token
                   + "(?:\\s*)"       //separator, whitespace
                   + "(\\d*\\.\\d+)"  //float, required
                   + "(?:\\s*)"       //separator, whitespace
                   + "(?:[xX]*)"      //dimension separator token, optional
                   + "(?:\\s*)"       //separator, whitespace
                   + "(?:\\d*)"       //digits, optional
    );

    //Expression examples:
    //1 (14-16 ounce) package
    //4-5 medium size potatoes
    public static final Pattern patternAlternateAmount_c = Pattern.compile
    (
          "(\\d+)"    //int, required
          + "\\D"     //separator, single non-digit
          + "\\s*"
          + "\\(?"     //optional opening parenthesis
          + "(\\d+)"  //int, required
          + "\\s*"     //separator, whitespace
          + "(?:-|to)"  // hyphen or the word to
          + "\\s*"     //separator, whitespace
          + "(\\d+)"  //int, required
          + "\\D"     //non-digit (separator)
          + "\\s*"     //separator, whitespace
          + "(\\w+\\s*\\w*\\s*\\w*\\s*)"  //up to three words
    );

    //Either a word followed by a slash and a number, or any whitespace-separated token
    public static final Pattern patternIngredientTokens_c = Pattern.compile
    (
       "([^/\\d\\s]+)/(\\d+)|(\\S+)\\s?"
     );




    /**
     * Escaping metacharacters to simply turn them off for a supplied string
     */
    static final String regExpMetaChars_c = "<([{\\^-=$!|]})?*+.>";
    /**
     * The replacement is a literal backslash followed by the whole match, so each metacharacter
     * gains a backslash, e.g. "<" becomes "\<".
     */
    static final String regExpMetaCharsRE_c = regExpMetaChars_c.replaceAll(".", "\\\\$0");
    /**
     * Inside the character class the escaping keeps "^" from negating it, "-" from forming a range
     * and "]" from closing it early.
     */
    static final Pattern patternReqExpChars_c = Pattern.compile("[" + regExpMetaCharsRE_c + "]");

    /**
     * Backslashes each listed metacharacter so the result matches s literally, e.g. "1.5 (cup)"
     * becomes "1\.5 \(cup\)"; s must not be null because a matcher is built on it.
     */
    public static String escapeRegExpMetaChars(String s)
    {
        Matcher m = patternReqExpChars_c.matcher(s);
        return m.replaceAll("\\\\$0");
    }









  // /////////////////////////////////////////////////////////////////////////////////////////////
  // BLOCK: Regular expressions
  // /////////////////////////////////////////////////////////////////////////////////////////////
    static final String nodeStartRe_c = "\\{" + "\\s*";
    /**
     * Matches the schema.org context member over http or https, with an optional trailing slash
     * after the host and an optional comma.
     */
    public static final String contextTypeRe_c = "\"@context\":\\s*\"https?://schema\\.org/?\",?";
    static final String contextTypeToEndRe_c = nodeStartRe_c + contextTypeRe_c + matchAnySequence_c;
    /**
     * Matches the Recipe type written either as a plain string or inside brackets, plus any
     * whitespace and an optional comma; the two brackets are optional independently.
     */
    public static final String recipeTypeRe_c   = "\"@type\":\\s*\\[?\"Recipe\"\\]?" + "\\s*" + ",?";
    static final String recipeTypeToEndRe_c = recipeTypeRe_c + matchAnySequence_c;
    /**
     * Only matches when the Recipe type is the first member after an opening brace.
     */
    static final String recipeStartRe_c = nodeStartRe_c + recipeTypeRe_c;

    /**
     * The (?s) flag lets ".*" run across line breaks, so matches() can consume the rest of the
     * page after the node start.
     */
    static final String validityCheckStartRecipeRe_c = "(?s)" + nodeStartRe_c + recipeTypeRe_c + matchAnySequence_c;
    static final String validityCheckContainsContextRe_c = contextTypeRe_c;
    /**
     * The shape the second branch of parseRecipeSchema must reach: a node whose context member is
     * followed directly by the Recipe type.
     */
    static final String contextRecipeToEndRe_c = nodeStartRe_c + contextTypeRe_c + "\\s*" + recipeTypeRe_c + matchAnySequence_c;
    static final String validityCheckStartCnrRe_c = "(?s)" + contextRecipeToEndRe_c;
    /**
     * Group 1 is the shortest prefix before the first context node; the look-ahead is not
     * consumed, so replacing the match with "" removes only that prefix.
     */
    static final String preContextRe_c = "(?s)(.*?)(?=" + nodeStartRe_c + contextTypeRe_c + ".*)"; // non-greedy group and look-ahead
    /**
     * Group 2 lazily holds whatever sits between the context member and the first later Recipe
     * type; replacing with "$1$3" drops it, so a context member, then a "name" member, then the
     * Recipe type becomes the context member followed directly by the type.
     */
    static final String betweenContextAndRecipeRe_c = "(?s)(" + nodeStartRe_c + contextTypeRe_c + ")(.*?)(" + recipeTypeRe_c + matchAnySequence_c + ")"; // non-greedy group
    public static final String groupNode_c = "\"@graph\":[";
    public static final String groupTypeRe_c = "\"@graph\":\\s*\\[";  //array opened by [
    public static final String contextGroupRe_c = nodeStartRe_c + contextTypeRe_c + "\\s*" + groupTypeRe_c;

/*
 * Extracts the JSON recipe node from page text.
 * Either the recipe @type opens its own node, or it follows the schema.org @context within the same node.
 */
    public static String parseRecipeSchema(String bodyText)
    {
        String schema = null;
        boolean valid = false;
        // Label of the first check that failed, reported only in the log; "a" steps belong to the
        // branch where the type opens its own node, "b" steps to the branch where it follows the
        // context.
        String failureStep = null;

        String[] tokens = null;
        // String.split yields more than one piece only if the type is followed by more text;
        // because trailing empty pieces are dropped, a type at the very end of the body counts as
        // absent.
        if ((tokens = bodyText.split(recipeTypeRe_c)).length > 1)  //would be length 1 if not found
        {
            // When a node opens with the Recipe type, tokens[0] is all the text before the first
            // such node.
            if ((tokens = bodyText.split(recipeStartRe_c)).length > 1)
            {
                // The length of that leading piece is the offset of the node's opening brace, so
                // the substring starts at the brace and runs to the end of the body.
                if ((schema = bodyText.substring(tokens[0].length())) != null)
                {
                    // Confirms the cut text really begins with the brace and the Recipe type
                    // before any further extraction.
                    if (schema.matches(validityCheckStartRecipeRe_c))
                    {
                        // A null result from Utility.extractStructuredBody leaves schema null, so
                        // nothing is logged for this failure.
                        if ((schema = Utility.extractStructuredBody(schema)) != null)
                        {
                            // The context is searched in the whole body, not just in the extracted
                            // node, so a context found anywhere on the page satisfies this check.
                            if (Pattern.compile(validityCheckContainsContextRe_c).matcher(bodyText).find())
                            {
                                valid = true;
                            }
                            else failureStep = "6a";
                        }
                        else failureStep = "5a";
                    }
                    else failureStep = "4a";
                }
                else failureStep = "3a";
            }
            else // recipe members are peers of context
            {
                // Reached when the type appears but never directly after an opening brace. If the
                // page holds no context node the look-ahead never matches, the text stays
                // unchanged and the later shape check fails.
                if ((schema = bodyText.replaceFirst(preContextRe_c, "")) != null) // strip the fat if any (i.e. text preceding context)
                {
                    if ((schema = schema.replaceFirst(betweenContextAndRecipeRe_c, "$1$3")) != null) //strip the junk wedged between context and recipe
                    {
                        // Passes only if the prefix and the members between context and type were
                        // both removed, leaving the node shape of validityCheckStartCnrRe_c.
                        if (schema != null && schema.matches(validityCheckStartCnrRe_c))
                        {
                            if ((schema = Utility.extractStructuredBody(schema)) != null)
                            {
                                valid = true;
                            }
                            else failureStep = "6b";
                        }
                        else failureStep = "5b";
                    }
                    else failureStep = "4b";
                }
                else failureStep = "3b";
            }
        }
        else failureStep = "1";

        // Only a fully validated schema is returned; any partial text is logged at debug level, or
        // at warn level when debug is off, then discarded so callers see null.
        if (valid)
        {
            if (logger_c.isDebugEnabled()) logger_c.debug("JSON recipe schema text = {}", schema);
        }
        else
        {
            if (schema != null)
            {
                if (logger_c.isDebugEnabled()) logger_c.debug("Unsuccessful parse: step = {}, schema = {}", failureStep, schema);
                else
                {
                    if (logger_c.isWarnEnabled()) logger_c.warn("Unsuccessful parse: step = {}, tossing undecipherable schema = {}", failureStep, schema);
                }
                schema = null;
            }
        }
        return schema;
    }

    /**
     * The regex is compiled on every call with "^" prepended and tested with find(), so it must
     * match at the start of text but need not cover all of it; either argument null gives false.
     */
    public static boolean startsWith(String text, String regex)
    {
        if (text != null && regex != null)
        {
            Pattern pattern = Pattern.compile("^" + regex);
            return(pattern.matcher(text).find());
        }
        return false;
    }

    /**
     * Characters to be removed or replaced by a scrubber routine
     */
    record CharacterTranslation(String unsupported, String replacement) { }
    /**
     * Regex and replacement pairs that replaceDisavowed applies in list order; the single entry
     * deletes every backslash.
     */
    final static LinkedList<CharacterTranslation> disavowedCharacterTranslations_c = new LinkedList<CharacterTranslation>(Arrays.asList
    (
        new CharacterTranslation("[\\\\]", "")
    ));
    /**
     * Escaped into a character class below, which escapeDisavowedRegExpMetaChars uses.
     */
    final static String disavowedRegExpMetaChars_c = "\\";
    /**
     * Returns null for null text; otherwise every translation is applied in turn, so "a\,b"
     * becomes "a,b".
     */
    public static String replaceDisavowed(String text)
    {
       String sanitized = text;
       if (sanitized != null)
       {
          for (CharacterTranslation ct : disavowedCharacterTranslations_c)
          {
             sanitized = sanitized.replaceAll(ct.unsupported(), ct.replacement());
          }
       }
       return sanitized;
    }

    /**
     * Removes every backslash that does not precede a comma
     */
    public static String removeNonEscapingBackslash(String text)
    {
       StringBuffer sb;

       if (text != null)
       {
          sb = new StringBuffer(text);
          int length;
          // The length is re-read on every pass because deletions shrink the buffer, and after a
          // deletion i is stepped back so the character that slid into position i is examined
          // next. For two backslashes then a comma, the first backslash is followed by a backslash
          // and deleted, the second is followed by the comma and kept.
          for (int i = 0; i < (length = sb.length()); i++)
          {
             if (sb.charAt(i) == '\\')
             {
                if (i + 1 < length)
                {
                   if (sb.charAt(i + 1) != ',') sb.deleteCharAt(i--);
                }
                else
                {
                   // A backslash in the last position has no comma after it, so it is removed.
                   sb.deleteCharAt(i--);
                }
             }
          }
       }
       else
       {
            // Null input yields an empty string rather than null.
            sb = new StringBuffer("");
       }
       return sb.toString();
    }




    /**
     * The single backslash becomes an escaped backslash, giving a class that matches one
     * backslash.
     */
    final static String disavowedRegExpMetaCharsRE_c = disavowedRegExpMetaChars_c.replaceAll(".", "\\\\$0");
    final static Pattern patternDisavowedReqExpChars_c = Pattern.compile("[" + disavowedRegExpMetaCharsRE_c + "]");
    /**
     * Only these twelve characters are escaped by escapeAvowedRegExpMetaChars; ".", "-" and "\"
     * are not among them, so a dot in a descriptor still matches any character.
     */
    final static String avowedRegExpMetaChars_c = "{}[]()^+?$|*";
    public static String escapeDisavowedRegExpMetaChars(String s)
    {
       // Doubles each backslash, so "a\b" becomes "a\\b".
       Matcher m = patternDisavowedReqExpChars_c.matcher(s);
       return m.replaceAll("\\\\$0");
    }

    final static String avowedRegExpMetaCharsRE_c = avowedRegExpMetaChars_c.replaceAll(".", "\\\\$0");
    final static Pattern patternAvowedReqExpChars_c = Pattern.compile("[" + avowedRegExpMetaCharsRE_c + "]");
    /**
     * Every pattern builder below uses this, e.g. "salt (kosher)" becomes "salt \(kosher\)"; s
     * must not be null.
     */
    public static String escapeAvowedRegExpMetaChars(String s)
    {
        Matcher m = patternAvowedReqExpChars_c.matcher(s);
        return m.replaceAll("\\\\$0");
    }


    /**
     * Returns null when descriptor is blank or partial is null. With partial true, "egg" gives
     * ".*(?i)(egg).*", which with String.matches accepts single-line text containing "egg"
     * anywhere; with partial false it gives "(?i)(egg)", which must equal the whole text, ignoring
     * case.
     */
    public static String getMatchingReqExp(String descriptor, Boolean partial)
    {
        String reqExp = null;
        if (Strings.isNotBlank(descriptor) && partial != null)
        {
            String eDescriptor = escapeAvowedRegExpMetaChars(descriptor);

            reqExp = (partial ? caseInsPartialStart_c + eDescriptor + caseInsPartialEnd_c : caseInsStart_c + eDescriptor + caseInsEnd_c);
        }

        return reqExp;
    }


    /**
     * Only the escaping is applied, with no case flag or wildcards; a blank descriptor gives null.
     */
    public static String getReqExp(String descriptor)
    {
        String reqExp = null;
        if (Strings.isNotBlank(descriptor))
        {
            String eDescriptor = escapeAvowedRegExpMetaChars(descriptor);

            reqExp = eDescriptor;
        }

        return reqExp;
    }


    /**
     * "egg" gives "(?i)(egg).*", so with String.matches the text must begin with the descriptor in
     * any case; a blank descriptor gives null.
     */
    public static String getReqExpStartsWith(String descriptor)
    {
        String reqExp = null;
        if (Strings.isNotBlank(descriptor))
        {
            String eDescriptor = escapeAvowedRegExpMetaChars(descriptor);

            reqExp = caseInsStart_c + eDescriptor + caseInsEnd_c + ".*";
        }

        return reqExp;
    }





    /**
     * A null or empty set gives ".*", which matches any single-line text. Otherwise each element's
     * toString is escaped and joined with "|", so {"salt", "pepper"} gives
     * ".*(?i)(salt|pepper).*", with alternatives in the set's iteration order.
     */
    public static String getRegExpAnyIncluding(Set<? extends Object> objectSet)
    {
        String regExp = RegExp.matchAnySequence_c;  //".*"
        if (objectSet != null && ! objectSet.isEmpty())
        {
            Boolean first = true;
            StringBuffer sb = new StringBuffer(RegExp.matchAnySequence_c + caseInsStart_c);
            for (Object s : objectSet)
            {
                if (! first) sb.append("|");
                else first = false;

                sb.append(RegExp.escapeAvowedRegExpMetaChars(s.toString()));
            }
            sb.append(caseInsEnd_c + RegExp.matchAnySequence_c);

            regExp = sb.toString();
        }
        return regExp;
    }

    /**
     * Builds a bare alternation with no flag or wildcards, e.g. {"cup", "cups"} gives "cup|cups";
     * with String.matches the whole text must equal one alternative. A null or empty set returns
     * defaultReqExp unchanged, which may itself be null.
     */
    public static String getRegExpAnyExact(Set<? extends Object> objectSet, String defaultReqExp)
    {
        String regExp = defaultReqExp;
        if (objectSet != null && ! objectSet.isEmpty())
        {
            Boolean first = true;
            StringBuffer sb = new StringBuffer();

            for (Object s : objectSet)
            {
                if (! first) sb.append("|");
                else first = false;

                sb.append(RegExp.escapeAvowedRegExpMetaChars(s.toString()));
            }
            regExp = sb.toString();
        }
        return regExp;
    }


    /**
     * html text from recipe markup uses 160 (decimal) for spaces and maybe other junk as well
     * The iso-8859-1 space is represented in unicode as U+00A0
     */
    public static String webCleanse(String text)
    {
        // Null gives an empty string. Order matters: quote entities are deleted before HTML
        // unescaping so they vanish instead of turning into quote characters, and unicode escapes
        // are decoded before the space and dash replacements so decoded characters are replaced
        // too.
        String scrubbed = "";
        if (text != null)
        {
            scrubbed = text;

            scrubbed = scrubbed.replaceAll("&#34;|&quot;", "");
            scrubbed = StringEscapeUtils.unescapeHtml4(scrubbed);
            scrubbed = unescapeUnicode(scrubbed);  //decode unicode escape sequences

            scrubbed = scrubbed.replaceAll("[\\u00A0]", " ");  //ISO-8859 space as unicode equivalent
            scrubbed = scrubbed.replaceAll("[\\u2013]", "-");  //en-dash
            // Catches text that was escaped twice: one unescape pass turns "&amp;nbsp;" into
            // "&nbsp;", which only this replacement removes.
            scrubbed = scrubbed.replaceAll("&nbsp;", " ");  //non-breaking space

            // Splits digits fused to letters, so "250ml" becomes "250 ml"; both word boundaries
            // are required, so "x250ml" is left alone.
            scrubbed = scrubbed.replaceAll("\\b(\\p{N}+)(\\p{L}+)\\b", "$1 $2");
            // Control characters, including tabs and line breaks, become spaces before the final
            // strip.
            scrubbed = scrubbed.replaceAll("[\\p{Cntrl}]", " ");
            scrubbed = scrubbed.strip();
        }
        return scrubbed;
    }

    /**
     * Removes the specified words. For instance, some text might have "approximately 3 tablespoons"
     */
    public static String removeUndesiredAmountVerbage(String text, LinkedList<String> disAvowedWords)
    {
        // Blank text, including null, is returned as is. Each word is used as raw regex,
        // case-insensitively and only as a whole word, and takes its surrounding whitespace with
        // it, replaced by one space: "Approximately 3 tablespoons" with "approximately" becomes "
        // 3 tablespoons", then "3 tablespoons" after strip.
        String scrubbed = text;
        if (Strings.isNotBlank(scrubbed))
        {
            for (String d : disAvowedWords)
            {
                scrubbed = scrubbed.replaceAll("(?i)\\s*\\b" + d + "\\b\\s*", " ");  //regex word boundary token
            }
            scrubbed = scrubbed.strip(); //strip should eliminate leading and trailing whitespace as defined by java Character.isWhitespace
        }
        return scrubbed;
    }


    /**
     * Replace each run of non-ascii characters (with any spaces among them) by a single space.
     * Eliminating replacement character (U+FFFD) too.
     */
    public static String replaceAllNonAscii(String text)
    {
          String scrubbed = "";
          if (text != null)
          {
              // The run may include spaces after and between non-ASCII characters, so all of it
              // collapses to one space: "1½ cups" becomes "1 cups". Null gives an empty string.
              return(text.replaceAll("[^\\x00-\\x7F]+\\ *(?:[^\\x00-\\x7F]| )*", " "));
          }
          return scrubbed;
    }



    /**
     * Find words separated by a slash
     */
    public static List parseWordChoices(String text)
    {
        List<String> choices = new LinkedList<String>();

        // Group 1 is greedy and may hold slashes and spaces, so it backtracks only to the last
        // slash of a digit-free run: "salt / pepper" gives "salt " and "pepper", and "a/b/c" gives
        // "a/b" and "c". Any digit ends a choice.
        String regex = "(\\D+)"
                    + "\\s*"     //separator, zero or more whitespace
                    + "\\/"      //slash
                    + "\\s*"     //separator, zero or more whitespace
                    + "(\\D+)";  //non-digit characters (word-choice on right-side)

        Pattern r = Pattern.compile(regex);
        Matcher m = r.matcher(text);

        while(m.find())
        {
            String choice = null;
            // Both groups are mandatory, so on a match neither is null and each match adds two
            // choices.
            if ((choice = m.group(1)) != null)
            {
                choices.add(choice);
            }
            if ((choice = m.group(2)) != null)
            {
                choices.add(choice);
            }
        }

        if (choices.size() == 0)
        {
            choices.add(text);  //default so that one does not get nothing in return
        }

        return choices;
    }



    public record HttpResponseData(Integer status, String urlText) { }
    public static HttpResponseData parseHttpResponse(String text)
    {
        HttpResponseData hrData = null;

        String urlText = null;
        Integer status = null;

        // Matches the form "Server returned HTTP response code: 404 for URL: ..." anywhere in
        // text; group 2 runs to the end of that line because the dot does not cross line breaks.
        String regex = "(?:Server returned HTTP response code: )"   //non-capturing group
                        + "(\\d+)"    //captured group 1: status code
                        + "(?: for URL: )"  //non-capturing group
                        + "(.*)";     //captured group 2: text specifying the page that could not be fetched

        Pattern r = Pattern.compile(regex);
        Matcher m = r.matcher(text);

        if (m.find())
        {
            String statusText = m.group(1);
            urlText = m.group(2);

            if (statusText != null)
            {
                // Utility.parseInteger's result is kept as is; a null status makes the whole call
                // return null.
                status = Utility.parseInteger(statusText);
            }
        }

        if (logger_c.isDebugEnabled()) logger_c.debug("status = {}, urlText = {}", status, urlText);

        // A record is built only when both the status and the URL text were obtained; otherwise
        // null is returned.
        if (status != null && urlText != null)
        {
            hrData = new HttpResponseData(status, urlText);
        }

        return hrData;
    }


    public record ParsedAmountComponents(String quantityText, String unitName) { }
    public static ParsedAmountComponents parseAmount(String text, Boolean isUnitNameOptional)
    {
        String quantityText = null;
        String unitName = null;

        // Group 1 accepts decimals, fractions and mixed numbers such as "1.5", "3/4" and "1 1/2";
        // group 2 takes up to three words, so "1 1/2 cups sifted" gives "1 1/2" and "cups sifted".
        // In the optional form every part may be empty, so find() always succeeds on non-null
        // text; the required form only needs one word character somewhere.
        String regex = isUnitNameOptional
                        ? "(?:\\s*)(\\d*\\.?\\s*\\d*\\/?\\d*)(?:\\s*)(\\w*\\s*\\w*\\s*\\w*)(?:.*)"
                        : "(?:\\s*)(\\d*\\.?\\s*\\d*\\/?\\d*)(?:\\s*)(\\w+\\s*\\w*\\s*\\w*)(?:.*)";
        Pattern r = Pattern.compile(regex);
        Matcher m = r.matcher(text);

        boolean found = false;
        if (m.find())
        {
            found = true;  //something found

            // When the text does not start with a number, group 1 is empty, quantityText stays ""
            // and unitName stays null, yet a record is still returned; "cup" gives ("", null).
            if (Strings.isNotBlank(quantityText = m.group(1)))
            {
                quantityText = quantityText.strip();  //remove leading and trailing spaces

                if (Strings.isNotBlank(unitName = m.group(2)))
                {
                    unitName = unitName.strip();

                    // A one-character unit such as "g" is kept unchanged; longer names go through
                    // Inflector's singularize and capitalizeFirst.
                    if (unitName.length() > 1)
                    {
                        unitName = Inflector.capitalizeFirst(Inflector.getInstance().singularize(unitName));
                    }
                }
            }
        }

        // Trace output lists the groups when the quantity is blank and reports a missing unit as
        // Incomplete or Not found.
        if (logger_c.isTraceEnabled())
        {
            if (found && Strings.isBlank(quantityText))
            {
                for (int i = 1; i <= m.groupCount(); i++)
                {
                    logger_c.trace("matched group[{}] = {}", i, m.group(i));
                }
            }

            if (Strings.isBlank(unitName))
            {
                logger_c.trace("{}: groupCount = {}, regex = {}, text = {}", found ? "Incomplete" : "Not found", m.groupCount(), regex, text);
            }

            if (found)
            {
                logger_c.trace("quantity = {}, unitName = {}", quantityText, unitName);
            }
        }

        // Null only when no match was found at all.
        return found ? new ParsedAmountComponents(quantityText, unitName) : null;
    }






    public record ParsedRangeComponents(Float quantity, String unitName) { }
    public static ParsedRangeComponents parseRange(String text)
    {
        ParsedRangeComponents parsed = null;

        Float start = null;
        Float end = null;
        String startText = null;
        String endText = null;
        String unitName = null;

        // Only whole numbers are accepted, with a hyphen or "to" between them; punctuation right
        // after the second number, such as ")" or ",", is skipped, and group 3 takes the rest of
        // the line as the unit.
        String regex = "\\s*(\\d+)" + "\\s*" + "(?:-|to)" + "\\s*" + "(\\d+)" + "[^\\w\\s]*" + "\\s*" + "(.*)";  //a hyphen or the word to is required
        Pattern r = Pattern.compile(regex);
        Matcher m = r.matcher(text);

        boolean found = false;
        if (m.find())
        {
            // Each later group is read only if the earlier one is not blank; group 3 is assigned
            // even when blank, so "2-4" yields a unit name of "".
            found = true;

            //all or nothing, the quantity is taken as the average of the range
            if (Strings.isNotBlank(startText = m.group(1)))
            {
                start = Utility.toFloat(startText);

                if (Strings.isNotBlank(endText = m.group(2)))
                {
                    end = Utility.toFloat(endText);

                    if (Strings.isNotBlank(unitName = m.group(3)))
                    {
                        unitName = unitName.strip();

                        if (unitName.length() > 1)
                        {
                            unitName = Inflector.capitalizeFirst(Inflector.getInstance().singularize(unitName));
                        }
                    }
                }
            }
        }

        Float average = null;
        if (start != null && end != null)
        {
            // The range collapses to its midpoint: "2 to 4 tablespoons" gives 3.0 and "4-5 medium
            // potatoes" gives 4.5. If Utility.toFloat yields null for either end, neither an
            // average nor a record is produced.
            average = 0.5F * (start + end);
        }

        if (average != null) parsed = new ParsedRangeComponents(average, unitName);

        if (logger_c.isTraceEnabled())
        {
            if (found)
            {
                for (int i = 1; i <= m.groupCount(); i++)
                {
                    logger_c.trace("matched group[{}] = {}", i, m.group(i));
                }
            }
            else
            {
                logger_c.trace("Not found: regex = {}, text = {}", regex, text);
            }
        }

        if (logger_c.isTraceEnabled())
        {
            logger_c.trace("start = {}, end = {}, average = {}, unitName = {}", startText, endText, average, unitName);
        }

        return parsed;
    }


    public record ParsedConversionProfileComponents(String quantityText, String unitName, String eqvQuantityText,
            String eqvUnitName) { }

    /**
     * Parses a profile like "1 cup (240ml)" into an amount and its equivalent amount
     */
    public static ParsedConversionProfileComponents parseConversionProfile(String text)
    {
        String quantityText = null;
        String unitName = null;
        String eqvQuantityText = null;
        String eqvUnitName = null;

        // With MULTILINE, ^ and $ match at line boundaries, so find() accepts the first line of
        // multi-line text that fits. For "1 cup (240ml)", group 1 is "1", group 2 is "cup "
        // because the first word must be followed by one non-word character, group 3 is "240" and
        // group 4 is "ml"; "1 cup(240ml)" does not match.
        String regex = "^(\\d+)(?:\\s*)(\\w+\\W\\s*\\w*\\s*\\w*)(?:\\s*)\\((\\d+)(\\D+)(?:\\s*)\\)$";
        Pattern r = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher m = r.matcher(text);

        boolean found = false;
        if (m.find())
        {
            found = true;

            // The other fields are filled only when the unit inside the parentheses is not blank;
            // for whitespace-only group 4 a record holding that raw unit and null fields is
            // returned.
            if (Strings.isNotBlank(eqvUnitName = m.group(4)))
            {
                Inflector i = Inflector.getInstance();
                quantityText = m.group(1);
                unitName = m.group(2);
                eqvQuantityText = m.group(3);
                eqvUnitName = eqvUnitName.strip();

                if (unitName != null)
                {
                    // Splitting on single spaces drops trailing empty pieces, so "cup " yields one
                    // token and "1 cup" two.
                    String[] tokens = unitName.split(" ");
                    int tokenCount = tokens.length;

                    //a unit quantity repeated in the unit text (e.g. "1 1 cup") keeps only the unit
                    if ("1".equals(quantityText) && tokenCount == 2 && "1".equals(tokens[0]))
                    {
                        unitName = tokens[1];
                    }

                    if (unitName.length() > 1)
                    {
                        unitName = Inflector.capitalizeFirst(i.singularize(unitName));
                    }
                }

                // eqvUnitName was stripped above, so " ml" is already "ml" before the length test;
                // one-character units stay as they are.
                if (eqvUnitName.length() > 1)
                {
                    eqvUnitName = Inflector.capitalizeFirst(i.singularize(eqvUnitName));
                }
            }
        }

        if (logger_c.isTraceEnabled())
        {
            if (found && Strings.isBlank(quantityText))
            {
                for (int i = 1; i <= m.groupCount(); i++)
                {
                    logger_c.trace("matched group[{}] = {}", i, m.group(i));
                }
            }

            if (Strings.isBlank(eqvUnitName))
            {
                logger_c.trace("{}: groupCount = {}, regex = {}, text = {}", found ? "Incomplete" : "Not found", m.groupCount(), regex, text);
            }

            if (found)
            {
                logger_c.trace("quantity = {}, unitName = {}, eqvQuantity = {}, eqvUnitName = {}", quantityText, unitName, eqvQuantityText, eqvUnitName);
            }
        }

        return found ? new ParsedConversionProfileComponents(quantityText, unitName, eqvQuantityText, eqvUnitName) : null;
    }


    /**
     * Parses the amount before the parenthesis and the amount inside it; both must be found
     */
    public static ParsedConversionProfileComponents parseConversionProfileAmounts(String text)
    {
        String quantityText = null;
        String unitName = null;
        String eqvQuantityText = null;
        String eqvUnitName = null;
        int foundCount = 0;

        // "Per cup (240ml)" becomes "1 cup (240ml)"; the prefix check is case-sensitive. Text with
        // no "(" yields a single piece and a null result.
        String s = text.startsWith("Per ") ? "1" + text.substring(3) : text;  //"Per" stands for a quantity of one
        String[] oTokens = s.split("\\(");

        if (oTokens.length > 1)
        {
            ParsedAmountComponents pac = null;
            if ((pac = parseAmount(oTokens[0], false)) != null)
            {
                quantityText = pac.quantityText();
                unitName = pac.unitName();
                foundCount++;
            }

            // For "1 cup (240ml)" the pieces are "1 cup " and "240ml", which parseAmount splits
            // into "1" with "cup" and "240" with "ml" before inflecting the unit names.
            String[] cTokens = oTokens[1].split("\\)");
            if ((pac = parseAmount(cTokens[0], false)) != null)
            {
                eqvQuantityText = pac.quantityText();
                eqvUnitName = pac.unitName();
                foundCount++;
            }
        }

        // Both sides must give a non-null parse, but parseAmount returns a record whenever it
        // finds a word, so either quantity may still be blank.
        return foundCount == 2 ? new ParsedConversionProfileComponents(quantityText, unitName, eqvQuantityText, eqvUnitName) : null;
    }


    /**
     * Puts each sentence on its own line
     */
    public static String lineify(String text)
    {
        // Each period followed by whitespace, including a line break, is replaced by Lit.dotEol_c,
        // so decimals such as "1.5" are untouched; null gives "".
        return(text != null ? text.replaceAll("\\.\\s+", Lit.dotEol_c).strip() : "");
    }


    /**
     * Decodes backslash-u escape sequences of four hex digits into their characters
     */
    public static String unescapeUnicode(String escapedText)
    {
        StringBuilder decodedSb = new StringBuilder();

        // Blank input, including whitespace-only text, yields "" rather than the original.
        if (Strings.isNotBlank(escapedText))
        {
            Pattern pattern = Pattern.compile("\\\\u[0-9a-fA-F]{4}");
            Matcher matcher = pattern.matcher(escapedText);

            while (matcher.find())
            {
                String unicodeSequence = matcher.group();
                char unicodeChar = (char) Integer.parseInt(unicodeSequence.substring(2), 16);  //skip the leading backslash and u
                // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference
                // or escape by appendReplacement.
                matcher.appendReplacement(decodedSb, Matcher.quoteReplacement(Character.toString(unicodeChar)));
            }
            matcher.appendTail(decodedSb);
        }

        return decodedSb.toString();
    }

    public static String parseTimeAsDuration(String englishText)
    {
        String timeAsDuration = null;

        // Builds an ISO-8601 duration: date parts follow "P", and time parts follow a single "T".
        StringBuffer sb = new StringBuffer("P");

        // Each group is digits, optional whitespace, a lowercase unit prefix and any non-digits,
        // so "2 days 3 hours" fills the day and hour groups and becomes "P2DT3H", and "1 hour 30
        // minutes" becomes "PT1H30M". Matching is case-sensitive.
        String regex = "(\\d*\\s*y\\D*)?"  // year
                        + "\\s*"         //separator, whitespace
                        + "(\\d*\\s*mon\\D*)?"  // month
                        + "\\s*"         //separator, whitespace
                        + "(\\d*\\s*w\\D*)?"  //week
                        + "\\s*"         //separator, whitespace
                        + "(\\d*\\s*d\\D*)?"  //day
                        + "\\s*"         //separator, whitespace
                        + "(\\d*\\s*h\\D*)?"  //hour
                        + "\\s*"         //separator, whitespace
                        + "(\\d*\\s*min\\D*)?"  //minute
                        + "\\s*"         //separator, whitespace
                        + "(\\d*\\s*s\\D*)?";  //second

        Pattern r = Pattern.compile(regex);
        Matcher m = r.matcher(englishText);
        boolean found = false;
        // Every group is optional, so find() always succeeds at the start, possibly with an empty
        // match; text such as "about 1 hour", which begins with none of the unit forms, leaves the
        // builder at "P" and so returns null.
        if (m.find())
        {
            found = true;

            String yearText = null;
            String monText = null;
            String weekText = null;
            String dayText = null;
            String hourText = null;
            String minText = null;
            String secText = null;
            boolean isTimeDesignatorApplied = false;

            if (Strings.isNotBlank(yearText = m.group(1)))
            {
                // Only a non-blank result of Utility.parseDigits is appended, followed by the
                // designator letter.
                yearText = Utility.parseDigits(yearText);
                if (Strings.isNotBlank(yearText))
                {
                    sb.append(yearText);
                    sb.append("Y");
                }
            }
            if (Strings.isNotBlank(monText = m.group(2)))
            {
                monText = Utility.parseDigits(monText);
                if (Strings.isNotBlank(monText))
                {
                    sb.append(monText);
                    sb.append("M");
                }
            }
            if (Strings.isNotBlank(weekText = m.group(3)))
            {
                weekText = Utility.parseDigits(weekText);
                if (Strings.isNotBlank(weekText))
                {
                    sb.append(weekText);
                    sb.append("W");
                }
            }
            if (Strings.isNotBlank(dayText = m.group(4)))
            {
                dayText = Utility.parseDigits(dayText);
                if (Strings.isNotBlank(dayText))
                {
                    sb.append(dayText);
                    sb.append("D");
                }
            }
            if (Strings.isNotBlank(hourText = m.group(5)))
            {
                hourText = Utility.parseDigits(hourText);
                if (Strings.isNotBlank(hourText))
                {
                    // Hours, minutes and seconds share isTimeDesignatorApplied, so "T" is written
                    // once, before whichever time part comes first; an "M" after "T" means
                    // minutes, while a month "M" comes before it.
                    if (!isTimeDesignatorApplied)
                    {
                        sb.append("T");
                        isTimeDesignatorApplied = true;
                    }

                    sb.append(hourText);
                    sb.append("H");
                }
            }
            if (Strings.isNotBlank(minText = m.group(6)))
            {
                minText = Utility.parseDigits(minText);
                if (Strings.isNotBlank(minText))
                {
                    if (!isTimeDesignatorApplied)
                    {
                        sb.append("T");
                        isTimeDesignatorApplied = true;
                    }

                    sb.append(minText);
                    sb.append("M");
                }
            }
            if (Strings.isNotBlank(secText = m.group(7)))
            {
                secText = Utility.parseDigits(secText);
                if (Strings.isNotBlank(secText))
                {
                    if (!isTimeDesignatorApplied)
                    {
                        sb.append("T");
                        isTimeDesignatorApplied = true;
                    }

                    sb.append(secText);
                    sb.append("S");
                }
            }
        }

        timeAsDuration = sb.toString();
        int length = timeAsDuration.length();

        //"P" plus at least one number and designator
        if (length < 3) timeAsDuration = null;

        if (logger_c.isDebugEnabled())
        {
            if (found)
            {
                for (int i = 1; i <= m.groupCount(); i++)
                {
                    logger_c.debug("matched group[{}] = {}", i, m.group(i));
                }
            }

            logger_c.debug("timeAsDuration = {}, detected length = {}, groupCount = {}, regex = {}, englishText = {}", timeAsDuration, length, m.groupCount(), regex, englishText);
        }

        return(timeAsDuration);
    }



}
