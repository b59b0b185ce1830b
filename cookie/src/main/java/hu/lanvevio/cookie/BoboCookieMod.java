/*
 * Registers everything the mod adds with NeoForge: ten blocks, a block item for each plus three
 * standalone items, one block entity type per block, six menu types, a creative tab and ten
 * network payloads. Each static DeferredRegister collects its entries as suppliers when the class
 * loads. The constructor then attaches every register to the mod event bus, and the game builds
 * the real objects during its registry events. Block entity types look up their block through the
 * block holders, and the tab reads the item holders, so those suppliers run only after the entries
 * they name exist. Two listeners added in the constructor fill two vanilla creative tabs and
 * declare the payload codecs and handlers.
 */
package hu.lanvevio.cookie;

import hu.lanvevio.cookie.block.CircuitBoxBlock;
import hu.lanvevio.cookie.block.ContraptionInputPortBlock;
import hu.lanvevio.cookie.block.ContraptionOutputPortBlock;
import hu.lanvevio.cookie.block.InputPortBlock;
import hu.lanvevio.cookie.block.MonitorBlock;
import hu.lanvevio.cookie.block.NeuralBoxBlock;
import hu.lanvevio.cookie.block.OutputPortBlock;
import hu.lanvevio.cookie.block.RedstoneFrequencyBlock;
import hu.lanvevio.cookie.block.RedstoneFrequencyInputBlock;
import hu.lanvevio.cookie.block.SpeakerBlock;
import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;
import hu.lanvevio.cookie.block.entity.ContraptionInputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.ContraptionOutputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.InputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.MonitorBlockEntity;
import hu.lanvevio.cookie.block.entity.NeuralBoxBlockEntity;
import hu.lanvevio.cookie.block.entity.OutputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyBlockEntity;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyInputBlockEntity;
import hu.lanvevio.cookie.block.entity.SpeakerBlockEntity;
import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.item.KukiWrenchItem;
import hu.lanvevio.cookie.menu.CircuitBoxMenu;
import hu.lanvevio.cookie.menu.MonitorMenu;
import hu.lanvevio.cookie.menu.NeuralBoxMenu;
import hu.lanvevio.cookie.menu.PortFrequencyMenu;
import hu.lanvevio.cookie.menu.RedstoneFrequencyMenu;
import hu.lanvevio.cookie.menu.SpeakerMenu;
import hu.lanvevio.cookie.network.PlaceCircuitCellPayload;
import hu.lanvevio.cookie.network.PlaceNeuralCellPayload;
import hu.lanvevio.cookie.network.PlaySpeakerSoundPayload;
import hu.lanvevio.cookie.network.RequestBlueprintLibraryPayload;
import hu.lanvevio.cookie.network.SelectBlueprintPayload;
import hu.lanvevio.cookie.network.SetMonitorPixelPayload;
import hu.lanvevio.cookie.network.SetPortFrequencyPayload;
import hu.lanvevio.cookie.network.SetRedstoneFrequencyPayload;
import hu.lanvevio.cookie.network.SetSpeakerRecordingPayload;
import hu.lanvevio.cookie.network.ShowBlueprintLibraryPayload;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(BoboCookieMod.MOD_ID)
public class BoboCookieMod {
    /**
     * Namespace for every registry id below and the name of the payload registrar, so changing it
     * renames every block, item, block entity type, menu and tab the mod registers.
     */
    public static final String MOD_ID = "bobo_cookie";

