/*
 * Recovers who sent a chat line by matching a delimited name prefix in its text and resolving that
 * name against the client's connection player list. splitNameAndText tries the patterns in array
 * order, and recover passes it the component's plain string, then looks up the extracted name to
 * get the sender's UUID.
 */
package cn.privalin.client;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * NcrChat 适配：从聊天文本拆出 &lt;角色名&gt; 等发送者前缀，并解析到 tab 列表里的在线玩家。
 */
final class NcrChat {

    private static final int MAX_NAME = 32;

    /**
     * 支持的"名字 + 正文"前缀格式。全部要求明确的定界符，绝不按 ':' 切分
     * （名字里也可能带冒号）。
     */
    private static final Pattern[] PATTERNS = {
        // <Name> body
        Pattern.compile("^<([^<>]{1,32})>\\s*(.+)$", Pattern.DOTALL),
        // [Name] body
        Pattern.compile("^\\[([^\\[\\]]{1,32})\\]\\s*(.+)$", Pattern.DOTALL),
        // Name » body
        Pattern.compile("^([^\\s<>\\[\\]»:]{1,32})\\s*»\\s*(.+)$", Pattern.DOTALL),
        // Name > body
        Pattern.compile("^([^\\s<>\\[\\]»:]{1,32})\\s*>\\s*(.+)$", Pattern.DOTALL),
    };

    private NcrChat() {}

    /** 一条消息解析出的结果。 */
    record Recovered(UUID sender, String name, String text) {}

    /**
     * 拆出可靠的发送者前缀。只在 &lt;&gt;、[]、»、&gt; 这类定界结构上匹配，绝不在裸文本里找
     * ':'（名字与内容里都可能带冒号）。无可靠前缀则返回 null。{@code [0]} = 名字，{@code [1]} = 正文。
     */
    static String[] splitNameAndText(String serialized) {
        if (serialized == null) return null;
        String s = serialized.strip();
        if (s.isEmpty()) return null;
        // The first pattern that matches and yields a non-blank name and body wins, so "<Bob> hi"
        // gives ["Bob", "hi"].
        for (Pattern p : PATTERNS) {
            Matcher m = p.matcher(s);
            if (!m.matches()) continue;
            String name = m.group(1).strip();
            String text = m.group(2).strip();
            // A blank bracketed name such as "[ ] hi" strips to empty here, so the loop goes on to
            // the next pattern instead of returning.
            if (!name.isEmpty() && !text.isEmpty()) return new String[] {name, text};
        }
        return null;
    }

    /**
     * 把名字前缀解析到 tab 列表里真实在线的玩家，得到发送者。
     * 无连接、无可靠前缀或找不到玩家时返回 null。
     */
    static Recovered recover(Minecraft mc, Component component) {
        if (mc == null || mc.getConnection() == null || component == null) return null;
        String[] parts = splitNameAndText(component.getString());
        if (parts == null) return null;
        PlayerInfo info = mc.getConnection().getPlayerInfo(parts[0]);
        if (info == null) return null;
        // The returned name comes from the matched player's profile, not from the parsed prefix
        // text.
        String name = info.getProfile().getName();
        return new Recovered(info.getProfile().getId(), name, parts[1]);
    }
}
