// Stands in for the host's (Minecraft's serialization library) MapCodec, written from the mod's calls.
package com.mojang.serialization;

import java.util.function.Supplier;

/**
 * The mod only declares block codecs and hands them back from codec(); nothing decodes through them
 * in the stand-in, so a codec only keeps the factory that would build its value.
 */
public final class MapCodec<A> {
    private final Supplier<? extends A> factory;

    public MapCodec(Supplier<? extends A> factory) {
        this.factory = factory;
    }
}
