/*
 * Checks what loading the mod leaves behind and how its entry points reach the settings screen, in
 * a game started once for the whole class by TestGame.start. The first test inspects the
 * ACE_config folders, the registered sound and network channel, and the config-screen factory
 * stored on the mod container. The second drives the mod's key mappings through KeyMapping.click
 * followed by one tick. The third presses the settings button on the vanilla options screen. All
 * three share one game and one config file, so screen and toggle state carry over from one test to
 * the next.
 */
package cn.privalin;

import static cn.privalin.example.TestGame.mc;
import static cn.privalin.example.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.client.CommsConfig;
import cn.privalin.client.CommsConfigScreen;
import cn.privalin.client.CommsSounds;
import cn.privalin.client.CommsState;
import cn.privalin.example.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Loading the mod, its key mappings and the options-screen entry. */
class ModEntryTest {
    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @Test
    void loadingCreatesFoldersAndRegistersSoundChannelAndScreenFactory() {
        // Each of these folders under ACE_config, the root included, must hold a README.txt once
        // loading is done.
        for (String dir : new String[] {"", "sounds", "portraits", "filters", "deaths"}) {
            assertTrue(Files.isRegularFile(Path.of("ACE_config", dir, "README.txt")), dir);
        }
        assertTrue(Files.isDirectory(Path.of("ACE_config", "cards")));
        assertTrue(Files.isDirectory(Path.of("ACE_config", "export", "cards")));
        // The blip sound must be registered under the privalin namespace with the path comms_blip.
        assertEquals("privalin:comms_blip", CommsSounds.COMMS_BLIP.get().getLocation().toString());
        assertTrue(cn.privalin.network.PrivaLinNetwork.isRegistered());

        Screen parent = new OptionsScreen(null, mc().options);
        // The screen factory is a custom extension on the mod container; orElseThrow fails the
        // test if loading registered none.
        Screen made = TestGame.loaded.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(TestGame.loaded.container(), parent);
        assertInstanceOf(CommsConfigScreen.class, made);
        mc().setScreen(made);
        // Closing the made screen must hand back to the exact parent it was given, so the check
        // compares by identity.
        made.onClose();
        assertTrue(mc().screen == parent);
    }

    @Test
    void keyMappingsToggleThePreviewAndTheSettings() {
        // Exactly three mappings sit in the comms category; the clicks below show H toggles the
        // HUD, G shows a preview and K opens the settings.
        assertEquals(3, Arrays.stream(mc().options.keyMappings).map(KeyMapping::getCategory)
                .filter("key.categories.comms"::equals).count());
        // Another test in this class can leave a screen open, such as the options parent, so this
        // one starts with none.
        mc().setScreen(null);
        boolean before = CommsConfig.hudEnabled.get();
        KeyMapping.click(GLFW.GLFW_KEY_H);
        TestGame.ticks(1);
        assertEquals(!before, CommsConfig.hudEnabled.get());
        // The toggle must be written to the config file straight away, so the saved JSON already
        // carries the new enabled value.
        assertTrue(fileText().contains("\"enabled\": " + !before), "the toggle is saved");
        // The newest chat message is at index 0; the expected text holds only if the HUD started
        // enabled, so this first click turned it off.
        assertEquals("Comms HUD disabled.", mc().gui.getChat().messages().get(0).content().getString());
        // A second click turns the HUD back on, and the assertion below requires it to end
        // enabled.
        KeyMapping.click(GLFW.GLFW_KEY_H);
        TestGame.ticks(1);
        assertTrue(CommsConfig.hudEnabled.get());

        KeyMapping.click(GLFW.GLFW_KEY_G);
        TestGame.ticks(1);
        // The preview shows an entry from the local player, Pilot, with a fixed radio-check text.
        CommsState.Entry preview = CommsState.displayed();
        assertEquals("Pilot", preview.name());
        assertEquals("Radio check. This is a preview message.", preview.text());

        KeyMapping.click(GLFW.GLFW_KEY_K);
        TestGame.ticks(1);
        assertInstanceOf(CommsConfigScreen.class, mc().screen);
        mc().setScreen(null);
    }

    @Test
    void optionsScreenGetsTheSettingsButton() {
        OptionsScreen options = new OptionsScreen(null, mc().options);
        mc().setScreen(options);
        // press finds a widget by its label and clicks it; here that opens the mod's settings from
        // the vanilla options screen.
        press(options, "PrivaLin Comms Settings");
        assertInstanceOf(CommsConfigScreen.class, mc().screen);
        press(mc().screen, "Save & Close");
        assertTrue(mc().screen == options);
        // Coming back to the options screen must not add a second settings button, and the screen
        // keeps its own title.
        assertEquals(1, TestGame.widgets(options, "PrivaLin Comms Settings").size());
        assertEquals("Options", options.getTitle().getString());
        mc().setScreen(null);
    }

    /**
     * Reads the saved config and turns an IOException into an AssertionError, so a missing file
     * fails the test without a throws clause.
     */
    private static String fileText() {
        try {
            return Files.readString(CommsConfig.CONFIG_FILE);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
