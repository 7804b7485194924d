/*
 * Activity for the quiz result; it reads the counts from the extras bundle that submitQuiz builds.
 */
package com.drarobex.notes.ui.quiz;

import android.graphics.Typeface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.drarobex.dave.baba.vidyalaya.R;

public class QuizSummary extends AppCompatActivity {

    /**
     * Static, so the typeface loaded in onCreate is shared by all instances.
     */
    private static Typeface dosisTypeface;

    float textSize = 20f;

    private void loadFonts() {

        dosisTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_summary);

        ButterKnife.bind(this);

        loadFonts();

        setTitle("Quiz Summary");

        showResults(getIntent().getExtras());
    }

    public void showResults(Bundle bundle) {

        // The keys match those submitQuiz puts; a missing key reads as 0.
        int totalQuestionCount = bundle.getInt("totalquestionscount");
        int wrongAnswerCount = bundle.getInt("wronganswerscount");
        int correctAnswerCount = bundle.getInt("correctanswerscount");
        int score = bundle.getInt("score");
    }
}
