/*
 * Gathers the application's message identifiers as String constants in a single interface. Most
 * values are dotted keys of the form Category.NAME. A few, mostly those named udHdr, are literal
 * English texts instead. Any class can read a constant as MessageIf.name, and a class that
 * implements the interface can use the bare name. Each field is a compile-time constant, so its
 * value is copied into every class that reads it. A changed value therefore shows up only once
 * those classes are recompiled.
 */
package org.prisavel.cuttingboard.utility.language;

/**
 * This interface defines constant text strings used for log messages throughout the CuttingBoard
 * application.
 */

public interface MessageIf
{
  // Lookup keys for detail descriptors
  public static final String udDefaultDescriptor_c = "ControllerCuttingBoard.DEFAULT_DESCRIPTOR";

  /**
   * The word before the first dot (Util, System, Database, Event, Io, Measurement, and so on)
   * groups related keys. A new key should follow the same Category.NAME form and reuse an existing
   * category where one fits.
   */
  public static final String udLogRFC2445InvalidRule_c = "Util.INVALID_RULE";

  /**
   * The numbered variants are separate keys with separate values, so each can be given its own
   * text. The digit is part of the key string itself and is not an index computed anywhere in this
   * interface.
   */
  public static final String udLogParameterIsNull_c = "System.PARAMETER_IS_NULL";
  public static final String udLogParameterIsNull2_c = "System.PARAMETER_IS_NULL2";
  public static final String udLogParameterIsNull3_c = "System.PARAMETER_IS_NULL3";
  public static final String udLogParameterIsNull4_c = "System.PARAMETER_IS_NULL4";
  /**
   * NOT_NULL is distinct from the four PARAMETER_IS_NULL keys above. Picking the wrong constant
   * selects a message with the opposite meaning, and nothing here would catch that.
   */
  public static final String udLogParameterIsNotNull_c = "System.PARAMETER_IS_NOT_NULL";
  public static final String udLogParameterValueIsInvalid_c = "System.PARAMETER_VALUE_IS_INVALID";
  public static final String udLogParameterValueIsInvalid2_c = "System.PARAMETER_VALUE_IS_INVALID2";
  public static final String udLogParameterValueIsInvalid3_c = "System.PARAMETER_VALUE_IS_INVALID3";
  public static final String udLogParameterValueIsInvalid4_c = "System.PARAMETER_VALUE_IS_INVALID4";
  /**
   * Not every key in the System group names an error. This one and the launch and finish keys
   * share the category with the parameter checks.
   */
  public static final String udLogElapsedTime_c = "System.ELAPSED_TIME";
  public static final String udNoShortcutCreated_c = "System.NO_SHORTCUT_CREATED";
  public static final String udUnknownPathToFile_c = "System.UNKNOWN_PATH_TO_FILE";
  public static final String udUnableToLaunch_c = "System.UNABLE_TO_LAUNCH";
  public static final String udUnableToFinish_c = "System.UNABLE_TO_FINISH";
  public static final String udLogValueNotFound_c = "System.VALUE_NOT_FOUND";
  public static final String udLogStubMethodCall_c = "System.STUB_METHOD_CALL";

  /**
   * The Database keys appear in one block. A new database condition belongs here, with the same
   * prefix, so the category stays searchable by a single string.
   */
  public static final String udLogDbInitializingFirstUse_c = "Database.INITIALIZING_FIRST_USE";
  public static final String udLogDbInsufficientSpace_c = "Database.INSUFFICIENT_SPACE";
  public static final String udLogDbInitializationFailure_c = "Database.INITIALIZATION_FAILURE";
  public static final String udLogDbVersionMismatch_c = "Database.VERSION_MISMATCH";
  public static final String udLogDbPropertyAccessFailure_c = "Database.PROPERTY_ACCESS_FAILURE";

