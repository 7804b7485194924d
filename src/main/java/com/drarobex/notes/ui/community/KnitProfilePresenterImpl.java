/*
 * Loads a profile for a KnitProfileView over the community API and switches the view between
 * loading, profile and error states. loadProfile puts marker 0 into pendingRequests before it
 * calls the API. Only a 200 response removes that marker. A failed call or any other code leaves
 * it set, so later loadProfile calls do nothing, and refresh becomes the way to clear the marker
 * and ask again.
 */
package com.drarobex.notes.ui.community;

import com.google.gson.JsonObject;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;

import java.util.Set;
import java.util.TreeSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class KnitProfilePresenterImpl implements KnitProfilePresenter {

    private KnitProfileView view;

    /**
     * Markers for requests in flight. 0 stands for the profile load, and while it is present a
     * second loadProfile sends nothing.
     */
    private Set<Integer> pendingRequests = new TreeSet<>();

    //Constructor
    public KnitProfilePresenterImpl(KnitProfileView view) {
        this.view = view;
    }

    //Method to handle refresh action
    @Override
    public void refresh() {
        for(Integer i : pendingRequests) {
            int request = i.intValue();
            if(request == 0) {
                // On a Set, remove(0) boxes 0 to an Integer and drops that element; it is not an
                // index as it would be on a List.
                pendingRequests.remove(0);
                loadProfile();
            }
        }
    }

    //Method to initiate load profile request
    @Override
    public void loadProfile() {
        // While marker 0 is present, repeated calls send no further request.
        if(!pendingRequests.contains(0)) {
            pendingRequests.add(0);
            view.showLoading();
            JsonObject request = CommunityUtils.createBaseRequest(view.getContext());
            CommunityUtils.getApi().getKnitProfile(request, createCallback());
        }
    }

    //Method to create callback
    private Callback<JsonObject> createCallback() {
        return new  Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleResponse(jsonObject, response);
            }

            public void handleResponse(JsonObject jsonObject, Response response) {
                UoloLogger.info("CommunityDebugProfilePresenterImpl", jsonObject.toString());
                int responseCode = CommunityUtils.parseResponseCode(jsonObject);

                // On 502 the presenter asks for a new token; the server error below lets the user retry.
                if(responseCode == 502) {
                    AppNoteUtils.requestNewTokenFromContext();
                }

                if(responseCode == 200) {
                    view.showProfile(jsonObject.get("result").getAsJsonObject());
                    view.hideLoading();
                    // This is the only branch that clears the marker, so after any other code
                    // loadProfile stays blocked until refresh runs.
                    pendingRequests.remove(0);
                } else {
                    view.hideLoading();
                    view.showServerError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugProfilePresenterImpl", error.toString());
                // Marker 0 stays in place after a failure too, so a retry has to go through
                // refresh.
                if(!NetworkUtils.isNetworkAvailable(view.getViewContext(), true)) {
                    view.showNetworkError();
                } else {
                    view.showServerError();
                }
            }
        };
    }
}
