/*
 * Runs a camera preview on a SurfaceView and takes a picture each time the capture broadcast
 * arrives, saving it as a JPEG in the public Pictures folder. The camera is opened and the
 * receiver registered in onResume, and both are released in onPause, so pictures are taken only
 * while this screen is in front. The preview needs both an open camera and a valid surface, so
 * startPreview is tried from onResume and from each surface callback, and whichever comes last
 * starts it. sendCameraState announces through a local broadcast when the screen opens and closes.
 */
package com.dorsavik.android.crosstracker.camerasrc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorsavik.android.crosstracker.R;
import com.dorsavik.android.crosstracker.profile.BleProfileService;
import com.dorsavik.android.crosstracker.utility.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The remote shutter: the camera preview, with the selected tracker's button as the shutter
 * while this screen is in front.
 */
public class Camera extends Activity implements SurfaceHolder.Callback {
	private final static String TAG = "Camera";

	private android.hardware.Camera mCamera;
	private SurfaceHolder mHolder;

	/**
	 * The null check skips the capture whenever no camera is open.
	 */
	private BroadcastReceiver mCaptureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLogger.d(TAG, "capture");
			if (mCamera != null) {
				mCamera.takePicture(null, null, mPictureCallback);
			}
		}
	};

	private android.hardware.Camera.PictureCallback mPictureCallback = new android.hardware.Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
			// The mkdirs result is not checked, so a folder that cannot be made shows up as the
			// IOException below.
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			// The file name is IMG_ plus the local date and time to the second, in the
			// yyyyMMdd_HHmmss pattern.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File picture = new File(dir, "IMG_" + timeStamp + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(picture);
				out.write(data);
				out.close();
				DebugLogger.i(TAG, "saved " + picture);
			} catch (IOException e) {
				DebugLogger.e(TAG, "cannot save " + picture + ": " + e);
			}
			// takePicture stops the preview, so it is restarted here for the next capture, whether
			// or not the save worked.
			camera.startPreview();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
		// The surface callbacks start the preview again when the surface becomes ready or changes.
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// open() takes the first back-facing camera; it is reopened on every resume because
		// onPause releases it.
		mCamera = android.hardware.Camera.open();
		startPreview();
		registerReceiver(mCaptureReceiver, new IntentFilter(BleProfileService.BROADCAST_RTRIVR_CAMERA_CAPTURE));
		// Sent last, once the camera is open and the capture receiver is registered.
		sendCameraState(true);
	}

	@Override
	protected void onPause() {
		// The closed state goes out first and the receiver is removed before the camera is
		// released and set to null.
		sendCameraState(false);
		unregisterReceiver(mCaptureReceiver);
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	/** Tells the service whether the tracker's button is the shutter. */
	private void sendCameraState(boolean isOpen) {
		// A local broadcast reaches only receivers in this app registered for exactly this action
		// string, so the spelling must match on the receiving side.
		Intent intent = new Intent("BRAODCAST_CAMERA");
		intent.putExtra("com.dorsavik.android.crosstracker.Camera", isOpen);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void startPreview() {
		// Returns until the camera is open and the surface is valid, so whichever of onResume and
		// the surface callbacks comes last starts the preview.
		if (mCamera == null || mHolder.getSurface() == null || !mHolder.getSurface().isValid()) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			DebugLogger.e(TAG, "preview: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops here; the camera itself stays open until onPause.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
