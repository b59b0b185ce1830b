/*
 * Lets a player set the target signal of a redstone frequency block and view its input signal.
 * Slot 0 is the target, read from and written to the entity. Slot 1 is the input signal, which can
 * only be read. On the client both slots start blank until sync fills them. Buttons carry a target
 * strength directly in their id.
 */
package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyBlockEntity;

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

public class RedstoneFrequencyMenu extends AbstractContainerMenu {
    /**
     * Button ids 1000 to 1015 set targets 0 to 15.
     */
    public static final int BUTTON_MANUAL_BASE = 1000;

    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final RedstoneFrequencyBlockEntity blockEntity;

    public RedstoneFrequencyMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public RedstoneFrequencyMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.REDSTONE_FREQUENCY_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;
        BlockEntity foundBlockEntity = inventory.player.level().getBlockEntity(pos);
        // The entity is kept only on the server, and only when it is a redstone frequency block
        // entity.
        this.blockEntity = !inventory.player.level().isClientSide && foundBlockEntity instanceof RedstoneFrequencyBlockEntity redstone
                ? redstone
                : null;

        this.data = this.blockEntity != null
                ? new ContainerData() {
            @Override
            public int get(int index) {
                return index == 0
                        ? RedstoneFrequencyMenu.this.blockEntity.getTargetSignal()
                        : RedstoneFrequencyMenu.this.blockEntity.getInputSignal();
            }

            @Override
            public void set(int index, int value) {
                // Writes to slot 1 are dropped, since the input signal comes from the entity.
                if (index == 0) {
                    RedstoneFrequencyMenu.this.blockEntity.setTargetSignal(value);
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

    public int targetSignal() {
        return this.data.get(0);
    }

    public int inputSignal() {
        return this.data.get(1);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects clicks on the client and ids outside 1000 to 1015; e.g. id 1007 sets target 7.
        if (this.blockEntity == null || id < BUTTON_MANUAL_BASE || id > BUTTON_MANUAL_BASE + 15) {
            return false;
        }
        this.blockEntity.setTargetSignal(id - BUTTON_MANUAL_BASE);
        // Sends the new target back so the client's slot 0 updates.
        this.broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Same 8-block reach check as the port menu, with the default true when there is no level
        // access.
        return access.evaluate((level, blockPos) ->
                player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0, true);
    }
}
