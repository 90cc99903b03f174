/*
 * Control registry whose add, remove and clear methods all do nothing.
 */
package cn.privalin.shade.javazoom.jl.decoder;

public class Manager {
    public void addControl(Control control) {
    }

    public void removeControl(Control control) {
    }

    public void removeAll() {
    }
}
