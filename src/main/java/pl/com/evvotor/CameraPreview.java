/*
 * Shows the live camera picture on a SurfaceView and sets up the camera each time the surface is
 * created or changed. Both surface callbacks run startPreview. It reads the camera's parameters,
 * applies the lowest zoom, a 640x480 picture, flash on and a focus mode taken from the State,
 * writes them back and starts the preview on this view's holder. The Camera and State come in
 * through the constructor and setters, and this view never opens or releases the camera.
 */
package pl.com.evvotor;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import pl.com.evvotor.connection.State;
import pl.com.evvotor.util.ZoomModeWrapper;

/**
 * Podgląd obrazu z kamery. Kamerę otwiera i zwalnia CameraActivity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Null until setState is called; while it is null, startPreview asks for auto focus.
	 */
	private State state;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		mHolder = getHolder();
		// Without this registration no surface callback reaches this view, and the preview never
		// starts.
		mHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Skips the restart when the surface is gone or no camera has been given yet.
		if (mHolder.getSurface() == null || mCamera == null) {
			return;
		}
		// The preview is stopped first so the parameters and display are applied again to an idle
		// camera.
		mCamera.stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Kamera jest zwalniana w CameraActivity.onPause.
	}

	/**
	 * Ustawia najmniejszy zoom, rozmiar zdjęcia, lampę błyskową i ostrość (makro dla pojedynczego
	 * znamienia), po czym uruchamia podgląd.
	 */
	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			ZoomModeWrapper.zoomMin(parameters);
			// DrawView i pozycje z serwera odnoszą się do zdjęcia 640x480.
			for (Camera.Size size : parameters.getSupportedPictureSizes()) {
				// Only an exact 640x480 entry is used; if the device lists none, the picture size
				// stays at the camera's default.
				if (size.width == 640 && size.height == 480) {
					parameters.setPictureSize(size.width, size.height);
				}
			}
			// Flash and focus are set only when the device lists the mode, so a camera without
			// flash or macro keeps its current modes.
			if (isSupported(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_ON)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
			// Macro focus is chosen only when a State is set and it reports naevus; a null state
			// gives auto.
			String focusMode = state != null && state.isNaevus() ? Camera.Parameters.FOCUS_MODE_MACRO
					: Camera.Parameters.FOCUS_MODE_AUTO;
			if (isSupported(parameters.getSupportedFocusModes(), focusMode)) {
				parameters.setFocusMode(focusMode);
			}
			mCamera.setParameters(parameters);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			// Only an IOException from setPreviewDisplay is caught; the preview is then left
			// stopped.
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}

	private static boolean isSupported(List<String> modes, String mode) {
		// A null list, which Camera.Parameters returns for a feature the device does not report,
		// counts as unsupported.
		return modes != null && modes.contains(mode);
	}

	/**
	 * Wyłącza lampę błyskową po zrobieniu zdjęcia.
	 */
	public void setFlashModeOff() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (isSupported(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			}
		}
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setmCamera(Camera mCamera) {
		this.mCamera = mCamera;
	}
}
