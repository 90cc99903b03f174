/*
 * Defines the privalin:sync payload, an immutable list of per-player stat snapshots, together with
 * the stream codec that writes and reads it. The buffer carries no field tags, so encode and
 * decode must keep the same field order. Any change to one side needs the same change on the other
 * side and on the peer.
 */
package cn.privalin.network;

import cn.privalin.PrivaLin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * 自定义数据包（{@link CustomPacketPayload}），通道 {@code privalin:sync}，服务端 → 客户端方向。
 *
 * <p>携带各在线玩家的血量、满血、饱食、护甲。
 */
public record StatsPayload(List<Entry> entries) implements CustomPacketPayload {

    /** 单个玩家的状态快照。 */
    public record Entry(UUID id, float health, float maxHealth, int food, int armor) {
    }

    /**
     * The channel id privalin:sync must be identical on server and client.
     */
    public static final CustomPacketPayload.Type<StatsPayload> TYPE =
            new CustomPacketPayload.Type<>(PrivaLin.id("sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StatsPayload> STREAM_CODEC =
            CustomPacketPayload.codec(StatsPayload::encode, StatsPayload::decode);

    public StatsPayload(final List<Entry> entries) {
        // A null list becomes an empty one, and List.copyOf also rejects null entries and stores
        // an unmodifiable copy.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(final StatsPayload payload, final RegistryFriendlyByteBuf buf) {
        // Layout: a VarInt count, then for each entry a UUID (16 bytes), two floats (4 bytes each)
        // and two VarInts. For example, two players with food 20 and armor 0 take 1 + 2 × 26 = 53
        // bytes.
        buf.writeVarInt(payload.entries.size());
        for (Entry e : payload.entries) {
            buf.writeUUID(e.id());
            buf.writeFloat(e.health());
            buf.writeFloat(e.maxHealth());
            buf.writeVarInt(e.food());
            buf.writeVarInt(e.armor());
        }
    }

    private static StatsPayload decode(final RegistryFriendlyByteBuf buf) {
        final int n = buf.readVarInt();
        // Initial capacity is capped at 1024 so the received count alone does not size the
        // allocation, and larger lists still grow as entries are added.
        final List<Entry> entries = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {
            entries.add(new Entry(
                    buf.readUUID(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    buf.readVarInt()));
        }
        // Goes through the constructor, so the decoded list is copied into an unmodifiable one.
        return new StatsPayload(entries);
    }
}
