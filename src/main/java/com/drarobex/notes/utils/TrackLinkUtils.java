/*
 * Finds http and https URLs in a TextView's text, marks each with a clickable span that passes the
 * URL to a callback, and turns on link clicks for the view. The span does not open links itself;
 * the caller's listener decides what to do.
 */
package com.drarobex.notes.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackLinkUtils {
    public static void linkifyText (TextView textView, HandleLinkClickInsideTextView linkClickCallback) {
        String text = textView.getText().toString();
        Pattern pattern = Pattern.compile("([h][t][t][p][s]?:\\/\\/[^\n\t ,'\">\\]\\)]*[^\\.\n\t ,'\">\\]\\)])");
        Matcher matcher = pattern.matcher(textView.getText());

        while(matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Each match rebuilds a SpannableString from the view's current text and sets it back
            // on the view; start and end come from the original text.
            SpannableString spans = new SpannableString(textView.getText());
            InternalURLSpan clickableSpan = new InternalURLSpan();
            clickableSpan.setUrl(text.substring( start, end));
            clickableSpan.setLinkListener(linkClickCallback);

            spans.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spans);
        }
        // These settings run even when no URL was found.
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Set after setMovementMethod, which can make the view focusable, so the view stays
        // unfocusable.
        textView.setFocusable(false);
    }

    public interface HandleLinkClickInsideTextView {
        void onLinkClicked(String link);
    }

    public static class InternalURLSpan extends ClickableSpan {
        private String url;
        private TrackLinkUtils.HandleLinkClickInsideTextView linkListener;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public HandleLinkClickInsideTextView getLinkListener() {
            return linkListener;
        }

        public void setLinkListener(HandleLinkClickInsideTextView linkListener) {
            this.linkListener = linkListener;
        }

        @Override
        public void onClick(View widget) {
            // A span with no listener set would fail here, so linkifyText always sets one before
            // attaching the span.
            getLinkListener().onLinkClicked(getUrl());
        }

    }
}
