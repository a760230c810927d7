/*
 * Collects the string and char constants that the rest of the program builds its text from:
 * punctuation, whitespace, joined delimiters, labels, status words, String.format patterns and
 * regex fragments. Most values are compile-time constants made from literals and earlier constants
 * joined with +, so Java inlines them into every class that reads them, and a changed value only
 * reaches a caller once that caller is recompiled. The rest come from method calls such as
 * System.lineSeparator(), charAt(), toUpperCase() or String.valueOf(). Those are set when the
 * class is initialized, in the order they are written. Every field is static and final, so nothing
 * changes after initialization.
 */
package org.prisavel.cuttingboard.utility.language;

/**
 * Shared literal and constant definitions.
 */
public class Lit {

	/**
	 * Char forms sit beside the String forms below for APIs that take a char, such as
	 * indexOf(char) or StringBuilder.append(char); eolChar_c is always a single line feed, unlike
	 * eol_c.
	 */
	public static final char semicolonChar_c = ';';
	public static final char eolChar_c = '\n';
	public static final char dotChar_c = '.';

	public static final String braceOpen_c = "{";
	public static final String braceClose_c = "}";
	public static final String bracketOpen_c = "[";
	public static final String bracketClose_c = "]";
	public static final String comma_c = ",";
	public static final String colon_c = ":";
	public static final String doubleColon_c = "::";
	/**
	 * Also the source of uiDesktopLc_c, which lower-cases it, so editing this text changes both.
	 */
	public static final String desktop_c = "Desktop";
	public static final String dot_c = ".";
	public static final String empty_c = "";
	/**
	 * The platform line separator, read once at class initialization: "\n" on Unix-like systems
	 * and "\r\n" on Windows. Because it comes from a method call it is not a compile-time
	 * constant, and neither is any field below that is built from it.
	 */
	public static final String eol_c = System.lineSeparator();
	/**
	 * Two separators back to back: four characters (\r\n\r\n) on Windows and two on Unix-like
	 * systems, so code that measures it must not assume a length of 2.
	 */
	public static final String eol2_c = eol_c + eol_c;
	public static final String exclamationMark_c = "!";
	public static final String hyphen_c = "-";
	/**
	 * Taken from hyphen_c by charAt(0), so the char and String forms always hold the same symbol;
	 * being a method call, it is set at class initialization rather than inlined.
	 */
	public static final char hyphenChar_c = hyphen_c.charAt(0);
	/**
	 * A non-ASCII literal; it keeps its value only if the compiler reads this source in the
	 * encoding the file was saved in. The same holds for ±, ≤, ≥ and the bullet in
	 * uiBulletPrefix_c.
	 */
	public static final char microChar_c = 'µ';
	/**
	 * String.valueOf wraps the char in a one-character String, so micro_c and microChar_c always
	 * agree; plusOrMinus_c is built from its char the same way.
	 */
	public static final String micro_c = String.valueOf(microChar_c);
	/**
	 * Same text as hyphen_c but a separate constant: links_c and negativeOne_c use this one, while
	 * separator_c, link_c and spacedHyphen_c use hyphen_c, so editing one leaves the other's users
	 * unchanged.
	 */
	public static final String minus_c = "-";
	public static final String oops_c = "???";
	public static final String parenthesisOpen_c = "(";
	public static final String parenthesisClose_c = ")";
	public static final String plus_c = "+";
	public static final char plusOrMinusChar_c = '±';
	public static final String plusOrMinus_c = String.valueOf(plusOrMinusChar_c);
	public static final String questionMark_c = "?";
	public static final String semicolon_c = ";";
	public static final String slash_c = "/";
	public static final String slashBackward_c = "\\";
	public static final String space_c = " ";
	public static final String star_c = "*";
	/**
	 * Gives "*.", the reverse of dotStar_c (".*") further down; the two are easy to mix up.
	 */
	public static final String starDot_c = star_c + dot_c;
	public static final String starSpace_c = star_c + space_c;
	public static final String tab_c = "\t";
	public static final String underscore_c = "_";
	public static final String verticalBar_c = "|"; 
	/**
	 * A backslash followed by a bar, two characters. Regex-based calls such as String.split treat
	 * a bare | as an empty alternation, which matches everywhere and splits "a|b" into "a", "|",
	 * "b". The escaped form matches only a literal bar, giving "a" and "b".
	 */
	public static final String escapedVerticalBar_c = "\\" + verticalBar_c;
	public static final String zero_c = "0";

	public static final String lessThan_c = "<";
	public static final String lessThanEquals_c = "≤";
	public static final String lessThanSpace_c = lessThan_c + space_c;
	public static final String greaterThan_c = ">";
	public static final String greaterThanEquals_c = "≥";
	public static final String greaterThanSpace_c = greaterThan_c + space_c;
	public static final String equals_c = "=";
	/**
	 * Yields " = ", an equals sign with a space on each side.
	 */
	public static final String equalsSpaced_c = space_c + equals_c + space_c;
	public static final String percent_c = "%";

