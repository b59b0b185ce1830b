/*
 * Exercises a circuit box's grid logic by sending the same cell-placement payload the editor
 * screen sends, and by publishing and reading wireless signals directly. A cell is addressed as
 * layer * 576 + y * 32 + x, so rows are 32 cells wide and a layer holds 576 cells; for example,
 * layer 1, x 10, y 0 is cell 586. Each test calls newBox with its own group number, which starts a
 * fresh Play, places the box and fixes the group used by put, in and out. After an input changes,
 * most checks tick twice before reading outputs.
 */
package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.lanvevio.cookie.block.OutputPortBlock;
import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;
import hu.lanvevio.cookie.client.CircuitBoxScreen;
import hu.lanvevio.cookie.client.PortFrequencyScreen;
import hu.lanvevio.cookie.logic.LogicGate;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;
import hu.lanvevio.cookie.menu.CircuitBoxMenu;
import hu.lanvevio.cookie.network.PlaceCircuitCellPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RecordedMessage;

class CircuitBoxTest {
    /**
     * Pixel size of one grid cell on the box screen, used by clickCell.
     */
    private static final int CELL = 6;
    private static final BlockPos BOX = new BlockPos(0, 0, 2);
    /**
     * Cell type numbers as sent in the payload's cellType field.
     */
    private static final int ERASE = 0;
    private static final int WIRE = 2;
    private static final int INPUT = 3;
    private static final int OUTPUT = 4;
    private static final int GATE = 5;
    private static final int VIA = 6;
    private static final int BCD = 7;
    private static final int NUMBER = 12;
    private Play play;
    private CircuitBoxBlockEntity box;
    private int group;

    @Test
    void notGateBetweenPortsAsAPlayerBuildsIt() {
        newBox(2);
        BlockPos in = new BlockPos(2, 0, 0);
        BlockPos out = new BlockPos(-2, 0, 0);
        play.place(in, BoboCookieMod.INPUT_PORT_ITEM.get());
        play.place(out, BoboCookieMod.OUTPUT_PORT_ITEM.get());
        play.world.serverLevel.setBlock(in.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);

        tune(in, 2, 7);
        tune(out, 2, 9);
        play.world.tick();
        // A plain use of an input port reports its frequency, group and current signal in the
        // action bar.
        play.use(in, false);
        List<RecordedMessage> messages = play.world.localPlayer.recordedMessages();
        assertEquals("Input Port frequency: 7 | group: 2 | signal: 1", messages.get(messages.size() - 1).message().getString());
        assertTrue(messages.get(messages.size() - 1).actionBar());

        play.use(BOX, false);
        assertInstanceOf(CircuitBoxScreen.class, Play.screen());
        Play.click("Input");
        // Slider fractions map onto 1 to 50 for group and 1 to 100 for frequency: 1/49 selects
        // group 2 and 6/99 selects frequency 7, which matches the tuned input port.
        Play.slide("Group", 1 / 49.0);
        Play.slide("Port freq", 6 / 99.0);
        clickCell(1, 1);
        Play.click("NOT");
        clickCell(2, 1);
        Play.click("Output");
        // The output cell needs frequency 9 to match the output port, so the slider is moved again
        // before the third click; the group stays 2.
        Play.slide("Port freq", 8 / 99.0);
        clickCell(3, 1);
        play.world.tick(3);

        CircuitBoxMenu menu = (CircuitBoxMenu) play.world.localPlayer.containerMenu;
        // Cells (1, 1) to (3, 1) on layer 0 are indices 33 to 35: the input, the gate (type 5) and
        // the output. The input carries the port's group and frequency.
        assertEquals(3, menu.gridCell(32 + 1));
        assertEquals(7, menu.gridFrequency(32 + 1));
        assertEquals(2, menu.gridGroup(32 + 1));
        assertEquals(5, menu.gridCell(32 + 2));
        assertEquals(4, menu.gridCell(32 + 3));
        assertEquals(9, menu.gridFrequency(32 + 3));
        assertTrue(menu.gridPowered(32 + 1));
        assertFalse(menu.gridPowered(32 + 3));
        // While the redstone block is present the input is on and the NOT output is off, so the
        // output port is unpowered.
        assertFalse(play.world.serverLevel.getBlockState(out).getValue(OutputPortBlock.POWERED));
        assertEquals(0, play.world.serverLevel.getBestNeighborSignal(out.relative(Direction.NORTH)));

        play.world.serverLevel.setBlock(in.relative(Direction.EAST), Blocks.AIR.defaultBlockState(), 3);
        // Removing the redstone turns the input off; two ticks later the NOT drives the output
        // port at full strength 15.
        play.world.tick(2);
        assertTrue(play.world.serverLevel.getBlockState(out).getValue(OutputPortBlock.POWERED));
        assertEquals(15, play.world.serverLevel.getBestNeighborSignal(out.relative(Direction.NORTH)));
        assertTrue(menu.gridPowered(32 + 3));
        Play.savePng("circuit-box");
    }

