/*
 * Loads a saved blueprint, chosen by file name on the client, into the blueprint item held in the
 * named hand. The server first rechecks that the hand holds a BlueprintItem. It then accepts the
 * name only if it appears in the library's current name list, loads that tag and validates it.
 * Only then does it write the tag into the stack. Each failure leaves the stack unchanged and
 * shows the player a message.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.item.BlueprintItem;
import hu.lanvevio.cookie.item.BlueprintLibrary;

import java.io.IOException;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectBlueprintPayload(boolean mainHand, String fileName) implements CustomPacketPayload {
    /**
     * Both encode and decode use this cap, so a name longer than 128 characters fails rather than
     * being truncated.
     */
    private static final int MAX_NAME_LENGTH = 128;
    public static final Type<SelectBlueprintPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "select_blueprint"));
    public static final StreamCodec<FriendlyByteBuf, SelectBlueprintPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.mainHand()); buf.writeUtf(p.fileName(), MAX_NAME_LENGTH); },
            buf -> new SelectBlueprintPayload(buf.readBoolean(), buf.readUtf(MAX_NAME_LENGTH))
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SelectBlueprintPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            InteractionHand hand = payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack stack = player.getItemInHand(hand);
            if (!(stack.getItem() instanceof BlueprintItem)) {
                player.displayClientMessage(Component.literal("Hold the blueprint while loading."), true);
                return;
            }
            try {
                // An exact match against the library listing means load only ever receives names
                // the library itself reported.
                if (!BlueprintLibrary.listNames().contains(payload.fileName())) {
                    player.displayClientMessage(Component.literal("Blueprint could not be loaded."), true);
                    return;
                }
                CompoundTag root = BlueprintLibrary.load(payload.fileName());
                // A tag that fails validation is never written to the stack.
                if (!BlueprintItem.isValidBlueprintTag(root)) {
                    player.displayClientMessage(Component.literal("Saved blueprint is invalid."), true);
                    return;
                }
                // The loaded tag replaces the stack's whole custom data component, not just part
                // of it.
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
                // false sends this confirmation to chat, unlike the failure messages shown above
                // the hotbar.
                player.displayClientMessage(Component.literal("Blueprint loaded: " + payload.fileName()), false);
            } catch (IOException exception) {
                player.displayClientMessage(Component.literal("Blueprint could not be loaded."), true);
            }
        });
    }
}
