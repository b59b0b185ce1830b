// Stands in for the host's MultiBufferSource, written from the mod's call getBuffer(RenderType). With no
// real renderer, the stand-in's Recorder keeps every vertex it is given so that tests can read the quads.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Records the vertices drawn into each render type, in order. Positions are stored after the
     * matrix given to addVertex has moved them.
     */
    final class Recorder implements MultiBufferSource {
        private final Map<RenderType, Buffer> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new Buffer());
        }

        public List<Vertex> vertices(RenderType type) {
            Buffer buffer = buffers.get(type);
            return buffer == null ? List.of() : List.copyOf(buffer.vertices);
        }

        // Every render type the mod uses draws quads, so each four vertices in a row make one.
        public List<List<Vertex>> quads(RenderType type) {
            List<Vertex> vertices = vertices(type);
            List<List<Vertex>> quads = new ArrayList<>();
            for (int i = 0; i + 4 <= vertices.size(); i += 4) {
                quads.add(vertices.subList(i, i + 4));
            }
            return quads;
        }
    }

    /** One recorded vertex; the fields the chain never set keep 0. */
    final class Vertex {
        public float x;
        public float y;
        public float z;
        public int color;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;

        @Override
        public String toString() {
            return String.format("(%.4f, %.4f, %.4f) #%08X", x, y, z, color);
        }
    }

    /** The consumer behind one render type: addVertex starts a vertex, the setters fill the latest one. */
    final class Buffer implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private Vertex current;

        private Buffer() {
        }

        @Override
        public VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
            Vector3f position = matrix.transformPosition(new Vector3f(x, y, z));
            current = new Vertex();
            current.x = position.x;
            current.y = position.y;
            current.z = position.z;
            vertices.add(current);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            current.color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current.u = u;
            current.v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int packedOverlay) {
            current.overlay = packedOverlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            current.light = packedLight;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current.normalX = x;
            current.normalY = y;
            current.normalZ = z;
            return this;
        }
    }
}
