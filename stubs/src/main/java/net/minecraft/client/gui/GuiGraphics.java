// Stand-in for the game (Minecraft 1.21.1): records what is drawn (strings, fills, blits, scissors) in screen coordinates.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class GuiGraphics {
    /** What one call drew: kind is text, fill, outline, blit, rect (a recorded quad), scissor or unscissor. */
    public record Drawn(String kind, String text, float x, float y, float w, float h, int color) {
        @Override
        public String toString() {
            return String.format("%-9s %-36s at %.1f,%.1f size %.1fx%.1f colour #%08X",
                    kind, text == null ? "" : '"' + text + '"', x, y, w, h, color);
        }
    }

    private static GuiGraphics current;
    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
        current = this;
    }

    /** The frame being drawn, where quads from the vertex path are recorded too. */
    public static GuiGraphics current() {
        return current;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Does nothing here, while the game's GuiGraphics sends its buffered drawing to the screen.
     */
    public void flush() {
    }

    private void record(String kind, String text, float x1, float y1, float x2, float y2, int color) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0, new Vector3f());
        drawn.add(new Drawn(kind, text, a.x, a.y, b.x - a.x, b.y - a.y, color));
    }

    /**
     * The game swaps reversed corners so the rectangle comes out the same either way. Here corners
     * given in reverse are recorded as they come, which gives a negative width or height.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, x1, y1, x2, y2, color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        record("outline", null, x, y, x + width, y + height, color);
    }

    /**
     * The u, v and texture size are ignored and the colour is always opaque white, whereas the
     * game draws that part of the texture.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        record("blit", String.valueOf(texture), x, y, x + width, y + height, 0xFFFFFFFF);
    }

    /**
     * This scissor is only recorded and clips nothing. The game pushes it on a stack, intersected
     * with the outer scissor, and disableScissor goes back to the outer one.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        record("scissor", null, x1, y1, x2, y2, 0);
    }

    public void disableScissor() {
        drawn.add(new Drawn("unscissor", null, 0, 0, 0, 0, 0));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", text, x, y, x + font.width(text), y + font.lineHeight, color);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        return drawString(font, plain.toString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text.getString()) / 2, y, color, true);
    }
}
