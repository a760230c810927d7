/*
 * IngredientData holds one recipe ingredient: its position, amount, edible, annotation, optional
 * flag and stage, plus a snapshot of the amount and edible used to tell when either has been
 * replaced. The static create factories build instances from given values, from an Ingredient,
 * from amount components, or from free text. Free text goes through the nested Helper, which
 * cleans the line and, when it holds digits, first tries the two compound-unit regex patterns
 * through parseCompoundAmount. Helper then tokenizes what is left and runs repeated passes that
 * try amount, edible, the optional keyword, variety, attribute and finally annotation. Helper
 * keeps its parse state in static fields that are reset at the start of each parse, so one parse
 * must finish before the next begins.
 */
package org.prisavel.cuttingboard.contexts.requests;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.prisavel.cuttingboard.utility.Utility.out;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.Unit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.Fraction;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.io.database.DbMutableIf;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.prisavel.cuttingboard.utility.search.Search;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that represents an ingredient for a recipe. The instance methods are
 * used to define an ingredient. The static methods are used to parse a
 * Recipe-like name (generally, a String) into an Ingredient instance.
 */
public class IngredientData extends MoData implements IngredientCoIf {
	/**
	 * The lookup yields this class, so the logger is named after it without repeating the class
	 * literal.
	 */
	private static final Class<?> class_c				= MethodHandles.lookup().lookupClass();
	private static final Logger logger_c				= LoggerFactory.getLogger(class_c);

	/**
	 * The position of the ingredient, used to keep ingredients in the order
	 * in which they were parsed.
	 */
	private Integer index							= null;
	/**
	 * Compared by reference with amountOrig in isNutritionOutdated, so replacing this object is
	 * what marks nutrition as outdated.
	 */
	private Amount amount							= null;
	private Edible edible							= null;
	/**
	 * Starts as FALSE; this class only stores it and hands it back through isAllowEmpty.
	 */
	private Boolean allowEmpty						= FALSE;
	private String cachedRecipeDescriptor			= null;
	/**
	 * Starts empty so that the append helpers add their separator only from the second piece of
	 * text onward.
	 */
	private String annotation						= "";

	/**
	 * Whether the ingredient is optional in the recipe.
	 */
	private Boolean optional						= false;

	/**
	 * The stage at which this ingredient will be used in the Recipe preparation.
	 */
	private Integer stage							= null;


	/**
	 * The managed database object for this ingredient.
	 */
	private Object managed							= null;


	/**
	 * These instance variables are to track any differences between the
	 * original amount/edible and the current values.
	 */
	private Amount amountOrig;
	/**
	 * Both originals are written together by snapshotOriginals, which every create factory except
	 * the no-argument one calls.
	 */
	private Edible edibleOrig;

	/**
	 * Instances are only made through the static create factories and Helper.
	 */
	private IngredientData() {
	}

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	/**
	 * @return the index
	 */
	@Override
	public Integer getIndex() {
		return index;
	}

	/**
	 * @param value the index to set
	 *
	 */
	@Override
	public void setIndex(Integer value) {
		index = value;
	}

	/**
	 * @return the amount
	 */
	@Override
	public Amount getAmount() {
		return amount;
	}

	/**
	 * @param value the amount to set
	 *
	 */
	@Override
	public void setAmount(Amount value) {
		amount = value;
	}

	/**
	 * A blank unit name becomes "UNITLESS"; unitName must not be null because isBlank is called on
	 * it. On success both amount and amountOrig get the same object, so this change does not show
	 * up in isNutritionOutdated; when the factory returns null nothing changes and FALSE is
	 * returned.
	 */
	public Boolean setAmount(final String quantityText, String unitName) {
		Boolean success = FALSE;

		if (unitName.isBlank()) {
			unitName = "UNITLESS";
		}

		final Amount amount = AmountFactory.createAmount(quantityText, unitName);
		if (amount != null) {
			setAmount(amount);
			setAmountOrig(amount);

			success = TRUE;
		}
		return success;
	}

	/**
	 * @return the edible
	 */
	@Override
	public Edible getEdible() {
		return edible;
	}

	/**
	 * @param value the edible to set
	 *
	 */
	@Override
	public void setEdible(Edible value) {
		edible = value;
	}

