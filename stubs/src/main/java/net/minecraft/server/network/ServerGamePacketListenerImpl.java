// Stand-in for the game (Minecraft 1.21.1): a player's connection on the server, with the loader's check of the payload channels its client negotiated.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    private final boolean clientHasMod;

    /** A client with the mod negotiates every channel the server registered; a client without it, none. */
    public ServerGamePacketListenerImpl(boolean clientHasMod) {
        this.clientHasMod = clientHasMod;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return clientHasMod && NetworkRegistry.isRegistered(type);
    }
}
