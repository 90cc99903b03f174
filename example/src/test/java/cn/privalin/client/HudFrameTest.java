/*
 * Checks what one HUD frame draws and when a speaker's portrait carries the death mark. Each frame
 * is read back from the GuiGraphics that ExampleHost.renderFrame returns. Text is checked through
 * TestGame.texts and shapes through TestGame.drawn filtered by kind, such as rect or blit. The
 * portrait border is recognised by its colour, 0xFF63E66B. A death mark comes from a system
 * message with a death.* key, or from a client tick that finds a speaker at zero health, and the
 * player's next chat line clears it. reset() puts every player back at 20 health so each test
 * starts with everyone alive.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.ExampleHost.renderFrame;
import static cn.privalin.example.ExampleHost.uuidOf;
import static cn.privalin.example.TestGame.drawn;
import static cn.privalin.example.TestGame.mc;
import static cn.privalin.example.TestGame.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.ExampleHost;
import cn.privalin.example.GameTest;
import cn.privalin.example.TestGame;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The HUD frame, and death marks on the portrait. */
class HudFrameTest extends GameTest {
    @BeforeEach
    void reset() {
        for (AbstractClientPlayer player : mc().level.players()) {
            player.setHealth(20);
        }
    }

    @Test
    void frameDrawsTheSendersNameTextAndPortraitPanel() {
        chat("Alex", "hello squad");
        GuiGraphics frame = renderFrame();
        List<String> texts = texts(frame);
        // The message body is framed by <<< and >>> markers.
        assertTrue(texts.contains("<<< hello squad >>>"), texts::toString);
        // Alex appears twice: once on the chat name line and once as the portrait's name element.
        assertEquals(2, texts.stream().filter("Alex"::equals).count(), "chat name line and name element");
        // The health readout shows 20 of 20, matching the health set in reset().
        assertTrue(texts.contains("生命 20/20"), texts::toString);
        assertTrue(drawn(frame, "rect").stream().anyMatch(d -> d.color() == 0xFF63E66B), "portrait border");
        // The bust counts as drawn when some blit carries the location of the skin texture of the
        // level's second player.
        String skin = mc().level.players().get(1).getSkin().texture().toString();
        assertTrue(drawn(frame, "blit").stream().anyMatch(d -> skin.equals(d.text())), "bust from the skin");
    }

    @Test
    void longTextWrapsAndIsCutAtMaxLines() {
        CommsConfig.maxLines.set(2);
        CommsConfig.boxWidth.set(120);
        CommsConfig.save();
        // At a box width of 120 this sentence needs more than two lines, so the second line kept
        // ends in an ellipsis before the closing marker.
        chat("Alex", "all units hold position until the convoy has passed the bridge");
        // Only lines holding a marker count as body lines; names and stats are left out.
        List<String> body = texts(renderFrame()).stream().filter(t -> t.contains("<<<") || t.contains(">>>")).toList();
        assertEquals(2, body.size(), body::toString);
        assertTrue(body.get(0).startsWith("<<< all units"));
        assertTrue(body.get(1).endsWith("… >>>"), body.get(1));
    }

    @Test
    void portraitShowsWithoutMessagesOnlyWhenAlwaysVisible() {
        // With nothing queued, the frame draws nothing at all.
        assertTrue(renderFrame().drawn.isEmpty());
        CommsConfig.portraitAlwaysVisible.set(true);
        CommsConfig.save();
        // Once the portrait is always visible, it shows the local player, Pilot, with no message
        // queued.
        assertTrue(texts(renderFrame()).contains("Pilot"), "the local player's own portrait");
    }

    @Test
    void hudOffDrawsNothing() {
        chat("Alex", "hello");
        CommsConfig.hudEnabled.set(false);
        CommsConfig.save();
        // Turning the HUD off hides even a queued message.
        assertTrue(renderFrame().drawn.isEmpty());
    }

    @Test
    void deathMessageMarksThePortraitUntilThePlayerSpeaksAgain() throws InterruptedException {
        chat("Alex", "taking fire");
        // A death.* key naming Alex marks his portrait because he has spoken; the system message
        // still reaches vanilla chat as "Alex died".
        ExampleHost.system(Component.translatable("death.attack.generic", Component.literal("Alex")));
        assertTrue(CommsState.deathOverlayActive(uuidOf("Alex")));
        GuiGraphics frame = renderFrame();
        assertTrue(texts(frame).contains("NO SIGN"), () -> texts(frame).toString());
        assertEquals("Alex died", mc().gui.getChat().messages().get(0).content().getString());
        // The short sleep puts the next chat line clearly after the death mark, so speaking again
        // clears it.
        Thread.sleep(5);
        chat("Alex", "respawned");
        assertFalse(CommsState.deathOverlayActive(uuidOf("Alex")));
        assertFalse(texts(renderFrame()).contains("NO SIGN"));
        // A mark that was cleared can be set again by a later death.
        ExampleHost.system(Component.translatable("death.attack.generic", Component.literal("Alex")));
        assertTrue(CommsState.deathOverlayActive(uuidOf("Alex")), "a second death is marked too");
    }

    @Test
    void deathMarkNeedsAMessageOfThePlayerAndTheOverlayOn() {
        // No mark is set for a player who has not spoken yet.
        ExampleHost.system(Component.translatable("death.attack.generic", Component.literal("Steve")));
        assertFalse(CommsState.deathOverlayActive(uuidOf("Steve")), "Steve has said nothing yet");
        chat("Steve", "hi");
        ExampleHost.system(Component.translatable("chat.type.text", Component.literal("Steve"), Component.literal("x")));
        assertFalse(CommsState.deathOverlayActive(uuidOf("Steve")), "not a death.* key");
        // A death posted while the overlay is off leaves no mark, even after the overlay is turned
        // back on.
        CommsConfig.deathOverlayEnabled.set(false);
        ExampleHost.system(Component.translatable("death.attack.generic", Component.literal("Steve")));
        CommsConfig.deathOverlayEnabled.set(true);
        assertFalse(CommsState.deathOverlayActive(uuidOf("Steve")));
    }

    @Test
    void playerAtZeroHealthInTheWorldIsMarkedOnTickEachTime() throws InterruptedException {
        AbstractClientPlayer steve = mc().level.players().stream()
                .filter(p -> p.getGameProfile().getName().equals("Steve")).findFirst().orElseThrow();
        chat("Steve", "low on health");
        // Zero health is noticed on the next client tick without any death message.
        steve.setHealth(0);
        TestGame.ticks(1);
        assertTrue(CommsState.deathOverlayActive(uuidOf("Steve")));
        steve.setHealth(20);
        Thread.sleep(5);
        chat("Steve", "back up");
        TestGame.ticks(1);
        assertFalse(CommsState.deathOverlayActive(uuidOf("Steve")));
        steve.setHealth(0);
        TestGame.ticks(1);
        assertTrue(CommsState.deathOverlayActive(uuidOf("Steve")), "the second time too");
    }
}
