/*
 * Simulates a logic circuit inside one block: ten stacked 32-by-18 layers of wires, blocks, gates,
 * vias, wireless inputs and outputs, and multi-cell decoder, monitor, speaker and neural
 * components. Each server tick, calculateGrid floods power out from powered sources, evaluates
 * every gate and repeats until nothing changes. It then advances memory, delay and latched decoder
 * state and publishes the outputs to WirelessCircuitNetwork. Edits go through setSingleGridCell or
 * the component placers, which mark a shared cache of cell indices dirty. State is saved to NBT
 * and blueprints, exposed to menus one layer at a time through ContainerData, and synced to
 * clients at most every three ticks.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.logic.LogicGate;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CircuitBoxBlockEntity extends BlockEntity implements BlueprintCopyable {
    public static final int GRID_WIDTH = 32;
    public static final int GRID_HEIGHT = 18;
    public static final int GRID_LAYERS = 10;
    /**
     * Cells are addressed as layer * LAYER_SIZE + y * GRID_WIDTH + x, so LAYER_SIZE is 576 and
     * GRID_SIZE is 5760. Every per-cell array below has GRID_SIZE entries in this layout.
     */
    public static final int LAYER_SIZE = GRID_WIDTH * GRID_HEIGHT;
    public static final int GRID_SIZE = LAYER_SIZE * GRID_LAYERS;
    /**
     * Upper bound on flood-and-evaluate passes per solve. A circuit whose gates keep flipping from
     * pass to pass stops after 64 passes and keeps whatever state the last pass left.
     */
    private static final int MAX_SOLVE_PASSES = 64;
    /**
     * Delay gates keep a 5-bit shift register, and DELAY_MASK is 31. A bit shifted in at the end
     * of one tick reaches bit 4, the gate's output, at the end of the fourth tick after that, and
     * the solve reads it 5 ticks after it entered.
     */
    private static final int DELAY_TICKS = 5;
    private static final int DELAY_MASK = (1 << DELAY_TICKS) - 1;
    /**
     * Decoder widths are clamped to 1..12 bits. A number decoder therefore holds at most 4095, and
     * a BCD decoder needs at most four output digits, which is 16 output bits.
     */
    private static final int MAX_DECODER_BITS = 12;
    public static final int SYNC_GRID_SIZE = LAYER_SIZE;
    /**
     * Cell type codes stored in grid. setSingleGridCell clamps a type to 0..13 and loading turns
     * any type above 13 into CELL_EMPTY, so a new type must be numbered after
     * CELL_REDSTONE_FREQUENCY_INPUT and both of those bounds raised with it.
     */
    public static final int CELL_EMPTY = 0;
    public static final int CELL_BLOCK = 1;
    public static final int CELL_WIRE = 2;
    public static final int CELL_INPUT = 3;
    public static final int CELL_OUTPUT = 4;
    public static final int CELL_GATE = 5;
    public static final int CELL_VIA = 6;
    public static final int CELL_BCD = 7;
    public static final int CELL_MONITOR_INPUT = 8;
    public static final int CELL_SPEAKER_INPUT = 9;
    public static final int CELL_MONITOR_SECTION_INPUT = 10;
    public static final int CELL_FREQUENCY_INPUT_OUTPUT = 11;
    public static final int CELL_NUMBER_DECODE = 12;
    public static final int CELL_REDSTONE_FREQUENCY_INPUT = 13;
    /**
     * First ContainerData slot of the per-layer grid view. Slots 117 to 2420 hold four 576-entry
     * blocks for the layer chosen by menuLayer.
     */
    public static final int DATA_GRID_START = 117;
    /**
     * A gridFrequency value at or above this base is a component meta rather than a plain
     * frequency, gate index or via layer. Plain values stay far below it (packed redstone metas
     * reach at most 1615), which is how the two kinds are told apart.
     */
    private static final int META_COMPONENT_BASE = 100000;
    /**
     * Roles occupy the thousands digit of a component meta. ROLE_NUMBER_RESET is 0, the same value
     * componentRole returns for a meta that is not a component meta.
     */
    private static final int ROLE_BCD_INPUT = 1;
    private static final int ROLE_BCD_OUTPUT = 2;
    private static final int ROLE_BCD_BODY = 3;
    private static final int ROLE_MONITOR_INPUT = 4;
    private static final int ROLE_MONITOR_BODY = 5;
    private static final int ROLE_SPEAKER_INPUT = 6;
    private static final int ROLE_MONITOR_SECTION_INPUT = 7;
    private static final int ROLE_NUMBER_INPUT = 8;
    private static final int ROLE_NUMBER_OUTPUT = 9;
    private static final int ROLE_NUMBER_RESET = 0;

    /**
     * Gate type stamped as the gridFrequency of newly placed gate cells.
     */
    private int gateIndex;
    private int decoderBits = 3;
    /**
     * Group and frequency given to newly placed wireless cells; the group is kept in 1..50 and the
     * frequency in 1..100.
     */
    private int placementGroup = 1;
    private int placementFrequency = 1;
    /**
     * Neural weight settings shown in the menu, each kept in -8..8. They seed newly placed neural
     * gates, and through applyNeuralWeight they overwrite the weights of the gates for the edited
     * bit.
     */
    private int neuralWeightASetting = 0;
    private int neuralWeightBSetting = 0;
    private int neuralWeightCSetting = 0;
    private int neuralWeightDSetting = 0;
    private int neuralInputSetting = 1;
    private int neuralTargetSetting = 1;
    private int neuralEditBitSetting = 0;
    private final int[] grid = new int[GRID_SIZE];
    /**
     * Parameter of each cell, read according to its type: a wireless frequency, a gate index, a
     * via target layer, a packed redstone frequency and strength, or a component meta.
     */
    private final int[] gridFrequency = new int[GRID_SIZE];
    /**
     * Wireless group of each cell. Only wireless cell types get a non-zero group, and groupAt
     * reads 0 or less as group 1.
     */
    private final int[] gridGroup = new int[GRID_SIZE];
    /**
     * Runtime state: poweredGrid is the settled power of the last solve, memoryGrid the stored bit
     * of memory gates and delayGrid the shift register of delay gates. The previous* copies are
     * filled before each solve for change detection and rising edges, and the next* arrays are
     * per-pass scratch.
     */
    private final boolean[] poweredGrid = new boolean[GRID_SIZE];
    private final boolean[] memoryGrid = new boolean[GRID_SIZE];
    private final int[] delayGrid = new int[GRID_SIZE];
    private final boolean[] previousPoweredGrid = new boolean[GRID_SIZE];
    private final boolean[] previousMemoryGrid = new boolean[GRID_SIZE];
    private final int[] previousDelayGrid = new int[GRID_SIZE];
    private final boolean[] previousGateOutputGrid = new boolean[GRID_SIZE];
    private final boolean[] nextPoweredGrid = new boolean[GRID_SIZE];
    private final boolean[] nextGateOutputGrid = new boolean[GRID_SIZE];
    /**
     * BFS queue for buildSignalGrid. A cell's state flag is set before it is enqueued, so each
     * index enters at most once per pass and GRID_SIZE slots are enough.
     */
    private final int[] solveQueue = new int[GRID_SIZE];
    /**
     * Per-gate neural data: four input weights, the taught target, the origin cell of the gate's
     * network, the output bit the gate produces, and a 16-entry lookup table. In that table
     * neuralKnownMask marks which input patterns were taught and neuralOutputMask holds the taught
     * answer for each.
     */
    private final int[] neuralWeightA = new int[GRID_SIZE];
    private final int[] neuralWeightB = new int[GRID_SIZE];
    private final int[] neuralWeightC = new int[GRID_SIZE];
    private final int[] neuralWeightD = new int[GRID_SIZE];
    private final int[] neuralTarget = new int[GRID_SIZE];
    private final int[] neuralOrigin = new int[GRID_SIZE];
    private final int[] neuralBit = new int[GRID_SIZE];
    private final int[] neuralKnownMask = new int[GRID_SIZE];
    private final int[] neuralOutputMask = new int[GRID_SIZE];
    /**
     * Latched value of each number decoder, stored at the decoder's origin index.
     */
    private final int[] numberDecodeValue = new int[GRID_SIZE];
    private final int[] numberDecodePulseCounts = new int[GRID_SIZE];
    /**
     * Indexed by frequency 1..100, with slot 0 unused. Each entry is 1 or 0, for whether the
     * placement group has an active input on that frequency.
     */
    private final int[] inputSourceCounts = new int[101];
    /**
     * Per-origin scratch shared by publishMonitorInput and publishSpeakerInput. Each method clears
     * the arrays it uses before gathering.
     */
    private final int[] publishBitsByOrigin = new int[GRID_SIZE];
    private final int[] publishCodeByOrigin = new int[GRID_SIZE];
    private final boolean[] publishPoweredByOrigin = new boolean[GRID_SIZE];
    private final int[] publishSectionBitsByOrigin = new int[GRID_SIZE];
    private final int[] publishSectionCodeByOrigin = new int[GRID_SIZE];
    private final boolean[] publishSectionPoweredByOrigin = new boolean[GRID_SIZE];
    /**
     * inputA turns true when any input cell received a wireless signal during the last solve, and
     * output is true when any output cell ended powered.
     */
    private boolean inputA;
    private boolean inputB;
    private boolean output;
    /**
     * Copy of inputSourceCounts at placementFrequency, exposed to the menu.
     */
    private int activeInputSources;
    /**
     * Layer shown by the open menu through ContainerData; viaTargetLayer is the layer that newly
     * placed vias lead to.
     */
    private int menuLayer;
    private int viaTargetLayer = 1;
    /**
     * Output of gates, BCD output cells and number-decoder output cells from the last solve pass.
     * It is separate from poweredGrid, which holds the flood result.
     */
    private final boolean[] gateOutputGrid = new boolean[GRID_SIZE];
    /**
     * Index lists rebuilt by ensureComponentCache whenever componentCacheDirty is set: gate cells,
     * output cells, input-output cells, every cell carrying a component meta, and the distinct BCD
     * and number-decoder origins. Only the first *Count entries of each list are valid.
     */
    private final int[] gateCells = new int[GRID_SIZE];
    private final int[] outputCells = new int[GRID_SIZE];
    private final int[] inputOutputCells = new int[GRID_SIZE];
    private final int[] componentCells = new int[GRID_SIZE];
    private final int[] bcdOrigins = new int[GRID_SIZE];
    private int gateCellCount;
    private int outputCellCount;
    private int inputOutputCellCount;
    private int componentCellCount;
    private int bcdOriginCount;
    /**
     * Game time of the last client sync. Starting at -20 lets the first markCircuitChanged sync at
     * once.
     */
    private long lastClientSyncTick = -20L;
    private boolean componentCacheDirty = true;
    /**
     * False only after loading, which makes the next calculateGrid rebuild the saved decoder
     * layouts once; any grid edit sets it back to true.
     */
    private boolean legacyBcdNormalized;
    /**
     * Menu view of the settings and the current layer. getCount is 117 + 4 * 576 = 2421 slots.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> gateIndex;
                case 1 -> placementFrequency;
                case 2 -> decoderBits;
                case 3 -> inputA ? 1 : 0;
                case 4 -> inputB ? 1 : 0;
                case 5 -> output ? 1 : 0;
                case 6 -> neuralWeightASetting;
                case 7 -> neuralWeightBSetting;
                case 8 -> neuralTargetSetting;
                case 9 -> activeInputSources;
                case 10 -> menuLayer;
                case 111 -> neuralInputSetting;
                case 112 -> neuralWeightCSetting;
                case 113 -> neuralWeightDSetting;
                case 114 -> neuralEditBitSetting;
                case 115 -> viaTargetLayer;
                case 116 -> placementGroup;
                default -> {
                    // Slots 11..110 hold per-frequency input counts
                    if (index >= 11 && index <= 110) {
                        // Example: slot 11 maps to frequency 1 and slot 110 maps to frequency 100.
                        int frequency = index - 10;
                        yield frequency >= 1 && frequency < inputSourceCounts.length ? inputSourceCounts[frequency] : 0;
                    }
                    // Followed by four layer-sized blocks: cell type, frequency, group, powered
                    int gridIndex = index - DATA_GRID_START;
                    // Example: with menuLayer 2, slot 117 + 576 + 5 = 698 returns gridFrequency[2
                    // * 576 + 5], the parameter of cell (5, 0) on layer 2.
                    int layerOffset = menuLayer * LAYER_SIZE;
                    if (gridIndex >= 0 && gridIndex < LAYER_SIZE) {
                        yield grid[layerOffset + gridIndex];
                    }
                    gridIndex -= LAYER_SIZE;
                    if (gridIndex >= 0 && gridIndex < LAYER_SIZE) {
                        yield gridFrequency[layerOffset + gridIndex];
                    }
                    gridIndex -= LAYER_SIZE;
                    if (gridIndex >= 0 && gridIndex < LAYER_SIZE) {
                        yield gridGroup[layerOffset + gridIndex];
                    }
                    gridIndex -= LAYER_SIZE;
                    if (gridIndex >= 0 && gridIndex < LAYER_SIZE) {
                        yield poweredGrid[layerOffset + gridIndex] ? 1 : 0;
                    }
                    yield 0;
                }
            };
        }

        @Override
        public void set(int index, int value) {
            // Only these slots accept writes, through the same clamps as the setters; gate index
            // -1 becomes 12. Writes to other slots are ignored, but setChanged still runs.
            switch (index) {
                case 0 -> gateIndex = Math.floorMod(value, LogicGate.values().length);
                case 1 -> placementFrequency = clampFrequency(value);
                case 2 -> decoderBits = clampBits(value);
                case 10 -> menuLayer = clampLayer(value);
                case 115 -> viaTargetLayer = clampLayer(value);
                case 116 -> placementGroup = clampGroup(value);
                default -> {
                }
            }
            setChanged();
        }

        @Override
        public int getCount() {
            return 2421;
        }
    };

    /**
     * neuralOrigin uses -1 for cells outside any neural network, so it is filled explicitly; the
     * other arrays start at their zero defaults.
     */
    public CircuitBoxBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.CIRCUIT_BOX_BE.get(), pos, blockState);
        Arrays.fill(this.neuralOrigin, -1);
    }

    /**
     * Server ticker. The snapshots taken before calculateGrid serve both the change checks
     * afterwards and the rising-edge test for number-decoder digit inputs inside the solve. A
     * change to the output, the input count, power or memory saves the entity and syncs clients; a
     * change in delay registers alone only marks the entity for saving.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CircuitBoxBlockEntity box) {
        boolean oldOutput = box.output;
        int oldActiveInputSources = box.activeInputSources;
        System.arraycopy(box.poweredGrid, 0, box.previousPoweredGrid, 0, GRID_SIZE);
        System.arraycopy(box.memoryGrid, 0, box.previousMemoryGrid, 0, GRID_SIZE);
        System.arraycopy(box.delayGrid, 0, box.previousDelayGrid, 0, GRID_SIZE);
        box.calculateGrid(level);
        boolean powerChanged = box.poweredGridChanged(box.previousPoweredGrid);
        boolean memoryChanged = box.memoryGridChanged(box.previousMemoryGrid);
        boolean delayChanged = box.delayGridChanged(box.previousDelayGrid);
        if (oldOutput != box.output || oldActiveInputSources != box.activeInputSources || powerChanged || memoryChanged) {
            box.markCircuitChanged();
        } else if (delayChanged) {
            box.setChanged();
        }
    }

    /**
     * Solves the whole grid for one tick. Decoder layouts are normalized and the caches rebuilt
     * first, and the output flags are cleared. The flood/evaluate loop then runs until poweredGrid
     * and gateOutputGrid both stop changing, and a signal crosses one more gate with each pass.
     */
    private void calculateGrid(Level level) {
        normalizeLegacyBcdLayouts();
        ensureComponentCache();
        Arrays.fill(this.poweredGrid, false);
        Arrays.fill(this.gateOutputGrid, false);
        this.inputA = false;
        this.inputB = false;
        this.output = false;
        // Input source counts are read from the network before the passes, so the menu count
        // reflects this tick.
        this.refreshInputSourceCounts(level);
        this.activeInputSources = this.inputSourceCounts[this.placementFrequency];

        for (int pass = 0; pass < MAX_SOLVE_PASSES; pass++) {
            // Sources for this pass are the gate outputs of the previous pass, so the flood never
            // sees outputs computed within the same pass.
            System.arraycopy(this.gateOutputGrid, 0, this.previousGateOutputGrid, 0, GRID_SIZE);
            this.buildSignalGrid(level, this.previousGateOutputGrid, this.nextPoweredGrid);
            this.calculateGateOutputs(this.nextPoweredGrid, this.nextGateOutputGrid);
            // BCD outputs are derived from this pass's flood, and latched number-decoder outputs
            // are then written over the same output array.
            this.applyBcdOutputs(this.nextPoweredGrid, this.nextGateOutputGrid);
            this.applyNumberDecodeLatchedOutputs(this.nextGateOutputGrid);
            boolean changed = false;
            for (int i = 0; i < GRID_SIZE; i++) {
                if (this.poweredGrid[i] != this.nextPoweredGrid[i] || this.gateOutputGrid[i] != this.nextGateOutputGrid[i]) {
                    changed = true;
                }
            }
            System.arraycopy(this.nextPoweredGrid, 0, this.poweredGrid, 0, GRID_SIZE);
            System.arraycopy(this.nextGateOutputGrid, 0, this.gateOutputGrid, 0, GRID_SIZE);
            if (!changed) {
                break;
            }
        }
        // A number decoder whose digit inputs rose, or whose reset fired, changes its latched
        // value and so its outputs. The grid is then cleared and solved again, so logic driven by
        // those outputs sees the new value in the same tick. Only this one re-solve runs per tick.
        if (this.updateNumberDecodeValues(this.poweredGrid)) {
            Arrays.fill(this.poweredGrid, false);
            Arrays.fill(this.gateOutputGrid, false);
            for (int pass = 0; pass < MAX_SOLVE_PASSES; pass++) {
                System.arraycopy(this.gateOutputGrid, 0, this.previousGateOutputGrid, 0, GRID_SIZE);
                this.buildSignalGrid(level, this.previousGateOutputGrid, this.nextPoweredGrid);
                this.calculateGateOutputs(this.nextPoweredGrid, this.nextGateOutputGrid);
                this.applyBcdOutputs(this.nextPoweredGrid, this.nextGateOutputGrid);
                this.applyNumberDecodeLatchedOutputs(this.nextGateOutputGrid);
                boolean changed = false;
                for (int i = 0; i < GRID_SIZE; i++) {
                    if (this.poweredGrid[i] != this.nextPoweredGrid[i] || this.gateOutputGrid[i] != this.nextGateOutputGrid[i]) {
                        changed = true;
                    }
                }
                System.arraycopy(this.nextPoweredGrid, 0, this.poweredGrid, 0, GRID_SIZE);
                System.arraycopy(this.nextGateOutputGrid, 0, this.gateOutputGrid, 0, GRID_SIZE);
                if (!changed) {
                    break;
                }
            }
        }
        // After solving, memory gates latch from the settled power and the latched decoder outputs
        // are applied again. Gate and decoder output cells are then marked powered in poweredGrid
        // so the saved and displayed state shows them, while a memory gate shows exactly its
        // stored bit, even off.
        this.updateMemoryStates(this.poweredGrid);
        this.applyNumberDecodeLatchedOutputs(this.gateOutputGrid);
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] == CELL_GATE) {
                LogicGate gate = LogicGate.byIndex(this.gridFrequency[i]);
                if (gate == LogicGate.MEMORY) {
                    this.poweredGrid[i] = this.memoryGrid[i];
                } else if (this.gateOutputGrid[i]) {
                    this.poweredGrid[i] = true;
                }
            } else if (this.isBcdOutput(i) && this.gateOutputGrid[i]) {
                this.poweredGrid[i] = true;
            } else if (this.isNumberDecodeOutput(i) && this.gateOutputGrid[i]) {
                this.poweredGrid[i] = true;
            }
        }
        // Delay registers shift here, once per tick, from the final power, so the gate outputs
        // read during the solve come from earlier ticks.
        this.updateDelayCounters(this.poweredGrid);

        // Every output cell publishes its own state, unpowered ones included, so a cell that turns
        // off also reaches the network.
        for (int i = 0; i < this.outputCellCount; i++) {
            int cell = this.outputCells[i];
            boolean powered = this.poweredGrid[cell];
            this.output = this.output || powered;
            WirelessCircuitNetwork.setOutput(level, this.worldPosition, this.groupAt(cell), this.gridFrequency[cell], powered);
            // Group-1 output cells also drive the contraption output ports of this box's contraption.
            if (this.groupAt(cell) == 1) {
                WirelessCircuitNetwork.setContraptionOutput(level, this.worldPosition, this.gridFrequency[cell], powered);
            }
        }

        // Frequency input-output cells publish their power as an input on their group and
        // frequency. They are sinks in the flood, so they are powered only by a neighbour that
        // carries a signal into them.
        for (int i = 0; i < this.inputOutputCellCount; i++) {
            int cell = this.inputOutputCells[i];
            WirelessCircuitNetwork.setInput(level, this.worldPosition, this.groupAt(cell), this.gridFrequency[cell], this.poweredGrid[cell]);
        }

        // Monitor and speaker codes are published last, from the final poweredGrid.
        this.publishMonitorInput(level);
        this.publishSpeakerInput(level);
    }

    /**
     * One flood pass. Seeds are input cells with a wireless signal, redstone-frequency inputs the
     * network reports active, and cells whose previous-pass output is on: gates push only in their
     * output directions, while BCD and number-decoder outputs push to all four neighbours. The BFS
     * then spreads through connectable cells on the same layer and up through vias. Gates,
     * component cells and input-output cells are marked powered but spread no further, which keeps
     * gates directional.
     */
    private void buildSignalGrid(Level level, boolean[] gateOutputs, boolean[] state) {
        Arrays.fill(state, false);
        int head = 0;
        int tail = 0;

        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] == CELL_INPUT && this.hasWirelessInput(level, this.groupAt(i), this.gridFrequency[i])) {
                this.inputA = true;
                if (!state[i]) {
                    state[i] = true;
                    this.solveQueue[tail++] = i;
                }
            } else if (this.grid[i] == CELL_REDSTONE_FREQUENCY_INPUT && WirelessCircuitNetwork.getRedstoneFrequencyInput(level, this.groupAt(i), this.redstoneFrequencyAt(i), this.redstoneSignalAt(i))) {
                state[i] = true;
                this.solveQueue[tail++] = i;
            } else if (this.grid[i] == CELL_GATE && gateOutputs[i]) {
                state[i] = true;
                tail = this.enqueueGateOutputs(state, this.solveQueue, tail, i);
            } else if (this.isBcdOutput(i) && gateOutputs[i]) {
                state[i] = true;
                tail = this.enqueueConnectableNeighbors(state, this.solveQueue, tail, i);
            } else if (this.isNumberDecodeOutput(i) && gateOutputs[i]) {
                state[i] = true;
                tail = this.enqueueConnectableNeighbors(state, this.solveQueue, tail, i);
            }
        }

        while (head < tail) {
            int index = this.solveQueue[head++];
            if (this.grid[index] == CELL_GATE || this.grid[index] == CELL_BCD || this.grid[index] == CELL_MONITOR_INPUT || this.grid[index] == CELL_SPEAKER_INPUT || this.grid[index] == CELL_MONITOR_SECTION_INPUT || this.grid[index] == CELL_NUMBER_DECODE || this.grid[index] == CELL_FREQUENCY_INPUT_OUTPUT) {
                continue;
            }
            int layer = layerOf(index);
            int x = xOf(index);
            int y = yOf(index);
            tail = this.enqueueConnectable(state, this.solveQueue, tail, indexAt(layer, x + 1, y));
            tail = this.enqueueConnectable(state, this.solveQueue, tail, indexAt(layer, x - 1, y));
            tail = this.enqueueConnectable(state, this.solveQueue, tail, indexAt(layer, x, y + 1));
            tail = this.enqueueConnectable(state, this.solveQueue, tail, indexAt(layer, x, y - 1));
            // A via also powers the cell at the same x and y on its target layer.
            tail = this.enqueueViaNetwork(state, this.solveQueue, tail, index);
        }
    }

    /**
     * Enqueues the four same-layer neighbours that can carry a signal. A neighbour off the grid
     * gives index -1 and is skipped.
     */
    private int enqueueConnectableNeighbors(boolean[] state, int[] queue, int tail, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        tail = this.enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
        tail = this.enqueueConnectable(state, queue, tail, indexAt(layer, x - 1, y));
        tail = this.enqueueConnectable(state, queue, tail, indexAt(layer, x, y + 1));
        return this.enqueueConnectable(state, queue, tail, indexAt(layer, x, y - 1));
    }

    /**
     * Enqueues only the cells a gate drives, and must stay in step with gateEmitsTo, which answers
     * the same question when a gate is checked as a source. Plain gates drive right and down, NOT
     * and DIODE_RIGHT drive right, each other diode drives its own direction, and a memory gate
     * drives down while reset from above is active and right otherwise.
     */
    private int enqueueGateOutputs(boolean[] state, int[] queue, int tail, int gateIndex) {
        int layer = layerOf(gateIndex);
        int x = xOf(gateIndex);
        int y = yOf(gateIndex);
        LogicGate gate = LogicGate.byIndex(this.gridFrequency[gateIndex]);

        return switch (gate) {
            case NOT -> this.enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
            case DIODE_RIGHT -> this.enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
            case DIODE_LEFT -> this.enqueueConnectable(state, queue, tail, indexAt(layer, x - 1, y));
            case DIODE_DOWN -> this.enqueueConnectable(state, queue, tail, indexAt(layer, x, y + 1));
            case DIODE_UP -> this.enqueueConnectable(state, queue, tail, indexAt(layer, x, y - 1));
            case MEMORY -> {
                int nextTail = tail;
                boolean fromTop = memoryResetActive(state, layer, x, y);
                if (fromTop) {
                    nextTail = this.enqueueConnectable(state, queue, nextTail, indexAt(layer, x, y + 1));
                }
                if (state[gateIndex] && !fromTop) {
                    nextTail = this.enqueueConnectable(state, queue, nextTail, indexAt(layer, x + 1, y));
                }
                yield nextTail;
            }
            default -> {
                int nextTail = this.enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
                yield this.enqueueConnectable(state, queue, nextTail, indexAt(layer, x, y + 1));
            }
        };
    }

    /**
     * Adds index to the flood only if it is on the grid, not yet powered and able to carry a
     * signal. Setting state before enqueuing keeps each cell in the queue at most once. Returns
     * the new tail.
     */
    private int enqueueConnectable(boolean[] state, int[] queue, int tail, int index) {
        if (index < 0 || state[index] || !this.connectsSignalAt(index)) {
            return tail;
        }
        state[index] = true;
        queue[tail++] = index;
        return tail;
    }

    /**
     * Evaluates every cached gate cell against the flood state; entries for non-gate cells stay
     * false.
     */
    private void calculateGateOutputs(boolean[] state, boolean[] outputs) {
        Arrays.fill(outputs, false);
        for (int i = 0; i < this.gateCellCount; i++) {
            int cell = this.gateCells[i];
            outputs[cell] = this.gateOutput(state, cell);
        }
    }

    /**
     * A BCD decoder reads its input cells as a binary number with bit 0 at the origin and drives
     * its outputs from the value's decimal digits. Number decoders share bcdOrigins but have no
     * CELL_BCD inputs, so bcdBitsForOrigin returns 0 for them and they are skipped.
     */
    private void applyBcdOutputs(boolean[] state, boolean[] outputs) {
        for (int originIndex = 0; originIndex < this.bcdOriginCount; originIndex++) {
            int origin = this.bcdOrigins[originIndex];
            int bits = this.bcdBitsForOrigin(origin);
            if (bits <= 0) {
                continue;
            }
            int value = 0;
            // Example with 4 input bits: inputs 0, 2 and 3 powered give a value of 1 + 4 + 8 = 13.
            for (int bit = 0; bit < bits; bit++) {
                int input = this.findComponentCell(origin, ROLE_BCD_INPUT, bit);
                if (input >= 0 && state[input]) {
                    value |= 1 << bit;
                }
            }
            int outputBits = bcdOutputBitsForInputBits(bits);
            for (int output = 0; output < outputBits; output++) {
                int outputCell = this.findComponentCell(origin, ROLE_BCD_OUTPUT, output);
                if (outputCell >= 0) {
                    // Output bit o shows bit o % 4 of decimal digit o / 4, ones digit first. For
                    // 13, outputs 0 and 1 carry the 3 (0011) and output 4 carries the 1. With at
                    // most 16 output bits, pow10 is never asked for more than 10^3.
                    int digit = (value / pow10(output / 4)) % 10;
                    outputs[outputCell] = (digit & (1 << output % 4)) != 0;
                }
            }
        }
    }

    /**
     * Updates latched number-decoder values from the settled power. Reset wins: while the reset
     * cell is powered the value is forced to 0 and digit inputs are ignored. Otherwise each digit
     * input that is powered now but was not powered at the start of the tick appends its digit, in
     * ascending digit order when several rise together. Returns whether any value changed.
     */
    private boolean updateNumberDecodeValues(boolean[] state) {
        boolean changed = false;
        for (int originIndex = 0; originIndex < this.bcdOriginCount; originIndex++) {
            int origin = this.bcdOrigins[originIndex];
            if (this.grid[origin] != CELL_NUMBER_DECODE) {
                continue;
            }
            int bits = numberDecodeBitsForOrigin(origin);
            if (bits <= 0) {
                continue;
            }
            int reset = this.findComponentCell(origin, ROLE_NUMBER_RESET, 0);
            boolean resetActive = reset >= 0 && state[reset];
            if (resetActive) {
                if (this.numberDecodeValue[origin] != 0) {
                    this.numberDecodeValue[origin] = 0;
                    changed = true;
                }
                continue;
            }
            // Digits are appended on the rising edge of each digit input
            for (int input = 0; input < 10; input++) {
                int inputCell = this.findComponentCell(origin, ROLE_NUMBER_INPUT, input);
                if (inputCell >= 0 && state[inputCell] && !this.previousPoweredGrid[inputCell]) {
                    // Example with 3 bits: from 0, digit 5 rising gives 5, and digit 3 rising on a
                    // later tick gives 53, which is capped at 7.
                    int nextValue = appendNumberDecodeDigit(this.numberDecodeValue[origin], input, bits);
                    if (this.numberDecodeValue[origin] != nextValue) {
                        this.numberDecodeValue[origin] = nextValue;
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Drives each number decoder's output cells from its binary latched value, bit b on output b,
     * so these outputs depend only on the stored value and not on the flood.
     */
    private void applyNumberDecodeLatchedOutputs(boolean[] outputs) {
        for (int originIndex = 0; originIndex < this.bcdOriginCount; originIndex++) {
            int origin = this.bcdOrigins[originIndex];
            if (this.grid[origin] != CELL_NUMBER_DECODE) {
                continue;
            }
            int bits = numberDecodeBitsForOrigin(origin);
            if (bits <= 0) {
                continue;
            }
            int value = this.numberDecodeValue[origin];
            for (int bit = 0; bit < bits; bit++) {
                int outputCell = this.findComponentCell(origin, ROLE_NUMBER_OUTPUT, bit);
                if (outputCell >= 0) {
                    outputs[outputCell] = (value & (1 << bit)) != 0;
                }
            }
        }
    }

    /**
     * A frequency below 1 skips the group lookup, but the group-1 contraption lookup runs for any
     * frequency.
     */
    private boolean hasWirelessInput(Level level, int group, int frequency) {
        // Group-1 input cells also read the contraption input ports of this box's contraption.
        if (group == 1 && WirelessCircuitNetwork.getInput(level, this.worldPosition, frequency)) {
            return true;
        }
        return frequency >= 1 && WirelessCircuitNetwork.getInput(level, group, frequency);
    }

    /**
     * Only the placement group is counted, one lookup for each frequency 1..100, so every entry is
     * 0 or 1.
     */
    private void refreshInputSourceCounts(Level level) {
        Arrays.fill(this.inputSourceCounts, 0);
        for (int frequency = 1; frequency < this.inputSourceCounts.length; frequency++) {
            this.inputSourceCounts[frequency] = WirelessCircuitNetwork.getInput(level, this.placementGroup, frequency) ? 1 : 0;
        }
    }

    /**
     * Evaluates a gate against the settled poweredGrid instead of a pass state.
     */
    private boolean gateReceivesPower(int index) {
        return this.gateOutput(this.poweredGrid, index);
    }

    /**
     * Computes one gate's output from a power state. Input a comes from the gate's input side:
     * left for most gates, right for DIODE_LEFT, above for DIODE_DOWN and below for DIODE_UP.
     * Input b comes from above, except that a memory gate uses its reset check. Memory, delay and
     * neural gates bypass LogicGate.evaluate: memory is on while it is set, reset or storing,
     * delay returns bit 4 of its register, and a neural gate reads its own input row.
     */
    private boolean gateOutput(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        LogicGate gate = LogicGate.byIndex(this.gridFrequency[index]);
        boolean a = switch (gate) {
            case NOT -> this.receivesFrom(state, layer, x, y, x - 1, y);
            case DIODE_LEFT -> this.receivesFrom(state, layer, x, y, x + 1, y);
            case DIODE_DOWN -> this.receivesFrom(state, layer, x, y, x, y - 1);
            case DIODE_UP -> this.receivesFrom(state, layer, x, y, x, y + 1);
            default -> this.receivesFrom(state, layer, x, y, x - 1, y);
        };
        boolean b = gate == LogicGate.MEMORY
            ? memoryResetActive(state, layer, x, y)
            : this.receivesFrom(state, layer, x, y, x, y - 1);
        if (gate == LogicGate.MEMORY) {
            return b || this.memoryGrid[index] || a;
        }
        if (gate == LogicGate.DELAY) {
            return (this.delayGrid[index] & (1 << (DELAY_TICKS - 1))) != 0;
        }
        if (gate == LogicGate.NEURAL) {
            return this.neuralOutput(state, index);
        }
        return gate.evaluate(a, b);
    }

    /**
     * A memory gate is reset by power arriving from the cell directly above it.
     */
    private boolean memoryResetActive(boolean[] state, int layer, int x, int y) {
        return this.receivesFrom(state, layer, x, y, x, y - 1);
    }

    /**
     * Latches memory after the solve. Reset from above wins over set from the left, and with
     * neither the stored bit is kept.
     */
    private void updateMemoryStates(boolean[] state) {
        for (int gateCell = 0; gateCell < this.gateCellCount; gateCell++) {
            int i = this.gateCells[gateCell];
            if (this.grid[i] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[i]) != LogicGate.MEMORY) {
                continue;
            }
            int layer = layerOf(i);
            int x = xOf(i);
            int y = yOf(i);
            if (memoryResetActive(state, layer, x, y)) {
                this.memoryGrid[i] = false;
            } else if (this.receivesFrom(state, layer, x, y, x - 1, y)) {
                this.memoryGrid[i] = true;
            }
        }
    }

    /**
     * A neural gate first answers from its taught table: a pattern seen in training returns the
     * stored answer. For an untaught pattern with all four weights at 0, it copies the input
     * column for its bit (x + 2 * bit on the origin row). Otherwise it sums the weights of the
     * powered inputs and is on when the sum is positive, e.g. A = 2 and B = -3 with inputs 0 and 1
     * on give -1, so the gate is off.
     */
    private boolean neuralOutput(boolean[] state, int index) {
        int pattern = this.neuralInputPattern(state, index);
        int patternMask = 1 << pattern;
        if ((this.neuralKnownMask[index] & patternMask) != 0) {
            return (this.neuralOutputMask[index] & patternMask) != 0;
        }
        int origin = this.neuralComponentOrigin(index);
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        if (this.neuralWeightA[index] == 0 && this.neuralWeightB[index] == 0 && this.neuralWeightC[index] == 0 && this.neuralWeightD[index] == 0) {
            return this.isPowered(state, layer, x + Math.max(0, Math.min(3, this.neuralBit[index])) * 2, y);
        }
        int sum = 0;
        if (this.isPowered(state, layer, x, y)) {
            sum += this.neuralWeightA[index];
        }
        if (this.isPowered(state, layer, x + 2, y)) {
            sum += this.neuralWeightB[index];
        }
        if (this.isPowered(state, layer, x + 4, y)) {
            sum += this.neuralWeightC[index];
        }
        if (this.isPowered(state, layer, x + 6, y)) {
            sum += this.neuralWeightD[index];
        }
        return sum > 0;
    }

    /**
     * Shifts each delay gate's register left and puts this tick's input into bit 0, keeping 5
     * bits. The input is power arriving from the left or from above.
     */
    private void updateDelayCounters(boolean[] state) {
        for (int gateCell = 0; gateCell < this.gateCellCount; gateCell++) {
            int i = this.gateCells[gateCell];
            if (this.grid[i] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[i]) != LogicGate.DELAY) {
                continue;
            }
            int layer = layerOf(i);
            int x = xOf(i);
            int y = yOf(i);
            boolean input = this.receivesFrom(state, layer, x, y, x - 1, y) || this.receivesFrom(state, layer, x, y, x, y - 1);
            this.delayGrid[i] = ((this.delayGrid[i] << 1) | (input ? 1 : 0)) & DELAY_MASK;
        }
    }

    /**
     * True when the same-layer source cell is powered and would send power into the target, with
     * gate direction rules applied.
     */
    private boolean receivesFrom(boolean[] state, int layer, int targetX, int targetY, int sourceX, int sourceY) {
        return this.isPoweredConnectableSource(state, layer, sourceX, sourceY, layer, targetX, targetY);
    }

    /**
     * Vias lead only upward: a target layer that is off the grid, or not above the via's own
     * layer, is ignored.
     */
    private int enqueueViaNetwork(boolean[] state, int[] queue, int tail, int sourceIndex) {
        if (this.grid[sourceIndex] != CELL_VIA) {
            return tail;
        }
        int layer = layerOf(sourceIndex);
        int x = xOf(sourceIndex);
        int y = yOf(sourceIndex);
        int targetLayer = this.gridFrequency[sourceIndex];
        if (targetLayer < 0 || targetLayer >= GRID_LAYERS || targetLayer <= layer) {
            return tail;
        }
        return this.enqueueConnectable(state, queue, tail, indexAt(targetLayer, x, y));
    }

    /**
     * Sets poweredGrid directly, outside the flood, and only for wire, block and via neighbours.
     */
    private void powerSignalLineNeighbors(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        this.powerSignalLine(layer, x + 1, y);
        this.powerSignalLine(layer, x - 1, y);
        this.powerSignalLine(layer, x, y + 1);
        this.powerSignalLine(layer, x, y - 1);
    }

    private void powerSignalLine(int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return;
        }
        if (this.grid[index] == CELL_WIRE || this.grid[index] == CELL_BLOCK || this.grid[index] == CELL_VIA) {
            this.poweredGrid[index] = true;
        }
    }

    /**
     * Neighbour checks against the settled poweredGrid: any powered cell here, a connectable
     * source that sends power into this cell in the next method, and a powered signal-line cell or
     * gate further down.
     */
    private boolean hasPoweredNeighbor(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return this.isPowered(layer, x + 1, y)
            || this.isPowered(layer, x - 1, y)
            || this.isPowered(layer, x, y + 1)
            || this.isPowered(layer, x, y - 1);
    }

    private boolean hasPoweredConnectableNeighbor(int index) {
        return this.hasPoweredConnectableNeighbor(this.poweredGrid, index);
    }

    /**
     * Also checks the same x and y on the layers below and above. The cross-layer rule accepts
     * only a via on a lower layer whose target is this cell's layer.
     */
    private boolean hasPoweredConnectableNeighbor(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return this.isPoweredConnectableSource(state, layer, x + 1, y, layer, x, y)
            || this.isPoweredConnectableSource(state, layer, x - 1, y, layer, x, y)
            || this.isPoweredConnectableSource(state, layer, x, y + 1, layer, x, y)
            || this.isPoweredConnectableSource(state, layer, x, y - 1, layer, x, y)
            || this.isPoweredConnectableSource(state, layer - 1, x, y, layer, x, y)
            || this.isPoweredConnectableSource(state, layer + 1, x, y, layer, x, y);
    }

    private boolean hasPoweredSignalLineNeighbor(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return this.isPoweredSignalLine(layer, x + 1, y)
            || this.isPoweredSignalLine(layer, x - 1, y)
            || this.isPoweredSignalLine(layer, x, y + 1)
            || this.isPoweredSignalLine(layer, x, y - 1);
    }

    private boolean isPoweredSignalLine(int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }
        return this.poweredGrid[index] && (this.grid[index] == CELL_GATE || connectsSignalAt(index));
    }

    private boolean isPoweredConnectableSource(int sourceLayer, int sourceX, int sourceY, int targetLayer, int targetX, int targetY) {
        return this.isPoweredConnectableSource(this.poweredGrid, sourceLayer, sourceX, sourceY, targetLayer, targetX, targetY);
    }

    /**
     * Decides whether a powered source cell feeds the target. Across layers, only a via directly
     * below whose target layer is the target's layer counts. On the same layer a gate feeds only
     * in its output directions, a memory gate following its reset state and stored bit, and any
     * other connectable cell feeds every neighbour. Off-grid positions and an unpowered source
     * give false.
     */
    private boolean isPoweredConnectableSource(boolean[] state, int sourceLayer, int sourceX, int sourceY, int targetLayer, int targetX, int targetY) {
        int index = indexAt(sourceLayer, sourceX, sourceY);
        int targetIndex = indexAt(targetLayer, targetX, targetY);
        if (index < 0 || targetIndex < 0) {
            return false;
        }
        if (!state[index]) {
            return false;
        }
        if (sourceLayer != targetLayer) {
            return sourceX == targetX
                && sourceY == targetY
                && targetLayer > sourceLayer
                && this.grid[index] == CELL_VIA
                && this.gridFrequency[index] == targetLayer
                && connectsSignalAt(targetIndex);
        }
        if (this.grid[index] == CELL_GATE) {
            if (LogicGate.byIndex(this.gridFrequency[index]) == LogicGate.MEMORY) {
                boolean fromTop = memoryResetActive(state, sourceLayer, sourceX, sourceY);
                return (targetX == sourceX && targetY == sourceY + 1 && fromTop)
                    || (targetX == sourceX + 1 && targetY == sourceY && this.memoryGrid[index] && !fromTop);
            }
            return gateEmitsTo(this.gridFrequency[index], sourceX, sourceY, targetX, targetY);
        }
        return connectsSignalAt(index);
    }

    /**
     * Output directions of each gate type; these must match the switch in enqueueGateOutputs so
     * the flood and the neighbour checks agree.
     */
    private static boolean gateEmitsTo(int gateIndex, int sourceX, int sourceY, int targetX, int targetY) {
        return switch (LogicGate.byIndex(gateIndex)) {
            case NOT -> targetX == sourceX + 1 && targetY == sourceY;
            case DIODE_RIGHT -> targetX == sourceX + 1 && targetY == sourceY;
            case DIODE_LEFT -> targetX == sourceX - 1 && targetY == sourceY;
            case DIODE_DOWN -> targetX == sourceX && targetY == sourceY + 1;
            case DIODE_UP -> targetX == sourceX && targetY == sourceY - 1;
            default -> (targetX == sourceX + 1 && targetY == sourceY)
                || (targetX == sourceX && targetY == sourceY + 1);
        };
    }

    private boolean isPoweredConnectable(int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }
        return this.poweredGrid[index] && connectsSignalAt(index);
    }

    /**
     * Component cells carry a signal only in their connecting roles: BCD inputs and outputs,
     * number-decoder inputs, outputs and reset, and monitor and speaker inputs. Gates, empty cells
     * and redstone-frequency inputs do not carry one. Because reset is role 0, a number-decoder
     * cell with a non-component meta also counts as connectable.
     */
    private boolean connectsSignalAt(int index) {
        if (this.grid[index] == CELL_BCD) {
            return isBcdInputMeta(this.gridFrequency[index]) || isBcdOutputMeta(this.gridFrequency[index]);
        }
        if (this.grid[index] == CELL_NUMBER_DECODE) {
            int role = componentRole(this.gridFrequency[index]);
            return role == ROLE_NUMBER_INPUT || role == ROLE_NUMBER_OUTPUT || role == ROLE_NUMBER_RESET;
        }
        if (this.grid[index] == CELL_MONITOR_INPUT) {
            return isMonitorInputMeta(this.gridFrequency[index]) || isMonitorSectionInputMeta(this.gridFrequency[index]);
        }
        if (this.grid[index] == CELL_SPEAKER_INPUT) {
            return isSpeakerInputMeta(this.gridFrequency[index]);
        }
        if (this.grid[index] == CELL_MONITOR_SECTION_INPUT) {
            return isMonitorSectionInputMeta(this.gridFrequency[index]);
        }
        return connectsSignal(this.grid[index]);
    }

    private static boolean connectsSignal(int cell) {
        return cell == CELL_WIRE || cell == CELL_BLOCK || cell == CELL_INPUT || cell == CELL_OUTPUT || cell == CELL_FREQUENCY_INPUT_OUTPUT || cell == CELL_VIA;
    }

    private int redstoneFrequencyAt(int index) {
        return redstoneFrequencyFromMeta(this.gridFrequency[index]);
    }

    private int redstoneSignalAt(int index) {
        return redstoneSignalFromMeta(this.gridFrequency[index]);
    }

    // Packs frequency and signal strength as frequency * 16 + strength
    public static int redstoneFrequencyMeta(int frequency, int signalStrength) {
        // Example: frequency 7 with strength 12 gives 7 * 16 + 12 = 124. Out-of-range inputs are
        // clamped first, so the largest meta is 1615.
        return clampFrequency(frequency) * 16 + clampRedstoneSignal(signalStrength);
    }

    /**
     * Inverse of redstoneFrequencyMeta: 124 / 16 = 7. A meta below 16 decodes to frequency 1
     * rather than 0.
     */
    public static int redstoneFrequencyFromMeta(int meta) {
        int frequency = meta / 16;
        return clampFrequency(frequency <= 0 ? 1 : frequency);
    }

    /**
     * 124 % 16 = 12. A negative meta gives a negative remainder, which the clamp turns into 0.
     */
    public static int redstoneSignalFromMeta(int meta) {
        return clampRedstoneSignal(meta % 16);
    }

    private boolean isPowered(int layer, int x, int y) {
        return this.isPowered(this.poweredGrid, layer, x, y);
    }

    private boolean isPowered(boolean[] state, int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }
        return state[index];
    }

    /**
     * Group 0, the value non-wireless cells get, is treated as group 1; larger values are clamped
     * to 50.
     */
    private int groupAt(int index) {
        int group = this.gridGroup[index];
        return group <= 0 ? 1 : clampGroup(group);
    }

    private static int layerOf(int index) {
        return index / LAYER_SIZE;
    }

    private static int xOf(int index) {
        return (index % LAYER_SIZE) % GRID_WIDTH;
    }

    private static int yOf(int index) {
        return (index % LAYER_SIZE) / GRID_WIDTH;
    }

    /**
     * Returns -1 for any position off the grid, and every caller treats that as nothing there;
     * this is how grid edges and the lowest and highest layers are handled. Example: layer 1, x 3,
     * y 2 gives 576 + 64 + 3 = 643.
     */
    private static int indexAt(int layer, int x, int y) {
        if (layer < 0 || layer >= GRID_LAYERS || x < 0 || y < 0 || x >= GRID_WIDTH || y >= GRID_HEIGHT) {
            return -1;
        }
        return layer * LAYER_SIZE + y * GRID_WIDTH + x;
    }

    /**
     * Steps through the 13 gate types, wrapping 12 back to 0. It only marks the block entity for
     * saving, without a client update.
     */
    public void cycleGate() {
        gateIndex = Math.floorMod(gateIndex + 1, LogicGate.values().length);
        setChanged();
    }

    /**
     * floorMod wraps any integer into the gate list; unlike cycleGate, this setter also syncs
     * clients.
     */
    public void setGateIndex(int gateIndex) {
        this.gateIndex = Math.floorMod(gateIndex, LogicGate.values().length);
        markCircuitChanged();
    }

    public void setDecoderBits(int bits) {
        this.decoderBits = clampBits(bits);
        this.markCircuitChanged();
    }

    /**
     * Width for the next BCD or number decoder placed; decoders already on the grid keep their own
     * width.
     */
    public void changeDecoderBits(int delta) {
        this.decoderBits = clampBits(this.decoderBits + delta);
        this.markCircuitChanged();
    }

    public void changeFrequency(int delta) {
        this.placementFrequency = clampFrequency(this.placementFrequency + delta);
        this.markCircuitChanged();
    }

    /**
     * setOutputFrequency and setPlacementFrequency both write placementFrequency, which the next
     * placed wireless cell takes.
     */
    public void setOutputFrequency(int frequency) {
        this.placementFrequency = clampFrequency(frequency);
        this.markCircuitChanged();
    }

    public void setPlacementFrequency(int frequency) {
        this.placementFrequency = clampFrequency(frequency);
        this.markCircuitChanged();
    }

    public void setPlacementGroup(int group) {
        this.placementGroup = clampGroup(group);
        this.markCircuitChanged();
    }

    /**
     * Each of these clamps its menu setting to -8..8 and writes it into the matching input weight
     * of the edited bit's gates in the active neural network, if there is one.
     */
    public void changeNeuralWeightA(int delta) {
        this.neuralWeightASetting = clampNeuralWeight(this.neuralWeightASetting + delta);
        this.applyNeuralWeight(0, this.neuralWeightASetting);
        this.markCircuitChanged();
    }

    public void changeNeuralWeightB(int delta) {
        this.neuralWeightBSetting = clampNeuralWeight(this.neuralWeightBSetting + delta);
        this.applyNeuralWeight(1, this.neuralWeightBSetting);
        this.markCircuitChanged();
    }

    public void changeNeuralWeightC(int delta) {
        this.neuralWeightCSetting = clampNeuralWeight(this.neuralWeightCSetting + delta);
        this.applyNeuralWeight(2, this.neuralWeightCSetting);
        this.markCircuitChanged();
    }

    public void changeNeuralWeightD(int delta) {
        this.neuralWeightDSetting = clampNeuralWeight(this.neuralWeightDSetting + delta);
        this.applyNeuralWeight(3, this.neuralWeightDSetting);
        this.markCircuitChanged();
    }

    /**
     * Sets all four weights to weight A's setting plus delta, so B, C and D lose their own values;
     * e.g. A = 3, B = -2 and a delta of 1 leave all four at 4.
     */
    public void changeNeuralWeight(int delta) {
        int value = clampNeuralWeight(this.neuralWeightASetting + delta);
        this.neuralWeightASetting = value;
        this.neuralWeightBSetting = value;
        this.neuralWeightCSetting = value;
        this.neuralWeightDSetting = value;
        for (int inputBit = 0; inputBit < 4; inputBit++) {
            this.applyNeuralWeight(inputBit, value);
        }
        this.markCircuitChanged();
    }

    /**
     * Selects, within 0..3, which output bit's gates weight edits apply to, and loads that gate's
     * weights into the four settings so the menu shows them.
     */
    public void changeNeuralEditBit(int delta) {
        this.neuralEditBitSetting = Math.max(0, Math.min(3, this.neuralEditBitSetting + delta));
        this.loadNeuralWeightSettingsFromEditedBit();
        this.markCircuitChanged();
    }

    /**
     * The active network is the first neural network, in grid order, whose input row has any
     * powered cell. With none, edits change only the menu settings.
     */
    private void applyNeuralWeight(int inputBit, int value) {
        int targetOrigin = this.activeNeuralOrigin();
        if (targetOrigin < 0) {
            return;
        }
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[i]) != LogicGate.NEURAL) {
                continue;
            }
            if (this.neuralComponentOrigin(i) != targetOrigin || this.neuralBit[i] != this.neuralEditBitSetting) {
                continue;
            }
            switch (inputBit) {
                case 0 -> this.neuralWeightA[i] = value;
                case 1 -> this.neuralWeightB[i] = value;
                case 2 -> this.neuralWeightC[i] = value;
                case 3 -> this.neuralWeightD[i] = value;
                default -> {
                }
            }
        }
    }

    /**
     * Copies the first matching gate's weights into the settings. With no active network it takes
     * the first neural gate anywhere that has the edited bit; with no match at all the settings
     * stay as they were.
     */
    private void loadNeuralWeightSettingsFromEditedBit() {
        int targetOrigin = this.activeNeuralOrigin();
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[i]) != LogicGate.NEURAL) {
                continue;
            }
            if ((targetOrigin < 0 || this.neuralComponentOrigin(i) == targetOrigin) && this.neuralBit[i] == this.neuralEditBitSetting) {
                this.neuralWeightASetting = this.neuralWeightA[i];
                this.neuralWeightBSetting = this.neuralWeightB[i];
                this.neuralWeightCSetting = this.neuralWeightC[i];
                this.neuralWeightDSetting = this.neuralWeightD[i];
                return;
            }
        }
    }

    public void changeNeuralInput(int delta) {
        this.neuralInputSetting = clampNibble(this.neuralInputSetting + delta);
        this.markCircuitChanged();
    }

    public void changeNeuralTarget(int delta) {
        this.neuralTargetSetting = clampNibble(this.neuralTargetSetting + delta);
        this.markCircuitChanged();
    }

    /**
     * Teaches the active neural network the current input pattern, with neuralTargetSetting as the
     * answer: bit k of the target goes to the gate whose neuralBit is k. The grid is solved first
     * so the pattern is current. Each gate records the answer in its lookup table, which then
     * decides its output for that pattern. It also nudges its weights by the error (+1 or -1) on
     * each powered input, which affects only patterns never taught.
     */
    public void trainNeuralGates() {
        if (this.level != null) {
            // Snapshots the grid as serverTick does, so digits that rose last tick are not appended
            // again, and puts the delay registers back so they shift only once per tick.
            System.arraycopy(this.poweredGrid, 0, this.previousPoweredGrid, 0, GRID_SIZE);
            System.arraycopy(this.delayGrid, 0, this.previousDelayGrid, 0, GRID_SIZE);
            this.calculateGrid(this.level);
            System.arraycopy(this.previousDelayGrid, 0, this.delayGrid, 0, GRID_SIZE);
        }
        int targetOrigin = this.activeNeuralOrigin();
        if (targetOrigin < 0) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[i]) != LogicGate.NEURAL || this.neuralComponentOrigin(i) != targetOrigin) {
                continue;
            }
            int outputBit = Math.max(0, Math.min(3, this.neuralBit[i]));
            this.neuralTarget[i] = this.neuralTargetSetting;
            int inputPattern = this.neuralInputPattern(this.poweredGrid, i);
            // Example: target 5 (binary 0101) makes the gates for bits 0 and 2 expect on and those
            // for bits 1 and 3 expect off. Input pattern 3 sets bit 8 (1 << 3) of the known mask.
            boolean expected = (this.neuralTargetSetting & (1 << outputBit)) != 0;
            int patternMask = 1 << inputPattern;
            this.neuralKnownMask[i] |= patternMask;
            if (expected) {
                this.neuralOutputMask[i] |= patternMask;
            } else {
                this.neuralOutputMask[i] &= ~patternMask;
            }
            changed = true;
            // Weighted sum over the pattern bits, the same as neuralOutput's weighted case.
            int sum = 0;
            if ((inputPattern & 1) != 0) {
                sum += this.neuralWeightA[i];
            }
            if ((inputPattern & 2) != 0) {
                sum += this.neuralWeightB[i];
            }
            if ((inputPattern & 4) != 0) {
                sum += this.neuralWeightC[i];
            }
            if ((inputPattern & 8) != 0) {
                sum += this.neuralWeightD[i];
            }
            boolean actual = sum > 0;
            int error = (expected ? 1 : 0) - (actual ? 1 : 0);
            if (error != 0) {
                if ((inputPattern & 1) != 0) {
                    this.neuralWeightA[i] = clampNeuralWeight(this.neuralWeightA[i] + error);
                    changed = true;
                }
                if ((inputPattern & 2) != 0) {
                    this.neuralWeightB[i] = clampNeuralWeight(this.neuralWeightB[i] + error);
                    changed = true;
                }
                if ((inputPattern & 4) != 0) {
                    this.neuralWeightC[i] = clampNeuralWeight(this.neuralWeightC[i] + error);
                    changed = true;
                }
                if ((inputPattern & 8) != 0) {
                    this.neuralWeightD[i] = clampNeuralWeight(this.neuralWeightD[i] + error);
                    changed = true;
                }
                if (inputPattern == 0 && expected) {
                    this.neuralWeightA[i] = clampNeuralWeight(this.neuralWeightA[i] + 1);
                    this.neuralWeightB[i] = clampNeuralWeight(this.neuralWeightB[i] + 1);
                    this.neuralWeightC[i] = clampNeuralWeight(this.neuralWeightC[i] + 1);
                    this.neuralWeightD[i] = clampNeuralWeight(this.neuralWeightD[i] + 1);
                    changed = true;
                }
            }
        }
        if (changed) {
            this.markCircuitChanged();
        }
    }

    /**
     * Input pattern of a network: bit k is set when the origin-row cell at x + 2k is powered, so
     * the four inputs give a value in 0..15. All gates of one network share the origin and so see
     * the same pattern.
     */
    private int neuralInputPattern(boolean[] state, int index) {
        int origin = this.neuralComponentOrigin(index);
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int pattern = 0;
        if (this.isPowered(state, layer, x, y)) {
            pattern |= 1;
        }
        if (this.isPowered(state, layer, x + 2, y)) {
            pattern |= 2;
        }
        if (this.isPowered(state, layer, x + 4, y)) {
            pattern |= 4;
        }
        if (this.isPowered(state, layer, x + 6, y)) {
            pattern |= 8;
        }
        return pattern;
    }

    /**
     * Scans in index order and returns the origin of the first neural gate whose pattern is
     * non-zero, or -1.
     */
    private int activeNeuralOrigin() {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] == CELL_GATE
                && LogicGate.byIndex(this.gridFrequency[i]) == LogicGate.NEURAL
                && this.neuralInputPattern(this.poweredGrid, i) != 0) {
                return this.neuralComponentOrigin(i);
            }
        }
        return -1;
    }

    /**
     * A stored origin of -1 makes the gate its own origin.
     */
    private int neuralComponentOrigin(int index) {
        return this.neuralOrigin[index] >= 0 ? this.neuralOrigin[index] : index;
    }

    /**
     * Both input-frequency setters write placementFrequency and only mark the entity for saving,
     * without a client update.
     */
    public void setInputFrequencyA(int frequency) {
        this.placementFrequency = clampFrequency(frequency);
        this.setChanged();
    }

    public void setInputFrequencyB(int frequency) {
        this.placementFrequency = clampFrequency(frequency);
        this.setChanged();
    }

    /**
     * The 1..100 range matches the frequency slots of inputSourceCounts and the 100 count slots in
     * ContainerData.
     */
    private static int clampFrequency(int frequency) {
        return Math.max(1, Math.min(100, frequency));
    }

    private static int clampRedstoneSignal(int signal) {
        return Math.max(0, Math.min(15, signal));
    }

    private static int clampGroup(int group) {
        return Math.max(1, Math.min(50, group));
    }

    private static int clampBits(int bits) {
        return Math.max(1, Math.min(MAX_DECODER_BITS, bits));
    }

    private static int clampNeuralWeight(int weight) {
        return Math.max(-8, Math.min(8, weight));
    }

    private static int clampNibble(int value) {
        return Math.max(0, Math.min(15, value));
    }

    private static int clampLayer(int layer) {
        return Math.max(0, Math.min(GRID_LAYERS - 1, layer));
    }

    /**
     * Only marks the entity for saving; the menu's per-layer slots follow menuLayer through
     * ContainerData.
     */
    public void setMenuLayer(int layer) {
        this.menuLayer = clampLayer(layer);
        this.setChanged();
    }

    public void changeViaTargetLayer(int delta) {
        this.viaTargetLayer = clampLayer(this.viaTargetLayer + delta);
        this.markCircuitChanged();
    }

    /**
     * Places one cell type at index. Multi-cell types go to their placers, which build the whole
     * component with index as its origin; a neural gate expands into a four-column network and a
     * via picks its target layer. Everything else goes through setSingleGridCell. Indices off the
     * grid are ignored, and a placer whose layout does not fit leaves the grid unchanged, though
     * clients are still synced.
     */
    public void setGridCell(int index, int cell) {
        if (index < 0 || index >= GRID_SIZE) {
            return;
        }
        if (cell == CELL_BCD) {
            this.placeBcdDecoder(index, this.decoderBits);
            this.markCircuitChanged();
            return;
        }
        if (cell == CELL_NUMBER_DECODE) {
            this.placeNumberDecode(index, this.decoderBits);
            this.markCircuitChanged();
            return;
        }
        if (cell == CELL_MONITOR_INPUT) {
            this.placeMonitorInput(index);
            this.markCircuitChanged();
            return;
        }
        if (cell == CELL_SPEAKER_INPUT) {
            this.placeSpeakerInput(index);
            this.markCircuitChanged();
            return;
        }
        if (cell == CELL_MONITOR_SECTION_INPUT) {
            this.placeMonitorSectionInput(index);
            this.markCircuitChanged();
            return;
        }
        if (cell == CELL_GATE && LogicGate.byIndex(this.gateIndex) == LogicGate.NEURAL) {
            this.placeNeuralNetwork(index);
            this.markCircuitChanged();
            return;
        }
        if (cell == CELL_VIA) {
            this.placeLayerVia(index);
            this.markCircuitChanged();
            return;
        }
        this.setSingleGridCell(index, cell);
        this.markCircuitChanged();
    }

    /**
     * Places a redstone-frequency input with an explicit group, frequency and strength, replacing
     * the defaults setSingleGridCell stamped: the placement group and frequency, with strength 15.
     */
    public void setRedstoneFrequencyInputCell(int index, int group, int frequency, int signalStrength) {
        if (index < 0 || index >= GRID_SIZE) {
            return;
        }
        this.setSingleGridCell(index, CELL_REDSTONE_FREQUENCY_INPUT);
        this.gridFrequency[index] = redstoneFrequencyMeta(frequency, signalStrength);
        this.gridGroup[index] = clampGroup(group);
        this.markCircuitChanged();
    }

    /**
     * The target is viaTargetLayer when it lies above the via's layer, otherwise the next layer
     * up. On the top layer the target equals the via's own layer, which enqueueViaNetwork ignores.
     * Example: on layer 3 with viaTargetLayer 1, the via leads to layer 4.
     */
    private void placeLayerVia(int index) {
        int layer = layerOf(index);
        int targetLayer = this.viaTargetLayer <= layer ? (layer < GRID_LAYERS - 1 ? layer + 1 : layer) : this.viaTargetLayer;
        this.setViaCell(index, targetLayer);
    }

    private void setViaCell(int index, int targetLayer) {
        this.setSingleGridCell(index, CELL_VIA);
        this.gridFrequency[index] = clampLayer(targetLayer);
    }

    /**
     * Overwrites one cell and resets everything stored for it to suit the new type: parameter,
     * group, memory and delay state, neural data and decoder value. It leaves the other cells of
     * any component this cell belonged to in place. It also marks the cache dirty and switches off
     * load-time layout normalization.
     */
    private void setSingleGridCell(int index, int cell) {
        this.grid[index] = Math.max(CELL_EMPTY, Math.min(CELL_REDSTONE_FREQUENCY_INPUT, cell));
        this.gridFrequency[index] = switch (this.grid[index]) {
            case CELL_INPUT, CELL_OUTPUT, CELL_FREQUENCY_INPUT_OUTPUT -> this.placementFrequency;
            case CELL_REDSTONE_FREQUENCY_INPUT -> redstoneFrequencyMeta(this.placementFrequency, 15);
            case CELL_GATE -> this.gateIndex;
            default -> 0;
        };
        this.gridGroup[index] = switch (this.grid[index]) {
            case CELL_INPUT, CELL_OUTPUT, CELL_FREQUENCY_INPUT_OUTPUT, CELL_REDSTONE_FREQUENCY_INPUT -> this.placementGroup;
            default -> 0;
        };
        // Placing a memory gate over a memory gate keeps its stored bit, and any other placement
        // clears it; delay registers follow the same rule.
        if (this.grid[index] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[index]) != LogicGate.MEMORY) {
            this.memoryGrid[index] = false;
        }
        if (this.grid[index] != CELL_GATE || LogicGate.byIndex(this.gridFrequency[index]) != LogicGate.DELAY) {
            this.delayGrid[index] = 0;
        }
        if (this.grid[index] == CELL_GATE && LogicGate.byIndex(this.gridFrequency[index]) == LogicGate.NEURAL) {
            // A new neural gate takes the current weight and target settings, is its own network
            // origin with bit 0, and starts with an empty lookup table.
            this.neuralWeightA[index] = this.neuralWeightASetting;
            this.neuralWeightB[index] = this.neuralWeightBSetting;
            this.neuralWeightC[index] = this.neuralWeightCSetting;
            this.neuralWeightD[index] = this.neuralWeightDSetting;
            this.neuralTarget[index] = this.neuralTargetSetting;
            this.neuralOrigin[index] = index;
            this.neuralBit[index] = 0;
            this.neuralKnownMask[index] = 0;
            this.neuralOutputMask[index] = 0;
        } else {
            this.neuralWeightA[index] = 0;
            this.neuralWeightB[index] = 0;
            this.neuralWeightC[index] = 0;
            this.neuralWeightD[index] = 0;
            this.neuralTarget[index] = 0;
            this.neuralOrigin[index] = -1;
            this.neuralBit[index] = 0;
            this.neuralKnownMask[index] = 0;
            this.neuralOutputMask[index] = 0;
        }
        if (this.grid[index] != CELL_NUMBER_DECODE) {
            this.numberDecodeValue[index] = 0;
            this.numberDecodePulseCounts[index] = 0;
        }
        this.componentCacheDirty = true;
        this.legacyBcdNormalized = true;
    }

    /**
     * Lays out a BCD decoder with input bit k at (x + 2k, y) and output bit k at (x + 2k, y + 2),
     * leaving empty columns between. Example: 4 input bits need 8 output bits, so the layout is 15
     * wide and 3 high, and nothing is placed if it would cross the grid edge. Only grid and
     * gridFrequency are written, over whatever was there.
     */
    private void placeBcdDecoder(int origin, int bits) {
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int outputBits = bcdOutputBitsForInputBits(bits);
        int width = Math.max(bits, outputBits) * 2 - 1;
        int height = 3;
        if (x + width > GRID_WIDTH || y + height > GRID_HEIGHT) {
            return;
        }
        for (int bit = 0; bit < bits; bit++) {
            int input = indexAt(layer, x + bit * 2, y);
            this.grid[input] = CELL_BCD;
            this.gridFrequency[input] = componentMeta(origin, ROLE_BCD_INPUT, bit);
        }
        for (int bit = 0; bit < outputBits; bit++) {
            int out = indexAt(layer, x + bit * 2, y + 2);
            this.grid[out] = CELL_BCD;
            this.gridFrequency[out] = componentMeta(origin, ROLE_BCD_OUTPUT, bit);
        }
        this.componentCacheDirty = true;
        this.legacyBcdNormalized = true;
    }

    /**
     * Lays out a number decoder: digit inputs 0..9 on even columns x..x+18 of row y, reset at (x +
     * 21, y + 1) and binary outputs on even columns of row y + 2. The width is at least 22 so the
     * reset fits, and with 12 bits it is 23, the last output at x + 22. Old number-decoder cells
     * around the origin are cleared first, and the latched value starts at 0.
     */
    private void placeNumberDecode(int origin, int bits) {
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int outputBits = clampBits(bits);
        int width = Math.max(22, outputBits * 2 - 1);
        int height = 3;
        if (x + width > GRID_WIDTH || y + height > GRID_HEIGHT) {
            return;
        }
        this.clearNumberDecodeArea(origin, outputBits);
        for (int input = 0; input < 10; input++) {
            int inputCell = indexAt(layer, x + input * 2, y);
            this.grid[inputCell] = CELL_NUMBER_DECODE;
            this.gridFrequency[inputCell] = componentMeta(origin, ROLE_NUMBER_INPUT, input);
            this.numberDecodePulseCounts[inputCell] = 0;
        }
        int reset = indexAt(layer, x + 21, y + 1);
        this.grid[reset] = CELL_NUMBER_DECODE;
        this.gridFrequency[reset] = componentMeta(origin, ROLE_NUMBER_RESET, 0);
        for (int bit = 0; bit < outputBits; bit++) {
            int outputCell = indexAt(layer, x + bit * 2, y + 2);
            this.grid[outputCell] = CELL_NUMBER_DECODE;
            this.gridFrequency[outputCell] = componentMeta(origin, ROLE_NUMBER_OUTPUT, bit);
        }
        this.numberDecodeValue[origin] = 0;
        this.componentCacheDirty = true;
        this.legacyBcdNormalized = true;
    }

    /**
     * Clears only CELL_NUMBER_DECODE cells in rows y - 1 to y + 4 and columns x - 2 to x + width -
     * 1, where width is the larger of 24 and bits * 2 + 4. Other cell types in that area are left
     * alone.
     */
    private void clearNumberDecodeArea(int origin, int bits) {
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int width = Math.max(24, clampBits(bits) * 2 + 4);
        int height = 5;
        for (int dy = -1; dy < height; dy++) {
            for (int dx = -2; dx < width; dx++) {
                this.clearNumberDecodeCell(indexAt(layer, x + dx, y + dy));
            }
        }
        this.componentCacheDirty = true;
    }

    private void clearNumberDecodeCell(int index) {
        if (index < 0 || this.grid[index] != CELL_NUMBER_DECODE) {
            return;
        }
        this.grid[index] = CELL_EMPTY;
        this.gridFrequency[index] = 0;
        this.gridGroup[index] = 0;
        this.numberDecodeValue[index] = 0;
        this.numberDecodePulseCounts[index] = 0;
    }

    /**
     * Runs once after loading. Each BCD decoder is cleared and placed again from its origin, with
     * as many bits as its highest input index; each number decoder is rebuilt likewise from its
     * output count, or decoderBits when it has none. If a rebuilt BCD layout does not fit,
     * placeBcdDecoder returns early and that decoder stays cleared.
     */
    private void normalizeLegacyBcdLayouts() {
        if (this.legacyBcdNormalized) {
            return;
        }
        boolean[] normalized = new boolean[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            int meta = this.gridFrequency[i];
            if (this.grid[i] != CELL_BCD || !isBcdInputMeta(meta)) {
                continue;
            }
            int origin = componentOrigin(meta);
            if (origin < 0 || origin >= GRID_SIZE || normalized[origin]) {
                continue;
            }
            int bits = this.bcdBitsForOrigin(origin);
            if (bits > 0) {
                normalized[origin] = true;
                this.clearComponent(origin, CELL_BCD);
                this.placeBcdDecoder(origin, bits);
            }
        }
        for (int i = 0; i < GRID_SIZE; i++) {
            int meta = this.gridFrequency[i];
            if (this.grid[i] != CELL_NUMBER_DECODE || !isNumberDecodeInputMeta(meta)) {
                continue;
            }
            int origin = componentOrigin(meta);
            if (origin < 0 || origin >= GRID_SIZE || normalized[origin]) {
                continue;
            }
            int bits = this.numberDecodeBitsForOrigin(origin);
            if (bits <= 0) {
                bits = this.decoderBits;
            }
            normalized[origin] = true;
            // Clearing and placing zero the latched value, so it is put back afterwards.
            int latchedValue = this.numberDecodeValue[origin];
            this.clearNumberDecodeArea(origin, bits);
            this.placeNumberDecode(origin, bits);
            this.numberDecodeValue[origin] = latchedValue;
        }
        this.legacyBcdNormalized = true;
        this.componentCacheDirty = true;
    }

    /**
     * Empties every cell of the given type whose meta names this origin, wherever it lies on the
     * grid.
     */
    private void clearComponent(int origin, int cellType) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.grid[i] == cellType && componentOrigin(this.gridFrequency[i]) == origin) {
                this.grid[i] = CELL_EMPTY;
                this.gridFrequency[i] = 0;
                this.gridGroup[i] = 0;
                this.numberDecodeValue[i] = 0;
                this.numberDecodePulseCounts[i] = 0;
            }
        }
        this.componentCacheDirty = true;
    }

    /**
     * Monitor component on one row: eight main input bits at x..x+14 and five section bits at
     * x+18..x+26, all typed CELL_MONITOR_INPUT under the same origin. The last section bit must be
     * on the grid, so x may be at most 5; no row check is needed since only row y is used.
     */
    private void placeMonitorInput(int origin) {
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int sectionStartX = x + 16 + 2;
        int lastSectionX = sectionStartX + 8;
        if (lastSectionX >= GRID_WIDTH) {
            return;
        }
        for (int bit = 0; bit < 8; bit++) {
            int input = indexAt(layer, x + bit * 2, y);
            this.grid[input] = CELL_MONITOR_INPUT;
            this.gridFrequency[input] = componentMeta(origin, ROLE_MONITOR_INPUT, bit);
        }
        for (int bit = 0; bit < 5; bit++) {
            int input = indexAt(layer, sectionStartX + bit * 2, y);
            this.grid[input] = CELL_MONITOR_INPUT;
            this.gridFrequency[input] = componentMeta(origin, ROLE_MONITOR_SECTION_INPUT, bit);
        }
        this.componentCacheDirty = true;
    }

    /**
     * A standalone section input is five bits wide (9 columns); a speaker input is six bits wide
     * (11 columns).
     */
    private void placeMonitorSectionInput(int origin) {
        this.placeCodeInput(origin, CELL_MONITOR_SECTION_INPUT, ROLE_MONITOR_SECTION_INPUT, 5);
    }

    private void placeSpeakerInput(int origin) {
        this.placeCodeInput(origin, CELL_SPEAKER_INPUT, ROLE_SPEAKER_INPUT, 6);
    }

    /**
     * Builds a neural network from the origin: for each bit 0..3, an input wire at (x + 2 * bit,
     * y), a neural gate below it and an output wire below that, so 7 wide and 3 high.
     * setSingleGridCell stamps the current gate index, which setGridCell checked is NEURAL, so the
     * new gates take the weight settings. Origin and bit are then set so the four gates act as one
     * network.
     */
    private void placeNeuralNetwork(int origin) {
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        if (x + 7 > GRID_WIDTH || y + 3 > GRID_HEIGHT) {
            return;
        }
        for (int bit = 0; bit < 4; bit++) {
            int bitX = x + bit * 2;
            this.setSingleGridCell(indexAt(layer, bitX, y), CELL_WIRE);
            int gate = indexAt(layer, bitX, y + 1);
            this.setSingleGridCell(gate, CELL_GATE);
            this.neuralOrigin[gate] = origin;
            this.neuralBit[gate] = bit;
            this.setSingleGridCell(indexAt(layer, bitX, y + 2), CELL_WIRE);
        }
    }

    /**
     * Writes bits cells on row y, on every other column from the origin. No row check is needed
     * because the origin row is already on the grid.
     */
    private void placeCodeInput(int origin, int cellType, int role, int bits) {
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int width = bits * 2 - 1;
        if (x + width > GRID_WIDTH) {
            return;
        }
        for (int bit = 0; bit < bits; bit++) {
            int input = indexAt(layer, x + bit * 2, y);
            this.grid[input] = cellType;
            this.gridFrequency[input] = componentMeta(origin, role, bit);
        }
        this.componentCacheDirty = true;
    }

    /**
     * Gathers monitor codes from powered input bits. For each origin, main bits and section bits
     * are packed separately, bit k as 1 << k, so main bits 0 and 3 powered give 9. An origin with
     * both kinds adds its main and section codes when any of its bits is powered, and one with
     * only section bits adds just its section code. If no origin with both kinds has a powered
     * bit, this box's monitor entry is removed; otherwise codes go out in origin order and the
     * first is firstCode.
     */
    private void publishMonitorInput(Level level) {
        this.ensureComponentCache();
        int bestBits = 0;
        int firstCode = 0;
        int[] codes = new int[GRID_SIZE];
        int codeCount = 0;
        int[] sectionCodes = new int[GRID_SIZE];
        int sectionCodeCount = 0;
        Arrays.fill(this.publishBitsByOrigin, 0);
        Arrays.fill(this.publishCodeByOrigin, 0);
        Arrays.fill(this.publishPoweredByOrigin, false);
        Arrays.fill(this.publishSectionBitsByOrigin, 0);
        Arrays.fill(this.publishSectionCodeByOrigin, 0);
        Arrays.fill(this.publishSectionPoweredByOrigin, false);
        for (int componentIndex = 0; componentIndex < this.componentCellCount; componentIndex++) {
            int i = this.componentCells[componentIndex];
            int meta = this.gridFrequency[i];
            int role = componentRole(meta);
            if (this.grid[i] == CELL_MONITOR_INPUT && role == ROLE_MONITOR_INPUT) {
                int origin = componentOrigin(meta);
                int bit = componentIndex(meta);
                this.publishBitsByOrigin[origin] = Math.max(this.publishBitsByOrigin[origin], bit + 1);
                if (this.poweredGrid[i]) {
                    this.publishPoweredByOrigin[origin] = true;
                    this.publishCodeByOrigin[origin] |= 1 << bit;
                }
            } else if ((this.grid[i] == CELL_MONITOR_INPUT || this.grid[i] == CELL_MONITOR_SECTION_INPUT) && role == ROLE_MONITOR_SECTION_INPUT) {
                int origin = componentOrigin(meta);
                int bit = componentIndex(meta);
                this.publishSectionBitsByOrigin[origin] = Math.max(this.publishSectionBitsByOrigin[origin], bit + 1);
                if (this.poweredGrid[i]) {
                    this.publishSectionPoweredByOrigin[origin] = true;
                    this.publishSectionCodeByOrigin[origin] |= 1 << bit;
                }
            }
        }
        for (int origin = 0; origin < GRID_SIZE; origin++) {
            boolean hasMainInput = this.publishBitsByOrigin[origin] > 0;
            boolean hasSectionInput = this.publishSectionBitsByOrigin[origin] > 0;
            boolean hasAnySignal = this.publishPoweredByOrigin[origin] || this.publishSectionPoweredByOrigin[origin];
            if (hasMainInput && hasSectionInput) {
                bestBits = Math.max(bestBits, Math.max(this.publishBitsByOrigin[origin], this.publishSectionBitsByOrigin[origin]));
                if (hasAnySignal) {
                    if (codeCount == 0) {
                        firstCode = this.publishCodeByOrigin[origin];
                    }
                    codes[codeCount++] = this.publishCodeByOrigin[origin];
                    sectionCodes[sectionCodeCount++] = this.publishSectionCodeByOrigin[origin];
                }
                continue;
            }
            if (hasSectionInput) {
                bestBits = Math.max(bestBits, this.publishSectionBitsByOrigin[origin]);
                if (this.publishSectionPoweredByOrigin[origin]) {
                    sectionCodes[sectionCodeCount++] = this.publishSectionCodeByOrigin[origin];
                }
            }
        }
        if (bestBits <= 0 || codeCount <= 0) {
            WirelessCircuitNetwork.removeMonitorInput(level, this.worldPosition);
            return;
        }
        WirelessCircuitNetwork.setMonitorInput(level, this.worldPosition, bestBits, firstCode, Arrays.copyOf(codes, codeCount), Arrays.copyOf(sectionCodes, sectionCodeCount));
    }

    /**
     * Speaker inputs are gathered the same way: each origin's powered bits form a code, e.g. bits
     * 0 and 2 give 5. Origins with no powered bit are skipped, and with none at all this box's
     * speaker entry is removed.
     */
    private void publishSpeakerInput(Level level) {
        this.ensureComponentCache();
        int bestBits = 0;
        int firstCode = 0;
        int[] codes = new int[GRID_SIZE];
        int codeCount = 0;
        Arrays.fill(this.publishBitsByOrigin, 0);
        Arrays.fill(this.publishCodeByOrigin, 0);
        Arrays.fill(this.publishPoweredByOrigin, false);
        for (int componentIndex = 0; componentIndex < this.componentCellCount; componentIndex++) {
            int i = this.componentCells[componentIndex];
            int meta = this.gridFrequency[i];
            if (this.grid[i] != CELL_SPEAKER_INPUT || componentRole(meta) != ROLE_SPEAKER_INPUT) {
                continue;
            }
            int origin = componentOrigin(meta);
            int bit = componentIndex(meta);
            this.publishBitsByOrigin[origin] = Math.max(this.publishBitsByOrigin[origin], bit + 1);
            if (this.poweredGrid[i]) {
                this.publishPoweredByOrigin[origin] = true;
                this.publishCodeByOrigin[origin] |= 1 << bit;
            }
        }
        for (int origin = 0; origin < GRID_SIZE; origin++) {
            if (this.publishBitsByOrigin[origin] > 0) {
                bestBits = Math.max(bestBits, this.publishBitsByOrigin[origin]);
            }
            if (this.publishPoweredByOrigin[origin]) {
                if (codeCount == 0) {
                    firstCode = this.publishCodeByOrigin[origin];
                }
                codes[codeCount++] = this.publishCodeByOrigin[origin];
            }
        }
        if (bestBits <= 0 || codeCount <= 0) {
            WirelessCircuitNetwork.removeSpeakerInput(level, this.worldPosition);
            return;
        }
        WirelessCircuitNetwork.setSpeakerInput(level, this.worldPosition, bestBits, firstCode, Arrays.copyOf(codes, codeCount));
    }

    /**
     * Input width of a BCD decoder: one more than its highest input index, or 0 when the origin
     * has no BCD inputs.
     */
    private int bcdBitsForOrigin(int origin) {
        this.ensureComponentCache();
        int bits = 0;
        for (int componentIndex = 0; componentIndex < this.componentCellCount; componentIndex++) {
            int i = this.componentCells[componentIndex];
            int meta = this.gridFrequency[i];
            if (this.grid[i] == CELL_BCD && componentOrigin(meta) == origin && componentRole(meta) == ROLE_BCD_INPUT) {
                bits = Math.max(bits, componentIndex(meta) + 1);
            }
        }
        return bits;
    }

    private int numberDecodeBitsForOrigin(int origin) {
        return this.codeBitsForOrigin(origin, CELL_NUMBER_DECODE, ROLE_NUMBER_OUTPUT);
    }

    /**
     * Output bits are four per decimal digit of the largest input value: 3 bits give 7, one digit,
     * 4 outputs; 4 bits give 15, 8 outputs; 12 bits give 4095, 16 outputs.
     */
    private static int bcdOutputBitsForInputBits(int inputBits) {
        int maxValue = (1 << clampBits(inputBits)) - 1;
        int digits = 1;
        while (maxValue >= 10) {
            maxValue /= 10;
            digits++;
        }
        return digits * 4;
    }

    /**
     * Digit place counted from the right for an output bit numbered left to right: with 8 output
     * bits, bit 0 is place 1 and bit 5 is place 0.
     */
    private static int bcdDigitPlace(int outputBit, int outputBits) {
        int digitCount = Math.max(1, outputBits / 4);
        int leftToRightDigit = outputBit / 4;
        return Math.max(0, digitCount - 1 - leftToRightDigit);
    }

    // Puts decimal digit k of the value into nibble k and carries the rest into the next nibble
    private static int binaryToBcd(int value, int inputBits) {
        int result = 0;
        int carry = 0;
        // The nibble count is the input bit count rounded up to whole nibbles. With 4 bits, value
        // 13 gives low nibble 3, carry 1 and result 0x13. The final carry
        // lands above the last nibble only while that shift stays under 30 bits.
        int groups = Math.max(1, (clampBits(inputBits) + 3) / 4);
        for (int group = 0; group < groups; group++) {
            int shift = group * 4;
            int nibble = (value / pow10(group)) % 10;
            result |= (nibble & 0xF) << shift;
            carry = value / pow10(group + 1);
        }
        if (carry > 0 && groups * 4 < 30) {
            result |= carry << (groups * 4);
        }
        return result;
    }

    /**
     * Shifts the value one decimal place left and adds the digit, computing in long and capping at
     * the largest value the bit width holds.
     */
    private static int appendNumberDecodeDigit(int currentValue, int digit, int bits) {
        int maxValue = (1 << clampBits(bits)) - 1;
        long next = Math.max(0, currentValue) * 10L + Math.max(0, Math.min(9, digit));
        return (int) Math.min(maxValue, next);
    }

    /**
     * Power of ten by repeated multiplication. An int overflows beyond 10^9, and the callers here
     * pass at most 3.
     */
    private static int pow10(int exponent) {
        int value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * Rebuilds the cached cell lists after a change to grid or gridFrequency has marked the cache
     * dirty. Every cell whose meta decodes to an on-grid origin goes into componentCells, whatever
     * its type. Each BCD or number-decoder origin is listed once, in the order its first cell is
     * found.
     */
    private void ensureComponentCache() {
        if (!this.componentCacheDirty) {
            return;
        }
        this.gateCellCount = 0;
        this.outputCellCount = 0;
        this.inputOutputCellCount = 0;
        this.componentCellCount = 0;
        this.bcdOriginCount = 0;
        boolean[] seenBcdOrigins = new boolean[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            int cell = this.grid[i];
            if (cell == CELL_GATE) {
                this.gateCells[this.gateCellCount++] = i;
            } else if (cell == CELL_OUTPUT) {
                this.outputCells[this.outputCellCount++] = i;
            } else if (cell == CELL_FREQUENCY_INPUT_OUTPUT) {
                this.inputOutputCells[this.inputOutputCellCount++] = i;
            }
            int origin = componentOrigin(this.gridFrequency[i]);
            if (origin < 0 || origin >= GRID_SIZE) {
                continue;
            }
            this.componentCells[this.componentCellCount++] = i;
            if ((cell == CELL_BCD || cell == CELL_NUMBER_DECODE) && !seenBcdOrigins[origin]) {
                seenBcdOrigins[origin] = true;
                this.bcdOrigins[this.bcdOriginCount++] = origin;
            }
        }
        this.componentCacheDirty = false;
    }

    private int monitorBitsForOrigin(int origin) {
        return this.codeBitsForOrigin(origin, CELL_MONITOR_INPUT, ROLE_MONITOR_INPUT);
    }

    private int monitorSectionBitsForOrigin(int origin) {
        return this.codeBitsForOrigin(origin, CELL_MONITOR_SECTION_INPUT, ROLE_MONITOR_SECTION_INPUT);
    }

    private int speakerBitsForOrigin(int origin) {
        return this.codeBitsForOrigin(origin, CELL_SPEAKER_INPUT, ROLE_SPEAKER_INPUT);
    }

    /**
     * Bit count of a code component: one more than the highest item index among cells with this
     * type, origin and role.
     */
    private int codeBitsForOrigin(int origin, int cellType, int role) {
        this.ensureComponentCache();
        int bits = 0;
        for (int componentIndex = 0; componentIndex < this.componentCellCount; componentIndex++) {
            int i = this.componentCells[componentIndex];
            int meta = this.gridFrequency[i];
            if (this.grid[i] != cellType || componentOrigin(meta) != origin || componentRole(meta) != role) {
                continue;
            }
            bits = Math.max(bits, componentIndex(meta) + 1);
        }
        return bits;
    }

    /**
     * Linear search over componentCells for the cell with this origin, role and item index.
     * Returns the first match or -1, and callers skip the bit when they get -1.
     */
    private int findComponentCell(int origin, int role, int itemIndex) {
        this.ensureComponentCache();
        for (int componentIndex = 0; componentIndex < this.componentCellCount; componentIndex++) {
            int i = this.componentCells[componentIndex];
            int meta = this.gridFrequency[i];
            if (componentOrigin(meta) == origin && componentRole(meta) == role && componentIndex(meta) == itemIndex) {
                return i;
            }
        }
        return -1;
    }

    private int findComponentRole(int origin, int role) {
        this.ensureComponentCache();
        for (int componentIndex = 0; componentIndex < this.componentCellCount; componentIndex++) {
            int i = this.componentCells[componentIndex];
            if (componentOrigin(this.gridFrequency[i]) == origin && componentRole(this.gridFrequency[i]) == role) {
                return i;
            }
        }
        return -1;
    }

    private boolean isBcdOutput(int index) {
        return this.grid[index] == CELL_BCD && componentRole(this.gridFrequency[index]) == ROLE_BCD_OUTPUT;
    }

    private boolean isNumberDecodeOutput(int index) {
        return this.grid[index] == CELL_NUMBER_DECODE && componentRole(this.gridFrequency[index]) == ROLE_NUMBER_OUTPUT;
    }

    // Component cells store base + origin * 10000 + role * 1000 + item index
    public static int componentMeta(int origin, int role, int itemIndex) {
        return META_COMPONENT_BASE + origin * 10000 + role * 1000 + itemIndex;
    }

    public static int componentOrigin(int meta) {
        // -1 marks a plain meta that is not a component meta.
        return meta >= META_COMPONENT_BASE ? (meta - META_COMPONENT_BASE) / 10000 : -1;
    }

    public static int componentRole(int meta) {
        return meta >= META_COMPONENT_BASE ? ((meta - META_COMPONENT_BASE) % 10000) / 1000 : 0;
    }

    public static int componentIndex(int meta) {
        return meta >= META_COMPONENT_BASE ? (meta - META_COMPONENT_BASE) % 1000 : 0;
    }

    public static boolean isBcdInputMeta(int meta) {
        return componentRole(meta) == ROLE_BCD_INPUT;
    }

    public static boolean isBcdOutputMeta(int meta) {
        return componentRole(meta) == ROLE_BCD_OUTPUT;
    }

    public static boolean isNumberDecodeInputMeta(int meta) {
        return componentRole(meta) == ROLE_NUMBER_INPUT;
    }

    public static boolean isNumberDecodeOutputMeta(int meta) {
        return componentRole(meta) == ROLE_NUMBER_OUTPUT;
    }

    public static boolean isNumberDecodeResetMeta(int meta) {
        return componentRole(meta) == ROLE_NUMBER_RESET;
    }

    public static boolean isMonitorInputMeta(int meta) {
        return componentRole(meta) == ROLE_MONITOR_INPUT;
    }

    public static boolean isMonitorSectionInputMeta(int meta) {
        return componentRole(meta) == ROLE_MONITOR_SECTION_INPUT;
    }

    public static boolean isSpeakerInputMeta(int meta) {
        return componentRole(meta) == ROLE_SPEAKER_INPUT;
    }

    /**
     * Clears every cell and all runtime and neural state on every layer. Menu settings such as the
     * selected gate, frequency and weights are kept.
     */
    public void clearGrid() {
        Arrays.fill(this.grid, 0);
        Arrays.fill(this.gridFrequency, 0);
        Arrays.fill(this.gridGroup, 0);
        Arrays.fill(this.poweredGrid, false);
        Arrays.fill(this.memoryGrid, false);
        Arrays.fill(this.delayGrid, 0);
        Arrays.fill(this.neuralWeightA, 0);
        Arrays.fill(this.neuralWeightB, 0);
        Arrays.fill(this.neuralWeightC, 0);
        Arrays.fill(this.neuralWeightD, 0);
        Arrays.fill(this.neuralTarget, 0);
        Arrays.fill(this.neuralOrigin, -1);
        Arrays.fill(this.neuralBit, 0);
        Arrays.fill(this.neuralKnownMask, 0);
        Arrays.fill(this.neuralOutputMask, 0);
        Arrays.fill(this.numberDecodeValue, 0);
        Arrays.fill(this.numberDecodePulseCounts, 0);
        this.componentCacheDirty = true;
        this.legacyBcdNormalized = true;
        this.markCircuitChanged();
    }

    public String gateName() {
        return LogicGate.byIndex(this.gateIndex).name();
    }

    @Override
    public String blueprintType() {
        return "redstone_circuit_box";
    }

    @Override
    public CompoundTag saveBlueprint(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void loadBlueprint(CompoundTag tag, HolderLookup.Provider registries) {
        this.loadAdditional(tag.copy(), registries);
        this.markCircuitChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("gate", this.gateIndex);
        tag.putInt("decoderBits", this.decoderBits);
        tag.putInt("placementGroup", this.placementGroup);
        tag.putInt("placementFrequency", this.placementFrequency);
        tag.putInt("viaTargetLayer", this.viaTargetLayer);
        tag.putInt("neuralWeightASetting", this.neuralWeightASetting);
        tag.putInt("neuralWeightBSetting", this.neuralWeightBSetting);
        tag.putInt("neuralWeightCSetting", this.neuralWeightCSetting);
        tag.putInt("neuralWeightDSetting", this.neuralWeightDSetting);
        tag.putInt("neuralInputSetting", this.neuralInputSetting);
        tag.putInt("neuralTargetSetting", this.neuralTargetSetting);
        tag.putInt("neuralEditBitSetting", this.neuralEditBitSetting);
        tag.putIntArray("grid", this.grid);
        tag.putIntArray("gridFrequency", this.gridFrequency);
        tag.putIntArray("gridGroup", this.gridGroup);
        tag.putIntArray("poweredGrid", this.powerArray());
        tag.putIntArray("memoryGrid", this.memoryArray());
        tag.putIntArray("delayGrid", this.delayGrid);
        tag.putIntArray("neuralWeightA", this.neuralWeightA);
        tag.putIntArray("neuralWeightB", this.neuralWeightB);
        tag.putIntArray("neuralWeightC", this.neuralWeightC);
        tag.putIntArray("neuralWeightD", this.neuralWeightD);
        tag.putIntArray("neuralTarget", this.neuralTarget);
        tag.putIntArray("neuralOrigin", this.neuralOrigin);
        tag.putIntArray("neuralBit", this.neuralBit);
        tag.putIntArray("neuralKnownMask", this.neuralKnownMask);
        tag.putIntArray("neuralOutputMask", this.neuralOutputMask);
        tag.putIntArray("numberDecodeValue", this.numberDecodeValue);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.gateIndex = tag.getInt("gate");
        this.decoderBits = clampBits(tag.contains("decoderBits") ? tag.getInt("decoderBits") : 3);
        this.placementGroup = clampGroup(tag.contains("placementGroup") ? tag.getInt("placementGroup") : 1);
        this.placementFrequency = clampFrequency(tag.contains("placementFrequency") ? tag.getInt("placementFrequency") : 1);
        this.viaTargetLayer = clampLayer(tag.contains("viaTargetLayer") ? tag.getInt("viaTargetLayer") : 1);
        this.neuralWeightASetting = clampNeuralWeight(tag.contains("neuralWeightASetting") ? tag.getInt("neuralWeightASetting") : 0);
        this.neuralWeightBSetting = clampNeuralWeight(tag.contains("neuralWeightBSetting") ? tag.getInt("neuralWeightBSetting") : 0);
        this.neuralWeightCSetting = clampNeuralWeight(tag.contains("neuralWeightCSetting") ? tag.getInt("neuralWeightCSetting") : 0);
        this.neuralWeightDSetting = clampNeuralWeight(tag.contains("neuralWeightDSetting") ? tag.getInt("neuralWeightDSetting") : 0);
        this.neuralInputSetting = clampNibble(tag.contains("neuralInputSetting") ? tag.getInt("neuralInputSetting") : 1);
        this.neuralTargetSetting = clampNibble(tag.contains("neuralTargetSetting") ? tag.getInt("neuralTargetSetting") : 1);
        this.neuralEditBitSetting = Math.max(0, Math.min(3, tag.contains("neuralEditBitSetting") ? tag.getInt("neuralEditBitSetting") : 0));
        int[] savedGrid = tag.getIntArray("grid");
        Arrays.fill(this.grid, 0);
        System.arraycopy(savedGrid, 0, this.grid, 0, Math.min(savedGrid.length, this.grid.length));
        for (int i = 0; i < this.grid.length; i++) {
            if (this.grid[i] > CELL_REDSTONE_FREQUENCY_INPUT) {
                this.grid[i] = CELL_EMPTY;
            }
        }
        int[] savedFrequency = tag.getIntArray("gridFrequency");
        Arrays.fill(this.gridFrequency, 0);
        System.arraycopy(savedFrequency, 0, this.gridFrequency, 0, Math.min(savedFrequency.length, this.gridFrequency.length));
        int[] savedGroup = tag.getIntArray("gridGroup");
        Arrays.fill(this.gridGroup, 0);
        System.arraycopy(savedGroup, 0, this.gridGroup, 0, Math.min(savedGroup.length, this.gridGroup.length));
        this.componentCacheDirty = true;
        this.legacyBcdNormalized = false;
        this.clearLegacyComponentBodies();
        int[] savedMemory = tag.getIntArray("memoryGrid");
        Arrays.fill(this.memoryGrid, false);
        for (int i = 0; i < Math.min(savedMemory.length, this.memoryGrid.length); i++) {
            this.memoryGrid[i] = savedMemory[i] != 0;
        }
        int[] savedPowered = tag.getIntArray("poweredGrid");
        Arrays.fill(this.poweredGrid, false);
        for (int i = 0; i < Math.min(savedPowered.length, this.poweredGrid.length); i++) {
            this.poweredGrid[i] = savedPowered[i] != 0;
        }
        int[] savedDelay = tag.getIntArray("delayGrid");
        Arrays.fill(this.delayGrid, 0);
        System.arraycopy(savedDelay, 0, this.delayGrid, 0, Math.min(savedDelay.length, this.delayGrid.length));
        for (int i = 0; i < this.delayGrid.length; i++) {
            // Keeps only the 5 register bits.
            this.delayGrid[i] &= DELAY_MASK;
        }
        int[] savedNeuralWeightA = tag.getIntArray("neuralWeightA");
        Arrays.fill(this.neuralWeightA, 0);
        System.arraycopy(savedNeuralWeightA, 0, this.neuralWeightA, 0, Math.min(savedNeuralWeightA.length, this.neuralWeightA.length));
        int[] savedNeuralWeightB = tag.getIntArray("neuralWeightB");
        Arrays.fill(this.neuralWeightB, 0);
        System.arraycopy(savedNeuralWeightB, 0, this.neuralWeightB, 0, Math.min(savedNeuralWeightB.length, this.neuralWeightB.length));
        int[] savedNeuralWeightC = tag.getIntArray("neuralWeightC");
        Arrays.fill(this.neuralWeightC, 0);
        System.arraycopy(savedNeuralWeightC, 0, this.neuralWeightC, 0, Math.min(savedNeuralWeightC.length, this.neuralWeightC.length));
        int[] savedNeuralWeightD = tag.getIntArray("neuralWeightD");
        Arrays.fill(this.neuralWeightD, 0);
        System.arraycopy(savedNeuralWeightD, 0, this.neuralWeightD, 0, Math.min(savedNeuralWeightD.length, this.neuralWeightD.length));
        int[] savedNeuralTarget = tag.getIntArray("neuralTarget");
        Arrays.fill(this.neuralTarget, 0);
        System.arraycopy(savedNeuralTarget, 0, this.neuralTarget, 0, Math.min(savedNeuralTarget.length, this.neuralTarget.length));
        int[] savedNeuralOrigin = tag.getIntArray("neuralOrigin");
        Arrays.fill(this.neuralOrigin, -1);
        System.arraycopy(savedNeuralOrigin, 0, this.neuralOrigin, 0, Math.min(savedNeuralOrigin.length, this.neuralOrigin.length));
        int[] savedNeuralBit = tag.getIntArray("neuralBit");
        Arrays.fill(this.neuralBit, 0);
        System.arraycopy(savedNeuralBit, 0, this.neuralBit, 0, Math.min(savedNeuralBit.length, this.neuralBit.length));
        int[] savedNeuralKnownMask = tag.getIntArray("neuralKnownMask");
        Arrays.fill(this.neuralKnownMask, 0);
        System.arraycopy(savedNeuralKnownMask, 0, this.neuralKnownMask, 0, Math.min(savedNeuralKnownMask.length, this.neuralKnownMask.length));
        int[] savedNeuralOutputMask = tag.getIntArray("neuralOutputMask");
        Arrays.fill(this.neuralOutputMask, 0);
        System.arraycopy(savedNeuralOutputMask, 0, this.neuralOutputMask, 0, Math.min(savedNeuralOutputMask.length, this.neuralOutputMask.length));
        int[] savedNumberDecodeValue = tag.getIntArray("numberDecodeValue");
        Arrays.fill(this.numberDecodeValue, 0);
        System.arraycopy(savedNumberDecodeValue, 0, this.numberDecodeValue, 0, Math.min(savedNumberDecodeValue.length, this.numberDecodeValue.length));
        Arrays.fill(this.numberDecodePulseCounts, 0);
    }

    /**
     * Removes component cells whose role is not a connecting role for their type, such as BCD and
     * monitor body cells, clearing their type, meta and group.
     */
    private void clearLegacyComponentBodies() {
        for (int i = 0; i < GRID_SIZE; i++) {
            int role = componentRole(this.gridFrequency[i]);
            if ((this.grid[i] == CELL_BCD && role == ROLE_BCD_BODY)
                || (this.grid[i] == CELL_MONITOR_INPUT && role == ROLE_MONITOR_BODY)
                || (this.grid[i] == CELL_SPEAKER_INPUT && role != ROLE_SPEAKER_INPUT)
                || (this.grid[i] == CELL_MONITOR_SECTION_INPUT && role != ROLE_MONITOR_SECTION_INPUT)
                || (this.grid[i] == CELL_NUMBER_DECODE
                && role != ROLE_NUMBER_INPUT
                && role != ROLE_NUMBER_OUTPUT
                && role != ROLE_NUMBER_RESET)) {
                this.grid[i] = CELL_EMPTY;
                this.gridFrequency[i] = 0;
                this.gridGroup[i] = 0;
                this.componentCacheDirty = true;
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * NBT has no boolean array type, so each flag is stored as 0 or 1.
     */
    private int[] powerArray() {
        int[] powered = new int[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            powered[i] = this.poweredGrid[i] ? 1 : 0;
        }
        return powered;
    }

    private int[] memoryArray() {
        int[] memory = new int[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            memory[i] = this.memoryGrid[i] ? 1 : 0;
        }
        return memory;
    }

    /**
     * Change checks used by serverTick. The delay check looks only at cached gate cells.
     */
    private boolean poweredGridChanged(boolean[] oldPoweredGrid) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.poweredGrid[i] != oldPoweredGrid[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean memoryGridChanged(boolean[] oldMemoryGrid) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (this.memoryGrid[i] != oldMemoryGrid[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean delayGridChanged(int[] oldDelayGrid) {
        for (int gateCell = 0; gateCell < this.gateCellCount; gateCell++) {
            int i = this.gateCells[gateCell];
            if (this.delayGrid[i] != oldDelayGrid[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the entity for saving and, at most once every 3 game ticks, sends a block update so
     * clients receive getUpdateTag. Example: after a sync at tick 100, calls at ticks 101 and 102
     * only save and a call at tick 103 syncs. A change whose sync was skipped reaches clients with
     * the next call that passes the check.
     */
    private void markCircuitChanged() {
        this.setChanged();
        if (this.level != null) {
            long now = this.level.getGameTime();
            // Client updates are throttled to one every few ticks
            if (now - this.lastClientSyncTick >= 3L) {
                this.lastClientSyncTick = now;
                BlockState state = this.getBlockState();
                this.level.sendBlockUpdated(this.worldPosition, state, state, 3);
            }
        }
    }
}
