/*
 * Gathers chat messages from other players into a queue that a panel shows one entry at a time,
 * and keeps the speaker, portrait, sounds and death marks in step with it. route and preview add
 * entries through enqueue, which keeps at most one entry per sender. trimEntries then expires and
 * caps the queue, and pumpDisplay advances the shown entry once its hold time has passed. tick
 * repeats this trimming and pumping, and wipes all state when the world, player or connection is
 * gone. All state is static, and version is bumped on each visible change so readers can tell when
 * to redraw. tick also rewrites the vanilla chat height options through reflection.
 */
package cn.privalin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯面板状态。
 */
public final class CommsState {
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

    /**
     * One queued panel line. createdAt is wall-clock milliseconds, used for expiry and death
     * marks. streak counts back-to-back messages from the same sender and is capped at 12.
     */
    public record Entry(UUID sender, String name, String text, Component message, long createdAt, int streak) {
    }

    /**
     * 原版聊天栏的历史记录。
     */
    public record History(String name, String text, long at) {
    }

    /**
     * Holds the last 120 routed messages, separate from the panel queue. Preview entries are never
     * added, and clear() leaves this history untouched.
     */
    private static final ArrayDeque<History> VANILLA_HISTORY = new ArrayDeque<>();

    public static List<History> vanillaHistory() {
        // Returns a snapshot copy, so callers can iterate it while route keeps appending.
        return List.copyOf(VANILLA_HISTORY);
    }

