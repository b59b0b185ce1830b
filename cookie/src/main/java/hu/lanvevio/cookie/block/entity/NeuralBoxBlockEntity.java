/*
 * Runs a small trainable network inside a block. A 100 by 100 grid of typed cells, each paired
 * with an int value, is edited through a menu, and a wired layout drawn during setup is copied
 * into a second, internal grid and turned into a NetworkModel. Every even game tick the server
 * flood-fills the visible grid and reads wireless group and frequency ports to build an input bit
 * pattern. It then runs the first model and writes the predicted bits back to wireless outputs and
 * to the port cells. The setup stage decides which grid the menu sees, and live evaluation stops
 * below stage 3. NetworkModel keeps integer weights scaled by 1,000 in one flat array, and its
 * feedback rule keeps every weight between 0 and 512,000; settings, all four grid arrays and the
 * models are saved in the block entity's NBT.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class NeuralBoxBlockEntity extends BlockEntity {
    /**
     * Cells are addressed by a single index y * GRID_WIDTH + x, and every flood fill below
     * recovers x and y with % and / on GRID_WIDTH.
     */
    public static final int GRID_WIDTH = 100;
    public static final int GRID_HEIGHT = 100;
    public static final int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;

    /**
     * Cell type codes stored in grid and internalGrid; setCell clamps any requested type into
     * CELL_EMPTY..CELL_NETWORK_VIEW, so a new type added past CELL_NETWORK_VIEW also needs that
     * clamp changed.
     */
    public static final int CELL_EMPTY = 0;
    public static final int CELL_WIRE = 1;
    public static final int CELL_INPUT = 2;
    public static final int CELL_OUTPUT = 3;
    public static final int CELL_INOUT = 4;
    public static final int CELL_NETWORK_ORIGIN = 5;
    public static final int CELL_NETWORK_BODY = 6;
    public static final int CELL_STATE_INPUT = 7;
    public static final int CELL_STATE_OUTPUT = 8;
    public static final int CELL_NEURON = 9;
    public static final int CELL_NETWORK_VIEW = 10;

    /**
     * Menu data indices 0 to 11 carry settings; from 12 the next GRID_SIZE indices carry cell
     * types and the GRID_SIZE after those carry cell values.
     */
    public static final int DATA_GRID_START = 12;
    /**
     * MAX_BITS bounds both bit counts and the bit index stored in a state pin, so every input or
     * output state fits in 20 bits.
     */
    public static final int MAX_BITS = 20;
    public static final int MAX_NETWORK_SIZE = 20;

    /**
     * Neuron cells pack model, neuron and influence into one value: 2,000,000 + model * 10,000 +
     * neuron * 32 + influence, with influence in 0..31. For model 0, neuron 3 and influence 5 this
     * gives 2,000,101.
     */
    private static final int NETWORK_VALUE_TAG_START = 2_000_000;
    private static final int NEURONS_PER_MODEL = 10_000;
    private static final int NEURON_CELL_SCALE = 32;

    /**
     * Weights are integers where 1,000 means a factor of 1.0; MAX_WEIGHT caps a trained weight at
     * a factor of 512.
     */
    private static final int WEIGHT_SCALE = 1_000;
    private static final int MAX_WEIGHT = 512 * WEIGHT_SCALE;

    /**
     * Visible cable grid: one type per cell, and the meaning of value depends on the type (port
     * code, pin bit with powered flag, wire on or off, model index, or packed neuron value).
     */
    private final int[] grid = new int[GRID_SIZE];
    private final int[] value = new int[GRID_SIZE];
    /**
     * Snapshot of the grid drawn in setup stage 2; models are built from it, and the menu shows it
     * instead of grid while setupStage is 4.
     */
    private final int[] internalGrid = new int[GRID_SIZE];
    private final int[] internalValue = new int[GRID_SIZE];
    /**
     * Only the first model drives the prediction and the output cables; trainNetworks trains every
     * model in the list.
     */
    private final List<NetworkModel> networks = new ArrayList<>();

    /**
     * The port selection, layout size and bit count settings are kept inside their clamp ranges by
     * the menu setter, the direct setters and loadAdditional.
     */
    private int selectedGroup = 1;
    private int selectedFrequency = 1;
    private int networkLength = 12;
    private int networkInputBits = 4;
    private int networkOutputBits = 4;
    private int networkWidth = 4;
    private int networkHeight = 4;
    /**
     * trainingInput is overwritten from the input cables on each evaluation from stage 3 on;
     * predictedOutput holds the first model's last prediction, clamped to networkOutputBits.
     */
    private int trainingInput = 0;
    private int trainingTarget = 0;
    private int predictedOutput = 0;
    private int selectedBit = 0;
    private int setupStage = 0; // 0 = alap szerkesztés, 1 = belső grid törlve, 2 = bitkijelölés, 3 = hálózat kirajzolva, 4 = kinyitott hálózatnézet

    /**
     * Menu-synced view of the settings and both grid arrays. get reads the internal grid while
     * setupStage is 4, so the open network view shows the drawn layout; index 7 reports the model
     * count and has no setter, and set ignores grid indices.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            if (index == 0) return selectedGroup;
            if (index == 1) return selectedFrequency;
            if (index == 2) return networkLength;
            if (index == 3) return networkInputBits;
            if (index == 4) return networkOutputBits;
            if (index == 5) return networkWidth;
            if (index == 6) return networkHeight;
            if (index == 7) return networks.size();
            if (index == 8) return trainingInput;
            if (index == 9) return trainingTarget;
            if (index == 10) return selectedBit;
            if (index == 11) return setupStage;

            int gridIndex = index - DATA_GRID_START;
            // Index 12 maps to cell 0 and index 10,011 to cell 9,999; index 10,012 then falls
            // through to the value array.
            if (gridIndex >= 0 && gridIndex < GRID_SIZE) return setupStage == 4 ? internalGrid[gridIndex] : grid[gridIndex];
            gridIndex -= GRID_SIZE;
            if (gridIndex >= 0 && gridIndex < GRID_SIZE) return setupStage == 4 ? internalValue[gridIndex] : value[gridIndex];
            return 0;
        }

        @Override
        public void set(int index, int newValue) {
            if (index == 0) selectedGroup = clampGroup(newValue);
            else if (index == 1) selectedFrequency = clampFrequency(newValue);
            else if (index == 2) networkLength = clampNetworkLength(newValue);
            else if (index == 3) {
                // Changing the input bit count re-clamps the stored input so it still fits; with 3
                // bits an input of 13 becomes 7.
                networkInputBits = clampBits(newValue);
                trainingInput = clampState(trainingInput, networkInputBits);
            } else if (index == 4) {
                networkOutputBits = clampBits(newValue);
                trainingTarget = clampState(trainingTarget, networkOutputBits);
            } else if (index == 5) networkWidth = clampNetworkSize(newValue);
            else if (index == 6) networkHeight = clampNetworkSize(newValue);
            else if (index == 8) trainingInput = clampState(newValue, networkInputBits);
            else if (index == 9) trainingTarget = clampState(newValue, networkOutputBits);
            else if (index == 10) selectedBit = Math.max(0, Math.min(MAX_BITS - 1, newValue));
            else if (index == 11) setupStage = Math.max(0, Math.min(4, newValue));
            // Every write marks the block entity dirty, including indices that change nothing.
            setChanged();
        }

        @Override
        public int getCount() {
            // 12 settings plus 10,000 types plus 10,000 values gives 20,012 slots in total.
            return DATA_GRID_START + GRID_SIZE * 2;
        }
    };

    public NeuralBoxBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.NEURAL_BOX_BE.get(), pos, blockState);
    }

    /**
     * The grid is re-evaluated only when the game time is even, so once every second tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, NeuralBoxBlockEntity box) {
        if (level.getGameTime() % 2L == 0L) {
            box.updateFromInputSignals(level);
        }
    }

    /**
     * Re-evaluates the grid immediately instead of waiting for the next server tick. Does nothing on the client.
     */
    public void refreshNow() {
        if (level == null || level.isClientSide) return;
        updateFromInputSignals(level);
    }

    /**
     * Writes one cell of the visible grid and re-evaluates at once; out-of-range indices are
     * ignored. Requesting CELL_NETWORK_ORIGIN places a whole network body instead of a single
     * cell.
     */
    public void setCell(int index, int cellType, int cellValue) {
        if (index < 0 || index >= GRID_SIZE) return;

        if (cellType == CELL_NETWORK_ORIGIN) {
            placeNetwork(index);
            return;
        }

        int previousType = grid[index];
        int previousValue = value[index];
        // A requested type of 42 becomes CELL_NETWORK_VIEW and a negative one becomes CELL_EMPTY.
        int newType = Math.max(CELL_EMPTY, Math.min(CELL_NETWORK_VIEW, cellType));
        grid[index] = newType;
        // Empty cells always reset their value to 0, so no old port or bit data stays behind.
        value[index] = newType == CELL_EMPTY ? 0 : placementValue(index, newType, cellValue, previousType, previousValue);
        refreshLivePrediction();
        setChanged();
    }

    /**
     * In the bit-marking stage a state pin keeps its bit when the same pin type is painted over
     * itself; otherwise it takes the lowest free bit. A pin holding value 0 goes through the
     * free-bit search, which skips the cell itself and so normally hands bit 0 back. Any other
     * placement uses the requested value, with negatives raised to 0.
     */
    private int placementValue(int index, int cellType, int requestedValue, int previousType, int previousValue) {
        if (setupStage == 2 && (cellType == CELL_STATE_INPUT || cellType == CELL_STATE_OUTPUT)) {
            if (previousType == cellType && previousValue > 0) {
                return cellType == CELL_STATE_INPUT
                        ? decodeStateInputBit(previousValue)
                        : decodeStateOutputBit(previousValue);
            }
            return nextStateBit(cellType, index);
        }
        return Math.max(0, requestedValue);
    }

    /**
     * Scans the whole grid for pins of the same type, marks their bits and returns the lowest
     * unused bit below the configured count. With 4 input bits and bits 0, 1 and 3 taken it
     * returns 2; when all four are taken it falls back to bit 3, so two pins can share a bit.
     */
    private int nextStateBit(int cellType, int ignoredIndex) {
        boolean[] used = new boolean[MAX_BITS];
        int limit = cellType == CELL_STATE_INPUT ? networkInputBits : networkOutputBits;
        for (int i = 0; i < GRID_SIZE; i++) {
            if (i == ignoredIndex || grid[i] != cellType) continue;
            int bit = cellType == CELL_STATE_INPUT ? decodeStateInputBit(value[i]) : decodeStateOutputBit(value[i]);
            if (bit >= 0 && bit < used.length) used[bit] = true;
        }
        for (int bit = 0; bit < Math.min(limit, used.length); bit++) {
            if (!used[bit]) return bit;
        }
        return Math.max(0, Math.min(limit - 1, MAX_BITS - 1));
    }

    /**
     * Stamps a ready-made network into the visible grid with its top-left corner at origin: a body
     * rectangle, a row of input pins, a row of output pins and a lattice of neuron cells, all
     * tagged with the new model's index. The rectangle must fit with at least one free column and
     * row past it, otherwise nothing is placed.
     */
    public void placeNetwork(int origin) {
        if (origin < 0 || origin >= GRID_SIZE) return;
        int startX = origin % GRID_WIDTH;
        int startY = origin / GRID_WIDTH;
        // Example: origin 205 is x 5, y 2; with length 12 and height 4 the body is 12 wide and 8
        // tall.
        int bodyWidth = Math.max(6, networkLength);
        int bodyHeight = Math.max(5, networkHeight + 4);
        if (startX + bodyWidth >= GRID_WIDTH || startY + bodyHeight >= GRID_HEIGHT) return;

        // The model is added before the body is widened, so modelIndex is the list index the cells
        // refer to; a rejected placement has already returned and adds no model.
        int modelIndex = networks.size();
        NetworkModel model = NetworkModel.create(origin, networkLength, networkInputBits, networkOutputBits, networkWidth, networkHeight);
        networks.add(model);

        // Widens the body so every pin fits at two-column spacing, then trims it to end one column
        // before the grid edge; 8 input bits need 18 columns.
        bodyWidth = Math.max(bodyWidth, Math.max(networkInputBits, networkOutputBits) * 2 + 2);
        if (startX + bodyWidth >= GRID_WIDTH) bodyWidth = GRID_WIDTH - startX - 1;

        for (int y = 0; y < bodyHeight; y++) {
            for (int x = 0; x < bodyWidth; x++) {
                int index = (startY + y) * GRID_WIDTH + startX + x;
                grid[index] = CELL_NETWORK_BODY;
                value[index] = modelIndex;
            }
        }
        // The origin cell is re-marked after the fill, which would otherwise have left it as plain
        // body.
        grid[origin] = CELL_NETWORK_ORIGIN;
        value[origin] = modelIndex;

        // Input pins sit on the body's second row at x offsets 1, 3, 5 and so on; a pin that would
        // reach the right border column is dropped. Their value is the bare bit index with no
        // powered flag.
        int inputY = startY + 1;
        for (int bit = 0; bit < networkInputBits; bit++) {
            int x = startX + 1 + bit * 2;
            if (x >= startX + bodyWidth - 1) break;
            int index = inputY * GRID_WIDTH + x;
            grid[index] = CELL_STATE_INPUT;
            value[index] = bit;
        }

        // Output pins sit on the body's second-to-last row, spaced like the input pins.
        int outputY = startY + bodyHeight - 2;
        for (int bit = 0; bit < networkOutputBits; bit++) {
            int x = startX + 1 + bit * 2;
            if (x >= startX + bodyWidth - 1) break;
            int index = outputY * GRID_WIDTH + x;
            grid[index] = CELL_STATE_OUTPUT;
            value[index] = bit;
        }

        // Neurons are laid out row by row from offset (2, 3), two columns apart; a neuron that
        // would land in the right border column, or on or below the output row, is skipped. In the
        // 12 by 8 example the neuron rows are y 5 to 7, so the fourth row of a height-4 layout is
        // not drawn.
        for (int ny = 0; ny < networkHeight; ny++) {
            for (int nx = 0; nx < networkWidth; nx++) {
                int x = startX + 2 + nx * 2;
                int y = startY + 3 + ny;
                if (x >= startX + bodyWidth - 1 || y >= startY + bodyHeight - 2) continue;
                int neuron = ny * networkWidth + nx;
                int index = y * GRID_WIDTH + x;
                grid[index] = CELL_NEURON;
                // Each neuron cell shows the model's current influence of that neuron in its low
                // five bits.
                value[index] = encodeNeuronValue(modelIndex, neuron, model.influence(neuron));
            }
        }
        setChanged();
    }

    /**
     * Trains every network on the current input and target. If no network exists yet, the drawn internal grid is
     * built into one first.
     */
    public void trainNetworks() {
        // A model is built from the internal grid only when none exists; if no neuron was drawn
        // the list stays empty and the loop below trains nothing.
        if (networks.isEmpty()) buildManualNetwork();
        if (level != null) {
            // With a world present, the cables are evaluated first and the input is then read
            // again even below stage 3, where the tick update returns early, so training uses the
            // live cable input.
            updateFromInputSignals(level);
            trainingInput = computeGridInputState(level);
            refreshStateCableValues();
            updatePredictedOutput();
        }
        // Each model gets one training step on the same input and target, then its neuron cells
        // are repainted with the new influence values; the prediction is recomputed afterwards so
        // the ports show the trained result.
        for (int i = 0; i < networks.size(); i++) {
            networks.get(i).train(trainingInput, trainingTarget);
            refreshNeuronCells(i);
        }
        updatePredictedOutput();
        refreshStateCableValues();
        redrawExternalNetworkPorts();
        setChanged();
    }

    /**
     * Start network setup: clear both grids and all networks and enter the first setup stage.
     */
    public void startNetworkSetup() {
        clearGrid();
        setupStage = 1;
        setChanged();
    }

    /**
     * Enters the bit-marking stage and replaces the visible grid with the default pin layout,
     * erasing any cables drawn there.
     */
    public void startNetworkDrawing() {
        setupStage = 2;
        drawBitPreview();
        setChanged();
    }

    /**
     * The visible grid drawn in stage 2 becomes the internal network layout, and earlier models
     * are discarded before one is rebuilt from it.
     */
    public void finishNetworkDrawing() {
        System.arraycopy(grid, 0, internalGrid, 0, GRID_SIZE);
        System.arraycopy(value, 0, internalValue, 0, GRID_SIZE);
        networks.clear();
        buildManualNetwork();
        // Without a single neuron cell no model is built, so the stage stays at 2 and the drawing
        // stays editable.
        setupStage = networks.isEmpty() ? 2 : 3;
        // Return from internal drawing mode to the public cable grid. Drawn neural parts are only copied into
        // internalGrid/internalValue so they can be opened as a network window later.
        if (setupStage == 3) {
            clearMainGridOnly();
            updatePredictedOutput();
            refreshStateCableValues();
            redrawExternalNetworkPorts();
        }
        setChanged();
    }

    /**
     * Pins go at x 4, 6, 8 and so on, inputs on row 8 and outputs on row 12;
     * redrawExternalNetworkPorts and virtualMainPortBit use the same coordinates, so all three
     * must change together.
     */
    private void drawBitPreview() {
        clearMainGridOnly();
        int startX = 4;
        int inputY = 8;
        int outputY = 12;
        for (int bit = 0; bit < networkInputBits; bit++) {
            int x = startX + bit * 2;
            if (x >= GRID_WIDTH) break;
            int index = inputY * GRID_WIDTH + x;
            grid[index] = CELL_STATE_INPUT;
            value[index] = bit;
        }
        for (int bit = 0; bit < networkOutputBits; bit++) {
            int x = startX + bit * 2;
            if (x >= GRID_WIDTH) break;
            int index = outputY * GRID_WIDTH + x;
            grid[index] = CELL_STATE_OUTPUT;
            value[index] = bit;
        }
    }

    /**
     * Turns the internal grid into a model: neuron cells are numbered in scan order, left to right
     * and top to bottom, and their values are rewritten with that number. The highest pin bits
     * seen set the model's bit counts, falling back to the configured counts when no pin of that
     * kind exists. Callers use it only while the list is empty, so the new model lands at index 0.
     */
    private void buildManualNetwork() {
        int neurons = 0;
        int firstNeuron = -1;
        int maxInputBit = -1;
        int maxOutputBit = -1;
        int[] neuronByCell = new int[GRID_SIZE];
        Arrays.fill(neuronByCell, -1);
        for (int i = 0; i < GRID_SIZE; i++) {
            if (internalGrid[i] == CELL_NEURON) {
                if (firstNeuron < 0) firstNeuron = i;
                internalValue[i] = encodeNeuronValue(0, neurons, 0);
                neuronByCell[i] = neurons;
                neurons++;
            } else if (internalGrid[i] == CELL_STATE_INPUT) {
                maxInputBit = Math.max(maxInputBit, decodeStateInputBit(internalValue[i]));
            } else if (internalGrid[i] == CELL_STATE_OUTPUT) {
                maxOutputBit = Math.max(maxOutputBit, decodeStateOutputBit(internalValue[i]));
            }
        }
        if (neurons <= 0) return;
        // Neurons are packed into rows of up to 20: 7 neurons give a 7 by 1 model, and 25 give 20
        // by 2 with 15 unused slots.
        int width = Math.max(1, Math.min(MAX_NETWORK_SIZE, neurons));
        int height = Math.max(1, Math.min(MAX_NETWORK_SIZE, (neurons + width - 1) / width));
        // Example: input pins for bits 0 and 2 give 3 input bits.
        int inputs = clampBits(maxInputBit >= 0 ? maxInputBit + 1 : networkInputBits);
        int outputs = clampBits(maxOutputBit >= 0 ? maxOutputBit + 1 : networkOutputBits);
        // Links are indexed with the model's width * height stride; the unused slots stay unlinked.
        Topology topology = buildTopology(width * height, inputs, outputs, neuronByCell);
        normalizeTopologyFallbacks(topology, neurons, inputs, outputs);
        // The first neuron's cell index is passed as origin and so feeds the weight seed.
        networks.add(NetworkModel.create(firstNeuron, networkLength, inputs, outputs, width, height,
                topology.inputMasks, topology.outputMasks, topology.recurrent, topology.outputComponents));
        refreshNeuronCells(0);
    }

    /**
     * When no neuron touches an input pin, every neuron reads the full input; when none touches an
     * output pin, the last neuron becomes the only output. With 4 input bits the full mask is 15.
     */
    private static void normalizeTopologyFallbacks(Topology topology, int neurons, int inputBits, int outputBits) {
        int fullInputMask = inputBits >= 31 ? -1 : ((1 << inputBits) - 1);
        int fullOutputMask = outputBits >= 31 ? -1 : ((1 << outputBits) - 1);
        boolean hasInput = false;
        boolean hasOutput = false;
        for (int i = 0; i < neurons; i++) {
            hasInput |= topology.inputMasks[i] != 0;
            hasOutput |= topology.outputMasks[i] != 0;
        }
        if (!hasInput) Arrays.fill(topology.inputMasks, 0, neurons, fullInputMask);
        if (!hasOutput && neurons > 0) topology.outputMasks[neurons - 1] = fullOutputMask;
    }

    /**
     * Derives the wiring from the internal grid in two passes. A flood fill groups wires and pins
     * into four-connected components and records the input and output bits each one touches; each
     * neuron is then tied to the components beside it. The recurrent matrix marks source to target
     * when the source's output component is the target's input component, indexed source * neurons
     * + target.
     */
    private Topology buildTopology(int neurons, int inputBits, int outputBits, int[] neuronByCell) {
        int[] inputMasks = new int[Math.max(1, neurons)];
        int[] outputMasks = new int[Math.max(1, neurons)];
        int[] outputComponents = new int[Math.max(1, neurons)];
        Arrays.fill(outputComponents, -1);
        boolean[] recurrent = new boolean[Math.max(1, neurons * neurons)];

        int[] componentByCell = new int[GRID_SIZE];
        Arrays.fill(componentByCell, -1);
        List<Integer> componentInputs = new ArrayList<>();
        List<Integer> componentOutputs = new ArrayList<>();
        boolean[] visited = new boolean[GRID_SIZE];
        for (int start = 0; start < GRID_SIZE; start++) {
            // Neuron cells do not conduct, so they split components; a wire from one neuron's
            // right side to another's left side forms its own component.
            if (visited[start] || !isWireTopologyCell(internalGrid[start])) continue;
            int componentId = componentInputs.size();
            int componentInputMask = 0;
            int componentOutputMask = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            visited[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.removeFirst();
                componentByCell[cell] = componentId;
                int type = internalGrid[cell];
                if (type == CELL_STATE_INPUT) {
                    // Pin bits beyond the bit count are clamped onto the top bit rather than
                    // dropped.
                    int bit = Math.max(0, Math.min(inputBits - 1, decodeStateInputBit(internalValue[cell])));
                    componentInputMask |= (1 << bit);
                } else if (type == CELL_STATE_OUTPUT) {
                    int bit = Math.max(0, Math.min(outputBits - 1, decodeStateOutputBit(internalValue[cell])));
                    componentOutputMask |= (1 << bit);
                }
                int x = cell % GRID_WIDTH;
                int y = cell / GRID_WIDTH;
                if (x > 0) addTopologyNeighbor(cell - 1, visited, queue);
                if (x < GRID_WIDTH - 1) addTopologyNeighbor(cell + 1, visited, queue);
                if (y > 0) addTopologyNeighbor(cell - GRID_WIDTH, visited, queue);
                if (y < GRID_HEIGHT - 1) addTopologyNeighbor(cell + GRID_WIDTH, visited, queue);
            }
            componentInputs.add(componentInputMask);
            componentOutputs.add(componentOutputMask);
        }

        int[] neuronInputComponent = new int[neurons];
        int[] neuronOutputComponent = new int[neurons];
        Arrays.fill(neuronInputComponent, -1);
        Arrays.fill(neuronOutputComponent, -1);
        for (int cell = 0; cell < GRID_SIZE; cell++) {
            if (internalGrid[cell] != CELL_NEURON) continue;
            int neuron = neuronByCell[cell];
            // Neurons numbered past the model's slot count are ignored.
            if (neuron < 0 || neuron >= neurons) continue;
            int left = componentAt(cell, -1, 0, componentByCell);
            int up = componentAt(cell, 0, -1, componentByCell);
            int right = componentAt(cell, 1, 0, componentByCell);
            int down = componentAt(cell, 0, 1, componentByCell);
            // Input is taken from the left, else from above; output from the right, else from
            // below. A neuron touching wire on only one side uses that component for both, so a
            // neuron with wire only to its left reads and writes the same component.
            int inputComponent = left >= 0 ? left : up;
            int outputComponent = right >= 0 ? right : down;
            if (inputComponent < 0) inputComponent = firstExistingComponent(left, up, right, down);
            if (outputComponent < 0) outputComponent = firstExistingComponent(right, down, left, up);
            int nearbyInputMask = combinedComponentInputMask(componentInputs, left, up, right, down);
            if (inputComponent >= 0 || nearbyInputMask != 0) {
                neuronInputComponent[neuron] = inputComponent;
                // Prefer the union of the input pins of all neighbouring components; fall back to the input
                // component's own mask when none of them carries an input pin.
                inputMasks[neuron] |= nearbyInputMask != 0 ? nearbyInputMask : componentInputs.get(inputComponent);
            }
            // A neuron's output mask is the set of output pins in its output component; a neuron
            // with no output pin there gets mask 0 and does not feed the prediction unless the
            // fallback assigns it one.
            if (outputComponent >= 0) {
                neuronOutputComponent[neuron] = outputComponent;
                outputComponents[neuron] = outputComponent;
                outputMasks[neuron] |= componentOutputs.get(outputComponent);
            }
        }
        // Example: neuron 0 writes into a wire whose other end touches neuron 1's left side, so
        // recurrent[0 * neurons + 1] becomes true; self links are never set here.
        for (int source = 0; source < neurons; source++) {
            int sourceOutput = neuronOutputComponent[source];
            if (sourceOutput < 0) continue;
            for (int target = 0; target < neurons; target++) {
                if (source == target) continue;
                if (neuronInputComponent[target] == sourceOutput) recurrent[source * neurons + target] = true;
            }
        }
        return new Topology(inputMasks, outputMasks, recurrent, outputComponents);
    }

    /**
     * ORs the input-pin masks of up to four components; -1 or unknown ids add nothing.
     */
    private static int combinedComponentInputMask(List<Integer> componentInputs, int first, int second, int third, int fourth) {
        int mask = 0;
        mask |= componentInputMask(componentInputs, first);
        mask |= componentInputMask(componentInputs, second);
        mask |= componentInputMask(componentInputs, third);
        mask |= componentInputMask(componentInputs, fourth);
        return mask;
    }

    private static int componentInputMask(List<Integer> componentInputs, int component) {
        return component >= 0 && component < componentInputs.size() ? componentInputs.get(component) : 0;
    }

    /**
     * A neighbour is marked visited when it is queued rather than when it is taken out, so no cell
     * enters the queue twice.
     */
    private void addTopologyNeighbor(int index, boolean[] visited, ArrayDeque<Integer> queue) {
        if (visited[index] || !isWireTopologyCell(internalGrid[index])) return;
        visited[index] = true;
        queue.add(index);
    }

    /**
     * Returns the component id of the neighbour at (dx, dy), or -1 when it is off the grid or not
     * in any wire component; the x and y checks stop left and right steps from wrapping onto the
     * adjacent row.
     */
    private int componentAt(int cell, int dx, int dy, int[] componentByCell) {
        int x = cell % GRID_WIDTH;
        int y = cell / GRID_WIDTH;
        int nx = x + dx;
        int ny = y + dy;
        if (nx < 0 || nx >= GRID_WIDTH || ny < 0 || ny >= GRID_HEIGHT) return -1;
        return componentByCell[ny * GRID_WIDTH + nx];
    }

    /**
     * Returns the first argument that is not negative, or the last argument, possibly -1, when all
     * are negative.
     */
    private static int firstExistingComponent(int first, int second, int third, int fourth) {
        return first >= 0 ? first : second >= 0 ? second : third >= 0 ? third : fourth;
    }

    /**
     * Wires and both pin types conduct inside the network; neurons, bodies and ports do not.
     */
    private static boolean isWireTopologyCell(int cell) {
        return cell == CELL_WIRE || cell == CELL_STATE_INPUT || cell == CELL_STATE_OUTPUT;
    }

    /**
     * Per-neuron arrays plus the flattened source * neurons + target recurrent matrix.
     */
    private record Topology(int[] inputMasks, int[] outputMasks, boolean[] recurrent, int[] outputComponents) {}

    /**
     * Repaints only the influence bits of internal-grid neuron cells that belong to the given
     * model; cells of other models and neuron cells in the visible grid are untouched.
     */
    private void refreshNeuronCells(int modelIndex) {
        if (modelIndex < 0 || modelIndex >= networks.size()) return;
        NetworkModel model = networks.get(modelIndex);
        for (int i = 0; i < GRID_SIZE; i++) {
            if (internalGrid[i] == CELL_NEURON && decodeNeuronModel(internalValue[i]) == modelIndex) {
                int neuron = decodeNeuronIndex(internalValue[i]);
                internalValue[i] = encodeNeuronValue(modelIndex, neuron, model.influence(neuron));
            }
        }
    }

    /**
     * Only the first model predicts; its result is clamped to the configured output count, so with
     * 4 output bits it stays within 0..15.
     */
    private void updatePredictedOutput() {
        predictedOutput = networks.isEmpty() ? 0 : clampState(networks.get(0).predict(trainingInput), networkOutputBits);
    }

    /**
     * Full evaluation pass: rebuilds a missing model once the layout is finished, reads the input
     * cables, refreshes the network view, predicts, redraws the port cells and finally drives the
     * wireless outputs. The prediction must be updated before redrawExternalNetworkPorts and
     * updateMainOutputSignals, which both read predictedOutput.
     */
    private void updateFromInputSignals(Level level) {
        if (networks.isEmpty() && setupStage >= 3) buildManualNetwork();
        if (networks.isEmpty() || setupStage < 3) return;

        boolean[] inputVisualChanged = new boolean[1];
        int newInput = computeGridInputState(level, inputVisualChanged);
        trainingInput = newInput;

        refreshStateCableValues();
        updatePredictedOutput();
        refreshStateCableValues();
        redrawExternalNetworkPorts();
        updateMainOutputSignals(level);
        setChanged();
    }

    /**
     * Same pass as the tick update, run after a cell edit; it does nothing without a world and
     * does not mark the entity dirty itself, since setCell does that right after.
     */
    private void refreshLivePrediction() {
        if (level != null && networks.isEmpty() && setupStage >= 3) buildManualNetwork();
        if (level == null || networks.isEmpty() || setupStage < 3) return;
        trainingInput = computeGridInputState(level);
        refreshStateCableValues();
        updatePredictedOutput();
        refreshStateCableValues();
        redrawExternalNetworkPorts();
        updateMainOutputSignals(level);
    }

    private int computeGridInputState(Level level) {
        return computeGridInputState(level, null);
    }

    private int computeGridInputState(Level level, boolean[] visualChanged) {
        // Flood-fills the visible grid over wires, input ports, in/out ports and input pins. A
        // component is powered when any of its ports is active on the wireless network, and then
        // adds every input bit it touches, either through an input pin or through a cable lying on
        // a pin position. The pass also sets wires to 0 or 1 and updates the powered flag of input
        // pins; visualChanged, when given, is set if any of these changed.
        int result = 0;

        // Input ports are read from WirelessCircuitNetwork, not polled through Level.getBlockState().
        boolean[] visited = new boolean[GRID_SIZE];
        for (int start = 0; start < GRID_SIZE; start++) {
            if (visited[start] || !isMainSignalCell(grid[start])) continue;
            boolean powered = false;
            int stateInputMask = 0;
            List<Integer> componentCells = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            visited[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.removeFirst();
                componentCells.add(cell);
                int type = grid[cell];
                if (type == CELL_INPUT && isWirelessInputPowered(level, value[cell])) powered = true;
                else if (type == CELL_INOUT && isWirelessInputPowered(level, value[cell])) powered = true;
                else if (type == CELL_STATE_INPUT) {
                    int bit = decodeStateInputBit(value[cell]);
                    if (bit >= 0 && bit < networkInputBits) stateInputMask |= (1 << bit);
                }
                int virtualInputBit = virtualMainInputBit(cell);
                // Example: a wire at index 810 is x 10 on row 8, the slot of input bit 3, so it
                // counts as that pin even if the pin cell was painted over.
                if (virtualInputBit >= 0) stateInputMask |= (1 << virtualInputBit);
                int x = cell % GRID_WIDTH;
                int y = cell / GRID_WIDTH;
                if (x > 0) addMainSignalNeighbor(cell - 1, visited, queue);
                if (x < GRID_WIDTH - 1) addMainSignalNeighbor(cell + 1, visited, queue);
                if (y > 0) addMainSignalNeighbor(cell - GRID_WIDTH, visited, queue);
                if (y < GRID_HEIGHT - 1) addMainSignalNeighbor(cell + GRID_WIDTH, visited, queue);
            }
            // Example: an active port wired to pins 0 and 2 adds 0b101, so the input becomes 5 if
            // no other component is powered.
            if (powered) result |= stateInputMask;
            for (int cell : componentCells) {
                if (grid[cell] == CELL_WIRE) {
                    int newValue = powered ? 1 : 0;
                    if (value[cell] != newValue) {
                        value[cell] = newValue;
                        if (visualChanged != null && visualChanged.length > 0) visualChanged[0] = true;
                    }
                } else if (grid[cell] == CELL_STATE_INPUT) {
                    int bit = decodeStateInputBit(value[cell]);
                    int newValue = encodeStateInputValue(bit, powered);
                    if (value[cell] != newValue) {
                        value[cell] = newValue;
                        if (visualChanged != null && visualChanged.length > 0) visualChanged[0] = true;
                    }
                }
            }
        }
        return clampState(result, networkInputBits);
    }

    /**
     * A port counts as on when its plain wireless input is set or when any redstone strength from
     * 1 to 15 is reported on it; port codes are group * 1000 + frequency.
     */
    private static boolean isWirelessInputPowered(Level level, int encodedPort) {
        int group = decodeGroup(encodedPort);
        int frequency = decodeFrequency(encodedPort);
        if (WirelessCircuitNetwork.getInput(level, group, frequency)) return true;
        for (int strength = 1; strength <= 15; strength++) {
            if (WirelessCircuitNetwork.getRedstoneFrequencyInput(level, group, frequency, strength)) return true;
        }
        return false;
    }

    /**
     * Flood-fills over wires, output ports, in/out ports and output pins, collects each
     * component's output bits the same way as the input pass, and switches the whole component on
     * or off. Output ports publish through setOutput while in/out ports publish through setInput,
     * so an in/out cell is both read as an input and written here.
     */
    private void updateMainOutputSignals(Level level) {
        boolean[] visited = new boolean[GRID_SIZE];
        for (int start = 0; start < GRID_SIZE; start++) {
            if (visited[start] || !isMainOutputSignalCell(grid[start])) continue;
            int outputMask = 0;
            List<Integer> outputCells = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            visited[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.removeFirst();
                outputCells.add(cell);
                if (grid[cell] == CELL_STATE_OUTPUT) {
                    int bit = decodeStateOutputBit(value[cell]);
                    if (bit >= 0 && bit < networkOutputBits) outputMask |= (1 << bit);
                }
                int virtualOutputBit = virtualMainOutputBit(cell);
                if (virtualOutputBit >= 0) outputMask |= (1 << virtualOutputBit);
                int x = cell % GRID_WIDTH;
                int y = cell / GRID_WIDTH;
                if (x > 0) addMainOutputSignalNeighbor(cell - 1, visited, queue);
                if (x < GRID_WIDTH - 1) addMainOutputSignalNeighbor(cell + 1, visited, queue);
                if (y > 0) addMainOutputSignalNeighbor(cell - GRID_WIDTH, visited, queue);
                if (y < GRID_HEIGHT - 1) addMainOutputSignalNeighbor(cell + GRID_WIDTH, visited, queue);
            }
            // Cable output: a connected group is on if any of its attached output bits is set in the prediction.
            boolean powered = outputMask != 0 && (predictedOutput & outputMask) != 0;
            // Example: a prediction of 0b0101 powers a component wired to bit 2 but not one wired
            // only to bit 1.
            for (int cell : outputCells) {
                if (grid[cell] == CELL_WIRE) {
                    value[cell] = powered ? 1 : 0;
                } else if (grid[cell] == CELL_OUTPUT) {
                    WirelessCircuitNetwork.setOutput(level, worldPosition, decodeGroup(value[cell]), decodeFrequency(value[cell]), powered);
                } else if (grid[cell] == CELL_INOUT) {
                    WirelessCircuitNetwork.setInput(level, worldPosition, decodeGroup(value[cell]), decodeFrequency(value[cell]), powered);
                }
            }
        }
    }

    /**
     * Same visited-on-enqueue rule as addTopologyNeighbor, limited to the output cell types.
     */
    private void addMainOutputSignalNeighbor(int index, boolean[] visited, ArrayDeque<Integer> queue) {
        if (!visited[index] && isMainOutputSignalCell(grid[index])) {
            visited[index] = true;
            queue.add(index);
        }
    }

    private void addMainSignalNeighbor(int index, boolean[] visited, ArrayDeque<Integer> queue) {
        if (!visited[index] && isMainSignalCell(grid[index])) {
            visited[index] = true;
            queue.add(index);
        }
    }

    /**
     * WIRE and INOUT belong to both the input and the output set, so one cable can carry an input
     * and show an output in the same tick.
     */
    private static boolean isMainSignalCell(int cell) {
        return cell == CELL_WIRE || cell == CELL_INPUT || cell == CELL_INOUT || cell == CELL_STATE_INPUT;
    }

    private static boolean isMainOutputSignalCell(int cell) {
        return cell == CELL_WIRE || cell == CELL_OUTPUT || cell == CELL_INOUT || cell == CELL_STATE_OUTPUT;
    }

    /**
     * Recomputes what the network view shows. Internal wires are reset and pins lose their powered
     * flag, then each component that touches an input pin lights its wires with the whole
     * trainingInput value and powers its pins when that value is above 0. Finally each neuron
     * raises the wires of its output component to the size of its activation for the current
     * input.
     */
    private void refreshStateCableValues() {
        for (int i = 0; i < GRID_SIZE; i++) {
            if (internalGrid[i] == CELL_WIRE) {
                internalValue[i] = 0;
            } else if (internalGrid[i] == CELL_STATE_INPUT) {
                internalValue[i] = decodeStateInputBit(internalValue[i]);
            } else if (internalGrid[i] == CELL_STATE_OUTPUT) {
                internalValue[i] = decodeStateOutputBit(internalValue[i]);
            }
        }

        boolean[] visited = new boolean[GRID_SIZE];
        int[] componentByCell = new int[GRID_SIZE];
        Arrays.fill(componentByCell, -1);
        List<List<Integer>> components = new ArrayList<>();
        List<Integer> inputMasks = new ArrayList<>();
        for (int start = 0; start < GRID_SIZE; start++) {
            if (visited[start] || !isWireTopologyCell(internalGrid[start])) continue;
            int componentId = components.size();
            int inputMask = 0;
            List<Integer> componentCells = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            visited[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.removeFirst();
                componentByCell[cell] = componentId;
                componentCells.add(cell);
                if (internalGrid[cell] == CELL_STATE_INPUT) {
                    int bit = Math.max(0, Math.min(networkInputBits - 1, decodeStateInputBit(internalValue[cell])));
                    inputMask |= (1 << bit);
                }
                int x = cell % GRID_WIDTH;
                int y = cell / GRID_WIDTH;
                if (x > 0) addTopologyNeighbor(cell - 1, visited, queue);
                if (x < GRID_WIDTH - 1) addTopologyNeighbor(cell + 1, visited, queue);
                if (y > 0) addTopologyNeighbor(cell - GRID_WIDTH, visited, queue);
                if (y < GRID_HEIGHT - 1) addTopologyNeighbor(cell + GRID_WIDTH, visited, queue);
            }
            components.add(componentCells);
            inputMasks.add(inputMask);
            // Wires show the whole input state, not just the component's own bits, so an input of
            // 5 shows 5 on every input-linked wire.
            int stateValue = inputMask == 0 ? 0 : trainingInput;
            for (int cell : componentCells) {
                if (internalGrid[cell] == CELL_WIRE) {
                    internalValue[cell] = stateValue;
                } else if (internalGrid[cell] == CELL_STATE_INPUT) {
                    int bit = decodeStateInputBit(internalValue[cell]);
                    internalValue[cell] = encodeStateInputValue(bit, stateValue > 0);
                }
            }
        }

        for (int modelIndex = 0; modelIndex < networks.size(); modelIndex++) {
            NetworkModel model = networks.get(modelIndex);
            for (int cell = 0; cell < GRID_SIZE; cell++) {
                if (internalGrid[cell] != CELL_NEURON || decodeNeuronModel(internalValue[cell]) != modelIndex) continue;
                int neuron = decodeNeuronIndex(internalValue[cell]);
                // The model's stored output component is used while it is a valid id; otherwise
                // the neuron looks right, down, left, then up for a neighbouring component.
                int outputComponent = model.outputComponent(neuron);
                if (outputComponent < 0 || outputComponent >= components.size()) {
                    outputComponent = outputComponentNearNeuron(cell, componentByCell);
                }
                if (outputComponent < 0 || outputComponent >= components.size()) continue;
                int stateValue = activationStateValue(model.activation(trainingInput, neuron));
                // Silent neurons leave their wires as they are, and several neurons on one
                // component combine by taking the largest value.
                if (stateValue <= 0) continue;
                for (int wireCell : components.get(outputComponent)) {
                    if (internalGrid[wireCell] == CELL_WIRE) {
                        internalValue[wireCell] = Math.max(internalValue[wireCell], stateValue);
                    }
                }
            }
        }
    }

    /**
     * Output-side search order used when the model has no valid stored component for a neuron.
     */
    private int outputComponentNearNeuron(int cell, int[] componentByCell) {
        int right = componentAt(cell, 1, 0, componentByCell);
        if (right >= 0) return right;
        int down = componentAt(cell, 0, 1, componentByCell);
        if (down >= 0) return down;
        int left = componentAt(cell, -1, 0, componentByCell);
        if (left >= 0) return left;
        return componentAt(cell, 0, -1, componentByCell);
    }

    private static int maskedStateValue(int inputState, int inputMask) {
        return inputMask == 0 ? 0 : inputState & inputMask;
    }

    /**
     * Maps an activation to a display level: magnitudes up to 0.0001 give 0, anything else gives
     * at least 1 and at most 31. For example 0.3 shows 1, 2.6 shows 3 and -50 shows 31.
     */
    private static int activationStateValue(double activation) {
        double absolute = Math.abs(activation);
        if (absolute <= 1.0e-4) return 0;
        int value = (int) Math.round(absolute);
        return Math.max(1, Math.min(31, value));
    }

    /**
     * Refreshes the fixed port area of the visible grid: input pins on row 8 show trainingInput
     * bits, output pins on row 12 show predictedOutput bits, and a view cell on row 10 shows
     * whether a model exists. A slot is written only when it is empty or already holds that kind
     * of cell, so cables or ports placed there are kept.
     */
    private void redrawExternalNetworkPorts() {
        int startX = 4;
        int inputY = 8;
        int outputY = 12;
        int peekY = 10;
        for (int bit = 0; bit < networkInputBits; bit++) {
            int x = startX + bit * 2;
            if (x >= GRID_WIDTH) break;
            int index = inputY * GRID_WIDTH + x;
            if (grid[index] == CELL_EMPTY || grid[index] == CELL_STATE_INPUT) {
                grid[index] = CELL_STATE_INPUT;
                value[index] = encodeStateInputValue(bit, (trainingInput & (1 << bit)) != 0);
            }
        }
        for (int bit = 0; bit < networkOutputBits; bit++) {
            int x = startX + bit * 2;
            if (x >= GRID_WIDTH) break;
            int index = outputY * GRID_WIDTH + x;
            if (grid[index] == CELL_EMPTY || grid[index] == CELL_STATE_OUTPUT) {
                grid[index] = CELL_STATE_OUTPUT;
                value[index] = encodeStateOutputValue(bit, (predictedOutput & (1 << bit)) != 0);
            }
        }
        // With 4 input and 4 output bits the view cell lands at x 16, index 1,016.
        int peekX = startX + Math.max(networkInputBits, networkOutputBits) * 2 + 4;
        if (peekX < GRID_WIDTH) {
            int index = peekY * GRID_WIDTH + peekX;
            if (grid[index] == CELL_EMPTY || grid[index] == CELL_NETWORK_VIEW) {
                grid[index] = CELL_NETWORK_VIEW;
                value[index] = networks.isEmpty() ? 0 : 1;
            }
        }
    }

    private int virtualMainInputBit(int cell) {
        return virtualMainPortBit(cell, 8, networkInputBits);
    }

    private int virtualMainOutputBit(int cell) {
        return virtualMainPortBit(cell, 12, networkOutputBits);
    }

    /**
     * Maps a cell on the given row at x 4, 6, 8 and so on to bit 0, 1, 2; any other cell, or a bit
     * at or above the count, gives -1.
     */
    private static int virtualMainPortBit(int cell, int portY, int bits) {
        int x = cell % GRID_WIDTH;
        int y = cell / GRID_WIDTH;
        if (y != portY || x < 4 || ((x - 4) & 1) != 0) return -1;
        int bit = (x - 4) / 2;
        return bit >= 0 && bit < bits ? bit : -1;
    }

    /**
     * Clears only the visible grid; the internal layout and the models are kept.
     */
    private void clearMainGridOnly() {
        Arrays.fill(grid, CELL_EMPTY);
        Arrays.fill(value, 0);
    }

    /**
     * Opening the view needs at least one model.
     */
    public void openNetworkView() {
        if (networks.isEmpty()) return;
        setupStage = 4;
        setChanged();
    }

    /**
     * Closing returns to stage 3, or to stage 0 when no model exists.
     */
    public void closeNetworkView() {
        setupStage = networks.isEmpty() ? 0 : 3;
        setChanged();
    }

    public void changeTrainingInput(int delta) {
        // The training input comes from the input cables and is not edited by hand.
        setChanged();
    }

    /**
     * The target steps by delta and is clamped to the output range, so 15 + 1 stays 15 with 4
     * output bits.
     */
    public void changeTrainingTarget(int delta) {
        trainingTarget = clampState(trainingTarget + delta, networkOutputBits);
        setChanged();
    }

    /**
     * The selected bit is kept within 0..19.
     */
    public void changeSelectedBit(int delta) {
        selectedBit = Math.max(0, Math.min(MAX_BITS - 1, selectedBit + delta));
        setChanged();
    }

    public void toggleTrainingInputBit() {
        // Input cables are live gates; the model input has no manual toggle.
        setChanged();
    }

    public void toggleTrainingTargetBit() {
        // The target is changed numerically through changeTrainingTarget.
        setChanged();
    }

    /**
     * Full reset of both grids, every model and the bit selection, back to stage 0; the other
     * settings are kept.
     */
    public void clearGrid() {
        Arrays.fill(grid, CELL_EMPTY);
        Arrays.fill(value, 0);
        Arrays.fill(internalGrid, CELL_EMPTY);
        Arrays.fill(internalValue, 0);
        networks.clear();
        selectedBit = 0;
        setupStage = 0;
        setChanged();
    }

    public void setSelectedGroup(int group) {
        selectedGroup = clampGroup(group);
        setChanged();
    }

    public void setSelectedFrequency(int frequency) {
        selectedFrequency = clampFrequency(frequency);
        setChanged();
    }

    public int selectedGroup() { return selectedGroup; }
    public int selectedFrequency() { return selectedFrequency; }
    public int networkLength() { return networkLength; }
    public int networkInputBits() { return networkInputBits; }
    public int networkOutputBits() { return networkOutputBits; }
    public int networkWidth() { return networkWidth; }
    public int networkHeight() { return networkHeight; }
    public int trainingInput() { return trainingInput; }
    public int trainingTarget() { return trainingTarget; }
    public int selectedBit() { return selectedBit; }
    public int setupStage() { return setupStage; }

    /**
     * Example: group 3 and frequency 42 encode to 3,042 and decode back to 3 and 42; out-of-range
     * parts are clamped, so frequency 150 is stored as 100.
     */
    public static int encodePort(int group, int frequency) {
        return clampGroup(group) * 1000 + clampFrequency(frequency);
    }

    public static int decodeGroup(int encoded) {
        return clampGroup(encoded / 1000);
    }

    public static int decodeFrequency(int encoded) {
        return clampFrequency(encoded % 1000);
    }

    /**
     * Negative model and neuron indices become 0 and influence is clamped to 0..31 before packing.
     */
    public static int encodeNeuronValue(int modelIndex, int neuronIndex, int influence) {
        return NETWORK_VALUE_TAG_START + Math.max(0, modelIndex) * NEURONS_PER_MODEL
                + Math.max(0, neuronIndex) * NEURON_CELL_SCALE + Math.max(0, Math.min(NEURON_CELL_SCALE - 1, influence));
    }

    public static int decodeNeuronInfluence(int encoded) {
        return Math.max(0, Math.min(NEURON_CELL_SCALE - 1, encoded % NEURON_CELL_SCALE));
    }

    /**
     * State pins store the bit in the low digits and add 1,000 when powered: bit 2 powered is
     * 1,002, which decodes to bit 2 and powered.
     */
    public static int encodeStateOutputValue(int bit, boolean powered) {
        return Math.max(0, Math.min(MAX_BITS - 1, bit)) + (powered ? 1000 : 0);
    }

    public static int decodeStateOutputBit(int encoded) {
        return Math.max(0, Math.min(MAX_BITS - 1, encoded % 1000));
    }

    public static boolean decodeStateOutputPowered(int encoded) {
        return encoded >= 1000;
    }

    public static int encodeStateInputValue(int bit, boolean powered) {
        return Math.max(0, Math.min(MAX_BITS - 1, bit)) + (powered ? 1000 : 0);
    }

    public static int decodeStateInputBit(int encoded) {
        return Math.max(0, Math.min(MAX_BITS - 1, encoded % 1000));
    }

    public static boolean decodeStateInputPowered(int encoded) {
        return encoded >= 1000;
    }

    /**
     * Example: 2,000,101 decodes to model 0 and neuron 101 / 32 = 3.
     */
    private static int decodeNeuronModel(int encoded) {
        return Math.max(0, (encoded - NETWORK_VALUE_TAG_START) / NEURONS_PER_MODEL);
    }

    private static int decodeNeuronIndex(int encoded) {
        return Math.max(0, ((encoded - NETWORK_VALUE_TAG_START) % NEURONS_PER_MODEL) / NEURON_CELL_SCALE);
    }

    private static int clampGroup(int group) { return Math.max(1, Math.min(50, group)); }
    private static int clampFrequency(int frequency) { return Math.max(1, Math.min(100, frequency)); }
    private static int clampBits(int bits) { return Math.max(1, Math.min(MAX_BITS, bits)); }
    private static int clampNetworkLength(int length) { return Math.max(6, Math.min(GRID_HEIGHT - 1, length)); }
    private static int clampNetworkSize(int size) { return Math.max(1, Math.min(MAX_NETWORK_SIZE, size)); }
    /**
     * Limits a state to what fits in the bit count: 4 bits allow 0..15 and 20 bits allow
     * 0..1,048,575; negatives become 0.
     */
    private static int clampState(int state, int bits) {
        int safeBits = clampBits(bits);
        int max = safeBits >= 30 ? Integer.MAX_VALUE : ((1 << safeBits) - 1);
        return Math.max(0, Math.min(max, state));
    }

    /**
     * Saves the settings, all four grid arrays and every model; predictedOutput is saved too, so
     * the ports have a value before the next evaluation.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("selectedGroup", selectedGroup);
        tag.putInt("selectedFrequency", selectedFrequency);
        tag.putInt("networkLength", networkLength);
        tag.putInt("networkInputBits", networkInputBits);
        tag.putInt("networkOutputBits", networkOutputBits);
        tag.putInt("networkWidth", networkWidth);
        tag.putInt("networkHeight", networkHeight);
        tag.putInt("trainingInput", trainingInput);
        tag.putInt("trainingTarget", trainingTarget);
        tag.putInt("predictedOutput", predictedOutput);
        tag.putInt("selectedBit", selectedBit);
        tag.putInt("setupStage", setupStage);
        tag.putIntArray("grid", grid);
        tag.putIntArray("value", value);
        tag.putIntArray("internalGrid", internalGrid);
        tag.putIntArray("internalValue", internalValue);
        ListTag networkList = new ListTag();
        for (NetworkModel network : networks) networkList.add(network.save());
        tag.put("networks", networkList);
    }

    /**
     * Missing keys fall back to the defaults, and the arrays are cleared before copying, so a
     * shorter saved array leaves the rest empty and a longer one is cut. Neuron cells are
     * repainted from the loaded weights, and a saved open view with no models falls back to stage
     * 0.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        selectedGroup = clampGroup(tag.contains("selectedGroup") ? tag.getInt("selectedGroup") : 1);
        selectedFrequency = clampFrequency(tag.contains("selectedFrequency") ? tag.getInt("selectedFrequency") : 1);
        networkLength = clampNetworkLength(tag.contains("networkLength") ? tag.getInt("networkLength") : 12);
        networkInputBits = clampBits(tag.contains("networkInputBits") ? tag.getInt("networkInputBits") : 4);
        networkOutputBits = clampBits(tag.contains("networkOutputBits") ? tag.getInt("networkOutputBits") : 4);
        networkWidth = clampNetworkSize(tag.contains("networkWidth") ? tag.getInt("networkWidth") : 4);
        networkHeight = clampNetworkSize(tag.contains("networkHeight") ? tag.getInt("networkHeight") : 4);
        trainingInput = tag.contains("trainingInput") ? tag.getInt("trainingInput") : 0;
        trainingTarget = tag.contains("trainingTarget") ? tag.getInt("trainingTarget") : 0;
        predictedOutput = tag.contains("predictedOutput") ? tag.getInt("predictedOutput") : 0;
        selectedBit = Math.max(0, Math.min(MAX_BITS - 1, tag.contains("selectedBit") ? tag.getInt("selectedBit") : 0));
        setupStage = Math.max(0, Math.min(4, tag.contains("setupStage") ? tag.getInt("setupStage") : 0));
        Arrays.fill(grid, CELL_EMPTY);
        Arrays.fill(value, 0);
        Arrays.fill(internalGrid, CELL_EMPTY);
        Arrays.fill(internalValue, 0);
        networks.clear();
        int[] savedGrid = tag.getIntArray("grid");
        int[] savedValue = tag.getIntArray("value");
        int[] savedInternalGrid = tag.getIntArray("internalGrid");
        int[] savedInternalValue = tag.getIntArray("internalValue");
        System.arraycopy(savedGrid, 0, grid, 0, Math.min(savedGrid.length, grid.length));
        System.arraycopy(savedValue, 0, value, 0, Math.min(savedValue.length, value.length));
        System.arraycopy(savedInternalGrid, 0, internalGrid, 0, Math.min(savedInternalGrid.length, internalGrid.length));
        System.arraycopy(savedInternalValue, 0, internalValue, 0, Math.min(savedInternalValue.length, internalValue.length));
        ListTag networkList = tag.getList("networks", Tag.TAG_COMPOUND);
        for (int i = 0; i < networkList.size(); i++) networks.add(NetworkModel.load(networkList.getCompound(i)));
        for (int i = 0; i < networks.size(); i++) refreshNeuronCells(i);
        if (!networks.isEmpty()) updatePredictedOutput();
        if (setupStage == 4 && networks.isEmpty()) setupStage = 0;
    }

    /**
     * One trainable network. weights is a flat array for n = width * height slots: n input
     * weights, then an n * n recurrent block indexed source * n + target, then n output weights. A
     * 4 by 4 model has 16 + 256 + 16 = 288 entries, with the output block starting at 272.
     */
    private static final class NetworkModel {
        private static final int SCALE = WEIGHT_SCALE;

        private final int origin;
        private final int length;
        private final int inputBits;
        private final int outputBits;
        private final int width;
        private final int height;
        private final int[] weights;
        private final int[] inputMasks;
        private final int[] outputMasks;
        private final int[] outputComponents;
        private final boolean[] recurrent;

        /**
         * Masks and component ids are copied into arrays of exactly n entries, padding masks with
         * 0 and components with -1; the weights array is stored as given.
         */
        private NetworkModel(int origin, int length, int inputBits, int outputBits, int width, int height,
                             int[] weights, int[] inputMasks, int[] outputMasks, boolean[] recurrent, int[] outputComponents) {
            this.origin = origin;
            this.length = length;
            this.inputBits = inputBits;
            this.outputBits = outputBits;
            this.width = width;
            this.height = height;
            this.weights = weights;
            int neurons = Math.max(1, width * height);
            this.inputMasks = normalizeMasks(inputMasks, neurons, inputBits);
            this.outputMasks = normalizeMasks(outputMasks, neurons, outputBits);
            this.outputComponents = normalizeComponents(outputComponents, neurons);
            this.recurrent = normalizeRecurrent(recurrent, neurons);
        }

        static NetworkModel create(int origin, int length, int inputBits, int outputBits, int width, int height) {
            // A placed network has no drawn wires, so it gets the fallbacks of a drawn one with none:
            // every neuron reads the full input and the last neuron gives the output.
            Topology topology = new Topology(new int[width * height], new int[width * height], null, null);
            normalizeTopologyFallbacks(topology, width * height, inputBits, outputBits);
            return create(origin, length, inputBits, outputBits, width, height, topology.inputMasks(), topology.outputMasks(), null, null);
        }

        static NetworkModel create(int origin, int length, int inputBits, int outputBits, int width, int height,
                                   int[] inputMasks, int[] outputMasks, boolean[] recurrent, int[] outputComponents) {
            // The 200,000 cap is above the largest shape the clamps allow: 20 by 20 needs 160,000
            // + 400 + 400 = 160,800 entries.
            int neurons = Math.max(1, width * height);
            int connections = neurons * neurons + neurons + neurons;
            int[] weights = new int[Math.min(connections, 200_000)];
            seedWeights(weights, origin, inputBits, outputBits, width, height);
            return new NetworkModel(origin, length, inputBits, outputBits, width, height, weights, inputMasks, outputMasks, recurrent, outputComponents);
        }

        private static void seedWeights(int[] weights, int origin, int inputBits, int outputBits, int width, int height) {
            // Deterministic pseudo-random initial weights within 128 of WEIGHT_SCALE.
            int seed = origin * 31 + inputBits * 17 + outputBits * 13 + width * 7 + height;
            for (int i = 0; i < weights.length; i++) {
                seed = seed * 1103515245 + 12345;
                weights[i] = WEIGHT_SCALE + (((seed >>> 16) & 0xFF) - 128);
            }
        }

        int outputComponent(int neuron) {
            return neuron >= 0 && neuron < outputComponents.length ? outputComponents[neuron] : -1;
        }

        /**
         * Runs a full forward pass to read one neuron's value, so asking for many neurons repeats
         * the pass each time.
         */
        double activation(int inputState, int neuron) {
            ForwardState state = forward(inputState);
            return neuron >= 0 && neuron < state.hidden.length ? state.hidden[neuron] : 0.0;
        }

        /**
         * One feedback step toward targetState. The error is the target minus the raw, unrounded
         * output sum, and errors under 0.05 change nothing. Output weights of output neurons move
         * with their hidden value and input weights move with the raw input state; recurrent
         * weights are not trained. Example: target 6, raw output 4 and a hidden value of 3 raise
         * that output weight by 0.10 * 2 * 3 * 1000 = 600.
         */
        void train(int inputState, int targetState) {
            if (!hasLearnableTopology()) return;
            if (weights.length == 0) return;
            ForwardState state = forward(inputState);
            double prediction = rawOutputState(state);
            double loss = targetState - prediction;
            if (Math.abs(loss) < 0.05) return;

            // Conservative feedback rule: all connection changes are checked against zero before they are applied,
            // so training cannot turn any connection weight negative.
            int outputStart = outputWeightOffset();
            for (int neuron = 0; neuron < state.hidden.length; neuron++) {
                if (outputMasks[neuron] == 0) continue;
                int weightIndex = outputStart + neuron;
                if (weightIndex < 0 || weightIndex >= weights.length) continue;
                weights[weightIndex] += weightDelta(weights[weightIndex], state.hidden[neuron], loss);
            }
            int inputStart = inputWeightOffset();
            for (int neuron = 0; neuron < state.hidden.length; neuron++) {
                int inputMask = effectiveInputMask(neuron);
                if (inputMask == 0) continue;
                double stateInput = normalizedInputState(inputState, inputMask);
                int weightIndex = inputStart + neuron;
                if (weightIndex < 0 || weightIndex >= weights.length) continue;
                weights[weightIndex] += weightDelta(weights[weightIndex], stateInput, loss);
            }
            // Every weight is then clamped to 0..512,000, including the untrained recurrent ones.
            for (int i = 0; i < weights.length; i++) {
                weights[i] = Math.max(0, Math.min(MAX_WEIGHT, weights[i]));
            }
        }

        /**
         * Rounds the magnitude of the raw output and keeps only the low output bits: a raw value
         * of 17.4 with 4 output bits gives 17 & 15 = 1. A nonzero raw value below 0.5 becomes 1
         * rather than 0, and a network with no output neuron always predicts 0.
         */
        int predict(int inputState) {
            if (!hasFinalOutput()) return 0;
            int mask = outputBits >= 31 ? -1 : ((1 << outputBits) - 1);
            ForwardState state = forward(inputState);
            double absoluteOutput = Math.abs(rawOutputState(state));
            int outputState = (int) Math.round(absoluteOutput);
            if (outputState == 0 && absoluteOutput > 0.0) outputState = 1;
            return outputState & mask;
        }

        /**
         * Weighted sum over output neurons only; a neuron with output mask 0 adds nothing whatever
         * its weight.
         */
        private double rawOutputState(ForwardState state) {
            int outputStart = outputWeightOffset();
            double sum = 0.0;
            for (int neuron = 0; neuron < state.hidden.length; neuron++) {
                if (outputMasks[neuron] == 0) continue;
                int weightIndex = outputStart + neuron;
                int weight = weightIndex >= 0 && weightIndex < weights.length ? weights[weightIndex] : 0;
                sum += state.hidden[neuron] * scaledWeight(weight);
            }
            return sum;
        }

        /**
         * True when at least one neuron has an input mask and at least one, possibly another, has
         * an output mask.
         */
        private boolean hasLearnableTopology() {
            boolean hasInput = false;
            boolean hasOutput = false;
            for (int neuron = 0; neuron < Math.min(inputMasks.length, outputMasks.length); neuron++) {
                hasInput |= inputMasks[neuron] != 0;
                hasOutput |= outputMasks[neuron] != 0;
                if (inputMasks[neuron] != 0 && outputMasks[neuron] != 0) return true;
            }
            // Inputs and outputs may also sit on different neurons.
            return hasInput && hasOutput;
        }

        private boolean hasFinalOutput() {
            for (int outputMask : outputMasks) if (outputMask != 0) return true;
            return false;
        }

        /**
         * Display weight of a neuron: the absolute values of its input weight, of every incoming
         * recurrent weight whether or not the link is active (including the self slot), and of its
         * output weight if it is an output neuron, summed, divided by 1,000 and capped at 31. With
         * seed weights of 872 to 1,127, an output neuron in a 4 by 4 model sums 18 weights and
         * shows 15 to 20.
         */
        int influence(int neuron) {
            int neurons = Math.max(1, width * height);
            int clamped = Math.max(0, Math.min(neurons - 1, neuron));
            long sum = 0L;
            int inputStart = inputWeightOffset();
            int inputIndex = inputStart + clamped;
            if (inputIndex >= 0 && inputIndex < weights.length) sum += Math.abs(weights[inputIndex]);
            int recurrentStart = recurrentWeightOffset();
            for (int source = 0; source < neurons; source++) {
                int index = recurrentStart + source * neurons + clamped;
                if (index >= 0 && index < weights.length) sum += Math.abs(weights[index]);
            }
            int outputStart = outputWeightOffset();
            int outputIndex = outputStart + clamped;
            if (outputMasks[clamped] != 0 && outputIndex >= 0 && outputIndex < weights.length) sum += Math.abs(weights[outputIndex]);
            return (int) Math.max(0, Math.min(NEURON_CELL_SCALE - 1, sum / SCALE));
        }

        /**
         * Two stages: each neuron first takes the input state times its input weight, reading a
         * weight of 0 as 1.0; then each target adds every active recurrent source's first-stage
         * value times the link weight. Example: input 5 and input weight 1,100 give 5.5, and one
         * link of weight 1,000 from a neuron at 2.0 lifts it to 7.5. Values are kept within plus
         * or minus one million.
         */
        private ForwardState forward(int inputState) {
            int neurons = Math.max(1, width * height);
            double[] hidden = new double[neurons];
            int inputStart = inputWeightOffset();
            for (int neuron = 0; neuron < neurons; neuron++) {
                int weightIndex = inputStart + neuron;
                int weight = weightIndex >= 0 && weightIndex < weights.length ? weights[weightIndex] : 0;
                if (weight == 0) weight = WEIGHT_SCALE;
                double sum = normalizedInputState(inputState, effectiveInputMask(neuron)) * scaledWeight(weight);
                hidden[neuron] = clampStateValue(sum);
            }

            int recurrentStart = recurrentWeightOffset();
            // Recurrent contributions are taken from the first-pass hidden values, not from already mixed ones.
            double[] mixed = Arrays.copyOf(hidden, hidden.length);
            for (int target = 0; target < neurons; target++) {
                double sum = mixed[target];
                for (int source = 0; source < neurons; source++) {
                    if (!recurrent[source * neurons + target]) continue;
                    int weightIndex = recurrentStart + source * neurons + target;
                    int weight = weightIndex >= 0 && weightIndex < weights.length ? weights[weightIndex] : 0;
                    sum += hidden[source] * scaledWeight(weight);
                }
                mixed[target] = clampStateValue(sum);
            }
            return new ForwardState(mixed);
        }

        private static int maskedInputState(int inputState, int mask) {
            return mask == 0 ? 0 : inputState & mask;
        }

        /**
         * Neurons without their own mask read the full input mask, so the result is not 0 while
         * inputBits is at least 1.
         */
        private int effectiveInputMask(int neuron) {
            if (neuron >= 0 && neuron < inputMasks.length && inputMasks[neuron] != 0) return inputMasks[neuron];
            return inputBits >= 31 ? -1 : ((1 << inputBits) - 1);
        }

        private double normalizedInputState(int inputState, int mask) {
            // Any connected neuron sees the whole input state; it is neither masked nor divided by the pin count.
            return mask == 0 ? 0.0 : inputState;
        }

        private int inputWeightOffset() {
            return 0;
        }

        private int recurrentWeightOffset() {
            return Math.max(1, width * height);
        }

        private int outputWeightOffset() {
            int neurons = Math.max(1, width * height);
            return recurrentWeightOffset() + neurons * neurons;
        }

        /**
         * The step equals rate * loss * input * 1000, with rate 0.10 when the target is above the
         * output and 0.01 when below. If the step would take the weight below 0, the rate is cut
         * tenfold until it fits or drops under 1e-7, and then no change is made. Example: weight
         * 50, loss -2 and input 3 give -60 at 0.01, too much, so 0.001 gives -6.
         */
        private static int weightDelta(int currentWeight, double neuronInput, double loss) {
            if (Math.abs(neuronInput) < 0.0001) return 0;
            double transformed = -loss * neuronInput;
            double learningRate = loss < 0.0 ? 0.01 : 0.10;
            double step = -learningRate * transformed * SCALE;
            while (wouldGoNegative(currentWeight, step) && learningRate > 1.0e-7) {
                learningRate *= 0.1;
                step = -learningRate * transformed * SCALE;
            }
            if (wouldGoNegative(currentWeight, step)) return 0;
            return boundedStep(step);
        }

        private static boolean wouldGoNegative(int currentWeight, double step) {
            return currentWeight + step < 0.0;
        }

        /**
         * Steps smaller than one unit are rounded out to 1 or -1, so small errors still move the
         * weight; larger steps are truncated toward zero and limited to 64,000.
         */
        private static int boundedStep(double step) {
            if (step > 0.0 && step < 1.0) step = 1.0;
            else if (step < 0.0 && step > -1.0) step = -1.0;
            return (int) Math.max(-64_000.0, Math.min(64_000.0, step));
        }

        private static double scaledWeight(int weight) {
            return weight / (double) SCALE;
        }

        private static double clampStateValue(double value) {
            return Math.max(-1_000_000.0, Math.min(1_000_000.0, value));
        }

        private record ForwardState(double[] hidden) {}

        /**
         * Recurrent flags are stored as one byte per link.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("origin", origin);
            tag.putInt("length", length);
            tag.putInt("inputBits", inputBits);
            tag.putInt("outputBits", outputBits);
            tag.putInt("width", width);
            tag.putInt("height", height);
            tag.putIntArray("weights", weights);
            tag.putIntArray("inputMasks", inputMasks);
            tag.putIntArray("outputMasks", outputMasks);
            tag.putIntArray("outputComponents", outputComponents);
            byte[] recurrentBytes = new byte[recurrent.length];
            for (int i = 0; i < recurrent.length; i++) recurrentBytes[i] = recurrent[i] ? (byte) 1 : (byte) 0;
            tag.putByteArray("recurrent", recurrentBytes);
            return tag;
        }

        /**
         * Bit counts and shape are clamped and the recurrent flags are rebuilt at n * n. create
         * seeds fresh weights before the saved ones are copied over, so entries beyond the saved
         * array keep their seed values, and loaded weights below 0 are raised to 0.
         */
        static NetworkModel load(CompoundTag tag) {
            int origin = tag.getInt("origin");
            int length = clampNetworkLength(tag.getInt("length"));
            int inputBits = clampBits(tag.getInt("inputBits"));
            int outputBits = clampBits(tag.getInt("outputBits"));
            int width = clampNetworkSize(tag.getInt("width"));
            int height = clampNetworkSize(tag.getInt("height"));
            int[] savedWeights = tag.getIntArray("weights");
            int neurons = Math.max(1, width * height);
            boolean[] savedRecurrent = new boolean[neurons * neurons];
            byte[] recurrentBytes = tag.getByteArray("recurrent");
            for (int i = 0; i < Math.min(savedRecurrent.length, recurrentBytes.length); i++) {
                savedRecurrent[i] = recurrentBytes[i] != 0;
            }
            NetworkModel model = create(origin, length, inputBits, outputBits, width, height,
                    tag.getIntArray("inputMasks"), tag.getIntArray("outputMasks"), savedRecurrent, tag.getIntArray("outputComponents"));
            System.arraycopy(savedWeights, 0, model.weights, 0, Math.min(savedWeights.length, model.weights.length));
            for (int i = 0; i < model.weights.length; i++) model.weights[i] = Math.max(0, model.weights[i]);
            return model;
        }

        private static int[] normalizeMasks(int[] source, int neurons, int bits) {
            int[] result = new int[neurons];
            if (source != null && source.length > 0) System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
            return result;
        }

        private static int[] normalizeComponents(int[] source, int neurons) {
            int[] result = new int[neurons];
            Arrays.fill(result, -1);
            if (source != null && source.length > 0) System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
            return result;
        }

        /**
         * A matrix with no link set becomes fully connected, then every self link is cleared; with
         * 3 neurons that leaves 6 links. Placed networks pass null and so always get the full
         * mesh.
         */
        private static boolean[] normalizeRecurrent(boolean[] source, int neurons) {
            boolean[] result = new boolean[neurons * neurons];
            if (source != null && source.length > 0) System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
            boolean any = false;
            for (boolean value : result) any |= value;
            if (!any) Arrays.fill(result, true);
            for (int neuron = 0; neuron < neurons; neuron++) result[neuron * neurons + neuron] = false;
            return result;
        }
    }

}
