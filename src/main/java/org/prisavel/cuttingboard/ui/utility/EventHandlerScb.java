package org.prisavel.cuttingboard.ui.utility;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;

import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;

/**
 * Action handler for a {@link SearchableComboBox} (Scb): hands the selected value to the owner's method.
 * <P>
 * With history enabled, a repeated event carrying the value last processed successfully is ignored
 * (combo boxes fire again on programmatic selection), and so is a cleared selection (null): the skin
 * clears the value and restores it when its popup closes; {@link #resetHistory()} forgets that value.
 *
 * @param <T> - event type
 */
public class EventHandlerScb<T extends Event> implements EventHandler<T> {

	private final Logger logger;
	private final Function<String, Boolean> function;
	private final BiFunction<SearchableComboBox<?>, String, Boolean> biFunction;
	private final Boolean historyEnabled;
	private String lastValue = null;

	public EventHandlerScb(Logger logger, Function<String, Boolean> function) {
		this(logger, function, Boolean.FALSE);
	}

	public EventHandlerScb(Logger logger, Function<String, Boolean> function, Boolean historyEnabled) {
		this.logger = logger;
		this.function = function;
		this.biFunction = null;
		this.historyEnabled = Boolean.TRUE.equals(historyEnabled);
	}

	public EventHandlerScb(Logger logger, BiFunction<SearchableComboBox<?>, String, Boolean> biFunction, Boolean historyEnabled) {
		this.logger = logger;
		this.function = null;
		this.biFunction = biFunction;
		this.historyEnabled = Boolean.TRUE.equals(historyEnabled);
	}

	@Override
	public void handle(T event) {
		Object source = event.getSource();
		if (source instanceof ComboBox<?> comboBox) {
			Object item = comboBox.getValue();
			String value = item != null ? item.toString() : null;

			if (historyEnabled && (value == null || Objects.equals(lastValue, value))) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring repeated selection: {}", value);
				}
			} else {
				Boolean success = Boolean.FALSE;
				try {
					if (biFunction != null) {
						success = source instanceof SearchableComboBox<?> scb ? biFunction.apply(scb, value) : Boolean.FALSE;
					} else if (function != null) {
						success = function.apply(value);
					}
				} catch (Exception e) {
					Utility.logException(e);
				}
				if (historyEnabled && Boolean.TRUE.equals(success)) {
					lastValue = value;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Selection {} processed: {}", value, success);
				}
			}
		}
	}

	/**
	 * Forgets the last processed value, so that the same selection is processed again.
	 */
	public void resetHistory() {
		lastValue = null;
	}
}
