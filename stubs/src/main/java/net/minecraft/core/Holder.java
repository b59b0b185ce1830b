// Stands in for the host (Minecraft) type Holder, written from the mod's calls.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
