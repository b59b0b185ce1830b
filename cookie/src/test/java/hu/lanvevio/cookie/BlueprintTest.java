/*
 * Drives a simulated game through blueprint use from end to end. Blocks are placed, a blueprint
 * goes into the player's hand, and plain or sneaking right clicks on blocks or into the air copy,
 * paste, export and import settings. Results are checked through the chat and action-bar messages
 * the server player records, through each block entity's saveBlueprint output, and through the
 * files in the library folder. Each test starts a fresh Play after the folder contents are
 * recorded; afterwards every file missing from that record is deleted, and so is the folder if the
 * test created it.
 */
package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.lanvevio.cookie.block.entity.BlueprintCopyable;
import hu.lanvevio.cookie.client.BlueprintLibraryClient;
import hu.lanvevio.cookie.client.BlueprintLibraryScreen;
import hu.lanvevio.cookie.client.CircuitBoxScreen;
import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.item.BlueprintLibrary;
import hu.lanvevio.cookie.network.PlaceCircuitCellPayload;
import hu.lanvevio.cookie.network.SelectBlueprintPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RecordedMessage;

/**
 * Blueprints as a player uses them: copy and paste between blocks, export to the library folder, and
 * load from the library screen. The library folder is relative to the working directory; every file a
 * test writes there is deleted again.
 */
class BlueprintTest {
    /**
     * The reply when an empty blueprint is used on a block without sneaking.
     */
    private static final String EMPTY = "Blueprint is empty. Sneak + right click to save.";
    private Play play;
    /**
     * Library files present before the test; cleanup keeps exactly these and deletes all others.
     */
    private Set<Path> before;
    /**
     * Lets cleanup remove the library folder only when the test itself created it.
     */
    private boolean folderExisted;

    @BeforeEach
    void start() throws IOException {
        play = new Play();
        // The player stands among the blocks, so their menus stay open and payloads are in reach.
        play.world.movePlayer(2, 64, 2, 0);
        folderExisted = Files.isDirectory(BlueprintLibrary.folder());
        before = files();
    }

    @AfterEach
    void cleanLibrary() throws IOException {
        for (Path file : files()) {
            if (!before.contains(file)) Files.delete(file);
        }
        if (!folderExisted && Files.isDirectory(BlueprintLibrary.folder())) Files.delete(BlueprintLibrary.folder());
    }

