/*
 * Removes a firm's registration of the engine's payment method. The record is looked up by firm
 * code and the method name of the engine's configured method. If none exists, a violation is
 * recorded and the request fails. Otherwise the record is removed by uuid and returned, which also
 * feeds the system log.
 */
package com.inet.xportal.payment.admservice;

import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.dataservice.MerchantServiceAbstraction;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.data.ViolationDTO;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.ObjectWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.sf.json.JSONObject;

/**
 * Payment service </br>
 */
@Named("paymentfirmunregister")
@XPortalDataService(roles = { "$sub_admin" }, systemLog = true, description = "Payment service")
@XPortalPageRequest(uri = "payment/firmunregister", transaction = true, inherit = true, result = "json-xstream")
public class FirmPaymentUnregisterDataservice extends MerchantServiceAbstraction {

	@Inject
	private PaymentMethodBO paymentBO;

	@Override
	protected WebDataService service(final ProcessEngine<?> engine, final AbstractBaseAction action,
			final Map<String, Object> params) throws WebOSBOException {
		// look up the registration to remove
		final PaymentMethod findPayment = paymentBO.loadByMethod(getFirmCode(action, params), engine.getMethod().getMethod());
		if (findPayment == null) {
			logger.error("Payment method {} is not registered", engine.getMethod().getMethod());
			// The violation is added before throwing so the caller receives the reason code with
			// the failure.
			action.getViolation().add(new ViolationDTO("PAYMENT_METHOD", "PAYMENT_METHOD", 1, "PAYMENT_METHOD_NOT_REGISTERED"));
			throw new WebOSBOException("Bad request!");
		}
		// Removal goes by the stored uuid, so only the record found above is deleted.
		paymentBO.remove(findPayment.getUuid());
		return new ObjectWebDataservice(findPayment);
	}

	@Override
	protected JSONObject systemLogBuilder(Object object) {
		// The system log gets the removed record as JSON, or the parent's entry when it is null.
		return object != null ? JSONObject.fromObject(object) : super.systemLogBuilder(object);
	}
}
