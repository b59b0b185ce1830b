// Part of the stand-in host (for Minecraft/NeoForge): the loader's part of starting the game.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the mod on the classpath through its META-INF/neoforge.mods.toml, builds its @Mod class with
 * a mod event bus, registers its mod-bus subscriber classes for the side, and fires the loading
 * events in the game's order. A game loads its mods once, so later calls return the first result.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Only the first modId line is taken; FML parses the TOML and can load several mods, one for
     * each [[mods]] entry.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    // The game's own tabs that the stand-in knows.
    private static final List<ResourceKey<CreativeModeTab>> VANILLA_TABS =
            List.of(CreativeModeTabs.REDSTONE_BLOCKS, CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.FOOD_AND_DRINKS);

    @Nullable
    private static LoadedMod loaded;

    private ModLoader() {
    }

    /**
     * Loads the mod as the game client (which runs the single-player server too).
     */
    public static LoadedMod load() {
        return load(Dist.CLIENT);
    }

    public static synchronized LoadedMod load(Dist dist) {
        if (loaded != null) {
            if (loaded.dist() != dist) {
                throw new IllegalStateException("The mod was already loaded for " + loaded.dist());
            }
            return loaded;
        }
        FMLEnvironment.dist = dist;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL modsToml = findModsToml(classLoader);
        String modId = readModId(modsToml);
        List<Class<?>> classes = ClassScanner.classesBeside(modsToml, MODS_TOML, classLoader);

        ModEventBus bus = new ModEventBus();
        Object instance = construct(findModClass(classes, modId), bus);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.bus() == EventBusSubscriber.Bus.MOD
                    && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    && Arrays.asList(subscriber.value()).contains(dist)) {
                bus.register(type);
            }
        }

        for (Registry<?> registry : BuiltInRegistries.REGISTRATION_ORDER) {
            bus.post(new RegisterEvent(registry));
        }
        // Only these loading events are posted; the game also fires setup events such as
        // FMLCommonSetupEvent and FMLClientSetupEvent, which no listener here ever receives.
        bus.post(new RegisterPayloadHandlersEvent());
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = buildTabContents(bus);
        if (dist.isClient()) {
            bus.post(new RegisterMenuScreensEvent());
            bus.post(new EntityRenderersEvent.RegisterRenderers());
        }
        loaded = new LoadedMod(modId, instance, bus, dist, Collections.unmodifiableMap(tabContents));
        return loaded;
    }

    private static URL findModsToml(ClassLoader classLoader) {
        try {
            List<URL> found = Collections.list(classLoader.getResources(MODS_TOML));
            if (found.size() != 1) {
                throw new IllegalStateException("Expected one " + MODS_TOML + " on the classpath, found " + found);
            }
            return found.get(0);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static String readModId(URL modsToml) {
        try (InputStream in = modsToml.openStream()) {
            Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IllegalStateException(modsToml + " names no modId");
            }
            return matcher.group(1);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Class<?> findModClass(List<Class<?>> classes, String modId) {
        List<Class<?>> found = new ArrayList<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                found.add(type);
            }
        }
        if (found.size() != 1) {
            throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + found);
        }
        return found.get(0);
    }

    /**
     * The mod's constructor may take the mod event bus, or nothing.
     */
    private static Object construct(Class<?> modClass, IEventBus bus) {
        try {
            for (Constructor<?> constructor : modClass.getDeclaredConstructors()) {
                // Only a constructor taking exactly IEventBus, or one taking nothing, is accepted;
                // FML also lets the mod constructor take ModContainer and Dist, in any order.
                if (Arrays.equals(constructor.getParameterTypes(), new Class<?>[] {IEventBus.class})) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(bus);
                }
            }
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Building " + modClass.getName() + " failed", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(modClass.getName() + " has no constructor taking IEventBus or nothing", exception);
        }
    }

    /**
     * The game's tabs start empty and the mod's tabs with their display items; then each tab's
     * BuildCreativeModeTabContentsEvent adds to it.
     */
    private static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> buildTabContents(IEventBus bus) {
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> contents = new LinkedHashMap<>();
        // Only the three tabs in VANILLA_TABS get a contents event here; the game fires
        // BuildCreativeModeTabContentsEvent for each of its own tabs.
        for (ResourceKey<CreativeModeTab> key : VANILLA_TABS) {
            contents.put(key, new ArrayList<>());
        }
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            contents.put(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id), new ArrayList<>(BuiltInRegistries.CREATIVE_MODE_TAB.get(id).buildContents()));
        }
        for (Map.Entry<ResourceKey<CreativeModeTab>, List<ItemStack>> entry : contents.entrySet()) {
            bus.post(new BuildCreativeModeTabContentsEvent(entry.getKey(), entry.getValue()));
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return contents;
    }
}
