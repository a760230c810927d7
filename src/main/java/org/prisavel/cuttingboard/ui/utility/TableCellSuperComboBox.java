package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;

import javafx.event.ActionEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.view.EdibleLineIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A table cell that shows plain text and swaps in a SuperComboBox while editing. With a secondary
 * id, cells in the duality column pick their list per row.
 */
public final class TableCellSuperComboBox<S, T> extends TableCell<S, T> {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = class_c.getSimpleName();

	/** The primary descriptor for this cell type. */
	private ManagedIdEnum primaryManagedId;
	
	/** The secondary descriptor for this cell type. */
	private ManagedIdEnum secondaryManagedId;
	
	/** The base descriptor for this object. */
	private String descriptor;

	/** The secondary combo box column name to operate off. */
	private String dualityColumnName;
	
	/** The active event type. */
	private ManagedIdEnum activeManagedId;

	/** The necessary combo box control. */
	private SuperComboBox<T> comboBox;

	public ManagedIdEnum getPrimaryEventType() {
		return primaryManagedId;
	}

	public void setPrimaryEventType(final ManagedIdEnum id) {
		primaryManagedId = id;
	}

	public ManagedIdEnum getSecondaryEventType() {
		return secondaryManagedId;
	}

	public void setSecondaryEventType(final ManagedIdEnum id) {
		secondaryManagedId = id;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(final String d) {
		descriptor = d;
	}

	public String getDualityColumnName() {
		return dualityColumnName;
	}

	public void setDualityColumnName(final String name) {
		dualityColumnName = name;
	}

	public SuperComboBox<T> getComboBox() {
		return comboBox;
	}

	public void setComboBox(final SuperComboBox<T> cb) {
		comboBox = cb;
	}
	
	/**
	 * Default Constructor
	 */
	public TableCellSuperComboBox() {
		this.primaryManagedId = null;
		this.secondaryManagedId = null;
		this.descriptor = null;
		this.dualityColumnName = null;
		this.activeManagedId = null;
		this.comboBox = null;
	}

	/**
	 * Private constructor to help build
	 *
	 * @param managedId
	 *            the eventType
	 * @param descriptor
	 *            the descriptor string
	 */
	private TableCellSuperComboBox(final ManagedIdEnum managedId, final String descriptor) {
		// There is no secondary id, so updateItem never switches lists for this cell.
		initialize(managedId,  null, descriptor, null);
	}

	/**
	 * Private constructor to help build
	 *
	 * @param primaryManagedId
	 *            the primary eventType
	 * @param secondaryManagedId
	 *            the secondary eventType
	 * @param descriptor
	 *            the descriptor string
	 * @param columnName
	 *            the column name
	 */
	private TableCellSuperComboBox(final ManagedIdEnum primaryManagedId, final ManagedIdEnum secondaryManagedId, final String descriptor, final String columnName) {
		initialize(primaryManagedId, secondaryManagedId, descriptor, columnName);
	}

	/**
	 * Initializes the object
	 *
	 * @param primaryManagedId
	 *            the primary eventType
	 * @param secondaryManagedId
	 *            the secondary eventType
	 * @param descriptor
	 *            the descriptor string
	 * @param columnName
	 *            the column name
	 */
	private void initialize(final ManagedIdEnum primaryManagedId, final ManagedIdEnum secondaryManagedId, final String descriptor, final String columnName) {
		this.primaryManagedId = primaryManagedId;
		this.secondaryManagedId = secondaryManagedId;

		// The creation of the descriptor string describes the null state of the list
		if (Strings.isNotBlank(descriptor)) {
			// A descriptor of "Meal" becomes "Meal.TableCellSuperComboBox".
			setDescriptor(descriptor + "." + title_c);
		} else {
			setDescriptor(title_c);
		}
		
		// An empty name keeps the equalsIgnoreCase check in updateItem from receiving null.
		if (columnName == null) {
			setDualityColumnName("");
		} else {
			setDualityColumnName(columnName);
		}
		
		// This must be set before createComboBox, which reads activeManagedId.
		activeManagedId = this.primaryManagedId;

		if (comboBox == null) {
			comboBox = createComboBox();
		}

		final boolean addEmpty = true;
		comboBox.createMasterList(secondaryManagedId, descriptor, addEmpty);
	}

	/**
	 * Static method to create table cell factory with one event type
	 *
	 * @param managedId
	 *              the event type
	 * @param descriptor
	 *              the descriptor string
	 * @return the same as a TableCell
	 */
	public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(final ManagedIdEnum managedId, final String descriptor) {
		// Each call builds a new cell, so every cell owns its own combo box.
		return list -> new TableCellSuperComboBox<S, T>(managedId, descriptor);
	}

	/**
	 * Static method to create table cell factory with two event types
	 *
	 * @param primaryManagedId
	 *            the primary eventType
	 * @param secondaryManagedId
	 *            the secondary eventType
	 * @param descriptor
	 *            the descriptor string
	 * @param columnName
	 *            the column name
	 * @return the same as a TableCell
	 */
	public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(final ManagedIdEnum primaryManagedId, final ManagedIdEnum secondaryManagedId, final String descriptor, final String columnName) {
		return list -> new TableCellSuperComboBox<S, T>(primaryManagedId, secondaryManagedId, descriptor, columnName);
	}

	/**
	 * Process combo box selection.
	 *
	 * @param event
	 *            the event
	 */
	@SuppressWarnings({ "unchecked" })
	private void processComboBoxSelection(final ActionEvent event) {
		final Object source = event.getSource();

		if (source instanceof SuperComboBox) {
			final SuperComboBox<T> cb = (SuperComboBox<T>) source;
			final T newlySelectedValue = cb.getSelectionModel().getSelectedItem();
			final T currentCellValue = getItem();

			// Items are cast to String, so T must be String or this throws ClassCastException. A
			// blank or null choice re-selects the cell's current value.
			if (Strings.isNotBlank((String) newlySelectedValue)) {
				// A commit happens only once the popup has closed and the choice differs from the
				// cell's value.
				if ((cb.isShowing() == false) && (newlySelectedValue.equals(currentCellValue) == false)) {
					attemptComboBoxCommit();
				}
			} else {
				if (logger_c.isDebugEnabled()) {
					logger_c.debug("newlySelectedValue = {}", newlySelectedValue);
				}
				cb.getSelectionModel().select(currentCellValue);
			}
		}
	}

	/**
	 * Start cell editing
	 */
	@Override
	public void startEdit() {
		// Editing requires the cell, the table and the column all to be editable.
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}

		if (comboBox == null) {
			comboBox = createComboBox();
		}

		final T currentCellValue = getItem();
		
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("currentCellValue = {}, comboBox.value = {}", currentCellValue, comboBox.getValue());
		}
		// The current value is selected before the combo box becomes the graphic, so it opens on
		// that value.
		comboBox.getSelectionModel().select(currentCellValue);
		super.startEdit();
		configureCellAsComboBox();
	}

	/** Cancel cell editing. */
	@Override
	public void cancelEdit() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("currentCellValue = {}, comboBox.value = {}", getItem(), comboBox.getValue());
		}
		super.cancelEdit();
		configureCellAsText();
	}

	/**
	 * Commit cell edit.
	 *
	 * @param newValue
	 *            the new value
	 */
	@Override
	public void commitEdit(final T newValue) {
		final T comboBoxValue = comboBox.getValue();
		final T currentCellValue = getItem();
		
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("newValue = {}, currentCellValue = {}, comboBox.value = {}", newValue, currentCellValue, comboBoxValue);
		}
		// The combo box value is what gets committed. The argument is only logged.
		super.commitEdit(comboBoxValue);
	}

	/**
	 * Updates the item to the appropriate values and appearance.
	 *
	 * @param item
	 *            the item
	 * @param empty
	 *            true, if empty
	 */
	@Override
	public void updateItem(final T item, final boolean empty) {
		// The superclass call must come first so getItem returns the new item.
		super.updateItem(item, empty);

		updateItem();
	}

	/**
	 * Creates the combo box.
	 *
	 * @return the super combo box
	 */
	private SuperComboBox<T> createComboBox() {
		return SuperComboBox.<T>create(getDescriptor(), activeManagedId, this::processComboBoxSelection);
	}

	/** Configure cell as text. */
	private void configureCellAsText() {
		final T currentCellValue = getItem();

		if (currentCellValue != null) {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("currentCellValue = {}, isEditing = {}, comboBox.value = {}, show = {}", currentCellValue, isEditing(), comboBox.getValue(),
						comboBox.isShowing());
			}
		}
		setGraphic(null);
		setText((String)currentCellValue);
	}
	
	/**
	 * Configure cell as combo box.
	 */
	private void configureCellAsComboBox() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("currentCellValue = {}, comboBox.value = {}", getItem(), comboBox.getValue());
		}
		setText(null);
		setGraphic(comboBox);
	}

	/**
	 * Method to update an item.
	 */
	private void updateItem() {
		// Without a combo box the cell's text and graphic are left unchanged.
		if (comboBox == null) {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "comboBox"));
			}
			return;
		}

		final T currentCellValue = getItem();

		// Determine if secondary list is required
		if (secondaryManagedId != null) {
			final int index = getIndex();
			final TableView<S> tView = getTableView();
			TableColumn<S, T> tColumn = getTableColumn();
	
			if (tColumn != null) {
				// Only the column whose id matches the duality column name switches lists.
				if (tColumn.getId().equalsIgnoreCase(getDualityColumnName())) {
					if (currentCellValue != null) {
						if (index >= 0) {
							// Row items in this table must implement EdibleLineIf, or this cast
							// throws.
							final EdibleLineIf<?,?> eLine = (EdibleLineIf<?, ?>) tView.getItems().get(index);
							final String type = eLine.getEdibleType();
							
							// Switch to the recipe or food list depending on the line's edible type
							if ("R".equals(type) || "Select a Recipe".equals(currentCellValue)) {
								activeManagedId = ManagedIdEnum.recipeId_c;
							} else if ("F".equals(type) || "Select a Food".equals(currentCellValue)) {
								activeManagedId = ManagedIdEnum.foodId_c;
							} else {
								activeManagedId = this.primaryManagedId;
							}
							// The lookup uses this cell's suffixed descriptor, so a list must be
							// registered under that key or the current list stays.
							comboBox.switchToMasterList(activeManagedId, descriptor);
						}
					}
				}
			}
		}

		if (isEditing()) {
			comboBox.getSelectionModel().select(currentCellValue);
			setText(null);
			setGraphic(comboBox);
		} else {
			setGraphic(null);
			
			// A null or empty value shows as an empty string.
			final String s = (currentCellValue == null) ? null : currentCellValue.toString();
			if ((s == null) || (s.isEmpty() == true)) {
				setText("");
			} else {
				setText(s);
			}
		}
	}

	/** Attempt a commit to the combo box. */
	private void attemptComboBoxCommit() {
		final T comboBoxValue = comboBox.getValue();
		final T currentCellValue = getItem();
		
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("currentCellValue = {}, comboBoxValue = {}", currentCellValue, comboBoxValue);
		}
		// Boxes made by SuperComboBox.create are never editable, so they always take the else
		// branch and commit even a null value.
		if (comboBox.isEditable()) {
			if (comboBoxValue != null) {
				commitEdit(comboBoxValue);
			} else {
				cancelEdit();
			}
		} else {
			commitEdit(comboBoxValue);
		}
	}
}
