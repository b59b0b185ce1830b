// Stands in for the host (Minecraft) type ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

import standin.Connection;

/**
 * The player as the server sees it; it reaches its client through its connection.
 */
public class ServerPlayer extends Player {
    public Connection connection;
    private int containerCounter;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    /**
     * Also shown on the player's client.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        connection.sendMessage(message, actionBar);
    }

    /**
     * Builds the server menu, writes the extra data, and has the client build its menu from that data
     * and open the screen registered for the menu type. The menu's data slots then follow.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraDataWriter.accept(extraData);
        connection.sendOpenMenu(menu.getType(), menu.containerId, provider.getDisplayName(), extraData);
        menu.setSynchronizer((changed, id, value) -> connection.sendContainerData(changed.containerId, id, value));
        containerMenu = menu;
        menu.broadcastChanges();
        return OptionalInt.of(menu.containerId);
    }

    /**
     * Closes the open menu here and on the client.
     */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            connection.sendCloseMenu(containerMenu.containerId);
            doCloseContainer();
        }
    }

    /**
     * Closes the open menu on the server only (the client asked for it).
     */
    public void doCloseContainer() {
        super.closeContainer();
    }

    /**
     * A menu button pressed on the client; the menu's data goes back when the click did something.
     */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (containerMenu.containerId == containerId && containerMenu != inventoryMenu && containerMenu.stillValid(this)
                && containerMenu.clickMenuButton(this, buttonId)) {
            containerMenu.broadcastChanges();
        }
    }

    /**
     * Once per server tick: a menu that is no longer valid closes, an open one sends its changed data.
     */
    public void doTick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }
}
