package org.prisavel.cuttingboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.utility.Log;

import javafx.application.Platform;

/**
 * Starts the program once per test JVM as CuttingBoard.start does (the main window launches, Provision provisions
 * the database), on the temporary user.home the build gives the tests; tests then run their calls on the FX thread.
 */
public final class Started {
	/**
	 * Null means not started yet. After a failed start it holds false, so later test classes fail
	 * at once instead of starting again.
	 */
	private static Boolean initialized_c = null;

	private Started() {}

	/** Starts the program if it has not started yet and waits until it is initialized. */
	public static synchronized void program() throws Exception {
		if (initialized_c == null) {
			// Test mode is set before the log setup and the launch.
			Provision.setTestMode(true);
			Log.applyXmlConfig();
			CountDownLatch toolkit = new CountDownLatch(1);
			// Platform.startup may be called only once per JVM, hence the guard above.
			Platform.startup(toolkit::countDown);
			toolkit.await();
			// Keeps the FX toolkit running when a test closes the last open window.
			Platform.setImplicitExit(false);
			CompletableFuture<Boolean> done = new CompletableFuture<>();
			fx(() -> {
				// Registered before the launch, so the event cannot be missed. Success is a first
				// collection element of true.
				Lighthouse.getInstance().addEventHandler(AppEvent.APPLICATION_INITIALIZED, e -> {
					Collection<?> cs = e.getCollection();
					done.complete(cs != null && !cs.isEmpty() && Boolean.TRUE.equals(cs.iterator().next()));
				});
				ControllerCuttingBoard.launch(null);
				return null;
			});
			initialized_c = done.get(180, TimeUnit.SECONDS);
		}
		assertTrue(initialized_c, "the program did not initialize");
	}

	/** Runs the call on the FX thread, waits for it, and returns its result (its exception is rethrown). */
	public static <T> T fx(Callable<T> call) throws Exception {
		// A call already on the FX thread runs directly; queuing it and then waiting would block
		// that thread on itself.
		if (Platform.isFxApplicationThread()) return call.call();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try { result.complete(call.call()); }
			catch (Throwable t) { result.completeExceptionally(t); }
		});
		try { return result.get(120, TimeUnit.SECONDS); }
		catch (java.util.concurrent.ExecutionException e) {
			// Checked and runtime exceptions are rethrown as they are. Errors such as assertion
			// failures stay wrapped in the ExecutionException.
			if (e.getCause() instanceof Exception x) throw x;
			throw e;
		}
	}

	/** Waits until the FX thread has run everything queued before this call. */
	public static void settle() throws Exception {
		// Each round waits for everything queued before it. Three rounds also cover work queued by
		// that work.
		for (int i = 0; i < 3; i++) fx(() -> null);
	}

	/** Commits what the test changed, as the program does after a save. */
	public static void commit() throws Exception {
		fx(() -> { DbGraphIf.getInstance().commitTransaction(); return null; });
	}

	/** Reads a (private) field of the object, declared in its class or a superclass. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		// Searched from the object's class upward, so a subclass field hides a superclass field of
		// the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try { Field f = c.getDeclaredField(name); f.setAccessible(true); return (T) f.get(o); }
			catch (NoSuchFieldException e) { /* look further up */ }
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls the (private) method of the object, or a static one of the class given, that takes these arguments. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		// Given a Class, only static calls are made. A null argument matches any parameter type,
		// and the first matching method wins.
		for (Class<?> c = o instanceof Class<?> k ? k : o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length
						&& IntStream.range(0, args.length).allMatch(i -> args[i] == null || m.getParameterTypes()[i].isInstance(args[i]))) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class<?> ? null : o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
