/*
 * Extends the CalendarFX entry pop over with an edit footer and with change tracking on the root
 * entry. The constructor builds the selection list, adds the footer button, attaches four property
 * listeners to the root entry and, when there is a pop over, a hidden handler.
 * processPopOverHidden detaches those same listeners and that handler, then fires POP_OVER_CLOSED
 * on the root's calendar. The flags the listeners set are kept on the root, not on the entry
 * shown, so a change made through a derived entry is recorded on its root.
 */
package org.prisavel.cuttingboard.ui.calendar;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarEvent;
import com.calendarfx.model.Entry;
import com.calendarfx.model.Interval;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.popover.EntryPopOverContentPane;

import org.prisavel.cuttingboard.model.calendar.MealCalendarEvent;
import org.prisavel.cuttingboard.model.calendar.MealEntry;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.ui.ControllerCalendar;
import org.prisavel.cuttingboard.ui.ControllerMeal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry-details pop over of a meal entry. Besides the CalendarFX details it offers to edit the meal(s) of the
 * (homogeneous) selection; while such an edit is pending the pane is a minion of the calendar and disabled.
 * It records which entry properties the user changed and, when hidden, fires the pop-over-closed event
 * so that the calendar saves the meal.
 */
public class MealEntryPopOverContentPane extends EntryPopOverContentPane {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * The entry this pane was opened for; change tracking and the closing event use its root
	 * instead (see getRootEntry).
	 */
	private final MealEntry mealEntry;
	/**
	 * Meal entries of the calendar selection, always including mealEntry itself; non-meal entries
	 * are dropped, so the button label counts only meal entries.
	 */
	private final List<MealEntry> selections = new ArrayList<>();

	/**
	 * Flags a move only to a non-null, different calendar; a change to no calendar (now == null)
	 * is not recorded.
	 */
	private final ChangeListener<Calendar> calendarListener = (ov, was, now) -> {
		if (now != null && !Objects.equals(was, now)) getRootEntry().setCalendarChanged(Boolean.TRUE);
	};
	/**
	 * Compares start times only, so moving just the end, e.g. 12:00–13:00 to 12:00–14:00, sets no
	 * flag; the was check skips a first assignment from null.
	 */
	private final ChangeListener<Interval> intervalListener = (ov, was, now) -> {
		if (was != null && now != null && !Objects.equals(was.getStartDateTime(), now.getStartDateTime())) getRootEntry().setStartTimeChanged(Boolean.TRUE);
	};
	/**
	 * Flags on any notification, without comparing the old and new values.
	 */
	private final ChangeListener<Object> minimumDurationListener = (ov, was, now) -> getRootEntry().setMinimumDurationChanged(Boolean.TRUE);
	/**
	 * Objects.equals treats two nulls as equal, so null to null sets no flag, while null to a rule
	 * does.
	 */
	private final ChangeListener<String> recurrenceListener = (ov, was, now) -> {
		if (!Objects.equals(was, now)) getRootEntry().setRecurrenceChanged(Boolean.TRUE);
	};
	/**
	 * Kept in a field so that the very instance added in the constructor can be removed on close.
	 */
	private final EventHandler<WindowEvent> hiddenHandler = this::processPopOverHidden;

	public MealEntryPopOverContentPane(PopOver popOver, DateControl dateControl, MealEntry entry, ObservableSet<Entry<?>> selections) {
		super(popOver, dateControl, entry);
		this.mealEntry = entry;
		// A null selection leaves the list holding only the entry itself.
		if (selections != null) {
			selections.stream().filter(e -> e instanceof MealEntry).forEach(e -> this.selections.add((MealEntry) e));
		}
		// The selection need not contain the clicked entry; adding it makes the edit cover it and
		// counts it in the label.
		if (!this.selections.contains(entry)) {
			this.selections.add(entry);
		}

		// Two or more meal entries give "Edit Meals", one gives "Edit Meal".
		Button editButton = new Button("Edit Meal" + (this.selections.size() > 1 ? "s" : ""));
		editButton.setOnAction(this::editMeals);
		// Checks only the clicked entry; editMeals applies the same aggregate and missing-meal
		// rule to each selected entry itself.
		editButton.setDisable(entry.isAggregate() || entry.getRoot().getUserObject() == null);
		HBox footer = new HBox(editButton);
		footer.setAlignment(Pos.CENTER_RIGHT);
		footer.setPadding(new Insets(5));
		setFooter(footer);

		MealEntry root = getRootEntry();
		root.calendarProperty().addListener(calendarListener);
		root.intervalProperty().addListener(intervalListener);
		root.minimumDurationProperty().addListener(minimumDurationListener);
		root.recurrenceRuleProperty().addListener(recurrenceListener);
		// Without a pop over no hidden handler is registered, so processPopOverHidden never runs
		// and the listeners stay attached.
		if (popOver != null) {
			popOver.addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
		}
	}

	/**
	 * Falls back to mealEntry when it has no root.
	 */
	private MealEntry getRootEntry() {
		MealEntry root = mealEntry.getRoot();
		return root != null ? root : mealEntry;
	}

	// opens the meal editor for each selected meal; the pane waits (disabled) until the edit is done
	private void editMeals(ActionEvent event) {
		// Set once an editor opened; if every selected meal was missing or aggregate, the pane is
		// neither registered nor disabled.
		Boolean launched = Boolean.FALSE;
		for (MealEntry me : selections) {
			MealEntry root = me.getRoot() != null ? me.getRoot() : me;
			Meal meal = root.getUserObject();
			if (meal != null && !root.isAggregate()) {
				ControllerMeal.launch(meal);
				launched = Boolean.TRUE;
			}
		}
		if (launched) {
			// Registered as a minion and disabled so the entry cannot be changed in the pop over
			// while an editor is open.
			ControllerCalendar.addMinion(this);
			setDisable(true);
		}
	}

	// stops tracking the entry and tells the calendar the pop over closed
	private void processPopOverHidden(WindowEvent event) {
		MealEntry root = getRootEntry();
		// Removes the listener instances added in the constructor, so the root entry stops holding
		// references to this pane.
		root.calendarProperty().removeListener(calendarListener);
		root.intervalProperty().removeListener(intervalListener);
		root.minimumDurationProperty().removeListener(minimumDurationListener);
		root.recurrenceRuleProperty().removeListener(recurrenceListener);
		if (getPopOver() != null) {
			getPopOver().removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
		}
		// With no calendar nothing is fired, so no save is triggered for the entry.
		Calendar calendar = root.getCalendar();
		if (calendar != null) {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Pop over closed for entry: {}, changed = {}", root.getTitle(), root.isChanged());
			}
			// The event carries the root entry, whose change flags tell the receiver what the user
			// changed.
			calendar.fireEvent(new CalendarEvent(MealCalendarEvent.POP_OVER_CLOSED, calendar, root));
		}
	}
}
