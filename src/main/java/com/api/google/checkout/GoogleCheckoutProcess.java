/*
 * Google Checkout payment engine registered as GOOGLE_CHECKOUT. It builds an ApiContext from the
 * payment method's merchant id and key, the environment and the currency code, declares no
 * configurable attributes, and its excution returns null.
 */
package com.api.google.checkout;

import com.google.checkout.sdk.commands.ApiContext;
import com.google.checkout.sdk.commands.Environment;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.util.StringUtils;

@PaymentService(name = "GOOGLE_CHECKOUT")
public class GoogleCheckoutProcess extends ProcessEngine<GoogleCheckoutProcess> {
	protected final ApiContext apictx;

	public GoogleCheckoutProcess(PaymentMethod method, String currencyCode) {
		super(method, currencyCode);
		// Without a merchant id, apictx stays null. Otherwise only a case-insensitive "PRODUCTION"
		// picks the production environment, and any other value, null included, picks SANDBOX.
		if (StringUtils.hasLength(method.getMerchantId())) {
			if ("PRODUCTION".equalsIgnoreCase(method.getEnvironment()))
				apictx = new ApiContext(Environment.PRODUCTION, method.getMerchantId(), method.getMerchantKey(), currencyCode);
			else
				apictx = new ApiContext(Environment.SANDBOX, method.getMerchantId(), method.getMerchantKey(), currencyCode);
		} else
			apictx = null;
	}

	@Override
	public List<String> attributes() {
		return new ArrayList<>();
	}

	@Override
	public Result excution(String agentID, ECheck check, Customer customer, String currency, BigDecimal amount) {
		return null;
	}
}
