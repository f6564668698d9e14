/*
 * Base for parsed replies, holding the error code and text that Gson fills from the MaLoi and
 * MoTaLoi keys. Subclasses add the fields of one reply type, and callers read getStatus for a pass
 * or fail word.
 */
package com.api.dvcqg.payment.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class DVCQGResult {

    /**
     * Transaction Status
     */
    private String status;

    @SerializedName(value = "MaLoi")
    @Expose
    private String errorCode;

    @SerializedName(value = "MoTaLoi")
    @Expose
    private String errorDesc;

    /**
     * Recomputes on each call: only "00" gives SUCCESS; any other code, null included, gives FAIL.
     */
    public String getStatus() {
        if ("00".equals(getErrorCode())) {
            status = "SUCCESS";
        } else {
            status = "FAIL";
        }
        return status;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Prints the stored status field, which stays null until getStatus has run.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DVCQGResult{");
        sb.append("status='").append(status).append('\'');
        sb.append(", errorCode='").append(errorCode).append('\'');
        sb.append(", errorDesc='").append(errorDesc).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
