/*
 * Output sink for decoded audio that is opened with a Decoder, takes 16-bit samples as a short
 * array with offset and length, and is then flushed and closed. getPosition returns an int
 * position.
 */
package cn.privalin.shade.javazoom.jl.player;

import cn.privalin.shade.javazoom.jl.decoder.Decoder;
import cn.privalin.shade.javazoom.jl.decoder.JavaLayerException;

public interface AudioDevice {
    void open(final Decoder decoder) throws JavaLayerException;

    boolean isOpen();

    void write(final short[] samples, final int off, final int len) throws JavaLayerException;

    void close();

    void flush();

    int getPosition();
}