	// internal-purpose white space
	public static final String eolSpace_c = eol_c + space_c;
	public static final String spaceEol_c = space_c + eol_c;
	public static final String space2_c = space_c + space_c;
	public static final String space4_c = space_c + space_c + space_c + space_c;
	public static final String dotEol_c = dot_c + eol_c;
	public static final String dotSpace_c = dot_c + space_c;
	/**
	 * A dot, a space, then eol_c, so its length depends on the platform separator.
	 */
	public static final String dotSpaceEol_c = dotSpace_c + eol_c;

	// internal-purpose (more complex) literals
	public static final String separator_c = space_c + hyphen_c + hyphen_c + space_c;
	/**
	 * Yields " -> ", built from minus_c and greaterThan_c.
	 */
	public static final String links_c = space_c + minus_c + greaterThan_c + space_c;
	
	/**
	 * Begins with eol_c, the platform separator, followed by "(", so on Windows it is "\r\n("
	 * rather than a single line feed and a parenthesis.
	 */
	public static final String lfParenthesisOpen_c = eol_c + parenthesisOpen_c;
	public static final String spaceParenthesisOpen_c = space_c + parenthesisOpen_c;
	public static final String parenthesisCloseSpace_c = parenthesisClose_c + space_c;
	/**
	 * Yields " ± " from the one-character plusOrMinus_c.
	 */
	public static final String spacedPlusOrMinus_c = space_c + plusOrMinus_c + space_c;
	public static final String spaceBracketClose_c = space_c + bracketClose_c;
	public static final String spaceBracketOpen_c = space_c + bracketOpen_c;
	public static final String bracketCloseSpace_c = bracketClose_c + space_c;
	public static final String no_c = "No";
	public static final String yes_c = "Yes";
	public static final String compatible_c = "Compatible";
	public static final String incompatible_c = "Incompatible";
	public static final String conversion_c = "Conversion";
	public static final String convertible_c = "Convertible";

	// abbreviations
	public static final String fdcAbbr_c = "FDC";
	public static final String nutritionProfileFoodAbbr_c = "NPF"; // NutritionProfile for a Food
	public static final String nutritionProfileGenericAbbr_c = "NPG"; // NutritionProfile for a GenericFood or GenericRecipe
	public static final String nutritionProfileRecipeAbbr_c = "NPR"; // NutritionProfile for a Recipe
	public static final String unknownAbbr_c = "unk";


	private static final String male_c = "Male";

	// generic controls
	public static final String cancel_c = "Cancel";
	public static final String continue_c = "Continue";
	public static final String delete_c = "Delete";
	public static final String discard_c = "Discard";
	public static final String ignore_c = "Ignore";
	public static final String overwrite_c = "Overwrite";
	public static final String regenerate_c = "Regenerate";
	public static final String save_c = "Save";
	public static final String saved_c = "Saved";
	public static final String quit_c = "Quit";
	public static final String unit_c = "unit";

	// recurrence Rule
	public static final String recurrenceRulePrefix_c = "RRULE:";
	/**
	 * Regex form of recurrenceRulePrefix_c. The ^ anchors the match to the start of the input, so
	 * a string beginning with RRULE: matches and one that has RRULE: later in it does not. The
	 * prefix itself holds no regex metacharacters, so it matches literally.
	 */
	public static final String recurrenceRulePrefixStartAnchor_c = "^" + recurrenceRulePrefix_c;
	/**
	 * Written in upper case; any equals() comparison against these values is case-sensitive, so
	 * "daily" does not equal daily_c.
	 */
	public static final String secondly_c = "SECONDLY";
	public static final String minutely_c = "MINUTELY";
	public static final String hourly_c = "HOURLY";
	public static final String daily_c = "DAILY";
	public static final String weekly_c = "WEEKLY";
	public static final String monthly_c = "MONTHLY";
	public static final String yearly_c = "YEARLY";

	// internal-purpose
	public static final String fullDay_c = "Full-day";
	public static final String ampersand_c = "&";
	/**
	 * Two characters, a backslash and an n, not a line break. Replacing eolChar_c with it keeps
	 * multi-line text on one line, and replacing it back restores the break.
	 */
	public static final String escapedNewLine_c = "\\n";
	/**
	 * Same text as colonSpace_c, declared separately, so the two can diverge if only one is
	 * edited.
	 */
	public static final String tagSuffix_c = ": ";
	/**
	 * A colon followed by two eol_c separators, for example ":\r\n\r\n" on Windows.
	 */
	public static final String tagSuffixEol_c = colon_c + eol_c + eol_c;
	public static final String spacedSlash_c = space_c + slash_c + space_c;
	public static final String link_c = space_c + hyphen_c + hyphen_c + space_c;
	/**
	 * Capitalised with a trailing space so a noun can follow directly, as in "The " + name.
	 */
	public static final String TheCap_c = "The ";
	public static final String version_c = "version";
	public static final String groupId_c = "groupId";
	public static final String artifactId_c = "artifactId";
	public static final String jar_c = "jar";
	/**
	 * Also the base of dotClass_c, which prefixes it with a dot.
	 */
	public static final String class_c = "class";

