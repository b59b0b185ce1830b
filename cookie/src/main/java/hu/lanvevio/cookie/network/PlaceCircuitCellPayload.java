/*
 * Carries one grid-cell edit for a circuit box from client to server. The encoder writes the block
 * position and then five ints as variable-length ints in declaration order, and the decoder reads
 * them back in that order. The handler runs on the server thread and drops the request unless the
 * sender is a server player within 32 blocks of a loaded position. It then writes the cell into
 * the circuit box block entity and pushes the changed menu back to the client.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlaceCircuitCellPayload(BlockPos pos, int cell, int cellType, int group, int frequency, int gate) implements CustomPacketPayload {
    public static final Type<PlaceCircuitCellPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "place_circuit_cell"));
    /**
     * The encoder and decoder must keep the same field order; swapping two writes would make the
     * other side read, for example, the group as the frequency.
     */
    public static final StreamCodec<ByteBuf, PlaceCircuitCellPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                BlockPos.STREAM_CODEC.encode(buffer, value.pos());
                ByteBufCodecs.VAR_INT.encode(buffer, value.cell());
                ByteBufCodecs.VAR_INT.encode(buffer, value.cellType());
                ByteBufCodecs.VAR_INT.encode(buffer, value.group());
                ByteBufCodecs.VAR_INT.encode(buffer, value.frequency());
                ByteBufCodecs.VAR_INT.encode(buffer, value.gate());
            },
            buffer -> new PlaceCircuitCellPayload(
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlaceCircuitCellPayload payload, IPayloadContext context) {
        // Queues the body onto the main server thread, so block entity access happens there and
        // not on the network thread.
        context.enqueueWork(() -> {
            // 1024.0 is compared with a squared distance, so the reach limit is 32 blocks from the
            // block centre; positions in unloaded chunks are ignored.
            if (!(context.player() instanceof ServerPlayer player)
                    || !player.level().isLoaded(payload.pos())
                    || player.distanceToSqr(payload.pos().getCenter()) > 1024.0) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof CircuitBoxBlockEntity circuit) {
                // Cell type 13 is the redstone frequency input cell, which keeps its own settings
                if (payload.cellType() == CircuitBoxBlockEntity.CELL_REDSTONE_FREQUENCY_INPUT) {
                    circuit.setRedstoneFrequencyInputCell(payload.cell(), payload.group(), payload.frequency(), payload.gate());
                } else {
                    // For every other cell type, group, frequency and gate are stored as the box's
                    // placement settings first, and only then is the cell written with its type.
                    circuit.setPlacementGroup(payload.group());
                    circuit.setPlacementFrequency(payload.frequency());
                    circuit.setGateIndex(payload.gate());
                    circuit.setGridCell(payload.cell(), payload.cellType());
                }
                // Sends the changed menu data to the player's client, so an open editor grid shows
                // the new cell without being reopened.
                player.containerMenu.broadcastChanges();
            }
        });
    }
}
