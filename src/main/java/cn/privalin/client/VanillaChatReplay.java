package cn.privalin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vanilla-chat HISTORY replay.
 *
 * inject() adds stored player chat and remembered other messages to vanilla's
 * chat via {@link ChatComponent#addMessage}. retract() later removes them again
 * from both chat lists ({@code List<GuiMessage>} / {@code List<GuiMessage.Line>},
 * found by their generic element type) by matching their plain text.
 */
public final class VanillaChatReplay {
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");
    /**
     * Caps both the remembered other messages and how much player history is replayed.
     */
    private static final int MAX_REPLAY = 120;
    /** Stable plain-text identity of every message injected this session (see removeMatching). */
    private static final List<String> INJECTED = new ArrayList<>();

    private static boolean injected;
    /** Other-player/system vanilla messages remembered for replay. */
    private static final List<Component> OTHER = new ArrayList<>();
    /**
     * Parallel to OTHER, index for index, with the text taken once when remembered; both lists
     * must always be added to and trimmed together.
     */
    private static final List<String> OTHER_TEXT = new ArrayList<>();
    private static boolean unavailableLogged;
    private static Field historyField;
    private static Field lineField;

    private VanillaChatReplay() {
    }

    /** Remember a vanilla message for later replay; keeps at most MAX_REPLAY of them. */
    public static void rememberOther(Component message) {
        if (message == null) {
            return;
        }
        // Evicts the oldest entry from both lists so their indexes stay aligned.
        if (OTHER.size() >= MAX_REPLAY) {
            OTHER.remove(0);
            OTHER_TEXT.remove(0);
        }
        OTHER.add(message);
        OTHER_TEXT.add(message.getString());
    }

    /** Adds the stored history to vanilla chat; does nothing if it is already injected. */
    public static void inject(Minecraft client) {
        // History replay only runs while the chat HUD is enabled.
        if (!CommsConfig.hudEnabled.get()) {
            return;
        }
        boolean playerOn = CommsConfig.vanillaPlayerChat.get();
        boolean otherOn = CommsConfig.vanillaOtherMessages.get();
        if (playerOn && otherOn) {
            return; // everything back in vanilla -> nothing to pull in
        }
        boolean showingPlayer = !CommsConfig.vanillaPlayerChat.get();
        boolean showingOther = !CommsConfig.vanillaOtherMessages.get();
        // Once injected, further calls do nothing until retract() or reset() clears the flag.
        if (injected || client == null || (!showingPlayer && !showingOther)) {
            return;
        }
        List<CommsState.History> history = showingPlayer ? CommsState.vanillaHistory() : List.of();
        if (history.isEmpty() && (!showingOther || OTHER.isEmpty())) {
            return;
        }
        ChatComponent chat = client.gui.getChat();
        // Resolved before anything is added, so nothing is injected when retract() could not find
        // the lists to remove it from again.
        resolveFields(chat);
        if (historyField == null || lineField == null) {
            if (!unavailableLogged) {
                unavailableLogged = true;
                LOGGER.warn("[privalin] 无法访问原版聊天数据结构，已停用「打开聊天框回放历史」"
                        + "（玩家发言依旧不会出现在左下角，只是按 T 看不到历史）");
            }
            return;
        }
        try {
            // Only the newest MAX_REPLAY entries: 300 stored entries start at index 180.
            int start = Math.max(0, history.size() - MAX_REPLAY);
            for (int i = start; i < history.size(); i++) {
                CommsState.History m = history.get(i);
                Component line = CommsConfig.chatLine(m.name(), m.text(),
                        CommsConfig.nameStyleFor(null, m.name()));
                chat.addMessage(line);
                // Records the text of the exact line built here so retract() can match it later.
                INJECTED.add(line.getString());
            }
            if (showingOther) {
                for (int i = 0; i < OTHER.size(); i++) {
                    chat.addMessage(OTHER.get(i));
                    INJECTED.add(OTHER_TEXT.get(i));
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("[privalin] 回放聊天历史失败（HUD 仍正常工作）", e);
        }
        // Set after a failure too: the lines added before it stay recorded and flagged, so
        // retract() removes them and no further call adds them twice; the next open after retract
        // tries again.
        injected = true;
    }

    /**
     * Clear vanilla chat (real ChatComponent.clearMessages, reflection as fallback)
     * and reset the replay state.
     */
    public static void clearVanillaChatNow(Minecraft client) {
        if (client == null || client.gui == null) {
            return;
        }
        try {
            client.gui.getChat().clearMessages(false);
        } catch (RuntimeException | LinkageError e) {
            // reflect clear
            clearByReflection(client);
        }
        // Cleared whichever clearing path ran, since the injected lines are gone either way.
        INJECTED.clear();
        reset();
    }

    private static void clearByReflection(Minecraft client) {
        try {
            ChatComponent chat = client.gui.getChat();
            // Each missing field is skipped on its own, so the other list is still cleared.
            for (String name : new String[]{"allMessages", "trimmedMessages"}) {
                try {
                    Field f = chat.getClass().getDeclaredField(name);
                    f.setAccessible(true);
                    Object v = f.get(chat);
                    if (v instanceof List<?> list) {
                        list.clear();
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (RuntimeException | ReflectiveOperationException | LinkageError ignored) {
            // History stripping is a cosmetic nicety.
        }
    }

    /**
     * Remove every injected message from both lists by their plain-text identity,
     * then forget the injected texts.
     */
    public static void retract(Minecraft client) {
        // Cleared first, so even a failed retract allows a new inject.
        injected = false;
        if (client == null) {
            INJECTED.clear();
            return;
        }
        try {
            ChatComponent chat = client.gui.getChat();
            resolveFields(chat);
            removeMatching(chat, historyField);
            removeMatching(chat, lineField);
            // The displayed lines are rebuilt from the messages kept, so the wrapped lines of a
            // removed message go with it.
            if (!INJECTED.isEmpty()) {
                chat.rescaleChat();
            }
            // Shares the once-only flag with the unavailable-fields warning, so at most one of the
            // two is logged.
            if (anyRemains(chat) && !unavailableLogged) {
                unavailableLogged = true;
                LOGGER.warn("[privalin] 回放的消息未能完全从原版聊天里摘除"
                        + "（残留会在约 10 秒内自然淡出；玩家新发言依旧不会进入左下角）");
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("[privalin] 收回聊天历史失败（原版聊天仍可正常使用）", e);
        } finally {
            // The recorded texts are always forgotten, even after a failure.
            INJECTED.clear();
        }
    }

    /** True while any injected message is still present in vanilla's chat lists. */
    private static boolean anyRemains(ChatComponent chat) {
        return containsMatching(chat, historyField) || containsMatching(chat, lineField);
    }

    private static boolean containsMatching(ChatComponent chat, Field field) {
        if (field == null) {
            return false;
        }
        try {
            field.setAccessible(true);
            Object value = field.get(chat);
            if (!(value instanceof List<?> list)) {
                return false;
            }
            for (Object element : list) {
                if (isReplayed(element)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    public static void reset() {
        injected = false;
        INJECTED.clear();
    }

    private static void removeMatching(ChatComponent chat, Field field) {
        if (field == null) {
            return;
        }
        try {
            field.setAccessible(true);
            Object value = field.get(chat);
            if (!(value instanceof List<?> views)) {
                return;
            }
            // Copy first (avoid concurrent modification), then rewrite the list in place.
            List<Object> all = (List<Object>) views;
            List<Object> keep = new ArrayList<>(all.size());
            for (Object element : all) {
                if (!isReplayed(element)) {
                    keep.add(element);
                }
            }
            // The list is rewritten only when something was actually removed.
            if (keep.size() != all.size()) {
                all.clear();
                all.addAll(keep);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Retracting injected lines is cosmetic.
        }
    }

    /** A view is ours when its plain-text identity "is" one of the injected lines. */
    private static boolean isReplayed(Object view) {
        // With nothing recorded, nothing counts as replayed.
        if (view == null || INJECTED.isEmpty()) {
            return false;
        }
        try {
            String text = plainText(view);
            // Empty text is rejected, so a blank line never counts as replayed.
            if (text == null || text.isEmpty()) {
                return false;
            }
            // Only a whole recorded text matches, so a genuine message that is part of a replayed
            // one stays. A wrapped line of a replayed message goes when retract() rebuilds the lines.
            for (String injectedText : INJECTED) {
                if (injectedText.equals(text)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Plain text of an entry in either list type, by duck-typed concrete-type lookup. */
    private static String plainText(Object view) {
        // Component is tried first (whole messages), then FormattedCharSequence (wrapped lines).
        Object comp = byType(view, Component.class);
        if (comp instanceof Component component) {
            return component.getString();
        }
        Object seq = byType(view, FormattedCharSequence.class);
        if (seq instanceof FormattedCharSequence sequence) {
            StringBuilder out = new StringBuilder();
            // Returning true keeps the visit going to the last code point.
            sequence.accept((index, style, codePoint) -> {
                out.appendCodePoint(codePoint);
                return true;
            });
            return out.toString();
        }
        return null;
    }

    private static Object byType(Object view, Class<?> type) {
        // first a public no-arg method returning the type, then a declared field of that type
        for (Method m : view.getClass().getMethods()) {
            if (m.getParameterCount() == 0 && type.isAssignableFrom(m.getReturnType())) {
                try {
                    return m.invoke(view);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        for (Field f : view.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    return f.get(view);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    /** Find the two chat lists BY their generic element type (survives mapping renames). */
    private static void resolveFields(ChatComponent chat) {
        // Cached only once both are found; otherwise the class is rescanned on every call.
        if (historyField != null && lineField != null) {
            return;
        }
        for (Field f : ChatComponent.class.getDeclaredFields()) {
            if (!List.class.isAssignableFrom(f.getType())) {
                continue;
            }
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)
                    || pt.getActualTypeArguments().length != 1) {
                continue;
            }
            String element = pt.getActualTypeArguments()[0].getTypeName();
            // Matches the element type's name suffix ($ marks the nested class), not the field
            // name, so differing field names still resolve.
            if (element.endsWith("GuiMessage$Line")) {
                f.setAccessible(true);
                lineField = f;
            } else if (element.endsWith("GuiMessage")) {
                f.setAccessible(true);
                historyField = f;
            }
        }
    }
}
