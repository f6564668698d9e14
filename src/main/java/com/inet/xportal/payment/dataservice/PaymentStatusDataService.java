/*
 * Answers a merchant's payment-status check with a JSON result. The request body is parsed into a
 * CheckStatusRequest and then checked in a fixed order: required fields, the merchant's configured
 * firm and secret, the request's secure code, that the referenced transaction exists, and that it
 * belongs to that merchant. The first failing check sets errorCode 1 and a message and stops the
 * later checks. The result carries the transaction's paid time, ids and status only on success,
 * and it is signed with the firm secret whenever that secret was loaded.
 */
package com.inet.xportal.payment.dataservice;

import com.api.dvcqg.payment.util.SecureCode;
import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;
import com.inet.base.util.DateUtils;
import com.inet.xportal.module.web.bo.FirmInformationBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.nosql.web.discovery.DiscoveryMethodDataservice;
import com.inet.xportal.payment.data.CheckStatusRequest;
import com.inet.xportal.payment.data.CheckStatusResult;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.context.WebContext;
import com.inet.xportal.web.data.ViolationDTO;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.ObjectWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;

import java.util.Map;

import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named(value = "cloudpaymentstatus")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/paymentstatus", inherit = true, result = "json-xstream")
public class PaymentStatusDataService extends DiscoveryMethodDataservice {
    private static final Logger log = LoggerFactory.getLogger(PaymentStatusDataService.class);

    /**
     * Builds a CheckStatusResult from the request passed in the params and the stored transaction,
     * and never returns a failure as an exception unless something throws.
     */
    @Override
    protected WebDataService service(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        try {
            // Get data
            int errorCode = 0;
            // errorCode 0 means "still valid". Every later step tests it first, so the first
            // failure's message wins and later steps never dereference a null checkStatus, firm or
            // paymentTransaction.
            String mess = "";
            CheckStatusRequest checkStatus = getCheckStatus(this.action, params);
            if (null == checkStatus) {
                errorCode = 1;
                mess = "Invalid data";
            }

            // validate
            if ((0 == errorCode) && Strings.isNullOrEmpty(checkStatus.getMerchantId())) {
                errorCode = 1;
                mess = "Invalid MerchantId";
            }

            if (0 == errorCode && Strings.isNullOrEmpty(checkStatus.getReferenceId())) {
                // Only a missing ReferenceId also records a field violation on the action; the
                // other failures are reported through the result alone.
                this.action.getViolation().add(new
                        ViolationDTO("ReferenceId", "invalid", 1, "Invalid data"));
                errorCode = 1;
                mess = "Invalid ReferenceId";
            }

            if (0 == errorCode && Strings.isNullOrEmpty(checkStatus.getVersion())) {
                errorCode = 1;
                mess = "Invalid Version";
            }

            if (0 == errorCode && Strings.isNullOrEmpty(checkStatus.getSecureCode())) {
                errorCode = 1;
                mess = "Invalid SecureCode";
            }

            // check firm secret code
            FirmInformation firm = null;
            if (0 == errorCode) {
                // The merchant id in the request is used as the organisation id for the firm
                // lookup; a firm without an organ id or secret counts the same as no firm.
                firm = WebContext.INSTANCE.cache()
                        .getBean(FirmInformationBO.class).loadByOrganId(checkStatus.getMerchantId());
                if (null == firm || Strings.isNullOrEmpty(firm.getOrganId()) || Strings.isNullOrEmpty(firm.getSecret())) {
                    mess = "MerchantId not config";
                    errorCode = 1;
                }
            }

            // firm is non-null here, because errorCode can only still be 0 if the lookup check
            // above passed.
            if (0 == errorCode && !verifySecureCode(checkStatus, firm.getSecret())) {
                errorCode = 1;
                mess = "SecureCode not match";
            }

            // Check belong to firm
            PaymentTransaction paymentTransaction = null;
            if (0 == errorCode) {
                paymentTransaction = WebContext.INSTANCE.cache()
                        .getBean(PaymentTransactionBO.class).loadTransaction(checkStatus.getReferenceId());

                if (null == paymentTransaction) {
                    mess = "ReferenceId not exist";
                    errorCode = 1;
                }
            }

            // The transaction id alone does not authorise the lookup; the transaction's stored
            // detail must name the same merchantId, otherwise one merchant could read another's
            // transaction.
            if (0 == errorCode && !verifyTransactionData(checkStatus.getMerchantId(), paymentTransaction)) {
                logger.warn("ReferenceId: {} not belong merchantId: {}",
                        checkStatus.getReferenceId(), checkStatus.getMerchantId());
                mess = "ReferenceId invalid";
                errorCode = 1;
            }

            // Response
            CheckStatusResult result = new CheckStatusResult();
            result.setErrorCode(errorCode);
            result.setMessage(mess);
            // When the body could not be parsed, checkStatus is null and the merchant id in the
            // response stays null.
            result.setMerchantId(null == checkStatus ? null : checkStatus.getMerchantId());
            if (0 == errorCode) {
                // The paid time is sent as a 14-digit yyyyMMddHHmmss string. The response's
                // ReferenceId is the transaction's transactionId, and its TransactionId is the
                // stored uuid.
                result.setPaidTime(DateUtils.format(paymentTransaction.getPaidTime(), "yyyyMMddHHmmss"));
                result.setReferenceId(paymentTransaction.getTransactionId());
                result.setTransactionId(paymentTransaction.getUuid());
            }
            if (0 == errorCode) {
                // A transaction whose responseText is exactly "COMPLETED" reports COMPLETED; any
                // other transaction reports its raw responseID, such as a gateway code.
                String status = PaymentStatus.COMPLETED.name().equals(paymentTransaction.getResponseText())
                        ? PaymentStatus.COMPLETED.name() : paymentTransaction.getResponseID();
                result.setResponseCode(status);
            }
            // The response is signed whenever a firm with a secret was found, even when a later
            // check failed. The signature covers the response code set above.
            if (null != firm && !Strings.isNullOrEmpty(firm.getSecret())) {
                // String.format writes unset fields as "null". For example, a failed ownership
                // check yields "1|M1|null|null|null|null|ReferenceId invalid|" followed by the
                // secret, so the merchant must hash the same literal text.
                result.setSecureCode(SecureCode.hashSHA256(
                        String.format("%s|%s|%s|%s|%s|%s|%s|%s",
                                result.getErrorCode(),
                                result.getMerchantId(),
                                result.getReferenceId(),
                                result.getTransactionId(),
                                result.getResponseCode(),
                                result.getPaidTime(),
                                result.getMessage(),
                                firm.getSecret())));
            }
            return new ObjectWebDataservice(result);
        } catch (Exception e) {
            logger.error("Error while check payment status");
            throw new WebOSBOException("Error while check status: " + e.getMessage());
        }
    }

