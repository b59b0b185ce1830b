/*
 * Client screen for editing a circuit grid of ten layers of 32×18 cells, one layer at a time, with
 * a local preview of how signal spreads. Clicking a cell writes the chosen tool into local arrays
 * at once and sends a PlaceCircuitCellPayload; the other controls send menu button ids through
 * handleInventoryButtonClick. Each frame renderBg merges the menu's server grid into the local
 * arrays, keeping cells with a pending local edit, runs the flood-fill and gate-evaluation
 * preview, then draws cells, connections, markers and labels. Menu grid data is used only while
 * its synced layer matches the viewed one.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;
import hu.lanvevio.cookie.logic.LogicGate;
import hu.lanvevio.cookie.menu.CircuitBoxMenu;
import hu.lanvevio.cookie.network.PlaceCircuitCellPayload;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class CircuitBoxScreen extends AbstractContainerScreen<CircuitBoxMenu> {
    /**
     * Pixel pitch of one grid cell; the 32×18 grid is drawn as 192×108 pixels.
     */
    private static final int CELL = 6;
    /**
     * Cap on propagate-then-evaluate rounds in calculateVisualPoweredGrid; a circuit that keeps
     * changing is shown as it stands after the sixth round.
     */
    private static final int MAX_VISUAL_PASSES = 6;
    /**
     * Panel-relative x positions of the button columns; renderLabels draws the column headings at
     * the same offsets.
     */
    private static final int PARTS_X = 216;
    private static final int GATES_X = 274;
    private static final int DIODES_X = 318;
    private static final int LAYERS_X = 354;
    private static final int BITS_X = 414;
    /**
     * Above this many labelled cells on the shown layer, per-cell text is skipped and only colors
     * and side markers are drawn.
     */
    private static final int FAST_LABEL_THRESHOLD = 80;

    // Cell types: 0 empty, 1 block, 2 cable, 3 input, 4 output, 5 gate, 6 layer via, 7 BCD,
    // 8 monitor input, 9 speaker input, 10 monitor section, 11 in/out port, 12 number decoder, 13 redstone input.
    private int selectedCellType = 2;
    /**
     * Gate index stored as the value of placed gate cells and sent in the placement payload.
     */
    private int selectedGateIndex;
    /**
     * Layer shown and edited, 0–9; shown to the player as 1–10.
     */
    private int selectedLayer;
    // 10 layers of 32x18 cells each.
    private final int[] localGrid = new int[5760];
    /**
     * Local copies of cell type, value and group for all 5760 cells, indexed layer*576 + y*32 + x;
     * layer 2, x 5, y 3 is 1152 + 96 + 5 = 1253.
     */
    private final int[] localGridValue = new int[5760];
    private final int[] localGridGroup = new int[5760];
    /**
     * Preview results: visualPoweredGrid marks cells drawn as carrying signal and
     * visualGateOutputGrid holds the final gate and BCD outputs; the Next and Work arrays hold one
     * propagation round's results.
     */
    private final boolean[] visualPoweredGrid = new boolean[5760];
    private final boolean[] visualGateOutputGrid = new boolean[5760];
    private final boolean[] visualNextPoweredGrid = new boolean[5760];
    private final boolean[] visualNextGateOutputGrid = new boolean[5760];
    private final boolean[] visualWorkGateOutputGrid = new boolean[5760];
    /**
     * True while a local edit waits for the server to report the same cell;
     * refreshLocalGridFromMenu leaves such cells alone.
     */
    private final boolean[] localOverride = new boolean[5760];
    /**
     * Breadth-first queue of cell indices for buildVisualSignalGrid.
     */
    private final int[] visualQueue = new int[5760];
    private FrequencySlider frequencySlider;
    private GroupSlider groupSlider;
    private RedstoneSignalSlider redstoneSignalSlider;
    private LayerSlider layerSlider;
    /**
     * Screen ticks since the selected layer was last requested.
     */
    private int layerRefreshTicks;

    public CircuitBoxScreen(CircuitBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 502;
        this.imageHeight = 244;
        // Puts the inventory label far below the 244-pixel panel so it is not seen.
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        // Group and frequency sliders start from the menu's values;
        // updateFrequencySliderVisibility hides them until a port tool is chosen.
        this.groupSlider = addRenderableWidget(new GroupSlider(
            this.leftPos + 86,
            this.topPos + 8,
            122,
            18,
            this.menu.group()
        ));
        // Channel 0, so its slider sends ids 2000–2099.
        this.frequencySlider = addRenderableWidget(new FrequencySlider(
            this.leftPos + 86,
            this.topPos + 28,
            122,
            18,
            "Port freq",
            this.menu.frequency(),
            0
        ));
        // Strength slider for RFIn cells, placed below the RFIn button.
        this.redstoneSignalSlider = addRenderableWidget(new RedstoneSignalSlider(
            this.leftPos + LAYERS_X,
            this.topPos + 192,
            58,
            18
        ));
        // Changing this slider switches the viewed layer locally and asks the menu for it.
        this.layerSlider = addRenderableWidget(new LayerSlider(this.leftPos + LAYERS_X, this.topPos + 58, 58, 18));
        updateFrequencySliderVisibility();
        // Clear and the other non-tool actions only send a menu button id; the menu on the server
        // side decides what each id does.
        addRenderableWidget(Button.builder(Component.literal("Clear"), button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 13))
            .bounds(this.leftPos + BITS_X + 46, this.topPos + 218, 42, 18)
            .build());
        int leftColumn = this.leftPos + PARTS_X;
        // Tool buttons change selectedCellType locally; nothing is sent until a grid cell is
        // clicked.
        addRenderableWidget(Button.builder(Component.literal("Cable"), button -> selectTool(2))
            .bounds(leftColumn, this.topPos + 52, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Block"), button -> selectTool(1))
            .bounds(leftColumn, this.topPos + 72, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Input"), button -> selectTool(3))
            .bounds(leftColumn, this.topPos + 92, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Output"), button -> selectTool(4))
            .bounds(leftColumn, this.topPos + 112, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("InOut"), button -> selectTool(11))
            .bounds(leftColumn, this.topPos + 132, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Layer"), button -> selectTool(6))
            .bounds(leftColumn, this.topPos + 152, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("BCD"), button -> selectTool(7))
            .bounds(leftColumn, this.topPos + 172, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("MonIn"), button -> selectTool(8))
            .bounds(leftColumn, this.topPos + 192, 58, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("SpkIn"), button -> selectTool(9))
            .bounds(leftColumn, this.topPos + 212, 58, 18)
            .build());
        // RFIn places cell type 13, the only tool that also uses the signal slider.
        addRenderableWidget(Button.builder(Component.literal("RFIn"), button -> selectTool(13))
            .bounds(this.leftPos + LAYERS_X, this.topPos + 172, 58, 18)
            .build());
        // Erase is tool 0: a click stores an empty cell with value and group 0.
        addRenderableWidget(Button.builder(Component.literal("Erase"), button -> selectTool(0))
            .bounds(this.leftPos + BITS_X, this.topPos + 218, 42, 18)
            .build());

        int gatesColumn = this.leftPos + GATES_X;
        // Gate buttons set the gate locally and also send their own menu id: 30–36, 41 and 42 for
        // gates, 37–40 for diodes.
        addRenderableWidget(Button.builder(Component.literal("AND"), button -> selectGate(0, 30))
            .bounds(gatesColumn, this.topPos + 52, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("OR"), button -> selectGate(1, 31))
            .bounds(gatesColumn, this.topPos + 72, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("NOT"), button -> selectGate(2, 32))
            .bounds(gatesColumn, this.topPos + 92, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("XOR"), button -> selectGate(3, 33))
            .bounds(gatesColumn, this.topPos + 112, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("NAND"), button -> selectGate(4, 34))
            .bounds(gatesColumn, this.topPos + 132, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("NOR"), button -> selectGate(5, 35))
            .bounds(gatesColumn, this.topPos + 152, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("MEM"), button -> selectGate(6, 36))
            .bounds(gatesColumn, this.topPos + 172, 42, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("DEL"), button -> selectGate(11, 41))
            .bounds(gatesColumn, this.topPos + 192, 42, 18)
            .build());
        this.addRenderableWidget(Button.builder(Component.literal("NEU"), button -> selectGate(12, 42))
            .bounds(this.leftPos + GATES_X, this.topPos + 212, 42, 18)
            .build());

        // These buttons send ids 60/61, 64/66, 71/72 and 65; their results come back through menu
        // values that renderLabels draws.
        this.addRenderableWidget(Button.builder(Component.literal("W-"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            60
        )).bounds(this.leftPos + DIODES_X, this.topPos + 52, 17, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("W+"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            61
        )).bounds(this.leftPos + DIODES_X + 18, this.topPos + 52, 17, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Y-"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            64
        )).bounds(this.leftPos + LAYERS_X, this.topPos + 72, 27, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Y+"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            66
        )).bounds(this.leftPos + LAYERS_X + 30, this.topPos + 72, 27, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("O-"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            71
        )).bounds(this.leftPos + LAYERS_X, this.topPos + 112, 27, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("O+"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            72
        )).bounds(this.leftPos + LAYERS_X + 30, this.topPos + 112, 27, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Train"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId,
            65
        )).bounds(this.leftPos + LAYERS_X, this.topPos + 92, 58, 18).build());

        int layerColumn = this.leftPos + LAYERS_X;
        addRenderableWidget(Button.builder(
                Component.literal("L-"),
                button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 73)
            )
            .bounds(layerColumn, this.topPos + 132, 27, 18)
            .build());
        addRenderableWidget(Button.builder(
                Component.literal("L+"),
                button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 74)
            )
            .bounds(layerColumn + 30, this.topPos + 132, 27, 18)
            .build());
        // NumD is a tool rather than a menu action: it places cell type 12.
        addRenderableWidget(Button.builder(
                Component.literal("NumD"),
                button -> selectTool(12)
            )
            .bounds(layerColumn, this.topPos + 152, 58, 18)
            .build());

        int diodesColumn = this.leftPos + DIODES_X;
        addRenderableWidget(Button.builder(Component.literal("D>"), button -> selectGate(7, 37))
            .bounds(diodesColumn, this.topPos + 172, 34, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("D<"), button -> selectGate(8, 38))
            .bounds(diodesColumn, this.topPos + 132, 34, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Dv"), button -> selectGate(9, 39))
            .bounds(diodesColumn, this.topPos + 192, 34, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("D^"), button -> selectGate(10, 40))
            .bounds(diodesColumn, this.topPos + 152, 34, 18)
            .build());

        // Twelve bit-count buttons in two columns of six: 1b–6b on the left, 7b–12b on the right,
        // rows 18 pixels apart.
        for (int bits = 1; bits <= 12; bits++) {
            final int selectedBits = bits;
            final int column = bits <= 6 ? 0 : 1;
            final int row = bits <= 6 ? bits - 1 : bits - 7;
            // 1b–8b send 50–57 and 9b–12b send 75–78; using 49 + bits for all twelve would give
            // 58–61 and land on the W- and W+ ids 60 and 61.
            int buttonId = bits <= 8
                ? 49 + selectedBits
                : 66 + selectedBits;
            addRenderableWidget(Button.builder(
                    Component.literal(bits + "b"),
                    button -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId)
                )
                .bounds(this.leftPos + BITS_X + column * 42, this.topPos + 52 + row * 18, 36, 17)
                .build());
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Follows the menu's group only while the player is neither hovering nor focusing the
        // slider, so a drag in progress is not pulled back.
        if (this.groupSlider != null && !this.groupSlider.isHoveredOrFocused()) {
            this.groupSlider.setGroup(this.menu.group());
        }
        // Every third screen tick re-sends 3000 + selectedLayer, the same id LayerSlider sends
        // when the layer changes.
        layerRefreshTicks++;
        if (layerRefreshTicks >= 3 && this.minecraft != null && this.minecraft.gameMode != null) {
            layerRefreshTicks = 0;
            this.minecraft.gameMode.handleInventoryButtonClick(
                this.menu.containerId,
                3000 + selectedLayer
            );
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Dark outer panel with an inset background 8 pixels in.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xEE101418);
        graphics.fill(this.leftPos + 8, this.topPos + 8, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 8, 0xFF1E252C);

        int gridX = this.leftPos + 18;
        int gridY = this.topPos + 58;
        int gridWidth = 32 * CELL;
        int gridHeight = 18 * CELL;
        // Frame two pixels wider than the grid on every side.
        graphics.fill(gridX - 2, gridY - 2, gridX + gridWidth + 2, gridY + gridHeight + 2, 0xFF0A0D10);
        // Order matters: the local grid is refreshed from the menu first, the preview is computed
        // from it second, and cells are drawn last.
        refreshLocalGridFromMenu();
        calculateVisualPoweredGrid();
        // Label count is checked once per frame, not per cell.
        boolean fastLabels = visibleLabelCount() > FAST_LABEL_THRESHOLD;

        for (int y = 0; y < 18; y++) {
            for (int x = 0; x < 32; x++) {
                // Only the selected layer is drawn; each cell has a 5×5 background on a 6-pixel
                // pitch, leaving a one-pixel gap.
                int index = visibleIndex(x, y);
                int px = gridX + x * CELL;
                int py = gridY + y * CELL;
                graphics.fill(px, py, px + CELL - 1, py + CELL - 1, 0xFF151A20);

                // Red if either the server or the local preview says the cell is powered;
                // otherwise the type color. Types whose color is 0 get no dot and no connection
                // arms.
                int color = (this.menu.gridPowered(index) || this.visualPoweredGrid[index]) ? 0xFFFF2424 : colorFor(localGrid[index]);
                if (color != 0) {
                    // With CELL 6 this is a one-pixel center dot; the arms from drawConnections
                    // reach out from it.
                    graphics.fill(px + 2, py + 2, px + CELL - 3, py + CELL - 3, color);
                    drawConnections(graphics, x, y, px, py, color);
                }
                int cell = localGrid[index];
                int value = localGridValue[index];
                // Gate and number-decoder cells always get side markers; their text, like all
                // other text, is dropped in fast-label mode.
                if (cell == 5) {
                    if (!fastLabels) {
                        graphics.drawString(this.font, gateShortName(value), px + 1, py, 0xFFFFFFFF, false);
                    }
                    drawGateMarkers(graphics, value, px, py);
                } else if (cell == 12) {
                    if (!fastLabels) {
                        graphics.drawString(this.font, numberDecodeShortName(value), px + 1, py, 0xFFFFFFFF, false);
                    }
                    drawNumberDecodeMarkers(graphics, value, px, py);
                } else if (!fastLabels) {
                    // Ports show their frequency only when above 0; RFIn cells show the signal
                    // strength from their packed value as one hex digit.
                    if ((cell == 3
                        || cell == 4
                        || cell == 11
                        || cell == 13) && value > 0) {
                        graphics.drawString(this.font, cell == 13
                            ? compactNumber(redstoneSignalFromMeta(value))
                            : portShortName(value), px + 1, py, 0xFFFFFFFF, false);
                    } else if (cell == 7) {
                        graphics.drawString(this.font, componentShortName(value, "D"), px + 1, py, 0xFFFFFFFF, false);
                    } else if (cell == 8) {
                        // MonIn cells read Q or M depending on which input role their value
                        // carries.
                        graphics.drawString(
                            this.font,
                            componentShortName(value, CircuitBoxBlockEntity.isMonitorSectionInputMeta(value) ? "Q" : "M"),
                            px + 1,
                            py,
                            0xFFFFFFFF,
                            false
                        );
                    } else if (cell == 10) {
                        graphics.drawString(this.font, componentShortName(value, "Q"), px + 1, py, 0xFFFFFFFF, false);
                    } else if (cell == 9) {
                        graphics.drawString(this.font, componentShortName(value, "S"), px + 1, py, 0xFFFFFFFF, false);
                    }
                }
            }
        }

        // Swatch of the selected tool's color above the Parts column; Erase has color 0, a fully
        // transparent fill.
        graphics.fill(this.leftPos + PARTS_X, this.topPos + 42, this.leftPos + PARTS_X + 58, this.topPos + 54, colorFor(selectedCellType));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xE8EEF5, false);
        // Gate name comes from the menu's gate index, not from selectedGateIndex.
        graphics.drawString(this.font, "Gate " + LogicGate.byIndex(this.menu.gateIndex()).name(), 16, 34, 0xDDE8F0, false);
        // Current layer and via target layer, both shown 1-based.
        graphics.drawString(this.font, "L " + (selectedLayer + 1) + " -> " + (this.menu.viaTargetLayer() + 1), 16, 45, 0xDDE8F0, false);
        graphics.drawString(this.font, "Parts", PARTS_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "Gates", GATES_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "Layer", LAYERS_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "Edit", BITS_X, 32, 0xDDE8F0, false);
        graphics.drawString(
            this.font,
            "IN:" + bit(this.menu.inputA())
                + " N:" + this.menu.activeInputSources()
                + " OUT:" + bit(this.menu.output()),
            16,
            232,
            0xDDE8F0,
            false
        );
        // nibble pads the target to four binary digits, so 5 shows as 0101.
        graphics.drawString(this.font, "NN Y:" + nibble(this.menu.neuralTarget()) + " O:" + this.menu.neuralEditBit() + " W:" + this.menu.neuralWeightA(), 214, 232, 0xDDE8F0, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Same grid rectangle as renderBg; clicks outside it fall through to normal widget
        // handling.
        int gridX = this.leftPos + 18;
        int gridY = this.topPos + 58;
        int gridWidth = 32 * CELL;
        int gridHeight = 18 * CELL;
        if (mouseX >= gridX && mouseY >= gridY && mouseX < gridX + gridWidth && mouseY < gridY + gridHeight) {
            // Pixel to cell: 20 pixels right of the grid edge gives x = 20 / 6 = 3.
            int x = (int) ((mouseX - gridX) / CELL);
            int y = (int) ((mouseY - gridY) / CELL);
            int index = visibleIndex(x, y);
            // The edit is applied locally first so it shows at once, then sent to the server.
            localGrid[index] = selectedCellType;
            // Value per tool: RFIn packs frequency and signal (frequency 7, signal 12 gives 7*16 +
            // 12 = 124), vias store the target layer, ports the frequency, gates the gate index,
            // BCD and NumD the menu's bit count, and the other component tools fixed constants.
            localGridValue[index] = switch (selectedCellType) {
                case 13 -> redstoneFrequencyMeta(currentFrequency(), currentRedstoneSignal());
                case 6 -> this.menu.viaTargetLayer();
                case 3, 4, 11 -> currentFrequency();
                case 5 -> selectedGateIndex;
                case 7, 12 -> this.menu.decoderBits();
                case 8 -> 8;
                case 10 -> 5;
                case 9 -> 6;
                default -> 0;
            };
            // Only port-like tools carry a group; everything else stores 0, which
            // normalizedLocalGroup treats as 1.
            localGridGroup[index] = switch (selectedCellType) {
                case 3, 4, 11, 13 -> currentGroup();
                default -> 0;
            };
            // Component tools get no override, so their local placeholder is replaced by server
            // data on the next refresh; other edits stay until the server reports the same cell.
            localOverride[index] = !isServerBuiltStructure(selectedCellType);
            // Frequency and group are always sent; the last field is the signal strength for RFIn
            // and the selected gate index for every other tool.
            PacketDistributor.sendToServer(new PlaceCircuitCellPayload(
                this.menu.blockPos(),
                index,
                selectedCellType,
                currentGroup(),
                currentFrequency(),
                selectedCellType == 13 ? currentRedstoneSignal() : selectedGateIndex
            ));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Tools whose placed cells mouseClicked does not mark as locally overridden: types 7, 8, 9, 10
     * and 12.
     */
    private static boolean isServerBuiltStructure(int type) {
        return type == 7
            || type == 12
            || type == 8
            || type == 10
            || type == 9;
    }

    /**
     * Index of (x, y) on the selected layer with no bounds check, so callers pass x in 0–31 and y
     * in 0–17.
     */
    private int visibleIndex(int x, int y) {
        return selectedLayer * 576 + y * 32 + x;
    }

    /**
     * Merges server cells from the menu into the local arrays, for the selected layer only.
     */
    private void refreshLocalGridFromMenu() {
        // The menu holds data for syncedLayer; until that equals the viewed layer its cells
        // describe another layer, so nothing is copied.
        if (this.menu.syncedLayer() != selectedLayer) {
            return;
        }
        int start = selectedLayer * 576;
        for (int i = 0; i < 576; i++) {
            int index = start + i;
            int serverCell = this.menu.gridCell(index);
            int serverValue = this.menu.gridFrequency(index);
            int serverGroup = this.menu.gridGroup(index);
            // A pending edit is confirmed once type, value and normalized group all match the
            // server; a cable placed locally with group 0 matches a server group of 1.
            if (localOverride[index]
                && serverCell == localGrid[index]
                && serverValue == localGridValue[index]
                && serverGroup == normalizedLocalGroup(index)) {
                localOverride[index] = false;
            }
            // Cells without a pending edit always take the server's values, including changes the
            // server made itself.
            if (!localOverride[index]) {
                localGrid[index] = serverCell;
                localGridValue[index] = serverValue;
                localGridGroup[index] = serverGroup;
            }
        }
    }

    /**
     * Counts labelled cell types on the shown layer and stops as soon as the threshold is passed,
     * so the result is exact only up to 81.
     */
    private int visibleLabelCount() {
        int count = 0;
        int start = selectedLayer * 576;
        for (int i = 0; i < 576; i++) {
            int cell = localGrid[start + i];
            if (cell == 3
                || cell == 4
                || cell == 11
                || cell == 13
                || cell == 5
                || cell == 7
                || cell == 12
                || cell == 8
                || cell == 10
                || cell == 9) {
                count++;
                if (count > FAST_LABEL_THRESHOLD) {
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * Builds the client-side preview over all ten layers by alternating flood fill and gate
     * evaluation until neither changes or MAX_VISUAL_PASSES rounds have run.
     */
    private void calculateVisualPoweredGrid() {
        int visibleStart = selectedLayer * 576;
        int start = 0;
        int end = 5760;
        // Cleared each frame; if the viewed layer is not synced yet, every preview flag stays
        // false and cells are colored only from menu.gridPowered.
        java.util.Arrays.fill(visualGateOutputGrid, start, end, false);
        java.util.Arrays.fill(visualPoweredGrid, start, end, false);
        java.util.Arrays.fill(visualWorkGateOutputGrid, start, end, false);
        if (this.menu.syncedLayer() != selectedLayer) {
            return;
        }

        // Round 1 floods from inputs and evaluates gates; round 2 floods again from those gate
        // outputs; the loop ends on the first round whose results match the round before.
        for (int pass = 0; pass < MAX_VISUAL_PASSES; pass++) {
            buildVisualSignalGrid(visualWorkGateOutputGrid, visualNextPoweredGrid, start, end);
            calculateVisualGateOutputs(visualNextPoweredGrid, visualNextGateOutputGrid, start, end);
            boolean changed = false;
            for (int index = start; index < end; index++) {
                // Compared against the previous round before the copy below, so the stable round's
                // results are still kept when the loop ends.
                if (visualPoweredGrid[index] != visualNextPoweredGrid[index]
                    || visualWorkGateOutputGrid[index] != visualNextGateOutputGrid[index]) {
                    changed = true;
                    break;
                }
            }

            System.arraycopy(visualNextPoweredGrid, start, visualPoweredGrid, start, 5760);
            System.arraycopy(visualNextGateOutputGrid, start, visualWorkGateOutputGrid, start, 5760);
            if (!changed) {
                break;
            }
        }
        // Final gate and BCD outputs, used by the corrections below.
        System.arraycopy(visualWorkGateOutputGrid, start, visualGateOutputGrid, start, 5760);

        // Corrections for the viewed layer only: memory cells always show the server's state, even
        // clearing the preview; BCD and NumD outputs show their computed output; any other cell
        // the server reports powered is shown powered. Only memory cells can be cleared here.
        for (int i = 0; i < 576; i++) {
            int index = visibleStart + i;
            if (localGrid[index] == 5
                && LogicGate.byIndex(localGridValue[index]) == LogicGate.MEMORY) {
                visualPoweredGrid[index] = this.menu.gridPowered(index);
            } else if (isVisualBcdOutput(index) && visualGateOutputGrid[index]) {
                visualPoweredGrid[index] = true;
            } else if (isVisualNumberDecodeOutput(index) && visualGateOutputGrid[index]) {
                visualPoweredGrid[index] = true;
            } else if (this.menu.gridPowered(index)) {
                visualPoweredGrid[index] = true;
            }
        }
    }

    /**
     * Breadth-first flood fill into state. Seeds are input cells in the menu's group whose
     * frequency has at least one active source, plus the output sides of gates and the neighbors
     * of BCD and NumD outputs that gateOutputs marks on.
     */
    private void buildVisualSignalGrid(boolean[] gateOutputs, boolean[] state, int start, int end) {
        java.util.Arrays.fill(state, start, end, false);
        int head = 0;
        int tail = 0;

        for (int i = start; i < end; i++) {
            if (localGrid[i] == 3
                && normalizedLocalGroup(i) == this.menu.group()
                && this.menu.activeInputSources(localGridValue[i]) > 0) {
                state[i] = true;
                visualQueue[tail++] = i;
            } else if (localGrid[i] == 5 && gateOutputs[i]) {
                state[i] = true;
                tail = enqueueVisualGateOutputs(state, visualQueue, tail, i);
            } else if (isVisualBcdOutput(i) && gateOutputs[i]) {
                state[i] = true;
                tail = enqueueVisualConnectableNeighbors(state, visualQueue, tail, i);
            } else if (isVisualNumberDecodeOutput(i) && gateOutputs[i]) {
                state[i] = true;
                tail = enqueueVisualConnectableNeighbors(state, visualQueue, tail, i);
            }
        }

        // state is set before each push, so a cell reached again is skipped by
        // enqueueVisualConnectable.
        while (head < tail) {
            int index = visualQueue[head++];
            // Component, RFIn and InOut cells receive signal but do not pass it on; cables,
            // blocks, inputs, outputs and vias continue to their four neighbors.
            if (localGrid[index] == 5
                || localGrid[index] == 7
                || localGrid[index] == 12
                || localGrid[index] == 8
                || localGrid[index] == 10
                || localGrid[index] == 9
                || localGrid[index] == 13
                || localGrid[index] == 11) {
                continue;
            }

            int layer = layerOf(index);
            int x = xOf(index);
            int y = yOf(index);
            tail = enqueueVisualConnectable(state, visualQueue, tail, indexAt(layer, x + 1, y));
            tail = enqueueVisualConnectable(state, visualQueue, tail, indexAt(layer, x - 1, y));
            tail = enqueueVisualConnectable(state, visualQueue, tail, indexAt(layer, x, y + 1));
            tail = enqueueVisualConnectable(state, visualQueue, tail, indexAt(layer, x, y - 1));
            // Vias also push signal to the same x, y on their target layer.
            tail = enqueueVisualViaNetwork(state, visualQueue, tail, index);
        }
    }

    /**
     * Queues each of the four neighbors that connects; off-grid neighbors get -1 from indexAt and
     * are rejected.
     */
    private int enqueueVisualConnectableNeighbors(boolean[] state, int[] queue, int tail, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        tail = enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
        tail = enqueueVisualConnectable(state, queue, tail, indexAt(layer, x - 1, y));
        tail = enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y + 1));
        return enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y - 1));
    }

    /**
     * Queues the cells a powered gate drives: NOT and the right diode drive the right cell, other
     * diodes their arrow side, and the remaining non-memory gates both right and below.
     */
    private int enqueueVisualGateOutputs(boolean[] state, int[] queue, int tail, int gateIndex) {
        int layer = layerOf(gateIndex);
        int x = xOf(gateIndex);
        int y = yOf(gateIndex);
        LogicGate gate = LogicGate.byIndex(localGridValue[gateIndex]);
        return switch (gate) {
            case NOT -> enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
            case DIODE_RIGHT -> enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
            case DIODE_LEFT -> enqueueVisualConnectable(state, queue, tail, indexAt(layer, x - 1, y));
            case DIODE_DOWN -> enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y + 1));
            case DIODE_UP -> enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y - 1));
            // Memory: a powered top neighbor (the reset side) sends signal downward and blocks the
            // right output; otherwise it drives right when the server has it powered or its left
            // input is on.
            case MEMORY -> {
                int nextTail = tail;
                boolean fromTop = visualMemoryResetActive(state, layer, x, y);
                if (fromTop) {
                    nextTail = enqueueVisualConnectable(state, queue, nextTail, indexAt(layer, x, y + 1));
                }
                if ((this.menu.gridPowered(gateIndex) || receivesVisualFrom(state, layer, x, y, x - 1, y))
                    && !fromTop) {
                    nextTail = enqueueVisualConnectable(state, queue, nextTail, indexAt(layer, x + 1, y));
                }
                yield nextTail;
            }
            default -> {
                int nextTail = enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
                yield enqueueVisualConnectable(state, queue, nextTail, indexAt(layer, x, y + 1));
            }
        };
    }

    /**
     * Marks and queues a cell only if it is on the grid, not yet powered and connects.
     */
    private int enqueueVisualConnectable(boolean[] state, int[] queue, int tail, int index) {
        if (index >= 0 && !state[index] && connects(index)) {
            state[index] = true;
            queue[tail++] = index;
        }
        return tail;
    }

    /**
     * Evaluates every gate cell against the given state, then fills in BCD outputs from the same
     * state.
     */
    private void calculateVisualGateOutputs(boolean[] state, boolean[] outputs, int start, int end) {
        java.util.Arrays.fill(outputs, start, end, false);
        for (int i = start; i < end; i++) {
            if (localGrid[i] == 5) {
                outputs[i] = visualGateOutput(state, i);
            }
        }
        applyVisualBcdOutputs(state, outputs, start, end);
    }

    /**
     * Each BCD group is found through its origin, the input cell whose componentOrigin is its own
     * index, so each group is handled once per round.
     */
    private void applyVisualBcdOutputs(boolean[] state, boolean[] outputs, int start, int end) {
        for (int originIndex = start; originIndex < end; originIndex++) {
            if (localGrid[originIndex] == 7
                && CircuitBoxBlockEntity.isBcdInputMeta(localGridValue[originIndex])
                && CircuitBoxBlockEntity.componentOrigin(localGridValue[originIndex]) == originIndex) {
                int origin = originIndex;
                // Bit count is one more than the highest input componentIndex in the group; a
                // group with none is skipped.
                int bits = visualBcdBitsForOrigin(origin, start, end);
                if (bits <= 0) {
                    continue;
                }

                // Input k sets bit k of value, so powered inputs 0 and 2 give 5.
                int value = 0;
                for (int bit = 0; bit < bits; bit++) {
                    int input = findVisualComponentCell(origin, bit, true, start, end);
                    if (input >= 0 && state[input]) {
                        value |= 1 << bit;
                    }
                }

                // Output k is bit k % 4 of decimal digit k / 4. With 8 input bits there are 12
                // outputs; value 173 has digit 1 equal to 7, so outputs 4, 5 and 6 are on.
                int outputBits = bcdOutputBitsForInputBits(bits);
                for (int output = 0; output < outputBits; output++) {
                    int outputCell = findVisualComponentCell(origin, output, false, start, end);
                    if (outputCell >= 0) {
                        int digit = (value / pow10(output / 4)) % 10;
                        outputs[outputCell] = (digit & (1 << (output % 4))) != 0;
                    }
                }
            }
        }
    }

    private boolean hasVisualPoweredNeighbor(int index) {
        return hasVisualPoweredNeighbor(this.visualPoweredGrid, index);
    }

    private boolean hasVisualPoweredNeighbor(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return isVisualPoweredSource(state, layer, x + 1, y, layer, x, y)
            || isVisualPoweredSource(state, layer, x - 1, y, layer, x, y)
            || isVisualPoweredSource(state, layer, x, y + 1, layer, x, y)
            || isVisualPoweredSource(state, layer, x, y - 1, layer, x, y)
            || isVisualPoweredSource(state, layer - 1, x, y, layer, x, y)
            || isVisualPoweredSource(state, layer + 1, x, y, layer, x, y);
    }

    private boolean visualGateOutput(int index) {
        return visualGateOutput(this.visualPoweredGrid, index);
    }

    /**
     * Derives a gate's output from neighbors in state: input a is the left cell for most gates and
     * the cell behind the arrow for the left, down and up diodes; b is the top cell.
     */
    private boolean visualGateOutput(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        LogicGate gate = LogicGate.byIndex(localGridValue[index]);
        boolean a = switch (gate) {
            case NOT -> receivesVisualFrom(state, layer, x, y, x - 1, y);
            case DIODE_LEFT -> receivesVisualFrom(state, layer, x, y, x + 1, y);
            case DIODE_DOWN -> receivesVisualFrom(state, layer, x, y, x, y - 1);
            case DIODE_UP -> receivesVisualFrom(state, layer, x, y, x, y + 1);
            default -> receivesVisualFrom(state, layer, x, y, x - 1, y);
        };
        boolean b = gate == LogicGate.MEMORY
            ? visualMemoryResetActive(state, layer, x, y)
            : receivesVisualFrom(state, layer, x, y, x, y - 1);
        // The preview never turns a memory off: it is on when its left or top input is on, or the
        // server reports it powered.
        if (gate == LogicGate.MEMORY) {
            return b || a || this.menu.gridPowered(index);
        }
        // Delay output is taken from the server state alone.
        if (gate == LogicGate.DELAY) {
            return this.menu.gridPowered(index);
        }
        if (gate == LogicGate.NEURAL) {
            // Neural gates on one row spaced two cells apart form a group; originX is its leftmost
            // gate, and the four inputs sit on the row above at originX, +2, +4 and +6.
            int originX = this.visualNeuralOriginX(layer, x, y);
            int inputY = Math.max(0, y - 1);
            // With all four weights zero each gate copies one input: with origin 4, the gate at x
            // 8 gets bit (8 - 4) / 2 = 2 and reads x 8. Gates past the fourth read input 3. All
            // neural gates share the menu's weights.
            if (this.menu.neuralWeightA() == 0 && this.menu.neuralWeightB() == 0 && this.menu.neuralWeightC() == 0 && this.menu.neuralWeightD() == 0) {
                int bit = Math.max(0, Math.min(3, (x - originX) / 2));
                return this.isVisualPoweredCell(state, layer, originX + bit * 2, inputY);
            }
            // Otherwise the gate is on when the weights of powered inputs sum above zero: only
            // input 0 powered with weight A of 2 gives 2, on.
            int sum = 0;
            if (this.isVisualPoweredCell(state, layer, originX, inputY)) {
                sum += this.menu.neuralWeightA();
            }
            if (this.isVisualPoweredCell(state, layer, originX + 2, inputY)) {
                sum += this.menu.neuralWeightB();
            }
            if (this.isVisualPoweredCell(state, layer, originX + 4, inputY)) {
                sum += this.menu.neuralWeightC();
            }
            if (this.isVisualPoweredCell(state, layer, originX + 6, inputY)) {
                sum += this.menu.neuralWeightD();
            }
            return sum > 0;
        }
        // All other gates go through LogicGate.evaluate with a and b.
        return gate.evaluate(a, b);
    }

    private boolean visualMemoryResetActive(boolean[] state, int layer, int x, int y) {
        return receivesVisualFrom(state, layer, x, y, x, y - 1);
    }

    /**
     * Walks left two cells at a time while the cell is a neural gate; for neural gates at x 4, 6
     * and 8, the gate at 8 gets origin 4.
     */
    private int visualNeuralOriginX(int layer, int x, int y) {
        int start = x;
        while (start - 2 >= 0) {
            int index = indexAt(layer, start - 2, y);
            if (index < 0
                || this.localGrid[index] != 5
                || LogicGate.byIndex(this.localGridValue[index]) != LogicGate.NEURAL) {
                break;
            }
            start -= 2;
        }
        return start;
    }

    private boolean receivesVisualFrom(boolean[] state, int layer, int targetX, int targetY, int sourceX, int sourceY) {
        return isVisualPoweredSource(state, layer, sourceX, sourceY, layer, targetX, targetY);
    }

    private boolean isVisualPoweredCell(int layer, int x, int y) {
        return isVisualPoweredCell(this.visualPoweredGrid, layer, x, y);
    }

    private boolean isVisualPoweredCell(boolean[] state, int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }
        return state[index];
    }

    private boolean isVisualPoweredSource(int sourceLayer, int sourceX, int sourceY, int targetLayer, int targetX, int targetY) {
        return isVisualPoweredSource(this.visualPoweredGrid, sourceLayer, sourceX, sourceY, targetLayer, targetX, targetY);
    }

    /**
     * Whether a powered source cell feeds the target. Across layers only a via at the same x, y
     * whose value names the higher target layer passes, and only into a cell that connects. Within
     * a layer gates feed only their output sides and other cells feed whenever they connect;
     * adjacency is left to callers.
     */
    private boolean isVisualPoweredSource(
        boolean[] state,
        int sourceLayer,
        int sourceX,
        int sourceY,
        int targetLayer,
        int targetX,
        int targetY
    ) {
        int index = indexAt(sourceLayer, sourceX, sourceY);
        int targetIndex = indexAt(targetLayer, targetX, targetY);
        if (index < 0 || targetIndex < 0) {
            return false;
        }
        if (!state[index]) {
            return false;
        }
        if (sourceLayer != targetLayer) {
            return sourceX == targetX && sourceY == targetY
                && targetLayer > sourceLayer
                && localGrid[index] == 6
                && localGridValue[index] == targetLayer
                && connects(targetIndex);
        }
        if (localGrid[index] == 5) {
            // A memory source feeds below while reset, and to the right only when the server has
            // it powered and it is not reset.
            if (LogicGate.byIndex(localGridValue[index]) == LogicGate.MEMORY) {
                boolean fromTop = visualMemoryResetActive(state, sourceLayer, sourceX, sourceY);
                return (targetX == sourceX && targetY == sourceY + 1 && fromTop)
                    || (targetX == sourceX + 1
                    && targetY == sourceY
                    && this.menu.gridPowered(index)
                    && !fromTop);
            }
            return gateEmitsTo(localGridValue[index], sourceX, sourceY, targetX, targetY);
        }
        return connects(index);
    }

    /**
     * Same output directions as enqueueVisualGateOutputs, as a yes/no test for one target cell.
     */
    private static boolean gateEmitsTo(int gateIndex, int sourceX, int sourceY, int targetX, int targetY) {
        return switch (LogicGate.byIndex(gateIndex)) {
            case NOT -> targetX == sourceX + 1 && targetY == sourceY;
            case DIODE_RIGHT -> targetX == sourceX + 1 && targetY == sourceY;
            case DIODE_LEFT -> targetX == sourceX - 1 && targetY == sourceY;
            case DIODE_DOWN -> targetX == sourceX && targetY == sourceY + 1;
            case DIODE_UP -> targetX == sourceX && targetY == sourceY - 1;
            default -> (targetX == sourceX + 1 && targetY == sourceY)
                || (targetX == sourceX && targetY == sourceY + 1);
        };
    }

    private void selectTool(int tool) {
        selectedCellType = tool;
        updateFrequencySliderVisibility();
    }

    /**
     * Any gate or diode button turns the tool into gate placement and tells the menu which one was
     * chosen.
     */
    private void selectGate(int gateIndex, int buttonId) {
        selectedGateIndex = gateIndex;
        selectedCellType = 5;
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        updateFrequencySliderVisibility();
    }

    /**
     * Frequency and group sliders show for Input, Output, InOut and RFIn; the signal slider only
     * for RFIn. Hidden sliders are also made inactive.
     */
    private void updateFrequencySliderVisibility() {
        if (frequencySlider != null) {
            boolean redstoneFrequencyTool = selectedCellType == 13;
            boolean portTool = selectedCellType == 3
                || selectedCellType == 4
                || selectedCellType == 11
                || redstoneFrequencyTool;
            frequencySlider.visible = portTool;
            frequencySlider.active = portTool;
            frequencySlider.updateMessage();
            if (groupSlider != null) {
                groupSlider.visible = portTool;
                groupSlider.active = portTool;
            }
            if (redstoneSignalSlider != null) {
                redstoneSignalSlider.visible = redstoneFrequencyTool;
                redstoneSignalSlider.active = redstoneFrequencyTool;
                redstoneSignalSlider.updateMessage();
            }
        }
    }

    /**
     * Slider value once init has created it; the menu's value before that.
     */
    private int currentFrequency() {
        return frequencySlider == null ? this.menu.frequency() : frequencySlider.frequency();
    }

    private int currentGroup() {
        return groupSlider == null ? this.menu.group() : groupSlider.group();
    }

    /**
     * Full strength 15 until the signal slider exists.
     */
    private int currentRedstoneSignal() {
        return redstoneSignalSlider == null ? 15 : redstoneSignalSlider.signal();
    }

    /**
     * Group 0 or below counts as group 1, so unset groups compare equal to group 1.
     */
    private int normalizedLocalGroup(int index) {
        int group = localGridGroup[index];
        return group <= 0 ? 1 : group;
    }

    private static String bit(boolean value) {
        return value ? "1" : "0";
    }

    private static String nibble(int value) {
        // Clamped to 0–15 and left-padded to four digits: 2 becomes 0010.
        String binary = Integer.toBinaryString(Math.max(0, Math.min(15, value)));
        return "0000".substring(binary.length()) + binary;
    }

    /**
     * Frequency (clamped to 1–100) times 16 plus signal (0–15) in the low four bits: frequency
     * 100, signal 15 gives 1615.
     */
    private static int redstoneFrequencyMeta(int frequency, int signalStrength) {
        int safeFrequency = Math.max(1, Math.min(100, frequency));
        int safeSignal = Math.max(0, Math.min(15, signalStrength));
        return safeFrequency * 16 + safeSignal;
    }

    /**
     * Low four bits of the packed value: 124 % 16 = 12.
     */
    private static int redstoneSignalFromMeta(int meta) {
        return Math.max(0, Math.min(15, meta % 16));
    }

    /**
     * Type colors; 0 means no dot or arms are drawn.
     */
    private static int colorFor(int cell) {
        return switch (cell) {
            case 1 -> 0xFF7B8794;
            case 2 -> 0xFF5A2222;
            case 3 -> 0xFF35A7FF;
            case 4 -> 0xFFFFD166;
            case 5 -> 0xFFA855F7;
            case 6 -> 0xFF39E6D3;
            case 7 -> 0xFF76D275;
            case 8 -> 0xFFFF8A4C;
            case 9 -> 0xFFFFD166;
            case 10 -> 0xFFB88CFF;
            case 11 -> 0xFF41F07A;
            case 12 -> 0xFF4DD4FF;
            case 13 -> 0xFF00D4FF;
            default -> 0;
        };
    }

    /**
     * Draws 3-pixel arms from the cell center to each edge whose neighbor also draws connections,
     * so adjacent cells meet at the shared edge; vias also show their target layer.
     */
    private void drawConnections(GuiGraphics graphics, int x, int y, int px, int py, int color) {
        int index = visibleIndex(x, y);
        if (!drawsConnection(index)) {
            return;
        }
        int midX = px + CELL / 2;
        int midY = py + CELL / 2;
        if (drawsConnectionAt(x + 1, y)) {
            graphics.fill(midX, midY - 1, px + CELL, midY + 2, color);
        }
        if (drawsConnectionAt(x - 1, y)) {
            graphics.fill(px, midY - 1, midX + 1, midY + 2, color);
        }
        if (drawsConnectionAt(x, y + 1)) {
            graphics.fill(midX - 1, midY, midX + 2, py + CELL, color);
        }
        if (drawsConnectionAt(x, y - 1)) {
            graphics.fill(midX - 1, py, midX + 2, midY + 1, color);
        }
        if (localGrid[index] == 6) {
            // Clamped to 0–9, then shown 1-based: target 9 shows as 10, which compactNumber prints
            // as A.
            int targetLayer = Math.max(0, Math.min(9, localGridValue[index])) + 1;
            graphics.drawString(this.font, compactNumber(targetLayer), px + 1, py, 0xFFFFFFFF, false);
        }
    }

    private boolean connectsAt(int x, int y) {
        if (x < 0 || y < 0 || x >= 32 || y >= 18) {
            return false;
        }
        return connects(visibleIndex(x, y));
    }

    private boolean drawsConnectionAt(int x, int y) {
        if (x < 0 || y < 0 || x >= 32 || y >= 18) {
            return false;
        }
        return drawsConnection(visibleIndex(x, y));
    }

    /**
     * Everything that connects, plus component, gate, RFIn and InOut cells, so their edges look
     * attached to wires.
     */
    private boolean drawsConnection(int index) {
        return connects(index)
            || localGrid[index] == 5
            || localGrid[index] == 7
            || localGrid[index] == 12
            || localGrid[index] == 8
            || localGrid[index] == 10
            || localGrid[index] == 9
            || localGrid[index] == 13
            || localGrid[index] == 11;
    }

    /**
     * Input markers blue, output orange, reset red; NOT and the right diode take input on the left
     * and output on the right.
     */
    private void drawGateMarkers(GuiGraphics graphics, int gateIndex, int px, int py) {
        LogicGate gate = LogicGate.byIndex(gateIndex);
        int inputColor = 0xFF35A7FF;
        int outputColor = 0xFFFF9F1C;
        int resetColor = 0xFFFF4D6D;
        switch (gate) {
            case NOT -> {
                drawSideMarker(graphics, px, py, 1, outputColor);
                drawSideMarker(graphics, px, py, 3, inputColor);
            }
            case DIODE_RIGHT -> {
                drawSideMarker(graphics, px, py, 3, inputColor);
                drawSideMarker(graphics, px, py, 1, outputColor);
            }
            case DIODE_LEFT -> {
                drawSideMarker(graphics, px, py, 1, inputColor);
                drawSideMarker(graphics, px, py, 3, outputColor);
            }
            case DIODE_DOWN -> {
                drawSideMarker(graphics, px, py, 0, inputColor);
                drawSideMarker(graphics, px, py, 2, outputColor);
            }
            case DIODE_UP -> {
                drawSideMarker(graphics, px, py, 2, inputColor);
                drawSideMarker(graphics, px, py, 0, outputColor);
            }
            case MEMORY -> {
                drawSideMarker(graphics, px, py, 0, resetColor);
                drawSideMarker(graphics, px, py, 2, resetColor);
                drawSideMarker(graphics, px, py, 3, inputColor);
                drawSideMarker(graphics, px, py, 1, outputColor);
            }
            case DELAY, NEURAL -> {
                drawSideMarker(graphics, px, py, 0, inputColor);
                drawSideMarker(graphics, px, py, 3, inputColor);
                drawSideMarker(graphics, px, py, 1, outputColor);
                drawSideMarker(graphics, px, py, 2, outputColor);
            }
            default -> {
                drawSideMarker(graphics, px, py, 0, inputColor);
                drawSideMarker(graphics, px, py, 3, inputColor);
                drawSideMarker(graphics, px, py, 1, outputColor);
                drawSideMarker(graphics, px, py, 2, outputColor);
            }
        }
    }

    /**
     * NumD cells mark their role: input on top, output at the bottom, reset on both sides.
     */
    private void drawNumberDecodeMarkers(GuiGraphics graphics, int meta, int px, int py) {
        if (CircuitBoxBlockEntity.isNumberDecodeInputMeta(meta)) {
            drawSideMarker(graphics, px, py, 0, 0xFF35A7FF);
        } else if (CircuitBoxBlockEntity.isNumberDecodeOutputMeta(meta)) {
            drawSideMarker(graphics, px, py, 2, 0xFFFF9F1C);
        } else if (CircuitBoxBlockEntity.isNumberDecodeResetMeta(meta)) {
            drawSideMarker(graphics, px, py, 3, 0xFFFF4D6D);
            drawSideMarker(graphics, px, py, 1, 0xFFFF4D6D);
        }
    }

    // Sides: 0 top, 1 right, 2 bottom, 3 left.
    private void drawSideMarker(GuiGraphics graphics, int px, int py, int side, int color) {
        // Each marker is a one-pixel strip along the chosen edge, inset 2 pixels from the corners.
        switch (side) {
            case 0 -> graphics.fill(px + 2, py, px + CELL - 2, py + 1, color);
            case 1 -> graphics.fill(px + CELL - 1, py + 2, px + CELL, py + CELL - 2, color);
            case 2 -> graphics.fill(px + 2, py + CELL - 1, px + CELL - 2, py + CELL, color);
            case 3 -> graphics.fill(px, py + 2, px + 1, py + CELL - 2, color);
        }
    }

    /**
     * Cells that carry signal to neighbors: cables, blocks, inputs, outputs, InOut ports and vias,
     * plus component cells only when their value marks a pin role.
     */
    private boolean connects(int index) {
        int cell = localGrid[index];
        if (cell == 7) {
            int meta = localGridValue[index];
            return CircuitBoxBlockEntity.isBcdInputMeta(meta)
                || CircuitBoxBlockEntity.isBcdOutputMeta(meta);
        }
        if (cell == 12) {
            int meta = localGridValue[index];
            return CircuitBoxBlockEntity.isNumberDecodeInputMeta(meta)
                || CircuitBoxBlockEntity.isNumberDecodeOutputMeta(meta)
                || CircuitBoxBlockEntity.isNumberDecodeResetMeta(meta);
        }
        if (cell == 8) {
            return CircuitBoxBlockEntity.isMonitorInputMeta(localGridValue[index])
                || CircuitBoxBlockEntity.isMonitorSectionInputMeta(localGridValue[index]);
        }
        if (cell == 10) {
            return CircuitBoxBlockEntity.isMonitorSectionInputMeta(localGridValue[index]);
        }
        if (cell == 9) {
            return CircuitBoxBlockEntity.isSpeakerInputMeta(localGridValue[index]);
        }
        return cell == 2
            || cell == 1
            || cell == 3
            || cell == 4
            || cell == 11
            || cell == 6;
    }

    /**
     * A via sends signal only to a higher layer in range: one on layer 2 valued 5 powers layer 5
     * at the same x, y, while a value of 1 or 2 goes nowhere.
     */
    private int enqueueVisualViaNetwork(boolean[] state, int[] queue, int tail, int sourceIndex) {
        if (localGrid[sourceIndex] != 6) {
            return tail;
        }

        int layer = layerOf(sourceIndex);
        int x = xOf(sourceIndex);
        int y = yOf(sourceIndex);
        int targetLayer = localGridValue[sourceIndex];
        // Layer 0–9 and above the via's own layer, matching the check in isVisualPoweredSource.
        if (targetLayer >= 0 && targetLayer < 10 && targetLayer > layer) {
            return enqueueVisualConnectable(state, queue, tail, indexAt(targetLayer, x, y));
        }
        return tail;
    }

    private boolean isVisualBcdOutput(int index) {
        return localGrid[index] == 7
            && CircuitBoxBlockEntity.isBcdOutputMeta(localGridValue[index]);
    }

    private boolean isVisualNumberDecodeOutput(int index) {
        return localGrid[index] == 12
            && CircuitBoxBlockEntity.isNumberDecodeOutputMeta(localGridValue[index]);
    }

    /**
     * Largest input componentIndex + 1 among BCD input cells with this origin; 0 when there are
     * none.
     */
    private int visualBcdBitsForOrigin(int origin, int start, int end) {
        int bits = 0;
        for (int i = start; i < end; i++) {
            int meta = localGridValue[i];
            if (localGrid[i] == 7
                && CircuitBoxBlockEntity.componentOrigin(meta) == origin
                && CircuitBoxBlockEntity.isBcdInputMeta(meta)) {
                bits = Math.max(bits, CircuitBoxBlockEntity.componentIndex(meta) + 1);
            }
        }
        return bits;
    }

    /**
     * Linear search for the BCD cell with the given origin, role and position; -1 when absent,
     * which callers skip.
     */
    private int findVisualComponentCell(int origin, int itemIndex, boolean input, int start, int end) {
        for (int i = start; i < end; i++) {
            int meta = localGridValue[i];
            boolean roleMatches = input
                ? CircuitBoxBlockEntity.isBcdInputMeta(meta)
                : CircuitBoxBlockEntity.isBcdOutputMeta(meta);
            if (localGrid[i] == 7
                && roleMatches
                && CircuitBoxBlockEntity.componentOrigin(meta) == origin
                && CircuitBoxBlockEntity.componentIndex(meta) == itemIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pin cells show their position in the component as one character; cells without a pin role
     * show the body letter.
     */
    private static String componentShortName(int meta, String body) {
        if (CircuitBoxBlockEntity.isBcdInputMeta(meta)
            || CircuitBoxBlockEntity.isMonitorInputMeta(meta)
            || CircuitBoxBlockEntity.isMonitorSectionInputMeta(meta)
            || CircuitBoxBlockEntity.isSpeakerInputMeta(meta)) {
            return compactNumber(CircuitBoxBlockEntity.componentIndex(meta));
        }
        if (CircuitBoxBlockEntity.isBcdOutputMeta(meta)) {
            return compactNumber(CircuitBoxBlockEntity.componentIndex(meta));
        }
        return body;
    }

    /**
     * NumD input and output pins show their position, reset cells R, any other NumD cell N.
     */
    private static String numberDecodeShortName(int meta) {
        if (CircuitBoxBlockEntity.isNumberDecodeInputMeta(meta)) {
            return compactNumber(CircuitBoxBlockEntity.componentIndex(meta));
        }
        if (CircuitBoxBlockEntity.isNumberDecodeOutputMeta(meta)) {
            return compactNumber(CircuitBoxBlockEntity.componentIndex(meta));
        }
        if (CircuitBoxBlockEntity.isNumberDecodeResetMeta(meta)) {
            return "R";
        }
        return "N";
    }

    /**
     * One character per value: 0–9 as digits, 10–15 as A–F, anything else as a dot.
     */
    private static String compactNumber(int value) {
        return switch (value) {
            case 10 -> "A";
            case 11 -> "B";
            case 12 -> "C";
            case 13 -> "D";
            case 14 -> "E";
            case 15 -> "F";
            default -> value >= 0 && value < 10 ? Integer.toString(value) : ".";
        };
    }

    /**
     * Four output bits per decimal digit of the largest value: 4 bits gives 15, two digits, 8
     * outputs; 12 bits gives 4095, 16 outputs. Bit counts are clamped to 1–12.
     */
    private static int bcdOutputBitsForInputBits(int inputBits) {
        int maxValue = (1 << Math.max(1, Math.min(12, inputBits))) - 1;
        int digits = 1;
        while (maxValue >= 10) {
            maxValue /= 10;
            digits++;
        }
        return digits * 4;
    }

    private static int bcdDigitPlace(int outputBit, int outputBits) {
        int digitCount = Math.max(1, outputBits / 4);
        int leftToRightDigit = outputBit / 4;
        return Math.max(0, digitCount - 1 - leftToRightDigit);
    }

    /**
     * Puts decimal digit k of the value into 4-bit group k, carrying the rest upward. For example,
     * 4-bit 12 becomes 18, which is 0x12 and reads as digits 1 and 2.
     */
    private static int binaryToBcd(int value, int inputBits) {
        int result = 0;
        int carry = 0;
        int groups = Math.max(1, (Math.max(1, Math.min(12, inputBits)) + 3) / 4);
        for (int group = 0; group < groups; group++) {
            int shift = group * 4;
            int nibble = (value / pow10(group)) % 10;
            result |= (nibble & 0x0F) << shift;
            carry = value / pow10(group + 1);
        }
        if (carry > 0 && groups * 4 < 30) {
            result |= carry << (groups * 4);
        }
        return result;
    }

    /**
     * Repeated multiplication; exponent 0 gives 1.
     */
    private static int pow10(int exponent) {
        int value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * layerOf, xOf and yOf invert layer*576 + y*32 + x: 1253 gives layer 2, y 3, x 5.
     */
    private static int layerOf(int index) {
        return index / 576;
    }

    private static int xOf(int index) {
        return (index % 576) % 32;
    }

    private static int yOf(int index) {
        return (index % 576) / 32;
    }

    /**
     * -1 for any off-grid position or layer outside 0–9, which every caller treats as no cell.
     */
    private static int indexAt(int layer, int x, int y) {
        if (layer < 0
            || layer >= 10
            || x < 0
            || y < 0
            || x >= 32
            || y >= 18) {
            return -1;
        }
        return layer * 576 + y * 32 + x;
    }

    private static String gateShortName(int index) {
        return switch (LogicGate.byIndex(index)) {
            case NOT -> "N";
            case DIODE_RIGHT -> ">";
            case DIODE_LEFT -> "<";
            case DIODE_DOWN -> "v";
            case DIODE_UP -> "^";
            case MEMORY -> "M";
            case DELAY -> "T";
            case AND -> "A";
            case OR -> "O";
            case XOR -> "X";
            case NAND -> "D";
            case NOR -> "R";
            case NEURAL -> "U";
        };
    }

    /**
     * Frequencies of 10 or more show as a dot.
     */
    private static String portShortName(int frequency) {
        return frequency < 10 ? Integer.toString(frequency) : ".";
    }

    private class GroupSlider extends AbstractSliderButton {
        GroupSlider(int x, int y, int width, int height, int group) {
            // Slider position 0–1 maps to groups 1–50 by round(value*49) + 1, so position 0.5
            // gives 25 + 1 = 26.
            super(x, y, width, height, Component.empty(), (Math.max(1, Math.min(50, group)) - 1) / 49.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Group: " + group()));
        }

        @Override
        protected void applyValue() {
            // Each change sends 2400 + group - 1, so group 26 sends 2425.
            CircuitBoxScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                CircuitBoxScreen.this.menu.containerId,
                2400 + group() - 1
            );
            updateMessage();
        }

        private int group() {
            return Math.max(1, Math.min(50, (int) Math.round(value * 49.0D) + 1));
        }

        /**
         * Moves only when the target differs by more than a rounding margin, so ticks with an
         * unchanged group leave the slider and its label alone.
         */
        private void setGroup(int group) {
            int clamped = Math.max(1, Math.min(50, group));
            double newValue = (clamped - 1) / 49.0D;
            if (Math.abs(value - newValue) > 0.0001) {
                value = newValue;
                updateMessage();
            }
        }
    }

    private class FrequencySlider extends AbstractSliderButton {
        private final String label;
        private final int channel;

        FrequencySlider(int x, int y, int width, int height, String label, int frequency, int channel) {
            // Position (frequency - 1) / 99 is the inverse of frequency(), so 1 maps to 0 and 100
            // to 1.
            super(x, y, width, height, Component.empty(), (frequency - 1) / 99.0D);
            this.label = label;
            this.channel = channel;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " + frequency()));
        }

        @Override
        protected void applyValue() {
            int frequency = frequency();
            // Sends 2000 + channel*100 + frequency - 1, so frequency 42 on channel 0 sends 2041.
            CircuitBoxScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                CircuitBoxScreen.this.menu.containerId,
                2000 + channel * 100 + frequency - 1
            );
            updateMessage();
        }

        private int frequency() {
            return Math.max(1, Math.min(100, (int) Math.round(value * 99.0D) + 1));
        }
    }

    private class RedstoneSignalSlider extends AbstractSliderButton {
        RedstoneSignalSlider(int x, int y, int width, int height) {
            // Local only: it starts at position 1.0 (strength 15), nothing is sent on change, and
            // mouseClicked reads the strength when a cell is placed.
            super(x, y, width, height, Component.empty(), 1.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Signal: " + signal()));
        }

        @Override
        protected void applyValue() {
            updateMessage();
        }

        private int signal() {
            // round(value*15), so position 0.5 gives round(7.5) = 8.
            return Math.max(0, Math.min(15, (int) Math.round(value * 15.0D)));
        }
    }

    private class LayerSlider extends AbstractSliderButton {
        LayerSlider(int x, int y, int width, int height) {
            // Starts at the left end, layer 1, matching selectedLayer's initial 0.
            super(x, y, width, height, Component.empty(), 0.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("L " + (selectedLayer + 1)));
        }

        @Override
        protected void applyValue() {
            // round(value*9) picks the layer; the shown layer changes at once, before the menu has
            // synced it.
            selectedLayer = Math.max(0, Math.min(9, (int) Math.round(value * 9.0D)));
            CircuitBoxScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                CircuitBoxScreen.this.menu.containerId,
                3000 + selectedLayer
            );
            updateMessage();
        }
    }
}
