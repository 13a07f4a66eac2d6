/*
 * Robolectric tests of the second stage of the app, where FrontCamActivity takes the front shot
 * and lays it over the back shot that MainActivity saved. frontCam() runs the whole start:
 * MainActivity's shutter is clicked and the looper drained, then FrontCamActivity is built from
 * the intent MainActivity started and its surface callbacks are fired. Tests then drive the
 * shutter and the share, play and back keys, and read the single finished JPEG in the public DCIM
 * folder. Preferences that change how the activity starts, such as auto mode, must be written
 * before frontCam() is called.
 */
package com.privevo.dccam;

import static com.privevo.dccam.MainActivityTest.assertExits;
import static com.privevo.dccam.MainActivityTest.idle;
import static com.privevo.dccam.MainActivityTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FrontCamActivityTest {

    /**
     * Folder that combined() searches for the finished picture.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    /** From the start: the back shot, then FrontCamActivity as MainActivity started it, with its surface. */
    private FrontCamActivity frontCam() {
        return frontCam(true);
    }

    /**
     * With cameraGranted false, the back shot is still taken with permission, and the camera
     * permission is denied only before FrontCamActivity is built.
     */
    private FrontCamActivity frontCam(boolean cameraGranted) {
        MainActivity main = StartApp.start().get();
        ((View) getField(main, "shutter")).performClick();
        // Runs what the shutter click queued on the main looper, so the back shot is saved and the
        // next activity started before the intent is read below.
        idle();
        if (!cameraGranted) {
            shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        // The started intent carries the front size extras that MainActivity puts on it, so the
        // activity is built as the app would build it.
        FrontCamActivity front = Robolectric.buildActivity(FrontCamActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The surface is created after setup, as the system would create it once the activity is
        // shown.
        StartApp.createSurface(front, R.id.surfaceView1);
        return front;
    }

    private File combined() {
        // Matches DC_, eight digits, an underscore, six digits and .jpg, so temp.jpg and other
        // files are ignored; exactly one match is required, so a second saved picture fails the
        // test.
        File[] pictures = dcim.listFiles((dir, name) -> name.matches("DC_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, pictures.length);
        return pictures[0];
    }

    /**
     * Each channel may differ by up to 39 because JPEG compression shifts colours; for example, an
     * expected red of (255,0,0) passes with (230,12,5). On failure the message is the actual pixel
     * in hex.
     */
    private static void assertColour(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void manualShutterSavesMirroredFrontShotOverBackShot() {
        FrontCamActivity front = frontCam();
        View frame = front.findViewById(R.id.frameLayoutFrontCamera);
        // 640x360 is the front size 1280x720 scaled by screen over back size: 1280 * 1280 / 2560
        // and 720 * 720 / 1440.
        assertEquals(640, frame.getLayoutParams().width);
        assertEquals(360, frame.getLayoutParams().height);
        assertTrue(shadowOf((Camera) getField(front, "camera")).isPreviewing());
        View shutter = getField(front, "shutter");

        shutter.performClick();
        // The shutter stays disabled while the picture is being taken, so a second click cannot
        // start another shot.
        assertFalse(shutter.isEnabled());
        idle();

        Bitmap picture = BitmapFactory.decodeFile(combined().getPath());
        // The finished picture keeps the back shot's 2560x1440; the front shot covers only x 0 to
        // 1279 and y 0 to 719.
        assertEquals(2560, picture.getWidth());
        assertEquals(1440, picture.getHeight());
        // the front shot, 1280x720, mirrored: its right half (yellow) now on the left
        assertColour(Color.YELLOW, picture, 10, 10);
        assertColour(Color.BLUE, picture, 1270, 10);
        // Points outside the front shot still show the back shot: red at y 1000 below it, green at
        // x 1300 right of it.
        assertColour(Color.RED, picture, 10, 1000);
        assertColour(Color.GREEN, picture, 1300, 10);
        assertFalse(new File(dcim, "temp.jpg").exists());
        // The finished file's path is inserted into the media store under the DATA column.
        assertEquals(combined().getAbsolutePath(), shadowOf(front.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertSame(front.findViewById(R.id.frameLayoutFrontCameraFull), ((View) getField(front, "share")).getParent());
        assertTrue(shutter.isEnabled());
        // Once the picture is saved, the shutter ends the app instead of taking another shot.
        assertExits(shutter::performClick);
    }

    @Test
    public void withoutCameraPermissionAsksAndShutterDoesNothing() {
        FrontCamActivity front = frontCam(false);
        View shutter = getField(front, "shutter");
        shutter.performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(front).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the shutter is not disabled, because no shot was started.
        assertTrue(shutter.isEnabled());
    }

    @Test
    public void autoModeTakesPictureAfterDelay() {
        // Delay index 2 is the "1 sec" entry of the settings spinner, so the picture is taken
        // without any click during frontCam().
        preferences().edit().putBoolean("AUTO_MANUAL", true).putInt("TIME_DELAY_INDEX", 2).commit();
        long begin = System.currentTimeMillis();
        FrontCamActivity front = frontCam();
        // Wall-clock time is used because the delay passes before frontCam() returns.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        assertNotNull(BitmapFactory.decodeFile(combined().getPath()));
        // After an auto shot, the shutter is still attached to a view.
        assertNotNull(((View) getField(front, "shutter")).getParent());
    }

    @Test
    public void autoModeWithoutAutoFocusTakesPictureAtOnce() {
        preferences().edit().putBoolean("AUTO_MANUAL", true).commit();
        // Camera 1 is opened here only to set its focus modes to fixed. The front camera that
        // FrontCamActivity opens is expected to see this, so it has no autofocus to wait for.
        Camera camera = Camera.open(1);
        camera.getParameters().set("focus-mode-values", "fixed");
        camera.release();
        frontCam();
        assertNotNull(BitmapFactory.decodeFile(combined().getPath()));
    }

    @Test
    public void portraitReadingTurnsCombinedPicture() {
        FrontCamActivity front = frontCam();
        SensorManager sensors = (SensorManager) front.getSystemService(Context.SENSOR_SERVICE);
        // A reading of 9.8 on the y axis is gravity along the phone's long side, so the phone is
        // held upright.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        new float[] {0f, 9.8f, 0f}).build());

        ((View) getField(front, "shutter")).performClick();
        idle();

        Bitmap picture = BitmapFactory.decodeFile(combined().getPath());
        // Upright, the finished picture is turned: 1440 wide and 2560 high instead of 2560x1440.
        assertEquals(1440, picture.getWidth());
        assertEquals(2560, picture.getHeight());
    }

    @Test
    public void shareAndViewHandTheJpegOn() {
        FrontCamActivity front = frontCam();
        ((View) getField(front, "shutter")).performClick();
        idle();
        // Share and view are expected to pass the file as a file URI.
        Uri jpeg = Uri.fromFile(combined());

        ((View) getField(front, "share")).performClick();
        Intent chooser = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(jpeg, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Play ends the app, and the view intent it started is still read afterwards.
        assertExits(((View) getField(front, "play"))::performClick);
        Intent view = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(jpeg, view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void backKeyReleasesFrontCameraAndEndsApp() {
        FrontCamActivity front = frontCam();
        Camera camera = getField(front, "camera");
        assertExits(front::onBackPressed);
        // The front camera is released before the app exits.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void homeKeyStartsMainAndFinishes() {
        FrontCamActivity front = frontCam();
        // The key event is sent straight to onKeyDown, because the system does not deliver the
        // home key to an activity.
        front.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertEquals(MainActivity.class.getName(),
                shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        assertTrue(front.isFinishing());
    }
}
