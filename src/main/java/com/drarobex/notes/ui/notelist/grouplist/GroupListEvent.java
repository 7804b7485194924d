/*
 * Message object posted for the group list, carrying an int type plus one payload chosen by the
 * constructor used: a group id, a Channel, or a list of channel ids. The other payload fields stay
 * null, so a reader must use the getter matching the type. ChatListPresenterImpl reads channel ids
 * for type 5 and the group id for type 4.
 */
package com.drarobex.notes.ui.notelist.grouplist;

import com.drarobex.notes.commons.database.model.Channel;

import java.util.ArrayList;

public class GroupListEvent {
    private int type;
    private String groupId;
    private ArrayList<String> channelIds;
    private Channel channel;

    public GroupListEvent(int type, String groupId) {
        this.type = type;
        this.groupId = groupId;
    }

    public GroupListEvent(int type, Channel channel) {
        this.type = type;
        this.channel = channel;

    }
    public GroupListEvent(int type, ArrayList<String> channelIds) {
        this.type = type;
        this.channelIds = channelIds;

    }

    public int getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public ArrayList<String> getChannelIds() {
        return channelIds;
    }

    public Channel getChannel() {
        return channel;
    }

}
