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

/**
 * Menu for choosing a target redstone signal while showing the current input signal.
 */
public class RedstoneFrequencyMenu extends AbstractContainerMenu {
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
        // Kept only on the server and only for the matching type. Otherwise the client-side blank
        // data is used.
        this.blockEntity = !inventory.player.level().isClientSide && foundBlockEntity instanceof RedstoneFrequencyBlockEntity frequencyBlock
                ? frequencyBlock : null;
        this.data = blockEntity != null ? new ContainerData() {
            @Override
            public int get(int index) {
                // Slot 0 is the target; any other index reports the live input signal.
                return index == 0 ? blockEntity.getTargetSignal() : blockEntity.getInputSignal();
            }

            @Override
            public void set(int index, int value) {
                // Only the target is writable. Writes to the input slot are dropped.
                if (index == 0) {
                    blockEntity.setTargetSignal(value);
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

    public int targetSignal() {
        return data.get(0);
    }

    public int inputSignal() {
        return data.get(1);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids 1000..1015 inclusive set target signal 0..15. Anything else, or a click on the
        // client, is rejected.
        if (blockEntity != null && id >= 1000 && id <= 1015) {
            blockEntity.setTargetSignal(id - 1000);
            broadcastChanges();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Same distance-only rule as the port menu: 8 blocks from the block centre, or true with
        // NULL access.
        return access.evaluate((level, p) -> player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0, true);
    }
}
