/*
 * Resolves the texture used for a chat portrait head and, when grading is enabled, swaps in a
 * colour-graded copy of the sender's skin. gradedOrOriginal builds a key from the skin, model and
 * grade settings and answers from CACHE at once. On a miss it starts one background bake, which
 * gets pixels by download, then the loaded texture, then the resource manager. apply grades those
 * pixels in place, and register then adds the texture and its CACHE entry on the render thread.
 * CACHE, PENDING and FAILED are plain collections, and invalidate empties all three.
 */
package cn.privalin.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side colour grading of skin-portrait textures.
 *
 * <p>Each distinct (skin, grade) pair is baked once on a background thread and
 * cached as a registered {@link DynamicTexture}. The per-frame render path only
 * calls {@link #gradedOrOriginal}, which returns immediately: the original skin
 * until that skin's grade is ready, then the baked texture.
 */
public final class PortraitGrade {
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

    /**
     * Grade key to the registered graded texture id; written only by register, which runs on the
     * render thread.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /**
     * Keys whose bake has started. Only invalidate removes them, so a key that is already baked or
     * still baking never starts a second worker.
     */
    private static final Set<String> PENDING = new HashSet<>();
    /**
     * Keys whose pixels could not be read or whose texture failed to register; they are not
     * retried until invalidate clears the set.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Limits the missing-pixels warning to one per run; invalidate does not reset it.
     */
    private static boolean logged;

    private PortraitGrade() {}

    /** Releases the baked textures and drops all baked, pending and failed grades. */
    public static void invalidate() {
        // Releases every registered id before clearing the map, because after the clear those ids
        // could no longer be found to release.
        for (ResourceLocation id : CACHE.values()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        CACHE.clear();
        PENDING.clear();
        FAILED.clear();
    }

    /**
     * The texture to render a portrait head with: the graded skin once available,
     * otherwise the original skin texture so the card is never blank.
     */
    public static ResourceLocation gradedOrOriginal(Minecraft mc, PortraitSource source) {
        ResourceLocation original = source.skinTexture();
        // With no skin, or with grading switched off, the original is returned and no bake is
        // started.
        if (original == null || !CommsConfig.gradeEnabled.get()) {
            return original;
        }
        // For example, a wide skin gives "<skin id>|false|<gradeKey()>", so a change in the model
        // or in gradeKey() produces a new key and a new bake.
        String key = original + "|" + source.slim() + "|" + CommsConfig.gradeKey();
        ResourceLocation graded = CACHE.get(key);
        if (graded != null) {
            return graded;
        }
        // FAILED is checked first, and PENDING.add returns false for a key already present, so
        // each key starts at most one bake.
        if (!FAILED.contains(key) && PENDING.add(key)) {
            startBake(mc, source, key);
        }
        return original;
    }

    /** Capture the grade knobs on the caller thread, then bake off-thread. */
    private static void startBake(Minecraft mc, PortraitSource source, String key) {
        UUID sender = source.sender();
        String name = source.name();
        // The profile lookup reads the connection and level, so it runs here on the calling thread
        // and not in the worker.
        GameProfile profile = profileOf(mc, sender);
        ResourceLocation original = source.skinTexture();
        // The settings are copied before the thread starts, so the bake uses one fixed set of
        // values even if the config changes while it runs.
        int brightness = CommsConfig.gradeBrightness.get();
        int contrast = CommsConfig.gradeContrast.get();
        int saturation = CommsConfig.gradeSaturation.get();
        int hue = CommsConfig.gradeHue.get();
        boolean duotone = CommsConfig.duotoneEnabled.get();
        int duotoneDark = CommsConfig.duotoneDark.get();
        int duotoneLight = CommsConfig.duotoneLight.get();
        int duotoneAmount = CommsConfig.duotoneAmount.get();

        Thread worker =
                new Thread(
                        () -> {
                            // Three pixel sources are tried in order, and each returns null on
                            // failure so the next one is tried.
                            NativeImage skin = download(mc, profile, name);
                            if (skin == null) {
                                skin = fromLoadedTexture(mc, original);
                            }
                            if (skin == null) {
                                skin = fromResourceManager(mc, original);
                            }
                            if (skin == null) {
                                // FAILED is a plain set read on the render thread, so the key is
                                // added there.
                                Minecraft.getInstance().execute(() -> FAILED.add(key));
                                if (!logged) {
                                    logged = true;
                                    LOGGER.warn("[privalin] 取不到皮肤像素，调色暂不可用（叠加滤镜不受影响）");
                                }
                                return;
                            }
                            // Grades the pixels of skin in place; no copy is made.
                            apply(
                                    skin,
                                    brightness,
                                    contrast,
                                    saturation,
                                    hue,
                                    duotone,
                                    duotoneDark,
                                    duotoneLight,
                                    duotoneAmount);
                            final NativeImage finished = skin;
                            // The path is the hex of the key's hash, read as unsigned: a hash of
                            // 255 gives "graded/ff", and a negative hash gives eight hex digits.
                            final String path = "graded/" + Integer.toHexString(key.hashCode());
                            // Registering the texture and writing CACHE are both posted to the
                            // render thread, the same thread that reads CACHE in gradedOrOriginal.
                            Minecraft.getInstance().execute(() -> register(path, finished, key));
                        },
                        "privalin-grade");
        // As a daemon thread, a download that is still running does not keep the JVM alive at
        // exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Register the baked image as a dynamic texture on the render thread.
     *
     * <p>On failure the image is closed, the key is marked failed and the portrait
     * stays un-graded.
     */
    private static void register(String path, NativeImage image, String key) {
        try {
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("privalin", path);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            CACHE.put(key, id);
        } catch (RuntimeException | LinkageError e) {
            // Marking the key failed keeps gradedOrOriginal returning the original skin instead of
            // starting a new bake on every frame.
            FAILED.add(key);
            image.close();
            LOGGER.warn("[privalin] 注册调色贴图失败（该皮肤将保持原色）", e);
        }
    }

    /** Resolve the sender's profile from the live tab list or an in-world player. */
    private static GameProfile profileOf(Minecraft mc, UUID sender) {
        try {
            // getConnection() is null when there is no server connection, and then the tab list is
            // skipped.
            PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(sender);
            if (info != null && info.getProfile() != null) {
                return info.getProfile();
            }
        } catch (RuntimeException ignored) {
        }
        // A separate try block, so a failure in the tab-list lookup still lets the local player
        // and the level players be searched.
        try {
            if (mc.player != null && mc.player.getUUID().equals(sender)) {
                return mc.player.getGameProfile();
            }
            if (mc.level != null) {
                for (AbstractClientPlayer player : mc.level.players()) {
                    if (player.getUUID().equals(sender)) {
                        return player.getGameProfile();
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Re-download the sender's skin bytes from their texture url (off-thread). */
    private static NativeImage download(Minecraft mc, GameProfile profile, String name) {
        if (profile == null) {
            return null;
        }
        try {
            // Only the skin's texture URL is used here; the image itself is fetched again below.
            PlayerSkin skin = mc.getSkinManager().getInsecureSkin(profile);
            String url = skin == null ? null : skin.textureUrl();
            if (url == null || url.isBlank()) {
                return null;
            }
            HttpURLConnection connection =
                    (HttpURLConnection) URI.create(url).toURL().openConnection();
            // The connect and read timeouts are 6000 ms each, which bounds how long a stalled host
            // can keep the worker busy.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "PrivaLin/1.0");
            // Closes the stream on every path; any network or decode failure lands in the catch
            // and returns null.
            try (InputStream in = connection.getInputStream()) {
                return NativeImage.read(in);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Copy an already-loaded dynamic texture (covers the profile-less case). */
    private static NativeImage fromLoadedTexture(Minecraft mc, ResourceLocation skinTexture) {
        if (mc == null || skinTexture == null) {
            return null;
        }
        try {
            // Only a DynamicTexture exposes its pixels through getPixels; any other texture type
            // gives null so the resource manager is tried next.
            if (!(mc.getTextureManager().getTexture(skinTexture) instanceof DynamicTexture dynamic)) {
                return null;
            }
            NativeImage source = dynamic.getPixels();
            if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
                return null;
            }
            // Detach a copy so grading never writes back into the live vanilla texture.
            NativeImage copy = new NativeImage(source.getWidth(), source.getHeight(), false);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    copy.setPixelRGBA(x, y, source.getPixelRGBA(x, y));
                }
            }
            return copy;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Read the source skin from the resource manager. */
    private static NativeImage fromResourceManager(Minecraft mc, ResourceLocation location) {
        try {
            // An empty Optional, meaning no resource at that location, becomes null.
            Resource resource = mc.getResourceManager().getResource(location).orElse(null);
            if (resource == null) {
                return null;
            }
            try (InputStream in = resource.open()) {
                return NativeImage.read(in);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Grade every visible pixel in place: brightness (scale), contrast (about the
     * mid-grey pivot), saturation (blend toward luma), hue rotation (a combined
     * RGB rotation matrix) and an optional duotone blend by luminance. Fully
     * transparent pixels are left untouched.
     */
    static void apply(
            NativeImage nativeImage,
            int brightness,
            int contrast,
            int saturation,
            int hueDegrees,
            boolean duotone,
            int duotoneDark,
            int duotoneLight,
            int duotoneAmount) {
        // The settings are percentages: brightness 50 gives b = 0.5, so a channel of 200 becomes
        // 100.
        float b = brightness / 100.0f; // brightness scale
        // With contrast 150, c = 1.5, so a channel of 200 becomes (200 - 128) * 1.5 + 128 = 236.
        float c = contrast / 100.0f; // pivot 128
        // Saturation 0 sets every channel to luma, giving grey, while values above 100 push the
        // channels away from luma.
        float s = saturation / 100.0f; // luma blend
        float angle = (float) Math.toRadians(hueDegrees);
        // The duotone amount is clamped to [0, 1], so 150 acts as 1 and -20 acts as 0.
        float amount = Math.max(0.0f, Math.min(1.0f, duotoneAmount / 100.0f));
        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);
        // Hue-rotation matrix coefficients.
        float m00 = 0.213f + cosA * 0.787f - sinA * 0.213f;
        float m01 = 0.715f - cosA * 0.715f - sinA * 0.715f;
        float m02 = 0.072f - cosA * 0.072f + sinA * 0.928f;
        float m10 = 0.213f - cosA * 0.213f + sinA * 0.143f;
        float m11 = 0.715f + cosA * 0.285f + sinA * 0.140f;
        float m12 = 0.072f - cosA * 0.072f - sinA * 0.283f;
        float m20 = 0.213f - cosA * 0.213f - sinA * 0.787f;
        float m21 = 0.715f - cosA * 0.715f + sinA * 0.715f;
        float m22 = 0.072f + cosA * 0.928f + sinA * 0.072f;
        // Duotone colours are read with red in bits 16-23, which is the reverse of the pixel words
        // below.
        float duotoneDarkRed = (duotoneDark >> 16) & 255;
        float duotoneDarkGreen = (duotoneDark >> 8) & 255;
        float duotoneDarkBlue = duotoneDark & 255;
        float duotoneLightRed = (duotoneLight >> 16) & 255;
        float duotoneLightGreen = (duotoneLight >> 8) & 255;
        float duotoneLightBlue = duotoneLight & 255;
        for (int y = 0; y < nativeImage.getHeight(); y++) {
            for (int x = 0; x < nativeImage.getWidth(); x++) {
                int color = nativeImage.getPixelRGBA(x, y);
                int alpha = (color >>> 24) & 255;
                // Skipped pixels keep their colour bytes exactly as they were.
                if (alpha == 0) {
                    continue; // fully transparent pixels stay untouched
                }
                // Pixel words hold red in the low byte and blue in bits 16-23.
                float red = color & 255;
                float green = (color >> 8) & 255;
                float blue = (color >> 16) & 255;
                red *= b;
                green *= b;
                blue *= b;
                // Nothing is clamped between steps, so values can go outside 0-255 until the end:
                // 200 with b = 1.5 becomes 300 and stays there until clamp makes it 255.
                red = ((red - 128.0f) * c) + 128.0f;
                green = ((green - 128.0f) * c) + 128.0f;
                blue = ((blue - 128.0f) * c) + 128.0f;
                float luma = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
                red = luma + (red - luma) * s;
                green = luma + (green - luma) * s;
                blue = luma + (blue - luma) * s;
                // At 0 degrees the matrix above is the identity, so skipping it only saves work.
                if (hueDegrees != 0) {
                    float hr = m00 * red + m01 * green + m02 * blue;
                    float hg = m10 * red + m11 * green + m12 * blue;
                    float hb = m20 * red + m21 * green + m22 * blue;
                    red = hr;
                    green = hg;
                    blue = hb;
                }
                if (duotone && amount > 0.0f) {
                    // The luminance is scaled to [0, 1]; a value of 127.5 gives 0.5, which picks
                    // the colour halfway between dark and light.
                    float lum = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
                    lum = Math.max(0.0f, Math.min(1.0f, lum / 255.0f));
                    float duoRed = duotoneDarkRed + (duotoneLightRed - duotoneDarkRed) * lum;
                    float duoGreen = duotoneDarkGreen + (duotoneLightGreen - duotoneDarkGreen) * lum;
                    float duoBlue = duotoneDarkBlue + (duotoneLightBlue - duotoneDarkBlue) * lum;
                    // An amount of 1 replaces the graded colour with the duotone colour, and 0.5
                    // lands halfway between them.
                    red += (duoRed - red) * amount;
                    green += (duoGreen - green) * amount;
                    blue += (duoBlue - blue) * amount;
                }
                int r = clamp(red);
                int g = clamp(green);
                int bl = clamp(blue);
                // Repacked in the same channel order it was read in, with the original alpha.
                nativeImage.setPixelRGBA(x, y, (alpha << 24) | (bl << 16) | (g << 8) | r);
            }
        }
    }

    /**
     * Rounds first and then bounds the result: 255.6 becomes 256 and then 255, and -3.2 becomes 0.
     */
    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * Null becomes an empty string, and Locale.ROOT keeps case folding independent of the user's
     * locale.
     */
    private static String toLowerCase(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
