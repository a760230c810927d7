package org.prisavel.cuttingboard.model.calendar;

import com.calendarfx.model.Calendar;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editable meal calendar: one entry (possibly recurring) per meal.
 * @param <T> user object type of the calendar
 */
public class MealCalendar<T> extends AppCalendar<T> {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Hashes of the meals kept while their entry moves between calendars. */
	private static final Set<Integer> preservedMeals_c = ConcurrentHashMap.newKeySet();

	public MealCalendar(String name) {
		super(name);
	}

	/**
	 * Show the meal: create its entry in the calendar named by the meal (this one if there is no such meal calendar),
	 * or bring its existing entry up to date, and update the daily nutrition summaries of its days.
	 * @param meal meal to show
	 */
	public void displayMeal(Meal meal) {
		if (meal == null || meal.isDayAggregator())
			return;
		AppCalendar<?> target = getCalendar(meal.getCalendarName());
		if (!isMealCalendar(target))
			target = this;
		MealEntry entry = getMealEntry(meal);
		if (entry == null) {
			entry = meal.attach(target);
			addMealEntry(meal, entry);
		} else {
			entry.setTitle(meal.getDescriptor());
			Calendar<?> current = entry.getCalendar();
			if (current != target) {
				Integer hash = meal.hashCode();
				preservedMeals_c.add(hash);
				entry.setCalendar(target);
				preservedMeals_c.remove(hash);
			}
		}
		entry.setBody(meal.getNutritionMetricSummary());
		AggregateCalendar<?> aggregateCalendar = getAggregateCalendar();
		if (aggregateCalendar != null)
			aggregateCalendar.createDayAggregates(meal);
		if (logger_c.isDebugEnabled()) logger_c.debug("meal = {}, calendar = {}", meal.getDescriptor(), target.getName());
	}

	/**
	 * The start of a meal entry moved: save the meal's new start time and update the daily summaries.
	 * @param entry root entry of the meal
	 */
	public void processIntervalChange(MealEntry entry) {
		Meal meal = (entry == null) ? null : entry.getUserObject();
		if (meal != null && meal.exists()) {
			Instant originalStart = meal.getStartTime();
			Instant start = entry.getStartAsZonedDateTime().toInstant();
			if (!start.equals(originalStart)) {
				MealData dr = meal.getDataRequest();
				dr.setInstant(start);
				if (meal.save()) {
					AggregateCalendar<?> aggregateCalendar = getAggregateCalendar();
					if (aggregateCalendar != null)
						aggregateCalendar.processIntervalChangeAggregates(entry, originalStart);
				}
			}
		}
	}

	/**
	 * The recurrence rule of a meal entry changed: save the meal's new rule and update the daily summaries.
	 * @param entry root entry of the meal
	 */
	public void processRecurrenceChange(MealEntry entry) {
		Meal meal = (entry == null) ? null : entry.getUserObject();
		if (meal != null && meal.exists()) {
			String rule = entry.getRecurrenceRule() == null ? "" : entry.getRecurrenceRule();
			String originalRule = meal.getRecurrenceRule();
			if (!Objects.equals(rule, originalRule)) {
				Instant originalStart = meal.getStartTime();
				LocalDate originalEnd = meal.getRecurrenceEnd();
				LocalDate end = entry.getRecurrenceEnd();
				MealData dr = meal.getDataRequest();
				dr.setRecurrenceRule(rule);
				dr.setRecurrenceEnd(end == null ? LocalDate.MAX : end);
				if (meal.save()) {
					AggregateCalendar<?> aggregateCalendar = getAggregateCalendar();
					if (aggregateCalendar != null)
						aggregateCalendar.processRecurrenceChangeAggregates(entry, originalStart, originalRule, originalEnd);
				}
			}
		}
	}

	/**
	 * @return True if the meal is kept while its entry moves between calendars (its removal must not destroy it)
	 */
	public static Boolean isMealPreserved(Meal meal) {
		return meal != null && preservedMeals_c.contains(meal.hashCode());
	}

	public static void removePreservedMeal(Meal meal) {
		if (meal != null)
			preservedMeals_c.remove(meal.hashCode());
	}

	public static void clearPreservedMeals() {
		preservedMeals_c.clear();
	}
}
