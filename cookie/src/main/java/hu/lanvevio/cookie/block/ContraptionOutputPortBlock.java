/*
 * Block for a contraption output port that creates a ContraptionOutputPortBlockEntity, ticks it
 * only on the server and answers item use. Its ticker calls
 * ContraptionOutputPortBlockEntity.serverTick, which pulls the port's state from the wireless
 * network and writes it to the block. Sneaking players get the frequency editor, and other players
 * get an action-bar status line.
 */
package hu.lanvevio.cookie.block;

import com.mojang.serialization.MapCodec;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.block.entity.ContraptionOutputPortBlockEntity;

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

public class ContraptionOutputPortBlock extends OutputPortBlock {
    /**
     * The decoded properties are ignored, so each decoded block comes from the no-argument
     * constructor.
     */
    public static final MapCodec<ContraptionOutputPortBlock> CODEC = simpleCodec(properties -> new ContraptionOutputPortBlock());

    @Override
    protected MapCodec<? extends OutputPortBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ContraptionOutputPortBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, the helper returns the ticker only when the
        // type matches CONTRAPTION_OUTPUT_PORT_BE, so serverTick receives the expected entity
        // type.
        return level.isClientSide
                ? null
                : createTickerHelper(
                type,
                BoboCookieMod.CONTRAPTION_OUTPUT_PORT_BE.get(),
                (tickLevel, pos, tickState, blockEntity) -> ContraptionOutputPortBlockEntity.serverTick(tickLevel, pos, tickState, blockEntity)
        );
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client, or when the entity at pos is of another type, the click does nothing but
        // still succeeds.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ContraptionOutputPortBlockEntity output) {
            if (player.isShiftKeyDown()) {
                openFrequencyEditor(level, pos, player, Component.literal("Contraption Output Frequency"));
                return ItemInteractionResult.SUCCESS;
            }
            // The signal shown is the entity's cached powered flag as 1 or 0, and the true
            // argument routes the text to the action bar.
            player.displayClientMessage(Component.literal("Contraption Output frequency: " + output.getFrequency() + " | signal: " + (output.isPowered() ? 1 : 0) + " | local to this contraption"), true);
        }
        // SUCCESS is returned on both sides and in every branch, so item use never falls through.
        return ItemInteractionResult.SUCCESS;
    }
}
