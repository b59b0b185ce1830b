/*
 * Client screen for a redstone-frequency container. It shows the menu's input signal and a slider
 * that picks a target signal from 0 to 15. Each slider change sends BUTTON_MANUAL_BASE + signal as
 * a menu button click. Each tick, the slider is resynced from the menu's targetSignal, except
 * during a short cooldown after the user edits it.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.menu.RedstoneFrequencyMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class RedstoneFrequencyScreen extends AbstractContainerScreen<RedstoneFrequencyMenu> {
    private SignalSlider signalSlider;
    /**
     * Ticks left before containerTick may overwrite the slider again. applyValue sets it to 4, and
     * each tick lowers it by one.
     */
    private int sliderEditCooldown;

    public RedstoneFrequencyScreen(RedstoneFrequencyMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 220;
        this.imageHeight = 98;
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        signalSlider = addRenderableWidget(new SignalSlider(leftPos + 18, topPos + 48, 184, 20, menu.targetSignal()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (sliderEditCooldown > 0) {
            sliderEditCooldown--;
        }
        // The decrement runs first, so after an edit the sync resumes on the fourth tick (4 → 3 →
        // 2 → 1 → 0).
        if (signalSlider != null && sliderEditCooldown == 0) {
            signalSlider.setSignal(menu.targetSignal());
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE101418);
        graphics.fill(leftPos + 8, topPos + 8, leftPos + imageWidth - 8, topPos + imageHeight - 8, 0xFF1E252C);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 14, 14, 0xE8EEF5, false);
        graphics.drawString(font, "Input: " + menu.inputSignal(), 14, 30, 0xDDE8F0, false);
    }

    private class SignalSlider extends AbstractSliderButton {
        SignalSlider(int x, int y, int width, int height, int signal) {
            // The start signal is clamped to 0..15 and mapped onto 0..1 in steps of 1/15.
            super(x, y, width, height, Component.empty(), Math.max(0, Math.min(15, signal)) / 15.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Output when input is: " + signal()));
        }

        @Override
        protected void applyValue() {
            int signal = signal();
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, RedstoneFrequencyMenu.BUTTON_MANUAL_BASE + signal);
            }
            // Keep the server's value from overwriting the slider for a few ticks after an edit
            sliderEditCooldown = 4;
            updateMessage();
        }

        private int signal() {
            // For example, value 0.5 gives 7.5, which rounds to signal 8. The clamp keeps the
            // result inside 0..15.
            return Math.max(0, Math.min(15, (int) Math.round(value * 15.0D)));
        }

        private void setSignal(int signal) {
            int clamped = Math.max(0, Math.min(15, signal));
            double newValue = clamped / 15.0D;
            // The value changes only when it differs, so the label is not rebuilt on every tick.
            if (Math.abs(value - newValue) > 0.0001D) {
                value = newValue;
                updateMessage();
            }
        }
    }
}
