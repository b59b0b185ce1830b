// Stands in for the host (Minecraft) type RegistryAccess, written from the mod's calls.
package net.minecraft.core;

/**
 * The registries a level saves and loads against; the stand-in has only the built-in ones.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
