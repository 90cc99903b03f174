// Stand-in for the game (Minecraft 1.21.1): the blend factors this project names.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor {
        ONE,
        SRC_ALPHA,
        ZERO
    }

    public enum DestFactor {
        ONE,
        ONE_MINUS_SRC_COLOR,
        SRC_COLOR
    }
}
