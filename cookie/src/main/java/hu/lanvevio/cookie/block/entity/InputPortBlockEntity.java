/*
 * Samples redstone around an input port and publishes its powered state to WirelessCircuitNetwork
 * under the port's group and frequency. refreshSignal is the single path: it reads the signal,
 * publishes it on every call, and touches the block state only on a change. readRedstoneSignal,
 * publishSignal and removeSignal are hooks that subclasses override to change how the signal is
 * read and where it goes. Group and frequency are clamped to 1–100, and changing either one first
 * removes the registration under the current frequency.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.InputPortBlock;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class InputPortBlockEntity extends BlockEntity {
    private int group = 1;
    private int frequency = 1;
    private boolean powered;

    public InputPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.INPUT_PORT_BE.get(), pos, blockState);
    }

    protected InputPortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, InputPortBlockEntity input) {
        input.refreshSignal(level, pos, state);
    }

    public void refreshSignal(Level level, BlockPos pos, BlockState state) {
        boolean oldPowered = powered;
        boolean newPowered = readRedstoneSignal(level, pos);
        powered = newPowered;
        // Publishing on every call, not only on a change, re-registers the port on the next tick
        // after setFrequency or setGroup removed it.
        publishSignal(level, pos, newPowered);

        if (oldPowered != newPowered) {
            if (state.hasProperty(InputPortBlock.POWERED)) {
                // Flag 3 updates neighbours and clients, and the extra updateNeighborsAt notifies
                // the surrounding blocks.
                level.setBlock(pos, state.setValue(InputPortBlock.POWERED, newPowered), 3);
                level.updateNeighborsAt(pos, state.getBlock());
            }
            // The powered flag is not written to NBT, so after a load it starts false and the
            // first tick's comparison corrects the block state if needed.
            setChanged();
        }
    }

    protected boolean readRedstoneSignal(Level level, BlockPos pos) {
        // Any neighbour signal the level reports counts, before the per-side checks.
        if (level.hasNeighborSignal(pos) || level.getBestNeighborSignal(pos) > 0) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            // Each side is tested with the level queries, the wire and POWER levels, any POWERED
            // flag, and the neighbour's own signal methods.
            if (level.hasSignal(pos.relative(direction), direction) || level.getSignal(pos.relative(direction), direction) > 0) {
                return true;
            }

            BlockPos neighborPos = pos.relative(direction);
            BlockState neighborState = level.getBlockState(neighborPos);
            if (neighborState.hasProperty(RedStoneWireBlock.POWER) && neighborState.getValue(RedStoneWireBlock.POWER) > 0) {
                return true;
            }
            if (neighborState.hasProperty(BlockStateProperties.POWER) && neighborState.getValue(BlockStateProperties.POWER) > 0) {
                return true;
            }
            // Any POWERED neighbour counts here, including other ports.
            if (neighborState.hasProperty(BlockStateProperties.POWERED) && neighborState.getValue(BlockStateProperties.POWERED)) {
                return true;
            }

            if (neighborState.getSignal(level, neighborPos, direction) > 0
                    || neighborState.getDirectSignal(level, neighborPos, direction) > 0) {
                return true;
            }
        }
        return false;
    }

    protected void publishSignal(Level level, BlockPos pos, boolean powered) {
        WirelessCircuitNetwork.setInput(level, pos, group, frequency, powered);
    }

    protected void removeSignal(Level level, BlockPos pos, int frequency) {
        WirelessCircuitNetwork.removeInput(level, pos, frequency);
    }

    public int getFrequency() {
        return frequency;
    }

    public int getGroup() {
        return group;
    }

    public void setFrequency(int frequency) {
        if (level != null) {
            // The old frequency is unregistered before the change, and the next refresh publishes
            // under the new value.
            removeSignal(level, worldPosition, this.frequency);
        }
        this.frequency = Math.max(1, Math.min(100, frequency));
        setChanged();
    }

    public void setGroup(int group) {
        if (level != null) {
            // Removal is keyed by frequency only, and the port is re-published with the new group
            // on the next refresh.
            removeSignal(level, worldPosition, frequency);
        }
        this.group = Math.max(1, Math.min(100, group));
        setChanged();
    }

    public boolean isPowered() {
        return powered;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("group", group);
        tag.putInt("frequency", frequency);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing group defaults to 1, and a missing frequency reads as 0 and clamps to 1.
        group = Math.max(1, Math.min(100, tag.contains("group") ? tag.getInt("group") : 1));
        frequency = Math.max(1, Math.min(100, tag.getInt("frequency")));
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            // Going through the hook lets each subclass unregister from its own channel.
            removeSignal(level, worldPosition, frequency);
        }
        super.setRemoved();
    }
}
