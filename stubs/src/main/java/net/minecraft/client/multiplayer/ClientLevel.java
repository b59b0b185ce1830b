// Stands in for the host (Minecraft) type ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The client's own copy of the level, kept up to date by the server's block updates.
 */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true, OVERWORLD);
    }

    /**
     * A block change from the server: the state is copied (the client makes its own block entity for
     * a new block), then a block entity update packet is loaded into the client's block entity.
     */
    public void handleBlockUpdate(BlockPos pos, BlockState state, @Nullable Packet<?> blockEntityPacket) {
        setBlock(pos, state, 0);
        if (blockEntityPacket instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity blockEntity = getBlockEntity(data.getPos());
            // An empty tag carries nothing to load, so the client copy keeps what it has.
            if (blockEntity != null && blockEntity.getType() == data.getType() && !data.getTag().isEmpty()) {
                blockEntity.loadWithComponents(data.getTag(), registryAccess());
            }
        }
    }
}
