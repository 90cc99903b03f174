// Stand-in for the game (Minecraft 1.21.1): one message in the chat history, and one displayed chat line.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content) {
    public record Line(int addedTime, FormattedCharSequence content, boolean endOfEntry) {
    }
}
