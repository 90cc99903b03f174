/*
 * Lists the PNG files in the deaths folder and turns a chosen one into a registered dynamic
 * texture on demand. userFiles caches the sorted listing until rescan or clearCache. fileNameFor
 * maps a choice to a listed name without regard to case. textureFor loads only square images,
 * registers them and records their size for sizeOf. Loaded textures stay in static maps keyed by
 * file name until clearCache.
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
 * 死亡覆盖图集合 · {privalin}\deaths 下的 PNG。
 * 约定图是方形（正方形）：
 * <ul>
 *   <li>非正方形图会被忽略；</li>
 *   <li>超过 1024x1024 的大图照常加载，但会记一条日志。</li>
 * </ul>
 */
public final class DeathPortraits {
  private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

  /** 面板预设项名。 */
  public static final String PRESET_NO_SIGN = "builtin:no_signal";

  /** 文件名 → 已注册纹理（懒加载，仅用到才读）。 */
  private static final Map<String, ResourceLocation> LOADED = new HashMap<>();
  /** 文件名 → {原图宽, 原图高, 配置上限}。 */
  private static final Map<String, int[]> SIZES = new HashMap<>();
  /** 已发过「非方图」提示的文件（只报一次，免刷屏）。 */
  private static final List<String> NON_SQUARE_LOGGED = new ArrayList<>();
  /**
   * Null means the next userFiles call reads the directory again.
   */
  private static List<String> cachedFiles;
  /**
   * Shared by listing and loading failures, so only the first one of either kind is logged.
   */
  private static boolean warned;

  private DeathPortraits() {}

  public static Path deathsDir() {
    return PrivaLinFolders.deathsDir();
  }

  /** 仅 *.png，按文件名排序。目录不存在/出错返回空列表。 */
  public static List<String> userFiles() {
    if (cachedFiles != null) return cachedFiles;
    List<String> out = new ArrayList<>();
    try {
      Path dir = deathsDir();
      if (Files.isDirectory(dir)) {
        try (Stream<Path> list = Files.list(dir)) {
          // The extension is matched in lowercase, so "A.PNG" is listed too. Paths from one
          // directory sort by file name.
          list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
              .sorted()
              .forEach(p -> out.add(p.getFileName().toString()));
        }
      }
    } catch (Exception e) {
      if (!warned) {
        warned = true;
        LOGGER.warn("[privalin] 读取死亡覆盖图目录失败（可忽略）", e);
      }
    }
    // A failed or missing directory caches an empty list until rescan.
    return cachedFiles = out;
  }

  /** 清空已加载纹理与尺寸缓存，并让文件列表下次重新读目录。 */
  public static void clearCache() {
    LOADED.clear();
    SIZES.clear();
    rescan();
  }

  /** 仅让文件列表下次重新读目录（不丢已贴的纹理）。 */
  public static void rescan() {
    cachedFiles = null;
  }

  /**
   * 自定义图像选项名 → 实际 png 文件名（忽略大小写）。
   * 例：选择名「example」→ 文件「example.png」。找不到返回 null。
   */
  public static String fileNameFor(String choice) {
    if (choice == null || choice.isEmpty()) return null;
    for (String f : userFiles()) {
      // The choice "example" matches a listed "Example.PNG" and returns that exact name.
      if (f.equalsIgnoreCase(choice + ".png")) return f;
    }
    return null;
  }

  /**
   * 惰性把 png 读成纹理（缓存）。
   * 只贴正方形图；非方图忽略（记一次日志）；>1024 的大图照读但记日志。
   * 返回 null 表示不该贴（找不到 / 非方图 / 读盘失败）。
   */
  public static ResourceLocation textureFor(Minecraft mc, String file) {
    String name = fileNameFor(file);
    if (name == null) return null;
    // Only successful loads are cached, so a rejected non-square image is read from disk again on
    // each call.
    if (LOADED.containsKey(name)) return LOADED.get(name);
    NativeImage img = null;
    try {
      Path path = deathsDir().resolve(name);
      if (!Files.isRegularFile(path)) return null;
      try (InputStream in = Files.newInputStream(path)) {
        img = NativeImage.read(in);
      }
      int w = img.getWidth();
      int h = img.getHeight();
      // The configured limit is clamped to 64..1024 and only recorded in SIZES; it does not change
      // what is loaded.
      int max = Math.max(64, Math.min(1024, CommsConfig.deathImageMaxSize.get()));
      // 只接受方图，竖版/横版都不贴。
      if (w != h) {
        if (!NON_SQUARE_LOGGED.contains(name)) {
          NON_SQUARE_LOGGED.add(name);
          LOGGER.warn("[privalin] 死亡覆盖图 {} 不是 1:1 方图（{}x{}），已忽略；请换成宽高相等的图片",
              name, w, h);
        }
        img.close();
        return null;
      }
      // Width alone is checked because the square test above guarantees that height equals width.
      if (w > 1024) {
        LOGGER.warn("[privalin] 死亡覆盖图 {} 超过 1024x1024（{}x{}），将按上限缩放显示",
            name, w, h);
      }
      DynamicTexture tex = new DynamicTexture(img);
      // The name's hash, then the name lowercased with each character outside [a-z0-9_-] as an
      // underscore: "Skull.PNG" → "deaths/<hash>_skull_png".
      ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("privalin", "deaths/"
          + Math.abs(name.hashCode()) + "_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_"));
      mc.getTextureManager().register(loc, tex);
      LOADED.put(name, loc);
      SIZES.put(name, new int[] {w, h, max});
      return loc;
    } catch (Exception e) {
      // A texture that could not be made or registered never took the image, so it is freed here.
      if (img != null) img.close();
      if (!warned) {
        warned = true;
        LOGGER.warn("[privalin] 读取死亡覆盖图 " + name + " 失败", e);
      }
      return null;
    }
  }

  /**
   * 已加载图的 {宽, 高, 上限}；未加载时返回 {1, 1, 256}。
   */
  public static int[] sizeOf(String file) {
    // SIZES is keyed by the real file name as returned from fileNameFor, not by the raw choice.
    // Each miss returns a new default array.
    return SIZES.getOrDefault(file, new int[] {1, 1, 256});
  }
}
