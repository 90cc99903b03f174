/*
 * Base error-code ranges, with bitstream codes starting at 0x100 and decoder codes at 0x200.
 */
package cn.privalin.shade.javazoom.jl.decoder;

public interface JavaLayerErrors {
    int BITSTREAM_ERROR = 0x100;
    int DECODER_ERROR = 0x200;
}
