/*
 * Reads redstone around a contraption input port while ignoring power that flows back from the
 * mod's own output ports, then publishes the result on the contraption channel of
 * WirelessCircuitNetwork. Each of the six neighbours is judged differently. A powered wire counts
 * only if a breadth-first walk along powered wire finds some other source. A repeater- or
 * comparator-like block counts only if it points into the port and its own source is external.
 * Other blocks count through the vanilla signal queries and the POWER or POWERED properties. A
 * visited set is shared between the wire walk and the component checks, so loops end, and the walk
 * is capped by MAX_WIRE_BACKFEED_SCAN.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ContraptionInputPortBlockEntity extends InputPortBlockEntity {
    /**
     * Once more than 96 positions are marked visited, the walk stops and reports no external
     * source, so a very long powered line counts as unpowered.
     */
    private static final int MAX_WIRE_BACKFEED_SCAN = 96;

    public ContraptionInputPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.CONTRAPTION_INPUT_PORT_BE.get(), pos, blockState);
    }

    @Override
    protected boolean readRedstoneSignal(Level level, BlockPos pos) {
        // The first qualifying neighbour, in Direction.values() order, makes the port powered.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighborState = level.getBlockState(neighborPos);
            // Neighbouring output ports of either kind are skipped, so a port's output cannot loop
            // back in as input.
            if (isBoboOutput(neighborState)) {
                continue;
            }

            // Wire is followed rather than trusted. For example, when an output port powers a wire
            // that touches this port, the walk skips the output port and this port, finds nothing
            // else, and the wire is ignored.
            if (neighborState.hasProperty(RedStoneWireBlock.POWER)) {
                if (neighborState.getValue(RedStoneWireBlock.POWER) > 0
                        && wireHasExternalSource(level, neighborPos, pos, new HashSet<>())) {
                    return true;
                }
            } else if (isDirectionalRedstoneComponent(neighborState)) {
                // A component counts only when it drives this port and its own input is external.
                if (directionalComponentOutputsTo(neighborState, neighborPos, pos)
                        && directionalComponentHasExternalInput(level, neighborPos, neighborState, pos, new HashSet<>())) {
                    return true;
                }
            } else {
                // Every other block counts if any of the vanilla signal queries or the power
                // properties report power.
                if (level.hasSignal(neighborPos, direction) || level.getSignal(neighborPos, direction) > 0) {
                    return true;
                }
                if (neighborState.hasProperty(BlockStateProperties.POWER)
                        && neighborState.getValue(BlockStateProperties.POWER) > 0) {
                    return true;
                }
                // Powered input ports are excluded, so neighbouring input ports do not power each
                // other.
                if (neighborState.hasProperty(BlockStateProperties.POWERED)
                        && neighborState.getValue(BlockStateProperties.POWERED)
                        && !isBoboInput(neighborState)) {
                    return true;
                }
                if (neighborState.getSignal(level, neighborPos, direction) > 0
                        || neighborState.getDirectSignal(level, neighborPos, direction) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void publishSignal(Level level, BlockPos pos, boolean powered) {
        WirelessCircuitNetwork.setContraptionInput(level, pos, getFrequency(), powered);
    }

    @Override
    protected void removeSignal(Level level, BlockPos pos, int frequency) {
        WirelessCircuitNetwork.removeContraptionInput(level, pos, frequency);
    }

    private static boolean isBoboOutput(BlockState state) {
        return state.getBlock() == BoboCookieMod.OUTPUT_PORT.get()
                || state.getBlock() == BoboCookieMod.CONTRAPTION_OUTPUT_PORT.get();
    }

    private static boolean isBoboInput(BlockState state) {
        return state.getBlock() == BoboCookieMod.INPUT_PORT.get()
                || state.getBlock() == BoboCookieMod.CONTRAPTION_INPUT_PORT.get();
    }

    // Follows the powered wire touching the port and reports whether anything other than a port feeds it.
    private static boolean wireHasExternalSource(Level level, BlockPos wirePos, BlockPos inputPos, Set<BlockPos> visited) {
        // Positions are stored as immutable copies, because the BlockPos passed in may be mutable.
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(wirePos.immutable());
        visited.add(wirePos.immutable());

        while (!queue.isEmpty() && visited.size() <= MAX_WIRE_BACKFEED_SCAN) {
            BlockPos current = queue.remove();
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = current.relative(direction);
                // This port is never considered a source.
                if (neighborPos.equals(inputPos)) {
                    continue;
                }

                BlockState neighborState = level.getBlockState(neighborPos);
                if (isBoboOutput(neighborState)) {
                    continue;
                }

                if (neighborState.hasProperty(RedStoneWireBlock.POWER)) {
                    // Each powered wire is queued once. Unpowered wire is a dead end, and wire
                    // alone never counts as a source.
                    if (neighborState.getValue(RedStoneWireBlock.POWER) > 0 && visited.add(neighborPos.immutable())) {
                        queue.add(neighborPos.immutable());
                    }
                    continue;
                }

                // There is no continue here, so a component that fails this check still falls
                // through to the generic power tests below.
                if (isDirectionalRedstoneComponent(neighborState)) {
                    if (directionalComponentOutputsTo(neighborState, neighborPos, current)
                            && directionalComponentHasExternalInput(level, neighborPos, neighborState, inputPos, visited)) {
                        return true;
                    }
                }

                if (neighborState.hasProperty(BlockStateProperties.POWER)
                        && neighborState.getValue(BlockStateProperties.POWER) > 0) {
                    return true;
                }
                if (neighborState.hasProperty(BlockStateProperties.POWERED)
                        && neighborState.getValue(BlockStateProperties.POWERED)
                        && !isBoboInput(neighborState)) {
                    return true;
                }
                // The neighbour is asked for the signal it sends back toward the current wire.
                if (neighborState.getSignal(level, neighborPos, direction.getOpposite()) > 0
                        || neighborState.getDirectSignal(level, neighborPos, direction.getOpposite()) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isDirectionalRedstoneComponent(BlockState state) {
        // Components are recognised by a FACING property plus their runtime simple class name, so
        // a subclass with another name does not match.
        String className = state.getBlock().getClass().getSimpleName();
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                && (className.contains("Diode") || className.contains("Repeater") || className.contains("Comparator"));
    }

    private static boolean directionalComponentOutputsTo(BlockState state, BlockPos componentPos, BlockPos targetPos) {
        // Example: facing north at (5,64,5), the driven block is (5,64,6).
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // The block one step against FACING is taken as the block this component drives.
        return componentPos.relative(facing.getOpposite()).equals(targetPos);
    }

    private static boolean directionalComponentHasExternalInput(Level level, BlockPos componentPos, BlockState state, BlockPos inputPos, Set<BlockPos> visitedWires) {
        // Example: facing north at (5,64,5), the source is (5,64,4).
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // The block one step along FACING is taken as this component's source.
        BlockPos sourcePos = componentPos.relative(facing);
        // A component fed directly by this port is not an external input.
        if (sourcePos.equals(inputPos)) {
            return false;
        }

        BlockState sourceState = level.getBlockState(sourcePos);
        if (isBoboOutput(sourceState)) {
            return false;
        }

        // A wire source counts only if it is powered, not yet visited and its own walk finds an
        // external source, so revisiting a wire through a component yields false.
        if (sourceState.hasProperty(RedStoneWireBlock.POWER)) {
            return sourceState.getValue(RedStoneWireBlock.POWER) > 0
                    && visitedWires.add(sourcePos.immutable())
                    && wireHasExternalSource(level, sourcePos, inputPos, visitedWires);
        }

        if (sourceState.hasProperty(BlockStateProperties.POWER)
                && sourceState.getValue(BlockStateProperties.POWER) > 0) {
            return true;
        }
        if (sourceState.hasProperty(BlockStateProperties.POWERED)
                && sourceState.getValue(BlockStateProperties.POWERED)
                && !isBoboInput(sourceState)) {
            return true;
        }
        // As a final check, the source's signal is queried in the FACING direction.
        return sourceState.getSignal(level, sourcePos, facing) > 0
                || sourceState.getDirectSignal(level, sourcePos, facing) > 0;
    }
}
