// Stands in for the host (Minecraft) type Property, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * One named part of a block state with a fixed list of values. Properties compare by identity, so a
 * block and its callers must share the same constant.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> possibleValues;

    protected Property(String name, List<T> possibleValues) {
        this.name = name;
        this.possibleValues = List.copyOf(possibleValues);
    }

    public String getName() {
        return name;
    }

    /**
     * In order; the first is the value a fresh state definition starts from.
     */
    public List<T> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public String toString() {
        return name + possibleValues;
    }
}
