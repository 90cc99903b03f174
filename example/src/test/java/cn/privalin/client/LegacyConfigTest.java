/*
 * Checks the one-time takeover of the legacy config/ace_chat.toml when loading finds no ACE_config
 * folder. Both folders are deleted first, the TOML is written, and ExampleHost.load runs the mod
 * again. The asserts show a quoted box_width read as the number 320 and a missing background_alpha
 * becoming 1.0. They also show four default text elements created and the taken-over values saved
 * at once to the config file.
 */
package cn.privalin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.ExampleHost;
import cn.privalin.example.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The first start without client.json takes over the legacy config/ace_chat.toml. */
class LegacyConfigTest {
    @Test
    void legacyTomlIsReadWhenThereIsNoClientJson() throws Exception {
        TestGame.delete(Path.of("ACE_config"));
        TestGame.delete(Path.of("config"));
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "ace_chat.toml"), """
                [hud]
                  enabled = false
                  max_lines = 3
                  box_width = "320"
                """);
        ExampleHost.load();

        assertFalse(CommsConfig.hudEnabled.get());
        assertEquals(3, CommsConfig.maxLines.get());
        assertEquals(320, CommsConfig.boxWidth.get());
        assertEquals(1.0, CommsConfig.backgroundAlpha.get(), "a missing background_alpha is full alpha");
        assertEquals(4, CommsConfig.textElements.size());
        assertTrue(Files.readString(CommsConfig.CONFIG_FILE).contains("\"maxLines\": 3"));
    }
}
