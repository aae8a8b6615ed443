package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for Fabric API's event: handlers are kept in order and the invoker calls each of them.
 */
public final class Event<T> {
	private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

	private final List<T> handlers = new CopyOnWriteArrayList<>();
	private final T invoker;

	public Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(handlers);
		ALL.add(this);
	}

	public void register(T handler) {
		handlers.add(handler);
	}

	public T invoker() {
		return invoker;
	}

	/** A new game starts with no handlers registered. */
	public static void clearAll() {
		ALL.forEach(event -> event.handlers.clear());
	}
}
