package hu.lanvevio.cookie.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.lanvevio.cookie.block.MonitorBlock;
import hu.lanvevio.cookie.block.entity.MonitorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Draws a 16 by 16 pixel grid on the monitor's facing side, in block-local coordinates from 0 to
 * 1.
 */
public class MonitorBlockEntityRenderer implements BlockEntityRenderer<MonitorBlockEntity> {
    public MonitorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MonitorBlockEntity monitor, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.debugQuads());
        // States without a facing property fall back to the north side.
        Direction facing = monitor.getBlockState().hasProperty(MonitorBlock.FACING)
                ? monitor.getBlockState().getValue(MonitorBlock.FACING)
                : Direction.NORTH;
        EdgeInsets insets = wallInsets(monitor, facing);
        renderFace(monitor, poseStack, buffer, packedLight, DirectionPlane.fromDirection(facing), insets);
    }

    private static void renderFace(MonitorBlockEntity monitor, PoseStack poseStack, VertexConsumer buffer,
                                   int packedLight, DirectionPlane plane, EdgeInsets insets) {
        Matrix4f matrix = poseStack.last().pose();
        float drawableWidth = 1.0F - insets.left() - insets.right();
        float drawableHeight = 1.0F - insets.top() - insets.bottom();
        // Example: with a 0.13 frame on both sides the drawable width is 0.74, so each cell slot
        // is 0.04625 wide.
        float pixelWidth = drawableWidth / 16.0F;
        float pixelHeight = drawableHeight / 16.0F;

        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 16; column++) {
                int pixel = row * 16 + column;
                // The index runs row by row from 0 to 255, and getActivePixel is only read for
                // candidate pixels.
                boolean active = monitor.isActivePixelCandidate(pixel)
                        && monitor.getActivePixel(pixel) != 0;
                // Colours are ARGB: lit pixels are near-white and unlit ones near-black.
                int color = active ? 0xFFE8F4FF : 0xFF071018;
                float left = insets.left() + column * pixelWidth;
                // Each cell fills 96 percent of its slot, which leaves a gap between pixels; in
                // the 0.04625 example the drawn cell is about 0.0444 wide.
                float right = left + pixelWidth * 0.96F;
                float top = insets.top() + row * pixelHeight;
                float bottom = top + pixelHeight * 0.96F;
                plane.quad(matrix, buffer, left, top, right, bottom, color, packedLight);
            }
        }
    }

    private static EdgeInsets wallInsets(MonitorBlockEntity monitor, Direction facing) {
        // A 0.13 frame borders each edge unless the neighbour on that side is a monitor facing the
        // same way, so adjoining monitors' grids run edge to edge.
        float frame = 0.13F;
        Direction horizontal = facing.getClockWise();
        boolean rightConnected = sameMonitor(monitor, horizontal);
        boolean leftConnected = sameMonitor(monitor, horizontal.getOpposite());
        boolean upConnected = sameMonitor(monitor, Direction.UP);
        boolean downConnected = sameMonitor(monitor, Direction.DOWN);
        return new EdgeInsets(
                leftConnected ? 0.0F : frame,
                rightConnected ? 0.0F : frame,
                upConnected ? 0.0F : frame,
                downConnected ? 0.0F : frame);
    }

    private static boolean sameMonitor(MonitorBlockEntity monitor, Direction direction) {
        // Without a level no neighbour counts, and every edge keeps its frame.
        Level level = monitor.getLevel();
        if (level == null) {
            return false;
        }
        BlockPos pos = monitor.getBlockPos().relative(direction);
        BlockState state = level.getBlockState(pos);
        BlockState own = monitor.getBlockState();
        return state.getBlock() instanceof MonitorBlock && state.hasProperty(MonitorBlock.FACING)
                && own.hasProperty(MonitorBlock.FACING)
                && state.getValue(MonitorBlock.FACING) == own.getValue(MonitorBlock.FACING);
    }

    /**
     * UV stays zero because the debug quad type samples no texture; only colour and light show.
     */
    private static void vertex(Matrix4f matrix, VertexConsumer buffer, float x, float y, float z, int color,
                               int packedLight, float normalX, float normalY, float normalZ) {
        buffer.addVertex(matrix, x, y, z)
                .setColor(color)
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(normalX, normalY, normalZ);
    }

    private record EdgeInsets(float left, float right, float top, float bottom) {
    }

    /**
     * Each plane sits 0.001 outside its block face so it does not z-fight with the block's own
     * surface. Vertices are listed counter-clockwise as seen from outside.
     */
    private enum DirectionPlane {
        NORTH {
            @Override
            void quad(Matrix4f matrix, VertexConsumer buffer, float left, float top, float right, float bottom,
                      int color, int packedLight) {
                // The north face is seen from negative z, where +x lies on the viewer's left, so x
                // is mirrored to keep columns running left to right.
                float textureLeft = 1.0F - left;
                float textureRight = 1.0F - right;
                // Grid rows count downward while y grows upward, so rows map through 1 minus the
                // value; despite the names, textureTop is the lower edge.
                float textureTop = 1.0F - bottom;
                float textureBottom = 1.0F - top;
                vertex(matrix, buffer, textureLeft, textureTop, -0.001F, color, packedLight, 0.0F, 0.0F, -1.0F);
                vertex(matrix, buffer, textureRight, textureTop, -0.001F, color, packedLight, 0.0F, 0.0F, -1.0F);
                vertex(matrix, buffer, textureRight, textureBottom, -0.001F, color, packedLight, 0.0F, 0.0F, -1.0F);
                vertex(matrix, buffer, textureLeft, textureBottom, -0.001F, color, packedLight, 0.0F, 0.0F, -1.0F);
            }
        },
        SOUTH {
            @Override
            void quad(Matrix4f matrix, VertexConsumer buffer, float left, float top, float right, float bottom,
                      int color, int packedLight) {
                vertex(matrix, buffer, left, 1.0F - bottom, 1.001F, color, packedLight, 0.0F, 0.0F, 1.0F);
                vertex(matrix, buffer, right, 1.0F - bottom, 1.001F, color, packedLight, 0.0F, 0.0F, 1.0F);
                vertex(matrix, buffer, right, 1.0F - top, 1.001F, color, packedLight, 0.0F, 0.0F, 1.0F);
                vertex(matrix, buffer, left, 1.0F - top, 1.001F, color, packedLight, 0.0F, 0.0F, 1.0F);
            }
        },
        WEST {
            @Override
            void quad(Matrix4f matrix, VertexConsumer buffer, float left, float top, float right, float bottom,
                      int color, int packedLight) {
                vertex(matrix, buffer, -0.001F, 1.0F - bottom, left, color, packedLight, -1.0F, 0.0F, 0.0F);
                vertex(matrix, buffer, -0.001F, 1.0F - bottom, right, color, packedLight, -1.0F, 0.0F, 0.0F);
                vertex(matrix, buffer, -0.001F, 1.0F - top, right, color, packedLight, -1.0F, 0.0F, 0.0F);
                vertex(matrix, buffer, -0.001F, 1.0F - top, left, color, packedLight, -1.0F, 0.0F, 0.0F);
            }
        },
        EAST {
            @Override
            void quad(Matrix4f matrix, VertexConsumer buffer, float left, float top, float right, float bottom,
                      int color, int packedLight) {
                // Seen from positive x, +z lies on the viewer's left, so z is mirrored as on the
                // north face.
                float textureLeft = 1.0F - left;
                float textureRight = 1.0F - right;
                vertex(matrix, buffer, 1.001F, 1.0F - bottom, textureLeft, color, packedLight, 1.0F, 0.0F, 0.0F);
                vertex(matrix, buffer, 1.001F, 1.0F - bottom, textureRight, color, packedLight, 1.0F, 0.0F, 0.0F);
                vertex(matrix, buffer, 1.001F, 1.0F - top, textureRight, color, packedLight, 1.0F, 0.0F, 0.0F);
                vertex(matrix, buffer, 1.001F, 1.0F - top, textureLeft, color, packedLight, 1.0F, 0.0F, 0.0F);
            }
        };

        abstract void quad(Matrix4f matrix, VertexConsumer buffer, float left, float top, float right,
                           float bottom, int color, int packedLight);

        static DirectionPlane fromDirection(Direction direction) {
            return switch (direction) {
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                case EAST -> EAST;
                case NORTH -> NORTH;
                // Up and down facings have no plane of their own and draw on the north face.
                case UP, DOWN -> NORTH;
            };
        }
    }
}
