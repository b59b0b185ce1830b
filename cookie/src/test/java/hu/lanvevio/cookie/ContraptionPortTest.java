/*
 * Drives a simulated game through the mod's circuit box, contraption ports and scope logic, and
 * checks that frequency signals stay inside one face-connected group of mod blocks. Each test
 * builds a fresh Play world. It places blocks either directly on the server level or through the
 * screens and network payloads, then advances ticks so that updates and client sync finish before
 * the assertions. Scope checks go through ContraptionScopeResolver.scope and through
 * WirelessCircuitNetwork's contraption setters and getters, which are keyed by position and
 * frequency. The input-port tests trace which nearby redstone the port counts.
 */
package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import hu.lanvevio.cookie.block.OutputPortBlock;
import hu.lanvevio.cookie.block.entity.InputPortBlockEntity;
import hu.lanvevio.cookie.logic.ContraptionScopeResolver;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;
import hu.lanvevio.cookie.network.PlaceCircuitCellPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.RecordedMessage;

/**
 * Contraption ports: signals by frequency that stay inside one face-connected group of the mod's blocks.
 */
class ContraptionPortTest {
    @Test
    void poweringOneCopyOfAMachineTurnsOnOnlyThatCopysOutput() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        BlockPos boxA = new BlockPos(0, 0, 0);
        BlockPos boxB = new BlockPos(0, 0, 4);
        // Two identical machines sit four blocks apart on z, so they share no face and form
        // separate contraptions; both use frequencies 5 and 6, so any leak between them would show
        // at boxB's output.
        buildMachine(play, boxA);
        buildMachine(play, boxB);
        // Three ticks let the placement updates and client sync finish, so the output starts
        // unpowered while nothing feeds the input port.
        play.world.tick(3);
        assertFalse(powered(level, at(boxA, 1, 0, 0)));