    /**
     * 用显示名和 " <text>" 拼出面板消息。
     */
    public static Component buildMessage(UUID uuid, String name, String displayName, String text) {
        // The name is styled per sender and the text is wrapped in angle brackets in white, so
        // "Steve" and "hi" give "Steve <hi>".
        return Component.literal(displayName)
                .withStyle(CommsConfig.nameStyleFor(uuid == null ? null : uuid.toString(), name))
                .append(Component.literal(" <" + text + ">").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF))));
    }

    /**
     * Queue ordered oldest first. VIEW is the read-only view handed out by entries().
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final List<Entry> VIEW = Collections.unmodifiableList(ENTRIES);
    private static int version;

    /**
     * Either null or an element of ENTRIES; pumpDisplay resets it when trimming has removed it.
     */
    private static Entry displayed;
    private static long displayStart;

    /**
     * route and preview point these at the newest sender, and syncSpeakerWithDisplay later moves
     * them back to the sender of the displayed entry.
     */
    private static UUID speaker;
    private static String speakerName = "";
    private static long speakerLastMessage;
    private static int streak;
    private static PortraitSource portrait;
    private static boolean sessionEnabled = true;
    /**
     * Maps a player to the createdAt of their newest queued entry at the moment their death was
     * seen.
     */
    private static final Map<UUID, Long> DIED_AT = new HashMap<>();

    private CommsState() {
    }

    /**
     * Returns true only when the message was taken into the panel. It returns false when the HUD
     * is off, the type is not plain chat, the cleaned text is empty or starts with "/", or the
     * whitelist filter rejects the sender.
     */
    public static boolean route(Minecraft mc, UUID uuid, Component rawMessage, ChatType.Bound chatType) {
        if (!CommsConfig.hudEnabled.get() || uuid == null || chatType == null || chatType.chatType() == null
                || !chatType.chatType().is(ChatType.CHAT)) {
            return false;
        }
        String name = resolveName(mc, uuid);
        String text = cleanForgeChatText(rawMessage, name);
        if (text.isEmpty() || text.startsWith("/")) {
            return false;
        }
        if (CommsConfig.filter.get() == CommsConfig.ChatFilter.WHITELIST_ONLY && !isWhitelisted(name)) {
            return false;
        }

        long now = System.currentTimeMillis();
        // A message from the same sender at 0 ms and then at 2500 ms gives streak 1. Another one
        // 3500 ms later starts a new burst with streak 0 and plays the blip.
        boolean newBurst = speaker == null || !speaker.equals(uuid) || now - speakerLastMessage > 3000L;
        if (newBurst) {
            streak = 0;
        } else {
            streak = Math.min(12, streak + 1);
        }
        speaker = uuid;
        speakerName = name;
        speakerLastMessage = now;
        portrait = PortraitSource.resolve(mc, uuid, name);

        String display = CommsConfig.displayName(name);
        Entry entry = new Entry(uuid, name, text, buildMessage(uuid, name, display, text), now, streak);
        // If displayed is null and the sender had no queued entry, both values are null. The new
        // entry is then shown at once. A replaced entry that was on display hands its slot and a
        // fresh hold timer to the new one.
        Entry replaced = enqueue(entry);
        if (replaced == displayed) {
            displayed = entry;
            displayStart = now;
        }
        VANILLA_HISTORY.addLast(new History(display, text, now));
        // Drops the oldest records so the history never exceeds 120.
        while (VANILLA_HISTORY.size() > 120) {
            VANILLA_HISTORY.removeFirst();
        }
        version++;
        // Trimming also pumps the display, so an empty panel picks up the new entry in the same
        // call.
        trimEntries(mc, now);
        if (newBurst && CommsConfig.blipEnabled.get()) {
            playNewMessage();
        }
        return true;
    }

    /**
     * 替换队列中该发送者最近的一条消息，返回被替换的条目（没有则 null）。
     */
    private static Entry enqueue(Entry entry) {
        // Each sender keeps at most one queued entry. Their newest one is removed here; the new
        // entry takes its place when it was on display and is appended at the tail otherwise.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            if (ENTRIES.get(i).sender().equals(entry.sender())) {
                Entry replaced = ENTRIES.remove(i);
                // Index i is still a valid insert position after the removal, because add accepts
                // any index up to size().
                ENTRIES.add(replaced == displayed ? i : ENTRIES.size(), entry);
                return replaced;
            }
        }
        ENTRIES.add(entry);
        return null;
    }

    /**
     * 预览：以本地玩家身份加入一条合成消息。
     */
    public static void preview(Minecraft mc) {
        // Adds nothing when there is no local player, for example on the title screen.
        if (mc.player == null) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        String name = mc.player.getGameProfile().getName();
        long now = System.currentTimeMillis();
        // Unlike route there is no 3 second window here, so repeated previews keep raising streak
        // up to 12 no matter how far apart they are.
        boolean newBurst = speaker == null || !speaker.equals(uuid);
        streak = newBurst ? 0 : Math.min(12, streak + 1);
        speaker = uuid;
        speakerName = name;
        speakerLastMessage = now;
        portrait = PortraitSource.resolve(mc, uuid, name);
        Entry entry = new Entry(uuid, name,
                Component.translatable("text.comms.preview_message").getString(),
                Component.translatable("text.comms.preview_message"), now, streak);
        Entry replaced = enqueue(entry);
        // A preview also takes over the display when nothing is shown, even if another sender's
        // entries are queued.
        if (replaced == displayed || displayed == null) {
            displayed = entry;
            displayStart = now;
        }
        version++;
        trimEntries(mc, now);
        if (CommsConfig.blipEnabled.get() && newBurst) {
            playNewMessage();
        }
    }

    /**
     * Keys of log lines already written, so each success, failure or warning is logged only once
     * per run.
     */
    private static final Set<String> heightLogged = new HashSet<>();

    /**
     * 直接改写原版聊天高度选项并保存到用户配置。
     */
    private static void applyChatHeight(Minecraft mc) {
        // Runs on every tick. The option is only written and saved when its value differs from the
        // target.
        if (mc == null || mc.options == null) {
            return;
        }
        applyChatHeightOption(mc, "chatHeightUnfocused", "f_92133_",
                CommsConfig.chatVisibleLines.get(), "平时屏幕");
        applyChatHeightOption(mc, "chatHeightFocused", "f_92134_",
                CommsConfig.chatScreenLines.get(), "聊天界面(T)");
    }

    /**
     * 反射取选项字段时依次尝试官方名和 SRG 名；OptionInstance 的取值/赋值同理。
     * 反射不到就放弃，只记一次警告。
     */
    private static void applyChatHeightOption(Minecraft mc, String mojangName,
            String srgName, int chatLines, String label) {
        if (chatLines <= 0) {
            return;
        }
        // The game draws chat option * 160 + 20 pixels high at 9 pixels a line, so 5 lines gives
        // about 0.16 and 20 lines 1.0; the result is clamped to 0..1. Zero or negative leaves the
        // option untouched.
        double desired = Math.max(0.0D, Math.min(1.0D, (chatLines * 9.0D - 20.0D) / 160.0D));
        try {
            Field field = null;
            // Tries the first name, then the second, and keeps the first field found.
            for (String name : new String[] {mojangName, srgName}) {
                try {
                    field = Options.class.getDeclaredField(name);
                    field.setAccessible(true);
                    break;
                } catch (NoSuchFieldException ignored) {
                    // 换下一个名字试
                }
            }
            if (field == null) {
                warnHeightOnce("找不到原版选项字段 " + mojangName + "/" + srgName);
                return;
            }
            // The field may hold a plain number or an option object that is read and written
            // through get/set methods.
            Object option = field.get(mc.options);
            double current;
            if (option instanceof Number number) {
                current = number.doubleValue();
            } else {
                Method getter = findOptionMethod(option.getClass(), "get", "m_231551_");
                if (getter == null) {
                    warnHeightOnce("找不到 OptionInstance 的取值方法（官方名 get 与 SRG 名 m_231551_ 都不匹配）");
                    return;
                }
                current = ((Number) getter.invoke(option)).doubleValue();
            }
            // The 0.005 tolerance stops a write and save on every tick when the stored value is
            // only off by rounding.
            if (Math.abs(current - desired) <= 0.005D) {
                return;
            }
            if (option instanceof Number) {
                field.set(mc.options, Double.valueOf(desired));
            } else {
                Method setter = findOptionMethod(option.getClass(), "set", "m_231514_");
                if (setter == null) {
                    warnHeightOnce("找不到 OptionInstance 的赋值方法（官方名 set 与 SRG 名 m_231514_ 都不匹配）");
                    return;
                }
                setter.invoke(option, Double.valueOf(desired));
            }
            // Saves the options so the new height is also written to the user's options file.
            mc.options.save();
            if (heightLogged.add(label)) {
                LOGGER.info("[privalin] 已把{}的聊天高度压到约 {} 行（原 {}）", label, chatLines, current);
            }
        } catch (RuntimeException | ReflectiveOperationException | LinkageError e) {
            if (heightLogged.add("失败-" + label)) {
                LOGGER.warn("[privalin] 调整{}聊天高度失败（不影响其它功能）", label, e);
            }
        }
    }

    /** 取方法：先用官方名，再用 SRG 名；无参和单个 Object 参数两种签名都试。 */
    private static Method findOptionMethod(Class<?> type, String mojangName, String srgName) {
        // Up to four public lookups are made: each name with no parameters, then with one Object
        // parameter. The first match wins.
        Class<?>[][] signatures = {new Class<?>[0], new Class<?>[] {Object.class}};
        for (String name : new String[] {mojangName, srgName}) {
            for (Class<?>[] sig : signatures) {
                try {
                    Method method = type.getMethod(name, sig);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // 换下一个名字/签名
                }
            }
        }
        return null;
    }

    private static void warnHeightOnce(String reason) {
        // All warnings share one key, so only the first warning of any kind is ever logged.
        if (heightLogged.add("警告")) {
            LOGGER.warn("[privalin] 调整聊天高度失败：{}（不影响其它功能）", reason);
        }
    }

    public static void tick(Minecraft mc) {
        applyChatHeight(mc);
        // Leaving a world clears the queue, the speaker, the death marks and the portrait caches.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        trimEntries(mc, now);
    }

    public static List<Entry> entries() {
        // When the queue is empty this returns an immutable empty list. Otherwise it returns the
        // live read-only view, which reflects later queue changes.
        return ENTRIES.isEmpty() ? List.of() : VIEW;
    }

    public static int version() {
        return version;
    }

    public static Entry displayed() {
        return displayed;
    }

    public static long displayedElapsed() {
        // The result is clamped at zero, so a clock that steps backwards never gives a negative
        // elapsed time.
        return displayed == null ? 0L : Math.max(0L, System.currentTimeMillis() - displayStart);
    }

    /**
     * 队头消息的停留时长，按消息长度在最短与最长之间插值。
     */
    public static long holdMillis(Entry entry) {
        // For example, with min 2 s and max 6 s, a 30-character message gives ratio 0.5 and 4000
        // ms, and 60 or more characters gives 6000 ms. If the smaller setting is zero or less,
        // hold is 0, so the display advances on the next pump.
        double min = Math.max(0.0D, Math.min(CommsConfig.holdMinSeconds.get(), CommsConfig.holdMaxSeconds.get()));
        if (min <= 0.0D) {
            return 0L;
        }
        double max = Math.max(min, CommsConfig.holdMaxSeconds.get());
        if (entry == null) {
            return (long) (min * 1000.0D);
        }
        int length = entry.message().getString().length();
        double ratio = Math.max(0.0D, Math.min(1.0D, length / 60.0D));
        return (long) ((min + (max - min) * ratio) * 1000.0D);
    }

    public static UUID speaker() {
        return speaker;
    }

    public static String speakerName() {
        return speakerName;
    }

    public static long speakerLastMessage() {
        return speakerLastMessage;
    }

    public static PortraitSource portrait() {
        return portrait;
    }

    /**
     * 重新按当前肖像模式解析发送者头像。
     */
    public static void refreshPortrait(Minecraft mc) {
        // Clearing the cache forces a fresh resolve under the current portrait mode.
        PortraitSource.clear();
        if (speaker != null && !speakerName.isEmpty()) {
            portrait = PortraitSource.resolve(mc, speaker, speakerName);
        } else if (mc.player != null) {
            portrait = PortraitSource.resolve(mc, mc.player.getUUID(), mc.player.getGameProfile().getName());
        }
    }

    /**
     * Returns the same value as displayed().
     */
    public static Entry displayedEntry() {
        return displayed;
    }

    /**
     * 会话开关直接读取 {@link CommsConfig#hudEnabled}，与 {@link #toggleSession()} 写入的是同一项。
     */
    public static boolean isSessionEnabled() {
        return CommsConfig.hudEnabled.get();
    }

    /* --------------------- 死亡标记 --------------------- */

    /**
     * 轮询其它玩家的死亡状态，记录其当时最新一条消息的时间作为死亡标记。
     */
    public static void scanDeaths(Minecraft mc) {
        if (mc == null || mc.level == null || mc.player == null) {
            return;
        }
        // Skips the local player by both reference and UUID.
        for (var p : mc.level.players()) {
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            // A player counts as dead when dying or when health is at or below zero.
            boolean dead = p.isDeadOrDying() || p.getHealth() <= 0.0F;
            if (!dead) {
                continue;
            }
            UUID u = p.getUUID();
            // 死亡标记仍在显示则跳过
            if (deathOverlayActive(u)) {
                continue;
            }
            // 记录该玩家死前最新一条消息的时间，作为死亡标记
            Long deathMark = newestEntryStamp(u);
            // A player with no queued entry gets no mark, so the overlay only applies to someone
            // who has a message in the panel.
            if (deathMark != null) {
                DIED_AT.put(u, deathMark);
            }
            // 没有消息记录时不做标记
        }
    }

    /**
     * 若是死亡消息，按第一个参数匹配在线玩家并记录死亡标记。
     *
     * @return true 表示识别为死亡消息
     */
    public static boolean rememberDeathMessage(Component text) {
        // Only handles translatable messages whose key starts with "death."; everything else
        // returns false.
        if (text == null || !CommsConfig.deathOverlayEnabled.get()) {
            return false;
        }
        if (!(text.getContents() instanceof TranslatableContents tc)) {
            return false;
        }
        String key = tc.getKey();
        if (key == null || !key.startsWith("death.")) {
            return false;
        }
        Object[] args = tc.getArgs();
        if (args.length == 0) {
            return false;
        }
        // 第一个参数是死者——Component 或纯字符串名
        String killed = args[0] instanceof Component c
                ? c.getString() : String.valueOf(args[0]);
        if (killed.isEmpty()) {
            return false;
        }
        // 匹配在线玩家名以取得 UUID
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return true; // 世界未就绪时仍返回 true，表示这是死亡消息
        }
        for (var p : mc.level.players()) {
            if (p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            String gp = p.getGameProfile().getName();
            String dn = p.getDisplayName().getString();
            // Matches either the profile name or the display name exactly.
            if ((gp != null && gp.equals(killed)) || dn.equals(killed)) {
                UUID u = p.getUUID();
                if (!deathOverlayActive(u)) {
                    Long deathMark = newestEntryStamp(u);
                    if (deathMark != null) {
                        DIED_AT.put(u, deathMark);
                    }
                }
                return true;
            }
        }
        // Still returns true when no player matches, because the message was recognised as a death
        // message.
        return true;
    }

    /** 该发送者在 ENTRIES 中最新一条的 createdAt，没有则 null。 */
    private static Long newestEntryStamp(UUID uuid) {
        // Takes the newest createdAt among that sender's entries. enqueue keeps one per sender, so
        // this usually finds at most one entry.
        Long latest = null;
        for (Entry e : ENTRIES) {
            if (uuid.equals(e.sender())) {
                latest = latest == null ? e.createdAt() : Math.max(latest, e.createdAt());
            }
        }
        return latest;
    }

    public static boolean deathOverlayActive(UUID uuid) {
        if (!CommsConfig.deathOverlayEnabled.get() || uuid == null) {
            return false;
        }
        Long diedAt = DIED_AT.get(uuid);
        if (diedAt == null) {
            return false;
        }
        // For a mark at 1000 with the newest entry still at 1000, the overlay is active. Once the
        // sender posts at 5000, the entry is replaced and the overlay ends. If their entries
        // expire, the result is null and the overlay ends too.
        Long latest = newestEntryStamp(uuid);
        // 死后发过新消息 → 不算死亡
        return latest != null && latest <= diedAt;
    }

    private static void clearDeaths() { DIED_AT.clear(); }

    /**
     * Flips the persisted HUD switch, which isSessionEnabled and route both read, and saves it.
     */
    public static void toggleSession() {
        CommsConfig.hudEnabled.set(!CommsConfig.hudEnabled.get());
        CommsConfig.save();
    }

    /**
     * Leaves VANILLA_HISTORY and the height log keys untouched.
     */
    public static void clear() {
        clearDeaths();
        ENTRIES.clear();
        version++;
        displayed = null;
        displayStart = 0L;
        speaker = null;
        speakerName = "";
        speakerLastMessage = 0L;
        streak = 0;
        portrait = null;
        PortraitSource.clear();
        PortraitBaker.clear();
    }

    private static void trimEntries(Minecraft mc, long now) {
        // For example, with line hold 8 s and max hold 6 s, the limit is (8 + 2) * 1000 = 10000
        // ms. Older entries are dropped even if they were never shown.
        long maxHoldMillis = (long) ((Math.max(CommsConfig.lineHoldSeconds.get(), CommsConfig.holdMaxSeconds.get()) + 2.0D) * 1000.0D);
        boolean changed = false;
        Iterator<Entry> iterator = ENTRIES.iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().createdAt() > maxHoldMillis) {
                iterator.remove();
                changed = true;
            }
        }
        int max = CommsConfig.maxLines.get();
        // Keeps at most twice maxLines entries, removing the oldest first, so maxLines 4 allows 8.
        while (ENTRIES.size() > max * 2) {
            ENTRIES.remove(0);
            changed = true;
        }
        if (changed) {
            version++;
        }
        pumpDisplay(mc, now);
    }

    private static void pumpDisplay(Minecraft mc, long now) {
        // If trimming removed the shown entry, the gone sound plays and the new head is shown
        // next.
        if (displayed != null && !ENTRIES.contains(displayed)) {
            displayed = null;
            playMessageGone();
        }
        if (displayed == null) {
            if (!ENTRIES.isEmpty()) {
                displayed = ENTRIES.get(0);
                displayStart = now;
                version++;
            }
            syncSpeakerWithDisplay(mc);
            return;
        }
        long elapsed = now - displayStart;
        if (elapsed >= holdMillis(displayed)) {
            // Advance to the next entry once the head's hold time has passed.
            int index = ENTRIES.indexOf(displayed);
            // When the shown entry is the last one, it stays past its hold until trimEntries
            // expires it or a new entry arrives.
            if (index >= 0 && index + 1 < ENTRIES.size()) {
                displayed = ENTRIES.get(index + 1);
                displayStart = now;
                version++;
                playMessageGone();
            }
        }
        syncSpeakerWithDisplay(mc);
    }

    private static void syncSpeakerWithDisplay(Minecraft mc) {
        if (displayed == null) {
            speaker = null;
            speakerName = "";
            portrait = null;
            return;
        }
        // Resolves the portrait again only when the sender changes or no portrait is set.
        if (speaker == null || !speaker.equals(displayed.sender()) || portrait == null) {
            speaker = displayed.sender();
            speakerName = displayed.name();
            portrait = PortraitSource.resolve(mc, speaker, speakerName);
        }
    }

    private static String cleanForgeChatText(Component message, String name) {
        // Strips only the first matching prefix: "name:", "name" followed by a fullwidth colon, or
        // "<name>". For example, "<Steve> hello" becomes "hello".
        String raw = message == null ? "" : message.getString().trim();
        String[] prefixes = new String[] {
                name + ":",
                name + "：",
                "<" + name + ">"
        };
        for (String prefix : prefixes) {
            if (raw.startsWith(prefix)) {
                return raw.substring(prefix.length()).trim();
            }
        }
        return raw;
    }

    private static boolean isWhitelisted(String name) {
        // Compares names case-insensitively. A "*" entry admits everyone, and an empty list admits
        // no one.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String value : CommsConfig.whitelist.get()) {
            String trimmed = value.trim().toLowerCase(Locale.ROOT);
            if (trimmed.equals("*") || trimmed.equals(lower)) {
                return true;
            }
        }
        return false;
    }

    public static String resolveName(Minecraft mc, UUID uuid) {
        if (mc.player != null && mc.player.getUUID().equals(uuid)) {
            return mc.player.getGameProfile().getName();
        }
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
            if (info != null) {
                return info.getProfile().getName();
            }
        }
        // Falls back to the first eight characters of the UUID, in upper case.
        return uuid.toString().substring(0, 8).toUpperCase(Locale.ROOT);
    }

    public static void playTestSounds() {
        playNewMessage();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // The gone sound is handed to mc.execute after 420 ms, waited off the game thread.
            CompletableFuture.runAsync(CommsState::playMessageGone,
                    CompletableFuture.delayedExecutor(420L, TimeUnit.MILLISECONDS, mc::execute));
        }
    }

    private static void playNewMessage() {
        // The volume is the master volume scaled by a percentage. For example, 0.8 and 50 give
        // 0.4.
        float layered = CommsConfig.soundVolume.get().floatValue()
                * (CommsConfig.newSoundVolume.get() / 100.0F);
        // When CustomSounds.play returns false, the built-in blip plays at pitch 1.35. The gone
        // sound uses 0.7.
        if (!CustomSounds.play(
                "new_message",
                CommsConfig.newSoundPreset.get(),
                layered,
                CommsConfig.newSoundPitch.get(),
                CommsConfig.newSoundSpeed.get(),
                CommsConfig.newSoundFadeIn.get(),
                CommsConfig.newSoundFadeOut.get())) {
            play(CommsSounds.COMMS_BLIP.get(), 1.35F, layered);
        }
    }

    private static void playMessageGone() {
        if (!CommsConfig.goneSoundEnabled.get()) {
            return;
        }
        float layered = CommsConfig.soundVolume.get().floatValue()
                * (CommsConfig.goneSoundVolume.get() / 100.0F);
        if (!CustomSounds.play(
                "message_gone",
                CommsConfig.goneSoundPreset.get(),
                layered,
                CommsConfig.goneSoundPitch.get(),
                CommsConfig.goneSoundSpeed.get(),
                CommsConfig.goneSoundFadeIn.get(),
                CommsConfig.goneSoundFadeOut.get())) {
            play(CommsSounds.COMMS_BLIP.get(), 0.7F, layered);
        }
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        // Volumes of 0.001 or less are silent. Pitch is clamped to the range 0.5 to 2.0.
        if (volume <= 0.001F || sound == null) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(sound, Math.max(0.5F, Math.min(2.0F, pitch)), volume));
    }
}
