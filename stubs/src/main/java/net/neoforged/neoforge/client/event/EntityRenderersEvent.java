// Stands in for the host's EntityRenderersEvent, written from the mod's ClientSetup, which registers the
// monitor's block entity renderer. The stand-in keeps the registrations so the host can build the renderers.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class EntityRenderersEvent extends Event {
    private EntityRenderersEvent() {
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        // Static, like the host's renderer table: one game loads its mods once.
        private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

        public RegisterRenderers() {
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                         BlockEntityRendererProvider<T> provider) {
            PROVIDERS.put(type, provider);
        }

        /** Builds a renderer for the type through its registered provider, or null when none was registered. */
        @Nullable
        @SuppressWarnings("unchecked")
        public static <T extends BlockEntity> BlockEntityRenderer<T> createRenderer(BlockEntityType<T> type) {
            BlockEntityRendererProvider<T> provider = (BlockEntityRendererProvider<T>) PROVIDERS.get(type);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context());
        }
    }
}
