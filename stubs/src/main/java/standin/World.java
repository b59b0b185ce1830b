// Part of the stand-in host (for Minecraft/NeoForge): a single-player game with one player.
package standin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A server level with its server player and a client level with the local player, joined by a
 * connection, as the game runs single-player. Creating one makes it the game's current world
 * (Minecraft.getInstance() gets its player, level and game mode).
 */
public final class World {
    public final ServerLevel serverLevel = new ServerLevel();
    public final ClientLevel clientLevel = new ClientLevel();
    public final ServerPlayer serverPlayer = new ServerPlayer(serverLevel);
    public final LocalPlayer localPlayer = new LocalPlayer(clientLevel);
    public final Connection connection = new Connection(serverPlayer, localPlayer);
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(connection);

    private World() {
        serverLevel.addNewPlayer(serverPlayer);
    }

    public static World create() {
        World world = new World();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
        minecraft.player = world.localPlayer;
        minecraft.level = world.clientLevel;
        minecraft.gameMode = world.gameMode;
        // Closing a container screen closes the menu on both sides, as the local player does it.
        AbstractContainerScreen.closeMenus = () -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.closeContainer();
            }
        };
        return world;
    }

    /**
     * One game tick: the server (level, then player: menu checks and data slots), then the client
     * level, then the open screen.
     */
    public void tick() {
        serverLevel.tick();
        clientLevel.tick();
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.tick();
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * A right-click on a face of the block at pos, as the client starts it: for each hand, the use on
     * the block (client, then server); unless that took the click or failed, the held item's use in
     * the air. Returns the client's result of the step that took the click (PASS if none did).
     */
    public InteractionResult rightClickBlock(BlockPos pos, Direction face) {
        Vec3 centre = pos.getCenter();
        Vec3 location = new Vec3(centre.x + face.getStepX() * 0.5, centre.y + face.getStepY() * 0.5, centre.z + face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(location, face, pos);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = gameMode.useItemOn(localPlayer, hand, hit);
            if (result.consumesAction() || result == InteractionResult.FAIL) {
                return result;
            }
            if (!localPlayer.getItemInHand(hand).isEmpty()) {
                result = gameMode.useItem(localPlayer, hand);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * A right-click at nothing: each hand's item is used in the air until one takes the click.
     */
    public InteractionResult rightClickAir() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (!localPlayer.getItemInHand(hand).isEmpty()) {
                InteractionResult result = gameMode.useItem(localPlayer, hand);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Both sides hold the same item, each its own stack.
     */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        serverPlayer.setItemInHand(hand, stack);
        localPlayer.setItemInHand(hand, stack.copy());
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        serverPlayer.setShiftKeyDown(shiftKeyDown);
        localPlayer.setShiftKeyDown(shiftKeyDown);
    }

    /**
     * Moves the player and turns it (yaw 0 south, 90 west) on both sides.
     */
    public void movePlayer(double x, double y, double z, float yRot) {
        serverPlayer.setPos(x, y, z);
        localPlayer.setPos(x, y, z);
        serverPlayer.setYRot(yRot);
        localPlayer.setYRot(yRot);
    }
}
