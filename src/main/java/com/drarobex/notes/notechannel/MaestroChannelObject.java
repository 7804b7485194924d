/*
 * Channel whose getChannelType always reports 4, so the Channel record built by getChannel carries
 * type 4; all other behavior is the generic channel's.
 */
package com.drarobex.notes.notechannel;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Channel;

public class MaestroChannelObject extends GenericChannelObject
{
    @Override
    public int getChannelType()
    {
        return 4;
    }

    protected int initialType = 4;
    protected int initialCommType = 4;

    public MaestroChannelObject(final Context context, final Channel channel)
    {
        super(context, channel);
    }


}
