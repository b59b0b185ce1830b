/*
 * Sends one slice of raw PCM audio for a speaker block position to the client. Each decoded chunk
 * is queued onto the client thread and passed to ClientAudioPlayback with its sequence, index and
 * total count. The decoder must read the fields in the same order the encoder writes them.
 * SetSpeakerRecordingPayload also reads the size constants here.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.client.ClientAudioPlayback;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlaySpeakerSoundPayload(BlockPos pos, int sequence, int chunkIndex, int totalChunks, byte[] pcm) implements CustomPacketPayload {
    /**
     * At 16,000 samples per second and two bytes each, audio takes 32,000 bytes per second, so the
     * 600-second cap gives 19,200,000 bytes.
     */
    public static final int SAMPLE_RATE = 16_000;
    public static final int MAX_SECONDS = 600;
    public static final int MAX_PCM_BYTES = SAMPLE_RATE * 2 * MAX_SECONDS;
    /**
     * One packet holds at most 24,000 bytes, which is 0.75 seconds at the rate above, so longer
     * clips span several payloads.
     */
    public static final int CHUNK_BYTES = 24_000;
    public static final Type<PlaySpeakerSoundPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "play_speaker_sound"));
    public static final StreamCodec<ByteBuf, PlaySpeakerSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                BlockPos.STREAM_CODEC.encode(buffer, value.pos());
                ByteBufCodecs.VAR_INT.encode(buffer, value.sequence());
                ByteBufCodecs.VAR_INT.encode(buffer, value.chunkIndex());
                ByteBufCodecs.VAR_INT.encode(buffer, value.totalChunks());
                // The length prefix and the bytes written use the same clamp, so they always
                // agree, and an array longer than 24,000 bytes is cut to its first 24,000.
                ByteBufCodecs.VAR_INT.encode(buffer, Math.min(value.pcm().length, CHUNK_BYTES));
                buffer.writeBytes(value.pcm(), 0, Math.min(value.pcm().length, CHUNK_BYTES));
            },
            buffer -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buffer);
                int sequence = ByteBufCodecs.VAR_INT.decode(buffer);
                int chunkIndex = ByteBufCodecs.VAR_INT.decode(buffer);
                int totalChunks = ByteBufCodecs.VAR_INT.decode(buffer);
                // The length is clamped into 0..CHUNK_BYTES before the array is allocated, so a
                // negative or huge prefix cannot size it.
                int length = Math.max(0, Math.min(ByteBufCodecs.VAR_INT.decode(buffer), CHUNK_BYTES));
                byte[] pcm = new byte[length];
                buffer.readBytes(pcm);
                return new PlaySpeakerSoundPayload(pos, sequence, chunkIndex, totalChunks, pcm);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlaySpeakerSoundPayload payload, IPayloadContext context) {
        // This check keeps the ClientAudioPlayback call to the client distribution, and
        // enqueueWork runs it on the main thread rather than the network thread.
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ClientAudioPlayback.receiveChunk(payload.pos(), payload.sequence(), payload.chunkIndex(), payload.totalChunks(), payload.pcm()));
        }
    }
}
