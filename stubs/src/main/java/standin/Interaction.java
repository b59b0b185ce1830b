// Part of the stand-in host (for Minecraft/NeoForge): how a player's right-click runs on one side.
package standin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The same steps run on the client and then on the server, each with its own player and level.
 */
public final class Interaction {
    private Interaction() {
    }

    /**
     * A use on a block: the block's useItemOn, then (main hand, passed to the default) its
     * useWithoutItem, then the held item's useOn. Sneaking with anything in hand skips the block.
     */
    public static InteractionResult useItemOn(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        ItemStack stack = player.getItemInHand(hand);
        boolean holdsSomething = !player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                || !player.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        if (!(player.isShiftKeyDown() && holdsSomething)) {
            ItemInteractionResult blockResult = state.useItemOn(stack, level, player, hand, hit);
            if (blockResult.consumesAction()) {
                return blockResult.result();
            }
            if (blockResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        if (!stack.isEmpty()) {
            return stack.useOn(new UseOnContext(player, hand, hit));
        }
        return InteractionResult.PASS;
    }

    /**
     * A use in the air: the held item's use; the hand then holds the stack it returns.
     */
    public static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        if (result.getObject() != stack) {
            player.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }
}
