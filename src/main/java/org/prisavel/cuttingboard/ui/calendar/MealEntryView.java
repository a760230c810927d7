package org.prisavel.cuttingboard.ui.calendar;

import javafx.geometry.Pos;
import javafx.scene.control.Label;

import com.calendarfx.model.Entry;
import com.calendarfx.view.DayEntryView;

import org.prisavel.cuttingboard.model.calendar.MealEntry;

/**
 * Day-view tile of a meal entry: the usual title and time plus the meal's nutrition summary (the entry's body).
 */
public class MealEntryView extends DayEntryView {

	public MealEntryView(MealEntry entry) {
		super(entry);
		Label bodyLabel = new Label();
		bodyLabel.textProperty().bind(entry.bodyProperty());
		bodyLabel.getStyleClass().add("time-label");
		bodyLabel.setWrapText(true);
		bodyLabel.setMouseTransparent(true);
		addNode(Pos.BOTTOM_LEFT, bodyLabel);
	}

	/**
	 * Entry view factory of the day view: meal entries get a {@link MealEntryView}, others the default view.
	 */
	public static DayEntryView createMealEntryView(Entry<?> entry) {
		return entry instanceof MealEntry mealEntry ? new MealEntryView(mealEntry) : new DayEntryView(entry);
	}
}
