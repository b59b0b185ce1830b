// Stands in for the host (NeoForge) type IEventBus, written from the mod's calls.
package net.neoforged.bus.api;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * Hands each posted event to the listeners registered for its type (or a supertype), in the order
 * they were added.
 */
public interface IEventBus {
    /**
     * A listener given as a method reference, such as this::registerPayloads. Listener is a
     * serializable Consumer, so the bus can read which event type the referenced method takes.
     */
    <T extends Event> void addListener(Listener<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Adds the @SubscribeEvent methods: the static ones of a Class, the instance ones of any other object.
     */
    void register(Object target);

    <T extends Event> T post(T event);

    @FunctionalInterface
    interface Listener<T extends Event> extends Consumer<T>, Serializable {
    }
}
