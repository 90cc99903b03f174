// Stand-in for the game (Minecraft 1.21.1): a tab-list entry: profile, skin and latency.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;
    private final int latency;

    /** A null skin means the default skin for the profile's UUID. */
    public PlayerInfo(GameProfile profile, PlayerSkin skin, int latency) {
        this.profile = profile;
        this.skin = skin == null ? DefaultPlayerSkin.get(profile.getId()) : skin;
        this.latency = latency;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public int getLatency() {
        return latency;
    }
}
