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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for a circuit box: a 10-layer grid of 32 × 18 cells, solved on every server tick.
 * It exchanges signals with other blocks through WirelessCircuitNetwork by group and frequency.
 * Multi-cell components keep their identity packed in gridFrequency; see componentMeta.
 */
public class CircuitBoxBlockEntity extends BlockEntity implements BlueprintCopyable {
    public static final int GRID_WIDTH = 32;
    public static final int GRID_HEIGHT = 18;
    public static final int GRID_LAYERS = 10;
    /**
     * Cells are indexed layer-major, then row, then column: index = layer × 576 + y × 32 + x, 5760
     * cells in all.
     */
    public static final int LAYER_SIZE = GRID_WIDTH * GRID_HEIGHT;
    public static final int GRID_SIZE = LAYER_SIZE * GRID_LAYERS;
    /**
     * Upper bound on solve passes per tick for circuits that do not settle.
     */
    private static final int MAX_SOLVE_PASSES = 64;
    /**
     * Consecutive powered ticks before a DELAY gate outputs.
     */
    private static final int DELAY_TICKS = 5;
    /**
     * Menu sync covers one layer at a time.
     */
    public static final int SYNC_GRID_SIZE = LAYER_SIZE;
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
    public static final int DATA_GRID_START = 117;

    private static final int META_COMPONENT_BASE = 100000;
    private static final int ROLE_BCD_INPUT = 1;
    private static final int ROLE_BCD_OUTPUT = 2;
    private static final int ROLE_BCD_BODY = 3;
    private static final int ROLE_MONITOR_INPUT = 4;
    private static final int ROLE_MONITOR_BODY = 5;
    private static final int ROLE_SPEAKER_INPUT = 6;
    private static final int ROLE_MONITOR_SECTION_INPUT = 7;

    private int gateIndex;
    private int decoderBits = 3;
    private int placementGroup = 1;
    private int placementFrequency = 1;
    private int neuralWeightASetting;
    private int neuralWeightBSetting;
    private int neuralWeightCSetting;
    private int neuralWeightDSetting;
    private int neuralInputSetting = 1;
    private int neuralTargetSetting = 1;
    private int neuralEditBitSetting;
    private final int[] grid = new int[GRID_SIZE];
    private final int[] gridFrequency = new int[GRID_SIZE];
    private final int[] gridGroup = new int[GRID_SIZE];
    private final boolean[] poweredGrid = new boolean[GRID_SIZE];
    private final boolean[] memoryGrid = new boolean[GRID_SIZE];
    private final int[] delayGrid = new int[GRID_SIZE];
    private final boolean[] previousPoweredGrid = new boolean[GRID_SIZE];
    private final boolean[] previousMemoryGrid = new boolean[GRID_SIZE];
    private final int[] previousDelayGrid = new int[GRID_SIZE];
    private final boolean[] previousGateOutputGrid = new boolean[GRID_SIZE];
    private final boolean[] nextPoweredGrid = new boolean[GRID_SIZE];
    private final boolean[] nextGateOutputGrid = new boolean[GRID_SIZE];
    private final int[] solveQueue = new int[GRID_SIZE];
    private final int[] neuralWeightA = new int[GRID_SIZE];
    private final int[] neuralWeightB = new int[GRID_SIZE];
    private final int[] neuralWeightC = new int[GRID_SIZE];
    private final int[] neuralWeightD = new int[GRID_SIZE];
    private final int[] neuralTarget = new int[GRID_SIZE];
    private final int[] neuralOrigin = new int[GRID_SIZE];
    private final int[] neuralBit = new int[GRID_SIZE];
    /**
     * Bit n of this mask and of neuralOutputMask refers to input pattern n, 0..15.
     */
    private final int[] neuralKnownMask = new int[GRID_SIZE];
    private final int[] neuralOutputMask = new int[GRID_SIZE];
    /**
     * Indexed by frequency 1..100; slot 0 stays 0.
     */
    private final int[] inputSourceCounts = new int[101];
    private final int[] publishBitsByOrigin = new int[GRID_SIZE];
    private final int[] publishCodeByOrigin = new int[GRID_SIZE];
    private final boolean[] publishPoweredByOrigin = new boolean[GRID_SIZE];
    private final int[] publishSectionBitsByOrigin = new int[GRID_SIZE];
    private final int[] publishSectionCodeByOrigin = new int[GRID_SIZE];
    private final boolean[] publishSectionPoweredByOrigin = new boolean[GRID_SIZE];
    private boolean inputA;
    private boolean inputB;
    private boolean output;
    private int activeInputSources;
    private int menuLayer;
    private int viaTargetLayer = 1;
    private final boolean[] gateOutputGrid = new boolean[GRID_SIZE];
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
    private boolean componentCacheDirty = true;
    private boolean legacyBcdNormalized;

