// Stands in for the host (Minecraft) type Packet, written from the mod's calls.
package net.minecraft.network.protocol;

/**
 * Something sent to the other side, handled by a listener of type T.
 */
public interface Packet<T> {
}
