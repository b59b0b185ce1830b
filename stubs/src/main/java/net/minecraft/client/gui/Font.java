// Stands in for the host's Font, written from the mod's calls: Screen.font is passed to GuiGraphics, and
// GuiGraphics measures centred text with width. The glyphs come from java.awt's default sans-serif font.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    static {
        // The stand-in draws into images only, so no display is ever needed.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    // Measured in GUI pixels, unscaled and with fractional widths, the same way GuiGraphics draws.
    private static final FontRenderContext MEASURE = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    // 8 units tall fits capitals and descenders inside one 9 px line.
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);

    public Font() {
    }

    public int width(String text) {
        return (int) Math.ceil(awtFont.getStringBounds(text, MEASURE).getWidth());
    }
}
