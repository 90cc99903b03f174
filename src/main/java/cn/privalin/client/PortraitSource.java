/*
 * Builds the portrait data for a chat sender and caches it by UUID. resolve returns a cached entry
 * while it is under 60 s old and the name is unchanged. Otherwise it asks skinFor for the skin,
 * cape and model. When custom portraits are enabled, it then looks up a custom texture from the
 * configured mappings or a naming convention and reads that texture's size. clear and invalidate
 * drop cached entries so the next resolve rebuilds them.
 */
package cn.privalin.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Client-resolved portrait data for a chat sender: skin texture, cape, model
 * and an optional custom portrait with its dimensions.
 *
 * <p>The skin comes from the in-world player, the tab-list entry, or the
 * default skin for the sender's UUID. Results are cached per sender for a
 * minute, or until the sender's name changes.
 */
public record PortraitSource(
        UUID sender,
        String name,
        ResourceLocation skinTexture,
        // Sender's cape texture. Null = no cape.
        ResourceLocation capeTexture,
        boolean slim,
        // Custom portrait from the configured mappings or textures/portraits/<name>.png.
        ResourceLocation customTexture,
        int customWidth,
        int customHeight) {
    /**
     * Keyed by sender UUID; each resolve miss replaces that sender's entry.
     */
    private static final Map<UUID, Cached> CACHE = new HashMap<>();
    private static final long CACHE_TTL_MS = 60_000L;

    public static PortraitSource resolve(Minecraft mc, UUID sender, String name) {
        long now = System.currentTimeMillis();
        Cached cached = CACHE.get(sender);
        // A hit needs both an age under CACHE_TTL_MS and the same name, so a renamed sender is
        // resolved again at once.
        if (cached != null && now - cached.createdAt < CACHE_TTL_MS && cached.name.equals(name)) {
            return cached.source;
        }
        // Skin resolution order:
        //   1. on-screen AbstractClientPlayer getSkin(), unless it is a default skin;
        //   2. PlayerInfo getSkin() from the tab list;
        //   3. DefaultPlayerSkin fallback — last resort.
        var skinData = skinFor(mc, sender);
        ResourceLocation customTex = null;
        // Without a readable custom portrait the size stays 1x1, so both dimensions are always at
        // least 1.
        int cw = 1, ch = 1;
        if (CommsConfig.customPortraitEnabled.get()) {
            // The mappings are re-parsed only when the configured list has changed since the last
            // call.
            refreshCustomMappings();
            // Mapping keys are stored lowercased, so the lookup lowercases the name as well.
            customTex = customMappings.get(name.toLowerCase(Locale.ROOT));
            if (customTex == null) {
                customTex = findConventionPortrait(mc, name);
            }
            if (customTex != null) {
                int[] dims = readDimensions(mc, customTex);
                cw = dims[0];
                ch = dims[1];
            }
        }
        PortraitSource source =
                new PortraitSource(
                        sender,
                        name,
                        skinData.texture(),
                        skinData.cape(),
                        skinData.slim(),
                        customTex,
                        cw,
                        ch);
        CACHE.put(sender, new Cached(name, now, source));
        return source;
    }

    public static void clear() {
        CACHE.clear();
    }

    /**
     * Drops one sender so that sender's next resolve rebuilds the entry; a null UUID is ignored.
     */
    public static void invalidate(UUID sender) {
        if (sender != null) {
            CACHE.remove(sender);
        }
    }

    private record SkinData(ResourceLocation texture, ResourceLocation cape, boolean slim) {
    }

    private static SkinData skinFor(Minecraft mc, UUID sender) {
        ResourceLocation texture = null;
        ResourceLocation cape = null;
        boolean slim = false;
        if (mc.level != null) {
            for (AbstractClientPlayer player : mc.level.players()) {
                if (player.getUUID().equals(sender)) {
                    texture = player.getSkin().texture();
                    cape = player.getSkin().capeTexture();
                    slim = isSlim(player);
                    break;
                }
            }
        }
        // The tab-list entry is looked up even when an in-world player was found, because the
        // check below may prefer it.
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(sender);
        // The tab-list skin wins when the in-world skin is missing or a default skin.
        if (isDefaultSkin(texture)
                && info != null
                && info.getSkin().texture() != null
                && !isDefaultSkin(info.getSkin().texture())) {
            return new SkinData(info.getSkin().texture(), info.getSkin().capeTexture(),
                    info.getSkin().model() == PlayerSkin.Model.SLIM);
        }
        if (texture != null) {
            return new SkinData(texture, cape, slim);
        }
        // Reached when the in-world skin is missing and the tab-list skin is a default skin; that
        // default is still used.
        if (info != null) {
            return new SkinData(info.getSkin().texture(), info.getSkin().capeTexture(),
                    info.getSkin().model() == PlayerSkin.Model.SLIM);
        }
        // Last resort: the default skin and model for the UUID, with no cape.
        return new SkinData(DefaultPlayerSkin.get(sender).texture(), null,
                DefaultPlayerSkin.get(sender).model() == PlayerSkin.Model.SLIM);
    }

    /** True for a missing texture or a bundled default skin (Steve/Alex and the other defaults). */
    public static boolean isDefaultSkin(ResourceLocation texture) {
        if (texture == null) {
            return true;
        }
        String path = texture.getPath();
        // For example, "minecraft:textures/entity/player/wide/steve.png" matches through the
        // "textures/entity/player/" check.
        return texture.getNamespace().equals("minecraft")
                && (path.endsWith("textures/entity/steve.png")
                || path.endsWith("textures/entity/alex.png")
                || path.contains("textures/entity/player/"));
    }

    private static boolean isSlim(AbstractClientPlayer player) {
        try {
            // If reading the skin model throws, the catch falls back to the profile.
            return player.getSkin().model() == PlayerSkin.Model.SLIM;
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the profile when the skin model is unavailable.
            return slimFromProfile(player.getGameProfile());
        }
    }

    private static boolean slimFromProfile(GameProfile profile) {
        try {
            // Only the presence of a "slim" property key counts; its value is not read.
            return profile != null && profile.getProperties().containsKey("slim");
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static String shortId(UUID id) {
        // The first eight characters of the UUID, uppercased: "12345678-..." gives "12345678".
        return id.toString().substring(0, 8).toUpperCase(Locale.ROOT);
    }

    /**
     * Immutable name-to-texture map, rebuilt only by refreshCustomMappings.
     */
    private static Map<String, ResourceLocation> customMappings = Map.of();
    private static ListSnapshot lastCustomList = new ListSnapshot("");

    private static void refreshCustomMappings() {
        // The entries are joined with the unit separator, so ["a", "b"] and ["ab"] give different
        // snapshots.
        String snapshot = String.join("\u001F", CommsConfig.customPortraits.get());
        if (snapshot.equals(lastCustomList.value)) {
            return;
        }
        lastCustomList = new ListSnapshot(snapshot);
        Map<String, ResourceLocation> map = new HashMap<>();
        for (String entry : CommsConfig.customPortraits.get()) {
            int eq = entry.indexOf('=');
            // Skips entries with no '=', with '=' first (empty name) or with '=' last (empty
            // path).
            if (eq <= 0 || eq >= entry.length() - 1) {
                continue;
            }
            // "Alex = privalin:textures/a.png" gives the key "alex"; the path is trimmed and must
            // parse as a resource location.
            String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String path = entry.substring(eq + 1).trim();
            ResourceLocation loc = ResourceLocation.tryParse(path);
            if (!key.isEmpty() && loc != null) {
                // For duplicate names, the later entry overwrites the earlier one.
                map.put(key, loc);
            }
        }
        customMappings = Map.copyOf(map);
    }

    private record ListSnapshot(String value) {
    }

    private static ResourceLocation findConventionPortrait(Minecraft mc, String name) {
        // Every character outside a-z, 0-9, '_', '.' and '-' becomes '_', so "Mr Bob!" becomes
        // "mr_bob_".
        String safe = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        // The privalin namespace is checked before minecraft.
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("privalin", "textures/portraits/" + safe + ".png");
        if (mc.getResourceManager().getResource(loc).isPresent()) {
            return loc;
        }
        ResourceLocation mc_loc =
                ResourceLocation.fromNamespaceAndPath("minecraft", "textures/portraits/" + safe + ".png");
        return mc.getResourceManager().getResource(mc_loc).isPresent() ? mc_loc : null;
    }

    private static int[] readDimensions(Minecraft mc, ResourceLocation texture) {
        try {
            Resource resource = mc.getResourceManager().getResource(texture).orElse(null);
            if (resource == null) {
                return new int[]{1, 1};
            }
            // The image is read only to learn its size and is then closed; a missing or unreadable
            // image gives 1x1.
            try (NativeImage image = NativeImage.read(resource.open())) {
                return new int[]{Math.max(1, image.getWidth()), Math.max(1, image.getHeight())};
            }
        } catch (IOException | RuntimeException ignored) {
            return new int[]{1, 1};
        }
    }

    /**
     * The name is kept so resolve can tell when a sender's name has changed.
     */
    private record Cached(String name, long createdAt, PortraitSource source) {
    }
}
