package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.InputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.OutputPortBlockEntity;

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
 * Frequency and group menu shared by input and output ports. It has no buttons; values change only
 * through the data slots.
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
        // There is no type check here. Any block entity is kept, and the helpers below fall back
        // to 1 for unknown types.
        this.blockEntity = !inventory.player.level().isClientSide ? foundBlockEntity : null;
        // Live view: every get reads straight from the block entity, so nothing here can go stale
        // on the server.
        this.data = blockEntity != null ? new ContainerData() {
            @Override
            public int get(int index) {
                // Slot 0 is the group; any other index is treated as the frequency.
                return index == 0 ? groupOf(blockEntity) : frequencyOf(blockEntity);
            }

            @Override
            public void set(int index, int value) {
                // Writes go through the clamping setters, so synced values can't leave their
                // ranges.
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
        } : new SimpleContainerData(2);
        addDataSlots(data);
    }

    public BlockPos blockPos() {
        return pos;
    }

    public int frequency() {
        return data.get(1);
    }

    public int group() {
        return data.get(0);
    }

    private static int groupOf(BlockEntity blockEntity) {
        if (blockEntity instanceof InputPortBlockEntity input) {
            return input.getGroup();
        }
        if (blockEntity instanceof OutputPortBlockEntity output) {
            return output.getGroup();
        }
        return 1;
    }

    private static int frequencyOf(BlockEntity blockEntity) {
        if (blockEntity instanceof InputPortBlockEntity input) {
            return input.getFrequency();
        }
        if (blockEntity instanceof OutputPortBlockEntity output) {
            return output.getFrequency();
        }
        return 1;
    }

    private static void setGroup(BlockEntity blockEntity, int group) {
        // Groups are held to 1..50, e.g. 0 → 1 and 75 → 50.
        int clamped = Math.max(1, Math.min(50, group));
        if (blockEntity instanceof InputPortBlockEntity input) {
            input.setGroup(clamped);
        } else if (blockEntity instanceof OutputPortBlockEntity output) {
            output.setGroup(clamped);
        }
    }

    private static void setFrequency(BlockEntity blockEntity, int frequency) {
        // Frequencies are held to 1..100, e.g. -5 → 1 and 250 → 100.
        int clamped = Math.max(1, Math.min(100, frequency));
        if (blockEntity instanceof InputPortBlockEntity input) {
            input.setFrequency(clamped);
        } else if (blockEntity instanceof OutputPortBlockEntity output) {
            output.setFrequency(clamped);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks only distance: within 8 blocks (64 is 8 squared) of the block centre. With
        // ContainerLevelAccess.NULL it defaults to true.
        return access.evaluate((level, p) -> player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0, true);
    }
}
