/*
 * Mirrors the contraption network's output for one frequency (1–100) into the block's POWERED
 * property. serverTick polls WirelessCircuitNetwork.getContraptionOutput on every tick and writes
 * the block state and notifies neighbours only on a change; setFrequency applies the same check at
 * once. Frequency and the cached powered flag go to NBT, and removal unregisters the port from the
 * network.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.OutputPortBlock;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContraptionOutputPortBlockEntity extends BlockEntity {
    private int frequency = 1;
    private boolean powered;

    public ContraptionOutputPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.CONTRAPTION_OUTPUT_PORT_BE.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ContraptionOutputPortBlockEntity output) {
        // Without a change the tick costs only one network lookup, with no block write.
        boolean newPowered = WirelessCircuitNetwork.getContraptionOutput(level, pos, output.frequency);
        if (newPowered != output.powered) {
            output.powered = newPowered;
            // Flag 3 both updates neighbours and sends the new state to clients, and
            // updateNeighborsAt then notifies the surrounding blocks under this block's type.
            level.setBlock(pos, state.setValue(OutputPortBlock.POWERED, newPowered), 3);
            level.updateNeighborsAt(pos, state.getBlock());
            output.setChanged();
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        // The value is clamped, so 0 becomes 1, 250 becomes 100 and 42 stays 42.
        this.frequency = Math.max(1, Math.min(100, frequency));
        // While the entity has no level, only the field and the dirty flag change.
        if (level != null) {
            boolean newPowered = WirelessCircuitNetwork.getContraptionOutput(level, worldPosition, this.frequency);
            if (newPowered != powered) {
                powered = newPowered;
                BlockState state = getBlockState();
                // Without the property the cached flag still updates, but the block state is left
                // alone.
                if (state.hasProperty(OutputPortBlock.POWERED)) {
                    level.setBlock(worldPosition, state.setValue(OutputPortBlock.POWERED, powered), 3);
                    level.updateNeighborsAt(worldPosition, state.getBlock());
                }
            }
        }
        setChanged();
    }

    public boolean isPowered() {
        return powered;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("frequency", frequency);
        tag.putBoolean("powered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt yields 0 for a missing key, which clamps to 1.
        frequency = Math.max(1, Math.min(100, tag.getInt("frequency")));
        // The restored flag is what serverTick compares against, so a stale true is switched off
        // on the first tick in which the network reports false.
        powered = tag.getBoolean("powered");
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            // The port is unregistered under its current frequency before the base removal runs.
            WirelessCircuitNetwork.removeContraptionOutput(level, worldPosition, frequency);
        }
        super.setRemoved();
    }
}
