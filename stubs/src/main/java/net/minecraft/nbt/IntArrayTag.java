// Stands in for the host (Minecraft) type IntArrayTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Keeps its own copy of the array, so the caller's later writes don't reach the tag.
 */
public final class IntArrayTag implements Tag {
    final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data.clone();
    }

    public int[] getAsIntArray() {
        return data.clone();
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
