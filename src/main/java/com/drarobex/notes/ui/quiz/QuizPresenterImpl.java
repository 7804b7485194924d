/*
 * Runs one quiz or survey whose data is stored as JSON in a note. The constructor parses the note,
 * restores the answered count and the remaining time, wires the options adapter and the
 * question-strip adapter, shows question 0 and may start a countdown. Next, previous and strip
 * clicks all go through showQuestion, which updates the buttons, the image, the per-question
 * timing and both adapters. The in-memory quiz is shared state: option clicks, the timer and image
 * loads all change it. saveQuizState writes it back into the note, and submitQuiz scores it, saves
 * it and hands the result to the view.
 */
package com.drarobex.notes.ui.quiz;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.quiz.Option;
import com.drarobex.notes.commons.database.model.quiz.Question;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.communication.QuizServiceStartEvent;
import com.drarobex.notes.commons.database.model.quiz.QuizUploaderObject;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.ImageUploaderUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

import retrofit.RestAdapter;

/**
 * This is the presenter class for Quiz.
 */

public class QuizPresenterImpl implements QuizOptionsAdapter.OptionClicked, QuizPresenter,
        QuizQuestionsAdapter.QuestionClickListener {

    QuizView quizView;
    /**
     * Parsed from note.message in the constructor and changed in place; note.message is rewritten
     * from it only by saveQuizState and the image callback.
     */
    Quiz quiz;
    /**
     * Index of the question on screen; showNextQuestion and showPreviousQuestion keep it within 0..questionCount-1.
     */
    int currentIndex = 0;
    /**
     * Copied from the quiz's question count, which the constructor first sets to the size of the
     * question list.
     */
    int questionCount;
    Timer timer;
    LoadImageCallback imageTarget;
    /**
     * Number of questions with a selected option; onOptionSelected keeps it current and the abort
     * dialog shows it.
     */
    int answeredCount = 0;
    QuizOptionsAdapter optionsAdapter;
    QuizQuestionsAdapter questionsAdapter;
    Question currentQuestion;
    boolean isSurvey = false;
    /**
     * Start of the current timing interval; updateQuestionTiming adds the time elapsed since this
     * moment to a question and then resets it.
     */
    long lastUpdateTime = new Date().getTime();
    /**
     * Set by submitQuiz before the timer is cancelled, so Timer.onFinish does not submit a second
     * time.
     */
    boolean isSubmitted = false;
    /**
     * Whether the countdown timer was started; if not, leaving the quiz skips the abort dialog.
     */
    boolean isTimerActive = true;

    private NotesAPI notesApi;
    private RestAdapter retrofitAdapter;

    Note note;
    /**
     * Status as loaded, before the constructor moves a received quiz to started; saveQuizState and
     * its upload step use it to tell a replay of a finished quiz from a first attempt.
     */
    int initialStatus;
    /**
     * Countdown start in milliseconds: the full duration, or the saved remainder when the quiz was
     * aborted.
     */
    long remainingTime;

    /**
     * animationMode 2 clears earlier answers for a replay and mode 3 hides the progress view at
     * the end; the mode is also handed to the options adapter.
     */
    public QuizPresenterImpl(QuizView quizView, int animationMode) {
        this.quizView = quizView;
        note = (new NoteRepository(App.getInstance())).getNoteById(quizView.getNoteId());
        UoloLogger.info("QuizPresenter", "note is null in Constructor :: " + (note == null) + " " + quizView.getNoteId());
        UoloLogger.info("QuizPresenter", note.message);
        quiz = (new Gson()).fromJson(note.message, Quiz.class);
        // The replay reset runs before answeredCount is counted below, so a replay starts with 0
        // answered.
        if (animationMode == 2)
            prepareReplay();

        initialStatus = quiz.getQuizstatus();

        // Only a freshly received quiz becomes started on open; any other status is kept.
        if (quiz.getQuizstatus() == Quiz.QUIZ_RECEIVED) {

            quiz.setQuizstatus(Quiz.QUIZ_STARTED);
        }
        // The hit is saved at once, so the open is recorded even if the quiz is left without any
        // answer.
        quiz.setHits(quiz.getHits() + 1);
        saveQuizState();
        quiz.setQuestioncount(quiz.getQuestions().size());
        NoteUtils.printQuiz(quiz);
        quizView.setQuestionTitle(quiz.getTitle());

        if (quiz.getQuizstatus() != Quiz.QUIZ_ABORTED)
            remainingTime = quiz.getDuration();
        else
            remainingTime = quiz.getRemainingtime();

        questionCount = quiz.getQuestioncount();
        // A resumed quiz starts with the answers it was left with.
        for (Question question : quiz.getQuestions()) {
            if (question.getSelectedoption() != -1) answeredCount++;
        }
        optionsAdapter = new QuizOptionsAdapter(this, animationMode, 0, quiz.getQuiztype());
        questionsAdapter = new QuizQuestionsAdapter(this);

        quizView.setOptionsAdapter(optionsAdapter);

        questionsAdapter.setQuestions(quiz.getQuestions());

        quizView.setQuestionsAdapter(questionsAdapter);

        isSurvey = (quiz.quiztype == Quiz.TYPE_SURVEY);

        if (isSurvey) quizView.showProgress();

        showQuestion(0);
        // The Timer is built in every case, so destroy and submitQuiz can cancel it without a null
        // check.
        timer = new Timer(remainingTime);
        // Surveys and quizzes already at completed status or beyond get no countdown;
        // isTimerActive becomes false, and back-press then closes without the abort dialog.
        if (!isSurvey && quiz.getQuizstatus() < Quiz.QUIZ_COMPLETED) {
            timer.start();
        } else {
            quizView.showProgress();
            isTimerActive = false;
        }

        if (animationMode == 3)
            quizView.hideProgress();

        retrofitAdapter = new RestAdapter.Builder().setEndpoint("https://api.notes.example/").build();
        notesApi = retrofitAdapter.create(NotesAPI.class);
    }

    /**
     * Sets every question back to unanswered (-1) and clears each option's selected flag, so a
     * finished quiz can be taken again from scratch; prepareQuestion runs before getOptionsnew is
     * read, the same order used elsewhere in this class.
     */
    private void prepareReplay() {

        UoloLogger.info("QuizPresenter", "preparing for replay.");

        for (int i = 0; i < quiz.getQuestions().size(); i++) {

            quiz.getQuestion(i).setSelectedoption(-1);

            for (int j = 0; j < quiz.getQuestion(i).getOptionscount(); j++) {

                quiz.getQuestion(i).prepareQuestion();
                quiz.getQuestion(i).getOptionsnew().get(j).setIsThisOptionSelected(false);
            }
        }

        UoloLogger.info("QuizPresenter", "After preparing for replay :: " + (new Gson()).toJson(quiz));

    }

    @Override
    public void showNextQuestion() {
        // On the last question this does nothing rather than move past the end.
        if (currentIndex == questionCount - 1) return;
        currentIndex++;
        // currentIndex is already advanced, so showQuestion sees no index change and takes the
        // slide direction from this mode. The same holds for showPreviousQuestion.
        optionsAdapter.animationMode = 2;
        showQuestion(currentIndex);
    }

    @Override
    public void showPreviousQuestion() {
        if (currentIndex == 0) return;
        currentIndex--;
        optionsAdapter.animationMode = 1;
        showQuestion(currentIndex);
    }

    /**
     * Returns false at the first question with no selection. If the scan throws, it logs the
     * exception and returns the flag as it stood, so a failure before any unanswered question is
     * found reports true.
     */
    public boolean areAllQuestionsAnswered() {

        boolean flag = true;

        try {
            for (int i = 0; i < quiz.getQuestioncount(); i++) {

                if (quiz.getQuestions().get(i).getSelectedoption() == -1) {

                    flag = false;
                    break;
                }
            }
        } catch (Exception e) {
            UoloLogger.info("QuizPresenter", e.toString());
            Crashlytics.logException(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null));
        }

        return flag;
    }

    /**
     * Ends the quiz with the given status. A completion (submit, timer expiry) while any question
     * is unanswered only refreshes the timer view; an abort ends the quiz as it stands.
     */
    @Override
    public void submitQuiz(int type) {

        // An unanswered question blocks only a completion: the view shows a warning and nothing is
        // saved or cancelled. An abort goes through with any number of answers.
        if (type == Quiz.QUIZ_COMPLETED && !areAllQuestionsAnswered()) {
            quizView.showUnansweredWarning();
            return;
        }

        // Status and time are saved before scoring; scoring reads only the in-memory quiz.
        quiz.setQuizstatus(type);
        UoloLogger.info("QuizPresenter", "note is null :: " + (note == null));
        quiz.setLastupdatedat(new Date().getTime());
        saveQuizState();
        int correctanswerscount = 0;
        int wronganswerscount = 0;
        // selectedoption is 0-based and correctoption 1-based, hence the +1: choosing index 2
        // matches a correct option of 3. Because of the else-if, an unanswered question is never
        // counted as wrong. Surveys skip scoring and leave both counts at 0.
        if (quiz.quiztype != Quiz.TYPE_SURVEY)
            for (int i = 0; i < quiz.getQuestioncount(); i++) {
                Log.i("QuizPresenter", (quiz.getQuestions().get(i).getSelectedoption() + 1) + " " + quiz.getQuestion(i).getAnswer()[0].getCorrectoption()[0]);
                if (quiz.getQuestion(i).getSelectedoption() + 1 == quiz.getQuestion(i).getAnswer()[0].getCorrectoption()[0])
                    correctanswerscount++;
                else if (quiz.getQuestions().get(i).getSelectedoption() != -1)
                    wronganswerscount++;
            }

        // The score is the number of correct answers; for example, 7 correct, 2 wrong and 1
        // unanswered out of 10 gives a score of 7.
        int score = correctanswerscount;
        // These keys are the ones QuizSummary reads.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("correctanswerscount", correctanswerscount);
        dataBundle.putInt("wronganswerscount", wronganswerscount);
        dataBundle.putInt("score", score);
        dataBundle.putInt("totalquestionscount", quiz.getQuestioncount());
        dataBundle.putString("noteid", note.id);
        isSubmitted = true;
        timer.cancel();
        // A completed quiz shows the result with true, a completed survey shows a thank-you and
        // closes, and any other status, such as an abort, shows the result with false.
        if (type == Quiz.QUIZ_COMPLETED && quiz.quiztype == Quiz.TYPE_QUIZ) {
            quizView.showQuizResult(dataBundle, true);
        } else if (type == Quiz.QUIZ_COMPLETED && quiz.quiztype == Quiz.TYPE_SURVEY) {
            Toast.makeText(App.getInstance(), "Thank you for submitting survey.", Toast.LENGTH_LONG).show();
            quizView.closeAfterSurvey();
        } else {
            quizView.showQuizResult(dataBundle, false);
        }
    }

    /**
     * Single path for displaying question i; both navigation methods and strip clicks come here.
     */
    public void showQuestion(int i) {


        // Submit is enabled only on the last question and Previous is hidden only on the first;
        // with a single question, both apply.
        if (i == questionCount - 1)
            quizView.setSubmitEnabled(true);
        else
            quizView.setSubmitEnabled(false);


        if (i == 0)
            quizView.setPreviousHidden(true);
        else
            quizView.setPreviousHidden(false);


        // prevIndex has to be read before currentIndex is overwritten, because the comparison
        // below uses it to choose the animation.
        int prevIndex = currentIndex;

        currentIndex = i;
        currentQuestion = quiz.getQuestions().get(currentIndex);
        currentQuestion.prepareQuestion();

        // A higher index uses view direction 1 and adapter mode 2; a lower one uses 2 and 1. The
        // same index keeps the mode that showNextQuestion or showPreviousQuestion set.
        if (prevIndex < i) {
            optionsAdapter.animationMode = 2;
            quizView.showQuestion(currentQuestion.getQinfo().getContent(), 1);
        } else if (prevIndex > i) {
            optionsAdapter.animationMode = 1;
            quizView.showQuestion(currentQuestion.getQinfo().getContent(), 2);
        } else {
            if (optionsAdapter.animationMode == 1) {
                quizView.showQuestion(currentQuestion.getQinfo().getContent(), 2);
            } else {
                quizView.showQuestion(currentQuestion.getQinfo().getContent(), 1);
            }
        }

        // A question with a remote image uses its downloaded copy when one is recorded; otherwise
        // loadQuestionImage downloads the image and records the local path for next time.
        if (!TextUtils.isEmpty(currentQuestion.getQinfo().getMmPath())) {

            quizView.getQuestionImageView().setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(currentQuestion.getQinfo().getMmLocalPath())) {

                UoloLogger.info("QuizPresenter", "local path is available. " + currentQuestion.getQinfo().getMmLocalPath());

                Picasso
                        .get()
                        .load(new File(currentQuestion.getQinfo().getMmLocalPath()))
                        .placeholder(R.drawable.ic_image_white_36dp)
                        .error(R.drawable.ic_error_outline_black_48dp)
                        .into(quizView.getQuestionImageView());

            } else {
                loadQuestionImage(currentQuestion.getQinfo().getMmPath(), quizView.getQuestionImageView());
            }
        } else {

            quizView.getQuestionImageView().setVisibility(View.GONE);
        }

        // Adds a visit to question i and adds to its time the time elapsed since the last call.
        updateQuestionTiming(i);

        // Options are given the stored selection, so revisiting a question shows the earlier
        // answer.
        optionsAdapter.updateOptions(currentQuestion.getOptionsnew(), currentQuestion.getSelectedoption(), currentIndex);
        // setSelectedPosition redraws the number that was highlighted before, and refreshItem
        // redraws the new one.
        questionsAdapter.setSelectedPosition(i);
        questionsAdapter.refreshItem(i);
    }

    public void showTime(String format) {
        quizView.showTimeLeft(format);
    }

    @Override
    public void onOptionSelected(int i) {
        Log.i("QuizPresenter", "question: " + currentIndex + " selectedOption:" + i);
        // answeredCount changes only when a question moves between unanswered and answered: -1 to
        // 2 adds one, 2 to -1 removes one, and 2 to 3 leaves it as it is.
        int lastOption = currentQuestion.getSelectedoption();
        currentQuestion.setSelectedoption(i);
        if (currentQuestion.getSelectedoption() != -1 && lastOption == -1) {
            answeredCount++;
        } else if (currentQuestion.getSelectedoption() == -1 && lastOption != -1) {
            answeredCount--;
        }
        questionsAdapter.refreshItem(currentIndex);
    }

    @Override
    public int getAnswerIndex() {
        // -1 when the question has no answer entries; otherwise the first correct option, 1-based
        // as in submitQuiz's scoring.
        if (currentQuestion.getAnswer() == null || currentQuestion.getAnswer().length <= 0) return -1;
        return currentQuestion.getAnswer()[0].getCorrectoption()[0];
    }

    @Override
    public void onOptionImageUpdated(int questionIndex, int optionIndex, String path) {

        quiz.getQuestion(questionIndex).getOptionsnew().get(optionIndex).setMmLocalPath(path);
        UoloLogger.info("QuizPresenter", "Option path updated :: " + questionIndex + " " + optionIndex + " " + path);
    }

    @Override
    public void onQuestionClicked(int i) {
        showQuestion(i);
    }

    /**
     * Example: 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05"; 600,000 ms gives
     * "10:00" with no hour part; 45,000 ms gives "45 seconds".
     */
    public String formatTime(long milliseconds) {
        String finalTimerString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours != 0) {
            if (hours < 10) {
                finalTimerString = "0" + hours + ":";
            } else {
                finalTimerString = hours + ":";
            }
        }
        // Under one minute, the text switches to unpadded seconds.
        if (minutes == 0 && hours == 0) {
            return seconds + " seconds";
        }

        // Prepending 0 to minutes and seconds if they are one digit
        if (minutes < 10 && seconds < 10)
            finalTimerString = finalTimerString + "0" + minutes + ":" + "0" + seconds;
        else if (minutes < 10 && seconds >= 10)
            finalTimerString = finalTimerString + "0" + minutes + ":" + seconds;
        else if (minutes >= 10 && seconds < 10)
            finalTimerString = finalTimerString + minutes + ":" + "0" + seconds;
        else
            finalTimerString = finalTimerString + minutes + ":" + seconds;

        // return timer string
        return finalTimerString;
    }

    @Override
    public void onBackPressed(AppCompatActivity activity) {

        // With no countdown running, back-press saves and closes without changing the status.
        if (!isTimerActive) {

            saveQuizState();
            quizView.closeQuiz();
            return;
        }

        showAbortDialog(activity);
    }

    /**
     * Yes ends the quiz as aborted through submitQuiz, keeping the answers and the time left.
     * No only closes the dialog.
     */
    private void showAbortDialog(final AppCompatActivity activity) {

        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitleText("Quiz");
        dialog.setDescription("You have attempted " + answeredCount + "/" + questionCount + ". Do you want to abort this message.");
        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                UoloLogger.info("QuizPresenter", "positive");
                submitQuiz(Quiz.QUIZ_ABORTED);
            }
        });
        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    UoloLogger.info("QuizPresenter", "onDismiss");
                } catch (Exception e) {
                    UoloLogger.info("QuizPresenter", e.toString());
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        });

        dialog.show();
    }

    /**
     * Marks the quiz aborted unless it is already completed and saves it, so the next open takes
     * remainingTime from the saved remainder.
     */
    @Override
    public void destroy() {

        UoloLogger.info("QuizPresenter", "message on destroy updated.");
        // Cancelling first stops any further tick or finish callback, so onFinish cannot submit
        // after this point.
        timer.cancel();
        // A status below completed becomes aborted, so the next open resumes from the remaining
        // time that onTick kept current.
        if (quiz.getQuizstatus() < Quiz.QUIZ_COMPLETED)
            quiz.setQuizstatus(Quiz.QUIZ_ABORTED);
        saveQuizState();
    }

    /**
     * Only a completed quiz is queued. The request is stored first and posted 500 ms later on the
     * calling thread's looper, to start the uploader (App) that sends it.
     */
    public void submitToServer() {
        if (quiz.getQuizstatus() == Quiz.QUIZ_COMPLETED) {
            final ServerRequest request = new ServerRequest();
            request.id = note.id;
            request.request = "quiz_submit_data/v3.0";
            request.message = note.id;
            request.lastTryTS = new Date(3600000L);
            UoloLogger.info("QuizPresenter", "server request message noteId " + note.id);
            (new ServerRequestRepository(App.getInstance())).insertRequest(request);
            this.quizView.showSubmittingToast();

            Handler submitHandler = new Handler();
            submitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new QuizServiceStartEvent(new QuizUploaderObject(request, App.getInstance())));
                }
            }, 500);
        }
    }

    /**
     * Example: if lastUpdateTime was 12,000 ms ago, question index gets one more hit and 12,000 ms
     * more time taken, and both its lastupdatedat and the quiz's move to now.
     */
    public void updateQuestionTiming(int index) {

        quiz.getQuestion(index).setHits(quiz.getQuestion(index).getHits() + 1);
        quiz.getQuestion(index).setTimetaken(quiz.getQuestion(index).getTimetaken() + (new Date().getTime() - lastUpdateTime));
        quiz.getQuestion(index).setLastupdatedat(new Date().getTime());
        lastUpdateTime = new Date().getTime();
        quiz.setLastupdatedat(new Date().getTime());
    }

    /**
     * At completed status or beyond, the stored JSON is re-read and only tracking fields (hits,
     * time, status, image paths) plus selections, where allowed, are copied onto it; below that
     * status, the whole in-memory quiz is written.
     */
    private void saveQuizState() {

        if (this.quiz.getQuizstatus() >= Quiz.QUIZ_COMPLETED) {

            Quiz jsonQuiz = (new Gson()).fromJson(note.message, Quiz.class);
            jsonQuiz.setLastupdatedat(this.quiz.getLastupdatedat());
            jsonQuiz.setHits(this.quiz.getHits());
            jsonQuiz.setQuizstatus(this.quiz.getQuizstatus());

            for (int i = 0; i < this.quiz.getQuestioncount(); i++) {

                jsonQuiz.getQuestion(i).setHits(this.quiz.getQuestion(i).getHits());
                jsonQuiz.getQuestion(i).setTimetaken(this.quiz.getQuestion(i).getTimetaken());
                jsonQuiz.getQuestion(i).setLastupdatedat(this.quiz.getQuestion(i).getLastupdatedat());

                jsonQuiz.getQuestion(i).getQinfo().setMmLocalPath(this.quiz.getQuestion(i).getQinfo().getMmLocalPath());


                // Submitted before: keep the stored selected option, copy option flags and image paths.

                if (initialStatus >= Quiz.QUIZ_COMPLETED && this.quiz.getQuiztype() != Quiz.TYPE_SURVEY) {

                    for (int j = 0; j < jsonQuiz.getQuestion(i).getOptionscount(); j++) {

                        jsonQuiz.getQuestion(i).prepareQuestion();
                        this.quiz.getQuestion(i).prepareQuestion();

                        Option option1 = jsonQuiz.getQuestion(i).getOptionsnew().get(j);
                        Option option2 = this.quiz.getQuestion(i).getOptionsnew().get(j);

                        option1.setIsThisOptionSelected(option2.isThisOptionSelected());

                        option1.setMmLocalPath(option2.getMmLocalPath());
                    }

                } else {

                    // A first completion, or any survey: the new selected option and flags are
                    // stored.
                    UoloLogger.info("QuizPresenter", " Updating options.");

                    jsonQuiz.getQuestion(i).setSelectedoption(this.quiz.getQuestion(i).getSelectedoption());

                    for (int j = 0; j < jsonQuiz.getQuestion(i).getOptionscount(); j++) {

                        jsonQuiz.getQuestion(i).prepareQuestion();
                        this.quiz.getQuestion(i).prepareQuestion();
                        jsonQuiz.getQuestion(i).getOptionsnew().get(j).setIsThisOptionSelected(this.quiz.getQuestion(i).getOptionsnew().get(j).isThisOptionSelected());
                    }
                }

            }
            note.message = new Gson().toJson(jsonQuiz);
        } else {

            UoloLogger.info("QuizPresenter", " Quiz not yet submitted. Updating selected options.");
            note.message = (new Gson()).toJson(this.quiz);
        }

        (new NoteRepository(App.getInstance())).updateNote(note);


        // Only a quiz that was below completed when opened is uploaded, so finishing a replay
        // saves locally without another upload; submitToServer also requires completed status.
        if (initialStatus < Quiz.QUIZ_COMPLETED) {
            submitToServer();
        }
    }

    /**
     * Loading image for question.
     *
     * @param url               remote image path
     * @param questionImageView view that shows the image
     */
    public void loadQuestionImage(String url, ImageView questionImageView) {

        UoloLogger.info("QuizPresenter", "addImageForQuestion");

        if (TextUtils.isEmpty(url)) {

            questionImageView.setVisibility(View.GONE);
            UoloLogger.info("QuizPresenter", "Image is not there");
        } else {

            UoloLogger.info("QuizPresenter", "Image path found...loading the image...");
            questionImageView.setVisibility(View.VISIBLE);

            // Held in a field because Picasso keeps a Target only by weak reference, so a local
            // variable could be collected before the load ends.
            imageTarget = new LoadImageCallback(questionImageView, currentQuestion, currentIndex);
            Picasso
                    .get()
                    .load(url)
                    .placeholder(R.drawable.ic_image_white_36dp)
                    .error(R.drawable.ic_error_outline_black_48dp)
                    .into(imageTarget);
        }
    }

    /**
     * Keeps the question and index from the time of the request, so a download that arrives late
     * updates the question it was made for.
     */
    class LoadImageCallback implements Target {

        ImageView imageView;
        Question question;
        int questionIndex;

        LoadImageCallback(ImageView imageView, Question question, int questionIndex) {

            this.imageView = imageView;
            this.question = question;
            this.questionIndex = questionIndex;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            // The bitmap is written to the images folder, and its path is saved together with the
            // whole in-memory quiz, so showQuestion loads it from the file next time.
            String path = ImageUploaderUtils.saveBitmapToFolder(App.getInstance(), bitmap, Constants.imagesDir, "IMG_", true);
            question.getQinfo().setMmLocalPath(path);
            note.message = (new Gson()).toJson(quiz);
            (new NoteRepository(App.getInstance())).updateNote(note);
            UoloLogger.info("QuizPresenter", "Note updated after downloading the file.");


            // The image is shown only if that question is still on screen; otherwise only the
            // saved path is kept.
            if (questionIndex == currentIndex)
                imageView.setImageBitmap(bitmap);

            UoloLogger.info("QuizPresenter", "onBitmapLoaded Path :: " + path);
            UoloLogger.info("QuizPresenter", "onBitmapLoaded is Null :: " + (bitmap == null));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            UoloLogger.info("QuizPresenter", "onBitmapFailed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            UoloLogger.info("QuizPresenter", "onPrepareLoad");

            imageView.setImageDrawable(placeHolderDrawable);
        }
    }

    /**
     * Counts down remainingTime with a tick every 1000 ms.
     */
    class Timer extends CountDownTimer {

        public Timer(long remainingTime) {
            super(remainingTime, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick shows the formatted time and stores it as the quiz's remaining time, which
            // an abort then saves for resuming.
            showTime(String.valueOf(formatTime(millisUntilFinished)));
            quiz.setRemainingtime(millisUntilFinished);
        }

        @Override
        public void onFinish() {

            UoloLogger.info("QuizPresenter", "showing summary onFinish Timer");
            // isSubmitted stops an expiry from submitting again after a submit or an abort.
            if (!isSubmitted)
                submitQuiz(Quiz.QUIZ_COMPLETED);
        }
    }

}