  /**
   * The two Event keys differ only by the _FOR suffix. Both must stay distinct so that each keeps
   * its own text.
   */
  public static final String udLogEventUnhandled_c = "Event.UNHANDLED";
  public static final String udLogEventUnhandledFor_c = "Event.UNHANDLED_FOR";

  /**
   * Keys in the Io group have several dots, for example "Io.NETWORK.REQUEST.DATA". Splitting such
   * a value at the first dot leaves a remainder that is itself dotted.
   */
  public static final String udLogIoNetworkRequestData_c = "Io.NETWORK.REQUEST.DATA";
  public static final String udLogIoNetworkRequestFoodInvalidInput_c = "Io.NETWORK.REQUEST.FOOD.INVALID.INPUT";
  public static final String udLogIoNetworkRequestFoodsInvalidInput_c = "Io.NETWORK.REQUEST.FOODS.INVALID.INPUT";
  public static final String udLogIoNetworkRequestSearchInvalidInput_c = "Io.NETWORK.REQUEST.SEARCH.INVALID.INPUT";

  /**
   * The PRINT and SAVE groups use matching suffixes: SUCCESS, SUCCESS_MULTIPLE_MOS,
   * SUCCESS_MULTIPLE_DOCS and FAILURE. A new outcome added to one group keeps them parallel only
   * if a matching key is added to the other.
   */
  public static final String udLogIoPrintRequestSuccess_c = "Io.PRINT.SUCCESS";
  public static final String udLogIoPrintRequestSuccessMultipleMos_c = "Io.PRINT.SUCCESS_MULTIPLE_MOS";
  public static final String udLogIoPrintRequestSuccessMultipleDocs_c = "Io.PRINT.SUCCESS_MULTIPLE_DOCS";
  public static final String udLogIoPrintRequestFailure_c = "Io.PRINT.FAILURE";
  public static final String udLogIoPrintRequestUnableToCreate_c = "Io.PRINT.UNABLE_TO_CREATE";
  public static final String udLogIoSaveRequestSuccess_c = "Io.SAVE.SUCCESS";
  public static final String udLogIoSaveRequestSuccessMultipleMos_c = "Io.SAVE.SUCCESS_MULTIPLE_MOS";
  public static final String udLogIoSaveRequestSuccessMultipleDocs_c = "Io.SAVE.SUCCESS_MULTIPLE_DOCS";
  public static final String udLogIoSaveRequestFailure_c = "Io.SAVE.FAILURE";
  /**
   * PRODUCE has only this UNABLE_TO_CREATE key, while PRINT has both UNABLE_TO_CREATE and the
   * success and failure keys.
   */
  public static final String udLogIoProduceRequestUnableToCreate_c = "Io.PRODUCE.UNABLE_TO_CREATE";

  /**
   * The Measurement keys name unit lookup and conversion outcomes. UNITS_NOT_COMPATIBLE, its
   * DETAIL form and its 2 form are three separate values.
   */
  public static final String udLogUnitNotFound_c = "Measurement.UNIT_NOT_FOUND";
  public static final String udLogUnitsNotCompatible_c = "Measurement.UNITS_NOT_COMPATIBLE";
  public static final String udLogUnitsNotCompatibleDetail_c = "Measurement.UNITS_NOT_COMPATIBLE_DETAIL";
  public static final String udLogUnitsNotCompatible2_c = "Measurement.UNITS_NOT_COMPATIBLE2";
  public static final String udLogAmountConversionFailure_c = "Measurement.AMOUNT_CONVERSION_FAILURE";
  /**
   * These two keys differ only in their last word, PORTION or ANY. A caller must choose the one
   * that matches its case, because the values are not interchangeable.
   */
  public static final String udLogNoConversionIncompatibleEdibleUnitsPortion_c = "Measurement.NO_CONVERSION_INCOMPATIBLE_EDIBLE_UNITS_PORTION";
  public static final String udLogNoConversionIncompatibleEdibleUnitsAny_c = "Measurement.NO_CONVERSION_INCOMPATIBLE_EDIBLE_UNITS_ANY";

