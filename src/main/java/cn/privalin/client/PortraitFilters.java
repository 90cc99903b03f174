/*
 * Makes a translucent overlay for the portrait, either one of six generated 64×64 patterns or a
 * PNG from the filters folder. texture builds a key from the name, effect colour and filter grade
 * settings, then generates or reads the image, grades it, registers it and records its edge
 * length. draw looks up the configured filter, stretches its texture to the target rectangle, and
 * draws it with the chosen blend mode and a combined tint. Within a 500ms window per name, the
 * last texture is reused; each new bake releases that name's previous texture. clearCache releases
 * everything and forces a rescan.
 */
package cn.privalin.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 立绘上方的半透明滤镜叠层：内置程序生成的图案，或滤镜目录中的 PNG。
 */
public final class PortraitFilters {
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

    private static final int SIZE = 64; // 内置滤镜生成图的边长

    /** 内置滤镜 id（{@code builtin:} 前缀，免与用户文件名撞）。 */
    public static final String[] BUILTIN_IDS = {
            "builtin:scanlines", "builtin:scanlines_h", "builtin:grain",
            "builtin:vignette", "builtin:duotone", "builtin:dots"
    };

    /**
     * Maps a cache key to its registered id; when a name is baked again, the entry of that name's
     * previous bake is removed.
     */
    private static final Map<String, ResourceLocation> LOADED = new HashMap<>();
    /** 烘焙图边长，按缓存键存。 */
    private static final Map<String, Integer> SIZES = new HashMap<>();
    /**
     * Null means the folder must be listed again on the next userFiles call.
     */
    private static List<String> cachedFiles;

    // 限流：同名滤镜 500ms 内最多重新烘焙一次
    private static final Map<String, Long> LAST_BAKE = new HashMap<>();
    /**
     * Holds the newest texture per name, so it can be reused inside the 500ms window and released
     * by the next bake.
     */
    private static final Map<String, ResourceLocation> LAST_TEXTURE = new HashMap<>();

    private static boolean bakeWarned;
    /** 实际烘焙次数。 */
    public static int bakeCount;

    /**
     * Shared by listing, loading and drawing failures, so only the first failure of any kind is
     * logged.
     */
    private static boolean warned;

    private PortraitFilters() {}

