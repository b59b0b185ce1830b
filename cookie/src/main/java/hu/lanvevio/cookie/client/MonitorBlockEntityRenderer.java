/*
 * Draws a 16 by 16 grid of square pixels on the front face of a wall-mounted monitor block,
 * lighting each pixel from the block entity's pixel data. render picks the facing, with north used
 * when the state has no FACING. wallInsets then trims the bezel on any side where the neighbouring
 * block is a monitor facing the same way, so a wall of monitors reads as one panel. renderFace
 * lays out the cells inside that inset area and passes each cell to the DirectionPlane for that
 * facing. The plane maps the flat screen coordinates onto a quad drawn just outside the block
 * face.
 */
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

import org.joml.Matrix4f;

public class MonitorBlockEntityRenderer implements BlockEntityRenderer<MonitorBlockEntity> {
    private static final int ON_COLOR = 0xFFE8F4FF;       // Pale blue-white for lit pixels
    private static final int OFF_COLOR = 0xFF071018;      // Near-black for unlit pixels

    /**
     * The constructor keeps no state, so one renderer instance can draw every monitor.
     */
    public MonitorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MonitorBlockEntity monitor, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // All 256 pixels go into one buffer of untextured quads, and each quad gets its colour per
        // vertex.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());
        // Checking hasProperty first means getValue is never asked for a property the state lacks.
        Direction facing = monitor.getBlockState().hasProperty(MonitorBlock.FACING)
                ? monitor.getBlockState().getValue(MonitorBlock.FACING)
                : Direction.NORTH;
        EdgeInsets insets = wallInsets(monitor, facing);

