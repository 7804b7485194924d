/*
 * Immutable event holding an integer fetch id and a variable number of string items, both fixed at
 * construction.
 */
package com.drarobex.notes.commons.database.communication;

public class ServerFetchEvent {
	private int fetchId;
	private String[] items;

	/**
	 * Called with no items, the array is empty rather than null; passing an explicit array stores
	 * that same array.
	 */
	public ServerFetchEvent(int fetchId, String... items) {
		this.fetchId = fetchId;
		this.items = items;
	}

	public int getFetchId() {
		return fetchId;
	}

	public String[] getItems() {
		return items;
	}
}