  /**
   * The two Nutrition keys carry the FDC marker inside the value as well as in the constant name.
   */
  public static final String udLogFdcParameterValueIsInvalid_c = "Nutrition.FDC_PARAMETER_VALUE_IS_INVALID";
  public static final String udLogFdcNewFoodUnitRequired_c = "Nutrition.FDC_NEW_FOOD_UNIT_REQUIRED";

  public static final String udLogMngdObjUpdateFailure_c = "ManagedObject.UPDATE_FAILURE";

  /**
   * The three Development keys share one prefix. The OVERRIDE variant is a separate value from
   * PURPOSELY_UNIMPLEMENTED and is not derived from it.
   */
  public static final String udLogDevelUnimplemented_c = "Development.UNIMPLEMENTED";
  public static final String udLogDevelPurposelyUnimplemented_c = "Development.PURPOSELY_UNIMPLEMENTED";
  public static final String udLogDevelPurposelyUnimplementedOverride_c = "Development.PURPOSELY_UNIMPLEMENTED_OVERRIDE";  

  // ControllerQuotes definitions
  public final static String udPromptForTopic_c = "ControllerQuotes.TOPIC_PROMPT";
  /**
   * "public final static" means the same as the "public static final" used above. In an interface,
   * fields are public, static and final even when these words are left out.
   */
  public final static String udPromptForDescriptor_c = "ControllerQuotes.DESCRIPTOR_PROMPT";
  public final static String udPromptForSource_c = "ControllerQuotes.SOURCE_PROMPT";

  /**
   * This value starts with ControllerQuotes, while the import constant further down holds
   * "Controller.DESCRIPTOR_ALREADY_EXISTS". The prefix is what keeps the two otherwise identical
   * names apart.
   */
  public final static String udDetailTagQuoteDescriptorAlreadyExists_c = "ControllerQuotes.DESCRIPTOR_ALREADY_EXISTS";

  // Controller definitions
  public final static String udHdrUnableToRetrieve_c = "Unable to retrieve";
  /**
   * The header constant just above holds plain text, while this one and its neighbours hold dotted
   * keys. Whether a constant is literal text or a key shows only in its value, by spaces versus
   * dots, and not reliably in its udHdr or udDetail name.
   */
  public final static String udDetailTagUnableToRetrieveNoneFound_c = "Controller.UNABLE_TO_RETRIEVE_NONE_FOUND";
  public final static String udDetailTagInvalidURL_c = "Controller.INVALID_URL";
  public final static String udDetailTagInvalidUrlQualified_c = "Controller.INVALID_URL_QUALIFIED";

  /**
   * Although it is named like a header, this constant holds a Controller key rather than literal
   * text.
   */
  public final static String udHdrUnableToCreate_c = "Controller.UNABLE_TO_CREATE";

  /**
   * This key lacks the Tag infix that most neighbouring names carry. The constant names are not
   * uniform, so search by value when looking for a key.
   */
  public final static String udDetailInvalidUserInput_c = "Controller.INVALID_USER_INPUT";
  public final static String udDetailTagActvityInProgress_c = "Controller.ACTIVITY_IN_PROGRESS";
  public final static String udDetailTagException_c = "Controller.EXCEPTION";
  public final static String udDetailTagNoItemSelected_c = "Controller.NO_ITEM_SELECTED";
  public final static String udDetailTagNotYetImplemented_c = "Controller.NOT_YET_IMPLEMENTED";

  /**
   * Literal header text rather than a key. Rewording it here changes the text directly, with no
   * lookup step between.
   */
  public final static String udHdrUserProvisioning_c = "User Input Requested For Application Setup";

