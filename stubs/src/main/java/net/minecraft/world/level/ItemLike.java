// Stands in for the host (Minecraft) type ItemLike, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/**
 * Anything that names an item: items themselves, and blocks through their block item.
 */
public interface ItemLike {
    Item asItem();
}
