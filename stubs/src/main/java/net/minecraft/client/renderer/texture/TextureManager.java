// Stand-in for the game (Minecraft 1.21.1): textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Drops the texture registered under the id, if any, and closes it. */
    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The registered texture, or null when none is registered under the id. */
    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }
}
