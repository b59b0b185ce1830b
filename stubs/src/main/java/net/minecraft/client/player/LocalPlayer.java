// Stands in for the host (Minecraft) type LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

import standin.Connection;

/**
 * The player as its own client sees it.
 */
public class LocalPlayer extends Player {
    public Connection connection;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /**
     * Closes the open menu here and tells the server to close its copy.
     */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            int containerId = containerMenu.containerId;
            clientSideCloseContainer();
            connection.sendCloseMenuToServer(containerId);
        }
    }

    /**
     * Closes the open menu and its screen on the client only (the server closed it).
     */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
    }
}
