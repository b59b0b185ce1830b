/*
 * Mirrors a monitor block entity's integer state into a menu, so the server and the client read
 * the same values through the same indexed getters. On the server, the constructor binds the block
 * entity's own ContainerData. addDataSlots then ships those values into the client's blank
 * SimpleContainerData, which the buffer constructor builds from just a position. Button ids arrive
 * in clickMenuButton, are turned into block entity edits on the server, and are followed by
 * broadcastChanges. The getters give fixed slot indexes their meaning, and pixel reads from an
 * offset.
 */
package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.MonitorBlockEntity;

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
 * Menu for the monitor. The server acts on the block entity; the client only reads synced slots.
 */
public class MonitorMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final MonitorBlockEntity monitor;

    public MonitorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        // The client reads only a position from the buffer, so the opener must write that position
        // first. The client has no level access, so it uses ContainerLevelAccess.NULL.
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public MonitorMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.MONITOR_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;
        BlockEntity blockEntity = inventory.player.level().getBlockEntity(pos);
        // monitor is set only on the server, and only when the block entity at pos really is a
        // MonitorBlockEntity. Otherwise it stays null.
        this.monitor = !inventory.player.level().isClientSide && blockEntity instanceof MonitorBlockEntity monitorBlock ? monitorBlock : null;
        // 304 client slots must match monitor.data. Pixels start at slot 48, which leaves room for
        // 256 of them.
        this.data = monitor != null ? monitor.data : new SimpleContainerData(MonitorBlockEntity.DATA_COUNT);
        // Slot order and count must be identical on both sides, because synced values are matched
        // to slots by index.
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Null on the client or when the block entity is missing, so nothing happens there.
        if (monitor == null) {
            return false;
        }
        // Ids 1 to 7 are single actions. Ranges carry an argument: 100..107 toggles code bit 0..7,
        // so id 103 toggles bit 3. 200..204 toggles section code bit 0..4. 1000..1049 picks an
        // image directly, so id 1012 selects image 12. 2000..2015 picks a section.
        if (id == 1) {
            monitor.addImage();
        } else if (id == 2) {
            // Steps from the currently synced selection. Any bounds are left to setSelectedImage.
            monitor.setSelectedImage(selectedImage() - 1);
        } else if (id == 3) {
            monitor.setSelectedImage(selectedImage() + 1);
        } else if (id == 4) {
            monitor.changeSelectedCode(-1);
        } else if (id == 5) {
            monitor.changeSelectedCode(+1);
        } else if (id == 6) {
            monitor.changeSelectedSectionCode(-1);
        } else if (id == 7) {
            monitor.changeSelectedSectionCode(+1);
        } else if (id >= 100 && id < 108) {
            monitor.toggleSelectedCodeBit(id - 100);
        } else if (id >= 200 && id < 205) {
            monitor.toggleSelectedSectionCodeBit(id - 200);
        } else if (id >= 1000 && id < 1050) {
            monitor.setSelectedImage(id - 1000);
        } else if (id >= 2000 && id < 2016) {
            monitor.setSelectedSection(id - 2000);
        } else if (id == 3000) {
            monitor.toggleSectionCopy();
        } else {
            // Unknown ids are rejected without broadcasting.
            return false;
        }
        // Pushes the changed data slots to the watching client now, so the screen shows the edit.
        broadcastChanges();
        return true;
    }

    public BlockPos blockPos() {
        return pos;
    }

    public int selectedImage() {
        // Slots 0 to 8 hold header values. Each getter below reads one fixed index.
        return data.get(0);
    }

    public int imageCount() {
        return data.get(1);
    }

    public int imageCode() {
        return data.get(2);
    }

    public int currentCode() {
        return data.get(3);
    }

    public int currentBits() {
        return data.get(4);
    }

    public int selectedSection() {
        return data.get(5);
    }

    public int sectionCode() {
        return data.get(6);
    }

    public int activeSectionCount() {
        return data.get(7);
    }

    public boolean sectionCopyEnabled() {
        // Any nonzero value counts as enabled.
        return data.get(8) != 0;
    }

    /**
     * The index has no bounds check; 0..255 stays inside the 304 slots.
     */
    public boolean pixel(int index) {
        // With pixels starting at 48, index 10 reads slot 58. A nonzero value means the pixel is
        // set.
        return data.get(MonitorBlockEntity.DATA_PIXELS_START + index) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu adds no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client, access is NULL and the check passes. On the server, it fails once the
        // block at pos is no longer the monitor or the player is too far away.
        return stillValid(access, player, BoboCookieMod.MONITOR.get());
    }
}
