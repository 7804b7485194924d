/*
 * Holds a payment request as five strings: paid-for user id, amount, comments, email id and
 * gateway provider. getGateway_provider and getGatewayprovider, with their setters, read and write
 * the same field, so a value set under one name is returned under the other.
 */
package com.drarobex.notes.paymentgateway;

public class PaymentInfoPojo {
	public String getEmailid() {
		return emailid;
	}

	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}

	/**
	 * Stays "hello" until setPaidforuserid is called.
	 */
	String paidforuserid = "hello";
	String amount;
	String comments;
	String emailid;
	String gateway_provider;
	
	public String getGateway_provider() {
		return gateway_provider;
	}

	public void setGateway_provider(String gateway_provider) {
		this.gateway_provider = gateway_provider;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Alias of getGateway_provider.
	 */
	public String getGatewayprovider() {
		return gateway_provider;
	}

	public void setGatewayprovider(String gateway_provider) {
		this.gateway_provider = gateway_provider;
	}

	public String getPaidforuserid() {
		return paidforuserid;
	}

	public void setPaidforuserid(String paidforuserid) {
		this.paidforuserid = paidforuserid;
	}
	
	@Override
	public String toString() {
		// Lists all five fields, comma-separated, inside brackets.
		return "PaymentInfoPojo [paidforuserid=" + paidforuserid
				+ ","+"amount=" + amount + "," +"gatewayprovider=" + gateway_provider +","+ "comments="
				+ comments + "," + "emailid=" + emailid + "]";
	}
}
