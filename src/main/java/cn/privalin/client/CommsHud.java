/*
 * Draws the communications HUD: a chat box holding the sender's name and wrapped message, and a
 * portrait panel, with every position taken from CommsConfig. render is the per-frame entry. It
 * may apply the displayed sender's card for the frame, and it always restores the editing card
 * afterwards. renderInternal decides what is visible, sizes both panels through
 * chatEffectiveWidth, chatRect and portraitRect, and draws them through drawPortrait and drawChat
 * inside one ImmediateGui. renderPreview reuses the same geometry shifted to an origin for the
 * config screen. Static fields share state between frames: the preview flag, the wrapped-line
 * cache, the portrait texture cache, and the last drawn element boxes.
 */
package cn.privalin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯 HUD 绘制：聊天框与立绘面板，位置全部由配置驱动。
 */
public final class CommsHud {
    /**
     * No instances are created; all state is static and is shared by the HUD and preview paths.
     */
    private CommsHud() {}

    /** 配置界面渲染中置 true，让立绘即使 PORTRAIT_ENABLED 关着也画出来（仅本地 GUI）。 */
    private static boolean previewForced;

    /**
     * Besides forcing the portrait, the flag changes chat geometry: chatEffectiveWidth and
     * chatRect then keep the box left of the portrait, and portraitOrSelf falls back to the local
     * player's skin.
     */
    public static void setPreviewForced(boolean forced) {
        previewForced = forced;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

    /** 上次耗时诊断日志的时间戳（毫秒），限流每秒最多打一行。 */
    private static long lastTimingLog;

    /** 上次文字诊断日志的时间戳（毫秒），限流每秒最多打一行。 */
    private static long textDiagAt;

    /** 立绘图片缓存键（图片名 + 调色签名）及对应纹理。 */
    private static String cachedArtKey;
    /**
     * A null texture result is cached as well, so a failed lookup is not retried until the image
     * name or grade key changes or clearRenderCache runs.
     */
    private static ResourceLocation cachedArt;

    /**
     * Base colour passed to drawString for chat rows; styled segments that carry their own colour
     * override it.
     */
    private static final int TEXT_MAIN = 0xFFF3FCFF;
    /**
     * Vertical advance per chat row, also used by chatRect for box height: 3 lines with
     * chatPaddingY 4 give 3*10 + 8 = 38.
     */
    private static final int LINE_HEIGHT = 10;

    /** 渲染异常只记录一次再静默，避免每帧同一异常刷屏。 */
    private static boolean loggedFailure;

    /** 行级缓存键：接收版本 + 可换行宽度。 */
    private static int cachedVersion = -1;
    /**
     * Starts at -1 while any wrap width is at least 1, so the first chatLines call always
     * rebuilds.
     */
    private static int cachedWrap = -1;
    private static List<FormattedCharSequence> cachedLines = List.of();

    /** 上次绘制各文字元素包围盒 [x,y,w,h]（同序 4 段）。 */
    private static int[] elementRects = new int[0];

    /** 上一次框架内区域 [x,y,w,h]（从 render 路径填）。 */
    private static int[] lastInnerArea = new int[4];

    /**
     * 每帧入口（HUD 事件调用）。渲染异常降级成「本帧不画、HUD 照常存在」，只记录一次日志。
     */
    public static void render(GuiGraphics graphics) {
        // The start time is taken only when timing diagnostics are on; otherwise it stays 0.
        final long t0 = CommsConfig.debugTiming.get() ? System.nanoTime() : 0L;
        // 若 displayed 正是正在编辑的卡片 → 本帧临时应用，绘制后立刻还原。
        CommsState.Entry displayed = CommsState.displayedEntry();
        // This is paired with restoreEditingCard below, so card values apply to this frame only.
        if (displayed != null) CommsConfig.autoApplyCardFor(displayed.name());
        try {
            // Caught failures leave the HUD registered and only skip the rest of this frame's
            // drawing.
            renderInternal(graphics);
        } catch (RuntimeException | LinkageError e) {
            // The flag is shared with renderPreview, so the first failure in either path silences
            // later logs from both.
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.error("[privalin] 绘制通讯 HUD 时出错，已跳过本帧绘制（后续同样问题不再刷屏）", e);
            }
        }
        // This sits after the try/catch, so the card is restored even when a runtime or linkage
        // error was caught.
        CommsConfig.restoreEditingCard(); // 还原本次自动应用
        if (CommsConfig.debugTiming.get()) {
            final long dt = System.nanoTime() - t0;
            // For example, 4.2 ms is 4_200_000 ns, which passes the threshold and is logged as
            // "4.2".
            if (dt > 3_000_000L) { // >3ms 才记 → 正常帧零日志
                final long now = System.currentTimeMillis();
                // At most one timing line per second, even when every frame is slow.
                if (now - lastTimingLog > 1000L) {
                    lastTimingLog = now;
                    LOGGER.info("[privalin] HUD 本帧耗时 {} ms（立绘烘焙累计 {} 次，滤镜生成累计 {} 次）",
                            String.format("%.1f", dt / 1_000_000.0),
                            PortraitFiles.bakeCount,
                            PortraitFilters.bakeCount);
                }
            }
        }
    }

