package cn.privalin.client;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * 针对显示的 {@link Component} 和玩家名字字符串的小工具：为名字首次出现处的每个码点着色，
 * 并可选地为<b>紧邻包裹它的尖括号</b>（{@code <}/{@code >}）着色，同时<b>保留其余所有样式</b>
 * （粗体、斜体、下划线、混淆等），按原有的格式化片段重新输出。
 */
final class NameRecolor {

    /** Colour value meaning "keep the original style colour". */
    static final int KEEP = 0;

    private NameRecolor() {
    }

    /**
     * Recolours every codepoint of the first occurrence of {@code target} in
     * {@code original} with {@code argb}.
     */
    static Component recolorName(Component original, String target, int argb) {
        // KEEP as the bracket colour leaves the brackets untouched.
        return recolor(original, overridesFor(original, target, argb, KEEP));
    }

    /**
     * Recolours the name AND its immediately enclosing {@code <}...{@code >}: the char
     * each bracket sits on gets {@code bracketArgb}, found by adjacency (the nearest {@code <}
     * before and the {@code >} after the name). {@code bracketArgb == 0} leaves brackets untouched.
     */
    static Component recolorNameAndBrackets(
            Component original, String target, int argb, int bracketArgb) {
        return recolor(original, overridesFor(original, target, argb, bracketArgb));
    }

    /**
     * The per-codepoint colour vector: every codepoint of the first-occurrence name span →
     * {@code argb}, plus (when {@code bracketArgb != KEEP}) the nearest enclosing brackets.
     * {@code null} when the name cannot be found — the component passes through unchanged.
     */
    private static int[] overridesFor(
            Component original, String target, int argb, int bracketArgb) {
        if (original == null || target == null || target.isEmpty()) {
            return null;
        }
        // These indices must line up with the concatenated text of toFlatList in recolor. Both are
        // counted in code points, so a surrogate pair counts once.
        String full = original.getString();
        int start = full.indexOf(target);
        if (start < 0) {
            return null;
        }
        int total = full.codePointCount(0, full.length());
        // 0 means KEEP, so an argb of exactly 0 cannot be used as an override. Alpha is dropped
        // later anyway.
        int[] overrides = new int[total]; // non-zero = argb to use
        // Converts the char index to a code point index. In "<Ab>", start = 1 and begin = 1.
        int begin = full.substring(0, start).codePointCount(0, start);
        int termination = begin + target.codePointCount(0, target.length());
        for (int index = begin; index < termination && index < total; index++) {
            overrides[index] = argb;
        }
        if (bracketArgb != KEEP) {
            // lastIndexOf/indexOf give char indices; markBracket converts them to codepoint indices.
            markBracket(overrides, full, full.lastIndexOf('<', start - 1), start,
                    24, bracketArgb);
            markBracket(overrides, full,
                    full.indexOf('>', start + target.length()), start, 24, bracketArgb);
        }
        return overrides;
    }

    private static void markBracket(
            int[] overrides, String full, int bracketIndex, int nameStart, int maxGap, int argb) {
        if (bracketIndex < 0 || Math.abs(bracketIndex - nameStart) > maxGap) {
            return; // not found, or not adjacent to THIS name (distant other <,>)
        }
        int codepoint = full.substring(0, bracketIndex).codePointCount(0, bracketIndex);
        if (codepoint >= 0 && codepoint < overrides.length) {
            overrides[codepoint] = argb;
        }
    }

    /** Re-emits {@code original}'s formatted runs, overriding per-codepoint colour. */
    private static Component recolor(Component original, int[] overrides) {
        if (original == null || overrides == null) {
            return original;
        }
        MutableComponent flatComponent = Component.empty();
        // A one-element array acts as a mutable counter that appendRun advances across runs.
        int[] offset = {0}; // running codepoint offset across flattened runs
        for (Component part : original.toFlatList(Style.EMPTY)) {
            appendRun(flatComponent, part, offset, overrides);
        }
        return flatComponent;
    }

    private static void appendRun(
            MutableComponent target, Component part, int[] offset, int[] overrides) {
        String text = part.getString();
        int length = text.codePointCount(0, text.length());
        int begin = offset[0];
        // The offset advances before the empty-run return, so empty runs never shift later
        // indices.
        offset[0] = begin + length;
        if (length == 0) {
            return;
        }
        Style baseStyle = part.getStyle();
        int index = 0; // codepoint index within this run
        // Splits the run into maximal same-colour pieces. For example, "xAbx" with Ab overridden
        // becomes the pieces "x", "Ab" and "x", each keeping the run's other style.
        while (index < length) {
            int colour = argbAt(overrides, begin + index);
            int end = index; // extend while same colour
            while (end < length && argbAt(overrides, begin + end) == colour) {
                end++;
            }
            Style piece =
                    (colour == KEEP)
                            ? baseStyle
                            : baseStyle.withColor(TextColor.fromRgb(colour & 0x00FFFFFF));
            target.append(Component.literal(
                    slice(text, index, end)).withStyle(piece));
            index = end;
        }
    }

    private static int argbAt(int[] overrides, int index) {
        // Code points outside the vector keep their original style.
        return index >= 0 && index < overrides.length ? overrides[index] : KEEP;
    }

    private static String slice(String text, int from, int to) {
        // Converts code point positions to char offsets, so surrogate pairs are never split.
        int begin = text.offsetByCodePoints(0, from);
        int end = text.offsetByCodePoints(0, to);
        return text.substring(begin, end);
    }
}
