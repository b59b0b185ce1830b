// Stands in for the host (Minecraft) type RedStoneWireBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Wire whose power level, which the mod reads from neighbouring states, follows its neighbours: the
 * strongest signal a neighbouring source gives it, or a neighbouring wire's power less one. It gives
 * its power as a weak signal on every side.
 */
public class RedStoneWireBlock extends Block {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public RedStoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWER);
    }

    /**
     * Takes the power its neighbours give now; a change tells the neighbours in turn, so a wire
     * line rises and falls step by step.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                   boolean movedByPiston) {
        int power = 0;
        for (Direction direction : Direction.values()) {
            BlockState neighbor = level.getBlockState(pos.relative(direction));
            power = Math.max(power, neighbor.getBlock() instanceof RedStoneWireBlock
                    ? neighbor.getValue(POWER) - 1
                    : level.getSignal(pos.relative(direction), direction));
        }
        if (power != state.getValue(POWER)) {
            level.setBlock(pos, state.setValue(POWER, power), UPDATE_ALL);
        }
    }
}
