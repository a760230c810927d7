/*
 * Shows every quote in an editable three-column table and keeps the table in step with the store.
 * The table is loaded once in initialize. It then changes through user actions: adding through
 * pop-up prompts, in-place cell edits, deleting by button, menu or Delete key, and exporting. It
 * also changes through application events from Lighthouse, which add, redraw or reload rows. Each
 * successful save or delete is followed by commit(), and saves also post a status notice through
 * ResourceManager. Handlers are added at the end of initialize and removed in close, which also
 * drops the window registration and closes the stage.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.ui.utility.TextField3TableCell;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.MessageIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the quotes (topic, quip, source): add, edit in place, delete and export.
 */
public class ControllerQuotes implements ControllerIf, ControllerEventReceiverIf {
	/**
	 * The class this code is compiled in, found without naming it, so the logger and the title
	 * derived from the class name follow the class.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	/**
	 * Appended to the add and delete tooltips and passed with each saved-status post.
	 */
	private static final String managedObject_c = Quote.title_c;

	@FXML private AnchorPane quotesRootPane;
	@FXML private Button addButton, deleteButton, exportButton;
	@FXML private TableView<Quote> quotesTableView;
	@FXML private TableColumn<Quote, String> topicCol;
	@FXML private TableColumn<Quote, String> descriptorCol;
	@FXML private TableColumn<Quote, String> sourceCol;

