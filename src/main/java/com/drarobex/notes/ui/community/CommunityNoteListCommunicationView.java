package com.drarobex.notes.ui.community;

import com.drarobex.notes.community.models.Question;

/**
 * Actions a note list forwards to its host, including paging and refresh.
 */
public interface CommunityNoteListCommunicationView {
    void showMessageDialog(String query);

    void onDismiss();

    void onCreateNote();

    void shareQuestion(Question question);

    void openReply(Question question);

    void openLeaderboard();

    void openAskQuestion();
}
