package com.inet.xportal.module.web.model;

import net.sf.json.JSONObject;

/**
 * Stand-in for the host's payment transaction record; detail holds the submitted JSON and payeer
 * the payer's fields.
 */
public class PaymentTransaction {
	private String uuid;
	private String transactionId;
	private String firmCode;
	private String paymentMethod;
	private double amount;
	private String currencyCode;
	private long paidTime;
	private JSONObject detail;
	private JSONObject payeer;
	private String codeID;
	private String responseID;
	private String responseText;
	private String callbackUrl;
	private String actionService;
	private String actionAppname;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getFirmCode() {
		return firmCode;
	}

	public void setFirmCode(String firmCode) {
		this.firmCode = firmCode;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public long getPaidTime() {
		return paidTime;
	}

	public void setPaidTime(long paidTime) {
		this.paidTime = paidTime;
	}

	public JSONObject getDetail() {
		return detail;
	}

	public void setDetail(JSONObject detail) {
		this.detail = detail;
	}

	public JSONObject getPayeer() {
		return payeer;
	}

	public void setPayeer(JSONObject payeer) {
		this.payeer = payeer;
	}

	public String getCodeID() {
		return codeID;
	}

	public void setCodeID(String codeID) {
		this.codeID = codeID;
	}

	public String getResponseID() {
		return responseID;
	}

	public void setResponseID(String responseID) {
		this.responseID = responseID;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getActionService() {
		return actionService;
	}

	public void setActionService(String actionService) {
		this.actionService = actionService;
	}

	public String getActionAppname() {
		return actionAppname;
	}

	public void setActionAppname(String actionAppname) {
		this.actionAppname = actionAppname;
	}
}
