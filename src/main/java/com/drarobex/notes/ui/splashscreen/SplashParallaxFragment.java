/*
 * Builds one onboarding page: the page index picks a subtitle, a bottom caption and an image from
 * Constants, and Glide loads that image into the inflated layout.
 */
package com.drarobex.notes.ui.splashscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.drarobex.dave.baba.vidyalaya.R;

public class SplashParallaxFragment extends Fragment {

    private int pageIndex;

    /**
     * The adapter's factory; the index lives only in a field, so it must be set before
     * onCreateView reads it, and it is 0 if never set.
     */
    public static SplashParallaxFragment newInstance(int pageIndex) {
        SplashParallaxFragment splashParallaxFragment = new SplashParallaxFragment();
        splashParallaxFragment.setPageIndex(pageIndex);
        return splashParallaxFragment;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parallax_layout_new, container, false);
        TextView textView = view.findViewById(R.id.parallax_subtextview);
        // The index must be valid for every array used here; imageIds and bottomTextIds hold four
        // entries each, so an index above 3 throws ArrayIndexOutOfBoundsException.
        textView.setText(Constants.subtitleIds[pageIndex]);

        TextView bottomTextView = view.findViewById(R.id.bottom_textview);
        bottomTextView.setText(Constants.bottomTextIds[pageIndex]);
        ImageView imageView = view.findViewById(R.id.parallax_imageview);
        // Boxing the id as Integer makes Glide load it as a drawable resource; the placeholder
        // shows until the image is ready, and the memory cache is skipped.
        Glide.with(this).load(Integer.valueOf(Constants.imageIds[pageIndex])).placeholder(R.drawable.new_bg_onboarding).skipMemoryCache(true).into(imageView);
        return view;
    }
}