	/**
	 * @return the allowEmpty
	 */
	@Override
	public Boolean isAllowEmpty() {
		return allowEmpty;
	}

	/**
	 * @param value the allowEmpty to set
	 *
	 */
	public void setAllowEmpty(final Boolean value) {
		allowEmpty = value;
	}

	/**
	 * @return the cachedRecipeDescriptor
	 */
	@Override
	public String getCachedRecipeDescriptor() {
		return cachedRecipeDescriptor;
	}

	/**
	 * @param value the cachedRecipeDescriptor to set
	 */
	public void setCachedRecipeDescriptor(String value) {
		cachedRecipeDescriptor = value;
	}

	@Override
	public Edible getEdibleOrig() {
		return edibleOrig;
	}

	@Override
	public void setEdibleOrig(Edible edible) {
		edibleOrig = edible;
	}

	/**
	 * Attribute descriptors are the inherited attribute strings, returned as they are.
	 */
	@Override
	public LinkedHashSet<String> getAttributeDescriptors() { return getAttributes(); }


	/**
	 * @return the annotation
	 */
	@Override
	public String getAnnotation() {
		return annotation;
	}

	/**
	 * @param value the annotation to set
	 */
	@Override
	public void setAnnotation(String value) {
		annotation = value;
	}

	/**
	 * Joins with one space, so "finely" followed by "chopped" gives "finely chopped".
	 */
	private void appendAnnotation(String text) {
		this.annotation += this.annotation.isEmpty() ? text : " "+ text;
	}

	private void appendAnnotation(String text, String separator) {
		this.annotation += this.annotation.isEmpty() ? text : separator + text;
	}

	/**
	 * Joins with a comma and space, so an annotation "Head" followed by "To taste" gives "Head, To
	 * taste".
	 */
	private void addAnnotation(String text) {
		appendAnnotation(text, ", ");
	}

	/**
	 * @return the optional
	 */
	@Override
	public Boolean getOptional() {
		return optional;
	}

	/**
	 * @param value the optional to set
	 */
	public void setOptional(final Boolean value) {
		optional = value;
	}

	/**
	 * @return the stage
	 */
	@Override
	public Integer getStage() {
		return stage;
	}

	/**
	 * @param value the stage to set
	 */
	public void setStage(final Integer value) {
		stage = value;
	}

	/**
	 * @return the managed
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <D extends DbMutableIf> D getManaged() {
		// The stored Object is cast to whatever type the caller asks for; a mismatch only surfaces
		// as a ClassCastException where the caller uses the result.
		return (D) managed;
	}

	/**
	 * @param value the managed to set
	 */
	@Override
	public <D extends DbMutableIf> void setManaged(final D value) {
		managed = value;
	}


	/**
	 * @return the amountOrig
	 */
	public Amount getAmountOrig() {
		return amountOrig;
	}

	/**
	 * @param value the amountOrig to set
	 */
	public void setAmountOrig(final Amount value) {
		amountOrig = value;
	}


	@Override
	public String toString() {
		// Output comes from the interface's default stringify.
		return IngredientCoIf.super.stringify();
	}

	/**
	 * Returns an empty string when there is no amount, and the stored name when it is UNITLESS in
	 * any letter case. Otherwise the float and double readings of the quantity decide whether
	 * FoodUnitReference's plural or singular form replaces the name; when no other form is known,
	 * the stored name is kept.
	 */
	public String getUnitName() {
		String descriptor = "";

		Amount a = getAmount();
		if (a != null) {
			descriptor = a.getUnitName();

			if (!descriptor.equalsIgnoreCase("UNITLESS")) {
				String other = null;

				// Let's try to keep the singular/plural form consistent with the quantity
				Float savedQuantity = a.getValue().floatValue();
				double quantity = a.getValue().doubleValue();

				if (savedQuantity <= 1.0f && quantity > 1.0) {
					if ((other = FoodUnitReference.getPlural(descriptor)) != null) {
						descriptor = other;
					}
				} else if (savedQuantity > 1.0f && quantity <= 1.0) {
					if ((other = FoodUnitReference.getSingular(descriptor)) != null) {
						descriptor = other;
					}
				}
			}
		}

		return descriptor;
	}


