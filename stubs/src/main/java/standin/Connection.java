// Part of the stand-in host (for Minecraft/NeoForge): the link between a server player and its client.
package standin;

import io.netty.buffer.Unpooled;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * What one side sends the other. Everything is delivered at once, in the caller's thread: the
 * single-player server and its client share the process.
 */
public final class Connection {
    private final ServerPlayer serverPlayer;
    private final LocalPlayer localPlayer;

    public Connection(ServerPlayer serverPlayer, LocalPlayer localPlayer) {
        this.serverPlayer = serverPlayer;
        this.localPlayer = localPlayer;
        serverPlayer.connection = this;
        localPlayer.connection = this;
    }

    // ---- server to client ----

    public void sendToClient(CustomPacketPayload payload) {
        Payloads.deliver(payload, Payloads.Flow.TO_CLIENT, localPlayer);
    }

    public void sendBlockUpdate(BlockPos pos, BlockState state, @Nullable Packet<?> blockEntityPacket) {
        ((ClientLevel) localPlayer.level()).handleBlockUpdate(pos, state, blockEntityPacket);
    }

    public void sendMessage(Component message, boolean actionBar) {
        localPlayer.displayClientMessage(message, actionBar);
    }

    /**
     * The client builds its menu from a copy of the extra data (as if it came over the wire) and opens
     * the screen registered for the type.
     */
    public void sendOpenMenu(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        byte[] bytes = new byte[extraData.readableBytes()];
        extraData.getBytes(extraData.readerIndex(), bytes);
        RegistryFriendlyByteBuf received = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), localPlayer.level().registryAccess());
        AbstractContainerMenu menu = type.create(containerId, localPlayer.getInventory(), received);
        localPlayer.containerMenu = menu;
        MenuScreens.open(type, menu, localPlayer.getInventory(), title);
    }

    public void sendContainerData(int containerId, int id, int value) {
        if (localPlayer.containerMenu.containerId == containerId && localPlayer.containerMenu != localPlayer.inventoryMenu) {
            localPlayer.containerMenu.setData(id, value);
        }
    }

    public void sendCloseMenu(int containerId) {
        if (localPlayer.containerMenu.containerId == containerId) {
            localPlayer.clientSideCloseContainer();
        }
    }

    // ---- client to server ----

    public void sendToServer(CustomPacketPayload payload) {
        Payloads.deliver(payload, Payloads.Flow.TO_SERVER, serverPlayer);
    }

    public void sendButtonClick(int containerId, int buttonId) {
        serverPlayer.handleContainerButtonClick(containerId, buttonId);
    }

    public void sendCloseMenuToServer(int containerId) {
        if (serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.doCloseContainer();
        }
    }

    public void sendUseItemOn(InteractionHand hand, BlockHitResult hit) {
        Interaction.useItemOn(serverPlayer, serverPlayer.level(), hand, hit);
    }

    public void sendUseItem(InteractionHand hand) {
        Interaction.useItem(serverPlayer, serverPlayer.level(), hand);
    }
}
