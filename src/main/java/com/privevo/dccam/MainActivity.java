/*
 * Runs a two-camera capture flow: it reads the front camera's picture sizes once, then shows the
 * back camera's preview with a rectangle overlay that maps the chosen front size onto the screen.
 * A shutter tap autofocuses the back camera, takes a shot, saves it as temp.jpg in a DCIM folder
 * and hands the front sizes to FrontCamActivity. A settings button passes the same sizes to
 * SettingActivity, and a flash button cycles auto, off and on. The front probe in onCreate and the
 * back preview share one camera field, so the probe must release it first.
 */
package com.privevo.dccam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Request codes passed to requestPermissions; they tell the camera request apart from the
     * storage request.
     */
    private static final int REQUEST_CAMERA_RESULT = 2;
    private static final int REQUEST_WRITE_STORAGE_RESULT = 1;

    /**
     * Holds the sorted front widths and heights. It stays null when the front sizes could not be
     * read, and onResume, surfaceCreated and the settings button check it before using the arrays.
     */
    private Bundle frontCameraResolutionBundle;
    /**
     * Shared by the front probe and the back preview; each releases it before the other opens a
     * camera into it.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private FrameLayout frameLayoutCamera;
    private FrameLayout.LayoutParams flashlightParams;
    private FrameLayout.LayoutParams settingParams;
    private FrameLayout.LayoutParams shutterParams;
    private ImageButton flashlight;
    private ImageButton setting;
    private ImageButton shutter;
    private ImageView imageView;
    private int frontCameraMaxWidth;
    private int frontCameraMaxHeight;
    private int[] frontCameraResolutionWidth;
    private int[] frontCameraResolutionHeight;
    /**
     * Screen size with the larger side as x, set once in setViews and used for button margins and
     * overlay scaling.
     */
    private Point screenSize;
    private SharedPreferences sharedPreferences;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceViewCamera;
    /**
     * Becomes true once the back shot is handed to FrontCamActivity. surfaceDestroyed then leaves
     * the camera alone, since pictureCallback has already released it.
     */
    private boolean frontCamera = false;
    /**
     * Set by onResume once it has added the overlay, so surfaceCreated does not add a second one.
     */
    private boolean imageViewSet = false;

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    }

    /**
     * Releases the camera after the default back handling, then ends the whole process with
     * System.exit rather than just this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cameraRelease();
        System.exit(0);
    }

    /**
     * Order matters: the preferences must exist before the front probe and setViews write to them,
     * the probe must open and release the front camera before the surface callback opens the back
     * one, and setViews creates the buttons that setListeners wires up.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        sharedPreferences = getSharedPreferences ("SHAREDPREFERENCES", MODE_PRIVATE);

        cameraRelease();
        cameraCheck();
        setFrontCameraResolution();
        setViews();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate (R.menu.menu_main, menu);
        return true;
    }

    /**
     * Removes the overlay and buttons so onResume can add them again; adding a view that still has
     * a parent would throw.
     */
    @Override
    protected void onPause() {
        super.onPause();
        frameLayoutCamera.removeView (imageView);
        frameLayoutCamera.removeView (shutter);
        frameLayoutCamera.removeView (setting);
        frameLayoutCamera.removeView (flashlight);
    }

    @Override
    protected void onResume() {
        super.onResume();

        int resolutionIndex = sharedPreferences.getInt ("RESOLUTION_INDEX", 0);
        int backCameraSizeX = sharedPreferences.getInt ("BACK_CAMERA_SIZE_X", 0);
        int backCameraSizeY = sharedPreferences.getInt ("BACK_CAMERA_SIZE_Y", 0);

        // The back size stays 0 until a surface callback has stored one. On that first pass the
        // surface callback adds the overlay instead. Without the front sizes there is no overlay.
        if (backCameraSizeX != 0 && frontCameraResolutionBundle != null) {
            // Scales the chosen front size by screen size over back picture size on each axis.
            // With a 1920x1080 screen, a 4000x3000 back size and a 1280x960 front size:
            // 1920/4000*1280 = 614.4, cut to 614 wide, and 1080/3000*960 = 345.6, cut to 345 high.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                    (int) ((float) screenSize.x / (float) backCameraSizeX * frontCameraResolutionWidth [resolutionIndex]),
                    (int) ((float) screenSize.y / (float) backCameraSizeY * frontCameraResolutionHeight [resolutionIndex])
            );

            imageView = new ImageView (MainActivity.this);
            imageView.setBackgroundResource (R.drawable.front_cam);

            frameLayoutCamera.addView (imageView, params);
            imageViewSet = true;
        }

        frameLayoutCamera.addView (shutter, shutterParams);
        frameLayoutCamera.addView (setting, settingParams);
        frameLayoutCamera.addView (flashlight, flashlightParams);

        // surfaceDestroyed removes this callback, so it is added again here to reopen the back
        // camera when the surface returns.
        surfaceHolder.addCallback (cameraSurfaceHolderCallback);
    }

    @Override
    protected void onStop() {
        // Frees the camera whenever the activity is no longer visible.
        super.onStop();
        cameraRelease();
    }

    /**
     * With fewer than two cameras a dialog is shown; onCreate carries on meanwhile, and the
     * activity finishes only when Close is tapped.
     */
    private void cameraCheck() {
        if (Camera.getNumberOfCameras() < 2) {
            new AlertDialog.Builder (MainActivity.this)
                    .setTitle ("No front camera!")
                    .setMessage ("App needs both front and back camera")
                    .setPositiveButton ("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Releases and clears the shared camera field; with no camera it does nothing, so any
     * lifecycle step may call it.
     */
    private void cameraRelease() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the display size larger side first, so a 1080x1920 reading becomes 1920x1080,
     * matching the landscape orientation that setViews forces. Releases before Honeycomb MR2 read
     * the older width and height getters.
     */
    private Point getScreenSize() {
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            getWindowManager().getDefaultDisplay().getSize (point);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        if (point.x < point.y) {
            int smaller = point.x;
            point.x = point.y;
            point.y = smaller;
        }
        return point;
    }

    /**
     * Opens the front camera only to read its picture sizes, sorted ascending by width then
     * height, into the two arrays and the bundle, then releases it. On API 23 and up without the
     * camera permission it asks for it and stops, leaving the bundle null; a failed open is
     * printed and also leaves it null.
     */
    private void setFrontCameraResolution() {

        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission (this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale (android.Manifest.permission.CAMERA)) {
                        Toast.makeText (MainActivity.this, "No permission to use the camera services", Toast.LENGTH_SHORT).show();
                    }
                    requestPermissions (new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
                } else {
                    if (camera == null) camera = Camera.open (Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
            } else {
                if (camera == null) camera = Camera.open (Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the permission, or when the front camera cannot be opened, its sizes stay unknown.
        if (camera == null) return;

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        Collections.sort (supportedPictureSizes, new PicturesSizesComparator());

        frontCameraResolutionWidth = new int[supportedPictureSizes.size()];
        frontCameraResolutionHeight = new int[supportedPictureSizes.size()];

        for (int i = 0; i < supportedPictureSizes.size(); i++) {
            frontCameraResolutionWidth [i] = supportedPictureSizes.get(i).width;
            frontCameraResolutionHeight [i] = supportedPictureSizes.get(i).height;
        }

        frontCameraResolutionBundle = new Bundle();
        frontCameraResolutionBundle.putIntArray ("FRONT_CAMERA_RESOLUTION_WIDTHS", frontCameraResolutionWidth);
        frontCameraResolutionBundle.putIntArray ("FRONT_CAMERA_RESOLUTION_HEIGHTS", frontCameraResolutionHeight);

        // Until RESOLUTION_SET is true, the index is reset on each launch to the last, largest
        // size: with 640x480, 1280x720 and 1920x1080 it stores index 2.
        boolean resolutionSet = sharedPreferences.getBoolean ("RESOLUTION_SET", false);

        if (! resolutionSet) {
            frontCameraMaxWidth = supportedPictureSizes.get (supportedPictureSizes.size() - 1).width;
            frontCameraMaxHeight = supportedPictureSizes.get (supportedPictureSizes.size() - 1).height;
            sharedPreferences.edit().putInt ("RESOLUTION_INDEX", supportedPictureSizes.size() - 1).commit();
        }

        // The front camera must be free before surfaceCreated opens the back one into the same
        // field.
        camera.release();
        camera = null;
    }

    private void setListeners() {
        shutter.setOnClickListener (shutterOnClickListener);
        setting.setOnClickListener (settingOnClickListener);
        flashlight.setOnClickListener (flashlightOnClickListener);
    }

    private void setViews() {
        // Landscape is forced so the swapped size from getScreenSize matches the layout.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView (R.layout.activity_main);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        screenSize = getScreenSize();
        sharedPreferences.edit().putInt ("SCREEN_SIZE_X", screenSize.x).commit();
        sharedPreferences.edit().putInt ("SCREEN_SIZE_Y", screenSize.y).commit();

        frameLayoutCamera = (FrameLayout) findViewById (R.id.frameLayoutCamera);

        shutter = new ImageButton (this);
        shutter.setBackgroundResource (R.drawable.ic_action_photo);

        setting = new ImageButton (this);
        setting.setBackgroundResource (R.drawable.ic_action_overflow);

        flashlight = new ImageButton (this);
        flashlight.setBackgroundResource (R.drawable.flash_automatic);

        // Each button sits 120 pixels in from the right edge around the vertical middle: on a
        // 1920x1080 screen all get left margin 1800, with tops 360 for flash, 500 for shutter and
        // 640 for settings.
        shutterParams = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shutterParams.leftMargin = screenSize.x - 120;
        shutterParams.topMargin = screenSize.y / 2 - 40;

        settingParams = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingParams.leftMargin = screenSize.x - 120;
        settingParams.topMargin = screenSize.y / 2 + 100;

        flashlightParams = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flashlightParams.leftMargin = screenSize.x - 120;
        flashlightParams.topMargin = screenSize.y / 2 - 180;

        surfaceViewCamera = (SurfaceView) frameLayoutCamera.findViewById (R.id.surfaceViewCamera);
        surfaceHolder = surfaceViewCamera.getHolder();
        // The callback opens the back camera once the surface exists, which happens after onCreate
        // has read the front sizes.
        surfaceHolder.addCallback (cameraSurfaceHolderCallback);
    }

    /**
     * Owns the back camera's lifetime: opens it and starts the preview when the surface appears,
     * stops and releases it when the surface goes away.
     */
    private SurfaceHolder.Callback cameraSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated (SurfaceHolder holder) {
            // Without the front sizes there is no overlay and no front shot, so no back preview.
            if (frontCameraResolutionBundle == null) return;

            try {
                // The permission is checked again because the back camera opens here; while it is
                // only being requested, camera stays null and the method returns below.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission (MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale (android.Manifest.permission.CAMERA)) {
                            Toast.makeText (MainActivity.this, "No permission to use the camera services", Toast.LENGTH_SHORT).show();
                        }
                        requestPermissions (new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
                    } else {
                        if (camera == null) camera = Camera.open (Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                } else {
                    if (camera == null) camera = Camera.open (Camera.CameraInfo.CAMERA_FACING_BACK);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (camera == null) return;

            try {
                // If the preview surface cannot be attached, the camera is dropped and no preview starts.
                camera.setPreviewDisplay (holder);
            } catch (IOException e) {
                camera.release();
                camera = null;
                return;
            }

            cameraParameters = camera.getParameters();
            List<Camera.Size> supportedPictureSizes;

            supportedPictureSizes = cameraParameters.getSupportedPictureSizes();
            Collections.sort (supportedPictureSizes, new PicturesSizesComparator());

            int pictureSizeResX = 0;
            int pictureSizeResY = 0;

            // Sizes are sorted ascending and each match overwrites the last one, so this ends with
            // the largest size, also when none is at least 2048 wide.
            for (int i = 0; i < supportedPictureSizes.size(); i++) {

                if (supportedPictureSizes.get (i).width >= 2048 || i == supportedPictureSizes.size() - 1) {
                    pictureSizeResX = supportedPictureSizes.get (i).width;
                    pictureSizeResY = supportedPictureSizes.get (i).height;
                    // Each match commits the back size; the last write, the largest size, is what
                    // onResume and the overlay below read.
                    sharedPreferences.edit().putInt ("BACK_CAMERA_SIZE_X", pictureSizeResX).putInt ("BACK_CAMERA_SIZE_Y", pictureSizeResY).commit();
                }
            }

            // On the first run onResume found no back size and skipped the overlay, so it is built
            // here with the same scaling now that the back size is stored.
            if (! imageViewSet) {
                int resolutionIndex = sharedPreferences.getInt ("RESOLUTION_INDEX", 0);
                int backCameraSizeX = sharedPreferences.getInt ("BACK_CAMERA_SIZE_X", 0);
                int backCameraSizeY = sharedPreferences.getInt ("BACK_CAMERA_SIZE_Y", 0);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                        (int) ((float) screenSize.x / (float) backCameraSizeX * frontCameraResolutionWidth [resolutionIndex]),
                        (int) ((float) screenSize.y / (float) backCameraSizeY * frontCameraResolutionHeight [resolutionIndex])
                );
                imageView = new ImageView (MainActivity.this);
                imageView.setBackgroundResource (R.drawable.front_cam);
                frameLayoutCamera.addView (imageView, params);
            }

            // Applies the size chosen above.
            cameraParameters.setPictureSize (pictureSizeResX, pictureSizeResY);

            // getSupportedFlashModes returns null on a camera without flash; the empty catch then
            // leaves the flash mode unchanged.
            try {
                for (String flashMode : cameraParameters.getSupportedFlashModes()) {
                    if (flashMode.equals (Camera.Parameters.FLASH_MODE_AUTO)) {
                        cameraParameters.setFlashMode (flashMode);
                        break;
                    }
                }
            } catch (Exception e) {

            }

            // The preview starts only after the picture size and flash mode are applied, and after
            // setPreviewDisplay has succeeded.
            camera.setParameters (cameraParameters);
            camera.startPreview();
        }

        @Override
        public void surfaceDestroyed (SurfaceHolder holder) {
            if (camera != null) {
                // Removing the callback stops further surface events until onResume registers it
                // again.
                surfaceHolder.removeCallback (this);
                if (! frontCamera) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }
    };

    /**
     * Takes the picture once focusing ends, whether or not focus succeeded, using the camera
     * passed in.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus (boolean success, final Camera camera) {
            camera.takePicture (null, null, pictureCallback);
        }
    } ;

    /**
     * Cycles the flash auto to off to on to auto, changing the icon and setting the mode only if
     * the camera lists it. Any other mode, such as torch, leaves both as they are.
     */
    private View.OnClickListener flashlightOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            if (camera == null) return;
            cameraParameters = camera.getParameters();
            String flashMode = cameraParameters.getFlashMode();
            // A camera without flash has no flash mode.
            if (flashMode == null) return;
            if (flashMode.equals (Camera.Parameters.FLASH_MODE_AUTO)) {
                flashlight.setBackgroundResource (R.drawable.flash_off);
                for (String nextFlashMode : cameraParameters.getSupportedFlashModes()) {
                    if (nextFlashMode.equals (Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParameters.setFlashMode (nextFlashMode);
                        camera.setParameters (cameraParameters);
                        break;
                    }
                }
            } else {
                if (flashMode.equals (Camera.Parameters.FLASH_MODE_OFF)) {
                    flashlight.setBackgroundResource (R.drawable.flash_on);
                    for (String nextFlashMode : cameraParameters.getSupportedFlashModes()) {
                        if (nextFlashMode.equals (Camera.Parameters.FLASH_MODE_ON)) {
                            cameraParameters.setFlashMode (nextFlashMode);
                            camera.setParameters (cameraParameters);
                            break;
                        }
                    }
                } else {
                    if (flashMode.equals (Camera.Parameters.FLASH_MODE_ON)) {
                        flashlight.setBackgroundResource (R.drawable.flash_automatic);
                        for (String nextFlashMode : cameraParameters.getSupportedFlashModes()) {
                            if (nextFlashMode.equals (Camera.Parameters.FLASH_MODE_AUTO)) {
                                cameraParameters.setFlashMode (nextFlashMode);
                                camera.setParameters (cameraParameters);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Saves the back shot, then hands off to the front camera screen.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken (byte[] data, Camera camera) {

            // requestPermissions does not wait for an answer, so the save below runs at once
            // either way.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission (MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions (new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_RESULT);
                }
            }

            File directory = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DCIM);
            File path = directory;

            // Picks the first existing folder among DCIM/100MEDIA, DCIM/Camera and DCIM/100ANDRO,
            // else DCIM itself; if DCIM is missing the path stays on it and the write below fails.
            if (directory.exists()) {
                path = new File (directory, "100MEDIA/");
                if (! path.exists()) {
                    path = new File (directory, "Camera/");
                    if (! path.exists()) {
                        path = new File (directory, "100ANDRO");
                        if (! path.exists()) {
                            path = directory;
                        }
                    }
                }
            }

            // Stores the chosen folder, not the file; the file in it is always named temp.jpg, so
            // each shot overwrites the last one.
            sharedPreferences.edit().putString ("tempFile", path.getAbsolutePath()).commit();

            File tempFile = new File (path, "temp.jpg");

            // The JPEG bytes are decoded and written again as JPEG at quality 80.
            final Bitmap bitmap = BitmapFactory.decodeByteArray (data, 0, data.length);
            FileOutputStream fileOutputStream;
            boolean saved = false;

            try {
                fileOutputStream = new FileOutputStream (tempFile);
                bitmap.compress (Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                saved = true;
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            bitmap.recycle();
            // Without the back shot there is nothing to lay the front shot over: the back preview
            // starts again for another try.
            if (! saved) {
                Toast.makeText (MainActivity.this, "The picture could not be saved", Toast.LENGTH_SHORT).show();
                camera.startPreview();
                return;
            }
            // The back camera is released before FrontCamActivity starts; the field still points
            // at the released camera.
            camera.release();

            Intent intent = new Intent (MainActivity.this, FrontCamActivity.class);
            intent.putExtras (frontCameraResolutionBundle);
            startActivity (intent);

            // Marks the hand-off so surfaceDestroyed does not stop the camera released above.
            frontCamera = true;
        }
    };

    private View.OnClickListener settingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // Does nothing until the front sizes are known, since the bundle is what it passes on.
            if (frontCameraResolutionBundle == null) return;
            Intent intent = new Intent (MainActivity.this, SettingActivity.class);
            intent.putExtras (frontCameraResolutionBundle);
            startActivity (intent);
        }
    };

    private View.OnClickListener shutterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            try {
                // Starts autofocus, whose callback takes the picture. Any failure, including no
                // open camera, is swallowed, so the tap then does nothing.
                camera.autoFocus (autoFocusCallback);
            } catch (Exception e) {

            }
        }
    };
}
