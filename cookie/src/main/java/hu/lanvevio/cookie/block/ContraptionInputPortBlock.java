/*
 * Block for a contraption input port that creates a ContraptionInputPortBlockEntity, ticks it only
 * on the server and answers item use. Its ticker hands the entity to the shared
 * InputPortBlockEntity.serverTick, which calls back into the subclass's signal reading and
 * publishing. Sneaking players get the frequency editor, and other players get an action-bar
 * status line.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.ContraptionInputPortBlockEntity;
import hu.lanvevio.cookie.block.entity.InputPortBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class ContraptionInputPortBlock extends InputPortBlock {
    /**
     * The decoded properties are ignored, so the codec builds every block through the no-argument
     * constructor.
     */
    public static final MapCodec<ContraptionInputPortBlock> CODEC = simpleCodec(properties -> new ContraptionInputPortBlock());

    @Override
    protected MapCodec<? extends InputPortBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ContraptionInputPortBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, createTickerHelper yields the ticker only when
        // the requested type is CONTRAPTION_INPUT_PORT_BE, so the lambda receives that entity
        // type.
        return level.isClientSide
                ? null
                : createTickerHelper(
                type,
                BoboCookieMod.CONTRAPTION_INPUT_PORT_BE.get(),
                (tickLevel, pos, tickState, blockEntity) -> InputPortBlockEntity.serverTick(tickLevel, pos, tickState, blockEntity)
        );
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Nothing happens on the client, or when the entity at pos is of another type.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ContraptionInputPortBlockEntity input) {
            if (player.isShiftKeyDown()) {
                openFrequencyEditor(level, pos, player, Component.literal("Contraption Input Frequency"));
                return ItemInteractionResult.SUCCESS;
            }
            // The signal is printed as 1 or 0 from the entity's cached powered flag, and the true
            // argument puts the text on the action bar instead of in chat.
            player.displayClientMessage(Component.literal("Contraption Input frequency: " + input.getFrequency() + " | signal: " + (input.isPowered() ? 1 : 0) + " | local to this contraption"), true);
        }
        // SUCCESS is returned on both sides, even when no matching entity is found, so the
        // interaction is consumed.
        return ItemInteractionResult.SUCCESS;
    }
}
