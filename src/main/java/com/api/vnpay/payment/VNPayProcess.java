/*
 * Builds the signed redirect that sends a payer to the VNPay payment page. The redirect is
 * assembled from the payment method's configured attributes and the values in the request JSON.
 * initiateVerification collects the outgoing fields into one map and signs it through
 * PaymentUtil.hashFields and an MD5 over the merchant key. It then returns the endpoint and the
 * query string inside a Result, whose response text is the full URL. postVerification copies the
 * stored transaction ID into the result code, and excution does no work.
 */
package com.api.vnpay.payment;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.util.XParamUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;

@PaymentService(name = "VNPAY")
public class VNPayProcess extends ProcessEngine<VNPayProcess> {

    /**
     * These field names are shared with the VNPay data services, which read the reference, order
     * info and signature fields back from VNPay's return values.
     */
    public static final String ATTRIBUTE_TRANSACTION_REF = "vnp_TxnRef";

    public static final String ATTRIBUTE_ORDER_INFO = "vnp_OrderInfo";

    public static final String ATTRIBUTE_RETURN_URL = "vnp_ReturnUrl";

    public static final String ATTRIBUTE_LOCALE = "vnp_Locale";

    public static final String ATTRIBUTE_CURRCODE = "vnp_CurrCode";

    public static final String ATTRIBUTE_VERSION = "vnp_Version";

    /**
     * This key is written into the caller's params only; it is never placed in the signed field
     * map.
     */
    public static final String ATTRIBUTE_IP_ADDRESS = "ipAddr";

    public static final String ATTRIBUTE_VERIFY_SERVICE = "vnp_VerifyService";

    public static final String ATTRIBUTE_SECURE_HASH_TYPE = "vnp_SecureHashType";

    public static final String ATTRIBUTE_SECURE_HASH = "vnp_SecureHash";

    public VNPayProcess(PaymentMethod method, String currencyCode) {
        super(method, currencyCode);
    }

    @Override
    public List<String> attributes() {
        // Keys a payment method may configure; initiateVerification reads the endpoint, version,
        // locale, currency and return URL, while the verify service key is listed but not read in
        // this class.
        return CollectionUtils.asList(URL_ENDPOINT, ATTRIBUTE_VERSION, ATTRIBUTE_LOCALE, ATTRIBUTE_CURRCODE, ATTRIBUTE_RETURN_URL, ATTRIBUTE_VERIFY_SERVICE);
    }

