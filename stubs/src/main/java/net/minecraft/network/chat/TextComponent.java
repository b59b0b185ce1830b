// Stands in for the host (Minecraft) text component, written from the mod's calls.
package net.minecraft.network.chat;

/**
 * Literal text, or a translation key when translatable.
 */
record TextComponent(String text, boolean translatable) implements Component {
    @Override
    public String getString() {
        return text;
    }
}
