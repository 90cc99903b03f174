// Stand-in for the game (Minecraft 1.21.1): a translation key with its arguments.
package net.minecraft.network.chat.contents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translation with %s and %n$s filled in order; an unknown key shows as itself. */
    @Override
    public String text() {
        Language language = Language.getInstance();
        if (!language.has(key)) {
            return key;
        }
        Matcher m = FORMAT.matcher(language.getOrDefault(key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String piece;
            if ("%".equals(m.group(2))) {
                piece = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An out-of-range index gives empty text; the game shows the raw translation
                // instead.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                // Component arguments lose their style here, unlike in the game.
                piece = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(piece));
        }
        m.appendTail(out);
        return out.toString();
    }
}
