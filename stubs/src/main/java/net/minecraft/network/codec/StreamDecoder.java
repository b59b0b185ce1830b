// Stands in for the host (Minecraft) type StreamDecoder, written from the mod's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
