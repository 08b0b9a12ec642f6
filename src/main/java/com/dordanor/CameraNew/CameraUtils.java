/*
 * Camera helpers. One part reads Camera2 characteristics to pick a back camera and wraps that
 * choice in a CameraX selector, falling back to the default back camera. The rest turns on a
 * negative mode: setupNegativeMode adds two translucent black strips on either side of the preview
 * container and applies a colour-inverting filter to the preview. showHideFilmStrips later finds
 * those strips through the shared generated IDs and toggles them.
 */
package com.dordanor.CameraNew;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dordanor.Application;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.Collections;
import java.util.List;

public class CameraUtils {

	/**
	 * The preview inside preview_container must carry this ID for setupNegativeMode to filter it.
	 */
	public static final int PREVIEW_ID = View.generateViewId();
	public static final int STRIP1_ID = View.generateViewId();
	public static final int STRIP2_ID = View.generateViewId();

	private CameraUtils() {
	}

	/**
	 * Horizontal field of view in radians, 2 * atan(sensor width / (2 * focal length)), using the
	 * first listed focal length. For example, a 6.4 mm wide sensor with a 4 mm lens gives 2 *
	 * atan(0.8) ≈ 1.35. It returns 1.1 when either value is missing.
	 */
	private static float getHFOV(@NonNull CameraCharacteristics characteristics) {
		SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
		if (sensorSize != null && focalLengths != null && focalLengths.length > 0) {
			float focalLength = focalLengths[0];
			return (float) (2.0 * Math.atan(sensorSize.getWidth() / (2.0F * focalLength)));
		}
		return 1.1f;
	}

	@Nullable
	private static String getBestCamera2Id() {
		try {
			CameraManager manager = (CameraManager) Application.get().getSystemService(Context.CAMERA_SERVICE);
			long bestResolution = 0;
			String bestCameraId = null;
			float bestHFOV = 100;

			for (String cameraId : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				// Cameras with no reported facing are still considered.
				if (facing != null && facing != CameraCharacteristics.LENS_FACING_BACK) {
					continue;
				}

				Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
				if (sensorSize == null)
					continue;
				long resolution = sensorSize.width() * sensorSize.height();

				float HFOV = getHFOV(characteristics);
				Log.d("camdev", String.format("camera %s: %dx%d field:%f", cameraId, sensorSize.width(), sensorSize.height(), HFOV));

				// Use the camera with the highest resolution and the smallest HFOV
				if (bestResolution == 0 || resolution > bestResolution && HFOV < bestHFOV) {
					bestResolution = resolution;
					bestCameraId = cameraId;
					bestHFOV = HFOV;
				}

			}
			return bestCameraId;
		} catch (Exception e) {
			return null;
		}

	}

	public static CameraSelector getBestCamera() {
		final String bestCameraId = getBestCamera2Id();
		if (bestCameraId == null) {
			return CameraSelector.DEFAULT_BACK_CAMERA;
		}
		CameraFilter cameraFilter = new CameraFilter() {
			@NonNull
			@Override
			public List<CameraInfo> filter(@NonNull List<CameraInfo> cameraInfos) {
				for (CameraInfo cameraInfo : cameraInfos) {
					// Narrows CameraX's candidates to the camera with the chosen Camera2 ID; if
					// none matches, all candidates are returned unchanged.
					if (bestCameraId.equals(Camera2CameraInfo.from(cameraInfo).getCameraId())) {
						return Collections.singletonList(cameraInfo);
					}
				}
				return cameraInfos;
			}
		};
		return new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).addCameraFilter(cameraFilter).build();
	}

	public static void setupNegativeMode(ConstraintLayout contentView) {
		Context ctx = contentView.getContext();
		int widthPixels = ctx.getResources().getDisplayMetrics().widthPixels;
		// Each strip is 15% of the display width, for example 162 px on a 1080 px screen.
		int stripSize = (int) (widthPixels * 0.15);

		FrameLayout previewContainer = contentView.findViewById(R.id.preview_container);
		View preview = previewContainer.findViewById(PREVIEW_ID);

		// Both strips go just after the preview container in drawing order. strip2 is inserted at
		// the same index, so it lands before strip1.
		int index = contentView.indexOfChild(previewContainer) + 1;
		View strip1 = new View(ctx);
		strip1.setId(STRIP1_ID);
		strip1.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
		contentView.addView(strip1, index, new ConstraintLayout.LayoutParams(stripSize, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT));
		View strip2 = new View(ctx);
		strip2.setId(STRIP2_ID);
		strip2.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
		contentView.addView(strip2, index, new ConstraintLayout.LayoutParams(stripSize, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT));

		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(contentView);
		// strip1 is pinned to the container's start edge and strip2 to its end. Top and bottom
		// links plus MATCH_CONSTRAINT height make each strip span the container's full height.
		constraintSet.connect(strip1.getId(), ConstraintSet.START, R.id.preview_container, ConstraintSet.START, 0);
		constraintSet.connect(strip1.getId(), ConstraintSet.TOP, R.id.preview_container, ConstraintSet.TOP, 0);
		constraintSet.connect(strip1.getId(), ConstraintSet.BOTTOM, R.id.preview_container, ConstraintSet.BOTTOM, 0);

		constraintSet.connect(strip2.getId(), ConstraintSet.END, R.id.preview_container, ConstraintSet.END, 0);
		constraintSet.connect(strip2.getId(), ConstraintSet.TOP, R.id.preview_container, ConstraintSet.TOP, 0);
		constraintSet.connect(strip2.getId(), ConstraintSet.BOTTOM, R.id.preview_container, ConstraintSet.BOTTOM, 0);
		constraintSet.applyTo(contentView);

		if (preview instanceof PreviewView) {
			Paint paint = new Paint();
			// Per ColorMatrix rules, red and green become 255 minus the input, blue becomes 205
			// minus the input, and alpha is unchanged.
			ColorMatrix colorMatrix = new ColorMatrix(new float[]{
				-1.0F, 0.0F, 0.0F, 0.0F, 255.0F,
				0.0F, -1.0F, 0.0F, 0.0F, 255.0F,
				0.0F, 0.0F, -1.0F, 0.0F, 205.0F,
				0.0F, 0.0F, 0.0F, 1.0F, 0.0F
			});
			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(colorFilter);
			// The filter is applied through the paint of a hardware layer, so it affects how the
			// whole preview view is composited.
			preview.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		}
	}

	/**
	 * Strips that were never added are skipped, so calling this before setupNegativeMode has no
	 * effect.
	 */
	public static void showHideFilmStrips(View contentView, boolean show) {
		View strip1 = contentView.findViewById(STRIP1_ID);
		if (strip1 != null) {
			strip1.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		View strip2 = contentView.findViewById(STRIP2_ID);
		if (strip2 != null) {
			strip2.setVisibility(show ? View.VISIBLE : View.GONE);
		}

	}
}
