package com.drarobex.notes.ui.community;

import com.drarobex.notes.community.models.Question;

/**
 * Actions the community list forwards to its host: a message dialog and the community screens
 * it opens.
 */
public interface CommunityNoteListCommunicationView {
    void showMessageDialog(String query);

    void onDismiss();

    void openKnitProfile();

    void openQuestionViewer(Question question);

    void openReply(Question question);

    void openLeaderboard();

    void openAskQuestion();
}
