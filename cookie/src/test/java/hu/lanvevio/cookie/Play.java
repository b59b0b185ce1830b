package hu.lanvevio.cookie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import standin.ModLoader;
import standin.World;

/**
 * Drives the mod as a player does, through the stand-in host: placing blocks with their items,
 * right-clicks, and the open screen's widgets.
 */
final class Play {
    final World world;

    Play() {
        ModLoader.load();
        world = World.create();
    }

    /** Places the item's block at pos, clicked from above, and empties the hand again. */
    void place(BlockPos pos, ItemLike item) {
        world.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        world.rightClickBlock(pos, Direction.UP);
        world.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A right-click on the block's top face with what the main hand holds. */
    void use(BlockPos pos, boolean sneaking) {
        use(pos, Direction.UP, sneaking);
    }

    void use(BlockPos pos, Direction face, boolean sneaking) {
        world.setShiftKeyDown(sneaking);
        world.rightClickBlock(pos, face);
        world.setShiftKeyDown(false);
    }

    void hold(ItemStack stack) {
        world.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** The first widget whose text starts with the label. */
    static AbstractWidget widget(String label) {
        for (AbstractWidget widget : screen().children()) {
            if (widget.visible && widget.getMessage().getString().startsWith(label)) {
                return widget;
            }
        }
        throw new AssertionError("no widget '" + label + "' in " + screen().children().stream().map(w -> w.getMessage().getString()).toList());
    }

    /** Clicks the middle of the widget, as a player's mouse does. */
    static void click(String label) {
        AbstractWidget widget = widget(label);
        clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    static void clickAt(double x, double y) {
        screen().mouseClicked(x, y, 0);
        // A button may close its screen.
        if (screen() != null) {
            screen().mouseReleased(x, y, 0);
        }
    }

    /** Drags the slider's knob to a value between 0 and 1. */
    static void slide(String label, double value) {
        AbstractWidget slider = widget(label);
        double x = slider.getX() + 4 + value * (slider.getWidth() - 8);
        double y = slider.getY() + slider.getHeight() / 2.0;
        screen().mouseClicked(x, y, 0);
        screen().mouseDragged(x, y, 0, 0, 0);
        screen().mouseReleased(x, y, 0);
    }

    /** Renders the open screen into target/screens/NAME.png, to be looked at. */
    static Path savePng(String name) {
        GuiGraphics graphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, Minecraft.GUI_SCALE);
        screen().render(graphics, 0, 0, 0F);
        try {
            Path file = Path.of("target", "screens", name + ".png");
            Files.createDirectories(file.getParent());
            graphics.writePng(file);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
