/*
 * Defines the application's event class and its fixed tree of event types, whose names come from
 * AppEventEnum descriptors. Each event is built with the Lighthouse bus as both source and target
 * and carries a payload collection that is never null. It also keeps a per-controller processed
 * flag that receivers set and query to tell whether a controller has already acted on it.
 * Lighthouse dispatches by walking getSuperType up from the event's type, so a type's place in
 * this tree decides which handlers receive it. For types under DATABASE_EVENT_TYPE, it also
 * decides whether batch updates can suppress them.
 */
package org.prisavel.cuttingboard.event;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

import org.prisavel.cuttingboard.ui.utility.ControllerEnum;

/**
 * An application event: an event type, the collection of objects it concerns (its payload), and a per-controller
 * record of which receivers have processed it. Event types form a tree (e.g. RECIPE_ADDED under RECIPE_EVENT_TYPE
 * under DATABASE_EVENT_TYPE); a handler registered for a type receives the events of all its sub-types. Each type
 * name is the descriptor of an {@link AppEventEnum} constant.
 */
public class AppEvent extends Event {
	// ************************ STATIC ************************
	@SuppressWarnings("unchecked")
	public static final Class<AppEvent> class_c = (Class<AppEvent>) MethodHandles.lookup().lookupClass();
	/**
	 * The simple class name, printed at the start of toString.
	 */
	public static final String title_c = class_c.getSimpleName();
	/**
	 * Event is serializable through EventObject, so the class fixes its stream version. The
	 * payload and processed record are transient and are not written.
	 */
	private static final long serialVersionUID = 1L;

