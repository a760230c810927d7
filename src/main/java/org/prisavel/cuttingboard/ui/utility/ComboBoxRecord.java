/*
 * Keeps one pair of observable descriptor lists per managed id, built on first request and shared
 * by every record of that id. createMasterList caches records under "name:descriptor", and each
 * record's property points at the plain or the empty-led list of its pair. A static initializer
 * subscribes to database events; processEvent maps an event's type chain to the affected ids,
 * marks those already built as dirty and schedules one refresh on the JavaFX thread. refresh
 * refills each dirty pair in place, so bound combo boxes update without rebinding. The dirty set
 * and the scheduled flag change only under the class lock.
 */
package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventType;

import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.interfaces.AuthorityIf;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master item lists of the combo boxes: per managed id, the sorted descriptors of the managed objects (with an
 * optional leading empty entry). The lists are shared by all combo boxes of an id and kept current from the
 * database events. A record names one combo box use (managed id and descriptor) and holds the property its combo
 * box items are bound to.
 *
 * @param <T> the item type (descriptor strings)
 */
public final class ComboBoxRecord<T> implements AuthorityIf {
	// ************************ STATIC ************************
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	/**
	 * First item of the second list of a pair, letting a combo box show no choice.
	 */
	private static final String emptyItem_c = "";
	
	/** The shared lists: [0] without, [1] with the leading empty entry. */
	private static final Map<ManagedIdEnum, List<ObservableList<String>>> masterLists_c = new HashMap<>();
	/**
	 * Keyed by the id's name and the descriptor, e.g. foodId_c with "main" gives "foodId_c:main";
	 * a later call for that key gets the cached record, whatever its allowEmpty.
	 */
	private static final Map<String, ComboBoxRecord<?>> records_c = new HashMap<>();
	/**
	 * Ids whose lists await a refill.
	 */
	private static final Set<ManagedIdEnum> dirty_c = EnumSet.noneOf(ManagedIdEnum.class);
	/**
	 * True from scheduling until refresh starts, so a burst of events queues a single runLater.
	 */
	private static Boolean refreshScheduled_c = false;
	/**
	 * Ids refilled on any keyword event: the keyword lists plus the type, food unit and food
	 * lists; recipe, edible, meal and the profile ids are not included.
	 */
	private static final Set<ManagedIdEnum> keywordIds_c = EnumSet.of(ManagedIdEnum.typeId_c, ManagedIdEnum.foodUnitId_c, ManagedIdEnum.foodId_c, 
			ManagedIdEnum.attributeId_c, ManagedIdEnum.categoryId_c, ManagedIdEnum.cookingStyleId_c, ManagedIdEnum.courseId_c, ManagedIdEnum.cuisineId_c, 
			ManagedIdEnum.customId_c, ManagedIdEnum.dietId_c, ManagedIdEnum.dishTypeId_c, ManagedIdEnum.effectId_c, ManagedIdEnum.occasionId_c, ManagedIdEnum.seasonalId_c);
	
	static {
		// Registered when the class initializes, so every list built afterwards is kept current by
		// events.
		Lighthouse.getInstance().addEventHandler(AppEvent.DATABASE_EVENT_TYPE, ComboBoxRecord::processEvent);
	}
	
	// ************************ MEMBERS ************************
	private final ObjectProperty<ObservableList<T>> masterItemsProperty;
	
	// ************************ CONSTRUCTORS ************************
	@SuppressWarnings("unchecked")
	private ComboBoxRecord(ManagedIdEnum managedId, String descriptor, boolean allowEmpty) {
		// Index 1 is the empty-led list, 0 the plain one; the pair is built and filled here on
		// first use of the id.
		ObservableList<String> items = getMasterList(managedId).get(allowEmpty ? 1 : 0);
		// Unchecked cast: the list holds Strings, so a record only fits T as String.
		this.masterItemsProperty = new SimpleObjectProperty<>(this, descriptor, (ObservableList<T>) items);
	}
	
