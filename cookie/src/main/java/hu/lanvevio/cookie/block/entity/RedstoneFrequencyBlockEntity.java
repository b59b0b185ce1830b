/*
 * Compares the redstone strength entering one side of the block with a chosen target strength and
 * reports an exact match both as the block's POWERED state and to WirelessCircuitNetwork, keyed by
 * position and target. serverTick runs each tick: readInput, publish the match to the network, and
 * only when the input or the match changed, write the block state, update neighbors and mark the
 * entity dirty. setTargetSignal moves the network entry from the old target to the new one and
 * pushes the change to clients. The target, last input and match flag are saved to NBT and sent
 * whole in the client update tag.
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
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class RedstoneFrequencyBlockEntity extends BlockEntity {
    /**
     * Target strength, kept in 0–15 by setTargetSignal and loadAdditional; 15 is also the fallback
     * when saved data lacks it.
     */
    private int targetSignal = 15;
    /**
     * Input strength and match flag from the last check; serverTick compares fresh readings
     * against these to decide whether anything has to be written.
     */
    private int inputSignal;
    private boolean powered;

    public RedstoneFrequencyBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.REDSTONE_FREQUENCY_BE.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RedstoneFrequencyBlockEntity blockEntity) {
        Direction facing = state.getValue(RedstoneFrequencyBlock.FACING);
        Direction input = state.getValue(RedstoneFrequencyBlock.INPUT);
        int newInput = readInput(level, pos, input);
        // Exact equality: with target 7, an input of 7 powers the block but 8 or 15 does not.
        boolean newPowered = newInput == blockEntity.targetSignal;
        // Published on every tick, even when nothing changed, so the network entry for this
        // position and target always reflects the latest reading.
        WirelessCircuitNetwork.setRedstoneFrequencyInput(level, pos, blockEntity.targetSignal, newPowered);
        if (newInput != blockEntity.inputSignal || newPowered != blockEntity.powered) {
            blockEntity.inputSignal = newInput;
            blockEntity.powered = newPowered;
            // Flag 3 both notifies neighbors and sends the new state to clients.
            level.setBlock(pos, state.setValue(RedstoneFrequencyBlock.POWERED, newPowered), 3);
            // Runs only on a change, so a steady input costs no block or neighbor updates.
            updateNeighbors(level, pos, facing, state);
            blockEntity.setChanged();
        }
    }

    /**
     * Takes the highest strength the neighbor on the input side reports: weak and direct signal,
     * any POWER property, and a full 15 for a true POWERED property, so a lever or button reads as
     * 15. The result is clamped to 0–15.
     */
    public static int readInput(Level level, BlockPos pos, Direction inputDirection) {
        int signal = 0;
        BlockPos inputPos = pos.relative(inputDirection);
        BlockState state = level.getBlockState(inputPos);
        signal = Math.max(signal, state.getSignal(level, inputPos, inputDirection));
        signal = Math.max(signal, state.getDirectSignal(level, inputPos, inputDirection));
        if (state.hasProperty(RedStoneWireBlock.POWER)) {
            signal = Math.max(signal, state.getValue(RedStoneWireBlock.POWER));
        }
        if (state.hasProperty(BlockStateProperties.POWER)) {
            signal = Math.max(signal, state.getValue(BlockStateProperties.POWER));
        }
        if (state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED)) {
            signal = Math.max(signal, 15);
        }
        return Math.max(0, Math.min(15, signal));
    }

    public int getTargetSignal() {
        return this.targetSignal;
    }

    public void setTargetSignal(int targetSignal) {
        int oldTarget = this.targetSignal;
        // Clamped first, so setTargetSignal(20) stores 15 and setTargetSignal(-3) stores 0.
        this.targetSignal = Math.max(0, Math.min(15, targetSignal));
        if (this.level != null && !this.level.isClientSide) {
            // Unregisters this position under the previous target before the fresh reading is
            // registered under the new one.
            WirelessCircuitNetwork.removeRedstoneFrequencyInput(this.level, this.worldPosition, oldTarget);
            BlockState state = this.getBlockState();
            Direction input = state.getValue(RedstoneFrequencyBlock.INPUT);
            Direction facing = state.getValue(RedstoneFrequencyBlock.FACING);
            // Re-reads the input now instead of waiting for the next tick, so the block state and
            // network reflect the new target at once.
            this.inputSignal = readInput(this.level, this.worldPosition, input);
            this.powered = this.inputSignal == this.targetSignal;
            WirelessCircuitNetwork.setRedstoneFrequencyInput(this.level, this.worldPosition, this.targetSignal, this.powered);
            if (state.getValue(RedstoneFrequencyBlock.POWERED) != this.powered) {
                this.level.setBlock(this.worldPosition, state.setValue(RedstoneFrequencyBlock.POWERED, this.powered), 3);
                // Re-fetched so the neighbor update below uses the state just written.
                state = this.getBlockState();
            }
            updateNeighbors(this.level, this.worldPosition, facing, state);
        }

        // On the server, sendBlockUpdated makes the packet from getUpdatePacket go to clients, so
        // they see the new target.
        this.setChanged();
        if (this.level != null) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 3);
        }
    }

    /**
     * Notifies the block's own neighbors plus those around the cells in front of and behind it
     * along the facing axis.
     */
    private static void updateNeighbors(Level level, BlockPos pos, Direction facing, BlockState state) {
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighborsAt(pos.relative(facing), state.getBlock());
        level.updateNeighborsAt(pos.relative(facing.getOpposite()), state.getBlock());
    }

    public int getInputSignal() {
        return this.inputSignal;
    }

    public boolean isPowered() {
        return this.powered;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("targetSignal", this.targetSignal);
        tag.putInt("inputSignal", this.inputSignal);
        tag.putBoolean("powered", this.powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Data without targetSignal falls back to 15; stored values are clamped to 0–15.
        this.targetSignal = Math.max(0, Math.min(15, tag.contains("targetSignal") ? tag.getInt("targetSignal") : 15));
        this.inputSignal = Math.max(0, Math.min(15, tag.getInt("inputSignal")));
        this.powered = tag.getBoolean("powered");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data, including targetSignal, is what clients receive on chunk load and
        // block updates.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
