/*
 * Resolves the client's customizable asset folders under ACE_config/, relative to the process
 * working directory, and creates them with README files. It also copies older assets from
 * config/privalin/ once per run. Static flags keep each side effect to a single attempt per JVM.
 * Migration is guarded by migrated, README writing by readmeChecked, and failure logging by
 * loggedFailure. The ensured flag stops further directory creation once it succeeds, or once
 * ensureOnClient has run. Every filesystem error is logged or swallowed, never thrown to callers.
 */
package cn.privalin.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 「可自定义的素材」统一放在客户端目录 ACE_config/ 下，和配置文件 client.json 放在一起：
 * <pre>
 *   ACE_config/client.json                       ← 配置文件
 *   ACE_config/
 *     README.txt                                 ← 入口说明
 *     sounds/        new_message 与 message_gone 的 .mp3 或 .wav
 *     portraits/     自定义立绘（形象框里的人物图）.png
 *     filters/       自定义叠加滤镜 .png
 *     deaths/        死亡覆盖图，文件名用玩家名，.png
 *     cards/         角色卡模板
 *     export/        导出目录
 *       cards/       名片导出目录
 * </pre>
 * 操作方式：把素材放进对应文件夹，然后在配置界面里点「重新扫描…」按钮即可选到新素材，无需重启。
 * <p>
 * 旧版素材在 config/privalin/ 下，会自动补到 ACE_config/（老文件夹改名为「…_backup_before_move」留作备份）。
 */
public final class PrivaLinFolders {
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");
    /**
     * Set just before the README files are written, so they are written at most once per run even
     * if ensure later retries.
     */
    private static boolean readmeChecked;
    /**
     * Set by ensure only after every directory was created; ensureOnClient sets it
     * unconditionally.
     */
    private static boolean ensured;
    /**
     * Limits the ensure failure warning to one log entry per run, however many retries fail.
     */
    private static boolean loggedFailure;
    /**
     * Set before the migration starts, so a failed migration is not retried in the same run.
     */
    private static boolean migrated;

    private PrivaLinFolders() {
    }

    // --- 客户端配置根目录（和 client.json 同级） ----------------------------

    /** ACE_config/ */
    public static Path rootDir() {
        // A relative path, so every folder below resolves against the game's current working
        // directory rather than any absolute location.
        return Path.of("ACE_config");
    }

    /** 旧版根目录：config/privalin/ */
    public static Path legacyRootDir() {
        return Path.of("config", "privalin");
    }

    /** ACE_config/export/ */
    public static Path exportDir() {
        return rootDir().resolve("export");
    }

    /** ACE_config/export/cards/ —— 名片导出目录 */
    public static Path cardExportDir() {
        return exportDir().resolve("cards");
    }

    /** ACE_config/sounds/ */
    public static Path soundsDir() {
        return rootDir().resolve("sounds");
    }

    /** ACE_config/portraits/ */
    public static Path portraitsDir() {
        return rootDir().resolve("portraits");
    }

    /** ACE_config/filters/ */
    public static Path filtersDir() {
        return rootDir().resolve("filters");
    }

    /** ACE_config/deaths/ —— 死亡覆盖图，文件名 <玩家名>.png */
    public static Path deathsDir() {
        return rootDir().resolve("deaths");
    }

    /** ACE_config/cards/ */
    public static Path cardsDir() {
        return rootDir().resolve("cards");
    }

    // --- 旧目录搬迁 -----------------------------------------------------------

