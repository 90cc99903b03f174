/*
 * Mod entry point: when the loader builds this class with the mod event bus and container, it
 * makes sure the mod's folders exist and registers the sound events and network setup on the mod
 * bus. It then installs the config screen as the config screen factory, with the calling screen as
 * its parent.
 */
package cn.privalin;

import cn.privalin.client.PrivaLinFolders;
import cn.privalin.client.CommsConfigScreen;
import cn.privalin.client.CommsSounds;
import cn.privalin.network.PrivaLinNetwork;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(PrivaLin.MOD_ID)
public final class PrivaLin {
    public static final String MOD_ID = "privalin";

    public PrivaLin(IEventBus modBus, ModContainer container) {
        PrivaLinFolders.ensure();
        CommsSounds.SOUND_EVENTS.register(modBus);
        PrivaLinNetwork.register(modBus);
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (modContainer, parent) -> new CommsConfigScreen(parent));
    }

    /**
     * Builds an id in this mod's namespace, for example id("x") gives privalin:x.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
