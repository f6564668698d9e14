/*
 * Plugs MoMo into the payment engine as the service named MoMo. initiateVerification produces a
 * Result that is APPROVED unless the method has no configuration or the request object is null.
 * postVerification reads requestType from the transaction detail and runs one of two flows. The
 * POS flow charges a customer payment code through POSPayAPI and then confirms the charge; the
 * POS_QR flow only builds a signed payment link. Both flows read settings from the payment
 * method's attributes on each call and turn any exception into a FAIL result.
 */
package com.api.mono.payment;

import com.api.mono.constant.Constants;
import com.api.mono.model.PosPay;
import com.google.gson.Gson;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.mservice.pay.models.MoMoJson;
import com.mservice.pay.models.POSPayResponse;
import com.mservice.pay.models.PayConfirmationResponse;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PaymentService(name = "MoMo")
public class MonoPaymentProcess extends ProcessEngine<MonoPaymentProcess>{
    private final static Logger logger = LoggerFactory.getLogger(MonoPaymentProcess.class);
    /**
     * The eleven setting keys this engine reports through attributes(); AbstractMoMoAPI has a
     * getter for each of them.
     */
    public static List<String> attributes = CollectionUtils.asList(Constants.SERVICE_ENDPOINT, Constants.SERVICE_PARTNER_CODE,
            Constants.SERVICE_VERSION, Constants.SERVICE_PUBLIC_KEY, Constants.SERVICE_ACCESS_KEY, Constants.SERVICE_SECRET_KEY,
            Constants.SERVICE_TARGET, Constants.SERVICE_RETURN_URL, Constants.SERVICE_NOTIFY_URL, Constants.SERVICE_STORE_ID, Constants.SERVICE_STORE_NAME);
    public MonoPaymentProcess(PaymentMethod method, String currencyCode) {
        super(method, currencyCode);
    }

    @Override
    public List<String> attributes() {
        return attributes;
    }

    @Override
    protected Result initiateVerification(String agentId, JSONObject obj) {
        Result result = new Result();
        result.setAgentID(agentId);
        result.setResponseCode(PaymentStatus.APPROVED.name());
        // A missing configuration is checked first, and the null-object check is then skipped. The
        // text therefore stays "MoMo not support in payment system" rather than being replaced.
        if(null == getConfigurationMap()) {
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText("MoMo not support in payment system");
        }
        if(!PaymentStatus.FAIL.name().equals(result.getResponseCode()) && null == obj) {
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText("Invalid data");
        }
        return result;
    }

    @Override
    protected void postVerification(String agentId, Result result, PaymentTransaction transaction) {
        JSONObject object = transaction.getDetail();
        logger.debug("PostVerificationDetail: {}", object);
        // When requestType is absent, the default string ends in a backtick and so equals neither
        // constant. No flow runs, and only the code is set below.
        String requestType = object.getOrDefault(Constants.MOMO_REQUEST_TYPE, Constants.MONO_REQUEST_POS_PAY + "`").toString();
        if(Constants.MONO_REQUEST_POS_PAY.equals(requestType)) {
            postVerificationPosPay(agentId, result, transaction);
        }else if(Constants.MONO_REQUEST_POS_QR_PAY.equals(requestType)) {
            postPosQR(agentId, result, transaction);
        }
        // Runs after either flow, so the result code is the transaction id in every case.
        result.setCode(transaction.getTransactionId());
    }

