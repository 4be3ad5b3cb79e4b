/*
 * Wraps the static android.hardware.Camera calls in an instance. hasFrontCamera and hasBackCamera
 * scan every camera id, copying each camera's facing and sensor orientation into a CameraInfo2.
 * getCameraDisplayOrientation combines that sensor orientation with the display's rotation.
 */
package com.prirorio.nightmode.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Opens and describes the device's cameras through android.hardware.Camera.
 */
public class CameraHelper {

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfo2 info = new CameraInfo2();
        // With zero cameras the loop does not run and the answer is false.
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public void getCameraInfo(int id, CameraInfo2 info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, cameraInfo);
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }

    /**
     * The clockwise rotation that shows the camera's image upright on the activity's display. A
     * front camera's image is mirrored, so its rotation is counted the other way round.
     */
    public int getCameraDisplayOrientation(Activity activity, int id) {
        int degrees;
        // Any rotation other than the three listed counts as 0 degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(id, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example for a front camera at 270: a display at 0 gives (360 - 270) % 360 = 90, and
            // a display at 90 gives (360 - 0) % 360 = 0, the outer modulo turning 360 into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the result non-negative: a back camera at 90 with the display at 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
