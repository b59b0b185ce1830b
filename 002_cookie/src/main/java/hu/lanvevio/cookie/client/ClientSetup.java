package hu.lanvevio.cookie.client;

import hu.lanvevio.cookie.BoboCookieMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * This listens on the mod bus on the client only, so these screen and renderer classes are
 * referenced only from client code.
 */
@EventBusSubscriber(modid = "bobo_cookie", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(BoboCookieMod.CIRCUIT_BOX_MENU.get(),
                (menu, inventory, title) -> new CircuitBoxScreen(menu, inventory, title));
        event.register(BoboCookieMod.NEURAL_BOX_MENU.get(),
                (menu, inventory, title) -> new NeuralBoxScreen(menu, inventory, title));
        event.register(BoboCookieMod.MONITOR_MENU.get(),
                (menu, inventory, title) -> new MonitorScreen(menu, inventory, title));
        event.register(BoboCookieMod.PORT_FREQUENCY_MENU.get(),
                (menu, inventory, title) -> new PortFrequencyScreen(menu, inventory, title));
        event.register(BoboCookieMod.REDSTONE_FREQUENCY_MENU.get(),
                (menu, inventory, title) -> new RedstoneFrequencyScreen(menu, inventory, title));
        event.register(BoboCookieMod.SPEAKER_MENU.get(),
                (menu, inventory, title) -> new SpeakerScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every monitor block entity is drawn by this renderer.
        event.registerBlockEntityRenderer(BoboCookieMod.MONITOR_BE.get(), MonitorBlockEntityRenderer::new);
    }
}
