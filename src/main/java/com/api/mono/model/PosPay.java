/*
 * Wraps a request JSON object and reads each field from it on every call, so later changes to the
 * object are seen. validate requires a non-empty referenceId and orderInfo and an amount string
 * that parses to a positive number.
 */
package com.api.mono.model;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

public class PosPay {
    private JSONObject params;

    public PosPay(JSONObject params) {
        this.params = params;
    }

    /**
     * Code presented by the customer that identifies their MoMo account.
     */
    public String getPaymentCode() {
        return params.getString("paymentCode");
    }

    public long getAmount() {
        // Parses the string form, so "1500" gives 1500, while "15.5" or "abc" throws
        // NumberFormatException, which can escape validate instead of yielding false.
        return Long.parseLong(params.getString("amount"));
    }

    public String getPartnerRefId() {
        return params.getString("referenceId");
    }

    public String getDescription() {
        return params.getString("orderInfo");
    }

    public String getRequestType() {
        return params.getString("requestType");
    }

    public boolean validate() {
        return StringUtils.hasLength(getPartnerRefId()) &&
                StringUtils.hasLength(getDescription()) &&
                getAmount() > 0;
    }

}
