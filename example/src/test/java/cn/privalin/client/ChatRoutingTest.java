/*
 * Checks how incoming chat lines are split between the HUD queue in CommsState and the vanilla
 * chat box. Most tests post a line through ExampleHost.chat, which puts it on the game bus and
 * adds it to vanilla chat only when no listener cancels it. A cancelled event therefore means the
 * line went to the HUD alone. Settings such as filter, whitelist, hold times and maxLines are set
 * directly on CommsConfig before posting. The queue is then read back through queued() or
 * CommsState.displayed(), and the hold-time tests either sleep for real or compute holdMillis
 * directly.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.TestGame.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.ExampleHost;
import cn.privalin.example.GameTest;
import cn.privalin.example.TestGame;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Player chat into the HUD queue, and name colours in vanilla chat. */
class ChatRoutingTest extends GameTest {
    /**
     * Flattens the queue into name:text strings, head first, so one assertEquals checks both order
     * and content.
     */
    private static List<String> queued() {
        return CommsState.entries().stream().map(e -> e.name() + ":" + e.text()).toList();
    }

    @Test
    void playerChatBecomesTheDisplayedEntryAndLeavesVanilla() {
        ClientChatReceivedEvent event = chat("Alex", "hello squad");
        assertEquals("Alex", CommsState.displayed().name());
        assertEquals("hello squad", CommsState.displayed().text(), "the <Alex> prefix is stripped");
        // The cancelled event is what keeps the line out of vanilla chat, which must therefore
        // still be empty.
        assertTrue(event.isCanceled());
        assertTrue(mc().gui.getChat().messages().isEmpty());
    }

    @Test
    void leavingTheWorldClearsTheQueue() {
        chat("Alex", "hello squad");
        chat("Steve", "on my way");
        // Logging out must empty the queue and drop the displayed head as well.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertNull(CommsState.displayed());
        assertEquals(List.of(), queued());
    }

    @Test
    void commandsWhispersAndNamesOutsideTheWhitelistStayOutAndInVanilla() {
        // A line starting with a slash is neither cancelled nor queued.
        assertFalse(chat("Alex", "/tp 0 64 0").isCanceled());
        // Built by hand because its chat type, msg_command_incoming, differs from the plain chat
        // type that ExampleHost.chat binds. It is posted directly, so nothing copies it into
        // vanilla chat here.
        ClientChatReceivedEvent whisper = new ClientChatReceivedEvent(ChatType.bind(ResourceKey.create(
                Registries.CHAT_TYPE, ResourceLocation.withDefaultNamespace("msg_command_incoming")),
                Component.literal("Alex")), Component.literal("Alex whispers to you: psst"), ExampleHost.uuidOf("Alex"));
        NeoForge.EVENT_BUS.post(whisper);
        assertFalse(whisper.isCanceled());
        assertEquals(List.of(), queued());
        CommsConfig.filter.set(CommsConfig.ChatFilter.WHITELIST_ONLY);
        // The entry has spaces and lower case yet still admits Steve, so names are matched trimmed
        // and regardless of case. Alex, who is not listed, stays in vanilla.
        CommsConfig.whitelist.set(List.of(" steve "));
        assertFalse(chat("Alex", "hi").isCanceled());
        assertTrue(chat("Steve", "copy").isCanceled());
        assertEquals(List.of("Steve:copy"), queued());
        // Alex's refused line reached vanilla chat as the newest message.
        assertEquals("<Alex> hi", mc().gui.getChat().messages().get(0).content().getString());
        // A lone asterisk admits every name, so Alex now queues behind Steve.
        CommsConfig.whitelist.set(List.of("*"));
        chat("Alex", "hi");
        assertEquals(List.of("Steve:copy", "Alex:hi"), queued());
    }

    @Test
    void vanillaCopyIsCancelledOnlyWithVanillaChatOffAndChatClosed() {
        // With the chat screen open the line is queued but not cancelled, so it shows in vanilla
        // chat too.
        mc().setScreen(new ChatScreen(""));
        assertFalse(chat("Alex", "one").isCanceled());
        mc().setScreen(null);
        // With vanillaPlayerChat on, the line is likewise queued and also kept in vanilla.
        CommsConfig.vanillaPlayerChat.set(true);
        assertFalse(chat("Steve", "two").isCanceled());
        assertEquals(List.of("Alex:one", "Steve:two"), queued(), "both still reach the HUD");
        // With the HUD off the event stays uncancelled even though vanillaPlayerChat is off, and
        // no entry is added.
        CommsConfig.hudEnabled.set(false);
        CommsConfig.vanillaPlayerChat.set(false);
        assertFalse(chat("Alex", "three").isCanceled());
        assertEquals(2, queued().size(), "with the HUD off nothing is queued");
    }

