// Stands in for the host (Minecraft) type StateDefinition, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every state an owner (a block) can be in: one per combination of its properties' values, built
 * once, so equal states are the same object.
 */
public class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> built = new LinkedHashMap<>();
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combination);
            built.put(values, factory.create(owner, values));
        }
        this.states = built;
    }

    /**
     * The first combination: every property at its first possible value.
     */
    public S any() {
        return states.values().iterator().next();
    }

    S getState(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // This stub checks properties only for duplicate names, while the game's builder
                // also rejects a property with fewer than two possible values, and names made of
                // anything other than lowercase letters, digits and underscores.
                for (Property<?> existing : properties) {
                    if (existing.getName().equals(property.getName())) {
                        throw new IllegalArgumentException(owner + " already has a property named " + property.getName());
                    }
                }
                properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
