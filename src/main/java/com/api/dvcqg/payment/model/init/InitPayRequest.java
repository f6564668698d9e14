/*
 * Builds the INIT message that opens a payment: getJsonData turns the fields into a JSONObject
 * under Vietnamese keys, and getAuthCodeFormat names the signature format for it. The no-argument
 * constructor keeps field defaults for a PAY request over the WebApp channel in vi-VN and VND, so
 * a caller need set only reference, amount, bill info, time and IP. The full constructor replaces
 * every default with its arguments, nulls included. Lombok's @ToString prints every field,
 * billInfo and the IP address included.
 */
package com.api.dvcqg.payment.model.init;

import com.api.dvcqg.payment.model.DVCQGRequest;
import com.api.dvcqg.payment.util.SecureCode;
import com.inet.base.util.DateUtils;

import java.util.Date;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InitPayRequest
 */
@NoArgsConstructor
@ToString
public class InitPayRequest implements DVCQGRequest {

    private String referenceId;
    /**
     * Whole units in a long, sent as a string: 150000 becomes "150000".
     */
    private long amount;
    private String paymentType = "PAY";
    private String paymentChannel = "WebApp";
    /**
     * Device code goes out as a JSON number, unlike amount.
     */
    private int deviceCode = 1;
    private String language = "vi-VN";
    private String currencyCode = "VND";
    /**
     * PAYMENT as default is sent in MaNganHang, the key ConfirmResult reads back as bankCode.
     */
    private String bankCode = "PAYMENT";
    /**
     * Starts empty, so ThongTinGiaoDich is sent as "" when never set.
     */
    private String orderInfo = "";
    /**
     * Nested as its own JSON object under ThongTinBienLai, not as text.
     */
    private JSONObject billInfo;
    /**
     * Formatted yyyyMMddHHmmss into ThoiGianGD, fourteen digits from year to seconds.
     */
    private Date paidTime;
    private String userIpAddress;
    private String urlCallBack;

    /**
     * Arguments follow field order except urlCallBack, which only setUrlCallBack fills.
     */
    public InitPayRequest(String referenceId, long amount, String paymentType, String paymentChannel, int deviceCode, String language, String currencyCode, String bankCode, String orderInfo, JSONObject billInfo, Date paidTime, String userIpAddress) {
        this.referenceId = referenceId;
        this.amount = amount;
        this.paymentType = paymentType;
        this.paymentChannel = paymentChannel;
        this.deviceCode = deviceCode;
        this.language = language;
        this.currencyCode = currencyCode;
        this.bankCode = bankCode;
        this.orderInfo = orderInfo;
        this.billInfo = billInfo;
        this.paidTime = paidTime;
        this.userIpAddress = userIpAddress;
    }

    @Override
    public JSONObject getJsonData() throws JSONException {
        JSONObject json = new JSONObject();
        json.accumulate("LoaiBanTin", "INIT");
        json.accumulate("MaThamChieu", getReferenceId());
        // Concatenating with "" turns the long into decimal text with no grouping or decimals.
        json.accumulate("SoTien", getAmount() + "");
        json.accumulate("LoaiHinhThanhToan", getPaymentType());
        json.accumulate("MaKenhThanhToan", getPaymentChannel());
        // accumulate on a fresh key stores the value once; a repeated key here would turn it into
        // an array.
        json.accumulate("MaThietBi", getDeviceCode());
        json.accumulate("NgonNgu", getLanguage());
        json.accumulate("MaTienTe", getCurrencyCode());
        json.accumulate("MaNganHang", getBankCode());
        json.accumulate("ThongTinGiaoDich", getOrderInfo());
        json.accumulate("ThongTinBienLai", getBillInfo());
        json.accumulate("ThoiGianGD", DateUtils.format(getPaidTime(), "yyyyMMddHHmmss"));
        json.accumulate("Ip", getUserIpAddress());
        return json;
    }

    /**
     * Pairs this message with its own signature format; GetBillingRequest returns the bill one.
     */
    @Override
    public String getAuthCodeFormat() {
        return SecureCode.SIGNATURE_INIT_FORMAT;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public long getAmount() {
        return amount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPaymentChannel() {
        return paymentChannel;
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    public String getLanguage() {
        return language;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public JSONObject getBillInfo() {
        return billInfo;
    }

    public Date getPaidTime() {
        return paidTime;
    }

    public String getUserIpAddress() {
        return userIpAddress;
    }

    public String getUrlCallBack() {
        return urlCallBack;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPaymentChannel(String paymentChannel) {
        this.paymentChannel = paymentChannel;
    }

    public void setDeviceCode(int deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setBillInfo(JSONObject billInfo) {
        this.billInfo = billInfo;
    }

    public void setPaidTime(Date paidTime) {
        this.paidTime = paidTime;
    }

    public void setUserIpAddress(String userIpAddress) {
        this.userIpAddress = userIpAddress;
    }

    public void setUrlCallBack(String urlCallBack) {
        this.urlCallBack = urlCallBack;
    }
}
