// Stands in for the host (NeoForge) type IPayloadContext, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/**
 * The receiving side of a payload: its player, and a way to run work on that side.
 */
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();
}