        // A redstone block two west of the box sits against the west input port and powers
        // frequency 5; the circuit carries it to the east output on 6.
        level.setBlock(at(boxA, -2, 0, 0), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        play.world.tick(3);
        assertTrue(powered(level, at(boxA, 1, 0, 0)));
        // Checks the client's copy as well, which shows that the POWERED state was synced and not
        // only set on the server.
        assertTrue(play.world.clientLevel.getBlockState(at(boxA, 1, 0, 0)).getValue(OutputPortBlock.POWERED));
        assertFalse(powered(level, at(boxB, 1, 0, 0)));
        // A plain use on the output port posts its status to the player, and the last recorded
        // message is the newest one.
        play.use(at(boxA, 1, 0, 0), false);
        List<RecordedMessage> messages = play.world.serverPlayer.recordedMessages();
        assertEquals("Contraption Output frequency: 6 | signal: 1 | local to this contraption",
                messages.get(messages.size() - 1).message().getString());

        // Removing the source must switch the output back off within the same three ticks.
        level.setBlock(at(boxA, -2, 0, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        play.world.tick(3);
        assertFalse(powered(level, at(boxA, 1, 0, 0)));
    }

    /** A circuit box with a contraption input port (frequency 5) west and output port (frequency 6) east, wired input to output. */
    private static void buildMachine(Play play, BlockPos box) {
        play.place(box, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        play.place(at(box, -1, 0, 0), BoboCookieMod.CONTRAPTION_INPUT_PORT_ITEM.get());
        play.place(at(box, 1, 0, 0), BoboCookieMod.CONTRAPTION_OUTPUT_PORT_ITEM.get());
        setPortFrequency(play, at(box, -1, 0, 0), 5);
        setPortFrequency(play, at(box, 1, 0, 0), 6);
        play.use(box, false);
        // Cells are then located from these two values: the grid's 6 px cells start at (18, 58)
        // from them, and adding 3 aims at a cell's centre, so x = 0, 1, 2 clicks the first three
        // cells of row 0.
        int left = Play.widget("Cable").getX() - 216;
        int top = Play.widget("Cable").getY() - 52;
        String[] tools = {"Input", "Cable", "Output"};
        // The cable's entry here is never read, because the slider step is skipped for the cable
        // tool.
        int[] frequencies = {5, 5, 6};
        for (int x = 0; x < 3; x++) {
            Play.click(tools[x]);
            if (x != 1) {
                // A slider position of (f - 1) / 99 selects frequency f, so 5 slides to 4/99;
                // setPortFrequency confirms the same mapping by reading the label back.
                Play.slide("Port freq", (frequencies[x] - 1) / 99.0);
            }
            Play.clickAt(left + 18 + x * 6 + 3, top + 58 + 3);
        }
        Play.screen().onClose();
    }

    /** Sneak-use opens the frequency screen; its slider sets the port's frequency, which the screen shows when opened again. */
    private static void setPortFrequency(Play play, BlockPos port, int frequency) {
        // Sneaking opens the port's frequency screen instead of running its normal use.
        play.use(port, true);
        Play.slide("Frequency", (frequency - 1) / 99.0);
        Play.screen().onClose();
        // The screen is reopened after the change and one tick passes, so the label shows the
        // value the server now holds; the check therefore proves the slider change reached the
        // port, not just the open screen.
        play.use(port, true);
        play.world.tick();
        assertEquals("Frequency: " + frequency, Play.widget("Frequency").getMessage().getString());
        Play.screen().onClose();
    }

    @Test
    void onlyGroupOneCellsJoinTheContraption() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        BlockPos box = new BlockPos(0, 0, 10);
        play.place(box, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        // The ports are set directly on the level, skipping item placement and screens, and the
        // west port's frequency is set on its block entity.
        setBlock(level, at(box, -1, 0, 0), BoboCookieMod.CONTRAPTION_INPUT_PORT.get());
        setBlock(level, at(box, 1, 0, 0), BoboCookieMod.CONTRAPTION_OUTPUT_PORT.get());
        setBlock(level, at(box, -2, 0, 0), Blocks.REDSTONE_BLOCK);
        ((InputPortBlockEntity) level.getBlockEntity(at(box, -1, 0, 0))).setFrequency(9);
        // The payloads the screen sends (cell, type, group, frequency). Row 0: a group-2 input cell on
        // frequency 9 beside a group-1 output cell on frequency 1, the east port's frequency.
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(box, 3, 3, 2, 9, 0));
        // The group-2 input cell does not read the powered port, so this group-1 output gets no
        // signal and the east port stays off.
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(box, 4, 4, 1, 1, 0));
        // Row 17: a group-1 input cell on the port's frequency 9 beside a group-2 output cell on frequency 1.
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(box, 32 * 17, 3, 1, 9, 0));
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(box, 32 * 17 + 1, 4, 2, 1, 0));
        play.world.tick(3);
        // The row-17 path does run, and the wireless network reports an output for it; the east
        // port still stays off because that output cell is group 2.
        assertTrue(WirelessCircuitNetwork.getOutput(level, 2, 1));
        assertFalse(powered(level, at(box, 1, 0, 0)));
    }

    @Test
    void scopesFollowTheBuild() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        BlockPos a = new BlockPos(0, 0, 40);
        BlockPos b = at(a, 2, 0, 0);
        setBlock(level, a, BoboCookieMod.INPUT_PORT.get());
        setBlock(level, b, BoboCookieMod.OUTPUT_PORT.get());
        // Each lone port is its own contraption, and its scope key is the dimension id joined to
        // that port's own position.
        assertEquals(Optional.of("minecraft:overworld@0,0,40"), ContraptionScopeResolver.scope(level, a));
        assertEquals(Optional.of("minecraft:overworld@2,0,40"), ContraptionScopeResolver.scope(level, b));
        // A position holding no mod block resolves to no scope.
        assertEquals(Optional.empty(), ContraptionScopeResolver.scope(level, at(a, 1, 0, 0)));
        // b publishes on frequency 21, but a sits in a different scope and does not see it.
        WirelessCircuitNetwork.setContraptionOutput(level, b, 21, true);
        assertFalse(WirelessCircuitNetwork.getContraptionOutput(level, a, 21));

        // A circuit box in the gap joins the three blocks face to face, so after a tick both ports
        // resolve to one scope and the signal passes.
        setBlock(level, at(a, 1, 0, 0), BoboCookieMod.CIRCUIT_BOX.get());
        play.world.tick();
        assertEquals(ContraptionScopeResolver.scope(level, a), ContraptionScopeResolver.scope(level, b));
        WirelessCircuitNetwork.setContraptionOutput(level, b, 21, true);
        assertTrue(WirelessCircuitNetwork.getContraptionOutput(level, a, 21));

        // Split again: the next send drops the scope the source no longer belongs to.
        setBlock(level, at(a, 1, 0, 0), Blocks.STONE);
        play.world.tick();
        assertEquals(Optional.empty(), ContraptionScopeResolver.scope(level, at(a, 1, 0, 0)));
        WirelessCircuitNetwork.setContraptionOutput(level, b, 21, true);
        // a no longer sees the stale shared value, while b still reads its own fresh output in its
        // new scope.
        assertFalse(WirelessCircuitNetwork.getContraptionOutput(level, a, 21));
        assertTrue(WirelessCircuitNetwork.getContraptionOutput(level, b, 21));

        // A build too large for one search is split into pieces.
        for (int x = 0; x < 600; x++) {
            // Six hundred ports form one face-connected row; the resolver does not cover them all
            // in one search, so the two ends get different scopes.
            setBlock(level, new BlockPos(x, 0, 50), BoboCookieMod.INPUT_PORT.get());
        }
        play.world.tick();
        assertNotEquals(ContraptionScopeResolver.scope(level, new BlockPos(0, 0, 50)), ContraptionScopeResolver.scope(level, new BlockPos(599, 0, 50)));
    }

    @Test
    void aPositionOutsideTheModTakesItsNeighboursScopes() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        BlockPos a = new BlockPos(0, 0, 60);
        BlockPos between = at(a, 1, 0, 0);
        BlockPos b = at(a, 2, 0, 0);
        setBlock(level, a, BoboCookieMod.INPUT_PORT.get());
        setBlock(level, b, BoboCookieMod.INPUT_PORT.get());
        setBlock(level, between, Blocks.STONE);
        // Stone has no scope of its own, so a send from it goes into the scopes of its
        // neighbouring mod blocks, those of a and b.
        WirelessCircuitNetwork.setContraptionOutput(level, between, 22, true);
        assertTrue(WirelessCircuitNetwork.getContraptionOutput(level, a, 22));
        assertTrue(WirelessCircuitNetwork.getContraptionOutput(level, b, 22));
        // Reading at the stone position looks through the same neighbour scopes and finds the
        // value.
        assertTrue(WirelessCircuitNetwork.getContraptionOutput(level, between, 22));
        // Nothing of the mod around: no scope, so nothing is published.
        WirelessCircuitNetwork.setContraptionOutput(level, at(between, 0, 2, 0), 23, true);
        assertFalse(WirelessCircuitNetwork.getContraptionOutput(level, at(between, 0, 2, 0), 23));
        assertFalse(WirelessCircuitNetwork.getContraptionOutput(level, a, 23));
    }

    @Test
    void theInputPortCountsOnlyRedstoneFromOutsideTheContraption() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        BlockPos input = new BlockPos(0, 0, 80);
        BlockPos output = at(input, 1, 0, 0);
        BlockPos plainInput = at(output, 1, 0, 0);
        // The input port, the output port and a plain input port stand in a row along x, so the
        // output port touches both inputs.
        setBlock(level, input, BoboCookieMod.CONTRAPTION_INPUT_PORT.get());
        setBlock(level, output, BoboCookieMod.CONTRAPTION_OUTPUT_PORT.get());
        setBlock(level, plainInput, BoboCookieMod.INPUT_PORT.get());
        // A ring of wire touching the input port, fed by a second output port.
        BlockPos w1 = at(input, 0, 0, -1);
        BlockPos w2 = at(w1, -1, 0, 0);
        BlockPos w3 = at(w2, 0, 0, -1);
        BlockPos w4 = at(w1, 0, 0, -1);
        // The four wires form a 2x2 square north-west of the input port, with w1 directly north of
        // it.
        for (BlockPos wire : new BlockPos[]{w1, w2, w3, w4}) {
            setBlock(level, wire, Blocks.REDSTONE_WIRE);
        }
        BlockPos ringOutput = at(w3, -1, 0, 0);
        setBlock(level, ringOutput, BoboCookieMod.CONTRAPTION_OUTPUT_PORT.get());
        // Both outputs are set on frequency 1 before each of three ticks, which keeps them driven
        // while the wire settles.
        for (int tick = 0; tick < 3; tick++) {
            WirelessCircuitNetwork.setContraptionOutput(level, output, 1, true);
            WirelessCircuitNetwork.setContraptionOutput(level, ringOutput, 1, true);
            play.world.tick();
        }
        assertTrue(powered(level, output));
        assertTrue(level.getBlockState(w1).getValue(RedStoneWireBlock.POWER) > 0);
        // The plain input port beside the powered output reads power, but the contraption input
        // does not count the wire even though w1 carries signal, since that signal comes from the
        // mod's output ports.
        assertTrue(inputPowered(level, plainInput));
        assertFalse(inputPowered(level, input));

        BlockPos outside = at(w4, 0, 0, -1);
        // A redstone block north of w4 is plain outside power that reaches the input through the
        // ring, and the port now counts it.
        setBlock(level, outside, Blocks.REDSTONE_BLOCK);
        play.world.tick();
        assertTrue(inputPowered(level, input));
    }

    @Test
    void aRepeaterFeedsThePortOnlyFromItsOutputSide() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        // East of the port, facing east: its input is the redstone block beyond, its output the port.
        BlockPos fed = new BlockPos(0, 0, 100);
        setBlock(level, fed, BoboCookieMod.CONTRAPTION_INPUT_PORT.get());
        setRepeater(level, at(fed, 1, 0, 0), Direction.EAST, true);
        setBlock(level, at(fed, 2, 0, 0), Blocks.REDSTONE_BLOCK);
        // Turned round: its input is the port, and the redstone block sits at its output.
        BlockPos away = new BlockPos(0, 0, 103);
        setBlock(level, away, BoboCookieMod.CONTRAPTION_INPUT_PORT.get());
        // This repeater is left unpowered, because its input side faces the unpowered port; the
        // redstone block at its output must not reach that port.
        setRepeater(level, at(away, 1, 0, 0), Direction.WEST, false);
        setBlock(level, at(away, 2, 0, 0), Blocks.REDSTONE_BLOCK);
        play.world.tick();
        assertTrue(inputPowered(level, fed));
        assertFalse(inputPowered(level, away));
    }

    @Test
    void aWallTorchDoesNotPowerThePortItHangsOn() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        BlockPos contraptionPort = new BlockPos(0, 0, 110);
        BlockPos plainPort = new BlockPos(0, 0, 113);
        setBlock(level, contraptionPort, BoboCookieMod.CONTRAPTION_INPUT_PORT.get());
        setBlock(level, plainPort, BoboCookieMod.INPUT_PORT.get());
        for (BlockPos port : new BlockPos[]{contraptionPort, plainPort}) {
            // Each torch is placed one east of its port and faces east, so it hangs on the port's
            // face; the same rule is checked for both kinds of port.
            level.setBlock(at(port, 1, 0, 0), Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                    .setValue(RedstoneWallTorchBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        }
        play.world.tick();
        assertFalse(inputPowered(level, contraptionPort));
        assertFalse(inputPowered(level, plainPort));
    }

    @Test
    void aPoweredRepeaterLoopBesideThePortIsTracedOnce() {
        Play play = new Play();
        ServerLevel level = play.world.serverLevel;
        // Wire at the corners of a square; repeaters on its sides pass a on to d, d to c, c to b and b to a.
        BlockPos a = new BlockPos(0, 0, 120);
        BlockPos b = at(a, 2, 0, 0);
        BlockPos c = at(a, 2, 0, 2);
        BlockPos d = at(a, 0, 0, 2);
        for (BlockPos wire : new BlockPos[]{a, b, c, d}) {
            setBlock(level, wire, Blocks.REDSTONE_WIRE);
        }
        BlockPos port = at(a, -1, 0, 0);
        setBlock(level, port, BoboCookieMod.CONTRAPTION_INPUT_PORT.get());
        // Redstone blocks at b and d start the loop: the repeaters from b and d have switched on, those
        // from a and c not yet (the host runs no repeater delays, so the states are set).
        setRepeater(level, at(a, 1, 0, 0), Direction.EAST, true);
        setRepeater(level, at(a, 1, 0, 2), Direction.WEST, true);
        setRepeater(level, at(a, 0, 0, 1), Direction.NORTH, false);
        setRepeater(level, at(a, 2, 0, 1), Direction.SOUTH, false);
        setBlock(level, at(b, 1, 0, 0), Blocks.REDSTONE_BLOCK);
        setBlock(level, at(d, 0, 0, 1), Blocks.REDSTONE_BLOCK);
        // All four wires already read 15 before any tick, so the loop is fully powered when the
        // port traces it.
        for (BlockPos wire : new BlockPos[]{a, b, c, d}) {
            assertEquals(15, level.getBlockState(wire).getValue(RedStoneWireBlock.POWER));
        }
        play.world.tick();
        // This passes after one tick, which shows that the trace through the loop ends and still
        // counts the powered wire beside the port.
        assertTrue(inputPowered(level, port));
    }

    /**
     * Sets the facing and the POWERED state directly with a full update; the tests set POWERED by
     * hand because the host runs no repeater delays.
     */
    private static void setRepeater(ServerLevel level, BlockPos pos, Direction facing, boolean powered) {
        level.setBlock(pos, Blocks.REPEATER.defaultBlockState().setValue(RepeaterBlock.FACING, facing)
                .setValue(RepeaterBlock.POWERED, powered), Block.UPDATE_ALL);
    }

    private static BlockPos at(BlockPos pos, int dx, int dy, int dz) {
        return new BlockPos(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
    }

    private static void setBlock(ServerLevel level, BlockPos pos, Block block) {
        // UPDATE_ALL notifies neighbours and sends the change to clients, which the redstone and
        // sync checks rely on.
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static boolean powered(ServerLevel level, BlockPos port) {
        // Reads the POWERED property of an output port's block state; getValue throws if the block
        // there lacks that property.
        return level.getBlockState(port).getValue(OutputPortBlock.POWERED);
    }

    private static boolean inputPowered(ServerLevel level, BlockPos port) {
        // The cast only holds where an input port of either kind stands, since both kinds are read
        // through InputPortBlockEntity.
        return ((InputPortBlockEntity) level.getBlockEntity(port)).isPowered();
    }
}
