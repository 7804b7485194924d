/*
 * Camera preview surface that turns a tap into a focus request. Once setListener supplies a
 * CameraPreview, each touch-down builds a 200-pixel square centred on the finger. That square is
 * scaled from view pixels to the camera's -1000..1000 coordinate space and passed to focusOnArea.
 * Until setListener is called, touches are ignored.
 */
package com.drarobex.notes.commons.cameramodule.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.drarobex.notes.commons.cameramodule.camera.CameraPreview;

public class PreviewSurfaceView extends SurfaceView {
	private boolean hasListener = false;
	private boolean focusing = false;
	private CameraPreview mCameraPreview;

	public PreviewSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
	}


	public boolean onTouchEvent(MotionEvent event) {
		// Without a CameraPreview, mCameraPreview would be null, so the flag gates every use of
		// it.
		if (!hasListener) return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();

			// Map the touched area to the camera's -1000..1000 focus coordinates
			Rect touchRect = new Rect((int) (x - 100), (int) (y - 100),
					(int) (x + 100), (int) (y + 100));
			// Multiplying before dividing keeps integer precision. For a 1000-pixel-wide view and
			// a tap at x=500, left 400 maps to 400*2000/1000-1000 = -200 and right 600 maps to
			// 200.
			final Rect targetFocusRect = new Rect(touchRect.left * 2000
					/ this.getWidth() - 1000, touchRect.top * 2000
					/ this.getHeight() - 1000, touchRect.right * 2000
					/ this.getWidth() - 1000, touchRect.bottom * 2000
					/ this.getHeight() - 1000);

			mCameraPreview.focusOnArea(targetFocusRect);
		}
		// The event is not consumed even after a focus request; only ACTION_DOWN is acted on.
		return false;
	}

	
	public void setListener(CameraPreview listener) {
		this.mCameraPreview = listener;
		this.hasListener = true;
	}

}