    private static void renderInternal(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        // No drawing happens without a loaded world and player, even if a message is pending.
        if (!CommsConfig.hudEnabled.get() || !CommsState.isSessionEnabled() || mc.level == null || mc.player == null) {
            return;
        }

        CommsState.Entry entry = CommsState.displayed();
        // The source is either the received portrait or, under always-visible or preview forcing,
        // the local player's own skin.
        PortraitSource portrait = portraitOrSelf(mc);
        // 头像显隐：全局开关或预览强显，且有立绘；跟随聊天（非常驻、非预览）时无消息则隐藏。
        final boolean portraitVisible = (CommsConfig.portraitEnabled.get() || previewForced)
                && portrait != null
                && (previewForced
                        || CommsConfig.portraitAlwaysVisible.get()
                        || !CommsConfig.portraitFollowChat.get()
                        || entry != null);
        // With follow-chat on and neither always-visible nor preview forcing set, portrait
        // visibility needs an entry, so an empty channel draws nothing and never opens the
        // ImmediateGui.
        if (entry == null && !portraitVisible) return;

        final int sw = graphics.guiWidth();
        final int sh = graphics.guiHeight();

        // The portrait is issued before the chat box, so chat output comes after it in draw order.
        try (ImmediateGui imm = new ImmediateGui(graphics)) {
            if (portraitVisible) {
                int[] pr = portraitRect(sw, sh);
                drawPortrait(imm, graphics, mc.font, portrait, pr[0], pr[1], pr[2], pr[3]);
            }
            if (entry != null) {
                // The same width feeds both wrapping and the box, so the text never wraps wider
                // than the box drawn around it.
                final int chatWidth = chatEffectiveWidth(sw); // 避开头像（左移撞头像时主动收缩）
                List<FormattedCharSequence> lines = chatLines(mc.font, entry, chatWidth);
                // The box height comes from the wrapped line count, which includes the name row.
                int[] cr = chatRect(sw, sh, lines.size(), chatWidth);
                drawChat(imm, graphics, mc.font, lines, cr[0], cr[1], cr[2], cr[3]);
            }
        }
    }