    /**
     * The check passes only if the stored detail JSON has a merchantId key whose string value
     * equals the requested merchant id exactly.
     */
    private boolean verifyTransactionData(String merchantId, PaymentTransaction paymentTransaction) {
        log.debug("Verify detail: {}", paymentTransaction.getDetail());
        return paymentTransaction.getDetail().has("merchantId")
                && merchantId.equals(paymentTransaction.getDetail().getString("merchantId"));
    }

    /**
     * Recomputes the expected code with SecureCode.hashSHA256 from MerchantId, Version and
     * ReferenceId in that pipe-joined order plus the firm secret. The request's SecureCode must
     * match it as an exact, case-sensitive string.
     */
    private boolean verifySecureCode(CheckStatusRequest checkStatus, String secret) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("MerchantId", checkStatus.getMerchantId());
        jsonObject.put("Version", checkStatus.getVersion());
        jsonObject.put("ReferenceId", checkStatus.getReferenceId());
        String hashSecureCode = SecureCode.hashSHA256(jsonObject, "MerchantId|Version|ReferenceId", secret);
        return checkStatus.getSecureCode().equals(hashSecureCode);
    }

    /**
     * The raw JSON is kept in the request attribute "_json_check_status", so a second call in the
     * same request reuses that text instead of calling getRequestBody again. A body that Gson
     * cannot parse is logged and returned as null, which service reports as "Invalid data".
     */
    protected CheckStatusRequest getCheckStatus(AbstractBaseAction action, Map<String, Object> params) {
        String jsonRaw = "";
        if (null != action.getHttpServletRequest().getAttribute("_json_check_status")) {
            jsonRaw = (String) action.getHttpServletRequest().getAttribute("_json_check_status");
        }
        try {
            if (Strings.isNullOrEmpty(jsonRaw)) {
                jsonRaw = action.getRequestBody();
            }
            log.debug("Check status request : {}", jsonRaw);
            action.getHttpServletRequest().setAttribute("_json_check_status", jsonRaw);
            return new GsonBuilder().create().fromJson(jsonRaw, CheckStatusRequest.class);
        } catch (Exception e) {
            log.error("Error while get information", e);
            return null;
        }
    }

}
