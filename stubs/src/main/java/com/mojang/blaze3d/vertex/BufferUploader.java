// Stand-in for the game (Minecraft 1.21.1): instead of drawing, records each quad into the current GuiGraphics.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        GuiGraphics target = GuiGraphics.current();
        if (mesh == null || target == null) {
            return;
        }
        List<float[]> v = mesh.vertices();
        // Vertices past the last full quad are dropped. Each quad keeps only its first vertex's
        // colour, where the game draws every vertex.
        for (int i = 0; i + 3 < v.size(); i += 4) {
            float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
            for (int k = i; k < i + 4; k++) {
                x1 = Math.min(x1, v.get(k)[0]);
                y1 = Math.min(y1, v.get(k)[1]);
                x2 = Math.max(x2, v.get(k)[0]);
                y2 = Math.max(y2, v.get(k)[1]);
            }
            float[] c = v.get(i);
            int argb = Math.round(c[5] * 255) << 24 | Math.round(c[2] * 255) << 16
                    | Math.round(c[3] * 255) << 8 | Math.round(c[4] * 255);
            String texture = mesh.format().textured() ? String.valueOf(RenderSystem.getShaderTexture(0)) : null;
            target.drawn.add(new GuiGraphics.Drawn(texture == null ? "rect" : "blit", texture,
                    x1, y1, x2 - x1, y2 - y1, argb));
        }
    }
}