    /**
     * 每次运行只尝试一次：把旧 config/privalin/ 下「ACE_config 当前还没有的文件」补进去。
     * - 只补不覆盖：新目录里已有的同名文件不会被覆盖；
     * - 复制完成后，若备份目录还不存在，就把老根目录整体改名为 privalin_backup_before_move 留作备份；
     * - 任何一步出错都只记日志，不抛出。
     */
    public static void migrateLegacyIfNeeded() {
        // The flag is raised before any filesystem work, so an exception below still counts as the
        // one attempt.
        if (migrated) return;
        migrated = true;
        try {
            Path legacy = legacyRootDir();
            // With no legacy directory, nothing is created or moved.
            if (!Files.isDirectory(legacy)) return;
            Path root = rootDir();
            Files.createDirectories(root);
            // try-with-resources closes the directory stream. The walk visits legacy itself first;
            // relativizing it gives an empty path, so the first call simply creates root.
            try (var walk = Files.walk(legacy)) {
                walk.forEach(src -> copyIfMissing(legacy, root, src));
            }
            // The existence check keeps an earlier backup from being replaced. Legacy is renamed
            // only when no backup directory exists yet; otherwise it stays where it is.
            Path backupDir = Path.of("config", "privalin_backup_before_move");
            if (!Files.exists(backupDir)) {
                // Runs only after every file was copied. If the rename fails, the copies remain
                // and the outer catch logs the error.
                Files.move(legacy, backupDir);
                LOGGER.info("[privalin] \u5df2\u628a config/privalin \u642c\u5230 ACE_config/\uff0c\u8001\u76ee\u5f55\u6539\u540d\u4e3a config/privalin_backup_before_move \u4f5c\u4e3a\u5907\u4efd");
            } else {
                // 备份目录已经存在，原目录留着不动避免覆盖旧备份，内容已补到 ACE_config/
                LOGGER.info("[privalin] \u5df2\u628a config/privalin \u7684\u5185\u5bb9\u8865\u8fdb ACE_config/\uff08\u5907\u4efd\u76ee\u5f55\u5df2\u5b58\u5728\uff0c\u672a\u518d\u6539\u540d\uff09");
            }
        } catch (Exception e) {
            // Catches failures from the walk, directory creation and the rename alike.
            LOGGER.warn("[privalin] \u642c\u8fc1 config/privalin \u5230 ACE_config \u5931\u8d25\uff08\u53ef\u4ee5\u624b\u5de5\u642c\uff0c\u529f\u80fd\u4e0e\u6570\u636e\u90fd\u4e0d\u4f1a\u4e22\uff09", e);
        }
    }

    /** 把 source 下的 src 复制到 target 下的对应相对位置；目录照样创建，文件已存在则跳过 */
    private static void copyIfMissing(Path source, Path target, Path src) {
        try {
            // Maps the relative position, e.g. config/privalin/sounds/new_message.wav becomes
            // ACE_config/sounds/new_message.wav; resolving by string avoids mixing Path instances.
            Path dest = target.resolve(source.relativize(src).toString());
            if (Files.isDirectory(src)) {
                Files.createDirectories(dest);
            } else if (!Files.exists(dest)) {
                // Parents are created here too, because the walk order alone is not relied on to
                // have made them.
                Files.createDirectories(dest.getParent());
                Files.copy(src, dest);
            }
        } catch (Exception ignored) {
        }
    }

    // --- 创建目录 + 说明 ------------------------------------------------------

