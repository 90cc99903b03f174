/*
 * Drives the card pages of the settings screen by pressing buttons by label and typing into edit
 * boxes found by their message, then checks the lists in CommsConfig. It does not extend GameTest:
 * it starts the test game once, then before each test resets it, opens settings and presses Edit
 * card, so every test begins on a fresh card editor.
 */
package cn.privalin.client;

import static cn.privalin.example.TestGame.openSettings;
import static cn.privalin.example.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.privalin.example.ExampleHost;
import cn.privalin.example.TestGame;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The names, filters and text element pages of a card. */
class SettingsPagesTest {
    /**
     * Settings screen reopened before each test; press and field both act on it.
     */
    private Screen settings;

    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @BeforeEach
    void open() {
        TestGame.reset();
        settings = openSettings();
        press(settings, "Edit card");
    }

    /**
     * First EditBox whose message equals the label; orElseThrow fails the test when the page shows
     * no such box.
     */
    private EditBox field(String label) {
        return settings.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .filter(box -> box.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    @Test
    void pickingAnOnlinePlayerAddsANameColourToCopyDeleteAndClear() {
        press(settings, "Name Colors");
        // Adding from the online list fills the name, the full UUID string and a colour; pressing
        // the player again only selects the entry.
        press(settings, "Alex   (add)");
        assertEquals(1, CommsConfig.nameColors.size());
        CommsConfig.NameColor alex = CommsConfig.nameColors.get(0);
        assertEquals(List.of("Alex", ExampleHost.uuidOf("Alex").toString(), "FF4C9AFF"),
                List.of(alex.name, alex.uuid, String.format("%08X", alex.color)));
        press(settings, "Alex   (");
        assertEquals(1, CommsConfig.nameColors.size(), "an added player is selected, not added twice");

        // Duplicate copies the selected entry, UUID included; the copy becomes index 1 and is
        // renamed Alexa before Steve is added.
        press(settings, "Duplicate");
        assertEquals(2, CommsConfig.nameColors.size());
        assertEquals(ExampleHost.uuidOf("Alex").toString(), CommsConfig.nameColors.get(1).uuid, "the whole UUID");
        field("Player name").setValue("Alexa");
        press(settings, "Steve   (add)");
        assertEquals("Alexa", CommsConfig.nameColors.get(1).name, "edits are kept when the selection moves");
        assertEquals(0xFF55FF55, CommsConfig.nameColors.get(2).color, "the palette moves on by list size");
        // Delete removes the selected entry, Steve, who was added last.
        press(settings, "Delete");
        assertEquals(List.of("Alex", "Alexa"), CommsConfig.nameColors.stream().map(c -> c.name).toList());
        press(settings, "Clear all");
        assertEquals(0, CommsConfig.nameColors.size());
    }

    @Test
    void filterIsChosenAndATemplateSavedAppliedAndDeleted() {
        press(settings, "Filters & Color Grade");
        press(settings, "Scanlines (vertical)");
        assertEquals("builtin:scanlines", CommsConfig.filterName.get());
        field("Template name").setValue("Night");
        press(settings, "Save template");
        press(settings, "Dot grid");
        assertEquals("builtin:dots", CommsConfig.filterName.get());

        // Applying the Night template restores the scanlines filter chosen when it was saved.
        press(settings, "Night  ·  ");
        assertEquals("builtin:scanlines", CommsConfig.filterName.get());
        // The name differs by case and a trailing space, yet it replaces Night instead of adding a
        // second template.
        field("Template name").setValue("night ");
        press(settings, "Save template");
        assertEquals(1, CommsConfig.filterTemplates.size(), "same name in other case replaces");
        press(settings, "Delete template");
        assertEquals(0, CommsConfig.filterTemplates.size());
    }

    @Test
    void customElementIsAddedCopiedAndDeleted() {
        press(settings, "Text Elements");
        press(settings, "Add");
        assertEquals(List.of("custom"), CommsConfig.customElements().stream().map(e -> e.kind).toList());
        // The placeholders are stored as typed, and Duplicate copies that content.
        field("Text").setValue("%player_name% hp %health%/%max_health%");
        press(settings, "Duplicate");
        assertEquals(List.of("%player_name% hp %health%/%max_health%", "%player_name% hp %health%/%max_health%"),
                CommsConfig.customElements().stream().map(e -> e.content).toList());
        press(settings, "Delete");
        assertEquals(1, CommsConfig.customElements().size());
        // Deleting a custom element leaves the four built-ins in place, and Save & Close keeps the
        // remaining content.
        assertEquals(4, CommsConfig.builtInElements().size());
        press(settings, "Save & Close");
        assertEquals("%player_name% hp %health%/%max_health%", CommsConfig.customElements().get(0).content);
    }
}
