package org.prisavel.cuttingboard.model.calendar;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarEvent;
import com.calendarfx.model.Entry;

import javafx.event.EventType;

/**
 * Calendar events of meal entries beyond those of CalendarFX.
 */
public class MealCalendarEvent extends CalendarEvent {
	private static final long serialVersionUID = 1L;

	/** The body (nutrition summary) of a meal entry changed. */
	public static final EventType<CalendarEvent> ENTRY_BODY_CHANGED = new EventType<>(CalendarEvent.ENTRY_CHANGED, "ENTRY_BODY_CHANGED");

	/** The details pop over of a meal entry closed; the changes made in it may be saved. */
	public static final EventType<CalendarEvent> POP_OVER_CLOSED = new EventType<>(CalendarEvent.ENTRY_CHANGED, "POP_OVER_CLOSED");

	/**
	 * Accepts any CalendarEvent type. Both types above derive from ENTRY_CHANGED, so handlers
	 * registered for ENTRY_CHANGED also receive them.
	 */
	public MealCalendarEvent(EventType<? extends CalendarEvent> eventType, Calendar calendar, Entry<?> entry) {
		super(eventType, calendar, entry);
	}
}
