// Stand-in for the game (Minecraft 1.21.1): vanilla chat, newest first, as messages and as displayed lines.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();

    public void addMessage(Component message) {
        allMessages.add(0, new GuiMessage(0, message));
        trimmedMessages.add(0, new GuiMessage.Line(0, message.getVisualOrderText(), true));
    }

    /** Rebuilds the displayed lines from the messages, as a change of the chat's width or scale does. */
    public void rescaleChat() {
        trimmedMessages.clear();
        for (GuiMessage message : allMessages) {
            trimmedMessages.add(new GuiMessage.Line(message.addedTime(), message.content().getVisualOrderText(), true));
        }
    }

    public void clearMessages(boolean clearSentMessages) {
        allMessages.clear();
        trimmedMessages.clear();
    }

    /** The messages in chat, newest first. */
    public List<GuiMessage> messages() {
        return Collections.unmodifiableList(allMessages);
    }
}
