/*
 * AudioDeviceBase subclass whose getPosition always returns 0.
 */
package cn.privalin.shade.javazoom.jl.player;

public class NullAudioDevice extends AudioDeviceBase {
    @Override
    public int getPosition() {
        return 0;
    }
}
