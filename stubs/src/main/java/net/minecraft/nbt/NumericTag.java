// Stands in for the host (Minecraft) type NumericTag, written from the mod's calls.
package net.minecraft.nbt;

/**
 * Byte, int and long tags, so a number stored as one kind still reads as another.
 */
interface NumericTag extends Tag {
    long getAsLong();
}
