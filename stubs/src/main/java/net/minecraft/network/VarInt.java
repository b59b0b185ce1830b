// Stands in for the host (Minecraft) type VarInt, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Ints in 1 to 5 bytes: 7 bits per byte, low bits first, the top bit set while more bytes follow.
 */
public final class VarInt {
    private static final int MAX_BYTES = 5;

    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        for (int i = 0; i < MAX_BYTES; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than " + MAX_BYTES + " bytes");
    }
}
