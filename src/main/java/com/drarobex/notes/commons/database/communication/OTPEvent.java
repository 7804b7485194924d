/*
 * Immutable event pairing an integer request code with an OTP string, both fixed at construction.
 */
package com.drarobex.notes.commons.database.communication;

public class OTPEvent {
	private int requestCode;
	private String otp;

	public OTPEvent(int requestCode, String otp) {
		this.requestCode = requestCode;
		this.otp = otp;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public String getOtp() {
		return otp;
	}
}
