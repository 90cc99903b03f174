// Stand-in for the game (Minecraft 1.21.1): the client options this project reads and writes, kept in memory.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> chatHeightUnfocused = new OptionInstance<>(0.44366195797920227D);
    private final Map<SoundSource, Float> soundSourceVolumes = new EnumMap<>(SoundSource.class);

    public OptionInstance<Double> chatHeightFocused() {
        return chatHeightFocused;
    }

    public OptionInstance<Double> chatHeightUnfocused() {
        return chatHeightUnfocused;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundSourceVolumes.getOrDefault(source, 1.0F);
    }

    /** The stand-in keeps options in memory, so there is no options.txt to write. */
    public void save() {
    }
}
