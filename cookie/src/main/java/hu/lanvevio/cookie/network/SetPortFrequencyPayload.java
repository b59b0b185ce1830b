/*
 * Lets a client set the wireless group and frequency of port-like blocks. The payload travels as a
 * position and two variable-length ints. The handler runs on the server thread and applies the
 * same 32-block reach and loaded-chunk checks as the circuit cell payload. It then clamps both
 * numbers and writes them into whichever supported block entity sits at the position; any other
 * block entity is left alone.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.block.entity.ContraptionOutputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.InputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.OutputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyInputBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetPortFrequencyPayload(BlockPos pos, int group, int frequency) implements CustomPacketPayload {
    public static final Type<SetPortFrequencyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "set_port_frequency"));
    public static final StreamCodec<ByteBuf, SetPortFrequencyPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                BlockPos.STREAM_CODEC.encode(buffer, value.pos());
                ByteBufCodecs.VAR_INT.encode(buffer, value.group());
                ByteBufCodecs.VAR_INT.encode(buffer, value.frequency());
            },
            buffer -> new SetPortFrequencyPayload(
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetPortFrequencyPayload payload, IPayloadContext context) {
        // The work is queued onto the main server thread rather than run where the packet arrives.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !player.level().isLoaded(payload.pos())
                    || player.distanceToSqr(payload.pos().getCenter()) > 1024.0) {
                return;
            }

            // Clamps client values into group 1 to 50 and frequency 1 to 100: a group of 0 becomes
            // 1, and a frequency of 250 becomes 100.
            int group = Math.max(1, Math.min(50, payload.group()));
            int frequency = Math.max(1, Math.min(100, payload.frequency()));
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // Only the first of these three types that matches is updated, and each of them takes
            // both group and frequency.
            if (blockEntity instanceof InputPortBlockEntity input) {
                input.setGroup(group);
                input.setFrequency(frequency);
            } else if (blockEntity instanceof OutputPortBlockEntity output) {
                output.setGroup(group);
                output.setFrequency(frequency);
            } else if (blockEntity instanceof RedstoneFrequencyInputBlockEntity redstone) {
                redstone.setGroup(group);
                redstone.setFrequency(frequency);
            }
            // A contraption output port takes only the frequency; it has no group.
            if (blockEntity instanceof ContraptionOutputPortBlockEntity output) {
                output.setFrequency(frequency);
            }
        });
    }
}
