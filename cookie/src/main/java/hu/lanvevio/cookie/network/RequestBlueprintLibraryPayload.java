/*
 * Handles a client's request for the names of saved blueprints. On the server it checks that the
 * named hand holds a BlueprintItem and reads the library's name list. It then replies to that
 * player with a ShowBlueprintLibraryPayload that carries the same hand flag and the names. If the
 * item check or the library read fails, the player gets a short message and no reply packet is
 * sent.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.item.BlueprintLibrary;

import java.io.IOException;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestBlueprintLibraryPayload(boolean mainHand) implements CustomPacketPayload {
    public static final Type<RequestBlueprintLibraryPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "request_blueprint_library"));
    public static final StreamCodec<FriendlyByteBuf, RequestBlueprintLibraryPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.mainHand()),
            buf -> new RequestBlueprintLibraryPayload(buf.readBoolean())
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestBlueprintLibraryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // true selects the main hand and false the off hand.
            InteractionHand hand = payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack stack = player.getItemInHand(hand);
            if (!(stack.getItem() instanceof BlueprintItem)) {
                // Passing true shows the message above the hotbar instead of in chat.
                player.displayClientMessage(Component.literal("Hold the blueprint to open the library."), true);
                return;
            }
            try {
                List<String> names = BlueprintLibrary.listNames();
                // The hand flag is echoed back, so the client's later selection refers to the same
                // hand that was checked here.
                PacketDistributor.sendToPlayer(player, new ShowBlueprintLibraryPayload(payload.mainHand(), names));
            } catch (IOException exception) {
                player.displayClientMessage(Component.literal("Blueprint library could not be opened."), true);
            }
        });
    }
}
