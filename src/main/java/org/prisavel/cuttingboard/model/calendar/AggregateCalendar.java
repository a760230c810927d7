package org.prisavel.cuttingboard.model.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.model.Interval;
import com.google.ical.compat.javautil.DateIteratorFactory;

import java.lang.invoke.MethodHandles;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.configuration.MealCoIf;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The calendar of the "Daily Nutrition Summary" entries: one per day that has meals, whose body sums the
 * nutrition of the day's meals. Kept in step with the meal calendar.
 * @param <T> user object type of the calendar
 */
public class AggregateCalendar<T> extends AppCalendar<T> {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Duration of a daily summary entry. */
	public static Duration aggregateDuration_c = Duration.ofMinutes(15);
	/** Days before and after today over which the days of a recurring meal are summarized. */
	private static final long aggregateHorizonDays_c = 366L;

	private final Map<LocalDate, MealEntry> dayAggregates = new ConcurrentHashMap<>();

	public AggregateCalendar(String name) {
		super(name);
		setReadOnly(true);
	}

	/**
	 * @param date day
	 * @return the interval of the daily summary entry of the day
	 */
	public static Interval getAggregateInterval(LocalDate date) {
		LocalTime start = LocalTime.MIDNIGHT;
		return new Interval(date, start, date, start.plus(aggregateDuration_c));
	}

	/**
	 * Create (or update) the daily summaries of the days of the meal.
	 */
	public void createDayAggregates(MealCoIf meal) {
		if (meal != null)
			updateDays(getMealDates(meal));
	}

	/**
	 * Update the daily summaries of the days of the meal and of every day already summarized
	 * (a day left without meals loses its summary).
	 */
	public void updateDayAggregates(MealCoIf meal) {
		Set<LocalDate> dates = new TreeSet<>(dayAggregates.keySet());
		if (meal != null)
			dates.addAll(getMealDates(meal));
		updateDays(dates);
	}

	/**
	 * The start of a meal moved: update the summaries of its former and new days.
	 */
	public void processIntervalChangeAggregates(MealEntry entry, Instant originalStart) {
		if (entry != null) {
			ZoneId zoneId = entry.getZoneId();
			String rule = entry.getRecurrenceRule();
			Set<LocalDate> dates = getOccurrenceDates(entry.getStartDate(), rule, entry.getRecurrenceEnd());
			if (originalStart != null)
				dates.addAll(getOccurrenceDates(originalStart.atZone(zoneId).toLocalDate(), rule, entry.getRecurrenceEnd()));
			updateDays(dates);
		}
	}

	/**
	 * The recurrence of a meal changed: update the summaries of its former and new days.
	 */
	public void processRecurrenceChangeAggregates(MealEntry entry, Instant originalStart, String originalRRule, LocalDate originalREnd) {
		if (entry != null) {
			ZoneId zoneId = entry.getZoneId();
			Set<LocalDate> dates = getOccurrenceDates(entry.getStartDate(), entry.getRecurrenceRule(), entry.getRecurrenceEnd());
			LocalDate originalDate = (originalStart == null) ? entry.getStartDate() : originalStart.atZone(zoneId).toLocalDate();
			dates.addAll(getOccurrenceDates(originalDate, originalRRule, originalREnd));
			updateDays(dates);
		}
	}

	private void updateDays(Collection<LocalDate> dates) {
		MealCalendar<?> mealCalendar = getMealCalendar();
		if (mealCalendar != null)
			dates.forEach(d -> updateDay(mealCalendar, d));
	}

	/**
	 * Bring the summary of the day in step with the day's meals: create, update or remove it.
	 */
	private void updateDay(MealCalendar<?> mealCalendar, LocalDate date) {
		Collection<Meal> meals = new LinkedHashSet<>();
		Map<LocalDate, List<Entry<?>>> entries = mealCalendar.findEntries(date, date, ZoneId.systemDefault());
		entries.values().forEach(l -> l.stream()
				.filter(e -> e instanceof MealEntry)
				.map(e -> e.getUserObject())
				.filter(o -> o instanceof Meal m && !m.isDayAggregator())
				.forEach(o -> meals.add((Meal) o)));
		MealEntry aggregate = dayAggregates.get(date);
		if (meals.isEmpty()) {
			if (aggregate != null) {
				dayAggregates.remove(date);
				removeEntry(aggregate);
			}
		} else {
			if (aggregate == null) {
				aggregate = MealEntry.createDayAggregateMealEntry(date);
				aggregate.setFullDay(true);
				dayAggregates.put(date, aggregate);
				addEntry(aggregate);
			}
			aggregate.setBody(Meal.getAggregatedNutritionForDaysMeals(date, meals));
		}
		if (logger_c.isTraceEnabled()) logger_c.trace("date = {}, meals = {}", date, meals.size());
	}

	private static Set<LocalDate> getMealDates(MealCoIf meal) {
		Instant start = meal.getStartTime();
		Set<LocalDate> dates = new TreeSet<>();
		if (start != null) {
			ZoneId zoneId = meal.getZoneId() == null ? ZoneId.systemDefault() : meal.getZoneId();
			LocalDate end = (meal instanceof Meal m) ? m.getRecurrenceEnd() : null;
			dates = getOccurrenceDates(start.atZone(zoneId).toLocalDate(), meal.getRecurrenceRule(), end);
		}
		return dates;
	}

	/**
	 * @param startDate first day
	 * @param rule RFC 2445 recurrence rule (without "RRULE:"), blank if none
	 * @param end last possible day, or null
	 * @return the days of the occurrences, within the summary horizon for a recurrence
	 */
	private static Set<LocalDate> getOccurrenceDates(LocalDate startDate, String rule, LocalDate end) {
		Set<LocalDate> dates = new TreeSet<>();
		if (startDate != null) {
			dates.add(startDate);
			if (Strings.isNotBlank(rule)) {
				LocalDate today = LocalDate.now();
				LocalDate from = today.minusDays(aggregateHorizonDays_c);
				LocalDate to = today.plusDays(aggregateHorizonDays_c);
				if (end != null && end.isBefore(to))
					to = end;
				try {
					String rRule = rule.startsWith("RRULE:") ? rule : "RRULE:" + rule;
					Date start = Date.from(startDate.atStartOfDay(ZoneOffset.UTC).toInstant());
					for (Date d : DateIteratorFactory.createDateIterable(rRule, start, TimeZone.getTimeZone("UTC"), true)) {
						LocalDate date = d.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
						if (date.isAfter(to))
							break;
						if (!date.isBefore(from))
							dates.add(date);
					}
				} catch (ParseException e) {
					Utility.logException(e);
				}
			}
		}
		return dates;
	}
}
