// Stands in for the host (Minecraft) type BlockPos, written from the mod's calls.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * An immutable block position with value equality.
 */
public final class BlockPos {
    // Packed as 26 bits of x, 26 bits of z and 12 bits of y, each two's complement.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
            (buf, pos) -> buf.writeLong(pos.asLong()),
            buf -> BlockPos.of(buf.readLong()));

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
    }

    /**
     * Returns itself, like the host's immutable BlockPos, but this stub has no mutable subclass,
     * unlike the host, whose BlockPos.MutableBlockPos returns a new copy from immutable().
     */
    public BlockPos immutable() {
        return this;
    }

    public Vec3 getCenter() {
        return new Vec3(x + 0.5, y + 0.5, z + 0.5);
    }

    public long asLong() {
        long packedX = x & ((1L << XZ_BITS) - 1);
        long packedZ = z & ((1L << XZ_BITS) - 1);
        long packedY = y & ((1L << Y_BITS) - 1);
        return (packedX << (XZ_BITS + Y_BITS)) | (packedZ << Y_BITS) | packedY;
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
