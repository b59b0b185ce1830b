/*
 * Drives a redstone output block from a wireless channel chosen by a group and a frequency, each
 * kept between 1 and 100. On every server tick, and right away when either setting changes while
 * the entity is in a level, it reads the channel's state from WirelessCircuitNetwork. Only when
 * that state differs from the cached powered flag does it write the block's POWERED property and
 * tell neighbours to update. The cached flag is saved with both settings, so the comparison
 * carries on after a reload.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.OutputPortBlock;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class OutputPortBlockEntity extends BlockEntity {
    /**
     * Both settings start at 1, the lowest value the setters and the loader allow.
     */
    private int group = 1;
    private int frequency = 1;
    private boolean powered;

    public OutputPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.OUTPUT_PORT_BE.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, OutputPortBlockEntity output) {
        // Polling each tick lets the port follow the network without being notified, and the
        // cached flag keeps unchanged ticks from touching the world.
        boolean newPowered = WirelessCircuitNetwork.getOutput(level, output.group, output.frequency);
        if (newPowered != output.powered) {
            output.powered = newPowered;
            level.setBlock(pos, state.setValue(OutputPortBlock.POWERED, newPowered), 3);
            level.updateNeighborsAt(pos, state.getBlock());
            output.setChanged();
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public int getGroup() {
        return group;
    }

    public void setFrequency(int frequency) {
        // Clamps before the lookup, so 0 becomes 1 and 250 becomes 100.
        this.frequency = Math.max(1, Math.min(100, frequency));
        if (level != null) {
            boolean newPowered = WirelessCircuitNetwork.getOutput(level, group, this.frequency);
            if (newPowered != powered) {
                powered = newPowered;
                BlockState state = getBlockState();
                // Skips the world write when the state at this position has no POWERED property,
                // but the new value stays cached.
                if (state.hasProperty(OutputPortBlock.POWERED)) {
                    level.setBlock(worldPosition, state.setValue(OutputPortBlock.POWERED, powered), 3);
                    level.updateNeighborsAt(worldPosition, state.getBlock());
                }
            }
        }
        setChanged();
    }

    public void setGroup(int group) {
        this.group = Math.max(1, Math.min(100, group));
        if (level != null) {
            boolean newPowered = WirelessCircuitNetwork.getOutput(level, this.group, frequency);
            if (newPowered != powered) {
                powered = newPowered;
                BlockState state = getBlockState();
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
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("group", group);
        tag.putInt("frequency", frequency);
        tag.putBoolean("powered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        group = Math.max(1, Math.min(100, tag.contains("group") ? tag.getInt("group") : 1));
        // A missing frequency key reads as 0 and is raised to 1, which gives the same default that
        // group sets explicitly.
        frequency = Math.max(1, Math.min(100, tag.getInt("frequency")));
        powered = tag.getBoolean("powered");
    }
}
