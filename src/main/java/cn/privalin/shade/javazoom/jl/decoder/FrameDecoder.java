/*
 * Single-method contract for decoding one frame, which fails with DecoderException.
 */
package cn.privalin.shade.javazoom.jl.decoder;

public interface FrameDecoder {
    void decodeFrame() throws DecoderException;
}