	// ************************ FACTORY ************************
	/**
	 * The record of the given managed id and combo box descriptor, created on first request.
	 * @return the record, or null when no managed id is given
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> ComboBoxRecord<T> createMasterList(ManagedIdEnum managedId, String descriptor, boolean allowEmpty) {
		if (managedId == null) return null;
		String key = managedId.name() + ":" + descriptor;
		ComboBoxRecord<T> r = (ComboBoxRecord<T>) records_c.get(key);
		if (r == null) {
			r = new ComboBoxRecord<>(managedId, descriptor, allowEmpty);
			records_c.put(key, r);
			if (logger_c.isTraceEnabled()) logger_c.trace("Master list record {} created ({} items)", key, r.getMasterItems().size());
		}
		return r;
	}
	
	// ************************ ACCESSOR METHODS ************************
	public ObjectProperty<ObservableList<T>> getMasterItemsProperty() { return masterItemsProperty; }
	
	public ObservableList<T> getMasterItems() { return masterItemsProperty.get(); }
	
	/** The items property of the record of another managed id (created with an empty entry when new). */
	public ObjectProperty<ObservableList<T>> getMasterItemsProperty(ManagedIdEnum id, String d) {
		// Asks for the empty-led list only if the record is new; an existing record for id and d
		// keeps the list it was created with.
		ComboBoxRecord<T> r = createMasterList(id, d, true);
		return r != null ? r.getMasterItemsProperty() : null;
	}
	
	// ************************ MASTER LISTS ************************
	private static List<ObservableList<String>> getMasterList(ManagedIdEnum id) {
		// Reached only from the constructor, which runs inside the synchronized createMasterList.
		List<ObservableList<String>> lists = masterLists_c.get(id);
		if (lists == null) {
			// A fixed-size pair, plain at 0 and empty-led at 1; these list objects are kept and
			// refilled, never replaced, so bindings survive refreshes.
			lists = Arrays.asList(FXCollections.observableArrayList(), FXCollections.observableArrayList());
			masterLists_c.put(id, lists);
			fill(id, lists);
		}
		return lists;
	}
	
	private static void fill(ManagedIdEnum id, List<ObservableList<String>> lists) {
		List<String> items = new ArrayList<>();
		try {
			Collection<String> descriptors = getDescriptors(id);
			// Drops null and blank descriptors and duplicates, keeping the first of each.
			if (descriptors != null) descriptors.stream().filter(d -> d != null && !d.isBlank()).distinct().forEach(items::add);
		} catch (RuntimeException e) {
			// A read failure leaves items empty, so the plain list is cleared and the other keeps
			// only the empty entry.
			if (logger_c.isWarnEnabled()) logger_c.warn("Unable to read the {} items: {}", id, e.toString());
		}
		// The edible list keeps its given order; every other list is sorted ignoring case, e.g.
		// "apple", "Banana", "cherry".
		if (id != ManagedIdEnum.edibleId_c) items.sort(String.CASE_INSENSITIVE_ORDER);
		// setAll runs only when the contents differ, so an unchanged refill fires no list change
		// to bound combo boxes.
		if (!items.equals(lists.get(0))) lists.get(0).setAll(items);
		// Built from the sorted items, e.g. ["a", "b"] gives ["", "a", "b"].
		List<String> withEmpty = new ArrayList<>(items.size() + 1);
		withEmpty.add(emptyItem_c);
		withEmpty.addAll(items);
		if (!withEmpty.equals(lists.get(1))) lists.get(1).setAll(withEmpty);
	}
	
