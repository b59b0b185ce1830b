// Stands in for the host (NeoForge) type Dist, written from the mod's calls.
package net.neoforged.api.distmarker;

/**
 * Which program runs: the game client (which also runs the single-player server) or a dedicated server.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
