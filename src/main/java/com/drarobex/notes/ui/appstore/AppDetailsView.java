/*
 * These are the display callbacks the presenter uses to put each app detail on screen. Every value
 * except tags arrives as text.
 */
package com.drarobex.notes.ui.appstore;

import java.util.List;

public interface AppDetailsView {
    void showImage(String smallImageUrl);
    void showTitle(String title);
    void showNoOfUsers(String noOfUsers);
    void showStarRating(String starRating);
    void showShortDesc(String shortDesc);
    void showLongDesc(String longDesc);
    void showTags(List<String> tags);
}
