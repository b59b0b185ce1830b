/*
 * Defines a one-way redstone block with an output side FACING, an input side INPUT and a POWERED
 * flag. While POWERED is true it gives 15, both weakly and strongly, only toward the block on the
 * FACING side. A server-only ticker runs the block entity's serverTick. The block reads POWERED
 * only when asked for a signal. Plain use opens a menu bound to this position. A held Kuki wrench
 * bypasses the menu and is handled by the item.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyBlockEntity;
import hu.lanvevio.cookie.item.KukiWrenchItem;
import hu.lanvevio.cookie.menu.RedstoneFrequencyMenu;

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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the strength on its INPUT side and gives 15 out of its FACING side while it matches the
 * block entity's target. The Kuki wrench moves both sides.
 */
public class RedstoneFrequencyBlock extends BaseEntityBlock {
    /**
     * The output side, horizontal only, as the wrench allows.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Created without a filter, so INPUT can take any of the six directions, up and down included,
     * unlike the horizontal FACING.
     */
    public static final DirectionProperty INPUT = DirectionProperty.create("input");
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * The codec ignores the properties it is given and always builds a block with the fixed 1.5
     * strength.
     */
    public static final MapCodec<RedstoneFrequencyBlock> CODEC = simpleCodec(properties -> new RedstoneFrequencyBlock());

    public RedstoneFrequencyBlock() {
        super(BlockBehaviour.Properties.of().strength(1.5F));
        // These defaults keep input opposite output. getStateForPlacement replaces both when the
        // block is placed.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(INPUT, Direction.SOUTH)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends RedstoneFrequencyBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three must be registered here, or the setValue calls in the constructor and in
        // placement would throw.
        builder.add(FACING, INPUT, POWERED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placed like a repeater: output away from the player, input on the opposite side, so
        // INPUT never equals FACING.
        Direction facing = context.getHorizontalDirection();
        // A player facing east places it with FACING east and INPUT west.
        return defaultBlockState().setValue(FACING, facing).setValue(INPUT, facing.getOpposite());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /**
     * Example: with FACING north, the block to the north queries with direction south and reads 15
     * while POWERED. The other five sides read 0.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction points from the reading block to this one, so the block on the FACING
        // side asks with FACING's opposite.
        return state.getValue(POWERED) && direction == state.getValue(FACING).getOpposite() ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power equals weak power, so a solid block on the output side is itself strongly
        // powered and passes the signal on to its own neighbours.
        return getSignal(state, level, pos, direction);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RedstoneFrequencyBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so the input comparison and state changes run only on the server.
        // createTickerHelper gives null for any other block entity type.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.REDSTONE_FREQUENCY_BE.get(), RedstoneFrequencyBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The wrench skips the menu so that its own useOn moves the sides.
        if (stack.getItem() instanceof KukiWrenchItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other item, or an empty hand, lets the game go on to useWithoutItem, which opens the
        // menu.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // Only the server opens the menu. The position written to the buffer lets the client
            // build its menu for the same block.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new RedstoneFrequencyMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                    Component.literal("Redstone Frequency")), buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess returns SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
