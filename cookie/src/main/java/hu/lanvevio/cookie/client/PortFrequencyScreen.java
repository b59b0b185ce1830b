/*
 * Client screen that lets the player set two numbers with sliders on a plain two-tone panel and
 * keeps those sliders in step with the open menu. init builds both sliders from the menu's current
 * values. Each tick, containerTick copies the menu's values back into any slider the player is not
 * hovering or focusing. When a slider's applyValue runs, it sends the block position, its own
 * value and the other slider's value to the server, reading the other slider through currentGroup
 * or currentFrequency.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.menu.PortFrequencyMenu;
import hu.lanvevio.cookie.network.SetPortFrequencyPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for a port's group (1-50) and frequency (1-100). Each edit sends both values in one
 * SetPortFrequencyPayload.
 */
public class PortFrequencyScreen extends AbstractContainerScreen<PortFrequencyMenu> {
    private GroupSlider groupSlider;
    private FrequencySlider frequencySlider;

    public PortFrequencyScreen(PortFrequencyMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // A 206 px wide panel with 170 px sliders at x offset 18 leaves 18 px on each side (18 +
        // 170 + 18 = 206).
        this.imageWidth = 206;
        this.imageHeight = 112;
        // Moves the player-inventory label far below the 112 px panel, so it is not drawn inside
        // it.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // addRenderableWidget returns the widget it adds, so the fields hold the same sliders the
        // screen draws. Rows at offsets 40 and 66 with height 20 leave a 6 px gap.
        groupSlider = addRenderableWidget(new GroupSlider(leftPos + 18, topPos + 40, 170, 20, menu.group()));
        frequencySlider = addRenderableWidget(new FrequencySlider(leftPos + 18, topPos + 66, 170, 20, menu.frequency()));
    }

    @Override
    protected void containerTick() {
        // The null checks below cover ticks that run before init has built the sliders.
        super.containerTick();
        // Not synced while hovered or focused, so a drag isn't overwritten by menu values.
        if (groupSlider != null && !groupSlider.isHoveredOrFocused()) {
            groupSlider.setGroup(menu.group());
        }
        if (frequencySlider != null && !frequencySlider.isHoveredOrFocused()) {
            frequencySlider.setFrequency(menu.frequency());
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The outer fill is the border; the inner fill is inset by 8 px on every side.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE101418);
        graphics.fill(leftPos + 8, topPos + 8, leftPos + imageWidth - 8, topPos + imageHeight - 8, 0xFF1E252C);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // renderLabels draws relative to the panel corner, so (14, 14) sits 6 px inside the inner
        // fill.
        graphics.drawString(font, title, 14, 14, 0xE8EEF5, false);
    }

    private class GroupSlider extends AbstractSliderButton {
        GroupSlider(int x, int y, int width, int height, int group) {
            // Groups 1-50 map to 0..1 as (group-1)/49, e.g. 50 gives 1.0.
            super(x, y, width, height, Component.empty(), (Math.max(1, Math.min(50, group)) - 1) / 49.0D);
            // The superclass constructor starts with an empty label, so this call writes the
            // initial "Group: n" text.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Group: " + group()));
        }

        @Override
        protected void applyValue() {
            // The payload carries both fields. The frequency comes from its slider, so an edit
            // there that the menu hasn't reflected yet isn't sent back as the old value.
            PacketDistributor.sendToServer(new SetPortFrequencyPayload(menu.blockPos(), group(), currentFrequency()));
            // Updates the label after the send so it shows the value the player just chose.
            updateMessage();
        }

        private int group() {
            // Inverse of the constructor mapping, e.g. value 0.5 gives round(24.5)+1 = 26.
            return Math.max(1, Math.min(50, (int) Math.round(value * 49.0D) + 1));
        }

        private void setGroup(int group) {
            int clamped = Math.max(1, Math.min(50, group));
            double newValue = (clamped - 1) / 49.0D;
            // Group steps are 1/49, about 0.0204, so this tolerance only skips values that are
            // equal up to rounding and avoids needless label rebuilds.
            if (Math.abs(value - newValue) > 0.0001D) {
                value = newValue;
                updateMessage();
            }
        }
    }

    private class FrequencySlider extends AbstractSliderButton {
        FrequencySlider(int x, int y, int width, int height, int frequency) {
            // Frequencies 1-100 map to 0..1 as (frequency-1)/99.
            super(x, y, width, height, Component.empty(), (Math.max(1, Math.min(100, frequency)) - 1) / 99.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Frequency: " + frequency()));
        }

        @Override
        protected void applyValue() {
            // The group is read from its slider, the mirror of GroupSlider.applyValue.
            PacketDistributor.sendToServer(new SetPortFrequencyPayload(menu.blockPos(), currentGroup(), frequency()));
            updateMessage();
        }

        private int frequency() {
            // value 1.0 gives 100 and value 0 gives 1.
            return Math.max(1, Math.min(100, (int) Math.round(value * 99.0D) + 1));
        }

        private void setFrequency(int frequency) {
            int clamped = Math.max(1, Math.min(100, frequency));
            double newValue = (clamped - 1) / 99.0D;
            // Frequency steps are 1/99, about 0.0101, still far above this tolerance.
            if (Math.abs(value - newValue) > 0.0001D) {
                value = newValue;
                updateMessage();
            }
        }
    }

    /**
     * Before init has built the sliders, the menu's values are used.
     */
    private int currentGroup() {
        return groupSlider == null ? menu.group() : groupSlider.group();
    }

    private int currentFrequency() {
        // Same fallback as currentGroup, applied to the frequency.
        return frequencySlider == null ? menu.frequency() : frequencySlider.frequency();
    }
}