	/** The root of all application event types. */
	public static final EventType<AppEvent> ANY = new EventType<>(Event.ANY, AppEventEnum.AppEvent_c.getDescriptor());
	/**
	 * Static fields initialize in textual order, so every parent type must be declared above its
	 * children. ANY is parented on Event.ANY, so a Lighthouse handler registered on Event.ANY also
	 * receives every application event.
	 */
	public static final EventType<AppEvent> APPLICATION_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.ApplicationEventType_c.getDescriptor());
	/**
	 * Launch, provisioning and initialization share APPLICATION_EVENT_TYPE, so one handler
	 * registered there sees all three.
	 */
	public static final EventType<AppEvent> APPLICATION_LAUNCHED = new EventType<>(APPLICATION_EVENT_TYPE, AppEventEnum.ApplicationLaunched_c.getDescriptor());
	public static final EventType<AppEvent> APPLICATION_PROVISIONED = new EventType<>(APPLICATION_EVENT_TYPE, AppEventEnum.ApplicationProvisioned_c.getDescriptor());
	public static final EventType<AppEvent> APPLICATION_INITIALIZED = new EventType<>(APPLICATION_EVENT_TYPE, AppEventEnum.ApplicationInitialized_c.getDescriptor());
	/**
	 * Import, work-complete and work-failure types have no children; a handler must register for
	 * the exact type or for an ancestor such as ANY.
	 */
	public static final EventType<AppEvent> IMPORT_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.ImportEventType_c.getDescriptor());
	public static final EventType<AppEvent> WORK_COMPLETE_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.WorkCompleteEventType_c.getDescriptor());
	public static final EventType<AppEvent> WORK_FAILURE_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.WorkFailureEventType_c.getDescriptor());
	public static final EventType<AppEvent> PREFERENCES_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.PreferencesEventType_c.getDescriptor());
	/**
	 * Both preference changes sit under PREFERENCES_EVENT_TYPE. Being outside DATABASE_EVENT_TYPE,
	 * they are never suppressed by Lighthouse batch updates.
	 */
	public static final EventType<AppEvent> PREFERENCES_CHANGED_DAILY_VALUES = new EventType<>(PREFERENCES_EVENT_TYPE, AppEventEnum.PreferencesChangedDailyValues_c.getDescriptor());
	public static final EventType<AppEvent> PREFERENCES_CHANGED_USER_POPULATION = new EventType<>(PREFERENCES_EVENT_TYPE, AppEventEnum.PreferencesChangedUserPopulation_c.getDescriptor());
	public static final EventType<AppEvent> SELECTION_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.SelectionEventType_c.getDescriptor());
	/**
	 * Selection events for retention and yield factors share SELECTION_EVENT_TYPE and are likewise
	 * outside the database branch.
	 */
	public static final EventType<AppEvent> RETENTION_FACTOR_SELECTED = new EventType<>(SELECTION_EVENT_TYPE, AppEventEnum.RetentionFactorSelected_c.getDescriptor());
	public static final EventType<AppEvent> YIELD_FACTOR_SELECTED = new EventType<>(SELECTION_EVENT_TYPE, AppEventEnum.YieldFactorSelected_c.getDescriptor());
	public static final EventType<AppEvent> NUTRITION_RESPONSE_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.NutritionResponseEventType_c.getDescriptor());
	/**
	 * Received and cancelled are siblings, so a handler on NUTRITION_RESPONSE_EVENT_TYPE can tell
	 * them apart only through getEventType; the product types below follow the same pattern.
	 */
	public static final EventType<AppEvent> NUTRITION_RESPONSE_RECEIVED = new EventType<>(NUTRITION_RESPONSE_EVENT_TYPE, AppEventEnum.NutritionResponseReceived_c.getDescriptor());
	public static final EventType<AppEvent> NUTRITION_RESPONSE_CANCELLED = new EventType<>(NUTRITION_RESPONSE_EVENT_TYPE, AppEventEnum.NutritionResponseCancelled_c.getDescriptor());
	public static final EventType<AppEvent> PRODUCT_RESPONSE_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.ProductResponseEventType_c.getDescriptor());
	public static final EventType<AppEvent> PRODUCT_RESPONSE_RECEIVED = new EventType<>(PRODUCT_RESPONSE_EVENT_TYPE, AppEventEnum.ProductResponseReceived_c.getDescriptor());
	public static final EventType<AppEvent> PRODUCT_RESPONSE_CANCELLED = new EventType<>(PRODUCT_RESPONSE_EVENT_TYPE, AppEventEnum.ProductResponseCancelled_c.getDescriptor());
	/**
	 * Root of the database branch. Lighthouse checks batch suppression only for events whose type
	 * descends from this one, so any type below can be dropped while startBatchUpdates is active
	 * for a class matching every payload object.
	 */
	public static final EventType<AppEvent> DATABASE_EVENT_TYPE = new EventType<>(ANY, AppEventEnum.DatabaseEventType_c.getDescriptor());
	public static final EventType<AppEvent> RECIPE_EVENT_TYPE = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.RecipeEventType_c.getDescriptor());
	/**
	 * Example: firing RECIPE_ADDED reaches handlers on RECIPE_ADDED, RECIPE_EVENT_TYPE,
	 * DATABASE_EVENT_TYPE, ANY and Event.ANY, in registration order, because dispatch walks these
	 * super-types by identity.
	 */
	public static final EventType<AppEvent> RECIPE_ADDED = new EventType<>(RECIPE_EVENT_TYPE, AppEventEnum.RecipeAdded_c.getDescriptor());
	public static final EventType<AppEvent> RECIPE_CHANGED = new EventType<>(RECIPE_EVENT_TYPE, AppEventEnum.RecipeChanged_c.getDescriptor());
	public static final EventType<AppEvent> RECIPE_RESTORED = new EventType<>(RECIPE_EVENT_TYPE, AppEventEnum.RecipeRestored_c.getDescriptor());
	public static final EventType<AppEvent> RECIPE_REMOVED = new EventType<>(RECIPE_EVENT_TYPE, AppEventEnum.RecipeRemoved_c.getDescriptor());
	public static final EventType<AppEvent> RECIPES_CHANGED = new EventType<>(RECIPE_EVENT_TYPE, AppEventEnum.RecipesChanged_c.getDescriptor());
	public static final EventType<AppEvent> RECIPE_DESCRIPTOR_CHANGED = new EventType<>(RECIPE_EVENT_TYPE, AppEventEnum.RecipeDescriptorChanged_c.getDescriptor());
	public static final EventType<AppEvent> FOOD_EVENT_TYPE = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.FoodEventType_c.getDescriptor());
	public static final EventType<AppEvent> FOOD_ADDED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.FoodAdded_c.getDescriptor());
	public static final EventType<AppEvent> FOOD_CHANGED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.FoodChanged_c.getDescriptor());
	public static final EventType<AppEvent> FOOD_REMOVED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.FoodRemoved_c.getDescriptor());
	public static final EventType<AppEvent> FOODS_CHANGED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.FoodsChanged_c.getDescriptor());
	/**
	 * Substitute types are children of FOOD_EVENT_TYPE, so food handlers also receive substitute
	 * changes.
	 */
	public static final EventType<AppEvent> SUBSTITUTE_ADDED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.SubstituteAdded_c.getDescriptor());
	public static final EventType<AppEvent> SUBSTITUTE_CHANGED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.SubstituteChanged_c.getDescriptor());
	public static final EventType<AppEvent> SUBSTITUTE_REMOVED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.SubstituteRemoved_c.getDescriptor());
	public static final EventType<AppEvent> SUBSTITUTES_CHANGED = new EventType<>(FOOD_EVENT_TYPE, AppEventEnum.SubstitutesChanged_c.getDescriptor());
	public static final EventType<AppEvent> MEAL_EVENT_TYPE = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.MealEventType_c.getDescriptor());
	public static final EventType<AppEvent> MEAL_ADDED = new EventType<>(MEAL_EVENT_TYPE, AppEventEnum.MealAdded_c.getDescriptor());
	public static final EventType<AppEvent> MEAL_CHANGED = new EventType<>(MEAL_EVENT_TYPE, AppEventEnum.MealChanged_c.getDescriptor());
	public static final EventType<AppEvent> MEAL_REMOVED = new EventType<>(MEAL_EVENT_TYPE, AppEventEnum.MealRemoved_c.getDescriptor());
	public static final EventType<AppEvent> MEALS_CHANGED = new EventType<>(MEAL_EVENT_TYPE, AppEventEnum.MealsChanged_c.getDescriptor());
	/**
	 * MEAL_PROPOSAL is in the database branch too, so a batch update on the class of its payload
	 * suppresses it like a data change.
	 */
	public static final EventType<AppEvent> MEAL_PROPOSAL = new EventType<>(MEAL_EVENT_TYPE, AppEventEnum.MealProposal_c.getDescriptor());
	public static final EventType<AppEvent> MEAL_DESCRIPTOR_CHANGED = new EventType<>(MEAL_EVENT_TYPE, AppEventEnum.MealDescriptorChanged_c.getDescriptor());
	public static final EventType<AppEvent> PROFILE_EVENT_TYPE = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.ProfileEventType_c.getDescriptor());
	public static final EventType<AppEvent> PROFILE_ADDED = new EventType<>(PROFILE_EVENT_TYPE, AppEventEnum.ProfileAdded_c.getDescriptor());
	public static final EventType<AppEvent> PROFILE_CHANGED = new EventType<>(PROFILE_EVENT_TYPE, AppEventEnum.ProfileChanged_c.getDescriptor());
	public static final EventType<AppEvent> PROFILE_RESTORED = new EventType<>(PROFILE_EVENT_TYPE, AppEventEnum.ProfileRestored_c.getDescriptor());
	public static final EventType<AppEvent> PROFILE_REMOVED = new EventType<>(PROFILE_EVENT_TYPE, AppEventEnum.ProfileRemoved_c.getDescriptor());
	public static final EventType<AppEvent> PROFILES_CHANGED = new EventType<>(PROFILE_EVENT_TYPE, AppEventEnum.ProfilesChanged_c.getDescriptor());
	public static final EventType<AppEvent> PROFILE_DESCRIPTOR_CHANGED = new EventType<>(PROFILE_EVENT_TYPE, AppEventEnum.ProfileDescriptorChanged_c.getDescriptor());
	public static final EventType<AppEvent> KEYWORD_EVENT_TYPE = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.KeywordEventType_c.getDescriptor());
	public static final EventType<AppEvent> KEYWORD_ADDED = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.KeywordAdded_c.getDescriptor());
	public static final EventType<AppEvent> KEYWORD_CHANGED = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.KeywordChanged_c.getDescriptor());
	public static final EventType<AppEvent> KEYWORD_REMOVED = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.KeywordRemoved_c.getDescriptor());
	public static final EventType<AppEvent> KEYWORDS_CHANGED = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.KeywordsChanged_c.getDescriptor());
	public static final EventType<AppEvent> KEYWORD_DESCRIPTOR_CHANGED = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.KeywordDescriptorChanged_c.getDescriptor());
	/**
	 * Food unit, tag and nutrient types nest under KEYWORD_EVENT_TYPE, so keyword handlers also
	 * receive FOOD_UNITS_CHANGED and NUTRIENTS_CHANGED. TAG_EVENT_TYPE has no children of its own.
	 */
	public static final EventType<AppEvent> FOOD_UNIT_EVENT_TYPE = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.FoodUnitEventType_c.getDescriptor());
	public static final EventType<AppEvent> FOOD_UNITS_CHANGED = new EventType<>(FOOD_UNIT_EVENT_TYPE, AppEventEnum.FoodUnitsChanged_c.getDescriptor());
	public static final EventType<AppEvent> TAG_EVENT_TYPE = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.TagEventType_c.getDescriptor());
	public static final EventType<AppEvent> NUTRIENT_EVENT_TYPE = new EventType<>(KEYWORD_EVENT_TYPE, AppEventEnum.NutrientEventType_c.getDescriptor());
	public static final EventType<AppEvent> NUTRIENTS_CHANGED = new EventType<>(NUTRIENT_EVENT_TYPE, AppEventEnum.NutrientsChanged_c.getDescriptor());
	public static final EventType<AppEvent> NOTE_EVENT_TYPE = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.NoteEventType_c.getDescriptor());
	public static final EventType<AppEvent> NOTE_ADDED = new EventType<>(NOTE_EVENT_TYPE, AppEventEnum.NoteAdded_c.getDescriptor());
	public static final EventType<AppEvent> NOTE_CHANGED = new EventType<>(NOTE_EVENT_TYPE, AppEventEnum.NoteChanged_c.getDescriptor());
	public static final EventType<AppEvent> NOTES_CHANGED = new EventType<>(NOTE_EVENT_TYPE, AppEventEnum.NotesChanged_c.getDescriptor());
	/**
	 * Quote types are children of NOTE_EVENT_TYPE, so note handlers also see quote changes.
	 */
	public static final EventType<AppEvent> QUOTE_ADDED = new EventType<>(NOTE_EVENT_TYPE, AppEventEnum.QuoteAdded_c.getDescriptor());
	public static final EventType<AppEvent> QUOTE_CHANGED = new EventType<>(NOTE_EVENT_TYPE, AppEventEnum.QuoteChanged_c.getDescriptor());
	public static final EventType<AppEvent> QUOTES_CHANGED = new EventType<>(NOTE_EVENT_TYPE, AppEventEnum.QuotesChanged_c.getDescriptor());
	/**
	 * Reference and factor changes hang directly from DATABASE_EVENT_TYPE with no intermediate
	 * type. Only handlers on these exact types, or on the database branch and above, receive them.
	 */
	public static final EventType<AppEvent> COOKING_REFERENCES_CHANGED = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.CookingReferencesChanged_c.getDescriptor());
	public static final EventType<AppEvent> DIETARY_REFERENCES_CHANGED = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.DietaryReferencesChanged_c.getDescriptor());
	public static final EventType<AppEvent> LANGUAGE_REFERENCES_CHANGED = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.LanguageReferencesChanged_c.getDescriptor());
	public static final EventType<AppEvent> NUTRIENT_REFERENCES_CHANGED = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.NutrientReferencesChanged_c.getDescriptor());
	public static final EventType<AppEvent> RETENTION_FACTORS_CHANGED = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.RetentionFactorsChanged_c.getDescriptor());
	public static final EventType<AppEvent> YIELD_FACTORS_CHANGED = new EventType<>(DATABASE_EVENT_TYPE, AppEventEnum.YieldFactorsChanged_c.getDescriptor());

	// ************************ MEMBERS ************************
	private transient Collection<?> collection;
	/**
	 * Maps each controller to whether it has handled this event, with an EnumMap keeping one slot
	 * per ControllerEnum constant. Both fields are transient and are excluded from serialization.
	 */
	private transient Map<ControllerEnum, Boolean> processed;

	// ************************ CONSTRUCTORS ************************
	/**
	 * @param eventType the event type
	 * @param collection the objects this event concerns (may be empty; null is taken as empty)
	 * @param lighthouse the event bus, used as both source and target
	 */
	public AppEvent(EventType<? extends AppEvent> eventType, Collection<?> collection, Lighthouse lighthouse) {
		// Lighthouse is passed as both source and target, so getSource and getTarget return the
		// bus, not the object that fired the event.
		super(lighthouse, lighthouse, eventType);
		// A null payload becomes an empty list, so getCollection and toString never see null. A
		// given collection is kept as passed, not copied, so later changes to it show through. An
		// empty payload is never suppressed by Lighthouse batch updates.
		this.collection = collection != null ? collection : new ArrayList<Object>();
		// Starts empty, so isProcessed is false for every controller until setProcessed is called.
		this.processed = new EnumMap<>(ControllerEnum.class);
	}

	// ************************ ACCESSOR METHODS ************************
	public Collection<?> getCollection() { return collection; }

	/**
	 * The constructor accepts only event types of AppEvent, so narrowing the inherited result
	 * matches what was passed in.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public EventType<? extends AppEvent> getEventType() { return (EventType<? extends AppEvent>) super.getEventType(); }

	/** @return true when the given controller has marked this event processed */
	public Boolean isProcessed(ControllerEnum controller) { Boolean p = processed.get(controller); return p != null && p; }
	/**
	 * A null value is stored as false, so setProcessed(c, null) followed by isProcessed(c) returns
	 * false. A later call overwrites the earlier flag for that controller.
	 */
	public void setProcessed(ControllerEnum controller, Boolean value) { processed.put(controller, value != null && value); }

	/** Copies keep the payload and share the processed record. */
	@Override
	public AppEvent copyFor(Object newSource, EventTarget newTarget) { return (AppEvent) super.copyFor(newSource, newTarget); }

	/**
	 * Reports the payload count rather than its contents: an event fired with three foods prints
	 * size = 3. The consumed flag shows whether any handler called consume.
	 */
	@Override
	public String toString() { return title_c + " [type = " + getEventType() + ", size = " + collection.size() + ", consumed = " + isConsumed() + "]"; }
}
