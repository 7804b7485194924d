/*
 * Copies one app's fields out of a Bundle, pushes each one to the view as text, and keeps the link
 * for later. loadDetails must run before openLink, because link stays null until then.
 */
package com.drarobex.notes.ui.appstore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class AppDetailsPresenterImpl implements AppDetailsPresenter {

    private AppDetailsView view;
    private String title;
    private String starRating;
    private String noOfUsers;
    private String smallImageUrl;
    private String shortDesc;
    private String longDesc;
    private String link;
    private List<String> tags;
    private Context context;

    public AppDetailsPresenterImpl(AppDetailsView view,Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void loadDetails(Bundle extras) {
        // A missing key yields null. The ""+ prefix below turns that into the text "null", so a
        // missing "app_title" shows as the title "null".
        title = (String) extras.get("app_title");
        starRating = (String) extras.get("app_star_rating");
        noOfUsers = (String) extras.get("app_no_of_users");
        tags = extras.getStringArrayList("app_tags");
        smallImageUrl = (String) extras.get("app_small_img_url");
        shortDesc = (String) extras.get("app_short_desc");
        longDesc = (String) extras.get("app_long_desc");
        link = (String) extras.get("app_link");

        view.showTitle(""+title);
        view.showStarRating(""+starRating);
        view.showNoOfUsers(""+noOfUsers);
        view.showTags(tags);
        view.showImage(""+smallImageUrl);
        view.showShortDesc(""+shortDesc);
        view.showLongDesc(""+longDesc);
    }

    @Override
    public void openLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The context is the application context, which has no task of its own, so the browser
        // activity needs a new task.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }
}
