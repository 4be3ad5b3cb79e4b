package com.prirorio.nightmode.utils;

/**
 * The library's monochrome filter: tints the image's luminance with one colour (green for night
 * vision).
 */
public class GPUImageMonochromeFilter extends jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter {

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(intensity, color);
    }
}
