// Stand-in for the loader (NeoForge): a chat message arriving at the client; a cancelled one stays out of vanilla chat.
package net.neoforged.neoforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final ChatType.Bound boundChatType;
    private final UUID sender;
    private Component message;

    /** A system message has no bound chat type and no sender. */
    public ClientChatReceivedEvent(ChatType.Bound boundChatType, Component message, UUID sender) {
        this.boundChatType = boundChatType;
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public ChatType.Bound getBoundChatType() {
        return boundChatType;
    }

    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return boundChatType == null;
    }
}
