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
     * The grid is 32×18 cells of 6 pixels, so 192×108 pixels.
     */
    private static final int CELL = 6;
    private static final int GRID_LEFT = 18;
    private static final int GRID_TOP = 58;
    private static final int GRID_WIDTH = 32 * CELL;
    private static final int GRID_HEIGHT = 18 * CELL;
    private static final int MAX_VISUAL_PASSES = 6;
    private static final int PARTS_X = 216;
    private static final int GATES_X = 274;
    private static final int DIODES_X = 318;
    private static final int LAYERS_X = 354;
    private static final int BITS_X = 414;
    private static final int FAST_LABEL_THRESHOLD = 80;

    /**
     * This starts as the type the Cable button selects.
     */
    private int selectedCellType = 2;
    private int selectedGateIndex;
    private int selectedLayer;
    private GroupSlider groupSlider;
    /**
     * Every grid array holds 10 layers of 32×18 = 576 cells, 5760 in all, indexed layer*576 + y*32
     * + x.
     */
    private final int[] localGrid = new int[5760];
    private final int[] localGridValue = new int[5760];
    private final int[] localGridGroup = new int[5760];
    private final boolean[] visualPoweredGrid = new boolean[5760];
    private final boolean[] visualGateOutputGrid = new boolean[5760];
    private final boolean[] visualNextPoweredGrid = new boolean[5760];
    private final boolean[] visualNextGateOutputGrid = new boolean[5760];
    /**
     * Gate outputs carried from one propagation pass to the next. visualGateOutputGrid only
     * receives the final copy.
     */
    private final boolean[] visualWorkGateOutputGrid = new boolean[5760];
    private final boolean[] localOverride = new boolean[5760];
    private final int[] visualQueue = new int[5760];
    private FrequencySlider frequencySlider;
    private LayerSlider layerSlider;
    private int layerRefreshTicks;

    public CircuitBoxScreen(CircuitBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 462;
        this.imageHeight = 244;
        // The inventory label is placed far below the 244-pixel panel, so it is never visible.
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        this.groupSlider = this.addRenderableWidget(new GroupSlider(
                this.leftPos + 86,
                this.topPos + 8,
                122,
                18,
                this.menu.group()
        ));
        this.frequencySlider = this.addRenderableWidget(new FrequencySlider(
                this.leftPos + 86,
                this.topPos + 28,
                122,
                18,
                "Port freq",
                this.menu.frequency(),
                0
        ));
        this.layerSlider = this.addRenderableWidget(new LayerSlider(this.leftPos + 354, this.topPos + 58, 58, 18));
        this.updateFrequencySliderVisibility();
        this.addRenderableWidget(Button.builder(Component.literal("Clear"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
                this.menu.containerId,
                13
        )).bounds(this.leftPos + 414, this.topPos + 218, 42, 18).build());

        this.addRenderableWidget(Button.builder(Component.literal("Cable"), button -> selectTool(2))
                .bounds(this.leftPos + PARTS_X, this.topPos + 52, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Block"), button -> selectTool(1))
                .bounds(this.leftPos + PARTS_X, this.topPos + 72, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Input"), button -> selectTool(3))
                .bounds(this.leftPos + PARTS_X, this.topPos + 92, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Output"), button -> selectTool(4))
                .bounds(this.leftPos + PARTS_X, this.topPos + 112, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("InOut"), button -> selectTool(11))
                .bounds(this.leftPos + PARTS_X, this.topPos + 132, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Layer"), button -> selectTool(6))
                .bounds(this.leftPos + PARTS_X, this.topPos + 152, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("BCD"), button -> selectTool(7))
                .bounds(this.leftPos + PARTS_X, this.topPos + 172, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("MonIn"), button -> selectTool(8))
                .bounds(this.leftPos + PARTS_X, this.topPos + 192, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("SpkIn"), button -> selectTool(9))
                .bounds(this.leftPos + PARTS_X, this.topPos + 212, 58, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Erase"), button -> selectTool(0))
                .bounds(this.leftPos + 414, this.topPos + 198, 42, 18)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal("AND"), button -> selectGate(0, 30))
                .bounds(this.leftPos + GATES_X, this.topPos + 52, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("OR"), button -> selectGate(1, 31))
                .bounds(this.leftPos + GATES_X, this.topPos + 72, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("NOT"), button -> selectGate(2, 32))
                .bounds(this.leftPos + GATES_X, this.topPos + 92, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("XOR"), button -> selectGate(3, 33))
                .bounds(this.leftPos + GATES_X, this.topPos + 112, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("NAND"), button -> selectGate(4, 34))
                .bounds(this.leftPos + GATES_X, this.topPos + 132, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("NOR"), button -> selectGate(5, 35))
                .bounds(this.leftPos + GATES_X, this.topPos + 152, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("MEM"), button -> selectGate(6, 36))
                .bounds(this.leftPos + GATES_X, this.topPos + 172, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("DEL"), button -> selectGate(11, 41))
                .bounds(this.leftPos + GATES_X, this.topPos + 192, 42, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("NEU"), button -> selectGate(12, 42))
                .bounds(this.leftPos + GATES_X, this.topPos + 212, 42, 18)
                .build());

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
        this.addRenderableWidget(Button.builder(Component.literal("T-"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
                this.menu.containerId,
                73
        )).bounds(this.leftPos + LAYERS_X, this.topPos + 132, 27, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("T+"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
                this.menu.containerId,
                74
        )).bounds(this.leftPos + LAYERS_X + 30, this.topPos + 132, 27, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Train"), button -> this.minecraft.gameMode.handleInventoryButtonClick(
                this.menu.containerId,
                65
        )).bounds(this.leftPos + LAYERS_X, this.topPos + 92, 58, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("D>"), button -> selectGate(7, 37))
                .bounds(this.leftPos + DIODES_X, this.topPos + 172, 34, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("D<"), button -> selectGate(8, 38))
                .bounds(this.leftPos + DIODES_X, this.topPos + 132, 34, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Dv"), button -> selectGate(9, 39))
                .bounds(this.leftPos + DIODES_X, this.topPos + 192, 34, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("D^"), button -> selectGate(10, 40))
                .bounds(this.leftPos + DIODES_X, this.topPos + 152, 34, 18)
                .build());

        for (int bits = 1; bits <= 8; bits++) {
            int selectedBits = bits;
            // The 1b..8b buttons send ids 50 to 57. selectedBits copies the loop variable, which
            // the lambda cannot capture directly.
            this.addRenderableWidget(Button.builder(
                            Component.literal(bits + "b"),
                            button -> this.minecraft.gameMode.handleInventoryButtonClick(
                                    this.menu.containerId,
                                    49 + selectedBits
                            )
                    )
                    .bounds(this.leftPos + BITS_X, this.topPos + 52 + (bits - 1) * 18, 28, 17)
                    .build());
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The server group is not pushed into the slider while the player hovers or drags it, so
        // it does not snap back mid-edit.
        if (this.groupSlider != null && !this.groupSlider.isHoveredOrFocused()) {
            this.groupSlider.setGroup(this.menu.group());
        }
        // Periodically ask the server to sync the selected layer.
        this.layerRefreshTicks++;
        // Every 3 ticks the selected layer is resent as 3000 plus the layer, so the menu's synced
        // layer follows the slider even if a click was missed.
        if (this.layerRefreshTicks >= 3 && this.minecraft != null && this.minecraft.gameMode != null) {
            this.layerRefreshTicks = 0;
            this.minecraft.gameMode.handleInventoryButtonClick(
                    this.menu.containerId,
                    3000 + this.selectedLayer
            );
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xEE101418);
        graphics.fill(this.leftPos + 8, this.topPos + 8, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 8, 0xFF1E252C);

        int gridX = this.leftPos + GRID_LEFT;
        int gridY = this.topPos + GRID_TOP;
        graphics.fill(gridX - 2, gridY - 2, gridX + GRID_WIDTH + 2, gridY + GRID_HEIGHT + 2, 0xFF0A0D10);
        // The local grid is refreshed before propagation, so the preview uses this frame's server
        // data plus pending local placements.
        refreshLocalGridFromMenu();
        calculateVisualPoweredGrid();
        // visibleLabelCount stops counting past the threshold. Above it, text labels are skipped
        // to keep drawing cheap, but gate markers are still drawn.
        boolean fastLabels = visibleLabelCount() > FAST_LABEL_THRESHOLD;

        for (int y = 0; y < 18; y++) {
            for (int x = 0; x < 32; x++) {
                int index = visibleIndex(x, y);
                int px = gridX + x * CELL;
                int py = gridY + y * CELL;
                graphics.fill(px, py, px + CELL - 1, py + CELL - 1, 0xFF151A20);
                // A powered cell is drawn red whatever its type. A colour of 0 means an empty or
                // unknown cell, which gets neither fill nor connections.
                int color = this.menu.gridPowered(index) || this.visualPoweredGrid[index]
                        ? 0xFFFF2424
                        : colorFor(this.localGrid[index]);
                if (color != 0) {
                    graphics.fill(px + 2, py + 2, px + CELL - 3, py + CELL - 3, color);
                    this.drawConnections(graphics, x, y, px, py, color);
                }
                int cell = this.localGrid[index];
                int value = this.localGridValue[index];
                if (cell == 5) {
                    if (!fastLabels) {
                        graphics.drawString(this.font, gateShortName(value), px + 1, py, 0xFFFFFFFF, false);
                    }
                    this.drawGateMarkers(graphics, value, px, py);
                } else if ((cell == 3
                        || cell == 4
                        || cell == 11) && value > 0) {
                    if (!fastLabels) {
                        graphics.drawString(this.font, portShortName(value), px + 1, py, 0xFFFFFFFF, false);
                    }
                } else if (!fastLabels && cell == 7) {
                    graphics.drawString(this.font, componentShortName(value, "D"), px + 1, py, 0xFFFFFFFF, false);
                } else if (!fastLabels && cell == 8) {
                    graphics.drawString(this.font, componentShortName(value, CircuitBoxBlockEntity.isMonitorSectionInputMeta(value) ? "Q" : "M"), px + 1, py, 0xFFFFFFFF, false);
                } else if (!fastLabels && cell == 10) {
                    graphics.drawString(this.font, componentShortName(value, "Q"), px + 1, py, 0xFFFFFFFF, false);
                } else if (!fastLabels && cell == 9) {
                    graphics.drawString(this.font, componentShortName(value, "S"), px + 1, py, 0xFFFFFFFF, false);
                }
            }
        }

        graphics.fill(this.leftPos + PARTS_X, this.topPos + 42, this.leftPos + PARTS_X + 58, this.topPos + 54, colorFor(this.selectedCellType));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xE8EEF5, false);
        graphics.drawString(this.font, "Gate " + LogicGate.byIndex(this.menu.gateIndex()).name(), 16, 34, 0xDDE8F0, false);
        graphics.drawString(this.font, "L " + (this.selectedLayer + 1) + " -> " + (this.menu.viaTargetLayer() + 1), 16, 45, 0xDDE8F0, false);
        graphics.drawString(this.font, "Parts", PARTS_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "Gates", GATES_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "Layer", LAYERS_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "Edit", BITS_X, 32, 0xDDE8F0, false);
        graphics.drawString(this.font, "IN:" + bit(this.menu.inputA()) + " N:" + this.menu.activeInputSources() + " OUT:" + bit(this.menu.output()), 16, 232, 0xDDE8F0, false);
        graphics.drawString(this.font, "NN Y:" + nibble(this.menu.neuralTarget()) + " O:" + this.menu.neuralEditBit() + " W:" + this.menu.neuralWeightA(), 214, 232, 0xDDE8F0, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int gridX = this.leftPos + GRID_LEFT;
        int gridY = this.topPos + GRID_TOP;
        // The bounds check keeps x in 0..31 and y in 0..17, so visibleIndex stays inside the
        // selected layer.
        if (mouseX >= gridX && mouseY >= gridY && mouseX < gridX + GRID_WIDTH && mouseY < gridY + GRID_HEIGHT) {
            int x = (int) ((mouseX - gridX) / (double) CELL);
            int y = (int) ((mouseY - gridY) / (double) CELL);
            int index = visibleIndex(x, y);
            int type = this.selectedCellType;
            // Predict the placed cell locally until the server confirms it.
            this.localGrid[index] = type;
            this.localGridValue[index] = switch (type) {
                case 5 -> this.selectedGateIndex;
                case 3, 4, 11 -> this.currentFrequency();
                case 6 -> this.menu.viaTargetLayer();
                case 7 -> this.menu.decoderBits();
                case 8 -> 8;
                case 9 -> 6;
                case 10 -> 5;
                default -> 0;
            };
            this.localGridGroup[index] = switch (type) {
                case 3, 4, 11 -> this.currentGroup();
                default -> 0;
            };
            this.localOverride[index] = true;
            // Group, frequency and gate index are sent for every placement, whatever the cell
            // type.
            PacketDistributor.sendToServer(new PlaceCircuitCellPayload(
                    this.menu.blockPos(),
                    index,
                    type,
                    this.currentGroup(),
                    this.currentFrequency(),
                    this.selectedGateIndex
            ));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int visibleIndex(int x, int y) {
        return this.selectedLayer * 576
                + y * 32
                + x;
    }

    /**
     * Server data is copied only while the menu's synced layer is the selected one. Otherwise the
     * local grid keeps its previous contents.
     */
    private void refreshLocalGridFromMenu() {
        if (this.menu.syncedLayer() != this.selectedLayer) {
            return;
        }
        int start = this.selectedLayer * 576;
        for (int i = 0; i < 576; i++) {
            int index = start + i;
            int serverCell = this.menu.gridCell(index);
            int serverValue = this.menu.gridFrequency(index);
            int serverGroup = this.menu.gridGroup(index);
            // A locally predicted cell is released only once the server reports the same cell,
            // value and group. Until then the prediction wins over server data.
            if (this.localOverride[index]
                    && serverCell == this.localGrid[index]
                    && serverValue == this.localGridValue[index]
                    && serverGroup == normalizedLocalGroup(index)) {
                this.localOverride[index] = false;
            }
            if (!this.localOverride[index]) {
                this.localGrid[index] = serverCell;
                this.localGridValue[index] = serverValue;
                this.localGridGroup[index] = serverGroup;
            }
        }
    }

    private int visibleLabelCount() {
        int count = 0;
        int start = this.selectedLayer * 576;
        for (int i = 0; i < 576; i++) {
            int cell = this.localGrid[start + i];
            if (cell == 5
                    || cell == 3
                    || cell == 4
                    || cell == 11
                    || cell == 7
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

    // Client-side preview of signal propagation, repeated until it stops changing.
    private void calculateVisualPoweredGrid() {
        // All ten layers are computed, because vias carry signal between layers. Only the visible
        // layer is written back into visualPoweredGrid at the end.
        int visibleStart = this.selectedLayer * 576;
        int start = 0;
        int end = 5760;
        Arrays.fill(this.visualGateOutputGrid, start, end, false);
        Arrays.fill(this.visualPoweredGrid, start, end, false);
        Arrays.fill(this.visualWorkGateOutputGrid, start, end, false);
        if (this.menu.syncedLayer() != this.selectedLayer) {
            return;
        }

        // Each pass floods signal from the gate outputs of the previous pass, then re-evaluates
        // the gates, so a chain of gates settles about one stage per pass. MAX_VISUAL_PASSES
        // bounds the work when a loop of gates keeps flipping.
        for (int pass = 0; pass < MAX_VISUAL_PASSES; pass++) {
            buildVisualSignalGrid(this.visualWorkGateOutputGrid, this.visualNextPoweredGrid, start, end);
            calculateVisualGateOutputs(this.visualNextPoweredGrid, this.visualNextGateOutputGrid, start, end);
            boolean changed = false;
            // The comparison runs before the copy below, so it looks at this pass's result against
            // the last one. Both powered cells and gate outputs must be stable before the loop
            // stops early.
            for (int index = start; index < end; index++) {
                if (this.visualPoweredGrid[index] != this.visualNextPoweredGrid[index]
                        || this.visualWorkGateOutputGrid[index] != this.visualNextGateOutputGrid[index]) {
                    changed = true;
                    break;
                }
            }
            // The copy happens even on the last pass, so after the cap of six passes the arrays
            // hold the newest state rather than the previous one.
            System.arraycopy(this.visualNextPoweredGrid, start, this.visualPoweredGrid, start, 5760);
            System.arraycopy(this.visualNextGateOutputGrid, start, this.visualWorkGateOutputGrid, start, 5760);
            if (!changed) {
                break;
            }
        }

        System.arraycopy(this.visualWorkGateOutputGrid, start, this.visualGateOutputGrid, start, 5760);

        // After propagation, the visible layer also shows lit gates, lit BCD outputs and anything
        // the server already reports as powered, even when the local flood did not reach it.
        for (int i = 0; i < 576; i++) {
            int index = visibleStart + i;
            if (this.localGrid[index] == 5 && this.visualGateOutputGrid[index]) {
                this.visualPoweredGrid[index] = true;
            } else if (isVisualBcdOutput(index) && this.visualGateOutputGrid[index]) {
                this.visualPoweredGrid[index] = true;
            } else if (this.menu.gridPowered(index)) {
                this.visualPoweredGrid[index] = true;
            }
        }
    }

    private void buildVisualSignalGrid(boolean[] gateOutputs, boolean[] state, int start, int end) {
        Arrays.fill(state, start, end, false);
        int head = 0;
        int tail = 0;
        for (int i = start; i < end; i++) {
            // An input port seeds the flood only if its group matches the menu's group and the
            // server reports active sources on its frequency.
            if (this.localGrid[i] == 3
                    && this.normalizedLocalGroup(i) == this.menu.group()
                    && this.menu.activeInputSources(this.localGridValue[i]) > 0) {
                state[i] = true;
                this.visualQueue[tail++] = i;
            } else if (this.localGrid[i] == 5 && gateOutputs[i]) {
                state[i] = true;
                tail = this.enqueueVisualGateOutputs(state, this.visualQueue, tail, i);
            } else if (this.isVisualBcdOutput(i) && gateOutputs[i]) {
                state[i] = true;
                tail = this.enqueueVisualConnectableNeighbors(state, this.visualQueue, tail, i);
            }
        }

        while (head < tail) {
            int index = this.visualQueue[head++];
            // Gates, BCD cells, monitor, speaker and InOut cells absorb signal but never pass it
            // on. Only wires, blocks, inputs, outputs and vias spread further.
            if (this.localGrid[index] == 5) {
                continue;
            }
            if (this.localGrid[index] == 7) {
                continue;
            }
            if (this.localGrid[index] == 8) {
                continue;
            }
            if (this.localGrid[index] == 10) {
                continue;
            }
            if (this.localGrid[index] == 9) {
                continue;
            }
            if (this.localGrid[index] == 11) {
                continue;
            }
            int layer = layerOf(index);
            int x = xOf(index);
            int y = yOf(index);
            tail = this.enqueueVisualConnectable(state, this.visualQueue, tail, indexAt(layer, x + 1, y));
            tail = this.enqueueVisualConnectable(state, this.visualQueue, tail, indexAt(layer, x - 1, y));
            tail = this.enqueueVisualConnectable(state, this.visualQueue, tail, indexAt(layer, x, y + 1));
            tail = this.enqueueVisualConnectable(state, this.visualQueue, tail, indexAt(layer, x, y - 1));
            tail = this.enqueueVisualViaNetwork(state, this.visualQueue, tail, index);
        }
    }

    private int enqueueVisualConnectableNeighbors(boolean[] state, int[] queue, int tail, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        tail = this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
        tail = this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x - 1, y));
        tail = this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y + 1));
        return this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y - 1));
    }

    private int enqueueVisualGateOutputs(boolean[] state, int[] queue, int tail, int gateIndex) {
        int layer = layerOf(gateIndex);
        int x = xOf(gateIndex);
        int y = yOf(gateIndex);
        LogicGate gate = LogicGate.byIndex(this.localGridValue[gateIndex]);
        return switch (gate) {
            case DIODE_RIGHT -> this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
            case DIODE_LEFT -> this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x - 1, y));
            case DIODE_DOWN -> this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y + 1));
            case DIODE_UP -> this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y - 1));
            case MEMORY -> {
                // While the top reset is active, the memory output goes down only. The right
                // output fires only without reset, and then only if the server has it powered or
                // the left input is lit.
                boolean fromTop = this.visualMemoryResetActive(state, layer, x, y);
                if (fromTop) {
                    tail = this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x, y + 1));
                }
                if (this.menu.gridPowered(gateIndex) || this.receivesVisualFrom(state, layer, x, y, x - 1, y)) {
                    if (!fromTop) {
                        tail = this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y));
                    }
                }
                yield tail;
            }
            // Every other gate type outputs right and down, matching the default case in
            // gateEmitsTo and the markers drawn for it.
            default -> this.enqueueVisualConnectable(state, queue, this.enqueueVisualConnectable(state, queue, tail, indexAt(layer, x + 1, y)), indexAt(layer, x, y + 1));
        };
    }

    private int enqueueVisualConnectable(boolean[] state, int[] queue, int tail, int index) {
        // indexAt gives -1 for off-grid neighbours. A cell already marked is not enqueued again,
        // which keeps most cells to one visit per flood.
        if (index < 0 || state[index] || !this.connects(index)) {
            return tail;
        }
        state[index] = true;
        queue[tail++] = index;
        return tail;
    }

    private void calculateVisualGateOutputs(boolean[] state, boolean[] outputs, int start, int end) {
        Arrays.fill(outputs, start, end, false);
        for (int i = start; i < end; i++) {
            if (this.localGrid[i] == 5) {
                outputs[i] = visualGateOutput(state, i);
            }
        }
        // BCD outputs are applied after the gates, so they are evaluated against the same flood
        // state.
        applyVisualBcdOutputs(state, outputs, start, end);
    }

    private void applyVisualBcdOutputs(boolean[] state, boolean[] outputs, int start, int end) {
        for (int originIndex = start; originIndex < end; originIndex++) {
            // Only the origin cell of a BCD component, whose meta names its own index as origin,
            // drives the conversion. The other cells of the component are found through it.
            if (this.localGrid[originIndex] != 7
                    || !CircuitBoxBlockEntity.isBcdInputMeta(this.localGridValue[originIndex])
                    || CircuitBoxBlockEntity.componentOrigin(this.localGridValue[originIndex]) != originIndex) {
                continue;
            }
            int origin = originIndex;
            int bits = visualBcdBitsForOrigin(origin, start, end);
            // A component with no input cells has zero bits and is skipped.
            if (bits <= 0) {
                continue;
            }
            int value = 0;
            for (int bit = 0; bit < bits; bit++) {
                int input = findVisualComponentCell(origin, bit, true, start, end);
                // A missing input bit reads as 0, and a missing output cell is skipped.
                if (input >= 0 && state[input]) {
                    value |= 1 << bit;
                }
            }
            int outputBits = bcdOutputBitsForInputBits(bits);
            for (int output = 0; output < outputBits; output++) {
                int outputCell = findVisualComponentCell(origin, output, false, start, end);
                if (outputCell >= 0) {
                    // Output bits are grouped in fours per decimal digit, least significant first.
                    // For value 173, output 5 is bit 1 of digit (173/10)%10 = 7, so it is on.
                    int digit = (value / pow10(output / 4)) % 10;
                    outputs[outputCell] = (digit & (1 << (output % 4))) != 0;
                }
            }
        }
    }

    private boolean hasVisualPoweredNeighbor(int index) {
        return this.hasVisualPoweredNeighbor(this.visualPoweredGrid, index);
    }

    private boolean hasVisualPoweredNeighbor(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        return this.isVisualPoweredSource(state, layer, x + 1, y, layer, x, y)
                || this.isVisualPoweredSource(state, layer, x - 1, y, layer, x, y)
                || this.isVisualPoweredSource(state, layer, x, y + 1, layer, x, y)
                || this.isVisualPoweredSource(state, layer, x, y - 1, layer, x, y)
                || this.isVisualPoweredSource(state, layer - 1, x, y, layer, x, y)
                || this.isVisualPoweredSource(state, layer + 1, x, y, layer, x, y);
    }

    private boolean visualGateOutput(int index) {
        return visualGateOutput(this.visualPoweredGrid, index);
    }

    private boolean visualGateOutput(boolean[] state, int index) {
        int layer = layerOf(index);
        int x = xOf(index);
        int y = yOf(index);
        LogicGate gate = LogicGate.byIndex(this.localGridValue[index]);
        // Diodes take their input from the side opposite their output. NOT accepts left or top.
        // Every other gate uses left as primary and top as secondary.
        boolean primary = switch (gate) {
            case DIODE_LEFT -> this.receivesVisualFrom(state, layer, x, y, x + 1, y);
            case DIODE_DOWN -> this.receivesVisualFrom(state, layer, x, y, x, y - 1);
            case DIODE_UP -> this.receivesVisualFrom(state, layer, x, y, x, y + 1);
            case NOT -> this.receivesVisualFrom(state, layer, x, y, x - 1, y)
                    || this.receivesVisualFrom(state, layer, x, y, x, y - 1);
            default -> this.receivesVisualFrom(state, layer, x, y, x - 1, y);
        };
        boolean secondary = gate == LogicGate.MEMORY
                ? this.visualMemoryResetActive(state, layer, x, y)
                : this.receivesVisualFrom(state, layer, x, y, x, y - 1);
        if (gate == LogicGate.MEMORY) {
            // A memory cell stays on while its reset or data input is lit, or while the server
            // says it is powered.
            return secondary || primary || this.menu.gridPowered(index);
        }
        // Delay output is never simulated locally. It only mirrors the server's powered state.
        if (gate == LogicGate.DELAY) {
            return this.menu.gridPowered(index);
        }
        if (gate == LogicGate.NEURAL) {
            // Neural gates form a row spaced two cells apart. Each reads its input from the row
            // above, at origin, origin+2, origin+4 and origin+6. On the top row the input row is
            // the gate's own row.
            int originX = this.visualNeuralOriginX(layer, x, y);
            int inputY = Math.max(0, y - 1);
            // With all four weights zero, each gate echoes only its own input bit. For example,
            // with origin 4 a gate at x=8 takes bit 2 and reads cell (8, y-1).
            if (this.menu.neuralWeightA() == 0 && this.menu.neuralWeightB() == 0 && this.menu.neuralWeightC() == 0 && this.menu.neuralWeightD() == 0) {
                int bit = Math.max(0, Math.min(3, (x - originX) / 2));
                return this.isVisualPoweredCell(state, layer, originX + bit * 2, inputY);
            }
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
            // With any weight set, every gate in the row outputs the same value: whether the
            // weighted sum of the lit inputs is positive.
            return sum > 0;
        }
        return gate.evaluate(primary, secondary);
    }

    private boolean visualMemoryResetActive(boolean[] state, int layer, int x, int y) {
        int topIndex = indexAt(layer, x, y - 1);
        // The top cell also counts as resetting when it was powered in the previous pass or on the
        // server, not only in the current flood.
        return this.receivesVisualFrom(state, layer, x, y, x, y - 1)
                || topIndex >= 0 && (this.menu.gridPowered(topIndex) || this.visualPoweredGrid[topIndex]);
    }

    private int visualNeuralOriginX(int layer, int x, int y) {
        int start = x;
        // This walks left in steps of two while the cell there is still a neural gate. The
        // leftmost one is the origin.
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
        return this.isVisualPoweredSource(state, layer, sourceX, sourceY, layer, targetX, targetY);
    }

    private boolean isVisualPoweredCell(int layer, int x, int y) {
        return this.isVisualPoweredCell(this.visualPoweredGrid, layer, x, y);
    }

    private boolean isVisualPoweredCell(boolean[] state, int layer, int x, int y) {
        int index = indexAt(layer, x, y);
        if (index < 0) {
            return false;
        }
        return state[index];
    }

    private boolean isVisualPoweredSource(int sourceLayer, int sourceX, int sourceY, int targetLayer, int targetX, int targetY) {
        return this.isVisualPoweredSource(this.visualPoweredGrid, sourceLayer, sourceX, sourceY, targetLayer, targetX, targetY);
    }

    private boolean isVisualPoweredSource(boolean[] state, int sourceLayer, int sourceX, int sourceY, int targetLayer, int targetX, int targetY) {
        int index = indexAt(sourceLayer, sourceX, sourceY);
        int targetIndex = indexAt(targetLayer, targetX, targetY);
        if (index < 0 || targetIndex < 0) {
            return false;
        }
        if (!state[index]) {
            return false;
        }
        if (sourceLayer != targetLayer) {
            // Signal crosses layers only between two via cells at the same x and y, each naming
            // the other's layer as its target.
            return sourceX == targetX
                    && sourceY == targetY
                    && this.localGrid[index] == 6
                    && this.localGrid[targetIndex] == 6
                    && this.localGridValue[index] == targetLayer
                    && this.localGridValue[targetIndex] == sourceLayer;
        }
        // A gate powers a neighbour only on its output sides. Any other powered connectable cell
        // powers every side.
        if (this.localGrid[index] == 5) {
            if (LogicGate.byIndex(this.localGridValue[index]) == LogicGate.MEMORY) {
                // A memory cell sends down while its reset from the top is active. Otherwise it
                // sends right, and only while the server reports it powered.
                boolean fromTop = this.visualMemoryResetActive(state, sourceLayer, sourceX, sourceY);
                return targetX == sourceX && targetY == sourceY + 1 && fromTop
                        || targetX == sourceX + 1 && targetY == sourceY && this.menu.gridPowered(index) && !fromTop;
            }
            return gateEmitsTo(this.localGridValue[index], sourceX, sourceY, targetX, targetY);
        }
        return this.connects(index);
    }

    private static boolean gateEmitsTo(int gateIndex, int sourceX, int sourceY, int targetX, int targetY) {
        return switch (LogicGate.byIndex(gateIndex)) {
            case DIODE_RIGHT -> targetX == sourceX + 1 && targetY == sourceY;
            case DIODE_LEFT -> targetX == sourceX - 1 && targetY == sourceY;
            case DIODE_DOWN -> targetX == sourceX && targetY == sourceY + 1;
            case DIODE_UP -> targetX == sourceX && targetY == sourceY - 1;
            default -> targetX == sourceX + 1 && targetY == sourceY
                    || targetX == sourceX && targetY == sourceY + 1;
        };
    }

    private void selectTool(int tool) {
        this.selectedCellType = tool;
        this.updateFrequencySliderVisibility();
    }

    private void selectGate(int gateIndex, int buttonId) {
        this.selectedGateIndex = gateIndex;
        this.selectedCellType = 5;
        // Choosing a gate also tells the server through its button id, while plain tools are
        // changed only on the client.
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        this.updateFrequencySliderVisibility();
    }

    /**
     * The group and frequency sliders show only for the port tools 3, 4 and 11. The null check
     * covers calls made before init has built the sliders.
     */
    private void updateFrequencySliderVisibility() {
        if (this.frequencySlider != null) {
            boolean portTool = this.selectedCellType == 3
                    || this.selectedCellType == 4
                    || this.selectedCellType == 11;
            this.frequencySlider.visible = portTool;
            this.frequencySlider.active = portTool;
            if (this.groupSlider != null) {
                this.groupSlider.visible = portTool;
                this.groupSlider.active = portTool;
            }
        }
    }

    private int currentFrequency() {
        // The menu's value is used only before init has created the slider.
        return this.frequencySlider == null ? this.menu.frequency() : this.frequencySlider.frequency();
    }

    private int currentGroup() {
        return this.groupSlider == null ? this.menu.group() : this.groupSlider.group();
    }

    private int normalizedLocalGroup(int index) {
        int group = this.localGridGroup[index];
        return group <= 0 ? 1 : group;
    }

    private static String bit(boolean value) {
        return value ? "1" : "0";
    }

    private static String nibble(int value) {
        // Clamping to 0..15 keeps the binary string at four characters or fewer, so the padding
        // substring is always valid. For example, 5 becomes "101" and then "0101".
        String binary = Integer.toBinaryString(Math.max(0, Math.min(15, value)));
        return "0000".substring(binary.length()) + binary;
    }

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
            case 10 -> 0xFFB88CFF;
            case 9 -> 0xFFFFD166;
            case 11 -> 0xFF41F07A;
            default -> 0;
        };
    }

    private void drawConnections(GuiGraphics graphics, int x, int y, int px, int py, int color) {
        int index = visibleIndex(x, y);
        if (!drawsConnection(index)) {
            return;
        }
        int midX = px + CELL / 2;
        int midY = py + CELL / 2;
        // A stub is drawn only toward neighbours that also draw connections, so two cells join
        // only when both qualify.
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
        if (this.localGrid[index] == 6) {
            // The via label shows the target layer 1-based and clamped to 1..10. Target 9 shows as
            // "A" through compactNumber.
            int targetLayer = Math.max(0, Math.min(9, this.localGridValue[index])) + 1;
            graphics.drawString(this.font, compactNumber(targetLayer), px + 1, py, 0xFFFFFFFF, false);
        }
    }

    private boolean connectsAt(int x, int y) {
        if (x < 0 || y < 0 || x >= 32 || y >= 18) {
            return false;
        }
        return this.connects(visibleIndex(x, y));
    }

    private boolean drawsConnectionAt(int x, int y) {
        if (x < 0 || y < 0 || x >= 32 || y >= 18) {
            return false;
        }
        return this.drawsConnection(visibleIndex(x, y));
    }

    /**
     * Gates and component cells draw connection stubs even where they do not carry signal as wire.
     */
    private boolean drawsConnection(int index) {
        return this.connects(index)
                || this.localGrid[index] == 5
                || this.localGrid[index] == 7
                || this.localGrid[index] == 8
                || this.localGrid[index] == 10
                || this.localGrid[index] == 9
                || this.localGrid[index] == 11;
    }

    private void drawGateMarkers(GuiGraphics graphics, int gateIndex, int px, int py) {
        LogicGate gate = LogicGate.byIndex(gateIndex);
        int inputColor = 0xFF35A7FF;
        int outputColor = 0xFFFF9F1C;
        int resetColor = 0xFFFF4D6D;
        switch (gate) {
            case DIODE_RIGHT -> {
                this.drawSideMarker(graphics, px, py, 3, inputColor);
                this.drawSideMarker(graphics, px, py, 1, outputColor);
            }
            case DIODE_LEFT -> {
                this.drawSideMarker(graphics, px, py, 1, inputColor);
                this.drawSideMarker(graphics, px, py, 3, outputColor);
            }
            case DIODE_DOWN -> {
                this.drawSideMarker(graphics, px, py, 0, inputColor);
                this.drawSideMarker(graphics, px, py, 2, outputColor);
            }
            case DIODE_UP -> {
                this.drawSideMarker(graphics, px, py, 2, inputColor);
                this.drawSideMarker(graphics, px, py, 0, outputColor);
            }
            case MEMORY -> {
                this.drawSideMarker(graphics, px, py, 0, resetColor);
                this.drawSideMarker(graphics, px, py, 2, outputColor);
                this.drawSideMarker(graphics, px, py, 3, inputColor);
                this.drawSideMarker(graphics, px, py, 1, outputColor);
            }
            case NOT -> {
                this.drawSideMarker(graphics, px, py, 0, inputColor);
                this.drawSideMarker(graphics, px, py, 1, outputColor);
                this.drawSideMarker(graphics, px, py, 2, outputColor);
                this.drawSideMarker(graphics, px, py, 3, inputColor);
            }
            case DELAY, NEURAL -> {
                this.drawSideMarker(graphics, px, py, 0, inputColor);
                this.drawSideMarker(graphics, px, py, 3, inputColor);
                this.drawSideMarker(graphics, px, py, 1, outputColor);
                this.drawSideMarker(graphics, px, py, 2, outputColor);
            }
            default -> {
                this.drawSideMarker(graphics, px, py, 0, inputColor);
                this.drawSideMarker(graphics, px, py, 3, inputColor);
                this.drawSideMarker(graphics, px, py, 1, outputColor);
                this.drawSideMarker(graphics, px, py, 2, outputColor);
            }
        }
    }

    // Sides: 0 top, 1 right, 2 bottom, 3 left.
    private void drawSideMarker(GuiGraphics graphics, int px, int py, int side, int color) {
        switch (side) {
            case 0 -> graphics.fill(px + 2, py, px + CELL - 2, py + 1, color);
            case 1 -> graphics.fill(px + CELL - 1, py + 2, px + CELL, py + CELL - 2, color);
            case 2 -> graphics.fill(px + 2, py + CELL - 1, px + CELL - 2, py + CELL, color);
            case 3 -> graphics.fill(px, py + 2, px + 1, py + CELL - 2, color);
            default -> {
            }
        }
    }

    /**
     * BCD, monitor and speaker cells connect only in their input or output roles. Other cells of
     * those components do not carry wire.
     */
    private boolean connects(int index) {
        int cell = this.localGrid[index];
        if (cell == 7) {
            int meta = this.localGridValue[index];
            return CircuitBoxBlockEntity.isBcdInputMeta(meta) || CircuitBoxBlockEntity.isBcdOutputMeta(meta);
        }
        if (cell == 8) {
            return CircuitBoxBlockEntity.isMonitorInputMeta(this.localGridValue[index])
                    || CircuitBoxBlockEntity.isMonitorSectionInputMeta(this.localGridValue[index]);
        }
        if (cell == 10) {
            return CircuitBoxBlockEntity.isMonitorSectionInputMeta(this.localGridValue[index]);
        }
        if (cell == 9) {
            return CircuitBoxBlockEntity.isSpeakerInputMeta(this.localGridValue[index]);
        }
        return cell == 2
                || cell == 1
                || cell == 3
                || cell == 4
                || cell == 11
                || cell == 6;
    }

    /**
     * The target layer must be 0..9 and differ from the via's own layer. The target cell is lit
     * only if it connects, whether or not it points back.
     */
    private int enqueueVisualViaNetwork(boolean[] state, int[] queue, int tail, int sourceIndex) {
        if (this.localGrid[sourceIndex] != 6) {
            return tail;
        }
        int layer = layerOf(sourceIndex);
        int x = xOf(sourceIndex);
        int y = yOf(sourceIndex);
        int targetLayer = this.localGridValue[sourceIndex];
        if (targetLayer < 0
                || targetLayer >= 10
                || targetLayer == layer) {
            return tail;
        }
        return this.enqueueVisualConnectable(state, queue, tail, indexAt(targetLayer, x, y));
    }

    private boolean isVisualBcdOutput(int index) {
        return this.localGrid[index] == 7
                && CircuitBoxBlockEntity.isBcdOutputMeta(this.localGridValue[index]);
    }

    private int visualBcdBitsForOrigin(int origin, int start, int end) {
        int bits = 0;
        for (int i = start; i < end; i++) {
            int meta = this.localGridValue[i];
            if (this.localGrid[i] == 7
                    && CircuitBoxBlockEntity.componentOrigin(meta) == origin
                    && CircuitBoxBlockEntity.isBcdInputMeta(meta)) {
                // The bit count is the highest input item index plus one, so gaps in the indices
                // still count toward the width.
                bits = Math.max(bits, CircuitBoxBlockEntity.componentIndex(meta) + 1);
            }
        }
        return bits;
    }

    /**
     * This scans the whole grid linearly and returns the first match, or -1 if none matches.
     */
    private int findVisualComponentCell(int origin, int itemIndex, boolean input, int start, int end) {
        for (int i = start; i < end; i++) {
            int meta = this.localGridValue[i];
            boolean roleMatches = input
                    ? CircuitBoxBlockEntity.isBcdInputMeta(meta)
                    : CircuitBoxBlockEntity.isBcdOutputMeta(meta);
            if (this.localGrid[i] == 7
                    && roleMatches
                    && CircuitBoxBlockEntity.componentOrigin(meta) == origin
                    && CircuitBoxBlockEntity.componentIndex(meta) == itemIndex) {
                return i;
            }
        }
        return -1;
    }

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

    private static String compactNumber(int value) {
        // Values 0..15 print as a single hex-style character. Anything else prints ".".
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

    private static int bcdOutputBitsForInputBits(int inputBits) {
        // Input bits are clamped to 1..8, and the result gives 4 bits per decimal digit of the
        // largest value. 8 bits gives max 255, so 3 digits and 12 outputs; 1 bit gives max 1, so 4
        // outputs.
        int maxValue = (1 << Math.max(1, Math.min(8, inputBits))) - 1;
        int digits = 1;
        while (maxValue >= 10) {
            maxValue /= 10;
            digits++;
        }
        return digits * 4;
    }

    /**
     * The exponent is output/4, at most 2 for the 12 output bits that 8 input bits produce.
     */
    private static int pow10(int exponent) {
        int value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * Worked example: index 1000 is layer 1, then 424 within the layer, so y = 13 and x = 8.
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
     * This returns -1 for any position off the grid or outside layers 0..9. Every neighbour lookup
     * relies on that as its edge check.
     */
    private static int indexAt(int layer, int x, int y) {
        if (layer < 0 || layer >= 10 || x < 0 || y < 0
                || x >= 32
                || y >= 18) {
            return -1;
        }
        return layer * 576
                + y * 32
                + x;
    }

    private static String gateShortName(int index) {
        return switch (LogicGate.byIndex(index)) {
            case AND -> "A";
            case OR -> "O";
            case NOT -> "N";
            case XOR -> "X";
            case NAND -> "D";
            case NOR -> "R";
            case MEMORY -> "M";
            case DIODE_RIGHT -> ">";
            case DIODE_LEFT -> "<";
            case DIODE_DOWN -> "v";
            case DIODE_UP -> "^";
            case DELAY -> "T";
            case NEURAL -> "U";
        };
    }

    private static String portShortName(int frequency) {
        // Only single-digit frequencies fit in a 6-pixel cell; larger ones show ".".
        return frequency < 10 ? Integer.toString(frequency) : ".";
    }

    private class FrequencySlider extends AbstractSliderButton {
        private final String label;
        private final int channel;

        FrequencySlider(int x, int y, int width, int height, String label, int frequency, int channel) {
            // Frequency 1..100 maps to slider value 0..1 in steps of 1/99.
            super(x, y, width, height, Component.empty(), (frequency - 1) / 99.0);
            this.label = label;
            this.channel = channel;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(this.label + ": " + this.frequency()));
        }

        @Override
        protected void applyValue() {
            int frequency = this.frequency();
            CircuitBoxScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                    CircuitBoxScreen.this.menu.containerId,
                    2000 + this.channel * 100 + frequency - 1
            );
            this.updateMessage();
        }

        private int frequency() {
            // Rounding, then clamping, keeps the frequency in 1..100 even at the ends of the
            // slider.
            return Math.max(1,
                    Math.min(100, (int) Math.round(this.value * 99.0) + 1));
        }
    }

    private class GroupSlider extends AbstractSliderButton {
        GroupSlider(int x, int y, int width, int height, int group) {
            // Group 1..50 maps to 0..1 in steps of 1/49. The send below uses ids 2400..2449.
            super(x, y, width, height, Component.empty(), (Math.max(1, Math.min(50, group)) - 1) / 49.0);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("Group: " + this.group()));
        }

        @Override
        protected void applyValue() {
            CircuitBoxScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                    CircuitBoxScreen.this.menu.containerId,
                    2400 + this.group() - 1
            );
            this.updateMessage();
        }

        private int group() {
            return Math.max(1, Math.min(50, (int) Math.round(this.value * 49.0) + 1));
        }

        private void setGroup(int group) {
            int clamped = Math.max(1, Math.min(50, group));
            double newValue = (clamped - 1) / 49.0;
            // The threshold is far below one group step (1/49, about 0.02), so the slider is
            // reset, and its label rebuilt, only when the group really changed.
            if (Math.abs(this.value - newValue) > 0.0001) {
                this.value = newValue;
                this.updateMessage();
            }
        }
    }

    private class LayerSlider extends AbstractSliderButton {
        LayerSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("L " + (CircuitBoxScreen.this.selectedLayer + 1)));
        }

        @Override
        protected void applyValue() {
            // The slider position rounds to layer 0..9, which also feeds visibleIndex and all
            // per-layer loops.
            CircuitBoxScreen.this.selectedLayer = Math.max(0, Math.min(9, (int) Math.round(this.value * 9.0)));
            CircuitBoxScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                    CircuitBoxScreen.this.menu.containerId,
                    3000 + CircuitBoxScreen.this.selectedLayer
            );
            this.updateMessage();
        }
    }
}
