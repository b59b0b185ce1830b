// Stands in for the host (Minecraft) type ContainerSynchronizer, written from the mod's calls.
package net.minecraft.world.inventory;

/**
 * Where a server menu sends its changed data slots: to the player's client.
 */
@FunctionalInterface
public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
