/*
 * Lets a client ask the server to set the target signal of a RedstoneFrequencyBlockEntity. The
 * payload holds only a position and an integer. The handler applies the value on the main thread
 * after the same server-player, loaded-position and 32-block reach checks used by the monitor and
 * speaker recording payloads.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.block.entity.RedstoneFrequencyBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetRedstoneFrequencyPayload(BlockPos pos, int targetSignal) implements CustomPacketPayload {
    public static final Type<SetRedstoneFrequencyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "set_redstone_frequency"));
    public static final StreamCodec<ByteBuf, SetRedstoneFrequencyPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                BlockPos.STREAM_CODEC.encode(buffer, value.pos());
                ByteBufCodecs.VAR_INT.encode(buffer, value.targetSignal());
            },
            buffer -> new SetRedstoneFrequencyPayload(
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetRedstoneFrequencyPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A squared distance of 1024.0 equals 32 blocks; requests from non-server players, for
            // unloaded positions or from farther away are dropped silently.
            if (!(context.player() instanceof ServerPlayer player)
                    || !player.level().isLoaded(payload.pos())
                    || player.distanceToSqr(payload.pos().getCenter()) > 1024.0) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // The value is applied as sent only when the block entity at the position is a
            // RedstoneFrequencyBlockEntity, and unlike the monitor payload no menu broadcast
            // follows.
            if (blockEntity instanceof RedstoneFrequencyBlockEntity redstone) {
                redstone.setTargetSignal(payload.targetSignal());
            }
        });
    }
}
