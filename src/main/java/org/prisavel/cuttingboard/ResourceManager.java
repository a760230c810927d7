package org.prisavel.cuttingboard;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision.ControlReference;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of open windows (instance name to root and controller) and the status-line posting API.
 * Posts go to the status area of the main window; while it is absent they are logged.
 */
public final class ResourceManager {
	// ************************ STATIC ************************
	@SuppressWarnings("unchecked")
	public static final Class<ResourceManager> class_c = (Class<ResourceManager>) MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	
	/** Post levels: each is also the CSS style class (lower case) of its marker in the status area. */
	public static final String postNote_c = "Note";
	public static final String postHello_c = "Hello";
	public static final String postWarn_c = "Warn";
	public static final String postError_c = "Error";
	
	private static final Map<String, ControlReference> windows_c = new ConcurrentSkipListMap<>();
	
	private ResourceManager() {}
	
	// ************************ WINDOW REGISTRY ************************
	/** Registers (or replaces) the window of the given instance name. */
	public static void addWindow(String name, Parent root, Object controller) {
		if (name == null) return;
		windows_c.put(name, new ControlReference(root, controller));
		if (logger_c.isTraceEnabled()) logger_c.trace("Window added: {} ({} windows)", name, windows_c.size());
	}
	
	public static Parent getWindow(String name) { ControlReference cr = name == null ? null : windows_c.get(name); return cr != null ? cr.parent() : null; }
	
	public static Object getController(String name) { ControlReference cr = name == null ? null : windows_c.get(name); return cr != null ? cr.controller() : null; }
	
	public static Boolean isWindowActive(String name) { return name != null && windows_c.containsKey(name); }
	
	/** @return the root of the removed window, or null when none was registered */
	public static Parent removeWindow(String name) {
		ControlReference cr = name == null ? null : windows_c.remove(name);
		if (logger_c.isTraceEnabled()) logger_c.trace("Window removed: {} ({} windows)", name, windows_c.size());
		return cr != null ? cr.parent() : null;
	}
	
	/**
	 * Moves a window to a new instance name and updates the name kept in its root's properties.
	 * @return the root of the renamed window, or null when the old name is unknown or the new name is taken
	 */
	public static Parent renameWindow(String oldName, String newName) {
		Parent root = null;
		if (oldName != null && newName != null) {
			if (oldName.equals(newName)) root = getWindow(oldName);
			else synchronized (windows_c) {
				ControlReference cr = windows_c.get(oldName);
				if (cr != null && !windows_c.containsKey(newName)) {
					windows_c.remove(oldName);
					windows_c.put(newName, cr);
					root = cr.parent();
					if (root != null) root.getProperties().put(ControllerIf.instanceNameKey_c, newName);
				}
			}
		}
		return root;
	}
	
	public static Integer controllerCount() { return windows_c.size(); }
	
	public static void dumpControllerMap() {
		StringBuffer sb = new StringBuffer("Controller map (").append(windows_c.size()).append(" windows):");
		windows_c.forEach((name, cr) -> sb.append(System.lineSeparator()).append("  ").append(name).append(" -> ")
				.append(cr.controller() != null ? cr.controller().getClass().getSimpleName() : "null"));
		if (logger_c.isInfoEnabled()) logger_c.info(sb.toString()); else System.out.println(sb.toString());
	}
	
	/** The stage of the main window, or null. */
	public static Stage getPrimaryStage() {
		Stage stage = null;
		Parent root = getWindow(ProvisionIf.getCuttingBoardResourceName());
		if (root != null) {
			Scene scene = root.getScene();
			if (scene != null) {
				Window w = scene.getWindow();
				if (w instanceof Stage) stage = (Stage) w;
			}
		}
		return stage;
	}
	
	/** Closes every registered window (the controllers' own close, else the stage) and clears the registry. */
	public static void shutdown() {
		if (Platform.isFxApplicationThread()) {
			List<String> names = new ArrayList<>(windows_c.keySet());
			for (String name : names) {
				ControlReference cr = windows_c.get(name);
				if (cr == null) continue;
				try {
					if (cr.controller() instanceof ControllerIf) ((ControllerIf) cr.controller()).close();
					else if (cr.parent() != null && cr.parent().getScene() != null && cr.parent().getScene().getWindow() != null) cr.parent().getScene().getWindow().hide();
				} catch (Exception e) {
					if (logger_c.isWarnEnabled()) logger_c.warn("Unable to close window {}: {}", name, e.toString());
				}
			}
		}
		windows_c.clear();
	}
	
	// ************************ STATUS POSTING ************************
	/** The log level of a post level. */
	public static Level getLogLevel(String postLevel) {
		Level level = Level.INFO;
		if (postWarn_c.equalsIgnoreCase(postLevel)) level = Level.WARN;
		else if (postError_c.equalsIgnoreCase(postLevel)) level = Level.ERROR;
		return level;
	}
	
	private static void post(String postLevel, String message) {
		if (Strings.isBlank(message)) return;
		ControllerCuttingBoard cb = isWindowActive(ProvisionIf.getCuttingBoardResourceName()) ? ControllerCuttingBoard.getController() : null;
		if (cb != null) cb.postStatus(postLevel, message);
		else {
			Level level = getLogLevel(postLevel);
			if (level == Level.ERROR) logger_c.error(message);
			else if (level == Level.WARN) logger_c.warn(message);
			else logger_c.info(message);
		}
	}
	
	public static void postStatusNote(String message) { post(postNote_c, message); }
	public static void postStatusHello(String message) { post(postHello_c, message); }
	public static void postStatusWarn(String message) { post(postWarn_c, message); }
	public static void postStatusError(String message) { post(postError_c, message); }
	
	public static void postSaved(String title, String descriptor) { postStatusNote(MessageFormat.format(TextI18n.getString("Controller.SAVED"), title, descriptor)); }
	public static void postDiscarded(String title, String descriptor) { postStatusNote(MessageFormat.format(TextI18n.getString("Controller.DISCARDED"), title, descriptor)); }
	public static void postUpdated(String what, String title, String descriptor) { postStatusNote(MessageFormat.format(TextI18n.getString("Controller.UPDATED"), what, title, descriptor)); }
	public static void postActivityInProgress(String activity) { postStatusNote(MessageFormat.format(TextI18n.getString("Controller.ACTIVITY_IN_PROGRESS"), activity)); }
	public static void postInvalidUserInput(String className, String descriptor, String field, String expectedForm) {
		postStatusWarn(MessageFormat.format(TextI18n.getString("Controller.INVALID_USER_INPUT"), className, descriptor, field, expectedForm));
	}
	/** Posts and returns the unable-to-save message. */
	public static String postUnableToSave(String title, String detail) {
		String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_SAVE"), title, detail);
		postStatusError(msg);
		return msg;
	}
}
