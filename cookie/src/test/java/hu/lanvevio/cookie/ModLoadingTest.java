/*
 * Loads the mod through a test loader and checks what it registers. It checks the counts in each
 * registry under the mod id, the numbers of payloads and screens, and the monitor's renderer. It
 * also checks the cookie's food values and which items appear in which creative tabs, in order.
 */
package hu.lanvevio.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

import standin.LoadedMod;
import standin.ModLoader;
import standin.Payloads;

class ModLoadingTest {
    /**
     * A field initializer, so each per-method test instance that JUnit creates loads the mod
     * afresh.
     */
    private final LoadedMod mod = ModLoader.load();

    @Test
    void registersEverythingUnderTheModId() {
        assertEquals("bobo_cookie", mod.modId());
        // The ten blocks match the ten block entity types, and the thirteen items are exactly the
        // ones listed in the mod's own tab below.
        assertEquals(10, mod.count(BuiltInRegistries.BLOCK));
        assertEquals(13, mod.count(BuiltInRegistries.ITEM));
        assertEquals(10, mod.count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(6, mod.count(BuiltInRegistries.MENU));
        assertEquals(1, mod.count(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(10, Payloads.count());
        // There are as many registered screens as menu types, six of each.
        assertEquals(6, MenuScreens.registeredTypes().size());
        assertNotNull(EntityRenderersEvent.RegisterRenderers.createRenderer(BoboCookieMod.MONITOR_BE.get()));
    }

    @Test
    void boboCookieIsFastFood() {
        FoodProperties food = new ItemStack(BoboCookieMod.BOBO_COOKIE.get()).get(DataComponents.FOOD);
        assertEquals(2, food.nutrition());
        assertEquals(0.4F, food.saturation(), 1e-6F);
        // Counts as fast food when eating takes less than 1.6 seconds, the usual default for food
        // items.
        assertTrue(food.eatSeconds() < 1.6F);
    }

    @Test
    void creativeTabsListTheModItems() {
        // The mod's own tab is looked up by a key built from its registered id, and it must list
        // every item in this fixed order.
        List<Item> own = mod.tabContents().get(ResourceKey.create(Registries.CREATIVE_MODE_TAB, BoboCookieMod.BOBO_COOKIE_TAB.getId())).stream().map(ItemStack::getItem).toList();
        assertEquals(List.of(BoboCookieMod.BOBO_COOKIE.get(), BoboCookieMod.KUKI_WRENCH.get(), BoboCookieMod.BLUEPRINT.get(),
                BoboCookieMod.CIRCUIT_BOX_ITEM.get(), BoboCookieMod.NEURAL_BOX_ITEM.get(), BoboCookieMod.INPUT_PORT_ITEM.get(),
                BoboCookieMod.OUTPUT_PORT_ITEM.get(), BoboCookieMod.CONTRAPTION_INPUT_PORT_ITEM.get(),
                BoboCookieMod.CONTRAPTION_OUTPUT_PORT_ITEM.get(), BoboCookieMod.REDSTONE_FREQUENCY_ITEM.get(),
                BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get(), BoboCookieMod.MONITOR_ITEM.get(), BoboCookieMod.SPEAKER_ITEM.get()), own);
        // Only these four items are also added to the vanilla redstone and functional tabs, in the
        // same order in both.
        List<Item> added = List.of(BoboCookieMod.NEURAL_BOX_ITEM.get(), BoboCookieMod.REDSTONE_FREQUENCY_INPUT_ITEM.get(),
                BoboCookieMod.MONITOR_ITEM.get(), BoboCookieMod.SPEAKER_ITEM.get());
        assertEquals(added, mod.tabContents().get(CreativeModeTabs.REDSTONE_BLOCKS).stream().map(ItemStack::getItem).toList());
        assertEquals(added, mod.tabContents().get(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream().map(ItemStack::getItem).toList());
    }
}
