// Stands in for the host (Minecraft) type SimpleContainerData, written from the mod's calls.
package net.minecraft.world.inventory;

/**
 * Plain storage, used on the client side where the values arrive from the server.
 */
public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int size) {
        this.values = new int[size];
    }

    @Override
    public int get(int index) {
        return values[index];
    }

    @Override
    public void set(int index, int value) {
        values[index] = value;
    }

    @Override
    public int getCount() {
        return values.length;
    }
}
