package com.drarobex.notes.ui.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * Takes a quiz or survey sent as a note (extras "noteid", and "quizmode": 0 start, 1 resume,
 * 2 replay, 3 view the answers). The presenter holds the quiz; this screen shows one question at a
 * time with its options, a row of numbered circles to jump between questions, the countdown, and
 * Previous / Next / Submit. Back asks before a timed quiz is abandoned.
 */
public class QuizActivity extends BaseActivity implements QuizView {

    private static final String TAG = "QuizActivity";

    private QuizPresenterImpl presenter;
    private String noteId;
    private TextView timerView;
    private TextView questionView;
    private ImageView questionImageView;
    private RecyclerView questionsRecycler;
    private RecyclerView optionsRecycler;
    private Button previousButton;
    private Button nextButton;
    private Button submitButton;
    private Toolbar toolbar;
    /**
     * False once the presenter says there is no countdown (surveys, quizzes already completed).
     */
    private boolean timed = true;
    /**
     * Mode 3: the answers are shown, nothing can be submitted.
     */
    private boolean readOnly = false;
    private boolean lastQuestion = false;
    /**
     * Set when the quiz was submitted or left on purpose, so closing the screen changes nothing.
     */
    private boolean quizEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        bindViews();

        noteId = getIntent().getStringExtra("noteid");
        int quizMode = getIntent().getIntExtra("quizmode", 0);
        if (TextUtils.isEmpty(noteId) || new NoteRepository(App.getInstance()).getNoteById(noteId) == null) {
            UoloLogger.error(TAG, "no quiz note: " + noteId);
            Toast.makeText(this, "This quiz is not available", Toast.LENGTH_SHORT).show();
            quizEnded = true;
            finish();
            return;
        }
        try {
            presenter = new QuizPresenterImpl(this, quizMode);
        } catch (RuntimeException e) {
            UoloLogger.errorWithException(TAG, "quiz could not be read", e);
            Toast.makeText(this, "This quiz could not be opened", Toast.LENGTH_SHORT).show();
            quizEnded = true;
            finish();
        }
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.quiz_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        timerView = (TextView) findViewById(R.id.quiz_timer_textview);
        questionView = (TextView) findViewById(R.id.quiz_question_textview);
        questionImageView = (ImageView) findViewById(R.id.quiz_question_imageview);
        questionsRecycler = (RecyclerView) findViewById(R.id.quiz_questions_recyclerview);
        questionsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        optionsRecycler = (RecyclerView) findViewById(R.id.quiz_options_recyclerview);
        optionsRecycler.setLayoutManager(new LinearLayoutManager(this));
        optionsRecycler.setNestedScrollingEnabled(false);
        previousButton = (Button) findViewById(R.id.quiz_previous_button);
        nextButton = (Button) findViewById(R.id.quiz_next_button);
        submitButton = (Button) findViewById(R.id.quiz_submit_button);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.showPreviousQuestion();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.showNextQuestion();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.submitQuiz(Quiz.QUIZ_COMPLETED);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A timed quiz asks before it is abandoned; otherwise the answers are saved and the screen
     * closes (closeQuiz).
     */
    @Override
    public void onBackPressed() {
        if (presenter == null || quizEnded) {
            super.onBackPressed();
            return;
        }
        presenter.onBackPressed(this);
    }

    /**
     * A timed quiz closed without being submitted keeps its remaining time, so it can be resumed.
     */
    @Override
    protected void onDestroy() {
        if (presenter != null) {
            if (presenter.timer != null) {
                presenter.timer.cancel();
            }
            if (!quizEnded && timed && !readOnly) {
                presenter.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void setOptionsAdapter(QuizOptionsAdapter adapter) {
        optionsRecycler.setAdapter(adapter);
    }

    @Override
    public void setQuestionsAdapter(QuizQuestionsAdapter adapter) {
        questionsRecycler.setAdapter(adapter);
    }

    /**
     * direction 1 brings the question in from the right (moving forward), 2 from the left.
     */
    @Override
    public void showQuestion(String text, int direction) {
        questionView.setText(text);
        questionView.animate().cancel();
        questionView.setTranslationX(direction == 2 ? -100f : 100f);
        questionView.setAlpha(0f);
        questionView.animate().alpha(1f).translationX(0f).setDuration(300L);
    }

    /**
     * True on the first question: there is no previous one, so Previous is hidden.
     */
    @Override
    public void setPreviousHidden(boolean hidden) {
        previousButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public ImageView getQuestionImageView() {
        return questionImageView;
    }

    /**
     * The countdown's time left.
     */
    @Override
    public void showTimeLeft(String message) {
        timerView.setVisibility(View.VISIBLE);
        timerView.setText("Time left: " + message);
    }

    /**
     * True on the last question, where Submit takes the place of Next.
     */
    @Override
    public void setSubmitEnabled(boolean enabled) {
        lastQuestion = enabled;
        showNavigation();
    }

    private void showNavigation() {
        nextButton.setVisibility(lastQuestion ? View.GONE : View.VISIBLE);
        submitButton.setVisibility(lastQuestion && !readOnly ? View.VISIBLE : View.GONE);
    }

    /**
     * A survey was submitted; the screen closes.
     */
    @Override
    public void closeAfterSurvey() {
        quizEnded = true;
        finish();
    }

    @Override
    public void setQuestionTitle(String text) {
        toolbar.setTitle(text);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        }
    }

    /**
     * A completed quiz opens its summary; an abandoned one just closes.
     */
    @Override
    public void showQuizResult(Bundle bundle, boolean testCompleted) {
        quizEnded = true;
        if (testCompleted) {
            Intent intent = new Intent(this, QuizSummaryActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The id of the quiz note; the presenter loads the quiz from it.
     */
    @Override
    public String getNoteId() {
        return noteId;
    }

    /**
     * There is no countdown for this quiz (a survey, or a quiz already completed).
     */
    @Override
    public void showProgress() {
        timed = false;
        timerView.setVisibility(View.GONE);
    }

    /**
     * View mode: the right answers are shown and nothing can be changed or submitted.
     */
    @Override
    public void hideProgress() {
        super.hideProgress();
        readOnly = true;
        timerView.setVisibility(View.GONE);
        showNavigation();
    }

    /**
     * The answers of a completed quiz were queued for sending.
     */
    @Override
    public void showSubmittingToast() {
        Toast.makeText(this, "Your answers are being submitted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaving a quiz without a countdown: the answers were saved, the screen closes.
     */
    @Override
    public void closeQuiz() {
        quizEnded = true;
        finish();
    }

    /**
     * Submit (or abort) was asked while questions are still unanswered.
     */
    @Override
    public void showUnansweredWarning() {
        // Not showError: that also calls hideProgress, which here means view mode.
        Toast.makeText(this, "Please answer all the questions", Toast.LENGTH_SHORT).show();
    }
}
