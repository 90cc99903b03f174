// Stand-in for the game (Minecraft 1.21.1): chat types and a chat type bound to its sender.
package net.minecraft.network.chat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record ChatType(String translationKey) {
    public static final ResourceKey<ChatType> CHAT =
            ResourceKey.create(Registries.CHAT_TYPE, ResourceLocation.withDefaultNamespace("chat"));

    public static Bound bind(ResourceKey<ChatType> type, Component name) {
        return new Bound(new Holder.Reference<>(type), name);
    }

    public record Bound(Holder<ChatType> chatType, Component name) {
    }
}
