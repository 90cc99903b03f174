/*
 * Registers the optional server-to-client stats channel on the mod bus, and on the client turns
 * each received StatsPayload into RemoteStats updates. The registered flag it sets is what the
 * server tick sync checks before it builds and sends any payload.
 */
package cn.privalin.network;

import cn.privalin.client.RemoteStats;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可选的服务端 → 客户端数据通道注册。
 *
 * <p>通道以 {@code .optional()} 注册：对端未注册该通道时不会因此断开连接。
 */
public final class PrivaLinNetwork {

    /** 协议版本 token。 */
    private static final String PROTOCOL = "1";

    private static final Logger LOGGER = LoggerFactory.getLogger("privalin");

    /**
     * Set before the listener runs, so isRegistered reports true as soon as register is called,
     * even before the registration event fires.
     */
    private static boolean registered;

    /** 在 mod 总线上注册 payload 处理器；重复调用只生效一次。 */
    public static void register(final IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            event.registrar(PROTOCOL)
                    .optional() // 对端未注册时不断连
                    .playToClient(StatsPayload.TYPE, StatsPayload.STREAM_CODEC,
                            (payload, ctx) -> ctx.enqueueWork(() -> apply(payload)));
            LOGGER.info("[privalin] 已注册可选数据通道 privalin:sync（服务端 → 客户端）");
        });
    }

    public static boolean isRegistered() {
        return registered;
    }

    /** 客户端收到包后写入快照缓存（经 {@code enqueueWork} 在主线程执行）。 */
    private static void apply(final StatsPayload payload) {
        // Each entry becomes one RemoteStats.update call, and an empty payload changes nothing.
        for (StatsPayload.Entry e : payload.entries()) {
            RemoteStats.update(e.id(), e.health(), e.maxHealth(), e.food(), e.armor());
        }
    }

    private PrivaLinNetwork() {
    }
}
