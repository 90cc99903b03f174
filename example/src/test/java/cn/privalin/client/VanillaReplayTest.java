/*
 * Checks that messages the mod cancels from vanilla chat are added to its history when a
 * ChatScreen opens. They are removed on the first client tick after it closes, and other lines
 * stay. vanilla() lists the history newest first, as the last two tests show.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.TestGame.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.ExampleHost;
import cn.privalin.example.TestGame;

import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Hidden messages are replayed into vanilla chat while it is open. */
class VanillaReplayTest {
    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @BeforeEach
    void reset() {
        // Closing and ticking first lets any replay from the previous test retract before the
        // history is cleared and the settings are reset.
        mc().setScreen(null);
        TestGame.ticks(1);
        mc().gui.getChat().clearMessages(false);
        CommsConfig.saveAndResetDefaults();
    }

    private static List<String> vanilla() {
        return mc().gui.getChat().messages().stream().map(m -> m.content().getString()).toList();
    }

    @Test
    void hiddenMessagesReplayWhileChatIsOpenAndRetractAfter() {
        // With other messages off, the system line is canceled too. Player chat is already hidden
        // by default.
        CommsConfig.vanillaOtherMessages.set(false);
        assertTrue(ExampleHost.system(Component.literal("Server stopping")).isCanceled());
        assertTrue(chat("Alex", "over").isCanceled());
        mc().gui.getChat().addMessage(Component.literal("kept line"));
        assertEquals(List.of("kept line"), vanilla());

        mc().setScreen(new ChatScreen(""));
        List<String> open = vanilla();
        // Each hidden message is added exactly once on opening.
        assertEquals(1, open.stream().filter("Server stopping"::equals).count(), open::toString);
        assertEquals(1, open.stream().filter("Alex < over >"::equals).count(), open::toString);
        TestGame.ticks(1);
        assertEquals(open, vanilla(), "kept while chat stays open");

        mc().setScreen(null);
        TestGame.ticks(1);
        assertEquals(List.of("kept line"), vanilla());
    }

    @Test
    void aMessageThatIsPartOfAReplayedOneStaysAfterRetract() {
        assertTrue(chat("Alex", "over and out").isCanceled());
        mc().setScreen(new ChatScreen(""));
        // Shown normally, though its text is part of the replayed line.
        assertFalse(ExampleHost.system(Component.literal("over")).isCanceled());
        mc().setScreen(null);
        TestGame.ticks(1);
        // Retracting removed the replayed line but not this message contained in it.
        assertEquals(List.of("over"), vanilla());
    }

    @Test
    void onlyTheHiddenKindIsReplayed() {
        CommsConfig.vanillaPlayerChat.set(true);
        CommsConfig.vanillaOtherMessages.set(false);
        ExampleHost.system(Component.literal("Server restarting soon"));
        assertFalse(chat("Alex", "hi").isCanceled());
        mc().setScreen(new ChatScreen(""));
        // The replayed line, added on opening, is the newest.
        assertEquals(List.of("Server restarting soon", "<Alex> hi"), vanilla());
    }

    @Test
    void nothingIsReplayedWhenBothKindsShowInVanilla() {
        CommsConfig.vanillaPlayerChat.set(true);
        assertFalse(ExampleHost.system(Component.literal("Server restarting soon")).isCanceled());
        chat("Alex", "hi");
        mc().setScreen(new ChatScreen(""));
        // Both kinds arrived visibly, so opening adds nothing.
        assertEquals(List.of("<Alex> hi", "Server restarting soon"), vanilla());
    }
}