	// nutrient names
	public static final String calories_c = "Calories";
	public static final String carbohydrate_c = "Carbohydrate";
	public static final String cholesterol_c = "Cholesterol";
	/**
	 * Private: reachable from outside only through fatPost_c and fatPostSpace_c.
	 */
	private static final String fat_c = "Fat";
	public static final String polyunsaturatedFat_c = "Polyunsaturated Fat"; 
	public static final String protein_c = "Protein";
	public static final String sodium_c = "Sodium";
	public static final String unsaturatedFat_c = "Unsaturated Fat";

	// result node types
	public static final String group_c = "Group";
	public static final String leaf_c = "Leaf";
	public static final String hyperlink_c = "hyperlink";

	// verbs
	public static final String verbAdd_c = "Add";
	public static final String verbAdded_c = "Added";
	public static final String verbCancelled_c = "Cancelled"; // debatably a noun, not a verb
	public static final String verbCompleted_c = "Completed";
	public static final String verbProgressing_c = "Progressing";
	public static final String verbStarted_c = "Started";
	public static final String verbUpdate_c = "Update";
	public static final String verbUpdated_c = "Updated";

	/**
	 * Written in upper case as a literal, unlike toTasteUC_c and the other UC fields, which call
	 * toUpperCase() at class initialization and so are not inlined.
	 */
	public static final String optionalUc_c = "OPTIONAL";

	// misc definitions
	public static final String colonSpace_c = colon_c + space_c;
	public static final String commaSpace_c = comma_c + space_c;
	public static final String atSign_c = "@";
	public static final String spacedHyphen_c = space_c + hyphen_c + space_c;
	public static final String spaceAtSign_c = space_c + atSign_c;
	public static final String spacedAtSign_c = space_c + atSign_c + space_c;
	/**
	 * Yields " > ", a greater-than sign with a space on each side.
	 */
	public static final String trailSeparator_c = space_c + greaterThan_c + space_c;

	/**
	 * A private abbreviation; only the space-prefixed calorieAbbrPost_c (" Cal") is public.
	 * Carbohydrate, cholesterol, protein and sodium follow the same pattern below.
	 */
	private static final String calorieAbbr_c = "Cal";
	public static final String calorieAbbrPost_c = space_c + calorieAbbr_c;

	private static final String carbohydrateAbbr_c = "Carb";
	public static final String carbohydrateAbbrPost_c = space_c + carbohydrateAbbr_c;

	private static final String cholesterolAbbr_c = "Chol";
	public static final String cholesterolAbbrPost_c = space_c + cholesterolAbbr_c;

	public static final String fatPost_c = space_c + fat_c;
	/**
	 * Builds " Fat, ": the leading space comes from fatPost_c, then a comma and a space so another
	 * item can follow. The Lit.-qualified names refer to constants declared earlier, so they
	 * already hold their values.
	 */
	public static final String fatPostSpace_c = fatPost_c + Lit.comma_c + Lit.space_c;

	private static final String proteinAbbr_c = "Prot";
	public static final String proteinAbbrPost_c = space_c + proteinAbbr_c;

	private static final String sodiumAbbr_c = "Sod";
	public static final String sodiumAbbrPost_c = space_c + sodiumAbbr_c;

	public static final String tagEquivalentAmounts_c = "Equivalent Amounts";
	public static final String tagIngredients_c = "Ingredients";
	public static final String tagInstructions_c = "Instructions";
	public static final String tagModifications_c = "Modifications";
	public static final String tagNotes_c = "Notes";

	public static final String toTaste_c = "To taste";
	/**
	 * toUpperCase() with no argument uses the JVM's default locale and runs at class
	 * initialization, giving "TO TASTE"; this field is therefore read at run time instead of being
	 * inlined like the literal constants.
	 */
	public static final String toTasteUC_c = toTaste_c.toUpperCase();

	// these should *not* be automatically upper cased (per localization)
	public static final String null_c = "null";
	public static final String undefined_c = "undefined";
	
	/**
	 * The text "-1", built from minus_c.
	 */
	public static final String negativeOne_c = minus_c + "1";
	public static final String unavailable_c = "unavailable";

	public static final String emptySet_c = bracketOpen_c + bracketClose_c; // empty set: []
	/**
	 * Yields "[null]". logEmpty_c and logBlank_c follow the same shape with "[empty]" and
	 * "[blank]", and all three differ from emptySet_c's "[]".
	 */
	public static final String logNull_c = bracketOpen_c + null_c + bracketClose_c;
	public static final String logEmpty_c = bracketOpen_c + "empty" + bracketClose_c;
	public static final String logBlank_c = bracketOpen_c + "blank" + bracketClose_c;
	
	/**
	 * Used by sdot_c and uiPortionsSuffix_c to form plurals.
	 */
	public static final String s_c = "s";
	public static final String sdot_c = s_c + dot_c;

	// standard class references
	public static final String dotClass_c = dot_c + class_c;
	/**
	 * Yields ".*"; as a regex it matches any run of characters except line terminators. It is the
	 * reverse of starDot_c.
	 */
	public static final String dotStar_c = dot_c + star_c;

