// Stands in for the host (Minecraft) type ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose elements all have one tag kind, fixed by the first element added.
 */
public final class ListTag implements Tag {
    final List<Tag> elements = new ArrayList<>();
    byte elementType = TAG_END;

    public ListTag() {
    }

    /**
     * Refuses (returns false) an element of another kind than the ones already in the list.
     */
    public boolean add(Tag tag) {
        if (elementType != TAG_END && tag.getId() != elementType) {
            return false;
        }
        elementType = tag.getId();
        return elements.add(tag);
    }

    public int size() {
        return elements.size();
    }

    public byte getElementType() {
        return elements.isEmpty() ? TAG_END : elementType;
    }

    /**
     * An empty compound when the index is out of range or holds another kind.
     */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag element : elements) {
            copy.add(element.copy());
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && elements.equals(list.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }
}
