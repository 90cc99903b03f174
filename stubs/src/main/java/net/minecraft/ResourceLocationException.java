// Stand-in for the game (Minecraft 1.21.1): thrown for an invalid ResourceLocation.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
