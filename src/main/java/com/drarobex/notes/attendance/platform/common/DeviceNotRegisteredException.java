/*
 * Checked exception that carries only a message string, handed to Exception.
 */
package com.drarobex.notes.attendance.platform.common;

public class DeviceNotRegisteredException extends Exception {
	public DeviceNotRegisteredException(String string) {
		super(string);
	}
}