	/**
	 * Kept in one field so the same instance goes to both addEventHandler and removeEventHandler;
	 * a fresh method reference each time would be a different object and could not be removed.
	 */
	private final EventHandler<AppEvent> eventHandler = this::processEvent;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return quotesRootPane;
	}

	@Override
	public void setUserData(Object data) {
	}

	@FXML
	public void initialize() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Initializing ...");
		}
		addButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.PLUS.getDescription())));
		addButton.setTooltip(new Tooltip(newToolTip_c + managedObject_c));
		deleteButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.TRASH.getDescription())));
		deleteButton.setTooltip(new Tooltip(deleteToolTip_c + managedObject_c));
		exportButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.SHARE_SQUARE_O.getDescription())));
		exportButton.setTooltip(new Tooltip("Export Quotes"));

		// Each cell reads the model getter afresh, so refresh() redraws the stored value; this is
		// what puts a rejected edit back to its old text.
		topicCol.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getTopic()));
		descriptorCol.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getDescriptor()));
		sourceCol.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getSource()));
		topicCol.setCellFactory(TextField3TableCell.forTableColumn());
		descriptorCol.setCellFactory(TextField3TableCell.forTableColumn());
		sourceCol.setCellFactory(TextField3TableCell.forTableColumn());
		topicCol.setOnEditCommit(this::processCellEdit);
		descriptorCol.setOnEditCommit(this::processCellEdit);
		sourceCol.setOnEditCommit(this::processCellEdit);
		// Widths follow the table width: at 1000 pixels the columns get 150, 600 and 240.
		topicCol.prefWidthProperty().bind(quotesTableView.widthProperty().multiply(0.15));
		descriptorCol.prefWidthProperty().bind(quotesTableView.widthProperty().multiply(0.60));
		sourceCol.prefWidthProperty().bind(quotesTableView.widthProperty().multiply(0.24));

		quotesTableView.setEditable(true);
		quotesTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Topic is the table's sort column, so later sort() calls keep rows ordered by topic.
		quotesTableView.getSortOrder().add(topicCol);
		// The Delete key removes the selected rows just as the delete button does; null is passed
		// because deleteQuotes does not read its event.
		quotesTableView.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.DELETE) {
				deleteQuotes(null);
			}
		});

		MenuItem addMenuItem = new MenuItem("Add");
		addMenuItem.setOnAction(this::addQuote);
		MenuItem deleteMenuItem = new MenuItem("Delete");
		deleteMenuItem.setOnAction(this::deleteQuotes);
		MenuItem exportMenuItem = new MenuItem("Export");
		exportMenuItem.setOnAction(this::exportQuotes);
		quotesTableView.setContextMenu(new ContextMenu(addMenuItem, deleteMenuItem, exportMenuItem));

		// Rows are loaded before the handlers are added, so events arriving later update an
		// already filled table.
		refreshTable();
		addEventHandlers();
	}

	/**
	 * Reloads every quote from Quote.getAll(). A copy is sorted by topic and then by quip, both
	 * case-insensitive, with a blank or null value sorting as the empty string. The table's own
	 * sort by topic is then applied on top.
	 */
	private void refreshTable() {
		List<Quote> quotes = new ArrayList<>(Quote.getAll());
		quotes.sort(Comparator.comparing((Quote q) -> Strings.isNotBlank(q.getTopic()) ? q.getTopic() : "", String.CASE_INSENSITIVE_ORDER)
			.thenComparing(q -> Strings.isNotBlank(q.getDescriptor()) ? q.getDescriptor() : "", String.CASE_INSENSITIVE_ORDER));
		quotesTableView.getItems().setAll(quotes);
		quotesTableView.sort();
	}

	// stores an in-place edit of a topic, quip or source
	private void processCellEdit(TableColumn.CellEditEvent<Quote, String> event) {
		// The new text is stripped and a null becomes the empty string; an edit that leaves the
		// value equal to the old one does nothing, so no save is made.
		Quote quote = event.getRowValue();
		String value = event.getNewValue() != null ? event.getNewValue().strip() : "";
		if (quote != null && !value.equals(event.getOldValue())) {
			Boolean valid = Boolean.TRUE;
			TableColumn<Quote, String> column = event.getTableColumn();
			// The quip is the key Quote.get looks up, so it may not be blank and may not match
			// another quote's quip; in both cases nothing is stored and the edit is rejected.
			if (column == descriptorCol) {
				Quote other = Strings.isNotBlank(value) ? Quote.get(value) : null;
				if (Strings.isBlank(value)) {
					valid = Boolean.FALSE;
				} else if (other != null && other.hashCode() != quote.hashCode()) {
					valid = Boolean.FALSE;
					ResourceManager.postStatusWarn(MessageFormat.format(
						TextI18n.getString(MessageIf.udDetailTagQuoteDescriptorAlreadyExists_c), value));
				} else {
					quote.setDescriptor(value);
				}
			} else if (column == topicCol) {
				quote.setTopic(value);
			} else if (column == sourceCol) {
				quote.setSource(value);
			}
			// commit() and the saved notice run only when the edit passed the checks and save()
			// reports success.
			if (valid && quote.save()) {
				commit();
				ResourceManager.postSaved(managedObject_c, quote.getDescriptor());
			}
			// Runs after every changed edit, so a rejected or unsaved value is replaced on screen
			// by what the model holds.
			quotesTableView.refresh();
		}
	}

	/**
	 * Asks in turn for topic, quip and source. A blank topic skips the quip prompt, and a blank
	 * quip ends the action with nothing created. The quip is stripped before the duplicate check,
	 * so " Foo " and "Foo" are treated alike; a clash posts a warning and skips the source prompt.
	 * A null source becomes the empty string, and any exception is logged rather than shown.
	 */
	@FXML
	public void addQuote(ActionEvent event) {
		try {
			String topic = UiUtility.getUserInputFromPopUp(title_c, TextI18n.getString(MessageIf.udPromptForTopic_c), "OK", "");
			String descriptor = Strings.isNotBlank(topic) ?
				UiUtility.getUserInputFromPopUp(title_c, TextI18n.getString(MessageIf.udPromptForDescriptor_c), "OK", "") : null;
			if (Strings.isNotBlank(topic) && Strings.isNotBlank(descriptor)) {
				descriptor = descriptor.strip();
				if (Quote.get(descriptor) != null) {
					ResourceManager.postStatusWarn(MessageFormat.format(
						TextI18n.getString(MessageIf.udDetailTagQuoteDescriptorAlreadyExists_c), descriptor));
				} else {
					String source = UiUtility.getUserInputFromPopUp(title_c, TextI18n.getString(MessageIf.udPromptForSource_c), "OK", "");
					Quote quote = Quote.addQuote(topic.strip(), descriptor, source != null ? source.strip() : "");
					if (quote != null && quote.save()) {
						commit();
						ResourceManager.postSaved(managedObject_c, quote.getDescriptor());
					}
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	/**
	 * Works on a copy of the selection, because removing rows from the items changes the live
	 * selected-items list while it is being walked. A row leaves the table only when discard(TRUE)
	 * succeeds; commit() runs whenever something was selected, even if every discard failed.
	 */
	@FXML
	public void deleteQuotes(ActionEvent event) {
		try {
			List<Quote> selected = new ArrayList<>(quotesTableView.getSelectionModel().getSelectedItems());
			for (Quote quote : selected) {
				if (quote != null && quote.discard(Boolean.TRUE)) {
					quotesTableView.getItems().remove(quote);
				}
			}
			if (!selected.isEmpty()) {
				commit();
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	/**
	 * Exports all quotes through the Quote instance with an empty argument and posts the returned
	 * status message as a note.
	 */
	@FXML
	public void exportQuotes(ActionEvent event) {
		try {
			Exportable.ExportStatus status = Quote.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// event methods
	//

	@Override
	public void processEvent(AppEvent appEvent) {
		// Each event is handled once by this panel: the Quotes flag is checked first and set after
		// a known quote event, so a second delivery is skipped. An added quote is inserted and
		// selected, a changed one redraws the table, and a bulk change reloads every row. Entries
		// that are not Quote are ignored, an event without a collection is ignored even for a bulk
		// change, and other event types are only logged at debug level.
		EventType<? extends Event> eventType = appEvent.getEventType();
		if (!appEvent.isProcessed(ControllerEnum.Quotes_c)) {
			Collection<?> ms = appEvent.getCollection();
			if (ms != null) {
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch (type) {
					case QuoteAdded_c -> {
						ms.forEach(m -> { if (m instanceof Quote) addData(m); });
						appEvent.setProcessed(ControllerEnum.Quotes_c, true);
					}
					case QuoteChanged_c -> {
						ms.forEach(m -> { if (m instanceof Quote) updateData(m); });
						appEvent.setProcessed(ControllerEnum.Quotes_c, true);
					}
					case QuotesChanged_c -> {
						refreshTable();
						appEvent.setProcessed(ControllerEnum.Quotes_c, true);
					}
					default -> {
						if (logger_c.isDebugEnabled()) {
							logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
						}
					}
				}
			}
		}
	}

	/**
	 * Inserts the quote only if it is not already listed, then re-sorts; either way it becomes the
	 * single selection and is scrolled into view. Returns FALSE only for an argument that is not a
	 * Quote.
	 */
	@Override
	public <M> Boolean addData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Quote quote) {
			if (!quotesTableView.getItems().contains(quote)) {
				quotesTableView.getItems().add(quote);
				quotesTableView.sort();
			}
			quotesTableView.getSelectionModel().clearSelection();
			quotesTableView.getSelectionModel().select(quote);
			quotesTableView.scrollTo(quote);
			success = Boolean.TRUE;
		}
		return success;
	}

	/**
	 * A quote not yet listed is appended without sorting; refresh() then redraws all rows from the
	 * model.
	 */
	@Override
	public <M> Boolean updateData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Quote quote) {
			if (!quotesTableView.getItems().contains(quote)) {
				quotesTableView.getItems().add(quote);
			}
			quotesTableView.refresh();
			success = Boolean.TRUE;
		}
		return success;
	}

	/**
	 * Returns the list's own result, so FALSE when the quote was not listed.
	 */
	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Quote quote) {
			success = quotesTableView.getItems().remove(quote);
		}
		return success;
	}

	/**
	 * Work orders only trigger a redraw, because the cells read their values straight from the
	 * quotes.
	 */
	@Override
	public Boolean updateData(WorkOrder workOrder) {
		quotesTableView.refresh();
		return Boolean.TRUE;
	}

	@Override
	public void addEventHandlers() {
		// The note event type is the only type this panel registers for, so the quote events
		// switched on in processEvent must arrive under it.
		Lighthouse.getInstance().addEventHandler(AppEvent.NOTE_EVENT_TYPE, eventHandler);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse.getInstance().removeEventHandler(AppEvent.NOTE_EVENT_TYPE, eventHandler);
	}

	//
	// lifecycle methods
	//

	@Override
	@FXML
	public void close(Event event) {
		try {
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// Handlers are removed first so no event reaches the table during teardown; the window is
		// then unregistered, so launch() opens a new one next time.
		removeEventHandlers();
		ResourceManager.removeWindow(getInstanceName());
		closeStage();
	}

	@Override
	@FXML
	public void help(ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}

	@Override
	public String getHelpReference() {
		return "#General Tips";
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// static methods
	//

	static String resourceName() {
		return ProvisionIf.getQuotesResourceName();
	}

	/**
	 * Allows one quotes window at a time. If one is registered as active it is brought to the
	 * front; otherwise a stage is created and shown, and a null stage means nothing is shown.
	 */
	static void launch() {
		String resourceName = resourceName();
		if (!ResourceManager.isWindowActive(resourceName)) {
			Stage stage = ControllerIf.create(class_c, title_c, resourceName, null, null, null, null);
			if (stage != null) {
				stage.show();
			}
		} else {
			ControllerIf.toFront(resourceName);
		}
	}
}
