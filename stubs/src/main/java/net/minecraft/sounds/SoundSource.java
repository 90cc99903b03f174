// Stand-in for the game (Minecraft 1.21.1): the sound volume categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    PLAYERS
}
