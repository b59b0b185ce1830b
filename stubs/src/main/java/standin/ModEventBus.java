// Part of the stand-in host (for Minecraft/NeoForge): the mod event bus.
package standin;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Listeners by event type, called in the order they were added for every posted event of that type
 * or a subtype.
 */
public final class ModEventBus implements IEventBus {
    private record Registered(Class<?> eventType, Consumer<Object> listener) {
    }

    private final List<Registered> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Listener<T> listener) {
        // The event type is read from the listener's serialized form, so a listener that is not a
        // compiler-made lambda or method reference throws here; the NeoForge bus works the type
        // out from the lambda's generic type instead.
        addListener(eventTypeOf(listener), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Registered(eventType, event -> listener.accept((T) event)));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException(method + " must take exactly one event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Registered(parameters[0], event -> invoke(method, receiver, event)));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run strictly in the order they were added: unlike the NeoForge bus, there is
        // no EventPriority ordering, and a cancelled event still reaches every listener.
        for (Registered registered : List.copyOf(listeners)) {
            if (registered.eventType().isInstance(event)) {
                registered.listener().accept(event);
            }
        }
        return event;
    }

    private static void invoke(Method method, Object receiver, Object event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Listener " + method + " failed", exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The compiler gives a serializable lambda or method reference a writeReplace method whose result
     * names the erased method type it was made for, "(Lsome/Event;)V"; its parameter is the event type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Serializable listener) {
        try {
            Method writeReplace = listener.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(listener);
            String descriptor = lambda.getInstantiatedMethodType();
            String eventClass = descriptor.substring(descriptor.indexOf("(L") + 2, descriptor.indexOf(';')).replace('/', '.');
            return (Class<T>) Class.forName(eventClass, false, listener.getClass().getClassLoader());
        } catch (ReflectiveOperationException | ClassCastException | StringIndexOutOfBoundsException exception) {
            throw new IllegalArgumentException("Can't tell which event " + listener + " listens to; use addListener(Class, Consumer)", exception);
        }
    }
}
