// Stands in for the host (Minecraft) type Inventory, written from the mod's calls.
package net.minecraft.world.entity.player;

/**
 * The player's inventory; menus reach the player (and its level) through it.
 */
public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
