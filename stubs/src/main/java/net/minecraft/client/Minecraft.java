// Stands in for the host's Minecraft, written from the mod's calls (getInstance, player, gameMode,
// setScreen) and the stand-in host's needs (level, screen, font, the GUI size screens are laid out in).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    // A 1280x720 window at GUI scale 2. The mod's widest panel (502 px) and tallest (324 px) fit inside.
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    public static final int GUI_SCALE = 2;

    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    public final Font font = new Font();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Replaces the open screen; a new screen is laid out at the GUI size. Null closes the screen. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