    /**
     * One deferred register per registry. Entries added to a register stay suppliers until that
     * register is attached to the mod bus in the constructor, and a register that is never
     * attached never creates its entries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * Block entity types, menus and tabs have no specialised register class, so these use the
     * generic factory keyed by the vanilla registry.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * Block ids are reused as the ids of the matching block item and block entity type below; each
     * registry has its own id space, so the shared strings do not clash. A holder's get() is only
     * usable after its registry event has run.
     */
    public static final DeferredHolder<Block, CircuitBoxBlock> CIRCUIT_BOX =
            BLOCKS.register("redstone_circuit_box", CircuitBoxBlock::new);
    public static final DeferredHolder<Block, NeuralBoxBlock> NEURAL_BOX =
            BLOCKS.register("neural_box", NeuralBoxBlock::new);
    public static final DeferredHolder<Block, InputPortBlock> INPUT_PORT =
            BLOCKS.register("input_port_block", InputPortBlock::new);
    public static final DeferredHolder<Block, OutputPortBlock> OUTPUT_PORT =
            BLOCKS.register("output_port_block", OutputPortBlock::new);
    public static final DeferredHolder<Block, ContraptionInputPortBlock> CONTRAPTION_INPUT_PORT =
            BLOCKS.register("contraption_input_port_block", ContraptionInputPortBlock::new);
    public static final DeferredHolder<Block, ContraptionOutputPortBlock> CONTRAPTION_OUTPUT_PORT =
            BLOCKS.register("contraption_output_port_block", ContraptionOutputPortBlock::new);
    public static final DeferredHolder<Block, RedstoneFrequencyBlock> REDSTONE_FREQUENCY =
            BLOCKS.register("redstone_frequency_block", RedstoneFrequencyBlock::new);
    public static final DeferredHolder<Block, RedstoneFrequencyInputBlock> REDSTONE_FREQUENCY_INPUT =
            BLOCKS.register("redstone_frequency_input_block", RedstoneFrequencyInputBlock::new);
    public static final DeferredHolder<Block, MonitorBlock> MONITOR =
            BLOCKS.register("monitor_block", MonitorBlock::new);
    public static final DeferredHolder<Block, SpeakerBlock> SPEAKER =
            BLOCKS.register("speaker_block", SpeakerBlock::new);

