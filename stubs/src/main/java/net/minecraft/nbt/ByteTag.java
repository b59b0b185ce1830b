// Stands in for the host (Minecraft) type ByteTag, written from the mod's calls.
package net.minecraft.nbt;

/**
 * Also holds booleans, as 1 or 0.
 */
public record ByteTag(byte value) implements NumericTag {
    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public long getAsLong() {
        return value;
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
