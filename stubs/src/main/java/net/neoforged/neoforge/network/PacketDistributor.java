// Stands in for the host (NeoForge) type PacketDistributor, written from the mod's calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Sends payloads over the players' connections; each goes through its registered codec.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * From the client, as the local player.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.connection == null) {
            throw new IllegalStateException("No connection to a server to send " + payload.type().id() + " on");
        }
        player.connection.sendToServer(payload);
        for (CustomPacketPayload next : more) {
            player.connection.sendToServer(next);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.sendToClient(payload);
        for (CustomPacketPayload next : more) {
            player.connection.sendToClient(next);
        }
    }

    /**
     * To every player of the level closer than radius to (x, y, z), except excluded.
     */
    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(player, payload, more);
            }
        }
    }
}
