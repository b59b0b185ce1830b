// Stands in for the host (Minecraft) type SoundSource, written from the mod's calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
