// Stands in for the host's RenderType, written from the mod's one call (RenderType.debugQuads()).
// With no real renderer it is only a name that sorts the recorded vertices.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    // Position and colour only, four vertices per quad.
    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    @Override
    public String toString() {
        return name;
    }
}
