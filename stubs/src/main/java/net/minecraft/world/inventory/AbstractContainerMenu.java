// Stands in for the host (Minecraft) type AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * One open menu, a server copy and a client copy with the same container id. Data slots (whole
 * ints) go from the server copy to the client copy when broadcastChanges finds them changed.
 */
public abstract class AbstractContainerMenu {
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private final List<ContainerData> slotData = new ArrayList<>();
    private final List<Integer> slotIndex = new ArrayList<>();
    private final List<Integer> remoteValues = new ArrayList<>();
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            slotData.add(data);
            slotIndex.add(i);
            remoteValues.add(null);
        }
    }

    /**
     * Where changed data slots go; the server player sets it when it opens the menu.
     */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        for (int i = 0; i < remoteValues.size(); i++) {
            remoteValues.set(i, null);
        }
    }

    /**
     * Sends every data slot whose value differs from what the client last got.
     */
    public void broadcastChanges() {
        if (synchronizer == null) {
            return;
        }
        for (int id = 0; id < slotData.size(); id++) {
            int value = slotData.get(id).get(slotIndex.get(id));
            Integer remote = remoteValues.get(id);
            if (remote == null || remote != value) {
                remoteValues.set(id, value);
                synchronizer.sendDataChange(this, id, value);
            }
        }
    }

    /**
     * A value from the server for data slot id (the client side).
     */
    public void setData(int id, int value) {
        slotData.get(id).set(slotIndex.get(id), value);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * True while the block is still there and the player within 8 blocks of its centre.
     */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.distanceToSqr(pos.getCenter()) <= 64.0, true);
    }
}
