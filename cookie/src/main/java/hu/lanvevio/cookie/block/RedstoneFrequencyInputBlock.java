/*
 * Defines an input block that does no signal work itself. Its block entity, ticked on the server
 * only, reads the surrounding redstone and sends it into the frequency network. The block supplies
 * only the POWERED state, a rendered model and a use action that opens the shared port frequency
 * menu with the position as its only client data. It does not override isSignalSource, so POWERED
 * never powers its neighbours.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.RedstoneFrequencyInputBlockEntity;
import hu.lanvevio.cookie.menu.PortFrequencyMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Publishes the strongest neighbouring redstone strength under its group and frequency. The state
 * carries RedstoneFrequencyBlock.POWERED because that is the property its block entity writes.
 */
public class RedstoneFrequencyInputBlock extends BaseEntityBlock {
    /**
     * The codec ignores the properties it is given and always builds a block with the fixed 1.5
     * strength.
     */
    public static final MapCodec<RedstoneFrequencyInputBlock> CODEC = simpleCodec(properties -> new RedstoneFrequencyInputBlock());

    public RedstoneFrequencyInputBlock() {
        super(BlockBehaviour.Properties.of().strength(1.5F));
        // A new block starts unpowered. The property must also be registered in
        // createBlockStateDefinition, or this setValue would throw.
        registerDefaultState(stateDefinition.any().setValue(RedstoneFrequencyBlock.POWERED, false));
    }

    @Override
    protected MapCodec<? extends RedstoneFrequencyInputBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RedstoneFrequencyBlock.POWERED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block to show.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RedstoneFrequencyInputBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so neighbour reads and network writes happen only on the
        // server. Other block entity types get null from createTickerHelper.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.REDSTONE_FREQUENCY_INPUT_BE.get(), RedstoneFrequencyInputBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Use opens the group and frequency editor; the client only consumes the use.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RedstoneFrequencyInputBlockEntity) {
            // The menu factory captures level and pos, so the server-side menu edits this block's
            // entity.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new PortFrequencyMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                    Component.literal("Redstone Frequency Input")), buf -> buf.writeBlockPos(pos));
        }
        // SUCCESS is returned for any held item and on both sides, so a held item never gets its
        // own use on this block.
        return ItemInteractionResult.SUCCESS;
    }
}
