// Stand-in for the game (Minecraft 1.21.1): something a screen passes mouse events to.
package net.minecraft.client.gui.components.events;

/**
 * Unlike the game's interface, this stub has no key, character or mouse-move callbacks such as
 * keyPressed, charTyped or mouseMoved.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
