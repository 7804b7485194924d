package com.drarobex.notes.commons.database.notechannel;

import com.drarobex.notes.commons.database.model.Channel;

/**
 * Implemented by objects tied to one channel, which getChannel returns.
 */
public interface NoteChannelInterface {

    /**
     * returns the object of the linked channel.
     */
    Channel getChannel();

}
