/*
 * Handles a payment confirmation posted as JSON. transactionLoad finds the stored record by the
 * confirmation's reference id. paymentVerify reduces the body and that record to a status code: 99
 * for an unparsable body, missing config or an error, 01 for an unknown transaction, 97 for a bad
 * signature, 02 for an already completed payment, and otherwise the message's own error code.
 * paymentUpdate stores payer details and the status unless the code is 02 or 97. paymentBuilder
 * returns a signed JSON reply that carries the code. The signature check rebuilds the signed
 * fields from the stored record, the message and the configuration, then compares SHA-256 codes.
 */
package com.api.dvcqg.payment.dataservice;

import com.api.dvcqg.payment.constant.Constants;
import com.api.dvcqg.payment.model.confirm.ConfirmResult;
import com.api.dvcqg.payment.util.SecureCode;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;

import java.util.Date;
import java.util.Map;

import javax.inject.Named;

import org.apache.http.client.utils.DateUtils;
import org.apache.shiro.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@XPortalPageRequest(transaction = true, result = "json-xstream", uri = "cloud/dvcqgpayverify")
@Named("clouddvcqgverify")
@XPortalDataService(description = "Payment Platform service")
public class VerifyDataService extends DVCQGAbstractService {

    @Override
    protected PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        // A missing record is returned as null rather than thrown, so paymentVerify can answer 01.
        ConfirmResult result = this.getConfirmResult(action, params);
        if (null != result) {
            PaymentTransaction transaction = this.transactionBO.loadTransaction(result.getReferenceId());
            if (null == transaction) {
                logger.error("Transaction ID: {} is not found in our record", result.getReferenceId());
            } else {
                logger.info("Transaction found : {}", transaction.getDetail());
            }
            return transaction;
        }
        // An unparsable body gives no transaction; paymentVerify then answers 99 for the same
        // body.
        return null;
    }

    @Override
    protected String paymentVerify(ProcessEngine<?> engine, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        // The first failing check decides the code. Because the signature is checked before the
        // completed state, an unsigned repeat of a finished payment gets 97, not 02.
        try {
            ConfirmResult result = this.getConfirmResult(action, params);
            if (null == result) {
                return "99";
            }
            if (null == transaction) {
                logger.error("Transaction not exists in our record !!!");
                return "01";
            }
            PaymentMethod method = engine.getMethod();
            if (null == method) {
                logger.error("Config of DVQG_PAYMENT not found");
                return "99";
            }
            if (!this.verifySecureCode(transaction, result, method.getAttributes())) {
                logger.error("Secure code: {} does't match with secure code calc in our record", result.getSecureCode());
                return "97";
            }
            // Completion is read from responseText, which paymentUpdate sets to COMPLETED only for
            // code 00.
            if (PaymentStatus.COMPLETED.name().equals(transaction.getResponseText())) {
                logger.warn("Transaction has been completed before");
                return "02";
            }
            // Once every check has passed, the provider's own error code is passed through, and
            // paymentUpdate records anything other than 00 as FAIL.
            return result.getErrorCode();
        } catch (Exception e) {
            logger.error("Error while verify payment information form DVCQG", e);
            return "99";
        }
    }

    @Override
    protected void paymentUpdate(ProcessEngine<?> engine, String transactionCode, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        ConfirmResult result = this.getConfirmResult(action, params);
        logger.debug("Transaction with code verify : {}", transactionCode);
        // "02" means the transaction was already completed and "97" that the message is not
        // signed with our key, so the stored record is left untouched. Any other code, including
        // failures, overwrites the payer attributes and the status.
        if (!"02".equals(transactionCode) && !"97".equals(transactionCode)) {
            PaymentUtil.setAttribute(transaction.getPayeer(), "txnRef", result.getReferenceId());
            PaymentUtil.setAttribute(transaction.getPayeer(), "bankCode", result.getBankCode());
            PaymentUtil.setAttribute(transaction.getPayeer(), "cardNumber", result.getCardNumber());
            PaymentUtil.setAttribute(transaction.getPayeer(), "cardMonth", result.getCardMonth());
            PaymentUtil.setAttribute(transaction.getPayeer(), "cardYear", result.getCardYear());
            PaymentUtil.setAttribute(transaction.getPayeer(), "orderInfo", result.getDescription());
            PaymentUtil.setAttribute(transaction.getPayeer(), "payDate", result.getPaidTime());
            PaymentUtil.setAttribute(transaction.getPayeer(), "transactionNo", result.getTransactionId());
            PaymentUtil.setAttribute(transaction.getPayeer(), "secureHashType", "SHA256");
            PaymentUtil.setAttribute(transaction.getPayeer(), "secureHash", result.getSecureCode());

            // codeID and responseID take the message's error code, while the status follows the
            // verify code. The two match whenever verify reached its last step.
            transaction.setCodeID(result.getErrorCode());
            transaction.setResponseID(result.getErrorCode());
            if ("00".equals(transactionCode)) {
                transaction.setResponseText(PaymentStatus.COMPLETED.name());
            } else {
                transaction.setResponseText(PaymentStatus.FAIL.name());
            }
            // The changes are persisted by the transaction's uuid.
            this.transactionBO.update(transaction.getUuid(), transaction);
        } else {
            logger.warn("Transaction is complete before !");
        }
    }

    /**
     * Signs our own view of the message. Reference id, amount and currency come from the stored
     * record, so a message whose amount differs from ours fails. Message type, error code, time,
     * bank, description and transaction id come from the confirmation, and the merchant id from
     * the configuration. A missing secure code fails at once without hashing.
     */
    private boolean verifySecureCode(PaymentTransaction transaction, ConfirmResult confirmResult, Map<String, String> serviceConf) throws JSONException {
        if (!StringUtils.hasLength(confirmResult.getSecureCode())) {
            return false;
        }
        logger.debug("Verify secureCode");
        JSONObject data = new JSONObject();
        this.processDataSign(data, transaction);
        this.processDataSign(data, confirmResult);
        this.processDataSign(data, serviceConf);

        String secureCode = SecureCode.hashSHA256(data, SecureCode.SIGNATURE_CONFIRM_FORMAT, serviceConf.get(Constants.SERVICE_SECRET_KEY));
        logger.debug("Verify code : {} <> {}", secureCode, confirmResult.getSecureCode());
        logger.debug("Verify code result = {}", secureCode.equals(confirmResult.getSecureCode()));
        // The comparison is exact and case-sensitive, so a code that differs only in letter case
        // fails.
        return secureCode.equals(confirmResult.getSecureCode());
    }

    private void processDataSign(JSONObject data, PaymentTransaction transaction) throws JSONException {
        data.put("MaThamChieu", transaction.getTransactionId());
        // The cast to long truncates any fraction, so an amount of 150000.0 is signed as 150000.
        data.put("SoTien", (long) transaction.getAmount());
        data.put("MaTienTe", transaction.getCurrencyCode());
    }

    private void processDataSign(JSONObject data, ConfirmResult confirmResult) throws JSONException {
        data.put("LoaiBanTin", confirmResult.getTransactionType());
        data.put("MaLoi", confirmResult.getErrorCode());
        data.put("ThoiGianGD", confirmResult.getPaidTime());
        data.put("MaNganHang", confirmResult.getBankCode());
        data.put("ThongTinGiaoDich", confirmResult.getDescription());
        data.put("MaGiaoDich", confirmResult.getTransactionId());
    }

    private void processDataSign(JSONObject data, Map<String, String> serviceConf) throws JSONException {
        data.put("MaDoiTac", serviceConf.get(Constants.SERVICE_MERCHANT_ID));
    }

    @Override
    protected Object paymentBuilder(ProcessEngine<?> engine, String maLoi, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        // The reply carries the verify code as both MaLoi and MoTaLoi, along with the configured
        // merchant id, our reference id and the current time.
        JSONObject payload = new JSONObject();
        PaymentMethod method = engine.getMethod();
        try {
            payload.put("MaLoi", maLoi);
            payload.put("MoTaLoi", maLoi);
            payload.put("MaDoiTac", method.getAttributes().get(Constants.SERVICE_MERCHANT_ID));
            payload.put("MaThamChieu", transaction.getTransactionId());
            // Apache's DateUtils formats this pattern in GMT.
            payload.put("ThoiGianGD", DateUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
            // The auth code is put last, so it signs only the five fields above, using
            // SIGNATURE_RETURN_FORMAT.
            payload.put(Constants.AUTH_CODE, SecureCode.hashSHA256(payload, SecureCode.SIGNATURE_RETURN_FORMAT,
                    method.getAttributes().get(Constants.SERVICE_SECRET_KEY)));
            return payload;
        } catch (Exception e) {
            logger.error("Error while build confirm information: ", e);
            return "{\"MaLoi\":\"99\"}";
        }
    }
}
