/*
 * Client screen for a speaker block's menu, where the player picks a layer, steps codes, records
 * audio and sends it to the server. Every control except Record calls handleInventoryButtonClick
 * with a numeric id: 2 to 7 for the buttons and 1000 plus the layer for the slider. Displayed
 * values are read back from the menu each frame. A recording is started and stopped by
 * toggleRecording, or stopped by onClose. When it stops, sendRecording ships the bytes to the
 * server in chunks tagged with the block position.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.menu.SpeakerMenu;
import hu.lanvevio.cookie.network.SetSpeakerRecordingPayload;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class SpeakerScreen extends AbstractContainerScreen<SpeakerMenu> {
    /**
     * Static, so upload sequence numbers keep increasing across every speaker screen opened in
     * this client session.
     */
    private static int nextUploadSequence;
    private LayerSlider layerSlider;

    public SpeakerScreen(SpeakerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 230;
        this.imageHeight = 170;
        // Places the inventory label far outside the 170-pixel-high panel, so it is never drawn
        // inside it.
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        // The slider starts at the menu's current layer; containerTick keeps it in sync with the
        // menu after that.
        this.layerSlider = this.addRenderableWidget(new LayerSlider(this.leftPos + 24, this.topPos + 42, 142, 18, this.menu.selectedSound()));

        this.addRenderableWidget(Button.builder(Component.literal("<"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2))
            .bounds(this.leftPos + 172, this.topPos + 42, 22, 18)
            .build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3))
            .bounds(this.leftPos + 198, this.topPos + 42, 22, 18)
            .build());

        this.addRenderableWidget(Button.builder(Component.literal("- Code"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 4))
            .bounds(this.leftPos + 24, this.topPos + 86, 68, 18)
            .build());
        this.addRenderableWidget(Button.builder(Component.literal("+ Code"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 5))
            .bounds(this.leftPos + 98, this.topPos + 86, 68, 18)
            .build());

        this.addRenderableWidget(Button.builder(Component.literal("- Rec"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 6))
            .bounds(this.leftPos + 24, this.topPos + 122, 68, 18)
            .build());
        this.addRenderableWidget(Button.builder(Component.literal("+ Rec"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 7))
            .bounds(this.leftPos + 98, this.topPos + 122, 68, 18)
            .build());

        this.addRenderableWidget(Button.builder(Component.literal("Record"), button -> this.toggleRecording())
            .bounds(this.leftPos + 172, this.topPos + 122, 48, 18)
            .build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Called on each container tick while the screen is open.
        ClientAudioCapture.pump();
        // The menu's layer is not applied while the player hovers or focuses the slider, so a drag
        // in progress is not pulled back to the server's value.
        if (this.layerSlider != null && !this.layerSlider.isHoveredOrFocused()) {
            this.layerSlider.setLayer(this.menu.selectedSound());
        }
    }

    @Override
    public void onClose() {
        // A recording still running when the screen closes is stopped and uploaded first, so the
        // audio captured so far is still sent.
        if (ClientAudioCapture.isRecording()) {
            byte[] pcm = ClientAudioCapture.stop();
            if (pcm.length > 0) {
                this.sendRecording(pcm);
            }
        }
        super.onClose();
    }

    private void toggleRecording() {
        if (ClientAudioCapture.isRecording()) {
            byte[] pcm = ClientAudioCapture.stop();
            if (pcm.length > 0) {
                this.sendRecording(pcm);
            }
        } else {
            ClientAudioCapture.start();
        }
    }

    // Splits the recording into 24000-byte chunks sharing one upload sequence number.
    private void sendRecording(byte[] pcm) {
        // Post-increment: the first upload uses 0, the next uses 1, and so on.
        int sequence = nextUploadSequence++;
        // Ceiling division: for 50000 bytes, (50000 + 23999) / 24000 = 3 chunks of 24000, 24000
        // and 2000 bytes. Math.max makes an empty array still produce one empty chunk.
        int totalChunks = Math.max(1, (pcm.length + 24000 - 1) / 24000);
        for (int index = 0; index < totalChunks; index++) {
            int start = index * 24000;
            int length = Math.min(24000, pcm.length - start);
            byte[] chunk = Arrays.copyOfRange(pcm, start, start + length);
            PacketDistributor.sendToServer(new SetSpeakerRecordingPayload(this.menu.blockPos(), sequence, index, totalChunks, chunk));
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background, then the widgets and slots, then the tooltip, so the tooltip ends
        // up on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xEE101418);
        // Inner panel inset by 8 pixels on every side, drawn over the outer frame.
        guiGraphics.fill(this.leftPos + 8, this.topPos + 8, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 8, 0xFF1E252C);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xE8EEF5, false);
        // The layer is shown 1-based. The fixed 50 matches the slider's range of 0 to 49.
        guiGraphics.drawString(this.font, "Layer " + (this.menu.selectedSound() + 1) + "/" + this.menu.soundCount() + " / 50", 24, 68, 0xDDE8F0, false);
        guiGraphics.drawString(this.font, "Code " + this.menu.soundCode() + " (" + binary(this.menu.soundCode(), 6) + ")", 24, 108, 0xDDE8F0, false);
        guiGraphics.drawString(this.font, "Input " + this.menu.currentCode() + " (" + binary(this.menu.currentCode(), 6) + ")", 118, 108, 0xDDE8F0, false);
        guiGraphics.drawString(this.font, "Recorded " + soundName(this.menu.soundVariant()), 24, 146, 0xDDE8F0, false);
        // The label turns red while a recording is running.
        guiGraphics.drawString(this.font, ClientAudioCapture.isRecording() ? "REC" : "Idle", 174, 146, ClientAudioCapture.isRecording() ? 0xFFFF5555 : 0xDDE8F0, false);
        guiGraphics.drawString(this.font, "Pulse once to play, pulse again to stop.", 24, 158, 0xAFC0CC, false);
    }

    private static String binary(int value, int bits) {
        // Width is clamped to 1 to 8. Longer values keep only their lowest bits: 70 (1000110) at
        // width 6 gives "000110", and -1 gives "111111". Shorter values are left-padded: 5 gives
        // "000101".
        int width = Math.max(1, Math.min(8, bits));
        String text = Integer.toBinaryString(value);
        if (text.length() > width) {
            return text.substring(text.length() - width);
        }
        return "0".repeat(width - text.length()) + text;
    }

    private static String soundName(int variant) {
        // Variant 0, and any value other than 1 to 7, is shown as Harp.
        return switch (variant) {
            case 1 -> "Bass";
            case 2 -> "Bell";
            case 3 -> "Chime";
            case 4 -> "Flute";
            case 5 -> "Guitar";
            case 6 -> "Pling";
            case 7 -> "Xylo";
            default -> "Harp";
        };
    }

    private class LayerSlider extends AbstractSliderButton {
        LayerSlider(int x, int y, int width, int height, int layer) {
            super(x, y, width, height, Component.empty(), layerToSliderValue(layer));
            // Needed because the superclass constructor is given an empty message.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Layer: " + (this.layer() + 1)));
        }

        @Override
        protected void applyValue() {
            int layer = this.layer();
            if (SpeakerScreen.this.minecraft != null && SpeakerScreen.this.minecraft.gameMode != null) {
                // Sends the selected layer as button id 1000 plus the layer, so layer 0 is sent as
                // 1000 and layer 49 as 1049.
                SpeakerScreen.this.minecraft.gameMode.handleInventoryButtonClick(SpeakerScreen.this.menu.containerId, 1000 + layer);
            }
            this.updateMessage();
        }

        private int layer() {
            // Maps the slider value from 0 to 1 onto layers 0 to 49 by rounding. For example, 0.5
            // gives round(24.5) = 25, which is labelled "Layer: 26".
            return Math.max(0, Math.min(49, (int) Math.round(this.value * 49.0D)));
        }

        private void setLayer(int layer) {
            double newValue = layerToSliderValue(layer);
            if (Math.abs(this.value - newValue) > 0.0001D) {
                // Assigns the field directly rather than going through applyValue, so syncing from
                // the menu sends no button click back to the server. The message is only rebuilt
                // when the value actually changes.
                this.value = newValue;
                this.updateMessage();
            }
        }
    }

    private static double layerToSliderValue(int layer) {
        // Clamps the layer before scaling: 60 gives 1.0, -3 gives 0.0 and 24 gives about 0.49.
        return Math.max(0, Math.min(49, layer)) / 49.0D;
    }
}
