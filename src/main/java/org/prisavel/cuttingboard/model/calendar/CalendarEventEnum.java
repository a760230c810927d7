package org.prisavel.cuttingboard.model.calendar;

import com.calendarfx.model.CalendarEvent;

import javafx.event.EventType;

/**
 * The calendar event types of meal entries, as a switchable enum.
 */
public enum CalendarEventEnum {
	bodyChangeEvent_c(MealCalendarEvent.ENTRY_BODY_CHANGED),
	calendarChangeEvent_c(CalendarEvent.ENTRY_CALENDAR_CHANGED),
	intervalChangeEvent_c(CalendarEvent.ENTRY_INTERVAL_CHANGED),
	fullDayChangeEvent_c(CalendarEvent.ENTRY_FULL_DAY_CHANGED),
	locationChangeEvent_c(CalendarEvent.ENTRY_LOCATION_CHANGED),
	popOverClosedCalendarEvent_c(MealCalendarEvent.POP_OVER_CLOSED),
	recurrenceRuleChangeEvent_c(CalendarEvent.ENTRY_RECURRENCE_RULE_CHANGED),
	titleChangeEvent_c(CalendarEvent.ENTRY_TITLE_CHANGED),
	userObjectChangeEvent_c(CalendarEvent.ENTRY_USER_OBJECT_CHANGED),
	unknownEvent_c(null);

	private final EventType<CalendarEvent> eventType;

	CalendarEventEnum(EventType<CalendarEvent> eventType) {
		this.eventType = eventType;
	}

	public EventType<CalendarEvent> getEventType() {
		return eventType;
	}

	/**
	 * @param eventType calendar event type
	 * @return its constant; unknownEvent_c (never null) for any other type
	 */
	public static CalendarEventEnum get(EventType<?> eventType) {
		CalendarEventEnum found = unknownEvent_c;
		if (eventType != null)
			for (CalendarEventEnum e : values())
				if (eventType.equals(e.eventType))
					found = e;
		return found;
	}
}
