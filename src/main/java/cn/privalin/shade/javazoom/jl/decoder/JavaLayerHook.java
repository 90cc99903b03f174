/*
 * Callback that supplies an input stream for a named resource.
 */
package cn.privalin.shade.javazoom.jl.decoder;

import java.io.InputStream;

public interface JavaLayerHook {
    InputStream getResourceAsStream(String name);
}
