package org.prisavel.cuttingboard.model.calendar;

import com.calendarfx.model.Calendar;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prisavel.cuttingboard.model.meal.Meal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A calendar of the meal planning calendar set. Holds the set of calendars, by name,
 * and the entry of each displayed meal.
 * @param <T> user object type of the calendar
 */
public class AppCalendar<T> extends Calendar<T> {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Name of the calendar new meals go to. */
	public static String defaultCalendarName = "Meal";
	/** Name of the calendar of the daily nutrition summaries. */
	public static final String aggregateCalendarName_c = "Aggregate";

	private static final Map<String, AppCalendar<?>> calendarMap_c = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<Integer, MealEntry> mealEntryMap_c = new ConcurrentHashMap<>();

	public AppCalendar(String name) {
		super(name);
	}

	private static String key(String name) {
		return name == null ? "" : name.toLowerCase();
	}

	/**
	 * Create the meal calendar and the aggregate calendar, unless they exist.
	 */
	public static void createCalendars() {
		if (getCalendar(defaultCalendarName) == null)
			calendarMap_c.put(key(defaultCalendarName), new MealCalendar<>(defaultCalendarName));
		if (getCalendar(aggregateCalendarName_c) == null)
			calendarMap_c.put(key(aggregateCalendarName_c), new AggregateCalendar<>(aggregateCalendarName_c));
		if (logger_c.isDebugEnabled()) logger_c.debug("calendars = {}", calendarMap_c.keySet());
	}

	public static Collection<AppCalendar<?>> getCalendars() {
		return calendarMap_c.values();
	}

	/**
	 * @param name calendar name (case ignored)
	 * @return the calendar so named, or null if none
	 */
	public static AppCalendar<?> getCalendar(String name) {
		return calendarMap_c.get(key(name));
	}

	public static MealCalendar<?> getMealCalendar() {
		return (MealCalendar<?>) getCalendar(defaultCalendarName);
	}

	public static AggregateCalendar<?> getAggregateCalendar() {
		return (AggregateCalendar<?>) getCalendar(aggregateCalendarName_c);
	}

	public static Boolean isAggregateCalendar(String name) {
		return aggregateCalendarName_c.equalsIgnoreCase(name);
	}

	public static Boolean isAggregateCalendar(Calendar<?> calendar) {
		return calendar instanceof AggregateCalendar;
	}

	public static Boolean isMealCalendar(Calendar<?> calendar) {
		return calendar instanceof MealCalendar;
	}

	public static MealEntry getMealEntry(Meal meal) {
		return meal == null ? null : mealEntryMap_c.get(meal.hashCode());
	}

	/**
	 * @param mealHash hash of the meal (MealData.getHash())
	 */
	public static MealEntry getMealEntry(Integer mealHash) {
		return mealHash == null ? null : mealEntryMap_c.get(mealHash);
	}

	public static void addMealEntry(Meal meal, MealEntry entry) {
		if (meal != null && entry != null)
			mealEntryMap_c.put(meal.hashCode(), entry);
	}

	public static void removeMealEntry(Meal meal, MealEntry entry) {
		if (meal != null)
			removeMealEntry(meal.hashCode(), entry);
	}

	/**
	 * Forget the entry of the meal with the given hash; a null entry forgets whatever entry the meal has.
	 */
	public static void removeMealEntry(Integer hash, MealEntry entry) {
		if (hash != null) {
			if (entry == null)
				mealEntryMap_c.remove(hash);
			else
				mealEntryMap_c.remove(hash, entry);
		}
	}

	public static Integer getMealEntryCount() {
		return mealEntryMap_c.size();
	}

	public static void clearCalendarMap() {
		calendarMap_c.clear();
	}

	public static void clearMealEntryMap() {
		mealEntryMap_c.clear();
	}
}
