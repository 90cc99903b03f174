/*
 * Builds the configuration screen: a sidebar of four section buttons on the left and, on the
 * right, the rows for the chosen section, split into pages so no scrolling is needed. Each section
 * builder only registers rows, each with a slot count and a placement callback. `layoutRows` packs
 * them into pages and places only the rows on the current page, which is when widgets, labels and
 * page-reset actions are created. Text boxes and their setters are kept as paired lists, so
 * `saveFields` can write them back before a tab or page switch and on close. In the preview
 * section the screen draws the live HUD preview and turns mouse drags into edits of chat-box,
 * portrait and text-element values, saving when the mouse is released.
 */
package cn.privalin.client;

import com.mojang.authlib.GameProfile;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置页。
 *
 * <p>左侧是分区，右侧是当前分区的内容。为了避免手改 JSON，复杂配置也直接提供可视化控件。</p>
 *
 * <p>整张页面必须在同一屏幕高度塞得下：内容太多就分页展示，不使用需要鼠标滚动的滚动条。</p>
 */
public final class CommsConfigScreen extends Screen {
    /** 任何页面构建/渲染异常都不得让整张配置页无法打开——出错就让对应分区留空，并把真因打进日志。 */
    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");
    /**
     * Static, so it is shared by every instance for the whole session. After the first failure
     * logged from `init` or `render`, later failures on those paths are swallowed without another
     * log line. `rebuildRowsOnly` logs on every failure instead.
     */
    private static boolean loggedFailure;
    /**
     * Height in pixels of every button, slider and text box in a content row. The sidebar buttons
     * use it too.
     */
    private static final int ROW_H = 20;
    /**
     * Vertical distance between the tops of two consecutive slots. With `ROW_H` of 20 this leaves
     * an 8 px gap between rows, which `rowGroupLabel` uses for its separator line.
     */
    private static final int ROW_STEP = 28;
    /**
     * Width of the sidebar buttons. The content column starts after it plus `MARGIN` plus 10 px,
     * so `contentX` is 112 + 8 + 10 = 130.
     */
    private static final int SIDEBAR_W = 112;
    /**
     * Outer padding used for the sidebar, the save button, the page slider and the status line.
     */
    private static final int MARGIN = 8;
    /**
     * Width reserved for the caption to the left of a text box; `rowText` starts the box at x +
     * 104.
     */
    private static final int LABEL_W = 104;

    /**
     * Y coordinate of the first sidebar button and of the first content row.
     */
    private static final int TOP = 30;

    /**
     * Translation keys indexed by section number; `buildRows` uses the same numbers in its switch,
     * with index 8 falling to the default branch. `TAB_TOOLTIPS` must stay in the same order.
     */
    private static final String[] TABS = {
        "screen.privalin.cards",
        "screen.privalin.chat",
        "screen.privalin.portrait",
        "screen.privalin.preview",
        "screen.privalin.names",
        "screen.privalin.elements",
        "screen.privalin.filters",
        "screen.privalin.import_export",
        "screen.privalin.reset"
    };

    /** 侧边栏只放这四块，其余分区从卡片入口进入。 */
    private static final int[] TOP_TABS = {0, 1, 7, 8};

    /** 侧边栏每个标签的悬浮说明。 */
    private static final String[] TAB_TOOLTIPS = {
        "config.privalin.tab.cards.tooltip",
        "config.privalin.tab.chat.tooltip",
        "config.privalin.tab.portrait.tooltip",
        "config.privalin.tab.preview.tooltip",
        "config.privalin.tab.names.tooltip",
        "config.privalin.tab.elements.tooltip",
        "config.privalin.tab.filters.tooltip",
        "config.privalin.tab.data.tooltip",
        "config.privalin.tab.reset.tooltip"
    };

    /** 名字颜色调色板。 */
    private static final int[] PALETTE = {
        0xFF4C9AFF, 0xFF4CE0C0, 0xFF55FF55, 0xFFFFFF55,
        0xFFFFAA00, 0xFFFF5555, 0xFFAA55FF, 0xFFFF55FF
    };

    /** 展示文本预设。 */
    private static final String[] PRESETS = {
        "%player_name%",
        "生命 %health%/%max_health%  饥饿 %food%/%max_food%",
        null
    };

    /**
     * Screen that `onClose` returns to.
     */
    private final Screen parent;

    /**
     * Returns true only for a non-null string equal to one of the first two `PRESETS` entries. The
     * third entry is null and is never compared.
     */
    private static boolean isPresetContent(String content) {
        return content != null && (content.equals(PRESETS[0]) || content.equals(PRESETS[1]));
    }

    /**
     * Edit boxes that are currently placed. Entry i pairs with `readers` entry i, and `saveFields`
     * depends on that pairing, so both lists are filled together in `rowText` and cleared together
     * on rebuild.
     */
    private final List<EditBox> fields = new ArrayList<>();
    /**
     * Setter for each edit box in `fields`, at the same index. `saveFields` calls each one with
     * its box's current text.
     */
    private final List<Consumer<String>> readers = new ArrayList<>();
    /**
     * Captions and status lines created while placing rows. `render` draws them after the widgets
     * so they are not covered.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Every row of the current section, on all pages. `layoutRows` decides which of them get
     * placed.
     */
    private final List<Row> rows = new ArrayList<>();

    /** 内容区里的控件；翻页时只摘掉这些，侧栏与底部按钮保留。 */
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();

    /** 构建内容行期间置位，由 addRenderableWidget 收进 rowWidgets；构建阶段之外不会误收。 */
    private boolean buildingRows;

    /**
     * Index into `TABS`. Sections 2 to 6 are reached only through the card entries, and while one
     * of them is open the sidebar marks the card button as active.
     */
    private int tab;
    /**
     * Zero-based page within the current section. `layoutRows` clamps it after the rows are
     * counted.
     */
    private int page;
    /**
     * Number of pages, recomputed by every `layoutRows`. The page slider and the page number
     * appear only when it is above 1.
     */
    private int pageCount = 1;

    /** 卡片分区的层级：0=选卡 1=该卡的功能入口。入口下钻到对应分区，复用原有构建，不重做一套菜单。 */
    private int cardLevel = 0;

    /** 分组标签上方要画的横线：每条为 [左x, y, 右x]。随 rows 同步重建，翻页时一并丢弃。 */
    private final List<int[]> groupLines = new ArrayList<>();

    /** 新建/改名卡片时的名字草稿，跨重建保留（输入框是每次重建现建的）。 */
    private String newCardName = "";

    /** 导入卡片的文件列表。 */
    private FilePickList cardImportList;

    /** 导入配置文件的文件列表。 */
    private FilePickList configImportList;

    /** 拖动式分页条；多于一页时才创建。 */
    private CommsPageSlider pageSlider;

    /**
     * Index into `CommsConfig.nameColors` of the entry being edited. Readers pass it through
     * `clampIndex`, so a stale value left by a deletion still picks a valid entry.
     */
    private int selectedName;
    /**
     * Written when a text element is grabbed in the preview, and set back to 0 by the reset
     * buttons.
     */
    private int selectedElement;
    /**
     * Index into `CommsConfig.customElements()`, the custom entries only, not into the full
     * `textElements` list. Readers clamp it.
     */
    private int selectedCustom;
    /**
     * Draft template name that survives rebuilds. Saving or applying a template copies the
     * template's name into it, so the delete button then targets that template.
     */
    private String templateName = "";

    /**
     * Last message from `notify`, already turned into display text.
     */
    private String status = "";
    /**
     * Countdown for the status line: `notify` sets it to 120 and `tick` lowers it once per tick.
     * At the client's 20 ticks per second the message stays for about six seconds.
     */
    private int statusTicks;

    /**
     * Left edge of the content column; rows are placed from here.
     */
    private int contentX;
    /**
     * Content width, never below 140. For a screen 480 wide it is 480 − 130 − 8 = 342.
     */
    private int contentW;
    /**
     * Top of the content column, equal to `TOP`.
     */
    private int contentTop;
    /**
     * Bottom of the content column, 44 px above the screen's bottom. The status line is drawn at
     * this y, and the save button and page slider sit below it.
     */
    private int contentBottom;

    /** 预览框在屏幕上的矩形。 */
    private int previewX;
    /**
     * Set together with the other preview fields in `layoutRows`, and only while the preview
     * section is open.
     */
    private int previewY;
    /**
     * Preview box width, matching the content width.
     */
    private int previewW;
    /**
     * Preview box height: whatever is left under the placed rows, never less than 40 px.
     */
    private int previewH;
    /**
     * Written by each `renderPreview` call. Entries 0–3 are the chat box and 4–7 the portrait,
     * each as x, y, w, h relative to the preview origin. It stays null until the first preview
     * frame, which `mouseClicked` checks before hit-testing.
     */
    private int[] previewRects;

    /** 0=无 1=拖动聊天框 2=拖动聊天框宽度 3=拖动头像 4=拖动头像大小。 */
    private int dragMode;

    /** 正在拖动的文字元素序号；<0 表示没拖。 */
    private int dragElementIndex = -1;

    /** true 缩放字号，false 拖动位置。单独一份，免得拖动顺手改了字号。 */
    private boolean dragElementScale;

    /** 抓取点在元素内的相对坐标：保住抓它时的那个姿势，拖起来不会顶端跳到鼠标处。 */
    private double dragGrabX;
    /**
     * Vertical counterpart of `dragGrabX`, used the same way in `mouseDragged`.
     */
    private double dragGrabY;

    /**
     * Mouse x at the moment of the press. Drag deltas are measured from here, not added up from
     * the per-event `dragX` values, so rounding does not build up.
     */
    private double dragStartX;
    /**
     * Mouse y at the moment of the press, used the same way as `dragStartX`.
     */
    private double dragStartY;
    /**
     * Value captured at the press, chosen by the drag kind: the chat x offset (move), the box
     * width (width drag), the portrait width (resize), or the element font size (element scale).
     */
    private int dragBaseInt1;
    /**
     * Second captured value: the chat top offset for a move, or the portrait height for a resize.
     */
    private int dragBaseInt2;

    /**
     * Only stores the parent; all widgets are created later in `init`.
     */
    public CommsConfigScreen(Screen parent) {
        super(Component.translatable("screen.privalin.config"));
        this.parent = parent;
    }

    /**
     * Runs on open and on resize, and it is also called after most button actions to rebuild
     * everything. It clears all per-build lists first, because every builder appends to them.
     */
    protected void init() {
        clearWidgets();
        fields.clear();
        readers.clear();
        labels.clear();
        groupLines.clear();
        rows.clear();
        live.clear();
        // Makes sure the folders exist before any row builder lists files in them.
        PrivaLinFolders.ensure();

        // Content geometry is recomputed here, so a resize moves every row.
        contentX = SIDEBAR_W + MARGIN + 10;
        contentW = Math.max(140, width - contentX - MARGIN);
        contentTop = TOP;
        // Keeps the bottom 44 px free for the status line, the save button and the page slider.
        contentBottom = height - 44;

        // Sidebar spacing shares the free height among the four buttons, kept between 22 and 26
        // px. At height 240: (240 − 64) / 4 = 44, capped to 26; at height 150: 86 / 4 = 21, raised
        // to 22.
        int tabHeight = Math.max(22, Math.min(26, (height - 34 - TOP) / Math.max(1, TOP_TABS.length)));
        // Sections 2 to 6 are opened from the card entries, so the card button keeps its ▶ marker
        // while one of them is open.
        boolean firstTabActive = tab == 0 || (tab >= 2 && tab <= 6);
        for (int row = 0; row < TOP_TABS.length; row++) {
            int tabIndex = TOP_TABS[row];
            boolean active = tabIndex == 0 ? firstTabActive : tab == tabIndex;
            // The arrow prefix is joined to the already translated text, so the label is a literal
            // component, not a translatable one.
            Component label = Component.literal((active ? "▶ " : "") + Component.translatable(TABS[tabIndex]).getString());
            addRenderableWidget(Button.builder(label, button -> openTab(tabIndex))
                .bounds(MARGIN, TOP + row * tabHeight, SIDEBAR_W, ROW_H)
                .tooltip(Tooltip.create(Component.translatable(tabIndex < TAB_TOOLTIPS.length
                    ? TAB_TOOLTIPS[tabIndex] : TABS[tabIndex])))
                .build());
        }

        // A failure in any row builder leaves the content partly built but still adds the save
        // button below. Only the first such failure is logged.
        try {
            pageResets.clear();
            // While this flag is set, the overridden `addRenderableWidget` records content widgets
            // in `rowWidgets`. The finally block clears it, so the save button and page slider
            // added afterwards are never recorded and survive `rebuildRowsOnly`.
            buildingRows = true;
            try {
                buildRows();
                // The preview section gets only 2 slots per page so the preview box takes the rest
                // of the height. Other sections fit as many 28 px slots as possible, at least 3;
                // at height 240 that is (196 − 30) / 28 = 5.
                layoutRows(tab == 3 ? 2 : Math.max(3, (contentBottom - contentTop) / ROW_STEP));
            } finally {
                buildingRows = false;
            }
        } catch (RuntimeException | LinkageError e) {
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.error("[privalin] 构建配置界面内容失败，界面仍会打开但可能缺少部分控件", e);
            }
        }

        // Added after the content build, with `buildingRows` off, so page changes never remove it.
        addRenderableWidget(Button.builder(Component.translatable("screen.privalin.save"), button -> saveAndClose())
            .bounds(MARGIN, height - 28, 130, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.navigation.save.tooltip")))
            .build());

        /* 拖动式分页条，放在右下角；宽度随窗口自适应。 */
        if (pageCount > 1) {
            // The slider's width is kept between 120 and 320 px and the slider is right-aligned.
            // At width 480: 480 − 216 = 264, so it spans x 208 to 472.
            int barWidth = Math.min(320, Math.max(120, width - 16 - 200));
            int barX = width - MARGIN - barWidth;
            // The callback clamps the target page. It then writes the current page's fields back
            // and replaces only the content rows, so the slider being dragged is not recreated in
            // the middle of the drag.
            pageSlider = new CommsPageSlider(barX, height - 28, barWidth, ROW_H, pageCount, page,
                target -> {
                    int clamped = Math.max(0, Math.min(pageCount - 1, target));
                    if (clamped != page) {
                        saveFields(); // 换页前把本页的控件内容读回配置
                        page = clamped;
                        rebuildRowsOnly();
                    }
                });
            addRenderableWidget(pageSlider);
        }
    }

