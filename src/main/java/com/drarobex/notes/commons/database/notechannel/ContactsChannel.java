package com.drarobex.notes.commons.database.notechannel;

/**
 * A channel as the contacts list needs it: id, name and its subscribers as a comma list.
 */
public class ContactsChannel {

    public String channelId;
    public String name;
    public String subscriberIds;

    public ContactsChannel(String channelId, String name, String subscriberIds) {
        this.channelId = channelId;
        this.name = name;
        this.subscriberIds = subscriberIds;
    }
}
