/*
 * Round-trips the settings file: values are set and saved, reset in memory, then read back through
 * importFile or importString. Files with old version numbers are run through migrations. Imports
 * return true on success and false for text that is not a config object, leaving the settings
 * untouched.
 */
package cn.privalin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** client.json, its migrations, and export and import. */
class SettingsFileTest extends GameTest {
    @Test
    void savedSettingsLoadBackWithTheFilterKeysAndToggles() {
        // Values differ from the defaults, so after the resets below only the import can bring
        // them back.
        CommsConfig.boxWidth.set(345);
        CommsConfig.filterTint.set(0xFF112233);
        CommsConfig.filterHue.set(30);
        CommsConfig.setEffectColor("builtin:grain", 0xFF445566);
        CommsConfig.includeActions.set(true);
        CommsConfig.customPortraitEnabled.set(false);
        CommsConfig.save();
        CommsConfig.boxWidth.reset();
        CommsConfig.filterTint.reset();
        CommsConfig.filterHue.reset();
        CommsConfig.filterEffectColors.reset();
        CommsConfig.includeActions.reset();
        CommsConfig.customPortraitEnabled.reset();

        // Importing CONFIG_FILE itself reloads what save wrote.
        assertTrue(CommsConfig.importFile(CommsConfig.CONFIG_FILE));
        assertEquals(345, CommsConfig.boxWidth.get());
        assertEquals(0xFF112233, CommsConfig.filterTint.get());
        assertEquals(30, CommsConfig.filterHue.get());
        // effectColorFor takes a fallback, 0 here, so a lost per-filter colour would fail this
        // check.
        assertEquals(0xFF445566, CommsConfig.effectColorFor("builtin:grain", 0));
        assertTrue(CommsConfig.includeActions.get());
        assertFalse(CommsConfig.customPortraitEnabled.get());
    }

    @Test
    void oldElementsWithoutAKindBecomeTheBuiltIns() {
        // Version 10 elements carry only content; the three are matched to the name, vitals and
        // food built-ins, armor is added, and no second set appears. The y of 7 moves onto the
        // name built-in.
        assertTrue(CommsConfig.importString("""
                {"version": 10, "textElements": [{"content": "%player_name%", "y": 7},
                 {"content": "HP %health%"}, {"content": "FOOD %food%"}]}"""));
        assertEquals(List.of("name", "vitals", "food", "armor"),
                CommsConfig.textElements.stream().map(e -> e.kind).toList(), "no second set of built-ins");
        assertEquals(7, CommsConfig.builtIn("name").y);
    }

    @Test
    void olderVersionsAreMigratedAndTheCurrentOneIsNot() {
        assertTrue(CommsConfig.importString("""
                {"version": 3, "chat": {"backgroundColor": %d}, "portrait": {"borderThickness": 2},
                 "nameColors": [{"name": "Alex", "color": %d}]}""".formatted(0xE810222E, 0xFFFF5555)));
        // A version 3 file runs through the migration steps; the old background colour becomes
        // 0xFF1C2838 and the name colour entry takes the current default chat name colour.
        assertEquals(0xFF1C2838, CommsConfig.chatBackgroundColor.get());
        assertEquals(CommsConfig.chatNameColor.get(), CommsConfig.nameColors.get(0).color);
        assertTrue(CommsConfig.removeFromVanillaChat.get());
        assertEquals(4, CommsConfig.portraitPhotoMode.get(), "no photoMode key before version 7");
        assertEquals(1, CommsConfig.portraitBorderThickness.get(), "zeroed by step 15, restored by step 16");
        assertEquals("name vitals food armor", String.join(" ",
                CommsConfig.textElements.stream().limit(4).map(e -> e.kind).toList()), "built-ins lead");

        // Version 18 is taken as current, so no step runs and a border thickness of 0 stays 0.
        assertTrue(CommsConfig.importString("{\"version\": 18, \"portrait\": {\"borderThickness\": 0}}"));
        assertEquals(0, CommsConfig.portraitBorderThickness.get());
    }

    @Test
    void exportWritesAFileThatImportReadsBack() throws Exception {
        CommsConfig.maxLines.set(7);
        Path exported = CommsConfig.export();
        // The export lands under EXPORT_DIR as a regular file.
        assertTrue(exported.startsWith(CommsConfig.EXPORT_DIR) && Files.isRegularFile(exported));
        CommsConfig.maxLines.set(2);
        assertTrue(CommsConfig.importFile(exported));
        assertEquals(7, CommsConfig.maxLines.get());
        // Importing a file leaves a client.json.bak copy next to the config.
        assertTrue(Files.isRegularFile(CommsConfig.CONFIG_FILE.resolveSibling("client.json.bak")));

        // The string form round-trips the same way.
        String text = CommsConfig.exportString();
        CommsConfig.maxLines.set(3);
        assertTrue(CommsConfig.importString(text));
        assertEquals(7, CommsConfig.maxLines.get());
    }

    @Test
    void textThatIsNotAConfigIsRefused() {
        CommsConfig.maxLines.set(9);
        // A JSON array, broken JSON and a missing file all return false, and maxLines keeps 9.
        assertFalse(CommsConfig.importString("[1, 2]"));
        assertFalse(CommsConfig.importString("{ not json"));
        assertFalse(CommsConfig.importFile(Path.of("no-such-file.json")));
        assertEquals(9, CommsConfig.maxLines.get());
    }
}
