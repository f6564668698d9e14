/*
 * Serves the gateway's verify endpoint with the shared load and checksum logic of
 * NapasPayAbstractionService. It passes the verify status through unchanged and lets paymentUpdate
 * save only transactions whose code ID is "00".
 */
package com.api.napas.payment.dataservice;

import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;

import java.util.Map;

import javax.inject.Named;

@Named("cloudnapasverify")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/napasverify", xssLevel = -1, transaction = true, result = "json-xstream")
public class VerifyNapasPayDataservice extends NapasPayAbstractionService {

	@Override
	protected String transactionVerify(String verifyStatus, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> parameterMap) {
		logger.debug("napasverify transactionVerify");
		// Returned unchanged; paymentUpdate only logs it.
		return verifyStatus;
	}

	@Override
	protected boolean isTransactionUpdate(String verifyStatus, PaymentTransaction transaction) {
		// "00" appears only after a checksum match in transactionLoad, so unverified or unloaded
		// transactions are never saved.
		if(transaction == null || !"00".equals(transaction.getCodeID())) {
			return false;
		}
		logger.debug("napasverify isTransactionUpdate");
		return true;
	}
}