    @Test
    void copiesCircuitBoxSettingsToAnotherBox() {
        BlockPos source = new BlockPos(0, 64, 0);
        BlockPos target = new BlockPos(4, 64, 0);
        play.place(source, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        play.place(target, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        // The player sets up the source box in its editor: the XOR gate, and one cell of it.
        play.use(source, false);
        assertInstanceOf(CircuitBoxScreen.class, Play.screen());
        Play.click("XOR");
        // Places cell 20 (layer 0, x 20, y 0) as type 5, the gate type in the circuit box tests,
        // with group 1, frequency 1 and gate 3. The source then differs from the untouched target,
        // and the assertNotEquals below checks that, so the final equality proves a real copy.
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(source, 20, 5, 1, 1, 3));
        Play.screen().onClose();
        assertNotEquals(settings(source), settings(target));

        play.hold(blueprint());
        // A sneaking use saves the block into the blueprint; the plain use on the target pastes
        // it.
        play.use(source, true);
        assertEquals("Blueprint saved: redstone_circuit_box", lastMessage());
        play.use(target, false);
        assertEquals("Blueprint loaded: redstone_circuit_box", lastMessage());
        assertNull(Play.screen(), "the held blueprint acts instead of the editor opening");
        assertEquals(settings(source), settings(target));
        // Compares again after the box has ticked, so pasted settings must still match five ticks
        // later.
        play.world.tick(5);
        assertEquals(settings(source), settings(target));
    }

    @Test
    void exportsFilledBlueprintToLibrary() throws IOException {
        BlockPos monitor = new BlockPos(0, 64, 0);
        play.place(monitor, BoboCookieMod.MONITOR_ITEM.get());
        play.hold(blueprint());
        play.use(monitor, true);

        // A plain right click into the air with a filled blueprint exports it; the file name is
        // the rest of the chat message after its fixed prefix.
        play.world.rightClickAir();
        RecordedMessage message = last();
        assertFalse(message.actionBar(), "the file name goes to chat");
        String name = message.message().getString().substring("Blueprint saved to library: ".length());
        // The name is an eight-digit and a six-digit time stamp followed by the blueprint type, so
        // a monitor gives a name ending in _monitor_block.dat.
        assertTrue(name.matches("\\d{8}_\\d{6}_monitor_block\\.dat"), name);
        CompoundTag saved = NbtIo.readCompressed(BlueprintLibrary.folder().resolve(name), NbtAccounter.unlimitedHeap());
        // The file must hold exactly the item's custom data tag, read back as compressed NBT.
        assertEquals(held().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(), saved);

        play.hold(blueprint());
        play.world.rightClickAir();
        assertEquals("Blueprint is empty. Copy a block first.", lastMessage());
        // Exporting the empty blueprint writes nothing, so only the first export adds a file.
        assertEquals(before.size() + 1, files().size());
    }

    @Test
    void loadsBlueprintFromLibraryScreen() throws IOException {
        BlockPos source = new BlockPos(0, 64, 0);
        BlockPos target = new BlockPos(3, 64, 0);
        play.place(source, BoboCookieMod.SPEAKER_ITEM.get());
        play.place(target, BoboCookieMod.SPEAKER_ITEM.get());
        CompoundTag sourceSettings = settings(source);
        play.hold(blueprint());
        play.use(source, true);
        // Exports the filled blueprint; its file becomes the newest one in the library.
        play.world.rightClickAir();
        String name = lastMessage().substring("Blueprint saved to library: ".length());

        // A fresh blueprint: sneak-use in the air opens the library, newest first.
        play.hold(blueprint());
        // Shift is released right after the click so that later uses in the test are plain.
        play.world.setShiftKeyDown(true);
        play.world.rightClickAir();
        play.world.setShiftKeyDown(false);
        assertInstanceOf(BlueprintLibraryScreen.class, Play.screen());
        // The first child widget is the newest entry, so it must be the file exported just above.
        assertEquals(name, Play.screen().children().get(0).getMessage().getString());
        Play.click(name);
        assertNull(Play.screen());
        // Picking an entry closes the screen and fills the held blueprint, and the message reports
        // the file name rather than the type.
        assertEquals("Blueprint loaded: " + name, lastMessage());

        play.use(target, false);
        // Pasting reports the block type stored in the loaded data, not the file name it came
        // from.
        assertEquals("Blueprint loaded: speaker_block", lastMessage());
        assertEquals(sourceSettings, settings(target));
    }

    @Test
    void pastesOnlyFilledBlueprintsOfTheSameType() {
        BlockPos box = new BlockPos(0, 64, 0);
        BlockPos monitor = new BlockPos(3, 64, 0);
        BlockPos speaker = new BlockPos(6, 64, 0);
        play.place(box, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        play.place(monitor, BoboCookieMod.MONITOR_ITEM.get());
        play.place(speaker, BoboCookieMod.SPEAKER_ITEM.get());
        CompoundTag boxBefore = settings(box);
        CompoundTag speakerBefore = settings(speaker);

        play.hold(blueprint());
        // An empty blueprint used plainly still takes the click: the message is shown, no screen
        // opens, and the box keeps its settings.
        play.use(box, false);
        assertEquals(EMPTY, lastMessage());
        assertNull(Play.screen());
        assertEquals(boxBefore, settings(box));

        play.use(monitor, true);
        // A monitor blueprint used on a speaker is refused, the message names the blueprint's
        // stored type, and the speaker stays unchanged.
        play.use(speaker, false);
        assertEquals("Blueprint type mismatch: monitor_block", lastMessage());
        assertEquals(speakerBefore, settings(speaker));

        // Saving again replaces what the blueprint held.
        play.use(speaker, true);
        assertEquals("speaker_block", held().get(DataComponents.CUSTOM_DATA).copyTag().getString(BlueprintItem.TAG_TYPE));
        // A block that keeps no settings lets the click pass, and the blueprint is kept.
        int messages = play.world.serverPlayer.recordedMessages().size();
        BlockPos stone = new BlockPos(9, 64, 0);
        // Flag 3 both notifies neighbours and sends the change to clients.
        play.world.serverLevel.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        play.use(stone, true);
        // An unchanged message count shows that the stone click produced no reply at all.
        assertEquals(messages, play.world.serverPlayer.recordedMessages().size());
        assertNotNull(held().get(DataComponents.CUSTOM_DATA));
    }

    @Test
    void namesFilesFromTimeAndTypeWithSuffixInOneSecond() throws Exception {
        // The space and the '!' in 'My Oven!' each become an underscore after lower-casing. An
        // empty type falls back to 'blueprint', and a 50-character type is cut to 40.
        assertTrue(BlueprintLibrary.save(root("My Oven!")).getFileName().toString().matches("\\d{8}_\\d{6}_my_oven_\\.dat"));
        assertTrue(BlueprintLibrary.save(root("")).getFileName().toString().matches("\\d{8}_\\d{6}_blueprint\\.dat"));
        assertTrue(BlueprintLibrary.save(root("x".repeat(50))).getFileName().toString().matches("\\d{8}_\\d{6}_x{40}\\.dat"));

        // Three saves early in one second: the later two get _2 and _3.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(BlueprintLibrary.save(root("speaker_block")).getFileName().toString());
        String base = names.get(0).substring(0, names.get(0).length() - ".dat".length());
        assertEquals(List.of(base + ".dat", base + "_2.dat", base + "_3.dat"), names);
        // Loading the third file returns the same tag that was saved into it.
        assertEquals(root("speaker_block"), BlueprintLibrary.load(base + "_3.dat"));
    }

    @Test
    void refusesNamesOutsideTheLibrary() throws IOException {
        String good = BlueprintLibrary.save(root("monitor_block")).getFileName().toString();
        // An empty compound under a .dat name: the file exists and reads as NBT, but it has
        // neither type nor data.
        Path invalid = BlueprintLibrary.folder().resolve("zz_test_invalid.dat");
        NbtIo.writeCompressed(new CompoundTag(), invalid);
        Path notDat = Files.writeString(BlueprintLibrary.folder().resolve("zz_test_notes.txt"), "x");
        play.hold(blueprint());

        // Four names that must fail: a path leaving the folder and entering it again, a missing
        // file, a file without the .dat ending, and an absolute path to a real file.
        for (String name : List.of("../" + BlueprintLibrary.FOLDER_NAME + "/" + good, "nothing_here.dat", "zz_test_notes.txt", "/" + good)) {
            PacketDistributor.sendToServer(new SelectBlueprintPayload(true, name));
            assertEquals("Blueprint could not be loaded.", lastMessage(), name);
        }
        PacketDistributor.sendToServer(new SelectBlueprintPayload(true, invalid.getFileName().toString()));
        assertEquals("Saved blueprint is invalid.", lastMessage());
        // A failed load leaves the held blueprint without custom data.
        assertNull(held().get(DataComponents.CUSTOM_DATA));
        assertThrows(IOException.class, () -> BlueprintLibrary.load("nothing_here.dat"));
        // Refusing the text file must not delete it.
        assertTrue(Files.exists(notDat));

        // The valid saved file still loads after all the refusals.
        PacketDistributor.sendToServer(new SelectBlueprintPayload(true, good));
        assertEquals("monitor_block", held().get(DataComponents.CUSTOM_DATA).copyTag().getString(BlueprintItem.TAG_TYPE));
    }

    @Test
    void listsNewestFirstAndPagesEightNames() throws IOException {
        Path older = BlueprintLibrary.save(root("older"));
        Path newer = BlueprintLibrary.save(root("newer"));
        // Moves the older file's time a minute back, so the newest-first order does not rest on
        // two saves made in quick succession.
        Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        List<String> listed = BlueprintLibrary.listNames();
        assertTrue(listed.indexOf(newer.getFileName().toString()) < listed.indexOf(older.getFileName().toString()), listed.toString());

        // Nineteen names make three pages of up to eight: indices 0 to 7, 8 to 15, and 16 to 18.
        List<String> names = IntStream.rangeClosed(1, 19).mapToObj(i -> "blueprint_" + i + ".dat").toList();
        BlueprintLibraryClient.open(true, names);
        assertEquals(names.subList(0, 8), nameButtons());
        // '<' is inactive on the first page and '>' on the last; clicking the inactive '>' further
        // down leaves the page as it is.
        assertFalse(Play.widget("<").active);
        Play.savePng("blueprint-library");
        Play.click(">");
        assertEquals(names.subList(8, 16), nameButtons());
        Play.click(">");
        assertEquals(names.subList(16, 19), nameButtons());
        assertFalse(Play.widget(">").active);
        Play.click(">");
        assertEquals(names.subList(16, 19), nameButtons());
        Play.click("<");
        assertEquals(names.subList(8, 16), nameButtons());

        // With no names there are no entry buttons, and '>' stays inactive.
        BlueprintLibraryClient.open(true, List.of());
        assertEquals(List.of(), nameButtons());
        assertFalse(Play.widget(">").active);
    }

    private static List<String> nameButtons() {
        // Every child except the two paging arrows is an entry button; the labels come back in
        // screen order.
        return Play.screen().children().stream().map(w -> w.getMessage().getString())
                .filter(label -> !label.equals("<") && !label.equals(">")).toList();
    }

    private static CompoundTag root(String type) {
        // A minimal blueprint tag: the type plus a data compound whose value is the type's length,
        // so different types give different tags.
        CompoundTag root = new CompoundTag();
        root.putString(BlueprintItem.TAG_TYPE, type);
        CompoundTag data = new CompoundTag();
        data.putInt("value", type.length());
        root.put(BlueprintItem.TAG_DATA, data);
        return root;
    }

    private static ItemStack blueprint() {
        return new ItemStack(BoboCookieMod.BLUEPRINT.get());
    }

    private ItemStack held() {
        return play.world.serverPlayer.getItemInHand(InteractionHand.MAIN_HAND);
    }

    private CompoundTag settings(BlockPos pos) {
        // Reads a block's settings the same way a blueprint save captures them; the cast throws
        // for blocks that keep no blueprint settings.
        return ((BlueprintCopyable) play.world.serverLevel.getBlockEntity(pos)).saveBlueprint(play.world.serverLevel.registryAccess());
    }

    private RecordedMessage last() {
        List<RecordedMessage> messages = play.world.serverPlayer.recordedMessages();
        // The most recent reply; this throws an index error if the player has received none.
        return messages.get(messages.size() - 1);
    }

    private String lastMessage() {
        return last().message().getString();
    }

    private static Set<Path> files() throws IOException {
        // With no folder there are no files, so setup and cleanup work before the first save.
        if (!Files.isDirectory(BlueprintLibrary.folder())) return Set.of();
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> stream = Files.list(BlueprintLibrary.folder())) {
            return stream.collect(Collectors.toSet());
        }
    }
}
