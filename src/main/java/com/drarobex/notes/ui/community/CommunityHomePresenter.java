/*
 * Actions the community feed asks of its presenter: loading, paging, leaderboard, profile stats
 * and subscription toggling.
 */
package com.drarobex.notes.ui.community;

public interface CommunityHomePresenter {
    void loadQuestions();

    void toggleSubscription(String questionId);

    void loadCommunities();

    void loadMore();

    void loadLeaderboard();

    void loadProfileStats();

    void reloadPending();
}
