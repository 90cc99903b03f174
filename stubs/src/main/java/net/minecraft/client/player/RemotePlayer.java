// Stand-in for the game (Minecraft 1.21.1): another player as this client sees them.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(GameProfile profile) {
        super(profile);
    }
}
