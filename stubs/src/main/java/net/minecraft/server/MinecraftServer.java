// Stand-in for the game (Minecraft 1.21.1): a server, dedicated or integrated, with its player list.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final boolean dedicated;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
