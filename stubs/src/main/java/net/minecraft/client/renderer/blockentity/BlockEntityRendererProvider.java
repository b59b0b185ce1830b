// Stands in for the host's BlockEntityRendererProvider, written from the mod's MonitorBlockEntityRenderer::new.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a renderer may take when it is built; the mod's renderer takes nothing from it. */
    final class Context {
        public Context() {
        }
    }
}
