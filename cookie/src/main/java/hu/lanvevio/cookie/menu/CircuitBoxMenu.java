/*
 * Serves as the menu for a circuit box, turning client button ids into calls on the box's block
 * entity and exposing 2421 synced int slots that the getters below read. On the server the box is
 * looked up at the opened position, and its own data store is registered for syncing. On the
 * client the box stays null and the slots start as a blank store that sync fills in. Each accepted
 * button runs one box call and then broadcasts the changed slots. Grid getters only show the one
 * 576-cell layer the server is syncing, and give defaults for cells on other layers.
 */
package hu.lanvevio.cookie.menu;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;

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

public class CircuitBoxMenu extends AbstractContainerMenu {
    public static final int GRID_BUTTON_BASE = 3010;
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final CircuitBoxBlockEntity box;

    /**
     * Client-side constructor: the position comes from the opening packet and there is no level
     * access.
     */
    public CircuitBoxMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public CircuitBoxMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.CIRCUIT_BOX_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;

        BlockEntity blockEntity = inventory.player.level().getBlockEntity(pos);
        // The box is kept only on the server, and only when the entity at the position is a
        // circuit box; on the client it is null even if an entity is there.
        this.box = !inventory.player.level().isClientSide && blockEntity instanceof CircuitBoxBlockEntity circuitBox ? circuitBox : null;

        // Client-oldali fallback csak azért kell, hogy real loadon NullPointer ne legyen.
        // A tényleges frissítés sync packetből jön.
        this.data = box != null ? box.data : new SimpleContainerData(2421);
        // Both sides must register the same slot count, so that synced indices line up.
        this.addDataSlots(this.data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects every id on the client, or when no circuit box was found.
        if (this.box == null) {
            return false;
        }

        switch (id) {
            case 0 -> this.box.cycleGate();
            case 1 -> this.box.changeFrequency(-1);
            case 2 -> this.box.changeFrequency(1);
            case 3 -> this.box.changeFrequency(10);
            case 13 -> this.box.clearGrid();
            case 30 -> this.box.setGateIndex(0);
            case 31 -> this.box.setGateIndex(1);
            case 32 -> this.box.setGateIndex(2);
            case 33 -> this.box.setGateIndex(3);
            case 34 -> this.box.setGateIndex(4);
            case 35 -> this.box.setGateIndex(5);
            case 36 -> this.box.setGateIndex(6);
            case 37 -> this.box.setGateIndex(7);
            case 38 -> this.box.setGateIndex(8);
            case 39 -> this.box.setGateIndex(9);
            case 40 -> this.box.setGateIndex(10);
            case 41 -> this.box.setGateIndex(11);
            case 42 -> box.setGateIndex(12);

            case 50 -> this.box.setDecoderBits(1);
            case 51 -> this.box.setDecoderBits(2);
            case 52 -> this.box.setDecoderBits(3);
            case 53 -> this.box.setDecoderBits(4);
            case 54 -> this.box.setDecoderBits(5);
            case 55 -> this.box.setDecoderBits(6);
            case 56 -> this.box.setDecoderBits(7);
            case 57 -> this.box.setDecoderBits(8);
            // Decoder widths 9 to 12 sit at ids 75 to 78, past the neural ids 60 to 74.
            case 75 -> this.box.setDecoderBits(9);
            case 76 -> this.box.setDecoderBits(10);
            case 77 -> this.box.setDecoderBits(11);
            case 78 -> this.box.setDecoderBits(12);

            case 60 -> box.changeNeuralWeight(-1);
            case 61 -> box.changeNeuralWeight(+1);
            case 62 -> box.changeNeuralWeightB(-1);
            case 63 -> box.changeNeuralWeightB(+1);
            case 64 -> box.changeNeuralTarget(-1);
            case 65 -> box.trainNeuralGates();
            case 66 -> box.changeNeuralTarget(+1);
            case 67 -> box.changeNeuralWeightC(-1);
            case 68 -> box.changeNeuralWeightC(+1);
            case 69 -> box.changeNeuralWeightD(-1);
            case 70 -> box.changeNeuralWeightD(+1);
            case 71 -> box.changeNeuralEditBit(-1);
            case 72 -> box.changeNeuralEditBit(+1);
            case 73 -> this.box.changeViaTargetLayer(-1);
            case 74 -> this.box.changeViaTargetLayer(1);

            default -> {
                // Three ids map to each frequency, e.g. 2000, 2100 and 2200 all give 1, and 2150
                // gives 51. The grid range below starts above these ranges, at 3010.
                if (id >= 2000 && id < 2300) {
                    int offset = id - 2000;
                    int frequency = offset % 100 + 1;
                    this.box.setOutputFrequency(frequency);
                    this.broadcastChanges();
                    return true;
                }
                // Ids 2400 to 2449 give groups 1 to 50, e.g. 2400 gives 1 and 2449 gives 50.
                if (id >= 2400 && id < 2450) {
                    this.box.setPlacementGroup(id - 2399);
                    this.broadcastChanges();
                    return true;
                }
                // Ids 3000 to 3009 select layers 0 to 9.
                if (id >= 3000 && id < 3010) {
                    this.box.setMenuLayer(id - 3000);
                    this.broadcastChanges();
                    return true;
                }
                // id = 3010 + gateType * 5760 + cellIndex, where 5760 is ten layers of 576 cells.
                // For example 8771 gives gate 1, cell 1. The top id is 95169.
                if (id >= GRID_BUTTON_BASE && id < GRID_BUTTON_BASE + 16 * 5760) {
                    int offset = id - GRID_BUTTON_BASE;
                    int gateType = offset / 5760;
                    int cellIndex = offset % 5760;
                    // The cell index spans all ten layers, not just the synced one, so a cell on
                    // any layer can be set.
                    this.box.setGridCell(cellIndex, gateType);
                    this.broadcastChanges();
                    return true;
                }
                return false;
            }
        }

        // Only the fixed ids reach here; the range ids above broadcast and return on their own.
        this.broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // The menu has no item slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks, through the level access, that the block is still a circuit box and the player
        // is in reach.
        return stillValid(this.access, player, BoboCookieMod.CIRCUIT_BOX.get());
    }

