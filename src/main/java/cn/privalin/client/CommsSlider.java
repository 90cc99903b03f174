/*
 * A config slider bound to a value through a getter and a setter. Its 0..1 position maps linearly
 * onto min..max, the label shows the getter's current value, and each mouse release writes the
 * value through the setter and saves the config.
 */
package cn.privalin.client;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** 配置滑块：在 min..max 间取值，标签后显示当前数值，松开鼠标时写回并保存配置。 */
public class CommsSlider extends AbstractSliderButton {
    private final String labelKey;
    private final DoubleSupplier getter;
    private final DoubleConsumer setter;
    private final double min;
    private final double max;
    private final boolean integral;
    private final String suffix;
    private final boolean percent;
    private boolean draggingNow;

    public CommsSlider(String labelKey, String tooltipKey,
                       int x, int y, int width, int height,
                       DoubleSupplier get, DoubleConsumer set,
                       double min, double max, boolean integral,
                       String suffix, boolean percent) {
        super(x, y, width, height, Component.translatable(labelKey),
                ratio(get.getAsDouble(), min, max));
        this.labelKey = labelKey;
        this.getter = get;
        this.setter = set;
        this.min = min;
        this.max = max;
        this.integral = integral;
        this.suffix = suffix == null ? "" : suffix;
        this.percent = percent;
        this.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        updateMessage();
    }

    private static double ratio(double v, double lo, double hi) {
        // An empty or inverted range pins the slider to the start instead of dividing by zero;
        // otherwise, e.g., 51 in 0..255 gives 0.2.
        if (hi <= lo) return 0.0;
        return Math.max(0.0, Math.min(1.0, (v - lo) / (hi - lo)));
    }

    private String text(double v) {
        // Percent takes priority over integral and drops the suffix; Locale.ROOT keeps a dot as
        // the decimal separator whatever the system language.
        if (percent) return Math.round(v) + "%";
        if (integral) return Long.toString(Math.round(v)) + suffix;
        return String.format(Locale.ROOT, "%.2f", v) + suffix;
    }

    /**
     * Re-reads the getter so the knob and label follow a value that was changed elsewhere.
     */
    public void refresh() {
        this.value = ratio(getter.getAsDouble(), min, max);
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        // Guards against calls made before the constructor has assigned getter.
        if (getter == null) return;
        this.setMessage(Component.translatable(labelKey)
                .append(Component.literal("：" + text(getter.getAsDouble()))));
    }

    @Override
    public void onClick(double mx, double my) {
        draggingNow = true;
        super.onClick(mx, my);
    }

    @Override
    public void onRelease(double mx, double my) {
        super.onRelease(mx, my);
        draggingNow = false;
        // The value is applied once more on release, and the config is saved only here, once per
        // release, not on every change.
        applyValue();
        CommsConfig.save();
    }

    @Override
    protected void applyValue() {
        if (setter == null) return;
        // E.g. min 0, max 255 and position 0.5 give 127.5, which rounds to 128 for integral or
        // percent sliders before being clamped back into range.
        double raw = min + value * (max - min);
        if (integral || percent) raw = Math.round(raw);
        double clamped = Math.max(min, Math.min(max, raw));
        setter.accept(clamped);
        updateMessage();
    }
}
