/*
 * Loads user portrait PNGs from the portrait folder, colour-grades them with the current grade
 * settings and registers each result as a DynamicTexture. userFiles keeps the sorted directory
 * listing until rescan or clearCache clears it. texture keys its cache on file name plus
 * CommsConfig.gradeKey(), so changed settings produce a new texture under a new id. fileFor lets
 * texture and sizeOf fall back to the first listed file when no name is given. All state lives in
 * plain HashMaps without locking.
 */
package cn.privalin.client;

import com.mojang.blaze3d.platform.NativeImage;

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
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 立绘图片：读取立绘目录中的 PNG，调色后注册成 GUI 贴图。
 */
public final class PortraitFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

    /** 缓存键含调色参数。 */
    private static final Map<String, ResourceLocation> LOADED = new HashMap<>();
    /** 已注册图片的原图尺寸 {@code {w,h}}，按文件名存。 */
    private static final Map<String, int[]> SIZES = new HashMap<>();

    /**
     * Null means the directory must be listed again; an empty list is cached too, so a missing
     * folder is not checked again until rescan.
     */
    private static List<String> cachedFiles;
    /**
     * Time and texture of the last bake per file name, read by the 500ms reuse check in texture
     * and emptied by clearCache.
     */
    private static final Map<String, Long> LAST_BAKE = new HashMap<>();
    private static final Map<String, ResourceLocation> LAST_TEXTURE = new HashMap<>();

    /**
     * The reuse warning logs at most once, because nothing here resets this flag.
     */
    private static boolean bakeWarned;
    public static int bakeCount;
    /**
     * Shared by directory and image failures, so after the first failure of either kind neither
     * one logs again.
     */
    private static boolean warned;

    private PortraitFiles() {}

    public static Path portraitDir() {
        return PrivaLinFolders.portraitsDir();
    }

    /** 该目录下所有 .png 文件名（已排序）。 */
    public static List<String> userFiles() {
        if (cachedFiles != null) return cachedFiles;
        List<String> files = new ArrayList<>();
        try {
            Path dir = portraitDir();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    // The name is lower-cased only for the extension test, so ".PNG" also matches,
                    // while the stored names keep their original case.
                    stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                            .sorted().forEach(p -> files.add(p.getFileName().toString()));
                }
            }
        } catch (Exception e) {
            // 只警告一次
            if (!warned) {
                warned = true;
                LOGGER.warn("[privalin] 读取立绘目录失败（可忽略，皮肤绘制不受影响）", e);
            }
        }
        // The list is cached even after a failure, so a broken folder is not scanned again on
        // every call.
        cachedFiles = files;
        return files;
    }

    /** 释放已注册的立绘贴图并清空全部缓存，下次使用时重新扫描目录。 */
    public static void clearCache() {
        // Each texture is released from the texture manager before the map forgets its id.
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

    /** 返回该图片调色后的贴图；名字为空时取目录中的第一张；读取失败返回 null。 */
    public static ResourceLocation texture(Minecraft mc, String name) {
        name = fileFor(name);
        if (name == null) return null;
        String key = name + "#" + CommsConfig.gradeKey();
        if (LOADED.containsKey(key)) return LOADED.get(key);
        // 500ms 内同一张图再次烘焙时复用上一张结果
        long now = System.currentTimeMillis();
        Long last = LAST_BAKE.get(name);
        if (last != null && now - last < 500) {
            ResourceLocation recent = LAST_TEXTURE.get(name);
            if (recent != null) {
                if (!bakeWarned) {
                    bakeWarned = true;
                    LOGGER.warn("[privalin] 立绘调色参数变化过于频繁，已临时复用上一张烘焙结果（每 500ms 最多重做一次）");
                }
                return recent;
            }
        }
        try {
            Path path = portraitDir().resolve(name);
            // A name with no regular file behind it returns null without logging.
            if (!Files.isRegularFile(path)) return null;
            NativeImage image;
            try (InputStream in = Files.newInputStream(path)) {
                image = NativeImage.read(in);
            }
            // 调色前记下原图尺寸
            int srcW = image.getWidth();
            int srcH = image.getHeight();
            // Grading changes the image in place before it is uploaded.
            PortraitGradeMath.grade(image,
                    CommsConfig.gradeBrightness.get(),
                    CommsConfig.gradeContrast.get(),
                    CommsConfig.gradeSaturation.get(),
                    CommsConfig.gradeHue.get(),
                    CommsConfig.duotoneEnabled.get(),
                    CommsConfig.duotoneDark.get(),
                    CommsConfig.duotoneLight.get(),
                    CommsConfig.duotoneAmount.get());
            DynamicTexture texture = new DynamicTexture(image);
            // The id prefixes the absolute hash of the key to the sanitised name, so "My Pic.png"
            // becomes "<hash>_my_pic_png".
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("privalin", "portraits/"
                    + Math.abs(key.hashCode()) + "_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_"));
            mc.getTextureManager().register(id, texture);
            LOADED.put(key, id);
            // Sizes are stored by file name rather than cache key, so each grade of one file
            // shares a single entry.
            SIZES.put(name, new int[]{srcW, srcH});
            return id;
        } catch (Exception e) {
            if (!warned) {
                warned = true;
                LOGGER.warn("[privalin] 读取立绘 " + name + " 失败（已回落到皮肤绘制）", e);
            }
            return null;
        }
    }

    /** 该图片的原图尺寸 {@code {w,h}}；未注册返回 {@code {1,1}}。 */
    public static int[] sizeOf(String name) {
        // A name that resolves to null, or an unloaded file, yields {1,1}, that is a 1:1 ratio.
        return SIZES.getOrDefault(fileFor(name), new int[]{1, 1});
    }

    /** 名字为空时取目录中的第一张（无图则为 null），texture 与 sizeOf 共用。 */
    private static String fileFor(String name) {
        if (name != null && !name.isEmpty()) return name;
        List<String> files = userFiles();
        return files.isEmpty() ? null : files.get(0);
    }
}
