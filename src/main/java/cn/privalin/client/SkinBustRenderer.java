package cn.privalin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a portrait from the skin texture, composed from the skin's 64x64
 * atlas UVs: head only, or head + torso + both arms, optionally with legs.
 * A custom portrait image is drawn whole instead. "Slim" uses Alex 3px arms.
 */
public final class SkinBustRenderer {
    private SkinBustRenderer() {
    }

    /**
     * @param fitW/fitH pixel area; the portrait is scaled to fit and centered.
     */
    public static void draw(GuiGraphics graphics, PortraitSource source,
                            float fitX, float fitY, float fitW, float fitH,
                            float alpha, int style) {
        if (source == null || fitW <= 2 || fitH <= 2) {
            return;
        }
        // Clamps any style to 0..4, so out-of-range values fall back to head (below 0) or full
        // body (above 4).
        int mode = Math.max(0, Math.min(4, style));
        // A custom portrait image: draw it whole, letterboxed.
        if (source.customTexture() != null) {
            // Image sizes are floored at 1 to avoid dividing by zero. Example: 128x64 in a 100x100
            // area gives scale min(0.78, 1.56) = 0.78125, a 100x50 draw offset 25px down.
            float scaleImg = Math.min(fitW / Math.max(1, source.customWidth()),
                fitH / Math.max(1, source.customHeight()));
            float drawW = Math.max(1, source.customWidth()) * scaleImg;
            float drawH = Math.max(1, source.customHeight()) * scaleImg;
            drawScaled(graphics, source.customTexture(),
                Math.max(1, source.customWidth()), Math.max(1, source.customHeight()),
                fitX + (fitW - drawW) * 0.5F, fitY + (fitH - drawH) * 0.5F,
                scaleImg, 0, 0, Math.max(1, source.customWidth()), Math.max(1, source.customHeight()), alpha);
            return;
        }
        ResourceLocation tex = source.skinTexture();
        if (tex == null) {
            return;
        }
        // mode 3: the whole 64x64 skin texture shown in FULL (not a cropped bust),
        // centered in a square that fits the area.
        if (mode == 3) {
            // The side of the largest fitting square; dividing by 64 maps the 64 texels onto it.
            float scale = Math.min(fitW, fitH);
            drawScaled(graphics, tex, 64, 64,
                fitX + (fitW - scale) * 0.5F, fitY + (fitH - scale) * 0.5F, scale / 64.0F, 0, 0, 64, 64, alpha);
            return;
        }

        // mode: 0 head, 1 bust (waist), 2 full torso, 4 full body. 3 (whole texture)
        // was drawn above, so this is the skin cutout.
        boolean headOnly = mode == 0;
        boolean hasLegs = mode == 4;
        boolean hasBody = !headOnly;
        // Render the skin's OUTER layer (hat / jacket / sleeves / trousers)
        // only when the config says so — it's the pseudo-3D look; off = flat classic.
        boolean outer = CommsConfig.portraitOuterLayer.get();
        int arm = source.slim() ? 3 : 4;
        int bodyH = mode == 1 ? 6 : 12;      // torso: a waist bust shows only the upper half
        int legH = hasLegs ? 12 : 0;

        int unitFullW = headOnly ? 8 : (arm * 2 + 8);
        int unitFullH = headOnly ? 8 : (8 + bodyH + legH);
        // One extra unit each way leaves a half-unit margin on every side for the inflated outer
        // layer (hat grows 0.5). Example: mode 1, classic arms: 16x14 units, scale = min(fitW/17,
        // fitH/15).
        float scale = Math.min(fitW / (unitFullW + 1f), fitH / (unitFullH + 1f));
        float originX = fitX + (fitW - (unitFullW + 1) * scale) * 0.5F + 0.5F * scale;
        float originY = fitY + (fitH - (unitFullH + 1) * scale) * 0.5F + 0.5F * scale;

        // Head, torso and legs start one arm-width in, so the arms sit at x 0 and x arm+8.
        int blockLeft = headOnly ? 0 : arm;
        int headY = 0;
        int bodyY = 8;
        int legY = 8 + bodyH;

        float[] color = tintOf(alpha);
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(originX, originY, 0);
        pose.scale(scale, scale, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        try {
            // Legs first, then torso and arms, then head, so later parts draw over earlier ones
            // and the hat ends on top.
            if (hasLegs) {
                blit(graphics, tex, blockLeft, legY, 4, 20, 4, legH);            // right leg
                blit(graphics, tex, blockLeft + 4, legY, 20, 52, 4, legH);       // left leg
                if (outer) {
                    blitInflated(graphics, tex, blockLeft, legY, 4, legH, 4, 36, 0.25f);
                    blitInflated(graphics, tex, blockLeft + 4, legY, 4, legH, 4, 52, 0.25f);
                }
            }
            if (hasBody) {
                // Torso and arms for every mode except head-only.
                blit(graphics, tex, blockLeft, bodyY, 20, 20, 8, bodyH);
                if (outer) {
                    blitInflated(graphics, tex, blockLeft, bodyY, 8, bodyH, 20, 36, 0.25f);
                }
                // Slim arms use the same UV origin with a 3px width.
                blit(graphics, tex, 0, bodyY, 44, 20, arm, bodyH);               // right arm
                if (outer) {
                    blitInflated(graphics, tex, 0, bodyY, arm, bodyH, 44, 36, 0.25f);
                }
                blit(graphics, tex, arm + 8, bodyY, 36, 52, arm, bodyH);         // left arm
                if (outer) {
                    blitInflated(graphics, tex, arm + 8, bodyY, arm, bodyH, 52, 52, 0.25f);
                }
            }
            blit(graphics, tex, blockLeft, headY, 8, 8, 8, 8);                   // head base
            if (outer) {
                blitInflated(graphics, tex, blockLeft, headY, 8, 8, 40, 8, 0.5f); // head hat layer
            }
        } finally {
            // Runs even if a blit throws, so the tint and transform never leak into later GUI
            // drawing.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            pose.popPose();
        }
    }

    private static void blit(GuiGraphics graphics, ResourceLocation tex, int x, int y, int u, int v, int uw, int vh) {
        graphics.blit(tex, x, y, u, v, uw, vh, 64, 64);
    }

    /**
     * Draws a skin region grown outward by {@code grow} on every side, so the
     * outer skin layer (hat/jacket/sleeves) sits slightly past the base layer.
     */
    private static void blitInflated(GuiGraphics graphics, ResourceLocation tex, float dx, float dy,
                                     int w, int h, int ou, int ov, float grow) {
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(dx - grow, dy - grow, 0);
        // Example: w 8, grow 0.5 gives 9/8 = 1.125, and the -0.5 shift spreads the extra half
        // pixel to each side.
        pose.scale((w + grow * 2) / w, (h + grow * 2) / h, 1);
        graphics.blit(tex, 0, 0, ou, ov, w, h, 64, 64);
        pose.popPose();
    }

    private static void drawScaled(GuiGraphics graphics, ResourceLocation tex, int texW, int texH,
                                   float x, float y, float scale, int u, int v, int w, int h, float alpha) {
        float[] color = tintOf(alpha);
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(scale, scale, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        try {
            graphics.blit(tex, 0, 0, u, v, w, h, texW, texH);
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            pose.popPose();
        }
    }

    private static float[] tintOf(float alpha) {
        int rgb = CommsConfig.portraitTint.get();
        // Brightness is a percent clamped to 0.1..1. Example: tint 0xFF8000 at 50 gives r 0.5, g
        // about 0.25, b 0.
        float b = Math.max(0.1f, Math.min(1f, CommsConfig.portraitBrightness.get() / 100f));
        float r = Math.max(0f, Math.min(1f, ((rgb >> 16) & 0xFF) / 255f * b));
        float g = Math.max(0f, Math.min(1f, ((rgb >> 8) & 0xFF) / 255f * b));
        float bl = Math.max(0f, Math.min(1f, (rgb & 0xFF) / 255f * b));
        // Caller alpha is multiplied by the opacity percent, then clamped to 0..1.
        float a = Math.max(0f, Math.min(1f, alpha * CommsConfig.portraitOpacity.get() / 100f));
        return new float[]{r, g, bl, a};
    }
}
