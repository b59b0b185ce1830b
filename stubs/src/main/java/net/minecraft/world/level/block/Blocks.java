// Stands in for the host (Minecraft) type Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The host's own blocks that the mod and its tests meet: air, which fills every position nothing was
 * placed at, stone, the redstone block, a source giving 15 on every side, and redstone wire.
 */
public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("air"),
            new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("stone"),
            new Block(BlockBehaviour.Properties.of()));
    public static final Block REDSTONE_BLOCK = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("redstone_block"),
            new Block(BlockBehaviour.Properties.of()) {
                @Override
                protected boolean isSignalSource(BlockState state) {
                    return true;
                }

                @Override
                protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
                    return 15;
                }
            });
    public static final Block REDSTONE_WIRE = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("redstone_wire"),
            new RedStoneWireBlock(BlockBehaviour.Properties.of()));

    private Blocks() {
    }
}