	@SuppressWarnings("unused")
	private static String getRecipeDescriptor(String tag) {
		String descriptor = null;

		return descriptor;
	}

	/**
	 * This method is used to retrieve a new, empty instance.
	 *
	 * @return the instance
	 */
	public static IngredientData create() {
		// No snapshot is taken here, so amountOrig and edibleOrig stay null until
		// snapshotOriginals is called.
		IngredientData ingredient = new IngredientData();

		return ingredient;
	}

	/**
	 * The placeholder invalid amount is set before the snapshot, so the new instance does not
	 * report itself as outdated.
	 */
	public static IngredientData create(final Integer index) {
		IngredientData ingredient = new IngredientData();

		ingredient.setIndex(index);
		ingredient.setAmount(FoodUnitReference.getInvalidAmount());

		ingredient.snapshotOriginals();
		return ingredient;
	}
	public static IngredientData create(final Amount amount, final Edible edible) {
		IngredientData ingredient = new IngredientData();

		ingredient.setAmount(amount);
		ingredient.setEdible(edible);

		ingredient.snapshotOriginals();
		return ingredient;
	}

	/**
	 * This method is used to retrieve a new instance with all of its fields set.
	 *
	 * @return the instance
	 */
	static IngredientData create(final Integer index, final Amount amount, final Edible edible,
									 final LinkedHashSet<String> varieties, final LinkedHashSet<String> attributes,
									 final String annotation, final Boolean optional, final Integer stage) {
		// The snapshot is taken inside create(amount, edible); the later setters touch fields that
		// isNutritionOutdated does not compare.
		IngredientData ingredient = create(amount, edible);

		ingredient.setIndex(index);
		ingredient.setVarieties(varieties);
		ingredient.setAttributes(attributes);
		ingredient.setAnnotation(annotation);
		ingredient.setOptional(optional);
		ingredient.setStage(stage);

		return ingredient;
	}

	/**
	 * Only index, descriptor, amount, edible, annotation and stage are taken from the Ingredient.
	 */
	public static IngredientData create(final Ingredient i) {
		return create(
				i.getIndex(),
				i.getDescriptor(),
				i.getAmount(),
				i.getEdible(),
				i.getAnnotation(),
				i.getStage());
	}

	/**
	 * This method is used to retrieve a new instance from the amount components.
	 *
	 * @param descriptor - The asset descriptor for the ingredient.
	 * @param ac - the amount components.
	 *
	 * @return the instance
	 */
	public static IngredientData create(Integer id, String descriptor,
			AmountComponents ac, Edible edible, String annotation) {
		// The components become an Amount through AmountFactory, and stage is passed as null so it
		// stays unset.
		return create(id, descriptor, AmountFactory.createAmount(ac), edible,
				annotation, null);
	}

	/**
	 * This method is used to retrieve a new instance; only the supplied
	 * non-blank values are set.
	 *
	 * @param descriptor - The asset descriptor for the ingredient.
	 * @param amount - the amount.
	 *
	 * @return the instance
	 */
	static IngredientData create(Integer id, String descriptor,
								 Amount amount, Edible edible,
								 String annotation, Integer stage) {
		// Null or blank arguments are skipped, so those fields keep their defaults, for example an
		// empty annotation; the descriptor and annotation are stripped of surrounding whitespace.
		IngredientData ingredient = create();

		ingredient.setIndex(id);

		if (Strings.isNotBlank(descriptor)) {
			ingredient.setDescriptor(descriptor.strip());
		}
		if (amount != null) {
			ingredient.setAmount(amount);
		}
		if (edible != null) {
			ingredient.setEdible(edible);
		}
		if (Strings.isNotBlank(annotation)) {
			ingredient.setAnnotation(annotation.strip());
		}
		if (stage != null) {
			ingredient.setStage(stage);
		}

		// The snapshot comes after every optional setter, so the returned instance starts with
		// isNutritionOutdated false.
		ingredient.snapshotOriginals();
		return ingredient;
	}

