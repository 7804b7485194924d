/*
 * Event holder carrying either a list of ExtraDetails or a clear flag, each set by its matching
 * constructor. The no-argument form leaves the list null and the flag false.
 */
package com.drarobex.notes.commons.communication;

import com.drarobex.notes.commons.database.model.ExtraDetails;

import java.util.List;

public class WelcomeImageEvent {
    public boolean clearRequested = false;
    public List<ExtraDetails> extraDetails;

    public WelcomeImageEvent() {
    }

    public WelcomeImageEvent(List<ExtraDetails> extraDetails) {
        this.extraDetails = extraDetails;
    }

    public WelcomeImageEvent(boolean clearRequested) {
        this.clearRequested = clearRequested;
    }
}
