/*
 * Actions a question screen asks of its presenter: load a discussion and its replies, post a
 * reply, upvote and subscribe.
 */
package com.drarobex.notes.ui.community;

import com.drarobex.notes.community.models.Question;

public interface ViewQuestionPresenter {

    public void loadReplies(Question question);

    public void loadDiscussion(String questionId);

    public void submitReply(String questionId, String content);

    public void upvote(String discussionId);

    public void subscribe(String discussionId);
}