	// misc special char defs
	private static final char unitSeparatorChar_c = 31; // ASCII 31 (Unit Separator)
	/**
	 * String.valueOf makes a one-character String from the control character; being a method call,
	 * it is set at class initialization. As a control character it does not appear in ordinary
	 * typed text, so it stays apart from the printable delimiters above.
	 */
	public static final String unitSeparator_c = String.valueOf(unitSeparatorChar_c);

	public static final String categoryBakingAid_c = "Baking Aid";
	public static final String categoryBakedGood_c = "Baked Good";

	public static final String none_c = "None";
	
	public static final String initializing_c = "Initializing";
	public static final String running_c = "Running";
	public static final String closing_c = "Closing";
	public static final String failed_c = "Failed";

	public static final String regenerating_c = "Regenerating";
	public static final String regenerationFailed_c = "Regeneration failed";
	public static final String regenerationPreparation_c = "Regeneration preparation";
	public static final String regenerationPendingRestart_c = "Regeneration pending restart";
	public static final String updateInitiated_c = "Update initiated";
	
	public static final String importAllInProgress_c = "Import All operation in-progress";
	
	public static final String success_c = "Success";
	public static final String cancelled_c = "Cancelled";
	
	public static final String doubleQuote_c = "\"";
	public static final String singleQuote_c = "'";
	public static final String hash_c = "#";
	
	public static final String heySailor_c = "Hey Sailor";
	public static final String unknown_c = "Unknown";
	/**
	 * Yields "Unknown " with a trailing space, so a following word can be appended directly.
	 */
	public static final String unknownSpace_c = Lit.unknown_c + Lit.space_c;
	public static final String unknownCaptain_c = Lit.unknown_c + " captain";
	public static final String voidness_c = "It is a void";
	public static final String buggerAll_c = "Bugger All";
	public static final String badDog_c = "Bad dog, no biscuit";
	public static final String noJudgement_c = "No judgement";
	
	/**
	 * The leading space lets it be appended straight after a sentence.
	 */
	public static final String pleaseReselect_c = " Please reselect.";

	// ActivityLevel
	public static final String activityActive_c = "Active";
	public static final String activityModeratelyActive_c = "ModeratelyActive";
	public static final String activitySedentary_c = "Sedentary";

	// initial (prefix) literals
	public static final String autoCreated_c = "Auto-created";

	// initial upper cased (uic) literals
	// descriptive prefixes and suffixes use the "Suffix" identifier for easier maintenance
	public static final String uiConversionPre_c = conversion_c + colonSpace_c;
	/**
	 * Yields "Conversion: none"; uiConversionPre_c is the same prefix without the value.
	 */
	public static final String uiNoConversionsDefined_c = conversion_c + colonSpace_c + "none";
	public static final String uiActionForSelected_c = "for selected";
	public static final String uiActionForDay_c = "for the day";
	public static final String uiActionForWeek_c = "for the week";
	public static final String uiActionForMonth_c = "for the month";

