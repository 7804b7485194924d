/*
 * Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), a library no registry
 * serves. A plain overlay over the whole activity: a mask colour with a round hole around the
 * target view, the title and content text, and a dismiss text that removes the overlay (a tap
 * anywhere does when no dismiss text is set). A showcase given a single-use id is shown once; the
 * ids shown are kept in shared preferences until resetAll.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String PREFIX_SHOWN = "shown_";

    private final Activity activity;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private final LinearLayout textBox;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView dismissView;

    private View target;
    private IShowcaseListener listener;
    private String singleUseId;
    private int delayMillis;
    private boolean dismissed;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        maskPaint.setColor(Color.parseColor("#dd335075"));
        maskPaint.setStyle(Paint.Style.FILL);

        int padding = dp(24);
        textBox = new LinearLayout(activity);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(padding, padding, padding, padding);
        titleView = newText(20);
        contentView = newText(16);
        dismissView = newText(18);
        dismissView.setTypeface(dismissView.getTypeface(), Typeface.BOLD);
        dismissView.setPadding(0, dp(16), 0, 0);
        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        textBox.addView(titleView);
        textBox.addView(contentView);
        textBox.addView(dismissView);
        addView(textBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Forgets every single-use showcase shown, so each is shown again. */
    public static void resetAll(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private TextView newText(int sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setVisibility(GONE);
        return text;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private boolean hasBeenShown() {
        return singleUseId != null && activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREFIX_SHOWN + singleUseId, false);
    }

    private void show() {
        if (hasBeenShown()) {
            return;
        }
        // The overlay is attached at once when this runs, without the fade-in that the library
        // plays by default.
        Runnable attach = new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || dismissed || getParent() != null) {
                    return;
                }
                ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (singleUseId != null) {
                    activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putBoolean(PREFIX_SHOWN + singleUseId, true).apply();
                }
                if (listener != null) {
                    listener.onShowcaseDisplayed(MaterialShowcaseView.this);
                }
            }
        };
        View decor = activity.getWindow().getDecorView();
        if (delayMillis > 0) {
            decor.postDelayed(attach, delayMillis);
        } else {
            decor.post(attach);
        }
    }

    private void hide() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // The overlay is taken off at once here, while the library fades it out by default before
        // removing it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissView.getVisibility() != VISIBLE) {
            hide();
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text sits below the target when the target is in the upper half, above it otherwise.
        float[] circle = targetCircle();
        int height = bottom - top;
        int boxHeight = textBox.getMeasuredHeight();
        int boxTop;
        if (circle == null) {
            boxTop = (height - boxHeight) / 2;
        } else if (circle[1] < height / 2f) {
            boxTop = (int) (circle[1] + circle[2]);
        } else {
            boxTop = (int) (circle[1] - circle[2]) - boxHeight;
        }
        boxTop = Math.max(0, Math.min(boxTop, height - boxHeight));
        textBox.layout(0, boxTop, right - left, boxTop + boxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        float[] circle = targetCircle();
        if (circle != null) {
            maskPath.addCircle(circle[0], circle[1], circle[2], Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
        super.onDraw(canvas);
    }

    /** Centre x, centre y and radius of the hole around the target, in this view; null without a target. */
    private float[] targetCircle() {
        if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
            return null;
        }
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        float cx = targetLocation[0] - ownLocation[0] + target.getWidth() / 2f;
        float cy = targetLocation[1] - ownLocation[1] + target.getHeight() / 2f;
        float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + dp(10);
        return new float[]{cx, cy, radius};
    }

    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            setText(showcaseView.titleView, text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            setText(showcaseView.contentView, text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            setText(showcaseView.dismissView, text);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            showcaseView.delayMillis = delayMillis;
            return this;
        }

        public Builder setMaskColour(int colour) {
            showcaseView.maskPaint.setColor(colour);
            return this;
        }

        /** Shows this showcase only once for the id, across runs. */
        public Builder singleUse(String showcaseId) {
            showcaseView.singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView show() {
            showcaseView.show();
            return showcaseView;
        }
    }
}
