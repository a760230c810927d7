package org.prisavel.cuttingboard;

import java.lang.invoke.MethodHandles;
import java.util.Collection;

import javafx.application.Application;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.utility.DeusExMachina;
import org.prisavel.cuttingboard.utility.Log;
import org.prisavel.cuttingboard.utility.ServerLoggerClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaFX application: start-up and shut-down of CuttingBoard.
 * <ol>
 * <li>main: refuse a second instance (lock file), apply the log configuration, launch JavaFX;</li>
 * <li>start: open the main window (ControllerCuttingBoard), which fires APPLICATION_LAUNCHED so that Provision
 * provisions the application; once it is initialized, send the anonymous start metric when the user allows it;</li>
 * <li>stop: shut down, unless the shut-down already ran (it ends with Platform.exit, which calls stop).</li>
 * </ol>
 * Its static initialization must not touch Log, whose own static initialization reads {@link #class_c}.
 */
public class CuttingBoard extends Application {
	// ************************ STATIC ************************
	public static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String startAction_c = "start";
	
	/**
	 * @param args passed on to JavaFX
	 */
	public static void main(String[] args) {
		if (!DeusExMachina.launchable()) {
			System.err.println(title_c + " is already running.");
			return;
		}
		Log.applyXmlConfig();
		launch(args);
	}
	
	// ************************ LIFECYCLE ************************
	@Override
	public void start(Stage primaryStage) {
		if (logger_c.isDebugEnabled()) logger_c.debug("{} start; log configuration = {}", title_c, Log.getLogConfigurationFileName());
		Lighthouse.getInstance().addEventHandler(AppEvent.APPLICATION_INITIALIZED, this::processEvent);
		ControllerCuttingBoard.launch(getHostServices());		// the primary stage is not used: the main window builds its own
	}
	
	@Override
	public void stop() {
		if (!Provision.isStateClosing()) Provision.getInstance().shutDown();
		if (logger_c.isDebugEnabled()) logger_c.debug("{} stop", title_c);
	}
	
	/** Once the application is initialized, sends the start metric (off the FX thread) if the user allows server logging. */
	private void processEvent(AppEvent e) {
		Collection<?> cs = e.getCollection();
		Boolean success = cs != null && !cs.isEmpty() && Boolean.TRUE.equals(cs.iterator().next());
		if (success && Preference.getInstance().isLogToServer()) {
			Thread t = new Thread(() -> ServerLoggerClient.logAction(startAction_c), title_c + " metrics");
			t.setDaemon(true);
			t.start();
		}
	}
}
