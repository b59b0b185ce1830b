package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hu.lanvevio.cookie.block.entity.SpeakerBlockEntity;
import hu.lanvevio.cookie.client.CircuitBoxScreen;
import hu.lanvevio.cookie.client.SpeakerScreen;
import hu.lanvevio.cookie.menu.SpeakerMenu;
import hu.lanvevio.cookie.network.PlaceCircuitCellPayload;
import hu.lanvevio.cookie.network.SetSpeakerRecordingPayload;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.sound.SpeakerLine;

class SpeakerTest {
    private static int uploads = 100;

    @Test
    void recordsFromTheMicrophoneAndPlaysTheSlotWhenTheCircuitSaysSo() throws Exception {
        Play play = new Play();
        BlockPos speakerPos = new BlockPos(2, 0, 0);
        BlockPos boxPos = speakerPos.relative(Direction.EAST);
        play.place(speakerPos, BoboCookieMod.SPEAKER_ITEM.get());
        play.place(boxPos, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        // One second of a ramp for the microphone stand-in to read.
        byte[] mic = pcm(32_000, i -> (i * 37) % 20_000 - 10_000);
        Path micFile = Path.of(System.getenv("STANDIN_MIC_PCM"));
        Files.createDirectories(micFile.getParent());
        Files.write(micFile, mic);

        play.use(speakerPos, false);
        SpeakerScreen screen = assertInstanceOf(SpeakerScreen.class, Play.screen());
        SpeakerMenu menu = (SpeakerMenu) play.world.localPlayer.containerMenu;
        Play.slide("Layer", 2 / 49.0);
        Play.click(">");
        Play.click("<");
        Play.click("<");
        Play.click("+ Code");
        Play.click("+ Code");
        Play.click("- Code");
        Play.click("+ Rec");
        Play.click("+ Rec");
        Play.click("- Rec");
        play.world.tick();
        assertEquals(List.of(1, 3, 1), List.of(menu.selectedSound(), menu.soundCode(), menu.soundVariant()));
        Play.click("Record");
        play.world.tick(5);
        Play.click("Record");
        screen.onClose();
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) play.world.serverLevel.getBlockEntity(speakerPos);
        // The microphone stand-in has no clock: the recording is the file, then silence up to the cap.
        byte[] recorded = recording(speaker, 1);
        assertArrayEquals(mic, Arrays.copyOf(recorded, mic.length));

        // The circuit: a NOT gate feeds a cable over bits 0 and 1 of a speaker input: code 3.
        play.use(boxPos, false);
        assertInstanceOf(CircuitBoxScreen.class, Play.screen());
        Play.click("SpkIn");
        clickCell(1, 2);
        Play.click("Cable");
        for (int x = 1; x <= 3; x++) {
            clickCell(x, 1);
        }
        Play.click("NOT");
        clickCell(0, 1);
        Play.screen().onClose();
        SpeakerLine.clear();
        play.world.tick(2);
        assertTrue(speaker.getRedstoneSignal() > 0);
        byte[] played = heard(mic.length);
        assertArrayEquals(Arrays.copyOf(recorded, played.length), played);
    }

    @Test
    void joinsUploadedChunksIntoTheSelectedSlotAndRefusesBadOnes() {
        Play play = new Play();
        BlockPos pos = new BlockPos(0, 0, 4);
        play.place(pos, BoboCookieMod.SPEAKER_ITEM.get());
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) play.world.serverLevel.getBlockEntity(pos);
        byte[] a = pcm(24_000, i -> i), b = pcm(24_000, i -> -i), c = pcm(100, i -> 7);
        // Out of order, a repeated index counted once, and an empty chunk ignored.
        send(pos, 1, 2, 3, c);
        send(pos, 1, 0, 3, a);
        send(pos, 1, 0, 3, b);
        send(pos, 1, 1, 3, new byte[0]);
        assertEquals(0, recording(speaker, 0).length);
        // The slot selected when the last chunk arrives gets the sound.
        play.use(pos, false);
        Play.click(">");
        send(pos, 1, 1, 3, b);
        Play.screen().onClose();
        assertArrayEquals(join(a, b, c), recording(speaker, 1));
        assertEquals(0, recording(speaker, 0).length);

