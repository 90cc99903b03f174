// Stand-in for the game (Minecraft 1.21.1): plays nothing aloud; records each sound that its sounds.json names.
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
    private final List<SimpleSoundInstance> played = new ArrayList<>();

    /**
     * Records each known sound instead of playing it, as the game does.
     */
    public void play(SimpleSoundInstance sound) {
        if (!isKnown(sound.getLocation())) {
            LOGGER.warn("Unable to play unknown soundEvent: {}", sound.getLocation());
            return;
        }
        played.add(sound);
    }

    /** A sound is known when assets/<namespace>/sounds.json has an entry for its path. */
    private static boolean isKnown(ResourceLocation location) {
        // Reads the first classpath sounds.json on each call; the game merges every pack's at
        // reload.
        String file = "assets/" + location.getNamespace() + "/sounds.json";
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return false;
            }
            JsonObject sounds = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return sounds.has(location.getPath());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public List<SimpleSoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}
