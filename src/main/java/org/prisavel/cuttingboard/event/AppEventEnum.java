/*
 * Holds the fixed set of event names from which AppEvent builds its event types, with each
 * constant carrying one descriptor string. A static block runs after all constants exist and
 * indexes every constant under both its descriptor and its upper-cased descriptor. get upper-cases
 * the requested name before looking it up, so an event type name maps back to its constant
 * regardless of case.
 */
package org.prisavel.cuttingboard.event;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  The application event names: one constant per {@link AppEvent} event type, keyed by the event type name.
 */
public enum AppEventEnum {
	/**
	 * Each descriptor is used verbatim as the name of the corresponding AppEvent EventType, so
	 * renaming one changes that type's name.
	 */
	AppEvent_c                          ("AppEvent"),
	ApplicationEventType_c              ("ApplicationEventType"),
	ApplicationLaunched_c               ("ApplicationLaunched"),
	ApplicationProvisioned_c            ("ApplicationProvisioned"),
	ApplicationInitialized_c            ("ApplicationInitialized"),
	ImportEventType_c                   ("ImportEventType"),
	WorkCompleteEventType_c             ("WorkCompleteEventType"),
	WorkFailureEventType_c              ("WorkFailureEventType"),
	PreferencesEventType_c              ("PreferencesEventType"),
	PreferencesChangedDailyValues_c     ("PreferencesChangedDailyValues"),
	PreferencesChangedUserPopulation_c  ("PreferencesChangedUserPopulation"),
	SelectionEventType_c                ("SelectionEventType"),
	RetentionFactorSelected_c           ("RetentionFactorSelected"),
	YieldFactorSelected_c               ("YieldFactorSelected"),
	NutritionResponseEventType_c        ("NutritionResponseEventType"),
	NutritionResponseReceived_c         ("NutritionResponseReceived"),
	NutritionResponseCancelled_c        ("NutritionResponseCancelled"),
	ProductResponseEventType_c          ("ProductResponseEventType"),
	ProductResponseReceived_c           ("ProductResponseReceived"),
	ProductResponseCancelled_c          ("ProductResponseCancelled"),
	DatabaseEventType_c                 ("DatabaseEventType"),
	RecipeEventType_c                   ("RecipeEventType"),
	RecipeAdded_c                       ("RecipeAdded"),
	RecipeChanged_c                     ("RecipeChanged"),
	RecipeRestored_c                    ("RecipeRestored"),
	RecipeRemoved_c                     ("RecipeRemoved"),
	RecipesChanged_c                    ("RecipesChanged"),
	RecipeDescriptorChanged_c           ("RecipeDescriptorChanged"),
	FoodEventType_c                     ("FoodEventType"),
	FoodAdded_c                         ("FoodAdded"),
	FoodChanged_c                       ("FoodChanged"),
	FoodRemoved_c                       ("FoodRemoved"),
	FoodsChanged_c                      ("FoodsChanged"),
	SubstituteAdded_c                   ("SubstituteAdded"),
	SubstituteChanged_c                 ("SubstituteChanged"),
	SubstituteRemoved_c                 ("SubstituteRemoved"),
	SubstitutesChanged_c                ("SubstitutesChanged"),
	MealEventType_c                     ("MealEventType"),
	MealAdded_c                         ("MealAdded"),
	MealChanged_c                       ("MealChanged"),
	MealRemoved_c                       ("MealRemoved"),
	MealsChanged_c                      ("MealsChanged"),
	MealProposal_c                      ("MealProposal"),
	MealDescriptorChanged_c             ("MealDescriptorChanged"),
	ProfileEventType_c                  ("ProfileEventType"),
	ProfileAdded_c                      ("ProfileAdded"),
	ProfileChanged_c                    ("ProfileChanged"),
	ProfileRestored_c                   ("ProfileRestored"),
	ProfileRemoved_c                    ("ProfileRemoved"),
	ProfilesChanged_c                   ("ProfilesChanged"),
	ProfileDescriptorChanged_c          ("ProfileDescriptorChanged"),
	KeywordEventType_c                  ("KeywordEventType"),
	KeywordAdded_c                      ("KeywordAdded"),
	KeywordChanged_c                    ("KeywordChanged"),
	KeywordRemoved_c                    ("KeywordRemoved"),
	KeywordsChanged_c                   ("KeywordsChanged"),
	KeywordDescriptorChanged_c          ("KeywordDescriptorChanged"),
	FoodUnitEventType_c                 ("FoodUnitEventType"),
	FoodUnitsChanged_c                  ("FoodUnitsChanged"),
	TagEventType_c                      ("TagEventType"),
	NutrientEventType_c                 ("NutrientEventType"),
	NutrientsChanged_c                  ("NutrientsChanged"),
	NoteEventType_c                     ("NoteEventType"),
	NoteAdded_c                         ("NoteAdded"),
	NoteChanged_c                       ("NoteChanged"),
	NotesChanged_c                      ("NotesChanged"),
	QuoteAdded_c                        ("QuoteAdded"),
	QuoteChanged_c                      ("QuoteChanged"),
	QuotesChanged_c                     ("QuotesChanged"),
	CookingReferencesChanged_c          ("CookingReferencesChanged"),
	DietaryReferencesChanged_c          ("DietaryReferencesChanged"),
	LanguageReferencesChanged_c         ("LanguageReferencesChanged"),
	NutrientReferencesChanged_c         ("NutrientReferencesChanged"),
	RetentionFactorsChanged_c           ("RetentionFactorsChanged"),
	YieldFactorsChanged_c               ("YieldFactorsChanged");

    /**
     * Built once in the static block and read-only afterwards; it holds two keys per constant.
     */
    private final static Map<String, AppEventEnum> enumMap_c;
    
	/**
	 * Set only by the constructor.
	 */
	private String descriptor;

    /**
     * Runs after every constant has been constructed, because Java initializes enum constants
     * before the other static members. An enum constructor cannot read this map, so it must be
     * filled here.
     */
    static 
    {
        // A ConcurrentHashMap rejects null keys, so a constant with a null descriptor would make
        // class initialization fail with a NullPointerException.
        Map<String, AppEventEnum> nameToEnumMap = new ConcurrentHashMap<> ();
        
        for (AppEventEnum e : AppEventEnum.values ()) 
        { 
        	String d = e.getDescriptor ();
            // For RecipeAdded_c this puts "RecipeAdded" and "RECIPEADDED", and get("recipeadded")
            // upper-cases to "RECIPEADDED" and finds it. If two descriptors differed only in case,
            // the later constant would overwrite the earlier one's upper-case key.
            nameToEnumMap.put (d, e);
            nameToEnumMap.put (d.toUpperCase(), e);
        }
        // The unmodifiable view makes any later put throw UnsupportedOperationException.
        enumMap_c = Collections.unmodifiableMap (nameToEnumMap);
    }
    
    /** The constant whose descriptor is the given event type name (case-insensitive), or null. */
	public static AppEventEnum get (String eventTypeName) { return eventTypeName != null ? enumMap_c.get (eventTypeName.toUpperCase ()) : null; }
	
    /**
     * Enum constructors are implicitly private; each constant's argument becomes its descriptor.
     */
    AppEventEnum(String descriptor)
    {
    	this.descriptor = descriptor;
    }
    
    /**
     * AppEvent reads this when building its event types, during its own static initialization.
     */
    public String getDescriptor()
    {
        return this.descriptor;
    }
}
