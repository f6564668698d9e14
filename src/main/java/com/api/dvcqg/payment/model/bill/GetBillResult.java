/*
 * Reply to a bill request: besides the inherited error code, text and status, Gson fills
 * urlDownload from the UrlBienLai key.
 */
package com.api.dvcqg.payment.model.bill;

import com.api.dvcqg.payment.model.DVCQGResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Get Bill Result
 */
public class GetBillResult extends DVCQGResult {

    @SerializedName(value = "UrlBienLai")
    @Expose
    private String urlDownload;

    public String getUrlDownload() {
        return urlDownload;
    }

    public void setUrlDownload(String urlDownload) {
        this.urlDownload = urlDownload;
    }
}
