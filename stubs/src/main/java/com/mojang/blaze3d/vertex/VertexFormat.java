// Stand-in for the game (Minecraft 1.21.1): names a vertex layout; no renderer is rebuilt.
package com.mojang.blaze3d.vertex;

public record VertexFormat(boolean textured) {
    public enum Mode {
        QUADS
    }
}
