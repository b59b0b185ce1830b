/*
 * Defines the neural box block, which creates NeuralBoxBlockEntity, ticks it only on the server
 * through NEURAL_BOX_BE, and opens NeuralBoxMenu from useWithoutItem. It keeps the inherited
 * useItemOn. Unlike the circuit box and monitor, it does not stop a held blueprint before the menu
 * opens.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.NeuralBoxBlockEntity;
import hu.lanvevio.cookie.menu.NeuralBoxMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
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
 * Holds a neural grid in its block entity and opens its editor on use.
 */
public class NeuralBoxBlock extends BaseEntityBlock {
    /**
     * The codec ignores the given properties and always builds a default neural box.
     */
    public static final MapCodec<NeuralBoxBlock> CODEC = simpleCodec(properties -> new NeuralBoxBlock());

    public NeuralBoxBlock() {
        // strength(1.5F) sets both hardness and blast resistance to 1.5.
        super(BlockBehaviour.Properties.of().strength(1.5F));
    }

    @Override
    protected MapCodec<? extends NeuralBoxBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NeuralBoxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client this returns null; createTickerHelper gives the server ticker only when
        // the queried type is NEURAL_BOX_BE.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.NEURAL_BOX_BE.get(), NeuralBoxBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // The server menu gets pos directly, and the buffer writer sends the same pos to the
            // client-side NeuralBoxMenu.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new NeuralBoxMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                    Component.literal("Neural Box")), buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server, so the click
        // counts as handled on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
