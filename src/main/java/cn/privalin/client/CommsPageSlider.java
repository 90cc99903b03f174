/*
 * A horizontal page picker whose knob position maps linearly onto the page index across the widget
 * width, minus 5 px of padding at each end. Click, drag and release each recompute the page from
 * the mouse and report it through onCommit only when it differs from the page last reported. sync
 * moves the knob without reporting anything.
 */
package cn.privalin.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** 页码滑块：带页点，点击、拖动与释放时页码一变即提交。 */
public final class CommsPageSlider extends AbstractWidget {
    private final int pages;
    private final IntConsumer onCommit;
    private int value;
    private boolean dragging;
    /**
     * -1 makes the first comparison differ; onClick then resets it to the current page.
     */
    private int lastFired = -1;

    public CommsPageSlider(int x, int y, int width, int height, int pages, int current,
                           IntConsumer onCommit) {
        super(x, y, width, height, Component.translatable("screen.privalin.page.slider"));
        this.pages = Math.max(1, pages);
        this.value = Math.max(0, Math.min(this.pages - 1, current));
        this.onCommit = onCommit;
    }

    public void sync(int current) {
        this.value = Math.max(0, Math.min(this.pages - 1, current));
    }

    private int span() {
        return Math.max(1, this.width - 10);
    }

    /**
     * E.g. width 110 with 5 pages gives span 100, so page 2 puts the knob 5 + 50 = 55 px from the
     * left edge.
     */
    private int knobX() {
        return this.getX() + 5
                + Math.round(span() * (this.pages <= 1 ? 0.0f : (float) this.value / (this.pages - 1)));
    }

    private void fireIfChanged() {
        if (this.value != this.lastFired) {
            this.lastFired = this.value;
            this.onCommit.accept(this.value);
        }
    }

    private void updateFromMouse(double mouseX) {
        int inner = Math.max(1, this.width - 10);
        float ratio = (float) ((mouseX - this.getX() - 5.0D) / inner);
        // Rounds to the nearest page: with 5 pages, a mouse 60% along gives 2.4, which becomes
        // page 2.
        this.value = Math.round(Math.max(0.0f, Math.min(1.0f, ratio)) * (this.pages - 1));
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        int h = this.height;
        int border = this.isHoveredOrFocused() || this.dragging ? 0xFF7FB2FF : 0xFF4A5568;
        graphics.fill(x, y + h / 2 - 2, x + this.width, y + h / 2 + 2, 0xC0202838);
        int knob = knobX();
        graphics.fill(x + 4, y + h / 2 - 2, knob, y + h / 2 + 2, 0xFF2F4468);

        if (this.pages > 1 && this.pages <= 64) {
            for (int i = 0; i < this.pages; i++) {
                // Ticks use the same positions as knobX, so the knob lands exactly on a tick.
                int tickX = this.getX() + 5
                        + Math.round(span() * ((float) i / (this.pages - 1)));
                int tickY = y + h / 2 - 5;
                graphics.fill(tickX, tickY, tickX + 1, tickY + 10, 0x80000000);
            }
        }
        graphics.fill(knob - 4, y + 2, knob + 4, y + h - 2, border);
        graphics.fill(knob - 2, y + 4, knob + 2, y + h - 4, 0xFFE8F0FF);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.dragging = true;
        // Marking the current page as already reported means clicking on the page already shown
        // commits nothing.
        this.lastFired = this.value;
        updateFromMouse(mouseX);
        fireIfChanged();
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        updateFromMouse(mouseX);
        fireIfChanged();
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        this.dragging = false;
        updateFromMouse(mouseX);
        fireIfChanged();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
