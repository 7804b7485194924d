/*
 * Draws one of five icon bitmaps centred in the view, chosen by an index, over a grey circle that
 * pulses outward and shrinks back. The constructors load the bitmaps and the resting radius once,
 * and onSizeChanged sets the upper limit for the pulse. startRadiusAnimation clamps a requested
 * radius and runs two chained animators. These set the radius by reflection through
 * setCurrentRadius, and each setCurrentRadius or setImageIndex call triggers a redraw through
 * onDraw.
 */
package com.drarobex.notes.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.utils.ViewAnimationUtils;

public class VoiceView extends View {
	private static final String TAG = VoiceView.class.getCanonicalName();
	
	private Context context;
	private AnimatorSet animatorSet = new AnimatorSet();
	/**
	 * Half of 68dp. It is both the circle's resting radius and the offset that places each
	 * bitmap's top-left corner relative to the view centre.
	 */
	private float baseRadius;
	/**
	 * Half of the view's smaller side, set in onSizeChanged; it stays 0 until the first layout.
	 */
	private float maxRadius;
	private float currentRadius;
	private Paint paint;
	
	private Bitmap mikeBlueBitmap;
	private Bitmap mikeBlueAltBitmap;
	private Bitmap stopBitmap;
	private Bitmap playBitmap;
	private Bitmap pauseBitmap;
	
	/**
	 * Values 0 to 4 pick a bitmap in onDraw; any other value draws only the circle.
	 */
	private int imageIndex = 0;
	
	private boolean recording = false;

	public VoiceView(Context context) {
		super(context);
		this.context = context;
		initResources();
	}

	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initResources();
	}

	/**
	 * convert Drawable to Bitmap
	 * 
	 * @param context
	 * @param imageResDrawable
	 */
	public static Bitmap decodeDrawableToBitmap(Context context,
			int imageResDrawable) {
		// The bitmap takes the drawable's intrinsic size, and the drawable is stretched over all
		// of it. On versions before Lollipop it is wrapped and mutated first.
		Drawable drawable = ContextCompat.getDrawable(context,imageResDrawable);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawable = (DrawableCompat.wrap(drawable)).mutate();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	private void initResources() {
		mikeBlueBitmap = decodeDrawableToBitmap(context, R.drawable.ic_mike_light_blue);
		mikeBlueAltBitmap = decodeDrawableToBitmap(context, R.drawable.ic_mike_light_blue);
		stopBitmap = decodeDrawableToBitmap(context, R.drawable.ic_stop_mike);
		playBitmap = decodeDrawableToBitmap(context, R.drawable.ic_play_btn);
		pauseBitmap = decodeDrawableToBitmap(context, R.drawable.ic_pause_recorded_voice);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 219, 219, 219));
		// For example, at density 2 this gives 136px / 2 = 68px.
		baseRadius = ViewAnimationUtils.dpToPx(getContext(), 68) / 2;
		currentRadius = baseRadius;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer division happens before the float conversion, so w=301, h=400 gives 150.
		maxRadius = Math.min(w, h) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// At rest the radius equals baseRadius, so only the icon is drawn and no circle.
		if (currentRadius > baseRadius) {
			canvas.drawCircle(width / 2, height / 2, currentRadius, paint);
		}

		switch (imageIndex) {
			case 0: {
				canvas.drawBitmap(mikeBlueBitmap, width / 2 - baseRadius, height / 2 - baseRadius, paint);
				break;
			}

			case 1: {
				canvas.drawBitmap(mikeBlueAltBitmap, width / 2 - baseRadius, height / 2 - baseRadius, paint);
				break;
			}

			case 2: {
				canvas.drawBitmap(stopBitmap, width / 2 - baseRadius, height / 2 - baseRadius, paint);
				break;
			}

			case 3: {
				canvas.drawBitmap(playBitmap, width / 2 - baseRadius, height / 2 - baseRadius, paint);
				break;
			}

			case 4: {
				canvas.drawBitmap(pauseBitmap, width / 2 - baseRadius, height / 2 - baseRadius, paint);
				break;
			}
		}
	}

	public void startRadiusAnimation(float endRadius) {
		// Requests no larger than the current radius are ignored, so a weaker input cannot cut
		// short a pulse that is already bigger.
		if (endRadius <= currentRadius) {
			return;
		}
		// Clamped into [baseRadius, maxRadius]; with maxRadius 150, a request of 200 becomes 150.
		if (endRadius > maxRadius) {
			endRadius = maxRadius;
		} else if (endRadius < baseRadius) {
			endRadius = baseRadius;
		}
		if (endRadius == currentRadius) {
			return;
		}
		// A running pulse is cancelled and replaced, so only one set ever drives the radius.
		if (animatorSet.isRunning()) {
			animatorSet.cancel();
		}
		animatorSet = new AnimatorSet();
		// The pulse grows for 50ms, then shrinks back to baseRadius over 600ms. "CurrentRadius" is
		// resolved by reflection to setCurrentRadius, so renaming that setter breaks the
		// animation.
		animatorSet.playSequentially(
				ObjectAnimator
						.ofFloat(this, "CurrentRadius", getCurrentRadius(),
								endRadius).setDuration(50),
				ObjectAnimator
						.ofFloat(this, "CurrentRadius", endRadius, baseRadius)
						.setDuration(600));
		animatorSet.start();
	}

	public float getCurrentRadius() {
		return currentRadius;
	}

	/**
	 * Called on every animation frame; invalidate schedules the redraw that shows the new radius.
	 */
	public void setCurrentRadius(float currentRadius) {
		this.currentRadius = currentRadius;
		invalidate();
	}

	public void setImageIndex(int imageIndex) {
		this.imageIndex = imageIndex;
		invalidate();
	}
}
