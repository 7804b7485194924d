/*
 * Shows the result of a finished quiz from counts passed in the launching intent's extras.
 * onCreate binds the views with ButterKnife, applies one bundled font to every text view, then
 * hands the extras to showSummary. showSummary derives the unattempted count, whole-number
 * percentages, angles in degrees and a score percentage, and picks a performance message. The
 * angles and answered count go into public static fields, so each call overwrites the values
 * shared by every instance.
 */
package com.drarobex.notes.ui.quiz;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drarobex.dave.baba.vidyalaya.R;

public class QuizSummaryActivity extends AppCompatActivity {
    /**
     * Degrees out of 360 for each outcome, set by showSummary; they keep their last values after
     * the activity is gone.
     */
    public static int correctAngle, incorrectAngle, unAttemptedAngle;
    public static int answeredCount;
    private static Typeface typeface;
    @BindView(R.id.correct)
    TextView correctPercentTextView;
    @BindView(R.id.incorrect)
    TextView incorrectPercentTextView;
    @BindView(R.id.unAttempted)
    TextView unAttemptedPercentTextView;
    @BindView(R.id.percentageScore)
    TextView scoreTextView;
    @BindView(R.id.performanceMsg)
    TextView performanceMsg;
    @BindView(R.id.total_questions)
    TextView totalTextView;
    @BindView(R.id.correct_answers)
    TextView correctTextView;
    @BindView(R.id.incorrect_answers)
    TextView incorrectTextView;
    @BindView(R.id.unattempted_questions)
    TextView unAttemptedTextView;
    @BindView(com.veldeto.smartparent.R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_summary);
        // Must run before applyFont and showSummary, which both use the bound fields.
        ButterKnife.bind(this);

        applyFont();

        toolbar.setTitle("Quiz Summary");
        showSummary(getIntent().getExtras());
    }

    /**
     * A missing key reads as 0 from Bundle.getInt; TotalQue divides every percentage and angle, so
     * it must be above zero.
     */
    public void showSummary(Bundle bundle) {

        int TotalQue = bundle.getInt("totalquestionscount");
        int IncorrectAns = bundle.getInt("wronganswerscount");
        int CorrectAns = bundle.getInt("correctanswerscount");
        int score = bundle.getInt("score");

        // e.g. 10 questions with 6 correct and 2 wrong leaves 2 unattempted.
        int UnAttempted = TotalQue - (CorrectAns + IncorrectAns);

        // Integer division truncates, so the three percentages can add up to less than 100: 1, 1
        // and 1 of 3 each show 33%.
        int correctPercent = CorrectAns * 100 / TotalQue;
        int incorrectPercent = IncorrectAns * 100 / TotalQue;
        int unAttemptedPercent = UnAttempted * 100 / TotalQue;

        correctPercentTextView.setText("Correct Answers : " + correctPercent + "%");
        incorrectPercentTextView.setText("Incorrect Answers : " + incorrectPercent + "%");
        unAttemptedPercentTextView.setText("Un-Attempted Questions : " + unAttemptedPercent + "%");

        totalTextView.setText(" " + TotalQue);
        correctTextView.setText(" " + CorrectAns);
        incorrectTextView.setText(" " + IncorrectAns);
        unAttemptedTextView.setText(" " + UnAttempted);

        // e.g. 6 correct of 10 gives 216 degrees, and 2 wrong gives 72.
        correctAngle = (360 * CorrectAns) / TotalQue;
        incorrectAngle = (360 * IncorrectAns) / TotalQue;
        unAttemptedAngle = (360 * UnAttempted) / TotalQue;

        answeredCount = TotalQue - UnAttempted;

        // Scored against answered questions only, not the total: a score of 7 with 8 answered
        // gives 87; no answers gives 0.
        int percentScore = answeredCount != 0 ? 100 * score / answeredCount : 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // setTextSize takes scaled pixels; widths under 480 pixels keep the size from the layout.
        if (screenWidth >= 720) {
            scoreTextView.setTextSize(25);
        } else if (screenWidth >= 480 && screenWidth < 720) {
            scoreTextView.setTextSize(20);
        }
        scoreTextView.setText(percentScore + " %");

        // 90 and up reads Excellent, 70 to 89 Good, 50 to 69 Average, below 50 Bad, so the example
        // 87 reads Good.
        if (percentScore >= 90) {
            performanceMsg.setText("Your Performance is Excellent");
        } else if (percentScore < 90 && percentScore >= 70) {
            performanceMsg.setText("Your Performance is Good");
        } else if (percentScore < 70 && percentScore >= 50) {
            performanceMsg.setText("Your Performance is Average");
        } else {
            performanceMsg.setText("Your Performance is Bad");

        }

    }

    /**
     * Loads the font from assets on every call and replaces whatever the static field held.
     */
    private void applyFont() {
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        correctPercentTextView.setTypeface(typeface);
        incorrectPercentTextView.setTypeface(typeface);
        unAttemptedPercentTextView.setTypeface(typeface);
        scoreTextView.setTypeface(typeface);
        performanceMsg.setTypeface(typeface);
        totalTextView.setTypeface(typeface);
        correctTextView.setTypeface(typeface);
        incorrectTextView.setTypeface(typeface);
        unAttemptedTextView.setTypeface(typeface);
    }

}
