/*
 * Checks player cards, named sets of HUD settings kept by PlayerCards, both from the settings page
 * and during rendering. The first test walks one card through create, rename, export, delete and
 * import. It uses the page's first EditBox as the name field and its FilePickList to pick exported
 * files. The other two switch cards with CommsConfig.selectCard. They show that a frame from a
 * speaker who has a card of the same name uses that card's values and puts the edited card back
 * afterwards. Portrait size is read through borderWidth.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.ExampleHost.renderFrame;
import static cn.privalin.example.TestGame.openSettings;
import static cn.privalin.example.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.TestGame;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Player cards: managed from the cards page, and applied per speaker while the HUD draws. */
class PlayerCardsTest {
    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @Test
    void cardIsCreatedRenamedExportedDeletedAndImported() {
        Screen settings = openSettings();
        EditBox name = (EditBox) settings.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        name.setValue("Bravo");
        press(settings, "New card");
        assertTrue(PlayerCards.exists("Bravo"));
        // Creating a card also makes it the current one.
        assertEquals("Bravo", CommsConfig.currentCard());

        name = (EditBox) settings.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        name.setValue("Charlie");
        press(settings, "Rename card");
        assertFalse(PlayerCards.exists("Bravo"));
        assertEquals("Charlie", CommsConfig.currentCard());
        press(settings, "Export card");
        // Export writes the card as Charlie.json into the export folder, which the import below
        // reads back.
        assertTrue(Files.isRegularFile(PlayerCards.exportDir().resolve("Charlie.json")));

        press(settings, "Delete card");
        assertFalse(PlayerCards.exists("Charlie"));
        // Deleting the current card falls back to _default.
        assertEquals("_default", CommsConfig.currentCard());
        press(settings, "Delete card");
        assertTrue(PlayerCards.exists("_default"), "the default card is never deleted");

        press(settings, "Refresh list");
        FilePickList list = (FilePickList) settings.children().stream().filter(FilePickList.class::isInstance)
                .findFirst().orElseThrow();
        // A click 5 px right and 3 px down from the list's corner hits its first row, which must
        // be Charlie.json.
        assertTrue(list.mouseClicked(list.getX() + 5, list.getY() + 3, 0));
        assertEquals("Charlie.json", list.selectedName());
        press(settings, "Import selected");
        assertTrue(PlayerCards.exists("Charlie"));
        settings.onClose();
    }

    @Test
    void speakersCardAppliesForTheFrameAndTheEditedCardReturns() {
        CommsConfig.selectCard("_default");
        // The Alex card starts as a copy of _default, whose portrait width is 110; only the Alex
        // card is then set to 200 and saved.
        PlayerCards.createFromDefault("Alex");
        CommsConfig.selectCard("Alex");
        CommsConfig.portraitWidth.set(200);
        CommsConfig.save();
        CommsConfig.selectCard("_default");
        assertEquals(110, CommsConfig.portraitWidth.get());

        chat("Alex", "using my card");
        // The border width is the portrait width scaled by 0.7, so Alex's card gives 200 × 0.7 =
        // 140.
        assertEquals(140, borderWidth(renderFrame()), "200 at scale 0.7");
        assertEquals(110, CommsConfig.portraitWidth.get(), "the edited card is back after the frame");
        CommsState.clear();
        // Steve has no card, so the edited _default applies: 110 × 0.7 = 77.
        chat("Steve", "no card here");
        assertEquals(77, borderWidth(renderFrame()));

        // With autoCardByPlayer off, Alex's card is ignored and the default width of 77 returns.
        CommsConfig.autoCardByPlayer.set(false);
        CommsConfig.save();
        CommsState.clear();
        chat("Alex", "cards off");
        assertEquals(77, borderWidth(renderFrame()));
    }

    @Test
    void aSpeakersCardLeavesTheChatSettingsAlone() {
        CommsConfig.selectCard("_default");
        CommsConfig.autoCardByPlayer.set(true);
        // Echo is copied before the chat settings change below, so it holds the old values, yet
        // applying it must leave the new chat settings in place.
        PlayerCards.createFromDefault("Echo");
        boolean removed = !CommsConfig.removeFromVanillaChat.get();
        CommsConfig.removeFromVanillaChat.set(removed);
        CommsConfig.chatVisibleLines.set(12);
        CommsConfig.chatScreenLines.set(20);
        CommsConfig.autoApplyCardFor("Echo");
        assertEquals(List.of(removed, 12, 20), List.of(CommsConfig.removeFromVanillaChat.get(),
                CommsConfig.chatVisibleLines.get(), CommsConfig.chatScreenLines.get()));
        // Switches from Echo's card back to the card being edited.
        CommsConfig.restoreEditingCard();
    }

    private static int borderWidth(GuiGraphics frame) {
        // The first rect in the border colour is the portrait border; its width is cast to int.
        return (int) TestGame.drawn(frame, "rect").stream().filter(d -> d.color() == 0xFF63E66B)
                .findFirst().orElseThrow().w();
    }
}
