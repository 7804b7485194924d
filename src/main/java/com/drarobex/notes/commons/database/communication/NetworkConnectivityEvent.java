/*
 * Immutable event carrying one integer connectivity state, set at construction and read through
 * its single getter.
 */
package com.drarobex.notes.commons.database.communication;

public class NetworkConnectivityEvent {
	private int connectivityState;

	public NetworkConnectivityEvent(int connectivityState) {
		this.connectivityState = connectivityState;
	}

	public int getConnectivityState() {
		return connectivityState;
	}
}