    /** 切换到另一个大分区，从首页开始。 */
    private void openTab(int targetTab) {
        // Reads the edit boxes back before `init` throws them away, and starts the new section on
        // its first page with no preview drag active. `cardLevel` is kept, so the card section
        // reopens at whichever level was last shown.
        saveFields();
        tab = targetTab;
        page = 0;
        dragMode = 0;
        init();
    }

    /** 向前/向后翻当前子页。末尾回到首页，首页回到末尾。 */
    private void changePage(int direction) {
        // Wraps around in both directions: with 3 pages, page 0 and direction −1 give floorMod(−1,
        // 3) = 2. `Math.max(1, …)` avoids a modulus of zero.
        saveFields();
        page = Math.floorMod(page + direction, Math.max(1, pageCount));
        init();
    }

    /** 翻页时只重建内容行，侧栏、保存按钮和分页条保留。 */
    private void rebuildRowsOnly() {
        // Removes only the widgets recorded during the last content build. The sidebar, save
        // button and slider stay in place.
        for (AbstractWidget widget : rowWidgets) {
            removeWidget(widget);
        }
        // Every per-build list is cleared, because its entries refer to the widgets just removed.
        // Stale `live` or `pageResets` entries would otherwise keep acting on the old page.
        rowWidgets.clear();
        fields.clear();
        readers.clear();
        labels.clear();
        groupLines.clear();
        rows.clear();
        live.clear();
        pageResets.clear();
        buildingRows = true;
        try {
            buildRows();
            // Same packing as in `init`. `pageCount` can change here, but the existing slider
            // keeps the page count it was built with.
            layoutRows(tab == 3 ? 2 : Math.max(3, (contentBottom - contentTop) / ROW_STEP));
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("[privalin] 重建分页内容失败（界面仍可用）", e);
        } finally {
            buildingRows = false;
        }
    }

