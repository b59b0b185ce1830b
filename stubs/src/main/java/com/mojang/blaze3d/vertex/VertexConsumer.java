// Stands in for the host's VertexConsumer, written from the mod's fluent vertex chain
// (addVertex(..).setColor(..).setUv(..).setOverlay(..).setLight(..).setNormal(..)).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    // Starts a new vertex at (x, y, z) moved by the matrix; the setters below fill in that vertex.
    VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int packedOverlay);

    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);
}
