/*
 * Client for MoMo's POS endpoints, built on the MoMo SDK processors. Each call builds a fresh SDK
 * Environment from the configuration for its own path, then passes the request fields together
 * with the credentials and settings inherited from AbstractMoMoAPI. MonoPaymentProcess uses posPay
 * to charge a payment code and posConfirm to settle the result.
 */
package com.api.mono.payment;

import com.mservice.allinone.models.CaptureMoMoResponse;
import com.mservice.allinone.processor.allinone.CaptureMoMo;
import com.mservice.pay.models.POSPayResponse;
import com.mservice.pay.models.PayConfirmationResponse;
import com.mservice.pay.models.TransactionQueryResponse;
import com.mservice.pay.processor.notallinone.POSPay;
import com.mservice.pay.processor.notallinone.PayConfirmation;
import com.mservice.pay.processor.notallinone.TransactionQuery;
import com.mservice.shared.constants.Parameter;
import com.mservice.shared.utils.LogUtils;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POSPayAPI extends AbstractMoMoAPI {
    private final static Logger logger = LoggerFactory.getLogger(POSPayAPI.class);
    /**
     * Paths that createEnvironment appends directly to the configured endpoint.
     */
    public final static String URL_POS_PAY = "/pay/pos";
    public final static String URL_QUERY_STATUS = "/pay/query-status";
    public final static String URL_REFUND = "/pay/refund";
    public final static String URL_CONFIRM = "/pay/confirm";

    public POSPayAPI(Map<String, String> map) {
        super(map);
    }

    public static POSPayAPI getInstance(Map<String, String> map) {
        // LogUtils.init runs on every getInstance call, before the instance is built.
        LogUtils.init();
        // Built for the configuration given, so each payment method uses its own partner keys
        // and endpoint, and a changed configuration takes effect at once.
        return new POSPayAPI(map);
    }

    public POSPayResponse posPay(String paymentCode, long amount, String partnerRefId, String description) throws Exception {
        logger.info("paymentCode: {}", paymentCode);
        logger.info("partnerRefId: {}", partnerRefId);
        logger.info("amount: {}", amount);
        logger.info("description: {}", description);
        logger.info("PublicKey: {}", getPublicKey());
        // Sends the store id and name, the public key, the parsed version (2.0 when unset) and the
        // SDK's APP_PAY_TYPE along with the charge details.
        return POSPay.process(createEnvironment(URL_POS_PAY), partnerRefId, amount, getStoreId(), getStoreName(), getPublicKey(), description, paymentCode, getVersion(), Parameter.APP_PAY_TYPE);
    }

    public CaptureMoMoResponse captureMoMo(long amount, String partnerRefId, String description) throws Exception{
        // Uses an empty path, so the request goes to the endpoint itself. It sends a random UUID
        // as request id and the amount as decimal text, e.g. 50000 becomes "50000".
        return CaptureMoMo.process(createEnvironment(""), partnerRefId, UUID.randomUUID().toString(), Long.toString(amount), description, getReturnURL(), getNotifyURL(), "");
    }

    public PayConfirmationResponse posConfirm(String transId, String requestType, String partnerRefId, String phoneNumber, String description) throws Exception {
        // Each confirmation gets a new request id, so two calls for the same transaction go out
        // with distinct request ids.
        return PayConfirmation.process(createEnvironment(URL_CONFIRM), partnerRefId, requestType, createRequestID(), transId, phoneNumber, description);
    }

    public TransactionQueryResponse checkStatus(String partnerRefId, String requestType) throws Exception{
        return TransactionQuery.process(createEnvironment(URL_QUERY_STATUS), partnerRefId, createRequestID(), getPublicKey(), requestType, getVersion());
    }

    private String createRequestID() {
        return UUID.randomUUID().toString();
    }
}
