/*
 * Carries a single pixel change for a monitor block from the client to the server. The handler
 * runs on the main thread and sets the pixel on the MonitorBlockEntity at the position. It drops
 * the request unless the sender is a server player, the position is loaded and the block is within
 * reach.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.block.entity.MonitorBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetMonitorPixelPayload(BlockPos pos, int pixel, boolean value) implements CustomPacketPayload {
    public static final Type<SetMonitorPixelPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "set_monitor_pixel"));
    public static final StreamCodec<ByteBuf, SetMonitorPixelPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                BlockPos.STREAM_CODEC.encode(buffer, payload.pos());
                ByteBufCodecs.VAR_INT.encode(buffer, payload.pixel());
                ByteBufCodecs.BOOL.encode(buffer, payload.value());
            },
            buffer -> new SetMonitorPixelPayload(
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetMonitorPixelPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // distanceToSqr returns a squared distance, so 1024.0 allows edits within 32 blocks of
            // the block's center; unloaded positions are rejected before getBlockEntity is called.
            if (!(context.player() instanceof ServerPlayer player)
                    || !player.level().isLoaded(payload.pos())
                    || player.distanceToSqr(payload.pos().getCenter()) > 1024.0) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // A missing block entity, or one of another kind, at the position makes the request a
            // no-op.
            if (blockEntity instanceof MonitorBlockEntity monitor) {
                monitor.setPixel(payload.pixel(), payload.value());
                // Sends any changed data in the player's open container menu to the client now.
                player.containerMenu.broadcastChanges();
            }
        });
    }
}
