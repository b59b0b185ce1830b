// Stands in for the host's AbstractSliderButton, written from the mod's slider subclasses: they read and
// write value (0 to 1) and override updateMessage and applyValue. Like AbstractWidget, it declares no
// names that would hide the enclosing screen's members from those inner classes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    // GLFW key codes for the arrow keys.
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    // The handle is 8 px wide, so its centre travels from x + 4 to x + width - 4.
    private static final int HANDLE = 8;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    // The arrow keys move a focused slider by one pixel of travel.
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || (keyCode != KEY_LEFT && keyCode != KEY_RIGHT)) {
            return false;
        }
        double step = 1.0D / (getWidth() - HANDLE);
        moveTo(value + (keyCode == KEY_LEFT ? -step : step));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        moveTo((mouseX - (getX() + HANDLE / 2.0D)) / (getWidth() - HANDLE));
    }

    // Only a real change reaches applyValue, so a click on the handle's own spot sends nothing.
    private void moveTo(double newValue) {
        double old = value;
        value = Math.max(0.0D, Math.min(1.0D, newValue));
        if (value != old) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderFrame(graphics, 0xFF303030);
        int handleX = getX() + (int) (value * (getWidth() - HANDLE));
        graphics.fill(handleX, getY(), handleX + HANDLE, getY() + getHeight(), active ? 0xFF9A9A9A : 0xFF4A4A4A);
        renderMessage(graphics);
    }
}
