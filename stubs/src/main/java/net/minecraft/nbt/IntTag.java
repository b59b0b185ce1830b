// Stands in for the host (Minecraft) type IntTag, written from the mod's calls.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public long getAsLong() {
        return value;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
