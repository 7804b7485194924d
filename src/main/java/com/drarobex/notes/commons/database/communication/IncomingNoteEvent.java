package com.drarobex.notes.commons.database.communication;

/**
 * Posted when new notes have been stored from the server, so that open note lists reload. The
 * payload is the text the poster sends (a note id, or the count of notes stored when a batch
 * arrives); source names the posting class.
 */
public class IncomingNoteEvent {
	private String payload;
	private int count;
	private String source;

	public IncomingNoteEvent(String payload, int count, String source) {
		this.payload = payload;
		this.count = count;
		this.source = source;
	}

	public String getPayload() {
		return payload;
	}

	/**
	 * The same text as getPayload.
	 */
	public String getNoteId() {
		return payload;
	}
}
