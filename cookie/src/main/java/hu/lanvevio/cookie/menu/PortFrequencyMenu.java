/*
 * Lets a player view and set the group and frequency of a port block entity. On the server, the
 * data wraps whatever entity is at the position. On the client it is a plain two-slot store that
 * sync fills in. Writes are clamped to groups 1 to 50 and frequencies 1 to 100 before they reach
 * the entity. Reads of an entity with no such value give 1, and writes to it are dropped.
 */
package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.ContraptionOutputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.InputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.OutputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyInputBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One menu for four port kinds. Slot 0 is group and slot 1 is frequency, read live from the block
 * entity, so there is no copy to keep in step.
 */
public class PortFrequencyMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockEntity blockEntity;

    public PortFrequencyMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public PortFrequencyMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.PORT_FREQUENCY_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;
        BlockEntity foundBlockEntity = inventory.player.level().getBlockEntity(pos);
        // On the server, any block entity is kept, whatever its type; on the client it is always
        // null.
        this.blockEntity = !inventory.player.level().isClientSide ? foundBlockEntity : null;

        this.data = blockEntity != null
                ? new ContainerData() {
            @Override
            public int get(int index) {
                // Any index other than 0 reads the frequency.
                return index == 0
                        ? groupOf(blockEntity)
                        : frequencyOf(blockEntity);
            }

            @Override
            public void set(int index, int value) {
                // Any index other than 0 writes the frequency; both paths clamp before storing.
                if (index == 0) {
                    setGroup(blockEntity, value);
                } else {
                    setFrequency(blockEntity, value);
                }
            }

            @Override
            public int getCount() {
                return 2;
            }
        }
                : new SimpleContainerData(2);

        this.addDataSlots(this.data);
    }

    public BlockPos blockPos() {
        return pos;
    }

    public int frequency() {
        return this.data.get(1);
    }

    public int group() {
        return this.data.get(0);
    }

    private static int groupOf(BlockEntity blockEntity) {
        if (blockEntity instanceof InputPortBlockEntity input) {
            return input.getGroup();
        }
        if (blockEntity instanceof OutputPortBlockEntity output) {
            return output.getGroup();
        }
        if (blockEntity instanceof RedstoneFrequencyInputBlockEntity input) {
            return input.getGroup();
        }
        // Group 1 is the fallback for a contraption output port, which has no group, and for any
        // other entity type.
        return 1;
    }

    private static int frequencyOf(BlockEntity blockEntity) {
        if (blockEntity instanceof InputPortBlockEntity input) {
            return input.getFrequency();
        }
        if (blockEntity instanceof OutputPortBlockEntity output) {
            return output.getFrequency();
        }
        if (blockEntity instanceof RedstoneFrequencyInputBlockEntity input) {
            return input.getFrequency();
        }
        // A contraption output port has a frequency but no group.
        if (blockEntity instanceof ContraptionOutputPortBlockEntity output) {
            return output.getFrequency();
        }
        return 1;
    }

    private static void setGroup(BlockEntity blockEntity, int group) {
        // Clamps to 1 to 50, e.g. 0 becomes 1 and 75 becomes 50; a contraption output port is not
        // touched here.
        int safeGroup = Math.max(1, Math.min(50, group));
        if (blockEntity instanceof InputPortBlockEntity input) {
            input.setGroup(safeGroup);
        } else if (blockEntity instanceof OutputPortBlockEntity output) {
            output.setGroup(safeGroup);
        } else if (blockEntity instanceof RedstoneFrequencyInputBlockEntity input) {
            input.setGroup(safeGroup);
        }
    }

    private static void setFrequency(BlockEntity blockEntity, int frequency) {
        // Clamps to 1 to 100, e.g. 150 becomes 100.
        int safeFrequency = Math.max(1, Math.min(100, frequency));
        if (blockEntity instanceof InputPortBlockEntity input) {
            input.setFrequency(safeFrequency);
        } else if (blockEntity instanceof OutputPortBlockEntity output) {
            output.setFrequency(safeFrequency);
        } else if (blockEntity instanceof RedstoneFrequencyInputBlockEntity input) {
            input.setFrequency(safeFrequency);
        }
        // This check stands apart from the chain above, so it covers the contraption output port
        // after the other three kinds.
        if (blockEntity instanceof ContraptionOutputPortBlockEntity output) {
            output.setFrequency(safeFrequency);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // There are no item slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Keeps the menu open while the player is within 8 blocks of the block centre (8 squared
        // is 64); with the client's empty level access, evaluate returns the default true.
        return access.evaluate((level, blockPos) ->
                player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0, true);
    }
}
