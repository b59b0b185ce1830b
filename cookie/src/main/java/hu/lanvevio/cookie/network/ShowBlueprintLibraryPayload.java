/*
 * Sends the blueprint names from the server to a client, along with which hand holds the
 * blueprint. Receiving it opens the library on the client. Both sides of the codec cap the list at
 * 100 names of at most 128 characters each. The handler does anything only on a physical client.
 */
package hu.lanvevio.cookie.network;

import hu.lanvevio.cookie.client.BlueprintLibraryClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShowBlueprintLibraryPayload(boolean mainHand, List<String> names) implements CustomPacketPayload {
    private static final int MAX_NAMES = 100;
    private static final int MAX_NAME_LENGTH = 128;
    public static final Type<ShowBlueprintLibraryPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bobo_cookie", "show_blueprint_library"));
    public static final StreamCodec<FriendlyByteBuf, ShowBlueprintLibraryPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.mainHand());
                // Only the first 100 names are sent, so a library of 150 names arrives as its
                // first 100.
                int count = Math.min(p.names().size(), MAX_NAMES);
                buf.writeVarInt(count);
                for (int i = 0; i < count; i++) buf.writeUtf(p.names().get(i), MAX_NAME_LENGTH);
            },
            buf -> {
                boolean mainHand = buf.readBoolean();
                // The received count is clamped to 0..100, so a negative count reads no names and
                // a larger one reads at most 100.
                int count = Math.max(0, Math.min(buf.readVarInt(), MAX_NAMES));
                List<String> names = new ArrayList<>(count);
                for (int i = 0; i < count; i++) names.add(buf.readUtf(MAX_NAME_LENGTH));
                return new ShowBlueprintLibraryPayload(mainHand, names);
            }
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ShowBlueprintLibraryPayload payload, IPayloadContext context) {
        // The client-only BlueprintLibraryClient is touched only inside this check, and on a
        // dedicated server the payload is ignored.
        if (FMLEnvironment.dist.isClient()) {
            // enqueueWork moves opening the screen onto the client's main thread.
            context.enqueueWork(() -> BlueprintLibraryClient.open(payload.mainHand(), payload.names()));
        }
    }
}
