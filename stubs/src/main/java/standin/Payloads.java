// Part of the stand-in host (for Minecraft/NeoForge): the registered payload types and their delivery.
package standin;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Payload types by id, each with the direction it may travel. Delivery does what a connection does:
 * the sender encodes the id and the payload with its codec, the receiver decodes them from the bytes
 * and hands the payload to the handler, with the receiving player in the context.
 */
public final class Payloads {
    private static final int MAX_ID_LENGTH = 32767;
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();

    public enum Flow {
        TO_CLIENT,
        TO_SERVER
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler, Flow flow, String version) {
    }

    /**
     * The receiving side runs queued work at once: both sides share this one thread.
     */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private Payloads() {
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
        if (REGISTERED.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        REGISTERED.put(type.id(), new Registration<>(codec, handler, flow, version));
    }

    public static int count() {
        return REGISTERED.size();
    }

    /**
     * Sends payload in the given direction to receiver (the player on the receiving side).
     */
    public static void deliver(CustomPacketPayload payload, Flow flow, Player receiver) {
        ResourceLocation id = payload.type().id();
        Registration<?> sent = REGISTERED.get(id);
        if (sent == null || sent.flow() != flow) {
            throw new IllegalStateException("Payload " + id + " is not registered to travel " + flow);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        buf.writeUtf(id.getNamespace(), MAX_ID_LENGTH);
        buf.writeUtf(id.getPath(), MAX_ID_LENGTH);
        encode(sent, buf, payload);
        receive(buf, receiver);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(Registration<T> registration, RegistryFriendlyByteBuf buf,
                                                               CustomPacketPayload payload) {
        registration.codec().encode(buf, (T) payload);
    }

    private static void receive(RegistryFriendlyByteBuf buf, Player receiver) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(buf.readUtf(MAX_ID_LENGTH), buf.readUtf(MAX_ID_LENGTH));
        handle(REGISTERED.get(id), buf, receiver, id);
    }

    private static <T extends CustomPacketPayload> void handle(Registration<T> registration, RegistryFriendlyByteBuf buf,
                                                               Player receiver, ResourceLocation id) {
        T payload = registration.codec().decode(buf);
        // The game rejects a packet its decoder doesn't fully read; so does the stand-in.
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        registration.handler().handle(payload, new Context(receiver));
    }
}
