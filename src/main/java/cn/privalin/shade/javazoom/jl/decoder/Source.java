/*
 * Byte input contract that reads into an array slice, reports blocking and seekability, and offers
 * length, tell and seek. LENGTH_UNKNOWN is -1.
 */
package cn.privalin.shade.javazoom.jl.decoder;

import java.io.IOException;

public interface Source {
    long LENGTH_UNKNOWN = -1;

    int read(byte[] b, int offs, int len) throws IOException;

    boolean willReadBlock();

    boolean isSeekable();

    long length();

    long tell();

    long seek(long position);
}