    /**
     * Menu sync layout. Indices 0–10 and 111–116 are settings, and 11–110 hold the input-source
     * flag for frequencies 1–100. From DATA_GRID_START on come four blocks of SYNC_GRID_SIZE
     * values for the layer chosen by menuLayer: cell type, frequency or meta, group, powered.
     * Example: index 117 + 576 + 3 reads gridFrequency of cell 3 on the menu layer.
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
                    // Index 11 maps to frequency 1 and index 110 to frequency 100.
                    if (index >= 11 && index <= 110) {
                        int frequency = index - 10;
                        yield frequency >= 1 && frequency < inputSourceCounts.length ? inputSourceCounts[frequency] : 0;
                    }

                    int gridIndex = index - DATA_GRID_START;
                    int layerOffset = menuLayer * LAYER_SIZE;
                    if (gridIndex >= 0 && gridIndex < SYNC_GRID_SIZE) {
                        yield grid[layerOffset + gridIndex];
                    }

                    gridIndex -= SYNC_GRID_SIZE;
                    if (gridIndex >= 0 && gridIndex < SYNC_GRID_SIZE) {
                        yield gridFrequency[layerOffset + gridIndex];
                    }

                    gridIndex -= SYNC_GRID_SIZE;
                    if (gridIndex >= 0 && gridIndex < SYNC_GRID_SIZE) {
                        yield gridGroup[layerOffset + gridIndex];
                    }

                    gridIndex -= SYNC_GRID_SIZE;
                    if (gridIndex >= 0 && gridIndex < SYNC_GRID_SIZE) {
                        yield poweredGrid[layerOffset + gridIndex] ? 1 : 0;
                    }

                    yield 0;
                }
            };
        }

        @Override
        public void set(int index, int value) {
            // Only these indices are writable from the menu. Other indices are ignored but still
            // mark the entity changed.
            switch (index) {
                case 0 -> gateIndex = value;
                case 1 -> placementFrequency = clampFrequency(value);
                case 2 -> decoderBits = clampBits(value);
                case 10 -> menuLayer = clampLayer(value);
                case 115 -> viaTargetLayer = clampLayer(value);
                case 116 -> placementGroup = clampGroup(value);
            }
            setChanged();
        }

        @Override
        public int getCount() {
            // 117 fixed slots plus four per-cell blocks of one layer: 117 + 576 × 4 = 2421. Must
            // agree with DATA_GRID_START and the block order in get.
            return 117 + SYNC_GRID_SIZE * 4;
        }
    };

    /**
     * neuralOrigin -1 means the cell belongs to no neural body.
     */
    public CircuitBoxBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.CIRCUIT_BOX_BE.get(), pos, blockState);
        Arrays.fill(neuralOrigin, -1);
    }

    /**
     * Power, memory and delay are snapshotted before solving, so the block is resynced to clients
     * only when this tick changed one of them or the output state.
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
        if (oldOutput != box.output
            || oldActiveInputSources != box.activeInputSources
            || powerChanged
            || memoryChanged
            || delayChanged) {
            box.markCircuitChanged();
        }
    }

    private void calculateGrid(Level level) {
        // Runs before the cache is built because it rewrites BCD cells. It only does work on the
        // first solve after a load.
        normalizeLegacyBcdLayouts();
        ensureComponentCache();
        Arrays.fill(poweredGrid, false);
        Arrays.fill(gateOutputGrid, false);
        inputA = false;
        inputB = false;
        output = false;

        // Counts come from placementGroup only, not from the groups of placed cells. They feed the
        // menu, not the solve.
        refreshInputSourceCounts(level);
        activeInputSources = inputSourceCounts[placementFrequency];
        // Fixed-point solve. Each pass spreads signal from wireless inputs and from the previous
        // pass's gate outputs, then re-evaluates gates and BCD decoders. It stops once neither
        // power nor gate outputs change. A circuit that keeps oscillating is cut off after
        // MAX_SOLVE_PASSES with the last pass's state.
        for (int pass = 0; pass < MAX_SOLVE_PASSES; pass++) {
            System.arraycopy(gateOutputGrid, 0, previousGateOutputGrid, 0, GRID_SIZE);
            buildSignalGrid(level, previousGateOutputGrid, nextPoweredGrid);
            calculateGateOutputs(nextPoweredGrid, nextGateOutputGrid);
            // BCD outputs are written after the gates into the same array, so the clear at the
            // start of calculateGateOutputs does not wipe them.
            applyBcdOutputs(nextPoweredGrid, nextGateOutputGrid);

            boolean changed = false;
            for (int i = 0; i < GRID_SIZE; i++) {
                if (poweredGrid[i] != nextPoweredGrid[i] || gateOutputGrid[i] != nextGateOutputGrid[i]) {
                    changed = true;
                }
            }

            System.arraycopy(nextPoweredGrid, 0, poweredGrid, 0, GRID_SIZE);
            System.arraycopy(nextGateOutputGrid, 0, gateOutputGrid, 0, GRID_SIZE);
            if (!changed) {
                break;
            }
        }

        // buildSignalGrid seeds gates from the previous pass's outputs. A gate or BCD output that
        // only turned on in the final pass is therefore written into the powered grid here, so
        // output cells and monitors see it.
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] == CELL_GATE && gateOutputGrid[i]) {
                poweredGrid[i] = true;
            } else if (isBcdOutput(i) && gateOutputGrid[i]) {
                poweredGrid[i] = true;
            }
        }
        // Runs once per tick after the solve, so a DELAY gate counts ticks, not solve passes.
        updateDelayCounters(poweredGrid);

        // Each output cell drives its own group and frequency on the network. output is true if
        // any of them is powered.
        for (int i = 0; i < outputCellCount; i++) {
            int cell = outputCells[i];
            boolean powered = poweredGrid[cell];
            output |= powered;
            WirelessCircuitNetwork.setOutput(level, worldPosition, groupAt(cell), gridFrequency[cell], powered);
        }

        for (int i = 0; i < inputOutputCellCount; i++) {
            int cell = inputOutputCells[i];
            WirelessCircuitNetwork.setInput(level, worldPosition, groupAt(cell), gridFrequency[cell], poweredGrid[cell]);
        }
        publishMonitorInput(level);
        publishSpeakerInput(level);
    }

    /**
     * Breadth-first spread of power within one pass. Each cell is enqueued at most once because
     * state is set before enqueueing, so solveQueue with GRID_SIZE entries cannot overflow. Gate
     * cells are marked but never enqueued; they push power only in their output directions.
     */
    private void buildSignalGrid(Level level, boolean[] gateOutputs, boolean[] state) {
        Arrays.fill(state, false);
        int head = 0;
        int tail = 0;
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] == CELL_INPUT && hasWirelessInput(level, groupAt(i), gridFrequency[i])) {
                inputA = true;
                // A gate or BCD output earlier in the scan may already have marked and queued this
                // input.
                if (!state[i]) {
                    state[i] = true;
                    solveQueue[tail++] = i;
                }
            } else if (grid[i] == CELL_GATE && gateOutputs[i]) {
                state[i] = true;
                tail = enqueueGateOutputs(state, solveQueue, tail, i);
            } else if (isBcdOutput(i) && gateOutputs[i]) {
                state[i] = true;
                tail = enqueueConnectableNeighbors(state, solveQueue, tail, i);
            }
        }

        while (head < tail) {
            int index = solveQueue[head++];
            // Gates and component cells are sinks: they can be powered but never pass power on
            // here. Signals cross them only through gate evaluation or BCD decoding in the next
            // pass. Frequency I/O cells likewise end a wire.
            if (grid[index] == CELL_GATE
                || grid[index] == CELL_BCD
                || grid[index] == CELL_MONITOR_INPUT
                || grid[index] == CELL_SPEAKER_INPUT
                || grid[index] == CELL_MONITOR_SECTION_INPUT
                || grid[index] == CELL_FREQUENCY_INPUT_OUTPUT) {
                continue;
            }

            int layer = layerOf(index);
            int x = xOf(index);
            int y = yOf(index);
            tail = enqueueConnectable(state, solveQueue, tail, indexAt(layer, x + 1, y));
            tail = enqueueConnectable(state, solveQueue, tail, indexAt(layer, x - 1, y));
            tail = enqueueConnectable(state, solveQueue, tail, indexAt(layer, x, y + 1));
            tail = enqueueConnectable(state, solveQueue, tail, indexAt(layer, x, y - 1));
            // Vias also jump to the same x, y on their target layer.
            tail = enqueueViaNetwork(state, solveQueue, tail, index);
        }
    }

    private int enqueueConnectableNeighbors(boolean[] state, int[] queue, int tail, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        tail = enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
        tail = enqueueConnectable(state, queue, tail, indexAt(layer, x - 1, y));
        tail = enqueueConnectable(state, queue, tail, indexAt(layer, x, y + 1));
        return enqueueConnectable(state, queue, tail, indexAt(layer, x, y - 1));
    }

    /**
     * Diodes emit only toward their named side, and every other gate emits right and down. A
     * MEMORY gate emits down while its reset input from above is active, which clears its stored
     * bit. It emits right only while it holds a stored bit and is not being reset. Keep in step
     * with gateEmitsTo and the MEMORY case in isPoweredConnectableSource, which judge the same
     * directions from the receiving side.
     */
    private int enqueueGateOutputs(boolean[] state, int[] queue, int tail, int gateIndex) {
        int layer = layerOf(gateIndex);
        int x = xOf(gateIndex);
        int y = yOf(gateIndex);
        LogicGate gate = LogicGate.byIndex(gridFrequency[gateIndex]);
        return switch (gate) {
            case DIODE_RIGHT -> enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
            case DIODE_LEFT -> enqueueConnectable(state, queue, tail, indexAt(layer, x - 1, y));
            case DIODE_DOWN -> enqueueConnectable(state, queue, tail, indexAt(layer, x, y + 1));
            case DIODE_UP -> enqueueConnectable(state, queue, tail, indexAt(layer, x, y - 1));
            case MEMORY -> {
                int nextTail = tail;
                boolean fromTop = memoryResetActive(state, layer, x, y);
                if (fromTop) {
                    memoryGrid[gateIndex] = false;
                    nextTail = enqueueConnectable(state, queue, nextTail, indexAt(layer, x, y + 1));
                }
                if (memoryGrid[gateIndex] && !fromTop) {
                    nextTail = enqueueConnectable(state, queue, nextTail, indexAt(layer, x + 1, y));
                }
                yield nextTail;
            }
            default -> {
                int nextTail = enqueueConnectable(state, queue, tail, indexAt(layer, x + 1, y));
                yield enqueueConnectable(state, queue, nextTail, indexAt(layer, x, y + 1));
            }
        };
    }

    private int enqueueConnectable(boolean[] state, int[] queue, int tail, int index) {
        if (index < 0 || state[index] || !connectsSignalAt(index)) {
            return tail;
        }

        state[index] = true;
        queue[tail++] = index;
        return tail;
    }

    private void calculateGateOutputs(boolean[] state, boolean[] outputs) {
        Arrays.fill(outputs, false);
        for (int i = 0; i < gateCellCount; i++) {
            int cell = gateCells[i];
            outputs[cell] = gateOutput(state, cell);
        }
    }

    private void applyBcdOutputs(boolean[] state, boolean[] outputs) {
        for (int originIndex = 0; originIndex < bcdOriginCount; originIndex++) {
            int origin = bcdOrigins[originIndex];
            int bits = bcdBitsForOrigin(origin);
            // A decoder with no input cells left is skipped, and its outputs stay off from the
            // earlier clear.
            if (bits <= 0) {
                continue;
            }

            int value = 0;
            for (int bit = 0; bit < bits; bit++) {
                int input = findComponentCell(origin, ROLE_BCD_INPUT, bit);
                if (input >= 0 && state[input]) {
                    value |= 1 << bit;
                }
            }

            int outputBits = bcdOutputBitsForInputBits(bits);
            for (int output = 0; output < outputBits; output++) {
                int outputCell = findComponentCell(origin, ROLE_BCD_OUTPUT, output);
                if (outputCell < 0) {
                    continue;
                }

                // Output n carries bit n % 4 of decimal digit n / 4 (ones, tens, hundreds);
                // precedence makes the shift 1 << (output % 4). Example: value 93, output 4 reads
                // digit 9 (1001), bit 0, so on. Output 5 reads bit 1, so off.
                int digit = (value / pow10(output / 4)) % 10;
                outputs[outputCell] = (digit & (1 << output % 4)) != 0;
            }
        }
    }

    /**
     * Frequency 0 never receives.
     */
    private boolean hasWirelessInput(Level level, int group, int frequency) {
        return frequency >= 1 && WirelessCircuitNetwork.getInput(level, group, frequency);
    }

    private void refreshInputSourceCounts(Level level) {
        Arrays.fill(inputSourceCounts, 0);
        for (int frequency = 1; frequency < inputSourceCounts.length; frequency++) {
            inputSourceCounts[frequency] = WirelessCircuitNetwork.getInput(level, placementGroup, frequency) ? 1 : 0;
        }
    }

    private boolean gateReceivesPower(int index) {
        return gateOutput(poweredGrid, index);
    }

    /**
     * Input a comes from the left by default, from the side opposite the output for diodes, and
     * from left or top for NOT. Input b comes from above. MEMORY sets on a, clears on b, and
     * outputs while resetting or holding. DELAY ignores the current state and reports only whether
     * its counter reached DELAY_TICKS.
     */
    private boolean gateOutput(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        LogicGate gate = LogicGate.byIndex(gridFrequency[index]);
        boolean a = switch (gate) {
            case DIODE_LEFT -> receivesFrom(state, layer, x, y, x + 1, y);
            case DIODE_DOWN -> receivesFrom(state, layer, x, y, x, y - 1);
            case DIODE_UP -> receivesFrom(state, layer, x, y, x, y + 1);
            case NOT -> receivesFrom(state, layer, x, y, x - 1, y) || receivesFrom(state, layer, x, y, x, y - 1);
            default -> receivesFrom(state, layer, x, y, x - 1, y);
        };
        boolean b = gate == LogicGate.MEMORY
            ? memoryResetActive(state, layer, x, y)
            : receivesFrom(state, layer, x, y, x, y - 1);
        if (gate == LogicGate.MEMORY) {
            if (b) {
                memoryGrid[index] = false;
            } else if (a) {
                memoryGrid[index] = true;
            }
            return b || memoryGrid[index];
        }

        if (gate == LogicGate.DELAY) {
            return delayGrid[index] >= DELAY_TICKS;
        }

        if (gate == LogicGate.NEURAL) {
            return neuralOutput(state, index);
        }

        return gate.evaluate(a, b);
    }

    /**
     * Besides the state being built, this checks poweredGrid, which holds the previous pass's
     * result (all off in the first pass). It accepts any powered cell there without checking that
     * it emits downward.
     */
    private boolean memoryResetActive(boolean[] state, int layer, int x, int y) {
        return receivesFrom(state, layer, x, y, x, y - 1) || isPowered(poweredGrid, layer, x, y - 1);
    }

    /**
     * A pattern recorded by trainNeuralGates wins: the stored answer for this 4-bit input pattern
     * is returned unchanged. An untrained gate with all four weights at zero copies the input
     * picked by its bit, at origin x + 2 × bit. Otherwise it fires when the summed weights of
     * powered inputs are positive. Example: weights A 2 and B -3 with inputs A and B on give -1,
     * so no output.
     */
    private boolean neuralOutput(boolean[] state, int index) {
        int pattern = neuralInputPattern(state, index);
        int patternMask = 1 << pattern;
        if ((neuralKnownMask[index] & patternMask) != 0) {
            return (neuralOutputMask[index] & patternMask) != 0;
        }

        int origin = neuralOrigin[index] >= 0 ? neuralOrigin[index] : index;
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        if (neuralWeightA[index] == 0
            && neuralWeightB[index] == 0
            && neuralWeightC[index] == 0
            && neuralWeightD[index] == 0) {
            return isPowered(state, layer, x + Math.max(0, Math.min(3, neuralBit[index])) * 2, y);
        }

        int sum = 0;
        if (isPowered(state, layer, x, y)) {
            sum += neuralWeightA[index];
        }
        if (isPowered(state, layer, x + 2, y)) {
            sum += neuralWeightB[index];
        }
        if (isPowered(state, layer, x + 4, y)) {
            sum += neuralWeightC[index];
        }
        if (isPowered(state, layer, x + 6, y)) {
            sum += neuralWeightD[index];
        }
        return sum > 0;
    }

    private void updateDelayCounters(boolean[] state) {
        for (int gateCell = 0; gateCell < gateCellCount; gateCell++) {
            int i = gateCells[gateCell];
            if (grid[i] != CELL_GATE || LogicGate.byIndex(gridFrequency[i]) != LogicGate.DELAY) {
                continue;
            }

            int layer = layerOf(i);
            int x = xOf(i);
            int y = yOf(i);
            boolean input = receivesFrom(state, layer, x, y, x - 1, y)
                || receivesFrom(state, layer, x, y, x, y - 1);
            // The counter is capped at DELAY_TICKS and drops to 0 as soon as the input is off.
            // Gates read it during the next tick's solve. With input on from tick 1, the counter
            // reaches 5 at the end of tick 5 and the gate first outputs on tick 6.
            delayGrid[i] = input ? Math.min(DELAY_TICKS, delayGrid[i] + 1) : 0;
        }
    }

    private boolean receivesFrom(boolean[] state, int layer, int targetX, int targetY, int sourceX, int sourceY) {
        return isPoweredConnectableSource(state, layer, sourceX, sourceY, layer, targetX, targetY);
    }

    private int enqueueViaNetwork(boolean[] state, int[] queue, int tail, int sourceIndex) {
        if (grid[sourceIndex] != CELL_VIA) {
            return tail;
        }

        int layer = layerOf(sourceIndex);
        int x = xOf(sourceIndex);
        int y = yOf(sourceIndex);
        int targetLayer = gridFrequency[sourceIndex];
        if (targetLayer >= 0 && targetLayer < GRID_LAYERS && targetLayer != layer) {
            tail = enqueueConnectable(state, queue, tail, indexAt(targetLayer, x, y));
        }

        return tail;
    }

    private void powerSignalLineNeighbors(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        powerSignalLine(layer, x + 1, y);
        powerSignalLine(layer, x - 1, y);
        powerSignalLine(layer, x, y + 1);
        powerSignalLine(layer, x, y - 1);
    }

    private void powerSignalLine(int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return;
        }

        if (grid[index] == CELL_WIRE || grid[index] == CELL_BLOCK || grid[index] == CELL_VIA) {
            poweredGrid[index] = true;
        }
    }

    private boolean hasPoweredNeighbor(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return isPowered(layer, x + 1, y)
            || isPowered(layer, x - 1, y)
            || isPowered(layer, x, y + 1)
            || isPowered(layer, x, y - 1);
    }

    private boolean hasPoweredConnectableNeighbor(int index) {
        return hasPoweredConnectableNeighbor(poweredGrid, index);
    }

    private boolean hasPoweredConnectableNeighbor(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return isPoweredConnectableSource(state, layer, x + 1, y, layer, x, y)
            || isPoweredConnectableSource(state, layer, x - 1, y, layer, x, y)
            || isPoweredConnectableSource(state, layer, x, y + 1, layer, x, y)
            || isPoweredConnectableSource(state, layer, x, y - 1, layer, x, y)
            || isPoweredConnectableSource(state, layer - 1, x, y, layer, x, y)
            || isPoweredConnectableSource(state, layer + 1, x, y, layer, x, y);
    }

    private boolean hasPoweredSignalLineNeighbor(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return isPoweredSignalLine(layer, x + 1, y)
            || isPoweredSignalLine(layer, x - 1, y)
            || isPoweredSignalLine(layer, x, y + 1)
            || isPoweredSignalLine(layer, x, y - 1);
    }

    private boolean isPoweredSignalLine(int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }

        return poweredGrid[index] && (grid[index] == CELL_GATE || connectsSignalAt(index));
    }

    private boolean isPoweredConnectableSource(int sourceLayer, int sourceX, int sourceY, int targetLayer, int targetX, int targetY) {
        return isPoweredConnectableSource(poweredGrid, sourceLayer, sourceX, sourceY, targetLayer, targetX, targetY);
    }

    /**
     * Decides whether the source cell feeds the target. Across layers, only a matched pair of vias
     * at the same x, y, each pointing at the other's layer, passes power. Gates feed only cells in
     * their output directions, and MEMORY does so by its current reset or stored state. Other
     * cells feed the target if they conduct.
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
                && grid[index] == CELL_VIA
                && grid[targetIndex] == CELL_VIA
                && gridFrequency[index] == targetLayer
                && gridFrequency[targetIndex] == sourceLayer;
        }

        if (grid[index] == CELL_GATE) {
            if (LogicGate.byIndex(gridFrequency[index]) == LogicGate.MEMORY) {
                boolean fromTop = memoryResetActive(state, sourceLayer, sourceX, sourceY);
                return (targetX == sourceX && targetY == sourceY + 1 && fromTop)
                    || (targetX == sourceX + 1 && targetY == sourceY && memoryGrid[index] && !fromTop);
            }
            return gateEmitsTo(gridFrequency[index], sourceX, sourceY, targetX, targetY);
        }

        return connectsSignalAt(index);
    }

    private static boolean gateEmitsTo(int gateIndex, int sourceX, int sourceY, int targetX, int targetY) {
        return switch (LogicGate.byIndex(gateIndex)) {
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

        return poweredGrid[index] && connectsSignalAt(index);
    }

    /**
     * Component cells conduct only in their input or output roles, so body cells block signals. A
     * monitor cell also conducts in the section-input role, which placeMonitorInput uses.
     */
    private boolean connectsSignalAt(int index) {
        if (grid[index] == CELL_BCD) {
            return isBcdInputMeta(gridFrequency[index]) || isBcdOutputMeta(gridFrequency[index]);
        }
        if (grid[index] == CELL_MONITOR_INPUT) {
            return isMonitorInputMeta(gridFrequency[index]) || isMonitorSectionInputMeta(gridFrequency[index]);
        }
        if (grid[index] == CELL_SPEAKER_INPUT) {
            return isSpeakerInputMeta(gridFrequency[index]);
        }
        if (grid[index] == CELL_MONITOR_SECTION_INPUT) {
            return isMonitorSectionInputMeta(gridFrequency[index]);
        }

        return connectsSignal(grid[index]);
    }

    private static boolean connectsSignal(int cell) {
        return cell == CELL_WIRE || cell == CELL_BLOCK || cell == CELL_INPUT || cell == CELL_OUTPUT || cell == CELL_FREQUENCY_INPUT_OUTPUT || cell == CELL_VIA;
    }

    private boolean isPowered(int layer, int x, int y) {
        return isPowered(poweredGrid, layer, x, y);
    }

    private boolean isPowered(boolean[] state, int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }

        return state[index];
    }

    /**
     * Group 0 means the cell was placed without a group and is read as group 1. Stored values
     * above 50 are clamped.
     */
    private int groupAt(int index) {
        int group = gridGroup[index];
        return group <= 0 ? 1 : clampGroup(group);
    }

    private static int layerOf(int index) {
        return index / LAYER_SIZE;
    }

    /**
     * Example: 643 % 576 = 67, and 67 % 32 = 3.
     */
    private static int xOf(int index) {
        return (index % LAYER_SIZE) % GRID_WIDTH;
    }

    /**
     * Example: 67 / 32 = 2.
     */
    private static int yOf(int index) {
        return (index % LAYER_SIZE) / GRID_WIDTH;
    }

    /**
     * Returns -1 for any coordinate off the grid. Callers either test for -1 or have
     * bounds-checked first, so edge cells simply have no neighbour on that side. Example: layer 1,
     * x 3, y 2 gives 576 + 64 + 3 = 643.
     */
    private static int indexAt(int layer, int x, int y) {
        if (layer < 0 || layer >= GRID_LAYERS || x < 0 || y < 0 || x >= GRID_WIDTH || y >= GRID_HEIGHT) {
            return -1;
        }
        return layer * LAYER_SIZE + y * GRID_WIDTH + x;
    }

    public void cycleGate() {
        gateIndex = Math.floorMod(gateIndex + 1, LogicGate.values().length);
        setChanged();
    }

    /**
     * floorMod wraps negatives, so -1 selects the last gate.
     */
    public void setGateIndex(int gateIndex) {
        this.gateIndex = Math.floorMod(gateIndex, LogicGate.values().length);
        markCircuitChanged();
    }

    public void setDecoderBits(int bits) {
        decoderBits = clampBits(bits);
        markCircuitChanged();
    }

    public void changeFrequency(int delta) {
        placementFrequency = clampFrequency(placementFrequency + delta);
        markCircuitChanged();
    }

    public void setOutputFrequency(int frequency) {
        placementFrequency = clampFrequency(frequency);
        markCircuitChanged();
    }

    public void setPlacementFrequency(int frequency) {
        placementFrequency = clampFrequency(frequency);
        markCircuitChanged();
    }

    public void setPlacementGroup(int group) {
        placementGroup = clampGroup(group);
        markCircuitChanged();
    }

    public void changeNeuralWeightA(int delta) {
        neuralWeightASetting = clampNeuralWeight(neuralWeightASetting + delta);
        applyNeuralWeight(0, neuralWeightASetting);
        markCircuitChanged();
    }

    public void changeNeuralWeightB(int delta) {
        neuralWeightBSetting = clampNeuralWeight(neuralWeightBSetting + delta);
        applyNeuralWeight(1, neuralWeightBSetting);
        markCircuitChanged();
    }

    public void changeNeuralWeightC(int delta) {
        neuralWeightCSetting = clampNeuralWeight(neuralWeightCSetting + delta);
        applyNeuralWeight(2, neuralWeightCSetting);
        markCircuitChanged();
    }

    public void changeNeuralWeightD(int delta) {
        neuralWeightDSetting = clampNeuralWeight(neuralWeightDSetting + delta);
        applyNeuralWeight(3, neuralWeightDSetting);
        markCircuitChanged();
    }

    /**
     * All four weights become weight A's setting plus delta, replacing separate B, C and D values.
     */
    public void changeNeuralWeight(int delta) {
        int value = clampNeuralWeight(neuralWeightASetting + delta);
        neuralWeightASetting = value;
        neuralWeightBSetting = value;
        neuralWeightCSetting = value;
        neuralWeightDSetting = value;
        for (int inputBit = 0; inputBit < 4; inputBit++) {
            applyNeuralWeight(inputBit, value);
        }
        markCircuitChanged();
    }

    public void changeNeuralEditBit(int delta) {
        neuralEditBitSetting = Math.max(0, Math.min(3, neuralEditBitSetting + delta));
        loadNeuralWeightSettingsFromEditedBit();
        markCircuitChanged();
    }

    /**
     * inputBit 0..3 selects weight A..D. Only gates of the active body whose bit matches
     * neuralEditBitSetting are edited, so one call changes one output bit's weights.
     */
    private void applyNeuralWeight(int inputBit, int value) {
        int targetOrigin = activeNeuralOrigin();
        if (targetOrigin < 0) {
            // Without a powered neural body no weights are changed.
            return;
        }

        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] != CELL_GATE || LogicGate.byIndex(gridFrequency[i]) != LogicGate.NEURAL) {
                continue;
            }

            if (neuralComponentOrigin(i) != targetOrigin || neuralBit[i] != neuralEditBitSetting) {
                continue;
            }

            switch (inputBit) {
                case 0 -> neuralWeightA[i] = value;
                case 1 -> neuralWeightB[i] = value;
                case 2 -> neuralWeightC[i] = value;
                case 3 -> neuralWeightD[i] = value;
            }
        }
    }

    /**
     * Copies the weights of the first gate with the edited bit back into the settings. With no
     * active body, it takes the first such gate anywhere on the grid.
     */
    private void loadNeuralWeightSettingsFromEditedBit() {
        int targetOrigin = activeNeuralOrigin();
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] != CELL_GATE || LogicGate.byIndex(gridFrequency[i]) != LogicGate.NEURAL) {
                continue;
            }

            if ((targetOrigin < 0 || neuralComponentOrigin(i) == targetOrigin) && neuralBit[i] == neuralEditBitSetting) {
                neuralWeightASetting = neuralWeightA[i];
                neuralWeightBSetting = neuralWeightB[i];
                neuralWeightCSetting = neuralWeightC[i];
                neuralWeightDSetting = neuralWeightD[i];
                return;
            }
        }
    }

    public void changeNeuralInput(int delta) {
        neuralInputSetting = clampNibble(neuralInputSetting + delta);
        markCircuitChanged();
    }

    public void changeNeuralTarget(int delta) {
        neuralTargetSetting = clampNibble(neuralTargetSetting + delta);
        markCircuitChanged();
    }

    /**
     * Re-solves first so poweredGrid reflects the current inputs. For each gate of the active
     * body, it records the wanted output for the current pattern in the known and output masks,
     * which neuralOutput then returns directly. It also nudges the weights of the powered inputs
     * by the error. Example: target setting 5 (binary 0101) asks gates for bits 0 and 2 to fire
     * and bits 1 and 3 to stay off.
     */
    public void trainNeuralGates() {
        if (level != null) {
            calculateGrid(level);
        }

        int targetOrigin = activeNeuralOrigin();
        if (targetOrigin < 0) {
            // Training acts only on the currently powered neural body.
            return;
        }

        boolean changed = false;
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] != CELL_GATE || LogicGate.byIndex(gridFrequency[i]) != LogicGate.NEURAL) {
                continue;
            }

            if (neuralComponentOrigin(i) != targetOrigin) {
                continue;
            }

            // Saved neuralBit values outside 0..3 are clamped so the shift stays within the 4-bit
            // target.
            int outputBit = Math.max(0, Math.min(3, neuralBit[i]));
            neuralTarget[i] = neuralTargetSetting;
            int inputPattern = neuralInputPattern(poweredGrid, i);
            boolean expected = (neuralTargetSetting & (1 << outputBit)) != 0;
            int patternMask = 1 << inputPattern;
            neuralKnownMask[i] |= patternMask;
            if (expected) {
                neuralOutputMask[i] |= patternMask;
            } else {
                neuralOutputMask[i] &= ~patternMask;
            }
            changed = true;
            int sum = 0;
            if ((inputPattern & 1) != 0) {
                sum += neuralWeightA[i];
            }
            if ((inputPattern & 2) != 0) {
                sum += neuralWeightB[i];
            }
            if ((inputPattern & 4) != 0) {
                sum += neuralWeightC[i];
            }
            if ((inputPattern & 8) != 0) {
                sum += neuralWeightD[i];
            }
            boolean actual = sum > 0;
            // +1 when the weights under-fire, -1 when they over-fire, 0 when they already agree.
            // Each step is clamped to -8..8.
            int error = (expected ? 1 : 0) - (actual ? 1 : 0);
            if (error != 0) {
                if ((inputPattern & 1) != 0) {
                    neuralWeightA[i] = clampNeuralWeight(neuralWeightA[i] + error);
                    changed = true;
                }
                if ((inputPattern & 2) != 0) {
                    neuralWeightB[i] = clampNeuralWeight(neuralWeightB[i] + error);
                    changed = true;
                }
                if ((inputPattern & 4) != 0) {
                    neuralWeightC[i] = clampNeuralWeight(neuralWeightC[i] + error);
                    changed = true;
                }
                if ((inputPattern & 8) != 0) {
                    neuralWeightD[i] = clampNeuralWeight(neuralWeightD[i] + error);
                    changed = true;
                }
                if (inputPattern == 0 && expected) {
                    neuralWeightA[i] = clampNeuralWeight(neuralWeightA[i] + 1);
                    neuralWeightB[i] = clampNeuralWeight(neuralWeightB[i] + 1);
                    neuralWeightC[i] = clampNeuralWeight(neuralWeightC[i] + 1);
                    neuralWeightD[i] = clampNeuralWeight(neuralWeightD[i] + 1);
                    changed = true;
                }
            }
        }
        if (changed) {
            markCircuitChanged();
        }
    }

    /**
     * Reads the body's four input cells on the origin row at x, x+2, x+4, x+6 into bits 0–3. Every
     * gate of one body shares the origin, so all of them see the same pattern. Example: inputs at
     * x and x+4 powered give pattern 5, mask bit 1 << 5 = 32.
     */
    private int neuralInputPattern(boolean[] state, int index) {
        int origin = neuralComponentOrigin(index);
        int layer = layerOf(origin);
        int x = xOf(origin);
        int y = yOf(origin);
        int pattern = 0;
        if (isPowered(state, layer, x, y)) {
            pattern |= 1;
        }
        if (isPowered(state, layer, x + 2, y)) {
            pattern |= 2;
        }
        if (isPowered(state, layer, x + 4, y)) {
            pattern |= 4;
        }
        if (isPowered(state, layer, x + 6, y)) {
            pattern |= 8;
        }
        return pattern;
    }

    /**
     * Picks the first neural gate in index order whose body has any input powered. With several
     * powered bodies, only the lowest-indexed one is edited or trained. Returns -1 when no body
     * has input.
     */
    private int activeNeuralOrigin() {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] == CELL_GATE && LogicGate.byIndex(gridFrequency[i]) == LogicGate.NEURAL && neuralInputPattern(poweredGrid, i) != 0) {
                return neuralComponentOrigin(i);
            }
        }
        return -1;
    }

    private int neuralComponentOrigin(int index) {
        return neuralOrigin[index] >= 0 ? neuralOrigin[index] : index;
    }

    public void setInputFrequencyA(int frequency) {
        placementFrequency = clampFrequency(frequency);
        setChanged();
    }

    public void setInputFrequencyB(int frequency) {
        placementFrequency = clampFrequency(frequency);
        setChanged();
    }

    private static int clampFrequency(int frequency) {
        return Math.max(1, Math.min(100, frequency));
    }

    private static int clampGroup(int group) {
        return Math.max(1, Math.min(50, group));
    }

    private static int clampBits(int bits) {
        return Math.max(1, Math.min(8, bits));
    }

    /**
     * Weights stay within -8..8, so repeated ±1 training steps cannot grow them without bound.
     */
    private static int clampNeuralWeight(int weight) {
        return Math.max(-8, Math.min(8, weight));
    }

    private static int clampNibble(int value) {
        return Math.max(0, Math.min(15, value));
    }

    private static int clampLayer(int layer) {
        return Math.max(0, Math.min(GRID_LAYERS - 1, layer));
    }

    public void setMenuLayer(int layer) {
        menuLayer = clampLayer(layer);
        setChanged();
    }

    public void changeViaTargetLayer(int delta) {
        viaTargetLayer = clampLayer(viaTargetLayer + delta);
        markCircuitChanged();
    }

    /**
     * Multi-cell components go to their own placers, and a gate becomes a full neural body only
     * while NEURAL is the selected gate. Out-of-range indices are ignored.
     */
    public void setGridCell(int index, int cell) {
        if (index < 0 || index >= GRID_SIZE) {
            return;
        }

        if (cell == CELL_BCD) {
            placeBcdDecoder(index, decoderBits);
            markCircuitChanged();
            return;
        }
        if (cell == CELL_MONITOR_INPUT) {
            placeMonitorInput(index);
            markCircuitChanged();
            return;
        }
        if (cell == CELL_SPEAKER_INPUT) {
            placeSpeakerInput(index);
            markCircuitChanged();
            return;
        }
        if (cell == CELL_MONITOR_SECTION_INPUT) {
            placeMonitorSectionInput(index);
            markCircuitChanged();
            return;
        }
        if (cell == CELL_GATE && LogicGate.byIndex(gateIndex) == LogicGate.NEURAL) {
            placeNeuralNetwork(index);
            markCircuitChanged();
            return;
        }
        if (cell == CELL_VIA) {
            placeLayerVia(index);
            markCircuitChanged();
            return;
        }

        setSingleGridCell(index, cell);
        markCircuitChanged();
    }

    /**
     * A via aimed at its own layer goes one layer up instead, or down from the top layer: on layer
     * 9 with target 9 it links to 8. The partner via is written only into an empty cell; anything
     * already there is kept.
     */
    private void placeLayerVia(int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        int targetLayer = viaTargetLayer == layer
            ? (layer < GRID_LAYERS - 1 ? layer + 1 : layer - 1)
            : viaTargetLayer;
        setViaCell(index, targetLayer);

        int pair = indexAt(targetLayer, x, y);
        if (pair >= 0 && grid[pair] == CELL_EMPTY) {
            setViaCell(pair, layer);
        }
    }

    private void setViaCell(int index, int targetLayer) {
        setSingleGridCell(index, CELL_VIA);
        gridFrequency[index] = clampLayer(targetLayer);
    }

    /**
     * Cell types outside 0..11 are clamped into range. gridFrequency holds the gate index for
     * gates and the placement frequency for I/O cells; other types start at 0. Memory and delay
     * state are kept only when the new cell is a MEMORY or DELAY gate respectively. Neural state
     * is reset either way.
     */
    private void setSingleGridCell(int index, int cell) {
        grid[index] = Math.max(CELL_EMPTY, Math.min(CELL_FREQUENCY_INPUT_OUTPUT, cell));
        gridFrequency[index] = switch (grid[index]) {
            case CELL_GATE -> gateIndex;
            case CELL_INPUT, CELL_OUTPUT, CELL_FREQUENCY_INPUT_OUTPUT -> placementFrequency;
            default -> 0;
        };
        gridGroup[index] = switch (grid[index]) {
            case CELL_INPUT, CELL_OUTPUT, CELL_FREQUENCY_INPUT_OUTPUT -> placementGroup;
            default -> 0;
        };
        if (grid[index] != CELL_GATE || LogicGate.byIndex(gridFrequency[index]) != LogicGate.MEMORY) {
            memoryGrid[index] = false;
        }
        if (grid[index] != CELL_GATE || LogicGate.byIndex(gridFrequency[index]) != LogicGate.DELAY) {
            delayGrid[index] = 0;
        }
        if (grid[index] == CELL_GATE && LogicGate.byIndex(gridFrequency[index]) == LogicGate.NEURAL) {
            neuralWeightA[index] = neuralWeightASetting;
            neuralWeightB[index] = neuralWeightBSetting;
            neuralWeightC[index] = neuralWeightCSetting;
            neuralWeightD[index] = neuralWeightDSetting;
            neuralTarget[index] = neuralTargetSetting;
            neuralOrigin[index] = index;
            neuralBit[index] = 0;
            neuralKnownMask[index] = 0;
            neuralOutputMask[index] = 0;
        } else {
            neuralWeightA[index] = 0;
            neuralWeightB[index] = 0;
            neuralWeightC[index] = 0;
            neuralWeightD[index] = 0;
            neuralTarget[index] = 0;
            neuralOrigin[index] = -1;
            neuralBit[index] = 0;
            neuralKnownMask[index] = 0;
            neuralOutputMask[index] = 0;
        }
        componentCacheDirty = true;
        // Any edit also clears a pending legacy BCD rework.
        legacyBcdNormalized = true;
    }

    /**
     * Inputs go on row y at x, x+2, …, and outputs on row y + 2 with the same spacing; the middle
     * row is left as it was. Example: 3 input bits give a maximum of 7, one digit, 4 outputs and
     * width 4 × 2 − 1 = 7. 8 bits give 255, three digits, 12 outputs and width 23. Nothing is
     * placed if it would leave the grid.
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
            grid[input] = CELL_BCD;
            gridFrequency[input] = componentMeta(origin, ROLE_BCD_INPUT, bit);
        }
        for (int bit = 0; bit < outputBits; bit++) {
            int out = indexAt(layer, x + bit * 2, y + 2);
            grid[out] = CELL_BCD;
            gridFrequency[out] = componentMeta(origin, ROLE_BCD_OUTPUT, bit);
        }
        componentCacheDirty = true;
        legacyBcdNormalized = true;
    }

    /**
     * Rebuilds each BCD decoder found through its input cells. It is re-laid at its origin with as
     * many bits as its highest input index + 1. The normalized array keeps an origin from being
     * rebuilt twice. Origins from saved data that fall outside the grid are skipped.
     */
    private void normalizeLegacyBcdLayouts() {
        if (legacyBcdNormalized) {
            return;
        }

        boolean[] normalized = new boolean[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            int meta = gridFrequency[i];
            if (grid[i] != CELL_BCD || !isBcdInputMeta(meta)) {
                continue;
            }

            int origin = componentOrigin(meta);
            if (origin < 0 || origin >= GRID_SIZE || normalized[origin]) {
                continue;
            }

            int bits = bcdBitsForOrigin(origin);
            if (bits <= 0) {
                continue;
            }

            normalized[origin] = true;
            clearComponent(origin, CELL_BCD);
            placeBcdDecoder(origin, bits);
        }

        legacyBcdNormalized = true;
        componentCacheDirty = true;
    }

    private void clearComponent(int origin, int cellType) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (grid[i] == cellType && componentOrigin(gridFrequency[i]) == origin) {
                grid[i] = CELL_EMPTY;
                gridFrequency[i] = 0;
                gridGroup[i] = 0;
            }
        }
        componentCacheDirty = true;
    }

    /**
     * Eight layer inputs sit at x … x+14, and five section inputs at x+18 … x+26, all on row y.
     * All of them are CELL_MONITOR_INPUT with different roles. Requires x + 26 < 32, so the origin
     * column is at most 5; otherwise nothing is placed.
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
            grid[input] = CELL_MONITOR_INPUT;
            gridFrequency[input] = componentMeta(origin, ROLE_MONITOR_INPUT, bit);
        }
        for (int bit = 0; bit < 5; bit++) {
            int input = indexAt(layer, sectionStartX + bit * 2, y);
            grid[input] = CELL_MONITOR_INPUT;
            gridFrequency[input] = componentMeta(origin, ROLE_MONITOR_SECTION_INPUT, bit);
        }
        componentCacheDirty = true;
    }

    private void placeMonitorSectionInput(int origin) {
        placeCodeInput(origin, CELL_MONITOR_SECTION_INPUT, ROLE_MONITOR_SECTION_INPUT, 5);
    }

    private void placeSpeakerInput(int origin) {
        placeCodeInput(origin, CELL_SPEAKER_INPUT, ROLE_SPEAKER_INPUT, 6);
    }

    /**
     * Lays a 4-bit body 7 wide and 3 tall: input wires on row y at every second column, one NEURAL
     * gate per bit below them, and output wires on row y + 2. The origin is the top-left input
     * wire, never a gate. setSingleGridCell first makes each gate its own origin; that is
     * overwritten here. Nothing is placed if the body would leave the grid.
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
            setSingleGridCell(indexAt(layer, bitX, y), CELL_WIRE);
            int gate = indexAt(layer, bitX, y + 1);
            setSingleGridCell(gate, CELL_GATE);
            neuralOrigin[gate] = origin;
            neuralBit[gate] = bit;
            setSingleGridCell(indexAt(layer, bitX, y + 2), CELL_WIRE);
        }
    }

    /**
     * Places one input every second column on row y, width bits × 2 − 1: 9 for the 5-bit section
     * input, 11 for the 6-bit speaker input. Nothing is placed when it would pass the right edge.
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
            grid[input] = cellType;
            gridFrequency[input] = componentMeta(origin, role, bit);
        }
        componentCacheDirty = true;
    }

    /**
     * Collects, per origin, the bit count (highest index + 1) and the code of powered bits, for
     * layer and section inputs. Origins with both kinds publish their two codes together when
     * either is powered, while section-only origins add only a section code. Publishing needs at
     * least one paired code; otherwise this box's monitor entry is removed. firstCode is the layer
     * code of the lowest-indexed paired origin.
     */
    private void publishMonitorInput(Level level) {
        ensureComponentCache();
        int bestBits = 0;
        int firstCode = 0;
        int[] codes = new int[GRID_SIZE];
        int codeCount = 0;
        int[] sectionCodes = new int[GRID_SIZE];
        int sectionCodeCount = 0;
        // These scratch arrays are shared with publishSpeakerInput, so each publish clears them
        // first.
        Arrays.fill(publishBitsByOrigin, 0);
        Arrays.fill(publishCodeByOrigin, 0);
        Arrays.fill(publishPoweredByOrigin, false);
        Arrays.fill(publishSectionBitsByOrigin, 0);
        Arrays.fill(publishSectionCodeByOrigin, 0);
        Arrays.fill(publishSectionPoweredByOrigin, false);

        for (int componentIndex = 0; componentIndex < componentCellCount; componentIndex++) {
            int i = componentCells[componentIndex];
            int meta = gridFrequency[i];
            int role = componentRole(meta);
            if (grid[i] == CELL_MONITOR_INPUT && role == ROLE_MONITOR_INPUT) {
                int origin = componentOrigin(meta);
                int bit = componentIndex(meta);
                publishBitsByOrigin[origin] = Math.max(publishBitsByOrigin[origin], bit + 1);
                if (poweredGrid[i]) {
                    publishPoweredByOrigin[origin] = true;
                    publishCodeByOrigin[origin] |= 1 << bit;
                }
            } else if ((grid[i] == CELL_MONITOR_INPUT || grid[i] == CELL_MONITOR_SECTION_INPUT) && role == ROLE_MONITOR_SECTION_INPUT) {
                int origin = componentOrigin(meta);
                int bit = componentIndex(meta);
                publishSectionBitsByOrigin[origin] = Math.max(publishSectionBitsByOrigin[origin], bit + 1);
                if (poweredGrid[i]) {
                    publishSectionPoweredByOrigin[origin] = true;
                    publishSectionCodeByOrigin[origin] |= 1 << bit;
                }
            }
        }
        for (int origin = 0; origin < GRID_SIZE; origin++) {
            boolean hasLayerInput = publishBitsByOrigin[origin] > 0;
            boolean hasSectionInput = publishSectionBitsByOrigin[origin] > 0;
            boolean hasAnySignal = publishPoweredByOrigin[origin] || publishSectionPoweredByOrigin[origin];
            if (hasLayerInput && hasSectionInput) {
                bestBits = Math.max(bestBits, Math.max(publishBitsByOrigin[origin], publishSectionBitsByOrigin[origin]));
                if (hasAnySignal) {
                    // Layer and section codes of one origin are published together as a pair.
                    if (codeCount == 0) {
                        firstCode = publishCodeByOrigin[origin];
                    }
                    codes[codeCount++] = publishCodeByOrigin[origin];
                    sectionCodes[sectionCodeCount++] = publishSectionCodeByOrigin[origin];
                }
            } else if (hasSectionInput) {
                bestBits = Math.max(bestBits, publishSectionBitsByOrigin[origin]);
                if (publishSectionPoweredByOrigin[origin]) {
                    sectionCodes[sectionCodeCount++] = publishSectionCodeByOrigin[origin];
                }
            }
        }
        if (bestBits > 0 && codeCount > 0) {
            WirelessCircuitNetwork.setMonitorInput(level, worldPosition, bestBits, firstCode, Arrays.copyOf(codes, codeCount), Arrays.copyOf(sectionCodes, sectionCodeCount));
        } else {
            WirelessCircuitNetwork.removeMonitorInput(level, worldPosition);
        }
    }

    /**
     * Same per-origin scheme for speaker inputs. Only powered origins contribute codes; with none,
     * the speaker entry is removed.
     */
    private void publishSpeakerInput(Level level) {
        ensureComponentCache();
        int bestBits = 0;
        int firstCode = 0;
        int[] codes = new int[GRID_SIZE];
        int codeCount = 0;
        Arrays.fill(publishBitsByOrigin, 0);
        Arrays.fill(publishCodeByOrigin, 0);
        Arrays.fill(publishPoweredByOrigin, false);

        for (int componentIndex = 0; componentIndex < componentCellCount; componentIndex++) {
            int i = componentCells[componentIndex];
            int meta = gridFrequency[i];
            if (grid[i] == CELL_SPEAKER_INPUT && componentRole(meta) == ROLE_SPEAKER_INPUT) {
                int origin = componentOrigin(meta);
                int bit = componentIndex(meta);
                publishBitsByOrigin[origin] = Math.max(publishBitsByOrigin[origin], bit + 1);
                if (poweredGrid[i]) {
                    publishPoweredByOrigin[origin] = true;
                    publishCodeByOrigin[origin] |= 1 << bit;
                }
            }
        }
        for (int origin = 0; origin < GRID_SIZE; origin++) {
            if (publishBitsByOrigin[origin] > 0) {
                bestBits = Math.max(bestBits, publishBitsByOrigin[origin]);
            }
            if (publishPoweredByOrigin[origin]) {
                if (codeCount == 0) {
                    firstCode = publishCodeByOrigin[origin];
                }
                codes[codeCount++] = publishCodeByOrigin[origin];
            }
        }
        if (bestBits > 0 && codeCount > 0) {
            WirelessCircuitNetwork.setSpeakerInput(level, worldPosition, bestBits, firstCode, Arrays.copyOf(codes, codeCount));
        } else {
            WirelessCircuitNetwork.removeSpeakerInput(level, worldPosition);
        }
    }

    private int bcdBitsForOrigin(int origin) {
        ensureComponentCache();
        int bits = 0;
        for (int componentIndex = 0; componentIndex < componentCellCount; componentIndex++) {
            int i = componentCells[componentIndex];
            int meta = gridFrequency[i];
            if (grid[i] != CELL_BCD || componentOrigin(meta) != origin || componentRole(meta) != ROLE_BCD_INPUT) {
                continue;
            }
            bits = Math.max(bits, componentIndex(meta) + 1);
        }
        return bits;
    }

    /**
     * One 4-bit group per decimal digit of the largest input value. Example: 7 bits give 127, 3
     * digits, 12 outputs.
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

    private static int pow10(int exponent) {
        int value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * Builds lists of gate, output and frequency I/O cells, every cell carrying component meta,
     * and each distinct BCD origin once. Anything that writes grid or gridFrequency must set
     * componentCacheDirty, or the solver works from stale lists.
     */
    private void ensureComponentCache() {
        if (!componentCacheDirty) {
            return;
        }

        gateCellCount = 0;
        outputCellCount = 0;
        inputOutputCellCount = 0;
        componentCellCount = 0;
        bcdOriginCount = 0;
        boolean[] seenBcdOrigins = new boolean[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            int cell = grid[i];
            if (cell == CELL_GATE) {
                gateCells[gateCellCount++] = i;
            } else if (cell == CELL_OUTPUT) {
                outputCells[outputCellCount++] = i;
            } else if (cell == CELL_FREQUENCY_INPUT_OUTPUT) {
                inputOutputCells[inputOutputCellCount++] = i;
            }

            // Only meta values decode to an origin, so plain gates, I/O cells and vias never land
            // in componentCells.
            int origin = componentOrigin(gridFrequency[i]);
            if (origin >= 0 && origin < GRID_SIZE) {
                componentCells[componentCellCount++] = i;
                // A decoder spans many cells; seenBcdOrigins keeps its origin listed once.
                if (cell == CELL_BCD && !seenBcdOrigins[origin]) {
                    seenBcdOrigins[origin] = true;
                    bcdOrigins[bcdOriginCount++] = origin;
                }
            }
        }
        componentCacheDirty = false;
    }

    private int monitorBitsForOrigin(int origin) {
        return codeBitsForOrigin(origin, CELL_MONITOR_INPUT, ROLE_MONITOR_INPUT);
    }

    private int monitorSectionBitsForOrigin(int origin) {
        return codeBitsForOrigin(origin, CELL_MONITOR_SECTION_INPUT, ROLE_MONITOR_SECTION_INPUT);
    }

    private int speakerBitsForOrigin(int origin) {
        return codeBitsForOrigin(origin, CELL_SPEAKER_INPUT, ROLE_SPEAKER_INPUT);
    }

    private int codeBitsForOrigin(int origin, int cellType, int role) {
        ensureComponentCache();
        int bits = 0;
        for (int componentIndex = 0; componentIndex < componentCellCount; componentIndex++) {
            int i = componentCells[componentIndex];
            int meta = gridFrequency[i];
            if (grid[i] != cellType || componentOrigin(meta) != origin || componentRole(meta) != role) {
                continue;
            }
            bits = Math.max(bits, componentIndex(meta) + 1);
        }
        return bits;
    }

    private int findComponentCell(int origin, int role, int itemIndex) {
        ensureComponentCache();
        for (int componentIndex = 0; componentIndex < componentCellCount; componentIndex++) {
            int i = componentCells[componentIndex];
            int meta = gridFrequency[i];
            if (componentOrigin(meta) == origin && componentRole(meta) == role && componentIndex(meta) == itemIndex) {
                return i;
            }
        }
        return -1;
    }

    private int findComponentRole(int origin, int role) {
        ensureComponentCache();
        for (int componentIndex = 0; componentIndex < componentCellCount; componentIndex++) {
            int i = componentCells[componentIndex];
            if (componentOrigin(gridFrequency[i]) == origin && componentRole(gridFrequency[i]) == role) {
                return i;
            }
        }
        return -1;
    }

    private boolean isBcdOutput(int index) {
        return grid[index] == CELL_BCD && componentRole(gridFrequency[index]) == ROLE_BCD_OUTPUT;
    }

    /**
     * Packs a component cell's identity into its gridFrequency slot: base 100000, plus origin ×
     * 10000, plus role × 1000, plus item index. Example: origin 643, role 2 (BCD output), item 5
     * gives 100000 + 6430000 + 2000 + 5 = 6532005. Role must stay below 10 and item index below
     * 1000, or decoding reads them into the wrong field. The largest origin, 5759, still fits an
     * int.
     */
    public static int componentMeta(int origin, int role, int itemIndex) {
        return META_COMPONENT_BASE + origin * 10000 + role * 1000 + itemIndex;
    }

    /**
     * Any value below the base decodes as origin -1: a gate index, a frequency, a via target layer
     * or zero. This is how plain cells are told apart from component cells. Example: 6532005 -
     * 100000 = 6432005, / 10000 = 643.
     */
    public static int componentOrigin(int meta) {
        return meta >= META_COMPONENT_BASE ? (meta - META_COMPONENT_BASE) / 10000 : -1;
    }

    /**
     * Example: 6432005 % 10000 = 2005, / 1000 = 2. Plain values decode as role 0, which matches no
     * ROLE_ constant.
     */
    public static int componentRole(int meta) {
        return meta >= META_COMPONENT_BASE ? ((meta - META_COMPONENT_BASE) % 10000) / 1000 : 0;
    }

    /**
     * Example: 6432005 % 1000 = 5.
     */
    public static int componentIndex(int meta) {
        return meta >= META_COMPONENT_BASE ? (meta - META_COMPONENT_BASE) % 1000 : 0;
    }

    public static boolean isBcdInputMeta(int meta) {
        return componentRole(meta) == ROLE_BCD_INPUT;
    }

    public static boolean isBcdOutputMeta(int meta) {
        return componentRole(meta) == ROLE_BCD_OUTPUT;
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

    public void clearGrid() {
        Arrays.fill(grid, CELL_EMPTY);
        Arrays.fill(gridFrequency, 0);
        Arrays.fill(gridGroup, 0);
        Arrays.fill(poweredGrid, false);
        Arrays.fill(memoryGrid, false);
        Arrays.fill(delayGrid, 0);
        Arrays.fill(neuralWeightA, 0);
        Arrays.fill(neuralWeightB, 0);
        Arrays.fill(neuralWeightC, 0);
        Arrays.fill(neuralWeightD, 0);
        Arrays.fill(neuralTarget, 0);
        Arrays.fill(neuralOrigin, -1);
        Arrays.fill(neuralBit, 0);
        Arrays.fill(neuralKnownMask, 0);
        Arrays.fill(neuralOutputMask, 0);
        componentCacheDirty = true;
        legacyBcdNormalized = true;
        markCircuitChanged();
    }

    public String gateName() {
        return LogicGate.byIndex(gateIndex).name();
    }

    @Override
    public String blueprintType() {
        return "redstone_circuit_box";
    }

    @Override
    public CompoundTag saveBlueprint(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * Loads from a copy so the caller's tag is left untouched, then resyncs.
     */
    @Override
    public void loadBlueprint(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag.copy(), registries);
        markCircuitChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("gate", gateIndex);
        tag.putInt("decoderBits", decoderBits);
        tag.putInt("placementGroup", placementGroup);
        tag.putInt("placementFrequency", placementFrequency);
        tag.putInt("viaTargetLayer", viaTargetLayer);
        tag.putInt("neuralWeightASetting", neuralWeightASetting);
        tag.putInt("neuralWeightBSetting", neuralWeightBSetting);
        tag.putInt("neuralWeightCSetting", neuralWeightCSetting);
        tag.putInt("neuralWeightDSetting", neuralWeightDSetting);
        tag.putInt("neuralInputSetting", neuralInputSetting);
        tag.putInt("neuralTargetSetting", neuralTargetSetting);
        tag.putInt("neuralEditBitSetting", neuralEditBitSetting);
        tag.putIntArray("grid", grid);
        tag.putIntArray("gridFrequency", gridFrequency);
        tag.putIntArray("gridGroup", gridGroup);
        tag.putIntArray("poweredGrid", powerArray());
        tag.putIntArray("memoryGrid", memoryArray());
        tag.putIntArray("delayGrid", delayGrid);
        tag.putIntArray("neuralWeightA", neuralWeightA);
        tag.putIntArray("neuralWeightB", neuralWeightB);
        tag.putIntArray("neuralWeightC", neuralWeightC);
        tag.putIntArray("neuralWeightD", neuralWeightD);
        tag.putIntArray("neuralTarget", neuralTarget);
        tag.putIntArray("neuralOrigin", neuralOrigin);
        tag.putIntArray("neuralBit", neuralBit);
        tag.putIntArray("neuralKnownMask", neuralKnownMask);
        tag.putIntArray("neuralOutputMask", neuralOutputMask);
    }

    /**
     * Settings fall back to their constructor defaults when absent and are clamped to their
     * ranges. Saved arrays longer than the grid are truncated, and shorter ones leave the rest at
     * defaults. The powered grid is saved but not read back; the next tick rebuilds it.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        gateIndex = tag.getInt("gate");
        decoderBits = clampBits(tag.contains("decoderBits") ? tag.getInt("decoderBits") : 3);
        placementGroup = clampGroup(tag.contains("placementGroup") ? tag.getInt("placementGroup") : 1);
        placementFrequency = clampFrequency(tag.contains("placementFrequency") ? tag.getInt("placementFrequency") : 1);
        viaTargetLayer = clampLayer(tag.contains("viaTargetLayer") ? tag.getInt("viaTargetLayer") : 1);
        neuralWeightASetting = clampNeuralWeight(tag.contains("neuralWeightASetting") ? tag.getInt("neuralWeightASetting") : 0);
        neuralWeightBSetting = clampNeuralWeight(tag.contains("neuralWeightBSetting") ? tag.getInt("neuralWeightBSetting") : 0);
        neuralWeightCSetting = clampNeuralWeight(tag.contains("neuralWeightCSetting") ? tag.getInt("neuralWeightCSetting") : 0);
        neuralWeightDSetting = clampNeuralWeight(tag.contains("neuralWeightDSetting") ? tag.getInt("neuralWeightDSetting") : 0);
        neuralInputSetting = clampNibble(tag.contains("neuralInputSetting") ? tag.getInt("neuralInputSetting") : 1);
        neuralTargetSetting = clampNibble(tag.contains("neuralTargetSetting") ? tag.getInt("neuralTargetSetting") : 1);
        neuralEditBitSetting = Math.max(0, Math.min(3, tag.contains("neuralEditBitSetting") ? tag.getInt("neuralEditBitSetting") : 0));
        int[] savedGrid = tag.getIntArray("grid");
        Arrays.fill(grid, CELL_EMPTY);
        System.arraycopy(savedGrid, 0, grid, 0, Math.min(savedGrid.length, grid.length));
        int[] savedFrequency = tag.getIntArray("gridFrequency");
        Arrays.fill(gridFrequency, 0);
        System.arraycopy(savedFrequency, 0, gridFrequency, 0, Math.min(savedFrequency.length, gridFrequency.length));
        int[] savedGroup = tag.getIntArray("gridGroup");
        Arrays.fill(gridGroup, 0);
        System.arraycopy(savedGroup, 0, gridGroup, 0, Math.min(savedGroup.length, gridGroup.length));
        componentCacheDirty = true;
        // Saved BCD decoders are re-laid in the current layout on the next solve.
        legacyBcdNormalized = false;
        clearLegacyComponentBodies();
        int[] savedMemory = tag.getIntArray("memoryGrid");
        Arrays.fill(memoryGrid, false);
        for (int i = 0; i < Math.min(savedMemory.length, memoryGrid.length); i++) {
            memoryGrid[i] = savedMemory[i] != 0;
        }
        int[] savedDelay = tag.getIntArray("delayGrid");
        Arrays.fill(delayGrid, 0);
        System.arraycopy(savedDelay, 0, delayGrid, 0, Math.min(savedDelay.length, delayGrid.length));
        int[] savedNeuralWeightA = tag.getIntArray("neuralWeightA");
        Arrays.fill(neuralWeightA, 0);
        System.arraycopy(savedNeuralWeightA, 0, neuralWeightA, 0, Math.min(savedNeuralWeightA.length, neuralWeightA.length));
        int[] savedNeuralWeightB = tag.getIntArray("neuralWeightB");
        Arrays.fill(neuralWeightB, 0);
        System.arraycopy(savedNeuralWeightB, 0, neuralWeightB, 0, Math.min(savedNeuralWeightB.length, neuralWeightB.length));
        int[] savedNeuralWeightC = tag.getIntArray("neuralWeightC");
        Arrays.fill(neuralWeightC, 0);
        System.arraycopy(savedNeuralWeightC, 0, neuralWeightC, 0, Math.min(savedNeuralWeightC.length, neuralWeightC.length));
        int[] savedNeuralWeightD = tag.getIntArray("neuralWeightD");
        Arrays.fill(neuralWeightD, 0);
        System.arraycopy(savedNeuralWeightD, 0, neuralWeightD, 0, Math.min(savedNeuralWeightD.length, neuralWeightD.length));
        int[] savedNeuralTarget = tag.getIntArray("neuralTarget");
        Arrays.fill(neuralTarget, 0);
        System.arraycopy(savedNeuralTarget, 0, neuralTarget, 0, Math.min(savedNeuralTarget.length, neuralTarget.length));
        int[] savedNeuralOrigin = tag.getIntArray("neuralOrigin");
        Arrays.fill(neuralOrigin, -1);
        System.arraycopy(savedNeuralOrigin, 0, neuralOrigin, 0, Math.min(savedNeuralOrigin.length, neuralOrigin.length));
        int[] savedNeuralBit = tag.getIntArray("neuralBit");
        Arrays.fill(neuralBit, 0);
        System.arraycopy(savedNeuralBit, 0, neuralBit, 0, Math.min(savedNeuralBit.length, neuralBit.length));
        int[] savedNeuralKnownMask = tag.getIntArray("neuralKnownMask");
        Arrays.fill(neuralKnownMask, 0);
        System.arraycopy(savedNeuralKnownMask, 0, neuralKnownMask, 0, Math.min(savedNeuralKnownMask.length, neuralKnownMask.length));
        int[] savedNeuralOutputMask = tag.getIntArray("neuralOutputMask");
        Arrays.fill(neuralOutputMask, 0);
        System.arraycopy(savedNeuralOutputMask, 0, neuralOutputMask, 0, Math.min(savedNeuralOutputMask.length, neuralOutputMask.length));
    }

    /**
     * Removes cells the current layouts do not use: BCD and monitor body cells, and speaker or
     * section cells whose role is not their input role.
     */
    private void clearLegacyComponentBodies() {
        for (int i = 0; i < GRID_SIZE; i++) {
            int role = componentRole(gridFrequency[i]);
            if ((grid[i] == CELL_BCD && role == ROLE_BCD_BODY)
                || (grid[i] == CELL_MONITOR_INPUT && role == ROLE_MONITOR_BODY)
                || (grid[i] == CELL_SPEAKER_INPUT && role != ROLE_SPEAKER_INPUT)
                || (grid[i] == CELL_MONITOR_SECTION_INPUT && role != ROLE_MONITOR_SECTION_INPUT)) {
                grid[i] = CELL_EMPTY;
                gridFrequency[i] = 0;
                gridGroup[i] = 0;
                componentCacheDirty = true;
            }
        }
    }

    /**
     * The client update carries the full saved state, including all layers and neural data.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private int[] powerArray() {
        int[] powered = new int[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            powered[i] = poweredGrid[i] ? 1 : 0;
        }
        return powered;
    }

    private int[] memoryArray() {
        int[] memory = new int[GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) {
            memory[i] = memoryGrid[i] ? 1 : 0;
        }
        return memory;
    }

    private boolean poweredGridChanged(boolean[] oldPoweredGrid) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (poweredGrid[i] != oldPoweredGrid[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean memoryGridChanged(boolean[] oldMemoryGrid) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (memoryGrid[i] != oldMemoryGrid[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean delayGridChanged(int[] oldDelayGrid) {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (delayGrid[i] != oldDelayGrid[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the entity for saving and, once it is in a level, sends a block update with
     * Block.UPDATE_ALL so clients receive the new update tag.
     */
    private void markCircuitChanged() {
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }
}
