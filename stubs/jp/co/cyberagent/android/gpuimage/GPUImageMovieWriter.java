// Stand-in for GPUImageMovieWriter, which the served gpuimage-library lacks (see README). The real
// one encodes the GL renderer's frames with the device's video encoder, neither of which runs
// here: this one passes frames through unchanged, startRecording creates the output file and
// stopRecording closes it. It encodes no frames.
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {

    private FileOutputStream output;

    public void startRecording(String outputPath, int width, int height) {
        try {
            output = new FileOutputStream(outputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
