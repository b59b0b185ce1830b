/*
 * A menu for a neural box block that shares one block of int data between server and client. On
 * the server it binds to the block entity's own ContainerData. On the client it binds to a blank
 * SimpleContainerData that vanilla data-slot syncing fills. The screen reads fixed scalar indices
 * and two grid tables through the getters. Button ids sent to clickMenuButton become block entity
 * calls or direct counter writes. Every broadcast first refreshes the block entity so the values
 * sent are current.
 */
package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.NeuralBoxBlockEntity;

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
 * Data block of 20012 ints: 12 scalar slots, then 10000 grid cells at 12 and 10000 grid values at
 * 10012.
 */
public class NeuralBoxMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final NeuralBoxBlockEntity box;

    /**
     * Client-side constructor: the position comes from the open packet, and with NULL access the
     * vanilla stillValid check falls back to true on the client.
     */
    public NeuralBoxMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public NeuralBoxMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.NEURAL_BOX_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;

        // box is set only on the server and only when the entity at pos really is a
        // NeuralBoxBlockEntity; otherwise it is null and the menu is read-only.
        BlockEntity blockEntity = inventory.player.level().getBlockEntity(pos);
        this.box = !inventory.player.level().isClientSide && blockEntity instanceof NeuralBoxBlockEntity neuralBox ? neuralBox : null;
        // The client fallback covers every index the getters read, so they never go out of bounds
        // before the first sync.
        this.data = this.box != null ? this.box.data : new SimpleContainerData(NeuralBoxBlockEntity.DATA_GRID_START + NeuralBoxBlockEntity.GRID_SIZE * 2);
        // Registers every index of the data for per-tick syncing, so the client copy mirrors the
        // server entity's values.
        this.addDataSlots(this.data);
    }

    public BlockPos blockPos() {
        return pos;
    }

    public int group() {
        return this.data.get(0);
    }

    public int frequency() {
        return this.data.get(1);
    }

    public int networkLength() {
        return this.data.get(2);
    }

    public int networkInputBits() {
        return this.data.get(3);
    }

    public int networkOutputBits() {
        return this.data.get(4);
    }

    public int networkWidth() {
        return this.data.get(5);
    }

    public int networkHeight() {
        return this.data.get(6);
    }

    public int networkCount() {
        return this.data.get(7);
    }

    public int trainingInput() {
        return this.data.get(8);
    }

    public int trainingTarget() {
        return this.data.get(9);
    }

    public int selectedBit() {
        return this.data.get(10);
    }

    public int setupStage() {
        return this.data.get(11);
    }

    public int gridCell(int index) {
        // Indices outside 0..9999 read 0 instead of spilling into the other table.
        return index >= 0 && index < NeuralBoxBlockEntity.GRID_SIZE ? this.data.get(NeuralBoxBlockEntity.DATA_GRID_START + index) : 0;
    }

    /**
     * The value table starts GRID_SIZE after the cell table, so index 5 reads data index 12 +
     * 10000 + 5 = 10017 under the documented layout.
     */
    public int gridValue(int index) {
        return index >= 0 && index < NeuralBoxBlockEntity.GRID_SIZE ? this.data.get(NeuralBoxBlockEntity.DATA_GRID_START + NeuralBoxBlockEntity.GRID_SIZE + index) : 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Client copy has no block entity, so nothing can change here.
        if (this.box == null) {
            return false;
        }

        // Grid clearing is handled before the switch and returns after its own broadcast, with the
        // same refresh-then-send result as the shared tail.
        if (id == 1) {
            this.box.clearGrid();
            this.broadcastChanges();
            return true;
        }

        switch (id) {
            case 2 -> this.box.startNetworkSetup();
            case 3 -> this.box.startNetworkDrawing();
            case 4 -> this.box.finishNetworkDrawing();
            case 5 -> this.box.openNetworkView();
            case 6 -> this.box.closeNetworkView();
            // Writes go straight into the block entity's data with no bounds checks in this class.
            case 10 -> this.box.data.set(2, this.box.networkLength() - 1);
            // In ids 10 to 19, even ids decrement and odd ids increment one scalar slot; for
            // example, id 17 with width 4 stores 5 in slot 5.
            case 11 -> this.box.data.set(2, this.box.networkLength() + 1);
            case 12 -> this.box.data.set(3, this.box.networkInputBits() - 1);
            case 13 -> this.box.data.set(3, this.box.networkInputBits() + 1);
            case 14 -> this.box.data.set(4, this.box.networkOutputBits() - 1);
            case 15 -> this.box.data.set(4, this.box.networkOutputBits() + 1);
            case 16 -> this.box.data.set(5, this.box.networkWidth() - 1);
            case 17 -> this.box.data.set(5, this.box.networkWidth() + 1);
            case 18 -> this.box.data.set(6, this.box.networkHeight() - 1);
            case 19 -> this.box.data.set(6, this.box.networkHeight() + 1);
            case 20 -> {
                // refreshNow runs before trainNetworks, and broadcastChanges below refreshes
                // again.
                this.box.refreshNow();
                this.box.trainNetworks();
            }
            // The training selectors step by one through the block entity's methods, which decide
            // any wrapping or limits.
            case 21 -> this.box.changeTrainingInput(-1);
            case 22 -> this.box.changeTrainingInput(1);
            case 23 -> this.box.changeTrainingTarget(-1);
            case 24 -> this.box.changeTrainingTarget(1);
            case 25 -> this.box.changeSelectedBit(-1);
            case 26 -> this.box.changeSelectedBit(1);
            case 27 -> this.box.toggleTrainingInputBit();
            case 28 -> this.box.toggleTrainingTargetBit();
            case 29 -> this.box.refreshNow();
            // Unknown ids report false and skip the broadcast, so nothing is sent for them.
            default -> {
                return false;
            }
        }

        // Every handled id except 1 ends here, pushing the refreshed values to watching clients
        // right away instead of waiting for the next tick.
        this.broadcastChanges();
        return true;
    }

    /**
     * Every broadcast refreshes the block entity first, so the synced slots show its current state
     * before changes are sent.
     */
    @Override
    public void broadcastChanges() {
        // On the client box is null, so only the vanilla broadcast runs.
        if (this.box != null) {
            this.box.refreshNow();
        }
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // No item slots are ever added, so shift-click has nothing to move and returns empty.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Vanilla helper: the menu stays open only while the block at the stored position is still
        // the neural box and the player is within reach of it.
        return stillValid(this.access, player, BoboCookieMod.NEURAL_BOX.get());
    }
}
