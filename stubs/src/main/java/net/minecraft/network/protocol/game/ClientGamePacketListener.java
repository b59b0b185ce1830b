// Stands in for the host (Minecraft) type ClientGamePacketListener, written from the mod's calls.
package net.minecraft.network.protocol.game;

/**
 * The client's side of the game connection; only a type argument here.
 */
public interface ClientGamePacketListener {
}
