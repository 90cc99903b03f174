/*
 * Listener base with empty start and finish callbacks, so subclasses override only the ones they
 * need.
 */
package cn.privalin.shade.javazoom.jl.player.advanced;

public abstract class PlaybackListener {
    public void playbackStarted(PlaybackEvent event) {
    }

    public void playbackFinished(PlaybackEvent event) {
    }
}
