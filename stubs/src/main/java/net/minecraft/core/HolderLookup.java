// Stands in for the host (Minecraft) type HolderLookup, written from the mod's calls.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * What block entities get when they save or load. The mod only passes it along.
     */
    interface Provider {
    }
}
