/*
 * Manages role cards stored as pretty-printed UTF-8 JSON files in the folder from
 * PrivaLinFolders.cardsDir, with fileNameOf mapping each card name to its file. list caches the
 * sorted names in a static field; write, delete, rename and importFrom clear it through rescan so
 * the next list call re-reads the folder. Failures are logged and reported as null or false rather
 * than thrown. Copy, rename and import refuse a target name that already exists on disk, and
 * exportTo and the import methods move cards to and from a sibling export/cards folder. It also
 * lists online player names from the client.
 */
package cn.privalin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 角色卡文件的读写工具。每张角色卡都是卡片目录下的一个 JSON 文件（{@code <name>.json}）；
 * 内置的后备卡名为 {@code _default}。
 */
public final class PlayerCards {

    /** 内置后备卡的名称。 */
    public static final String DEFAULT_CARD = "_default";

    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");
    /**
     * Pretty printing keeps saved and exported card files indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Sorted card names (no ext), _default first. Cached to be cheap; {@link #rescan()} clears the cache. */
    private static List<String> cachedCards;

    private PlayerCards() {
    }

    public static Path dir() {
        return PrivaLinFolders.cardsDir();
    }

    /** 角色卡名 → JSON 文件名。去除首尾空白，空名使用 _default，并将文件名中不允许的字符替换为 '_'。 */
    public static String fileNameOf(String card) {
        // Example: "  a/b  " trims to "a/b" and becomes "a_b.json"; null or blank names map to
        // _default.json.
        String base = card == null ? DEFAULT_CARD : card.trim();
        if (base.isEmpty()) {
            base = DEFAULT_CARD;
        }
        return base.replaceAll("[\\\\/:*?\"<>|]", "_") + ".json";
    }

    public static Path fileOf(String card) {
        return dir().resolve(fileNameOf(card));
    }

    /** 磁盘上存在 {@code card} 的 JSON 文件时返回 true。 */
    public static boolean exists(String card) {
        return Files.isRegularFile(fileOf(card));
    }

    /** {@link #exists} backed by cached {@link #list}—no filesystem walk. */
    public static boolean existsCached(String card) {
        // Matches only names exactly as listed, which are file base names; unlike exists it
        // neither trims nor sanitizes, so " x" is not found even when x.json exists.
        return card != null && list().contains(card);
    }

    /** 已排序的卡片名称（无扩展名），{@code _default} 总在第一位；结果会被缓存。 */
    public static List<String> list() {
        if (cachedCards != null) {
            // Returns the cached list object itself, so every caller shares it until rescan.
            return cachedCards;
        }
        List<String> names = new ArrayList<>();
        try {
            Path cardDir = dir();
            if (Files.isDirectory(cardDir)) {
                try (Stream<Path> stream = Files.list(cardDir)) {
                    // Keeps names ending in .json in any letter case; the substring below strips
                    // five characters, which also fits ".JSON". Order follows Path sorting.
                    stream
                            .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                            .sorted()
                            .forEach(file -> {
                                String full = file.getFileName().toString();
                                names.add(full.substring(0, full.length() - ".json".length()));
                            });
                }
            }
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 读取角色卡目录失败", exception);
        }
        // _default always ends up at index 0, even with no _default.json on disk.
        if (!names.contains(DEFAULT_CARD)) {
            names.add(0, DEFAULT_CARD);
        } else {
            names.remove(DEFAULT_CARD);
            names.add(0, DEFAULT_CARD); // _default first
        }
        // Cached even after a failed folder read, so a partial or default-only list persists until
        // rescan.
        cachedCards = names;
        return names;
    }

    public static void rescan() {
        cachedCards = null;
    }

    /** 解析角色卡 JSON 对象，缺失或无效时返回 null。 */
    public static JsonObject read(String card) {
        try {
            Path file = fileOf(card);
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // getAsJsonObject throws when the top-level value is not an object, which lands in the
            // catch and returns null.
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 读取角色卡 " + card + " 失败", exception);
            return null;
        }
    }

    /** 将 JSON 对象写入角色卡文件并清除缓存列表。成功返回 true。 */
    public static boolean write(String card, JsonObject json) {
        try {
            Path file = fileOf(card);
            Files.createDirectories(file.getParent());
            // Replaces any existing file of that name.
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
            rescan();
            return true;
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 写入角色卡 " + card + " 失败", exception);
            return false;
        }
    }

    /** 删除 {@code card}。拒绝删除内置的 {@value #DEFAULT_CARD}（返回 false）。成功返回 true。 */
    public static boolean delete(String card) {
        try {
            // Compared before any trimming, so only the exact name _default is refused here.
            if (DEFAULT_CARD.equals(card)) {
                return false;
            }
            // Reports success even when no such file existed.
            Files.deleteIfExists(fileOf(card));
            rescan();
            return true;
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 删除角色卡 " + card + " 失败", exception);
            return false;
        }
    }

    /** 复制卡片内容 {@code from} → {@code to}。源缺失、目标名为空或已存在时返回 false。 */
    public static boolean copyCard(String from, String to) {
        if (to == null || to.isEmpty() || exists(to)) {
            return false;
        }
        JsonObject json = read(from);
        return json != null && write(to, json.deepCopy());
    }

    /** 以内置默认卡为模板新建 {@code to}（深拷贝）。{@code to} 为空或已存在时不做任何操作。 */
    public static void createFromDefault(String to) {
        if (to == null || to.isEmpty() || exists(to)) {
            return;
        }
        // Needs a readable _default.json on disk; otherwise nothing is written and the caller is
        // not told.
        JsonObject json = read(DEFAULT_CARD);
        if (json != null) {
            write(to, json.deepCopy());
        }
    }