	public static final String uiAll_c = "All";
	public static final String uiAllLc_c = "all";
	public static final String uiAllZeroValued_c = "all zero-valued";
	public static final String uiAmount_c = "Amount";
	public static final String uiAmountSuffix_c = uiAmount_c + colonSpace_c;
	public static final String uiAnnotation_c = "Annotation";
	public static final String uiAnnotationSuffix_c = uiAnnotation_c + colonSpace_c;
	public static final String uiAllFactors_c = "All-factors";
	public static final String uiAttributes_c = "Attributes";
	public static final String uiAttributesSuffix_c = uiAttributes_c + colonSpace_c;
	public static final String uiAutoDetect_c = "Auto-detect";
	public static final String uiBrandOwner_c = "Brand Owner";
	public static final String uiBrandOwnerSuffix_c = uiBrandOwner_c + colonSpace_c;
	public static final String uiBuildTimeCap_c = "Build time ";
	/**
	 * A bullet and two spaces from space2_c; the bullet is non-ASCII, see microChar_c.
	 */
	public static final String uiBulletPrefix_c = "•" + Lit.space2_c;
	public static final String uiConversionFailure_c = "Conversion failure:";
	public static final String uiCooking_c = "Cooking";
	public static final String uiCookingStyle_c = uiCooking_c + Lit.space_c + "Style";
	public static final String uiCookingStyleSuffix_c = uiCookingStyle_c + colonSpace_c;
	public static final String uiCookingSuffix_c = uiCooking_c + colonSpace_c;
	public static final String uiCustomLc_c = "custom";
	public static final String uiDataType_c = "Data Type";
	public static final String uiDataTypeSuffix_c = uiDataType_c + colonSpace_c;
	public static final String uiDescription_c = "Description";
	public static final String uiDescriptionSuffix_c = uiDescription_c + colonSpace_c;
	public static final String uiDescriptor_c = "Descriptor";
	public static final String uiDescriptorSuffix_c = uiDescriptor_c + colonSpace_c;
	/**
	 * Yields "desktop", lower-cased from desktop_c at class initialization with the default
	 * locale.
	 */
	public static final String uiDesktopLc_c = desktop_c.toLowerCase();
	public static final String uiDispositionSuffix_c = "Disposition: ";
	/**
	 * The prefixes in this group end with ": " so the offending value can be appended directly, as
	 * in "Duplicate! Rename: " + name.
	 */
	public static final String uiDuplicatePrefix_c = "Duplicate! Rename: ";
	public static final String uiDuration_c = "Duration";
	public static final String uiDurationSuffix_c = uiDuration_c + colonSpace_c;
	public static final String uiEdible_c = "Edible";
	public static final String uiEdibleSuffix_c = uiEdible_c + colonSpace_c;
	public static final String uiEquivalentAmountsSuffix_c = tagEquivalentAmounts_c + colonSpace_c;
	public static final String uiExport_c = "Export";
	public static final String uiFactor_c = "Factor: ";
	public static final String uiFailure_c = "Failure: ";
	public static final String uiFoodSuffix_c = "Food: ";
	/**
	 * String.format pattern taking a string and then two integers:
	 * String.format(uiFormatNumHits_c, "cache", 3, 1) gives "# cache[hits=3, misses=1]". A
	 * non-integer for a %d throws IllegalFormatConversionException, and too few arguments throw
	 * MissingFormatArgumentException.
	 */
	public static final String uiFormatNumHits_c = "# %s[hits=%d, misses=%d]";
	public static final String uiForSpaced_c = space_c + "for" + space_c;
	/**
	 * Yields "Group[" and leaves the bracket open; bracketClose_c is the matching closer.
	 */
	public static final String uiGroupPrefix_c = "Group" + bracketOpen_c;
	public static final String uiGtinUpc_c = "GTIN / UPC";
	public static final String uiGtinUpcSuffix_c = uiGtinUpc_c + colonSpace_c;
	public static final String uiHelp_c = "Help";
	public static final String uihelpFileStartText_c = "The CuttingBoard Application";
	public static final String uiId_c = "Id";
	public static final String uiIdPrefix_c = "ID: ";
	public static final String uiIdSuffix_c = uiId_c + colonSpace_c;
	public static final String uiIngredientsSuffix_c = tagIngredients_c + colonSpace_c;
	public static final String uiImportFailure_c = "Import failure:";
	public static final String uiInvalidCharactersPrefix_c = "Invalid characters! Rename: ";
	public static final String uiInvalidURLPrefix_c = "Invalid URL syntax! Correct: ";
	public static final String uiMessage_c = "Message: ";
	public static final String uiMiAdd_c = "Add";
	public static final String uiMiAddRecipe_c = "Add Recipe";
	public static final String uiMiAddToShoppingList_c = "Add to Shopping List";
	public static final String uiMiCalculate_c = "Calculate";
	public static final String uiMiClear_c = "Clear";
	public static final String uiMiConstructNutrition_c = "Construct Nutrition";
	/**
	 * Refers to delete_c, so this label and the Delete Row, Column and Table entries below follow
	 * any change to it.
	 */
	public static final String uiMiDelete_c = delete_c;
	public static final String uiMiEdit_c = "Edit";
	public static final String uiMiEditRecipe_c = "Edit Recipe";
	public static final String uiMiExport_c = "Export";
	/**
	 * Yields "Export as Group", built on uiMiExport_c like uiMiExportRecipe_c.
	 */
	public static final String uiMiExportAsGroup_c = uiMiExport_c + space_c + "as" + space_c + "Group";
	public static final String uiMiExportRecipe_c = uiMiExport_c + space_c + "Recipe";
	public static final String uiMinute_c = "Minute";
	public static final String uiMiPrint_c = "Print";
	public static final String uiMiPrintRecipe_c = uiMiPrint_c + space_c + "Recipe";
	public static final String uiMiRefresh_c = "Refresh";
	public static final String uiMiView_c = "View";
	public static final String uiMiViewNutritionFacts_c = uiMiView_c + space_c + "Nutrition Facts";
	public static final String uiMiViewNutritionTally_c = uiMiView_c + space_c + "Nutrition Tally";
	public static final String uiMiViewRecipe_c =  uiMiView_c + space_c + "Recipe";
	public static final String uiMix_c = "Mix";
	public static final String uiMixSuffix_c = uiMix_c + colonSpace_c;
	public static final String uiNewerLc_c = "newer";
	public static final String uiNumNutients_c = "# Nutrients: ";
	/**
	 * A label with the slot names written out; uiFormatNumPages_c on the next line is the
	 * String.format pattern. Its %s slots accept any object, so 2 and 10 give "# Pages[current=2,
	 * total=10]".
	 */
	public static final String uiNumPages_c = "# Pages[current,total]: ";
	public static final String uiFormatNumPages_c = "# Pages[current=%s, total=%s]";
	public static final String uiNumPortions_c = "# Portions: ";
	public static final String uiNutrients_c = "Nutrients";
	public static final String uiNutrientsSuffix_c = uiNutrients_c + colonSpace_c;
	public static final String uiNutrition_c = "Nutrition";
	public static final String uiNutritionConstruction_c = uiNutrition_c + space_c + "construction";
	public static final String uiNutritionSuffix_c = uiNutrition_c + colonSpace_c;
	public static final String uiOlderLc_c = "older";
	public static final String uiOutdated_c = "o";
	public static final String uiPage_c = "Page ";
	public static final String uiPassive_c = "Passive";
	public static final String uiPassiveSuffix_c = uiPassive_c + colonSpace_c;
	/**
	 * Starts with %, so it must reach String.format as an argument, not as the pattern. Used as
	 * the pattern, "% D" reads as a space flag followed by an unknown conversion and throws
	 * UnknownFormatConversionException.
	 */
	public static final String uiPercentDailyValue_c = percent_c + " Daily";
	public static final String uiPhraseNotFound_c = "Phrase not found";
	public static final String uiPortion_c = "Portion";
	/**
	 * Yields "Portions: ", built from uiPortion_c plus s_c and colonSpace_c.
	 */
	public static final String uiPortionsSuffix_c = uiPortion_c + s_c + colonSpace_c;
	public static final String uiPreparation_c = "Preparation";
	public static final String uiPreparationSuffix_c = uiPreparation_c + colonSpace_c;

