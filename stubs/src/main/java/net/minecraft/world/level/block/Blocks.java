// Stands in for the host (Minecraft) type Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The host's own blocks that the mod and its tests meet: air, which fills every position nothing was
 * placed at, stone, the redstone block, a source giving 15 on every side, redstone wire, the
 * daylight detector, the repeater and the redstone wall torch.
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
    // Redstone wire, giving its POWER (0-15) on every side.
    public static final Block REDSTONE_WIRE = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("redstone_wire"),
            new RedStoneWireBlock(BlockBehaviour.Properties.of()));

    // The daylight detector, a source giving its POWER (0-15) on every side; with no sun in the
    // stand-in world its power stays as set.
    public static final Block DAYLIGHT_DETECTOR = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("daylight_detector"),
            new Block(BlockBehaviour.Properties.of()) {
                @Override
                protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                    builder.add(BlockStateProperties.POWER);
                }

                @Override
                protected boolean isSignalSource(BlockState state) {
                    return true;
                }

                @Override
                protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
                    return state.getValue(BlockStateProperties.POWER);
                }
            });

    public static final Block REPEATER = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("repeater"),
            new RepeaterBlock(BlockBehaviour.Properties.of()));
    public static final Block REDSTONE_WALL_TORCH = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("redstone_wall_torch"),
            new RedstoneWallTorchBlock(BlockBehaviour.Properties.of()));

    private Blocks() {
    }
}
