/*
 * Paged picker that lists saved blueprint names as buttons, eight per page, and sends the chosen
 * name with the hand flag to the server. The paging buttons change the page field and rebuild all
 * widgets. Render draws the backdrop, hint and page counter beneath them using the same box
 * geometry. Picking a name sends one payload and closes the screen, and the game keeps running
 * while it is open.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.network.SelectBlueprintPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class BlueprintLibraryScreen extends Screen {
    private static final int PAGE_SIZE = 8;
    private final boolean mainHand;
    private final List<String> names;
    private int page;

    public BlueprintLibraryScreen(boolean mainHand, List<String> names) {
        super(Component.literal("Blueprint Library"));
        this.mainHand = mainHand;
        // Copied into an immutable list, so later changes to the caller's list cannot shift the
        // indexes behind the buttons.
        this.names = List.copyOf(names);
    }

    @Override
    protected void init() {
        rebuildButtons();
    }

    private void rebuildButtons() {
        // Clearing first makes a page change replace the old buttons instead of stacking new ones
        // on top.
        clearWidgets();
        int boxWidth = Math.min(420, this.width - 32);
        int x = (this.width - boxWidth) / 2;
        // The box is centred on a 220-pixel height but never starts above 24. Render repeats this
        // formula so the buttons line up with the drawn panel.
        int y = Math.max(24, (this.height - 220) / 2);
        int start = page * PAGE_SIZE;
        // Example: with 19 names, page 2 gives start 16 and end 19, so the last page shows three
        // rows.
        int end = Math.min(names.size(), start + PAGE_SIZE);
        for (int index = start; index < end; index++) {
            String fileName = names.get(index);
            int row = index - start;
            // The lambda captures this row's file name, so each button selects its own entry. The
            // label is cut to 42 characters.
            addRenderableWidget(Button.builder(Component.literal(trim(fileName, 42)), button -> select(fileName))
                    .bounds(x + 16, y + 46 + row * 22, boxWidth - 32, 20)
                    .build());
        }
        Button previous = addRenderableWidget(
                Button.builder(Component.literal("<"), button -> {
                    // Clamped and then rebuilt so the rows and both active flags match the new
                    // page.
                    page = Math.max(0, page - 1);
                    rebuildButtons();
                }).bounds(x + 16, y + 226, 42, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(
                Button.builder(Component.literal(">"), button -> {
                    page = Math.min(maxPage(), page + 1);
                    rebuildButtons();
                }).bounds(x + boxWidth - 58, y + 226, 42, 20).build());
        next.active = page < maxPage();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x66000000);
        int boxWidth = Math.min(420, this.width - 32);
        int boxHeight = 260;
        int x = (this.width - boxWidth) / 2;
        int y = Math.max(24, (this.height - 220) / 2);
        graphics.fill(x, y, x + boxWidth, y + boxHeight, 0xEE101418);
        graphics.fill(x + 4, y + 4, x + boxWidth - 4, y + boxHeight - 4, 0xFF1E252C);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, y + 14, 0xE8EEF5);
        Component hint = names.isEmpty()
                ? Component.literal("No saved blueprints yet. Right click air to save one.")
                : Component.literal("Choose a saved blueprint for this item");
        graphics.drawCenteredString(this.font, hint, this.width / 2, y + 30, 0xFFFFD166);
        graphics.drawCenteredString(this.font, Component.literal("Page " + (page + 1) + "/" + (maxPage() + 1)),
                this.width / 2, y + 231, 0xFFBFC9D4);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void select(String fileName) {
        PacketDistributor.sendToServer(new SelectBlueprintPayload(mainHand, fileName));
        onClose();
    }

    private int maxPage() {
        // This is the last zero-based page index. With 16 names it is 15/8 = 1, and with 17 names
        // it is 2. An empty list gives -1/8, which truncates to 0, and max keeps the result at
        // least 0.
        return Math.max(0, (names.size() - 1) / PAGE_SIZE);
    }

    private static String trim(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        // Example: a 50-character name with max 42 keeps 39 characters plus three dots, 42 in
        // total.
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running behind the screen.
        return false;
    }
}