    /**
     * A plain food item: nutrition 2 with a 0.1 saturation modifier, and fast() shortens the time
     * it takes to eat.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> BOBO_COOKIE =
            ITEMS.registerSimpleItem("bobo_cookie", new net.minecraft.world.item.Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).fast().build()));
    /**
     * Both tool items are built inside their suppliers, so their classes are constructed only
     * during item registration; stacksTo(1) makes every stack hold a single item.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> KUKI_WRENCH =
            ITEMS.register("kuki_wrench", () -> new KukiWrenchItem(new net.minecraft.world.item.Item.Properties().stacksTo(1)));
    public static final DeferredItem<net.minecraft.world.item.Item> BLUEPRINT =
            ITEMS.register("blueprint", () -> new BlueprintItem(new net.minecraft.world.item.Item.Properties().stacksTo(1)));
    /**
     * registerSimpleBlockItem builds a default BlockItem for the block holder. It resolves the
     * block when items are registered, which happens after blocks, and the item id repeats the
     * block id.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CIRCUIT_BOX_ITEM =
            ITEMS.registerSimpleBlockItem("redstone_circuit_box", CIRCUIT_BOX);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> NEURAL_BOX_ITEM =
            ITEMS.registerSimpleBlockItem("neural_box", NEURAL_BOX);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> INPUT_PORT_ITEM =
            ITEMS.registerSimpleBlockItem("input_port_block", INPUT_PORT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> OUTPUT_PORT_ITEM =
            ITEMS.registerSimpleBlockItem("output_port_block", OUTPUT_PORT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CONTRAPTION_INPUT_PORT_ITEM =
            ITEMS.registerSimpleBlockItem("contraption_input_port_block", CONTRAPTION_INPUT_PORT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CONTRAPTION_OUTPUT_PORT_ITEM =
            ITEMS.registerSimpleBlockItem("contraption_output_port_block", CONTRAPTION_OUTPUT_PORT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> REDSTONE_FREQUENCY_ITEM =
            ITEMS.registerSimpleBlockItem("redstone_frequency_block", REDSTONE_FREQUENCY);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> REDSTONE_FREQUENCY_INPUT_ITEM =
            ITEMS.registerSimpleBlockItem("redstone_frequency_input_block", REDSTONE_FREQUENCY_INPUT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> MONITOR_ITEM =
            ITEMS.registerSimpleBlockItem("monitor_block", MONITOR);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPEAKER_ITEM =
            ITEMS.registerSimpleBlockItem("speaker_block", SPEAKER);

    /**
     * Each supplier calls the block holder's get() while it builds the set of valid blocks. This
     * works because block entity types are registered after blocks. Only the listed block may host
     * this type, and the third argument, the data-fixer type, is null.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CircuitBoxBlockEntity>> CIRCUIT_BOX_BE =
            BLOCK_ENTITY_TYPES.register("redstone_circuit_box", () -> new BlockEntityType<>(CircuitBoxBlockEntity::new, Set.of(CIRCUIT_BOX.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NeuralBoxBlockEntity>> NEURAL_BOX_BE =
            BLOCK_ENTITY_TYPES.register("neural_box", () -> new BlockEntityType<>(NeuralBoxBlockEntity::new, Set.of(NEURAL_BOX.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InputPortBlockEntity>> INPUT_PORT_BE =
            BLOCK_ENTITY_TYPES.register("input_port_block", () -> new BlockEntityType<>(InputPortBlockEntity::new, Set.of(INPUT_PORT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OutputPortBlockEntity>> OUTPUT_PORT_BE =
            BLOCK_ENTITY_TYPES.register("output_port_block", () -> new BlockEntityType<>(OutputPortBlockEntity::new, Set.of(OUTPUT_PORT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ContraptionInputPortBlockEntity>> CONTRAPTION_INPUT_PORT_BE =
            BLOCK_ENTITY_TYPES.register("contraption_input_port_block", () -> new BlockEntityType<>(ContraptionInputPortBlockEntity::new, Set.of(CONTRAPTION_INPUT_PORT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ContraptionOutputPortBlockEntity>> CONTRAPTION_OUTPUT_PORT_BE =
            BLOCK_ENTITY_TYPES.register("contraption_output_port_block", () -> new BlockEntityType<>(ContraptionOutputPortBlockEntity::new, Set.of(CONTRAPTION_OUTPUT_PORT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RedstoneFrequencyBlockEntity>> REDSTONE_FREQUENCY_BE =
            BLOCK_ENTITY_TYPES.register("redstone_frequency_block", () -> new BlockEntityType<>(RedstoneFrequencyBlockEntity::new, Set.of(REDSTONE_FREQUENCY.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RedstoneFrequencyInputBlockEntity>> REDSTONE_FREQUENCY_INPUT_BE =
            BLOCK_ENTITY_TYPES.register("redstone_frequency_input_block", () -> new BlockEntityType<>(RedstoneFrequencyInputBlockEntity::new, Set.of(REDSTONE_FREQUENCY_INPUT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MonitorBlockEntity>> MONITOR_BE =
            BLOCK_ENTITY_TYPES.register("monitor_block", () -> new BlockEntityType<>(MonitorBlockEntity::new, Set.of(MONITOR.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpeakerBlockEntity>> SPEAKER_BE =
            BLOCK_ENTITY_TYPES.register("speaker_block", () -> new BlockEntityType<>(SpeakerBlockEntity::new, Set.of(SPEAKER.get()), null));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side factory also receives a
     * buffer of extra data sent by the server when the menu opens, so each menu constructor here
     * takes that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CircuitBoxMenu>> CIRCUIT_BOX_MENU =
            MENU_TYPES.register("redstone_circuit_box", () -> IMenuTypeExtension.create(CircuitBoxMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<NeuralBoxMenu>> NEURAL_BOX_MENU =
            MENU_TYPES.register("neural_box", () -> IMenuTypeExtension.create(NeuralBoxMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<PortFrequencyMenu>> PORT_FREQUENCY_MENU =
            MENU_TYPES.register("port_frequency", () -> IMenuTypeExtension.create(PortFrequencyMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<RedstoneFrequencyMenu>> REDSTONE_FREQUENCY_MENU =
            MENU_TYPES.register("redstone_frequency", () -> IMenuTypeExtension.create(RedstoneFrequencyMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<MonitorMenu>> MONITOR_MENU =
            MENU_TYPES.register("monitor_block", () -> IMenuTypeExtension.create(MonitorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SpeakerMenu>> SPEAKER_MENU =
            MENU_TYPES.register("speaker_block", () -> IMenuTypeExtension.create(SpeakerMenu::new));

    /**
     * The mod's own creative tab. Its title comes from the translation key itemGroup.bobo_cookie,
     * it is ordered after the vanilla food and drinks tab, and it uses the cookie as its icon; the
     * icon supplier runs lazily, after items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BOBO_COOKIE_TAB =
            CREATIVE_MODE_TABS.register("bobo_cookie_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.bobo_cookie"))
                    .withTabsBefore(CreativeModeTabs.FOOD_AND_DRINKS)
                    .icon(() -> BOBO_COOKIE.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted here, which
                        // covers all thirteen of the mod's items.
                        output.accept(BOBO_COOKIE.get());
                        output.accept(KUKI_WRENCH.get());
                        output.accept(BLUEPRINT.get());
                        output.accept(CIRCUIT_BOX_ITEM.get());
                        output.accept(NEURAL_BOX_ITEM.get());
                        output.accept(INPUT_PORT_ITEM.get());
                        output.accept(OUTPUT_PORT_ITEM.get());
                        output.accept(CONTRAPTION_INPUT_PORT_ITEM.get());
                        output.accept(CONTRAPTION_OUTPUT_PORT_ITEM.get());
                        output.accept(REDSTONE_FREQUENCY_ITEM.get());
                        output.accept(REDSTONE_FREQUENCY_INPUT_ITEM.get());
                        output.accept(MONITOR_ITEM.get());
                        output.accept(SPEAKER_ITEM.get());
                    })
                    .build());

    /**
     * NeoForge passes the mod event bus into this constructor. Attaching each deferred register
     * here is what makes its entries exist, and both listeners handle events that are posted on
     * this same bus.
     */
    public BoboCookieMod(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // The method references are bound to this instance, and NeoForge infers the event type
        // from each method's parameter, so each listener receives only its own event.
        modEventBus.addListener(this::registerPayloads);
        modEventBus.addListener(this::addCreativeTabContents);
    }