	public static final String uiPreparedSuffix_c = "Prepared" + colonSpace_c;
	public static final String uiUnpreparedSuffix_c = "Unprepared" + colonSpace_c;

	public static final String uiQuantity_c = "quantity";
	public static final String uiQuantityCap_c = "Quantity";
	public static final String uiQuantitySuffix_c = uiQuantityCap_c + colonSpace_c;
	public static final String uiQuantityQuestion_c = uiQuantity_c + questionMark_c;
	public static final String uiQuestionMarkSpace_c = questionMark_c + space_c;
	public static final String uiRating_c = "Rating";
	public static final String uiRatingSuffix_c = uiRating_c + colonSpace_c;
	public static final String uiRecipe_c = "Recipe";
	public static final String uiRecipeSuffix_c = uiRecipe_c + colonSpace_c;
	/**
	 * Yields " (Recipe)", with a leading space so it can follow an identifier.
	 */
	public static final String uiRecipeIdSuffix_c = " (" + uiRecipe_c + ")";
	public static final String uiRecurrenceRule_c = "RecurrenceRule";
	public static final String uiRecurrenceRuleSuffix_c = uiRecurrenceRule_c + colonSpace_c;
	public static final String uiReference_c = "Reference";
	public static final String uiRegenerationRequired_c = "Regeneration Required!";
	public static final String uiRetention_c = "Retention";
	public static final String uiNumRequests_c = "# Requests[remaining,maximum]: ";
	/**
	 * Both slots are %d, so remaining and maximum must be integral values such as Integer or Long;
	 * 5 and 100 give "# Requests[remaining=5, maximum=100]".
	 */
	public static final String uiFormatNumRequests_c = "# Requests[remaining=%d, maximum=%d]"; 
	public static final String uiRoot_c = "Root";

	/**
	 * Yields "_v", the same text as uiUnderscoreV_c.
	 */
	public static final String uiFromVersion_c = underscore_c + "v";
	public static final String uiNumRetrieved_c = "# Retrieved[current,total]: ";
	/**
	 * Has no space after the comma, unlike the other formats: 2 and 10 give "#
	 * Retrieved[current=2,total=10]".
	 */
	public static final String uiFormatNumRetrieved_c = "# Retrieved[current=%d,total=%d]";
	/**
	 * Three %d slots in the order current, accumulated, total; 2, 7 and 10 give "#
	 * Retrieved[current=2, accumulated=7, total=10]".
	 */
	public static final String uiFormatNumRetrievedAccumulated_c = "# Retrieved[current=%d, accumulated=%d, total=%d]";

	public static final String uiMiReset_c = "Reset";
	public static final String uiMiResetAll_c = "Reset" + space_c + "All";
	public static final String uiSearch_c = "Search";
	public static final String uiServings_c = "Servings";
	public static final String uiServingsSuffix_c = uiServings_c + colonSpace_c;
	public static final String uiServingSize_c = "Serving Size";
	public static final String uiServingSizeSuffix_c = uiServingSize_c + colonSpace_c;
	public static final String uiSource_c = "Source";
	public static final String uiSourceSuffix_c = uiSource_c + colonSpace_c;
	public static final String uiStartTime_c = "StartTime";
	public static final String uiStartTimeSuffix_c = uiStartTime_c + colonSpace_c;
	public static final String uiStatus_c = "Status: ";
	public static final String uiSubstitute_c = "Substitute";
	public static final String uiSubstitutes_c = uiSubstitute_c + "s";
	/**
	 * Yields "Substitutes: " by appending "s: " to the singular rather than reusing
	 * uiSubstitutes_c, so the plural here and on the line above are edited separately.
	 */
	public static final String uiSubstitutesSuffix_c = uiSubstitute_c + "s: ";
	public static final String uiTotal_c = "Total";
	public static final String uiTotalSpace_c = uiTotal_c + space_c;
	/**
	 * Yields "Total time", with a lower-case t, unlike the capitalised labels around it.
	 */
	public static final String uiTotalTime_c = uiTotal_c + space_c + "time";
	public static final String uiTotalTimeSuffix_c = uiTotalTime_c + colonSpace_c;
	public static final String uiType_c = "Type";
	public static final String uiTypeSuffix_c = uiType_c + colonSpace_c;
	public static final String uiPopulation_c = "Population: ";
	public static final String uiTags_c = "Tags";
	public static final String uiTagsSuffix_c = uiTags_c + colonSpace_c;
	public static final String uiUnclassed_c = "Unclassed";
	public static final String uiUnit_c = "Unit";
	public static final String uiUnknownSuffix_c = "Unknown: ";
	public static final String uiUnitSuffix_c = uiUnit_c + colonSpace_c;
	public static final String uiUnrated_c = "Unrated";
	/**
	 * Leading space so the zone name can follow a time value directly.
	 */
	public static final String uiUTC_c = " UTC";
	public static final String uiVarietiesSuffix_c = "Varieties: ";
	public static final String uiVersionPrefix_c = "v";
	public static final String uiWebBrowser_c = "Web Browser";
	public static final String uiYield_c = "Yield";
	public static final String uiYieldSuffix_c = uiYield_c + colonSpace_c;
	/**
	 * Yields "Yield Nutrition: ", built from uiYield_c.
	 */
	public static final String uiYieldNutritionPre_c = uiYield_c + space_c + "Nutrition: ";

