/*
 * Tests the redstone frequency block, the Kuki wrench and the redstone frequency input block by
 * acting as a player would through Play. Each test places blocks, right-clicks them, drags screen
 * sliders or sends menu buttons, ticks the world, then reads block states, emitted signals and
 * WirelessCircuitNetwork entries. Entries are looked up by group, frequency and strength, so a
 * test can show a strength is published by checking that value and that a neighbouring value is
 * not. Each test builds at its own coordinates, and JUnit Jupiter's default per-method lifecycle
 * gives each test a new instance and so a new Play.
 */
package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import hu.lanvevio.cookie.block.RedstoneFrequencyBlock;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyBlockEntity;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyInputBlockEntity;
import hu.lanvevio.cookie.client.PortFrequencyScreen;
import hu.lanvevio.cookie.client.RedstoneFrequencyScreen;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;
import hu.lanvevio.cookie.menu.CircuitBoxMenu;
import hu.lanvevio.cookie.menu.RedstoneFrequencyMenu;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

import standin.RecordedMessage;

/**
 * The redstone frequency block, the Kuki wrench on it and the redstone frequency input block, as a
 * player uses them. The player looks south, so a placed frequency block outputs south and reads north.
 */
class RedstoneFrequencyTest {
    /**
     * Built once per test instance, so world state never carries from one test to the next.
     */
    private Play play = new Play();

    private Level level() {
        return play.world.serverLevel;
    }

