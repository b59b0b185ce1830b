/*
 * Defines a port block that reads its POWERED state to give redstone 15 on all six sides, or 0
 * when unpowered. A server-only ticker, returned by getTicker, runs
 * OutputPortBlockEntity.serverTick, and the block itself never changes POWERED. On the server,
 * sneak-use opens a frequency editor menu built around this position. Any other use prints the
 * port's frequency, group and power state to the action bar.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.OutputPortBlockEntity;
import hu.lanvevio.cookie.menu.PortFrequencyMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Gives redstone 15 on every side while POWERED, which its block entity copies from the network.
 */
public class OutputPortBlock extends BaseEntityBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * The lambda ignores the properties it is given, so a decoded block always gets the
     * constructor's fixed strength of 1.5.
     */
    public static final MapCodec<OutputPortBlock> CODEC = simpleCodec(properties -> new OutputPortBlock());

    public OutputPortBlock() {
        super(BlockBehaviour.Properties.of().strength(1.5F));
        // A new port starts unpowered, so it gives no signal until its block entity sets POWERED.
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends OutputPortBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to
        // show.
        return RenderShape.MODEL;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Without this, neighbouring redstone would never query getSignal and POWERED would reach
        // no one.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // There is no getDirectSignal override, so the default strong signal of 0 applies: the
        // port powers adjacent dust and components but does not strongly power the block it
        // touches.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OutputPortBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless type is this mod's output port type, so other
        // block entity types never get this ticker.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.OUTPUT_PORT_BE.get(), OutputPortBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client nothing happens here, but the SUCCESS below still consumes the use.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof OutputPortBlockEntity output) {
            if (player.isShiftKeyDown()) {
                openFrequencyEditor(level, pos, player, Component.literal("Output Port Frequency"));
                return ItemInteractionResult.SUCCESS;
            }
            // The final true sends the text to the action bar instead of chat. The signal part
            // prints 1 or 0, not a redstone strength.
            player.displayClientMessage(Component.literal("Output Port frequency: " + output.getFrequency() + " | group: " + output.getGroup() + " | signal: " + (output.isPowered() ? 1 : 0)), true);
        }
        // SUCCESS is returned whatever item is held, so no held item gets its own use on this
        // block.
        return ItemInteractionResult.SUCCESS;
    }

    /**
     * Server only. The position is the only extra data, which is all the client menu reads.
     */
    protected void openFrequencyEditor(Level level, BlockPos pos, Player player, Component title) {
        // The menu factory captures level and pos, which binds the server-side menu to this block.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new PortFrequencyMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                title), buf -> buf.writeBlockPos(pos));
    }
}
