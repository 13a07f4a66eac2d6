/*
 * Stand-in for the phone's camera device (android.hardware.Camera), not part of the app.
 * A Robolectric shadow, named in robolectric.properties: camera 0 (back) and camera 1 (front)
 * list their own picture sizes, unsorted as a device may list them; autofocus reports success
 * after the call has returned, through the main looper; takePicture hands the jpeg callback a real
 * JPEG at the parameters' picture size, its left and right halves in two colours of that camera.
 */
package com.privevo.dccam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static final String[] PICTURE_SIZES = {
            "1280x720,2048x1152,640x480,2560x1440",
            "640x480,320x240,1280x720,800x600"};
    /** Left and right half colours of each camera's pictures. */
    private static final int[][] COLOURS = {{Color.RED, Color.GREEN}, {Color.BLUE, Color.YELLOW}};

    @RealObject private Camera realCamera;
    private int cameraId;

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ShadowCameraDevice device = Shadow.extract(camera);
        device.cameraId = cameraId;
        camera.getParameters().set("picture-size-values", PICTURE_SIZES[cameraId]);
        return camera;
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAutoFocus(true, realCamera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        Camera.Size size = realCamera.getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(COLOURS[cameraId][0]);
        canvas.drawRect(0, 0, size.width / 2f, size.height, paint);
        paint.setColor(COLOURS[cameraId][1]);
        canvas.drawRect(size.width / 2f, 0, size.width, size.height, paint);
        ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpegBytes);
        picture.recycle();
        jpeg.onPictureTaken(jpegBytes.toByteArray(), realCamera);
    }
}