  public final static String udDetailTagYesOrNo_c = "Controller.YES_OR_NO";
  public final static String udDetailTagReferenced_c = "Controller.REFERENCED";
  public final static String udDetailTagNotAllowedDueToReference_c = "Controller.NOT_ALLOWED_DUE_TO_REFERENCE";
  public final static String udDetailTagChangeNotAllowed_c = "Controller.CHANGE_NOT_ALLOWED";
  public final static String udDetailTagChangeNotAllowedForSystemObject_c = "Controller.CHANGE_NOT_ALLOWED_FOR_SYSTEM_OBJECT";
  public final static String udDetailTagSaveNotAllowedForSystemObject_c = "Controller.SAVE_NOT_ALLOWED_FOR_SYSTEM_OBJECT";
  public final static String udDetailTagDeleteNotAllowedForSystemObject_c = "Controller.DELETE_NOT_ALLOWED_FOR_SYSTEM_OBJECT";
  public final static String udDetailTagNotSaved_c = "Controller.NOT_SAVED";
  public final static String udDetailTagSaveOrDiscard_c = "Controller.SAVE_OR_DISCARD";
  public final static String udDetailTagNotSavedMo_c = "Controller.NOT_SAVED_MO";
  /**
   * CATASTROPHIC_FAILURE and WOE_TO_YOU are two separate keys with separate values.
   */
  public final static String udDetailTagCatastrophic_c = "Controller.CATASTROPHIC_FAILURE";
  public final static String udDetailTagWoeToYou_c = "Controller.WOE_TO_YOU";
  public final static String udDetailTagNoSearchResults_c = "Controller.NO_SEARCH_RESULTS";
  public final static String udDetailTagWantShortCut_c = "Controller.WANT_SHORTCUT";
  /**
   * Written in the "static final" order, unlike its neighbours. The order has no effect on
   * behaviour.
   */
  public static final String udDetailTagDiscarded_c = "Controller.DISCARDED";
  public final static String udDetailTagSaved_c = "Controller.SAVED";
  public final static String udDetailTagUpdated_c = "Controller.UPDATED";

  /**
   * This holds "Controller.DESCRIPTOR_ALREADY_EXISTS" even though the name says Import. Its value
   * differs from the ControllerQuotes key earlier by prefix only.
   */
  public final static String udDetailTagImportAlreadyExists_c = "Controller.DESCRIPTOR_ALREADY_EXISTS";
  public final static String udDetailTagImportInitiated_c = "Controller.IMPORT_INITIATED";
  public final static String udDetailTagNoneAreImported_c = "Controller.NONE_IMPORTED";
  public final static String udDetailTagImported_c = "Controller.IMPORTED";
  public final static String udDetailTagImportedSaveable_c = "Controller.IMPORTED_SAVEABLE";
  /**
   * The keys ending in COUNT sit beside their plain forms as separate values, as with
   * IMPORTED_SAVEABLE here and IMPORT_PARSE_STARTED below.
   */
  public final static String udDetailTagImportedSaveableCount_c = "Controller.IMPORTED_SAVEABLE_COUNT";
  public final static String udDetailTagImportDuplicateDetected_c = "Controller.IMPORT_DUPLICATE_DETECTED";
  /**
   * The PID variant is a separate key from IMPORT_DUPLICATE_DETECTED, not a suffix added at run
   * time.
   */
  public final static String udDetailTagImportDuplicateDetectedPid_c = "Controller.IMPORT_DUPLICATE_DETECTED_PID";
  public final static String udDetailTagImportParseFinished_c = "Controller.IMPORT_PARSE_FINISHED";
  public final static String udDetailTagImportParseStarted_c = "Controller.IMPORT_PARSE_STARTED";
  public final static String udDetailTagImportParseStartedCount_c = "Controller.IMPORT_PARSE_STARTED_COUNT";
  public final static String udDetailTagImportUnableToCreate_c = "Controller.IMPORT_UNABLE_TO_CREATE";
  public final static String udDetailTagImportedVersionWarning_c = "Controller.IMPORTED_VERSION_WARNING";

