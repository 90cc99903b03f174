/*
 * Client-side hooks that tie the chat HUD into the game. Incoming player chat is recoloured and
 * routed to the HUD, and the vanilla display is suppressed according to config. Suppressed
 * messages are put back into the chat screen when it opens and retracted on each tick while it is
 * closed. The tick handler also advances HUD state, scans for deaths and drains the three key
 * bindings, and logging out clears HUD state and replay state together.
 */
package cn.privalin.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "privalin", value = Dist.CLIENT)
public final class ClientEvents {
    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        UUID senderUuid = event.getSender();
        boolean chatOpen = minecraft.screen instanceof ChatScreen;

        // A missing sender or missing bound chat type is handled like a system message, so only
        // attributed player chat reaches the routing below.
        if (senderUuid == null || event.isSystem() || event.getBoundChatType() == null) {
            // 系统消息：先记下可能的死亡消息；HUD 接管且聊天未打开时收起原版显示。
            CommsState.rememberDeathMessage(event.getMessage());
            if (CommsConfig.hudEnabled.get() && !CommsConfig.vanillaOtherMessages.get() && !chatOpen) {
                VanillaChatReplay.rememberOther(event.getMessage());
                event.setCanceled(true);
            }
            return;
        }

        // 按发送者解析出的显示名决定染色。
        String expectedName = CommsState.resolveName(minecraft, senderUuid);
        // Recolouring happens before the HUD check, so names are tinted in vanilla chat even when
        // the HUD is off.
        applyConfiguredNameColor(event, senderUuid, expectedName);
        if (!CommsConfig.hudEnabled.get()) {
            return;
        }
        boolean vanillaStillEmitsChat = CommsConfig.vanillaPlayerChat.get();
        // Routed to the HUD first; vanilla display is cancelled only if the HUD took the message,
        // vanilla chat is off and the chat screen is closed.
        boolean routed = CommsState.route(minecraft, senderUuid, event.getMessage(), event.getBoundChatType());
        if (routed && !vanillaStillEmitsChat && !chatOpen) {
            event.setCanceled(true);
        }
    }

    private static void applyConfiguredNameColor(ClientChatReceivedEvent event, UUID senderUuid, String expectedName) {
        Component message = event.getMessage();
        Component colored = NameRecolor.recolorNameAndBrackets(
                message,
                expectedName,
                configuredNameColor(senderUuid, expectedName),
                CommsConfig.chatSymbolColor.get()
        );
        // This is an identity comparison: the event message is replaced only when the recolour
        // call returns a different object.
        if (colored != message) {
            event.setMessage(colored);
        }
    }

    /**
     * A per-player colour takes priority; -1 from CommsConfig.nameColor means none is set for this
     * UUID or name, so the global chat name colour is used instead.
     */
    private static int configuredNameColor(UUID senderUuid, String expectedName) {
        int playerColor = CommsConfig.nameColor(senderUuid == null ? null : senderUuid.toString(), expectedName);
        if (playerColor != -1) {
            return playerColor;
        }
        return CommsConfig.chatNameColor.get();
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof OptionsScreen screen) {
            // 在选项屏底部上方加入 privalin 设置入口。
            int x = screen.width / 2 - 100;
            int y = screen.height - 52;
            Button button = Button.builder(
                    Component.translatable("screen.privalin.config"),
                    b -> Minecraft.getInstance().setScreen(new CommsConfigScreen(screen))
            ).bounds(x, y, 200, 20).build();
            event.addListener(button);
        }
        // 打开设置屏时清空头像缓存。
        if (event.getScreen() instanceof CommsConfigScreen) {
            PortraitSource.clear();
        }
        // 打开原版聊天时重新注入被收起的消息。
        if (event.getScreen() instanceof ChatScreen) {
            VanillaChatReplay.inject(Minecraft.getInstance());
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // This runs for every player entity entering a level, not only the local player, so the
        // portrait entry for any arriving UUID is invalidated.
        if (event.getEntity() instanceof Player player) {
            PortraitSource.invalidate(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiEvent.Post event) {
        // Runs after the vanilla GUI has been drawn, so the HUD is layered above it.
        CommsHud.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        PrivaLinFolders.ensureOnClient();
        CommsState.tick(minecraft);
        CommsState.scanDeaths(minecraft);
        // 聊天界面未打开时收起注入的原版消息。
        if (!(minecraft.screen instanceof ChatScreen)) {
            // Pairs with inject in onScreenInit: replayed messages stay in the chat only while the
            // chat screen is open.
            VanillaChatReplay.retract(minecraft);
        }
        // The loops drain every press queued since the last tick, so two presses of the toggle key
        // in one tick toggle twice and print two messages.
        while (CommsKeybinds.TOGGLE.consumeClick()) {
            CommsState.toggleSession();
            if (minecraft.level != null) {
                // Feedback is printed only while a level is loaded; the toggle itself still
                // happens without one.
                minecraft.gui.getChat().addMessage(Component.translatable(
                        CommsState.isSessionEnabled() ? "text.comms.enabled" : "text.comms.disabled"));
            }
        }
        while (CommsKeybinds.CONFIG.consumeClick()) {
            // Whatever screen is open when the key is pressed becomes the parent the config screen
            // returns to.
            minecraft.setScreen(new CommsConfigScreen(minecraft.screen));
        }
        while (CommsKeybinds.PREVIEW.consumeClick()) {
            CommsState.preview(minecraft);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The local player leaving a world or server clears HUD state and reinjected messages.
        CommsState.clear();
        VanillaChatReplay.reset();
    }

    private ClientEvents() {}
}
