// Stands in for the host (Minecraft) type MultiPlayerGameMode, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import standin.Connection;
import standin.Interaction;

/**
 * The client's actions: each runs on the client first and is then sent to the server, which runs it
 * on its own player and level.
 */
public class MultiPlayerGameMode {
    private final Connection connection;

    public MultiPlayerGameMode(Connection connection) {
        this.connection = connection;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.sendButtonClick(containerId, buttonId);
    }

    /**
     * A use on a block; the result is the client's.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = Interaction.useItemOn(player, player.level(), hand, hit);
        connection.sendUseItemOn(hand, hit);
        return result;
    }

    /**
     * A use in the air; the result is the client's.
     */
    public InteractionResult useItem(LocalPlayer player, InteractionHand hand) {
        InteractionResult result = Interaction.useItem(player, player.level(), hand);
        connection.sendUseItem(hand);
        return result;
    }
}
