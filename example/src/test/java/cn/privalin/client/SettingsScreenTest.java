/*
 * Exercises the settings screen the way a user would: pressing buttons by label, clicking and
 * dragging with mouse events, and rendering into a GuiGraphics to inspect recorded fills and text.
 * Top-level tabs are pressed directly, while card pages are reached through Edit card first. Some
 * tests call init with a chosen size: 427 by 240 to split rows over pages, or 427 by 4000 to
 * rebuild the widgets after the colour picker returns. Each test closes the screens it opened.
 */
package cn.privalin.client;

import static cn.privalin.example.TestGame.eachPage;
import static cn.privalin.example.TestGame.mc;
import static cn.privalin.example.TestGame.openSettings;
import static cn.privalin.example.TestGame.press;
import static cn.privalin.example.TestGame.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.GameTest;
import cn.privalin.example.TestGame;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The settings screen: its tabs, toggles, sliders, colour picker, resets and preview dragging. */
class SettingsScreenTest extends GameTest {
    /**
     * Matches a lowercase dotted key with at least three parts, such as a.b.c, which is the shape
     * of a translation key shown untranslated.
     */
    private static final Pattern BARE_KEY = Pattern.compile("[a-z_]+(\\.[a-z0-9_]+){2,}");

    /**
     * Card pages sit behind Edit card, so that button is pressed before the page button.
     */
    private static void openCardPage(Screen settings, String page) {
        press(settings, "Edit card");
        press(settings, page);
    }

    @Test
    void everyTabBuildsItsRowsInEnglish() {
        List<String> shown = new ArrayList<>();
        for (String tab : new String[] {"Player Cards", "Chat Box", "Import / Export", "Reset", "Portrait",
                "Layout Preview", "Text Elements", "Name Colors", "Filters & Color Grade"}) {
            Screen settings = openSettings();
            // These three are top-level tabs, Player Cards is the view settings opens on, and the
            // rest are card pages.
            if (List.of("Chat Box", "Import / Export", "Reset").contains(tab)) {
                press(settings, tab);
            } else if (!tab.equals("Player Cards")) {
                openCardPage(settings, tab);
            }
            eachPage(settings, screen -> {
                int before = shown.size();
                for (var child : screen.children()) {
                    AbstractWidget widget = (AbstractWidget) child;
                    shown.add(widget.getMessage().getString());
                    if (widget.getTooltip() != null) {
                        shown.add(widget.getTooltip().message().getString());
                    }
                }
                assertTrue(shown.size() - before > 6, tab + " page has rows");
            });
        }
        // Key mapping names and categories are translated too, so a missing translation there also
        // shows up as a bare key.
        for (KeyMapping mapping : mc().options.keyMappings) {
            shown.add(Component.translatable(mapping.getName()).getString());
            shown.add(Component.translatable(mapping.getCategory()).getString());
        }
        // Listing the matches with duplicates removed makes a failure name each untranslated key.
        assertEquals(List.of(), shown.stream().filter(text -> BARE_KEY.matcher(text).find()).distinct().toList());
        mc().screen.onClose();
    }

    @Test
    void toggleFlipsItsSettingAndHoldSlidersReadInSeconds() {
        Screen settings = openSettings();
        press(settings, "Chat Box");
        // Pressing the ON toggle turns the HUD off and relabels the button OFF.
        press(settings, "Comms HUD: ON");
        assertFalse(CommsConfig.hudEnabled.get());
        assertEquals(1, widgets(settings, "Comms HUD: OFF").size());
        // Both hold sliders' labels are compared whole, with values 1 and 6 and their unit.
        String min = widgets(settings, "Min display time").get(0).getMessage().getString();
        String max = widgets(settings, "Max display time").get(0).getMessage().getString();
        assertEquals("Min display time：1 秒 / Max display time：6 秒", min + " / " + max);
        settings.onClose();
    }

    @Test
    void sliderReleaseStoresAndSaves() throws Exception {
        Screen settings = openSettings();
        press(settings, "Chat Box");
        AbstractWidget width = widgets(settings, "Box width").get(0);
        // A click 2 px from the slider's left end sets 120; on release the value is stored and
        // written to CONFIG_FILE, which is checked in the file text.
        assertTrue(settings.mouseClicked(width.getX() + 2, width.getY() + 5, 0));
        assertTrue(settings.mouseReleased(width.getX() + 2, width.getY() + 5, 0));
        assertEquals(120, CommsConfig.boxWidth.get());
        assertTrue(Files.readString(CommsConfig.CONFIG_FILE).contains("\"boxWidth\": 120"));
        settings.onClose();
    }

