package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A searchable combo box whose items are bound to a master list held by a ComboBoxRecord.
 */
public class SuperComboBox<T> extends SearchableComboBox<T> {
	
	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = class_c.getSimpleName();

	public ManagedIdEnum getManagedId() {
		return managedId;
	}


	public void setManagedId(final ManagedIdEnum id) {
		this.managedId = id;
	}


	public String getDescriptor() {
		return descriptor;
	}


	public void setDescriptor(final String d) {
		descriptor = d;
	}


	public ComboBoxRecord getComboBoxRecord() {
		return comboBoxRecord;
	}


	public void setComboBoxRecord(final ComboBoxRecord value) {
		comboBoxRecord = value;
	}


	/** The managed id for this combo box. */
	private ManagedIdEnum managedId = null;

	/** The base descriptor for this object. */
	private String descriptor = null;

	/** The combo box record. */
	private ComboBoxRecord<T> comboBoxRecord;

	/**
	 * Gets the properties and methods to manage this super combo box.
	 *
	 * @param descriptor
	 *            the descriptor
	 * @param id
	 *            the id
	 * @param handler
	 *            the handler
	 */
	public void initialize(final String descriptor, final ManagedIdEnum id, final EventHandler<ActionEvent> handler) {

		// The creation of the descriptor string describes the null state of the list.
		if (Strings.isNotBlank(descriptor)) {
			// A descriptor of "Meal" becomes "Meal.SuperComboBox". A blank one becomes just
			// "SuperComboBox".
			setDescriptor(descriptor + "." + title_c);
		} else {
			setDescriptor(title_c);
		}

		managedId = id;
		final boolean allowEmpty = true;
		comboBoxRecord = ComboBoxRecord.createMasterList(managedId, getDescriptor(), allowEmpty);
		final ObjectProperty masterItemsProperty = comboBoxRecord.getMasterItemsProperty();
		// While items are bound, setting them directly throws, so any list switch has to unbind
		// first.
		itemsProperty().bind(masterItemsProperty);
		final ObservableList<T> items = comboBoxRecord.getMasterItems();

		if (logger_c.isTraceEnabled()) {
			// The listener is attached only if trace is on at initialization. Turning trace on
			// later adds nothing.
			items.addListener(new ListChangeListener() {
				@Override
				public void onChanged(final javafx.collections.ListChangeListener.Change change) {
					while (change.next()) {
						logger_c.trace("CB: id = {}, value = {}, change = {}", getId(), getValue(), change);
					}
				}
			});
		}

		// Set a handler to always provide the 'old' value as the value if the 'new'
		// value is null
		valueProperty().addListener((observable, oldValue, newValue) -> {
			if (logger_c.isTraceEnabled()) {
				logger_c.trace("CB: id = {}, Value: old = {}, new = {}", getId(), oldValue, newValue);
			}

			// Restoring the old value means a null selection never sticks. Once set, the value
			// cannot be cleared through this property.
			if (newValue == null) {
				setValue(oldValue);
			}
		});

		// Control its behavior
		setEditable(false);

		// Add event handler
		setOnAction(handler);

		// Type lists show every row without scrolling. The row count is fixed at the list size
		// when this runs.
		if (id == ManagedIdEnum.typeId_c) {
			setVisibleRowCount(items.size());
		}
	}

	/**
	 * Creates a new master list.
	 *
	 * @param id
	 *			  the id associated with a combo box
	 * @param descriptor
	 *            the unique descriptor associated with a combo box
	 * @param allowEmpty
	 *            true, if the combo box contains the empty value
	 * @return the new combo box record
	 */
	public ComboBoxRecord createMasterList(final ManagedIdEnum id, final String descriptor, final boolean allowEmpty) {
		// Returns a new record but does not rebind this box's items.
		return ComboBoxRecord.createMasterList(id, descriptor, allowEmpty);
	}

	/**
	 * Switch to master list.
	 *
	 * @param id
	 *			  the id associated with a combo box
	 * @param descriptor
	 *            the unique descriptor associated with a combo box
	 */
	public void switchToMasterList(final ManagedIdEnum id, final String descriptor) {
		final ObjectProperty<ObservableList<T>> itemsProperty = comboBoxRecord.getMasterItemsProperty(id, descriptor);

		// An unknown id and descriptor pair leaves the current list in place.
		if (itemsProperty != null) {
			// Need to clear items property and bind it to another if active
			itemsProperty().unbind();
			setItems(itemsProperty.get());
			itemsProperty().bind(itemsProperty);
		}
	}

	/**
	 * Static factory method to return an instance of a SuperCombobox object.
	 *
	 * @param descriptor
	 *            the descriptor
	 * @param id
	 *            the id
	 * @param handler
	 *            the action handler
	 * @return an instantiated super combo box object
	 */
	public static <T> SuperComboBox<T> create(final String descriptor, final ManagedIdEnum id, final EventHandler<ActionEvent> handler) {
		SuperComboBox<T> comboBox = new SuperComboBox<T>();
		comboBox.initialize(descriptor, id, handler);

		return comboBox;
	}
}
