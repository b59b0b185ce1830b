// Stands in for the host (NeoForge) type FMLEnvironment, written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Set by the loader before the mod is built; the stand-in runs the client (with its own server).
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
