/*
 * Holds a single connection state integer, set once at construction.
 */
package com.drarobex.notes.communication;

public class WebSocketConnectionEvent {

	private int state;

	public WebSocketConnectionEvent(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