  /**
   * Export outcomes are split into MULTIPLE, SINGLE and TO_DATABASE keys, plus one FAILURE key
   * that covers every export route listed here.
   */
  public final static String udDetailTagExportedMultiple_c = "Controller.EXPORTED_MULTIPLE";
  public final static String udDetailTagExportedSingle_c = "Controller.EXPORTED_SINGLE";
  public final static String udDetailTagExportedToDatabase_c = "Controller.EXPORTED_TO_DATABASE";
  public final static String udDetailTagExportFailure_c = "Controller.EXPORT_FAILURE";

  /**
   * The three SCRAPE failure keys separate decoding, URL and file problems. Each has its own
   * value.
   */
  public final static String udDetailTagScrapeDecodeFailure_c = "Controller.SCRAPE_DECODE_FAILURE";
  public final static String udDetailTagScrapeUrlFailure_c = "Controller.SCRAPE_URL_FAILURE";
  public final static String udDetailTagScrapeFileFailure_c = "Controller.SCRAPE_FILE_FAILURE";

  /**
   * This key lacks the Tag infix, like the earlier invalid-input key.
   */
  public final static String udDetailValidationFailureCount_c = "Controller.VALIDATION_FAILURE_COUNT";
  /**
   * Literal header text placed next to the INCOMPATIBLE_SELECTIONS key below.
   */
  public final static String udHdrIncompatibleItems_c = "Incompatible Items";
  public final static String udDetailTagIncompatibleSelections_c = "Controller.INCOMPATIBLE_SELECTIONS";

  /**
   * The two keyword-removal keys differ only in their CRIT or REFD ending, and both use the
   * ControllerKeyword prefix.
   */
  public final static String udDetailTagKeywordRemovalInvalidCrit_c = "ControllerKeyword.KEYWORD_REMOVAL_INVALID_CRIT";
  public final static String udDetailTagKeywordRemovalInvalidRefd_c = "ControllerKeyword.KEYWORD_REMOVAL_INVALID_REFD";

  /**
   * Literal header text with no key next to it.
   */
  public final static String udHdrDataMismatch_c = "Data Mismatch";

  // ControllerNutrition definitions
  public final static String udUnitValidationFailureDuplicate_c = "ControllerNutrition.VALIDATION_FAILURE_DUPLICATE";
  /**
   * The ControllerNutrition VALIDATION_FAILURE keys (DUPLICATE, BAD_PORTION, ACCESS_ERROR,
   * BAD_COUNT, BAD_DATA) all share one prefix and differ only in their final word.
   */
  public final static String udUnitValidationFailureBadPortion_c = "ControllerNutrition.VALIDATION_FAILURE_BAD_PORTION";
  public final static String udUnitValidationFailureAccessError_c = "ControllerNutrition.VALIDATION_FAILURE_ACCESS_ERROR";
  public final static String udUnitValidationFailureBadCount_c = "ControllerNutrition.VALIDATION_FAILURE_BAD_COUNT";
  public final static String udUnitValidationFailureBadData_c = "ControllerNutrition.VALIDATION_FAILURE_BAD_DATA";
  public final static String udHdrUnitsIncompatible_c = "Units Incompatible";
  /**
   * Literal text, even though the name carries neither Hdr nor Detail.
   */
  public final static String udUnitConversionInadequacy_c = "Unit Conversion Inadequacy";

  /**
   * The conversion keys split into WATER_WEIGHT_VOLUME_MATCH, WILDCARD_MATCH, NO_MATCH and
   * RESOLUTION_HINT. The W2V in the constant name corresponds to the longer wording in the value.
   */
  public final static String udDetailTagConversionW2VMatch_c = "ControllerNutrition.UNIT_CONVERSION_WATER_WEIGHT_VOLUME_MATCH";
  public final static String udDetailTagConversionWildMatch_c = "ControllerNutrition.UNIT_CONVERSION_WILDCARD_MATCH";
  public final static String udHdrUnitConversionFailure_c = "Unit Conversion Failure";
  public final static String udDetailTagConversionNoMatch_c = "ControllerNutrition.UNIT_CONVERSION_NO_MATCH";
  public final static String udDetailTagConversionHint_c = "ControllerNutrition.UNIT_CONVERSION_RESOLUTION_HINT";

