/*
 * Plays speaker audio received for block positions, but only when the local player is within 10
 * blocks. Audio arrives either as a complete clip reassembled from numbered chunks or as a live
 * stream of chunks. receiveChunk reads totalChunks to choose the path, and unfinished clips gather
 * in INCOMING by sequence. Each clip or stream is an ActivePlayback held in ACTIVE under its
 * packed position and fed by a daemon thread to a Java Sound line, and new audio at a position
 * stops what was playing there.
 */
package hu.lanvevio.cookie.client;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class ClientAudioPlayback {
    private static final AudioFormat FORMAT = new AudioFormat(16_000.0f, 16, 1, true, false);
    private static final double HEARING_RADIUS_SQR = 10.0D * 10.0D;
    private static final Map<Integer, IncomingAudio> INCOMING = new HashMap<>();
    /**
     * Concurrent because playback threads remove their own entries when they end, while the caller
     * of receiveChunk adds and replaces them.
     */
    private static final Map<Long, ActivePlayback> ACTIVE = new ConcurrentHashMap<>();

    private ClientAudioPlayback() {
    }

    public static void receiveChunk(BlockPos pos, int sequence, int chunkIndex, int totalChunks, byte[] pcm) {
        Player player = Minecraft.getInstance().player;
        // A totalChunks of -1 marks a live stream chunk and -2 the end of a stream. Any other
        // value of zero or less is a stop command, and a positive value is the chunk count of a
        // complete clip.
        if (totalChunks == -1) {
            if (player == null || player.distanceToSqr(pos.getCenter()) > HEARING_RADIUS_SQR || pcm.length == 0) {
                return;
            }
            stream(pos, sequence, pcm);
            return;
        }
        if (totalChunks == -2) {
            finish(pos, sequence);
            return;
        }
        if (totalChunks <= 0) {
            // A stop discards every partly assembled clip, not only those for this position.
            INCOMING.clear();
            stop(pos);
            return;
        }
        if (player == null || player.distanceToSqr(pos.getCenter()) > HEARING_RADIUS_SQR || pcm.length == 0) {
            return;
        }
        // Chunks of one clip share a sequence number, and the holder is removed once complete so a
        // later clip reusing that number starts fresh.
        IncomingAudio incoming = INCOMING.computeIfAbsent(sequence, ignored -> new IncomingAudio(totalChunks));
        if (incoming.add(chunkIndex, pcm)) {
            INCOMING.remove(sequence);
            play(pos, incoming.bytes());
        }
    }

    private static void play(BlockPos pos, byte[] bytes) {
        stop(pos);
        byte[] copy = Arrays.copyOf(bytes, bytes.length);
        ActivePlayback active = new ActivePlayback(pos, -1);
        ACTIVE.put(pos.asLong(), active);
        // Daemon so an unfinished clip does not keep the process alive.
        Thread thread = new Thread(() -> playNow(copy, active), "bobo-cookie-speaker-audio");
        thread.setDaemon(true);
        active.thread = thread;
        thread.start();
    }

    private static void stream(BlockPos pos, int sequence, byte[] chunk) {
        ActivePlayback active = ACTIVE.get(pos.asLong());
        // A chunk with another sequence, or one arriving while a full clip plays here, replaces
        // that playback with a new stream thread.
        if (active == null || active.sequence != sequence || !active.streaming) {
            stop(pos);
            active = new ActivePlayback(pos, sequence);
            active.streaming = true;
            ACTIVE.put(pos.asLong(), active);
            ActivePlayback current = active;
            Thread thread = new Thread(() -> streamNow(current), "bobo-cookie-speaker-stream");
            thread.setDaemon(true);
            active.thread = thread;
            thread.start();
        }
        active.offer(chunk);
    }

    private static void finish(BlockPos pos, int sequence) {
        ActivePlayback active = ACTIVE.get(pos.asLong());
        if (active != null && active.sequence == sequence) {
            active.finished = true;
        }
    }

    public static void stop(BlockPos pos) {
        ActivePlayback active = ACTIVE.remove(pos.asLong());
        if (active != null) {
            active.stop();
        }
    }

    private static void playNow(byte[] bytes, ActivePlayback active) {
        try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
            active.line = line;
            line.open(FORMAT, 32_768);
            line.start();
            int offset = 0;
            // Writing in 2,048-byte slices lets a stop, or the player leaving the world, take
            // effect between slices rather than after the whole clip.
            while (offset < bytes.length && !active.stopped) {
                Player player = Minecraft.getInstance().player;
                if (player == null || player.level() == null) {
                    break;
                }
                int count = Math.min(2_048, bytes.length - offset);
                line.write(bytes, offset, count);
                offset += count;
            }
            // Drained only on a natural end, so the audio still buffered in the line finishes
            // before the line closes.
            if (!active.stopped) {
                line.drain();
            }
        } catch (Exception ignored) {
        } finally {
            // The two-argument remove deletes only this entry, so a newer playback already
            // registered at the same position survives.
            ACTIVE.remove(active.pos.asLong(), active);
        }
    }

    private static void streamNow(ActivePlayback active) {
        try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
            active.line = line;
            line.open(FORMAT, 32_768);
            line.start();
            // A null poll means 250 ms passed with no chunk; the stream ends only when the queue
            // is empty and finish has set the flag, otherwise it keeps waiting.
            while (!active.stopped) {
                byte[] chunk = active.poll();
                if (chunk == null) {
                    if (active.finished) {
                        break;
                    }
                    continue;
                }
                int offset = 0;
                while (offset < chunk.length && !active.stopped) {
                    int count = Math.min(2_048, chunk.length - offset);
                    line.write(chunk, offset, count);
                    offset += count;
                }
            }
            if (!active.stopped) {
                line.drain();
            }
        } catch (Exception ignored) {
        } finally {
            ACTIVE.remove(active.pos.asLong(), active);
        }
    }

    private static final class ActivePlayback {
        private final BlockPos pos;
        private final int sequence;
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private volatile boolean stopped;
        private volatile boolean streaming;
        private volatile boolean finished;
        private volatile SourceDataLine line;
        private volatile Thread thread;

        private ActivePlayback(BlockPos pos, int sequence) {
            this.pos = pos.immutable();
            this.sequence = sequence;
        }

        private void offer(byte[] bytes) {
            if (!stopped) {
                queue.offer(Arrays.copyOf(bytes, bytes.length));
            }
        }

        private byte[] poll() throws InterruptedException {
            return queue.poll(250L, TimeUnit.MILLISECONDS);
        }

        /**
         * Setting stopped first makes both playback loops exit. Stopping and flushing the line
         * discards buffered audio, and the interrupt wakes a thread blocked in poll, whose
         * InterruptedException lands in the empty catch.
         */
        private void stop() {
            stopped = true;
            SourceDataLine active = line;
            if (active != null) {
                active.stop();
                active.flush();
            }
            Thread current = thread;
            if (current != null) {
                current.interrupt();
            }
        }
    }

    private static final class IncomingAudio {
        private final byte[][] chunks;
        private int received;

        private IncomingAudio(int total) {
            // The slot count is clamped to 1 through 1,000, so a clip announced with 1,500 chunks
            // completes after its first 1,000, and indices from 1,000 up are rejected.
            this.chunks = new byte[Math.max(1, Math.min(1_000, total))][];
        }

        private boolean add(int index, byte[] chunk) {
            // Out-of-range indices and duplicate chunks are ignored without being counted.
            if (index < 0 || index >= chunks.length || chunks[index] != null) {
                return false;
            }
            chunks[index] = Arrays.copyOf(chunk, chunk.length);
            received++;
            return received == chunks.length;
        }

        private byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    out.write(chunk, 0, chunk.length);
                }
            }
            return out.toByteArray();
        }
    }
}