	/**
	 * Edible.parse is tried before Recipe.get; when neither finds the line, edible stays null. The
	 * descriptor is always the whole foodLine.
	 */
	public static IngredientData create(final String foodLine, final Amount amount) {
		IngredientData ingredient = new IngredientData();

		Edible edible;
		if ((edible = Edible.parse(foodLine)) != null) {
			ingredient.setEdible(edible);
		} else if ((edible = Recipe.get(foodLine)) != null) {
			ingredient.setEdible(edible);
		}

		ingredient.setDescriptor(foodLine);
		ingredient.setAmount(amount);

		ingredient.snapshotOriginals();
		return ingredient;
	}

	/**
	 * This method is used to parse a Recipe-like name into an instance of
	 * IngredientData.
	 *
	 * @param ingredientLine - the String to parse.
	 * @return the instance, or null if the line is not well formed
	 */
	public static IngredientData create(final String ingredientLine) {
		return Helper.create(ingredientLine);
	}

	/**
	 * Records the current amount and edible references, which isNutritionOutdated later compares
	 * against.
	 */
	public void snapshotOriginals() {
		setAmountOrig(getAmount());
		setEdibleOrig(getEdible());
	}

	/**
	 * This method is used to determine whether the ingredient has had
	 * its amount or edible replaced since the last snapshot.
	 */
	public Boolean isNutritionOutdated() {
		// Reference comparison, so swapping in a different but equal Amount or Edible still
		// reports true.
		return getAmount() != getAmountOrig() || getEdible() != getEdibleOrig();
	}

	/**
	 * Each match is expected to yield five groups: a quantity and up to four unit words. The unit
	 * name is built from all four words, and from three when that fails; the formal pattern keeps
	 * the word order while the conversational one moves the last word to the front. On success the
	 * amount's text is cut from the front of the line. With a null pattern, or when nothing is
	 * stripped, the line comes back unchanged.
	 */
	private static Utility.DescribedAmount parseCompoundAmount(Pattern pattern, final String ingredientLine) {
		Utility.DescribedAmount result = null;

		Amount amount = null;
		String updatedIngredientLine = ingredientLine;

		if (pattern != null) {
			String word = null;
			List<String> words = new LinkedList<>();
			String compoundUnitName = null;

			// The words list is not cleared between find calls, so only a match that leaves
			// exactly five collected words is evaluated.
			Matcher m = pattern.matcher(ingredientLine);
			while (m.find()) {
				for (int i = 1; i <= m.groupCount(); i++) {
					if (logger_c.isTraceEnabled()) {
						logger_c.trace("matched text: {} match start: {} match end: {}",
								m.group(i), m.start(i), m.end(i));
					}
					// Scrubbed words longer than one character are capitalized before they are
					// joined into a unit name.
					word = Search.scrub(m.group(i));
					if (word.length() > 1) {
						word = LanguageReference.capitalize(word);
					}
					words.add(word);
				}
				if (words.size() == 5) {
					Unit<?> unit = null;

					/// STEP 1: check for unit with all four unit words
					int numSeparators = 5;
					if (!words.get(4).isBlank()) {
						if (pattern.equals(RegExp.patternCompoundFormal_c)) {
							compoundUnitName = words.get(1) + ',' + words.get(2) + ' ' + words.get(3) + ' ' + words.get(4);
						} else if (pattern.equals(RegExp.patternCompoundConversational_c)) {
							compoundUnitName = words.get(4) + ',' + words.get(1) + ' ' + words.get(2) + ' ' + words.get(3);
						}

						unit = UnitHelper.getUnit(compoundUnitName);
						if (logger_c.isTraceEnabled()) {
							logger_c.trace("#1 compoundUnitName: {}, unit = {}", compoundUnitName, unit);
						}
					}

					/// STEP 2: if no unit, check for unit with the first three unit words
					if (unit == null) {
						if (pattern.equals(RegExp.patternCompoundFormal_c)) {
							compoundUnitName = words.get(1) + ',' + words.get(2) + ' ' + words.get(3);
						} else if (pattern.equals(RegExp.patternCompoundConversational_c)) {
							compoundUnitName = words.get(3) + ',' + words.get(1) + ' ' + words.get(2);
						}

						unit = UnitHelper.getUnit(compoundUnitName);

						numSeparators = 4;
						if (logger_c.isTraceEnabled()) {
							logger_c.trace("#2 compoundUnitName: {}, unit = {}", compoundUnitName, unit);
						}
					}

					/// STEP 3: build the amount
					if (unit != null) {
						String quantity = null;

						// A blank quantity means one unit, and there is one fewer separator run to
						// skip because no quantity precedes the unit.
						if (words.get(0).isBlank()) {
							quantity = "1";
							numSeparators--;
						} else {
							quantity = words.get(0);
						}
						// Float.valueOf requires the first group to be a decimal number.
						amount = AmountFactory.createAmount(Float.valueOf(quantity),
								LanguageReference.capitalize(compoundUnitName), unit);

						if (amount != null) {
							int ingredientLineSize = ingredientLine.length();
							int i = 0;

							boolean isPrevCharSeparator = false;

							// Counts runs of space, comma or hyphen, each run only once. With two
							// runs to skip and the line "a, b c", the comma counts 1, the
							// following space is ignored, and the space after "b" counts 2,
							// leaving i just past it and the remainder "c".
							for (; i < ingredientLineSize && numSeparators > 0; i++) {
								char c = ingredientLine.charAt(i);

								if (c == ' ' || c == ',' || c == '-') {
									// quantity in pattern is string, but actual quantity
									// could be a fraction, so don't have index for start char
									if (!isPrevCharSeparator) {
										numSeparators--;
									}
									isPrevCharSeparator = true;

								} else {
									isPrevCharSeparator = false;
								}
							}
							// If the line has fewer separator runs than needed, the line is kept
							// whole, and the caller treats that as no compound amount.
							if (numSeparators == 0) {
								updatedIngredientLine = ingredientLine.substring(i,ingredientLineSize);
							}
						}
					}
				}
				if (logger_c.isDebugEnabled()) {
					logger_c.debug("Parsed words from ingredient line: {}; amount: {}; remaining ingredientline: {}; for pattern: {};",
							words, out(amount), updatedIngredientLine, pattern.pattern());
				}
			}
		} else {
			if (logger_c.isErrorEnabled()) {
				logger_c.error("Supplied pattern is null");
			}
		}

		// Pairs the remaining text with the amount; the amount is null when no unit was found.
		result = new Utility.DescribedAmount(updatedIngredientLine, amount);

		return result;
	}


