// Stand-in for the loader (NeoForge): the registered channels; a sent payload is encoded, decoded and handed to the client's handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        void deliver(RegistryFriendlyByteBuf buffer, CustomPacketPayload payload, boolean toThisClient) {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            codec.encode(buffer, typed);
            if (toThisClient) {
                Minecraft minecraft = Minecraft.getInstance();
                handler.handle(codec.decode(buffer), work -> CompletableFuture.runAsync(work, minecraft::execute));
            }
        }
    }

    private static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (TO_CLIENT.putIfAbsent(type.id(), new Channel<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    public static boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return TO_CLIENT.containsKey(type.id());
    }

    /**
     * Only this process's client is played, so a payload reaches a handler when its target is the local player.
     * As in the loader, a payload on a channel the target's connection did not negotiate is refused.
     */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Channel<?> channel = TO_CLIENT.get(payload.type().id());
        if (channel == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        }
        if (!target.connection.hasChannel(payload.type())) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " was not negotiated with "
                    + target.getGameProfile().getName());
        }
        Minecraft minecraft = Minecraft.getInstance();
        channel.deliver(new RegistryFriendlyByteBuf(), payload,
                minecraft.player != null && minecraft.player.getUUID().equals(target.getUUID()));
    }
}
