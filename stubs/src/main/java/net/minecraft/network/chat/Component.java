// Stands in for the host (Minecraft) type Component, written from the mod's calls.
package net.minecraft.network.chat;

/**
 * A piece of text shown to the player. A translatable one shows its key (the stand-in loads no
 * language files).
 */
public interface Component {
    String getString();

    static Component literal(String text) {
        return new TextComponent(text, false);
    }

    static Component translatable(String key) {
        return new TextComponent(key, true);
    }

    static Component empty() {
        return new TextComponent("", false);
    }
}
