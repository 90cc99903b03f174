// Stand-in for the game (Minecraft 1.21.1): chat text, written from this project's callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: this part's contents, then every sibling's. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        copy.setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** One literal part per non-empty piece of text, each with its style merged over its parents'. */
    default List<Component> toFlatList(Style base) {
        List<Component> out = new ArrayList<>();
        flatten(this, base, out);
        return out;
    }

    private static void flatten(Component component, Style parent, List<Component> out) {
        Style style = component.getStyle().applyTo(parent);
        String text = component.getContents().text();
        if (!text.isEmpty()) {
            out.add(literal(text).withStyle(style));
        }
        for (Component sibling : component.getSiblings()) {
            flatten(sibling, style, out);
        }
    }

    /**
     * Visits code points in plain left-to-right order; the game routes this through its Language,
     * which can reorder right-to-left text.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<Component> parts = toFlatList(Style.EMPTY);
        return sink -> {
            int index = 0;
            for (Component part : parts) {
                String text = part.getContents().text();
                for (int offset = 0; offset < text.length(); ) {
                    int codePoint = text.codePointAt(offset);
                    if (!sink.accept(index++, part.getStyle(), codePoint)) {
                        return false;
                    }
                    offset += Character.charCount(codePoint);
                }
            }
            return true;
        };
    }
}
