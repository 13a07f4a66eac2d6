/*
 * Robolectric tests of MainActivity, the back camera stage, and of SettingActivity as MainActivity
 * opens it. The static helpers preferences(), idle() and assertExits() are also used by the front
 * camera tests. Most tests start through StartApp.start(), which sets up the phone, builds the
 * activity and fires its surface callbacks. They then read private fields by name and check the
 * preferences the app writes.
 */
package com.privevo.dccam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same preferences file the app reads and writes; mode 0 is Context.MODE_PRIVATE.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHAREDPREFERENCES", 0);
    }

    static void idle() {
        // Runs every task queued on the main looper, including autofocus results that the camera
        // posts there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what ends the app: System.exit(0) throws here instead of ending the test JVM. */
    static void assertExits(Runnable action) {
        // The previous manager is put back in finally, so later tests can install and remove their
        // own.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws AssertionError, not SecurityException, so it is not caught below and the
            // test fails when nothing exited.
            fail("the app did not end");
        } catch (SecurityException expected) {
            // Only exit status 0 is accepted.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void startShowsBackPreviewOverlayAndButtons() {
        MainActivity main = StartApp.start().get();

        Camera back = getField(main, "camera");
        assertTrue(shadowOf(back).isPreviewing());
        // 2560 is the widest back picture size, chosen over 1280, 2048 and 640.
        assertEquals(2560, back.getParameters().getPictureSize().width);
        // The screen size stored here is the one used to scale the overlay and place the buttons.
        assertEquals(1280, preferences().getInt("SCREEN_SIZE_X", 0));
        assertEquals(720, preferences().getInt("SCREEN_SIZE_Y", 0));
        FrameLayout frame = main.findViewById(R.id.frameLayoutCamera);
        assertEquals(View.VISIBLE, main.findViewById(R.id.surfaceViewCamera).getVisibility());
        // screen / back size x front size: 1280 / 2560 x 1280, 720 / 1440 x 720
        View overlay = getField(main, "imageView");
        assertSame(frame, overlay.getParent());
        assertEquals(640, overlay.getLayoutParams().width);
        assertEquals(360, overlay.getLayoutParams().height);
        for (String button : new String[] {"shutter", "setting", "flashlight"}) {
            View view = getField(main, button);
            assertSame(frame, view.getParent());
            // The buttons share one column 120 pixels from the right edge: 1280 - 120 = 1160.
            assertEquals(1280 - 120, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        }
    }

    @Test
    public void backCameraWithoutWidePicturesUsesItsLargest() {
        MainActivity main = StartApp.start().get();
        Camera back = getField(main, "camera");
        // the surface made again for a back camera whose pictures are all narrower than 2048
        back.getParameters().set("picture-size-values", "1920x1080,1280x720");
        // Firing the surface callbacks again makes the activity choose its picture size again from
        // the new list.
        StartApp.createSurface(main, R.id.surfaceViewCamera);
        // With no size of width 2048 or more, the widest listed size, 1920, is used and stored as
        // the back size.
        assertEquals(1920, back.getParameters().getPictureSize().width);
        assertEquals(1920, preferences().getInt("BACK_CAMERA_SIZE_X", 0));
    }

    @Test
    public void withoutCameraPermissionStartAsksAndButtonsDoNothing() {
        // An activity started with the permission is stopped, and then brought back after the
        // permission has been denied.
        ActivityController<MainActivity> granted = StartApp.start().pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StartApp.createSurface(granted.restart().resume().get(), R.id.surfaceViewCamera);
        // A second activity is created while the permission is already denied.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.createSurface(main, R.id.surfaceViewCamera);

        // The app asks for the camera permission when it starts without it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        for (String button : new String[] {"shutter", "setting", "flashlight"}) {
            ((View) getField(main, button)).performClick();
        }
        idle();
        // Every intent started is drained; only permission requests may appear, so no click opened
        // another screen.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        }
    }

    @Test
    public void oneCameraShowsNoFrontCameraDialogThatCloses() {
        // With one camera there is only camera 0, facing back.
        StartApp.phone(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No front camera!", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button ends the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void frontSizesSortedAndLargestIsDefaultUntilChosen() {
        MainActivity main = StartApp.start().get();
        // The front sizes are listed unsorted as 640, 320, 1280 and 800 wide; the activity sorts
        // them by width and keeps each height paired with its width.
        assertArrayEquals(new int[] {320, 640, 800, 1280}, (int[]) getField(main, "frontCameraResolutionWidth"));
        assertArrayEquals(new int[] {240, 480, 600, 720}, (int[]) getField(main, "frontCameraResolutionHeight"));
        // Index 3, the largest size, is stored when none has been chosen.
        assertEquals(3, preferences().getInt("RESOLUTION_INDEX", -1));

        // With RESOLUTION_SET true, a new activity keeps the chosen index 1 instead of resetting
        // it to the largest.
        preferences().edit().putInt("RESOLUTION_INDEX", 1).putBoolean("RESOLUTION_SET", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, preferences().getInt("RESOLUTION_INDEX", -1));
    }

    @Test
    public void flashButtonCyclesAutoOffOnAuto() {
        MainActivity main = StartApp.start().get();
        Camera back = getField(main, "camera");
        View flash = getField(main, "flashlight");
        // The back camera starts with flash auto.
        assertEquals("auto", back.getParameters().getFlashMode());

        String[] modes = {"off", "on", "auto"};
        int[] icons = {R.drawable.flash_off, R.drawable.flash_on, R.drawable.flash_automatic};
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], back.getParameters().getFlashMode());
            assertEquals(icons[i], shadowOf(flash.getBackground()).getCreatedFromResId());
        }
        // a camera without flash has no flash mode
        back.getParameters().remove("flash-mode");
        flash.performClick();
        // When the flash mode is gone, a click leaves the icon at flash_automatic.
        assertEquals(R.drawable.flash_automatic, shadowOf(flash.getBackground()).getCreatedFromResId());
    }

    @Test
    public void shutterSavesBackShotAndStartsFrontCamera() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A folder named temp.jpg sits where the back shot is written, so the first save fails.
        File folderInTheWay = new File(dcim, "Camera/temp.jpg");
        assertTrue(folderInTheWay.mkdirs());
        MainActivity main = StartApp.start().get();
        Camera back = getField(main, "camera");
        View shutter = getField(main, "shutter");

        shutter.performClick();
        idle();
        assertEquals("The picture could not be saved", ShadowToast.getTextOfLatestToast());
        // After the failed save, no front stage is started and the back camera is kept, so the
        // user can try again.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(shadowOf(back).isReleased());

        assertTrue(folderInTheWay.delete());
        shutter.performClick();
        idle();

        // After the folder is deleted, the back shot is saved at the full 2560x1440 size.
        Bitmap saved = BitmapFactory.decodeFile(new File(dcim, "Camera/temp.jpg").getPath());
        assertEquals(2560, saved.getWidth());
        assertEquals(1440, saved.getHeight());
        // The back camera is released before FrontCamActivity starts, which then opens the front
        // camera.
        assertTrue(shadowOf(back).isReleased());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FrontCamActivity.class.getName(), next.getComponent().getClassName());
        // The sorted front sizes are passed on as two int arrays.
        assertArrayEquals(new int[] {320, 640, 800, 1280}, next.getIntArrayExtra("FRONT_CAMERA_RESOLUTION_WIDTHS"));
        assertArrayEquals(new int[] {240, 480, 600, 720}, next.getIntArrayExtra("FRONT_CAMERA_RESOLUTION_HEIGHTS"));
    }

    @Test
    public void settingsAreSavedAndOverlayFollowsChosenSize() {
        ActivityController<MainActivity> mainController = StartApp.start();
        MainActivity main = mainController.get();
        ((View) getField(main, "setting")).performClick();
        // The pause mirrors what the system does when SettingActivity covers MainActivity.
        mainController.pause();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        Spinner sizes = setting.findViewById(R.id.spinner1);
        Spinner delays = setting.findViewById(R.id.spinner2);
        assertEquals("320 x 240", sizes.getItemAtPosition(0));
        assertEquals("1 sec", delays.getItemAtPosition(2));
        // The delay spinner is disabled until auto mode is chosen with radio0.
        assertFalse(delays.isEnabled());
        sizes.setSelection(1);
        delays.setSelection(2);
        ((RadioButton) setting.findViewById(R.id.radio0)).performClick();
        idle();
        assertTrue(delays.isEnabled());
        assertEquals(1, preferences().getInt("RESOLUTION_INDEX", -1));
        assertTrue(preferences().getBoolean("RESOLUTION_SET", false));
        assertEquals(2, preferences().getInt("TIME_DELAY_INDEX", -1));
        assertTrue(preferences().getBoolean("AUTO_MANUAL", false));
        setting.findViewById(R.id.button1).performClick();
        assertTrue(setting.isFinishing());

        // On resume the overlay is sized from the chosen 640x480: 640 * 1280 / 2560 = 320 and 480
        // * 720 / 1440 = 240.
        mainController.resume();
        View overlay = getField(main, "imageView");
        assertEquals(320, overlay.getLayoutParams().width);
        assertEquals(240, overlay.getLayoutParams().height);
    }

    @Test
    public void backKeyReleasesCameraAndEndsApp() {
        MainActivity main = StartApp.start().get();
        Camera back = getField(main, "camera");
        assertExits(main::onBackPressed);
        // The back camera is released before the app exits.
        assertTrue(shadowOf(back).isReleased());
    }
}
