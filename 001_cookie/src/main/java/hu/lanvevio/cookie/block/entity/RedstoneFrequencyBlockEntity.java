package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.RedstoneFrequencyBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Powers only when the input strength equals targetSignal exactly. With target 7, input 7 turns it
 * on and input 8 does not.
 */
public class RedstoneFrequencyBlockEntity extends BlockEntity {
    private int targetSignal = 15;
    private int inputSignal;
    private boolean powered;

    public RedstoneFrequencyBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.REDSTONE_FREQUENCY_BE.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RedstoneFrequencyBlockEntity blockEntity) {
        Direction facing = state.getValue(RedstoneFrequencyBlock.FACING);
        Direction input = state.getValue(RedstoneFrequencyBlock.INPUT);
        int newInput = readInput(level, pos, input);
        boolean newPowered = newInput == blockEntity.targetSignal;
        // Also rewrites when only the input changes, so the stored inputSignal stays current.
        if (newInput != blockEntity.inputSignal || newPowered != blockEntity.powered) {
            blockEntity.inputSignal = newInput;
            blockEntity.powered = newPowered;
            level.setBlock(pos, state.setValue(RedstoneFrequencyBlock.POWERED, newPowered), 3);
            updateNeighbors(level, pos, facing, state);
            blockEntity.setChanged();
        }
    }

    /**
     * Takes the strongest of several readings because wires, POWER blocks and POWERED blocks
     * report differently. Any POWERED=true counts as 15, and the result stays in 0..15.
     */
    private static int readInput(Level level, BlockPos pos, Direction inputDirection) {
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
        return targetSignal;
    }

    public void setTargetSignal(int targetSignal) {
        this.targetSignal = Math.max(0, Math.min(15, targetSignal));
        // Recomputed only on the server. Clients get the new target through the block update
        // below.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            Direction input = state.getValue(RedstoneFrequencyBlock.INPUT);
            Direction facing = state.getValue(RedstoneFrequencyBlock.FACING);
            inputSignal = readInput(level, worldPosition, input);
            powered = inputSignal == this.targetSignal;
            if (state.getValue(RedstoneFrequencyBlock.POWERED) != powered) {
                level.setBlock(worldPosition, state.setValue(RedstoneFrequencyBlock.POWERED, powered), 3);
                state = getBlockState();
            }
            // Neighbours are notified even when POWERED did not change.
            updateNeighbors(level, worldPosition, facing, state);
        }
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    private static void updateNeighbors(Level level, BlockPos pos, Direction facing, BlockState state) {
        // Notifies around the block and at its front and back, so blocks on the output and input
        // sides both react.
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighborsAt(pos.relative(facing), state.getBlock());
        level.updateNeighborsAt(pos.relative(facing.getOpposite()), state.getBlock());
    }

    public int getInputSignal() {
        return inputSignal;
    }

    public boolean isPowered() {
        return powered;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("targetSignal", targetSignal);
        tag.putInt("inputSignal", inputSignal);
        tag.putBoolean("powered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing targetSignal defaults to 15, matching the field's initial value.
        targetSignal = Math.max(0, Math.min(15, tag.contains("targetSignal") ? tag.getInt("targetSignal") : 15));
        inputSignal = Math.max(0, Math.min(15, tag.getInt("inputSignal")));
        powered = tag.getBoolean("powered");
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