	/** The descriptors of the managed objects of an id. */
	private static Collection<String> getDescriptors(ManagedIdEnum id) {
		Collection<String> ds = null;
		switch (id) {
			// Simple class names of the KeywordEnum values, sorted later in fill.
			case typeId_c -> { ds = new ArrayList<>(); for (KeywordEnum e : KeywordEnum.values()) ds.add(e.getClazz().getSimpleName()); }
			case foodUnitId_c -> ds = FoodUnitReference.getUnitNamesDisplayable();
			case foodId_c -> ds = Food.getAllResidentDescriptors();
			case recipeId_c -> ds = Recipe.getAllResidentDescriptors();
			case edibleId_c -> ds = Arrays.asList("F", "R");		// edible types: food, recipe
			case mealId_c -> ds = Meal.getAllResidentDescriptors();
			case attributeId_c -> ds = Attribute.getDescriptors();
			case conversionProfileId_c -> ds = ConversionProfile.getDescriptors();
			case nutritionProfileId_c -> ds = NutritionProfile.getDescriptors();
			case categoryId_c -> ds = Category.getDescriptors();
			case cookingStyleId_c -> ds = CookingStyle.getDescriptors();
			case courseId_c -> ds = Course.getDescriptors();
			case cuisineId_c -> ds = Cuisine.getDescriptors();
			case customId_c -> ds = Custom.getDescriptors();
			case dietId_c -> ds = Diet.getDescriptors();
			case dishTypeId_c -> ds = DishType.getDescriptors();
			case effectId_c -> ds = Effect.getDescriptors();
			case occasionId_c -> ds = Occasion.getDescriptors();
			case seasonalId_c -> ds = Seasonal.getDescriptors();
		}
		// An id without a case yields null, which fill treats as no items.
		return ds;
	}
	
	// ************************ EVENT PROCESSING ************************
	/** Marks the lists a data change concerns, and refreshes them once on the JavaFX thread. */
	private static void processEvent(AppEvent e) {
		Set<ManagedIdEnum> ids = EnumSet.noneOf(ManagedIdEnum.class);
		// Walks from the event's own type up through its supertypes, so a subtype event of
		// FOOD_EVENT_TYPE still marks the food list.
		for (EventType<?> t = e.getEventType(); t != null; t = t.getSuperType()) {
			if (t == AppEvent.RECIPE_EVENT_TYPE) ids.add(ManagedIdEnum.recipeId_c);
			else if (t == AppEvent.FOOD_EVENT_TYPE) ids.add(ManagedIdEnum.foodId_c);
			else if (t == AppEvent.MEAL_EVENT_TYPE) ids.add(ManagedIdEnum.mealId_c);
			else if (t == AppEvent.PROFILE_EVENT_TYPE) { ids.add(ManagedIdEnum.conversionProfileId_c); ids.add(ManagedIdEnum.nutritionProfileId_c); }
			else if (t == AppEvent.KEYWORD_EVENT_TYPE) ids.addAll(keywordIds_c);
		}
		// Events outside these families return without taking the lock.
		if (ids.isEmpty()) return;
		synchronized (ComboBoxRecord.class) {
			// Only ids whose lists exist are marked; an unbuilt list is filled fresh on its first
			// request.
			ids.retainAll(masterLists_c.keySet());
			dirty_c.addAll(ids);
			// If a refresh is already queued, it will pick up the ids just added, so no second one
			// is scheduled.
			if (dirty_c.isEmpty() || refreshScheduled_c) return;
			refreshScheduled_c = true;
		}
		// Called outside the lock; the refill runs on the JavaFX thread because the lists are
		// bound to controls.
		Platform.runLater(ComboBoxRecord::refresh);
	}
	
	private static void refresh() {
		Set<ManagedIdEnum> ids;
		synchronized (ComboBoxRecord.class) {
			// Copied and cleared under the lock, so ids marked while the refill runs schedule
			// another refresh.
			ids = EnumSet.copyOf(dirty_c);
			dirty_c.clear();
			refreshScheduled_c = false;
		}
		// Refills outside the lock, reading the descriptors again for each id.
		for (ManagedIdEnum id : ids) fill(id, masterLists_c.get(id));
	}
}
