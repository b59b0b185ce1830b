// Part of the stand-in host (for Minecraft/NeoForge): the short example that starts the game.
package standin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * Loads the mod through the stand-in, builds a world with one player, runs its ticks, and prints
 * what was loaded.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        LoadedMod mod = ModLoader.load();
        System.out.println("Loaded mod " + mod.modId() + " (" + mod.instance().getClass().getName() + ") for " + mod.dist());
        System.out.println("  blocks: " + mod.count(BuiltInRegistries.BLOCK)
                + ", items: " + mod.count(BuiltInRegistries.ITEM)
                + ", block entity types: " + mod.count(BuiltInRegistries.BLOCK_ENTITY_TYPE)
                + ", menus: " + mod.count(BuiltInRegistries.MENU)
                + ", creative tabs: " + mod.count(BuiltInRegistries.CREATIVE_MODE_TAB)
                + ", payload types: " + Payloads.count());
        for (Map.Entry<ResourceKey<CreativeModeTab>, List<ItemStack>> tab : mod.tabContents().entrySet()) {
            System.out.println("  tab " + tab.getKey().location() + ": " + tab.getValue());
        }

        World world = World.create();
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        world.tick(ticks);
        System.out.println("World with one player ran " + ticks + " ticks: server time " + world.serverLevel.getGameTime()
                + ", client time " + world.clientLevel.getGameTime());
    }
}
