package cn.privalin.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;

/**
 * Renderer-free colour-grade math for portraits: a hue tint used to modulate a
 * quad's vertex colour, and a full per-pixel grade ({@link #grade}) applied to
 * a {@link NativeImage} in place.
 */
public final class PortraitGradeMath {
    private PortraitGradeMath() {
    }

    /**
     * True when the brightness/contrast/saturation/hue/duotone combination is a
     * no-op identity ({@code 100/100/100/0/false}) that would stamp the original
     * image back byte-for-byte.
     */
    public static boolean isIdentity(int brightness, int contrast, int saturation, int hueDegrees, boolean duotone) {
        // Duotone colours and amount are not checked, since they have no effect while duotone is
        // off.
        return brightness == 100 && contrast == 100 && saturation == 100 && hueDegrees == 0 && !duotone;
    }

    /**
     * The colour-tint modulate packed as ARGB with opaque alpha: a grey
     * scaled by {@code brightness/100}, blended toward a pastel hue tint when
     * the hue is non-zero. Returns pure white when both knobs are at identity.
     */
    public static int cardTintArgb(int brightness, int hueDegrees) {
        if (brightness == 100 && hueDegrees == 0) {
            return 0xFFFFFFFF;
        }
        // The scale is clamped to 0.05..2 so the tint never reaches black. At 150 each channel is
        // 383, stored as 255 after packing.
        float b = Math.max(0.05f, Math.min(2.0f, brightness / 100.0f));
        int red = Math.round(255.0f * b);
        int green = Math.round(255.0f * b);
        int blue = Math.round(255.0f * b);
        if (hueDegrees != 0) {
            // For example, -30 becomes 330.
            int hue = (hueDegrees % 360 + 360) % 360; // hue mod 360 into [0,360)
            int tinted = Color.HSBtoRGB(hue / 360.0f, 0.22f, 1.0f);
            int tr = (tinted >> 16) & 255;
            int tg = (tinted >> 8) & 255;
            int tb = tinted & 255;
            // The result is 45% grey plus 55% of the pastel tint, with the tint also scaled by
            // brightness.
            float blend = 0.55f;
            red = Math.round(red * (1.0f - blend) + tr * b * blend);
            green = Math.round(green * (1.0f - blend) + tg * b * blend);
            blue = Math.round(blue * (1.0f - blend) + tb * b * blend);
        }
        return 0xFF000000 | (clamp255(red) << 16) | (clamp255(green) << 8) | clamp255(blue);
    }

    /**
     * Grade every visible pixel in place: brightness scales HSB brightness,
     * saturation scales HSB saturation, hue rotates the HSB hue, contrast
     * stretches the RGB channels about mid-grey, and duotone blends the result
     * towards a dark-to-light gradient sampled by luminance. Fully transparent
     * pixels are skipped and alpha is kept as is.
     */
    public static void grade(
            NativeImage nativeImage,
            int brightness,
            int contrast,
            int saturation,
            int hueDegrees,
            boolean duotone,
            int duotoneDark,
            int duotoneLight,
            int duotoneAmount) {
        // Identity knobs return early and leave the image byte-for-byte unchanged.
        if (isIdentity(brightness, contrast, saturation, hueDegrees, duotone)) {
            return;
        }
        float b = brightness / 100.0f;
        float c = contrast / 100.0f;
        float s = saturation / 100.0f;
        float amount = Math.max(0.0f, Math.min(1.0f, duotoneAmount / 100.0f));
        for (int y = 0; y < nativeImage.getHeight(); y++) {
            for (int x = 0; x < nativeImage.getWidth(); x++) {
                int argb = nativeImage.getPixelRGBA(x, y);
                int alpha = (argb >>> 24) & 255;
                if (alpha == 0) {
                    continue;
                }
                int red = argb & 255;
                int green = (argb >>> 8) & 255;
                int blue = (argb >>> 16) & 255;
                float[] hsb = Color.RGBtoHSB(red, green, blue, null);
                // Wraps the rotated hue into 0..360: 20 plus -30 gives -10, then 350.
                float hue = (hsb[0] * 360.0f + hueDegrees) % 360.0f;
                if (hue < 0.0f) {
                    hue += 360.0f;
                }
                float saturationValue = clamp01(hsb[1] * s);
                float brightnessValue = clamp01(hsb[2] * b);
                int rgb = Color.HSBtoRGB(hue / 360.0f, saturationValue, brightnessValue);
                red = (rgb >> 16) & 255;
                green = (rgb >> 8) & 255;
                blue = rgb & 255;
                // Contrast runs after the HSB step, on 0..255 channels. At 150, a value of 64
                // becomes 32.
                red = clamp255(Math.round(((red - 128) * c) + 128.0f));
                green = clamp255(Math.round(((green - 128) * c) + 128.0f));
                blue = clamp255(Math.round(((blue - 128) * c) + 128.0f));
                if (duotone && amount > 0.0f) {
                    // These weights sum to 1 and the channels are already clamped, so luminance
                    // stays within 0..1.
                    float luminance = (0.299f * red + 0.587f * green + 0.114f * blue) / 255.0f;
                    // Duotone colours are ARGB, with red in bits 16-23 unlike the pixel words.
                    int darkRed = (duotoneDark >>> 16) & 255;
                    int darkGreen = (duotoneDark >>> 8) & 255;
                    int darkBlue = duotoneDark & 255;
                    int lightRed = (duotoneLight >>> 16) & 255;
                    int lightGreen = (duotoneLight >>> 8) & 255;
                    int lightBlue = duotoneLight & 255;
                    int duotoneRed = Math.round(darkRed + (lightRed - darkRed) * luminance);
                    int duotoneGreen = Math.round(darkGreen + (lightGreen - darkGreen) * luminance);
                    int duotoneBlue = Math.round(darkBlue + (lightBlue - darkBlue) * luminance);
                    red = clamp255(Math.round(red + (duotoneRed - red) * amount));
                    green = clamp255(Math.round(green + (duotoneGreen - green) * amount));
                    blue = clamp255(Math.round(blue + (duotoneBlue - blue) * amount));
                }
                nativeImage.setPixelRGBA(x, y, (alpha << 24) | (blue << 16) | (green << 8) | red);
            }
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static int clamp255(long value) {
        return (int) Math.max(0L, Math.min(255L, value));
    }
}