  // ControllerRecipe definitions
  public final static String udDetailTagRedefinedYieldServingSize = "ControllerRecipe.REDEFINED_YIELD_SERVING_SIZE";
  /**
   * The ControllerRecipe keys keep the "UNPARSABLE" spelling in the value even though the constant
   * name spells it Unparseable. Anything that looks up the text must use the value exactly as
   * written.
   */
  public final static String udDetailTagNoRecipeNutrition_c = "ControllerRecipe.NO_NUTRITION_DEFINED";
  public final static String udDetailTagMissingYieldQuantity_c = "ControllerRecipe.MISSING_YIELD_QUANTITY";
  public final static String udDetailTagUnparseableIngredient_c = "ControllerRecipe.UNPARSABLE_INGREDIENT";

  // ControllerCuttingBoard definitions
  public final static String udHdrInvalidItem_c = "Invalid Item(s)";

  public final static String udDetailTagInvalidDescriptor_c = "ControllerCuttingBoard.INVALID_DESCRIPTOR";
  /**
   * The value's prefix is ControllerNote, although the constant sits in the ControllerCuttingBoard
   * group. The group comments sort constants by where they are used, and the key prefix need not
   * match the group.
   */
  public final static String udDetailTagInvalidMatrix_c = "ControllerNote.INVALID_ITEM_RETAIN_OR_DISCARD";

  public final static String udHdrMissingItem_c = "Missing Item(s)";

  /**
   * MISSING_ITEM appears under several prefixes (ControllerConversionProfile, ControllerMeal,
   * ControllerNutritionProfile, ControllerRecipe). The prefix alone tells these keys apart.
   */
  public final static String udDetailTagMissingItemCp_c = "ControllerConversionProfile.MISSING_ITEM";
  public final static String udDetailTagMissingItemKwGeneric_c = "ControllerKeyword.MISSING_ITEM_GENERIC";
  public final static String udDetailTagMissingItemKwFood_c = "ControllerKeyword.MISSING_ITEM_FOOD";
  public final static String udDetailTagMissingItemKwFoodUnit_c = "ControllerKeyword.MISSING_ITEM_FOODUNIT";
  public final static String udDetailTagMissingItemKwNutrient_c = "ControllerKeyword.MISSING_ITEM_NUTRIENT";
  /**
   * The NUTRITION_MISSING_ITEM and MISSING_ITEM keys under ControllerMeal are distinct values.
   */
  public final static String udDetailTagMissingItemMealNutrition_c = "ControllerMeal.NUTRITION_MISSING_ITEM";
  public final static String udDetailTagMissingItemM_c = "ControllerMeal.MISSING_ITEM";
  public final static String udDetailTagMissingItemNp_c = "ControllerNutritionProfile.MISSING_ITEM";
  public final static String udDetailTagMissingItemR_c = "ControllerRecipe.MISSING_ITEM";
  public final static String udDetailTagMissingComponentR_c = "ControllerRecipe.MISSING_COMPONENT";

  /**
   * The "Unable to save" header is literal text, while UNABLE_TO_SAVE and UNABLE_TO_RETRIEVE below
   * are keys.
   */
  public final static String udHdrUnableToSave_c = "Unable to save";
  public final static String udDetailTagUnableToSave_c = "ControllerCuttingBoard.UNABLE_TO_SAVE";
  public final static String udDetailTagUnableToRetrieve_c = "ControllerCuttingBoard.UNABLE_TO_RETRIEVE";

