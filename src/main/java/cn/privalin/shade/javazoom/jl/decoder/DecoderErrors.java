/*
 * Decoder error codes, each offset from DECODER_ERROR, giving 0x200 through 0x202.
 */
package cn.privalin.shade.javazoom.jl.decoder;

public interface DecoderErrors extends JavaLayerErrors {
    int UNKNOWN_ERROR = DECODER_ERROR + 0;
    int UNSUPPORTED_LAYER = DECODER_ERROR + 1;
    int ILLEGAL_SUBBAND_ALLOCATION = DECODER_ERROR + 2;
}
