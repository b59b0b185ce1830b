/*
 * Client-only setup that links each of the mod's menu types to the screen that displays it, and
 * attaches the monitor block entity's renderer. NeoForge calls both static handlers on the mod
 * event bus while the client registers screens and entity renderers.
 */
package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.menu.CircuitBoxMenu;
import hu.lanvevio.cookie.menu.MonitorMenu;
import hu.lanvevio.cookie.menu.PortFrequencyMenu;
import hu.lanvevio.cookie.menu.RedstoneFrequencyMenu;
import hu.lanvevio.cookie.menu.SpeakerMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Because the subscriber is limited to Dist.CLIENT, these screen and renderer classes are never
 * loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "bobo_cookie", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The explicit ScreenConstructor casts fix the menu and screen generic types so each
        // constructor reference resolves, while the neural box uses a lambda whose types are
        // inferred from its menu type instead.
        event.register(BoboCookieMod.CIRCUIT_BOX_MENU.get(),
                (MenuScreens.ScreenConstructor<CircuitBoxMenu, CircuitBoxScreen>) CircuitBoxScreen::new);
        event.register(BoboCookieMod.NEURAL_BOX_MENU.get(),
                (menu, inventory, title) -> new NeuralBoxScreen(menu, inventory, title));
        event.register(BoboCookieMod.MONITOR_MENU.get(),
                (MenuScreens.ScreenConstructor<MonitorMenu, MonitorScreen>) MonitorScreen::new);
        event.register(BoboCookieMod.PORT_FREQUENCY_MENU.get(),
                (MenuScreens.ScreenConstructor<PortFrequencyMenu, PortFrequencyScreen>) PortFrequencyScreen::new);
        event.register(BoboCookieMod.REDSTONE_FREQUENCY_MENU.get(),
                (MenuScreens.ScreenConstructor<RedstoneFrequencyMenu, RedstoneFrequencyScreen>) RedstoneFrequencyScreen::new);
        event.register(BoboCookieMod.SPEAKER_MENU.get(),
                (MenuScreens.ScreenConstructor<SpeakerMenu, SpeakerScreen>) SpeakerScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer factory takes the provider context, which the constructor ignores.
        event.registerBlockEntityRenderer(BoboCookieMod.MONITOR_BE.get(), MonitorBlockEntityRenderer::new);
    }
}
