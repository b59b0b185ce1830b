/*
 * Defines the circuit box block, which creates a CircuitBoxBlockEntity, ticks it only on the
 * server through CIRCUIT_BOX_BE, and opens CircuitBoxMenu. A use first goes through useItemOn,
 * which either stops a held blueprint there or passes on to useWithoutItem. That method opens the
 * menu on the server and writes the block position into the open buffer for the client menu to
 * read.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.CircuitBoxBlockEntity;
import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.menu.CircuitBoxMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the circuit grid in its block entity and opens the circuit editor on use.
 */
public class CircuitBoxBlock extends BaseEntityBlock {
    /**
     * The codec ignores the properties it is given and builds a new block, so every decoded
     * instance gets the fixed strength set in the constructor.
     */
    public static final MapCodec<CircuitBoxBlock> CODEC = simpleCodec(properties -> new CircuitBoxBlock());

    public CircuitBoxBlock() {
        super(BlockBehaviour.Properties.of().strength(1.5F));
    }

    @Override
    protected MapCodec<? extends CircuitBoxBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CircuitBoxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client this returns null, so there is no client tick; createTickerHelper gives
        // the server ticker only when the queried type is CIRCUIT_BOX_BE.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.CIRCUIT_BOX_BE.get(), CircuitBoxBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held blueprint skips the menu so that its own useOn copies the settings.
        if (stack.getItem() instanceof BlueprintItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other stack falls through to useWithoutItem below, which opens the menu.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // The server menu takes pos directly, and the buffer writer sends the same pos to the
            // client-side menu factory.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new CircuitBoxMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                    Component.literal("Redstone Circuit Box")), buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess yields SUCCESS on the client and CONSUME on the server, so both sides treat
        // the click as handled.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
