// Stand-in for the game (Minecraft 1.21.1): skins come from the tab list, else the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        Minecraft minecraft = Minecraft.getInstance();
        PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(profile.getId());
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(profile.getId());
    }
}