    @Override
    public <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        // Only records widgets while rows are being built. Each placed content widget is recorded
        // so a page change can remove it again.
        T added = super.addRenderableWidget(widget);
        if (buildingRows && added instanceof AbstractWidget w) {
            rowWidgets.add(w);
        }
        return added;
    }

    /** 把行分页放进一屏高度，置页码、放控件。 */
    private void layoutRows(int rowsPerPage) {
        // Greedy packing: rows go on the current page until the next one would exceed
        // `rowsPerPage` slots. With 5 slots per page and rows of 1, 1, 4, 1 slots, the pages are
        // [1, 1] and [4, 1]. A row larger than a whole page still gets a page to itself, because
        // an empty page always accepts it.
        List<List<Row>> grouped = new ArrayList<>();
        List<Row> current = new ArrayList<>();
        int usedSlots = 0;
        for (Row row : rows) {
            // A zero-slot row closes the page. Breaks at the start or several breaks in a row do
            // not create empty pages, because only a non-empty page is closed.
            if (row.slots() == 0) {
                /* 0 格=强制翻页：关掉当前页，后面的行从下一页起。 */
                if (!current.isEmpty()) {
                    grouped.add(current);
                    current = new ArrayList<>();
                    usedSlots = 0;
                }
                continue;
            }
            if (usedSlots + row.slots() > rowsPerPage && !current.isEmpty()) {
                grouped.add(current);
                current = new ArrayList<>();
                usedSlots = 0;
            }
            current.add(row);
            usedSlots += row.slots();
        }
        if (!current.isEmpty()) {
            grouped.add(current);
        }
        // A page index kept from a longer section is pulled back to the last existing page.
        pageCount = Math.max(1, grouped.size());
        page = Math.max(0, Math.min(page, pageCount - 1));

        int y = contentTop;
        // Only rows on the current page run their callbacks, so only they create widgets, labels
        // and reset actions. Rows on other pages cost nothing but the stored closure.
        for (Row row : grouped.get(page)) {
            row.sink().place(contentX, y, contentW);
            y += row.slots() * ROW_STEP;
        }
        // The preview box is placed under the last row of the page and fills the rest of the
        // content height, with a minimum of 40 px.
        if (tab == 3) {
            previewX = contentX;
            previewY = y + 4;
            previewW = contentW;
            previewH = Math.max(40, contentBottom - previewY);
        }
    }

    /** 按当前分区收集所有行。只收集，不摆位置。 */
    private void buildRows() {
        // Section numbers match the indexes in `TABS`. Any number above 7 builds the reset
        // section.
        switch (tab) {
            case 0 -> cardRows();
            case 1 -> chatRows();
            case 2 -> portraitRows();
            case 3 -> previewRows();
            case 4 -> namesRows();
            case 5 -> elementsRows();
            case 6 -> filtersRows();
            case 7 -> dataRows();
            default -> resetRows();
        }
    }

    /** 卡片：第一层选卡与文件操作，第二层是当前卡的功能入口。 */
    private void cardRows() {
        // Level 0 is the card picker and the file actions. The method returns at its end, so the
        // entry buttons below belong to level 1 only.
        if (cardLevel == 0) {
            rowLabel("screen.privalin.cards.select");

            /* 新建/改名的名字草稿直接存到实例字段，跨重建保留。 */
            rowText("screen.privalin.cards.new_name", newCardName, v -> newCardName = v);

            // Switches to level 1 for the current card and starts at the first page.
            addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
                Component.translatable("screen.privalin.cards.edit", CommsConfig.currentCard()),
                button -> {
                    cardLevel = 1;
                    page = 0;
                    init();
                }).bounds(x, y, w, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("screen.privalin.cards.edit.tooltip"))).build()));

            /* 三个文件动作并一行，省一整行给列表。 */
            addRow(1, (x, y, w) -> {
                // Three buttons share the row with two 6 px gaps: for w = 342, bw = 110 and the
                // buttons start at x, x + 116 and x + 232.
                int bw = Math.max(80, (w - 12) / 3);
                String[] keys = {"open_cards", "new_card", "delete_card"};
                for (int i = 0; i < keys.length; i++) {
                    int index = i;
                    String key = "screen.privalin.cards." + keys[i];
                    addRenderableWidget(Button.builder(Component.translatable(key), b -> {
                        String name;
                        if (index == 0) {
                            if (!openFolder(PlayerCards.dir())) notify("screen.privalin.open_dir.failed");
                        } else if (index == 1) {
                            // A new card is a copy of the current one under the trimmed draft
                            // name. An empty or taken name only shows a message. On success the
                            // copy becomes the active card and the draft is cleared.
                            name = newCardName == null ? "" : newCardName.trim();
                            if (name.isEmpty()) { notify("screen.privalin.cards.need_name"); }
                            else if (PlayerCards.exists(name)) { notify("screen.privalin.cards.name_taken"); }
                            else { PlayerCards.copyCard(CommsConfig.currentCard(), name); CommsConfig.selectCard(name); newCardName = ""; notify("screen.privalin.cards.created"); }
                        } else {
                            // When `delete` reports failure the message says the default card
                            // can't be deleted. Otherwise the selection moves to `_default`.
                            if (!PlayerCards.delete(CommsConfig.activeCard.get())) notify("screen.privalin.cards.cant_delete_default");
                            else { CommsConfig.selectCard("_default"); notify("screen.privalin.cards.deleted"); }
                        }
                        // Every file action ends in a rebuild, so the card lists and ▶ markers
                        // match the new state.
                        init();
                    }).bounds(x + i * (bw + 6), y, bw, ROW_H)
                        .tooltip(Tooltip.create(Component.translatable(key + ".tooltip")))
                        .build());
                }
            });

            /* 改名 / 导出当前卡片。 */
            addRow(1, (x, y, w) -> {
                // Two buttons with one 6 px gap, each at least 80 px wide.
                int bw = Math.max(80, (w - 6) / 2);
                String[] keys = {"rename_card", "export_card"};
                for (int i = 0; i < keys.length; i++) {
                    int index = i;
                    String key = "screen.privalin.cards." + keys[i];
                    addRenderableWidget(Button.builder(Component.translatable(key), b -> {
                        // The trimmed draft is read once for both buttons. Renaming needs a
                        // non-empty name, and the new name becomes the selected card.
                        String name = newCardName == null ? "" : newCardName.trim();
                        if (index == 0) {
                            if (name.isEmpty()) { notify("screen.privalin.cards.need_name"); }
                            else if (PlayerCards.rename(CommsConfig.currentCard(), name)) {
                                CommsConfig.selectCard(name); newCardName = ""; notify("screen.privalin.cards.renamed");
                            } else notify("screen.privalin.cards.rename_failed");
                        } else if (index == 1) {
                            // A null result means the export failed. Otherwise the message
                            // includes the written path.
                            Path out = PlayerCards.exportTo(CommsConfig.currentCard(), null);
                            notify(out == null ? "screen.privalin.cards.export_failed"
                                : Component.translatable("screen.privalin.cards.exported", out.toString()).getString());
                        } else {
                            int[] counts = PlayerCards.importFrom(null);
                            notify(counts[0] == 0 && counts[1] == 0 ? "screen.privalin.cards.import_none"
                                : Component.translatable("screen.privalin.cards.imported", counts[0], counts[1]).getString());
                        }
                        init();
                    }).bounds(x + i * (bw + 6), y, bw, ROW_H)
                        .tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build());
                }
            });
            /* 导入：从导出文件夹的列表里挑一个打包拷进本地卡库。 */
            rowLabel("screen.privalin.cards.import_hint");
            /* 列表占 4 格，高 110。 */
            addRow(4, (x, y, w) -> {
                // The list is recreated each time the row is placed, and the field is pointed at
                // the new instance so the import button reads the list that is on screen.
                FilePickList list = new FilePickList(x, y, w, 110);
                list.refresh(PlayerCards.exportDir());
                cardImportList = list;
                addRenderableWidget(list);
            });
            addRow(1, (x, y, w) -> {
                int bw = Math.max(80, (w - 6) / 2);
                addRenderableWidget(Button.builder(Component.translatable("screen.privalin.cards.import_selected"), b -> {
                    // `chosen` is null when no list is placed yet or nothing is picked, which
                    // leads to the "pick first" message.
                    String chosen = cardImportList == null ? null : cardImportList.selectedName();
                    if (chosen == null) { notify("screen.privalin.cards.import_pick_first"); }
                    else { notify(PlayerCards.importFile(PlayerCards.exportDir().resolve(chosen))
                        ? Component.translatable("screen.privalin.cards.imported_one", chosen).getString()
                        : "screen.privalin.cards.import_failed"); init(); }
                }).bounds(x, y, bw, ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("screen.privalin.cards.import_selected.tooltip"))).build());
                // Reloads the list's contents in place without a rebuild, so the current selection
                // state of other widgets is kept.
                addRenderableWidget(Button.builder(Component.translatable("screen.privalin.cards.reload_list"),
                    b -> { if (cardImportList != null) cardImportList.refresh(PlayerCards.exportDir()); notify("screen.privalin.cards.list_reloaded"); })
                    .bounds(x + bw + 6, y, Math.max(80, w - bw - 6), ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("screen.privalin.cards.reload_list.tooltip"))).build());
            });
            /* 默认卡的按钮显示固定译名，不随卡名变。 */
            cardButtonRow("★ " + Component.translatable("screen.privalin.cards.default").getString(),
                "_default", 0xFFFFD27A);
            // Online players each get a card button. Clicking calls `createFromDefault` for that
            // name, selects it and rebuilds.
            List<String> online = PlayerCards.onlinePlayerNames();
            if (!online.isEmpty()) {
                rowLabel("screen.privalin.cards.online");
                // Names are laid out three per row. With 7 names the rows start at 0, 3 and 6, and
                // the last row holds one button. `start` is a copy because the loop variable can't
                // be captured.
                for (int row = 0; row < online.size(); row += 3) {
                    int start = row;
                    addRow(1, (x, y, w) -> {
                        int bw = Math.max(64, (w - 12) / 3);
                        for (int i = start; i < Math.min(start + 3, online.size()); i++) {
                            String name = online.get(i);
                            addRenderableWidget(Button.builder(Component.literal((name.equals(CommsConfig.currentCard()) ? "▶ " : "") + name), button -> {
                                PlayerCards.createFromDefault(name);
                                CommsConfig.selectCard(name);
                                notify("screen.privalin.cards.selected");
                                init();
                            }).bounds(x + (i - start) * (bw + 6), y, bw, ROW_H).build());
                        }
                    });
                }
            }
            // The local card library, laid out three per row like the online list. The active card
            // carries the ▶ marker.
            rowLabel("screen.privalin.cards.local");
            List<String> cards = PlayerCards.list();
            for (int row = 0; row < cards.size(); row += 3) {
                int start = row;
                addRow(1, (x, y, w) -> {
                    int bw = Math.max(64, (w - 12) / 3);
                    for (int i = start; i < Math.min(start + 3, cards.size()); i++) {
                        String name = cards.get(i);
                        addRenderableWidget(Button.builder(Component.literal((name.equals(CommsConfig.currentCard()) ? "▶ " : "") + name), button -> {
                            CommsConfig.selectCard(name);
                            notify("screen.privalin.cards.selected");
                            init();
                        }).bounds(x + (i - start) * (bw + 6), y, bw, ROW_H).build());
                    }
                });
            }
            // The auto-select toggle is the last row of level 0.
            rowToggle("config.privalin.cards.auto", CommsConfig.autoCardByPlayer);
            return;
        }

        // Level 1: a back button, then one entry per card function.
        rowLabel("screen.privalin.cards.functions");
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.cards.back"),
            button -> {
                cardLevel = 0;
                init();
            }).bounds(x, y, w, ROW_H).build()));

        // Each entry sets `tab` directly and leaves `cardLevel` at 1, so `cardBackRow` can bring
        // the user back here. The entries are listed in display order, not in section-number
        // order.
        cardFunctionRow("screen.privalin.portrait", 2);
        cardFunctionRow("screen.privalin.preview", 3);
        cardFunctionRow("screen.privalin.elements", 5);
        cardFunctionRow("screen.privalin.names", 4);
        cardFunctionRow("screen.privalin.filters.mask_grade", 6);
    }

    /** 放一行切卡按钮：点了就选中该卡并刷新界面。 */
    private void cardButtonRow(String label, String cardName, int color) {
        // Selects the named card and rebuilds so every ▶ marker moves.
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.literal(label), button -> {
            CommsConfig.selectCard(cardName);
            notify("screen.privalin.cards.selected");
            init();
        }).bounds(x, y, w, ROW_H).build()));
    }

    /** 放一个功能入口按钮：点了跳到对应分区。 */
    private void cardFunctionRow(String key, int targetTab) {
        // Jumps to the target section on its first page. It does not call `saveFields`, but text
        // boxes already write through their responders.
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable(key), button -> {
            tab = targetTab;
            page = 0;
            init();
        }).bounds(x, y, w, ROW_H).build()));
    }

    /** 功能子页上的"返回本卡"钮：回到卡片分区的功能入口。 */
    private void cardBackRow() {
        // Returns to the card section at level 1 (the function entries), not to the card picker.
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.cards.back_to", CommsConfig.currentCard()),
            button -> {
                tab = 0;
                cardLevel = 1;
                page = 0;
                init();
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("screen.privalin.cards.back_to.tooltip"))).build()));
    }

    /** 聊天子页。 */
    private void chatRows() {
        // Every card sub-section starts with the back row and the reset row, so both sit at the
        // top of the first page.
        cardBackRow();
        rowResetButtons(CommsConfig.Section.CHAT);
        rowToggle("config.privalin.chat.enabled", CommsConfig.hudEnabled);
        rowToggle("config.privalin.chat.vanilla_player", CommsConfig.vanillaPlayerChat);
        rowToggle("config.privalin.chat.vanilla_other", CommsConfig.vanillaOtherMessages);
        // Line counts use sliders from 0 to 30 with no unit suffix.
        rowSliderInt("config.privalin.chat.visible_lines", 0, 30, true, "", false, CommsConfig.chatVisibleLines);
        rowSliderInt("config.privalin.chat.screen_lines", 0, 30, true, "", false, CommsConfig.chatScreenLines);
        rowToggle("config.privalin.debug.timing", CommsConfig.debugTiming);
        rowSliderInt("config.privalin.chat.width", 120, 900, true, "", false, CommsConfig.boxWidth);
        rowSliderInt("config.privalin.chat.max_lines", 1, 12, true, "", false, CommsConfig.maxLines);
        rowSliderInt("config.privalin.chat.x", -400, 400, true, "", false, CommsConfig.centerXOffset);
        rowSliderInt("config.privalin.chat.y", 0, 400, true, "", false, CommsConfig.topYOffset);
        // Stored as 0–1 but shown as 0–100 through `rowSliderPercent`.
        rowSliderPercent("config.privalin.chat.alpha", 0, 100, true, "", true, CommsConfig.backgroundAlpha);
        rowColor("config.privalin.chat.background", CommsConfig.chatBackgroundColor);
        rowColor("config.privalin.chat.name_color", CommsConfig.chatNameColor);
        rowSliderInt("config.privalin.chat.right_gap", 0, 240, true, " px", false, CommsConfig.chatRightGap);
        rowSliderInt("config.privalin.chat.left_margin", 0, 240, true, " px", false, CommsConfig.chatLeftMargin);
        rowSliderInt("config.privalin.chat.name_max_width", 20, 400, true, " px", false, CommsConfig.chatNameMaxWidth);
        rowSliderInt("config.privalin.chat.symbol_padding", 0, 16, true, " px", false, CommsConfig.chatSymbolPadding);
        rowColor("config.privalin.chat.symbol_color", CommsConfig.chatSymbolColor);
        rowSliderInt("config.privalin.chat.padding_x", 0, 8, true, "", false, CommsConfig.chatPaddingX);
        rowSliderInt("config.privalin.chat.padding_y", 0, 8, true, "", false, CommsConfig.chatPaddingY);
        rowToggle("config.privalin.chat.border", CommsConfig.chatBorderEnabled);
        rowColor("config.privalin.chat.border_color", CommsConfig.chatBorderColor);
        rowSliderInt("config.privalin.chat.border_thickness", 0, 2, true, "", false, CommsConfig.chatBorderThickness);
        // Hold time uses a double slider, so fractional seconds are allowed. Its floor and ceiling
        // follow.
        rowSliderDouble("config.privalin.chat.hold", 1, 60, true, " 秒", false, CommsConfig.lineHoldSeconds);
        /* 停留时长的下限与上限。 */
        rowSliderDouble("config.privalin.chat.hold_min", 0.0, 5.0, true, " 秒", false, CommsConfig.holdMinSeconds);
        rowSliderDouble("config.privalin.chat.hold_max", 1.0, 15.0, true, " 秒", false, CommsConfig.holdMaxSeconds);
        rowToggle("config.privalin.chat.blip", CommsConfig.blipEnabled);
        /* 出现音预设，每行三个。 */
        rowLabel("screen.privalin.sound.appear_preset");
        // Appear-sound presets, three per row. Picking one saves at once and rebuilds so the ▶
        // marker moves to it.
        for (int i = 0; i < CommsSoundSynth.APPEAR_PRESETS.length; i += 3) {
            int start = i;
            addRow(1, (x, y, w) -> {
                int bw = Math.max(48, (w - 12) / 3);
                for (int k = start; k < Math.min(start + 3, CommsSoundSynth.APPEAR_PRESETS.length); k++) {
                    String preset = CommsSoundSynth.APPEAR_PRESETS[k];
                    boolean selected = preset.equals(CommsConfig.newSoundPreset.get());
                    addRenderableWidget(Button.builder(Component.literal((selected ? "▶ " : "")
                        + Component.translatable("config.privalin.sound.preset." + preset).getString()), button -> {
                            CommsConfig.newSoundPreset.set(preset);
                            /* 选预设即落盘。 */
                            CommsConfig.save();
                            init(); // 重建行以更新 ▶
                        }).bounds(x + (k - start) * (bw + 6), y, bw, ROW_H).build());
                }
            });
        }
        /* 出现音微调。 */
        rowSliderInt("config.privalin.sound.new_volume", 0, 200, true, "", true, CommsConfig.newSoundVolume);
        // Pitch and speed sliders; the `true` flag shows their raw numbers.
        rowSliderInt("config.privalin.sound.new_pitch", 50, 200, true, "", true, CommsConfig.newSoundPitch);
        rowSliderInt("config.privalin.sound.new_speed", 25, 400, true, "", true, CommsConfig.newSoundSpeed);
        rowSliderInt("config.privalin.sound.new_fade_in", 0, 200, true, " ms", false, CommsConfig.newSoundFadeIn);
        rowSliderInt("config.privalin.sound.new_fade_out", 0, 400, true, " ms", false, CommsConfig.newSoundFadeOut);

        /* 消失音：开关独立于出现音。 */
        rowToggle("config.privalin.chat.gone_sound", CommsConfig.goneSoundEnabled);
        // Gone-sound presets use the same three-per-row layout and save immediately when picked.
        rowLabel("screen.privalin.sound.gone_preset");
        for (int i = 0; i < CommsSoundSynth.GONE_PRESETS.length; i += 3) {
            int start = i;
            addRow(1, (x, y, w) -> {
                int bw = Math.max(48, (w - 12) / 3);
                for (int k = start; k < Math.min(start + 3, CommsSoundSynth.GONE_PRESETS.length); k++) {
                    String preset = CommsSoundSynth.GONE_PRESETS[k];
                    boolean selected = preset.equals(CommsConfig.goneSoundPreset.get());
                    addRenderableWidget(Button.builder(Component.literal((selected ? "▶ " : "")
                        + Component.translatable("config.privalin.sound.preset." + preset).getString()), button -> {
                            CommsConfig.goneSoundPreset.set(preset);
                            /* 同样即时落盘。 */
                            CommsConfig.save();
                            init();
                        }).bounds(x + (k - start) * (bw + 6), y, bw, ROW_H).build());
                }
            });
        }
        // Tuning sliders for the gone sound, mirroring the appear-sound ones.
        rowSliderInt("config.privalin.sound.gone_volume", 0, 200, true, "", true, CommsConfig.goneSoundVolume);
        rowSliderInt("config.privalin.sound.gone_pitch", 50, 200, true, "", true, CommsConfig.goneSoundPitch);
        rowSliderInt("config.privalin.sound.gone_speed", 25, 400, true, "", true, CommsConfig.goneSoundSpeed);
        rowSliderInt("config.privalin.sound.gone_fade_in", 0, 200, true, " ms", false, CommsConfig.goneSoundFadeIn);
        rowSliderInt("config.privalin.sound.gone_fade_out", 0, 400, true, " ms", false, CommsConfig.goneSoundFadeOut);

        /* 总音量。 */
        rowSliderPercent("config.privalin.chat.volume", 0.0, 100.0, true, "", true, CommsConfig.soundVolume);
        /* 试听。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.chat.test_sound"),
            button -> {
                // Plays the test sounds and only shows a message; no config is written.
                CommsState.playTestSounds();
                notify("screen.privalin.chat.test_sound.done");
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.chat.test_sound.tooltip"))).build()));
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.chat.open_sound_dir"),
            button -> {
                // A message appears only when opening the folder fails.
                if (!openFolder(CustomSounds.soundDir())) notify("screen.privalin.open_dir.failed");
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.chat.open_sound_dir.tooltip"))).build()));
        rowLabel("screen.privalin.chat.sound_hint");
    }

    /** 立绘子页：按分组排列，分组之间强制翻页。 */
    private void portraitRows() {
        // Page breaks split the portrait settings into groups, so each group starts at the top of
        // its own page.
        cardBackRow();
        rowResetButtons(CommsConfig.Section.PORTRAIT);
        /* ── 皮肤 */
        rowGroupLabel("screen.privalin.group.skin");
        rowToggle("config.privalin.portrait.enabled", CommsConfig.portraitEnabled);
        rowToggle("config.privalin.portrait.always_visible", CommsConfig.portraitAlwaysVisible);
        rowToggle("config.privalin.portrait.follow_chat", CommsConfig.portraitFollowChat);

        rowGroupLabel("screen.privalin.group.skin_shape");
        rowToggle("config.privalin.portrait.outer_layer", CommsConfig.portraitOuterLayer);
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(photoModeText(), button -> {
            // Cycles through the five photo modes: 4 wraps to 0. Only the button label is updated;
            // the value is written to disk later by `saveFields` or another save.
            int next = (CommsConfig.portraitPhotoMode.get() + 1) % 5;
            CommsConfig.portraitPhotoMode.set(next);
            button.setMessage(photoModeText());
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.photo_mode.tooltip"))).build()));
        rowSliderInt("config.privalin.portrait.photo_height", 30, 90, true, "", true, CommsConfig.portraitPhotoHeight);
        rowToggle("config.privalin.portrait.photo_divider", CommsConfig.portraitPhotoDivider);
        rowSliderInt("config.privalin.portrait.bust_scale", 40, 150, true, "", true, CommsConfig.portraitBustScale);
        rowSliderInt("config.privalin.portrait.skin_offset_x", -120, 120, true, " px", false, CommsConfig.skinOffsetX);
        rowSliderInt("config.privalin.portrait.skin_offset_y", -120, 120, true, " px", false, CommsConfig.skinOffsetY);
        /* 重新加载皮肤。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.portrait.reload_skin"),
            button -> {
                // The rebuild is needed because the status row's text is computed once, when the
                // rows are built.
                CommsState.refreshPortrait(Minecraft.getInstance());
                notify("screen.privalin.portrait.reload_skin.done");
                init(); // 刷新下面的贴图状态行
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.reload_skin.tooltip"))).build()));
        /* 当前贴图诊断行。 */
        rowStatus(skinStatusText());
        /* 清掉立绘、滤镜、死亡图与调色的缓存后重新加载。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.portrait.reload_render"),
            button -> {
                // Clears the file, filter, death-image and colour-grade caches and the HUD render
                // cache, then refreshes the portrait so the next frame reloads everything.
                PortraitFiles.clearCache();
                PortraitFilters.clearCache();
                DeathPortraits.clearCache();
                PortraitGrade.invalidate();
                CommsHud.clearRenderCache();
                CommsState.refreshPortrait(Minecraft.getInstance());
                notify("screen.privalin.portrait.reload_render.done");
                init();
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.reload_render.tooltip"))).build()));
        // Ends the skin group's page.
        rowPageBreak();

        /* ── 立绘来源：皮肤或自定义图片。 */
        rowGroupLabel("screen.privalin.group.art");
        // The two source buttons act as one choice: the active one carries ▶, and a click saves
        // and rebuilds.
        addRow(1, (x, y, w) -> {
            int bw = Math.max(80, (w - 6) / 2);
            String[] keys = {"screen.privalin.portrait.mode_skin", "screen.privalin.portrait.mode_image"};
            for (int i = 0; i < 2; i++) {
                boolean image = i == 1;
                boolean selected = CommsConfig.portraitUseImage.get() == image;
                addRenderableWidget(Button.builder(Component.literal((selected ? "▶ " : "")
                    + Component.translatable(keys[i]).getString()), button -> {
                    CommsConfig.portraitUseImage.set(image);
                    CommsConfig.save();
                    init();
                }).bounds(x + i * (bw + 6), y, bw, ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.mode.tooltip",
                        PortraitFiles.portraitDir().toAbsolutePath().toString()))).build());
            }
        });
        rowSliderInt("config.privalin.portrait.image_scale", 10, 400, true, "", true, CommsConfig.portraitImageScale);
        rowSliderInt("config.privalin.portrait.image_offset_x", -200, 200, true, "", false, CommsConfig.portraitImageOffsetX);
        rowSliderInt("config.privalin.portrait.image_offset_y", -200, 200, true, "", false, CommsConfig.portraitImageOffsetY);
        rowLabel("screen.privalin.portrait.image_hint");
        /* 重新扫描 portraits 文件夹。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.portrait.rescan"),
            button -> {
                PortraitFiles.rescan();
                notify("screen.privalin.portrait.rescanned");
                init();
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.rescan.tooltip"))).build()));
        /* 候选立绘每行 3 个，选中 ▶ 高亮并自动切到自定义模式。 */
        List<String> imageFiles = PortraitFiles.userFiles();
        // Image files, three per row. Picking one also switches the source to image mode.
        for (int row = 0; row < imageFiles.size(); row += 3) {
            int start = row;
            addRow(1, (x, y, w) -> {
                int bw = Math.max(48, (w - 12) / 3);
                for (int i = start; i < Math.min(start + 3, imageFiles.size()); i++) {
                    String name = imageFiles.get(i);
                    addRenderableWidget(Button.builder(Component.literal((name.equals(CommsConfig.portraitImageName.get()) ? "▶ " : "") + name), button -> {
                        CommsConfig.portraitImageName.set(name);
                        CommsConfig.portraitUseImage.set(true);
                        CommsConfig.save();
                        init();
                    }).bounds(x + (i - start) * (bw + 6), y, bw, ROW_H)
                        .build());
                }
            });
        }
        // Without image files a hint row takes the place of the buttons.
        if (imageFiles.isEmpty()) {
            rowLabel("screen.privalin.portrait.image_empty");
        }
        /* 一键打开 portraits 文件夹。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.portrait.open_dir"),
            button -> {
                // A message appears only when opening the folder fails.
                if (!openFolder(PortraitFiles.portraitDir())) notify("screen.privalin.open_dir.failed");
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.open_dir.tooltip"))).build()));
        rowLabel("screen.privalin.portrait.image_hint2");
        rowPageBreak();

        /* ── 面板：底板、面板与边框。 */
        rowGroupLabel("screen.privalin.group.panel");
        // Backdrop, panel and border settings share one page with the effect group below.
        rowToggle("config.privalin.portrait.backdrop", CommsConfig.portraitBackdropEnabled);
        rowColor("config.privalin.portrait.backdrop_color", CommsConfig.portraitBackdropColor);
        rowSliderInt("config.privalin.portrait.backdrop_alpha", 0, 100, true, "", true, CommsConfig.portraitBackdropAlpha);
        rowSliderInt("config.privalin.portrait.backdrop_padding", 0, 16, true, "", false, CommsConfig.portraitBackdropPadding);
        rowColor("config.privalin.portrait.panel_color", CommsConfig.portraitPanelColor);
        rowSliderInt("config.privalin.portrait.panel_alpha", 0, 100, true, "", true, CommsConfig.portraitPanelAlpha);
        rowColor("config.privalin.portrait.border_color", CommsConfig.portraitBorderColor);
        rowSliderInt("config.privalin.portrait.border_thickness", 0, 2, true, "", false, CommsConfig.portraitBorderThickness);

        /* ── 效果：不透明度、亮度与染色。 */
        rowGroupLabel("screen.privalin.group.effect");
        rowSliderInt("config.privalin.portrait.opacity", 0, 100, true, "", true, CommsConfig.portraitOpacity);
        rowSliderInt("config.privalin.portrait.brightness", 30, 100, true, "", true, CommsConfig.portraitBrightness);
        rowColor("config.privalin.portrait.tint", CommsConfig.portraitTint);
        rowPageBreak();

        /* ── 死亡覆盖 */
        rowGroupLabel("screen.privalin.group.death");
        rowToggle("config.privalin.portrait.death_overlay", CommsConfig.deathOverlayEnabled);
        addRow(1, (x, y, w) -> {
            /* 两钮互斥：内置预设 / 不用预设。 */
            int bw = Math.max(80, (w - 6) / 2);
            // The first button is active only when the preset is exactly "builtin:no_signal". Any
            // other stored value, including an empty one, marks the second button.
            boolean noSignal = "builtin:no_signal".equals(CommsConfig.deathPreset.get());
            addRenderableWidget(Button.builder(Component.literal((noSignal ? "▶ " : "")
                + Component.translatable("screen.privalin.portrait.death_preset").getString()), button -> {
                CommsConfig.deathPreset.set("builtin:no_signal");
                CommsConfig.save(); // 选预设即落盘
                init();
            }).bounds(x, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.death_preset.tooltip"))).build());
            addRenderableWidget(Button.builder(Component.literal((noSignal ? "" : "▶ ")
                + Component.translatable("screen.privalin.portrait.death_no_preset").getString()), button -> {
                // An empty preset string means no built-in death image.
                CommsConfig.deathPreset.set("");
                CommsConfig.save();
                init();
            }).bounds(x + bw + 6, y, Math.max(80, w - bw - 6), ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.death_no_preset.tooltip"))).build());
        });
        /* 死亡图尺寸/位置。 */
        rowSliderInt("config.privalin.portrait.death_max_size", 64, 1024, true, " px", false, CommsConfig.deathImageMaxSize);
        rowSliderInt("config.privalin.portrait.death_scale", 20, 400, true, " %", false, CommsConfig.deathImageScale);
        rowSliderInt("config.privalin.portrait.death_offset_x", -200, 200, true, " px", false, CommsConfig.deathImageOffsetX);
        rowSliderInt("config.privalin.portrait.death_offset_y", -200, 200, true, " px", false, CommsConfig.deathImageOffsetY);
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.portrait.open_deaths"),
            button -> {
                // Opens the death-image folder, creating it first.
                if (!openFolder(DeathPortraits.deathsDir())) notify("screen.privalin.open_dir.failed");
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.portrait.open_deaths.tooltip"))).build()));
        rowLabel("screen.privalin.portrait.death_hint");
        rowPageBreak();

        /* ── 布局：尺寸、缩放与位置。 */
        rowGroupLabel("screen.privalin.group.layout");
        // Width and height of the portrait in pixels.
        rowSliderInt("config.privalin.portrait.width", 80, 300, true, "", false, CommsConfig.portraitWidth);
        rowSliderInt("config.privalin.portrait.height", 90, 340, true, "", false, CommsConfig.portraitHeight);
        // Scale slider with non-integer steps, shown with a × suffix.
        rowSliderDouble("config.privalin.portrait.scale", 0.15, 2.0, false, " ×", false, CommsConfig.portraitScale);
        /* 位置用锚点（0..1 比例），X/Y 微调是固定偏移。 */
        rowSliderPercent("config.privalin.portrait.ratio_x", 0, 100, true, "", true, CommsConfig.portraitXRatio);
        rowSliderPercent("config.privalin.portrait.ratio_y", 0, 100, true, "", true, CommsConfig.portraitYRatio);
        rowSliderInt("config.privalin.portrait.offset_x", -300, 300, true, "", false, CommsConfig.portraitXOffset);
        // Offsets are added to the anchor position chosen by the ratios above.
        rowSliderInt("config.privalin.portrait.offset_y", -300, 300, true, "", false, CommsConfig.portraitYOffset);
    }

    /** 预览子页。 */
    private void previewRows() {
        // Keeps the HUD in preview mode from the first build of this section. Only `onClose` turns
        // it off.
        CommsHud.setPreviewForced(true);
        cardBackRow();
        rowResetButtons(CommsConfig.Section.PREVIEW);
        // Drag targets: 0 turns dragging off, 1 drags the chat box and portrait, 2 drags text
        // elements, 3 drags both. `mouseClicked` checks exactly these values.
        addRow(1, (x, y, w) -> {
            String[] keys = {
                "screen.privalin.preview.drag_off",
                "screen.privalin.preview.drag_card",
                "screen.privalin.preview.drag_text",
                "screen.privalin.preview.drag_all"
            };
            // Four buttons with three 6 px gaps, each at least 48 px wide.
            int bw = Math.max(48, (w - 18) / 4);
            for (int i = 0; i < keys.length; i++) {
                final int target = i;
                addRenderableWidget(Button.builder(Component.literal((CommsConfig.previewDragTarget.get() == i ? "▶ " : "")
                        + Component.translatable(keys[i]).getString()), button -> {
                            CommsConfig.previewDragTarget.set(target);
                            CommsConfig.save();
                            init();
                        }).bounds(x + i * (bw + 6), y, bw, ROW_H)
                        .tooltip(Tooltip.create(Component.translatable("config.privalin.preview.drag.tooltip")))
                        .build());
            }
        });

        rowLabel("config.privalin.preview.hint");
        /* 一键锚点：把头像锚到四角或中心，并清零偏移。 */
        addRow(1, (x, y, w) -> {
            String[] names = {"config.privalin.preview.anchor_tl", "config.privalin.preview.anchor_tr",
                "config.privalin.preview.anchor_bl", "config.privalin.preview.anchor_br", "config.privalin.preview.anchor_center"};
            // Anchor ratios in the same order as the labels: top-left, top-right, bottom-left,
            // bottom-right, centre.
            double[][] ratios = {{0.0, 0.0}, {1.0, 0.0}, {0.0, 1.0}, {1.0, 1.0}, {0.5, 0.5}};
            // Five buttons with four 6 px gaps, each at least 40 px wide.
            int bw = Math.max(40, (w - 24) / 5);
            for (int i = 0; i < names.length; i++) {
                double rx = ratios[i][0], ry = ratios[i][1];
                addRenderableWidget(Button.builder(Component.translatable(names[i]), button -> {
                    // Sets both ratios and zeroes both offsets without saving; the values reach
                    // disk at the next save.
                    CommsConfig.portraitXRatio.set(rx);
                    CommsConfig.portraitYRatio.set(ry);
                    CommsConfig.portraitXOffset.set(0);
                    CommsConfig.portraitYOffset.set(0);
                    init();
                }).bounds(x + i * (bw + 6), y, bw, ROW_H).build());
            }
        });
    }

    /** 名字颜色：在线玩家一键添加，下方编辑选中的条目。 */
    private void namesRows() {
        // Name colours: top action row, online-player shortcuts, the entry list, then editors for
        // the selected entry.
        cardBackRow();
        rowResetButtons(CommsConfig.Section.NAMES);
        addRow(1, (x, y, w) -> {
            int bw = Math.max(50, (w - 12) / 3);
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.names.copy"), button -> {
                // Copying appends a clone of the selected entry and selects the clone. Nothing
                // happens when the list is empty.
                if (!CommsConfig.nameColors.isEmpty()) {
                    CommsConfig.NameColor source = CommsConfig.nameColors.get(clampIndex(selectedName, CommsConfig.nameColors.size()));
                    CommsConfig.nameColors.add(new CommsConfig.NameColor(source.uuid, source.name, source.color, source.note));
                    selectedName = CommsConfig.nameColors.size() - 1;
                    CommsConfig.save();
                    init();
                }
            }).bounds(x, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.names.copy.tooltip"))).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.names.delete"), button -> {
                if (!CommsConfig.nameColors.isEmpty()) {
                    // Removes the selected entry and moves the selection up one, stopping at 0.
                    CommsConfig.nameColors.remove(clampIndex(selectedName, CommsConfig.nameColors.size()));
                    selectedName = Math.max(0, selectedName - 1);
                    CommsConfig.save();
                    init();
                }
            }).bounds(x + bw + 6, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.names.delete.tooltip"))).build());
            // Clearing empties the list and resets the selection to the first slot.
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.names.clear"), button -> {
                CommsConfig.nameColors.clear();
                selectedName = 0;
                CommsConfig.save();
                notify("screen.privalin.names.cleared");
                init();
            }).bounds(x + 2 * (bw + 6), y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.names.clear.tooltip"))).build());
        });

        // One row per online player; the caption changes when nobody is online.
        List<PlayerRef> players = onlinePlayers();
        rowLabel(players.isEmpty() ? "config.privalin.names.online_empty" : "config.privalin.names.online_hint");
        for (PlayerRef player : players) {
            addRow(1, (x, y, w) -> {
                Button button = Button.builder(Component.empty(), b -> pickPlayer(player))
                    .bounds(x, y, w, ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("config.privalin.names.tab.tooltip")))
                    .build();
                addRenderableWidget(button);
                // Button text is recomputed every frame, so "configured" or "add" follows entries
                // added since the last rebuild.
                live.add(() -> button.setMessage(playerTabText(player)));
            });
        }
        if (!CommsConfig.nameColors.isEmpty()) {
            rowLabel("config.privalin.names.list_hint");
        }
        for (int i = 0; i < CommsConfig.nameColors.size(); i++) {
            int index = i;
            // Clicking an entry first writes the detail boxes back to the entry they are bound to,
            // and only then switches selection.
            addRow(1, (x, y, w) -> {
                Button button = Button.builder(Component.empty(), b -> {
                        saveFields();
                        selectedName = index;
                        init();
                    })
                    .bounds(x, y, w, ROW_H)
                    .build();
                addRenderableWidget(button);
                // The bounds check skips the refresh when the list shrank before the next rebuild.
                live.add(() -> {
                    if (index < CommsConfig.nameColors.size()) {
                        CommsConfig.NameColor entry = CommsConfig.nameColors.get(index);
                        button.setMessage(listText(index, entry.name, entry.color));
                    }
                });
            });
        }
        if (CommsConfig.nameColors.isEmpty()) {
            rowLabel("screen.privalin.names.empty");
            return;
        }
        // The detail editors are bound to this entry object, and their setters change it directly.
        CommsConfig.NameColor color = CommsConfig.nameColors.get(clampIndex(selectedName, CommsConfig.nameColors.size()));
        rowText("config.privalin.names.player", color.name, v -> color.name = v);
        rowText("config.privalin.names.uuid", color.uuid, v -> color.uuid = v);
        rowText("config.privalin.names.note", color.note, v -> color.note = v);
        rowColorValue("config.privalin.names.color", () -> color.color, value -> color.color = value);
    }

    /**
     * Prefers the connection's player list and falls back to the loaded world's players. Entries
     * without an id or name are skipped, and the result is sorted by name ignoring case.
     */
    private List<PlayerRef> onlinePlayers() {
        Minecraft client = Minecraft.getInstance();
        List<PlayerRef> players = new ArrayList<>();
        if (client == null) {
            return players;
        }
        if (client.getConnection() != null) {
            for (PlayerInfo player : client.getConnection().getOnlinePlayers()) {
                GameProfile profile = player.getProfile();
                if (profile != null && profile.getId() != null && profile.getName() != null) {
                    players.add(new PlayerRef(profile.getId(), profile.getName()));
                }
            }
        } else if (client.level != null) {
            for (AbstractClientPlayer player : client.level.players()) {
                players.add(new PlayerRef(player.getUUID(), player.getGameProfile().getName()));
            }
        }
        players.sort((left, right) -> left.name().compareToIgnoreCase(right.name()));
        return players;
    }

    /**
     * Reuses an existing entry for the player if `findEntry` finds one. Otherwise it appends an
     * entry coloured from the palette in turn: with 9 entries the new one gets `PALETTE[9 % 8]`,
     * the second colour.
     */
    private void pickPlayer(PlayerRef player) {
        saveFields();
        int index = findEntry(player);
        if (index < 0) {
            int color = PALETTE[CommsConfig.nameColors.size() % PALETTE.length];
            CommsConfig.nameColors.add(new CommsConfig.NameColor(player.uuid().toString(), player.name(), color, ""));
            index = CommsConfig.nameColors.size() - 1;
        }
        selectedName = index;
        CommsConfig.save();
        init();
    }

    /** 优先按 UUID 匹配；没有 UUID 时退回同名匹配。 */
    private int findEntry(PlayerRef player) {
        // First pass: UUID match ignoring case, skipping entries whose UUID is null or blank. The
        // name pass runs only if no UUID matched.
        for (int i = 0; i < CommsConfig.nameColors.size(); i++) {
            CommsConfig.NameColor entry = CommsConfig.nameColors.get(i);
            if (entry.uuid != null && !entry.uuid.isBlank() && entry.uuid.equalsIgnoreCase(player.uuid().toString())) {
                return i;
            }
        }
        for (int i = 0; i < CommsConfig.nameColors.size(); i++) {
            CommsConfig.NameColor entry = CommsConfig.nameColors.get(i);
            if (entry.name != null && entry.name.equalsIgnoreCase(player.name())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends "configured" or "add" after the name, depending on whether `findEntry` finds a
     * matching entry.
     */
    private Component playerTabText(PlayerRef player) {
        boolean configured = findEntry(player) >= 0;
        Component status = Component.translatable(configured
            ? "config.privalin.names.tab.configured" : "config.privalin.names.tab.add");
        return Component.literal(player.name() + "   ").append(status);
    }

    /**
     * Player identity as gathered by `onlinePlayers`.
     */
    private record PlayerRef(UUID uuid, String name) {}

    /** 当前滤镜的效果色，缺省为不透明黑；显示为 8 位十六进制 ARGB。 */
    private Component effectColorText() {
        // `String.format("%08X")` pads the colour to eight hex digits, e.g. 0xFF000000 becomes
        // FF000000.
        int color = CommsConfig.effectColorFor(CommsConfig.filterName.get(), 0xFF000000);
        String hex = String.format("%08X", color);
        return Component.translatable("config.privalin.filter.effect_color").copy()
            .append(Component.literal("：" + hex));
    }

    /** 滤镜、调色与模板。 */
    private void filtersRows() {
        // Filters section: overlay choice, mask colours, filter grading, blend mode, global
        // grading, duotone and templates.
        cardBackRow();
        rowResetButtons(CommsConfig.Section.FILTERS);
        rowLabel("screen.privalin.filters.overlay");
        rowToggle("config.privalin.filter.enabled", CommsConfig.filterEnabled);
        // The empty string comes first and means no filter. Built-in ids follow, then user files,
        // laid out three per row.
        List<String> filterOptions = new ArrayList<>();
        filterOptions.add("");
        filterOptions.addAll(Arrays.asList(PortraitFilters.BUILTIN_IDS));
        filterOptions.addAll(PortraitFilters.userFiles());
        for (int index = 0; index < filterOptions.size(); index += 3) {
            int first = index;
            addRow(1, (x, y, w) -> {
                int bw = Math.max(48, (w - 12) / 3);
                for (int option = first; option < Math.min(first + 3, filterOptions.size()); option++) {
                    String value = filterOptions.get(option);
                    // The empty option shows the "none" label from `filterLabel` and is marked
                    // when no filter is set.
                    addRenderableWidget(Button.builder(Component.literal((value.equals(CommsConfig.filterName.get()) ? "▶ " : "") + filterLabel(value)), button -> {
                        CommsConfig.filterName.set(value);
                        CommsConfig.save();
                        init();
                    }).bounds(x + (option - first) * (bw + 6), y, bw, ROW_H).build());
                }
            });
        }
        rowSliderInt("config.privalin.filter.alpha", 0, 100, true, "", true, CommsConfig.filterAlpha);

        rowGroupLabel("screen.privalin.group.filter_mask");
        rowColor("config.privalin.filter.tint", CommsConfig.filterTint);
        /* 只有内置滤镜才有效果色这一项。 */
        if (CommsConfig.filterName.get() != null && CommsConfig.filterName.get().startsWith("builtin:")) {
            // The button opens the colour screen with this screen as parent. Its callback stores
            // the colour for the current filter, saves, and updates this button's label.
            addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(effectColorText(), button -> {
                Minecraft.getInstance().setScreen(new CommsColorScreen(this, "config.privalin.filter.effect_color",
                    CommsConfig.effectColorFor(CommsConfig.filterName.get(), 0xFF000000), value -> {
                        CommsConfig.setEffectColor(CommsConfig.filterName.get(), value);
                        CommsConfig.save();
                        button.setMessage(effectColorText());
                    }));
            }).bounds(x, y, w, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.filter.effect_color.tooltip"))).build()));
        }

        /* 滤镜的基础调色。 */
        rowGroupLabel("screen.privalin.group.filter_grade");
        // Grading sliders for the selected filter; they register reset actions through
        // `rowSliderInt`.
        rowSliderInt("config.privalin.filter.brightness", 30, 180, true, "", true, CommsConfig.filterBrightness);
        rowSliderInt("config.privalin.filter.contrast", 30, 200, true, "", true, CommsConfig.filterContrast);
        rowSliderInt("config.privalin.filter.saturation", 0, 200, true, "", true, CommsConfig.filterSaturation);
        rowSliderInt("config.privalin.filter.hue", -180, 180, true, "°", false, CommsConfig.filterHue);

        /* 混合模式：四种循环切换，原地刷标签。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(blendText(), button -> {
            // Cycles through the four blend modes: 3 wraps to 0. The label is updated in place.
            CommsConfig.filterBlend.set((CommsConfig.filterBlend.get() + 1) % 4);
            button.setMessage(blendText());
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.filter.blend.tooltip"))).build()));

        /* 重新扫描滤镜文件夹。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.filters.rescan"),
            button -> {
                // Rescans the filter folder and rebuilds so new files appear as options.
                PortraitFilters.rescan();
                notify("screen.privalin.filters.rescanned");
                init();
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.filter.rescan.tooltip",
                PortraitFilters.filtersDir().toAbsolutePath().toString()))).build()));
        // Global grading. These sliders go through `setGrade` without a reset action, so "reset
        // this page" leaves them alone.
        rowLabel("screen.privalin.filters.grade");
        rowToggle("config.privalin.grade.enabled", CommsConfig.gradeEnabled);
        rowSlider("config.privalin.grade.brightness", 30, 180, true, "", true, () -> CommsConfig.gradeBrightness.get(), v -> setGrade(() -> CommsConfig.gradeBrightness.set((int) v)));
        rowSlider("config.privalin.grade.contrast", 30, 200, true, "", true, () -> CommsConfig.gradeContrast.get(), v -> setGrade(() -> CommsConfig.gradeContrast.set((int) v)));
        rowSlider("config.privalin.grade.saturation", 0, 200, true, "", true, () -> CommsConfig.gradeSaturation.get(), v -> setGrade(() -> CommsConfig.gradeSaturation.set((int) v)));
        rowSlider("config.privalin.grade.hue", -180, 180, true, "°", false, () -> CommsConfig.gradeHue.get(), v -> setGrade(() -> CommsConfig.gradeHue.set((int) v)));
        rowToggle("config.privalin.grade.duotone", CommsConfig.duotoneEnabled);
        rowColor("config.privalin.grade.dark", CommsConfig.duotoneDark);
        rowColor("config.privalin.grade.light", CommsConfig.duotoneLight);
        rowSlider("config.privalin.grade.amount", 0, 100, true, "", true, () -> CommsConfig.duotoneAmount.get(), v -> setGrade(() -> CommsConfig.duotoneAmount.set((int) v)));

        /* 模板库：把当前滤镜与调色存成命名模板，一键复用。 */
        rowLabel("screen.privalin.filters.templates");
        /* 模板名草稿存到实例字段，跨重建保留。 */
        rowText("config.privalin.filter.template_name", templateName, v -> templateName = v);
        addRow(1, (x, y, w) -> {
            int bw = Math.max(60, (w - 12) / 2);
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.filters.save"), button -> {
                String name = templateName == null ? "" : templateName.trim();
                // A blank draft becomes "模板 " followed by the next number: with 2 templates it is
                // "模板 3".
                if (name.isEmpty()) name = "模板 " + (CommsConfig.filterTemplates.size() + 1);
                String chosen = name;
                // Any template with the same name, ignoring case, is dropped before the new
                // capture is added, so saving under an existing name replaces it.
                CommsConfig.filterTemplates.removeIf(t -> t.name != null && t.name.equalsIgnoreCase(chosen)); // 同名覆盖
                CommsConfig.filterTemplates.add(CommsConfig.captureTemplate(chosen));
                templateName = chosen;
                CommsConfig.save();
                notify("screen.privalin.filters.saved");
                init();
            }).bounds(x, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.filter.save.tooltip"))).build());
            // Deletes every template whose name matches the trimmed draft, ignoring case.
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.filters.delete"), button -> {
                String name = templateName == null ? "" : templateName.trim();
                CommsConfig.filterTemplates.removeIf(t -> t.name != null && t.name.equalsIgnoreCase(name));
                CommsConfig.save();
                notify("screen.privalin.filters.deleted");
                init();
            }).bounds(x + bw + 6, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.filter.delete.tooltip"))).build());
        });
        // One button per template showing its name and filter. Clicking applies it and copies its
        // name into the draft.
        for (int i = 0; i < CommsConfig.filterTemplates.size(); i++) {
            CommsConfig.FilterTemplate template = CommsConfig.filterTemplates.get(i);
            addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.literal(template.name + "  ·  " + filterLabel(template.filterName)), button -> {
                templateName = template.name;
                CommsConfig.applyTemplate(template);
                notify("screen.privalin.filters.applied");
                init();
            }).bounds(x, y, w, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.filter.template.tooltip"))).build()));
        }
        if (CommsConfig.filterTemplates.isEmpty()) {
            rowLabel("screen.privalin.filters.empty");
        }
    }

    /** 改完调色即让调色缓存失效。 */
    private void setGrade(Runnable update) {
        // Applies the change first and then drops the grade cache, so the next frame uses the new
        // value.
        update.run();
        PortraitGrade.invalidate();
    }

    /**
     * Out-of-range stored values are clamped into 0–3 before indexing.
     */
    private Component blendText() {
        String[] modes = {"config.privalin.blend.normal", "config.privalin.blend.multiply",
            "config.privalin.blend.screen", "config.privalin.blend.add"};
        int index = Math.max(0, Math.min(modes.length - 1, CommsConfig.filterBlend.get()));
        return Component.translatable("config.privalin.filter.blend").copy()
            .append(Component.literal("：" + Component.translatable(modes[index]).getString()));
    }

    /** 内置滤镜显示翻译名（无翻译时显示原值）；用户图显示文件名；空值显示"无"。 */
    private String filterLabel(String value) {
        // When a key has no translation, Minecraft returns the key itself; the comparison uses
        // that to fall back to the raw value. "builtin:x" looks up "config.privalin.filter.x".
        if (value == null || value.isEmpty()) return Component.translatable("config.privalin.filter.none").getString();
        if (value.startsWith("builtin:")) {
            String key = "config.privalin.filter." + value.substring("builtin:".length());
            String translated = Component.translatable(key).getString();
            return translated.equals(key) ? value : translated;
        }
        return value;
    }

    /** 元素页：四项内置 + 自定义列表。 */
    private void elementsRows() {
        // Four built-in elements each get the same six editors, followed by the custom element
        // list and its editors.
        cardBackRow();
        rowResetButtons(CommsConfig.Section.ELEMENTS);
        CommsConfig.TextElement name = CommsConfig.builtIn("name");
        CommsConfig.TextElement vitals = CommsConfig.builtIn("vitals");
        /* 一键把元素位置恢复默认。 */
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(
            Component.translatable("screen.privalin.elements.reset_positions"),
            button -> {
                // Shows how many elements were moved back to their default positions.
                int changed = CommsConfig.resetElementPositions();
                notify(Component.translatable("screen.privalin.elements.reset_positions.done", changed).getString());
                init();
            }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.elements.reset_positions.tooltip"))).build()));
        rowLabel("screen.privalin.elements.name_section");
        rowElementToggle("config.privalin.elements.show", name);
        // Font size is limited to 6–24, the same range the drag handle enforces.
        rowElementSlider("config.privalin.elements.size", 6, 24, name, e -> e.size, (e, v) -> e.size = v);
        rowElementAlign("config.privalin.elements.horizontal", name, true);
        rowElementAlign("config.privalin.elements.vertical", name, false);
        rowElementSlider("config.privalin.elements.x", -300, 300, name, e -> e.x, (e, v) -> e.x = v);
        rowElementSlider("config.privalin.elements.y", -300, 300, name, e -> e.y, (e, v) -> e.y = v);

        rowLabel("screen.privalin.elements.vitals_section");
        rowElementToggle("config.privalin.elements.show", vitals);
        rowElementSlider("config.privalin.elements.size", 6, 24, vitals, e -> e.size, (e, v) -> e.size = v);
        rowElementAlign("config.privalin.elements.horizontal", vitals, true);
        rowElementAlign("config.privalin.elements.vertical", vitals, false);
        rowElementSlider("config.privalin.elements.x", -300, 300, vitals, e -> e.x, (e, v) -> e.x = v);
        rowElementSlider("config.privalin.elements.y", -300, 300, vitals, e -> e.y, (e, v) -> e.y = v);

        CommsConfig.TextElement hunger = CommsConfig.builtIn("food");
        rowLabel("screen.privalin.elements.food_section");
        rowElementToggle("config.privalin.elements.show", hunger);
        rowElementSlider("config.privalin.elements.size", 6, 24, hunger, e -> e.size, (e, v) -> e.size = v);
        rowElementAlign("config.privalin.elements.horizontal", hunger, true);
        rowElementAlign("config.privalin.elements.vertical", hunger, false);
        rowElementSlider("config.privalin.elements.x", -300, 300, hunger, e -> e.x, (e, v) -> e.x = v);
        rowElementSlider("config.privalin.elements.y", -300, 300, hunger, e -> e.y, (e, v) -> e.y = v);

        CommsConfig.TextElement armor = CommsConfig.builtIn("armor");
        rowLabel("screen.privalin.elements.armor_section");
        rowElementToggle("config.privalin.elements.show", armor);
        rowElementSlider("config.privalin.elements.size", 6, 24, armor, e -> e.size, (e, v) -> e.size = v);
        rowElementAlign("config.privalin.elements.horizontal", armor, true);
        rowElementAlign("config.privalin.elements.vertical", armor, false);
        rowElementSlider("config.privalin.elements.x", -300, 300, armor, e -> e.x, (e, v) -> e.x = v);
        rowElementSlider("config.privalin.elements.y", -300, 300, armor, e -> e.y, (e, v) -> e.y = v);

        rowLabel("screen.privalin.elements.custom_section");
        // Three action buttons for custom elements.
        addRow(1, (x, y, w) -> {
            int bw = Math.max(60, (w - 12) / 3);
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.elements.add"), button -> {
                // A new element is placed one custom row below the existing ones: with 2 customs
                // its y is `elementLineTop()` + `ROW_CUSTOM` × 3.
                CommsConfig.TextElement element = new CommsConfig.TextElement(
                    "自定义文字", CommsConfig.Horizontal.LEFT, CommsConfig.Vertical.TOP,
                    CommsConfig.X_CUSTOM, CommsConfig.elementLineTop() + CommsConfig.ROW_CUSTOM * (CommsConfig.customElements().size() + 1),
                    CommsConfig.SIZE_CUSTOM, -1, true, 160);
                element.kind = "custom";
                element.visible = true;
                CommsConfig.textElements.add(element);
                // The new element is the last custom entry, so the selection moves to it.
                selectedCustom = CommsConfig.customElements().size() - 1;
                CommsConfig.save();
                init();
            }).bounds(x, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.elements.add.tooltip"))).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.elements.copy"), button -> {
                List<CommsConfig.TextElement> customs = CommsConfig.customElements();
                if (!customs.isEmpty()) {
                    // The copy is forced to kind "custom" and appended, then selected.
                    CommsConfig.TextElement copy = customs.get(clampIndex(selectedCustom, customs.size())).copy();
                    copy.kind = "custom";
                    CommsConfig.textElements.add(copy);
                    selectedCustom = CommsConfig.customElements().size() - 1;
                    CommsConfig.save();
                    init();
                }
            }).bounds(x + bw + 6, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.elements.copy.tooltip"))).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.elements.delete"), button -> {
                List<CommsConfig.TextElement> customs = CommsConfig.customElements();
                if (!customs.isEmpty()) {
                    // Removes by object from the full element list, because `selectedCustom`
                    // indexes only the custom sublist.
                    CommsConfig.textElements.remove(customs.get(clampIndex(selectedCustom, customs.size())));
                    selectedCustom = Math.max(0, selectedCustom - 1);
                    CommsConfig.save();
                    init();
                }
            }).bounds(x + 2 * (bw + 6), y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("config.privalin.elements.delete.tooltip"))).build());
        });
        // Without custom elements only a hint is shown and no editors are built.
        List<CommsConfig.TextElement> customs = CommsConfig.customElements();
        if (customs.isEmpty()) {
            rowLabel("screen.privalin.elements.empty");
            return;
        }
        for (int i = 0; i < customs.size(); i++) {
            int index = i;
            CommsConfig.TextElement element = customs.get(i);
            addRow(1, (x, y, w) -> {
                Button button = Button.builder(Component.empty(), b -> {
                        selectedCustom = index;
                        init();
                    })
                    .bounds(x, y, w, ROW_H)
                    .build();
                addRenderableWidget(button);
                // Re-reads the list every frame and skips indexes that no longer exist. Only the
                // selected entry gets ▶.
                live.add(() -> {
                    List<CommsConfig.TextElement> latest = CommsConfig.customElements();
                    if (index < latest.size()) {
                        CommsConfig.TextElement item = latest.get(index);
                        boolean selected = index == clampIndex(selectedCustom, latest.size());
                        button.setMessage(Component.literal((selected ? "▶ " : "") + (index + 1) + ". " + item.content));
                    }
                });
            });
        }
        // Editors bound directly to the selected custom element object.
        CommsConfig.TextElement selected = customs.get(clampIndex(selectedCustom, customs.size()));
        rowText("config.privalin.elements.content", selected.content, value -> selected.content = value);
        rowElementToggle("config.privalin.elements.show", selected);
        rowElementSlider("config.privalin.elements.size", 6, 24, selected, e -> e.size, (e, v) -> e.size = v);
        rowElementAlign("config.privalin.elements.horizontal", selected, true);
        rowElementAlign("config.privalin.elements.vertical", selected, false);
        rowElementSlider("config.privalin.elements.x", -300, 300, selected, e -> e.x, (e, v) -> e.x = v);
        rowElementSlider("config.privalin.elements.y", -300, 300, selected, e -> e.y, (e, v) -> e.y = v);
        rowElementSlider("config.privalin.elements.max_width", 20, 400, selected, e -> e.maxWidth, (e, v) -> e.maxWidth = v);
        rowColorValue("config.privalin.elements.color", () -> selected.color, v -> selected.color = v);
    }

    /** 在系统文件管理器里打开目录（不存在则先创建）。优先 Desktop.open，不支持时按系统调用对应命令。 */
    private static boolean openFolder(Path dir) {
        // Creates the folder first, then prefers `Desktop.open`. Otherwise it picks a launcher by
        // OS name. It returns true once the launcher process starts, which doesn't mean a window
        // appeared. Any exception is logged and returns false.
        try {
            Files.createDirectories(dir);
            File target = dir.toAbsolutePath().toFile();
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(target);
                return true;
            }
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", target.getAbsolutePath()).start();
                return true;
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", target.getAbsolutePath()).start();
                return true;
            }
            /* Linux/其它：用 xdg-open 兜底。 */
            new ProcessBuilder("xdg-open", target.getAbsolutePath()).start();
            return true;
        } catch (Exception | LinkageError e) {
            LOGGER.warn("[privalin] 打开目录失败: " + dir, e);
            return false;
        }
    }

    /** 各分区都有一行"重置本区"，按钮点完直接刷新界面。 */
    private void rowResetButtons(CommsConfig.Section section) {
        /* 整区重置只在首页；翻页时只给"本页恢复默认"。 */
        boolean firstPage = page <= 0;
        // `firstPage` is captured when the row is built. On the first page the row holds
        // whole-section reset and page reset side by side; otherwise it holds page reset alone.
        addRow(1, (x, y, w) -> {
            if (firstPage) {
                int bw = Math.max(72, (w - 6) / 2);
                addRenderableWidget(Button.builder(Component.translatable("screen.privalin.reset.section_all"), button -> {
                    // Elements use their own reset routine; every other section uses the generic
                    // one. Both paths then save and rebuild.
                    if (section == CommsConfig.Section.ELEMENTS) CommsConfig.resetElementsSafe(); else CommsConfig.resetSection(section);
                    CommsConfig.save();
                    notify("screen.privalin.reset.section_done");
                    init();
                }).bounds(x, y, bw, ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("screen.privalin.reset.section_all.tooltip"))).build());
                addRenderableWidget(Button.builder(Component.translatable("screen.privalin.reset.page"),
                    button -> resetCurrentPage())
                    .bounds(x + bw + 6, y, Math.max(72, w - bw - 6), ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("screen.privalin.reset.page.tooltip"))).build());
            } else {
                addRenderableWidget(Button.builder(Component.translatable("screen.privalin.reset.page"),
                    button -> resetCurrentPage()).bounds(x, y, w, ROW_H)
                    .tooltip(Tooltip.create(Component.translatable("screen.privalin.reset.page.tooltip"))).build());
            }
        });
    }

    /** 本页恢复默认：执行本页登记的各复位动作，保存并重建界面。 */
    private void resetCurrentPage() {
        // Runs every reset action registered by the rows placed on this page and counts the ones
        // that did not throw. A page with three sliders and one toggle reports 4.
        int reset = 0;
        for (Runnable r : pageResets) {
            try { r.run(); reset++; } catch (RuntimeException ignored) {}
        }
        CommsConfig.save();
        notify(Component.translatable("screen.privalin.reset.page_done", reset).getString());
        init();
    }

    /**
     * Resets a whole section and resets both element selections to the first entry.
     */
    private void rowSectionReset(CommsConfig.Section section, String messageKey) {
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable(messageKey), button -> {
            CommsConfig.resetSection(section);
            selectedElement = 0;
            selectedCustom = 0;
            notify("screen.privalin.reset.section_done");
            init();
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable(messageKey + ".tooltip"))).build()));
    }

    /**
     * Reads visibility through `CommsConfig.isVisible`, not the raw field. It saves on every
     * click, unlike `rowToggle`.
     */
    private void rowElementToggle(String key, CommsConfig.TextElement element) {
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(toggleText(key, CommsConfig.isVisible(element)), button -> {
            element.visible = !CommsConfig.isVisible(element);
            button.setMessage(toggleText(key, CommsConfig.isVisible(element)));
            CommsConfig.save();
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build()));
    }

    private void rowElementSlider(String key, int min, int max, CommsConfig.TextElement element,
        ToIntFunction<CommsConfig.TextElement> get, ObjIntConsumer<CommsConfig.TextElement> set) {
        // No reset action is registered, and the slider's double is truncated to int.
        rowSlider(key, min, max, true, "", false, () -> get.applyAsInt(element), value -> set.accept(element, (int) value));
    }

    private void rowElementAlign(String key, CommsConfig.TextElement element, boolean horizontal) {
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(alignText(key, element, horizontal), button -> {
            if (horizontal) {
                // Steps to the next of three alignment values: ordinal 2 wraps to 0.
                element.horizontal = CommsConfig.Horizontal.values()[(element.horizontal.ordinal() + 1) % 3];
            } else {
                element.vertical = CommsConfig.Vertical.values()[(element.vertical.ordinal() + 1) % 3];
            }
            button.setMessage(alignText(key, element, horizontal));
            CommsConfig.save();
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build()));
    }

    /**
     * The label is the key's text plus the translated lowercase alignment name.
     */
    private Component alignText(String key, CommsConfig.TextElement element, boolean horizontal) {
        String value = horizontal
            ? element.horizontal.name().toLowerCase(Locale.ROOT)
            : element.vertical.name().toLowerCase(Locale.ROOT);
        return Component.translatable(key).copy().append(Component.literal("："
            + Component.translatable("config.privalin.align." + value).getString()));
    }

    /**
     * Data section: export, clipboard copy and import, raw JSON entry, file import, and the config
     * folder.
     */
    private void dataRows() {
        rowLabel("config.privalin.data.hint");
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.data.export"), button -> {
            Path path = CommsConfig.export();
            notify(path == null ? "screen.privalin.data.failed" : "screen.privalin.data.exported");
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.data.export.tooltip"))).build()));
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.data.copy"), button -> {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                // The clipboard is written only when a client instance exists.
                client.keyboardHandler.setClipboard(CommsConfig.exportString());
            }
            notify("screen.privalin.data.copied");
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.data.copy.tooltip"))).build()));
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.data.import_clipboard"), button -> {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                boolean ok = CommsConfig.importString(client.keyboardHandler.getClipboard());
                notify(ok ? "screen.privalin.data.imported" : "screen.privalin.data.failed");
                init();
            }
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.data.import_clipboard.tooltip"))).build()));
        /* 直接导入整段 JSON：粘进输入框即生效，是剪贴板导入之外的另一入口。 */
        rowText("config.privalin.data.import_json", "", Integer.MAX_VALUE, json -> {
            // The responder fires on every edit. Blank text and text without a "version" key are
            // ignored, so partial typing doesn't trigger an import. The box starts empty on every
            // rebuild.
            if (json == null || json.isBlank()) return;
            /* 只有含 "version" 的内容才当作配置 JSON 导入，输入到一半的文本不处理。 */
            if (!json.contains("\"version\"")) return;
            notify(CommsConfig.importString(json) ? "screen.privalin.data.imported" : "screen.privalin.data.failed");
        });
        rowLabel("screen.privalin.data.import_hint");
        /* 导入文件列表占 4 格，高 110。 */
        addRow(4, (x, y, w) -> {
            // Same file-list pattern as card import, but it reads the config export folder.
            FilePickList list = new FilePickList(x, y, w, 110);
            list.refresh(PrivaLinFolders.exportDir());
            configImportList = list;
            addRenderableWidget(list);
        });
        /* 一排「导入选中」+「刷新列表」。 */
        addRow(1, (x, y, w) -> {
            int bw = Math.max(80, (w - 6) / 2);
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.data.import_selected"), button -> {
                String chosen = configImportList == null ? null : configImportList.selectedName();
                if (chosen == null) { notify("screen.privalin.data.import_pick_first"); }
                else { notify(CommsConfig.importFile(PrivaLinFolders.exportDir().resolve(chosen))
                    ? Component.translatable("screen.privalin.data.imported_one", chosen).getString()
                    : "screen.privalin.data.failed"); init(); }
            }).bounds(x, y, bw, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("screen.privalin.data.import_selected.tooltip"))).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.privalin.data.reload_list"), button -> {
                if (configImportList != null) configImportList.refresh(PrivaLinFolders.exportDir());
                notify("screen.privalin.data.list_reloaded");
            }).bounds(x + bw + 6, y, Math.max(80, w - bw - 6), ROW_H)
                .tooltip(Tooltip.create(Component.translatable("screen.privalin.data.reload_list.tooltip"))).build());
        });
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.data.open_config_dir"), button -> {
            if (!openFolder(PrivaLinFolders.rootDir())) notify("screen.privalin.open_dir.failed");
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("screen.privalin.data.open_config_dir.tooltip"))).build()));
        rowLabel("screen.privalin.data.cards_hint");
    }

    /** 恢复默认：只恢复元素，或把当前卡片恢复为默认。 */
    private void resetRows() {
        // Two reset buttons; each rebuilds afterwards so the new values show.
        rowLabel("config.privalin.reset.hint");
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.reset.elements"), button -> {
            CommsConfig.resetElementsSafe();
            selectedElement = 0;
            notify("screen.privalin.reset.done");
            init();
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.reset.elements.tooltip"))).build()));
        addRow(1, (x, y, w) -> addRenderableWidget(Button.builder(Component.translatable("screen.privalin.reset.all"), button -> {
            CommsConfig.resetCardToDefault();
            selectedElement = 0;
            selectedName = 0;
            notify("screen.privalin.reset.done");
            init();
        }).bounds(x, y, w, ROW_H)
            .tooltip(Tooltip.create(Component.translatable("config.privalin.reset.all.tooltip"))).build()));
    }

    /**
     * Only records the row. Nothing is created until `layoutRows` calls the sink.
     */
    private void addRow(int slots, RowSink sink) {
        rows.add(new Row(slots, sink));
    }

    /** 布局时给每行一组坐标。 */
    private interface RowSink {
        /**
         * Called at most once per build, and only when the row lands on the current page.
         */
        void place(int x, int y, int width);
    }

    /**
     * A slot count of 0 marks a page break. Larger counts reserve that many 28 px slots.
     */
    private record Row(int slots, RowSink sink) {}

    /**
     * Text drawn after the widgets; the colour is RGB without alpha.
     */
    private record Label(int x, int y, Component text, int color) {}

    /** 每帧刷新的按钮文案。 */
    private final List<Runnable> live = new ArrayList<>();

    /** 当前页各配置项的复位动作，由"本页恢复默认"执行。 */
    private final List<Runnable> pageResets = new ArrayList<>();

    /**
     * y + 6 roughly centres the text in a 20 px row.
     */
    private void rowLabel(String key) {
        addRow(1, (x, y, w) -> labels.add(new Label(x, y + 6, Component.translatable(key), 0xA8A8A8)));
    }

    /** 非翻译的状态文字：同 rowLabel 的布局。 */
    private void rowStatus(String text) {
        // The text is used literally, without translation; the colour differs from `rowLabel`.
        addRow(1, (x, y, w) -> labels.add(new Label(x, y + 6, Component.literal(text), 0x8FD8A0)));
    }

    /**
     * Flips the value and refreshes the label without saving to disk; the value is written at the
     * next save.
     */
    private void rowToggle(String key, CommsConfig.Value<Boolean> value) {
        addRow(1, (x, y, w) -> {
            // Registered when the row is laid out on the current page, like rowSlider.
            pageResets.add(value::reset);
            addRenderableWidget(Button.builder(toggleText(key, value.get()), button -> {
                value.set(!value.get());
                button.setMessage(toggleText(key, value.get()));
            }).bounds(x, y, w, ROW_H)
                .tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build());
        });
    }

    /**
     * Sliders built this way register no reset action, so "reset this page" skips them.
     */
    private void rowSlider(String key, double min, double max, boolean integer, String suffix,
        boolean raw, DoubleSupplier get, DoubleConsumer set) {
        rowSlider(key, min, max, integer, suffix, raw, get, set, null);
    }

    /** 整型配置专用：登记复位为配置默认值。 */
    private void rowSliderInt(String key, double min, double max, boolean integer, String suffix,
        boolean raw, CommsConfig.Value<Integer> value) {
        // The slider value is rounded, so 12.6 stores 13.
        rowSlider(key, min, max, integer, suffix, raw, () -> value.get(), v -> value.set((int) Math.round(v)),
            value::reset);
    }

    /** double 配置专用：登记复位为配置默认值。 */
    private void rowSliderDouble(String key, double min, double max, boolean integer, String suffix,
        boolean raw, CommsConfig.Value<Double> value) {
        // The value is stored exactly as the slider reports it.
        rowSlider(key, min, max, integer, suffix, raw, () -> value.get(), v -> value.set(v), value::reset);
    }

    /** [0,1] 配置专用：滑块按 0–100 显示，读写时换算。 */
    private void rowSliderPercent(String key, double min, double max, boolean integer, String suffix,
        boolean raw, CommsConfig.Value<Double> value) {
        // Shown scaled by 100: a stored 0.35 shows 35, and sliding to 50 stores 0.5.
        rowSlider(key, min, max, integer, suffix, raw, () -> value.get() * 100.0, v -> value.set(v / 100.0),
            value::reset);
    }

    private void rowSlider(String key, double min, double max, boolean integer, String suffix,
        boolean raw, DoubleSupplier get, DoubleConsumer set,
        Runnable reset) {
        /* 复位只在该行实际布局到当前页时登记。 */
        addRow(1, (x, y, w) -> {
            // Registered only when the row is placed, so a page reset touches only sliders on the
            // visible page.
            if (reset != null) pageResets.add(reset);
            addRenderableWidget(new CommsSlider(key, key + ".tooltip", x, y, w, ROW_H,
                get, set, min, max, integer, suffix, raw));
        });
    }

    private void rowGroupLabel(String key) {
        /* 分组标签上方画一道横线，分组块就读得出。 */
        addRow(1, (x, y, w) -> {
            labels.add(new Label(x, y + 6, Component.translatable(key), 0x9AA6B2));
            // The line sits at y − 5, inside the 8 px gap between rows, because the row above ends
            // at y − 8. `render` draws it 1 px tall.
            groupLines.add(new int[] {x, y - 5, x + w});
        });
    }

    /** 强制翻页：关掉当前页，后面的行从下一页起。 */
    private void rowPageBreak() {
        // A zero-slot row; `layoutRows` treats it as a page break and never places it.
        addRow(0, (x, y, w) -> {});
    }

    /**
     * Passes the value's reset so the colour row takes part in page resets.
     */
    private void rowColor(String key, CommsConfig.Value<Integer> value) {
        // Registered when the row is laid out on the current page, like rowToggle.
        rowColorValue(key, value::get, value::set, value::reset);
    }

    private void rowColorValue(String key, IntSupplier get, IntConsumer set) {
        rowColorValue(key, get, set, null);
    }

    /**
     * Opens the colour screen with this screen as parent. The callback writes the chosen colour
     * and updates this button's label.
     */
    private void rowColorValue(String key, IntSupplier get, IntConsumer set, Runnable reset) {
        addRow(1, (x, y, w) -> {
            if (reset != null) pageResets.add(reset);
            addRenderableWidget(Button.builder(colorText(key, get.getAsInt()), button ->
                Minecraft.getInstance().setScreen(new CommsColorScreen(this, key, get.getAsInt(), value -> {
                    set.accept(value);
                    button.setMessage(colorText(key, value));
                })))
                .bounds(x, y, w, ROW_H)
                .tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build());
        });
    }

    private void rowText(String key, String value, Consumer<String> setter) {
        rowText(key, value, 512, setter);
    }

    /**
     * The caption sits at x and the box at x + 104, with a width of at least 60. The responder
     * writes on every keystroke; `saveFields` later re-applies the text and saves.
     */
    private void rowText(String key, String value, int maxLength, Consumer<String> setter) {
        addRow(1, (x, y, w) -> {
            labels.add(new Label(x, y + 6, Component.translatable(key), 0xE0E0E0));
            int fieldX = x + LABEL_W;
            EditBox field = new EditBox(font, fieldX, y, Math.max(60, w - LABEL_W), ROW_H,
                Component.translatable(key));
            // Text beyond maxLength characters is cut off: 512 for most fields, no limit for the
            // JSON import field.
            field.setMaxLength(maxLength);
            // The value is set before the responder is attached, so filling the box does not call
            // the setter.
            field.setValue(value == null ? "" : value);
            field.setHint(Component.translatable(key));
            field.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
            field.setResponder(setter);
            addRenderableWidget(field);
            fields.add(field);
            readers.add(setter);
        });
    }

    /**
     * Passes the translated on/off word as the argument of the key's ".value" format.
     */
    private Component toggleText(String key, boolean enabled) {
        return Component.translatable(key + ".value",
            Component.translatable(enabled ? "config.privalin.on" : "config.privalin.off"));
    }

    /**
     * Mode 1 and any unknown value show the shoulders label.
     */
    private Component photoModeText() {
        String key = switch (CommsConfig.portraitPhotoMode.get()) {
            case 0 -> "config.privalin.photo.head";
            case 2 -> "config.privalin.photo.bust";
            case 3 -> "config.privalin.photo.full";
            case 4 -> "config.privalin.photo.fullbody";
            default -> "config.privalin.photo.shoulders";
        };
        return Component.translatable("config.privalin.portrait.photo_mode").copy()
            .append(Component.literal("：" + Component.translatable(key).getString()));
    }

    /** 贴图状态行：当前皮肤贴图 ID、是否默认皮、classic/slim、是否已加载、二层开关。 */
    private String skinStatusText() {
        // The text is built once per rebuild from hard-coded strings, not translation keys. It
        // describes the last portrait's sender, or the local player when no portrait has been
        // shown yet.
        var client = Minecraft.getInstance();
        if (client.player == null) return "贴图：尚未进入世界";
        /* 以最近一次立绘来源为准；尚无时退回本机玩家。 */
        PortraitSource last = CommsState.portrait();
        PortraitSource source = PortraitSource.resolve(client,
            last != null ? last.sender() : client.player.getUUID(),
            last != null ? last.name() : client.player.getGameProfile().getName());
        ResourceLocation tex = source.skinTexture();
        String id = tex == null ? "无" : tex.toString();
        boolean defaultSkin = PortraitSource.isDefaultSkin(tex);
        boolean loaded = tex != null && client.getTextureManager().getTexture(tex) != null;
        return "贴图：" + id + (defaultSkin ? "（默认皮肤·二层为空）" : "（真实皮肤）")
            + " · " + (source.slim() ? "slim" : "classic")
            + " · " + (loaded ? "已加载" : "未加载")
            + " · 二层=" + (CommsConfig.portraitOuterLayer.get() ? "开" : "关");
    }

    /**
     * Shows the colour as #AARRGGBB, e.g. 0xFF26455E as #FF26455E.
     */
    private Component colorText(String key, int color) {
        return Component.translatable(key).copy()
            .append(Component.literal("：" + String.format("#%08X", color)));
    }

    /**
     * Shows a 1-based index, "?" for a missing name, and the colour in hex.
     */
    private Component listText(int index, String name, int color) {
        String label = index + 1 + ". " + (name == null || name.isBlank() ? "?" : name);
        return Component.literal(label + "   " + String.format("#%08X", color));
    }

    /**
     * Shows a 1-based index followed by the element's content.
     */
    private Component elementText(int index, CommsConfig.TextElement element) {
        return Component.literal(index + 1 + ". " + element.content);
    }

    /**
     * Shows the element's horizontal alignment after the translated caption.
     */
    private Component horizontalText(CommsConfig.TextElement element) {
        return Component.translatable("config.privalin.elements.horizontal").copy()
            .append(Component.literal("："
                + Component.translatable("config.privalin.align." + element.horizontal.name().toLowerCase(Locale.ROOT)).getString()));
    }

    /**
     * Shows the element's vertical alignment in the same format.
     */
    private Component verticalText(CommsConfig.TextElement element) {
        return Component.translatable("config.privalin.elements.vertical").copy()
            .append(Component.literal("："
                + Component.translatable("config.privalin.align." + element.vertical.name().toLowerCase(Locale.ROOT)).getString()));
    }

    /**
     * Shows the element's shadow setting as on or off.
     */
    private Component shadowText(CommsConfig.TextElement element) {
        return Component.translatable("config.privalin.elements.shadow").copy()
            .append(Component.literal("："
                + Component.translatable(element.shadow ? "config.privalin.on" : "config.privalin.off").getString()));
    }

    /**
     * An empty list gives max(0, min(v, −1)) = 0, so callers check for emptiness before indexing.
     */
    private int clampIndex(int value, int size) {
        return Math.max(0, Math.min(value, size - 1));
    }

    /**
     * Accepts either a key or text that is already translated. For an unknown key Minecraft
     * returns the string itself, so formatted messages pass through unchanged.
     */
    private void notify(String key) {
        status = Component.translatable(key).getString();
        statusTicks = 120;
    }

    /**
     * Relies on `fields` and `readers` having the same order and length. It saves to disk even
     * when no boxes exist.
     */
    private void saveFields() {
        for (int i = 0; i < fields.size(); i++) {
            readers.get(i).accept(fields.get(i).getValue());
        }
        CommsConfig.save();
    }

    /**
     * `onClose` also saves the fields and restores the parent screen.
     */
    private void saveAndClose() {
        saveFields();
        onClose();
    }

    /**
     * Order: refresh live labels, background, group lines, title, page number, preview, widgets,
     * then labels and status. Labels are drawn after the widgets so they stay on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        /* 每帧刷新可变文案；出错只记第一次。 */
        try {
            // Runs the per-frame label updates before drawing, so the buttons show current text
            // this frame.
            for (Runnable refresh : live) refresh.run();
        } catch (RuntimeException | LinkageError e) {
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.error("[privalin] 刷新列表文字失败，已跳过", e);
            }
        }
        // Draws the background first so the separator lines and title stay visible over it.
        renderBackground(graphics, 0, 0, 0);
        /* 分组标签上方横线。 */
        for (int[] line : groupLines) graphics.fill(line[0], line[1], line[2], line[1] + 1, 0x40FFFFFF);
        // Title centred at the top, above the first content row.
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);

        /* 页码，画在分页条上方。 */
        if (pageCount > 1) {
            // One-based page number, drawn just above the slider.
            String pageText = (page + 1) + " / " + pageCount;
            int pageX = pageSlider != null ? pageSlider.getX() : MARGIN;
            int pageY = pageSlider != null ? pageSlider.getY() - 11 : height - 34;
            graphics.drawString(font, pageText, pageX, pageY, 0xC8C8C8, false);
        }

        /* 预览画面只在预览分区出现。 */
        if (tab == 3) {
            try {
                // The preview is drawn before the widgets, so buttons placed over it stay visible.
                renderPreview(graphics, mouseX, mouseY);
            } catch (RuntimeException | LinkageError e) {
                /* 预览渲染失败不得拖垮整张配置页；只记首次。 */
                if (!loggedFailure) {
                    loggedFailure = true;
                    LOGGER.error("[privalin] 绘制预览区失败，已跳过（其它分区不受影响）", e);
                }
            }
        }

        super.render(graphics, mouseX, mouseY, delta);

        // Labels and status are drawn last so widgets cannot cover them.
        for (Label label : labels) {
            graphics.drawString(font, label.text(), label.x(), label.y(), label.color(), false);
        }
        if (statusTicks > 0) {
            // Drawn on the `contentBottom` line, between the content and the bottom buttons.
            graphics.drawString(font, status, MARGIN, height - 44, 0x90FF90, false);
        }
    }

    /**
     * A 1 px black border, then the fill. Then the rects are recomputed every frame, so clicks use
     * the geometry of the last drawn frame.
     */
    private void renderPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(previewX - 1, previewY - 1, previewX + previewW + 1, previewY + previewH + 1, 0xFF000000);
        graphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF26455E);

        // At least one planned line, so the layout has a chat box even with no messages.
        int plannedLines = Math.max(1, CommsHud.previewLineCount(font, previewW));
        previewRects = CommsHud.previewRects(previewW, previewH, plannedLines);
        CommsHud.renderPreview(graphics, previewX, previewY, previewW, previewH);

        /* 聊天框与头像的外框，拖动中或悬停时高亮；头像右下角是缩放把。 */
        int[] r = previewRects;
        // Outlines turn yellow while their drag mode is active and light while hovered.
        outline(graphics, r[0], r[1], r[2], r[3], mouseX, mouseY, dragMode == 1 || dragMode == 2);
        outline(graphics, r[4], r[5], r[6], r[7], mouseX, mouseY, dragMode == 3 || dragMode == 4);
        // A 6 px yellow square marks the portrait resize handle. The click zone in `mouseClicked`
        // is 10 px.
        graphics.fill(previewX + r[4] + r[6] - 6, previewY + r[5] + r[7] - 6,
            previewX + r[4] + r[6], previewY + r[5] + r[7], 0xFFFFFF00);

        /* 文字元素：按 CommsHud 每帧登记的包围盒画框。 */
        int[] elementRects = CommsHud.lastElementRects();
        // Element rects are already in screen coordinates, four ints each. The `i + 3` check skips
        // an incomplete trailing group.
        for (int i = 0; i + 3 < elementRects.length; i += 4) {
            int ex = elementRects[i], ey = elementRects[i + 1], ew = elementRects[i + 2], eh = elementRects[i + 3];
            boolean hovering = mouseX >= ex && mouseX < ex + ew && mouseY >= ey && mouseY < ey + eh;
            // The dragged element is yellow, a hovered one is light, and the rest are grey.
            frame(graphics, ex, ey, ex + ew, ey + eh, i / 4 == dragElementIndex ? 0xFFFFFF00 : (hovering ? 0xFFFFFFAA : 0xFF9AA0A6));
            /* 右下角 5 像素的缩放把 */
            graphics.fill(ex + ew - 5, ey + eh - 5, ex + ew, ey + eh, 0xFFFFFF00);
        }

        graphics.drawString(font, Component.translatable("config.privalin.preview.drag_hint"),
            previewX + 4, previewY + previewH - 22, 0xE6E6E6, false);
    }

    /**
     * Converts preview-relative coordinates to screen coordinates before the hover test.
     */
    private void outline(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY, boolean active) {
        int left = previewX + x;
        int top = previewY + y;
        boolean hovering = mouseX >= left && mouseX < left + w && mouseY >= top && mouseY < top + h;
        frame(graphics, left, top, left + w, top + h, active ? 0xFFFFFF00 : (hovering ? 0xFFFFFFAA : 0xFF808080));
    }

    /**
     * Draws four 1 px edges inside the rectangle, leaving the middle untouched.
     */
    private void frame(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so preview dragging starts only on clicks no widget took.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        int target = CommsConfig.previewDragTarget.get();
        /* 只在预览分区、左键、开启拖动且点在预览框附近（外扩 80）时处理拖动。 */
        if (tab != 3 || button != 0 || target == 0 || previewRects == null
            || mouseX < previewX - 80 || mouseX >= previewX + previewW + 80
            || mouseY < previewY - 80 || mouseY >= previewY + previewH + 80) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        /* 文字元素优先：元素框盖在聊天框上，点中它该拖它，不是拖聊天框 */
        int[] elementRects = (target == 2 || target == 3) ? CommsHud.lastElementRects() : new int[0];
        // The rect order must match `textElements`, and indexes past the list's end are ignored. A
        // grab within the bottom-right 12 px starts a resize: for ex = 100 and ew = 50 that means
        // x ≥ 138.
        for (int i = 0; i + 3 < elementRects.length; i += 4) {
            int ex = elementRects[i], ey = elementRects[i + 1], ew = elementRects[i + 2], eh = elementRects[i + 3];
            if (mouseX >= ex && mouseX < ex + ew && mouseY >= ey && mouseY < ey + eh && i / 4 < CommsConfig.textElements.size()) {
                dragElementIndex = i / 4;
                // The 12 px resize zone is larger than the 5 px handle drawn in `renderPreview`.
                dragElementScale = mouseX >= ex + ew - 12 && mouseY >= ey + eh - 12;
                dragGrabX = mouseX - ex;
                dragGrabY = mouseY - ey;
                dragBaseInt1 = CommsConfig.textElements.get(dragElementIndex).size;
                dragStartX = mouseX;
                dragStartY = mouseY;
                selectedElement = dragElementIndex;
                return true;
            }
        }

        /* 只拖文字时，没点中元素也吞掉这次点击。 */
        if (target != 1 && target != 3) {
            // Mode 2 drags text only, so a miss is still consumed and never reaches the chat box.
            return true;
        }
        /* 头像框优先于聊天框命中；各自右下角是缩放/宽度把。 */
        int[] r = previewRects;
        // The portrait is tested first, so where it overlaps the chat box the portrait wins.
        int pX = previewX + r[4], pY = previewY + r[5];
        int bX = previewX + r[0], bY = previewY + r[1];
        if (mouseX >= pX && mouseX < pX + r[6] && mouseY >= pY && mouseY < pY + r[7]) {
            // Within 10 px of both the right and bottom edges is a resize; elsewhere it is a move.
            dragMode = mouseX >= pX + r[6] - 10 && mouseY >= pY + r[7] - 10 ? 4 : 3;
        } else if (mouseX >= bX && mouseX < bX + r[2] && mouseY >= bY && mouseY < bY + r[3]) {
            // The rightmost 8 px of the chat box, at any height, drags its width.
            dragMode = mouseX >= bX + r[2] - 8 ? 2 : 1;
        } else {
            dragMode = 0;
        }
        if (dragMode != 0) {
            dragStartX = mouseX;
            dragStartY = mouseY;
            // Offsets are captured first and then replaced by width or size for the width and
            // resize modes.
            dragBaseInt1 = CommsConfig.centerXOffset.get();
            dragBaseInt2 = CommsConfig.topYOffset.get();
            if (dragMode == 2) {
                dragBaseInt1 = CommsConfig.boxWidth.get();
            } else if (dragMode == 4) {
                dragBaseInt1 = CommsConfig.portraitWidth.get();
                dragBaseInt2 = CommsConfig.portraitHeight.get();
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An element drag takes priority over the box and portrait modes.
        if (dragElementIndex >= 0 && dragElementIndex < CommsConfig.textElements.size()) {
            CommsConfig.TextElement part = CommsConfig.textElements.get(dragElementIndex);
            if (dragElementScale) {
                /* 纵向每拖 3 像素字号变 1，限制在 6..24 */
                part.size = Math.max(6, Math.min(24, dragBaseInt1 + (int) Math.round((mouseY - dragStartY) / 3.0)));
            } else {
                /* 抓着哪就跟着哪；排布切成横左纵上，位置直接写 x、y。 */
                int[] inner = CommsHud.lastInnerArea();
                // Alignment is forced to left/top so x and y become offsets from the inner area's
                // top-left. With a grab offset of 5, mouse x 210 and inner x 150, x becomes 55.
                part.horizontal = CommsConfig.Horizontal.LEFT;
                part.vertical = CommsConfig.Vertical.TOP;
                part.x = (int) Math.round((mouseX - dragGrabX) - inner[0]);
                part.y = (int) Math.round((mouseY - dragGrabY) - inner[1]);
            }
            refreshSliders();
            return true;
        }
        if (dragMode == 0) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        // Total movement since the press, rounded to whole pixels.
        int deltaX = (int) Math.round(mouseX - dragStartX);
        int deltaY = (int) Math.round(mouseY - dragStartY);
        switch (dragMode) {
            case 1 -> {
                // The horizontal offset is free; the top offset is clamped at 0.
                CommsConfig.centerXOffset.set(dragBaseInt1 + deltaX);
                /* 顶部偏移不小于 0 */
                CommsConfig.topYOffset.set(Math.max(0, dragBaseInt2 + deltaY));
            }
            // The width changes by twice the horizontal drag: 10 px to the right adds 20.
            case 2 -> CommsConfig.boxWidth.set(dragBaseInt1 + deltaX * 2);
            case 3 -> {
                /* 头像拖到哪就钉到哪：由鼠标位置反解锚点比例，并清零偏移。 */
                int[] rect = CommsHud.portraitRect(previewW, previewH);
                // The offsets are zeroed and the ratio is solved from the mouse position. For a
                // 342-wide preview and a 100-wide portrait, the free width is 242, and a mouse 121
                // px in gives a ratio of 0.5.
                CommsConfig.portraitXOffset.set(0);
                CommsConfig.portraitYOffset.set(0);
                double availW = Math.max(1, previewW - rect[2]);
                double availH = Math.max(1, previewH - rect[3]);
                CommsConfig.portraitXRatio.set((mouseX - previewX) / availW);
                CommsConfig.portraitYRatio.set((mouseY - previewY) / availH);
            }
            case 4 -> {
                // The resize adds the drag deltas to the width and height captured at the press.
                CommsConfig.portraitWidth.set(dragBaseInt1 + deltaX);
                CommsConfig.portraitHeight.set(dragBaseInt2 + deltaY);
            }
            default -> {
            }
        }
        /* 拖动改了滑块背后的配置，刷新所有滑块的显示。 */
        refreshSliders();
        // The drag is always consumed so widgets under the cursor do not react.
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ending an element drag saves and rebuilds so the element's sliders show the final
        // values.
        if (dragElementIndex >= 0) {
            dragElementIndex = -1;
            dragElementScale = false;
            CommsConfig.save();
            /* 松手后重建，滑块即刻显示新字号/偏移。 */
            init();
            return true;
        }
        /* 松手：保存并重建界面。 */
        if (dragMode != 0) {
            // Ending a box or portrait drag also saves and rebuilds.
            dragMode = 0;
            CommsConfig.save();
            init();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** 让所有滑块重新读取配置值。拖动改了数值后调用。 */
    private void refreshSliders() {
        // Only `CommsSlider` children re-read their suppliers; other widgets keep their labels
        // until a rebuild.
        for (var child : children()) {
            if (child instanceof CommsSlider slider) slider.refresh();
        }
    }

    @Override
    public void tick() {
        // Counts the status message down once per tick.
        super.tick();
        if (statusTicks > 0) {
            statusTicks--;
        }
    }

    @Override
    public void onClose() {
        // Turns preview mode off, writes the text boxes back, then shows the parent screen.
        CommsHud.setPreviewForced(false);
        /* 关页前把输入框内容写回配置。 */
        saveFields();
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Splits on commas, trims each part and drops empty ones: " a, ,b " gives [a, b]. Null or
     * blank input gives an empty list.
     */
    static List<String> splitList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(","))
            .map(String::trim)
            .filter(text -> !text.isEmpty())
            .toList();
    }
}
