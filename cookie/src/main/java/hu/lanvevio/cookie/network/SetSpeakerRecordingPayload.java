/*
 * Uploads a recorded PCM clip from the client to a speaker block in chunks, each carrying a
 * sequence number, its index and the total chunk count. The wire format matches
 * PlaySpeakerSoundPayload, with the same 24,000-byte chunk cap, and the number of chunks is
 * bounded by that class's MAX_PCM_BYTES. On the server, each chunk is checked for sender, reach
 * and index range before it reaches SpeakerBlockEntity.receiveRecordingChunk.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.block.entity.SpeakerBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetSpeakerRecordingPayload(BlockPos pos, int sequence, int chunkIndex, int totalChunks, byte[] pcm) implements CustomPacketPayload {
    /**
     * Same value as PlaySpeakerSoundPayload.CHUNK_BYTES; MAX_CHUNKS below depends on it.
     */
    private static final int CHUNK_BYTES = 24_000;
    /**
     * Ceiling division: (19,200,000 + 23,999) / 24,000 = 800, the count of full chunks a
     * 600-second clip needs; sizes that did not divide evenly would round up by one.
     */
    private static final int MAX_CHUNKS = (PlaySpeakerSoundPayload.MAX_PCM_BYTES + CHUNK_BYTES - 1) / CHUNK_BYTES;
    public static final Type<SetSpeakerRecordingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "set_speaker_recording"));
    public static final StreamCodec<ByteBuf, SetSpeakerRecordingPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                BlockPos.STREAM_CODEC.encode(buffer, value.pos());
                ByteBufCodecs.VAR_INT.encode(buffer, value.sequence());
                ByteBufCodecs.VAR_INT.encode(buffer, value.chunkIndex());
                ByteBufCodecs.VAR_INT.encode(buffer, value.totalChunks());
                // Arrays longer than CHUNK_BYTES are cut to their first 24,000 bytes, and the
                // prefix uses the same clamp so that reader and writer stay aligned.
                ByteBufCodecs.VAR_INT.encode(buffer, Math.min(value.pcm().length, CHUNK_BYTES));
                buffer.writeBytes(value.pcm(), 0, Math.min(value.pcm().length, CHUNK_BYTES));
            },
            buffer -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buffer);
                int sequence = ByteBufCodecs.VAR_INT.decode(buffer);
                int chunkIndex = ByteBufCodecs.VAR_INT.decode(buffer);
                int totalChunks = ByteBufCodecs.VAR_INT.decode(buffer);
                // Clamping into 0..CHUNK_BYTES bounds the allocation made for each packet.
                int length = Math.max(0, Math.min(ByteBufCodecs.VAR_INT.decode(buffer), CHUNK_BYTES));
                byte[] pcm = new byte[length];
                buffer.readBytes(pcm);
                return new SetSpeakerRecordingPayload(pos, sequence, chunkIndex, totalChunks, pcm);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetSpeakerRecordingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !player.level().isLoaded(payload.pos())
                    || player.distanceToSqr(payload.pos().getCenter()) > 1024.0) {
                return;
            }
            // Rejects impossible headers: totalChunks must be 1..800 and chunkIndex
            // 0..totalChunks-1, so totalChunks 3 accepts only indices 0, 1 and 2. These checks use
            // only the header, so they run before the block entity lookup.
            if (payload.totalChunks() < 1 || payload.totalChunks() > MAX_CHUNKS
                    || payload.chunkIndex() < 0 || payload.chunkIndex() >= payload.totalChunks()) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof SpeakerBlockEntity speaker) {
                speaker.receiveRecordingChunk(payload.sequence(), payload.chunkIndex(), payload.totalChunks(), payload.pcm());
                // Sends any changed data in the player's open container menu to the client now.
                player.containerMenu.broadcastChanges();
            }
        });
    }
}