    /**
     * 聊天框 + 立绘预览（配置 UI 叠加层）——原点 (ox,oy)，几何尺寸用传入逻辑尺寸，
     * 与 HUD 同一套公式。
     */
    public static void renderPreview(GuiGraphics graphics, int ox, int oy, int sw, int sh) {
        try {
            renderPreviewInternal(graphics, ox, oy, sw, sh);
        } catch (RuntimeException | LinkageError e) {
            // 预览出错不应影响配置界面本身。
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.error("[privalin] 绘制配置界面预览时出错，已跳过预览（配置界面本身仍可用）", e);
            }
        }
    }

    private static void renderPreviewInternal(GuiGraphics graphics,
                                              int ox, int oy, int sw, int sh) {
        Minecraft mc = Minecraft.getInstance();
        // Unlike the HUD path, only a player is required; no level check is made, so the preview
        // works from menus that still have a player.
        if (mc.player == null) return;

        final PortraitSource pt = portraitOrSelf(mc);
        final int chatWidth = chatEffectiveWidth(sw); // 与 HUD 同——预览即最终所见
        // These preview lines are rebuilt on every call and never touch the chatLines cache.
        final List<FormattedCharSequence> lines = previewLines(mc.font, sw);

        try (ImmediateGui imm = new ImmediateGui(graphics)) {
            // The follow-chat and always-visible rules are ignored here, so the portrait is shown
            // whenever it is enabled or forced and a source resolves.
            if ((CommsConfig.portraitEnabled.get() || previewForced) && pt != null) {
                int[] pr = portraitRect(sw, sh);
                // The geometry is computed in the passed logical size and then shifted by the
                // preview origin.
                drawPortrait(imm, graphics, mc.font, pt, ox + pr[0], oy + pr[1], pr[2], pr[3]);
            }
            // The chat sample depends only on hudEnabled, not on session state or a pending
            // message.
            if (CommsConfig.hudEnabled.get()) {
                int[] cr = chatRect(sw, sh, lines.size(), chatWidth);
                drawChat(imm, graphics, mc.font, lines, ox + cr[0], oy + cr[1], cr[2], cr[3]);
            }
        }
    }

    /**
     * UI 命中检测用——返回 [聊天框 x,y,w,h, 立绘 x,y,w,h]，
     * 复用 chatRect/portraitRect，与绘制同一套位置数学。
     */
    public static int[] previewRects(int gw, int gh, int lineCount) {
        // The three-argument chatRect recomputes the effective width; lineCount should come from
        // previewLineCount so the hit box height matches the drawn box.
        int[] cr = chatRect(gw, gh, lineCount);
        int[] pr = portraitRect(gw, gh);
        return new int[]{cr[0], cr[1], cr[2], cr[3], pr[0], pr[1], pr[2], pr[3]};
    }

    /** 与预览绘制同一份换行结果的行数。 */
    public static int previewLineCount(Font font, int sw) {
        return previewLines(font, sw).size();
    }

    /** 预览样板行（真实换行结果）。样板正文取自 lang。 */
    private static List<FormattedCharSequence> previewLines(Font font, int sw) {
        // Wrap width is the box width minus both horizontal paddings, floored at 1: width 200 with
        // padding 6 gives 188.
        final int chatWidth = chatEffectiveWidth(sw);
        // 与 chatLines 同款 inset：预览的换行与运行时绘制一致。
        final int wrapWidth = Math.max(1, chatWidth - CommsConfig.chatPaddingX.get() * 2);
        final Minecraft mcc = Minecraft.getInstance();
        // The fallback name covers callers such as previewLineCount that run without a player.
        final String proxyName = mcc.player == null ? "PilotA" : mcc.player.getGameProfile().getName();
        // The sample body is resolved through the current language on every call.
        final String body = Component.translatable("text.comms.preview_body").getString();
        // A null sender id asks nameStyleFor for the style keyed by name alone.
        return buildLines(font, nameFor(font, proxyName),
                CommsConfig.nameStyleFor(null, proxyName), // 预览名字按玩家风格
                body, wrapWidth);
    }

    /** 完整换行结果（首行名字 + 正文行 + 省略标记），按接收版本与可换行宽度缓存。 */
    private static List<FormattedCharSequence> chatLines(Font font, CommsState.Entry entry, int boxInnerWidth) {
        // inset：正文区 = 底框 - 左右 padding。
        final int wrapWidth = Math.max(1, boxInnerWidth - CommsConfig.chatPaddingX.get() * 2);
        // Lines are rebuilt only when the state version or the wrap width changes; otherwise the
        // previous list is returned as is.
        final int ver = CommsState.version();
        if (ver != cachedVersion || wrapWidth != cachedWrap) {
            // A null sender is passed on as a null id rather than converted to text.
            cachedLines = buildLines(font,
                    nameFor(font, CommsConfig.displayName(entry.name())),
                    CommsConfig.nameStyleFor(entry.sender() == null ? null : entry.sender().toString(), entry.name()),
                    entry.text(), wrapWidth);
            cachedVersion = ver;
            cachedWrap = wrapWidth;
        }
        return cachedLines;
    }

    /** 显示名超出宽度上限时压缩（按本地字体测宽）。 */
    private static String nameFor(Font font, String displayName) {
        // A null display name becomes an empty string, so width measuring never sees null.
        String name = displayName == null ? "" : displayName;
        // The cap is never below 20 pixels: a configured 10 still allows 20.
        int nameCap = Math.max(20, CommsConfig.chatNameMaxWidth.get());
        if (font.width(name) > nameCap) {
            // ChatLayout.shorten trims the name using the font's own width measure as the fit
            // test.
            name = ChatLayout.shorten(name, font::width, nameCap);
        }
        return name;
    }

    private static List<FormattedCharSequence> buildLines(Font font, String displayName, Style nameStyle,
                                                          String text, int wrapWidth) {
        // The open marker is "<<<" followed by the pad, and the close marker is the pad followed
        // by ">>>", so the pad sits between the arrows and the text.
        final String symbolPad = CommsConfig.chatSymbolPad();
        final String open = "<<<" + symbolPad;
        final String close = symbolPad + ">>>";

        // ChatLayout receives the markers and the width function, so it can reserve room for them;
        // at least one body line is always allowed.
        ChatLayout.Result laid = ChatLayout.layout(
                displayName, text, open, close, font::width, wrapWidth, Math.max(1, CommsConfig.maxLines.get()));

        // The extra slot holds the name row, which always comes first.
        List<FormattedCharSequence> built = new ArrayList<>(laid.lines().size() + 1);
        // nameFor only caps the name to the configured name width, which can exceed the wrap
        // width, so it is shortened again here to fit the row.
        built.add(Component.literal(
                        font.width(laid.name()) <= wrapWidth ? laid.name()
                                : ChatLayout.shorten(laid.name(), font::width, wrapWidth))
                .withStyle(nameStyle == null ? Style.EMPTY : nameStyle).getVisualOrderText());

        // Per line, the open marker goes only on the first line, the ellipsis only where layout
        // truncated, and the close marker only where the layout flags it.
        for (ChatLayout.Line line : laid.lines()) {
            MutableComponent row = Component.empty();
            if (line.first()) {
                row.append(Component.literal(open)
                        .withStyle(nameStyle == null ? Style.EMPTY : nameStyle));
            }
            // 正文用 chatBodyStyle，名字/符号用名字风格
            row.append(Component.literal(line.body())
                    .withStyle(CommsConfig.chatBodyStyle()));
            if (line.ellipsis()) {
                row.append(Component.literal("…")
                        .withStyle(CommsConfig.chatBodyStyle()));
            }
            if (line.close()) {
                row.append(Component.literal(close)
                        .withStyle(nameStyle == null ? Style.EMPTY : nameStyle));
            }
            // getVisualOrderText turns the styled row into the FormattedCharSequence type that
            // drawChat measures and draws.
            built.add(row.getVisualOrderText());
        }
        return built;
    }

    /** 有效立绘：接收的优先，否则（且开了 ALWAYS_VISIBLE 或预览强显）退回自己。 */
    private static PortraitSource portraitOrSelf(Minecraft mc) {
        PortraitSource pt = CommsState.portrait();
        // The self fallback requires a player and either always-visible or preview forcing;
        // otherwise null means no portrait.
        if (pt == null && (CommsConfig.portraitAlwaysVisible.get() || previewForced) && mc.player != null) {
            pt = PortraitSource.resolve(mc, mc.player.getUUID(), mc.player.getGameProfile().getName());
        }
        return pt;
    }

    /** 立绘左缘（逻辑像素）：渲染与聊天让位共用一套。 */
    static int portraitLeftEdge(int sw) {
        // This repeats the x part of portraitRect and must stay in step with it: sw 400, width 80
        // at scale 1, ratio 1 and offset 0 give 320.
        final float ps = CommsConfig.portraitScale.get().floatValue();
        final int pw = Math.max(40, Math.round(CommsConfig.portraitWidth.get() * ps));
        return clamp(Math.round(CommsConfig.portraitXRatio.get().floatValue() * Math.max(0, sw - pw))
                        + CommsConfig.portraitXOffset.get(),
                0, Math.max(0, sw - pw));
    }

    /**
     * 聊天有效框宽：BOX_WIDTH 受左右边距约束，立绘显示/预览时把框钳在立绘左缘前；
     * 宽度下限 60。
     */
    static int chatEffectiveWidth(int sw) {
        // Example: sw 400 and margin 10 give 380; with the portrait at 320 and gap 8 this becomes
        // 302, and BOX_WIDTH 250 then yields 250.
        final int wMax = Math.max(60, CommsConfig.boxWidth.get());
        final int margin = Math.max(0, CommsConfig.chatLeftMargin.get());
        int w = sw - margin * 2;
        if (CommsConfig.portraitEnabled.get() || previewForced) {
            final int gap = Math.max(0, CommsConfig.chatRightGap.get());
            w = Math.min(w, portraitLeftEdge(sw) - gap - margin);
        }
        // The result always lies between 60 and max(60, BOX_WIDTH), so a portrait with little room
        // can still overlap a 60-wide box.
        return Math.max(60, Math.min(wMax, Math.max(60, w)));
    }

    /** 聊天框 [x,y,w,h]（HUD/预览同一公式）。 */
    static int[] chatRect(int sw, int sh, int lineCount) {
        return chatRect(sw, sh, lineCount, chatEffectiveWidth(sw));
    }

    /** 带定宽版：已算好有效宽度的调用方直接传入。 */
    static int[] chatRect(int sw, int sh, int lineCount, int mw) {
        // Height is the rows plus top and bottom padding.
        final int ph = lineCount * LINE_HEIGHT + CommsConfig.chatPaddingY.get() * 2;
        final int margin = Math.max(0, CommsConfig.chatLeftMargin.get());
        // The box is centred on the screen middle plus centerXOffset.
        int x = (sw / 2 + CommsConfig.centerXOffset.get()) - (mw / 2);
        // 立绘显示时底框右缘不越过立绘左缘（减去间距）。
        if (CommsConfig.portraitEnabled.get() || previewForced) {
            int gap = Math.max(0, CommsConfig.chatRightGap.get());
            int maxR = portraitLeftEdge(sw) - gap;
            // The box is pulled left so its right edge stays gap pixels before the portrait.
            if (x + mw > maxR) x = maxR - mw;
        }
        // The margin clamp runs last, so on a narrow screen it can push the box back right past
        // the portrait edge.
        x = clamp(x, margin, Math.max(margin, sw - mw - margin));
        // The top sits 6 pixels down plus the configured offset, then is clamped so the whole box
        // stays on screen vertically.
        int y = 6 + CommsConfig.topYOffset.get();
        return new int[]{x, clamp(y, 0, Math.max(0, sh - ph)), mw, ph};
    }

    /** 立绘框 [x,y,w,h]（逻辑像素，HUD/预览共用）。 */
    static int[] portraitRect(int sw, int sh) {
        final float ps = CommsConfig.portraitScale.get().floatValue();
        final int pw = Math.max(40, Math.round(CommsConfig.portraitWidth.get() * ps));
        // Both sides are scaled and floored at 40: height 120 at scale 0.25 gives 30, raised to
        // 40.
        final int ph = Math.max(40, Math.round(CommsConfig.portraitHeight.get() * ps));
        final float xr = CommsConfig.portraitXRatio.get().floatValue();
        final float yr = CommsConfig.portraitYRatio.get().floatValue();
        int px = Math.round(xr * Math.max(0, sw - pw)) + CommsConfig.portraitXOffset.get();
        // With sh 240, ph 120 and ratio 0.5, the panel top lands at 60 before the offset is added.
        int py = Math.round(yr * Math.max(0, sh - ph)) + CommsConfig.portraitYOffset.get();
        // When the panel is larger than the screen, the free range is 0 and the panel is pinned to
        // 0.
        return new int[]{clamp(px, 0, Math.max(0, sw - pw)), clamp(py, 0, Math.max(0, sh - ph)), pw, ph};
    }

    /** 配置色 ×alpha → ARGB（alpha 取 0-1）。 */
    static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped to 0..1 and rounded: 0.5 gives 128, so 0x112233 becomes 0x80112233.
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return (rgb & 0x00FFFFFF) | (a << 24);
    }

    /** 乘性 alpha：在原有透明度上再乘系数。 */
    static int multiplyAlpha(int argb, float factor) {
        // The existing alpha is scaled, not replaced: 0x80 with factor 0.5 gives 0x40.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0, Math.min(1, factor)));
        return (argb & 0x00FFFFFF) | (a << 24);
    }

    private static void drawChat(ImmediateGui imm, GuiGraphics graphics, Font font,
                                 List<FormattedCharSequence> lines, int x, int y, int pw, int ph) {
        // 底框 = 边框环 + 中间底色，全配置驱动；文字逐行居中
        final int bt = CommsConfig.chatBorderEnabled.get() ? CommsConfig.chatBorderThickness.get() : 0;
        // The border is a full-size rectangle; the background is then drawn inset by the border
        // thickness on top of it.
        if (bt > 0) {
            imm.rect(x, y, x + pw, y + ph, CommsConfig.chatBorderColor.get());
        }
        imm.rect(x + bt, y + bt, x + pw - bt, y + ph - bt,
                withAlpha(CommsConfig.chatBackgroundColor.get(), CommsConfig.backgroundAlpha.get().floatValue()));

        // Rows start below the top padding and are centred one by one; an overlong row has its
        // offset floored at 0, so it starts at the box edge.
        int ty = y + CommsConfig.chatPaddingY.get();
        for (FormattedCharSequence line : lines) {
            final int lw = font.width(line);
            graphics.drawString(font, line, x + Math.max(0, (pw - lw) / 2), ty, TEXT_MAIN, true);
            ty += LINE_HEIGHT;
        }
    }

    /**
     * 假死遮罩：优先绘制死亡立绘贴图（方形居中、按配置缩放与偏移）；
     * 无贴图且预设为 builtin:no_signal 时画程序化的黑底扫描线 + NO SIGN 字样。
     */
    private static void drawDeathOverlay(ImmediateGui imm, GuiGraphics graphics,
                                         PortraitSource source, float ix, float iy, float iw, float ih) {
        String player = CommsConfig.displayName(source.name());
        ResourceLocation tex = DeathPortraits.textureFor(Minecraft.getInstance(), player);
        // The percent setting is clamped to 0.2..4, so 100 gives 1.0 and 1000 gives 4.
        float sc = Math.max(0.2F, Math.min(4.0F, CommsConfig.deathImageScale.get() / 100.0F));
        float ox = CommsConfig.deathImageOffsetX.get();
        float oy = CommsConfig.deathImageOffsetY.get();
        if (tex != null) {
            int[] nat = DeathPortraits.sizeOf(DeathPortraits.fileNameFor(player));
            // The overlay is a square sized from the shorter side of the frame, then centred and
            // offset.
            float side = Math.min(iw, ih) * sc;
            float dx = ix + (iw - side) * 0.5F + ox;
            float dy = iy + (ih - side) * 0.5F + oy;
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(dx, dy, 0);
            // The native texture is scaled into the square: a 32x32 image in a 64-pixel square is
            // drawn at 2x.
            pose.scale(side / Math.max(1, nat[0]), side / Math.max(1, nat[1]), 1);
            graphics.blit(tex, 0, 0, 0, 0, Math.max(1, nat[0]), Math.max(1, nat[1]),
                    Math.max(1, nat[0]), Math.max(1, nat[1])); // 按原尺寸采样，缩放由 pose 完成
            pose.popPose();
            return;
        }
        // Without a texture, only the builtin:no_signal preset draws anything.
        if (!"builtin:no_signal".equals(CommsConfig.deathPreset.get())) return;
        float side = Math.min(iw, ih) * sc;
        // 与贴图同算法居中；可见子区 = 框与方块的交集
        float dx = ix + (iw - side) * 0.5F + ox, dy = iy + (ih - side) * 0.5F + oy;
        // Only the part of the square that lies inside the frame is filled.
        float left = Math.max(ix, dx), top = Math.max(iy, dy);
        float right = Math.min(ix + iw, dx + side), bottom = Math.min(iy + ih, dy + side);
        imm.rect(left, top, right, bottom, 0xFF000000);
        // Scan lines start 3 pixels below the top, are 1 pixel tall every 4 pixels, and use a
        // faint white.
        for (float ly = top + 3f; ly < bottom; ly += 4f) {
            imm.rect(left, ly, right, ly + 1f, 0x14FFFFFF);
        }
        Font f = Minecraft.getInstance().font;
        String stamp = "NO SIGN";
        float stampW = f.width(stamp);
        // 先提交累积的遮罩矩形，字才能盖在其上。
        imm.flush();
        // The stamp is centred; the 4-pixel lift is about half of the 9-pixel font line.
        graphics.drawString(f, stamp, (int) ((left + right) * 0.5F - stampW * 0.5F),
                (int) ((top + bottom) * 0.5F - 4.0F), 0xFFFFFFFF, false);
    }

    /** 裁切到帧内。 */
    private static void clipToFrame(GuiGraphics graphics, float x, float y, float cw, float ch) {
        // Floor and ceil widen the fractional frame to whole pixels so that no edge is cut; an
        // empty area enables no scissor.
        int l = (int) Math.floor(x), t = (int) Math.floor(y);
        int r = (int) Math.ceil(x + cw), b = (int) Math.ceil(y + ch);
        if (r > l && b > t) graphics.enableScissor(l, t, r, b);
    }

    /** 丢弃立绘图片缓存。 */
    public static void clearRenderCache() {
        // The next image draw then fetches its texture again from PortraitFiles.
        cachedArtKey = null;
        cachedArt = null;
    }

    /** 卡片着色：启用调色时按亮度+色相取 ARGB 作为 shader color，否则为白色（不着色）。 */
    private static void applyCardTint() {
        // The tint becomes the global shader colour with alpha forced to 1, and it stays in effect
        // until clearCardTint or another setShaderColor call.
        final int argb = CommsConfig.gradeEnabled.get()
                ? PortraitGradeMath.cardTintArgb(CommsConfig.gradeBrightness.get(), CommsConfig.gradeHue.get())
                : 0xFFFFFFFF;
        RenderSystem.setShaderColor(
                ((argb >>> 16) & 0xFF) / 255f, ((argb >>> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, 1f);
    }

    /** 元素 RGB 逐通道乘上卡片着色，alpha 保持不变；着色为 -1 或 0 时原样返回。 */
    static int applyElementTint(int argb, int cardArgb) {
        // Channels are multiplied and divided by 255: 0xFFC08040 with 0xFF808080 gives 0xFF604020.
        if (cardArgb == -1 || cardArgb == 0) return argb;
        final int a = (argb >>> 24) & 0xFF;
        final int r = ((argb >>> 16) & 0xFF) * ((cardArgb >>> 16) & 0xFF) / 255;
        final int g = ((argb >>> 8) & 0xFF) * ((cardArgb >>> 8) & 0xFF) / 255;
        final int b = (argb & 0xFF) * (cardArgb & 0xFF) / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** 当前卡片着色与滤镜色合成后的元素着色。 */
    private static int elementTint() {
        // The filter colour, or white when the filter is off, is multiplied by the card tint; with
        // both off, white comes back unchanged.
        final int cardArgb = CommsConfig.gradeEnabled.get()
                ? PortraitGradeMath.cardTintArgb(CommsConfig.gradeBrightness.get(), CommsConfig.gradeHue.get())
                : 0xFFFFFFFF;
        return applyElementTint(CommsConfig.filterEnabled.get() ? CommsConfig.filterTint.get() : 0xFFFFFFFF, cardArgb);
    }

    private static void clearCardTint() {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** 按图片原生分辨率等比适配到框内，再乘手动缩放并加偏移。 */
    private static void drawPortraitImage(GuiGraphics graphics,
                                          ResourceLocation texture, String file,
                                          float x, float y, float cw, float ch) {
        int[] nat = PortraitFiles.sizeOf(file);
        // Native sizes are floored at 1 so the fit ratio never divides by zero.
        float bw = Math.max(1, nat[0]), bh = Math.max(1, nat[1]);
        // 等比放进包围盒：自适应倍率 × 独立的手动缩放；超出部分由调用方裁切。
        float s = Math.min(cw / bw, ch / bh) * Math.max(0.1f, Math.min(4.0f, CommsConfig.portraitImageScale.get() / 100f));
        // Example: a 200x100 image in a 100x60 frame fits at min(0.5, 0.6) = 0.5, so at 100% it
        // draws 100x50 and is lowered 5 pixels to centre it.
        float fw = bw * s;
        float fh = bh * s;
        float dx = x + (cw - fw) * 0.5f + CommsConfig.portraitImageOffsetX.get();
        float dy = y + (ch - fh) * 0.5f + CommsConfig.portraitImageOffsetY.get();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(dx, dy, 0);
        pose.scale(fw / bw, fh / bh, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour is reset to white, so the custom image is blitted without the card
        // tint set by drawPortrait.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        try {
            graphics.blit(texture, 0, 0, 0f, 0f, (int) bw, (int) bh, (int) bw, (int) bh);
        } finally {
            // The pose and shader colour are restored even if the blit throws.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            pose.popPose();
        }
    }

    /**
     * 立绘面板：边框环 + 半透明底色，内装假死遮罩、自定义图片或皮肤半身像，
     * 其上叠文字元素与滤镜。
     */
    private static void drawPortrait(ImmediateGui imm, GuiGraphics graphics,
                                     Font font, PortraitSource source, int x, int y, int pw, int ph) {
        // The card tint is set as the shader colour before any panel drawing.
        applyCardTint();
        final int pbt = CommsConfig.portraitBorderThickness.get();
        final float pa = CommsConfig.portraitPanelAlpha.get() / 100f;
        if (pbt > 0) {
            imm.rect(x, y, x + pw, y + ph, CommsConfig.portraitBorderColor.get());
        }
        imm.rect(x + pbt, y + pbt, x + pw - pbt, y + ph - pbt,
                withAlpha(CommsConfig.portraitPanelColor.get(), pa));

        // 内区布局
        final int pad = Math.max(0, CommsConfig.portraitBackdropPadding.get());
        // The inner area is inset by border plus padding on each side and never falls below 8x8.
        final int ix = x + pbt + pad, iy = y + pbt + pad;
        final int iw = Math.max(8, pw - (pbt + pad) * 2), ih = Math.max(8, ph - (pbt + pad) * 2);
        // A new array is stored each frame for lastInnerArea hit tests.
        lastInnerArea = new int[]{ix, iy, iw, ih};
        // The photo band is a clamped 30-90 percent of the inner height: ih 100 at 60 gives 60.
        final int photoH = Math.max(8, Math.round(ih * (Math.max(30, Math.min(90, CommsConfig.portraitPhotoHeight.get())) / 100f)));
        if (CommsConfig.portraitBackdropEnabled.get()) {
            final int bargb = withAlpha(CommsConfig.portraitBackdropColor.get(),
                    CommsConfig.portraitBackdropAlpha.get() / 100f);
            imm.rect(ix, iy, ix + iw, iy + photoH, bargb); // 相片区底板
        }
        imm.flush(); // 先提交底板，立绘内容落在其上
        // Bust scale is a percent clamped to 0.2..1.5.
        final float bScale = Math.max(0.2f, Math.min(1.5f, CommsConfig.portraitBustScale.get() / 100f));
        // The frame is 2 pixels smaller than the inner area; the image and bust draws start at +1,
        // which leaves a 1-pixel inset on each side.
        final float frameW = Math.max(4f, iw - 2f);
        final float frameH = Math.max(4f, photoH - 2f);
        final float bw = frameW * bScale, bh = frameH * bScale;

        // While the death overlay is active it replaces both the image and the skin, but text
        // elements and filters still follow.
        if (source != null && CommsState.deathOverlayActive(source.sender())) {
            drawDeathOverlay(imm, graphics, source, ix, iy, frameW, frameH);
            imm.flush();
            // Elements are drawn with a white shader colour; the card tint is then restored before
            // the filters cover the whole panel.
            clearCardTint();
            drawElementsSafe(graphics, font, source, ix, iy, iw, ih);
            imm.flush();
            applyCardTint();
            PortraitFilters.draw(graphics, Minecraft.getInstance(), x, y, pw, ph);
            return;
        }

        ResourceLocation art = null;
        if (CommsConfig.portraitUseImage.get()) {
            // The grade key is part of the cache key, so changing the colour grading fetches a new
            // texture.
            String key = CommsConfig.portraitImageName.get() + "|" + CommsConfig.gradeKey();
            if (key.equals(cachedArtKey)) {
                art = cachedArt;
            } else {
                art = PortraitFiles.texture(Minecraft.getInstance(), CommsConfig.portraitImageName.get());
                cachedArtKey = key;
                cachedArt = art;
            }
        }
        if (art != null) {
            imm.flush();
            // The scissor limits the image to the frame; it is disabled in finally even when
            // drawing fails.
            clipToFrame(graphics, ix, iy, frameW, frameH);
            try {
                drawPortraitImage(graphics, art, CommsConfig.portraitImageName.get(), ix + 1f, iy + 1f, frameW, frameH);
            } finally {
                graphics.disableScissor();
            }
            imm.flush();
            clearCardTint(); // 文字元素自带颜色，不吃卡片着色
            drawElementsSafe(graphics, font, source, ix, iy, iw, ih);
            imm.flush();
            applyCardTint();
            PortraitFilters.draw(graphics, Minecraft.getInstance(), x, y, pw, ph);
            return;
        }

        ResourceLocation tex = PortraitGrade.gradedOrOriginal(Minecraft.getInstance(), source);
        // If grading produced a different texture, a copy of the source carries it; otherwise the
        // original source is used.
        final PortraitSource s = (tex != null && !tex.equals(source.skinTexture()))
                ? new PortraitSource(source.sender(), source.name(), tex, source.capeTexture(), source.slim(), source.customTexture(), source.customWidth(), source.customHeight())
                : source;
        final float ox = CommsConfig.skinOffsetX.get(), oy = CommsConfig.skinOffsetY.get();
        imm.flush(); // 提交底板，皮肤落其上
        clipToFrame(graphics, ix, iy, frameW, frameH);
        try {
            // The bust is centred in the frame and then shifted by the skin offsets, within the
            // same scissor.
            SkinBustRenderer.draw(graphics, s, ix + 1f + (frameW - bw) * 0.5f + ox, iy + 1f + (frameH - bh) * 0.5f + oy, bw, bh, 1f, CommsConfig.portraitPhotoMode.get());
        } finally {
            graphics.disableScissor();
        }
        if (CommsConfig.portraitPhotoDivider.get()) {
            // The divider lies on the bottom edge of the photo band, in the border colour.
            final int sy = iy + photoH;
            imm.rect(ix, sy, ix + iw, sy + 1, CommsConfig.portraitBorderColor.get());
        }
        imm.flush();
        clearCardTint(); // 文字元素自带颜色，不吃卡片着色
        drawElementsSafe(graphics, font, source, ix, iy, iw, ih);
        imm.flush();
        applyCardTint();
        PortraitFilters.draw(graphics, Minecraft.getInstance(), x, y, pw, ph);
    }

    /** 文字元素绘制；调试计时开启时捕获异常并限流记录诊断日志。 */
    private static void drawElementsSafe(GuiGraphics graphics, Font font,
                                         PortraitSource source, int ix, int iy, int iw, int ih) {
        // Without timing diagnostics, exceptions propagate to render or renderPreview, which skip
        // the rest of that frame.
        if (!CommsConfig.debugTiming.get()) {
            drawElements(graphics, font, source, ix, iy, iw, ih);
            return;
        }
        try {
            drawElements(graphics, font, source, ix, iy, iw, ih);
        } catch (RuntimeException | LinkageError e) {
            final long now = System.currentTimeMillis();
            // In debug mode failures are swallowed so the filters still draw, and logging is
            // throttled to one line per second.
            if (now - textDiagAt > 1000L) {
                textDiagAt = now;
                LOGGER.error("[privalin] 绘制文字元素失败（玩家=" + source.name() + "，元素 "
                        + CommsConfig.textElements.size() + " 个，区域=" + iw + "x" + ih + "）", e);
            }
        }
    }

    /** 文字元素绘制：超宽截断加省略号，按对齐方式定位，并记录各元素包围盒。 */
    private static void drawElements(GuiGraphics graphics, Font font,
                                     PortraitSource source, int ix, int iy, int iw, int ih) {
        final String playerName = source.name();
        final String senderId = source.sender().toString();
        // Every element keeps four slots in textElements order; hidden or empty ones leave zeros
        // so indexes stay aligned.
        int[] rects = new int[CommsConfig.textElements.size() * 4];
        int k = 0;
        for (CommsConfig.TextElement e : CommsConfig.textElements) {
            if (!CommsConfig.isVisible(e)) { k++; continue; }
            final String full = CommsConfig.resolve(e.content, playerName, senderId);
            if (full.isEmpty()) { k++; continue; }
            String text = full;
            // Text is cut one character at a time until it fits the scaled maximum width, keeping
            // at least one character, and then an ellipsis is appended.
            int tw = Math.max(1, Math.round(e.maxWidth * CommsConfig.elementScale(iw)));
            while (font.width(text) > tw && text.length() > 1) text = text.substring(0, text.length() - 1);
            if (!text.equals(full)) text = text + "…";
            float s = CommsConfig.elementScale(iw);
            // Size 9 at scale 1 draws at 1.0, and size 18 draws at 2.0; the result is clamped to
            // 0.4..4.
            float drawScale = Math.max(0.4f, Math.min(4.0f, (e.size / 9.0f) * s)); // 元素 size × 整体 scale，限制在 0.4~4
            int textPx = Math.round(font.width(text) * drawScale);
            int textH = Math.round(9.0f * drawScale);
            int ox = Math.round(e.x * s);
            int oy = Math.round(e.y * s);
            // Alignment uses the scaled width: CENTER with iw 100 and textPx 40 starts at ix + 30
            // + ox.
            final int dx = switch (e.horizontal) {
                case LEFT -> ix + ox;
                case CENTER -> ix + (iw - textPx) / 2 + ox;
                case RIGHT -> ix + iw - textPx + ox;
            };
            // Elements of kind "custom" keep their own colour; all others are multiplied by the
            // combined filter and card tint.
            final int color = "custom".equals(e.kind) ? e.color : applyElementTint(e.color, elementTint());
            final int dy = switch (e.vertical) {
                case TOP -> iy + oy;
                case CENTER -> iy + (ih - textH) / 2 + oy;
                case BOTTOM -> iy + ih - textH + oy;
            };
            rects[k * 4] = dx; rects[k * 4 + 1] = dy;
            // Recorded boxes are at least 4x6 so small elements remain hittable.
            rects[k * 4 + 2] = Math.max(4, textPx); rects[k * 4 + 3] = Math.max(6, textH);
            k++;
            // An exact 1.0 scale draws directly; otherwise the pose is scaled about the element's
            // top-left corner.
            if (drawScale == 1.0f) {
                graphics.drawString(font, text, dx, dy, color, e.shadow);
            } else {
                PoseStack ps = graphics.pose();
                ps.pushPose();
                ps.translate(dx, dy, 0);
                ps.scale(drawScale, drawScale, 1);
                graphics.drawString(font, text, 0, 0, color, e.shadow);
                ps.popPose();
            }
        }
        // The boxes are published only after the loop, so an exception mid-loop leaves the
        // previous frame's boxes in place.
        elementRects = rects;
    }

    /** 上次绘制各元素包围盒。 */
    static int[] lastElementRects() { return elementRects; }

    /** 框架内区域 [x,y,w,h]。 */
    static int[] lastInnerArea() { return lastInnerArea; }

    /**
     * When lo exceeds hi the result is lo; callers pass max(lo, ...) as hi to avoid that case.
     */
    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
