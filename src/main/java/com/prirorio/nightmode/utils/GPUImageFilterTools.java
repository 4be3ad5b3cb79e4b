/*
 * Holds FilterAdjuster, which turns a slider's 0-100 into a setting for the single filter it
 * wraps. The filter's class picks the setter and the range, and a filter of any other class is
 * left unchanged.
 */
package com.prirorio.nightmode.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class GPUImageFilterTools {

    /**
     * Maps a slider's 0-100 onto the filter's own range. Each default slider position gives the
     * filter's neutral value: brightness 50, contrast 25, saturation 50, hue 0, exposure 0.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            // Example: brightness at 75 gives 2 * 75 / 100 - 1 = 0.5, and contrast at 25 gives 4 *
            // 25 / 100 = 1.
            if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 4.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageHueFilter) {
                ((GPUImageHueFilter) filter).setHue(range(percentage, 0.0f, 360.0f));
            } else if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(range(percentage, 0.0f, 2.0f));
            }
        }

        private static float range(int percentage, float start, float end) {
            // A linear map with no clamping, so a percentage outside 0-100 lands outside the
            // range, e.g. 150 on 0-4 gives 6.
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
