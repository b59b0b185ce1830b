/*
 * Turns wireless circuit signals into sound and a redstone output for one speaker block that holds
 * a table of fifty sounds, each bound to a numeric code. Each server tick first advances any
 * running playback. It then reads the current signal from an adjacent circuit box or, failing
 * that, from a periodically refreshed receiver lookup, and toggles playback when a code with a
 * matching sound newly turns on. Recorded PCM is streamed in chunks to nearby players, and its
 * loudness drives the redstone level. Sounds without PCM fall back to a note-block instrument with
 * a fixed level for twenty ticks. Recordings arrive as numbered chunk uploads that are reassembled
 * before they replace the selected sound.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;
import hu.lanvevio.cookie.network.PlaySpeakerSoundPayload;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class SpeakerBlockEntity extends BlockEntity implements BlueprintCopyable
{
    public static final int CODE_BITS = 6;
    public static final int MAX_SOUNDS = 50;
    public static final int DATA_COUNT = 8;

    /**
     * Radius in blocks around the block centre within which players receive playback and stop
     * payloads.
     */
    private static final double HEARING_RADIUS = 10.0D;
    private static final float VANILLA_SOUND_VOLUME = 0.625f;
    /**
     * Playback advances 1,600 bytes, that is 800 sixteen-bit samples, per game tick; both the
     * redstone window and the elapsed-position calculation use it.
     */
    private static final int PCM_BYTES_PER_TICK = 1_600;
    private static final int VANILLA_SOUND_TICKS = 20;
    /**
     * Shared by every speaker and not saved, so each playback started during a server run gets its
     * own sequence number, attached to its chunks.
     */
    private static int nextPlaybackSequence;

    /**
     * Topped up to MAX_SOUNDS entries by the constructor, sound() and loading, so index lookups do
     * not hit an empty list.
     */
    private final List<SpeakerSound> sounds = new ArrayList<>();
    private int selectedSound;
    private int currentCode;
    private int currentBits;
    /**
     * Code of the sound last started by a trigger, or -1 when none is; stop() uses it to decide
     * whether there is anything to clear.
     */
    private int lastPlayedCode = -1;
    /**
     * Bit n is set when code n was active on the previous tick; comparing against it makes a held
     * code trigger only once, on its rising edge.
     */
    private long lastActiveMask;
    private boolean playing;
    private int redstoneSignal;
    private byte[] playingPcm = new byte[0];
    private long playbackStartTick;
    private int playbackSequence = -1;
    /**
     * Byte offset into playingPcm up to which chunks have already been sent to clients.
     */
    private int playbackSendOffset;
    private boolean playbackFinishSent;
    /**
     * Used only for PCM-less sounds: the constant redstone level and the ticks it still has to be
     * held.
     */
    private int fixedPlaybackSignal;
    private int fixedPlaybackTicksRemaining;
    /**
     * Position of an adjacent circuit box; while set, its input replaces the receiver lookup.
     */
    private BlockPos linkedBox;
    /**
     * Cached receiver-lookup result, refreshed at most once every five game ticks while no box is
     * linked.
     */
    private WirelessCircuitNetwork.MonitorSignal scopedSignal = WirelessCircuitNetwork.MonitorSignal.EMPTY;
    private long scopedSignalTick;
    /**
     * Upload assembly state: -1 means no upload in progress, uploadChunks has one slot per
     * expected chunk and uploadReceived counts the filled ones.
     */
    private int uploadSequence = -1;
    private byte[][] uploadChunks = new byte[0][];
    private int uploadReceived;

    /**
     * Exposes six values to a menu in slots 0 to 5: selected index, sound count, the selected
     * sound's code and variant, and the live signal code and bit count; slots 6 and 7 read as
     * zero.
     */
    public final ContainerData data = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            // sound() clamps the index, so a stale selectedSound still reads a valid entry.
            SpeakerSound sound = sound(selectedSound);
            return switch (index)
            {
                case 0 -> selectedSound;
                case 1 -> sounds.size();
                case 2 -> sound.code;
                case 3 -> sound.variant;
                case 4 -> currentCode;
                case 5 -> currentBits;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value)
        {
            // Only slot 0 is writable; writes to other slots are dropped but still mark the entity
            // dirty.
            if (index == 0)
            {
                selectedSound = clampSound(value);
            }
            setChanged();
        }

        @Override
        public int getCount()
        {
            return DATA_COUNT;
        }
    };

    public SpeakerBlockEntity(BlockPos pos, BlockState blockState)
    {
        super(BoboCookieMod.SPEAKER_BE.get(), pos, blockState);
        // Prefills codes 1 to 50 in order, so every code has a sound from the start.
        ensureSoundCount(MAX_SOUNDS);
    }

    @Override
    public String blueprintType()
    {
        return "speaker_block";
    }

    @Override
    public CompoundTag saveBlueprint(HolderLookup.Provider registries)
    {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        // The adjacent-box link is a world position, so it is left out of blueprints.
        clearRuntimeBlueprintState(tag);
        return tag;
    }

    @Override
    public void loadBlueprint(CompoundTag tag, HolderLookup.Provider registries)
    {
        // Stopping first, while the old state is still in place, sends the stop payload to nearby
        // players and drops the redstone output.
        if (this.level != null)
        {
            stop(this.level, this.worldPosition);
        }

        // The copy keeps clearRuntimeBlueprintState from removing keys from the caller's tag.
        tag = tag.copy();
        clearRuntimeBlueprintState(tag);
        loadAdditional(tag, registries);
        // Everything reset below is live playback, signal and upload-independent runtime state
        // that must not carry over; the next tick rediscovers any adjacent box.
        this.linkedBox = null;
        this.currentCode = 0;
        this.currentBits = 0;
        this.lastPlayedCode = -1;
        this.lastActiveMask = 0;
        this.playing = false;
        this.playingPcm = new byte[0];
        this.playbackStartTick = 0L;
        this.playbackSequence = -1;
        this.playbackSendOffset = 0;
        this.playbackFinishSent = false;
        this.fixedPlaybackSignal = 0;
        this.fixedPlaybackTicksRemaining = 0;
        this.redstoneSignal = 0;
        markChanged();
    }

    /**
     * Strips keys that describe the placed block's surroundings rather than its configuration.
     */
    private static void clearRuntimeBlueprintState(CompoundTag tag)
    {
        tag.remove("linkedBox");
    }

    /**
     * Order matters: playback is advanced before the new input is read, so a playback that ended
     * this tick is already marked not playing, and a trigger on the same tick starts a new one
     * instead of stopping.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SpeakerBlockEntity speaker)
    {
        speaker.updatePlaybackSignal(level, pos);
        speaker.refreshLinkedBox(level, pos);
        WirelessCircuitNetwork.MonitorSignal signal;

        if (speaker.linkedBox == null)
        {
            // Throttles the receiver lookup; with scopedSignalTick still 0, the first lookup
            // happens as soon as game time is at least 5.
            if (level.getGameTime() - speaker.scopedSignalTick >= 5L)
            {
                speaker.scopedSignalTick = level.getGameTime();
                speaker.scopedSignal = WirelessCircuitNetwork.getSpeakerInputForReceiver(level, pos);
            }

            signal = speaker.scopedSignal;
        }
        else
        {
            signal = WirelessCircuitNetwork.getSpeakerInput(level, speaker.linkedBox);
        }

        // With no input the edge history is cleared, so the same code turning on again later
        // counts as a new trigger; a playback already running is left alone.
        if (signal == WirelessCircuitNetwork.MonitorSignal.EMPTY)
        {
            speaker.currentBits = 0;
            speaker.currentCode = 0;
            speaker.lastActiveMask = 0;
            return;
        }

        speaker.currentBits = signal.bits();
        speaker.currentCode = signal.code();

        long activeMask = speaker.activeMask(signal);
        // Prefers a code that is newly active and has a sound; see firstPlayableCode.
        int activeCode = speaker.firstPlayableCode(signal, speaker.lastActiveMask);
        int matching = activeCode >= 0 ? speaker.findSoundForCode(activeCode) : -1;

        // Triggers only when the chosen code was not already active last tick. Example: the last
        // mask holds code 3 and the signal now carries codes 3 and 7, both with sounds; activeCode
        // is 7, its bit is clear, so it fires, and on the next tick both bits are set and nothing
        // fires.
        if (activeMask != 0L && matching >= 0 && (speaker.lastActiveMask & (1L << activeCode)) == 0L)
        {
            speaker.handleTrigger(level, pos, activeCode, speaker.sounds.get(matching));
        }

        // Recorded after the trigger, so a stop() inside handleTrigger that cleared the mask does
        // not cause a retrigger next tick.
        speaker.lastActiveMask = activeMask;
    }

    public int getRedstoneSignal()
    {
        return this.redstoneSignal;
    }

    public void stopPlayback()
    {
        if (this.level != null)
        {
            stop(this.level, this.worldPosition);
        }
    }

    /**
     * Appends a sound with the lowest unused code and selects it; nothing changes while MAX_SOUNDS
     * sounds exist.
     */
    public void addSound()
    {
        if (this.sounds.size() >= MAX_SOUNDS)
        {
            return;
        }

        this.sounds.add(new SpeakerSound(firstFreeCode()));
        this.selectedSound = this.sounds.size() - 1;
        markChanged();
    }

    public void setSelectedSound(int index)
    {
        this.selectedSound = clampSound(index);
        markChanged();
    }

    public void changeSelectedCode(int delta)
    {
        SpeakerSound sound = sound(this.selectedSound);
        // Codes stay within 1 to MAX_SOUNDS; stepping past either end stops at the limit rather
        // than wrapping.
        sound.code = clampCode(sound.code + delta);
        markChanged();
    }

    public void changeSelectedVariant(int delta)
    {
        SpeakerSound sound = sound(this.selectedSound);
        // Variants wrap within 0 to 7: from 7, delta +1 gives 0, and from 0, delta -1 gives 7.
        sound.variant = Math.floorMod(sound.variant + delta, 8);
        markChanged();
    }

    public void setRecording(byte[] pcm)
    {
        if (pcm.length == 0)
        {
            return;
        }

        SpeakerSound sound = sound(this.selectedSound);
        // Empty input is ignored, so an empty upload cannot erase a recording; longer input is cut
        // to MAX_PCM_BYTES and copied.
        sound.pcm = Arrays.copyOf(pcm, Math.min(pcm.length, PlaySpeakerSoundPayload.MAX_PCM_BYTES));
        markChanged();
    }

    /**
     * Reassembles a recording from numbered chunks that may arrive in any order; once every slot
     * is filled, the joined bytes replace the selected sound via setRecording.
     */
    public void receiveRecordingChunk(int sequence, int chunkIndex, int totalChunks, byte[] pcm)
    {
        // Rejects negative ids and indexes, chunk counts outside 1 to 1,000, and empty chunks.
        if (sequence < 0 || chunkIndex < 0 || totalChunks <= 0 || totalChunks > 1_000 || pcm.length == 0)
        {
            return;
        }

        // A different sequence or chunk count starts a fresh assembly and discards any partial
        // one.
        if (this.uploadSequence != sequence || this.uploadChunks.length != totalChunks)
        {
            this.uploadSequence = sequence;
            this.uploadChunks = new byte[totalChunks][];
            this.uploadReceived = 0;
        }

        // Out-of-range indexes and repeated chunks are ignored, so uploadReceived counts each slot
        // at most once.
        if (chunkIndex >= this.uploadChunks.length || this.uploadChunks[chunkIndex] != null)
        {
            return;
        }

        // Each chunk is capped at 24,000 bytes.
        this.uploadChunks[chunkIndex] = Arrays.copyOf(pcm, Math.min(pcm.length, 24_000));
        this.uploadReceived++;

        // Chunks are joined in index order, not arrival order: chunks received as 2, 0, 1 are
        // written as 0, 1, 2. Once MAX_PCM_BYTES bytes are written the rest are skipped, and the
        // last one written is cut to fit.
        if (this.uploadReceived == this.uploadChunks.length)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            for (byte[] chunk : this.uploadChunks)
            {
                if (chunk == null || out.size() >= PlaySpeakerSoundPayload.MAX_PCM_BYTES)
                {
                    continue;
                }

                out.write(chunk, 0, Math.min(chunk.length, PlaySpeakerSoundPayload.MAX_PCM_BYTES - out.size()));
            }

            setRecording(out.toByteArray());
            // Reset so the next upload starts clean, even with the same sequence number.
            this.uploadSequence = -1;
            this.uploadChunks = new byte[0][];
            this.uploadReceived = 0;
        }
    }

    /**
     * Starts either streamed PCM playback, which needs a server level, or a note-block sound for
     * PCM-less sounds or non-server levels.
     */
    private void play(Level level, BlockPos pos, SpeakerSound sound)
    {
        if (sound.pcm.length > 0 && level instanceof ServerLevel serverLevel)
        {
            this.playingPcm = sound.pcm;
            this.playbackStartTick = level.getGameTime();
            // Taken from the shared counter, so chunks of a new playback carry an id that differs
            // from earlier ones in this run.
            this.playbackSequence = nextPlaybackSequence++;
            this.playbackSendOffset = 0;
            this.playbackFinishSent = false;
            this.fixedPlaybackSignal = 0;
            this.fixedPlaybackTicksRemaining = 0;
            // The first output level comes from the opening window, and two chunks are sent at
            // once to give clients a head start.
            setRedstoneSignal(level, pos, redstoneSignalForPcmWindow(this.playingPcm, 0, PCM_BYTES_PER_TICK));
            this.playing = true;
            sendPlaybackChunks(serverLevel, pos, 2);
            return;
        }

        this.playingPcm = new byte[0];
        // round(0.625 × 15) = round(9.375) gives level 9, held for VANILLA_SOUND_TICKS ticks by
        // updatePlaybackSignal.
        this.fixedPlaybackSignal = redstoneSignalForVolume(VANILLA_SOUND_VOLUME);
        this.fixedPlaybackTicksRemaining = VANILLA_SOUND_TICKS;
        setRedstoneSignal(level, pos, this.fixedPlaybackSignal);

        // Variants 1 to 7 pick these instruments; variant 0 and any other value play the harp.
        SoundEvent event = switch (sound.variant)
        {
            case 1 -> SoundEvents.NOTE_BLOCK_BASS.value();
            case 2 -> SoundEvents.NOTE_BLOCK_BELL.value();
            case 3 -> SoundEvents.NOTE_BLOCK_CHIME.value();
            case 4 -> SoundEvents.NOTE_BLOCK_FLUTE.value();
            case 5 -> SoundEvents.NOTE_BLOCK_GUITAR.value();
            case 6 -> SoundEvents.NOTE_BLOCK_PLING.value();
            case 7 -> SoundEvents.NOTE_BLOCK_XYLOPHONE.value();
            default -> SoundEvents.NOTE_BLOCK_HARP.value();
        };
        level.playSound(null, pos, event, SoundSource.BLOCKS, VANILLA_SOUND_VOLUME, 1.0f);
        this.playing = true;
    }

    /**
     * Each new trigger toggles: it stops a running playback, otherwise it starts the matched sound
     * and remembers its code.
     */
    private void handleTrigger(Level level, BlockPos pos, int activeCode, SpeakerSound sound)
    {
        if (this.playing)
        {
            stop(level, pos);
        }
        else
        {
            play(level, pos, sound);
            this.lastPlayedCode = activeCode;
        }
    }

    /**
     * Ends any playback, sets the output to 0 and tells nearby players to stop, using a sequence
     * of -1 and an empty payload.
     */
    private void stop(Level level, BlockPos pos)
    {
        // When nothing is playing, no code is remembered and the output is already 0, only the
        // edge history is cleared and no packet is sent.
        if (!this.playing && this.lastPlayedCode == -1 && this.redstoneSignal == 0)
        {
            this.lastActiveMask = 0;
            return;
        }

        this.playing = false;
        this.playingPcm = new byte[0];
        this.playbackStartTick = 0L;
        this.playbackSequence = -1;
        this.playbackSendOffset = 0;
        this.playbackFinishSent = false;
        this.fixedPlaybackSignal = 0;
        this.fixedPlaybackTicksRemaining = 0;
        this.lastPlayedCode = -1;
        this.lastActiveMask = 0;
        setRedstoneSignal(level, pos, 0);

        if (level instanceof ServerLevel serverLevel)
        {
            PacketDistributor.sendToPlayersNear(serverLevel, null,
                    pos.getX() + 0.5D,
                    pos.getY() + 0.5D,
                    pos.getZ() + 0.5D,
                    HEARING_RADIUS,
                    new PlaySpeakerSoundPayload(pos, -1, 0, 0, new byte[0]));
        }
    }

    /**
     * Keeps a box link while a circuit box entity is still there; otherwise it scans the six
     * neighbours in Direction.values() order and links the first box found, leaving the link null
     * when there is none.
     */
    private void refreshLinkedBox(Level level, BlockPos pos)
    {
        if (this.linkedBox != null && level.getBlockEntity(this.linkedBox) instanceof CircuitBoxBlockEntity)
        {
            return;
        }

        this.linkedBox = null;

        for (Direction direction : Direction.values())
        {
            BlockPos candidate = pos.relative(direction);

            if (level.getBlockEntity(candidate) instanceof CircuitBoxBlockEntity)
            {
                // Stored as an immutable position because it outlives this call.
                this.linkedBox = candidate.immutable();
                return;
            }
        }
    }

    /**
     * Returns the first index with the code, so when codes repeat the lowest index wins; returns
     * -1 when no sound has it.
     */
    private int findSoundForCode(int code)
    {
        for (int i = 0; i < this.sounds.size(); i++)
        {
            if (this.sounds.get(i).code == code)
            {
                return i;
            }
        }

        return -1;
    }

    private int clampSound(int index)
    {
        // With an empty list this still yields 0.
        return Math.max(0, Math.min(this.sounds.size() - 1, index));
    }

    private int clampCode(int code)
    {
        return Math.max(1, Math.min(MAX_SOUNDS, code));
    }

    /**
     * Lowest code from 1 to MAX_SOUNDS that no sound uses; when all are taken it returns
     * MAX_SOUNDS, which another sound already has.
     */
    private int firstFreeCode()
    {
        for (int code = 1; code <= MAX_SOUNDS; code++)
        {
            boolean used = false;

            for (SpeakerSound sound : this.sounds)
            {
                if (sound.code == code)
                {
                    used = true;
                    break;
                }
            }

            if (!used)
            {
                return code;
            }
        }

        return MAX_SOUNDS;
    }

    /**
     * Builds a bitmask with bit n set for every code n from 1 to MAX_SOUNDS in the signal; bit 0
     * is never used, and 50 fits in a long. Example: codes 3 and 7 give 8 + 128 = 136.
     */
    private long activeMask(WirelessCircuitNetwork.MonitorSignal signal)
    {
        if (signal.bits() <= 0)
        {
            return 0L;
        }

        // A signal with no code list is treated as carrying its single code.
        int[] codes = signal.codes().length == 0 ? new int[] { signal.code() } : signal.codes();
        long mask = 0L;

        for (int code : codes)
        {
            if (code > 0 && code <= MAX_SOUNDS)
            {
                mask |= 1L << code;
            }
        }

        return mask;
    }

    /**
     * The first pass returns the first code, in signal order, that was not active last tick and
     * has a sound. The second pass falls back to any code with a sound, which serverTick ignores
     * because its bit is already set. It returns -1 when no code has a sound or there are no bits.
     */
    private int firstPlayableCode(WirelessCircuitNetwork.MonitorSignal signal, long previousMask)
    {
        if (signal.bits() <= 0)
        {
            return -1;
        }

        int[] codes = signal.codes().length == 0 ? new int[] { signal.code() } : signal.codes();

        for (int code : codes)
        {
            if (code > 0
                    && code <= MAX_SOUNDS
                    && (previousMask & (1L << code)) == 0L
                    && findSoundForCode(code) >= 0)
            {
                return code;
            }
        }

        for (int code : codes)
        {
            if (code > 0 && code <= MAX_SOUNDS && findSoundForCode(code) >= 0)
            {
                return code;
            }
        }

        return -1;
    }

    /**
     * Refills the list before indexing and clamps the index, so any int returns a sound.
     */
    private SpeakerSound sound(int index)
    {
        ensureSoundCount(MAX_SOUNDS);
        return this.sounds.get(Math.max(0, Math.min(this.sounds.size() - 1, index)));
    }

    /**
     * New entries get code size + 1, so after loading a shorter list the added codes can repeat
     * loaded ones.
     */
    private void ensureSoundCount(int count)
    {
        while (this.sounds.size() < Math.min(MAX_SOUNDS, count))
        {
            this.sounds.add(new SpeakerSound(this.sounds.size() + 1));
        }
    }

    /**
     * setChanged marks the data for saving; sendBlockUpdated with flags 3 also notifies neighbours
     * and clients of the block.
     */
    private void markChanged()
    {
        setChanged();

        if (this.level != null)
        {
            BlockState state = getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 3);
        }
    }

    /**
     * Clamps to 0 to 15 and does nothing when the level is unchanged, so a steady output causes no
     * neighbour updates.
     */
    private void setRedstoneSignal(Level level, BlockPos pos, int signal)
    {
        int next = Math.max(0, Math.min(15, signal));

        if (this.redstoneSignal == next)
        {
            return;
        }

        this.redstoneSignal = next;

        if (level != null)
        {
            // Neighbours of the block and of each adjacent block are updated, reaching blocks two
            // steps away.
            level.updateNeighborsAt(pos, getBlockState().getBlock());

            for (Direction direction : Direction.values())
            {
                level.updateNeighborsAt(pos.relative(direction), getBlockState().getBlock());
            }
        }
    }

    /**
     * Advances PCM playback by elapsed game time, or counts down the fixed-level fallback.
     */
    private void updatePlaybackSignal(Level level, BlockPos pos)
    {
        if (!this.playing)
        {
            return;
        }

        if (this.playingPcm.length > 0)
        {
            // Position comes from game time, not from chunks sent. Example: 10 ticks after start
            // the window begins at 10 × 1,600 = 16,000 bytes.
            long elapsedTicks = Math.max(0L, level.getGameTime() - this.playbackStartTick);
            int start = (int) Math.min(this.playingPcm.length, elapsedTicks * PCM_BYTES_PER_TICK);

            if (start >= this.playingPcm.length)
            {
                setRedstoneSignal(level, pos, 0);
                this.playing = false;
                this.playingPcm = new byte[0];
                this.playbackStartTick = 0L;
                // The finish payload is sent before playbackSequence is reset, because
                // sendPlaybackFinish does nothing with a negative sequence.
                sendPlaybackFinish(level, pos);
                this.playbackSequence = -1;
                this.playbackSendOffset = 0;
                this.lastPlayedCode = -1;
                return;
            }

            setRedstoneSignal(level, pos, redstoneSignalForPcmWindow(this.playingPcm, start, PCM_BYTES_PER_TICK));

            if (level instanceof ServerLevel serverLevel)
            {
                // Keep the clients buffered ahead of the current playback position
                int targetOffset = (int) Math.min(this.playingPcm.length, start + 30L * PCM_BYTES_PER_TICK);
                int chunksSent = 0;

                // Example: at 16,000 bytes the target is 64,000, and at most two chunks go out per
                // tick until playbackSendOffset reaches it or the end.
                while (this.playbackSendOffset < targetOffset && chunksSent < 2)
                {
                    sendPlaybackChunks(serverLevel, pos, 1);
                    chunksSent++;
                }

                // Once every byte is sent the finish marker goes out, possibly well before the
                // playback position reaches the end; its flag keeps it from repeating.
                if (this.playbackSendOffset >= this.playingPcm.length)
                {
                    sendPlaybackFinish(level, pos);
                }
            }

            return;
        }

        // Starting from 20 the level is held for 20 ticks; on the following tick it drops to 0 and
        // playback ends.
        if (this.fixedPlaybackTicksRemaining > 0)
        {
            this.fixedPlaybackTicksRemaining--;
            setRedstoneSignal(level, pos, this.fixedPlaybackSignal);
        }
        else
        {
            setRedstoneSignal(level, pos, 0);
            this.playing = false;
            this.fixedPlaybackSignal = 0;
            this.lastPlayedCode = -1;
        }
    }

    /**
     * Sends up to maxChunks slices of CHUNK_BYTES from playbackSendOffset, the last one shorter,
     * to players within HEARING_RADIUS. Nothing is sent without an active sequence or when all
     * bytes are out.
     */
    private void sendPlaybackChunks(ServerLevel level, BlockPos pos, int maxChunks)
    {
        if (this.playbackSequence < 0 || this.playingPcm.length == 0 || this.playbackSendOffset >= this.playingPcm.length)
        {
            return;
        }

        int chunksSent = 0;

        while (chunksSent < maxChunks && this.playbackSendOffset < this.playingPcm.length)
        {
            int length = Math.min(PlaySpeakerSoundPayload.CHUNK_BYTES, this.playingPcm.length - this.playbackSendOffset);
            byte[] bytes = Arrays.copyOfRange(this.playingPcm, this.playbackSendOffset, this.playbackSendOffset + length);
            this.playbackSendOffset += length;
            chunksSent++;

            PacketDistributor.sendToPlayersNear(level, null,
                    pos.getX() + 0.5D,
                    pos.getY() + 0.5D,
                    pos.getZ() + 0.5D,
                    HEARING_RADIUS,
                    new PlaySpeakerSoundPayload(pos, this.playbackSequence, -1, -1, bytes));
        }
    }

    /**
     * Sends at most one finish payload per playback, marked by -2 in the fourth argument where
     * data chunks carry -1.
     */
    private void sendPlaybackFinish(Level level, BlockPos pos)
    {
        if (this.playbackFinishSent || this.playbackSequence < 0 || !(level instanceof ServerLevel serverLevel))
        {
            return;
        }

        this.playbackFinishSent = true;
        PacketDistributor.sendToPlayersNear(serverLevel, null,
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D,
                HEARING_RADIUS,
                new PlaySpeakerSoundPayload(pos, this.playbackSequence, -1, -2, new byte[0]));
    }

    /**
     * Never below 1, so a playing fallback sound always gives some signal.
     */
    private static int redstoneSignalForVolume(float volume)
    {
        return Math.max(1, Math.min(15, Math.round(volume * 15.0f)));
    }

    /**
     * Estimates the loudness of a window of 16-bit samples as the mean absolute sample and maps it
     * to a redstone level from 0 to 15.
     */
    private static int redstoneSignalForPcmWindow(byte[] pcm, int start, int length)
    {
        // A window is at least two bytes, one sample, and never passes the array end; fewer than
        // two bytes left gives 0.
        int end = Math.min(pcm.length, start + Math.max(2, length));

        if (start < 0 || start + 1 >= end)
        {
            return 0;
        }

        long total = 0L;
        int samples = 0;
        // The stride is kept even, so reads stay on sample boundaries relative to start, and
        // windows under 1,024 bytes read every sample. Example: 1,600 bytes gives 1600 / 256 = 6,
        // so every third sample, 267 reads.
        int step = Math.max(2, ((end - start) / 256) & ~1);

        for (int i = start; i + 1 < end; i += step)
        {
            // 16-bit little-endian signed sample
            int sample = (pcm[i] & 255) | (pcm[i + 1] << 8);
            total += Math.abs(sample);
            samples++;
        }

        if (samples == 0)
        {
            return 0;
        }

        double average = (double) total / samples;

        // A mean below 256, under 1% of full scale, counts as silence.
        if (average < 256.0D)
        {
            return 0;
        }

        // Example: a mean of 8,000 gives 8000 / 32767 × 15 ≈ 3.66, rounded up to level 4; any
        // window above the silence cutoff gets at least 1.
        return Math.max(1, Math.min(15, (int) Math.ceil((average / 32_767.0D) * 15.0D)));
    }

    /**
     * Writes all sounds, including default ones, with their PCM bytes; the box link is stored as a
     * packed long only when set.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.putInt("selectedSound", this.selectedSound);
        ListTag list = new ListTag();

        for (SpeakerSound sound : this.sounds)
        {
            CompoundTag soundTag = new CompoundTag();
            soundTag.putInt("code", sound.code);
            soundTag.putInt("variant", sound.variant);
            soundTag.putByteArray("pcm", sound.pcm);
            list.add(soundTag);
        }

        tag.put("sounds", list);

        if (this.linkedBox != null)
        {
            tag.putLong("linkedBox", this.linkedBox.asLong());
        }
    }

    /**
     * Rebuilds the sound list from at most MAX_SOUNDS entries, clamping codes to 1 to MAX_SOUNDS,
     * wrapping variants into 0 to 7 and cutting PCM to MAX_PCM_BYTES, then tops the list up to
     * MAX_SOUNDS.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        this.sounds.clear();
        ListTag list = tag.getList("sounds", Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size() && i < MAX_SOUNDS; i++)
        {
            CompoundTag soundTag = list.getCompound(i);
            SpeakerSound sound = new SpeakerSound();
            sound.code = clampCode(soundTag.getInt("code"));
            sound.variant = Math.floorMod(soundTag.getInt("variant"), 8);
            sound.pcm = soundTag.getByteArray("pcm");

            if (sound.pcm.length > PlaySpeakerSoundPayload.MAX_PCM_BYTES)
            {
                sound.pcm = Arrays.copyOf(sound.pcm, PlaySpeakerSoundPayload.MAX_PCM_BYTES);
            }

            this.sounds.add(sound);
        }

        if (this.sounds.isEmpty())
        {
            this.sounds.add(new SpeakerSound(1));
        }

        ensureSoundCount(MAX_SOUNDS);
        this.selectedSound = clampSound(tag.getInt("selectedSound"));

        // Without the key, the current link is kept as it is.
        if (tag.contains("linkedBox"))
        {
            this.linkedBox = BlockPos.of(tag.getLong("linkedBox"));
        }
    }

    /**
     * Stopping before removal clears the output and tells nearby players to stop.
     */
    @Override
    public void setRemoved()
    {
        if (this.level != null)
        {
            stop(this.level, this.worldPosition);
        }

        super.setRemoved();
    }

    /**
     * One sound slot: code is the trigger code it answers to, variant picks the note-block
     * instrument used when pcm is empty, and pcm holds the recorded bytes.
     */
    private static class SpeakerSound
    {
        private int code = 1;
        private int variant;
        private byte[] pcm = new byte[0];

        private SpeakerSound()
        {
        }

        private SpeakerSound(int code)
        {
            this.code = code;
        }
    }
}
