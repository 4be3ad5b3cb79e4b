package com.prirorio.nightmode.utils;

/**
 * The library's monochrome filter: tints the image's luminance with one colour (green for night
 * vision). The library's onInitialized sets its own sepia over the given values, so they are set
 * again after it.
 */
public class GPUImageMonochromeFilter extends jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter {

    private final float intensity;
    private final float[] color;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(intensity, color);
        this.intensity = intensity;
        this.color = color;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(intensity);
        setColor(color);
    }
}
