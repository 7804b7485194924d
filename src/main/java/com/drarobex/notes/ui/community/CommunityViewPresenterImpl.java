/*
 * Fetches the members of a named community and reports them to a CommunityViewView. Each
 * loadSubscribers call builds a fresh Retrofit adapter and API proxy, then sends a request body
 * built from the community name and the context. The asynchronous reply is routed by outcome: a
 * JSON response_code of 200 with a members array becomes a parsed Composer list for showMembers,
 * and 502 becomes an authorization error. A transport failure becomes a connectivity error or a
 * server error, depending on whether the network is up.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;

import com.google.gson.JsonObject;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.utils.CommunityUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommunityViewPresenterImpl implements CommunityViewPresenter {

    //RestAdapter
    private RestAdapter restAdapter;

    //API
    private NotesAPI api;

    //Context
    private Context context;

    //View
    private CommunityViewView view;

    public CommunityViewPresenterImpl(Context context, CommunityViewView communityViewView) {
        this.context = context;
        this.view = communityViewView;
    }

    /**
     * Rebuilds the adapter and API proxy on every call, so api can be used only after this has
     * run; loadSubscribers calls it first.
     */
    public void initApi() {
        restAdapter = new RestAdapter.Builder().setEndpoint("https://app.service.example/").build();
        UoloLogger.info("CommunityDebugCommunityViewPresenterImpl", "https://app.service.example/");
        api = restAdapter.create(NotesAPI.class);
    }

    @Override
    public void loadSubscribers(String communityName) {

        initApi();

        JsonObject obj = CommunityUtils.communityRequest(communityName, context);
        UoloLogger.info("CommunityDebugCommunityViewPresenterImpl", obj.toString());

        api.getSubscribers(obj,new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonObject object=(JsonObject)o;
                handleResponse(object, response);
            }

            // Replies with no response_code, and codes other than 200 or 502, are dropped with no
            // view update. A 200 reply with no members key also leaves the view untouched.
            public void handleResponse(JsonObject object, Response response){
                if(object.has("response_code")){
                    int responseCode=object.get("response_code").getAsInt();
                    switch (responseCode){
                        case 200:
                            if(object.has("members")){
                                try {
                                    List<Composer> members=CommunityUtils.parseComposers(object.get("members").getAsJsonArray());
                                    view.showMembers(members);
                                }catch (Exception e){
                                    // A parse failure is only logged, so showMembers is not called
                                    // and the view keeps whatever it showed before.
                                    UoloLogger.info("CommunityDebugCommunityViewPresenterImpl",e.toString());
                                }
                            }
                            break;
                        case 502:
                            view.showError("You are not Authorized",502);
                            break;
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.info("CommunityDebugCommunityViewPresenterImpl", error.toString());
                // Failures are split by current connectivity: offline reports code 401, otherwise
                // code 404, both through showError.
                if(!NetworkUtils.isNetworkAvailable(context,true)){
                    view.showError("Please check your internet connection",401);
                }else{
                    view.showError("Unable to connect to server. Try after sometime",404);
                }
            }
        });

    }

}
