/*
 * Sets up the phone under Robolectric and starts the app as a launcher would, for the other test
 * classes. phone() registers cameras, grants the runtime permissions and adds an accelerometer.
 * start() calls phone(2), builds MainActivity through its full lifecycle, then fires its surface
 * callbacks. createSurface() is also used on its own for FrontCamActivity and to make a surface
 * again. The single test draws the started main screen into a PNG.
 */
package com.privevo.dccam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The app's start: the phone's part, done by Robolectric on the stand-in camera device. Run it
 * with {@code mvn -q test -Dtest=StartApp}; it writes the main screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The phone: two cameras, the install-time permissions of a target 22 app, an accelerometer. */
    static void phone(int cameras) {
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The id is used as the facing value, so camera 0 faces back (0) and camera 1 faces
            // front (1).
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted, so each test starts with them; tests that need them denied
        // withdraw them afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer, no orientation readings could be sent to the front stage.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The launcher starts MainActivity and the system creates its preview surface. */
    static ActivityController<MainActivity> start() {
        phone(2);
        // setup() runs create, start and resume, so the activity is visible before its surface
        // exists.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        createSurface(main.get(), R.id.surfaceViewCamera);
        return main;
    }

    static void createSurface(Activity activity, int surfaceViewId) {
        SurfaceView surfaceView = activity.findViewById(surfaceViewId);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The holder does not call its callbacks by itself, so surfaceCreated is called here. The
        // list is copied first, so a callback that adds or removes callbacks does not break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Work that the callbacks posted, such as starting the preview, runs before start()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        View window = start().get().getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and the whole window is drawn into
        // it.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory and printed as an absolute path.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen: " + png);
    }
}
