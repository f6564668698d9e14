/*
 * Saves a firm's configuration of a payment method. The posted model gets the firm code, and its
 * attributes are rebuilt only from keys the engine declares that have non-empty request values. A
 * blank environment is defaulted, then the registration for the same firm and method is updated if
 * it exists and added otherwise. The saved model is both the response and the system log entry.
 */
package com.inet.xportal.payment.admservice;

import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.dataservice.MerchantServiceAbstraction;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.ObjectWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

/**
 * Payment service </br>
 */
@Named("paymentfirmregister")
@XPortalDataService(roles = { "$sub_admin" }, systemLog = true, description = "Payment service")
@XPortalPageRequest(uri = "payment/firmregister", transaction = true, inherit = true, result = "json-xstream")
public class FirmPaymentRegisterDataservice extends MerchantServiceAbstraction {

	@Inject
	private PaymentMethodBO paymentBO;

	@Override
	protected WebDataService service(final ProcessEngine<?> engine, final AbstractBaseAction action,
			final Map<String, Object> params) throws WebOSBOException {
		PaymentMethod model = action.getModel(PaymentMethod.class);
		model.setFirmCode(getFirmCode(action, params));
		// Clearing first drops any posted attribute the engine does not declare, so only keys from
		// engine.attributes() survive.
		model.getAttributes().clear();
		// repair method
		for (String att : engine.attributes()) {
			String val = XParamUtils.getString(att, params);
			logger.debug("Attribute {} has value : {}", att, val);
			// Empty values are skipped, so attributeValue later returns "" for them.
			if (StringUtils.hasLength(val)) {
				model.getAttributes().put(att, val);
			}
		}
		// check environtment
		if (!StringUtils.hasLength(model.getEnvironment())) {
			// A blank environment is stored as "SANBOX".
			model.setEnvironment("SANBOX");
		}
		// look up an existing registration of this method
		final PaymentMethod findPayment = paymentBO.loadByMethod(model.getFirmCode(), model.getMethod());
		// update system configuration
		if (findPayment != null) {
			// The stored record is replaced under its own uuid rather than a second one being
			// added.
			paymentBO.update(findPayment.getUuid(), model);
		} else {
			paymentBO.add(model);
		}
		return new ObjectWebDataservice(model);
	}

	@Override
	protected JSONObject systemLogBuilder(Object object) {
		// The system log gets the returned object as JSON, or the parent's entry when it is null.
		return object != null ? JSONObject.fromObject(object) : super.systemLogBuilder(object);
	}
}
