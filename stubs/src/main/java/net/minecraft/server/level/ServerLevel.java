// Stands in for the host (Minecraft) type ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The server's level: the mod's logic runs here, and block changes go out to the players' clients.
 */
public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel() {
        super(false, OVERWORLD);
    }

    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /**
     * Sends the state now at pos to every player's client, with the block entity's update packet if it
     * gives one.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<?> packet = blockEntity != null ? blockEntity.getUpdatePacket() : null;
        for (ServerPlayer player : players) {
            player.connection.sendBlockUpdate(pos, getBlockState(pos), packet);
        }
    }

    /**
     * The level's tick, then each player's: open menus are checked and their data slots sent.
     */
    @Override
    public void tick() {
        super.tick();
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.doTick();
        }
    }
}
