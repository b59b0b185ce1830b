// Stands in for the host (Minecraft) type IntegerProperty, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) {
        super(name, values);
    }

    /**
     * Every whole number from min to max, both included.
     */
    public static IntegerProperty create(String name, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Empty range " + min + ".." + max + " for " + name);
        }
        List<Integer> values = new ArrayList<>();
        for (int value = min; value <= max; value++) {
            values.add(value);
        }
        return new IntegerProperty(name, values);
    }
}