    /** 该目录下所有 .png 文件名（已排序）。 */
    public static List<String> userFiles() {
        if (cachedFiles != null) return cachedFiles;
        List<String> files = new ArrayList<>();
        try {
            Path dir = filtersDir();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                            .sorted().forEach(p -> files.add(p.getFileName().toString()));
                }
            }
        } catch (Exception e) {
            // 只警告一次
            if (!warned) {
                warned = true;
                LOGGER.warn("[privalin] 读取滤镜目录失败（可以忽略，内置滤镜仍可用）", e);
            }
        }
        cachedFiles = files;
        return files;
    }

    /** 释放已注册的滤镜贴图并清空全部缓存，下次使用时重新扫描目录。 */
    public static void clearCache() {
        for (ResourceLocation id : LOADED.values()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        LOADED.clear();
        SIZES.clear();
        LAST_BAKE.clear();
        LAST_TEXTURE.clear();
        rescan();
    }

    /** 下次调用 {@link #userFiles} 时重新扫描目录。 */
    public static void rescan() {
        cachedFiles = null;
    }

    public static Path filtersDir() {
        return PrivaLinFolders.filtersDir();
    }

    /** 缓存键含效果色与滤镜调色参数，任一变化即重新烘焙。 */
    private static String cacheKey(String name) {
        // The numbers are joined as decimal text, for example
        // "builtin:grain#<colour>#<b>#<c>#<s>#<h>"; a change in any one part gives a new key.
        return name + "#" + CommsConfig.effectColorFor(name, defaultEffectColor(name))
                + "#" + CommsConfig.filterBrightness.get() + "#" + CommsConfig.filterContrast.get()
                + "#" + CommsConfig.filterSaturation.get() + "#" + CommsConfig.filterHue.get();
    }

    /** 各滤镜的默认效果色（ARGB）。 */
    private static int defaultEffectColor(String name) {
        // All defaults are fully opaque, and user PNGs along with unknown ids fall back to opaque
        // black.
        return switch (name) {
            case "builtin:dots" -> 0xFFFFFFFF;
            case "builtin:duotone" -> 0xFFB86663;
            case "builtin:grain" -> 0xFFC8C8C8;
            default -> 0xFF000000;
        };
    }

    /** 该滤镜当前的烘焙贴图；名字为空、找不到或读取失败时为 null。 */
    private static ResourceLocation texture(Minecraft mc, String name) {
        if (name == null || name.isEmpty()) return null;
        String key = cacheKey(name);
        if (LOADED.containsKey(key)) return LOADED.get(key);
        long now = System.currentTimeMillis();
        Long last = LAST_BAKE.get(name);
        // Inside the window, the last texture for this name is returned even though it was baked
        // with other settings.
        if (last != null && now - last < 500) {
            ResourceLocation recent = LAST_TEXTURE.get(name);
            if (recent != null) {
                if (!bakeWarned) {
                    bakeWarned = true;
                    LOGGER.warn("[privalin] 滤镜参数变化过于频繁，已临时复用上一张滤镜贴图（每 500ms 最多重做一次）");
                }
                return recent;
            }
        }
        try {
            // The "builtin:" prefix is stripped before generate, so its switch sees bare ids such
            // as "grain".
            NativeImage image = name.startsWith("builtin:")
                    ? generate(name.substring("builtin:".length()),
                            CommsConfig.effectColorFor(name, defaultEffectColor(name)))
                    : readFile(name);
            // A missing user file returns null without logging.
            if (image == null) return null;
            grade(image);
            // Only the width is kept; draw blits the texture as a square with this edge.
            int size = image.getWidth();
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("privalin",
                    "filters/" + Math.abs(key.hashCode()) + "_"
                            + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_"));
            mc.getTextureManager().register(id, texture);
            LOADED.put(key, id);
            bakeCount++;
            LAST_BAKE.put(name, System.currentTimeMillis());
            // The filter's previous bake is released and forgotten; its settings bake again if
            // they come back.
            ResourceLocation previous = LAST_TEXTURE.put(name, id);
            // The previous texture is released only if it has a different id from the one just
            // registered.
            if (previous != null && !previous.equals(id)) {
                mc.getTextureManager().release(previous);
                // values().remove drops one mapping that points at the released id, so a later
                // lookup under the old settings bakes it again.
                LOADED.values().remove(previous);
            }
            SIZES.put(key, size);
            return id;
        } catch (Exception e) {
            if (!warned) {
                warned = true;
                LOGGER.warn("[privalin] 加载滤镜 " + name + " 失败（已跳过该滤镜）", e);
            }
            return null;
        }
    }

    private static NativeImage readFile(String name) throws Exception {
        Path path = filtersDir().resolve(name);
        if (!Files.isRegularFile(path)) return null;
        try (InputStream in = Files.newInputStream(path)) {
            return NativeImage.read(in);
        }
    }

    /** 程序生成 64×64 的内置滤镜图案；未知 id 得到全透明图。 */
    private static NativeImage generate(String id, int color) {
        // Every pixel is set in the loop below, so the buffer does not need to start out cleared.
        NativeImage out = new NativeImage(SIZE, SIZE, false);
        // The ARGB effect colour swaps red and blue into the ABGR layout of the pixel words.
        color = (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >>> 16) & 0xFF);
        // The fixed seed makes the grain pattern the same on every bake.
        int noise = 0x5EED;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int argb = switch (id) {
                    // Every fourth column is drawn in the effect colour at alpha 0x46, and the
                    // rest stays transparent.
                    case "scanlines" -> (x % 4 == 0) ? (0x46 << 24) | (color & 0xFFFFFF) : 0;
                    case "scanlines_h" -> (y % 4 == 0) ? (0x46 << 24) | (color & 0xFFFFFF) : 0;
                    case "grain" -> {
                        // A linear congruential step that wraps on int overflow; bits 16–23 give
                        // r, and values of 150 or above (roughly 106 of 256) place a grain dot.
                        noise = noise * 1103515245 + 12345;
                        int r = (noise >>> 16) & 0xFF;
                        if (r < 150) yield 0;
                        yield (0x28 << 24) | (color & 0xFFFFFF);
                    }
                    case "vignette" -> {
                        // Pixel centres are mapped to -1..1; a corner pixel gives a radius of
                        // about 1.39, then 1.03 after dividing by 1.35, clamped to 1 and so alpha
                        // 210, while the centre stays near 0.
                        double dx = (x + 0.5) / SIZE * 2 - 1;
                        double dy = (y + 0.5) / SIZE * 2 - 1;
                        double d = Math.min(1.0, Math.sqrt(dx * dx + dy * dy) / 1.35);
                        yield ((int) Math.round(Math.pow(d, 2.2) * 210) << 24) | (color & 0xFFFFFF);
                    }
                    // Alpha rises with y, from 30 on the top row to 30 + 63/64*120 ≈ 148 on the
                    // bottom row.
                    case "duotone" -> ((int) Math.round(30 + (double) y / SIZE * 120) << 24) | (color & 0xFFFFFF);
                    // Puts one dot in the top-left corner of each 8×8 cell.
                    case "dots" -> (x % 8 == 0 && y % 8 == 0)
                            ? (0x32 << 24) | (color & 0xFFFFFF) : 0;
                    default -> 0;
                };
                out.setPixelRGBA(x, y, argb);
            }
        }
        return out;
    }

    /** 按滤镜调色参数处理贴图（不做双色调）。 */
    private static void grade(NativeImage image) {
        // Passing false and zeros turns off the duotone step, so only brightness, contrast,
        // saturation and hue apply.
        PortraitGradeMath.grade(image,
                CommsConfig.filterBrightness.get(), CommsConfig.filterContrast.get(),
                CommsConfig.filterSaturation.get(), CommsConfig.filterHue.get(),
                false, 0, 0, 0);
    }

    /** 在 {@code (x,y,w,h)} 区域上绘制当前滤镜；未启用、区域过小、无贴图或透明度为 0 时不画。 */
    public static void draw(GuiGraphics graphics, Minecraft mc, float x, float y, float w, float h) {
        if (!CommsConfig.filterEnabled.get() || w <= 2 || h <= 2) return;
        String name = CommsConfig.filterName.get();
        ResourceLocation id = texture(mc, name);
        if (id == null) return;
        // Falls back to 64 when no size is recorded under the current key.
        int size = SIZES.getOrDefault(cacheKey(name), SIZE);

        // The configured value is divided by 100, and the shader colour clamps it to 0..1.
        float alpha = CommsConfig.filterAlpha.get() / 100.0F;
        if (alpha <= 0) return;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        // Scaling makes the size-pixel blit fill w×h; for example, a 64-pixel texture drawn into
        // 128×96 scales by 2 and 1.5.
        pose.scale(w / size, h / size, 1.0F);
        RenderSystem.enableBlend();
        // 0 普通 / 1 正片叠底 / 2 滤色 / 3 叠加变亮
        switch (CommsConfig.filterBlend.get()) {
            // Multiply mode, where the result is destination colour times source colour.
            case 1 -> RenderSystem.blendFunc(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.SRC_COLOR);
            // Screen mode, where the result is src + dst*(1 - src).
            case 2 -> RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
            // Additive mode, where the source colour is weighted by its alpha and added to the
            // destination.
            case 3 -> RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            default -> RenderSystem.defaultBlendFunc();
        }
        // 滤镜色调乘以卡片调色色调；调色关闭时按白色处理
        int tint = CommsConfig.filterTint.get();
        int gradeTint = CommsConfig.gradeEnabled.get()
                ? PortraitGradeMath.cardTintArgb(CommsConfig.gradeBrightness.get(),
                        CommsConfig.gradeHue.get())
                : 0xFFFFFFFF;
        // Tint channels are multiplied pairwise and scaled to 0..1; for example, a 0x80 tint
        // channel with a 0xFF grade channel gives 128/255 ≈ 0.50. Alpha comes only from
        // filterAlpha.
        RenderSystem.setShaderColor(((tint >>> 16) & 0xFF) * ((gradeTint >>> 16) & 0xFF) / 255F / 255F,
                ((tint >>> 8) & 0xFF) * ((gradeTint >>> 8) & 0xFF) / 255F / 255F,
                (tint & 0xFF) * (gradeTint & 0xFF) / 255F / 255F,
                Math.max(0, Math.min(1, alpha)));
        try {
            // The whole texture is blitted at its own pixel size, and the pose scaling stretches
            // it over the target area.
            graphics.blit(id, 0, 0, 0.0F, 0.0F, size, size, size, size);
        } catch (RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                LOGGER.warn("[privalin] 绘制叠加滤镜失败（已跳过该滤镜）", e);
            }
        } finally {
            // Resets the shader colour and blend function so the GUI drawn later is not tinted or
            // blended by this filter.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.defaultBlendFunc();
        }
        pose.popPose();
    }
}
