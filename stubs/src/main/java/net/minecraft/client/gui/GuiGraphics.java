// Stands in for the host's GuiGraphics, written from the mod's calls (fill, drawString, drawCenteredString).
// It draws into a java.awt image of the GUI at a whole-number scale, which the host can write to a PNG.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final PoseStack pose = new PoseStack();

    /** An image of width x height GUI pixels, each drawn as scale x scale image pixels, starting black. */
    public GuiGraphics(int width, int height, int scale) {
        this.image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.setComposite(AlphaComposite.Src);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Everything after this blends over what is already drawn.
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.scale(scale, scale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    // Moves everything drawn afterwards; the container screens use it to draw labels relative to the panel.
    public PoseStack pose() {
        return pose;
    }

    /** Fills the rectangle between the corners (right and bottom edges excluded), blending by the colour's alpha. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Matrix4f matrix = pose.last().pose();
        Vector3f a = matrix.transformPosition(new Vector3f(x1, y1, 0));
        Vector3f b = matrix.transformPosition(new Vector3f(x2, y2, 0));
        int left = Math.round(Math.min(a.x, b.x));
        int top = Math.round(Math.min(a.y, b.y));
        int right = Math.round(Math.max(a.x, b.x));
        int bottom = Math.round(Math.max(a.y, b.y));
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(left, top, right - left, bottom - top);
    }

    /** Draws text with its top-left corner at (x, y) and returns the x just after it. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Text colours are usually given without alpha (0xRRGGBB); those are drawn opaque.
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (dropShadow) {
            // The shadow is the same colour at a quarter of the brightness, one pixel down and right.
            int shadow = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            drawText(font, text, x + 1, y + 1, shadow);
        }
        drawText(font, text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    /** Draws text with a shadow, centred on centerX. */
    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        String string = text.getString();
        drawString(font, string, centerX - font.width(string) / 2, y, color, true);
    }

    private void drawText(Font font, String text, int x, int y, int argb) {
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        graphics.setFont(font.awtFont);
        graphics.setColor(new Color(argb, true));
        // The baseline sits 7 px below the top of the 9 px line, leaving room for descenders.
        graphics.drawString(text, at.x, at.y + 7);
    }

    public void writePng(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }
}
