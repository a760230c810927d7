package org.prisavel.cuttingboard.utility;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;

/**
 * A string property that notifies its listeners on every set, even when the value does not change,
 * so that a table cell bound to it refreshes (e.g. its style) each time the value is set.
 */
public class NotifySetStringProperty extends SimpleStringProperty {

	public NotifySetStringProperty(String initialValue) {
		super(initialValue);
	}

	@Override
	public void set(String newValue) {
		boolean unchanged = Objects.equals(get(), newValue);
		super.set(newValue);
		if (unchanged) fireValueChangedEvent();
	}
}
