package cn.privalin.server;

import cn.privalin.network.PrivaLinNetwork;
import cn.privalin.network.StatsPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 专用服务端每 {@value #INTERVAL_TICKS} tick 把在线玩家的血量/饱食/护甲通过 {@link StatsPayload}
 * 推给所有在线玩家。
 *
 * <p>监听器注册在 {@code GAME} 总线（服务端 tick 事件发在那里）。
 */
@EventBusSubscriber(modid = "privalin", bus = EventBusSubscriber.Bus.GAME)
public final class ServerStatsSync {

    private static final int INTERVAL_TICKS = 20;

    private static int counter;

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // The counter advances on every tick, including ticks that send nothing, so a send happens
        // on every 20th tick. That is about once per second at 20 TPS.
        if (++counter < INTERVAL_TICKS) {
            return;
        }
        // The counter is reset before the checks below, so a skipped interval still waits a full
        // 20 ticks.
        counter = 0;

        final MinecraftServer server = event.getServer();
        // Sends only on a dedicated server, and only after register() has run.
        if (server == null || !server.isDedicatedServer() || !PrivaLinNetwork.isRegistered()) {
            return;
        }
        final List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }

        // 一次构造、广播给各自目标（payload 与目标无关，复用同一实例）。
        final List<StatsPayload.Entry> entries = new ArrayList<>(players.size());
        for (ServerPlayer p : players) {
            entries.add(new StatsPayload.Entry(
                    p.getUUID(),
                    p.getHealth(),
                    p.getMaxHealth(),
                    p.getFoodData().getFoodLevel(),
                    p.getArmorValue()));
        }
        // Every target gets the same list of all online players, including its own entry. The
        // channel is optional, so a player whose client did not negotiate it is skipped.
        final StatsPayload payload = new StatsPayload(entries);
        for (ServerPlayer target : players) {
            if (target.connection.hasChannel(StatsPayload.TYPE)) {
                PacketDistributor.sendToPlayer(target, payload);
            }
        }
    }

    private ServerStatsSync() {
    }
}
