/*
 * Serves the gateway's callback endpoint on top of the shared loading and checksum logic of
 * NapasPayAbstractionService. For a callback it sends the user either to the failure page or to
 * the payment method's configured callback URL tagged with the transaction ID, then hands over to
 * businessCallback. Only transactions whose code ID is "00" are saved.
 */
package com.api.napas.payment.dataservice;

import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

import javax.inject.Named;

import net.sf.json.JSONObject;

@Named("cloudnapascallback")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/napascallback", xssLevel = -1, transaction = true, result = "json-xstream")
public class CallbackNapasPayDataservice extends NapasPayAbstractionService {

	@Override
	protected final Object paymentBuilder(ProcessEngine<?> processEngine, String verifyStatus, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> parameterMap) throws WebOSBOException {
		JSONObject result = new JSONObject();
		// The flag defaults to true when the parameter is absent, so only an explicit false takes
		// the else branch.
		boolean isCallback = XParamUtils.getBoolean("isCallback", parameterMap, true);
		logger.debug("paymentBuilder isCallback {} transaction {}", isCallback, transaction);
		if(isCallback) {
			// No transaction, or no payment method for its firm code and method, sends the user to
			// the failure page and returns an empty JSON object.
			if(transaction == null) {
				this.napasFailCallback(action, parameterMap);
				return result;
			}
			PaymentMethod paymentMethod = this.paymentMethod(transaction);
			if (paymentMethod == null) {
				this.napasFailCallback(action, parameterMap);
				return result;
			}
			String callbackUrl = PaymentUtil.getAttribute(paymentMethod, ProcessEngine.ATTRIBUTE_CALLBACK_URL);
			// Example: a callback attribute of "/shop/return" and transaction ID "T1" give
			// "/shop/return?transaction=T1".
			callbackUrl += "?transaction=" + transaction.getTransactionId();
			transaction.setCallbackUrl(callbackUrl);
			this.businessCallback(processEngine, transaction, action, parameterMap);
		}
		else {
			// A non-callback request does no redirect and instead gets the JSON form of a blank
			// PaymentTransaction.
			result = JSONObject.fromObject(new PaymentTransaction());
		}
		return result;
	}

	@Override
	protected String transactionVerify(String verifyStatus, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> parameterMap) {
		logger.debug("napascallback transactionVerify");
		// The status is passed through unchanged; paymentUpdate only logs this value.
		return verifyStatus;
	}

	@Override
	protected boolean isTransactionUpdate(String verifyStatus, PaymentTransaction transaction) {
		// Only code ID "00" is saved, which transactionLoad sets after a checksum match; the
		// default "99" is rejected.
		if(transaction == null || !"00".equals(transaction.getCodeID())) {
			return false;
		}
		logger.debug("napascallback isTransactionUpdate");
		return true;
	}

}
