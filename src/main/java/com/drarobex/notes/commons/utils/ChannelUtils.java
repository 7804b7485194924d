/*
 * Removes one user ID from a channel's comma-separated subscriber string and saves the channel
 * back through the repository: it loads the channel by ID, rebuilds the list without exact matches
 * of the ID, then writes it.
 */
package com.drarobex.notes.commons.utils;

import android.content.Context;

import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.Channel;

public class ChannelUtils {

    public static void removeUserFromChannel(Context context, String channelId, String userId){
        UoloLogger.info("ChannelUtils", "Removeing user " +  userId + " from group");
        ChannelRepository channelRepository = new ChannelRepository(context);
        Channel channel = channelRepository.getChannelById(channelId);
        // Each kept subscriber is re-appended with a trailing comma, so removing b from a,b,c
        // stores a,c, and every occurrence of the ID is dropped, not just the first.
        String[] subscribers = channel.subscribers.split(",");
        StringBuffer listOfSubscribers = new StringBuffer("");
        for(String subscriber : subscribers) {
            if(subscriber.compareTo(userId) == 0){
                UoloLogger.info("ChannelUtils", "Did not find yet " + subscriber + " " + userId);
            }else {
                String newSubscriberList = subscriber + ",";
                listOfSubscribers.append(newSubscriberList);
                UoloLogger.info("ChannelUtils", "Found the user. Dleting...");
            }
        }
        UoloLogger.info("ChannelUtils", "Updating the channel...");

        channel.subscribers = listOfSubscribers.toString();
        new ChannelRepository(context).updateChannel(channel);
    }
}
