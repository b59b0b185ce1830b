package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import hu.lanvevio.cookie.block.OutputPortBlock;
import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;
import hu.lanvevio.cookie.block.entity.NeuralBoxBlockEntity;
import hu.lanvevio.cookie.client.CircuitBoxScreen;
import hu.lanvevio.cookie.client.NeuralBoxScreen;
import hu.lanvevio.cookie.network.PlaceNeuralCellPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The neural box, and the neural gates of the circuit box, as a player uses them. */
class NeuralTest {
    private static final BlockPos BOX = new BlockPos(0, 0, 0);
    private static final BlockPos[] INS = {new BlockPos(3, 0, 0), new BlockPos(-3, 0, 0)};
    private static final BlockPos[] OUTS = {new BlockPos(0, 0, 3), new BlockPos(0, 0, -3), new BlockPos(3, 0, 3), new BlockPos(-3, 0, 3)};

    private Play play;

    // ---- the neural box ----

    @Test
    void neuralBoxLearnsToDoubleItsRedstoneInput() {
        buildNeuralBox(7);
        // Untrained, the seeded weights pass the input through.
        assertEquals(1, neuralOutputFor(1));
        assertEquals(3, neuralOutputFor(3));
        for (int round = 0; round < 3; round++) {
            for (int input = 1; input <= 3; input++) {
                neuralOutputFor(input);
                while (neuralBox().trainingTarget() < 2 * input) click("+");
                while (neuralBox().trainingTarget() > 2 * input) click("Target -");
                click("Train");
            }
        }
        for (int input = 0; input <= 3; input++) {
            assertEquals(2 * input, neuralOutputFor(input), "input " + input);
        }
        Play.savePng("neural-box");
        click("View Net");
        assertEquals(4, neuralBox().setupStage());
        assertEquals(NeuralBoxBlockEntity.CELL_NEURON, neuralBox().data.get(12 + 1005), "the view shows the drawn network");
        assertEquals(6, neuralOutputFor(3), "the network keeps working while viewed");
        click("Back");
        assertEquals(3, neuralBox().setupStage());
    }

    @Test
    void neuralBoxLinksNeuronsPastTheFirstRowOfTwenty() {
        // 19 lone neurons, then neuron 19 on the input pins, whose output wire is the input of
        // neuron 20, which drives output pin 2. The 21 neurons pack as 20x2.
        buildNeuralBox(12, () -> {
            click("State Cable");
            for (int[] c : new int[][] {{5, 8}, {4, 9}, {4, 10}, {6, 10}, {8, 10}, {8, 11}}) cell(c[0], c[1]);
            click("Neuron");
            for (int x = 10; x < 29; x++) cell(x, 2);
            cell(5, 10);
            cell(7, 10);
        });
        // Neuron 20 adds what neuron 19 passes on to its own input.
        assertEquals(2, neuralOutputFor(1));
        assertEquals(0, neuralOutputFor(0));
    }

    @Test
    void networkPlacedThroughItsOriginCellPredictsAndLearns() {
        play = new Play();
        port(INS[0], BoboCookieMod.INPUT_PORT_ITEM.get(), 13, 11);
        for (int bit = 0; bit < 4; bit++) port(OUTS[bit], BoboCookieMod.OUTPUT_PORT_ITEM.get(), 13, 21 + bit);
        play.place(BOX, BoboCookieMod.NEURAL_BOX_ITEM.get());
        play.use(BOX, false);
        // A 4x4 network from (20, 20): a 12x8 body, input pins on row 21 and output pins on row 26
        // at x = 21, 23, ...; cables through the body lead them to the ports.
        PacketDistributor.sendToServer(new PlaceNeuralCellPayload(BOX, 2020, NeuralBoxBlockEntity.CELL_NETWORK_ORIGIN, 1, 1, 0));
        play.world.tick();
        assertEquals(NeuralBoxBlockEntity.CELL_NETWORK_ORIGIN, neuralBox().data.get(12 + 2020));
        click("Cable");
        for (int[] c : new int[][] {{21, 20}, {21, 27}, {23, 27}, {25, 27}, {27, 27}}) cell(c[0], c[1]);
        click("Input");
        slideNeural(13, 11);
        cell(21, 19);
        click("Output");
        for (int bit = 0; bit < 4; bit++) {
            slideNeural(13, 21 + bit);
            cell(21 + 2 * bit, 28);
        }
        // With a network, the view opens and Back leads to training.
        button(5);
        click("Back");
        assertEquals(3, neuralBox().setupStage());
        while (neuralBox().trainingTarget() < 2) click("+");
        for (int round = 0; round < 10; round++) {
            outputFor(1, 4, 4);
            click("Train");
        }
        assertEquals(2, outputFor(1, 4, 4));
        assertEquals(0, outputFor(0, 4, 4));
    }

