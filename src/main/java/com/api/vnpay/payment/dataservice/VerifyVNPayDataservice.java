/*
 * Answers requests on "cloud/vnpayverify" with a JSON reply carrying VNPay's RspCode and Message
 * fields, using the loading and signature check from VNPayAbstractDataservice. transactionVerify
 * reports an already recorded transaction as in progress or done. isTransactionUpdate records the
 * bank's result on the transaction, which makes the shared paymentUpdate store VNPay's fields and
 * save. paymentBuilder turns the code into the reply and runs the business callback for every code
 * except "00".
 */
package com.api.vnpay.payment.dataservice;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;

import java.util.Map;

import javax.inject.Named;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

@Named("cloudvnpayverify")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/vnpayverify", transaction = true, result = "json-xstream")
public class VerifyVNPayDataservice extends VNPayAbstractDataservice {

    @Override
    protected final Object paymentBuilder(ProcessEngine<?> engine, String code, PaymentTransaction transaction,
            AbstractBaseAction action, Map<String, Object> value) throws WebOSBOException {
        JSONObject json = new JSONObject();
        boolean isCallback = true;
        // "00" is the only code that skips businessCallback; every other code, including "97" and
        // the default "99", still runs it.
        switch (code) {
            case "00":
                json.put("RspCode", "00");
                json.put("Message", "Ghi nhận giao dịch thành công");
                isCallback = false;
                break;
            case "01":
                json.put("RspCode", "01");
                json.put("Message", "Không tìm thấy mã đơn hàng");
                break;
            case "02":
                json.put("RspCode", "02");
                json.put("Message", "Yêu cầu đã được xử lý trước đó");
                break;
            case "03":
                json.put("RspCode", "03");
                json.put("Message", "Địa chỉ IP không được phép truy cập (tùy chọn)");
                break;
            case "04":
                json.put("RspCode", "04");
                json.put("Message", "Giao dịch đang xử lý");
                break;
            case "97":
                json.put("RspCode", "97");
                json.put("Message", "Sai chữ ký (checksum không khớp)");
                break;
            default:
                json.put("RspCode", "99");
                json.put("Message", "Lỗi hệ thống");
                break;
        }
        if (isCallback) {
            // call back
            businessCallback(engine, transaction, action, value);
        }
        return json;
    }

    @Override
    protected String transactionVerify(String code, PaymentTransaction transaction) {
        // An already recorded APPROVED text returns "04" (in progress) and COMPLETED returns "02"
        // (already processed), whatever the bank code. For example, a stored COMPLETED with bank
        // code "00" replies "02".
        if (transaction == null) {
            return "01";
        }
        if (StringUtils.hasLength(transaction.getResponseID()) && StringUtils.hasLength(transaction.getResponseText())) {
            if (PaymentStatus.APPROVED.name().equalsIgnoreCase(transaction.getResponseText())) {
                return "04";
            }
            if (PaymentStatus.COMPLETED.name().equalsIgnoreCase(transaction.getResponseText())) {
                return "02";
            }
        }
        return code;
    }

    @Override
    protected boolean isTransactionUpdate(String code, PaymentTransaction transaction) {
        // A return that fails the signature check ("97"), or lacks the signature, the key or the
        // code ("99"), changes nothing.
        if (StringUtils.hasLength(code) && transaction != null && !"97".equals(code) && !"99".equals(code)) {
            // This tests the stored response ID, not the text. Once an earlier update has set the
            // ID to "00" from bankCodes, a repeated return is refused, and only an empty, APPROVED
            // or NOTHING ID may be overwritten.
            if (StringUtils.hasLength(transaction.getResponseID()) && StringUtils.hasLength(transaction.getResponseText())) {
                if (!PaymentStatus.APPROVED.name().equalsIgnoreCase(transaction.getResponseID())
                        && !PaymentStatus.NOTHING.name().equalsIgnoreCase(transaction.getResponseID())) {
                    return false;
                }
            }
            //response result!
            String[] bankResults = bankCodes(code, PaymentStatus.COMPLETED);
            transaction.setResponseID(bankResults[0]);
            transaction.setResponseText(bankResults[1]);
            PaymentUtil.setAttribute(transaction.getPayeer(), "responseCode", transaction.getResponseID());
            return true;
        }
        return false;
    }
}
