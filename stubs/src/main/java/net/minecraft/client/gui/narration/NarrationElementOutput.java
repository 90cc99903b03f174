// Stand-in for the game (Minecraft 1.21.1): where a widget puts its narration; there is no narrator.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
