// Stands in for the host (Minecraft) type ContainerData, written from the mod's calls.
package net.minecraft.world.inventory;

/**
 * Numbered ints a menu keeps in step between server and client.
 */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
