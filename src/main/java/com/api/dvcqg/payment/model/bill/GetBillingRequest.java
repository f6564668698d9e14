/*
 * Builds the GET_BILL message that asks for a bill by reference and transaction time. The two
 * values are fixed at construction or set later, and getJsonData reads them only when called.
 * getAuthCodeFormat names the signature format for this message type.
 */
package com.api.dvcqg.payment.model.bill;

import com.api.dvcqg.payment.model.DVCQGRequest;
import com.api.dvcqg.payment.util.SecureCode;
import com.inet.base.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetBillingRequest
 */
public class GetBillingRequest implements DVCQGRequest {

    private String referenceId;
    private Date transactionDate;

    public GetBillingRequest(String referenceId, Date transactionDate) {
        this.referenceId = referenceId;
        this.transactionDate = transactionDate;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    @Override
    public JSONObject getJsonData() throws JSONException {
        JSONObject json = new JSONObject();
        // Each key is new on a fresh object, so accumulate stores a single value, not an array.
        json.accumulate("LoaiBanTin", "GET_BILL");
        json.accumulate("MaThamChieu", getReferenceId());
        // The time becomes fourteen digits, year first down to seconds, as the yyyyMMddHHmmss
        // pattern gives.
        json.accumulate("ThoiGianGD", DateUtils.format(getTransactionDate(), "yyyyMMddHHmmss"));
        return json;
    }

    @Override
    public String getAuthCodeFormat() {
        return SecureCode.SIGNATURE_BILL_FORMAT;
    }
}