    @Test
    void neuralBoxStagesAndWhatEachRefuses() {
        play = new Play();
        play.place(BOX, BoboCookieMod.NEURAL_BOX_ITEM.get());
        play.use(BOX, false);
        // Stage 0: ports keep group * 1000 + frequency; no network to view.
        click("Input");
        slideNeural(3, 42);
        cell(10, 10);
        play.world.tick();
        assertEquals(NeuralBoxBlockEntity.CELL_INPUT, neuralBox().data.get(12 + 1010));
        assertEquals(3042, neuralBox().data.get(10012 + 1010));
        button(5);
        assertEquals(0, neuralBox().setupStage());
        click("Clear");
        assertEquals(0, neuralBox().data.get(12 + 1010));
        // Stage 1: bit counts clamp to 1..20; the grid takes no clicks.
        click("Create Neural Network");
        assertEquals(1, neuralBox().setupStage());
        for (int i = 0; i < 25; i++) click("Input bits -");
        assertEquals(1, neuralBox().networkInputBits());
        for (int i = 0; i < 25; i++) click("+");
        assertEquals(20, neuralBox().networkInputBits());
        for (int i = 0; i < 18; i++) click("Input bits -");
        cell(10, 10);
        play.world.tick();
        assertEquals(0, neuralBox().data.get(12 + 1010));
        // Stage 2: pins preview on rows 8 and 12; a new pin takes the lowest free bit; no neuron, no network.
        click("Next");
        assertEquals(2, neuralBox().setupStage());
        assertEquals(NeuralBoxBlockEntity.CELL_STATE_INPUT, neuralBox().data.get(12 + 806));
        assertEquals(1, neuralBox().data.get(10012 + 806));
        assertEquals(NeuralBoxBlockEntity.CELL_STATE_OUTPUT, neuralBox().data.get(12 + 1210));
        click("Erase");
        cell(4, 8);
        click("Input");
        cell(20, 20);
        play.world.tick();
        assertEquals(0, neuralBox().data.get(10012 + 2020));
        click("Done");
        assertEquals(2, neuralBox().setupStage());
        click("Neuron");
        cell(21, 20);
        click("Done");
        assertEquals(3, neuralBox().setupStage());
        // Stage 3 to 4 and back; the view takes no grid clicks; Clear drops the network.
        button(6);
        assertEquals(3, neuralBox().setupStage());
        click("View Net");
        int before = neuralBox().data.get(12 + 2121);
        cell(21, 21);
        play.world.tick();
        assertEquals(before, neuralBox().data.get(12 + 2121));
        click("Back");
        click("Clear");
        assertEquals(0, neuralBox().setupStage());
        button(5);
        assertEquals(0, neuralBox().setupStage());
    }

