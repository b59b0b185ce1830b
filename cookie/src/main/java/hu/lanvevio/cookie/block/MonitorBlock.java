/*
 * Defines the monitor block, a horizontally facing block whose MonitorBlockEntity is ticked only
 * on the server through MONITOR_BE. On placement the screen turns toward the placer. useItemOn
 * lets a held blueprint bypass the block. Every other case falls through to useWithoutItem, which
 * opens MonitorMenu on the server and writes the block position into the open buffer for the
 * client menu.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.MonitorBlockEntity;
import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.menu.MonitorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Shows its block entity's 16x16 pixels on its FACING side, which the renderer draws.
 */
public class MonitorBlock extends BaseEntityBlock {
    /**
     * The screen side. Horizontal only, because the renderer only turns the screen around the
     * vertical axis.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The codec ignores the given properties and always builds a default monitor.
     */
    public static final MapCodec<MonitorBlock> CODEC = simpleCodec(properties -> new MonitorBlock());

    public MonitorBlock() {
        super(BlockBehaviour.Properties.of().strength(1.5F));
        // NORTH is only the default; placement through getStateForPlacement overwrites it, so it
        // matters only for states made another way.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends MonitorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be declared here before the constructor's setValue can use it.
        builder.add(FACING);
    }

    /**
     * Example: a player looking north gives a horizontal direction of NORTH, so FACING becomes
     * SOUTH and the screen points back at them.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The screen faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MonitorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client this returns null, so no client tick; createTickerHelper gives the server
        // ticker only when the type is MONITOR_BE.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.MONITOR_BE.get(), MonitorBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held blueprint skips the menu so that its own useOn copies the settings.
        if (stack.getItem() instanceof BlueprintItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other stack continues to useWithoutItem, which opens the menu.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // The title is a literal, not a translation key, and the buffer sends pos so the
            // client-side MonitorMenu can locate the block.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new MonitorMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                    Component.literal("Monitor")), buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server, so both sides
        // count the click as handled although only the server opens the menu.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
