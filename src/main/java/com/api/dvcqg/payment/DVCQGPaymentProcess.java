/*
 * Starts a payment with the DVCQG service and fetches its bills. initiateVerification turns the
 * request parameters into an InitPayRequest and hands it to send with the init path attribute. It
 * parses the JSON reply with Gson and maps it onto a Result: APPROVED with the payment URL as
 * callback, or FAIL with a text for the error code or the exception message. getBilling takes the
 * same route with the bill path, but it returns the parsed reply as is and lets exceptions
 * through.
 */
package com.api.dvcqg.payment;

import com.api.dvcqg.payment.builder.RequestBuilder;
import com.api.dvcqg.payment.constant.Constants;
import com.api.dvcqg.payment.constant.PaymentStatusCode;
import com.api.dvcqg.payment.model.DVCQGRequest;
import com.api.dvcqg.payment.model.bill.GetBillResult;
import com.api.dvcqg.payment.model.bill.GetBillingRequest;
import com.api.dvcqg.payment.model.init.InitPayRequest;
import com.api.dvcqg.payment.model.init.IntPayResult;
import com.google.gson.Gson;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.util.HttpClientUtils;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.shiro.util.CollectionUtils;

/**
 * Payment engine of the national public service portal (DVCQG), registered under the name "DVCQG".
 * INIT returns the URL where the payer pays; GET_BILL returns the receipt of a paid transaction.
 */
@PaymentService(name = "DVCQG")
public class DVCQGPaymentProcess extends ProcessEngine<DVCQGPaymentProcess> {

    /**
     * send later reads this PaymentMethod, as method, for the endpoint, the paths, the timeouts
     * and the request payload.
     */
    public DVCQGPaymentProcess(PaymentMethod method, String currencyCode) {
        super(method, currencyCode);
    }

    @Override
    public List<String> attributes() {
        // Declares the attribute keys of this method's configuration. Of these, send reads the
        // endpoint, the path its caller names and the two timeouts directly.
        return CollectionUtils.asList(Constants.SERVICE_ENDPOINT, Constants.SERVICE_MERCHANT_ID, Constants.SERVICE_URL_VIEW_BILL,
                Constants.SERVICE_VERSION, Constants.SERVICE_SECRET_KEY, Constants.SERVICE_ENVIRONMENT, Constants.SERVICE_INIT,
                Constants.SERVICE_GETBILL, Constants.SERVICE_REPORT, Constants.SERVICE_URL_CALLBACK, Constants.HTTP_CONNECTION_TIMEOUT,
                Constants.HTTP_RETRY, Constants.HTTP_READ_TIMEOUT, Constants.HTTP_MAX_CONNECTION);
    }

    @Override
    protected Result initiateVerification(String agentId, JSONObject params) {
        Result result = new Result();
        result.setAgentID(agentId);
        try {
            // The reference sent to the service is our transaction id, which its confirm and bill
            // calls name again.
            InitPayRequest request = new InitPayRequest();
            request.setReferenceId(paymentTxId(params));
            // The cast drops any fraction, so 150000.0 goes out as 150000 and 12.5 would go out as
            // 12.
            request.setAmount((long) paymentAmount(params));
            request.setCurrencyCode(getCurrency(params));
            request.setOrderInfo(XParamUtils.getString(getValue(params, "orderInfo", ""), ""));
            // The paid time is the moment of this call, not a value taken from the request.
            request.setPaidTime(new Date());
            request.setUserIpAddress(remoteAddress(params));
            // A null or empty reply body parses to null, so the status check below throws and the
            // catch turns that into FAIL.
            IntPayResult payResult = new Gson().fromJson(send(request, Constants.SERVICE_INIT), IntPayResult.class);
            logger.debug("DVCQG init result: {}", payResult);
            // Comparing from the constant's side sends a missing status to the FAIL branch instead
            // of throwing.
            if (Constants.STATUS_SUCCESS.equals(payResult.getStatus())) {
                result.setResponseCode(PaymentStatus.APPROVED.name());
                result.setCallbackUrl(payResult.getPaymentUrl());
            } else {
                result.setResponseCode(PaymentStatus.FAIL.name());
                result.setResponseText(PaymentStatusCode.getProcessText(payResult.getErrorCode()));
            }
        } catch (Exception e) {
            // Network, parse and configuration errors all end here as FAIL with the exception
            // message. The caller never sees the exception.
            logger.error("DVCQG init error", e);
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(e.getMessage());
        }
        return result;
    }

    /**
     * Unlike initiateVerification, no status is checked here, and any failure of send or of
     * parsing propagates to the caller.
     */
    public GetBillResult getBilling(GetBillingRequest request) throws Exception {
        return new Gson().fromJson(send(request, Constants.SERVICE_GETBILL), GetBillResult.class);
    }

    /**
     * Signs the request with the method's secret and POSTs it as JSON to the endpoint plus the path
     * stored under the given attribute.
     */
    private String send(DVCQGRequest request, String pathAttribute) throws Exception {
        String payload = RequestBuilder.withConfig(method.getAttributes()).withRequest(request).getStringPayload();
        // The full URL is the endpoint with the path appended, so an endpoint ending in /dvcqg and
        // an init path of /init give one ending in /dvcqg/init.
        HttpPost post = new HttpPost(PaymentUtil.getAttribute(method, Constants.SERVICE_ENDPOINT) + PaymentUtil.getAttribute(method, pathAttribute));
        // Both timeouts are in milliseconds and default to 30000 when the attribute is absent. A
        // value that is present but not an integer makes parseInt throw.
        post.setConfig(RequestConfig.custom()
                .setConnectTimeout(Integer.parseInt(method.getAttributes().getOrDefault(Constants.HTTP_CONNECTION_TIMEOUT, "30000")))
                .setSocketTimeout(Integer.parseInt(method.getAttributes().getOrDefault(Constants.HTTP_READ_TIMEOUT, "30000"))).build());
        post.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
        // A new client is built and closed for each call, and the body is read inside the try
        // before closing. The HTTP status is not checked, so any body is handed to the caller's
        // parser.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            return HttpClientUtils.read2String(client.execute(post).getEntity());
        }
    }
}
