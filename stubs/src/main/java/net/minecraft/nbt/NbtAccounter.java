// Stands in for the host (Minecraft) type NbtAccounter, written from the mod's calls.
package net.minecraft.nbt;

/**
 * Counts the bytes read from a file and stops once they pass the quota.
 */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new IllegalStateException("Tried to read a tag of " + usage + " bytes, more than the " + quota + " allowed");
        }
    }
}