    @Test
    void neuralBoxEncodings() {
        assertEquals(3042, NeuralBoxBlockEntity.encodePort(3, 42));
        assertEquals(50100, NeuralBoxBlockEntity.encodePort(60, 150));
        assertEquals(1001, NeuralBoxBlockEntity.encodePort(0, 0));
        assertEquals(3, NeuralBoxBlockEntity.decodeGroup(3042));
        assertEquals(42, NeuralBoxBlockEntity.decodeFrequency(3042));
        assertEquals(1002, NeuralBoxBlockEntity.encodeStateInputValue(2, true));
        assertEquals(2, NeuralBoxBlockEntity.decodeStateInputBit(1002));
        assertTrue(NeuralBoxBlockEntity.decodeStateOutputPowered(NeuralBoxBlockEntity.encodeStateOutputValue(25, true)));
        assertEquals(19, NeuralBoxBlockEntity.decodeStateOutputBit(NeuralBoxBlockEntity.encodeStateOutputValue(25, true)));
        assertEquals(2_000_163, NeuralBoxBlockEntity.encodeNeuronValue(0, 5, 3));
        assertEquals(3, NeuralBoxBlockEntity.decodeNeuronInfluence(2_000_163));
        // A payload's pin bit is held in 0..19 outside the drawing stage.
        play = new Play();
        play.place(BOX, BoboCookieMod.NEURAL_BOX_ITEM.get());
        PacketDistributor.sendToServer(new PlaceNeuralCellPayload(BOX, 5, NeuralBoxBlockEntity.CELL_STATE_OUTPUT, 1, 1, 33));
        play.world.tick();
        assertEquals(19, neuralBox().data.get(10012 + 5));
    }

    @Test
    void trainedNeuralBoxSurvivesSaveAndLoad() throws IOException {
        buildNeuralBox(8);
        for (int round = 0; round < 3; round++) {
            for (int input = 1; input <= 3; input++) {
                neuralOutputFor(input);
                while (neuralBox().trainingTarget() < 2 * input) click("+");
                while (neuralBox().trainingTarget() > 2 * input) click("Target -");
                click("Train");
            }
        }
        reload(BoboCookieMod.NEURAL_BOX_ITEM.get());
        assertEquals(3, neuralBox().setupStage());
        for (int input = 0; input <= 3; input++) {
            assertEquals(2 * input, neuralOutputFor(input), "input " + input);
        }
    }

    // ---- neural gates in the circuit box ----

    @Test
    void neuralGatesLearnTheTaughtPattern() {
        buildNeuralGates(9);
        assertEquals(12, circuitBox().data.get(0), "NEU selects the NEURAL gate");
        // Untrained gates copy their own input column.
        for (int input = 0; input <= 3; input++) assertEquals(input, gateOutputFor(input));
        int[] swap = {0, 2, 1, 3};
        for (int input = 1; input <= 3; input++) {
            gateOutputFor(input);
            setTarget(swap[input]);
            click("Train");
        }
        for (int input = 0; input <= 3; input++) assertEquals(swap[input], gateOutputFor(input), "input " + input);
    }

    @Test
    void neuralGateButtonsActOnTheActiveNetwork() {
        buildNeuralGates(10);
        // No input powered: Train learns nothing and W+ changes only the setting.
        gateOutputFor(0);
        setTarget(3);
        click("Train");
        click("W+");
        assertEquals(1, circuitBox().data.get(6));
        assertEquals(1, gateOutputFor(1));
        assertEquals(0, gateOutputFor(0));
        // With input 1 powered, O+ picks the bit 1 gate (loading its weights) and W+ sets them.
        gateOutputFor(1);
        click("O+");
        assertEquals(1, circuitBox().data.get(114));
        assertEquals(0, circuitBox().data.get(6));
        click("W+");
        assertEquals(1, circuitBox().data.get(6));
        assertEquals(3, gateOutputFor(1));
        assertEquals(2, gateOutputFor(2));
        for (int i = 0; i < 20; i++) click("W-");
        assertEquals(-8, circuitBox().data.get(6));
        assertEquals(1, gateOutputFor(1));
        // The edited bit stays in 0..3 and the target in 0..15.
        for (int i = 0; i < 5; i++) click("O+");
        assertEquals(3, circuitBox().data.get(114));
        for (int i = 0; i < 5; i++) click("O-");
        assertEquals(0, circuitBox().data.get(114));
        setTarget(0);
        click("Y-");
        assertEquals(0, circuitBox().data.get(8));
        for (int i = 0; i < 20; i++) click("Y+");
        assertEquals(15, circuitBox().data.get(8));
        // A network too close to the edge is not placed.
        click("NEU");
        ccell(28, 10);
        play.world.tick();
        assertEquals(0, circuitBox().data.get(117 + 11 * 32 + 28));
    }

