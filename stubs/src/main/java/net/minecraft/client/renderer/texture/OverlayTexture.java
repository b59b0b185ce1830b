// Stands in for the host's OverlayTexture, written from the mod's one use (OverlayTexture.NO_OVERLAY).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    // The packed overlay that tints nothing; the recorder keeps it as given.
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
