/*
 * Takes a payment submission whose details come entirely from the JSON request body and runs it
 * through the payment engine resolved by the parent class. The parsed body is cached on the HTTP
 * request, so method lookup and submission share one JSONObject. Before execution the body is
 * filled with defaults: transaction id, amount, currency, method, firm code and client IP. After
 * an accepted response the matching stored transaction is updated and the user is redirected to
 * the engine's callback URL. If the engine returns no callback URL, the user is redirected to a
 * status view instead.
 */
package com.inet.xportal.payment.dataservice;

import com.google.common.base.Strings;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.nosql.web.model.SiteDataModel;
import com.inet.xportal.nosql.web.model.SubFirmProfile;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.ObjectWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;
import com.inet.xportal.web.util.XParamUtils;
import com.inet.xportal.xdb.query.impl.QueryImpl;
import com.inet.xportal.xdb.query.impl.UpdateImpl;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

/**
 * <pre>
 * Trường payment method được rút ra từ chính nội dung body.
 *    - Nếu không tồn tại trường payment method trong body, lấy từ tham số request.
 * </pre>
 *
 */
@Named(value = "cloudpaymentsubmit")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/paymentsubmit", inherit = true, result = "json-xstream")
public class PaymentSubmitDataService extends MerchantServiceAbstraction {

    /**
     * Updates the stored transaction record after an accepted engine response.
     */
    @Inject
    private PaymentTransactionBO txBO;

    /**
     * Fills only missing keys, so body values win over request params. For example, a body without
     * amount and no amount param gets 0.0, and a missing currencyCode becomes "VND".
     */
    @Override
    protected void amountBuiler(JSONObject body, AbstractBaseAction action, Map<String, Object> params) {
        if (!body.has("amount")) {
            body.put("amount", XParamUtils.getFloat("amount", params, 0f));
        }

        if (!body.has("currencyCode")) {
            body.put("currencyCode", XParamUtils.getString("currencyCode", params, "VND"));
        }
    }

    @Override
    protected void paymentRequestCommit(SiteDataModel siteDataModel, SubFirmProfile firms,
        JSONObject body, AbstractBaseAction action, Map<String, Object> params) {

    }

    /**
     * <pre>
     * Get JSON detail from body request.
     *  - body must be JSON format all.
     * </pre>
     *
     * @exception WebOSBOException JSON is not validate.
     */
    protected final JSONObject detailBuilder(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        // The parsed body is cached under "__payment_detail", so getMethod and service both see
        // the same mutable object and the body is parsed once. An empty body yields an empty
        // JSONObject, and a non-JSON body throws WebOSBOException.
        Object obj = action.getHttpServletRequest().getAttribute("__payment_detail");
        if (obj == null) {
            // body must be JSON format all
            try {
                String strJson = action.getRequestBody();
                if (StringUtils.hasLength(strJson)) {
                    obj = JSONObject.fromObject(strJson);
                }
                else {
                    obj = new JSONObject();
                }
            } catch (Throwable e) {
                logger.error("Detail payment is not validate as body JSON format.", e);
                throw new WebOSBOException(e);
            }
            action.getHttpServletRequest().setAttribute("__payment_detail", obj);
        }
        return (JSONObject) obj;
    }

    @Override
    protected String getMethod(AbstractBaseAction action, Map<String, Object> params) {
        // An empty body is rejected here, so a submission with no JSON details fails before any
        // method is looked up.
        JSONObject obj = detailBuilder(action, params);
        if (obj == null || obj.isEmpty()) {
            logger.error("Detail payment is not validate as body JSON format.");
            throw new WebOSBOException("Detail payment is not found.");
        }

        String methodId = "";
        // lấy method từ body, nếu không có thì lấy từ tham số request
        if (obj.has("method")) {
            // A method named in the body takes precedence over the "method" request parameter.
            methodId = obj.getString("method");
        }
        else {
            methodId = XParamUtils.getString("method", params);
        }
        return methodId;
    }

    /**
     * No fallback method is created: reaching this hook always fails the submission with
     * WebOSBOException.
     */
    @Override
    protected PaymentMethod initiateMethod(String methodId, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        logger.error("Payment method must be provided.");
        throw new WebOSBOException("Payment method is not found.");
    }

    @Override
    protected final WebDataService service(ProcessEngine<?> paymentEngine,
        AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
        JSONObject body = detailBuilder(action, params);
        logger.debug("detailBuilder : {}", body);

        // A missing or empty transaction id is taken from referenceId if the body has one;
        // otherwise a random UUID is used, so the engine always receives an id.
        if (!body.has("transaction") || Strings.isNullOrEmpty(body.getString("transaction"))) {
            body.put("transaction", body.has("referenceId") ? body.getString("referenceId") : UUID.randomUUID().toString());
        }
        amountBuiler(body, action, params);
        // Method and firm code always come from the resolved engine and overwrite any values sent
        // in the body.
        body.put("method", paymentEngine.getMethod().getMethod());
        body.put("methodFirmCode", paymentEngine.getMethod().getFirmCode());

        // The client IP is only filled from the servlet's remote address when the caller did not
        // supply one.
        if (!body.has("userIpAddress")) {
            body.put("userIpAddress", action.getHttpServletRequest().getRemoteAddr());
        }

        logger.debug("Begin submit data with to engine : {}", paymentEngine.getClass());
        logger.debug("Begin submit data with method : {}", paymentEngine.getMethod());
        Result resultTx = paymentEngine.excution(paymentEngine.getMethod().getFirmCode(), body);
        logger.debug("Service excution: {}", resultTx);

        // Only responses whose code is in ProcessEngine.okCodes update the stored transaction or
        // redirect to the callback. For those, the stored record whose transactionId equals the
        // engine's returned code gets responseID and, if present, responseText.
        if (ProcessEngine.okCodes.contains(resultTx.getResponseCode())) {
            if (StringUtils.hasLength(resultTx.getCode())) {
                QueryImpl query = (QueryImpl) new QueryImpl().field("transactionId").equal(resultTx.getCode());
                UpdateImpl update = (UpdateImpl) new UpdateImpl().
                    set("responseID", resultTx.getResponseCode());
                if (StringUtils.hasLength(resultTx.getResponseText())) {
                    update.set("responseText", resultTx.getResponseText());
                }

                txBO.update(update, query);
            }

            // Passing redirect=false keeps the JSON result instead of redirecting. The query
            // string is appended as is: callback "/return" with params "id=7" becomes
            // "/return?id=7".
            if (StringUtils.hasLength(resultTx.getCallbackUrl())
                && XParamUtils.getBoolean("redirect", params, true)) {
                // merge params to destination url
                String merge = resultTx.getCallbackUrl();
                if (StringUtils.hasLength(resultTx.getCallbackParams())) {
                    merge = merge + "?" + resultTx.getCallbackParams();
                }

                action.setRedirectPage(merge);
                action.setRedirectToSavedRequest(false);
            }
        }

        // Without a callback URL, whether or not the response was accepted, the engine maps the
        // response code to a view; an empty view leaves the redirect unset.
        if (!StringUtils.hasLength(resultTx.getCallbackUrl())) {
            String bindingView = paymentEngine.statusCallback(resultTx.getResponseCode());
            if (StringUtils.hasLength(bindingView)) {
                action.setRedirectPage(bindingView);
                action.setRedirectToSavedRequest(false);
            }
        }

        return new ObjectWebDataservice(resultTx);
    }
}
