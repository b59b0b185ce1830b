// Stands in for the host (Minecraft) type Tag, written from the mod's calls.
package net.minecraft.nbt;

/**
 * One value of a saved tree. The ids name each kind in NbtIo's binary form and in getList.
 */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;

    byte getId();

    /**
     * A deep copy: changing the copy never changes this tag.
     */
    Tag copy();
}