    private void postVerificationPosPay(String agentId, Result result, PaymentTransaction transaction) {
        // A result that is already FAIL, e.g. from a missing configuration in
        // initiateVerification, ends the flow without contacting MoMo.
        if(result.getResponseCode().equals(PaymentStatus.FAIL.name())) {
            logger.warn("ResponseCode : {}, transaction will terminate", result.getResponseCode());
            return;
        }
        try{
            logger.debug("Start pos pay with data: {} >>> ", transaction.getDetail());
            PosPay posPay = new PosPay(transaction.getDetail());
            logger.debug("MoMo config: {} ", getConfigurationMap());
            // The amount charged is the transaction's, not the detail's amount field; PosPay
            // supplies only the payment code, reference id and description.
            POSPayResponse response = POSPayAPI.getInstance(getConfigurationMap()).posPay(
                    posPay.getPaymentCode(), (long)transaction.getAmount(), posPay.getPartnerRefId(), posPay.getDescription());
            logger.debug("Response pos pay: {} >>> ", response.getStatus());
            // process confirm when paid
            MoMoJson payload = response.getMessage();
            logger.debug("Confirm transaction by message: {}", new Gson().toJson(payload, MoMoJson.class));
            System.out.println("Confirm transaction by message : " + new Gson().toJson(payload, MoMoJson.class));

            // Status 0 from posPay means paid, and the result becomes COMPLETED. posConfirm then
            // sends a capture for MoMo's transid, using the transaction id as partner reference.
            // Any nonzero confirmation status downgrades the result to FAIL with the confirmation
            // message.
            if(0 == response.getStatus().intValue()) {
                result.setResponseCode(PaymentStatus.COMPLETED.name());
                result.setResponseText(response.getMessage().getDescription());
                logger.debug("MoMo paid successfully !!!");
                PayConfirmationResponse payConfirmationResponse = POSPayAPI.getInstance(getConfigurationMap()).posConfirm(
                        payload.getTransid().toString(), "capture", transaction.getTransactionId(),
                        payload.getPhoneNumber(), payload.getDescription());
                System.out.println(">>>>>> Confirmation has status: " + payConfirmationResponse.getStatus());
                if(0 != payConfirmationResponse.getStatus().intValue()) {
                    result.setResponseCode(PaymentStatus.FAIL.name());
                    result.setResponseText(payConfirmationResponse.getMessage());
                }
            }else{
                logger.warn("MoMo pay error: {}", response.getError());
                result.setResponseCode(PaymentStatus.FAIL.name());
                result.setResponseText(response.getMessage().getMessage());
            }
            // The payer gets the customer's phone number from the payload after both the success
            // and the failure branch.
            PaymentUtil.setAttribute(transaction.getPayeer(), "phoneNumber", payload.getPhoneNumber());
        }catch(Exception e){
            logger.error("Error while process MoMo payment", e);
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(e.getMessage());
        }
    }

    /**
     * Makes no call to MoMo; it only sets a callback URL and leaves the response code as it was.
     */
    private void postPosQR(String agentId, Result result, PaymentTransaction transaction) {
        if(result.getResponseCode().equals(PaymentStatus.FAIL.name())) {
            logger.warn("ResponseCode : {}, transaction will terminate", result.getResponseCode());
            return;
        }
        try{
            logger.debug("Start capture momo: {} >>> ", transaction.getDetail());
            logger.debug("MoMo config: {} ", getConfigurationMap());
            String momoEndpoint = getConfigurationMap().get(Constants.SERVICE_ENDPOINT);
            // The store slug joins partner code and store id, e.g. "P1" and "S9" give "P1-S9";
            // without a store id it is "P1-".
            String storeId = String.format("%s-%s", getConfigurationMap().get(Constants.SERVICE_PARTNER_CODE),
                    getConfigurationMap().getOrDefault(Constants.SERVICE_STORE_ID, "").toString());
            long amount = (long)transaction.getAmount();
            String metadata = transaction.getTransactionId();
            String sign = String.format("storeSlug=%s&amount=%s&billId=%s", storeId, amount, metadata);
            // The s parameter is the lowercase hex HMAC-SHA256 of the sign string, keyed with the
            // secret key. For slug P1-S9, amount 50000 and bill TX1, the signed text is
            // storeSlug=P1-S9&amount=50000&billId=TX1 and the link is
            // endpoint/pay/store/P1-S9?a=50000&b=TX1&s=<hex>.
            String link = String.format("%s/pay/store/%s?a=%s&b=%s&s=%s",
                        momoEndpoint, storeId, amount, metadata,
                        new HmacUtils(HmacAlgorithms.HMAC_SHA_256, getConfigurationMap().get(Constants.SERVICE_SECRET_KEY)).hmacHex(sign));
            result.setCallbackUrl(link);
            result.setCode(transaction.getTransactionId());
        }catch(Exception e){
            logger.error("Error while process MoMo payment", e);
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(e.getMessage());
        }
    }

    /**
     * Reads the method's attributes afresh on each call and applies no defaults here. A null map
     * passed on to POSPayAPI.getInstance selects its test defaults.
     */
    private Map<String, String> getConfigurationMap() {
        return this.method.getAttributes();
    }
}
