// Stand-in for the game (Minecraft 1.21.1): the bundled default skins, picked by UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    /**
     * Two skins where the game has eighteen, so UUIDs map differently.
     */
    private static final PlayerSkin[] DEFAULT_SKINS = {
        new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null,
                PlayerSkin.Model.WIDE),
        new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null, null,
                PlayerSkin.Model.SLIM)
    };

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }
}
