/*
 * Defines a speaker block with no block state properties, so its output strength lives only in its
 * block entity and is read live on every redstone query. A server-only ticker runs the block
 * entity's serverTick. Plain use opens the speaker menu bound to this position. A held
 * BlueprintItem bypasses the menu so the item can act on the block.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.SpeakerBlockEntity;
import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.menu.SpeakerMenu;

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
import net.minecraft.world.level.BlockGetter;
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
 * Plays the sounds its block entity is signalled to play, and gives out the block entity's
 * redstone strength on every side.
 */
public class SpeakerBlock extends BaseEntityBlock {
    /**
     * The codec ignores the properties it is given and always builds a block with the fixed 1.5
     * strength.
     */
    public static final MapCodec<SpeakerBlock> CODEC = simpleCodec(properties -> new SpeakerBlock());

    public SpeakerBlock() {
        // No default state is registered because the block defines no properties.
        super(BlockBehaviour.Properties.of().strength(1.5F));
    }

    @Override
    protected MapCodec<? extends SpeakerBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /**
     * Gives 0 when the block entity at pos is missing or is not a speaker, so a query never fails
     * on a half-built block.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The block entity updates its neighbours whenever this strength changes.
        return level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker ? speaker.getRedstoneSignal() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power equals weak power, so a solid block next to the speaker is strongly powered
        // and passes the strength on to its own neighbours.
        return getSignal(state, level, pos, direction);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpeakerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so sound and signal updates are driven from the server only.
        return level.isClientSide
                ? null
                : createTickerHelper(type, BoboCookieMod.SPEAKER_BE.get(), SpeakerBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held blueprint skips the menu so that its own useOn copies the settings.
        if (stack.getItem() instanceof BlueprintItem) {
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
                    (id, inventory, menuPlayer) -> new SpeakerMenu(id, inventory, pos, ContainerLevelAccess.create(level, pos)),
                    Component.literal("Speaker")), buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess returns SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
