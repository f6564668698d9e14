/*
 * Reply to the INIT request: Gson fills the payment URL from UrlThanhToan and the secure code from
 * MaXacThuc, on top of the inherited error fields.
 */
package com.api.dvcqg.payment.model.init;

import com.api.dvcqg.payment.model.DVCQGResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * IntPayResult
 */
public class IntPayResult extends DVCQGResult {

    @SerializedName(value = "UrlThanhToan")
    @Expose
    private String paymentUrl;

    @SerializedName(value = "MaXacThuc")
    @Expose
    private String secureCode;

    private String transactionId;

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Calls getStatus rather than reading the field, so Status is always computed from the error
     * code; the secure code is printed under the label authCode.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("IntPayResult{");
        sb.append("Status='").append(this.getStatus()).append('\'');
        sb.append("ErrorDesc='").append(this.getErrorDesc()).append('\'');
        sb.append("ErrorCode='").append(this.getErrorCode()).append('\'');
        sb.append("paymentUrl='").append(paymentUrl).append('\'');
        sb.append(", authCode='").append(secureCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