  public final static String udDetailTagUseAlternateMethod_c = "ControllerCuttingBoard.USE_ALTERNATE_METHOD";

  // client configuration update status
  public final static String udHdrClientConfiguration_c = "Client Configuration";
  public final static String udDetailTagNoUpdateAvailable_c = "ControllerCuttingBoard.NO_UPDATE_AVAILABLE";
  public final static String udDetailTagUpdateAvailable_c = "ControllerCuttingBoard.UPDATE_AVAILABLE";
  /**
   * The AS_DEB and AS_MSI keys are separate values next to the plain UPDATE_AVAILABLE key.
   */
  public final static String udDetailTagUpdateAvailableAsDeb_c = "ControllerCuttingBoard.UPDATE_AVAILABLE_AS_DEB";
  public final static String udDetailTagUpdateAvailableAsMsi_c = "ControllerCuttingBoard.UPDATE_AVAILABLE_AS_MSI";
  /**
   * The constant name says SuppressedAvailable, while the value ends in UPDATE_SUPPRESSED.
   */
  public final static String udDetailTagSuppressedAvailable_c = "ControllerCuttingBoard.UPDATE_SUPPRESSED";
  public final static String udDetailTagUpdateInitiated_c = "ControllerCuttingBoard.UPDATE_INITIATED";
  public final static String udDetailTagUpdateDownloaded_c = "ControllerCuttingBoard.UPDATE_DOWNLOADED";
  public final static String udDetailTagUpdateUnpacked_c = "ControllerCuttingBoard.UPDATE_UNPACKED";
  public final static String udDetailTagExportsCompleted_c = "ControllerCuttingBoard.EXPORTS_COMPLETED";
  public final static String udDetailTagUpdateRestart_c = "ControllerCuttingBoard.UPDATE_RESTART";
  public final static String udDetailTagDbUpdateRestart_c = "ControllerCuttingBoard.DB_UPDATE_RESTART";
  /**
   * The REGEN_IN_PROGRESS, FAILURE and SUCCESSFULLY_APPLIED keys continue the UPDATE sequence
   * under the same ControllerCuttingBoard prefix.
   */
  public final static String udDetailTagUpdateRegenInProgress_c = "ControllerCuttingBoard.UPDATE_REGEN_IN_PROGRESS";
  public final static String udDetailTagUpdateFailure_c = "ControllerCuttingBoard.UPDATE_FAILURE";
  public final static String udDetailTagUpdateSuccessfullyApplied_c = "ControllerCuttingBoard.UPDATE_SUCCESSFULLY_APPLIED";

  public final static String udDetailTagRegenerationStart_c = "ControllerCuttingBoard.REGENERATION_START";
  public final static String udDetailTagRegenerationComplete_c = "ControllerCuttingBoard.REGENERATION_COMPLETE";

  /**
   * The RESLEEVE keys form START, COMPLETE, FILE_FAILURE and RECOVERY. Each has its own value.
   */
  public final static String udDetailTagResleeveStart_c = "ControllerCuttingBoard.RESLEEVE_START";
  public final static String udDetailTagResleeveComplete_c = "ControllerCuttingBoard.RESLEEVE_COMPLETE";
  public final static String udDetailTagResleeveFileFailure_c = "ControllerCuttingBoard.RESLEEVE_FILE_FAILURE";
  public final static String udDetailTagResleeveRecovery_c = "ControllerCuttingBoard.RESLEEVE_RECOVERY";

  public final static String udHdrUnableToExport_c = "Unable to export";
  public final static String udDetailTagUnableToExportFormat_c = "ControllerCuttingBoard.UNABLE_TO_EXPORT_FORMAT";

