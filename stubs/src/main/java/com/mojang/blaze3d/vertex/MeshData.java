// Stand-in for the game (Minecraft 1.21.1): a built batch of vertices.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat format, List<float[]> vertices) {
}
