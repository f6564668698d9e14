/*
 * Answers requests on "cloud/vnpaycallback" with a JSON reply carrying VNPay's RspCode and Message
 * fields. Loading and the signature check come from VNPayAbstractDataservice, whose paymentVerify
 * calls transactionVerify here only after the signature matches. paymentBuilder maps the resulting
 * code into the reply, attaches the transaction, runs the business callback and can redirect.
 * isTransactionUpdate returns false in every case, so the shared paymentUpdate saves nothing from
 * this endpoint.
 */
package com.api.vnpay.payment.dataservice;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

import javax.inject.Named;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

@Named("cloudvnpaycallback")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/vnpaycallback", transaction = true, result = "json-xstream")
public class CallbackVNPayDataservice extends VNPayAbstractDataservice {

    @Override
    protected final Object paymentBuilder(ProcessEngine<?> engine, String code, PaymentTransaction transaction,
            AbstractBaseAction action, Map<String, Object> value) throws WebOSBOException {
        JSONObject json = new JSONObject();
        // An empty transaction stands in for a missing one, so both the JSON conversion and
        // businessCallback receive an object.
        if (transaction == null) {
            transaction = new PaymentTransaction();
        }
        json.put("verifyData", JSONObject.fromObject(transaction));
        // Both "00" and "02" are reported as success "00"; "01", "97", "03" and "04" pass through
        // unchanged. Any other code, such as a bank failure like "24", becomes "99".
        switch (code) {
            case "00":
            case "02":
                json.put("RspCode", "00");
                json.put("Message", "Ghi nhận giao dịch thành công");
                break;
            case "01":
                json.put("RspCode", "01");
                json.put("Message", "Không tìm thấy mã đơn hàng");
                break;
            case "97":
                json.put("RspCode", "97");
                json.put("Message", "Sai chữ ký (checksum không khớp)");
                break;
            case "03":
                json.put("RspCode", "03");
                json.put("Message", "Địa chỉ IP không được phép truy cập (tùy chọn)");
                break;
            case "04":
                json.put("RspCode", "04");
                json.put("Message", "Yêu cầu đã được xử lý trước đó");
                break;
            default:
                json.put("RspCode", "99");
                json.put("Message", "Lỗi hệ thống");
                break;
        }
        // call back
        Object callbackResult = businessCallback(engine, transaction, action, value);
        logger.debug("callback service value : {}", callbackResult);
        // Only a non-empty String from the business callback triggers a redirect; any other type
        // or null leaves the JSON reply as the result.
        if (callbackResult != null && callbackResult instanceof String) {
            String redirectUrl = XParamUtils.getString(callbackResult);
            logger.debug("Redirect to url : {}", redirectUrl);
            if (StringUtils.hasLength(redirectUrl)) {
                action.setRedirectToSavedRequest(true);
                action.setRedirectPage(redirectUrl);
            }
        }
        return json;
    }

    @Override
    protected String transactionVerify(String code, PaymentTransaction transaction) {
        System.out.println(">>> CallbackVNPayDataservice>transactionVerify: " + transaction);
        if (transaction == null) {
            return "01";
        }
        if (StringUtils.hasLength(transaction.getResponseID()) && StringUtils.hasLength(transaction.getResponseText())) {
            if (PaymentStatus.APPROVED.name().equalsIgnoreCase(transaction.getResponseText())) {
                return code;
            }
            return "04";
        }
        return code;
    }

    @Override
    protected boolean isTransactionUpdate(String code, PaymentTransaction transaction) {
        if (StringUtils.hasLength(code) && transaction != null) {
        }
        return false;
    }
}