	public static final class Helper {
		/**
		 * Shared by the parse methods during one Helper.create call. match tells whether the
		 * current pass consumed a token, isWellFormed becomes true once an edible is found, and
		 * quantity holds -1.0f until a number is read.
		 */
		static Boolean isAmountAvailable;
		static Boolean isWellFormed;
		static Boolean match;
		static Edible edible;
		static String descriptor;
		static Unit<?> unit;
		static Search.Matched matched;
		static Float quantity;
		static FoodUnitReference fus;
		static Search search;


		/**
		 * Resets every parse flag to its starting value; search is left alone and is replaced
		 * later in create.
		 */
		public static void initialize() {
			isAmountAvailable	= false;
			isWellFormed		= false;
			match				= false;
			edible				= null;
			descriptor			= null;
			unit 				= null;
			matched				= null;
			quantity			= -1.0f;
			fus					= FoodUnitReference.getInstance();
		}

		/**
		 * Resets and tokenizes the given line; Helper.create does not use this overload and builds
		 * its own Search.
		 */
		public static void initialize(final String foodLine) {
			initialize();
			search = new Search();
			search.tokenize(foodLine);
		}

		/**
		 * This method is used to parse a String Recipe-like name into an instance of
		 * IngredientData.
		 *
		 * @param ingredientLine - the String to parse.
		 * @return the instance, or null if the line is not well formed
		 */
		public static IngredientData create(final String ingredientLine) {
			IngredientData ingredient = new IngredientData();

			initialize();

			// When cleaning leaves nothing, the token loop is skipped and only the fallback amount
			// and edible steps below run.
			String scrubbedILine = RegExp.webCleanse(ingredientLine);
			final int initialLineSize = scrubbedILine.length();
			if (initialLineSize > 0) {
				String remainingILine = null;

				// Digits only decide whether the compound patterns are tried and whether the
				// edible is sought before the token loop.
				String digitText = StringUtils.getDigits(scrubbedILine);
				final Boolean gotDigits = Strings.isNotBlank(digitText);

				if (gotDigits) {
					/**
					 * Try the formal compound pattern first, then the conversational one.
					 */
					Utility.DescribedAmount parsed = parseCompoundAmount(RegExp.patternCompoundFormal_c, scrubbedILine);
					String rLine = parsed.descriptor();
					int rLineSize = rLine.length();
					// parseCompoundAmount returns the line unchanged when it could not strip an
					// amount, so a changed length is the sign of success.
					if (rLineSize != initialLineSize) {
						ingredient.setAmount(parsed.amount());
						isAmountAvailable = true;
						remainingILine = rLine;

						if (logger_c.isTraceEnabled()) {
							logger_c.trace("Amount matched, compound formal: descriptor = {}, unit = {}, ingredientLine = {}",
									out(parsed.descriptor()), out(parsed.amount().getUnit()), scrubbedILine);
						}
					} else {
						parsed = parseCompoundAmount(RegExp.patternCompoundConversational_c, scrubbedILine);
						rLine = parsed.descriptor();
						rLineSize = rLine.length();
						if (rLineSize != initialLineSize) {
							ingredient.setAmount(parsed.amount());
							isAmountAvailable = true;
							remainingILine = rLine;

							if (logger_c.isTraceEnabled()) {
								logger_c.trace("Amount matched, compound conversational: descriptor = {}, unit = {}, ingredientLine = {}",
										out(parsed.descriptor()), out(parsed.amount().getUnit()), scrubbedILine);
							}
						} else {
							remainingILine = scrubbedILine;
						}
					}
				} else {
					remainingILine = scrubbedILine;
				}

				search = new Search();
				search.tokenize(remainingILine);

				// Tokens that never match are moved to the end on each pass, so this limit of 25
				// passes is what ends the loop while such tokens remain.
				final int maxNumPasses_c = 25;
				int pass = 1;

				// Without digits, the edible is sought before any amount.
				if (!gotDigits) {
					parseEdible(ingredient);
				}
				while (search.getTokenCount() > 0 && pass <= maxNumPasses_c) {
					descriptor = null;

					// On the first passes, while no quantity is known, a unit is tried first;
					// failing that, a leading fraction or range supplies the quantity.
					if (!match && !isAmountAvailable && quantity == -1.0f) {
						parseAmount(ingredient);

						if (!match) {
							parseUncommonQuantityForms();
						}
					}
					// Runs when still no amount is set, including passes after a fraction or range
					// has supplied the quantity, so a unit following that number can be picked up.
					if (!match && !isAmountAvailable) {
						parseAmount(ingredient);
					}
					if (!match && ingredient.getEdible() == null) {
						parseEdible(ingredient);
					}
					if (!match && search.nextTokenMatches("OPTIONAL")) {
						ingredient.setOptional(TRUE);
						match = true;

						if (logger_c.isTraceEnabled()) {
							logger_c.trace("Optional: matched");
						}
					}
					// Once an edible is known, a token is tried as a variety, then as an
					// attribute, and otherwise goes into the annotation with its first letter
					// lowered. When no token is left, a descriptor set by a lookup in this pass is
					// used.
					if (!match && ingredient.getEdible() != null) {
						getVariety(ingredient);

						if (!match) {
							getAttribute(ingredient);
						}
						if (!match) {
							String word = search.getNextToken();
							if (word == null) {
								word = descriptor;
							}
							if (Strings.isNotBlank(word)) {
								word = LanguageReference.decapitalize(word);
								ingredient.appendAnnotation(word);
							}
							match = true;
						}
					}
					// An unconsumed token is rotated to the back so that the next pass starts on a
					// different token.
					if (!match) {
						search.moveTokenToEnd();
					}

					if (logger_c.isTraceEnabled()) {
						logger_c.trace("PASS {} done; Ingredient: {}; Unassigned tokens: {}", pass, ingredient.toString(),
								search.getTokens());
					}
					// Cleared so that each pass starts fresh.
					match = false;

					pass++;
				}
			}

			// With no amount found, a quantity from a fraction or range is kept, and otherwise
			// zero is used, always with a UNITLESS amount.
			if (!isAmountAvailable) {
				if (quantity < 0) {
					quantity = 0f;
				}

				ingredient.setAmount(AmountFactory.createAmount(quantity, "UNITLESS"));
				isAmountAvailable = true;
			}
			// When no edible was found, the amount's unit name itself is looked up as a food.
			if (edible == null && isAmountAvailable) {
				edible = Food.get(ingredient.getAmount().getUnitName());

				if (edible != null) {
					ingredient.setEdible(edible);
					isWellFormed = true;
				}
			}

			Amount amount = ingredient.getAmount();
			if (amount == null) {
				isWellFormed = false;
			} else if (isWellFormed && amount.equals(fus.getUnspecifiedAmount())) {
				ingredient.addAnnotation("To taste");
			}

			ingredient.snapshotOriginals();

			if (logger_c.isDebugEnabled()) {
				logger_c.debug("FINAL; isWellFormed = {}; Ingredient: {}", isWellFormed, ingredient.toString());
			}

			// Null is returned unless some step found an edible; the instance is still built and
			// snapshotted first.
			return isWellFormed ? ingredient : null;
		}



