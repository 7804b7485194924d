/*
 * Screen driven by the question presenter. It shows the question, the reply list, an empty state
 * and newly posted replies, and it takes errors on three separate channels, one per action.
 */
package com.drarobex.notes.ui.community;

import android.app.Activity;
import android.content.Context;

import com.drarobex.notes.community.models.Answer;
import com.drarobex.notes.community.models.Question;

import java.util.List;

public interface ViewQuestionView {

    public void showQuestion(Question question);

    public void showEmptyState();

    public void showAnswers(List<Answer> answerList);

    public void upvoteAnswer(Answer answer);

    public void addAnswer(Answer answer);

    /**
     * errorCode from the presenter is 401 when offline, 404 when online but the call failed, or a
     * server code such as 502 or 503.
     */
    public void showError(String errorMsg, int errorCode);

    public void showLoadError(String errorMsg, int errorCode);

    public void showReplyError(String errorMsg, int errorCode);

    public void setRefreshing(boolean isRefreshing);

    public Context getContext();

    public Activity getActivity();

    public Context getActivityContext();

}
