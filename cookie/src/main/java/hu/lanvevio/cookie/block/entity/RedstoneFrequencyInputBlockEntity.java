/*
 * Reads the strongest redstone signal around this block on each server tick and publishes it to a
 * shared wireless network under a group (1–50) and frequency (1–100) channel. When the reading
 * changes, the registration under the old signal is withdrawn, the new value is stored and the
 * block's POWERED state follows it; the input is then registered again on every tick. Changing the
 * group or frequency withdraws the entry under the old keys before registering under the new ones
 * and pushes the data to clients. Removal withdraws the entry, and all three values persist in NBT
 * and are clamped when loaded.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.RedstoneFrequencyBlock;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class RedstoneFrequencyInputBlockEntity extends BlockEntity {
    private int group = 1;
    private int frequency = 1;
    private int inputSignal;

    public RedstoneFrequencyInputBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.REDSTONE_FREQUENCY_INPUT_BE.get(), pos, blockState);
    }

    /**
     * Registration happens on every tick, not only when the signal changes, so an unchanged input
     * is re-announced each tick with the same keys.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, RedstoneFrequencyInputBlockEntity blockEntity) {
        int newInput = readRedstoneStrength(level, pos);
        if (newInput != blockEntity.inputSignal) {
            // The removal must run before inputSignal is overwritten, because it passes the
            // previous signal along with the group and frequency to identify the old entry.
            WirelessCircuitNetwork.removeRedstoneFrequencyInput(
                    level,
                    pos,
                    blockEntity.group,
                    blockEntity.frequency,
                    blockEntity.inputSignal
            );
            blockEntity.inputSignal = newInput;
            // POWERED is true for any strength from 1 to 15, so a change from 0 to 7 lights the
            // block, while a change from 7 to 3 leaves it lit but still rewrites the state.
            level.setBlock(pos, state.setValue(RedstoneFrequencyBlock.POWERED, newInput > 0), Block.UPDATE_ALL);
            blockEntity.setChanged();
        }

        WirelessCircuitNetwork.setRedstoneFrequencyInput(
                level,
                pos,
                blockEntity.group,
                blockEntity.frequency,
                blockEntity.inputSignal,
                true
        );
    }

    /**
     * Takes the maximum over several sources: the level's best neighbour signal, per-side signals,
     * the wire POWER and generic POWER values of each adjacent state, and that neighbour's weak
     * and direct output toward this block. A neighbour whose POWERED flag is set counts as a full
     * 15 even if its real output is lower.
     */
    private static int readRedstoneStrength(Level level, BlockPos pos) {
        int signal = level.getBestNeighborSignal(pos);
        for (Direction direction : Direction.values()) {
            signal = Math.max(signal, level.getSignal(pos, direction));

            BlockPos neighborPos = pos.relative(direction);
            BlockState neighborState = level.getBlockState(neighborPos);
            if (neighborState.hasProperty(RedStoneWireBlock.POWER)) {
                signal = Math.max(signal, neighborState.getValue(RedStoneWireBlock.POWER));
            }
            if (neighborState.hasProperty(BlockStateProperties.POWER)) {
                signal = Math.max(signal, neighborState.getValue(BlockStateProperties.POWER));
            }
            if (neighborState.hasProperty(BlockStateProperties.POWERED) && neighborState.getValue(BlockStateProperties.POWERED)) {
                signal = Math.max(signal, 15);
            }
            // The neighbour is queried from its own side, so the direction is flipped to point
            // back at this block.
            signal = Math.max(signal, neighborState.getSignal(level, neighborPos, direction.getOpposite()));
            signal = Math.max(signal, neighborState.getDirectSignal(level, neighborPos, direction.getOpposite()));
        }
        // Clamps the result to 0–15.
        return Math.max(0, Math.min(15, signal));
    }

    public int getInputSignal() {
        return inputSignal;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        int oldGroup = this.group;
        // Out-of-range values are clamped, so 0 becomes 1 and 75 becomes 50; the old group is
        // passed on so the entry under the previous key can be withdrawn.
        this.group = Math.max(1, Math.min(50, group));
        updateNetwork(oldGroup, this.frequency, this.inputSignal);
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        int oldFrequency = this.frequency;
        // Same clamping up to 100; the old frequency goes to the removal step.
        this.frequency = Math.max(1, Math.min(100, frequency));
        updateNetwork(this.group, oldFrequency, this.inputSignal);
    }

    private void updateNetwork(int oldGroup, int oldFrequency, int oldSignal) {
        // On the client, or before a level is attached, only the fields change and nothing is sent
        // to the network.
        if (level != null && !level.isClientSide) {
            WirelessCircuitNetwork.removeRedstoneFrequencyInput(
                    level,
                    worldPosition,
                    oldGroup,
                    oldFrequency,
                    oldSignal
            );
            WirelessCircuitNetwork.setRedstoneFrequencyInput(
                    level,
                    worldPosition,
                    this.group,
                    this.frequency,
                    this.inputSignal,
                    true
            );
            setChanged();
            BlockState state = getBlockState();
            // Passing the same state as old and new still triggers a block update, which resends
            // this entity's data through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    public void setRemoved() {
        // Withdraws the current registration so that the removed block stops feeding its channel.
        if (level != null && !level.isClientSide) {
            WirelessCircuitNetwork.removeRedstoneFrequencyInput(
                    level,
                    worldPosition,
                    this.group,
                    this.frequency,
                    this.inputSignal
            );
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("group", group);
        tag.putInt("frequency", frequency);
        tag.putInt("inputSignal", inputSignal);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys fall back to 1, while a missing inputSignal reads as 0 and is clamped to
        // 0–15.
        group = Math.max(1, Math.min(50, tag.contains("group") ? tag.getInt("group") : 1));
        frequency = Math.max(1, Math.min(100, tag.contains("frequency") ? tag.getInt("frequency") : 1));
        inputSignal = Math.max(0, Math.min(15, tag.getInt("inputSignal")));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields that are written to disk.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