    /**
     * Runs once for every creative tab while its contents are built. Only the redstone and
     * functional block tabs receive extra entries, so the other nine of the mod's items appear
     * only in the mod's own tab.
     */
    private void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // These four items are also added to two vanilla tabs. The event fires once per tab, so
        // each tab gets them once even though both keys share this branch.
        if (event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS || event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(NEURAL_BOX_ITEM.get());
            event.accept(REDSTONE_FREQUENCY_INPUT_ITEM.get());
            event.accept(MONITOR_ITEM.get());
            event.accept(SPEAKER_ITEM.get());
        }
    }

    /**
     * Lists every payload with its stream codec and handler. playToClient entries are decoded and
     * handled on the client, and playToServer entries on the server, so a new payload needs a line
     * here in the matching direction.
     */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the payload protocol version, and client and server
        // must agree on it. Using MOD_ID keeps it fixed, so a wire-format change to any payload
        // would not alter it. Two types are server-to-client and the rest client-to-server, and each
        // TYPE id must be unique within this registrar.
        event.registrar(MOD_ID)
                .playToClient(PlaySpeakerSoundPayload.TYPE, PlaySpeakerSoundPayload.STREAM_CODEC, PlaySpeakerSoundPayload::handle)
                .playToClient(ShowBlueprintLibraryPayload.TYPE, ShowBlueprintLibraryPayload.STREAM_CODEC, ShowBlueprintLibraryPayload::handle)
                .playToServer(RequestBlueprintLibraryPayload.TYPE, RequestBlueprintLibraryPayload.STREAM_CODEC, RequestBlueprintLibraryPayload::handle)
                .playToServer(SelectBlueprintPayload.TYPE, SelectBlueprintPayload.STREAM_CODEC, SelectBlueprintPayload::handle)
                .playToServer(PlaceCircuitCellPayload.TYPE, PlaceCircuitCellPayload.STREAM_CODEC, PlaceCircuitCellPayload::handle)
                .playToServer(PlaceNeuralCellPayload.TYPE, PlaceNeuralCellPayload.STREAM_CODEC, PlaceNeuralCellPayload::handle)
                .playToServer(SetMonitorPixelPayload.TYPE, SetMonitorPixelPayload.STREAM_CODEC, SetMonitorPixelPayload::handle)
                .playToServer(SetPortFrequencyPayload.TYPE, SetPortFrequencyPayload.STREAM_CODEC, SetPortFrequencyPayload::handle)
                .playToServer(SetRedstoneFrequencyPayload.TYPE, SetRedstoneFrequencyPayload.STREAM_CODEC, SetRedstoneFrequencyPayload::handle)
                .playToServer(SetSpeakerRecordingPayload.TYPE, SetSpeakerRecordingPayload.STREAM_CODEC, SetSpeakerRecordingPayload::handle);
    }

}
