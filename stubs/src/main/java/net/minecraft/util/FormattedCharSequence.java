// Stand-in for the game (Minecraft 1.21.1): styled text visited one code point at a time.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
