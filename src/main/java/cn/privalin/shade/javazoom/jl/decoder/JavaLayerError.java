/*
 * Error subtype that declares no fields or constructors of its own.
 */
package cn.privalin.shade.javazoom.jl.decoder;

public class JavaLayerError extends Error {
}
