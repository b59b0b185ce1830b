// Stands in for the host's MenuScreens, written from the mod's ScreenConstructor casts and lambdas. It
// keeps the screen registered for each menu type, so the host can open the right screen for a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public final class MenuScreens {
    // Static, like the host's screen table: one game loads its mods once.
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    /** Filled by RegisterMenuScreensEvent.register. */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                    ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    public static Set<MenuType<?>> registeredTypes() {
        return SCREENS.keySet();
    }

    /**
     * Builds the screen registered for the menu's type on the client menu and shows it through
     * Minecraft.setScreen. Returns the screen, or null (and shows nothing) when none is registered.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Screen open(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (constructor == null) {
            return null;
        }
        Screen screen = constructor.create(menu, inventory, title);
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