    @Test
    void unknownSenderIsNamedByItsUuid() {
        // No player in the game has this UUID. The expected name is the UUID's first group in
        // upper case, and the matching prefix and its colon are stripped from the text.
        UUID stranger = UUID.fromString("0f1e2d3c-0000-0000-0000-000000000000");
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(ChatType.bind(ChatType.CHAT, Component.literal("?")),
                Component.literal("0F1E2D3C: anyone there"), stranger));
        assertEquals(List.of("0F1E2D3C:anyone there"), queued());
    }

    @Test
    void newerMessageReplacesTheSendersQueuedOne() {
        // Trace: [Alex:one], then [Alex:one, Steve:two]. Alex's second line replaces the head in
        // place, giving [Alex:three, Steve:two]. Pilot is appended, and Steve's waiting entry is
        // then removed and re-added at the tail.
        chat("Alex", "one");
        chat("Steve", "two");
        chat("Alex", "three");
        assertEquals(List.of("Alex:three", "Steve:two"), queued(), "the shown entry is replaced in its place");
        assertEquals("three", CommsState.displayed().text(), "the replaced head hands over its display");
        chat("Pilot", "four");
        chat("Steve", "five");
        assertEquals(List.of("Alex:three", "Pilot:four", "Steve:five"), queued(), "a waiting one moves to the tail");

        // After the clear, a preview puts a Pilot entry at the head and Alex queues behind it. The
        // second preview replaces that Pilot entry instead of adding another, so two entries
        // remain.
        CommsState.clear();
        CommsState.preview(mc());
        chat("Alex", "six");
        CommsState.preview(mc());
        assertEquals(List.of("Pilot", "Alex"), CommsState.entries().stream().map(CommsState.Entry::name).toList());
    }

    @Test
    void headAdvancesOnceItsHoldTimeHasPassed() throws InterruptedException {
        // With minimum and maximum both at 1 s, every entry holds for exactly one second whatever
        // its length.
        CommsConfig.holdMinSeconds.set(1.0);
        CommsConfig.holdMaxSeconds.set(1.0);
        chat("Alex", "one");
        chat("Steve", "two");
        // A tick before a second has passed keeps Alex shown; after sleeping past 1000 ms the next
        // tick moves the head to Steve, and the speaker name follows.
        TestGame.ticks(1);
        assertEquals("Alex", CommsState.displayed().name());
        Thread.sleep(1100);
        TestGame.ticks(1);
        assertEquals("Steve", CommsState.displayed().name());
        assertEquals("Steve", CommsState.speakerName());
    }

    @Test
    void holdTimeRunsFromMinimumToMaximumWithLength() {
        CommsConfig.holdMinSeconds.set(2.0);
        CommsConfig.holdMaxSeconds.set(5.0);
        chat("Alex", "x".repeat(23));
        // "Alex <" + 23 + ">" is 30 characters, half of 60.
        assertEquals(3500L, CommsState.holdMillis(CommsState.displayed()));
        // Steve's entry is "Steve <" plus 80 characters plus ">", which is 88 characters and past
        // 60, so the hold is capped at the 5 s maximum.
        chat("Steve", "x".repeat(80));
        assertEquals(5000L, CommsState.holdMillis(CommsState.entries().get(1)));
        // With the minimum set to zero, Alex's entry holds for 0 ms.
        CommsConfig.holdMinSeconds.set(0.0);
        assertEquals(0L, CommsState.holdMillis(CommsState.displayed()));
    }

    @Test
    void oldestEntriesAreTrimmedPastTwiceMaxLines() {
        // With maxLines 1 the queue keeps at most two entries, so the third arrival drops Alex,
        // the oldest entry and also the head.
        CommsConfig.maxLines.set(1);
        chat("Alex", "one");
        chat("Steve", "two");
        chat("Pilot", "three");
        assertEquals(List.of("Steve:two", "Pilot:three"), queued());
        assertEquals("Steve", CommsState.displayed().name(), "the trimmed head gives way to the next");
    }

    @Test
    void senderNameAndBracketsAreRecolouredInVanillaChat() {
        CommsConfig.vanillaPlayerChat.set(true);
        // The rule is written in lower case and includes an alpha byte, yet it colours Alex
        // 0x55FF55. So the match ignores case and only the RGB part is compared.
        CommsConfig.nameColors.add(new CommsConfig.NameColor("", "alex", 0xFF55FF55, ""));
        // Flattening splits the decorated message into bracket, name, bracket and text parts, so
        // each part's style can be checked.
        List<Component> alex = chat("Alex", "hi").getMessage().toFlatList(Style.EMPTY);
        assertEquals(List.of("<", "Alex", ">", " hi"), alex.stream().map(Component::getString).toList());
        assertEquals(TextColor.fromRgb(0xFFFFFF), alex.get(0).getStyle().getColor(), "chatSymbolColor");
        assertEquals(TextColor.fromRgb(0x55FF55), alex.get(1).getStyle().getColor());
        assertEquals(TextColor.fromRgb(0xFFFFFF), alex.get(2).getStyle().getColor());
        assertEquals(Style.EMPTY, alex.get(3).getStyle(), "the text keeps its own style");

        // Steve has no rule and gets the default name colour; this applies even with the HUD off,
        // and the visible text is unchanged.
        CommsConfig.hudEnabled.set(false);
        List<Component> steve = chat("Steve", "yo").getMessage().toFlatList(Style.EMPTY);
        assertEquals(TextColor.fromRgb(0x4C9AFF), steve.get(1).getStyle().getColor(), "chatNameColor, HUD off too");
        assertEquals("<Steve> yo", mc().gui.getChat().messages().get(0).content().getString());
    }

    @Test
    void messageWithoutTheNameIsLeftAsItCame() {
        CommsConfig.vanillaPlayerChat.set(true);
        // The message text lacks the sender's name, so the event must keep the very same message
        // object, which is checked by identity.
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(
                ChatType.bind(ChatType.CHAT, Component.literal("Alex")), Component.literal("* waves"),
                ExampleHost.uuidOf("Alex"));
        Component original = event.getMessage();
        NeoForge.EVENT_BUS.post(event);
        assertTrue(event.getMessage() == original);
    }
}
