// Stand-in for the game (Minecraft 1.21.1): a player's skin and cape textures and arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, Model model) {
    public enum Model {
        SLIM,
        WIDE
    }
}
