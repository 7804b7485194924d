/*
 * Shows one note's image full screen with pinch zoom, a toolbar and a bottom strip with the
 * composer and group name. onCreate builds the views and passes the intent extras to a
 * PreviewPresenterImpl. The presenter loads the note on a worker thread and calls back into
 * setComposerText, setGroupName and getPhotoView, and those setters switch to the UI thread.
 * Tapping the photo hides or shows both bars. The share and forward menu items take the image Uri
 * and title from the presenter, and onDestroy releases the presenter.
 */
package com.drarobex.notes.ui.imageviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.share.SharedContentReceiverActivity;
import com.drarobex.notes.views.photozoom.OnViewTouchActionListener;
import com.drarobex.notes.views.photozoom.PhotoView;

public class PreviewActivity extends BaseActivity implements PreviewView, OnViewTouchActionListener {

    private final int layoutRes = R.layout.activity_preview_image_layout;
    private Toolbar toolbar;

    private PhotoView photoView;

    private TextView composerTextView;

    private RelativeLayout bottomInfoView;
    private TextView groupTextView;

    private PreviewPresenter presenter;

    /**
     * Created in onCreate on the main thread, so the delayed finish and the delayed bar hiding
     * both run on the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before presenter.load, which calls finishWithDelay synchronously when the
        // extras or the note id are missing.
        handler = new Handler();
        setContentView(layoutRes);
        setupToolbar();
        // Views are bound before the presenter starts, because its worker thread writes to
        // composerTextView, groupTextView and photoView.
        bindViews();
        presenter = new PreviewPresenterImpl(this, this);
        presenter.load(getIntent().getExtras());


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the presenter's load thread is still running, release only marks itself pending and
        // runs when that thread finishes.
        presenter.release();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected handles by
        // finishing the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    private void bindViews() {
        photoView = (PhotoView) findViewById(R.id.photoView);
        composerTextView = (TextView) findViewById(R.id.note_composer_textview);
        groupTextView = (TextView) findViewById(R.id.note_group_textview);
        bottomInfoView = (RelativeLayout) findViewById(R.id.bottom_info_view);

        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Taps on the photo come back through onTouchAction, which toggles the bars.
        photoView.setOnViewTouchActionListener(this);

    }

    @Override
    public void setComposerText(final String text) {
        // Called from the presenter's worker thread, so the text is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                composerTextView.setText(text);
            }
        });

    }

    @Override
    public void setGroupName(@NonNull final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty name hides the group line entirely. The presenter sends "" for notes
                // whose mtype is 2.
                if (name.isEmpty()) {
                    groupTextView.setVisibility(View.GONE);
                } else {
                    groupTextView.setText(name);
                    groupTextView.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    @Override
    public void finishWithDelay() {
        // Closes the screen one second (1000 ms) later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    @Override
    public PhotoView getPhotoView() {
        return photoView;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            shareImage();
        } else if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_forward) {
            forwardImage();
        }


        return super.onOptionsItemSelected(item);

    }

    private void shareImage() {

        // Null when no image note has been loaded or after the presenter has released, and in that
        // case the menu item does nothing.
        Uri bmpUri = presenter.getImageUri();

        if (bmpUri != null) {


            // A generic send intent with a JPEG stream and the note title as subject and text,
            // shown through a system chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            UoloLogger.info("ShareImage", bmpUri.toString());
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, presenter.getTitle());
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT, presenter.getTitle());
            shareIntent.setType("image/jpeg");

            startActivity(Intent.createChooser(shareIntent, "Share Image via"));
        }
    }

    private void forwardImage() {
        Uri bmpUri = presenter.getImageUri();
        if (bmpUri != null) {
            //forward
            Intent intent = new Intent(this, SharedContentReceiverActivity.class);
            intent.setAction(Intent.ACTION_SEND);

            UoloLogger.info("ShareImage", bmpUri.toString());
            intent.putExtra(Intent.EXTRA_STREAM, bmpUri);

            intent.putExtra(Intent.EXTRA_SUBJECT, presenter.getTitle());
            intent.putExtra(
                    Intent.EXTRA_TEXT, presenter.getTitle());

            intent.putExtra("haswm", presenter.hasWatermark());
            UoloLogger.info("PreviewActivity", "has wm: " + presenter.hasWatermark());
            intent.setType("image/jpeg");
            startActivity(intent);
        }
    }

    public void hideBars() {
        // Slides the toolbar up by its own height so that it leaves the top edge.
        toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
        int bottomMargin = ((RelativeLayout.LayoutParams) bottomInfoView.getLayoutParams()).bottomMargin;
        // Slides the strip down by its height plus its bottom margin. For example, a 120 px strip
        // with a 16 px margin moves 136 px and clears the screen.
        bottomInfoView.animate().translationY(bottomInfoView.getHeight() + bottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();

        // After 500 ms the bars become INVISIBLE, and that is the state onTouchAction later reads
        // to choose showBars.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setVisibility(View.INVISIBLE);
                bottomInfoView.setVisibility(View.INVISIBLE);
            }
        }, 500);

    }


    public void showBars() {
        // Visibility is restored first so the slide back to translation 0 is seen.
        toolbar.setVisibility(View.VISIBLE);
        bottomInfoView.setVisibility(View.VISIBLE);
        bottomInfoView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    @Override
    public void onTouchAction() {
        // The toolbar's visibility serves as the only record of whether the bars are shown.
        if (toolbar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }
}
