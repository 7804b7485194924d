/*
 * Group channel: it behaves like the generic channel, but getChannelType always reports 1, so the
 * Channel record built by getChannel always carries type 1.
 */
package com.drarobex.notes.notechannel;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Channel;

public class GroupChannelObject extends GenericChannelObject {
    @Override
    public int getChannelType() {
        return 1;
    }

    protected int initialType = 1;
    protected int initialCommType = 1;


    public GroupChannelObject(final Context context, final Channel channel) {
        super(context, channel);

    }

}
