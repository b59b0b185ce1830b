// Stands in for the host's AbstractWidget, written from the mod's calls (visible, active, setMessage,
// isHoveredOrFocused) and from what the stand-in's screens need to lay out, draw and click widgets.
// The mod's inner slider classes reach their screen's minecraft, menu and helpers without a qualifier, so
// this class declares no such names, and keeps its own state private so that nothing is inherited.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    private boolean hovered;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    // Hovered is taken from the mouse position of the last render; focus from the last click.
    public boolean isHoveredOrFocused() {
        return hovered || focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        hovered = isMouseOver(mouseX, mouseY);
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** A left click inside an active, visible widget is handled by it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && button == 0 && isMouseOver(mouseX, mouseY)) {
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    // The screen sends drags only to the widget the drag started on.
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (active && visible && button == 0) {
            onDrag(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY) {
    }

    // The frame every widget shares: dark when inactive, outlined in white while hovered or focused.
    void renderFrame(GuiGraphics graphics, int fillColor) {
        int border = active && isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF000000;
        graphics.fill(x, y, x + width, y + height, border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? fillColor : 0xFF2C2C2C);
    }

    void renderMessage(GuiGraphics graphics) {
        graphics.drawCenteredString(Minecraft.getInstance().font, message,
                x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
