package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import hu.lanvevio.cookie.block.MonitorBlock;
import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;
import hu.lanvevio.cookie.block.entity.MonitorBlockEntity;
import hu.lanvevio.cookie.client.CircuitBoxScreen;
import hu.lanvevio.cookie.client.MonitorScreen;
import hu.lanvevio.cookie.logic.LogicGate;
import hu.lanvevio.cookie.menu.MonitorMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

class MonitorTest {
    private static final int ON = 0xFFE8F4FF;
    private static final int OFF = 0xFF071018;

    @Test
    void playerDrawsImagesThatACircuitSelectsAndTheRendererShowsThem() {
        Play play = new Play();
        // The player stands south of the monitor looking north, so the screen faces south.
        play.world.movePlayer(0.5, 64, 5.5, 180F);
        BlockPos monitorPos = new BlockPos(0, 64, 0);
        play.place(monitorPos, BoboCookieMod.MONITOR_ITEM.get());
        assertEquals(Direction.SOUTH, play.world.serverLevel.getBlockState(monitorPos).getValue(MonitorBlock.FACING));

        play.use(monitorPos, false);
        assertInstanceOf(MonitorScreen.class, Play.screen());
        clickPixel(0, 0);
        clickPixel(5, 0);                        // section 1
        Play.slide("Layer:", 2 / 49.0);          // image 3
        Play.click("OFF");                       // copy on
        clickPixel(1, 1);                        // mirrored into every section
        bit(0);                                  // image 3 gets code 1
        Play.slide("Layer:", 0);
        bit(0);                                  // image 1 gets code 1
        Play.slide("Section:", 1 / 16.0);
        bit(8);                                  // section 1 of image 1: code 2 -> 3
        play.world.tick();
        MonitorBlockEntity server = (MonitorBlockEntity) play.world.serverLevel.getBlockEntity(monitorPos);
        assertEquals(List.of(0, 1, 1, 3, 1), List.of(server.data.get(0), server.data.get(2), server.data.get(5), server.data.get(6), server.data.get(8)));
        Play.screen().onClose();

        // A circuit box beside it: a monitor input at (1, 0), NOT gates on code bit 0 and section bit 0.
        BlockPos boxPos = monitorPos.relative(Direction.EAST);
        play.place(boxPos, BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        play.use(boxPos, false);
        assertInstanceOf(CircuitBoxScreen.class, Play.screen());
        Play.click("MonIn");
        clickCell(1, 0);
        Play.click("NOT");
        clickCell(0, 0);
        clickCell(18, 0);
        play.world.tick(2);

        // Code 1 selects images 1 and 3; section code 1 keeps only their section 0 on the client's copy.
        MonitorBlockEntity monitor = (MonitorBlockEntity) play.world.clientLevel.getBlockEntity(monitorPos);
        MultiBufferSource.Recorder recorder = new MultiBufferSource.Recorder();
        EntityRenderersEvent.RegisterRenderers.createRenderer(BoboCookieMod.MONITOR_BE.get())
                .render(monitor, 0F, new PoseStack(), recorder, 0xF000F0, 0);
        List<List<MultiBufferSource.Vertex>> quads = recorder.quads(RenderType.debugQuads());
        assertEquals(256, quads.size());
        for (int pixel = 0; pixel < 256; pixel++) {
            boolean lit = pixel == 0 || pixel == 17;
            assertEquals(lit ? ON : OFF, quads.get(pixel).get(0).color, "pixel " + pixel);
        }
        // On the south face, pixel 0 in the top left corner seen from the south (west is left).
        MultiBufferSource.Vertex corner = quads.get(0).get(3);
        assertEquals(List.of(0.13F, 0.87F, 1.001F), List.of(corner.x, corner.y, corner.z));

        // The screen again, now with the circuit's input, all sections shown.
        play.use(monitorPos, false);
        Play.slide("Section:", 1.0);
        play.world.tick();
        Play.savePng("monitor");
    }

    @Test
    void imagesAndSectionsShowWhereTheirCodesMatch() {
        Play play = new Play();
        BlockPos monitorPos = new BlockPos(10, 64, 10);
        MonitorBlockEntity monitor = monitorWithBox(play, monitorPos);
        CircuitBoxBlockEntity box = (CircuitBoxBlockEntity) play.world.serverLevel.getBlockEntity(monitorPos.relative(Direction.EAST));
        // Image 0 code 1, image 1 code 2, image 2 code 3; each lit in section 0 and section 1.
        for (int image = 0; image < 3; image++) {
            monitor.setSelectedImage(image);
            for (int code = 0; code <= image; code++) monitor.changeSelectedCode(1);
            monitor.setPixel(image, true);
            monitor.setPixel(4 + image, true);
        }
        // Two monitor inputs: code 1 with section code 1 on row 0, code 2 with section code 2 on row 2.
        box.setGridCell(1, CircuitBoxBlockEntity.CELL_MONITOR_INPUT);
        box.setGridCell(2 * 32 + 1, CircuitBoxBlockEntity.CELL_MONITOR_INPUT);
        box.setGateIndex(LogicGate.NOT.ordinal());
        for (int cell : new int[]{0, 18, 2 * 32 + 2, 2 * 32 + 20}) box.setGridCell(cell, CircuitBoxBlockEntity.CELL_GATE);
        play.world.tick(2);
        // Paired: image 0 only in section 0, image 1 only in section 1, image 2 nowhere.
        assertEquals("0,5", lit(monitor));
        assertFalse(monitor.isActivePixelCandidate(8));

        // A section input alone adds section code 4 (section 3): the lists no longer pair, so every
        // section whose code is listed shows, whatever image code selected it.
        box.setGridCell(4 * 32 + 1, CircuitBoxBlockEntity.CELL_MONITOR_SECTION_INPUT);
        box.setGridCell(4 * 32 + 4, CircuitBoxBlockEntity.CELL_GATE);
        play.world.tick(2);
        assertEquals("0,1,4,5", lit(monitor));
        assertTrue(monitor.isActivePixelCandidate(12) && !monitor.isActivePixelCandidate(8));

        // No main code left: nothing shows.
        box.clearGrid();
        play.world.tick(2);
        assertEquals("", lit(monitor));
    }

    @Test
    void copyModeMirrorsAPixelIntoEverySection() {
        Play play = new Play();
        MonitorBlockEntity monitor = monitorWithBox(play, new BlockPos(20, 64, 20));
        monitor.toggleSectionCopy();
        monitor.setPixel(5 * 16 + 6, true);      // (6, 5): (2, 1) inside its section
        for (int pixel = 0; pixel < 256; pixel++) {
            assertEquals(pixel % 4 == 2 && pixel / 16 % 4 == 1 ? 1 : 0, monitor.data.get(48 + pixel), "pixel " + pixel);
        }
        monitor.setPixel(1 * 16 + 2, false);
        monitor.toggleSectionCopy();
        monitor.setPixel(0, true);
        assertEquals(1, monitor.data.get(48));
        assertEquals(0, monitor.data.get(48 + 5 * 16 + 6));
        assertEquals(0, monitor.data.get(48 + 4));
    }

    @Test
    void theMenuChoosesImagesSectionsAndTheirCodes() {
        Play play = new Play();
        BlockPos pos = new BlockPos(30, 64, 30);
        play.world.movePlayer(30.5, 64, 33.5, 180F);
        play.place(pos, BoboCookieMod.MONITOR_ITEM.get());
        play.use(pos, false);
        MonitorMenu menu = (MonitorMenu) play.world.serverPlayer.containerMenu;
        MonitorBlockEntity monitor = (MonitorBlockEntity) play.world.serverLevel.getBlockEntity(pos);
        // Steps stop at the first and the last image; ids 1000+ pick an image.
        click(menu, 2, 3, 3, 2);
        assertEquals(1, monitor.data.get(0));
        click(menu, 1049, 3);
        assertEquals(49, monitor.data.get(0));
        // The code of image 50: bit 7 gives 128, then +1, +1, -1.
        click(menu, 107, 5, 5, 4);
        assertEquals(129, monitor.data.get(2));
        // Section 16 of image 50: default code 16, bit 4 clears it, -1 stays 0, +1 gives 1.
        click(menu, 2015, 204, 6, 7);
        assertEquals(List.of(15, 1), List.of(monitor.data.get(5), monitor.data.get(6)));
        assertFalse(menu.clickMenuButton(play.world.serverPlayer, 9));
        // The first image kept its own codes.
        click(menu, 1000);
        assertEquals(List.of(0, 0, 16), List.of(monitor.data.get(0), monitor.data.get(2), monitor.data.get(6)));
        // The client menu follows through the data slots.
        play.world.tick();
        assertEquals(15, ((MonitorMenu) play.world.localPlayer.containerMenu).selectedSection());
    }

    @Test
    void savedMonitorsLoadWithTheirImagesAndWhatTheyShow() {
        Play play = new Play();
        BlockPos pos = new BlockPos(40, 64, 40);
        MonitorBlockEntity monitor = monitorWithBox(play, pos);
        CircuitBoxBlockEntity box = (CircuitBoxBlockEntity) play.world.serverLevel.getBlockEntity(pos.relative(Direction.EAST));
        box.setGridCell(1, CircuitBoxBlockEntity.CELL_MONITOR_INPUT);
        box.setGateIndex(LogicGate.NOT.ordinal());
        box.setGridCell(0, CircuitBoxBlockEntity.CELL_GATE);
        box.setGridCell(18, CircuitBoxBlockEntity.CELL_GATE);
        monitor.setSelectedImage(7);
        monitor.toggleSelectedCodeBit(0);
        monitor.setPixel(3, true);
        monitor.setPixel(200, true);
        monitor.setSelectedSection(9);
        monitor.toggleSelectedSectionCodeBit(3);
        monitor.toggleSectionCopy();
        play.world.tick(2);
        assertEquals("3", lit(monitor));

        CompoundTag tag = monitor.saveWithoutMetadata(play.world.serverLevel.registryAccess());
        MonitorBlockEntity loaded = new MonitorBlockEntity(pos, monitor.getBlockState());
        loaded.loadWithComponents(tag, play.world.serverLevel.registryAccess());
        for (int slot = 0; slot < MonitorBlockEntity.DATA_COUNT; slot++) {
            assertEquals(monitor.data.get(slot), loaded.data.get(slot), "slot " + slot);
        }
        assertEquals(List.of(7, 1, 9, 10 ^ 8, 1), List.of(loaded.data.get(0), loaded.data.get(2), loaded.data.get(5), loaded.data.get(6), loaded.data.get(8)));
        assertEquals("3", lit(loaded));
    }

    @Test
    void aWallOfMonitorsWithOneFacingJoinsWithoutInnerBorders() {
        Play play = new Play();
        play.world.movePlayer(50.5, 64, 55.5, 180F);
        BlockPos middle = new BlockPos(50, 64, 50);
        for (BlockPos pos : List.of(middle, middle.relative(Direction.WEST), middle.relative(Direction.UP))) {
            play.place(pos, BoboCookieMod.MONITOR_ITEM.get());
        }
        // The one on the right faces the other way and keeps its border.
        play.world.movePlayer(50.5, 64, 45.5, 0F);
        play.place(middle.relative(Direction.EAST), BoboCookieMod.MONITOR_ITEM.get());

        MultiBufferSource.Recorder recorder = new MultiBufferSource.Recorder();
        EntityRenderersEvent.RegisterRenderers.createRenderer(BoboCookieMod.MONITOR_BE.get())
                .render((MonitorBlockEntity) play.world.clientLevel.getBlockEntity(middle), 0F, new PoseStack(), recorder, 0xF000F0, 0);
        List<MultiBufferSource.Vertex> vertices = recorder.vertices(RenderType.debugQuads());
        double minX = vertices.stream().mapToDouble(v -> v.x).min().orElseThrow();
        double maxX = vertices.stream().mapToDouble(v -> v.x).max().orElseThrow();
        double minY = vertices.stream().mapToDouble(v -> v.y).min().orElseThrow();
        double maxY = vertices.stream().mapToDouble(v -> v.y).max().orElseThrow();
        assertEquals(List.of(0.0, 1.0, 0.13), List.of(minX, maxY, Math.round(minY * 100) / 100.0));
        assertTrue(maxX > 0.8 && maxX < 0.87);
    }

    /** A monitor placed facing the player, with a circuit box east of it; returns the server's monitor. */
    private static MonitorBlockEntity monitorWithBox(Play play, BlockPos pos) {
        play.place(pos, BoboCookieMod.MONITOR_ITEM.get());
        play.place(pos.relative(Direction.EAST), BoboCookieMod.CIRCUIT_BOX_ITEM.get());
        return (MonitorBlockEntity) play.world.serverLevel.getBlockEntity(pos);
    }

    /** The lit pixels the monitor shows, as "a,b,..". */
    private static String lit(MonitorBlockEntity monitor) {
        StringBuilder lit = new StringBuilder();
        for (int pixel = 0; pixel < 256; pixel++) {
            if (monitor.isActivePixelCandidate(pixel) && monitor.getActivePixel(pixel) != 0) {
                lit.append(lit.length() == 0 ? "" : ",").append(pixel);
            }
        }
        return lit.toString();
    }

    private static void click(MonitorMenu menu, int... ids) {
        for (int id : ids) {
            assertTrue(menu.clickMenuButton(null, id), "id " + id);
        }
    }

    /** The monitor screen (330x244, centred) draws its 16x16 grid of 10 px pixels at (14, 42). */
    private static void clickPixel(int x, int y) {
        Play.clickAt((Minecraft.GUI_WIDTH - 330) / 2 + 14 + x * 10 + 5, (Minecraft.GUI_HEIGHT - 244) / 2 + 42 + y * 10 + 5);
    }

    /** The circuit box screen (502x244, centred) draws its grid of 6 px cells at (18, 58). */
    private static void clickCell(int x, int y) {
        Play.clickAt((Minecraft.GUI_WIDTH - 502) / 2 + 18 + x * 6 + 3, (Minecraft.GUI_HEIGHT - 244) / 2 + 58 + y * 6 + 3);
    }

    /** Clicks the monitor screen's nth bit button: image code bits 0-7, then section code bits 8-12. */
    private static void bit(int n) {
        AbstractWidget button = Play.screen().children().stream()
                .filter(w -> w.getMessage().getString().matches("[01]")).toList().get(n);
        Play.clickAt(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
    }
}
