// Stand-in for the game (Minecraft 1.21.1): a shader; no renderer is rebuilt.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
