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

/**
 * Menu for the circuit box. On the server it drives the block entity directly; on the client every
 * getter reads the synced data slots instead.
 */
public class CircuitBoxMenu extends AbstractContainerMenu {
    public static final int GRID_BUTTON_BASE = 100;
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final CircuitBoxBlockEntity box;

    /**
     * Client-side constructor. The position comes from the open-menu buffer, and
     * ContainerLevelAccess.NULL makes the stillValid check pass.
     */
    public CircuitBoxMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public CircuitBoxMenu(int containerId, Inventory inventory, BlockPos pos, ContainerLevelAccess access) {
        super(BoboCookieMod.CIRCUIT_BOX_MENU.get(), containerId);
        this.pos = pos;
        this.access = access;
        BlockEntity blockEntity = inventory.player.level().getBlockEntity(pos);
        // The block entity is kept only on the server. On the client box stays null, so button
        // handling does nothing there.
        this.box = !inventory.player.level().isClientSide && blockEntity instanceof CircuitBoxBlockEntity circuitBox ? circuitBox : null;
        // The client's blank data needs exactly as many slots as box.data so indexes line up. 2421
        // = 117 scalar slots plus four blocks of 576 per-cell slots (117 + 4 × 576).
        this.data = box != null ? box.data : new SimpleContainerData(2421);
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // No box means this is the client or the block entity is gone, so the click is rejected.
        if (box == null) {
            return false;
        }
        switch (id) {
            case 0 -> box.cycleGate();
            case 1 -> box.changeFrequency(-1);
            case 2 -> box.changeFrequency(+1);
            case 3 -> box.changeFrequency(+10);
            case 13 -> box.clearGrid();
            case 30 -> box.setGateIndex(0);
            case 31 -> box.setGateIndex(1);
            case 32 -> box.setGateIndex(2);
            case 33 -> box.setGateIndex(3);
            case 34 -> box.setGateIndex(4);
            case 35 -> box.setGateIndex(5);
            case 36 -> box.setGateIndex(6);
            case 37 -> box.setGateIndex(7);
            case 38 -> box.setGateIndex(8);
            case 39 -> box.setGateIndex(9);
            case 40 -> box.setGateIndex(10);
            case 41 -> box.setGateIndex(11);
            case 42 -> box.setGateIndex(12);
            case 50 -> box.setDecoderBits(1);
            case 51 -> box.setDecoderBits(2);
            case 52 -> box.setDecoderBits(3);
            case 53 -> box.setDecoderBits(4);
            case 54 -> box.setDecoderBits(5);
            case 55 -> box.setDecoderBits(6);
            case 56 -> box.setDecoderBits(7);
            case 57 -> box.setDecoderBits(8);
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
            case 73 -> box.changeViaTargetLayer(-1);
            case 74 -> box.changeViaTargetLayer(+1);
            default -> {
                // Three blocks of 100 ids all map to frequency 1..100. For example 2000 → 1, 2099
                // → 100, and 2100 → 1 again.
                if (id >= 2000 && id < 2300) {
                    int frequency = ((id - 2000) % 100) + 1;
                    box.setOutputFrequency(frequency);
                    broadcastChanges();
                    return true;
                }
                // Ids 2400..2449 map to placement group 1..50.
                if (id >= 2400 && id < 2450) {
                    box.setPlacementGroup(id - 2399);
                    broadcastChanges();
                    return true;
                }
                // Ids 3000..3009 map to menu layer 0..9.
                if (id >= 3000 && id < 3010) {
                    box.setMenuLayer(id - 3000);
                    broadcastChanges();
                    return true;
                }
                // Grid ids span 100..57699. The ranges above sit inside this span, so they must be
                // checked first or they would be decoded as grid clicks.
                if (id < GRID_BUTTON_BASE || id >= 57700) {
                    return false;
                }
                // Grid buttons encode the cell type and the cell index (across all layers) in one id
                int encoded = id - GRID_BUTTON_BASE;
                // The cell index covers all 10 layers of 576 cells (5760), and the type sits above
                // it. For example id 6000 → encoded 5900 → type 1, cell 140.
                int type = encoded / 5760;
                int cell = encoded % 5760;
                box.setGridCell(cell, type);
                broadcastChanges();
                return true;
            }
        }
        // Only the fixed cases reach this point; every range branch broadcasts and returns on its
        // own.
        broadcastChanges();
        return true;
    }

    public int gateIndex() {
        return data.get(0);
    }

    public int frequency() {
        return data.get(1);
    }

    public int group() {
        return data.get(116);
    }

    public boolean useRedstoneInputs() {
        return true;
    }

    public int decoderBits() {
        return data.get(2);
    }

    public boolean inputA() {
        return data.get(3) != 0;
    }

    public boolean inputB() {
        return data.get(4) != 0;
    }

    public boolean output() {
        return data.get(5) != 0;
    }

    public int neuralWeightA() {
        return data.get(6);
    }

    public int neuralWeightB() {
        return data.get(7);
    }

    public int neuralWeightC() {
        return data.get(112);
    }

    public int neuralWeightD() {
        return data.get(113);
    }

    public int neuralTarget() {
        return data.get(8);
    }

    public int neuralInput() {
        return data.get(111);
    }

    public int neuralEditBit() {
        return data.get(114);
    }

    public int viaTargetLayer() {
        return data.get(115);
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

    public int inputFrequencyA() {
        return data.get(1);
    }

    public int inputFrequencyB() {
        return data.get(1);
    }

    public int activeInputSources() {
        return data.get(9);
    }

    /**
     * Per-frequency counts sit in slots 11..110, one past slot 10, which holds the layer. For
     * example frequency 1 → slot 11, 100 → slot 110. Anything outside 1..100 reads 0.
     */
    public int activeInputSources(int frequency) {
        if (frequency < 1 || frequency > 100) {
            return 0;
        }
        return data.get(10 + frequency);
    }

    /**
     * Only the synced layer's 576 cells are in the data. The index counts across all layers, so
     * index 1000 is layer 1 and reads slot 117 + 424 = 541. Cells on other layers read 0.
     */
    public int gridCell(int index) {
        if (index / 576 != syncedLayer()) {
            return 0;
        }
        return data.get(117 + (index % 576));
    }

    public BlockPos blockPos() {
        return pos;
    }

    /**
     * Per-cell frequencies use the second 576-slot block, starting at 693.
     */
    public int gridFrequency(int index) {
        if (index / 576 != syncedLayer()) {
            return 0;
        }
        return data.get(693 + (index % 576));
    }

    /**
     * Groups use the block starting at 1269. Cells on other layers, and stored values of 0 or
     * less, read as group 1.
     */
    public int gridGroup(int index) {
        if (index / 576 != syncedLayer()) {
            return 1;
        }
        int value = data.get(1269 + (index % 576));
        return value <= 0 ? 1 : value;
    }

    /**
     * Powered flags use the last block, 1845..2420. Other layers read unpowered.
     */
    public boolean gridPowered(int index) {
        if (index / 576 != syncedLayer()) {
            return false;
        }
        return data.get(1845 + (index % 576)) != 0;
    }

    /**
     * Slot 10 names which layer the per-cell blocks currently describe.
     */
    public int syncedLayer() {
        return data.get(10);
    }

    /**
     * There are no item slots, so shift-clicking moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, BoboCookieMod.CIRCUIT_BOX.get());
    }
}
