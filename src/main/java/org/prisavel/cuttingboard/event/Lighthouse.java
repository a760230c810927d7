package org.prisavel.cuttingboard.event;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application event bus. Dispatch is synchronous and re-entrant: {@link #fireEvent(Event)} calls, in registration
 * order, every handler registered for the event's type or for one of its super-types, and it calls all of them even
 * after one has consumed the event. Handlers may fire further events and add or remove handlers while being called.
 * While batch updates are on for a class, data-change events whose objects are all of that class are not dispatched.
 */
public final class Lighthouse implements EventTarget {
	// ************************ STATIC ************************
	@SuppressWarnings("unchecked")
	public static final Class<Lighthouse> class_c = (Class<Lighthouse>) MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** One handler registration; inactive once removed. */
	private static final class Registration {
		private final EventType<? extends Event> eventType;
		private final EventHandler<? super Event> handler;
		private volatile boolean active = true;
		@SuppressWarnings("unchecked")
		private Registration(EventType<? extends Event> eventType, EventHandler<?> handler) { this.eventType = eventType; this.handler = (EventHandler<? super Event>) handler; }
	}

	// ************************ MEMBERS ************************
	private final List<Registration> registrations = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Integer> batchUpdates = new ConcurrentHashMap<>();

	// ************************ CONSTRUCTORS ************************
	private Lighthouse() {}

	// ************************ SINGLETON PATTERN ************************
	private static class SingletonSupport { private static final Lighthouse instance_c = new Lighthouse(); }

	public static Lighthouse getInstance() { return SingletonSupport.instance_c; }

	// ************************ HANDLER REGISTRATION ************************
	public <T extends Event> void addEventHandler(EventType<T> eventType, EventHandler<? super T> handler) {
		if (eventType == null || handler == null) throw new NullPointerException("Event type and handler must not be null");
		registrations.add(new Registration(eventType, handler));
	}

	/**
	 * Removes the first registration of the handler for this event type. Besides the very handler object, a method
	 * reference made anew for the removal (e.g. {@code this::processEvent}) matches the one registered: both are
	 * lambdas of the same class capturing the same objects.
	 */
	public <T extends Event> void removeEventHandler(EventType<T> eventType, EventHandler<? super T> handler) {
		for (Registration r : registrations) {
			if (r.active && r.eventType == eventType && isSameHandler(r.handler, handler)) {
				r.active = false;
				registrations.remove(r);
				break;
			}
		}
	}

	private static Boolean isSameHandler(Object registered, Object handler) {
		if (registered == handler) return true;
		if (registered == null || handler == null) return false;
		Class<?> a = registered.getClass(), b = handler.getClass();
		if (!a.isHidden() || !b.isHidden() || !hostOf(a).equals(hostOf(b))) return false;
		Field[] fa = a.getDeclaredFields(), fb = b.getDeclaredFields();
		if (fa.length == 0 || fa.length != fb.length) return false;
		try {
			for (int i = 0; i < fa.length; i++) {
				fa[i].setAccessible(true);
				fb[i].setAccessible(true);
				if (fa[i].get(registered) != fb[i].get(handler)) return false;
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			return false;
		}
		return true;
	}

	/** The name of the class that defined a lambda class. */
	private static String hostOf(Class<?> lambdaClass) { String n = lambdaClass.getName(); int i = n.indexOf("$$Lambda"); return i < 0 ? n : n.substring(0, i); }

	// ************************ BATCH UPDATES ************************
	/** Suppresses the data-change events concerning only objects of the given class until the matching stop. */
	public void startBatchUpdates(Class<?> clazz) { batchUpdates.merge(clazz, 1, Integer::sum); }

	public void stopBatchUpdates(Class<?> clazz) { batchUpdates.computeIfPresent(clazz, (c, n) -> n > 1 ? n - 1 : null); }

	private Boolean isSuppressed(Event event) {
		Boolean suppressed = false;
		if (!batchUpdates.isEmpty() && event instanceof AppEvent && isSubType(event.getEventType(), AppEvent.DATABASE_EVENT_TYPE)) {
			Collection<?> cs = ((AppEvent) event).getCollection();
			if (cs != null && !cs.isEmpty()) {
				for (Class<?> clazz : batchUpdates.keySet()) {
					if (cs.stream().allMatch(o -> clazz.isInstance(o))) { suppressed = true; break; }
				}
			}
		}
		return suppressed;
	}

	// ************************ DISPATCH ************************
	/** Dispatches the event synchronously to every handler registered for its type or a super-type. */
	public void fireEvent(Event event) {
		if (event == null) return;
		if (isSuppressed(event)) {
			if (logger_c.isTraceEnabled()) logger_c.trace("Batch update in progress; suppressed {}", event.getEventType());
			return;
		}
		EventType<? extends Event> eventType = event.getEventType();
		for (Registration r : registrations) {		// a snapshot: handlers added during dispatch are not called for this event
			if (r.active && isSubType(eventType, r.eventType)) {
				try {
					r.handler.handle(event);
				} catch (RuntimeException e) {
					logger_c.error("Handler for {} failed on {}", r.eventType, eventType, e);
				}
			}
		}
	}

	private static Boolean isSubType(EventType<?> eventType, EventType<?> superType) {
		for (EventType<?> t = eventType; t != null; t = t.getSuperType()) if (t == superType) return true;
		return false;
	}

	/** Lets {@code Event.fireEvent(Lighthouse.getInstance(), event)} reach the same dispatch. */
	@Override
	public EventDispatchChain buildEventDispatchChain(EventDispatchChain tail) {
		return tail.prepend((event, chain) -> { fireEvent(event); return event.isConsumed() ? null : event; });
	}
}
