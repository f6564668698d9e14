/*
 * Common base for the DVCQG data services. It holds the injected transaction store and a static
 * Gson instance. getConfirmResult parses the confirmation JSON body into a ConfirmResult.
 */
package com.api.dvcqg.payment.dataservice;

import com.api.dvcqg.payment.model.confirm.ConfirmResult;
import com.api.inet.payment.dataservice.PaymentAbstractDataservice;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.web.action.AbstractBaseAction;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DVCQGAbstractService extends PaymentAbstractDataservice {
    private static final Logger log = LoggerFactory.getLogger(DVCQGAbstractService.class);
    @Inject
    protected PaymentTransactionBO transactionBO;

    public static Gson gson;

    static {
        gson = new Gson();
    }

    protected ConfirmResult getConfirmResult(AbstractBaseAction action, Map<String, Object> params) {
        String requestBody = "";
        // The body is cached in the request attribute _json_verify. The first call reads it, and
        // later calls in the same request reuse that text instead of reading the body again.
        if (null != action.getHttpServletRequest().getAttribute("_json_verify")) {
            requestBody = (String) action.getHttpServletRequest().getAttribute("_json_verify");
        }
        try {
            if (Strings.isNullOrEmpty(requestBody)) {
                requestBody = action.getRequestBody();
            }
            log.debug("Confirm result : {}", requestBody);
            action.getHttpServletRequest().setAttribute("_json_verify", requestBody);
            // A fresh default Gson is built here; the static gson field is not used.
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(requestBody, ConfirmResult.class);
        } catch (Exception e) {
            log.error("Error while get information", e);
            return null;
        }
    }
}