		@SuppressWarnings("unchecked")
		private static void parseAmount(final IngredientData ingredient) {
			String descriptor = null;
			Unit<?> unit = null;
			// The token count before the lookup shows how many tokens the unit consumed.
			final Integer numTokensBefore = search.getTokenCount();

			search.setLookupMethod(UnitHelper::getUnit);
			matched = search.parse();
			if (matched != null) {
				// Dots are removed, so the matched text "tsp." becomes "tsp".
				descriptor = matched.descriptor().replace(".","");
				unit = (Unit<?>) matched.object();

				// Catch unit that is not well specified
				if (unit.toString().startsWith("Clove")) {
					search.prependToken(descriptor);
					descriptor = null;
					unit = null;
				}
			}

			if (logger_c.isTraceEnabled()) {
				logger_c.trace("Amount: quantity = {} matched = {}, unit = {}", quantity, out(matched), out(unit));
			}

			if (unit != null) {
				String unitName = null;
				boolean isQuantityUnavailable = quantity == -1.0f;

				// A unit that is also a food name becomes a UNITLESS count of that food. Without a
				// known quantity, the count is 1 when the matched text equals the unit name and 0
				// when it differs.
				if ((edible = Food.get(unit.toString())) != null) {
					// Catch situation such as "red (plant)" being described as the unit
					if (!descriptor.equals(unit.toString())) {
						if (isQuantityUnavailable) {
							quantity = 0.0f;
						}
					} else {
						if (isQuantityUnavailable) {
							quantity = 1.0f;
						}
					}
					unitName = "UNITLESS";
					unit = FoodUnitReference.getUnitlessUnit();

					ingredient.setEdible(edible);
					isWellFormed = true;

				} else {
					if (isQuantityUnavailable) {
						quantity = 1.0f;
					}

					// If just one token was required to match, let's consider it an abbreviation (i.e. 'C.' for cup)
					if (numTokensBefore - search.getTokenCount() > 1) {
						unitName = fus.getUnitKeyword(unit);
					}
				}

				if (unitName == null) {
					unitName = descriptor;
				} else {
					unitName = LanguageReference.capitalize(unitName);
				}
				ingredient.setAmount(AmountFactory.createAmount(quantity, unitName, unit));

				isAmountAvailable = true;
				match = true;
			}
		}

