// Part of the stand-in host (for Minecraft/NeoForge): what loading the mod produced.
package standin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;

/**
 * The built mod object, its event bus, the side it was loaded for, and every creative tab's contents
 * (by tab key, in tab order).
 */
public record LoadedMod(String modId, Object instance, IEventBus modEventBus, Dist dist,
                        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents) {
    /**
     * How many entries of the registry this mod added.
     */
    public long count(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
    }
}
