/*
 * Holds the three client key mappings that the tick handler polls, all in one comms category. By
 * default, H toggles the session, G triggers a preview and K opens the config screen.
 */
package cn.privalin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class CommsKeybinds {
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.comms.toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.comms"
    );
    public static final KeyMapping PREVIEW = new KeyMapping(
            "key.comms.preview",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.comms"
    );
    public static final KeyMapping CONFIG = new KeyMapping(
            "key.comms.config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.comms"
    );

    private CommsKeybinds() {
    }
}