		/**
		 * A leading fraction sets the quantity; otherwise a leading range sets it. A range whose
		 * start exceeds its end adds the two, so 2 and 0.5 give 2.5, while any other range takes
		 * the midpoint, so 2 and 3 give 2.5.
		 */
		private static void parseUncommonQuantityForms() {
			Fraction fraction = search.parseFraction(0);
			if (fraction != null) {
				quantity = fraction.floatValue();

				if (logger_c.isTraceEnabled()) {
					logger_c.trace("Amount: quantity from fraction = {}", quantity);
				}
			} else {
				Utility.RationalRange range = search.parseRange(0);
				if (range != null) {
					if (range.start() > range.end()) {
						quantity = range.start() + range.end();
					} else {
						quantity = (range.start() + range.end()) / 2.0f;
					}

					if (logger_c.isTraceEnabled()) {
						logger_c.trace("Amount: quantity from range = {}, range = {}, unit = {}", quantity,
								out(range), out(unit));
					}
				}

			}
		}

		@SuppressWarnings("unchecked")
		private static void parseEdible(final IngredientData ingredient) {

			Amount amount = ingredient.getAmount();
			if (search.nextTokenMatches("Recipe")
					|| (amount != null && amount.isRecipe())) {
				String recipeDescriptor = search.getRemainingText();
				edible = Recipe.getCaseInsensitive(recipeDescriptor);

				if (edible != null) {
					ingredient.setEdible(edible);
					isWellFormed = true;
					match = true;
				}

				if (logger_c.isTraceEnabled()) {
					logger_c.trace("Edible: descriptor = {}, o = {}", out(recipeDescriptor),
							out(edible));
				}
			} else {
				parseFood(ingredient);
			}
		}