        // Draw only the front-facing surface of the flat, wall-mounted display.
        renderFace(monitor, poseStack, consumer, packedLight, DirectionPlane.fromDirection(facing), insets);
    }

    private static void renderFace(MonitorBlockEntity monitor, PoseStack poseStack, VertexConsumer consumer,
                                   int packedLight, DirectionPlane plane, EdgeInsets insets) {
        // Coordinates are block-local, from 0 to 1, because the pose is already placed at the
        // block's origin when render runs.
        Matrix4f matrix = poseStack.last().pose();
        float width = 1.0F - insets.left() - insets.right();
        float height = 1.0F - insets.top() - insets.bottom();
        // Worked example: a lone monitor has 0.13 insets on every side, giving width 0.74 and a
        // step of 0.04625. With neighbours on both sides, width is 1.0 and the step is 0.0625.
        float stepX = width / 16.0F;
        float stepY = height / 16.0F;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // The index is row-major from 0 to 255, and row 0 is the top of the screen.
                int pixel = y * 16 + x;
                // Short-circuiting means getActivePixel is only read for indexes that
                // isActivePixelCandidate accepts, and any other index shows as off.
                boolean on = monitor.isActivePixelCandidate(pixel) && monitor.getActivePixel(pixel) != 0;
                int color = on ? ON_COLOR : OFF_COLOR;
                // Each pixel covers 96% of its cell, leaving thin gaps between pixels.
                float x0 = insets.left() + x * stepX;
                // The gap sits only on each cell's right and bottom. At a 0.0625 step the pixel is
                // 0.06 wide and the gap is 0.0025.
                float x1 = x0 + stepX * 0.96F;
                float y0 = insets.top() + y * stepY;
                float y1 = y0 + stepY * 0.96F;
                // Here y grows downward, so each plane flips it with 1 - y into block height.
                plane.quad(matrix, consumer, x0, y0, x1, y1, color, packedLight);
            }
        }
    }

    /**
     * Each side gets a 0.13 bezel unless a matching monitor sits there, in which case the inset is
     * 0 and the pixels run to the block edge.
     */
    private static EdgeInsets wallInsets(MonitorBlockEntity monitor, Direction facing) {
        float edge = 0.13F;
        // Left and right are taken from a viewer looking at the screen, not from world axes. For
        // example, a north-facing screen has the viewer's right to the west.
        Direction right = screenRight(facing);
        boolean hasRightNeighbor = sameMonitor(monitor, right);
        boolean hasLeftNeighbor = sameMonitor(monitor, right.getOpposite());
        boolean hasTopNeighbor = sameMonitor(monitor, Direction.UP);
        boolean hasBottomNeighbor = sameMonitor(monitor, Direction.DOWN);
        return new EdgeInsets(
                hasLeftNeighbor ? 0.0F : edge,
                hasRightNeighbor ? 0.0F : edge,
                hasTopNeighbor ? 0.0F : edge,
                hasBottomNeighbor ? 0.0F : edge);
    }

    private static Direction screenRight(Direction facing) {
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> facing.getClockWise();
        };
    }

    /**
     * Only the neighbour's block type and facing are compared. Without a level this returns false,
     * so every side keeps its bezel.
     */
    private static boolean sameMonitor(MonitorBlockEntity monitor, Direction direction) {
        Level level = monitor.getLevel();
        if (level == null) {
            return false;
        }
        BlockPos pos = monitor.getBlockPos().relative(direction);
        var state = level.getBlockState(pos);
        var ownState = monitor.getBlockState();
        return state.getBlock() instanceof MonitorBlock
                && state.hasProperty(MonitorBlock.FACING)
                && ownState.hasProperty(MonitorBlock.FACING)
                && state.getValue(MonitorBlock.FACING) == ownState.getValue(MonitorBlock.FACING);
    }

    /**
     * Insets are fractions of the block's width and height, measured inward from each screen edge.
     */
    private record EdgeInsets(float left, float right, float top, float bottom) {
    }

    /**
     * Each constant places a screen cell on one block face, offset 0.001 outside the block so the
     * quad does not fight the block model for depth. The normal points out of that face.
     */
    private enum DirectionPlane {
        NORTH {
            @Override
            void quad(Matrix4f matrix, VertexConsumer consumer, float x0, float y0, float x1, float y1,
                      int color, int light) {
                // The north face is seen looking south, where the viewer's right is -X. So x is
                // mirrored: screen x0 = 0.13 lands at block x 0.87.
                vertex(matrix, consumer, 1.0F - x0, 1.0F - y1, -0.001F, color, light, 0.0F, 0.0F, -1.0F);
                vertex(matrix, consumer, 1.0F - x1, 1.0F - y1, -0.001F, color, light, 0.0F, 0.0F, -1.0F);
                vertex(matrix, consumer, 1.0F - x1, 1.0F - y0, -0.001F, color, light, 0.0F, 0.0F, -1.0F);
                vertex(matrix, consumer, 1.0F - x0, 1.0F - y0, -0.001F, color, light, 0.0F, 0.0F, -1.0F);
            }
        },
        SOUTH {
            @Override
            void quad(Matrix4f matrix, VertexConsumer consumer, float x0, float y0, float x1, float y1,
                      int color, int light) {
                // The south face is seen looking north, where the viewer's right is +X, so screen
                // x maps straight to block x.
                vertex(matrix, consumer, x0, 1.0F - y1, 1.001F, color, light, 0.0F, 0.0F, 1.0F);
                vertex(matrix, consumer, x1, 1.0F - y1, 1.001F, color, light, 0.0F, 0.0F, 1.0F);
                vertex(matrix, consumer, x1, 1.0F - y0, 1.001F, color, light, 0.0F, 0.0F, 1.0F);
                vertex(matrix, consumer, x0, 1.0F - y0, 1.001F, color, light, 0.0F, 0.0F, 1.0F);
            }
        },
        WEST {
            @Override
            void quad(Matrix4f matrix, VertexConsumer consumer, float x0, float y0, float x1, float y1,
                      int color, int light) {
                // The west face is seen looking east, where the viewer's right is +Z, so screen x
                // becomes block z unchanged.
                vertex(matrix, consumer, -0.001F, 1.0F - y1, x0, color, light, -1.0F, 0.0F, 0.0F);
                vertex(matrix, consumer, -0.001F, 1.0F - y1, x1, color, light, -1.0F, 0.0F, 0.0F);
                vertex(matrix, consumer, -0.001F, 1.0F - y0, x1, color, light, -1.0F, 0.0F, 0.0F);
                vertex(matrix, consumer, -0.001F, 1.0F - y0, x0, color, light, -1.0F, 0.0F, 0.0F);
            }
        },
        EAST {
            @Override
            void quad(Matrix4f matrix, VertexConsumer consumer, float x0, float y0, float x1, float y1,
                      int color, int light) {
                // The east face is seen looking west, where the viewer's right is -Z, so block z
                // is 1 - x.
                vertex(matrix, consumer, 1.001F, 1.0F - y1, 1.0F - x0, color, light, 1.0F, 0.0F, 0.0F);
                vertex(matrix, consumer, 1.001F, 1.0F - y1, 1.0F - x1, color, light, 1.0F, 0.0F, 0.0F);
                vertex(matrix, consumer, 1.001F, 1.0F - y0, 1.0F - x1, color, light, 1.0F, 0.0F, 0.0F);
                vertex(matrix, consumer, 1.001F, 1.0F - y0, 1.0F - x0, color, light, 1.0F, 0.0F, 0.0F);
            }
        };

        abstract void quad(Matrix4f matrix, VertexConsumer consumer, float x0, float y0, float x1,
                           float y1, int color, int light);

        /**
         * UP, DOWN and any other direction fall back to the north plane, matching render's
         * fallback facing.
         */
        static DirectionPlane fromDirection(Direction direction) {
            return switch (direction) {
                case SOUTH -> SOUTH;
                case EAST -> EAST;
                case WEST -> WEST;
                default -> NORTH;
            };
        }
    }

    /**
     * UV is pinned to 0,0 and the overlay is set to NO_OVERLAY because the pixels are plain
     * coloured. Light comes from the packedLight that render received.
     */
    private static void vertex(Matrix4f matrix, VertexConsumer consumer, float x, float y, float z,
                               int color, int light,
                               float normalX, float normalY, float normalZ) {
        consumer.addVertex(matrix, x, y, z)
                .setColor(color)
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
    }
}
