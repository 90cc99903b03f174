/*
 * A scrollable list widget showing the .json file names of one directory, of which one can be
 * selected. refresh re-reads the names, drops a selection that is gone and resets scrolling.
 * Rendering clips rows to the content area and draws a proportional scrollbar. A left click
 * selects the row under the pointer, and the wheel scrolls by whole rows within maxScroll. Only
 * the bare file name is kept, so callers resolve it against the directory themselves.
 */
package cn.privalin.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 可滚动的「文件列表」组件：列出目录下的 json 文件，从中点选 1 个。
 */
public class FilePickList extends AbstractWidget {
  /**
   * Row height in pixels; scroll is also measured in pixels.
   */
  private static final int ROW = 12;
  private final List<String> names = new ArrayList<>();
  private String selected;
  private int scroll;

  public FilePickList(int x, int y, int w, int h) {
    super(x, y, w, h, Component.empty());
  }

  /** 重新列出目录下所有 .json 文件（排序）。 */
  public void refresh(Path dir) {
    names.clear();
    try {
      if (dir != null && Files.isDirectory(dir)) {
        try (Stream<Path> s = Files.list(dir)) {
          s.map(p -> p.getFileName().toString())
              .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".json"))
              .sorted(String.CASE_INSENSITIVE_ORDER)
              .forEach(names::add);
        }
      }
    } catch (Exception ignored) {}
    if (selected != null && !names.contains(selected)) selected = null;
    scroll = 0;
  }

  public String selectedName() { return selected; }
  public int size() { return names.size(); }

  private int maxScroll() {
    // The list height minus the 2 border pixels gives the scroll range: 10 names at height 62 give
    // 120 − 60 = 60.
    return Math.max(0, names.size() * ROW - (this.getHeight() - 2));
  }

  @Override
  protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
    int x = this.getX(), y = this.getY();
    int w = this.getWidth(), h = this.getHeight();
    g.fill(x, y, x + w, y + h, 0xC0000000);
    g.renderOutline(x, y, w, h, 0xFF6A696A);
    Minecraft mc = Minecraft.getInstance();
    if (names.isEmpty()) {
      if (mc != null) {
        g.drawString(mc.font, Component.translatable("screen.privalin.filepick.empty"),
            x + 4, y + 4, 0x808080, false);
      }
      return;
    }
    // The right 7 pixels hold the 5-pixel scrollbar and its gap.
    int contentW = w - 7;
    g.enableScissor(x + 1, y + 1, x + contentW, y + h - 1);
    try {
      int first = scroll / ROW;
      // The extra row covers a partly visible row at the bottom when scroll is not a multiple of
      // ROW.
      int visible = (h - 2) / ROW + 1;
      for (int i = 0; i < visible; i++) {
        int idx = first + i;
        if (idx >= names.size()) break;
        int ry = y + 1 + idx * ROW - scroll;
        boolean sel = names.get(idx).equals(selected);
        boolean hov = mx >= x + 1 && mx < x + contentW && my >= ry && my < ry + ROW;
        if (sel) g.fill(x + 1, ry, x + contentW, ry + ROW, 0x8030A0FF);
        else if (hov) g.fill(x + 1, ry, x + contentW, ry + ROW, 0x40FFFFFF);
        if (mc != null) {
          g.drawString(mc.font, names.get(idx), x + 4, ry + 2, sel ? 0xFFFFFF : 0xC8C8C8, false);
        }
      }
    } finally {
      g.disableScissor();
    }
    int sbX = x + w - 6, trackH = h - 2;
    g.fill(sbX, y + 1, sbX + 5, y + 1 + trackH, 0x60000000);
    int maxScroll = maxScroll();
    // The thumb shrinks with the hidden length: with trackH 60 and maxScroll 60 it is 3600 / 120 =
    // 30 pixels, and never less than 8.
    int thumbH = maxScroll <= 0 ? trackH : Math.max(8, (trackH * trackH) / (trackH + maxScroll));
    int thumbY = maxScroll <= 0 ? y + 1 : y + 1 + (trackH - thumbH) * scroll / maxScroll;
    g.fill(sbX, thumbY, sbX + 5, thumbY + thumbH, 0xFFA0A0A0);
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    if (!this.isMouseOver(mx, my) || button != 0) return false;
    // The row comes from the pointer's pixel offset plus scroll. x is not checked, so a click on
    // the scrollbar column still selects the row at that height.
    int idx = (int) ((my - this.getY() - 1.0 + scroll) / ROW);
    if (idx >= 0 && idx < names.size()) selected = names.get(idx);
    // A left click inside the widget is consumed even when it falls below the last row.
    return true;
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    if (!this.isMouseOver(mx, my)) return false;
    // A positive sy scrolls up by one row per notch, clamped to 0..maxScroll.
    scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (sy * ROW)));
    return true;
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput out) {}
}
