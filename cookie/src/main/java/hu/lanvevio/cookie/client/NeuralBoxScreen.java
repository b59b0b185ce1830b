/*
 * Client screen for a block whose menu reports a numbered setup stage; each stage gets its own
 * controls and grid drawing. The grid is a 100-wide array read through the menu, shown through a
 * 64x42 cell window that the arrow buttons move. init builds the widgets for the current stage,
 * and containerTick calls it again whenever the menu's stage changes. Panel buttons send numeric
 * ids to the server as menu button clicks, and clicks on the grid send a PlaceNeuralCellPayload
 * with the chosen cell type and slider settings. From stage 3 on, the screen also asks the server
 * every other tick for fresh grid values.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.block.entity.NeuralBoxBlockEntity;
import hu.lanvevio.cookie.menu.NeuralBoxMenu;
import hu.lanvevio.cookie.network.PlaceNeuralCellPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class NeuralBoxScreen extends AbstractContainerScreen<NeuralBoxMenu> {
    /**
     * Pixel size of one grid cell; cells are filled one pixel short, so each keeps a one-pixel gap
     * on its right and bottom.
     */
    private static final int CELL = 5;
    /**
     * Visible columns; at CELL 5 the view is 320 pixels wide and 210 pixels tall.
     */
    private static final int VIEW_W = 64;
    private static final int VIEW_H = 42;
    /**
     * Grid origin relative to leftPos/topPos; the grid ends at x 14 + 320 = 334, so the panel at
     * PANEL_X 348 clears it.
     */
    private static final int GRID_X = 14;
    private static final int GRID_Y = 42;
    private static final int PANEL_X = 348;
    /**
     * Cell type sent with each grid click; the type buttons only change this local value, and 0 is
     * the erase type.
     */
    private int selectedCellType = 1;
    /**
     * Top-left column and row of the view; navigation clamps them to 36 and 58, so 36 + 64 and 58
     * + 42 both reach exactly 100, the grid's width and row count.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Stage the current widgets were built for; containerTick compares it with the menu's stage to
     * decide when to rebuild.
     */
    private int lastStage = -1;
    /**
     * Counts ticks only while the stage is 3 or higher, because of short-circuit evaluation in
     * containerTick.
     */
    private int refreshTicker;
    /**
     * Null whenever the current stage has no frequency controls; currentGroup and currentFrequency
     * then fall back to the menu's values.
     */
    private GroupSlider groupSlider;
    private FrequencySlider frequencySlider;

    public NeuralBoxScreen(NeuralBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 470;
        this.imageHeight = 324;
        // Moves the inventory label far below the 324-pixel panel; the renderLabels override here
        // does not draw it either.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // The stage is read once per build; widgets for another stage appear only after
        // containerTick sees a change and rebuilds.
        int stage = this.menu.setupStage();
        this.lastStage = stage;
        // Cleared before building so that a stage without sliders cannot keep reading a slider
        // from an earlier build.
        this.groupSlider = null;
        this.frequencySlider = null;
        if (stage == 0) {
            this.addRenderableWidget(Button.builder(Component.literal("Cable"), b -> this.selectedCellType = 1)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 58, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Input"), b -> this.selectedCellType = 2)
                    .bounds(this.leftPos + PANEL_X + 56, this.topPos + 58, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Output"), b -> this.selectedCellType = 3)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 80, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("InOut"), b -> this.selectedCellType = 4)
                    .bounds(this.leftPos + PANEL_X + 56, this.topPos + 80, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Erase"), b -> this.selectedCellType = 0)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 102, 52, 18).build());
            // Clear and Create Neural Network change nothing locally; they send ids 1 and 2 to the
            // server, and any stage change comes back through the menu.
            this.addRenderableWidget(Button.builder(Component.literal("Clear"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1))
                    .bounds(this.leftPos + PANEL_X + 56, this.topPos + 102, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Create Neural Network"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2))
                    .bounds(this.leftPos + PANEL_X - 10, this.topPos + 132, 126, 20).build());
            addFrequencyControls(156);
            addNavigationButtons(188);
            return;
        }
        if (stage == 1) {
            // Ids 12 and 13 lower and raise the input bit count, and 14 and 15 do the same for
            // output; the counts appear through the menu in renderLabels.
            addPair("Input bits", 12, 13, 82);
            addPair("Output bits", 14, 15, 106);
            this.addRenderableWidget(Button.builder(Component.literal("Next"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3))
                    .bounds(this.leftPos + PANEL_X, this.topPos + 138, 108, 20).build());
            return;
        }
        if (stage == 2) {
            // Topology stage: the input, output and neuron buttons select types 7, 8 and 9 rather
            // than 2 to 4, and cable stays type 1.
            this.addRenderableWidget(Button.builder(Component.literal("State Cable"), b -> this.selectedCellType = 1)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 58, 108, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Input"), b -> this.selectedCellType = 7)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 80, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Output"), b -> this.selectedCellType = 8)
                    .bounds(this.leftPos + PANEL_X + 56, this.topPos + 80, 52, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Neuron"), b -> this.selectedCellType = 9)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 102, 108, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Erase"), b -> this.selectedCellType = 0)
                    .bounds(this.leftPos + PANEL_X, this.topPos + 124, 108, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 4))
                    .bounds(this.leftPos + PANEL_X, this.topPos + 154, 108, 20).build());
            return;
        }
        // Peek stage offers only Back (id 6) and navigation; mouseClicked ignores grid clicks
        // here.
        if (stage == 4) {
            this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 6))
                    .bounds(this.leftPos + PANEL_X, this.topPos + 58, 108, 20).build());
            addNavigationButtons(92);
            return;
        }
        // Every other stage, including 3, gets the training layout. The type buttons sit 34 pixels
        // lower than in stage 0 to make room for the training labels drawn at y 36 to 60.
        this.addRenderableWidget(Button.builder(Component.literal("Cable"), b -> this.selectedCellType = 1)
                .bounds(this.leftPos + PANEL_X, this.topPos + 92, 52, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Input"), b -> this.selectedCellType = 2)
                .bounds(this.leftPos + PANEL_X + 56, this.topPos + 92, 52, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Output"), b -> this.selectedCellType = 3)
                .bounds(this.leftPos + PANEL_X, this.topPos + 114, 52, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("InOut"), b -> this.selectedCellType = 4)
                .bounds(this.leftPos + PANEL_X + 56, this.topPos + 114, 52, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Erase"), b -> this.selectedCellType = 0)
                .bounds(this.leftPos + PANEL_X, this.topPos + 136, 52, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Clear"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1))
                .bounds(this.leftPos + PANEL_X + 56, this.topPos + 136, 52, 18).build());
        addPair("Target", 23, 24, 166);
        this.addRenderableWidget(Button.builder(Component.literal("Train"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 20))
                .bounds(this.leftPos + PANEL_X, this.topPos + 190, 108, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("View Net"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 5))
                .bounds(this.leftPos + PANEL_X, this.topPos + 214, 108, 20).build());
        addFrequencyControls(238);
        addNavigationButtons(272);
    }

    /**
     * Sliders start at the menu's group and frequency. Moving one sends nothing; the value is read
     * only when a grid click builds the payload.
     */
    private void addFrequencyControls(int y) {
        this.groupSlider = this.addRenderableWidget(new GroupSlider(this.leftPos + PANEL_X, this.topPos + y, 108, 14, this.menu.group()));
        this.frequencySlider = this.addRenderableWidget(new FrequencySlider(this.leftPos + PANEL_X, this.topPos + y + 16, 108, 14, this.menu.frequency()));
    }

    /**
     * The left button carries the label plus " -" and sends minus; the right "+" button sends
     * plus.
     */
    private void addPair(String label, int minus, int plus, int y) {
        this.addRenderableWidget(Button.builder(Component.literal(label + " -"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, minus))
                .bounds(this.leftPos + PANEL_X, this.topPos + y, 52, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"), b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, plus))
                .bounds(this.leftPos + PANEL_X + 56, this.topPos + y, 52, 18).build());
    }

    private void addNavigationButtons(int y) {
        // Each press moves the view 8 cells, clamped to 0..36 horizontally and 0..58 vertically.
        this.addRenderableWidget(Button.builder(Component.literal("<"), b -> this.offsetX = Math.max(0, this.offsetX - 8))
                .bounds(this.leftPos + PANEL_X, this.topPos + y, 24, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), b -> this.offsetX = Math.min(36, this.offsetX + 8))
                .bounds(this.leftPos + PANEL_X + 28, this.topPos + y, 24, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("^"), b -> this.offsetY = Math.max(0, this.offsetY - 8))
                .bounds(this.leftPos + PANEL_X + 56, this.topPos + y, 24, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("v"), b -> this.offsetY = Math.min(58, this.offsetY + 8))
                .bounds(this.leftPos + PANEL_X + 84, this.topPos + y, 24, 18).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (this.menu.setupStage() != this.lastStage) {
            // rebuildWidgets clears the widgets and runs init again, which stores the new stage in
            // lastStage.
            this.rebuildWidgets();
        }
        // From the training stage on, ask the server for fresh grid values every other tick
        if (this.minecraft != null && this.minecraft.gameMode != null &&
                this.menu.setupStage() >= 3 && ++this.refreshTicker >= 2) {
            // Ticker counts 1, then 2, sends id 29 and resets, so a request goes out every second
            // tick.
            this.refreshTicker = 0;
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 29);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the screen background first, then the container (renderBg, widgets, labels), then
        // tooltips on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Dark outer frame, then the body panel inset by 8 pixels on every side.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xEE101418);
        graphics.fill(this.leftPos + 8, this.topPos + 8, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 8, 0xFF1E252C);
        int stage = this.menu.setupStage();
        // Bit selection shows the bit chooser instead of the grid.
        if (stage == 1) {
            this.renderBitChooser(graphics);
            return;
        }
        int gx = this.leftPos + GRID_X;
        int gy = this.topPos + GRID_Y;
        // Computed once per frame because it scans all 10000 cells; isStrongestNeuron then checks
        // each visible neuron against it.
        int[] strongestNeurons = strongestNeuronCells();
        graphics.fill(gx - 2, gy - 2, gx + VIEW_W * CELL + 2, gy + VIEW_H * CELL + 2, 0xFF090C10);
        for (int y = 0; y < VIEW_H; y++) {
            for (int x = 0; x < VIEW_W; x++) {
                // Row-major index with row width 100; for example, offset (8, 16) and view cell
                // (2, 3) give 19 * 100 + 10 = 1910.
                int index = (this.offsetY + y) * 100 + this.offsetX + x;
                int sx = gx + x * CELL;
                int sy = gy + y * CELL;
                int cell = this.menu.gridCell(index);
                graphics.fill(sx, sy, sx + CELL - 1, sy + CELL - 1, 0xFF151A20);
                // The top three neurons by influence are painted red instead of their usual
                // colorFor color.
                int color = cell == 9 && isStrongestNeuron(index, strongestNeurons)
                        ? 0xFFFF2A2A
                        : colorFor(cell, this.menu.gridValue(index), stage);
                // A color of 0 means an empty or unknown cell, so only the dark cell background
                // shows.
                if (color != 0) {
                    // Cables are drawn as two overlapping bars reaching the cell edges, so
                    // neighbouring cables touch. Other types get a 3x3 square inset by one pixel.
                    if (cell == 1) {
                        graphics.fill(sx, sy + 1, sx + CELL, sy + CELL - 1, color);
                        graphics.fill(sx + 1, sy, sx + CELL - 1, sy + CELL, color);
                    } else {
                        graphics.fill(sx + 1, sy + 1, sx + CELL - 1, sy + CELL - 1, color);
                    }
                }
                if (cell == 9) {
                    // Neurons get a cyan tick on the left edge and an orange one on the right, the
                    // same colors as unpowered state inputs and outputs.
                    graphics.fill(sx - 1, sy + 2, sx, sy + CELL - 2, 0xFF00D4FF);
                    graphics.fill(sx + CELL - 1, sy + 2, sx + CELL, sy + CELL - 2, 0xFFFF8C2A);
                }
            }
        }
        // The swatch shows the selected cell type above the type buttons, or below Done in stage 2,
        // whose bit labels fill the rows above. Stage 1 never
        // reaches it because of the early return above.
        if (stage != 4) {
            // Stage 0 draws the swatch at 46, above its buttons at 58, and stage 3 at 80, above
            // its buttons at 92. The erase type yields color 0, whose alpha is zero, so no bar is
            // visible.
            int selectedY = stage == 3 ? 80 : stage == 2 ? 178 : 46;
            graphics.fill(this.leftPos + PANEL_X, this.topPos + selectedY, this.leftPos + PANEL_X + 108, this.topPos + selectedY + 8, colorFor(this.selectedCellType, 0, stage));
        }
    }

    private void renderBitChooser(GuiGraphics graphics) {
        int gx = this.leftPos + GRID_X;
        int gy = this.topPos + GRID_Y;
        // Same area as the grid view, so the chooser replaces the grid exactly.
        int w = VIEW_W * CELL;
        int h = VIEW_H * CELL;
        graphics.fill(gx - 2, gy - 2, gx + w + 2, gy + h + 2, 0xFF090C10);
        graphics.fill(gx, gy, gx + w, gy + h, 0xFF151A20);
        // The two rows sit 56 and 112 pixels into the area. The labels at y 84 and 140 in
        // renderLabels therefore fall 14 pixels above each row.
        drawBitRow(graphics, gx + 22, gy + 56, this.menu.networkInputBits(), 0xFF00D4FF);
        drawBitRow(graphics, gx + 22, gy + 112, this.menu.networkOutputBits(), 0xFFFF8C2A);
    }

    private void drawBitRow(GuiGraphics graphics, int x, int y, int bits, int color) {
        // At least one and at most 20 squares; 20 squares at a 14-pixel pitch span 276 pixels and
        // start 22 in, so they fit the 320-pixel area.
        int count = Math.max(1, Math.min(20, bits));
        for (int i = 0; i < count; i++) {
            int sx = x + i * 14;
            graphics.fill(sx - 1, y - 1, sx + 10, y + 10, 0xFF090C10);
            graphics.fill(sx, y, sx + 9, y + 9, color);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xE8EEF5, false);
        int stage = this.menu.setupStage();
        graphics.drawString(this.font, stageName(stage), 14, 26, 0xDDE8F0, false);
        // Stage 3 skips these lines because it prints the binary input and target at nearly the
        // same spot.
        if (stage >= 1 && stage != 3) {
            graphics.drawString(this.font, "Input " + this.menu.networkInputBits() + "b", PANEL_X, 40, 0xDDE8F0, false);
            graphics.drawString(this.font, "Output " + this.menu.networkOutputBits() + "b", PANEL_X, 52, 0xDDE8F0, false);
        }
        if (stage == 1) {
            graphics.drawString(this.font, "Input bits", 36, 84, 0xDDE8F0, false);
            graphics.drawString(this.font, "Output bits", 36, 140, 0xDDE8F0, false);
        } else if (stage == 2) {
            graphics.drawString(this.font, "Draw topology", PANEL_X, 142, 0xDDE8F0, false);
        } else if (stage == 3) {
            // binary prints least significant bit first, padded or cut to the bit count.
            graphics.drawString(this.font, "Input " + binary(this.menu.trainingInput(), this.menu.networkInputBits()), PANEL_X, 36, 0xDDE8F0, false);
            graphics.drawString(this.font, "Target " + binary(this.menu.trainingTarget(), this.menu.networkOutputBits()), PANEL_X, 48, 0xDDE8F0, false);
            graphics.drawString(this.font, "Target value " + this.menu.trainingTarget(), PANEL_X, 60, 0xDDE8F0, false);
        } else if (stage == 4) {
            graphics.drawString(this.font, "Network peek", PANEL_X, 28, 0xDDE8F0, false);
            graphics.drawString(this.font, "Red = stronger", PANEL_X, 82, 0xDDE8F0, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int gx = this.leftPos + GRID_X;
        int gy = this.topPos + GRID_Y;
        int stage = this.menu.setupStage();
        // Only clicks inside the visible grid are handled here; anything else goes to the widgets
        // through super.
        if (mouseX >= gx && mouseY >= gy && mouseX < gx + VIEW_W * CELL && mouseY < gy + VIEW_H * CELL) {
            // Pixel offset divided by CELL gives the view cell; for example, 37 pixels in is cell
            // 7, and offsetX is then added.
            int x = this.offsetX + (int) ((mouseX - gx) / CELL);
            int y = this.offsetY + (int) ((mouseY - gy) / CELL);
            int index = y * 100 + x;
            // Stages 0, 2 and 3 place or erase cells; stage 1 and any stage above 4 pass the click
            // to super.
            if (stage == 0 || stage == 2 || stage == 3) {
                // The server receives the block position, grid index, selected type, current group
                // and frequency, and the menu's selected bit.
                PacketDistributor.sendToServer(new PlaceNeuralCellPayload(this.menu.blockPos(), index, this.selectedCellType, this.currentGroup(), this.currentFrequency(), this.menu.selectedBit()));
                return true;
            }
            if (stage == 4) {
                // The click is consumed so that peeking at the network cannot edit it.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int currentGroup() {
        // Uses the live slider when one exists, otherwise the last value the menu reported.
        return this.groupSlider == null ? this.menu.group() : this.groupSlider.group();
    }

    private int currentFrequency() {
        return this.frequencySlider == null ? this.menu.frequency() : this.frequencySlider.frequency();
    }

    private static String stageName(int stage) {
        return switch (stage) {
            case 1 -> "Choose input/output bits";
            case 2 -> "Draw neural topology";
            case 3 -> "Set target and train";
            case 4 -> "Network peek";
            // Covers stage 0 and any stage number not listed.
            default -> "No neural network";
        };
    }

    /**
     * Bit i of value becomes character i, so value 6 with 4 bits gives "0110".
     */
    private static String binary(int value, int bits) {
        int count = Math.max(1, Math.min(20, bits));
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append((value & (1 << i)) == 0 ? '0' : '1');
        }
        return builder.toString();
    }

    private static int colorFor(int cell, int value, int stage) {
        return switch (cell) {
            // Cables are purple in the topology and peek stages and red elsewhere, lighter when
            // their value is positive.
            case 1 -> stage == 2 || stage == 4
                    ? (value > 0 ? 0xFFFF4AFF : 0xFFB044FF)
                    : (value > 0 ? 0xFFFFD0D0 : 0xFF8A1515);
            case 2 -> 0xFF35A7FF;
            case 3 -> 0xFFFFD166;
            case 4 -> 0xFF41F07A;
            case 5 -> 0xFFFF5AF7;
            case 6 -> 0xFF552466;
            // The state input and output colors come from decoding the cell value and are brighter
            // when powered.
            case 7 -> NeuralBoxBlockEntity.decodeStateInputPowered(value) ? 0xFF7DFFFF : 0xFF00D4FF;
            case 8 -> NeuralBoxBlockEntity.decodeStateOutputPowered(value) ? 0xFFFFFF4A : 0xFFFF8C2A;
            case 9 -> 0xFFFFD84A;
            case 10 -> 0xFFFFFFFF;
            // Type 0 and unknown types give 0, which renderBg treats as nothing to draw.
            default -> 0;
        };
    }

    // Indices of the three neurons with the highest positive influence, -1 for unused slots
    private int[] strongestNeuronCells() {
        int[] cells = new int[]{-1, -1, -1};
        int[] scores = new int[cells.length];
        // Every cell is scanned, not just the visible ones, so highlights do not depend on the
        // view.
        for (int index = 0; index < 10000; index++) {
            if (this.menu.gridCell(index) != 9) {
                continue;
            }
            int influence = NeuralBoxBlockEntity.decodeNeuronInfluence(this.menu.gridValue(index));
            // Scores start at 0, so only positive influence can rank.
            if (influence <= 0) {
                continue;
            }
            // Insertion into a sorted top three; a strict comparison keeps the earlier index on
            // ties. For influences 5, 9, 5, 7 at cells a, b, c, d the ranking goes [a], [b, a],
            // [b, a, c], then [b, d, a].
            for (int rank = 0; rank < cells.length; rank++) {
                if (influence > scores[rank]) {
                    // Shifts lower entries down one place, dropping the third.
                    for (int move = cells.length - 1; move > rank; move--) {
                        cells[move] = cells[move - 1];
                        scores[move] = scores[move - 1];
                    }
                    cells[rank] = index;
                    scores[rank] = influence;
                    break;
                }
            }
        }
        return cells;
    }

    private static boolean isStrongestNeuron(int index, int[] strongestNeurons) {
        // Unused slots hold -1, which no grid index matches.
        for (int strongest : strongestNeurons) {
            if (strongest == index) {
                return true;
            }
        }
        return false;
    }

    private class GroupSlider extends AbstractSliderButton {
        GroupSlider(int x, int y, int width, int height, int group) {
            // Maps groups 1..50 onto a slider value 0..1 in 49 steps; for example, group 25 gives
            // 24/49.
            super(x, y, width, height, Component.empty(), (Math.max(1, Math.min(50, group)) - 1) / 49.0);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Group " + this.group()));
        }

        @Override
        protected void applyValue() {
            // Moving the slider only updates its label; the group reaches the server only with the
            // next grid click.
            this.updateMessage();
        }

        private int group() {
            // Inverse of the constructor mapping: 24/49 * 49 rounds to 24, plus 1 gives 25,
            // clamped to 1..50.
            return Math.max(1, Math.min(50, (int) Math.round(this.value * 49.0) + 1));
        }

        private void setGroup(int group) {
            // Same clamp and mapping as the constructor, followed by a label refresh.
            this.value = (Math.max(1, Math.min(50, group)) - 1) / 49.0;
            this.updateMessage();
        }
    }

    private class FrequencySlider extends AbstractSliderButton {
        FrequencySlider(int x, int y, int width, int height, int frequency) {
            // Frequencies 1..100 map onto 0..1 in 99 steps; 100 gives 1.0 and 1 gives 0.
            super(x, y, width, height, Component.empty(), (Math.max(1, Math.min(100, frequency)) - 1) / 99.0);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Freq " + this.frequency()));
        }

        @Override
        protected void applyValue() {
            this.updateMessage();
        }

        private int frequency() {
            // Rounding absorbs floating-point drift, so a slider value of 1.0 returns exactly 100.
            return Math.max(1, Math.min(100, (int) Math.round(this.value * 99.0) + 1));
        }

        private void setFrequency(int frequency) {
            // Clamps out-of-range input, so 0 sets the slider to 1 and 150 sets it to 100.
            this.value = (Math.max(1, Math.min(100, frequency)) - 1) / 99.0;
            this.updateMessage();
        }
    }
}
