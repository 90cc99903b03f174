// Stand-in for the game (Minecraft 1.21.1): a player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** A player joins with the mod unless given another connection. */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(true);

    public ServerPlayer(GameProfile profile) {
        super(profile);
    }
}
