/*
 * Shows a picker with camera, gallery and remove-image options and forwards each tap to the
 * hosting activity through ImageIntentPickerActivityView. onAttach records the activity as the
 * listener only if it implements that interface; otherwise taps are ignored. onCreateView inflates
 * the layout, looks up the option rows and hides the remove row on every inflation, though its
 * click handler stays attached.
 */
package com.drarobex.notes.ui.profile.imageintentpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarobex.dave.baba.vidyalaya.R;

public class ImageIntentPickerFragment extends Fragment {

    private View rootView;
    private Context context;
    /**
     * Null when the activity does not implement the interface; each click handler checks it.
     */
    private ImageIntentPickerActivityView listener;

    private TextView headerTextView;
    private TextView cameraTextView;
    private TextView galleryTextView;
    private TextView removeImageTextView;

    private LinearLayout cameraOptionLayout;
    private LinearLayout galleryOptionLayout;
    private LinearLayout removeOptionLayout;

    private Typeface boldTypeface;
    private Typeface regularTypeface;

    public ImageIntentPickerFragment() {
    }

    public static ImageIntentPickerFragment newInstance() {
        return new ImageIntentPickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Application context, used here only to load the font assets.
        this.context = activity.getApplicationContext();
        if (activity instanceof ImageIntentPickerActivityView) {
            listener = (ImageIntentPickerActivityView) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_image_intent_picker_layout, container, false);

        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");

        headerTextView = (TextView) rootView.findViewById(R.id.header_textview);
        cameraTextView = (TextView) rootView.findViewById(R.id.camera_textview);
        galleryTextView = (TextView) rootView.findViewById(R.id.gallery_textview);
        removeImageTextView = (TextView) rootView.findViewById(R.id.remove_image_textview);

        cameraOptionLayout = (LinearLayout) rootView.findViewById(R.id.camera_option_layout);
        galleryOptionLayout = (LinearLayout) rootView.findViewById(R.id.gallery_option_layout);
        removeOptionLayout = (LinearLayout) rootView.findViewById(R.id.remove_option_layout);

        // Hidden each time the view is created, so the remove option is not offered until
        // something makes this row visible again.
        removeOptionLayout.setVisibility(View.GONE);

        // The option rows receive the clicks, not the text views, and each row forwards a tap to
        // the matching listener method.
        cameraOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onCameraSelected();
                }
            }
        });

        galleryOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onGallerySelected();
                }

            }
        });

        removeOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onRemoveSelected();
                }
            }
        });

        return rootView;
    }

    /**
     * Always true, so the picker can be dismissed at any time.
     */
    public boolean isDismissible() {
        return true;
    }
}
