/*
 * Loads the leaderboard for a KnitLeaderboardView and guards against duplicate requests with a set
 * of pending request markers, where 0 marks the leaders request. loadLeaders adds the marker,
 * shows loading and sends the request. The callback clears the marker only on a 200 reply, so
 * refresh can resend a request that failed or returned another code.
 */
package com.drarobex.notes.ui.community;

import com.google.gson.JsonObject;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class KnitLeaderPresenterImpl implements KnitLeaderboardPresenter {

    private KnitLeaderboardView view;

    /**
     * Holds markers of requests not yet answered with 200; loadLeaders sends nothing while 0 is
     * present.
     */
    private Set<Integer> pendingRequests = new TreeSet<>();

    public KnitLeaderPresenterImpl(KnitLeaderboardView view) {
        this.view = view;
    }

    @Override
    public void refresh() {
        // For marker 0, the marker is removed before loadLeaders is called, because loadLeaders
        // returns early while the marker is present.
        Iterator<Integer> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            int pendingRequest = iterator.next();
            switch (pendingRequest) {
                case 0:
                    pendingRequests.remove(0);
                    loadLeaders();
                    break;
            }
        }
    }

    @Override
    public void loadLeaders() {
        if(!pendingRequests.contains(0)) {
            pendingRequests.add(0);
            view.showLoading();
            JsonObject leaderBoard = CommunityUtils.createBaseRequest(view.getViewContext());
            CommunityUtils.getApi().getLeaders(leaderBoard, createLeadersCallback());
        }
    }

    public Callback<JsonObject> createLeadersCallback() {

        return new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugLeaderPresenterImpl", error.toString());
                if (!NetworkUtils.isNetworkAvailable(view.getAppContext(), true)) {
                    view.showOffline();
                } else {
                    view.showServerError();
                }
            }

            // A 502 code asks for a new token but leaves marker 0 set, so a later refresh retries.
            // Any code other than 200 leaves the loading layout showing, since no other view
            // method is called here.
            public void handleResponse(JsonObject response, Response rawResponse) {
                UoloLogger.info("CommunityDebugLeaderPresenterImpl", response.toString());
                int code = CommunityUtils.parseResponseCode(response);
                if (code == 502) {
                    AppNoteUtils.requestNewTokenFromContext();
                }
                if (code == 200) {
                    view.showLeaders(CommunityUtils.parseLeaders(response));
                    view.showContent();
                    pendingRequests.remove(0);
                }
            }
        };
    }

}
