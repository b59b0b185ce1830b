/*
 * Mirrors a speaker block entity's sound list state into a menu. The server side binds the block
 * entity's ContainerData, and the client side gets a blank copy filled by slot sync. Clicks are
 * handled only on the server. They map button ids to edits of the selected sound, then broadcast
 * so the client's getters see the result. The position travels in the open buffer, and both
 * constructors must register the same slot count.
 */
package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.SpeakerBlockEntity;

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
 * Menu for the speaker's sound list. The server edits the block entity; the client reads the
 * synced slots.
 */
public class SpeakerMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final SpeakerBlockEntity speaker;

    public SpeakerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        // Only the position is read from the buffer. The client has no level access, so it uses
        // ContainerLevelAccess.NULL.
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public SpeakerMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.SPEAKER_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;
        BlockEntity blockEntity = inventory.player.level().getBlockEntity(pos);
        // speaker is non-null only on the server when the block entity at pos is a
        // SpeakerBlockEntity.
        this.speaker = !inventory.player.level().isClientSide && blockEntity instanceof SpeakerBlockEntity speakerBlock ? speakerBlock : null;
        // The client gets 8 blank slots to match speaker.data; the getters use only slots 0..5.
        this.data = speaker != null ? speaker.data : new SimpleContainerData(SpeakerBlockEntity.DATA_COUNT);
        // Registering here makes the slots sync by index, so the order on both sides must agree.
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Null on the client or when the block entity is missing, so clicks do nothing there.
        if (speaker == null) {
            return false;
        }
        // Ids 1 to 7 add a sound, step the selection, or step the code or variant by one. Ids
        // 1000..1049 select a sound directly, so id 1007 selects sound 7.
        if (id == 1) {
            speaker.addSound();
        } else if (id == 2) {
            // Steps from the currently synced selection. Bounds are left to setSelectedSound.
            speaker.setSelectedSound(selectedSound() - 1);
        } else if (id == 3) {
            speaker.setSelectedSound(selectedSound() + 1);
        } else if (id == 4) {
            speaker.changeSelectedCode(-1);
        } else if (id == 5) {
            speaker.changeSelectedCode(+1);
        } else if (id == 6) {
            speaker.changeSelectedVariant(-1);
        } else if (id == 7) {
            speaker.changeSelectedVariant(+1);
        } else if (id >= 1000 && id < 1050) {
            speaker.setSelectedSound(id - 1000);
        } else {
            // Unknown ids are rejected without broadcasting.
            return false;
        }
        // Sends the updated slots to the client at once, so the list and selection refresh.
        broadcastChanges();
        return true;
    }

    public int selectedSound() {
        // Slot 0 is the selected sound index. Slots 1 to 5 follow in getter order.
        return data.get(0);
    }

    public int soundCount() {
        return data.get(1);
    }

    public int soundCode() {
        return data.get(2);
    }

    public int soundVariant() {
        return data.get(3);
    }

    public int currentCode() {
        return data.get(4);
    }

    public int currentBits() {
        return data.get(5);
    }

    public BlockPos blockPos() {
        return pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No item slots exist, so quick move always returns empty.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Passes trivially on the client through NULL access. On the server, it requires the
        // speaker block to still be at pos and the player to be near it.
        return stillValid(access, player, BoboCookieMod.SPEAKER.get());
    }
}
