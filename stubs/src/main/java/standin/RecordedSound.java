// Part of the stand-in host (for Minecraft/NeoForge): a sound a level played, kept so tests can read it.
package standin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * One Level.playSound call: what, where (the block centre), how loud and high, and the player who
 * was left out (null for none).
 */
public record RecordedSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch,
                            @Nullable Player excludedPlayer) {
}
