/*
 * Shows the last part of the application's log file in a read-only text area, with warning lines
 * in orange and error or fatal lines in red. initialize builds the view, starts a timeline that
 * fires every two seconds, and does the first load. On each tick the timeline reloads only while
 * the follow box is checked and the file length differs from lastLength. refresh records
 * lastLength each time it reads. The clear button empties only the view, and close stops the
 * timeline before releasing the window. launch opens one window per resource name and otherwise
 * brings the open one to the front.
 */
package org.prisavel.cuttingboard.ui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Log;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only console: follows the application's log file (its last part), refreshed on demand or every few seconds.
 */
public class ControllerConsole implements ControllerIf {
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
	/**
	 * The cap is 262144 bytes. It bounds the array allocated in refresh, so the cast of the tail
	 * length to int cannot overflow.
	 */
	private static final long maxShownBytes_c = 256L * 1024L;
	private static final double followPeriodSeconds_c = 2.0;
	private static final String warnStyle_c = "-fx-fill: darkorange;";
	private static final String errorStyle_c = "-fx-fill: red;";

	@FXML private AnchorPane consoleRootPane;
	@FXML private AnchorPane consolePane;
	@FXML private Button refreshButton, clearButton;
	@FXML private CheckBox followCheckBox;
	@FXML private Label fileLabel;

	private InlineCssTextArea consoleTextArea;
	private Timeline followTimeline;
	/**
	 * Starts at -1 so that it matches no real length until a read succeeds. If the log file is
	 * absent, File.length() returns 0, which differs from -1, so refresh runs on every followed
	 * tick and shows "No log file".
	 */
	private long lastLength = -1L;

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public Parent getRoot() {
		return consoleRootPane;
	}

	@Override
	public void setUserData(Object data) {
	}

	@FXML
	public void initialize() {
		if (logger_c.isDebugEnabled()) {
			logger_c.debug("Initializing ...");
		}
		consoleTextArea = new InlineCssTextArea();
		consoleTextArea.setEditable(false);
		consoleTextArea.setWrapText(false);
		consoleTextArea.setStyle(consoleBackGroundColorStyle_c + " -fx-font-family: monospace;");
		VirtualizedScrollPane<InlineCssTextArea> scrollPane = new VirtualizedScrollPane<>(consoleTextArea);
		AnchorPane.setTopAnchor(scrollPane, 0.0);
		AnchorPane.setBottomAnchor(scrollPane, 0.0);
		AnchorPane.setLeftAnchor(scrollPane, 0.0);
		AnchorPane.setRightAnchor(scrollPane, 0.0);
		consolePane.getChildren().add(scrollPane);

		refreshButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.REFRESH.getDescription())));
		refreshButton.setTooltip(new Tooltip(refreshToolTip_c + "Console"));
		clearButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.ERASER.getDescription())));
		clearButton.setTooltip(new Tooltip(clearAllToolTip_c + "(view only)"));
		followCheckBox.setTooltip(new Tooltip("Follow the log file as it grows"));

		// Timeline handlers run on the JavaFX application thread, so they may touch the text area
		// directly. The timeline runs for as long as the window is open, and the check box only
		// gates what each tick does.
		followTimeline = new Timeline(new KeyFrame(Duration.seconds(followPeriodSeconds_c), e -> {
			if (followCheckBox.isSelected()) {
				refreshIfGrown();
			}
		}));
		followTimeline.setCycleCount(Timeline.INDEFINITE);
		followTimeline.play();

		refresh(null);
	}

	private File getLogFile() {
		String name = Provision.getInstance().getLogFileName();
		return name != null ? new File(name) : null;
	}

	private void refreshIfGrown() {
		File file = getLogFile();
		// Any change in length triggers a full reload, including a shrink.
		if (file != null && file.length() != lastLength) {
			refresh(null);
		}
	}

	/**
	 * Reloads the last part of the log file.
	 */
	@FXML
	public void refresh(ActionEvent event) {
		File file = getLogFile();
		// The view is cleared before the file is checked, so a file that has vanished leaves the
		// view empty rather than stale.
		consoleTextArea.clear();
		if (file != null && file.isFile()) {
			fileLabel.setText(file.getAbsolutePath());
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				long length = raf.length();
				// For a file of 300000 bytes, start is 300000 - 262144 = 37856, and the last
				// 262144 bytes are read. Files of up to 262144 bytes are read whole from 0.
				long start = Math.max(0L, length - maxShownBytes_c);
				byte[] bytes = new byte[(int) (length - start)];
				raf.seek(start);
				raf.readFully(bytes);
				// Recording the length that was actually read lets refreshIfGrown compare the file
				// against it.
				lastLength = length;
				// Starting mid-file can split a line or a multi-byte UTF-8 character. The first
				// line is dropped below only when the read did not start at 0, which removes that
				// partial line.
				String text = new String(bytes, StandardCharsets.UTF_8);
				if (start > 0) {
					int eol = text.indexOf('\n');
					// With no newline in the tail, the whole text is kept.
					text = eol >= 0 ? text.substring(eol + 1) : text;
				}
				appendStyled(text);
				// The caret is moved to the end and followed so that the newest lines are in view.
				consoleTextArea.moveTo(consoleTextArea.getLength());
				consoleTextArea.requestFollowCaret();
			} catch (IOException e) {
				Utility.logException(e);
			}
		} else {
			fileLabel.setText("No log file");
		}
	}

	// appends the text line by line, warnings and errors in colour
	private void appendStyled(String text) {
		// A limit of -1 keeps trailing empty strings. For example, "a\nb\n" splits into "a", "b"
		// and "", so the text area ends with one extra blank line.
		for (String line : text.split("\n", -1)) {
			// ERROR and FATAL are tested first, so a line mentioning both ERROR and WARN is red.
			// The surrounding spaces must be present for a level to match.
			String style = line.contains(" ERROR ") || line.contains(" FATAL ") ? errorStyle_c :
				(line.contains(" WARN ") ? warnStyle_c : "");
			int start = consoleTextArea.getLength();
			consoleTextArea.appendText(line + "\n");
			if (!style.isEmpty()) {
				// The range runs from the length before the append to the length after it,
				// covering the line and its newline.
				consoleTextArea.setStyle(start, consoleTextArea.getLength(), style);
			}
		}
	}

	/**
	 * Clears the view (the log file is kept).
	 */
	@FXML
	public void clear(ActionEvent event) {
		// lastLength is left as it is, so following reloads the file again only once its length
		// changes.
		consoleTextArea.clear();
	}

	@Override
	@FXML
	public void close(Event event) {
		try {
			// The event is consumed so it travels no further, and close() does the actual closing.
			event.consume();
			close();
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void close() {
		if (followTimeline != null) {
			// The timeline is stopped first so that no tick reloads into a window that is closing.
			followTimeline.stop();
		}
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
		return ProvisionIf.getConsoleResourceName();
	}

	static void launch() {
		String resourceName = resourceName();
		if (!ResourceManager.isWindowActive(resourceName)) {
			// The log is flushed before the window is created, because initialize calls refresh
			// and reads the file straight away.
			Log.flush();
			Stage stage = ControllerIf.create(class_c, title_c, resourceName, null, null, null, null);
			if (stage != null) {
				stage.show();
			}
		} else {
			ControllerIf.toFront(resourceName);
		}
	}
}
