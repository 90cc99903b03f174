/*
 * Registers the TOGGLE, PREVIEW and CONFIG key mappings from CommsKeybinds when the client-only
 * mod bus fires the key-mapping registration event.
 */
package cn.privalin.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** Registers client key mappings on the client mod bus. */
@EventBusSubscriber(modid = "privalin", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModClientEvents {
    /**
     * Holds only a static handler and is not instantiated.
     */
    private ModClientEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(CommsKeybinds.TOGGLE);
        event.register(CommsKeybinds.PREVIEW);
        event.register(CommsKeybinds.CONFIG); // 作为独立键位可重绑
    }
}