        // A new sequence or another chunk count drops the partial upload.
        send(pos, 2, 0, 2, c);
        send(pos, 3, 0, 2, a);
        send(pos, 3, 1, 3, b);
        send(pos, 3, 0, 3, c);
        send(pos, 3, 2, 3, a);
        assertArrayEquals(join(c, b, a), recording(speaker, 1));
        // Refused, each would otherwise restart or finish this upload: an index past the count, more
        // than 600 seconds of chunks, and a player over 32 blocks away.
        send(pos, 4, 0, 2, a);
        send(pos, 4, 5, 5, c);
        send(pos, 4, 0, 801, c);
        play.world.movePlayer(0.5, 0.5, 4.5 + 33, 0);
        send(pos, 4, 0, 1, c);
        play.world.movePlayer(0, 0, 0, 0);
        send(pos, 4, 1, 2, b);
        assertArrayEquals(join(a, b), recording(speaker, 1));
    }

    @Test
    void aSlotWithoutARecordingPlaysItsNoteBlockSound() {
        Play play = new Play();
        BlockPos pos = new BlockPos(0, 0, 8);
        SpeakerBlockEntity speaker = rig(play, pos);
        play.use(pos, false);
        Play.click("+ Rec");
        Play.screen().onClose();
        code(pos, true);
        play.world.tick(2);
        assertEquals(List.of(SoundEvents.NOTE_BLOCK_BASS.value()),
                play.world.serverLevel.recordedSounds().stream().map(sound -> sound.sound()).toList());
        // Round(0.625 x 15) for 20 ticks, then off.
        assertEquals(9, speaker.getRedstoneSignal());
        play.world.tick(19);
        assertEquals(9, speaker.getRedstoneSignal());
        play.world.tick(2);
        assertEquals(0, speaker.getRedstoneSignal());
    }

    @Test
    void aRisingEdgeStartsOrStopsAndAHeldCodeDoesNothing() throws Exception {
        Play play = new Play();
        BlockPos pos = new BlockPos(0, 0, 12);
        SpeakerBlockEntity speaker = rig(play, pos);
        byte[] sound = pcm(200 * 1_600, i -> 20_000);
        upload(pos, sound);
        code(pos, true);
        play.world.tick(2);
        assertEquals(10, speaker.getRedstoneSignal());
        play.world.tick(5);
        code(pos, false);
        play.world.tick(3);
        assertEquals(10, speaker.getRedstoneSignal());
        code(pos, true);
        play.world.tick(2);
        assertEquals(0, speaker.getRedstoneSignal());
        Thread.sleep(300);
        int stoppedAt = SpeakerLine.written().length;
        play.world.tick(5);
        Thread.sleep(300);
        assertEquals(stoppedAt, SpeakerLine.written().length);
        // The next rising edge plays it from the start again.
        code(pos, false);
        play.world.tick(2);
        SpeakerLine.clear();
        code(pos, true);
        play.world.tick(2);
        assertArrayEquals(Arrays.copyOf(sound, 48_000), Arrays.copyOf(heard(48_000), 48_000));
    }

    @Test
    void onlyPlayersWithinTenBlocksHearIt() throws Exception {
        Play play = new Play();
        BlockPos pos = new BlockPos(0, 0, 16);
        rig(play, pos);
        upload(pos, pcm(48_000, i -> 1_000));
        play.world.movePlayer(0.5, 0.5, 16.5 + 10.5, 0);
        code(pos, true);
        play.world.tick(2);
        Thread.sleep(300);
        assertEquals(0, SpeakerLine.written().length);
        code(pos, false);
        play.world.tick(2);
        code(pos, true);
        play.world.tick(2);
        code(pos, false);
        play.world.tick(2);
        play.world.movePlayer(0.5, 0.5, 16.5 + 9.5, 0);
        code(pos, true);
        play.world.tick(2);
        assertEquals(48_000, heard(48_000).length);
    }

    @Test
    void theRedstoneOutputFollowsTheLoudness() {
        Play play = new Play();
        BlockPos pos = new BlockPos(0, 0, 20);
        SpeakerBlockEntity speaker = rig(play, pos);
        int[] levels = {16_384, -32_768, 100, 256};
        upload(pos, pcm(levels.length * 1_600, i -> levels[i / 1_600]));
        code(pos, true);
        List<Integer> signals = new ArrayList<>();
        for (int tick = 0; tick < 7; tick++) {
            play.world.tick();
            signals.add(play.world.serverLevel.getBestNeighborSignal(pos.relative(Direction.WEST)));
        }
        assertEquals(List.of(0, 8, 15, 0, 1, 0, 0), signals);
        assertEquals(0, speaker.getRedstoneSignal());
    }

    @Test
    void savesAndLoadsItsSlots() {
        Play play = new Play();
        BlockPos pos = new BlockPos(0, 0, 24);
        SpeakerBlockEntity speaker = rig(play, pos);
        byte[] sound = pcm(3_200, i -> 5_000);
        play.use(pos, false);
        Play.click(">");
        Play.click("+ Rec");
        upload(pos, sound);
        Play.screen().onClose();
        CompoundTag saved = speaker.saveWithoutMetadata(play.world.serverLevel.registryAccess());

        Play loaded = new Play();
        SpeakerBlockEntity copy = rig(loaded, pos);
        copy.loadWithComponents(saved, loaded.world.serverLevel.registryAccess());
        assertEquals(saved, copy.saveWithoutMetadata(loaded.world.serverLevel.registryAccess()));
        // The loaded slot plays on its code: slot 2 has code 2, which a NOT gate before bit 1 gives.
        cell(pos, 2, 5, 2);
        loaded.world.tick(2);
        assertEquals(3, copy.getRedstoneSignal());

        // Codes are clamped to 1..50, variants wrapped, and a short list is filled up to 50 slots.
        CompoundTag odd = new CompoundTag();
        ListTag sounds = new ListTag();
        CompoundTag one = new CompoundTag();
        one.putInt("code", 99);
        one.putInt("variant", -1);
        sounds.add(one);
        odd.put("sounds", sounds);
        copy.loadWithComponents(odd, loaded.world.serverLevel.registryAccess());
        ListTag read = copy.saveWithoutMetadata(loaded.world.serverLevel.registryAccess()).getList("sounds", 10);
        assertEquals(List.of(50, 7, 50), List.of(read.getCompound(0).getInt("code"), read.getCompound(0).getInt("variant"), read.size()));
    }

    /**
     * A speaker at pos with a circuit box east of it whose speaker input starts at cell (1, 0), and
     * the player two blocks west of it.
     */
    private static SpeakerBlockEntity rig(Play play, BlockPos pos) {
        play.world.movePlayer(pos.getX() - 1.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0);
        play.place(pos, BoboCookieMod.SPEAKER_ITEM.get());
        play.place(pos.relative(Direction.EAST), BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        cell(pos, 1, 9, 0);
        SpeakerLine.clear();
        return (SpeakerBlockEntity) play.world.serverLevel.getBlockEntity(pos);
    }

    /** Lights bit 0 of the speaker input with a NOT gate, or erases the gate. */
    private static void code(BlockPos speaker, boolean on) {
        cell(speaker, 0, on ? 5 : 0, 2);
    }

    /** What the circuit box screen sends for a click on cell (x, 0) of layer 1. */
    private static void cell(BlockPos speaker, int x, int type, int gate) {
        PacketDistributor.sendToServer(new PlaceCircuitCellPayload(speaker.relative(Direction.EAST), x, type, 1, 1, gate));
    }

    /** Uploads as the speaker screen does, in 24,000-byte chunks. */
    private static void upload(BlockPos pos, byte[] pcm) {
        int total = (pcm.length + 23_999) / 24_000;
        int sequence = uploads++;
        for (int i = 0; i < total; i++) {
            send(pos, sequence, i, total, Arrays.copyOfRange(pcm, i * 24_000, Math.min(pcm.length, (i + 1) * 24_000)));
        }
    }

    private static void send(BlockPos pos, int sequence, int index, int total, byte[] pcm) {
        PacketDistributor.sendToServer(new SetSpeakerRecordingPayload(pos, sequence, index, total, pcm));
    }

    private static byte[] recording(SpeakerBlockEntity speaker, int slot) {
        return speaker.saveWithoutMetadata(speaker.getLevel().registryAccess()).getList("sounds", 10).getCompound(slot).getByteArray("pcm");
    }

    /** Waits until the playback line has been given at least length bytes, and returns them all. */
    private static byte[] heard(int length) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (SpeakerLine.written().length < length && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        byte[] written = SpeakerLine.written();
        assertTrue(written.length >= length, "heard " + written.length + " bytes");
        return written;
    }

    /** Signed 16-bit little-endian samples, sample(i) for the sample at byte i. */
    private static byte[] pcm(int bytes, java.util.function.IntUnaryOperator sample) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes; i += 2) {
            int value = sample.applyAsInt(i);
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    private static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            all = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, all, all.length - part.length, part.length);
        }
        return all;
    }

    /** Clicks a grid cell of the open circuit box screen (its panel placed from the Cable button). */
    private static void clickCell(int x, int y) {
        AbstractWidget cable = Play.widget("Cable");
        Play.clickAt(cable.getX() - 216 + 18 + x * 6 + 3, cable.getY() - 52 + 58 + y * 6 + 3);
    }
}
