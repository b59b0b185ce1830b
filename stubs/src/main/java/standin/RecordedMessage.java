// Part of the stand-in host (for Minecraft/NeoForge): a message shown to a player, kept so tests can read it.
package standin;

import net.minecraft.network.chat.Component;

/**
 * One displayClientMessage call; actionBar is true for the line above the hotbar, false for chat.
 */
public record RecordedMessage(Component message, boolean actionBar) {
}
