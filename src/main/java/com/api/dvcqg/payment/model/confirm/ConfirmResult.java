/*
 * Holds the fields of a confirm message, among them amount, bank, card, token and secure code,
 * each filled by Gson from the Vietnamese key in its @SerializedName. It does not extend
 * DVCQGResult, so it has no getStatus and no error text. Callers test errorCode themselves and can
 * get its description from ErrorDetail.renderMoTaLoi. Setters let the object be built or changed
 * by hand as well.
 */
package com.api.dvcqg.payment.model.confirm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.NoArgsConstructor;

/**
 * ConfirmResult
 */
@NoArgsConstructor
public class ConfirmResult {

    /**
     * LoaiBanTin names the message type, the same key the requests fill with INIT or GET_BILL.
     */
    @SerializedName(value = "LoaiBanTin")
    @Expose
    private String transactionType;

    /**
     * Kept raw; nothing in this class turns it into SUCCESS or FAIL as DVCQGResult.getStatus does.
     */
    @SerializedName(value = "MaLoi")
    @Expose
    private String errorCode;

    @SerializedName(value = "MaDoiTac")
    @Expose
    private String merchantId;

    /**
     * MaThamChieu is the key InitPayRequest and GetBillingRequest send, so this value can be
     * matched against the reference sent there.
     */
    @SerializedName(value = "MaThamChieu")
    @Expose
    private String referenceId;

    /**
     * A double holds the amount, so whole amounts are read exactly, for example 16777217.
     */
    @SerializedName(value = "SoTien")
    @Expose
    private double amount;

    /**
     * MaTienTe matches the currency key that InitPayRequest sends, VND by default there.
     */
    @SerializedName(value = "MaTienTe")
    @Expose
    private String currencyCode;

    @SerializedName(value = "MaGiaoDich")
    @Expose
    private String transactionId;

    @SerializedName(value = "MaNganHang")
    @Expose
    private String bankCode;

    /**
     * ThoiGianGD is kept as raw text, not parsed; the requests write this key with the
     * yyyyMMddHHmmss pattern.
     */
    @SerializedName(value = "ThoiGianGD")
    @Expose
    private String paidTime;

    @SerializedName(value = "ThongTinGiaoDich")
    @Expose
    private String description;

    @SerializedName(value = "Token")
    @Expose
    private String token;

    /**
     * Card fields are strings, so leading zeros survive, such as month "03" or a number that
     * begins with 0.
     */
    @SerializedName(value = "SoThe")
    @Expose
    private String cardNumber;

    @SerializedName(value = "ThangThe")
    @Expose
    private String cardMonth;

    @SerializedName(value = "NamThe")
    @Expose
    private String cardYear;

    /**
     * MaXacThuc is also the key IntPayResult reads into its secureCode.
     */
    @SerializedName(value = "MaXacThuc")
    @Expose
    private String secureCode;

    public String getTransactionType() {
        return transactionType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    /**
     * Returns 0.0 when the message had no SoTien key, since a double field defaults to zero.
     */
    public double getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getPaidTime() {
        return paidTime;
    }

    public String getDescription() {
        return description;
    }

    public String getToken() {
        return token;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardMonth() {
        return cardMonth;
    }

    public String getCardYear() {
        return cardYear;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setPaidTime(String paidTime) {
        this.paidTime = paidTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardMonth(String cardMonth) {
        this.cardMonth = cardMonth;
    }

    public void setCardYear(String cardYear) {
        this.cardYear = cardYear;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    /**
     * amount is joined as a double, so 150000 prints as 150000.0.
     */
    @Override
    public String toString() {
        // Leaves out the token, the card number, its month and year and the secure code.
        return "ConfirmResult(transactionType=" + this.getTransactionType() + ", errorCode=" + this.getErrorCode() + ", merchantId=" + this.getMerchantId() + ", referenceId=" + this.getReferenceId() + ", amount=" + this.getAmount() + ", currencyCode=" + this.getCurrencyCode() + ", transactionId=" + this.getTransactionId() + ", bankCode=" + this.getBankCode() + ", paidTime=" + this.getPaidTime() + ", description=" + this.getDescription() + ")";
    }
}
