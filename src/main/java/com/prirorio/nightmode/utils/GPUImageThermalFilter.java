/*
 * Pairs the library's pass-through vertex shader with a fragment shader that colours each pixel by
 * its weighted luminance and keeps the pixel's alpha.
 */
package com.prirorio.nightmode.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Maps each pixel's luminance onto a thermal palette: cold dark blue, purple, red, yellow, hot
 * white.
 */
public class GPUImageThermalFilter extends GPUImageFilter {

    /**
     * The luminance is scaled by 4 so that each quarter of 0-1 blends across one palette step,
     * with later mixes taking over as t passes 1, 2 and 3. For example, luminance 0.625 gives t =
     * 2.5: full red from the second step, then halfway to yellow, giving (1, 0.5, 0).
     */
    public static final String THERMAL_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    highp float t = 4.0 * dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
            + "    lowp vec3 heat = mix(vec3(0.0, 0.0, 0.3), vec3(0.5, 0.0, 0.6), clamp(t, 0.0, 1.0));\n"
            + "    heat = mix(heat, vec3(1.0, 0.0, 0.0), clamp(t - 1.0, 0.0, 1.0));\n"
            + "    heat = mix(heat, vec3(1.0, 1.0, 0.0), clamp(t - 2.0, 0.0, 1.0));\n"
            + "    heat = mix(heat, vec3(1.0, 1.0, 1.0), clamp(t - 3.0, 0.0, 1.0));\n"
            + "    gl_FragColor = vec4(heat, color.a);\n"
            + "}";

    public GPUImageThermalFilter() {
        super(NO_FILTER_VERTEX_SHADER, THERMAL_FRAGMENT_SHADER);
    }
}
