// Stands in for the host (Minecraft) type ByteBufCodecs, written from the mod's calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, value) -> VarInt.write(buf, value), VarInt::read);
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((buf, value) -> buf.writeBoolean(value), ByteBuf::readBoolean);
}
