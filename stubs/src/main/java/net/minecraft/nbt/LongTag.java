// Stands in for the host (Minecraft) type LongTag, written from the mod's calls.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public long getAsLong() {
        return value;
    }

    @Override
    public LongTag copy() {
        return this;
    }
}
