package com.journeyapps.myopposcanner.camera;

import android.hardware.Camera;

/**
 * Callback for changing some Camera parameters.
 *
 * setParameters() must still be called for the parameters to be applied.
 */
public interface CameraParametersCallback {
    Camera.Parameters changeCameraParameters(Camera.Parameters parameters);
}
