/*
 * Mutable bean carrying the twelve fields of a MoMo POS notification, from partner and store
 * identifiers through amount, status, message, response time and signature. It can be filled field
 * by field through the setters after the no-argument constructor, or all at once through the
 * annotated constructor. toString renders every field, accessKey and signature included, under a
 * NotifyRequest label.
 */
package com.api.mono.model;

import java.beans.ConstructorProperties;

public class PosNotifyResult {
    private String partnerCode;
    private String accessKey;
    /**
     * Amount, status and responseTime are boxed, so each may be null when absent, and toString
     * then prints "null" for it.
     */
    private Long amount;
    private String partnerRefId;
    private String partnerTransId;
    private String transType;
    private String momoTransId;
    private Integer status;
    private String message;
    private Long responseTime;
    private String storeId;
    private String signature;

    /**
     * Builds one line in field declaration order, e.g. NotifyRequest : { partnerCode :
     * P1,accessKey : null,... }, and appends the closing brace only after signature.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("");
        sb.append("NotifyRequest : { partnerCode : " + partnerCode);
        sb.append(",accessKey : " + accessKey);
        sb.append(",amount : " + amount);
        sb.append(",partnerRefId : " + partnerRefId);
        sb.append(",partnerTransId : " + partnerTransId);
        sb.append(",transType : " + transType);
        sb.append(",momoTransId : " + momoTransId);
        sb.append(",status : " + status);
        sb.append(",message : " + message);
        sb.append(",responseTime : " + responseTime);
        sb.append(",storeId : " + storeId);
        sb.append(",signature : " + signature + " }");
        return sb.toString();
    }

    public String getPartnerCode() {
        return this.partnerCode;
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public Long getAmount() {
        return this.amount;
    }

    public String getPartnerRefId() {
        return this.partnerRefId;
    }

    public String getPartnerTransId() {
        return this.partnerTransId;
    }

    public String getTransType() {
        return this.transType;
    }

    public String getMomoTransId() {
        return this.momoTransId;
    }

    public Integer getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public Long getResponseTime() {
        return this.responseTime;
    }

    public String getStoreId() {
        return this.storeId;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setPartnerRefId(String partnerRefId) {
        this.partnerRefId = partnerRefId;
    }

    public void setPartnerTransId(String partnerTransId) {
        this.partnerTransId = partnerTransId;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setMomoTransId(String momoTransId) {
        this.momoTransId = momoTransId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }


    /**
     * Empty constructor for tools that create the object first and then call the setters; every
     * field starts null.
     */
    public PosNotifyResult() {
    }


    @ConstructorProperties({"partnerCode", "accessKey", "amount", "partnerRefId", "partnerTransId", "transType", "momoTransId", "status", "message", "responseTime", "storeId", "signature"})
    public PosNotifyResult(String partnerCode, String accessKey, Long amount, String partnerRefId, String partnerTransId, String transType, String momoTransId, Integer status, String message, Long responseTime, String storeId, String signature) {
        this.partnerCode = partnerCode;
        this.accessKey = accessKey;
        this.amount = amount;
        this.partnerRefId = partnerRefId;
        this.partnerTransId = partnerTransId;
        this.transType = transType;
        this.momoTransId = momoTransId;
        this.status = status;
        this.message = message;
        this.responseTime = responseTime;
        this.storeId = storeId;
        this.signature = signature;
    }
}
