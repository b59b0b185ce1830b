// Stands in for the host (Minecraft) type ItemInteractionResult, written from the mod's calls.
package net.minecraft.world;

/**
 * A block's answer to being used with an item. PASS_TO_DEFAULT_BLOCK_INTERACTION goes on to the
 * block's useWithoutItem; SKIP_DEFAULT_BLOCK_INTERACTION goes straight to the item.
 */
public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    SKIP_DEFAULT_BLOCK_INTERACTION;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }

    public InteractionResult result() {
        return switch (this) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            default -> InteractionResult.PASS;
        };
    }

    public static ItemInteractionResult sidedSuccess(boolean isClientSide) {
        return isClientSide ? SUCCESS : CONSUME;
    }
}
