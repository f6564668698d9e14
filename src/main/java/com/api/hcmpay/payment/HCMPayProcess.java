/*
 * Builds the HCMPay payment redirect URL for an order, as the HCMPAY payment service.
 * initiateVerification puts the partner code, access key and nine checksum fields into a map,
 * taking order id, amount, order info and IP from the JSON data and the rest from the payment
 * method's attributes. At the same time it concatenates the nine fields into a checksum string.
 * The query string from PaymentUtil.hashFields plus the checksum are appended to the method's
 * endpoint, and the result's text carries that URL, or a message with FAIL.
 */
package com.api.hcmpay.payment;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.util.XParamUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.shiro.util.CollectionUtils;

@PaymentService(name = "HCMPAY")
public class HCMPayProcess extends ProcessEngine<HCMPayProcess> {

    public HCMPayProcess(PaymentMethod method, String currencyCode) {
        super(method, currencyCode);
    }

    @Override
    public List<String> attributes() {
        // Configurable attributes for this method: every attribute initiateVerification reads.
        return CollectionUtils.asList(
            ATTRIBUTE_VERSION,
            ATTRIBUTE_RETURN_URL,
            ATTRIBUTE_NOTIFI_URL,
            ATTRIBUTE_PARTNER_CODE, ATTRIBUTE_ACCESS_KEY,
            ATTRIBUTE_ORDER_TYPE, ATTRIBUTE_REQUEST_CODE, URL_ENDPOINT);
    }

