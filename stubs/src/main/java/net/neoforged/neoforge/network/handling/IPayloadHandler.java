// Stands in for the host (NeoForge) type IPayloadHandler, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
