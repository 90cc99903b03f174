// Stand-in for the game (Minecraft 1.21.1): the vertex layouts this project draws with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(false);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(true);

    private DefaultVertexFormat() {
    }
}
