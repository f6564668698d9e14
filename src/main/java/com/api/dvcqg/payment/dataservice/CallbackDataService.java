/*
 * Handles the return from payment for a single stored transaction, through two hooks overridden
 * from the base service. transactionLoad takes the transaction id from the "data" parameter and
 * loads the record. If the id or the record is missing, it adds a violation and throws.
 * paymentBuilder then picks where to redirect. A transaction with its own callback URL goes back
 * there. Otherwise the bill is fetched through the process engine and the browser is sent to its
 * download URL.
 */
package com.api.dvcqg.payment.dataservice;

import com.api.dvcqg.payment.DVCQGPaymentProcess;
import com.api.dvcqg.payment.constant.Constants;
import com.api.dvcqg.payment.model.bill.GetBillResult;
import com.api.dvcqg.payment.model.bill.GetBillingRequest;
import com.google.checkout.sdk.util.Base64Coder;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.data.ViolationDTO;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XPortalPageRequest(transaction = true, result = "json-xstream", uri = "cloud/dvcqgpaymentcalback")
@Named("clouddvcqgpaymentcallback")
@XPortalDataService(description = "Payment Platform service")
public class CallbackDataService extends DVCQGAbstractService {
    private static final Logger logger = LoggerFactory.getLogger(CallbackDataService.class);
    @Inject
    private PaymentTransactionBO transactionBO;

    @Override
    protected PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> paramsMap) throws WebOSBOException {
        logger.debug("Param DVCQG callback: {}", paramsMap);
        String transactionID = XParamUtils.getString("data", paramsMap);
        logger.debug("Load TranId: {}", transactionID);
        // A missing or empty id stops before any lookup, and the violation tells the caller which
        // parameter was bad.
        if (!StringUtils.hasLength(transactionID)) {
            action.getViolation().add(new ViolationDTO("data", "Invalid", 1, "InvalidArgument"));
            throw new WebOSBOException("Bad request !!");
        }
        PaymentTransaction transaction = this.transactionBO.loadTransaction(transactionID);
        if (null == transaction) {
            action.getViolation().add(new ViolationDTO("Transaction", "Not_Exist", 1, "Transaction not exists !"));
            throw new WebOSBOException("Bad request !!");
        }
        logger.debug("Transaction found: {}", transaction);
        return transaction;
    }

    @Override
    protected Object paymentBuilder(ProcessEngine<?> engine, String transactionCode, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        // A transaction that carries its own callback URL is redirected there, with its
        // transaction id and uuid as parameters, and the bill lookup is skipped.
        if (StringUtils.hasLength(transaction.getCallbackUrl())) {
            logger.debug("businessCallback {}", transaction.getCallbackUrl());
            action.setRedirectToSavedRequest(true);
            action.addRedirectParam("transaction", transaction.getTransactionId());
            action.addRedirectParam("actionService", transaction.getUuid());
            action.setRedirectPage(transaction.getCallbackUrl());
            return transaction.getResponseID();
        }
        // The cast requires the engine for this method to be a DVCQGPaymentProcess; any other
        // engine throws ClassCastException here, outside the try block.
        DVCQGPaymentProcess process = (DVCQGPaymentProcess) engine;
        try {
            // The bill is requested by transaction id, with the paid time converted to a Date as
            // epoch milliseconds.
            GetBillResult result = process.getBilling(new GetBillingRequest(transaction.getTransactionId(), new Date(transaction.getPaidTime())));
            action.setRedirectToSavedRequest(true);
            logger.info("System will display bill with url: {}", result.getUrlDownload());
            String url = null != result ? Base64Coder.encode(result.getUrlDownload()) : "";
            // The redirect is set only when the Base64-encoded download URL is non-empty. It is
            // set to the raw download URL, not the encoded form.
            if (StringUtils.hasLength(url)) {
                String forward = engine.getMethod().getAttributes().get(Constants.SERVICE_URL_VIEW_BILL) + "?forward=" + url;
                logger.info("Bill detail url: {}", forward);
                action.setRedirectPage(result.getUrlDownload());
            }
            return result;
        } catch (Exception e) {
            logger.error("Error while get bill: ", e);
            return transaction.getResponseID();
        }
    }
}
