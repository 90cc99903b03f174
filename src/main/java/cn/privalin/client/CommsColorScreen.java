/*
 * Edits one ARGB colour for a caller. The four channel sliders, the hex box and the reset button
 * all write the single color field and pass it straight to onChange, so the caller sees every
 * change live. The sliders read the field back through their getters, and syncHexBox copies it
 * into the hex box unless the box has focus; the syncing flag keeps that write from re-entering
 * the hex parser. Leaving through OK, Back or Escape reports the current colour once more, while
 * Cancel reports the colour the screen opened with.
 */
package cn.privalin.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * ARGB 调色屏：四个通道滑块加十六进制输入，改动实时回调。
 */
public final class CommsColorScreen extends Screen {
    private final Screen parent;
    private final String titleKey;
    private final IntConsumer onChange;
    private final int original;

    private int color;
    private EditBox hexBox;
    private boolean syncing;

    public CommsColorScreen(Screen parent, String titleKey, int initial, IntConsumer onChange) {
        super(Component.translatable("screen.privalin.color"));
        this.parent = parent;
        this.titleKey = titleKey;
        this.onChange = onChange;
        // 保留调用方给的 ARGB 原值（含 alpha），「取消」时据此恢复。
        this.original = initial;
        this.color = initial;
    }

    @Override
    protected void init() {
        clearWidgets();
        // Places a 300 px wide block in the centre of the screen, but never closer than 12 px to
        // the left edge; e.g. width 400 gives cx 50, and width 200 gives 12.
        int cx = Math.max(12, this.width / 2 - 150);
        int y = 46;
        // A / R / G / B 四个通道滑块，分别可调；宽 180，右侧 110 留给预览色块与十六进制值。
        addRenderableWidget(new CommsSlider(
                "config.privalin.color.alpha", "config.privalin.color.alpha.tooltip",
                cx, y, 180, 20,
                () -> (this.color >>> 24) & 0xFF,
                v -> setChannel(24, (int) v),
                0, 255, true, "", false));
        // Rows are 28 px apart: a 20 px slider plus an 8 px gap.
        y += 28;
        addRenderableWidget(new CommsSlider(
                "config.privalin.color.red", "config.privalin.color.red.tooltip",
                cx, y, 180, 20,
                () -> (this.color >> 16) & 0xFF,
                v -> setChannel(16, (int) v),
                0, 255, true, "", false));
        y += 28;
        addRenderableWidget(new CommsSlider(
                "config.privalin.color.green", "config.privalin.color.green.tooltip",
                cx, y, 180, 20,
                () -> (this.color >> 8) & 0xFF,
                v -> setChannel(8, (int) v),
                0, 255, true, "", false));
        y += 28;
        addRenderableWidget(new CommsSlider(
                "config.privalin.color.blue", "config.privalin.color.blue.tooltip",
                cx, y, 180, 20,
                () -> this.color & 0xFF,
                v -> setChannel(0, (int) v),
                0, 255, true, "", false));
        y += 30;
        // 十六进制输入框：6 位 RRGGBB 视作全不透明；8 位 AARRGGBB 保留 alpha。
        this.hexBox = new EditBox(this.font, cx, y, 180, 20, Component.translatable("config.privalin.color.hex"));
        this.hexBox.setValue(hexOf(this.color));
        // Nine characters leave room for a leading # before eight digits.
        this.hexBox.setMaxLength(9);
        this.hexBox.setResponder(this::onHexChanged);
        addRenderableWidget(this.hexBox);
        // 「确定」紧贴 hex 框；点击等价底部「返回」/ ESC。
        addRenderableWidget(Button.builder(Component.translatable("screen.privalin.color.ok"), b -> this.onClose())
                .bounds(cx + 190, y, 110, 20).build());

        int bottomY = this.height - 30;
        // Reset applies -1, which is FFFFFFFF as ARGB, through the same path as a slider change,
        // so both the callback and the hex box see it.
        addRenderableWidget(Button.builder(Component.translatable("screen.privalin.color.reset"),
                b -> applyColor(-1)).bounds(cx, bottomY, 90, 20).build());
        // Cancel restores the caller's original value and goes straight to the parent, bypassing
        // onClose so the edited colour is not reported afterwards.
        addRenderableWidget(Button.builder(Component.translatable("screen.privalin.color.cancel"),
                b -> { this.onChange.accept(this.original); this.minecraft.setScreen(this.parent); })
                .bounds(cx + 100, bottomY, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.privalin.back"), b -> this.onClose())
                .bounds(cx + 200, bottomY, 100, 20).build());
    }

    /** 用户拖动滑块：改对应的 channel（shift 0/8/16/24），然后实时回调。 */
    private void setChannel(int shift, int channel) {
        // The clamp keeps an out-of-range value from spilling into the neighbouring channels.
        int v = Math.max(0, Math.min(255, channel));
        // Clearing the channel's byte before OR-ing in the new one keeps the other three; e.g.
        // shift 16 with value 0x80 turns FF112233 into FF802233.
        this.color = (this.color & ~(0xFF << shift)) | (v << shift);
        applyColor(this.color);
    }

    /** 实时回写 onChange / hexBox。 */
    private void applyColor(int newColor) {
        this.color = newColor;
        onChange.accept(this.color);
        syncHexBox();
    }

    /**
     * 把当前 {@link #color} 写回 hex 输入框。仅当光标不在框里、且当前文本与实际值
     * 不一致时才写，避免在用户输入过程中覆盖其键入的中间字符。
     */
    private void syncHexBox() {
        if (this.hexBox == null || this.hexBox.isFocused()) {
            return;
        }
        String expected = hexOf(this.color);
        if (expected.equalsIgnoreCase(this.hexBox.getValue())) {
            return;
        }
        // The flag makes onHexChanged ignore any responder call that this programmatic write
        // triggers.
        syncing = true;
        try {
            this.hexBox.setValue(expected);
        } finally {
            syncing = false;
        }
    }

    /**
     * 用户在 hex 输入框写了合法的 6 / 8 位十六进制，立即更新 {@link #color} 并回调。
     */
    private void onHexChanged(String txt) {
        if (syncing) return;
        try {
            String hex = txt.trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            if (hex.length() != 6 && hex.length() != 8) {
                return;
            }
            // Parsing as a long lets eight digits above 7FFFFFFF through, and the int cast keeps
            // the low 32 bits; e.g. 80FF0000 keeps alpha 0x80, while six digits get alpha FF.
            long parsed = Long.parseLong(hex, 16);
            this.color = (int) (hex.length() == 6 ? 0xFF000000L | parsed : parsed);
            // Unlike the other edit paths, this does not call syncHexBox, so the box keeps exactly
            // what was typed.
            onChange.accept(this.color);
        } catch (RuntimeException ignored) {
            // 非法十六进制输入，忽略。
        }
    }

    private static String hexOf(int argb) {
        // Always eight upper-case digits, alpha first.
        return String.format("%08X", argb);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        this.renderBackground(g, mx, my, pt);
        g.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        g.drawCenteredString(this.font, Component.translatable(this.titleKey), this.width / 2, 26, 0xA0A0A0);
        // 用国际象棋格作为背景「透明度预览」本底（alpha<1 时显出来），
        // 让用户清晰看到现值的实际透明度，而不是被纯色笼罩。
        int cx = Math.max(12, this.width / 2 - 150);
        int px = cx + 190;
        int py = 46;
        int pw = 110;
        int ph = 20;
        int cell = 8;
        // Draws a checkerboard of 8 px cells clipped to the 110×20 box, so the last row is only 4
        // px tall; it shows through the colour filled over it wherever alpha is below FF.
        for (int x = 0; x < pw; x += cell) {
            for (int yy = 0; yy < ph; yy += cell) {
                boolean even = ((x / cell) + (yy / cell)) % 2 == 0;
                g.fill(px + x, py + yy, px + Math.min(pw, x + cell), py + Math.min(ph, yy + cell),
                        even ? 0xFF404040 : 0xFF808080);
            }
        }
        // 再叠现值本身
        g.fill(px, py, px + pw, py + ph, this.color);
        // 色块下方显示十六进制值
        g.drawString(this.font, Component.translatable("config.privalin.color.current", hexOf(this.color)),
                px, py + 26, 0xE0E0E0, false);
        // Widgets are drawn last, on top of the preview.
        super.render(g, mx, my, pt);
    }

    @Override
    public void onClose() {
        this.onChange.accept(this.color);
        this.minecraft.setScreen(this.parent);
    }
}