    @Override
    protected Result initiateVerification(final String agentId, final JSONObject params) {
        Result result = new Result();
        result.setAgentID(agentId);
        // Without a payment method there is no merchant ID or key to sign with, so the request
        // fails before any field is built.
        if (method == null) {
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText("Token is empty!");
            return result;
        }
        result.setResponseCode(PaymentStatus.APPROVED.name());

        try {
            // The reference is also written back into the caller's params, which are shared with
            // the caller, while the signed map receives it even when it is empty.
            String txnRef = paymentTxId(params);
            if (StringUtils.hasLength(txnRef)) {
                params.put(ATTRIBUTE_TRANSACTION_REF, txnRef);
            }
            logger.debug(ATTRIBUTE_TRANSACTION_REF + " : {}", txnRef);
            String ipAddress = remoteAddress(params);
            if (StringUtils.hasLength(ipAddress)) {
                params.put(ATTRIBUTE_IP_ADDRESS, ipAddress);
            }
            // Everything put into this map before hashFields is both signed and sent in the query,
            // so a field added after the hash would reach VNPay unsigned.
            Map<String, Object> vnpParams = new HashMap<>();
            vnpParams.put("vnp_Version", PaymentUtil.getAttribute(method, ATTRIBUTE_VERSION));
            logger.debug("vnp_Version : {}", vnpParams.get("vnp_Version"));
            vnpParams.put("vnp_Command", "pay");
            logger.debug("vnp_Command : {}", vnpParams.get("vnp_Command"));
            vnpParams.put("vnp_TmnCode", method.getMerchantId());
            logger.debug("vnp_TmnCode : {}", vnpParams.get("vnp_TmnCode"));
            vnpParams.put("vnp_Locale", PaymentUtil.getAttribute(method, ATTRIBUTE_LOCALE));
            logger.debug("vnp_Locale : {}", vnpParams.get("vnp_Locale"));
            vnpParams.put("vnp_CurrCode", PaymentUtil.getAttribute(method, ATTRIBUTE_CURRCODE));
            logger.debug("vnp_CurrCode : {}", vnpParams.get("vnp_CurrCode"));
            vnpParams.put(ATTRIBUTE_TRANSACTION_REF, txnRef);
            logger.debug(ATTRIBUTE_TRANSACTION_REF + " : {}", vnpParams.get(ATTRIBUTE_TRANSACTION_REF));
            Object orderInfo = params.get("orderInfo");
            if (orderInfo != null) {
                vnpParams.put(ATTRIBUTE_ORDER_INFO, XParamUtils.getString(orderInfo));
            }
            logger.debug("vnp_OrderInfo : {}", vnpParams.get("vnp_OrderInfo"));
            vnpParams.put("vnp_OrderType", "billpayment");
            logger.debug("vnp_OrderType : {}", vnpParams.get("vnp_OrderType"));
            // VNPay expects the amount multiplied by 100; a positive amount is re-read from
            // "amount" as a double, so 150000.5 becomes "15000050". Any other value is scaled
            // directly, so 0 becomes "0".
            float paymentAmount = paymentAmount(params);
            if (paymentAmount > 0) {
                BigDecimal amount = BigDecimal.valueOf(params.getDouble("amount"));
                if (amount.floatValue() > 0f) {
                    vnpParams.put("vnp_Amount", "" + Math.round(amount.doubleValue() * 100));
                    params.put("amount", amount.doubleValue());
                }
            } else {
                vnpParams.put("vnp_Amount", "" + Math.round(paymentAmount * 100));
            }
            logger.debug("vnp_Amount : {}", vnpParams.get("vnp_Amount"));
            vnpParams.put(ATTRIBUTE_RETURN_URL, PaymentUtil.getAttribute(method, ATTRIBUTE_RETURN_URL));
            logger.debug(ATTRIBUTE_RETURN_URL + " : {}", vnpParams.get(ATTRIBUTE_RETURN_URL));
            vnpParams.put("vnp_IpAddr", (String) params.get("userIpAddress"));
            logger.debug("vnp_IpAddr : {}", vnpParams.get("vnp_IpAddr"));
            // This is the server's current time in the JVM default time zone, written as year,
            // month, day, hour, minute and second with no separators.
            vnpParams.put("vnp_CreateDate", new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(new Date()));
            logger.debug("vnp_CreateDate : {}", vnpParams.get("vnp_CreateDate"));
            // sign the sorted fields with the merchant key
            String[] hashed = PaymentUtil.hashFields(vnpParams);
            // The hash covers the merchant key followed by hashed[0], while hashed[1] becomes the
            // query. The type and hash are appended after signing, which is why paymentVerify
            // strips both before recomputing.
            String secureHash = PaymentUtil.md5(method.getMerchantKey() + hashed[0]);
            String query = hashed[1];
            query += "&vnp_SecureHashType=MD5";
            query += "&vnp_SecureHash=" + secureHash;
            // prepare the request
            result.setCallbackUrl(PaymentUtil.getAttribute(method, URL_ENDPOINT));
            result.setCallbackParams(query);
            String redirectUrl = result.getCallbackUrl() + "?" + result.getCallbackParams();
            logger.debug("URL redirect : {}", redirectUrl);
            result.setResponseText(redirectUrl);
        } catch (Throwable e) {
            logger.error("Payment error: {}", e);
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(e.getMessage());
        }
        return result;
    }

    @Override
    protected void postVerification(String agentId, Result result, PaymentTransaction transaction) {
        // The result code carries the stored transaction's ID once a transaction exists.
        result.setCode(transaction.getTransactionId());
    }

    @Override
    public Result excution(String agentId, ECheck check, Customer customer, String description, BigDecimal amount) {
        return null;
    }
}