    @Test
    void colourPickerOkKeepsTheColourAndCancelRestoresIt() {
        Screen settings = openSettings();
        press(settings, "Chat Box");
        // The button label shows the colour as #AARRGGBB; pressing it makes CommsColorScreen the
        // current screen.
        press(settings, "Default name color：#FF4C9AFF");
        CommsColorScreen picker = assertInstanceOf(CommsColorScreen.class, mc().screen);
        // Six hex digits apply at once with alpha FF; Cancel returns to settings and restores the
        // old colour.
        hexBox(picker).setValue("112233");
        assertEquals(0xFF112233, CommsConfig.chatNameColor.get(), "changes apply live");
        press(picker, "Cancel");
        assertTrue(mc().screen == settings);
        assertEquals(0xFF4C9AFF, CommsConfig.chatNameColor.get());

        // Re-init rebuilds the rows after the picker has closed; the press then opens the picker
        // again.
        settings.init(mc(), 427, 4000);
        press(settings, "Default name color");
        picker = (CommsColorScreen) mc().screen;
        // Eight digits with a leading # set alpha too, giving 0x80AABBCC, which OK keeps.
        hexBox(picker).setValue("#80AABBCC");
        press(picker, "OK");
        assertTrue(mc().screen == settings);
        assertEquals(0x80AABBCC, CommsConfig.chatNameColor.get());
        settings.init(mc(), 427, 4000);
        assertEquals(1, widgets(settings, "Default name color：#80AABBCC").size());
        settings.onClose();
    }

    @Test
    void colourPickerPreviewIsNotUnderItsWidgets() {
        Screen settings = openSettings();
        press(settings, "Chat Box");
        press(settings, "Default name color");
        Screen picker = mc().screen;
        GuiGraphics frame = new GuiGraphics(picker.width, picker.height);
        picker.render(frame, 0, 0, 0);
        // The preview is the swatch drawn in the current colour plus the Current: text, two draws
        // in all.
        List<GuiGraphics.Drawn> preview = frame.drawn.stream().filter(d -> d.color() == 0xFF4C9AFF
                || "Current: #FF4C9AFF".equals(d.text())).toList();
        assertEquals(2, preview.size());
        for (GuiGraphics.Drawn d : preview) {
            for (var child : picker.children()) {
                AbstractWidget w = (AbstractWidget) child;
                // Rectangle overlap test: two boxes meet only if each starts before the other ends
                // on both axes.
                assertFalse(d.x() < w.getX() + w.getWidth() && w.getX() < d.x() + d.w()
                        && d.y() < w.getY() + w.getHeight() && w.getY() < d.y() + d.h(),
                        d + " is under " + w.getMessage().getString());
            }
        }
        picker.onClose();
        settings.onClose();
    }

    private static EditBox hexBox(Screen picker) {
        return picker.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow();
    }

    @Test
    void sectionResetResetsOnlyItsOwnGroup() {
        // boxWidth is a Chat Box row and portraitWidth is not, so only boxWidth returns to its
        // default of 300.
        CommsConfig.boxWidth.set(500);
        CommsConfig.portraitWidth.set(200);
        Screen settings = openSettings();
        press(settings, "Chat Box");
        press(settings, "Reset section");
        assertEquals(300, CommsConfig.boxWidth.get());
        assertEquals(200, CommsConfig.portraitWidth.get());
        settings.onClose();
    }

    @Test
    void resetPageResetsOnlyWhatThePageShows() {
        Screen settings = openSettings();
        press(settings, "Chat Box");
        // At 240 tall the Chat Box rows spread over several pages; eachPage walks them before
        // showPage moves to the page holding the Reset page button.
        settings.init(mc(), 427, 240);
        CommsConfig.hudEnabled.set(false);
        CommsConfig.blipEnabled.set(false);
        CommsConfig.boxWidth.set(500);
        eachPage(settings, page -> {});
        TestGame.showPage(settings, "Reset page");
        press(settings, "Reset page");
        // hudEnabled sits on that page and is reset to true.
        assertTrue(CommsConfig.hudEnabled.get());
        assertEquals(List.of(false, 500), List.of(CommsConfig.blipEnabled.get(), CommsConfig.boxWidth.get()),
                "rows of other pages keep their values");
        settings.onClose();
    }

    @Test
    void pastedSettingsJsonIsImportedWhole() {
        CommsConfig.maxLines.set(9);
        String json = CommsConfig.exportString();
        CommsConfig.maxLines.set(2);
        Screen settings = openSettings();
        press(settings, "Import / Export");
        ((EditBox) widgets(settings, "Paste JSON").get(0)).setValue(json);
        assertEquals(9, CommsConfig.maxLines.get());
        settings.onClose();
    }

