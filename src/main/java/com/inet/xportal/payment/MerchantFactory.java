package com.inet.xportal.payment;

import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.annotation.PaymentScanner;
import com.inet.xportal.web.exception.WebOSBOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merchant factory class, process engine builder, this factory build for
 * scanning implement of payment engine and return it to caller.
 */
public final class MerchantFactory {
	public static final Logger logger = LoggerFactory.getLogger(MerchantFactory.class);

	/**
	 * Resolves the engine for a payment method and currency; never returns null, a missing engine
	 * becomes a WebOSBOException instead.
	 */
	public static ProcessEngine<?> engineBuilder(PaymentMethod model, String currency) throws WebOSBOException {
		ProcessEngine<?> pe = PaymentScanner.engine(model, currency);

		// Logged before the null check so a failed lookup still shows up as "null" in debug
		// output.
		logger.debug("Process engine {} build is completed !...", pe);
		if (pe == null)
			throw new WebOSBOException("Method is null.");
		return pe;
	}
}
