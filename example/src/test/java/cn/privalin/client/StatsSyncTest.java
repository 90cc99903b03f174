/*
 * Checks three things in a test game. First, the stats that a dedicated server sends every
 * twentieth tick into RemoteStats. Second, the placeholders CommsConfig.resolve fills from those
 * stats or from the local player. Third, the vanilla chat heights that a client tick sets from the
 * line counts. start hides Steve from the client's level and gives him health 13, food 7 and armor
 * 5 on the server, so his values can only arrive by sync. The class does not extend GameTest, so
 * nothing is reset between tests.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.serverTicks;
import static cn.privalin.example.ExampleHost.uuidOf;
import static cn.privalin.example.TestGame.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.TestGame;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stats sync from the server, the text placeholders, and vanilla's chat height. */
class StatsSyncTest {
    @BeforeAll
    static void start() {
        TestGame.start();
        // Steve is on the server but out of the client's sight, so only the sync tells his health.
        mc().level.players().removeIf(p -> p.getGameProfile().getName().equals("Steve"));
        ServerPlayer steve = TestGame.session.serverPlayers().get("Steve");
        steve.setHealth(13);
        steve.getFoodData().setFoodLevel(7);
        steve.setArmorValue(5);
    }

    private static String steve(String content) {
        return CommsConfig.resolve(content, "Steve", uuidOf("Steve").toString());
    }

    @Test
    void everyTwentiethTickSendsStatsThatGoStaleAfterThreeSeconds() throws InterruptedException {
        RemoteStats.clear();
        // This server is built with false and given the same players. It must send nothing in 40
        // ticks.
        MinecraftServer integrated = new MinecraftServer(false);
        integrated.getPlayerList().getPlayers().addAll(TestGame.session.server().getPlayerList().getPlayers());
        serverTicks(integrated, 40);
        assertEquals(0, RemoteStats.size(), "only a dedicated server sends");

        // After nineteen ticks, each of Steve's stats still resolves to Unknown.
        serverTicks(TestGame.session.server(), 19);
        assertEquals("Unknown/Unknown Unknown/Unknown Unknown", steve("%health%/%max_health% %food%/%max_food% %armor%"));
        serverTicks(TestGame.session.server(), 1);
        // The twentieth tick sends one entry per player on the server, three here.
        assertEquals(3, RemoteStats.size());
        assertEquals("13/20 7/20 5", steve("%health%/%max_health% %food%/%max_food% %armor%"));
        // 3.1 s is past the three-second limit, so Steve's values read Unknown again.
        Thread.sleep(3100);
        assertEquals("Unknown Unknown", steve("%health% %food%"));
    }

    @Test
    void aPlayerWithoutTheModGetsNoSyncAndTheOthersStillDo() {
        RemoteStats.clear();
        ServerPlayer vanilla = new ServerPlayer(new GameProfile(uuidOf("Notch"), "Notch"));
        vanilla.connection = new ServerGamePacketListenerImpl(false);
        MinecraftServer server = TestGame.session.server();
        // Notch is put first so he is handled before the modded players. The finally block
        // restores the list for later tests.
        server.getPlayerList().getPlayers().add(0, vanilla);
        try {
            serverTicks(server, 20);
        } finally {
            server.getPlayerList().getPlayers().remove(vanilla);
        }
        // Four entries: Notch and the three others.
        assertEquals(4, RemoteStats.size(), "the client with the mod still gets every player's entry");
    }

    @Test
    void placeholdersResolveForTheLocalPlayer() {
        mc().player.getFoodData().setFoodLevel(11);
        mc().player.setArmorValue(3);
        // 17.5 appears as 18 in the expected text.
        mc().player.setHealth(17.5F);
        String uuid = uuidOf("Pilot").toString();
        assertEquals("Pilot " + uuid + " 18/20 11/20 3 40 ms minecraft:overworld 白天",
                CommsConfig.resolve("%player_name% %player_uuid% %health%/%max_health% %food%/%max_food% %armor%"
                        + " %ping% %dimension% %world_time%", "Pilot", uuid));
        // Day time 37000 resolves to night, where 1000 gave day.
        mc().level.setDayTime(24000L + 13000L);
        assertEquals("夜晚", CommsConfig.resolve("%world_time%", "Pilot", uuid));
        // A name and UUID of no known player give an Unknown ping.
        assertEquals("Unknown", CommsConfig.resolve("%ping%", "Nobody", "not-a-uuid"));
        mc().level.setDayTime(1000L);
    }

    @Test
    void clientTickSetsVanillaChatHeightFromTheLineCounts() {
        CommsConfig.chatVisibleLines.set(5);
        CommsConfig.chatScreenLines.set(25);
        TestGame.ticks(1);
        // 5 lines of 9 px make 45 px, and (45 − 20) / 160 = 0.15625.
        assertEquals(0.156, mc().options.chatHeightUnfocused().get(), 0.001, "160 px * 0.156 + 20 = 45 px, 5 lines");
        // 25 lines would need (225 − 20) / 160 ≈ 1.28, which is above the maximum of 1.0.
        assertEquals(1.0, mc().options.chatHeightFocused().get(), 1e-9, "clamped to the option's scale");
        CommsConfig.chatVisibleLines.set(0);
        mc().options.chatHeightUnfocused().set(0.3);
        TestGame.ticks(1);
        // An exact comparison, because zero lines must leave the option untouched.
        assertTrue(mc().options.chatHeightUnfocused().get() == 0.3, "zero lines leaves the option alone");
    }
}
