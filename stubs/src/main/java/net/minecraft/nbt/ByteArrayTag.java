// Stands in for the host (Minecraft) type ByteArrayTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Keeps its own copy of the array, so the caller's later writes don't reach the tag.
 */
public final class ByteArrayTag implements Tag {
    final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getAsByteArray() {
        return data.clone();
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