		public static Boolean parseFood(final IngredientData ingredient) {
			Amount a = ingredient.getAmount();

			// Specific case to correctly parse "Garlic, 1 clove"
			if (search.exists("Garlic") && search.exists("Clove")) {
				edible = Food.get("Garlic");
				if (edible != null) {
					ingredient.setEdible(edible);

					if (a != null) {
						String previousUnitName = a.getUnitName();
						if ((a = AmountFactory.createAmount(Float.valueOf(a.getValue().floatValue()), "Clove")) != null) {
							ingredient.addAnnotation(previousUnitName);
						}
					} else {
						if (quantity == -1.0f) {
							a = AmountFactory.createAmount(Float.valueOf(1.0f), "Clove");
						} else {
							a = AmountFactory.createAmount(quantity, "Clove");
						}
					}
					if (a != null) {
						ingredient.setAmount(a);

						isAmountAvailable = true;
						isWellFormed = true;
					}

					match = true;
					// Both tokens are removed so that later passes do not read them as a unit or a
					// variety.
					search.removeToken("Garlic");
					search.removeToken("Clove");
				}
			}

			if (!match) {
				// Otherwise foods are looked up in any inflection, with the matched text kept in
				// descriptor.
				search.setLookupMethod(Food::getAnyInflection);
				matched = search.parse();
				if (matched != null) {
					descriptor = matched.descriptor();
					edible = (Edible) matched.object();
				}

				if (logger_c.isTraceEnabled()) {
					logger_c.trace("Edible: descriptor = {}, o = {}", descriptor,
							out(edible));
				}
				if (edible != null) {
					ingredient.setEdible(edible);
					isWellFormed = true;
					match = true;
				}
			}

			return match;
		}

		/**
		 * Only Food edibles have varieties; a variety already on the ingredient leaves match
		 * false, so the token moves on to the attribute and annotation steps.
		 */
		public static void getVariety(IngredientData ingredient) {
			Edible edible = ingredient.getEdible();
			if (edible instanceof Food food) {
				search.setLookupMethod(food::getVariety);
				matched = search.parse();
				if (matched != null) {
					descriptor = matched.descriptor();
					String v = (String) matched.object();
					if (v != null) {
						if (!ingredient.getVarieties().contains(v)) {
							ingredient.addVariety(v);
							match = true;
						}
					}
				}
			}
			if (logger_c.isTraceEnabled()) {
				logger_c.trace("Variety: descriptor = {}, edible = {}",
						descriptor, out(ingredient.getEdible()));
			}
		}

		/**
		 * The matched text, rather than the Attribute object, is stored; a repeated attribute does
		 * not count as a match.
		 */
		public static void getAttribute(IngredientData ingredient) {
			search.setLookupMethod(Attribute::get);
			matched = search.parse();
			if (matched != null) {
				descriptor = matched.descriptor();
				Attribute a = (Attribute) matched.object();
				if (a != null) {
					if (!ingredient.getAttributes().contains(descriptor)) {
						ingredient.addAttribute(descriptor);
						match = true;
					}
				}
			}
			if (logger_c.isTraceEnabled()) {
				logger_c.trace("Attribute: descriptor = {}, edible = {}",
						descriptor, out(edible));
			}
		}
	}

}