    public int gateIndex() {
        return data.get(0);
    }

    public int frequency() {
        return data.get(1);
    }

    /**
     * Group lives at slot 116, after the per-frequency counts and the neural slots.
     */
    public int group() {
        return data.get(116);
    }


    /**
     * Returns true whatever the synced data holds.
     */
    public boolean useRedstoneInputs() {
        return true;
    }

    public int decoderBits() {
        return this.data.get(2);
    }

    public boolean inputA() {
        return this.data.get(3) != 0;
    }

    public boolean inputB() {
        return this.data.get(4) != 0;
    }

    public boolean output() {
        return this.data.get(5) != 0;
    }

    public int neuralWeightA() {
        return this.data.get(6);
    }

    public int neuralWeightB() {
        return this.data.get(7);
    }

    public int neuralWeightC() {
        return this.data.get(112);
    }

    public int neuralWeightD() {
        return this.data.get(113);
    }

    public int neuralTarget() {
        return this.data.get(8);
    }


    public int neuralInput() {
        return this.data.get(111);
    }

    public int neuralEditBit() {
        return this.data.get(114);
    }

    public int viaTargetLayer() {
        return this.data.get(115);
    }

    public boolean wireA() {
        return true;
    }

    public boolean wireB() {
        return true;
    }

    public boolean wireOutput() {
        return true;
    }

    /**
     * Both input frequencies read slot 1, the same value as frequency().
     */
    public int inputFrequencyA() {
        return frequency();
    }

    public int inputFrequencyB() {
        return frequency();
    }

    public int activeInputSources() {
        return this.data.get(9);
    }

    /**
     * Counts per frequency are at slots 11 to 110; frequency 1 reads slot 11 and 100 reads slot
     * 110, and anything outside 1 to 100 gives 0.
     */
    public int activeInputSources(int frequency) {
        if (frequency < 1 || frequency > 100) {
            return 0;
        }
        return this.data.get(10 + frequency);
    }

    /**
     * The index is global across layers at 576 cells each; e.g. index 1000 is layer 1 and reads
     * slot 117 + 424 = 541, and it gives 0 unless layer 1 is the synced one.
     */
    public int gridCell(int index) {
        if (index / 576 != syncedLayer()) {
            return 0;
        }
        return this.data.get(117 + index % 576);
    }


    public BlockPos blockPos() {
        return pos;
    }

    /**
     * Cell frequencies occupy slots 693 to 1268, in the same layout as the cell types.
     */
    public int gridFrequency(int index) {
        if (index / 576 != syncedLayer()) {
            return 0;
        }
        return this.data.get(693 + index % 576);
    }

    /**
     * Cell groups occupy slots 1269 to 1844; a zero or negative value, or a cell on another layer,
     * reads as group 1.
     */
    public int gridGroup(int index) {
        if (index / 576 != syncedLayer()) {
            return 1;
        }
        int group = this.data.get(1269 + index % 576);
        return group <= 0 ? 1 : group;
    }


    /**
     * Powered flags occupy slots 1845 to 2420, and any nonzero value counts as powered.
     */
    public boolean gridPowered(int index) {
        if (index / 576 != syncedLayer()) {
            return false;
        }
        return this.data.get(1845 + index % 576) != 0;
    }

    /**
     * Slot 10 holds the layer whose cells fill the grid slots; the per-frequency counts start just
     * after it.
     */
    public int syncedLayer() {
        return this.data.get(10);
    }
}
