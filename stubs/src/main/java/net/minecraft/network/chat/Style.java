// Stand-in for the game (Minecraft 1.21.1): text style; only the colour is used here.
package net.minecraft.network.chat;

public record Style(TextColor color) {
    public static final Style EMPTY = new Style(null);

    public TextColor getColor() {
        return color;
    }

    public Style withColor(TextColor color) {
        return new Style(color);
    }

    /** This style over a parent: unset parts come from the parent. */
    public Style applyTo(Style parent) {
        return color != null ? this : new Style(parent.color);
    }
}
