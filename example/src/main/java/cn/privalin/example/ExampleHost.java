package cn.privalin.example;

import cn.privalin.PrivaLin;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the loader and the game on the stand-in in stubs/: loads the mod as the loader does, then
 * plays a short session. Runs in the working directory, where the mod writes its ACE_config.
 *
 * <p>Usage: {@code ExampleHost "Alex: hello squad" "Steve: on my way"}
 */
public final class ExampleHost {
    /** The buses the mod registered itself on, and its container. */
    public record Loaded(IEventBus modBus, IEventBus gameBus, ModContainer container) {
    }

    /** A dedicated server and the client world, with each player's server side by name. */
    public record Session(MinecraftServer server, Map<String, ServerPlayer> serverPlayers) {
    }

    private ExampleHost() {
    }

    /**
     * What the loader does: makes the mod bus, constructs the mod, registers the classes marked
     * {@code @EventBusSubscriber} on the bus each names, and posts the registration events.
     */
    public static Loaded load() {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        IEventBus gameBus = NeoForge.EVENT_BUS;
        ModContainer container = new ModContainer(PrivaLin.MOD_ID);
        new PrivaLin(modBus, container);
        for (Class<?> subscriber : subscribers()) {
            EventBusSubscriber marker = subscriber.getAnnotation(EventBusSubscriber.class);
            (marker.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(subscriber);
        }
        modBus.post(new RegisterEvent(Registries.SOUND_EVENT));
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        modBus.post(new RegisterPayloadHandlersEvent());
        return new Loaded(modBus, gameBus, container);
    }

    /** The mod's classes marked for this mod and the client side, found in its jar or class folder. */
    private static List<Class<?>> subscribers() {
        try {
            Path root = Path.of(PrivaLin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
                Path base = jar == null ? root : jar.getPath("/");
                List<Class<?>> found = new ArrayList<>();
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        String name = base.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                        Class<?> type = Class.forName(name, false, PrivaLin.class.getClassLoader());
                        EventBusSubscriber marker = type.getAnnotation(EventBusSubscriber.class);
                        if (marker != null && PrivaLin.MOD_ID.equals(marker.modid())
                                && Arrays.asList(marker.value()).contains(Dist.CLIENT)) {
                            found.add(type);
                        }
                    }
                }
                return found;
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan the mod for event subscribers", e);
        }
    }

    /**
     * A dedicated server with every player on it, and the client joined as {@code local} into a
     * world that holds all of them. Each player joining the client's level is posted.
     */
    public static Session join(String local, List<String> others) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = new MinecraftServer(true);
        Map<String, ServerPlayer> serverPlayers = new LinkedHashMap<>();
        ClientPacketListener connection = new ClientPacketListener();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        level.setDayTime(1000L);
        List<String> everyone = new ArrayList<>(List.of(local));
        others.stream().filter(name -> !everyone.contains(name)).forEach(everyone::add);
        for (String name : everyone) {
            GameProfile profile = new GameProfile(uuidOf(name), name);
            ServerPlayer serverPlayer = new ServerPlayer(profile);
            server.getPlayerList().getPlayers().add(serverPlayer);
            serverPlayers.put(name, serverPlayer);
            connection.getOnlinePlayers().add(new PlayerInfo(profile, null, 40));
            AbstractClientPlayer player = name.equals(local)
                    ? new LocalPlayer(profile, connection) : new RemotePlayer(profile);
            level.players().add(player);
            if (player instanceof LocalPlayer localPlayer) {
                mc.player = localPlayer;
            }
        }
        mc.level = level;
        for (AbstractClientPlayer player : level.players()) {
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, level));
        }
        return new Session(server, serverPlayers);
    }

    /** Offline-mode UUIDs, as a server without accounts gives them. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player's chat line arriving at the client, decorated as the chat type does; unless a
     * listener cancels it, vanilla chat shows it.
     */
    public static ClientChatReceivedEvent chat(String name, String text) {
        Component sender = Component.literal(name);
        return receive(new ClientChatReceivedEvent(ChatType.bind(ChatType.CHAT, sender),
                Component.translatable("chat.type.text", sender, Component.literal(text)), uuidOf(name)));
    }

    /** A system message, such as a death message. */
    public static ClientChatReceivedEvent system(Component message) {
        return receive(new ClientChatReceivedEvent(null, message, null));
    }

    private static ClientChatReceivedEvent receive(ClientChatReceivedEvent event) {
        NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            Minecraft.getInstance().gui.getChat().addMessage(event.getMessage());
        }
        return event;
    }

    /** One client tick: queued tasks, the open screen, then the tick event. */
    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runAllTasks();
        if (mc.screen != null) {
            mc.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public static void serverTicks(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** One HUD frame at the window's GUI size. */
    public static GuiGraphics renderFrame() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics;
    }

    public static void main(String[] args) {
        List<String[]> lines = new ArrayList<>();
        for (String arg : args.length > 0 ? args : new String[] {"Alex: hello squad", "Steve: on my way"}) {
            int colon = arg.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("Chat lines take the form 'Name: text', not: " + arg);
            }
            lines.add(new String[] {arg.substring(0, colon).trim(), arg.substring(colon + 1).trim()});
        }
        load();
        Session session = join("Pilot", lines.stream().map(line -> line[0]).toList());
        int n = 0;
        for (ServerPlayer player : session.serverPlayers().values()) {
            player.setHealth(20 - 3 * n);
            player.getFoodData().setFoodLevel(18 - 2 * n);
            player.setArmorValue(4 * n);
            n++;
        }
        // The game keeps the client's copies of players in step with the server's.
        for (AbstractClientPlayer player : Minecraft.getInstance().level.players()) {
            ServerPlayer source = session.serverPlayers().get(player.getGameProfile().getName());
            player.setHealth(source.getHealth());
            player.setArmorValue(source.getArmorValue());
        }
        serverTicks(session.server(), 20);
        for (String[] line : lines) {
            chat(line[0], line[1]);
            for (int i = 0; i < 5; i++) {
                clientTick();
            }
        }
        GuiGraphics frame = renderFrame();
        System.out.println("== HUD frame (" + frame.guiWidth() + "x" + frame.guiHeight() + ")");
        frame.drawn.forEach(drawn -> System.out.println("  " + drawn));
        System.out.println("== vanilla chat, oldest first");
        List<GuiMessage> chat = new ArrayList<>(Minecraft.getInstance().gui.getChat().messages());
        Collections.reverse(chat);
        chat.forEach(message -> System.out.println("  " + message.content().getString()));
        System.out.println("== sounds played by the game's sound manager"
                + " (the mod's own clips go straight to Java Sound)");
        for (SimpleSoundInstance sound : Minecraft.getInstance().getSoundManager().played()) {
            System.out.println("  " + sound.getLocation() + " pitch " + sound.getPitch() + " volume " + sound.getVolume());
        }
    }
}
