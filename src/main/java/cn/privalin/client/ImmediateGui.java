/*
 * Draws coloured and textured quads straight into Tesselator vertex buffers, transformed by the
 * GuiGraphics pose matrix captured at construction. Drawing methods open a batch of the matching
 * vertex format through beginSolid or beginTextured, which first submit any open batch and the
 * GuiGraphics queue. finishBatch then builds and draws the mesh. rect submits its quad at once, so
 * roundedRect and chamferGradient issue one draw per strip, while textured and quad leave their
 * batch open until a format or texture switch, flush, finish or close.
 */
package cn.privalin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * 面向 GuiGraphics 当前变换矩阵的即时绘制助手。
 *
 * <p>纯色图元使用 POSITION_COLOR 批次，纹理图元使用 POSITION_TEX_COLOR 批次；
 * 同一纹理的连续纹理绘制共用一个批次。切换批次前会先提交 GuiGraphics 中已排队的绘制。
 */
public final class ImmediateGui implements AutoCloseable {

    private final GuiGraphics graphics;
    /**
     * Matrix object of the pose entry on top at construction; every vertex goes through it, so
     * poses pushed later do not apply to this instance.
     */
    private final Matrix4f matrix;
    /**
     * Null when no batch is open; non-null means shader, texture and blend state were already set
     * for it.
     */
    private BufferBuilder builder;
    private ResourceLocation boundTexture; // null ⇒ POSITION_COLOR solid batch.

    public ImmediateGui(GuiGraphics graphics) {
        this.graphics = graphics;
        this.matrix = graphics.pose().last().pose();
    }

    /** 绘制一个纯色矩形 [x1,x2]×[y1,y2]（ARGB 颜色）。 */
    public void rect(float x1, float y1, float x2, float y2, int argb) {
        rect(x1, y1, x2, y2, argb, argb);
    }

    /** 立即提交当前批次，不恢复渲染状态。 */
    public void flush() {
        finishBatch();
    }

    /** 绘制一个纵向渐变矩形，颜色从 topArgb 过渡到 bottomArgb，并立即提交。 */
    public void rect(float x1, float y1, float x2, float y2, int topArgb, int bottomArgb) {
        // Reuses an open solid batch or opens one; the finishBatch below then draws just this
        // quad, so every rect is its own draw call.
        beginSolid();
        float[] tc = rgba(topArgb);
        float[] bc = rgba(bottomArgb);
        // Vertex order is top-left, bottom-left, bottom-right, top-right; the top pair takes
        // topArgb and the bottom pair bottomArgb, so colour blends vertically.
        builder.addVertex(matrix, x1, y1, 0f).setColor(tc[0], tc[1], tc[2], tc[3]);
        builder.addVertex(matrix, x1, y2, 0f).setColor(bc[0], bc[1], bc[2], bc[3]);
        builder.addVertex(matrix, x2, y2, 0f).setColor(bc[0], bc[1], bc[2], bc[3]);
        builder.addVertex(matrix, x2, y1, 0f).setColor(tc[0], tc[1], tc[2], tc[3]);
        finishBatch();
    }

    /**
     * 将纹理的子矩形映射到 [x1,x2]×[y1,y2] 四边形，乘以 tint ARGB。
     * (u1,v1)-(u2,v2) 是 0..1 UV；交换 u1/u2 或 v1/v2 即可翻转。
     */
    public void textured(ResourceLocation texture, float x1, float y1, float x2, float y2,
                         float u1, float v1, float u2, float v2, int tintArgb) {
        // An equal texture location keeps appending to the open batch, so a run of quads from one
        // texture is a single draw.
        beginTextured(texture);
        float[] tc = rgba(tintArgb);
        builder.addVertex(matrix, x1, y1, 0f).setUv(u1, v1).setColor(tc[0], tc[1], tc[2], tc[3]);
        builder.addVertex(matrix, x1, y2, 0f).setUv(u1, v2).setColor(tc[0], tc[1], tc[2], tc[3]);
        builder.addVertex(matrix, x2, y2, 0f).setUv(u2, v2).setColor(tc[0], tc[1], tc[2], tc[3]);
        builder.addVertex(matrix, x2, y1, 0f).setUv(u2, v1).setColor(tc[0], tc[1], tc[2], tc[3]);
    }

    /** 填充一个圆角半径为 r 的矩形区域 (x, y, w, h)。 */
    public void roundedRect(float x, float y, float w, float h, int r, int argb) {
        // Radius is clamped to half the smaller side after truncation: w=20, h=9, r=6 gives
        // (int)9/2 = 4; a negative radius becomes 0 and falls back to a plain rect.
        r = Math.max(0, Math.min(r, (int) Math.min(w, h) / 2));
        if (r == 0) {
            rect(x, y, x + w, y + h, argb);
            return;
        }
        // interior cross
        rect(x + r, y, x + w - r, y + h, argb);
        rect(x, y + r, x + r, y + h - r, argb);
        rect(x + w - r, y + r, x + w, y + h - r, argb);
        // corners: row-wise circular inset, filled as thin horizontal strips
        for (int row = 0; row < r; row++) {
            // Inset of one pixel row, sampling the circle at the row's centre: for r=4, row 0
            // gives 4-sqrt(16-12.25) ≈ 2.06 and row 3 gives 4-sqrt(15.75) ≈ 0.03; max(0, …) keeps
            // sqrt off negative input.
            float d = (float) r - (float) Math.sqrt(Math.max(0.0, r * r - (r - row - 0.5f) * (r - row - 0.5f)));
            rect(x + d, y + row, x + w - d, y + row + 1, argb);
            rect(x + d, y + h - row - 1, x + w - d, y + h - row, argb);
        }
    }