	/**
	 * Yields "to food:", and the next line gives "to recipe:", each ending in a colon with no
	 * trailing space.
	 */
	public static final String uiLabelToFood_c = "to" + space_c + "food" + colon_c;
	public static final String uiLabelToRecipe_c = "to" + space_c + "recipe" + colon_c;

	public static final String uiSelectAFood_c = "Select a Food";
	public static final String uiSelectARecipe_c = "Select a Recipe";
	public static final String uiSelectADifferentFood_c = "Select a Different Food";
	public static final String uiSelectADifferentRecipe_c = "Select a Different Recipe";
	public static final String uiServing_c = "Serving";
	public static final String uiServingDescriptor_c = "servingDescriptor";

	public static final String uiEventDispatcher_c = "eventDispatcher";
	public static final String uiNutritionLookup_c = "Nutrition lookup: ";

	// UI help
	public static final String uiRequestSent_c = "Request sent ...";
	public static final String uiResponseNotReceived_c = "Response not received";
	public static final String uiPushAButton_c = "Nothing yet (enter an edible and push a button, Sherlock)";
	public static final String uiQueryAway_c = "Nothing yet (enter some value(s) and query, Sherlock)";
	public static final String uiCategoryTip_c = "Select a food category to further qualify (limit) your results";
	public static final String uiComponentSearchTip_c = "Select a component (i.e. nutrient) for your food search (i.e. query)";
	public static final String uiDescriptionTip_c = "Enter a food description to further qualify (limit) your results";
	public static final String uiDataSourceTip_c = "Select a data source to query for your food search";
	public static final String uiDispositionTip_c = "The outcome of your food search (i.e. query)";
	public static final String uiInProgressTip_c = "Indicates the in-progress state of your current (or last) query";
	public static final String uiQueryPortionsTip_c = "Search (i.e. query) for any portion data that may be available for your food selections";

	public static final String uiDoNotShowAgain_c = "Do not show again";
	public static final String uiSourcedFrom_c = "Sourced from:";
	public static final String uiNoSourcesDefined_c = "No sources defined";
	public static final String uiFootNotes_c = "Footnotes: ";
	public static final String uiNoFootNotesDefined_c = "No footnotes defined";
	public static final String uiNote_c = "Note ";
	/**
	 * Yields " Note ": space_c in front plus the trailing space already in uiNote_c.
	 */
	public static final String uiSpacedNote_c = Lit.space_c + Lit.uiNote_c;
	public static final String uiSuccessful_c = "successful";
	public static final String uiUnsuccessful_c = "unsuccessful";
	public static final String uiSystemDefined_c = "System-defined";
	public static final String uiUserDefined_c = "User-defined";

	public static final String uiFoodTypeId_c = "F";
	public static final String uiRecipeTypeId_c = "R";
	public static final String uiN_c = "N";
	public static final String uiY_c = "Y";
	public static final String uiMixed_c = "Mixed";
	public static final String uiZeroFloat_c = "0.0";
	public static final String uiUnavailable_c = "Unavailable";
	public static final String uiUncategorized_c = "Uncategorized";
	public static final String uiUncounted_c = "Uncounted";
	/**
	 * Yields "uncounted", lower-cased at class initialization with the default locale.
	 */
	public static final String uiUncountedLc_c = uiUncounted_c.toLowerCase();
	public static final String uiEquivalenceDelimiter_c = " == "; // for use with equivalent amounts
	public static final String uiCommaDelimiter_c = ", ";
	public static final String uiSemicolonDelimiter_c = "; ";
	/**
	 * A semicolon followed by two spaces, unlike uiSemicolonDelimiter_c, which has one.
	 */
	public static final String uiSemicolon2Space_c = semicolon_c + Lit.space2_c;
	public static final String uiUnderscoreV_c = underscore_c + "v";
	public static final String uiVersionCap_c = "Version ";

