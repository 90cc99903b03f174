// Stand-in for the game (Minecraft 1.21.1): the GUI shaders; no renderer is rebuilt, so there are none.
package net.minecraft.client.renderer;

public class GameRenderer {
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }
}
