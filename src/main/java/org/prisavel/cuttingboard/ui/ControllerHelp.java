/*
 * Displays an HTML help document in a WebView and moves within it by anchor. navigate builds the
 * URL from getHelpLocation, which prefers a help file on the host and otherwise uses a resource
 * bundled with the application, then appends the anchor. The WebView's history drives the back and
 * forward buttons, whose enabled state is recalculated whenever the history index or the load
 * state changes. Text search runs the page's window.find through a script. launch keeps a single
 * viewer: it either creates the window with the reference or makes the open one navigate and come
 * to the front.
 */
package org.prisavel.cuttingboard.ui;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URL;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help viewer: shows the application's help document, positioned at an anchor (e.g. "#Meal Panel"),
 * with backward / forward / home navigation and text search.
 */
public class ControllerHelp implements ControllerIf {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	/**
	 * Anchor of the document's top section, used by the home button and as this window's own help
	 * reference.
	 */
	private static final String homeReference_c = "#CuttingBoard Application";

	@FXML private AnchorPane helpRootPane;
	@FXML private Button backButton, forwardButton, homeButton, searchBackwardButton, searchForwardButton;
	@FXML private TextField searchField;
	@FXML private WebView webView;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return helpRootPane;
	}

	@Override
	public void setUserData(Object data) {
		// A String is taken as a help reference and loaded; any other data is ignored.
		if (data instanceof String) {
			navigate((String) data);
		}
	}

	@FXML
	public void initialize() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Initializing ...");
		}
		backButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.ARROW_LEFT.getDescription())));
		backButton.setTooltip(new Tooltip(navigateBackwardToolTip_c));
		forwardButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.ARROW_RIGHT.getDescription())));
		forwardButton.setTooltip(new Tooltip(navigateForwardToolTip_c));
		homeButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.HOME.getDescription())));
		homeButton.setTooltip(new Tooltip(navigateHomeToolTip_c));
		searchBackwardButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.CHEVRON_UP.getDescription())));
		searchBackwardButton.setTooltip(new Tooltip(searchBackwardToolTip_c));
		searchForwardButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.CHEVRON_DOWN.getDescription())));
		searchForwardButton.setTooltip(new Tooltip(searchForwardToolTip_c));
		// Enter searches forward and Shift+Enter searches backward.
		searchField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				search(!event.isShiftDown());
			}
		});

		WebHistory history = webView.getEngine().getHistory();
		// Both history moves and load-state changes can alter which directions are possible, so
		// both refresh the buttons.
		history.currentIndexProperty().addListener((ov, was, now) -> updateNavigationButtons());
		webView.getEngine().getLoadWorker().stateProperty().addListener((ov, was, now) -> {
			// A failed load is only logged, together with the location the engine tried.
			if (now == Worker.State.FAILED && logger_c.isWarnEnabled()) {
				logger_c.warn("Unable to load help: {}", webView.getEngine().getLocation());
			}
			updateNavigationButtons();
		});
		updateNavigationButtons();
	}

	/**
	 * Shows the help document at the given anchor ("#Anchor Name"); blank means the top of the document.
	 */
	public void navigate(String reference) {
		String base = getHelpLocation();
		if (base != null) {
			String location = base;
			if (Strings.isNotBlank(reference)) {
				// The leading "#" is optional and only spaces are percent-encoded, so "#Meal
				// Panel" yields the base location followed by "#Meal%20Panel".
				String anchor = reference.startsWith("#") ? reference.substring(1) : reference;
				location += "#" + anchor.replace(" ", "%20");
			}
			if (logger_c.isDebugEnabled()) {
				logger_c.debug("Navigating to {}", location);
			}
			webView.getEngine().load(location);
		} else {
			// When there is neither a host file nor a bundled resource, the user gets a status
			// warning instead of a blank page.
			ResourceManager.postStatusWarn("Help document is not available");
		}
	}

	// the help document: the copy on the host, else the one in the application
	private static String getHelpLocation() {
		String location = null;
		try {
			File file = new File(Provision.getInstance().getHelpFilenameOnHost());
			// The host copy wins when it exists as a regular file; otherwise the class path
			// resource is used, and the result is null if neither is found or an exception was
			// logged.
			if (file.isFile()) {
				location = file.toURI().toString();
			} else {
				URL url = class_c.getClassLoader().getResource(ProvisionIf.getHelpResourceFileName());
				if (url != null) {
					location = url.toExternalForm();
				}
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
		return location;
	}

	private void updateNavigationButtons() {
		WebHistory history = webView.getEngine().getHistory();
		int index = history.getCurrentIndex();
		// With three entries at index 2, back is enabled and forward is disabled; at index 0, back
		// is disabled.
		backButton.setDisable(index <= 0);
		forwardButton.setDisable(index >= history.getEntries().size() - 1);
	}

	// finds the search text in the page, wrapping around
	private void search(boolean forward) {
		String text = searchField.getText();
		if (Strings.isNotBlank(text)) {
			WebEngine engine = webView.getEngine();
			// Backslashes are doubled before quotes are escaped, so the text stays inside the
			// single-quoted script string; in the reverse order, the backslashes added for the
			// quotes would be doubled too.
			String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
			try {
				// The arguments are the text, case-insensitive, backwards when not searching
				// forward, and wrap-around.
				engine.executeScript("window.find('" + escaped + "', false, " + (!forward) + ", true)");
			} catch (Exception e) {
				Utility.logException(e);
			}
		}
	}

	@FXML
	public void navigateBackward(ActionEvent event) {
		WebHistory history = webView.getEngine().getHistory();
		// WebHistory.go throws when the offset leaves the history, hence the bounds check here and
		// in navigateForward.
		if (history.getCurrentIndex() > 0) {
			history.go(-1);
		}
	}

	@FXML
	public void navigateForward(ActionEvent event) {
		WebHistory history = webView.getEngine().getHistory();
		if (history.getCurrentIndex() < history.getEntries().size() - 1) {
			history.go(1);
		}
	}

	@FXML
	public void navigateHome(ActionEvent event) {
		navigate(homeReference_c);
	}

	@FXML
	public void searchBackward(ActionEvent event) {
		search(false);
	}

	@FXML
	public void searchForward(ActionEvent event) {
		search(true);
	}

	@Override
	@FXML
	public void close(Event event) {
		try {
			// Consumes the event so its default handling stops here and close() does the teardown.
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// There are no event handlers to remove here: the window is deregistered, then its stage
		// is closed.
		ResourceManager.removeWindow(getInstanceName());
		closeStage();
	}

	@Override
	@FXML
	public void help(ActionEvent event) {
		// Inside the help viewer, help returns to the top of the document.
		navigate(getHelpReference());
	}

	@Override
	public String getHelpReference() {
		return homeReference_c;
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// static methods
	//

	static String resourceName() {
		return ProvisionIf.getHelpResourceName();
	}

	/**
	 * Opens the help viewer at the given anchor, or moves the open one there.
	 */
	static void launch(String helpReference) {
		String resourceName = resourceName();
		// A new viewer receives the reference through create, while an open one navigates to it
		// and comes to the front.
		if (!ResourceManager.isWindowActive(resourceName)) {
			Stage stage = ControllerIf.create(class_c, title_c, resourceName, null, null, helpReference, null);
			if (stage != null) {
				stage.show();
			}
		} else {
			ControllerHelp controller = getController();
			if (controller != null) {
				controller.navigate(helpReference);
			}
			ControllerIf.toFront(resourceName);
		}
	}

	public static ControllerHelp getController() {
		return ControllerIf.getController(resourceName());
	}
}
