/*
 * Shows a full-screen preview of a local image file whose path arrives in the launching intent's
 * extras under "path". onCreate sets the layout and prepares the typefaces and the toolbar. It
 * then reads the path and decodes the file, with the screen's width and height as targets, into a
 * zoomable PhotoView.
 */
package com.drarobex.notes.ui.community;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.photozoom.PhotoView;

public class KnitPreviewImageActivity extends BaseActivity {

    //TypeFaces
    private Typeface typefaceBody,typefaceMedium,typefaceBold;

    private Toolbar toolbar;

    private TextView toolbarTitle;

    private LetterTileProvider letterTileProvider;

    private int layoutId=R.layout.community_preview_layout;

    private String imagePath;

    private PhotoView photoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initToolbar and loadImage, which look up views in it.
        setContentView(layoutId);
        initTypefaces();
        initToolbar();
        readImagePath();
        loadImage();
    }

    private void readImagePath() {
        // Requires the launching intent to carry extras; getExtras returns null when there are
        // none, and this line then throws.
        Bundle bundle=getIntent().getExtras();
        // A missing "path" key yields a null imagePath, which is then passed on to the decoder.
        imagePath=bundle.getString("path");
    }

    private void loadImage() {
        photoView=(PhotoView)findViewById(R.id.community_photoview);
        int height= DisplayUtils.getScreenHeight(this);
        int width=DisplayUtils.getScreenWidth(this);
        // DisplayUtils receives the screen width and height as the target dimensions, and its
        // result is set directly on the PhotoView.
        Bitmap bitmap=DisplayUtils.decodeSampledBitmapFromFile(imagePath,width,height);
        photoView.setImageBitmap(bitmap);
    }

    public void initTypefaces(){
        typefaceBody=TypefaceUtils.getTypeface(this,1);
        typefaceBold=TypefaceUtils.getTypeface(this,5);
        typefaceMedium=TypefaceUtils.getTypeface(this,3);
        letterTileProvider=new LetterTileProvider(getBaseContext(), CommunityUtils.getTileFontSize(getBaseContext()));
    }

    public void initToolbar(){
        toolbar=(Toolbar)findViewById(R.id.community_toolbar);
        if(toolbar!=null){
            toolbarTitle=(TextView)findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            toolbarTitle.setText("Image Preview");
            toolbarTitle.setTypeface(typefaceBody);
            toolbar.setNavigationIcon(com.drarobex.notes.commons.R.drawable.md_nav_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UoloLogger.info("CommunityDebugCommunityViewActivity","Back Button Clicked");
                }
            });
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Every menu item finishes the activity, as the switch has no cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        finish();
        return super.onOptionsItemSelected(item);
    }
}
