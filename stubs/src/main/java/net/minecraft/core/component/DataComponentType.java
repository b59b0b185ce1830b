// Stands in for the host (Minecraft) type DataComponentType, written from the mod's calls.
package net.minecraft.core.component;

/**
 * Names one kind of value an item stack can carry.
 */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
