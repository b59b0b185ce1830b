// Stands in for the host (NeoForge) type Event, written from the mod's calls.
package net.neoforged.bus.api;

/**
 * The base of everything posted on an event bus.
 */
public abstract class Event {
}
