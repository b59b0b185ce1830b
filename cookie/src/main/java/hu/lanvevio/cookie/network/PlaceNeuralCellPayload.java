/*
 * Carries a client's request to place or change one cell in a neural box and applies it on the
 * server. The codec writes the block position and then five variable-length integers in field
 * order. Decoding reads them in that same order, so both lambdas must change together. The handler
 * runs on the main thread, accepts only a server player within range of a loaded position, derives
 * the cell's data value from its type, stores the selected group and frequency, sets the cell and
 * pushes menu changes back.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.block.entity.NeuralBoxBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlaceNeuralCellPayload(BlockPos pos, int cell, int cellType, int group, int frequency, int bit) implements CustomPacketPayload {
    public static final Type<PlaceNeuralCellPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "place_neural_cell"));
    public static final StreamCodec<ByteBuf, PlaceNeuralCellPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                BlockPos.STREAM_CODEC.encode(buf, p.pos());
                ByteBufCodecs.VAR_INT.encode(buf, p.cell());
                ByteBufCodecs.VAR_INT.encode(buf, p.cellType());
                ByteBufCodecs.VAR_INT.encode(buf, p.group());
                ByteBufCodecs.VAR_INT.encode(buf, p.frequency());
                ByteBufCodecs.VAR_INT.encode(buf, p.bit());
            },
            buf -> new PlaceNeuralCellPayload(BlockPos.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PlaceNeuralCellPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The limit is a squared distance: 1024.0 allows the block centre to be up to 32
            // blocks away. The load check stops the handler from reaching into unloaded chunks.
            if (!player.level().isLoaded(payload.pos()) || player.distanceToSqr(payload.pos().getCenter()) > 1024.0) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof NeuralBoxBlockEntity neural) {
                // The cell's data value depends on its type: port cells store group/frequency, bit cells a bit index
                int data = 0;
                // Any cell type outside the listed groups keeps a data value of 0.
                if (payload.cellType() == NeuralBoxBlockEntity.CELL_INPUT || payload.cellType() == NeuralBoxBlockEntity.CELL_OUTPUT || payload.cellType() == NeuralBoxBlockEntity.CELL_INOUT) {
                    data = NeuralBoxBlockEntity.encodePort(payload.group(), payload.frequency());
                } else if (payload.cellType() == NeuralBoxBlockEntity.CELL_STATE_INPUT || payload.cellType() == NeuralBoxBlockEntity.CELL_STATE_OUTPUT) {
                    // The bit index is clamped to 0..19, so a bit of 25 is stored as 19 and -3 as
                    // 0.
                    data = Math.max(0, Math.min(19, payload.bit()));
                } else if (payload.cellType() == NeuralBoxBlockEntity.CELL_NEURON) {
                    // encodeNeuronValue gets the cell index as its middle argument and zero for
                    // the other two.
                    data = NeuralBoxBlockEntity.encodeNeuronValue(0, payload.cell(), 0);
                }
                // The group and frequency become the box's selection for every cell type,
                // including bit and neuron cells, whose data ignores them.
                neural.setSelectedGroup(payload.group());
                neural.setSelectedFrequency(payload.frequency());
                neural.setCell(payload.cell(), payload.cellType(), data);
                // This sends any changed menu data to the player's open container menu, so their
                // screen reflects the new cell.
                player.containerMenu.broadcastChanges();
            }
        });
    }
}
