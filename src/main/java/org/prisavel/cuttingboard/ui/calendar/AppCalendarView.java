package org.prisavel.cuttingboard.ui.calendar;

import com.calendarfx.view.CalendarView;

/**
 * The application's calendar view: a CalendarFX {@link CalendarView} without the controls that do not apply
 * to meal planning (adding calendars, printing, the developer console).
 */
public class AppCalendarView extends CalendarView {

	public AppCalendarView() {
		super();
		setShowAddCalendarButton(false);
		setShowPrintButton(false);
		setShowDeveloperConsole(false);
	}
}
