// Stand-in for the game (Minecraft 1.21.1): marks a widget the narrator may read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