    /** 创建各素材目录，并给根目录和四个素材目录写一份说明（只在 README 不存在时写，不覆盖改过的说明）。失败只记一次日志。 */
    public static void ensure() {
        // Only a fully successful run sets ensured, so a failed call is retried on the next ensure
        // call.
        if (ensured) return;
        try {
            Files.createDirectories(rootDir());
            Files.createDirectories(soundsDir());
            Files.createDirectories(portraitsDir());
            Files.createDirectories(filtersDir());
            Files.createDirectories(deathsDir());
            Files.createDirectories(cardsDir());
            Files.createDirectories(exportDir());
            Files.createDirectories(cardExportDir());
            // Only the root and four asset folders get a README; cards/ and export/ are created
            // without one.
            if (!readmeChecked) {
                readmeChecked = true;
                writeIfMissing(rootDir().resolve("README.txt"), ROOT_README);
                writeIfMissing(soundsDir().resolve("README.txt"), SOUND_README);
                writeIfMissing(portraitsDir().resolve("README.txt"), PORTRAIT_README);
                writeIfMissing(filtersDir().resolve("README.txt"), FILTER_README);
                writeIfMissing(deathsDir().resolve("README.txt"), DEATH_README);
            }
            // Not reached when any createDirectories call throws, leaving ensured false for a
            // retry.
            ensured = true;
        } catch (Exception e) {
            // loggedFailure keeps repeated failing calls from flooding the log.
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.warn("[privalin] \u521b\u5efa ACE_config \u7d20\u6750\u76ee\u5f55\u5931\u8d25\uff08\u53ef\u624b\u52a8\u521b\u5efa\uff0c\u529f\u80fd\u4e0d\u53d7\u5f71\u54cd\uff09", e);
            }
        }
    }

    /** 客户端侧兜底：有客户端实例时补一次创建，之后不再尝试 */
    public static void ensureOnClient() {
        // Skips creation when no client instance is available.
        if (!ensured && Minecraft.getInstance() != null) ensure();
        // Set even if ensure failed or was skipped, so no later ensure call tries again.
        ensured = true;
    }

    private static void writeIfMissing(Path file, String text) {
        try {
            // Exists-then-write preserves any README the user has edited. Write errors are
            // dropped, so a read-only folder does not stop the other READMEs.
            if (!Files.exists(file)) Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * A text block: the shared leading indentation is stripped, and the text is written verbatim
     * to ACE_config/README.txt in UTF-8.
     */
    private static final String ROOT_README = """
            ACE Chat 自定义素材目录
            ========================

            这个文件夹由模组在每次进入游戏时自动生成。把素材放进对应的子文件夹，
            再回到游戏里点一下配置界面里的「重新扫描…」按钮即可选到。

              sounds/     自定义通讯音效
                          new_message.mp3  或 new_message.wav    → 新聊天消息出现时
                          message_gone.mp3 或 message_gone.wav   → 聊天消息消失时
                          格式：mp3（任意常见码率）或 wav（16 位 PCM）；建议 ≤5 秒，超过 10 秒会截断

              portraits/  自定义立绘（形象框里的人物图）
                          任意 .png；建议竖构图、256×256 以上
                          界面里：半身像 HUD → 立绘 → 重新扫描立绘目录

              filters/    自定义叠加滤镜（铺在整张形象框上的质感层）
                          任意带透明通道的 .png；扫描线/噪点这类平铺质感建议用 16~64 像素的小图
                          界面里：滤镜模板 → 重新扫描滤镜目录

            配置界面路径：选项 → ACE Chat 配置（聊天框 / 半身像 HUD / 滤镜模板 …）
            配置文件：ACE_config/client.json（可用界面里的「导入/导出」备份）
            """;

    /**
     * Written to sounds/README.txt when that file is missing.
     */
    private static final String SOUND_README = """
            把自定义音效放在这个文件夹里（文件名必须是下面两个之一）：

              new_message.mp3   或  new_message.wav    → 刚发出/收到新聊天消息时
              message_gone.mp3  或  message_gone.wav   → 聊天消息从屏幕上消失时

            格式要求：
              .mp3  普通 MP3 即可（模组内置解码器，会转成 16 位 PCM 播放）
              .wav  16 位 PCM，单声道或立体声，8k~48k 采样率
              建议时长 ≤ 5 秒；超过 10 秒会被截断（避免盖住后面的消息）
              不支持 ogg（请转成 mp3 或 wav）

            放好后不用重启游戏：下次播放时会自动读取（改了文件也会重新读）。
            没放文件时用模组内置的无线电风格音效（可在界面里换预设、调音量/音调/速度/淡入淡出）。
            音量在「ACE Chat 配置 → 聊天框」里调，同一页有「试听两个音效」按钮。
            """;

    /**
     * Written to portraits/README.txt when that file is missing.
     */
    private static final String PORTRAIT_README = """
            把自定义立绘放在这个文件夹里（只支持 PNG，带透明通道更好）：

              *.png   例如  my_portrait.png

            建议：竖构图、256×256 以上（会被等比缩放铺进形象框）。
            放好后进「ACE Chat 配置 → 半身像 HUD → 立绘」，点「重新扫描立绘目录」，
            然后在列表里点一下文件名即可选用；缩放与位置用「立绘缩放 / 立绘 X 偏移 / 立绘 Y 偏移」调。
            没有立绘或读取失败时会自动回落到皮肤绘制。
            """;

    /**
     * Written to deaths/README.txt when that file is missing.
     */
    private static final String DEATH_README = """
            把「死亡覆盖图」放在这个文件夹里，文件名用玩家名：

              <玩家名>.png     例如 PilotA.png

            规则：
              只读 1:1 方图（宽高必须相等，非方图会被忽略并在日志里提示一次）；
              读取/显示尺寸上限在「ACE Chat 配置 → 半身像 HUD」里调（64~1024，默认 256）；
              缩放、X/Y 偏移同样在那里调，叠加滤镜也会作用在这一层。

            触发条件：该玩家的聊天消息正在顶部显示时他死亡 → 用这张图覆盖他的立绘/皮肤；
            保留到那条消息消失或被新消息替换为止（复活不会立刻恢复）；只影响别人，自己不变。
            没放图片时使用内置预设（黑底 + 居中白色 NO SIGN），同样刚好铺满背景框。
            """;

    /**
     * Written to filters/README.txt when that file is missing.
     */
    private static final String FILTER_README = """
            把自定义叠加滤镜放在这个文件夹里（PNG，带透明通道）：

              *.png

            滤镜会铺满整张形象框（边框、照片、文字都覆盖），配合「混合模式」使用：
              正常 / 正片叠底（压暗，适合扫描线、暗角）/ 滤色（提亮）/ 加法（发光）

            尺寸随意，会被拉伸铺满；想要平铺质感（扫描线、噪点）建议做小尺寸 PNG（16~64 像素）。
            内置滤镜（干扰线·竖向/横向、噪点、暗角、双色调、点阵）不需要文件。
            放好后回到游戏，点「ACE Chat 配置 → 滤镜模板 → 重新扫描滤镜目录」。
            """;
}