    /** Walks up to stand two blocks north of pos, looking south, and places the item's block there. */
    private void place(BlockPos pos, ItemLike item) {
        // Yaw 0 faces south (+z), and z - 1.5 lies north of the block's centre at z + 0.5. The
        // placed frequency block therefore takes SOUTH as FACING and NORTH as INPUT, which the
        // first test checks.
        play.world.movePlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5, 0F);
        play.place(pos, item);
    }

    /** A daylight detector of the given power, the host's source of a chosen strength. */
    private void source(BlockPos pos, int power) {
        // Flag 3 updates neighbours and sends the change to clients, so the block beside reacts on
        // the next tick.
        level().setBlock(pos, Blocks.DAYLIGHT_DETECTOR.defaultBlockState().setValue(BlockStateProperties.POWER, power), 3);
    }

    /** The signal the block at pos gives to its neighbour on the side. */
    private int signalTowards(BlockPos pos, Direction side) {
        // Level.getSignal takes the direction from the asking neighbour towards pos, hence the
        // opposite: side SOUTH asks with NORTH, giving what the block south of pos receives.
        return level().getSignal(pos, side.getOpposite());
    }

    private BlockState state(BlockPos pos) {
        return level().getBlockState(pos);
    }

    private String lastMessage() {
        List<RecordedMessage> messages = play.world.serverPlayer.recordedMessages();
        // Returns null when nothing was sent, so tests can combine this with the message count to
        // prove a refused use added no message.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).message().getString();
    }

    private boolean live(int group, int frequency, int strength) {
        // Matches one exact strength only, so tests also query nearby strengths to show nothing
        // else is live.
        return WirelessCircuitNetwork.getRedstoneFrequencyInput(level(), group, frequency, strength);
    }

    /** Sets a redstone frequency block's target through its screen's slider (button 1000 + target). */
    private void setTarget(BlockPos pos, int target) {
        play.use(pos, false);
        assertInstanceOf(RedstoneFrequencyScreen.class, Play.screen());
        // The slider spans 0..15, so a target of 7 drags the knob to 7/15 of its track; the tick
        // lets the server act on the button before the block entity is read.
        Play.slide("Output when input is", target / 15.0);
        play.world.tick();
    }

    @Test
    void frequencyBlockGivesFifteenOutOfItsOutputWhileTheInputMatchesTheTarget() {
        BlockPos pos = new BlockPos(0, 64, 0);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get());
        assertEquals(Direction.SOUTH, state(pos).getValue(RedstoneFrequencyBlock.FACING));
        assertEquals(Direction.NORTH, state(pos).getValue(RedstoneFrequencyBlock.INPUT));
        // The default target is 15 (the exact-strength test shows this), so an input of 7 gives no
        // output until the target becomes 7.
        source(pos.relative(Direction.NORTH), 7);
        play.world.tick();
        assertEquals(0, signalTowards(pos, Direction.SOUTH));

        setTarget(pos, 7);
        assertEquals(7, ((RedstoneFrequencyBlockEntity) level().getBlockEntity(pos)).getTargetSignal());
        assertEquals("Output when input is: 7", Play.widget("Output when input is").getMessage().getString());
        // The client-side menu reports the strength read on the input side.
        assertEquals(7, ((RedstoneFrequencyMenu) play.world.localPlayer.containerMenu).inputSignal());
        assertEquals(15, signalTowards(pos, Direction.SOUTH));
        assertEquals(0, signalTowards(pos, Direction.NORTH));
        assertEquals(0, signalTowards(pos, Direction.EAST));
        assertTrue(state(pos).getValue(RedstoneFrequencyBlock.POWERED));
        // Also checking the client level shows that POWERED reached the client, not just the
        // server.
        assertTrue(play.world.clientLevel.getBlockState(pos).getValue(RedstoneFrequencyBlock.POWERED));
        // Group 1 and frequency 1 are what a freshly placed block publishes under.
        assertTrue(live(1, 1, 7));
        Play.savePng("redstone_frequency");

        // An input of 8 is no longer the exact target, and the entry is gone after one tick, well
        // before the 20-tick expiry.
        source(pos.relative(Direction.NORTH), 8);
        play.world.tick();
        assertEquals(0, signalTowards(pos, Direction.SOUTH));
        assertFalse(live(1, 1, 7));
    }

    @Test
    void wrenchSetsTheInputOnPlainUseAndTheOutputOnSneakUse() {
        BlockPos pos = new BlockPos(10, 64, 0);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get());
        play.hold(new ItemStack(BoboCookieMod.KUKI_WRENCH.get()));
        // A plain wrench use on the east face moves the input there and opens no screen.
        play.use(pos, Direction.EAST, false);
        assertNull(Play.screen());
        assertEquals(Direction.EAST, state(pos).getValue(RedstoneFrequencyBlock.INPUT));
        assertEquals("Input side set to: east", lastMessage());
        play.use(pos, Direction.WEST, true);
        assertEquals(Direction.WEST, state(pos).getValue(RedstoneFrequencyBlock.FACING));
        assertEquals("Output side set to: west", lastMessage());

        // The target is still the default 15, so a 15 source on the new east input drives only the
        // new west output.
        source(pos.relative(Direction.EAST), 15);
        play.world.tick();
        assertEquals(15, signalTowards(pos, Direction.WEST));
        assertEquals(0, signalTowards(pos, Direction.SOUTH));
        assertEquals(Direction.WEST, play.world.clientLevel.getBlockState(pos).getValue(RedstoneFrequencyBlock.FACING));
    }

    @Test
    void inputBlockPublishesTheStrongestStrengthBesideItUnderItsGroupAndFrequency() {
        BlockPos pos = new BlockPos(20, 64, 0);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get());
        source(pos.relative(Direction.EAST), 4);
        source(pos.relative(Direction.WEST), 9);
        play.world.tick();
        assertTrue(state(pos).getValue(RedstoneFrequencyBlock.POWERED));
        // The east neighbour gives 4 and the west neighbour 9, so only the stronger 9 is
        // published.
        assertTrue(live(1, 1, 9));
        assertFalse(live(1, 1, 4));

        play.use(pos, false);
        assertInstanceOf(PortFrequencyScreen.class, Play.screen());
        // The sliders invert value = (n - 1) / range: 2/49 gives group 3 and 19/99 gives frequency
        // 20.
        Play.slide("Group", 2 / 49.0);
        Play.slide("Frequency", 19 / 99.0);
        play.world.tick();
        assertTrue(live(3, 20, 9));
        assertFalse(live(1, 1, 9));
        Play.screen().onClose();

        // With both sources at 0 the block unpowers but still publishes an entry at strength 0.
        source(pos.relative(Direction.WEST), 0);
        source(pos.relative(Direction.EAST), 0);
        play.world.tick();
        assertFalse(state(pos).getValue(RedstoneFrequencyBlock.POWERED));
        assertFalse(live(3, 20, 9));
        assertTrue(live(3, 20, 0));
    }

    @Test
    void circuitBoxRedstoneFrequencyCellIsPoweredByItsExactStrength() {
        BlockPos box = new BlockPos(30, 64, 0);
        BlockPos input = new BlockPos(40, 64, 0);
        place(input, BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get());
        place(box, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        RedstoneFrequencyInputBlockEntity port = (RedstoneFrequencyInputBlockEntity) level().getBlockEntity(input);
        // Set directly on the entity, with no screen; the cell must then select the same group 4
        // and frequency 30 through its sliders.
        port.setGroup(4);
        port.setFrequency(30);
        source(input.relative(Direction.EAST), 6);

        play.use(box, false);
        Play.click("RFIn");
        Play.slide("Group", 3 / 49.0);
        Play.slide("Port freq", 29 / 99.0);
        Play.slide("Signal", 6 / 15.0);
        AbstractWidget group = Play.widget("Group");
        // The Group slider sits at panel offset (86, 8) and the grid at (18, 58), so this recovers
        // the grid's screen origin.
        int gridX = group.getX() - 86 + 18;
        int gridY = group.getY() - 8 + 58;
        // Clicks the centre of cell (5, 2) with 6 px cells; its index is 2 * 32 + 5 = 69.
        Play.clickAt(gridX + 5 * 6 + 3, gridY + 2 * 6 + 3);
        play.world.tick(2);
        CircuitBoxMenu menu = (CircuitBoxMenu) play.world.localPlayer.containerMenu;
        int cell = 2 * 32 + 5;
        assertEquals(13, menu.gridCell(cell));
        assertTrue(menu.gridPowered(cell));

        // Strength 7 no longer equals the cell's signal of 6, so the cell unpowers.
        source(input.relative(Direction.EAST), 7);
        play.world.tick(2);
        assertFalse(menu.gridPowered(cell));
    }

    @Test
    void frequencyBlockMatchesOnlyTheExactStrengthAndTakesOnlyTargetButtons() {
        BlockPos pos = new BlockPos(0, 64, 20);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get());
        source(pos.relative(Direction.NORTH), 14);
        play.world.tick();
        assertEquals(0, signalTowards(pos, Direction.SOUTH));
        source(pos.relative(Direction.NORTH), 15);
        play.world.tick();
        assertEquals(15, signalTowards(pos, Direction.SOUTH));

        play.use(pos, false);
        int id = play.world.localPlayer.containerMenu.containerId;
        // 1016 and 999 fall outside 1000..1015, and the target stays 15.
        play.world.gameMode.handleInventoryButtonClick(id, 1016);
        play.world.gameMode.handleInventoryButtonClick(id, 999);
        assertEquals(15, ((RedstoneFrequencyBlockEntity) level().getBlockEntity(pos)).getTargetSignal());
        // Button 1000 sets the target to 0, so the present 15 input stops matching; after a 0
        // input and a tick the output is 15 again.
        play.world.gameMode.handleInventoryButtonClick(id, 1000);
        assertEquals(0, ((RedstoneFrequencyBlockEntity) level().getBlockEntity(pos)).getTargetSignal());
        assertEquals(0, signalTowards(pos, Direction.SOUTH));
        source(pos.relative(Direction.NORTH), 0);
        play.world.tick();
        assertEquals(15, signalTowards(pos, Direction.SOUTH));
    }

    @Test
    void wrenchRefusesUpDownOutputsSwappingSidesAndOtherBlocks() {
        BlockPos pos = new BlockPos(10, 64, 20);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get());
        play.hold(new ItemStack(BoboCookieMod.KUKI_WRENCH.get()));
        BlockState before = state(pos);
        // A sneak use sets the output side, and up is refused with a message; down is refused too,
        // which makes two messages.
        play.use(pos, Direction.UP, true);
        assertEquals("Output side must be a side face.", lastMessage());
        play.use(pos, Direction.DOWN, true);
        assertEquals(2, play.world.serverPlayer.recordedMessages().size());
        // Putting the output on the input side or the input on the output side is refused
        // silently: the state is unchanged and no third message appears.
        play.use(pos, Direction.NORTH, true);
        play.use(pos, Direction.SOUTH, false);
        assertEquals(before, state(pos));
        assertEquals(2, play.world.serverPlayer.recordedMessages().size());

        // The input side, unlike the output, may be up.
        play.use(pos, Direction.UP, false);
        assertEquals(Direction.UP, state(pos).getValue(RedstoneFrequencyBlock.INPUT));
        BlockPos stone = new BlockPos(13, 64, 20);
        level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // The wrench leaves other blocks alone.
        play.use(stone, Direction.NORTH, true);
        assertEquals(Blocks.STONE.defaultBlockState(), state(stone));
    }

    @Test
    void entriesMoveAtOnceWhenTargetGroupOrFrequencyChanges() {
        BlockPos pos = new BlockPos(0, 64, 40);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get());
        source(pos.relative(Direction.NORTH), 5);
        setTarget(pos, 5);
        assertTrue(live(1, 1, 5));
        // The entry leaves at once, with no tick; with the input still 5, nothing is live at 5 or
        // at 6.
        Play.slide("Output when input is", 6 / 15.0);
        assertFalse(live(1, 1, 5));
        assertFalse(live(1, 1, 6));
        Play.screen().onClose();

        BlockPos input = new BlockPos(10, 64, 40);
        place(input, BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get());
        source(input.relative(Direction.EAST), 11);
        play.world.tick();
        play.use(input, false);
        // Group 7 and frequency 42 come from 6/49 and 41/99; each slider move moves the entry at
        // once.
        Play.slide("Group", 6 / 49.0);
        assertFalse(live(1, 1, 11));
        assertTrue(live(7, 1, 11));
        Play.slide("Frequency", 41 / 99.0);
        assertFalse(live(7, 1, 11));
        assertTrue(live(7, 42, 11));
    }

    @Test
    void entriesExpireAfterTwentyTicksUnlessTheirSourceRemovesThem() {
        BlockPos pos = new BlockPos(0, 64, 60);
        place(pos, BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get());
        source(pos.relative(Direction.NORTH), 12);
        setTarget(pos, 12);
        assertTrue(live(1, 1, 12));
        // Broken: the block entity stops publishing but nothing removes its entry.
        level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // After 20 ticks the entry is still live; it expires on the 21st tick.
        play.world.tick(20);
        assertTrue(live(1, 1, 12));
        play.world.tick();
        assertFalse(live(1, 1, 12));

        BlockPos input = new BlockPos(10, 64, 60);
        place(input, BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get());
        source(input.relative(Direction.EAST), 3);
        play.world.tick();
        assertTrue(live(1, 1, 3));
        // The input block's entity removes its entry when it goes.
        level().setBlock(input, Blocks.AIR.defaultBlockState(), 3);
        // Gone immediately, without any tick.
        assertFalse(live(1, 1, 3));
    }
}
