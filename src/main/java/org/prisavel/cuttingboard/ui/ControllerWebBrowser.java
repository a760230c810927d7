/*
 * Controller for a small embedded browser window whose shown page can be passed to the main
 * window's Scrape tab. launch either builds and shows the window or reuses the registered one, and
 * setUserData or the address field feed addresses into load. initialize ties the WebEngine's
 * location, title, load state and history index to the address field, window title, progress bar,
 * status label and back/forward buttons. Those listeners keep the UI in step with the engine, so
 * navigation handlers only have to call the engine or its history.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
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
 * Embedded web browser (address field, backward / forward / home), with which the shown recipe page
 * can be handed to the main window's Scrape tab.
 */
public class ControllerWebBrowser implements ControllerIf {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	private static final String homeUrl_c = "https://www.google.com/search?q=recipe";
	private static final String defaultScheme_c = "https://";

	@FXML private AnchorPane webBrowserRootPane;
	@FXML private Button backButton, forwardButton, homeButton, scrapeButton;
	@FXML private TextField urlTextField;
	@FXML private ProgressBar loadProgressBar;
	@FXML private Label statusLabel;
	@FXML private WebView webView;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return webBrowserRootPane;
	}

	@Override
	public void setUserData(Object data) {
		// Only a String is treated as an address; any other value, or null, falls through to
		// load's blank case and opens the home page.
		load(data instanceof String ? (String) data : null);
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
		scrapeButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.CUTLERY.getDescription())));
		scrapeButton.setTooltip(new Tooltip("Scrape this recipe page into the Cutting Board"));

		WebEngine engine = webView.getEngine();
		// Keeps the address field showing the engine's real location after redirects and link
		// clicks, not just what was typed.
		engine.locationProperty().addListener((ov, was, now) -> urlTextField.setText(now));
		engine.titleProperty().addListener((ov, was, now) -> {
			// The stage can be null while the window is still being built, so the title update is
			// skipped until one exists.
			Stage stage = getStage();
			if (stage != null) {
				stage.setTitle(Strings.isNotBlank(now) ? title_c + ": " + now : title_c);
			}
		});
		// The bar's progress follows the load worker directly; the state listener below only
		// toggles its visibility.
		loadProgressBar.progressProperty().bind(engine.getLoadWorker().progressProperty());
		engine.getLoadWorker().stateProperty().addListener((ov, was, now) -> {
			// Visible while a load is scheduled or running; a failed load also shows a message,
			// which any later state change clears.
			loadProgressBar.setVisible(now == Worker.State.RUNNING || now == Worker.State.SCHEDULED);
			statusLabel.setText(now == Worker.State.FAILED ? "Unable to load the page" : "");
			updateNavigationButtons();
		});
		engine.getHistory().currentIndexProperty().addListener((ov, was, now) -> updateNavigationButtons());
		// Sets the initial button state before any page has loaded, when no history change has
		// fired yet.
		updateNavigationButtons();
	}

	/**
	 * Loads the given address (the home page when blank); a missing scheme is taken to be https.
	 */
	public void load(String url) {
		String location = Strings.isNotBlank(url) ? url.strip() : homeUrl_c;
		if (!location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			location = defaultScheme_c + location;
		}
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Loading {}", location);
		}
		webView.getEngine().load(location);
	}

	private void updateNavigationButtons() {
		WebHistory history = webView.getEngine().getHistory();
		int index = history.getCurrentIndex();
		// Example: with 3 history entries and index 2, back is enabled and forward is disabled
		// because 2 >= 3 - 1.
		backButton.setDisable(index <= 0);
		forwardButton.setDisable(index >= history.getEntries().size() - 1);
	}

	@FXML
	public void processUrl(ActionEvent event) {
		load(urlTextField.getText());
	}

	@FXML
	public void navigateBackward(ActionEvent event) {
		WebHistory history = webView.getEngine().getHistory();
		// The index check mirrors updateNavigationButtons, so a stale button press cannot step
		// outside the history.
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
		load(null);
	}

	/**
	 * Hands the shown page to the main window's Scrape tab, which imports it as a recipe.
	 */
	@FXML
	public void scrapePage(ActionEvent event) {
		String location = webView.getEngine().getLocation();
		ControllerCuttingBoard cb = ControllerCuttingBoard.getController();
		// Acts only when the main window's controller is registered and a page is actually shown;
		// otherwise the click does nothing.
		if (cb != null && Strings.isNotBlank(location)) {
			// Switches to the Scrape tab before the address is injected, then brings the main
			// window forward.
			cb.setScrapeTab();
			cb.injectScrapeUrl(location);
			ControllerIf.toFront(ProvisionIf.getCuttingBoardResourceName());
		}
	}

	@Override
	@FXML
	public void close(Event event) {
		try {
			// Consuming the event stops the platform from closing the window itself, so close()
			// does the cleanup and closing in its own order.
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		// Loading null stops whatever page is current before the window is unregistered and its
		// stage is closed.
		webView.getEngine().load(null);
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
		return ProvisionIf.getWebBrowserResourceName();
	}

	/**
	 * Opens the browser at the given address (the home page when null), or loads it in the open one.
	 */
	static void launch(String url) {
		String resourceName = resourceName();
		// When the window is already registered it is reused rather than opened a second time. A
		// null address then keeps the page that is currently shown instead of going home.
		if (!ResourceManager.isWindowActive(resourceName)) {
			Stage stage = ControllerIf.create(class_c, title_c, resourceName, null, null, url, null);
			if (stage != null) {
				stage.show();
			}
		} else {
			ControllerWebBrowser controller = getController();
			if (controller != null && url != null) {
				controller.load(url);
			}
			ControllerIf.toFront(resourceName);
		}
	}

	public static ControllerWebBrowser getController() {
		return ControllerIf.getController(resourceName());
	}
}
