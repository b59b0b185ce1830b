// Stands in for the host's Screen, written from the mod's screens (title, width, height, minecraft, font,
// init, addRenderableWidget, clearWidgets, rebuildWidgets, render, renderBackground, onClose,
// isPauseScreen, mouseClicked) and from what the stand-in host needs to drive them: init at the GUI size,
// mouse and key input handed to the widgets, and a tick.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class Screen {
    // GLFW key code of Escape.
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    public int width;
    public int height;
    @Nullable
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    @Nullable
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen: the screen gets the game, its GUI size, and builds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        setFocused(null);
        dragging = false;
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /** The widgets in the order they were added, which is the order they are drawn and clicked in. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A copy, because a widget may rebuild the screen's widgets while the screen is drawn.
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    // Darkens whatever lies behind the screen; there is no world drawn behind it here, so it stays dark.
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    /** The client tick, once per game tick while the screen is open. */
    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /**
     * Gives the click to the first widget that takes it; that widget gets the focus and, for the left
     * button, the drag that may follow. A click that no widget takes clears the focus.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A copy, because a button's action may rebuild the widgets or close the screen.
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                if (widgets.contains(widget)) {
                    setFocused(widget);
                    dragging = button == 0;
                }
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return dragging && focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** Ends the drag; true when a widget was being dragged. */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean ended = dragging && focused != null && button == 0;
        if (button == 0) {
            dragging = false;
        }
        return ended;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    private void setFocused(@Nullable AbstractWidget widget) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }
}
