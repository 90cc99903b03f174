// Stand-in for the game (Minecraft 1.21.1): what a Component holds before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text this part shows, translated where it is a translation. */
    String text();
}
