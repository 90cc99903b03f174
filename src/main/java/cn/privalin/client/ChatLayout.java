/*
 * Lays out a chat bubble by measured pixel width: the sender name is cut to fit with a trailing
 * ellipsis, and the message is wrapped glyph by glyph into lines capped at a maximum count. Widths
 * come from a caller-supplied measuring function, so any font works, and each output line carries
 * flags for whether it is the first line, the closing line and the point where text was dropped.
 */
package cn.privalin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** 像素级自动换行与名字截断。 */
final class ChatLayout {
    record Line(String body, boolean first, boolean close, boolean ellipsis) {}
    record Result(String name, List<Line> lines) {}

    private ChatLayout() {}

    /**
     * The first line reserves room for the opening mark and later lines for the closing mark; e.g.
     * bubbleWidth 100 with a 6 px open mark and a 4 px close mark gives limits of 94 and 96.
     * Widths and maxLines below 1 are raised to 1, and a null message becomes one empty line.
     */
    static Result layout(String name, String message,
                         String openMark, String closeMark,
                         ToIntFunction<String> width,
                         int bubbleWidth, int maxLines) {
        String text = message == null ? "" : message;
        int contentWidth = Math.max(1, bubbleWidth);
        int keep = Math.max(1, maxLines);
        int openWidth = width.applyAsInt(openMark);
        int closeWidth = width.applyAsInt(closeMark);
        String safeName = shorten(name == null ? "" : name, width, contentWidth);
        List<String> split = split(text, width,
                Math.max(1, contentWidth - openWidth),
                Math.max(1, contentWidth - closeWidth));
        boolean truncated = split.size() > keep;
        int visible = Math.min(split.size(), keep);
        List<Line> lines = new ArrayList<>(visible);
        for (int i = 0; i < visible; i++) {
            boolean last = i == visible - 1;
            lines.add(new Line(split.get(i), i == 0, last, last && truncated));
        }
        return new Result(safeName, lines);
    }

    private static List<String> split(String text, ToIntFunction<String> width,
                                      int firstLimit, int continuationLimit) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int limit = firstLimit;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            String glyph = new String(Character.toChars(codePoint));
            // The non-empty check puts a glyph wider than the limit on a line of its own instead
            // of producing empty lines.
            if (current.length() > 0
                    && width.applyAsInt(current.toString()) + width.applyAsInt(glyph) > limit) {
                lines.add(current.toString());
                current.setLength(0);
                limit = continuationLimit;
            }
            current.append(glyph);
            offset += Character.charCount(codePoint);
        }
        lines.add(current.toString());
        return lines;
    }

    static String shorten(String text, ToIntFunction<String> width, int limit) {
        if (text.isEmpty() || width.applyAsInt(text) <= limit) return text;
        String ellipsis = "…";
        int ellipsisWidth = width.applyAsInt(ellipsis);
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            String glyph = new String(Character.toChars(codePoint));
            // Stops before the first glyph that would push prefix plus ellipsis past the limit; if
            // even the first glyph fails, the result is the ellipsis alone.
            if (width.applyAsInt(out.toString() + glyph) + ellipsisWidth > limit) break;
            out.appendCodePoint(codePoint);
            offset += Character.charCount(codePoint);
        }
        return out + ellipsis;
    }

    private static String firstCodePoint(String text) {
        int end = text.offsetByCodePoints(0, 1);
        return text.substring(0, end);
    }
}
