/*
 * Channel object reporting type 3, built on GenericChannelObject, with its own priority and
 * importance fields both set to 3.
 */
package com.drarobex.notes.notechannel;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Channel;

public class BroadcastChannelObject extends GenericChannelObject{
    protected int priority=3;
    protected int importance=3;



    public BroadcastChannelObject(Context context, Channel channelInfo) {
        super(context,channelInfo);

    }

    @Override
    public int getChannelType() {
        return 3;
    }





}
