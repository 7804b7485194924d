/*
 * Calls the chatbot screen uses to start setup, report page loading and get its typefaces.
 */
package com.drarobex.notes.chatbot.ui.chatbotactivity;

import android.graphics.Typeface;
import android.os.Bundle;

public interface ChatbotPresenter {
    void initialize(Bundle savedInstanceState);
    void onPageStarted();
    void onPageFinished();
    Typeface getNoConnectionTypeface();

    Typeface getTitleTypeface();
}