    @Test
    void resetCardToDefaultRestoresTheDefaultCardButKeepsCustomText() {
        // Bravo is made from the default card, then given a wider portrait and a CALLSIGN custom
        // element, both saved.
        CommsConfig.save();
        PlayerCards.createFromDefault("Bravo");
        CommsConfig.selectCard("Bravo");
        CommsConfig.portraitWidth.set(250);
        CommsConfig.textElements.add(new CommsConfig.TextElement("CALLSIGN", CommsConfig.Horizontal.LEFT,
                CommsConfig.Vertical.TOP, 0, 0, 8, -1, true, 100));
        CommsConfig.save();
        Screen settings = openSettings();
        press(settings, "Reset");
        // Reset card to defaults keeps Bravo selected, returns portraitWidth to 110, and keeps
        // exactly one CALLSIGN element.
        press(settings, "Reset card to defaults");
        assertEquals("Bravo", CommsConfig.currentCard());
        assertEquals(110, CommsConfig.portraitWidth.get());
        assertEquals(1, CommsConfig.customElements().stream().filter(e -> e.content.equals("CALLSIGN")).count());
        settings.onClose();
        // _default is selected again so later tests start on it.
        CommsConfig.selectCard("_default");
    }

    @Test
    void previewOutlinesAreDrawnOpaque() {
        Screen settings = openSettings();
        settings.init(mc(), 427, 240);
        openCardPage(settings, "Layout Preview");
        GuiGraphics frame = new GuiGraphics(427, 240);
        settings.render(frame, 0, 0, 0);
        // A fill whose top byte is 0 would be invisible, and the list of such fills must be empty.
        assertEquals(List.of(), TestGame.drawn(frame, "fill").stream().filter(d -> d.color() >>> 24 == 0).toList());
        settings.onClose();
    }

    @Test
    void draggingInThePreviewMovesTheChatBoxAndThePortrait() {
        Screen settings = openSettings();
        settings.init(mc(), 427, 240);
        openCardPage(settings, "Layout Preview");
        // Drag boxes may sit on another page at this size, so showPage brings it up before it is
        // pressed.
        TestGame.showPage(settings, "Drag boxes");
        press(settings, "Drag boxes");
        GuiGraphics frame = new GuiGraphics(427, 240);
        settings.render(frame, 0, 0, 0);
        // The preview area is found by its fill colour; its position and size feed previewRects,
        // with the line count kept at least 1.
        GuiGraphics.Drawn box = TestGame.drawn(frame, "fill").stream().filter(d -> d.color() == 0xFF26455E)
                .findFirst().orElseThrow();
        int px = (int) box.x(), py = (int) box.y();
        int[] r = CommsHud.previewRects((int) box.w(), (int) box.h(),
                Math.max(1, CommsHud.previewLineCount(mc().font, (int) box.w())));

        // The click lands 4 and 3 px inside the rectangle that starts at r[0], r[1]; a drag of 20,
        // 10 must then move centerXOffset and topYOffset by exactly that much.
        int chatX = px + r[0] + 4, chatY = py + r[1] + 3;
        int baseX = CommsConfig.centerXOffset.get(), baseY = CommsConfig.topYOffset.get();
        assertTrue(settings.mouseClicked(chatX, chatY, 0));
        assertTrue(settings.mouseDragged(chatX + 20, chatY + 10, 0, 20, 10));
        assertTrue(settings.mouseReleased(chatX + 20, chatY + 10, 0));
        assertEquals(baseX + 20, CommsConfig.centerXOffset.get());
        assertEquals(baseY + 10, CommsConfig.topYOffset.get());

        // Rendering again applies the moved layout before the portrait rectangle at r[4], r[5] is
        // recomputed with one line.
        settings.render(new GuiGraphics(427, 240), 0, 0, 0);
        r = CommsHud.previewRects((int) box.w(), (int) box.h(), 1);
        int portraitX = px + r[4] + 2, portraitY = py + r[5] + 2;
        assertTrue(settings.mouseClicked(portraitX, portraitY, 0));
        // The portrait is dragged to 10, 5 px from the preview's corner; the stored ratio is that
        // distance over the preview size less r[6] or r[7], e.g. 10 / (w - r[6]), and the pixel
        // offset ends at 0.
        assertTrue(settings.mouseDragged(px + 10, py + 5, 0, 0, 0));
        settings.mouseReleased(px + 10, py + 5, 0);
        assertEquals(10.0 / (box.w() - r[6]), CommsConfig.portraitXRatio.get(), 1e-9);
        assertEquals(5.0 / (box.h() - r[7]), CommsConfig.portraitYRatio.get(), 1e-9);
        assertEquals(0, CommsConfig.portraitXOffset.get());
        settings.onClose();
    }
}