    /**
     * 当前在线玩家的名字（按字母顺序，不区分大小写）。有网络连接时取自 tab 列表，
     * 否则取自已加载世界中的玩家；未进入世界时返回空列表。
     */
    public static List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        Minecraft client = Minecraft.getInstance();
        // Without a client or a loaded level the empty list is returned.
        if (client == null || client.level == null) {
            return names;
        }
        if (client.getConnection() != null) {
            for (PlayerInfo entry : client.getConnection().getOnlinePlayers()) {
                GameProfile profile = entry.getProfile();
                // keep only non-empty, unique names
                if (profile != null && profile.getName() != null
                        && !profile.getName().isEmpty() && !names.contains(profile.getName())) {
                    names.add(profile.getName());
                }
            }
        } else if (client.level != null) {
            // no connection: fall back to players in the loaded level
            for (Player player : client.level.players()) {
                String name = player.getGameProfile().getName();
                if (name != null && !name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        // Case-insensitive order, e.g. alice, Bob, carol.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // ---- management utilities (file operations over the card JSON) ----

    /**
     * 重命名 {@code from} → {@code to} 并清除缓存。成功返回 true；源缺失、目标已存在、
     * 名称为空或相同、或源为内置卡时返回 false。
     */
    public static boolean rename(String from, String to) {
        String oldName = from == null ? "" : from.trim();
        String newName = to == null ? "" : to.trim();
        // Both names are trimmed first, so " a " renamed to "a" counts as the same name and is
        // refused.
        if (oldName.isEmpty() || newName.isEmpty() || oldName.equals(newName) || DEFAULT_CARD.equals(oldName)) {
            return false; // never move the built-in card
        }
        if (exists(newName)) {
            return false; // no clobber
        }
        JsonObject json = read(oldName);
        // The source is removed only after the new file is written, so a failed write leaves the
        // original in place; if the source cannot be removed, the new file goes again.
        if (json == null || !write(newName, json)) {
            return false;
        }
        // delete returns false here only when removing the file throws, since the built-in name
        // was excluded above.
        if (!delete(oldName)) {
            delete(newName);
            return false;
        }
        rescan();
        return true;
    }

    /**
     * 默认的导出目录（卡片目录同级的 export/cards）。本方法不创建该目录。
     */
    public static Path exportDir() {
        // With the cards folder at root/cards this resolves to root/export/cards.
        return dir().getParent().resolve("export").resolve("cards");
    }

    /** 将卡片 {@code name} 的 JSON 写入目录 {@code target}（默认 {@link #exportDir}），必要时创建目录。返回文件路径；源缺失或出错时返回 null。 */
    public static Path exportTo(String name, Path target) {
        JsonObject json = read(name);
        if (json == null) {
            return null;
        }
        try {
            Path dirOut = target == null ? exportDir() : target;
            Files.createDirectories(dirOut);
            // Uses the same sanitized file name as the cards folder and replaces an earlier export
            // of that card.
            Path file = dirOut.resolve(fileNameOf(name));
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
            return file;
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 导出角色卡 " + name + " 失败", exception);
            return null;
        }
    }

    /** 导入单个 JSON 卡片文件，以文件基本名作为卡名。成功返回 true；文件缺失、JSON 无效或同名卡已存在时返回 false。 */
    public static boolean importFile(Path file) {
        try {
            if (file == null || !Files.exists(file)) {
                return false;
            }
            String base = file.getFileName().toString();
            // The .json suffix is stripped case-insensitively; any other name is kept whole, so
            // a.txt becomes card "a.txt", stored as a.txt.json.
            String cardName = base.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? base.substring(0, base.length() - ".json".length()).trim() : base.trim();
            if (cardName.isEmpty() || exists(cardName)) {
                return false; // no clobber on import
            }
            // Non-object JSON throws and is caught, returning false.
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            return write(cardName, json);
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 导入角色卡文件失败: " + file, exception);
            return false;
        }
    }

    /**
     * 从 {@code path}（默认 {@link #exportDir}）导入所有 JSON 卡片，以文件基本名作为卡名，
     * 跳过已存在的名字。返回 {导入数, 跳过数}；目录不存在时返回 {0,0}。
     */
    public static int[] importFrom(Path path) {
        int ok = 0;
        int skip = 0;
        Path dirIn = path == null ? exportDir() : path;
        if (!Files.isDirectory(dirIn)) {
            return new int[] { 0, 0 };
        }
        try {
            List<Path> files = new ArrayList<>();
            try (Stream<Path> stream = Files.list(dirIn)) {
                // Files are collected first so the directory stream is closed before any card is
                // written.
                stream.filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted().forEach(files::add);
            }
            for (Path file : files) {
                String base = file.getFileName().toString();
                // Stripping five characters is safe because the filter kept only names ending in
                // .json.
                String name = base.substring(0, base.length() - ".json".length()).trim();
                if (name.isEmpty() || exists(name)) {
                    skip++; // never clobber an existing card
                    continue;
                }
                // A malformed file counts as skipped without logging, and the loop moves on to the
                // next file.
                try {
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (write(name, json)) {
                        ok++;
                    } else {
                        skip++;
                    }
                } catch (Exception exception) {
                    skip++;
                }
            }
        } catch (Exception exception) {
            LOGGER.warn("[privalin] 导入角色卡失败", exception);
        }
        // Runs even after a listing error, so whatever was imported shows in the next list call.
        rescan();
        return new int[] { ok, skip };
    }
}