  /**
   * From here on, most literal header texts are followed by one or more keys. The header is plain
   * text and the entries after it are ControllerX.NAME keys.
   */
  public final static String udHdrPotentialDataLoss_c = "Potential loss of data";
  /**
   * This key uses the ControllerProfile prefix. The one that follows uses ControllerCuttingBoard,
   * so the two data-loss keys stay distinct.
   */
  public final static String udDetailTagPotentialProfileDataLoss_c = "ControllerProfile.PROFILE_POTENTIAL_DATA_LOSS";
  public final static String udDetailTagPotentialDataLoss_c = "ControllerCuttingBoard.POTENTIAL_DATA_LOSS";

  public final static String udHdrPotentialExecutionFailure_c = "Potential for execution failure";
  public final static String udDetailTagPotentialExecutionFailure_c = "ControllerCuttingBoard.POTENTIAL_EXECUTION_FAILURE";

  public final static String udHdrPotentialDuplication_c = "Potential duplicate";
  /**
   * ControllerKeyword.ALREADY_EXISTS is a different value from both DESCRIPTOR_ALREADY_EXISTS keys
   * earlier.
   */
  public final static String udDetailTagAlreadyExists_c = "ControllerKeyword.ALREADY_EXISTS";
  public final static String udDetailTagDuplicateRow_c = "ControllerCuttingBoard.DUPLICATE_ROW";

  public final static String udHdrDuplicateNutrientEntry_c = "Nutrient entry already exists in list";
  public final static String udDetailTagDuplicateNutrient_c = "ControllerNutrition.DUPLICATE_NUTRIENT";

  public final static String udHdrIncompleteAmount_c = "An amount component is missing";
  public final static String udDetailTagIncompleteAmount_c = "ControllerCuttingBoard.INCOMPLETE_AMOUNT";

  public final static String udHdrIncompletePortion_c = "A portion component is missing";
  /**
   * This uses the ControllerProfile prefix, while the incomplete-amount key above uses
   * ControllerCuttingBoard.
   */
  public final static String udDetailTagIncompletePortion_c = "ControllerProfile.INCOMPLETE_PORTION";

  public final static String udHdrMissingParameter_c = "A necessary parameter is missing";
  public final static String udDetailTagMissingParameter_c = "ControllerRecipe.MISSING_PARAMETER";

  public final static String udHdrReuseOfExistingUnit_c = "Reuse of existing unit";
  /**
   * Paired with the literal reuse header directly above it.
   */
  public final static String udDetailTagUnitReuse_c = "ControllerProfile.UNIT_REUSE";

  public final static String udHdrRemovalOfExistingData_c = "Removal of existing data";
  public final static String udDetailCriticalDataRemoval_c = "ControllerCuttingBoard.CRITICAL_DATA_REMOVAL";

  /**
   * Each of these three keys carries a different controller prefix (ControllerFood,
   * ControllerFoodQuery, ControllerIngredient).
   */
  public final static String udDetailInvalidSubstitute_c = "ControllerFood.INVALID_SUBSTITUTE";
  public final static String udDetailRetrievalStatus_c = "ControllerFoodQuery.RETRIEVAL_STATUS";
  public final static String udDetailNoEdibleDefined_c = "ControllerIngredient.NO_EDIBLE_DEFINED";
  /**
   * Named as a header, but the value is a ControllerNutrition key rather than literal text.
   */
  public final static String udHdrBadNutritionConversion_c = "ControllerNutrition.BAD_CONVERSION";

  /**
   * The Fun keys all share one prefix and are separate values.
   */
  public final static String udDetailBombActivated_c = "Fun.BOMB_ACTIVATED";
  public final static String udDetailDontDoThat_c = "Fun.DONT_DO_THAT";
  public final static String udDetailEncryptedMeltdown_c = "Fun.ENCRYPTED_MELTDOWN";
  public final static String udDetailNormalityRestored_c = "Fun.NORMALITY_RESTORED";
  public final static String udDetailWaitForIt_c = "Fun.WAIT_FOR_IT";
  public final static String udDetailEmptiness_c = "Fun.EMPTINESS";

}