    /**
     * Tạo URL thanh toán
     *
     * @param agent id của đại lý
     * @param data  data khởi tạo URL thanh toán
     *              key = amount : số tiền GD
     * @return kết quả sau khi tạo URL
     */
    @Override
    protected Result initiateVerification(String agent, JSONObject data) {
        Result resp = new Result();
        resp.setAgentID(agent);
        // Every later step reads attributes from this.method, so without a method the call fails
        // at once with FAIL.
        if (method == null) {
            resp.setResponseCode(PaymentStatus.FAIL.name());
            resp.setResponseText("Token is empty!");
            return resp;
        }
        // NOTHING stays the code on success too; the caller takes the redirect URL from the
        // response text, and only a failure sets FAIL.
        resp.setResponseCode(PaymentStatus.NOTHING.name());
        try {

            // 1. Phần tham số gửi đi
            Map<String, String> requestData = new HashMap<>();

            // partnerCode & accessKey
            requestData.put(ATTRIBUTE_PARTNER_CODE, PaymentUtil.getAttribute(this.method, ATTRIBUTE_PARTNER_CODE));
            logger.debug("key {}: value {}", ATTRIBUTE_PARTNER_CODE, requestData.get(ATTRIBUTE_PARTNER_CODE));
            // The partner code and access key go into the request map but are not appended to
            // hashBuilder, so the checksum does not include them.
            requestData.put(ATTRIBUTE_ACCESS_KEY, PaymentUtil.getAttribute(this.method, ATTRIBUTE_ACCESS_KEY));
            logger.debug("key {}: value {}", ATTRIBUTE_ACCESS_KEY, requestData.get(ATTRIBUTE_ACCESS_KEY));
            // 2. Chuỗi dữ liệu tạo checksum
            StringBuilder hashBuilder = new StringBuilder();

            // From here each value is appended to hashBuilder right after it is put, with no
            // separator. The order version, orderId, amount, orderInfo, orderType, requestCode,
            // returnUrl, notifiUrl, ipAddress fixes the checksum, so reordering these steps
            // changes it.
            requestData.put(ATTRIBUTE_VERSION, PaymentUtil.getAttribute(this.method, ATTRIBUTE_VERSION));
            logger.debug("key {}: value {}", ATTRIBUTE_VERSION, requestData.get(ATTRIBUTE_VERSION));
            hashBuilder.append(requestData.get(ATTRIBUTE_VERSION));
            // The order id, its info and the payer's IP come from the order, the rest from the method.
            requestData.put(ATTRIBUTE_ORDER_ID, paymentTxId(data));
            logger.debug("key {}: value {}", ATTRIBUTE_ORDER_ID, requestData.get(ATTRIBUTE_ORDER_ID));
            hashBuilder.append(requestData.get(ATTRIBUTE_ORDER_ID));

            // The amount is read exactly from a number of any JSON type; a missing one is read as 0.
            BigDecimal amount = new BigDecimal(XParamUtils.getString(getValue(data, ATTRIBUTE_AMOUNT, 0)));
            // A zero or negative amount is not put into requestData; only a positive one is.
            if(amount != null && amount.floatValue()>0){
                // Rounded half up to a whole number, for example 150000.6 becomes "150001".
                requestData.put(ATTRIBUTE_AMOUNT, amount.setScale(0, RoundingMode.HALF_UP).toPlainString());
            }

            logger.debug("key {}: value {}", ATTRIBUTE_AMOUNT, requestData.get(ATTRIBUTE_AMOUNT));
            hashBuilder.append(requestData.get(ATTRIBUTE_AMOUNT));

            // The order info is read with "" passed as the default; an empty value adds nothing to
            // the checksum string.
            requestData.put(ATTRIBUTE_ORDER_INFO, XParamUtils.getString(ATTRIBUTE_ORDER_INFO, data, ""));
            logger.debug("key {}: value {}", ATTRIBUTE_ORDER_INFO, requestData.get(ATTRIBUTE_ORDER_INFO));
            hashBuilder.append(requestData.get(ATTRIBUTE_ORDER_INFO));
            requestData.put(ATTRIBUTE_ORDER_TYPE, PaymentUtil.getAttribute(this.method, ATTRIBUTE_ORDER_TYPE));
            logger.debug("key {}: value {}", ATTRIBUTE_ORDER_TYPE, requestData.get(ATTRIBUTE_ORDER_TYPE));
            hashBuilder.append(requestData.get(ATTRIBUTE_ORDER_TYPE));
            requestData.put(ATTRIBUTE_REQUEST_CODE, PaymentUtil.getAttribute(this.method, ATTRIBUTE_REQUEST_CODE));
            logger.debug("key {}: value {}", ATTRIBUTE_REQUEST_CODE, requestData.get(ATTRIBUTE_REQUEST_CODE));
            hashBuilder.append(requestData.get(ATTRIBUTE_REQUEST_CODE));

            requestData.put(ATTRIBUTE_RETURN_URL, PaymentUtil.getAttribute(this.method, ATTRIBUTE_RETURN_URL));
            logger.debug("key {}: value {}", ATTRIBUTE_RETURN_URL, requestData.get(ATTRIBUTE_RETURN_URL));
            hashBuilder.append(requestData.get(ATTRIBUTE_RETURN_URL));
            requestData.put(ATTRIBUTE_NOTIFI_URL, PaymentUtil.getAttribute(this.method, ATTRIBUTE_NOTIFI_URL));
            logger.debug("key {}: value {}", ATTRIBUTE_NOTIFI_URL, requestData.get(ATTRIBUTE_NOTIFI_URL));
            hashBuilder.append(requestData.get(ATTRIBUTE_NOTIFI_URL));

            requestData.put(ATTRIBUTE_IP_ADDRESS, remoteAddress(data));
            logger.debug("key {}: value {}", ATTRIBUTE_IP_ADDRESS, requestData.get(ATTRIBUTE_IP_ADDRESS));
            hashBuilder.append(requestData.get(ATTRIBUTE_IP_ADDRESS));

            //create checksum
            String[] hash = PaymentUtil.hashFields(requestData);
            // The checksum covers only hashBuilder's concatenation, not the map, so a value put
            // into requestData without a matching append is not covered by it.
            String checksum = PaymentUtil.sha256(hashBuilder.toString());
            logger.debug("hashBuilder {} has checksum is {}", hashBuilder.toString(), checksum);
            // 3. Phần build RedirectUrl
            String queryUrl = hash[1];
            queryUrl += "&checksum=" + checksum;

            String redirectUrl = PaymentUtil.getAttribute(this.method, URL_ENDPOINT) + "?" + queryUrl;
            logger.debug("URL redirect : {}", redirectUrl);
            resp.setResponseText(redirectUrl);
        } catch (Throwable ne) {
            logger.error("Payment error: {}", ne);
            // Any throwable, such as a NumberFormatException from an amount that is not a number,
            // ends with FAIL and its message as the response text instead of a URL.
            resp.setResponseCode(PaymentStatus.FAIL.name());
            resp.setResponseText(ne.getMessage());
        }
        return resp;
    }

    /**
     * This engine works through initiateVerification; excution returns null whatever its
     * arguments.
     */
    @Override
    public Result excution(String agent, ECheck check, Customer customer, String transactionId, BigDecimal total) {
        return null;
    }

    /**
     * Each name is both the key read from the payment method's attributes through
     * PaymentUtil.getAttribute or from the order data, and the key used in requestData passed to
     * hashFields. Renaming one therefore changes both the lookup and the request map.
     */
    final public static String ATTRIBUTE_VERSION = "version";
    final public static String ATTRIBUTE_PARTNER_CODE = "partnerCode";
    final public static String ATTRIBUTE_ACCESS_KEY = "accessKey";
    final public static String ATTRIBUTE_RETURN_URL  = "returnUrl";
    final public static String ATTRIBUTE_NOTIFI_URL  ="notifiUrl";
    final public static String ATTRIBUTE_IP_ADDRESS ="ipAddress";
    final public static String ATTRIBUTE_CHECKSUM = "checksum";
    final public static String ATTRIBUTE_AMOUNT = "amount";
    final public static String ATTRIBUTE_ORDER_ID = "orderId";
    final public static String ATTRIBUTE_ORDER_INFO = "orderInfo";
    final public static String ATTRIBUTE_ORDER_TYPE = "orderType";
    final public static String ATTRIBUTE_REQUEST_CODE = "requestCode";

}