	public static final String uiDatabase_c = "Database";
	public static final String uiDatabaseSpace_c = uiDatabase_c + space_c;
	public static final String uiFile_c = "File";
	public static final String uiPrinter_c = "Printer";
	public static final String uiCsv_c = "CSV";
	public static final String uiPdf_c = "PDF";
	public static final String uiText_c = "TXT";
	public static final String uiXml_c = "XML";
	public static final String uiXmlSpace_c = uiXml_c + space_c;

	public static final String uiYesUC_c = yes_c.toUpperCase();

	/**
	 * Boolean.FALSE.toString() is "false", so this is "FALSE" and uiTrueUC_c is "TRUE"; both are
	 * set at class initialization.
	 */
	public static final String uiFalseUC_c = Boolean.FALSE.toString().toUpperCase();
	public static final String uiTrueUC_c = Boolean.TRUE.toString().toUpperCase();

	public static final String uiDimensionless_c = "Dimensionless";
	public static final String uiLength_c = "Length";
	public static final String uiArea_c = "Area";
	public static final String uiVolume_c = "Volume";
	public static final String uiMass_c = "Mass";
	public static final String uiTime_c = "Time";
	public static final String uiTemperature_c = "Temperature";
	public static final String uiEnergy_c = "Energy";
	public static final String uiSingular_c = "Singular";
	public static final String uiScientific_c = "Scientific";
	public static final String uiPharmaceutical_c = "Pharmaceutical";
	public static final String uiComparative_c = "Comparative";
	public static final String uiContainer_c = "Container";
	public static final String uiRetentionAppliedCode_c = "R"; // RetentionFactor applied
	
	public static final String uiWhite_c = "white";
	public static final String uiAzure_c = "azure";
	public static final String uiYellow_c = "yellow";
	public static final String uiLavender_c = "lavender";
	public static final String uiKhaki_c = "khaki";
	public static final String uiPink_c = "pink";
	public static final String uiGreen_c = "green";

	public static final String uiStyle_c = "Style";
	/**
	 * Yields "Add Note", built from uiMiAdd_c; uiAddSource_c and uiViewSource_c reuse uiSource_c
	 * in the same way.
	 */
	public static final String uiAddNote_c = uiMiAdd_c + space_c + "Note";
	public static final String uiRenameNote_c = "Rename" + space_c + "Note";
	public static final String uiMoveNote_c = "Move" + space_c + "Note";
	public static final String uiSaveNote_c = save_c + space_c + "Note";
	public static final String uiAddSource_c = uiMiAdd_c + space_c + uiSource_c;
	public static final String uiViewSource_c = uiMiView_c + space_c + uiSource_c;

	// popupmenu options 
	public static final String uiAddRow_c = uiMiAdd_c + space_c + "Row";
	/**
	 * Built from uiMiDelete_c, which is delete_c, giving "Delete Row"; the other popup labels join
	 * the Add, View and Clear words above in the same way.
	 */
	public static final String uiDeleteRow_c = uiMiDelete_c + space_c + "Row";
	public static final String uiAddColumn_c = uiMiAdd_c + space_c + "Column";
	public static final String uiDeleteColumn_c = uiMiDelete_c + space_c + "Column";
	public static final String uiRenameColumn_c = "Rename" + space_c + "Column"; 
	public static final String uiCopyTable_c = "Copy" + space_c + "Table";
	public static final String uiViewTable_c = uiMiView_c + space_c + "Table";
	public static final String uiClearTable_c = uiMiClear_c + space_c + "Table";
	public static final String uiDeleteTable_c = uiMiDelete_c + space_c + "Table";
	/**
	 * Yields "Collapse All"; the next line gives "Expand All", both sharing uiAll_c.
	 */
	public static final String uiCollapseAll_c = "Collapse" + space_c + uiAll_c;
	public static final String uiExpandAll_c = "Expand" + space_c + uiAll_c;
	public static final String uiFollowHyperlink_c = "Follow" + space_c + "Hyperlink";
	
	// messageBox dialogs
	public static final String uiMsgFailure_c = "Failure";
	public static final String uiMsgUnableToSendRequest_c = "Unable to send request";
	public static final String uiMsgUnspecified_c = "Unspecified";
	
	public static final String uiPrefixTitle_c = "Title @ ";
	public static final String uiHintTypeDifferentFont_c = "Hint: retry with a different font if failure due to an unavailable character.";
	
	// other common (oc) literals
	public static final String ok_c = "OK";
	public static final String illFix_c = "I'll Fix";
	public static final String default_c = "Default";
	/**
	 * Yields "DEFAULT", upper-cased at class initialization with the default locale.
	 */
	public static final String defaultUC_c = default_c.toUpperCase();

	/**
	 * Given as a Unicode escape, so its value does not depend on the source file encoding, unlike
	 * microChar_c.
	 */
	public static final char powerOf2CharUc_c = '\u00B2';
	public static final char powerOf3CharUc_c = '\u00B3';
	
	// application reference
	public static final String urlFile_c = "FILE:/";
}
