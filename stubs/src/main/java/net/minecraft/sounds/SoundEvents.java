// Stands in for the host (Minecraft) type SoundEvents, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * The note block instruments the speaker plays.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = noteBlock("harp");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = noteBlock("bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = noteBlock("bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = noteBlock("chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = noteBlock("flute");
    public static final Holder<SoundEvent> NOTE_BLOCK_GUITAR = noteBlock("guitar");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = noteBlock("pling");
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = noteBlock("xylophone");

    private SoundEvents() {
    }

    private static Holder<SoundEvent> noteBlock(String instrument) {
        // Each sound is a direct holder that is registered nowhere; in the game these are
        // references into the sound event registry.
        return Holder.direct(new SoundEvent(ResourceLocation.withDefaultNamespace("block.note_block." + instrument)));
    }
}
