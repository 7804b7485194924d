/*
 * Shows a quiz's options as RecyclerView rows, each with text, an optional image, selection
 * styling and a slide-in animation. updateOptions supplies the list and the preselected row.
 * onBindViewHolder styles each row from selectedPosition and, unless displayMode is 3, attaches a
 * click handler that toggles the selection and reports it through OptionClicked. In displayMode 3
 * rows take no clicks, and the correct answer is highlighted unless the quiz is a survey. Remote
 * images load through Picasso into LoadImageCallback, which saves the bitmap to a file, stores the
 * path on the Option and reports it to the listener.
 */
package com.drarobex.notes.ui.quiz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.quiz.Option;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.ImageUploaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuizOptionsAdapter extends RecyclerView.Adapter<QuizOptionsAdapter.ViewHolder> {

    // 1 slides the options in from the left, anything else from the right
    public int animationMode = 0;
    OptionClicked listener;
    /**
     * Passed into each LoadImageCallback at bind time and handed back to the listener when an
     * image is saved.
     */
    int selectedIndex = -1;
    List<Option> options = new ArrayList<>();
    /**
     * Row of the currently selected option, or -1 when none is selected.
     */
    int selectedPosition = -1;
    int delay = 500;
    private int displayMode, quizType;

    public QuizOptionsAdapter(OptionClicked listener, int displayMode, int selectedIndex, int quizType) {
        this.listener = listener;
        this.displayMode = displayMode;
        this.selectedIndex = selectedIndex;
        this.quizType = quizType;
    }

    @Override
    public QuizOptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.option_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuizOptionsAdapter.ViewHolder holder, final int position) {

        // A position past the end of the list leaves the holder as it was last bound.
        if (options.size() <= position) {
            return;
        }

        // Rows without an image path hide the image view, so a recycled holder does not keep a
        // previous row's image.
        if (!TextUtils.isEmpty(options.get(position).getMmPath())) {
            holder.optionImage.setVisibility(View.VISIBLE);

            // A saved local copy is loaded straight from the file, with no callback and no second
            // save.
            if (!TextUtils.isEmpty(options.get(position).getMmLocalPath())) {
                UoloLogger.info("OptionsAdapter", "Localpath is available");
                Picasso.get().load(new File(options.get(position).getMmLocalPath())).placeholder(R.drawable.ic_image_white_36dp)
                        .error(R.drawable.ic_error_outline_black_48dp).into(holder.optionImage);
            } else {
                // The callback captures selectedIndex and position as they are at this bind.
                LoadImageCallback target = new LoadImageCallback(holder.optionImage, options.get(position), position, selectedIndex);
                // Picasso keeps targets weakly, so the view holds the target until the load ends.
                holder.optionImage.setTag(target);
                Picasso.get().load(options.get(position).getMmPath()).placeholder(R.drawable.ic_image_white_36dp)
                        .error(R.drawable.ic_error_outline_black_48dp)
                        .into(target);
            }
        } else {
            holder.optionImage.setVisibility(View.GONE);
        }


            holder.optionText.setText(options.get(position).getContent());

            // This copies selectedPosition into the model, so a position given to updateOptions
            // also marks that Option selected.
            if (selectedPosition == position) {
                options.get(position).setIsThisOptionSelected(true);
            }

            // The flag and the position must agree. An Option still flagged at row 0 while
            // selectedPosition is 2 is drawn deselected.
            if (options.get(position).isThisOptionSelected() && selectedPosition == position) {
                selectOption(holder);
            } else {
                deselectOption(holder);
            }

            // This runs after select/deselect, so the right-answer background replaces the
            // selection background.
            if (displayMode == 3) {
                // getAnswerIndex is 1-based: an answer index of 2 highlights row 1.
                if (listener.getAnswerIndex() == position + 1) {
                    if (quizType != Quiz.TYPE_SURVEY) {
                        highlightRightAnswer(holder.rootLayout);
                    }
                }
            }

            if (displayMode != 3) {
                // The handler captures this bind's position. Later rebinds from notifyItemChanged
                // replace it with a new handler.
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected row clears the selection and reports -1.
                        if (position == selectedPosition) {
                            listener.onOptionSelected(-1);
                            selectedPosition = -1;
                            options.get(position).setIsThisOptionSelected(false);
                            refreshSelection(position, holder);
                        } else {
                            options.get(position).setIsThisOptionSelected(true);
                            Log.i("OptionsAdapter", "position : " + position + " true");
                            // The old row is unflagged and rebound before selectedPosition is
                            // overwritten at the next steps, so that row redraws as deselected.
                            if (selectedPosition != -1)
                                options.get(selectedPosition).setIsThisOptionSelected(false);
                            Log.i("OptionsAdapter", "position : " + selectedPosition + " false");
                            listener.onOptionSelected(position);
                            if (selectedPosition != -1)
                                notifyItemChanged(selectedPosition);
                            selectedPosition = position;
                            refreshSelection(position, holder);
                        }

                    }
                });
            }



        UoloLogger.info("OptionsAdapter", String.valueOf(animationMode));

        // The animation runs on every bind, including rebinds from notifyItemChanged and
        // notifyDataSetChanged.
        if (this.animationMode == 1) {
            animateEnterLeft(holder.rootLayout);
        } else {
            animateEnterRight(holder.rootLayout);
        }

    }

    private void highlightRightAnswer(View rootLayout) {
        rootLayout.setBackground(rootLayout.getContext().getResources().getDrawable(R.drawable.rect_right_answer));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, not as an error.
        if (options == null) {
            return 0;
        }
        return options.size();
    }

    /**
     * Replaces the list, sets the preselected row and selectedIndex, then rebinds every row.
     */
    public void updateOptions(List<Option> options, int position, int selectedIndex) {
        this.delay = 0;
        this.options = options;
        this.selectedIndex = selectedIndex;
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void selectOption(QuizOptionsAdapter.ViewHolder holder) {
        holder.rootLayout.setBackground(holder.rootLayout.getContext().getResources().getDrawable(R.drawable.rect_stroke_soft_purple_solid));
        holder.optionText.setTextColor(Color.parseColor("#8181cf"));
    }

    public void deselectOption(QuizOptionsAdapter.ViewHolder holder) {
        holder.rootLayout.setBackground(holder.rootLayout.getContext().getResources().getDrawable(R.drawable.rectangle_holo_unselected_bg));
        holder.optionText.setTextColor(Color.LTGRAY);
    }

    private void animateEnterRight(final View view) {
        try {
            // The running animation is cancelled first, so a rebound view restarts from the offset
            // instead of finishing an older slide. The row starts 100 px to the right and
            // transparent, then moves to 0 and full opacity over 500 ms.
            view.animate().cancel();
            view.setTranslationX(100.0F);
            view.setAlpha(0);
            view.animate().alpha(1).translationX(0).setDuration(500L);
        } catch (Exception e) {
            UoloLogger.info("OptionsAdapter", "Animation Exception :: " + e.toString());
        }
    }

    private void animateEnterLeft(View view) {
        try {
            view.animate().cancel();
            // This mirrors animateEnterRight, starting 100 px to the left.
            view.setTranslationX(-100.0F);
            view.setAlpha(0);
            view.animate().alpha(1).translationX(0).setDuration(500L);
        } catch (Exception e) {
            UoloLogger.info("OptionsAdapter", "Animation Exception :: " + e.toString());
        }
    }

    /**
     * Draws the row from the Option's flag alone, without checking selectedPosition.
     */
    private void refreshSelection(int position, QuizOptionsAdapter.ViewHolder holder) {
        if (options.get(position).isThisOptionSelected())
            selectOption(holder);
        else deselectOption(holder);
    }

    /**
     * Callbacks the adapter needs from its host: selection changes (-1 for none), the 1-based
     * correct answer, and the path of a saved option image.
     */
    public interface OptionClicked {
        void onOptionSelected(int position);

        int getAnswerIndex();

        void onOptionImageUpdated(int position, int optionIndex, String localPath);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.option_text)
        TextView optionText;

        @BindView(R.id.option_root)
        LinearLayout rootLayout;

        @BindView(R.id.option_image)
        ImageView optionImage;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Picasso target for remote option images. It keeps the row's image view and its Option so the
     * downloaded bitmap can be shown and recorded.
     */
    class LoadImageCallback implements Target {
        ImageView imageView;
        Option option;
        int position;
        int optionIndex;

        LoadImageCallback(ImageView imageView, Option option, int position, int optionIndex) {
            this.imageView = imageView;
            this.option = option;
            this.position = position;
            this.optionIndex = optionIndex;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            UoloLogger.info("OptionsAdapter", "onBitmapLoaded");
            // The bitmap is written to the app's images folder with the "IMG_" prefix before it is
            // shown.
            String localPath = ImageUploaderUtils.saveBitmapToFolder(App.getInstance(), bitmap, Constants.imagesDir, "IMG_", true);
            // Setting the local path on the Option lets the next bind of this Option take the file
            // branch instead of downloading again.
            option.setMmLocalPath(localPath);
            imageView.setImageBitmap(bitmap);

            listener.onOptionImageUpdated(optionIndex, position, localPath);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            UoloLogger.info("OptionsAdapter", "onBitmapFailed");
            // On failure the error drawable set in the request is shown, and no path is stored or
            // reported.
            imageView.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            UoloLogger.info("OptionsAdapter", "onPrepareLoad");
            imageView.setImageDrawable(placeHolderDrawable);
        }
    }
}