    @Test
    void everyGateKindReadsItsInputsAndDrivesItsOutputSide() {
        newBox(3);
        // Two-input gates: a from the left (frequency 1), b from above (frequency 2), output to the right.
        String[] truth = {"0001", "0111", "1100", "0110", "1110", "1000"};
        for (int g = 0; g < truth.length; g++) {
            // Gate g sits at (2, 3g + 1) with a to its left, b above it and its output to the
            // right on frequency 10 + g; the rows are three apart.
            put(0, 1, 3 * g + 1, INPUT, 1);
            put(0, 2, 3 * g, INPUT, 2);
            put(0, 2, 3 * g + 1, GATE, g);
            put(0, 3, 3 * g + 1, OUTPUT, 10 + g);
        }
        // Diodes on layer 1: one passing their way (output 20 + d) and one placed backwards (output 30 + d).
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int d = 0; d < 4; d++) {
            int x = 4 + 6 * d;
            int dx = steps[d][0];
            int dy = steps[d][1];
            put(1, x - dx, 3 - dy, INPUT, 1);
            // The gate index relies on the four diode gates following DIODE_RIGHT in the same
            // order as the steps table.
            put(1, x, 3, GATE, LogicGate.DIODE_RIGHT.ordinal() + d);
            put(1, x + dx, 3 + dy, OUTPUT, 20 + d);
            // The backward copy on row 10 swaps the ends: its input sits where the forward one has
            // its output.
            put(1, x + dx, 10 + dy, INPUT, 1);
            put(1, x, 10, GATE, LogicGate.DIODE_RIGHT.ordinal() + d);
            put(1, x - dx, 10 - dy, OUTPUT, 30 + d);
        }
        // A neural network on layer 2 (wires on row 1, gates on row 2, wires on row 3): untrained, each
        // gate copies the input wire of its own column.
        put(2, 1, 1, GATE, LogicGate.NEURAL.ordinal());
        put(2, 3, 0, INPUT, 1);
        put(2, 1, 4, OUTPUT, 40);
        put(2, 3, 4, OUTPUT, 41);
        // ab counts 0 to 3, with a = ab / 2 on frequency 1 and b = ab % 2 on frequency 2, so ab
        // indexes the truth strings directly.
        for (int ab = 0; ab < 4; ab++) {
            in(1, ab >= 2);
            in(2, ab % 2 == 1);
            play.world.tick(2);
            for (int g = 0; g < truth.length; g++) {
                assertEquals(truth[g].charAt(ab) == '1', out(10 + g), LogicGate.byIndex(g) + " with a,b = " + ab / 2 + "," + ab % 2);
            }
            for (int d = 0; d < 4; d++) {
                // Forward diodes follow a, and backward ones never pass the signal.
                assertEquals(ab >= 2, out(20 + d), LogicGate.byIndex(7 + d) + " forward");
                assertFalse(out(30 + d), LogicGate.byIndex(7 + d) + " backward");
            }
            assertFalse(out(40));
            assertEquals(ab >= 2, out(41), "NEURAL");
        }
    }

    @Test
    void memoryHoldsUntilResetAndDelayLagsFiveTicks() {
        newBox(4);
        put(0, 1, 1, INPUT, 1);
        put(0, 2, 0, INPUT, 2);
        put(0, 2, 1, GATE, LogicGate.MEMORY.ordinal());
        // Frequency 3 reads the stored bit to the right; frequency 4 is an output below the gate,
        // expected on only while reset is held.
        put(0, 3, 1, OUTPUT, 3);
        put(0, 2, 2, OUTPUT, 4);
        play.world.tick(2);
        assertFalse(out(3));
        in(1, true);
        play.world.tick(2);
        assertTrue(out(3));
        in(1, false);
        play.world.tick(2);
        assertTrue(out(3), "the stored bit stays after set falls");
        in(2, true);
        play.world.tick(2);
        assertFalse(out(3));
        assertTrue(out(4), "a held reset passes down");
        in(2, false);
        play.world.tick(2);
        assertFalse(out(3));
        assertFalse(out(4));

        // A second, separate circuit on row 6 for the delay gate, fed by frequency 5.
        put(0, 1, 6, INPUT, 5);
        put(0, 2, 6, GATE, LogicGate.DELAY.ordinal());
        put(0, 3, 6, OUTPUT, 6);
        // The box first sees the input in the next tick; the output follows 5 ticks later, both ways.
        in(5, true);
        for (int tick = 1; tick <= 5; tick++) {
            play.world.tick(1);
            assertFalse(out(6), "delay output after " + tick + " ticks");
        }
        play.world.tick(1);
        assertTrue(out(6));
        // On the falling edge the output stays on for five more ticks and clears on the sixth.
        in(5, false);
        play.world.tick(5);
        assertTrue(out(6));
        play.world.tick(1);
        assertFalse(out(6));
    }

    @Test
    void viaCarriesSignalUpToItsTargetLayerOnly() {
        newBox(5);
        put(0, 1, 1, INPUT, 1);
        // A via's value is its target layer: value 1 on layer 0 carries the signal to the same
        // cell position on layer 1.
        put(0, 2, 1, VIA, 1);
        put(1, 2, 1, OUTPUT, 2);
        // A via on layer 1 aimed at layer 1 or below points one layer up instead.
        put(1, 1, 5, INPUT, 1);
        put(1, 2, 5, VIA, 1);
        put(0, 2, 5, OUTPUT, 3);
        put(2, 2, 5, OUTPUT, 4);
        play.world.tick(2);
        // The input is still off here, so any later true output can only come through the via.
        assertFalse(out(2));
        in(1, true);
        play.world.tick(2);
        assertTrue(out(2));
        assertFalse(out(3), "nothing flows down");
        assertTrue(out(4));
    }

    @Test
    void decodersShowDecimalDigitsAndLatchTypedNumbers() {
        newBox(6);
        // Sets five decoder bits before the decoders are placed; the cap of 31 on the number
        // decoder below follows from it.
        box.setDecoderBits(5);
        // BCD on layer 0: inputs at x 0, 2 .. 8 of row 1, outputs at x 0, 2 .. 14 of row 3.
        put(0, 0, 1, BCD, 1);
        // Wireless cells sit one row outside the decoder: inputs on row 0, outputs on row 4. Only
        // the input at x 8, the fifth, is wired, and with weights 1, 2, 4, 8, 16 it stands for 16.
        put(0, 8, 0, INPUT, 1);
        for (int bit = 0; bit < 8; bit++) {
            put(0, 2 * bit, 4, OUTPUT, 10 + bit);
        }
        // Number decoder on layer 1: digits at x 0, 2 .. 18 of row 1, reset at (21, 2), outputs on row 3.
        put(1, 0, 1, NUMBER, 1);
        for (int digit = 0; digit < 10; digit++) {
            put(1, 2 * digit, 0, INPUT, 20 + digit);
        }
        put(1, 22, 2, INPUT, 30);
        for (int bit = 0; bit < 5; bit++) {
            put(1, 2 * bit, 4, OUTPUT, 40 + bit);
        }
        in(1, true);
        play.world.tick(2);
        // outs lists frequencies 10 to 17 from left to right: outputs 0 to 3 hold the ones digit,
        // lowest bit first, and outputs 4 to 7 hold the tens.
        assertEquals("01101000", outs(10, 8), "16 is tens 1 (output 4) and ones 6 (outputs 1, 2)");

        press(20 + 1);
        press(20 + 2);
        // The lowest bit comes first: 12 is 4 + 8, so frequencies 42 and 43 are on.
        assertEquals("00110", outs(40, 5), "1 then 2 latch 12");
        press(20 + 3);
        assertEquals("11111", outs(40, 5), "123 saturates at 31 in 5 bits");
        press(30);
        assertEquals("00000", outs(40, 5), "reset");
    }

    @Test
    void eraseAndClearEmptyCellsAndOutputsExpireTwentyTicksAfterTheLastPublish() {
        newBox(7);
        put(0, 1, 1, INPUT, 1);
        put(0, 2, 1, WIRE, 1);
        put(0, 3, 1, OUTPUT, 2);
        in(1, true);
        play.world.tick(2);
        assertTrue(out(2));
        // Erasing the wire leaves the output cell in place but unpowered, so it publishes off at
        // once.
        put(0, 2, 1, ERASE, 1);
        play.world.tick(1);
        assertFalse(out(2), "an unpowered output cell withdraws its signal at once");
        put(0, 2, 1, WIRE, 1);
        play.world.tick(1);
        assertTrue(out(2));

        play.use(BOX, false);
        // Clear empties the grid; the loop checks the 576 cells of layer 0.
        Play.click("Clear");
        play.world.tick(1);
        CircuitBoxMenu menu = (CircuitBoxMenu) play.world.localPlayer.containerMenu;
        for (int cell = 0; cell < 576; cell++) {
            assertEquals(0, menu.gridCell(cell));
        }
        // With the output cell gone nothing republishes, so the last published on value lasts
        // until it expires: still on after 1 + 19 ticks, off on the next.
        play.world.tick(19);
        assertTrue(out(2), "still live 20 ticks after the last publish");
        play.world.tick(1);
        assertFalse(out(2));
    }

    @Test
    void gridButtonIdsReachCellsOfEveryLayer() {
        newBox(9);
        put(3, 7, 6, INPUT, 1);
        put(3, 8, 6, WIRE, 1);
        put(3, 9, 6, OUTPUT, 2);
        in(1, true);
        play.world.tick(2);
        assertTrue(out(2));
        play.use(BOX, false);
        // Type 0 (erase) on layer 3, cell 200 (x 8, y 6).
        play.world.gameMode.handleInventoryButtonClick(play.world.serverPlayer.containerMenu.containerId, CircuitBoxMenu.GRID_BUTTON_BASE + 3 * 576 + 200);
        play.world.tick(1);
        assertFalse(out(2), "the wire is erased");
    }

    @Test
    void gridMemoryAndDecoderValueSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
        newBox(8);
        put(0, 1, 1, INPUT, 1);
        put(0, 2, 1, GATE, LogicGate.MEMORY.ordinal());
        put(0, 3, 1, OUTPUT, 2);
        // A 3-bit number decoder on layer 1 latching 5: digit 5 at x 10 of row 1, outputs on row 3.
        box.setDecoderBits(3);
        put(1, 0, 1, NUMBER, 1);
        put(1, 10, 0, INPUT, 3);
        for (int bit = 0; bit < 3; bit++) {
            put(1, 2 * bit, 4, OUTPUT, 4 + bit);
        }
        press(3);
        assertEquals("101", outs(4, 3));
        in(1, true);
        play.world.tick(2);
        in(1, false);
        play.world.tick(2);
        assertTrue(out(2));
        // The save goes through a compressed file, so the test loads exactly what NBT
        // serialisation keeps.
        NbtIo.writeCompressed(box.saveWithoutMetadata(RegistryAccess.BUILT_IN), dir.resolve("box.nbt"));
        CompoundTag saved = NbtIo.readCompressed(dir.resolve("box.nbt"), NbtAccounter.unlimitedHeap());

        play.world.serverLevel.setBlock(BOX, Blocks.AIR.defaultBlockState(), 3);
        // Twenty-one ticks pass the 20-tick expiry, so the held output really drops while the box
        // is gone.
        play.world.tick(21);
        assertFalse(out(2));
        play.place(BOX, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        box = (CircuitBoxBlockEntity) play.world.serverLevel.getBlockEntity(BOX);
        // Restores the saved grid and state into the freshly placed box; one tick then lets it
        // publish again.
        box.loadWithComponents(saved, RegistryAccess.BUILT_IN);
        play.world.tick(1);
        assertTrue(out(2), "the loaded memory gate still holds its bit");
        assertEquals("101", outs(4, 3), "the loaded decoder still holds 5");
        // Pressing set again keeps the restored bit on.
        in(1, true);
        play.world.tick(1);
        assertTrue(out(2));
    }

    private void newBox(int group) {
        // put, in and out all use this group, so each test's signals are kept apart from every
        // other group.
        this.group = group;
        play = new Play();
        play.place(BOX, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        box = (CircuitBoxBlockEntity) play.world.serverLevel.getBlockEntity(BOX);
    }

    /** Sends what the box screen sends for a grid click; value is both the frequency and the gate index. */
    private void put(int layer, int x, int y, int type, int value) {
        // The flat index follows layer * 576 + y * 32 + x, so layer 2, x 3, y 0 gives cell 1155.
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(BOX, layer * 576 + y * 32 + x, type, group, value, value));
    }

    /** A wireless input on this test's group, as an input port publishes it. */
    private void in(int frequency, boolean on) {
        // Each frequency publishes from its own position (40, 0, frequency), so inputs on
        // different frequencies come from different sources.
        WirelessCircuitNetwork.setInput(play.world.serverLevel, new BlockPos(40, 0, frequency), group, frequency, on);
    }

    private boolean out(int frequency) {
        return WirelessCircuitNetwork.getOutput(play.world.serverLevel, group, frequency);
    }

    private String outs(int firstFrequency, int count) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            bits.append(out(firstFrequency + i) ? '1' : '0');
        }
        return bits.toString();
    }

    private void press(int frequency) {
        // Sends a pulse: on for two ticks, then off for two, so the box sees both edges.
        in(frequency, true);
        play.world.tick(2);
        in(frequency, false);
        play.world.tick(2);
    }

    /** Sneak-use with an empty hand opens the port's frequency screen; its sliders set group and frequency. */
    private void tune(BlockPos port, int group, int frequency) {
        play.use(port, true);
        assertInstanceOf(PortFrequencyScreen.class, Play.screen());
        // (group - 1) / 49 and (frequency - 1) / 99 turn 1 to 50 and 1 to 100 into slider
        // fractions from 0 to 1.
        Play.slide("Group", (group - 1) / 49.0);
        Play.slide("Frequency", (frequency - 1) / 99.0);
        Play.screen().onClose();
    }

    /** Clicks cell (x, y) of the box screen's grid, found from the Cable button's place in the panel. */
    private static void clickCell(int x, int y) {
        // Finds the grid's top-left from the Cable button, 216 px left and 52 px up. Adding 18 and
        // 58 reaches the grid, and adding 3 hits the middle of a 6 px cell, so cell (1, 1) is
        // clicked at (left + 27, top + 67).
        int left = Play.widget("Cable").getX() - 216;
        int top = Play.widget("Cable").getY() - 52;
        Play.clickAt(left + 18 + x * CELL + 3, top + 58 + y * CELL + 3);
    }
}
