// Stands in for the host (Minecraft) type InteractionResult, written from the mod's calls.
package net.minecraft.world;

/**
 * How a use went: SUCCESS and CONSUME end the click, PASS lets the next step try, FAIL stops it.
 */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }

    /**
     * SUCCESS on the client (the arm swings there), CONSUME on the server.
     */
    public static InteractionResult sidedSuccess(boolean isClientSide) {
        return isClientSide ? SUCCESS : CONSUME;
    }
}
