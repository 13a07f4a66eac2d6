/*
 * Takes a front-camera picture and lays it over a back-camera picture that was saved earlier as
 * temp.jpg, in a folder whose path is stored in shared preferences. It saves the result as a new
 * JPEG, adds it to the media store and shows share and view buttons. onCreate reads the
 * preferences, sizes the preview frame, places the shutter and starts listening to the
 * accelerometer. surfaceCreated opens the camera, sets the picture size from the intent's
 * resolution arrays, starts the preview and waits a set delay. In automatic mode it then captures
 * at once; otherwise the shutter button starts autofocus. Both paths end in pictureCallback, which
 * reads the tilt last recorded by the sensor listener.
 */
package com.privevo.dccam;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class FrontCamActivity extends Activity{

	private FrameLayout frameLayoutFrontCamera;
	private FrameLayout frameLayoutFull;
	private FrameLayout.LayoutParams shutterParams;
	private FrameLayout.LayoutParams shareParams;
	private FrameLayout.LayoutParams playParams;

	private SurfaceView surfaceViewCamera;
	private SurfaceHolder surfaceHolder;
	private ImageButton shutter;
	private ImageButton share;
	private ImageButton play;
	private Camera camera;
	private Camera.Parameters cameraParameters;

	private Point screenSize;
	private SensorManager sensorManager;
	private SharedPreferences sharedPreferences;
	private File file;

	/**
	 * Values for screenOrientation, set by the sensor listener and read when the picture is
	 * composed.
	 */
	private static final int landscape = 0;
	private static final int portrait = 1;
	/**
	 * Preview delays in milliseconds, chosen by the TIME_DELAY_INDEX preference, which must be 0
	 * to 4; index 2 waits 1000 ms.
	 */
	private static final int[] timeDelay = { 500, 750, 1000, 1500, 2000 };

	private static final int REQUEST_WRITE_STORAGE_RESULT = 1;
	private static final int REQUEST_CAMERA_RESULT = 2;


	/**
	 * Takes the picture whether or not focusing succeeded, because the success flag is ignored.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			camera.takePicture(null, null, pictureCallback);
		}
	};

	private SurfaceHolder.Callback cameraSurfaceHolderCallback = new SurfaceHolder.Callback() {

		// when the surface format or size changes
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {

			// Empty

		}

		// when a new surface has been created
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// From API 23 on, the camera permission is checked at run time; older versions
				// open the camera directly.
				if(Build.VERSION.SDK_INT >= 23){
					if(ContextCompat.checkSelfPermission(FrontCamActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
						if (camera == null) {
							// Opens the front camera. The null check keeps a repeated surfaceCreated
							// from opening it twice.
							camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
						}
					}
					else{
						// The toast shows only when the system reports that an explanation is due;
						// the permission request below is made either way.
						if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
							Toast.makeText(FrontCamActivity.this, "No permission to use the camera services", Toast.LENGTH_SHORT).show();
						}
						// On this path the camera stays null, so the preview setup below returns
						// early.
						FrontCamActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
					}
				}
				else {
					if (camera == null) {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Without the permission, or when the camera cannot be opened, no preview starts.
			if (camera == null) return;

			// set preview on the holder
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				// Releases the camera and clears the field, so cameraRelease and the shutter
				// listener do not use a camera that failed to attach.
				camera.release();
				camera = null;
				return;
			}

			cameraParameters = camera.getParameters();

			// The intent must carry both resolution arrays, and RESOLUTION_INDEX must be a valid
			// index into them; setView reads the same values.
			Bundle bundle = getIntent().getExtras();
			int front_camera_resolution_widths[] = bundle.getIntArray("FRONT_CAMERA_RESOLUTION_WIDTHS");
			int front_camera_resolution_heights[] = bundle.getIntArray("FRONT_CAMERA_RESOLUTION_HEIGHTS");
			int index = sharedPreferences.getInt("RESOLUTION_INDEX", 0);
			cameraParameters.setPictureSize(front_camera_resolution_widths[index],
					front_camera_resolution_heights[index]);

			camera.setParameters(cameraParameters);
			camera.startPreview();

			try {
				// Blocks for the chosen delay after the preview starts, so in automatic mode the
				// capture below comes only after this wait.
				Thread.sleep(timeDelay[sharedPreferences.getInt("TIME_DELAY_INDEX", 0)]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			// in automatic mode the picture is taken right away
			if(sharedPreferences.getBoolean("AUTO_MANUAL", false)){
				// Scans the supported focus modes for auto focus. If it is found, the capture runs
				// from autoFocusCallback; if not, the picture is taken directly.
				List<String> focusModes = cameraParameters.getSupportedFocusModes();
				boolean autoFocusMode = false;
				Iterator<String> focusModeIterator = focusModes.iterator();
				while (focusModeIterator.hasNext()){
					if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusModeIterator.next())){
						autoFocusMode = true;
						break;
					}
				}
				if (autoFocusMode){
					camera.autoFocus(autoFocusCallback);
					return;
				}
				camera.takePicture(null, null, pictureCallback);
				return;
			}

		}

		// when surface is destroyed
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null){
				// Detaches this callback so later surface events no longer reach it; this happens
				// only while a camera is set.
				surfaceHolder.removeCallback(this);
			}
		}

	};

	private View.OnClickListener fullOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			System.exit(0);
		}
	};

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] bytes, Camera camera) {

			// The timestamp becomes part of the output name, for example DC_20240101_120000.jpg.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());

			Bitmap stillBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

			String tempFolder = sharedPreferences.getString("tempFile", "");
			// The back picture is decoded into memory before temp.jpg is deleted, so each temp.jpg
			// is combined only once.
			Bitmap bitmap = BitmapFactory.decodeFile(tempFolder + File.separator + "temp.jpg");
			File tempFile = new File(tempFolder + File.separator + "temp.jpg");

			tempFile.delete();

			int front_width = stillBitmap.getWidth();
			int front_height = stillBitmap.getHeight();
			int back_width = bitmap.getWidth();
			int back_height = bitmap.getHeight();

			// draw the front camera shot over the saved back camera picture
			Bitmap combineBitmap = Bitmap.createBitmap(back_width, back_height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(combineBitmap);

			canvas.drawBitmap(bitmap, 0f, 0f, null);
			bitmap.recycle();

			// The matrix keeps its first scale, so the second createBitmap applies
			// (-1,-1) to the already flipped image. The net result is a left-right mirror, the
			// same as the landscape branch.
			if(screenOrientation == portrait){
				Matrix matrix = new Matrix();
				matrix.preScale(1f, -1f);
				stillBitmap = Bitmap.createBitmap(stillBitmap, 0, 0, front_width, front_height, matrix, false);
				matrix.preScale(-1f, 1f);
				stillBitmap = Bitmap.createBitmap(stillBitmap, 0, 0, front_width, front_height, matrix, false);
				canvas.drawBitmap(stillBitmap, 0f, 0f, null);
				stillBitmap.recycle();
				// setRotate replaces the earlier scales, so this matrix only turns the combined
				// picture 90 degrees. combineBitmap then points to the rotated copy; the canvas
				// still draws into the old one.
				matrix.setRotate(90f);
				combineBitmap = Bitmap.createBitmap(combineBitmap, 0, 0, back_width, back_height, matrix, false);
			}
			else{
				Matrix matrix = new Matrix();
				// In landscape only a horizontal mirror is applied, and the back picture keeps its
				// orientation.
				matrix.preScale(-1f, 1f);
				bitmap = Bitmap.createBitmap(stillBitmap, 0, 0, front_width, front_height, matrix, false);
				canvas.drawBitmap(bitmap, 0f, 0f, null);
				bitmap.recycle();
			}

			file = new File(tempFolder + File.separator + "DC_" + timeStamp + ".jpg");
			boolean saved = false;

			try {
				FileOutputStream fos = new FileOutputStream(file);
				// Encodes as JPEG at quality 80. saved becomes true only if compress, flush and
				// close all run without an exception.
				combineBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close();
				saved = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e2){
				e2.printStackTrace();
			}


			ContentValues cv = new ContentValues();
			cv.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			// Registering the path of a written picture makes it visible to gallery apps.
			if (saved) getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

			if(sharedPreferences.getBoolean("AUTO_MANUAL", false)){
				// In automatic mode the shutter was never added by setView, so it first appears
				// here.
				frameLayoutFull.addView(shutter, shutterParams);
			}
			camera.stopPreview();
			camera.release();

			combineBitmap.recycle();

			shutter.setEnabled(true);
			// After a capture the shutter no longer takes pictures; pressing it ends the process
			// through fullOnClickListener.
			shutter.setOnClickListener(fullOnClickListener);

			// A picture that was not written is not offered for sharing or viewing.
			if(!saved){
				Toast.makeText(FrontCamActivity.this, "The picture could not be saved", Toast.LENGTH_SHORT).show();
				return;
			}

			share = new ImageButton(FrontCamActivity.this);
			share.setBackgroundResource(R.drawable.share);

			shareParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			// Places share and view at the bottom right: on a 1920x1080 screen, share is at x 1620
			// and view at x 1800, both at y 980.
			shareParams.leftMargin = screenSize.x - 300;
			shareParams.topMargin = screenSize.y - 100;
			frameLayoutFull.addView(share, shareParams);

			play = new ImageButton(FrontCamActivity.this);
			play.setBackgroundResource(R.drawable.play);

			playParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			playParams.leftMargin = screenSize.x - 120;
			playParams.topMargin = screenSize.y - 100;
			frameLayoutFull.addView(play, playParams);

			share.setOnClickListener(shareOnClickListener);
			play.setOnClickListener(playOnClickListener);
		}
	};

	private View.OnClickListener playOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the saved picture in a viewer, then ends this process.
			intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
			startActivity(intent);
			System.exit(0);
		}
	};

	/**
	 * Starts as landscape until the first accelerometer reading arrives.
	 */
	private int screenOrientation = landscape;
	private SensorEventListener sensorEventListener = new SensorEventListener(){

		// Last orientation class seen: 1 for landscape, 0 for portrait, -1 before any reading.
		// screenOrientation is written only when this class changes.
		int orientation = -1;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Empty
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[1] is the acceleration along the device's y axis. When the device is held
			// upright, gravity falls mostly on y: a reading of 9.8 gives portrait, while 2.0 stays
			// under 6.5 and gives landscape.
			if (event.values[1] < 6.5 && event.values[1] > -6.5) {
				if (orientation != 1){
					screenOrientation = landscape;
				}
				orientation = 1;
			}
			else{
				if (orientation != 0){
					screenOrientation = portrait;
				}
				orientation = 0;
			}
		}
	};

	private View.OnClickListener shareOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(intent, "Share Via"));
		}
	};

	private View.OnClickListener shutterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens if no camera was opened. Otherwise autofocus starts, and
			// autoFocusCallback takes the picture.
			if (camera == null) return;
			camera.autoFocus(autoFocusCallback);
			// Disabling the shutter stops a second capture while the first is running;
			// pictureCallback enables it again.
			shutter.setEnabled(false);
		}

	};

	private void cameraRelease() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private void setListener() {
		// In automatic mode the shutter gets no capture listener, because surfaceCreated captures
		// by itself.
		if(!sharedPreferences.getBoolean("AUTO_MANUAL", false)){
			shutter.setOnClickListener(shutterOnClickListener);
		}
	}

	private void setSensor() {
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void setView() {

		// The screen is locked to landscape, so picture orientation comes from the accelerometer
		// and not from screen rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_front_cam);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		surfaceViewCamera = (SurfaceView)findViewById(R.id.surfaceView1);
		surfaceHolder = surfaceViewCamera.getHolder();
		surfaceHolder.addCallback(cameraSurfaceHolderCallback);

		screenSize = new Point();
		screenSize.x = sharedPreferences.getInt("SCREEN_SIZE_X", 0);
		screenSize.y = sharedPreferences.getInt("SCREEN_SIZE_Y", 0);
		int back_camera_size_x = sharedPreferences.getInt("BACK_CAMERA_SIZE_X", 0);
		int back_camera_size_y = sharedPreferences.getInt("BACK_CAMERA_SIZE_Y", 0);

		Bundle bundle = getIntent().getExtras();
		int front_camera_resolution_width[] = bundle.getIntArray("FRONT_CAMERA_RESOLUTION_WIDTHS");
		int front_camera_resolution_height[] = bundle.getIntArray("FRONT_CAMERA_RESOLUTION_HEIGHTS");
		int index = sharedPreferences.getInt("RESOLUTION_INDEX", 0);

		// Scales the front resolution by the ratio between the screen and the back camera size.
		// With a 1920 screen, a 4000 back width and a 1280 front width, the frame is 0.48 × 1280 =
		// 614 px wide.
		back_camera_size_x = (int) (((float) (screenSize.x) / (float) (back_camera_size_x))
				* front_camera_resolution_width[index]);
		back_camera_size_y = (int) (((float) (screenSize.y) / (float)(back_camera_size_y))
				* front_camera_resolution_height[index]);

		frameLayoutFrontCamera = (FrameLayout)findViewById(R.id.frameLayoutFrontCamera);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				back_camera_size_x, back_camera_size_y);
		frameLayoutFrontCamera.setLayoutParams(layoutParams);

		frameLayoutFull = (FrameLayout)findViewById(R.id.frameLayoutFrontCameraFull);
		shutter = new ImageButton(this);
		shutter.setBackgroundResource(R.drawable.ic_action_photo);

		shutterParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// Puts the shutter at the right edge, centred vertically: on a 1920x1080 screen, that is
		// left 1800, top 500.
		shutterParams.leftMargin = screenSize.x - 120;
		shutterParams.topMargin = screenSize.y / 2 - 40;

		if(!sharedPreferences.getBoolean("AUTO_MANUAL", false)){
			frameLayoutFull.addView(shutter, shutterParams);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cameraRelease();
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = getSharedPreferences("SHAREDPREFERENCES", MODE_PRIVATE);

		// Releases any camera still held before the views and the surface callback are set up.
		cameraRelease();
		setView();
		setListener();
		setSensor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_HOME){
			// On the home key, MainActivity starts and this activity finishes; the event is still
			// passed to the superclass.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Stops the accelerometer updates that setSensor registered in onCreate.
		sensorManager.unregisterListener(sensorEventListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees the camera and ends the process, so this screen never comes back from the
		// background with its old state.
		cameraRelease();
		System.exit(0);
	}
}