    /**
     * 以四个顶点绘制一个纯色四边形。
     */
    public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int argb) {
        // Points go to the QUADS buffer in argument order, so they should run around the outline;
        // unlike rect the batch stays open for following quads.
        beginSolid();
        float[] c = rgba(argb);
        builder.addVertex(matrix, x1, y1, 0f).setColor(c[0], c[1], c[2], c[3]);
        builder.addVertex(matrix, x2, y2, 0f).setColor(c[0], c[1], c[2], c[3]);
        builder.addVertex(matrix, x3, y3, 0f).setColor(c[0], c[1], c[2], c[3]);
        builder.addVertex(matrix, x4, y4, 0f).setColor(c[0], c[1], c[2], c[3]);
    }

    /**
     * 填充一个斜角矩形：左上角与右下角按斜角切去 {@code r} 像素，
     * 颜色逐行从 colA 插值到 colB（每行一个单色条带，形成纵向渐变）。
     */
    public void chamferGradient(float x, float y, float w, float h, int r, int colA, int colB) {
        // The first strip's rect reuses this batch and submits it; if no strip is drawn the batch
        // stays open and empty.
        beginSolid();
        int hh = Math.max(0, (int) h);
        r = Math.max(0, Math.min(r, (int) Math.min(w, h) / 2));
        for (int row = 0; row < hh; row++) {
            // Top rows lose r-row pixels on the left, bottom rows the mirrored amount on the
            // right: h=10, r=3 cuts 3,2,1 on rows 0-2 and 1,2,3 on rows 7-9.
            float chopLeft = row < r ? (float) (r - row) : 0f;
            float chopRight = (hh - 1 - row) < r ? (float) (r - (hh - 1 - row)) : 0f;
            float sx1 = x + chopLeft;
            float sx2 = x + w - chopRight;
            if (sx2 <= sx1) {
                continue;
            }
            float t = hh <= 1 ? 0f : (row / (float) (hh - 1));
            rect(sx1, y + row, sx2, y + row + 1, mix(colA, colB, t));
        }
    }

    /**
     * {@link #chamferGradient} 的纯色版本。
     */
    public void chamferOutline(float x, float y, float w, float h, int r, int argb) {
        chamferGradient(x, y, w, h, r, argb, argb);
    }

    /**
     * Emits the pending draw batch and restores neutral blend/shader-colour state so
     * nothing leaks into subsequent rendering.
     */
    public void finish() {
        // Submits like finishBatch, then resets blend and shader colour.
        finishBatch();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    @Override
    public void close() {
        finish();
        graphics.flush();
    }

    // ---- batch lifecycle ---------------------------------------------------

    private void beginSolid() {
        if (builder != null && boundTexture == null) {
            return;
        }
        finishBatch(); // close the textured batch (if open)
        graphics.flush(); // submit draws already queued in GuiGraphics first
        startCommon();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boundTexture = null;
    }

    private void beginTextured(ResourceLocation texture) {
        if (builder != null && Objects.equals(boundTexture, texture)) {
            return;
        }
        finishBatch();
        graphics.flush();
        startCommon();
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        boundTexture = texture;
    }

    private void startCommon() {
        // Resetting shader colour keeps an earlier tint from scaling vertex colours; blending with
        // the default function lets vertex alpha show through.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private void finishBatch() {
        if (builder != null) {
            // A batch left empty, as chamferGradient leaves one below one pixel high, builds no mesh.
            MeshData mesh = builder.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
            builder = null;
            boundTexture = null;
        }
    }

    // ---- color math (GuiGraphics ARGB; output floats for vertex color) ----

    private static float[] rgba(int argb) {
        // Packed ARGB becomes [r, g, b, a] in 0..1: 0x80FF0000 gives [1, 0, 0, 128/255 ≈ 0.502].
        return new float[] {
                ((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f,
                ((argb >> 24) & 0xFF) / 255f };
    }

    private static int mix(int a, int b, float t) {
        // Linear per-channel blend, each channel truncated: a=0xFF000000, b=0xFFFFFFFF, t=0.5
        // gives 127.5 → 127 per colour channel, so 0xFF7F7F7F.
        return (((int) ((a >> 24 & 0xFF) + ((b >> 24 & 0xFF) - (a >> 24 & 0xFF)) * t)) << 24)
                | (((int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t)) << 16)
                | (((int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t)) << 8)
                | ((int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t));
    }

    /** 替换颜色的 ARGB alpha（clamped 0..1）。RGB 不变。 */
    public static int withAlpha(int argb, float alpha) {
        // alpha 0.5 gives (int)127.5 = 127; values outside 0..1 clamp to 0 or 255.
        int a = (int) (Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (argb & 0x00FFFFFF) | (a << 24);
    }
}
