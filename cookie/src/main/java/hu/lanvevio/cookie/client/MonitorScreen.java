/*
 * Client screen for a monitor container. It draws a 16x16 pixel grid from the menu's pixel state,
 * and it provides sliders and bit buttons for choosing an image, a section and their binary codes.
 * When a section other than "all" is chosen, pixels outside that section are dimmed. A grid click
 * sends a SetMonitorPixelPayload holding the pixel's inverted value. Every other control sends a
 * numeric id through handleInventoryButtonClick. Each tick, the button labels and the sliders not
 * in use are rewritten from the menu, so the labels set on click only last until the next tick.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.menu.MonitorMenu;
import hu.lanvevio.cookie.network.SetMonitorPixelPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class MonitorScreen extends AbstractContainerScreen<MonitorMenu> {
    /**
     * Side length of one grid cell in GUI units. The grid spans 16 * 10 = 160 units per side.
     */
    private static final int PIXEL = 10;

    private final List<Button> codeButtons = new ArrayList<>();
    private final List<Button> sectionCodeButtons = new ArrayList<>();
    private ImageSlider imageSlider;
    private SectionSlider sectionSlider;
    private Button sectionCopyButton;

    public MonitorScreen(MonitorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 330;
        this.imageHeight = 244;
        // Moving the inventory label far below the 244-unit panel keeps it out of view.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is rebuilt, so the old button references are dropped
        // here. Without this, containerTick would keep relabelling widgets that are no longer on
        // screen.
        codeButtons.clear();
        sectionCodeButtons.clear();
        imageSlider = addRenderableWidget(new ImageSlider(leftPos + 184, topPos + 42, 106, 20, menu.selectedImage()));
        sectionSlider = addRenderableWidget(new SectionSlider(leftPos + 184, topPos + 82, 106, 20, menu.selectedSection()));
        // Button ids: 100+bit image code, 200+bit section code, 1000+n image, 2000+n section, 3000 copy toggle
        sectionCopyButton = addRenderableWidget(Button.builder(sectionCopyLabel(), button -> {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3000);
            // The label is read back from the menu right away; containerTick rewrites it every
            // tick as well.
            button.setMessage(sectionCopyLabel());
        }).bounds(leftPos + 294, topPos + 82, 28, 20).build());

        for (int bit = 0; bit < 8; bit++) {
            int selectedBit = bit;
            // The eight bits sit four per row in 28-unit columns and 20-unit rows. For example,
            // bit 5 goes to column 1, row 1, which is leftPos+212, topPos+136.
            int x = leftPos + 184 + bit % 4 * 28;
            int y = topPos + 116 + bit / 4 * 20;
            Button codeButton = Button.builder(Component.literal(bit(menu.imageCode(), bit)), button -> {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + selectedBit);
                // The label is computed by XORing the clicked bit into the menu's current code, so
                // it shows the flipped value at once. For example, code 0b0100 with bit 2 clicked
                // shows "0". containerTick then replaces it with the menu's own value.
                button.setMessage(Component.literal(bit(menu.imageCode() ^ (1 << selectedBit), selectedBit)));
            }).bounds(x, y, 24, 18).build();
            codeButtons.add(addRenderableWidget(codeButton));
        }

        for (int bit = 0; bit < 5; bit++) {
            int selectedBit = bit;
            int x = leftPos + 184 + bit % 4 * 28;
            // Same four-per-row layout, starting at y 164. Bit 4 is the only one that wraps, onto
            // a second row at y 184.
            int y = topPos + 164 + bit / 4 * 20;
            Button sectionCodeButton = Button.builder(Component.literal(bit(menu.sectionCode(), bit)), button -> {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 200 + selectedBit);
                button.setMessage(Component.literal(bit(menu.sectionCode() ^ (1 << selectedBit), selectedBit)));
            }).bounds(x, y, 24, 18).build();
            sectionCodeButtons.add(addRenderableWidget(sectionCodeButton));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        for (int bit = 0; bit < codeButtons.size(); bit++) {
            codeButtons.get(bit).setMessage(Component.literal(bit(menu.imageCode(), bit)));
        }
        for (int bit = 0; bit < sectionCodeButtons.size(); bit++) {
            sectionCodeButtons.get(bit).setMessage(Component.literal(bit(menu.sectionCode(), bit)));
        }
        // A slider that is hovered or focused is left alone, so synced values don't pull it away
        // from the user's drag.
        if (imageSlider != null && !imageSlider.isHoveredOrFocused()) {
            imageSlider.setImage(menu.selectedImage());
        }
        if (sectionSlider != null && !sectionSlider.isHoveredOrFocused()) {
            // setSection also returns early while the slider sits on "all", a position the menu
            // has no value for.
            sectionSlider.setSection(menu.selectedSection());
        }
        if (sectionCopyButton != null) {
            sectionCopyButton.setMessage(sectionCopyLabel());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE101418);
        graphics.fill(leftPos + 8, topPos + 8, leftPos + imageWidth - 8, topPos + imageHeight - 8, 0xFF1E252C);

        int gridX = leftPos + 14;
        int gridY = topPos + 42;
        // Dark frame extending 2 units past each edge of the 160x160 grid.
        graphics.fill(gridX - 2, gridY - 2, gridX + 16 * PIXEL + 2, gridY + 16 * PIXEL + 2, 0xFF07090C);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int index = y * 16 + x;
                // Before init the slider is null, so every pixel is shown. In "all" mode every
                // pixel is shown too. Otherwise only pixels in the menu's selected section are
                // shown.
                boolean visibleSection = sectionSlider == null || sectionSlider.isAll()
                    || sectionForPixel(index) == menu.selectedSection();
                // Hidden pixels use the frame colour, so the section being edited stands out.
                int color = visibleSection ? (menu.pixel(index) ? 0xFFE8F4FF : 0xFF111820) : 0xFF07090C;
                int px = gridX + x * PIXEL;
                int py = gridY + y * PIXEL;
                // Filling to PIXEL - 1 leaves a one-unit gap between cells.
                graphics.fill(px, py, px + PIXEL - 1, py + PIXEL - 1, color);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xE8EEF5, false);
        // selectedImage is zero-based and shown one-based. Label coordinates are panel-relative,
        // so x 184 lines up with the widgets at leftPos + 184.
        graphics.drawString(font, "Image " + (menu.selectedImage() + 1) + "/" + menu.imageCount(), 184, 72, 0xDDE8F0, false);
        graphics.drawString(font, "Code", 184, 106, 0xDDE8F0, false);
        graphics.drawString(font, sectionSlider != null && sectionSlider.isAll() ? "SecCode All" : "SecCode " + (menu.selectedSection() + 1), 184, 154, 0xDDE8F0, false);
        graphics.drawString(font, menu.sectionCopyEnabled() ? "Copy ON" : "Copy OFF", 294, 106, menu.sectionCopyEnabled() ? 0xFF6DFF8A : 0xFFDDE8F0, false);
        graphics.drawString(font, "Layer " + binary(menu.imageCode(), 8), 184, 206, 0xDDE8F0, false);
        graphics.drawString(font, "Sec " + binary(menu.sectionCode(), 5), 184, 218, 0xDDE8F0, false);
        // Math.max keeps at least one digit when currentBits is zero; binary itself caps the width
        // at 8.
        graphics.drawString(font, "Input " + binary(menu.currentCode(), Math.max(1, menu.currentBits())) + " S:" + menu.activeSectionCount(), 184, 230, 0xDDE8F0, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int gridX = leftPos + 14;
        int gridY = topPos + 42;
        // These are the same grid bounds renderBg uses. Clicks outside them fall through to the
        // widgets.
        if (mouseX >= gridX && mouseY >= gridY && mouseX < gridX + 16 * PIXEL && mouseY < gridY + 16 * PIXEL) {
            // For example, a click at gridX+37, gridY+12 gives x 3, y 1 and index 19. A click on a
            // gap unit counts for the cell to its left or above.
            int x = (int) ((mouseX - gridX) / PIXEL);
            int y = (int) ((mouseY - gridY) / PIXEL);
            int index = y * 16 + x;
            // The request carries the inverse of the pixel as the menu holds it now. Dimmed pixels
            // are toggled the same way as visible ones.
            PacketDistributor.sendToServer(new SetMonitorPixelPayload(menu.blockPos(), index, !menu.pixel(index)));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // The 16x16 grid is split into 4x4-pixel sections, four per row.
    private static int sectionForPixel(int pixel) {
        int x = pixel % 16;
        int y = pixel / 16;
        // For example, pixel 200 gives x 8, y 12, so section 3*4 + 2 = 14.
        return y / 4 * 4 + x / 4;
    }

    private static String binary(int value, int bits) {
        // Width is clamped to 1..8. Long strings keep only their low bits and short ones are
        // zero-padded. For example, binary(5, 4) gives "0101" and binary(0x1A3, 8) gives
        // "10100011".
        int width = Math.max(1, Math.min(8, bits));
        String text = Integer.toBinaryString(value);
        if (text.length() > width) {
            return text.substring(text.length() - width);
        }
        return "0".repeat(width - text.length()) + text;
    }

    private static String bit(int value, int bit) {
        return (value & (1 << bit)) != 0 ? "1" : "0";
    }

    private Component sectionCopyLabel() {
        return Component.literal(menu.sectionCopyEnabled() ? "ON" : "OFF");
    }

    /**
     * Maps slider positions 0..1 onto images 0..49 in steps of 1/49.
     */
    private class ImageSlider extends AbstractSliderButton {
        ImageSlider(int x, int y, int width, int height, int image) {
            super(x, y, width, height, Component.empty(), imageToSliderValue(image));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Layer: " + (image() + 1)));
        }

        @Override
        protected void applyValue() {
            int image = image();
            if (minecraft != null && minecraft.gameMode != null) {
                // Sends id 1000 + image each time the slider value changes.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1000 + image);
            }
            updateMessage();
        }

        private int image() {
            // For example, value 0.5 gives 24.5, which rounds to image 25 and the label "Layer:
            // 26".
            return Math.max(0, Math.min(49, (int) Math.round(value * 49.0D)));
        }

        private void setImage(int image) {
            double newValue = imageToSliderValue(image);
            // The tolerance skips rewriting when the value already matches, so the label is not
            // rebuilt on every tick.
            if (Math.abs(value - newValue) > 0.0001D) {
                value = newValue;
                updateMessage();
            }
        }
    }

    /**
     * Uses 17 steps of 1/16: positions 0..15 are sections, and position 16 (value 1.0) means
     * "all".
     */
    private class SectionSlider extends AbstractSliderButton {
        SectionSlider(int x, int y, int width, int height, int section) {
            super(x, y, width, height, Component.empty(), sectionToSliderValue(section));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(isAll() ? "Section: All" : "Section: " + (section() + 1)));
        }

        @Override
        protected void applyValue() {
            // At the "all" end, section() clamps to 15, so applyValue sends 2015, the same id as
            // the last section.
            int section = section();
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2000 + section);
            }
            updateMessage();
        }

        private int section() {
            return Math.max(0, Math.min(15, (int) Math.round(value * 16.0D)));
        }

        // The slider's last step (16) stands for "all sections".
        private boolean isAll() {
            return (int) Math.round(value * 16.0D) >= 16;
        }

        private void setSection(int section) {
            if (isAll()) {
                // Once the slider is on "all", menu updates no longer move it; only the user can
                // leave that position.
                return;
            }
            double newValue = sectionToSliderValue(section);
            if (Math.abs(value - newValue) > 0.0001D) {
                value = newValue;
                updateMessage();
            }
        }
    }

    private static double imageToSliderValue(int image) {
        return Math.max(0, Math.min(49, image)) / 49.0D;
    }

    private static double sectionToSliderValue(int section) {
        // Dividing by 16 maps section 15 to 0.9375, which leaves 1.0 free for "all".
        return Math.max(0, Math.min(15, section)) / 16.0D;
    }
}