    @Test
    void trainedNeuralGatesSurviveSaveAndLoad() throws IOException {
        buildNeuralGates(11);
        int[] swap = {0, 2, 1, 3};
        for (int input = 1; input <= 3; input++) {
            gateOutputFor(input);
            setTarget(swap[input]);
            click("Train");
        }
        reload(BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        for (int input = 0; input <= 3; input++) assertEquals(swap[input], gateOutputFor(input), "input " + input);
    }

    // ---- helpers ----

    /**
     * Ports in group: inputs on frequencies 11 (input port) and 12 (redstone frequency input),
     * outputs on 21..23; a neural box wired to them with one neuron, 2 input and 3 output bits.
     */
    private void buildNeuralBox(int group) {
        buildNeuralBox(group, () -> {
            click("State Cable");
            for (int[] c : new int[][] {{5, 8}, {4, 9}, {4, 10}, {6, 10}, {6, 11}}) cell(c[0], c[1]);
            click("Neuron");
            cell(5, 10);
        });
    }

    /** As above, with the topology that draws on the bit pins in place of the one neuron. */
    private void buildNeuralBox(int group, Runnable topology) {
        play = new Play();
        port(INS[0], BoboCookieMod.INPUT_PORT_ITEM.get(), group, 11);
        port(INS[1], BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get(), group, 12);
        for (int bit = 0; bit < 3; bit++) port(OUTS[bit], BoboCookieMod.OUTPUT_PORT_ITEM.get(), group, 21 + bit);
        play.place(BOX, BoboCookieMod.NEURAL_BOX_ITEM.get());
        play.use(BOX, false);
        assertTrue(Play.screen() instanceof NeuralBoxScreen);
        click("Create Neural Network");
        click("Input bits -");
        click("Input bits -");
        click("Output bits -");
        click("Next");
        // Bit pins sit on row 8 (inputs) and row 12 (outputs) at x = 4, 6, 8.
        topology.run();
        click("Done");
        assertEquals(3, neuralBox().setupStage());
        click("Input");
        slideNeural(group, 11);
        cell(4, 7);
        slideNeural(group, 12);
        cell(6, 7);
        click("Output");
        for (int bit = 0; bit < 3; bit++) {
            slideNeural(group, 21 + bit);
            cell(4 + 2 * bit, 13);
        }
    }

    /** Ports in group on frequencies 31, 32 (in) and 41, 42 (out), wired to a neural gate network. */
    private void buildNeuralGates(int group) {
        play = new Play();
        for (int bit = 0; bit < 2; bit++) {
            port(INS[bit], BoboCookieMod.INPUT_PORT_ITEM.get(), group, 31 + bit);
            port(OUTS[bit], BoboCookieMod.OUTPUT_PORT_ITEM.get(), group, 41 + bit);
        }
        play.place(BOX, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        play.use(BOX, false);
        assertTrue(Play.screen() instanceof CircuitBoxScreen);
        click("Input");
        for (int bit = 0; bit < 2; bit++) {
            slideCircuit(group, 31 + bit);
            ccell(4 + 2 * bit, 3);
        }
        click("Output");
        for (int bit = 0; bit < 2; bit++) {
            slideCircuit(group, 41 + bit);
            ccell(4 + 2 * bit, 7);
        }
        // Input wires on row 4, gates on row 5, output wires on row 6.
        click("NEU");
        ccell(4, 4);
        play.world.tick();
    }

    private int neuralOutputFor(int input) {
        return outputFor(input, 3, 4);
    }

    private int gateOutputFor(int input) {
        return outputFor(input, 2, 3);
    }

    /** Feeds the input's bits to the input ports by redstone blocks and reads the output ports. */
    private int outputFor(int input, int bits, int ticks) {
        for (int bit = 0; bit < 2; bit++) {
            boolean on = (input & (1 << bit)) != 0;
            level().setBlock(INS[bit].relative(Direction.DOWN), (on ? Blocks.REDSTONE_BLOCK : Blocks.AIR).defaultBlockState(), 3);
        }
        play.world.tick(ticks);
        int value = 0;
        for (int bit = 0; bit < bits; bit++) {
            if (level().getBlockState(OUTS[bit]).getValue(OutputPortBlock.POWERED)) value |= 1 << bit;
        }
        return value;
    }

    private void setTarget(int target) {
        while (circuitBox().data.get(8) > target) click("Y-");
        while (circuitBox().data.get(8) < target) click("Y+");
    }

    private void port(BlockPos pos, ItemLike item, int group, int frequency) {
        play.place(pos, item);
        play.use(pos, true);
        Play.slide("Group", (group - 1) / 49.0);
        Play.slide("Frequency", (frequency - 1) / 99.0);
        Play.screen().onClose();
        play.world.tick();
    }

    /** Saves the box through NbtIo, breaks it, places a new one and loads the save into it. */
    private void reload(ItemLike item) throws IOException {
        Path file = Files.createTempFile("neural", ".dat");
        NbtIo.writeCompressed(level().getBlockEntity(BOX).saveWithoutMetadata(level().registryAccess()), file);
        Play.screen().onClose();
        level().setBlock(BOX, Blocks.AIR.defaultBlockState(), 3);
        play.place(BOX, item);
        level().getBlockEntity(BOX).loadWithComponents(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()), level().registryAccess());
        Files.delete(file);
    }

    private void click(String label) {
        Play.click(label);
        play.world.tick();
    }

    private void button(int id) {
        play.world.gameMode.handleInventoryButtonClick(play.world.serverPlayer.containerMenu.containerId, id);
        play.world.tick();
    }

    private static void slideNeural(int group, int frequency) {
        Play.slide("Group", (group - 1) / 49.0);
        Play.slide("Freq", (frequency - 1) / 99.0);
    }

    private static void slideCircuit(int group, int frequency) {
        Play.slide("Group", (group - 1) / 49.0);
        Play.slide("Port freq", (frequency - 1) / 99.0);
    }

    /** Neural box grid cell (x, y), unscrolled: the panel is 470 x 324, the grid at (14, 42), cells 5 px. */
    private static void cell(int x, int y) {
        Play.clickAt((640 - 470) / 2 + 14 + x * 5 + 2, (360 - 324) / 2 + 42 + y * 5 + 2);
    }

    /** Circuit box grid cell (x, y) on layer 1: the panel is 502 x 244, the grid at (18, 58), cells 6 px. */
    private static void ccell(int x, int y) {
        Play.clickAt((640 - 502) / 2 + 18 + x * 6 + 3, (360 - 244) / 2 + 58 + y * 6 + 3);
    }

    private ServerLevel level() {
        return play.world.serverLevel;
    }

    private NeuralBoxBlockEntity neuralBox() {
        return (NeuralBoxBlockEntity) level().getBlockEntity(BOX);
    }

    private CircuitBoxBlockEntity circuitBox() {
        return (CircuitBoxBlockEntity) level().getBlockEntity(BOX);
    }
}
