// Stand-in for Forge's event bus: subscribers by @SubscribeEvent, listeners by addListener.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final Set<Object> registered = ConcurrentHashMap.newKeySet();
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    /** A class subscribes its static methods, an object its instance ones; a second register is ignored. */
    @Override
    public void register(Object target) {
        if (!registered.add(target)) return;
        boolean statics = target instanceof Class;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != statics) continue;
            Class<?> eventType = m.getParameterTypes()[0];
            listeners.add(event -> {
                if (!eventType.isInstance(event)) return;
                try {
                    m.invoke(statics ? null : target, event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /** The lambda's event type can't be read here, so a listener is skipped for events it can't take. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(event -> {
            try {
                ((Consumer<Event>) listener).accept(event);
            } catch (ClassCastException ignored) {
            }
        });
    }

    @Override
    public void post(Event event) {
        listeners.forEach(l -> l.accept(event));
    }
}
