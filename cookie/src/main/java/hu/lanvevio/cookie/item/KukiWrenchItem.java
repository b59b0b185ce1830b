/*
 * Wrench item that rewires a RedstoneFrequencyBlock's sides when used on it. Sneaking sets the
 * output side (FACING) from the clicked face, and only side faces are accepted. Otherwise the
 * clicked face becomes the INPUT side. In both cases a face already held by the other property is
 * left unchanged. Block changes and messages happen only on the server; the client just reports
 * success.
 */
package hu.lanvevio.cookie.item;

import hu.lanvevio.cookie.block.RedstoneFrequencyBlock;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class KukiWrenchItem extends Item {
    public KukiWrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockState state = level.getBlockState(context.getClickedPos());
        if (!(state.getBlock() instanceof RedstoneFrequencyBlock)) {
            // Passing lets any other block handle the click as usual.
            return InteractionResult.PASS;
        }

        // Only the server changes the block state. The client gets the same success result so the
        // hand swing stays in step.
        if (!level.isClientSide) {
            if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
                // Up and down are rejected as outputs. The input branch has no such check, so it
                // accepts them.
                if (context.getClickedFace() == Direction.UP || context.getClickedFace() == Direction.DOWN) {
                    context.getPlayer().displayClientMessage(Component.literal("Output side must be a side face."), true);
                    return InteractionResult.SUCCESS;
                }
                // Choosing the current input face as output does nothing and shows no message, yet
                // still returns success.
                if (context.getClickedFace() != state.getValue(RedstoneFrequencyBlock.INPUT)) {
                    // Flag 3 updates neighbours and sends the new state to clients.
                    level.setBlock(context.getClickedPos(), state.setValue(RedstoneFrequencyBlock.FACING, context.getClickedFace()), 3);
                    context.getPlayer().displayClientMessage(Component.literal("Output side set to: " + context.getClickedFace().getName()), true);
                }
            } else if (context.getClickedFace() != state.getValue(RedstoneFrequencyBlock.FACING)) {
                level.setBlock(context.getClickedPos(), state.setValue(RedstoneFrequencyBlock.INPUT, context.getClickedFace()), 3);
                if (context.getPlayer() != null) {
                    context.getPlayer().displayClientMessage(Component.literal("Input side set to: " + context.getClickedFace().getName()), true);
                }
            }
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
