/*
 * Contract the community home screen fulfils for its presenter: replacing or appending pages of
 * questions, showing a full error or a retry prompt, toggling the refresh indicator, marking the
 * end of the list and showing the logged-in user, plus methods for opening questions and reaching
 * the host activity and contexts.
 */
package com.drarobex.notes.ui.community;

import android.app.Activity;
import android.content.Context;

import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.community.models.Question;

import java.util.List;

public interface CommunityHomeView {
    Activity getHostActivity();

    void replaceQuestions(List<Question> questions);

    void appendQuestions(List<Question> questions);

    void showError(String message, int code);

    void showRetry(String message, int code);

    void openQuestion(Question question);

    void showQuestion(Question question);

    void openQuestionDetails(Question question);

    void toggleSubscription(String message);

    void showNotice(String message);

    void showUser(UserObject userObject);

    void setRefreshing(boolean refreshing);

    void showEndOfList();

    void setLoading(boolean loading);

    Context getViewContext();

    Context getContext();
}
