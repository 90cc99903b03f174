// Stand-in for the game (Minecraft 1.21.1): collects transformed vertices so a frame can be recorded.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder {
    private final VertexFormat format;
    /** x, y, red, green, blue, alpha per vertex, in screen coordinates. */
    private final List<float[]> vertices = new ArrayList<>();

    BufferBuilder(VertexFormat format) {
        this.format = format;
    }

    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        vertices.add(new float[] {p.x, p.y, 1f, 1f, 1f, 1f});
        return this;
    }

    public BufferBuilder setColor(float red, float green, float blue, float alpha) {
        float[] v = vertices.get(vertices.size() - 1);
        v[2] = red;
        v[3] = green;
        v[4] = blue;
        v[5] = alpha;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        return this;
    }

    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(format, List.copyOf(vertices));
    }
}
