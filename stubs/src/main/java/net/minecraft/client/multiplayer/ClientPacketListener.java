// Stand-in for the game (Minecraft 1.21.1): the client's connection, here its tab list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ClientPacketListener {
    private final List<PlayerInfo> players = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        // Entries get in only by adding to this live list, while the game fills its tab list from
        // server packets.
        return players;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        for (PlayerInfo info : players) {
            if (info.getProfile().getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players) {
            if (info.getProfile().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }
}
